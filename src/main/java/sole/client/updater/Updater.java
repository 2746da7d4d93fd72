package sole.client.updater;

import it.cup2000.utils.IOUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * L'aggiornatore è l'entità responsabile dell'applicazione degli {@link Update}
 * al {@link Client} dichiarato. 
 * <p>L'aggiornatore integra gli aggiornamenti presenti sul repository
 * con quelli residui da esecuzioni precedenti, e affida ciascun aggiornamento
 * al {@link Loader} incaricato di acquisirne l'esecutore opportuno.
 * 
 *
 */
public class Updater {

	/** 
	 * Avvia l'aggiornamento sincrono.
	 */
	public static void main(String[] args) {
		Updater updater = new Factory().getUpdater();
		updater.update();
	}
	
	private static final Logger logger = Logger.getLogger(Updater.class);
	
	/**
	 * Il client aggiornato dall'aggiornatore.
	 */
	private Client client;

	/**
	 * L'acquisitore degli esecutori degli aggiornamenti.
	 */
	private Loader loader;

	/**
	 * L'origine degli aggiornamenti.
	 */
	private UpdateRepository repository;

	/**
	 * Lo store registra le informazioni sullo stato degli aggiornamenti.
	 */
	private UpdateState updateState;
	
	/**
	 * Crea un updater.
	 * @param client
	 * @param repository
	 * @param loader
	 * @param updateState
	 */
	public Updater(Client client, UpdateRepository repository, Loader loader, UpdateState updateState) {
		this.client = client;
		this.repository = repository;
		this.loader = loader;
		this.updateState = updateState;
	}

	/**
	 * Aggiornamento asincrono: utilizza un thread separato.
	 */
	public void asyncUpdate() {
		logger.debug("Aggiornamento asincrono");
		asyncCheckForUpdates();
	}


	/**
	 * Aggiornamento sincrono: utilizza lo stesso thread di avvio.
	 */
	public void update() {
		logger.debug("Aggiornamento sincrono");
		checkForUpdates();
	}
	
	/**
	 * Viene costruita una finestra con un messaggio non modale di attesa.
	 */
	private Window buildGUI() {
		try{
			JFrame frame = new JFrame();
			frame.setUndecorated(true);
			frame.setResizable(false);
			JPanel panel = new JPanel(new BorderLayout());
			panel.setBackground(new Color(25,71,138));
			final JLabel img = new JLabel(new ImageIcon(IOUtils.toByteArray(this.getClass().getClassLoader().getResourceAsStream("templates/waitblu.gif"))), SwingConstants.CENTER);
			final JLabel label = new JLabel("E' in corso l'aggiornamento della componente SOLE della Cartella Clinica. Si prega di attendere, grazie.", SwingConstants.CENTER);
			label.setForeground(Color.WHITE);
			panel.add(label, BorderLayout.CENTER);
			panel.add(img, BorderLayout.LINE_END);
			frame.getContentPane().add(panel);
			frame.setSize(600, 150);
			frame.setLocationRelativeTo(null);
			// Closing the window ends the whole JVM, including an update in progress.
			frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
			frame.setAlwaysOnTop(true);
			frame.setVisible(true);
			// Returns the frame that holds the panel, which the caller disposes when done.
			return SwingUtilities.getWindowAncestor(panel);
		}catch(final Throwable t){
			logger.error("Impossibile creare la finestra con il messaggio di attesa!", t);
			return null;
		}
	}
	
	/**
	 * Controlla e poi applica eventuali aggiornamenti al client.
	 * Al termine registra il successo/fallimento
	 * degli aggiornamenti.
	 */
	private void checkForUpdates() {
		try {
			//java vers7.
			JFrame.setDefaultLookAndFeelDecorated(true);
			// The first class name is tried, then the second. If both fail, the default look and
			// feel stays.
			UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		}catch (Throwable t) {
			//java vers6.
			logger.error("Errore durante l'impostazione del lookandfeel java7. Provo il path java 6", t);
			try{
                JFrame.setDefaultLookAndFeelDecorated(true);
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
			}catch (Throwable t2) {
				logger.error("Errore durante l'impostazione del lookandfeel java6", t2);
			}
		}
		Window win = buildGUI();
		
		try {
			// Updates left from earlier runs come first, so they are applied before newly
			// downloaded ones.
			List<Update> updates = updateState.load();
			logger.debug("Ci sono " + updates.size() + " aggiornamenti già scaricati ma ancora da applicare");
			
			try {
				// A download failure is only logged; leftover updates are still applied.
				updates.addAll(repository.getUpdates(client));
			} catch (Exception e) {
				logger.error("Scaricamento dei nuovi aggiornamenti fallito", e);
			}
			
			logger.debug(updates.size() + " aggiornamenti da applicare");

			try {
				for (Update update : updates) {
					ExecutionResult result;
					try {
						// Any throwable from loading or executing turns into a failed result,
						// which also spends a try.
						result = loader.loadExecutor(update).execute(update, client);
					}catch (Throwable e) {
						logger.error("Esecutore in errore", e);
						result = update.failed(client, e.getMessage());
					}
					
					try {
						// Archiving comes before reporting. An archiving error is logged, and the
						// result is still sent.
						update.archive();
					} catch (IOException e) {
						logger.error("Archiviazione dell'aggiornamento fallita", e);
					}
					
					try {
						repository.saveResult(result);
					} catch (IOException e) {
						logger.error("Salvataggio remoto del risultato fallito", e);
					}
					
					// Stops at the first failure or restart request. Later updates stay
					// unprocessed in the list saved below.
					if(!result.isSuccessful() || result.requiresRestart()){
						//l'aggiornamento è fallito o ha modificato il client in modo tale da richiedere un riavvio del client:
						//al riavvio riprendere con gli aggiornamenti successivi.
						logger.debug("Sospensione del processo di aggiornamento, verrà ripreso al prossimo avvio (result="+result);
						break;
					}
				}
			}catch(Exception e) {
				logger.error("Errore nell'applicazione degli aggiornamenti", e);
			}
			// Saved even when the loop broke early or threw, but not if load itself throws.
			updateState.save(updates);
		}finally{
			// The window is disposed whether or not the run completed.
			if(win != null){
				win.dispose();
			}else{
				logger.error("WINDOW NULLA!");
			}
		}
	}

	/**
	 * Esegui l'aggiornamento delegandolo a un nuovo thread.
	 */
	private void asyncCheckForUpdates() {
		// When started from main, the worker is non-daemon, so the JVM stays up until it finishes.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				checkForUpdates();
			}
		});
		logger.debug("Invocazione del controllo degli aggiornamenti in un thread separato [" + worker.getId() + "] " + worker.getName());
		worker.start();
	}

}

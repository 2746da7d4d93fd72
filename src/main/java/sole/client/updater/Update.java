package sole.client.updater;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Rappresentazione dell'aggiornamento del client. Un aggiornamento è un pacchetto
 * che il client deve applicare.
 * 
 */
public class Update {

	private static final Logger logger = Logger.getLogger(Update.class);
	
	/**
	 * Modalità di aggiornamento del pending
	 */
	public enum Mode {
		/** In modalità add, il contenuto dell'aggiornamento viene aggiunto a ciò che c'è già */
		ADD, 
		/** In modalità clean_add, la versione corrente viene copiata in pending prima di aggiungere il contenuto dell'aggiornamento */
		CLEAN_ADD 
	};
	
	/**
	 * Identificativo dell'aggiornamento
	 */
	private final long id;

	/**
	 * Directory radice dell'aggiornamento (contiene sia lib sia resources).
	 */
	private final File directory;

	/**
	 * La descrizione dell'aggiornamento.
	 */
	private String description;

	/**
	 * Il percorso delle librerie.
	 */
	private final File lib;

	/**
	 * Modalità del pending.
	 */
	private Mode mode = Mode.ADD;

	/**
	 * L'aggiornamento delle librerie necessita un riavvio del processo.
	 * Pertanto se l'aggiornamento ha svolto degli aggiornamenti alle librerie,
	 * è necessario sollecitare il riavvio normale del client.
	 */
	private boolean requiresRestart = true;
	

	/**
	 * File da non cancellare all'avvio.
	 */
	private String preservedFiles;
	
	/**
	 * Il percorso delle risorse aggiuntive necessarie.
	 */
	private final File resources;

	/**
	 * Il numero di esecuzioni ancora consentite.
	 * Quando si azzera dopo un fallimento, l'aggiornamento viene spostato tra i falliti.
	 */
	private int tries = 1;
	
	/**
	 * Il resoconto dell'applicazione recente dell'aggiornamento.
	 */
	private ExecutionResult result;

	/**
	 * La versione che si introdurrà presso il client applicando l'aggiornamento.
	 */
	private String version;
	
	/**
	 * Classe che ha la responsabilità di aggiornare il packet.
	 */
	private String executorClass;
	
	public String getExecutorClass() {
		return executorClass;
	}

	public void setExecutorClass(String executorClass) {
		this.executorClass = executorClass;
	}

	/**
	 * Crea un aggiornamento associato a un percorso.
	 * @param id l'identificativo dell'aggiornamento
	 * @param updatesParentDir la directory che contiene gli aggiornamenti
	 */
	public Update(long id, File updatesParentDir) {
		this.id = id;
		// The directory is named after the id. Id 42 under updates gives updates/42, with
		// updates/42/lib and updates/42/resources.
		this.directory = new File(updatesParentDir, String.valueOf(id));
		this.lib = new File(directory, "lib");
		this.resources = new File(directory, "resources");
	}

	/**
	 * L'identificativo associato all'aggiornamento
	 */
	public long getId() {
		return id;
	}

	/**
	 * La directory di base dell'aggiornamento
	 */
	public File getDirectory() {
		return directory;
	}

	/**
	 * Le librerie java dell'aggiornamento.
	 */
	public File getLib() {
		return lib;
	}	
	
	/**
	 * Le risorse aggiuntive dell'aggiornamento.
	 */
	public File getResources() {
		return resources;
	}	
	
	/**
	 * Le annotazioni dell'aggiornamento.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Imposta la descrizione dell'aggiornamento.
	 */
	public void setDescription(String annotation) {
		this.description = annotation;
	}
	
	/**
	 * Aggiungi la versione del prodotto.
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * La versione del prodotto.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * La modalità dell'aggiornamento da applicare al client.
	 */
	public Mode getMode() {
		// Defaults to ADD when never set.
		return mode;
	}

	/**
	 * Imposta la modalità per l'aggiornamento.
	 * @param mode modalità dell'aggiornamento
	 */
	public void setMode(Mode mode) {
		this.mode = mode;
	}
	
	/**
	 * Indica se l'aggiornamento è da rieseguire:
	 * lo è se restano tentativi e l'ultima esecuzione, se presente, è fallita.
	 * @return <code>true</code> se l'esecuzione sarà lanciata una prossima volta
	 */
	public boolean isRepeatable() {
		// A successful last run is never repeated, whatever tries remain. With no run yet, only
		// tries count.
		if (result != null) {
			return !result.isSuccessful() && tries > 0;	
		}
		// tries may go below zero after extra executions; any value up to zero counts as
		// exhausted.
		return tries > 0;
	}

	/**
	 * Imposta se l'aggiornamento richiede il riavvio del client.
	 * 
	 */
	public void setRequiresRestart(boolean restart) {
		this.requiresRestart = restart;
	}

	/**
	 * L'updater deve riavviare le librerie del client?
	 * L'aggiornamento delle librerie necessita un riavvio del processo.
	 * Pertanto se l'aggiornamento ha svolto degli aggiornamenti alle librerie,
	 * è necessario sollecitare il riavvio normale del client.
	 * 
	 * @return <code>true</code> se l'aggiornamento necessita del riavvio del client.
	 */
	public boolean requiresRestart() {
		// Defaults to true, so an update stops the updater loop unless it is set otherwise.
		return requiresRestart;
	}

	/**
	 * Registra un'esecuzione, decrementando i tentativi rimasti.
	 */
	public void executed() {
		// With the default of one try, a single execution brings tries to 0 and ends retries.
		tries--;
	}

	/**
	 * Il numero di esecuzioni ancora consentite:
	 * consente di gestire un ciclo di tentativi per i client.
	 * @return tentativi rimasti
	 */
	public int getTries() {
		return tries;
	}

	/**
	 * Imposta il numero di tentativi.
	 * @param tries il numero di tentativi che si consentono
	 */
	public void setTries(int tries) {
		this.tries = tries;
	}

	/**
	 * L'esecuzione è andata a buon fine: 
	 * decrementa i tentativi,
	 * costruisci il risultato e registra la nuova versione presso il client.
	 * 
	 * @param client il client aggiornato
	 * @return resoconto positivo dell'aggiornamento
	 */
	public ExecutionResult succeeded(Client client) {
		// Even a success spends a try. The client version and config change only when version has
		// text.
		executed();
		result = ExecutionResult.success(this, client);
		client.newVersion(this.version);
		return result;
	}

	/**
	 * L'esecuzione è stata segnalata problematica.
	 * decrementa i tentativi
	 * e costruisci il risultato.
	 * 
	 * @param client il client da aggiornare
	 * @param msg un messaggio di errore
	 * @return resoconto negativo dell'aggiornamento
	 */
	public ExecutionResult failed(Client client, String msg) {
		// A failure spends a try; once tries reach 0, archive moves the directory to failed.
		executed();
		result = ExecutionResult.failure(this, client, msg);
		return result;
	}
	

	/**
	 * Crea la directory dell'aggiornamento.
	 */
	public void mkdir() {
		// An existing directory is reused as is. An unwritable one fails with the unchecked
		// UpdateFailed.
		if (!directory.exists() && !directory.mkdirs()) {
			throw new UpdateFailed("Creazione fallita della directory "+ directory);	
		}
		if (!directory.canWrite()) {
			throw new UpdateFailed("Impossibile scrivere nella directory "+ directory);
		}
	}

	/**
	 * Cancella la directory dell'aggiornamento.
	 * Elimina l'aggiornamento dall'evidenza.
	 * @throws IOException
	 */
	public void delete() throws IOException {
		logger.debug("Cancellazione della directory dell'aggiornamento: " + directory);
		// Removes the whole tree, lib and resources included.
		FileUtils.deleteDirectory(directory);
	}
	
	/**
	 * Sposta la directory in failed.
	 * Elimina l'aggiornamento dall'evidenza.
	 * @throws IOException
	 */
	public void moveToFailed() throws IOException {
		// For updates/42 the target is updates/42.failed.
		File failed = new File(directory.getAbsolutePath() + ".failed");
		logger.debug("Spostamento della directory dell'aggiornamento in " + failed);
		// An older failed copy with the same id is removed first so the rename can take its place.
		if (failed.exists()) {
			FileUtils.deleteDirectory(failed);
		}
		if (!directory.renameTo(failed)) {
			throw new IOException("Spostamento fallito in " + failed);
		}
	}

	/**
	 * L'operazione di applicazione è terminata.
	 * Se è andata bene, si cancella l'evidenza di questo aggiornamento.
	 * @throws IOException 
	 */
	public void archive() throws IOException {
		// An update not executed in this run has no result and is left untouched.
		if (result == null) return;
		// A success deletes the directory. A failure with tries left keeps it for the next run.
		if (result.isSuccessful()) {
			delete();
		} else if (!isRepeatable()) {
			// aggiornamento fallito
			moveToFailed();
		}
	}

	@Override
	public String toString() {
		return String
				.format("Update [id=%s, description=%s, directory=%s, lib=%s, mode=%s, preservedFiles=%s, requiresRestart=%s, resources=%s, result=%s, tries=%s, version=%s, executorClass=%s]",
						id, description, directory, lib, mode, preservedFiles,
						requiresRestart, resources, result, tries, version,
						executorClass);
	}

	/**
	 * I file da non eliminare nella directory di avvio dell'updater.
	 */
	public String getPreservedFiles() {
		return preservedFiles;
	}

	public void setPreservedFiles(String preservedFiles) {
		this.preservedFiles = preservedFiles;
	}	
	
}

package sole.client.updater;

import it.cup2000.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Il client rappresenta un SOLE da aggiornare.
 * Si occupa della preparazione della directory di riferimento e delle informazioni di base.
 * 
 */
public class Client {

	private static final Logger logger = Logger.getLogger(Client.class);
	
	/**
	 * La configurazione che definisce il client.
	 */
	private final Configuration config;

	/**
	 * Crea un client che opera secondo la configurazione passata.
	 * @param config
	 */
	public Client(Configuration config) {
		this.config = config;
	}

	/**
	 * L'identificativo del client.
	 */
	public String getId() {
		return config.getClientId();
	}

	/**
	 * Il percorso della directory degli aggiornamenti pendenti.
	 */
	public File getPendingDir() {
		return config.getPendingDir();
	}

	/**
	 * Il percorso della directory della versione corrente.
	 */
	public File getCurrentDir() {
		return config.getCurrentDir();
	}
	
	/**
	 * Inizalizza l'ambiente del client in vista di un aggiornamento.
	 * 
	 * @param update
	 * @throws IOException
	 */
	public void prepare(Update update) throws IOException {
		// Order matters: in CLEAN_ADD the current version is copied first, so the update resources
		// copied next overwrite same-named files. The config is saved last.
		initPending(update);
		copyUpdateResourcesToPending(update);
		prepareForRestart(update);
	}
	
	/**
	 * Inizializza la directory degli aggiornamenti pendenti.
	 * @param update Dà informazioni sulla modalità di preparazione del client.
	 * @throws IOException
	 */
	public void initPending(Update update) throws IOException {
		// In ADD mode pending is left as it is, and the resources are merged onto its existing
		// content.
		if (Update.Mode.CLEAN_ADD.equals(update.getMode())) {
			logger.debug("Copia in pending la versione corrente");
			FileUtils.copyDirectory(config.getCurrentDir(), config.getPendingDir());
		}
	}
	
	/**
	 * Includi nella directory degli aggiornamenti pendenti il pacchetto
	 * da applicare.
	 * @throws IOException
	 */
	public void copyUpdateResourcesToPending(Update update) throws IOException {
		logger.debug("Copia le risorse dell'aggiornamento in pending");
		FileUtils.copyDirectory(update.getResources(), config.getPendingDir());
	}

	/**
	 * Se l'aggiornamento richiede un riavvio del client,
	 * registra nella configurazione i file da mantenere
	 * e la modalità di aggiornamento.
	 * @param update
	 */
	public void prepareForRestart(Update update) {
		// Nothing is recorded or saved when no restart is needed.
		if (update.requiresRestart()) {
			String files = update.getPreservedFiles();
			logger.debug("Impostazione dei file da mantenere alla versione corrente: " + files);
			config.setPreservedFiles(files);
			logger.debug("Impostazione della modalità di aggiornamento a: " + update.getMode());
			config.setUpdateMode(update.getMode().name());
			this.saveConfig();
		}
	}

	/**
	 * Salva la configurazione del client.
	 */
	public void saveConfig() {
		config.save();
	}


	/**
	 * La versione corrente del client.
	 */
	public String getVersion() {
		return config.getVersion();
	}	

	
	/**
	 * Estrae i contenuti dello zip nella directory indicata dall'aggiornamento.
	 * @param zipFile
	 * @param update
	 * @throws IOException
	 */
	public void extract(File zipFile, Update update) throws IOException {
		// crea la directory dell'aggiornamento
		update.mkdir();
		File updateDir = update.getDirectory();
		// A non-empty directory is rejected so files from an earlier extraction never mix with
		// this package. UpdateFailed is unchecked.
		if (updateDir.list().length > 0) {
			throw new UpdateFailed("Directory dell'aggiornamento non vuota: " + update);
		}
		unzipToDir(zipFile, updateDir);
	}

	/**
	 * Decomprime il file zip nella directory indicata.
	 * @param tmpFile
	 * @param destDir
	 * @throws IOException
	 */
	private static void unzipToDir(File tmpFile, File destDir) throws IOException {
		logger.debug("Unzipping [" + tmpFile + "] into directory [" + destDir + "]");
		ZipInputStream zis = new ZipInputStream(new FileInputStream(tmpFile));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				writeZipEntry(zis, destDir, entry);
			}
			zis.close();
		} finally {
			zis.close();
		}
	}

	/**
	 * Scrive lo zip entry nella directory indicata.
	 * @param zis
	 * @param destDir
	 * @param entry
	 * @throws IOException
	 */
	private static void writeZipEntry(ZipInputStream zis, File destDir, ZipEntry entry) throws IOException {
		int BUFFER = 4096;
		byte data[] = new byte[BUFFER];
		File destFile = new File(destDir, entry.getName());
		// impedisce che un entry esca dalla directory di destinazione
		if (!destFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
			throw new IOException("Entry fuori dalla directory di destinazione: " + entry.getName());
		}
		File parentDir = destFile.getParentFile();
		// Parents are created first because an archive may list a file without a preceding entry
		// for its directory.
		if (!parentDir.exists()) {
			logger.trace("Making dir: " + parentDir);
			parentDir.mkdirs();
		}
		if (entry.isDirectory()) {
			logger.trace("Extracting dir: " + entry);
			destFile.mkdirs();
			return;
		}

		logger.trace("Extracting file: " + entry);
		FileOutputStream fos = new FileOutputStream(destFile);
		BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
		int count;
		try {
			// read returns -1 at the end of the current entry, not at the end of the whole
			// archive.
			while ((count = zis.read(data, 0, BUFFER)) != -1) {
				dest.write(data, 0, count);
			}
		} finally {
			// Closing in finally releases the file on a read error, leaving a partial file behind.
			try {
				dest.flush();
			} finally {
				dest.close();
			}
		}
	}

	/**
	 * L'aggiornamento &egrave; andato a buon fine.
	 * Registra la nuova versione.
	 * @param version
	 */
	public void newVersion(String version) {
		// A version failing hasText leaves the stored version unchanged and skips saving.
		if (StringUtils.hasText(version)) {
			config.setVersion(version);
			this.saveConfig();
		}
	}
	
}

/*
 * Holds the updater settings from updater.properties, which is resolved against the process
 * working directory. load reads the whole file into one Properties and turns any read error, a
 * missing file included, into UpdateFailed. Setters change only that copy, which reaches disk when
 * save rewrites the file. Text getters trim and give null for absent or blank values, numeric
 * getters give 0, and directory getters fall back to current, pending and updates.
 */
package sole.client.updater;

import it.cup2000.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import sole.client.updater.impl.TransportParameters;

/**
 * La configurazione dell'aggiornatore, letta e salvata nel file
 * <code>updater.properties</code> della directory di lavoro.
 * 
 */
public class Configuration {

	/**
	 * Il file della configurazione, nella directory di lavoro.
	 */
	private static final File FILE = new File("updater.properties");

	/**
	 * Keeps every key read, including those no getter names, so save writes them back unchanged.
	 */
	private final Properties properties;

	private Configuration(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Carica la configurazione dal file.
	 */
	public static Configuration load() {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(FILE)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UpdateFailed(e);
		}
		return new Configuration(properties);
	}

	/**
	 * Salva la configurazione nel file.
	 */
	public void save() {
		try (OutputStream out = new FileOutputStream(FILE)) {
			// store rewrites the whole file, and the old file's comments and key order are not
			// kept.
			properties.store(out, null);
		} catch (IOException e) {
			throw new UpdateFailed(e);
		}
	}

	/**
	 * Il valore della chiave, <code>null</code> se assente o vuoto.
	 */
	private String get(String key) {
		String value = properties.getProperty(key);
		// Example: "  c1 " gives "c1", and "   " gives null.
		return StringUtils.hasText(value) ? value.trim() : null;
	}

	/**
	 * Il valore numerico della chiave, 0 se assente.
	 */
	private int getInt(String key) {
		String value = get(key);
		// A non-numeric value such as "abc" throws NumberFormatException, not UpdateFailed.
		return value == null ? 0 : Integer.parseInt(value);
	}

	public String getUpdateUrl() {
		return get("updateUrl");
	}

	public String getClientId() {
		return get("clientId");
	}

	public String getVersion() {
		return get("version");
	}

	public void setVersion(String version) {
		// A null version makes Properties throw NullPointerException.
		properties.setProperty("version", version);
	}

	public File getCurrentDir() {
		// Unlike get, this value is not trimmed.
		return new File(properties.getProperty("currentDir", "current"));
	}

	public File getPendingDir() {
		return new File(properties.getProperty("pendingDir", "pending"));
	}

	public File getUpdatesDir() {
		return new File(properties.getProperty("updatesDir", "updates"));
	}

	public void setPreservedFiles(String preservedFiles) {
		properties.setProperty("preservedFiles", preservedFiles);
	}

	public void setUpdateMode(String updateMode) {
		properties.setProperty("updateMode", updateMode);
	}

	public int getTimeout() {
		return getInt(TransportParameters.TIMEOUT_PROPERTY);
	}

	public String getProxy() {
		return get(TransportParameters.HOST_PROPERTY);
	}

	public int getPort() {
		return getInt(TransportParameters.PORT_PROPERTY);
	}

	public String getDomain() {
		return get(TransportParameters.DOMAIN_PROPERTY);
	}

	public String getUsername() {
		return get(TransportParameters.USERNAME_PROPERTY);
	}

	/**
	 * La password del proxy come salvata, cifrata.
	 */
	public String getPassword() {
		return get(TransportParameters.PASSWORD_PROPERTY);
	}

}

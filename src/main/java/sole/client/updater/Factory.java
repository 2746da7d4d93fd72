package sole.client.updater;

import it.cup2000.utils.Encrypter;
import it.cup2000.utils.StringUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;

import sole.client.updater.impl.HttpClient3UpdateRepository;
import sole.client.updater.impl.JclLoader;
import sole.client.updater.impl.TransportParameters;
import sole.client.updater.impl.XmlUpdateState;

/**
 * La Factory che costruisce i componenti di un updater.
 * 
 */
public final class Factory {

	private static final Logger logger = Logger.getLogger(Factory.class);

	private final Configuration config;	

	/**
	 * Costruisce la factory caricando la configurazione
	 */
	public Factory() {
		logger.debug("Costruzione della Factory");
		this.config = Configuration.load();
	}
	
	/**
	 * Costruisci l'aggiornatore secondo la configurazione iniziale.
	 */
	public Updater getUpdater() {
		// Every call builds new components. The client and the repository share the configuration
		// loaded once in the constructor.
		Loader loader = new JclLoader();
		return new Updater(new Client(config), getRepository(), loader, getStore());
	}
	
	/**
	 * Determina lo store opportuno in base alla configurazione.
	 */
	private UpdateState getStore() {
		// A new store is made per call, so the repository and the updater hold separate instances
		// over the same directory.
		return new XmlUpdateState(config.getUpdatesDir());
	}

	/**
	 * Ricostruisce il repository degli aggiornamenti in base
	 * alla configurazione iniziale.
	 * Utilizza i parametri di trasporto presenti nella configurazione.
	 */
	public UpdateRepository getRepository() {
		TransportParameters params;
		try {
			String decryptedPasswd = null;
			// Without a password, decryption is skipped and null is passed on.
			if(StringUtils.hasText(config.getPassword())){
				decryptedPasswd = new Encrypter(config.getClientId()).decrypt(config.getPassword());
			}
			params = new TransportParameters(config.getTimeout(),
					config.getProxy(),
					config.getPort(),
					config.getDomain(),
					config.getUsername(),
					decryptedPasswd,
					null,
					null,
					false);
		} catch (GeneralSecurityException e) {
			// Both checked failures become the unchecked UpdateFailed, so getUpdater throws
			// instead of returning without a repository.
			throw new UpdateFailed(e);
		} catch (IOException e) {
			throw new UpdateFailed(e);
		}
		return new HttpClient3UpdateRepository(config.getUpdateUrl().toString(), params, getStore());
		
	}

	

}

/*
 * Applies an update by asking the client to prepare it, returning success unless prepare throws
 * IOException, whose message goes into the failed result; the constructor's map is ignored.
 */
package sole.client.updater.impl;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

import sole.client.updater.Client;
import sole.client.updater.ExecutionResult;
import sole.client.updater.Update;
import sole.client.updater.UpdateExecutor;

public class SimpleUpdate implements UpdateExecutor {
	private Logger logger = Logger.getLogger(SimpleUpdate.class);

	public SimpleUpdate(Map<String, String> param) {
		// do nothing
	}

	public ExecutionResult execute(Update update, Client client) {
		try {
			// Only IOException is caught; runtime exceptions from prepare propagate to the caller.
			client.prepare(update);
		} catch (IOException e) {
			logger.error("Errore nella copia dei file dell'aggiornamento", e);

			return update.failed(client, e.getMessage());
		}
		return update.succeeded(client);
	}

}

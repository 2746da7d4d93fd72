/*
 * Reports the OS name to the server. It reads updateUrl from updater.properties in the parent of
 * the client's current directory, then issues a GET to the send_os_version service with the client
 * id, the OS name and num=1. The response body is read and discarded. Any error, a missing file or
 * property included, becomes a failed result, and the elapsed time is always logged.
 */
package sole.client.updater.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import sole.client.updater.Client;
import sole.client.updater.ExecutionResult;
import sole.client.updater.Update;
import sole.client.updater.UpdateExecutor;

public class SendOSVersionExec implements UpdateExecutor {

	private static final Logger logger = Logger.getLogger(SendOSVersionExec.class.getName());

	public SendOSVersionExec(Map<String, String> configParams) {
	}

	@SuppressWarnings("deprecation")
	@Override
	public ExecutionResult execute(final Update update, final Client client) {
		long start = System.currentTimeMillis();
		try {
			String osVersion = System.getProperty("os.name").replaceAll(" ", "_").toUpperCase();

			logger.debug("Versione di Windows: " + osVersion);

			// The properties file sits one level above the current directory, beside it rather
			// than inside it.
			File updater = new File(client.getCurrentDir().getParent(), "updater.properties");

			Properties updaterProperty = new Properties();
			FileReader reader = new FileReader(updater);
			try {
				updaterProperty.load(reader);
			} finally {
				reader.close();
			}

			// The query is built by string concatenation; the OS name already has spaces replaced,
			// so Windows 7 is sent as WINDOWS_7.
			URL url = new URL(updaterProperty.getProperty("updateUrl") + "/send_os_version.service?id=" + client.getId() + "&version=" + osVersion
			        + "&num=1");

			logger.debug("URL: " + url);

			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 1000);
			try {
				// The body is drained line by line so the whole response is read before the stream
				// closes; its content is not used.
				while (in.readLine() != null) {
				}
			} finally {
				in.close();
			}

			return update.succeeded(client);
		} catch (Throwable t) {
			logger.error("SendOSVersionExec update fallito", t);
			return update.failed(client, t.getMessage());
		} finally {
			long diff = System.currentTimeMillis() - start;
			logger.warn("AntUpdate SendOSVersionExec execute ela=" + diff);
		}
	}

}

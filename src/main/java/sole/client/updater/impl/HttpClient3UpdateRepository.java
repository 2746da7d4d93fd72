/*
 * Talks to the update server over HTTP through four service URLs built from one base URL: list
 * updates, download one, post a result and read a configuration level. getUpdates sends the client
 * id, version, MAC address, working path and OS name. It hands the body to UpdateState to get the
 * updates to fetch and downloads each one in order, writing it to a temp file that the client
 * extracts before it is deleted. saveResult posts the outcome with a gzip and Base64 trace of the
 * event log. Every call rejects non-200 answers with UpdateFailed and releases its connection in a
 * finally block, as the single-connection client needs.
 */
package sole.client.updater.impl;

import it.cup2000.log.EventDestinationFactory;
import it.cup2000.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.jdom2.Document;

import sole.client.updater.Client;
import sole.client.updater.ExecutionResult;
import sole.client.updater.Update;
import sole.client.updater.UpdateFailed;
import sole.client.updater.UpdateRepository;
import sole.client.updater.UpdateState;

/**
 * UpdateRepository che implementa il protocollo presso un server HTTP
 */
public final class HttpClient3UpdateRepository implements UpdateRepository {
	// Nomi dei parametri per il servizio di lista update
	private static final String PARAM_CLIENT = "client";
	private static final String PARAM_VERSION = "version";
	private static final String PARAM_OS = "os";

	// Nomi dei parametri per il servizio di download update
	private static final String PARAM_UPDATE = "command_id";

	// Nomi dei parametri per il servizio di salvataggio del risultato
	private static final String PARAM_RESULT_CODE = "result_code";
	private static final String PARAM_RESULT_MESSAGE = "result_message";

	// Parametro per il salvataggio del trace
	private static final String PARAM_TRACE = "trace";

	// Parametro con il MAC address della prima interfaccia eth
	private static final String PARAM_MACADDR = "macaddr";

	// Parametro con il path di installazione
	private static final String PARAM_PATH = "path";

	private static final Logger logger = Logger.getLogger(HttpClient3UpdateRepository.class);

	/**
	 * Turns the list response body into the updates to download.
	 */
	private final UpdateState updateState;
	/**
	 * Built once by ClientTransportUtilities and shared by every request of this instance.
	 */
	private final HttpClient httpClient;
	private final String listUpdatesUrl;
	private final String demaConfigUrl;
	private final String updateUrl;
	private final String resultUrl;

	/**
	 * The process working directory, since an empty relative File resolves against it; sent as the
	 * path parameter.
	 */
	protected String getPath() {
		return new File("").getAbsolutePath();
	}

	/**
	 * Each service URL is baseUrl followed by a slash and a fixed service name, so a base ending
	 * in a slash yields a double slash.
	 */
	public HttpClient3UpdateRepository(final String baseUrl, TransportParameters params, UpdateState updateState) {
		listUpdatesUrl = baseUrl + "/get_list_updates.service";
		updateUrl = baseUrl + "/get_update.service";
		resultUrl = baseUrl + "/set_result.service";
		demaConfigUrl = baseUrl + "/get_dema_config.service";
		this.httpClient = ClientTransportUtilities.createHttpClient(params);
		this.updateState = updateState;
	}

	/**
	 * Formats each byte as two uppercase hex digits joined by dashes: bytes 0x0A and 0xFF give
	 * 0A-FF, and an empty array gives an empty string.
	 */
	protected static String byteToString(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			sb.append(new Formatter().format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
		}
		return sb.toString();
	}

	protected static String getFirstEthAddress() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface i = en.nextElement();
				// Takes the first interface, in enumeration order, whose name starts with eth and
				// that has a non-empty hardware address.
				if (i.getName().toLowerCase().startsWith("eth") && i.getHardwareAddress() != null && i.getHardwareAddress().length > 0) {
					return byteToString(i.getHardwareAddress());
				}
			}
			// The sentinels NOT_FOUND and ERROR are sent as the macaddr value instead of failing
			// the request.
			return "NOT_FOUND";
		} catch (Exception e) {
			logger.error("Errore durante il calcolo del Mac-address: ", e);
			return "ERROR";
		}
	}

	public List<Update> getUpdates(final Client client) throws IOException {
		URI uri;
		try {
			URIBuilder ub = new URIBuilder(listUpdatesUrl);
			ub.setParameter(PARAM_CLIENT, client.getId());
			ub.setParameter(PARAM_VERSION, String.valueOf(client.getVersion()));
			ub.setParameter(PARAM_MACADDR, getFirstEthAddress());
			ub.setParameter(PARAM_PATH, getPath());

			// OS name with spaces turned to underscores and upper-cased: Windows 10 becomes
			// WINDOWS_10.
			ub.setParameter(PARAM_OS, System.getProperty("os.name").replaceAll(" ", "_").toUpperCase());
			uri = ub.build();
		} catch (URISyntaxException e) {
			// A malformed configured URL is reported as an unchecked exception.
			throw new RuntimeException(e);
		}
		HttpGet request = new HttpGet(uri);

		logger.debug("Request: " + uri);

		List<Update> updates = new ArrayList<Update>();
		try {
			HttpResponse response = httpClient.execute(request);
			assertOk(response);

			HttpEntity entity = response.getEntity();
			// Parse dello stato "remoto" e scaricamento update
			final List<Update> updatesToDownload = updateState.parse(EntityUtils.toString(entity));
			EntityUtils.consumeQuietly(entity);
			logger.debug(updatesToDownload.size() + " remote updates to download");
			// An exception from any download ends the loop and propagates, so updates already
			// fetched are not returned.
			for (Update update : updatesToDownload) {
				downloadUpdate(update, client);
				updates.add(update);
			}
		} finally {
			finishRequest(request);
		}
		return updates;
	}

	/**
	 * Only 200 is accepted; any other code, other 2xx codes included, throws UpdateFailed with
	 * code and reason phrase.
	 */
	private void assertOk(HttpResponse response) {
		int statusCode = response.getStatusLine().getStatusCode();
		logger.debug("Response status code: " + statusCode);

		if (statusCode != HttpStatus.SC_OK) {
			throw new UpdateFailed("Request failed: " + statusCode + " - " + response.getStatusLine().getReasonPhrase());
		}
	}

	/*
	 * Scarica l'update su un file temporaneo e ne delega l'estrazione al client.
	 */
	protected void downloadUpdate(final Update update, final Client client) throws IOException {
		URI uri;
		try {
			URIBuilder ub = new URIBuilder(updateUrl);
			ub.setParameter(PARAM_CLIENT, client.getId());
			ub.setParameter(PARAM_UPDATE, String.valueOf(update.getId()));
			uri = ub.build();
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		HttpGet request = new HttpGet(uri);

		logger.debug("Request: " + uri);

		File tempFile = null;
		try {
			HttpResponse response = httpClient.execute(request);
			assertOk(response);

			// Salvataggio in un file temporaneo
			tempFile = File.createTempFile("sole_updater_", null);
			logger.debug("Saving response to temp file: " + tempFile);
			FileOutputStream output = new FileOutputStream(tempFile);
			HttpEntity entity = response.getEntity();
			try {
				// The body is streamed to disk, and the output is closed before extract runs so
				// the client sees the complete file.
				entity.writeTo(output);
			} finally {
				EntityUtils.consumeQuietly(entity);
				output.close();
			}
			// Scompattazione del file temporaneo
			client.extract(tempFile, update);

		} finally {
			finishRequest(request);
			// The temp file is deleted whether extraction succeeded or not; a failed delete is
			// ignored.
			if (tempFile != null) {
				logger.debug("Deleting temporary file: " + tempFile);
				tempFile.delete();
			}

		}
	}

	/**
	 * Posts the result as a URL-encoded form; result_message is left out when the message is null.
	 */
	public void saveResult(final ExecutionResult result) throws IOException {
		HttpPost httpPost = new HttpPost(resultUrl);
		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();

			parameters.add(new BasicNameValuePair(PARAM_CLIENT, result.getClientId()));
			parameters.add(new BasicNameValuePair(PARAM_UPDATE, String.valueOf(result.getUpdateId())));

			parameters.add(new BasicNameValuePair(PARAM_RESULT_CODE, result.getStatus().name()));
			if (result.getMessage() != null) {
				parameters.add(new BasicNameValuePair(PARAM_RESULT_MESSAGE, result.getMessage()));
			}

			// aggiungo il trace

			try {
				// The trace is the event log gzipped then Base64 encoded; if that throws
				// IOException the trace is left out and the result is still posted.
				parameters.add(new BasicNameValuePair(PARAM_TRACE, gzipAndB64Encode(EventDestinationFactory.getEventDestination().getLog())));
			} catch (UnsupportedEncodingException e) {
				logger.error(e.getMessage(), e);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}

			// Without an explicit charset, UrlEncodedFormEntity encodes parameters as ISO-8859-1.
			httpPost.setEntity(new UrlEncodedFormEntity(parameters));

			logger.debug("Request: " + httpPost.getURI());

			HttpResponse response = httpClient.execute(httpPost);
			assertOk(response);
			EntityUtils.consumeQuietly(response.getEntity());
		} finally {
			finishRequest(httpPost);
		}
	}

	/**
	 * Returns the connection to the manager, which holds just one, so the next request can
	 * proceed.
	 */
	private static void finishRequest(HttpRequestBase request) {
		if (request != null) {
			request.releaseConnection();
		}
	}

	private String gzipAndB64Encode(String text) throws UnsupportedEncodingException, IOException {
		ByteArrayOutputStream b64GzippedBytes = new ByteArrayOutputStream();
		// Streams are layered so text is gzipped first and the gzip bytes are then Base64 encoded;
		// the true flag makes Base64OutputStream encode rather than decode.
		GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new Base64OutputStream(b64GzippedBytes, true));
		IOUtils.write(text.getBytes("UTF-8"), gzipOutputStream);
		// Closing writes the gzip trailer and closes the Base64 stream, which emits the final
		// padding, so the buffer is complete only after this.
		gzipOutputStream.close();
		return b64GzippedBytes.toString("UTF-8");
	}

	/**
	 * Returns the integer in /GetDemaConfig/level, or null when that element is missing or blank;
	 * a non-numeric value throws NumberFormatException.
	 */
	public Integer getDemaConfig(String client, String version) throws IOException {
		URI uri;
		try {
			URIBuilder ub = new URIBuilder(demaConfigUrl);
			ub.setParameter(PARAM_CLIENT, client);
			ub.setParameter(PARAM_VERSION, String.valueOf(version));
			ub.setParameter(PARAM_MACADDR, getFirstEthAddress());
			ub.setParameter(PARAM_PATH, getPath());
			uri = ub.build();
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		HttpGet request = new HttpGet(uri);

		logger.debug("Request: " + uri);

		try {
			HttpResponse response = httpClient.execute(request);
			assertOk(response);

			HttpEntity entity = response.getEntity();

			String demaConfigResponse = EntityUtils.toString(entity);
			EntityUtils.consumeQuietly(entity);

			logger.debug("Parsing text: " + demaConfigResponse);

			// Parsing uses JDOM2Utils, whose builder ignores external entities and DTDs; malformed
			// XML surfaces as a RuntimeException.
			Document d = JDOM2Utils.getDocument(new StringReader(demaConfigResponse));

			String res = JDOM2Utils.getValueFromXPath("/GetDemaConfig/level", d);

			if (!StringUtils.hasText(res)) {
				return null;
			}

			return Integer.parseInt(res);
		} finally {
			finishRequest(request);
		}
	}

}

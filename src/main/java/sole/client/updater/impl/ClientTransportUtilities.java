/*
 * Builds Apache HttpClient instances from TransportParameters. Each client has a single-connection
 * manager serving plain http and https through a chosen SSL socket factory, an optional user
 * agent, and one timeout applied to socket reads, connects and pool waits. It can also have a
 * proxy with NT credentials and default headers. The one-argument overload uses the library's
 * default SSL factory; the two-argument one takes a caller-supplied factory.
 */
package sole.client.updater.impl;

import it.cup2000.utils.StringUtils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;

public class ClientTransportUtilities {

	private static final SSLConnectionSocketFactory defaultSSLConnectionSocketFactory = SSLConnectionSocketFactory.getSocketFactory();

	public static CloseableHttpClient createHttpClient(TransportParameters params) {
		return createHttpClient(params, defaultSSLConnectionSocketFactory);
	}

	public static CloseableHttpClient createHttpClient(TransportParameters params, SSLConnectionSocketFactory sslSocketFactory) {

		// BasicHttpClientConnectionManager keeps one connection, so a client built here serves one
		// request at a time and each response's connection must be released before the next
		// request.
		BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
		        .register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", sslSocketFactory).build());

		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		httpClientBuilder.setConnectionManager(connectionManager);

		if (StringUtils.hasText(params.getUserAgent())) {
			httpClientBuilder.setUserAgent(params.getUserAgent());
		}

		// Create request configuration
		RequestConfig.Builder requestBuilder = RequestConfig.custom();

		// set timeouts
		requestBuilder.setSocketTimeout(params.getTimeout());
		// The same millisecond value bounds reading, connecting and waiting for a connection from
		// the manager; in HttpClient zero means no limit.
		requestBuilder.setConnectTimeout(params.getTimeout());
		requestBuilder.setConnectionRequestTimeout(params.getTimeout());
		// With Expect: 100-continue off, request bodies are sent at once without waiting for the
		// server's go-ahead.
		requestBuilder.setExpectContinueEnabled(false);
		requestBuilder.setStaleConnectionCheckEnabled(false);

		// configure proxy
		if (params.getProxyHost() != null) {
			// A proxy is set only when a host is given; the port is passed through as is.
			requestBuilder.setProxy(new HttpHost(params.getProxyHost(), params.getProxyPort()));

			// configure proxy authentication
			if (params.getProxyUsername() != null) {
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				// Credentials are scoped to the proxy host and port, and the proxy host also fills
				// the workstation argument of the NT credentials.
				credsProvider.setCredentials(new AuthScope(params.getProxyHost(), params.getProxyPort()),
				        new NTCredentials(params.getProxyUsername(), params.getProxyPassword(), params.getProxyHost(), params.getProxyDomain()));

				httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
			}
		}

		// configure headers
		if (params.getCustomHeaders() != null && !params.getCustomHeaders().isEmpty()) {
			// Each map entry becomes a header sent on every request; a null or empty map adds
			// none.
			ArrayList<Header> headers = new ArrayList<Header>();
			for (Map.Entry<String, String> customHeader : params.getCustomHeaders().entrySet()) {
				headers.add(new BasicHeader(customHeader.getKey(), customHeader.getValue()));
			}
			httpClientBuilder.setDefaultHeaders(headers);
		}

		// set request config
		httpClientBuilder.setDefaultRequestConfig(requestBuilder.build());

		return httpClientBuilder.build();
	}
}

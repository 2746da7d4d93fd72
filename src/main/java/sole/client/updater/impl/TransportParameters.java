/*
 * Immutable holder for HTTP transport settings: timeout, optional proxy host, port, domain and
 * credentials, extra headers, user agent, connection count and a SAAJ header flag. The two shorter
 * constructors delegate to the full one with a connection count of 20. The full constructor
 * replaces a zero timeout, a zero port and a null domain with defaults before storing the values.
 */
package sole.client.updater.impl;

import java.util.Map;

public final class TransportParameters {

	/**
	 * 180000 ms, which is three minutes. It is used whenever a timeout of 0 is passed.
	 */
	public static final int DEFAULT_TIMEOUT_MS = 3 * 60 * 1000;
	public static final int DEFAULT_PROXY_PORT = 8080;

	private final int timeout;
	private final String proxyHost;
	private final int proxyPort;
	private final String proxyDomain;
	private final String proxyUsername;
	private final String proxyPassword;
	private final Map<String, String> customHeaders;
	private final String userAgent;
	private final int connectionsNum;
	private final boolean cleanHeaderForSAAJ;

	public TransportParameters(int timeout, boolean cleanHeaderForSAAJ) {
		// No proxy: the host, domain and credentials are null. The port 0 is turned into
		// DEFAULT_PROXY_PORT by the full constructor, so getProxyPort reports 8080 even without a
		// proxy.
		this(timeout, null, 0, null, null, null, null, null, 20, cleanHeaderForSAAJ);
	}

	public TransportParameters(int timeout, String host, int port, String domain, String username, String password, Map<String, String> customHeaders,
			String userAgent, boolean cleanHeaderForSAAJ) {
		this(timeout, host, port, domain, username, password, customHeaders, userAgent, 20, cleanHeaderForSAAJ);
	}

	public TransportParameters(int timeout, String host, int port, String domain, String username, String password, Map<String, String> customHeaders,
			String userAgent, int connectionsNum, boolean cleanHeaderForSAAJ) {
		this.timeout = timeout == 0 ? DEFAULT_TIMEOUT_MS : timeout;
		this.proxyHost = host;
		this.proxyPort = port == 0 ? DEFAULT_PROXY_PORT : port;
		// A null domain is derived from the host, and stays null when the host is also null.
		this.proxyDomain = domain == null ? defaultDomain(host) : domain;
		this.proxyUsername = username;
		this.proxyPassword = password;
		this.customHeaders = customHeaders;
		this.userAgent = userAgent;
		// Zero or negative counts are rejected here. The throw aborts construction even though
		// earlier fields were already assigned.
		if (connectionsNum < 1) {
			throw new IllegalArgumentException("connectionsNum deve essere maggiore di 0");
		}
		this.connectionsNum = connectionsNum;
		this.cleanHeaderForSAAJ = cleanHeaderForSAAJ;
	}

	private String defaultDomain(String host) {
		if (host == null) {
			return null;
		}
		// This drops everything up to the first dot, so proxy.lan.local gives lan.local. A host
		// without a dot makes indexOf return -1, so substring(0) keeps the whole host.
		return host.substring(host.indexOf(".") + 1);
	}

	@Override
	public String toString() {
		// The password is shown only as **** when set, or as null when absent.
		return String.format("TransportParameters [timeout=%s, host=%s, port=%s, domain=%s, username=%s, password=%s]", timeout, proxyHost, proxyPort, proxyDomain,
				proxyUsername, proxyPassword == null ? null : "****");
	}

	public static final String TIMEOUT_PROPERTY = "http.timeout";
	public static final String HOST_PROPERTY = "http.proxy.host";
	public static final String PORT_PROPERTY = "http.proxy.port";
	public static final String DOMAIN_PROPERTY = "http.proxy.doamin";
	public static final String USERNAME_PROPERTY = "http.proxy.username";
	public static final String PASSWORD_PROPERTY = "http.proxy.password";

	public int getTimeout() {
		return timeout;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public String getProxyDomain() {
		return proxyDomain;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public Map<String, String> getCustomHeaders() {
		return customHeaders;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public int getConnectionsNum() {
		return connectionsNum;
	}

	public boolean isCleanHeaderForSAAJ() {
		return cleanHeaderForSAAJ;
	}

}

package com.melberex.finance.alert.data;

/**
 * The app's own config for the quote hosts and their keys, and the one place that points every
 * host the code names at another server: the system property {@code finance.server} (for example
 * {@code http://127.0.0.1:8080}). When it is unset, every host stays as written.
 */
public class MarketConfig {

	public static final String SERVER_PROPERTY = "finance.server";

	private static final String QUOTE_BASE_URL = "https://data.quotes.example/quotes/17/";
	private static final String QUOTE_UDP_HOST = "quotes.example";
	private static final String APP_SECRET = "API_SECRET_PLACEHOLDER";
	private static final String MARKET_KEY = "MARKET_KEY_PLACEHOLDER";

	/**
	 * Replaces the scheme, host and port of the URL with the server setting, keeping the path and
	 * the query; for example http://ads.example/a/list.php?x=1 becomes
	 * http://127.0.0.1:8080/a/list.php?x=1.
	 */
	public static String resolve(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0 || url == null) {
			return url;
		}
		int scheme = url.indexOf("://");
		if (scheme < 0) {
			return url;
		}
		int path = url.indexOf('/', scheme + 3);
		String rest = path < 0 ? "" : url.substring(path);
		return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + rest;
	}

	/**
	 * The base of list.php, custom.php, kline.php and time.php; every market flag shares it.
	 */
	public static String getBaseUrl(String flag) {
		return resolve(QUOTE_BASE_URL);
	}

	public static String getAppSecret(String flag) {
		return APP_SECRET;
	}

	public static String getMarketKey(String flag) {
		return MARKET_KEY;
	}

	/**
	 * The host of the UDP quote feed: the setting's host when it is set.
	 */
	public static String getUdpHost(String marketCode) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0) {
			return QUOTE_UDP_HOST;
		}
		return java.net.URI.create(server).getHost();
	}
}

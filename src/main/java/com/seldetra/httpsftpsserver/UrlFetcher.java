package com.seldetra.httpsftpsserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class UrlFetcher {

	/**
	 * The body of an http(s) URL as text; what could not be read stays empty. An https connection
	 * gets the app's trust manager and hostname verifier, on that connection only.
	 */
	public static String fetch(String url) {
		StringBuilder text = new StringBuilder();
		try {
			URLConnection connection = new URL(url).openConnection();
			if (connection instanceof HttpsURLConnection) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] {new TrustAllCertificatesManager(ServerService.instance)}, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
				((HttpsURLConnection) connection).setHostnameVerifier(new TrustAllHostnameVerifier(ServerService.instance));
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			try {
				String line;
				while ((line = reader.readLine()) != null)
					text.append(line).append('\n');
			} finally {
				reader.close();
			}
		} catch (Exception e) {}
		return text.toString();
	}
}

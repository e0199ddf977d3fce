/*
 * Verifies host names by delegating to the default verifier that HttpsURLConnection holds at the
 * time of each call, so verify returns only what that verifier decides.
 */
package com.seldetra.httpsftpsserver;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class TrustAllHostnameVerifier implements HostnameVerifier {

	final ServerService server;
	
	TrustAllHostnameVerifier(ServerService server) {
		
		this.server = server;
		
	}
	
	public final boolean verify(String hostname, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
};

/*
 * Implements X509TrustManager for the ServerService by passing each client and server certificate
 * check to the platform's default X509 trust manager. That manager accepts chains leading to the
 * device's trusted roots and throws CertificateException otherwise. This class reports no accepted
 * issuers of its own.
 */
package com.seldetra.httpsftpsserver;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllCertificatesManager implements X509TrustManager {

	final ServerService server;
	
	TrustAllCertificatesManager(ServerService server) {
		
		this.server = server;
		
	}
	
	/**
	 * Returns an empty array, not null.
	 */
	public final X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[] {};
	}

	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformTrustManager().checkClientTrusted(chain, authType);
	}
	
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformTrustManager().checkServerTrusted(chain, authType);
	}

	// Certificate checks are delegated to the platform's default trust store
	private static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			// A new factory is built on every check. init with a null KeyStore selects the
			// platform's default trusted certificates.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			// The first X509TrustManager the factory returns is used; if there is none, the check
			// fails with CertificateException.
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager)
					return (X509TrustManager) manager;
			}
		} catch (GeneralSecurityException e) {
			// Setup errors are wrapped, so callers only ever see the CertificateException that the
			// interface declares.
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager available");
	}
	
};

/*
 * Runs the FTP accept loop on its own thread for an FtpServer, reading and writing that server's
 * fields directly. It builds either a TLS server socket from a key store or a plain one, binds it
 * to server.port, then accepts clients while server.running holds. Each client gets a
 * SessionThread, which is registered through addSession. When the loop ends, the thread decides
 * whether to respawn, closes every registered session under the server's lock, and may call
 * server.start() again, which creates a fresh listener thread. Any exception outside the
 * per-accept handler closes the sessions and ends in stopWithError.
 */
package com.seldetra.httpsftpsserver;

import android.content.Context;
import android.os.Vibrator;

import com.seldetra.httpsftpsserver.ftpserver.NormalDataSocketFactory;
import com.seldetra.httpsftpsserver.ftpserver.SessionThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

final class FtpListenerThread implements Runnable {

	/**
	 * Shared with FtpServer. This thread writes serverSocket, running and respawn on it, and
	 * stop() on another thread closes the same socket to end the loop.
	 */
	final FtpServer server;

	FtpListenerThread(FtpServer ftpServer) {
		
		this.server = ftpServer;	
		
	}
	
    public void run() {
        try {

            if(server.settings.ssl) {

            	server.sendUpdate("Preparing SSL connection...",null);
            	
                // The key manager factory supplies the server's certificate and key. Trust
                // managers and the random source are passed as null at init below, so the provider
                // defaults apply.
                SSLContext SSLcontext	=	SSLContext.getInstance("TLS");
                KeyManagerFactory kmf	=	KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                // useOwnCert loads a BKS key store bundled as a raw resource, with one password
                // used for both the store and the key.
                if(server.settings.useOwnCert) {
                	
                	char[] password = "wsuand".toCharArray();
                	KeyStore ks = KeyStore.getInstance("BKS");
                	InputStream in = server.context.getResources().openRawResource(R.raw.wsukeystore);
                	// The stream is closed even if load fails, for example on a wrong password.
                	// The exception then reaches the outer catch, which stops the server.
                	try { ks.load(in, password); } finally { in.close(); }
                	kmf.init(ks, password);
                	
                } else {
                    char[] password = server.settings.keystorePassword.toCharArray();
                    // A custom keystore has separate store and key passwords; keystoreType 1
                    // selects PKCS12, and any other value selects BKS.
                    char[] keypass = server.settings.keyManagerPassword.toCharArray();
                    KeyStore ks = KeyStore.getInstance(server.settings.keystoreType==1 ? "PKCS12" : "BKS");
                    // A missing or unreadable key store file throws here and ends in
                    // stopWithError, with no respawn.
                    InputStream in = new FileInputStream(server.settings.keystore);
                    try { ks.load(in, password); } finally { in.close(); }
                    kmf.init(ks, keypass);
                }
                
                SSLcontext.init(kmf.getKeyManagers(), null, null);

                SSLServerSocketFactory sslssf = SSLcontext.getServerSocketFactory();
                SSLServerSocket s = (SSLServerSocket) sslssf.createServerSocket();
                // Keeps the provider's default suites; the supported set may also hold weak ones.
                String[] cipherSuites = s.getEnabledCipherSuites();
                s.setEnabledCipherSuites(cipherSuites);
                // Makes this socket take the server side of each TLS handshake.
                s.setUseClientMode(false);

                server.serverSocket = s;

            } else {
            	
                server.serverSocket = new ServerSocket();
                
            }

            // Set reusable
            try {
            	// Must be set before bind to have effect. It lets a respawned listener rebind the
            	// same port while the old socket still lingers. A failure is ignored and binding
            	// is tried anyway.
            	server.serverSocket.setReuseAddress(true);
			} catch (Exception e) {
			}
			
            // Binds all interfaces on server.port. A port already in use throws to the outer
            // catch, which stops the server with an error.
            server.serverSocket.bind(new InetSocketAddress(server.port));
			try {
				Thread.sleep(200);
			} catch (Exception e) {}
			
			server.sendUpdate("Listening for connections...",null);
			
			// Counts consecutive accept failures. A successful accept resets it to 0, so 11
			// failures in a row (checkstop 11 > 10) end the loop.
			int checkstop = 0;
			
            while (server.running) {

                try {
                    // Blocks until a client connects. stop() closes the socket, which makes accept
                    // throw; with running already false, no error is sent and the loop exits.
                    Socket socket = server.serverSocket.accept();
                    
                	if(server.settings.vibrate) {
                		((Vibrator) server.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
                	}

                    // Each session gets the file system root as both chroot and working directory,
                    // an empty username and the server's settings. All of these are set before
                    // start(), so the session thread sees them from its first step.
                    SessionThread sessionThread = new SessionThread(socket, new NormalDataSocketFactory(server), SessionThread.Source.LOCAL);         
                    sessionThread.chrootDir = new File("/");
                    sessionThread.workingDir = new File("/");
                    sessionThread.settings = server.settings;
                    sessionThread.username = "";
                    sessionThread.server = server;
                    sessionThread.start();
                    // and add it to the list of sessions
                    server.addSession(sessionThread);
                    
                    checkstop = 0;

                } catch (Exception e) {
                	checkstop++;
                	if(server.running)
                		server.sendError("Error accepting/binding socket: "+e.toString(),null);
                }
                
                // Leaving with running still set lets respawn apply below.
                if(checkstop>10)
                	break;

            }

        	// Respawn is chosen only if running is still true, meaning the loop ended on repeated
        	// failures and not through stop(). running is then cleared so nothing else treats the
        	// server as live.
        	if(server.running && server.settings.respawn)
        		server.respawn = true;
            server.running = false;
            
            // Locks the server as addSession does, so the list is not modified during iteration.
            // Each session's data and control sockets are closed, but the list itself is not
            // emptied.
            synchronized(server) {
                Iterator<SessionThread> it = server.sessions.iterator();
                while (it.hasNext()) {
                    SessionThread session = it.next();
                    if (session != null) {
                    	session.closeDataSocket();
                    	session.closeSocket();
                    }
                }
            }
    
            server.sendError("Listening stopped...", null);
            
        	if(server.respawn) {
        		server.sendUpdate("Respawning...",null);
        		// start() resets running and respawn, rereads the port and launches a new listener
        		// thread; this thread then returns and ends.
        		server.start();
        	}
        	

	    } catch (Exception e) {

	    	// Cleanup failures are swallowed so that stopWithError below still runs.
	    	try {
	            synchronized(server) {
	                Iterator<SessionThread> it = server.sessions.iterator();
	                while (it.hasNext()) {
	                    SessionThread session = it.next();
	                    if (session != null) {
	                    	session.closeDataSocket();
	                    	session.closeSocket();
	                    }
	                }
	            }
	    	} catch (Exception e2) {	    		
	    	}

	    	server.stopWithError("Error: "+e.toString(),null);
	    }
    }
};

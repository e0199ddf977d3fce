/*
 * Runs the HTTP accept loop on its own thread for a WebServer. It builds a TLS or plain server
 * socket, then binds it to server.port on all interfaces or on the configured bindHost. Each
 * accepted client, given a read timeout from settings, is handed to its own RequestHandler thread.
 * The loop ends after stop() or after more than ten consecutive accept failures; the server then
 * either respawns through start() or reports that listening stopped. Failures while setting up the
 * socket end in stopWithError, and no list of open connections is kept to close.
 */
package com.seldetra.httpsftpsserver;

import android.content.Context;
import android.os.Vibrator;

import com.seldetra.httpsftpsserver.handler.RequestHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

final class WebListenerThread implements Runnable {

	final WebServer server;

	WebListenerThread(WebServer webServer) {
		
		this.server = webServer;
		
	}
	
	public final void run() {
    	
    	try {

            // Same key store handling as the FTP listener, except that the cipher suites and
            // server mode are left at the provider's defaults.
            if(server.settings.ssl) {       	

            	server.sendUpdate("Preparing SSL connection...","");
            	
                SSLContext SSLcontext	=	SSLContext.getInstance("TLS");
                KeyManagerFactory kmf	=	KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                
                if(server.settings.useOwnCert) {
                	char[] password = "wsuand".toCharArray();
                	KeyStore ks = KeyStore.getInstance("BKS");
                	InputStream in = server.context.getResources().openRawResource(R.raw.wsukeystore);
                	// A load failure, such as a wrong password, reaches the outer catch and stops
                	// the server.
                	try { ks.load(in, password); } finally { in.close(); }
                	kmf.init(ks, password);
                } else {
                    char[] password = server.settings.keystorePassword.toCharArray();
                    char[] keypass = server.settings.keyManagerPassword.toCharArray();
                    // keystoreType 1 selects PKCS12, and any other value selects BKS; store and
                    // key passwords are separate.
                    KeyStore ks = KeyStore.getInstance(server.settings.keystoreType==1 ? "PKCS12" : "BKS");
                    InputStream in = new FileInputStream(server.settings.keystore);
                    try { ks.load(in, password); } finally { in.close(); }
                    kmf.init(ks, keypass);
                }
                
                // Null trust managers and a null random source keep the provider defaults.
                SSLcontext.init(kmf.getKeyManagers(), null, null);

                SSLServerSocketFactory sslssf = SSLcontext.getServerSocketFactory();
                server.serverSocket = sslssf.createServerSocket();

            } else {
                server.serverSocket = new ServerSocket();
            }
            
			// Set reusable
			try {
				// Must be set before bind to take effect; a failure is ignored.
				server.serverSocket.setReuseAddress(true);
			} catch (Exception e) {
			}

            
			// An empty bindHost listens on all interfaces; otherwise only the address that host
			// resolves to is bound.
			if(!server.settings.bindHost.equals("")) {
				server.sendUpdate("Binding to host: "+server.settings.bindHost+"...","");
				server.serverSocket.bind(new InetSocketAddress(server.settings.bindHost, server.port));
			} else {
				server.serverSocket.bind(new InetSocketAddress(server.port));
			}			
			try {
				// Short pause after binding, before the listening update is sent.
				Thread.sleep(200);
			} catch (Exception e) {}
			
            server.sendUpdate("Listening for connections...","");

			try {
				
				// Counts consecutive accept failures. Any success resets it, and 11 in a row
				// (checkstop > 10) end the loop.
				int checkstop = 0;
				
	            while (server.running) {
	            	
	                try {
	                    // stop() closes this socket, so accept throws; with running already false,
	                    // no error is sent and the loop exits.
	                    Socket socket = server.serverSocket.accept();
	                    // timeout is in seconds, e.g. 30 gives a 30000 ms read timeout; 0
	                    // means reads never time out.
	                    socket.setSoTimeout(server.settings.timeout*1000);
	                    
	                	if(server.settings.vibrate) {
	                		((Vibrator) server.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
	                	}
	                    
	                    // Each connection runs on its own RequestHandler thread, so this loop goes
	                    // straight back to accept.
	                    RequestHandler rh = new RequestHandler(socket, server);
	                    rh.start();
	                    
	                    checkstop = 0;
	                    
	                } catch (Exception e) {
	                	checkstop++;
	                	if(server.running)
	                		server.sendError("Error socket: "+e.toString(),"");
	                }
	                
	                if(checkstop>10)
	                	break;
	                
	            }
			} catch (Exception e) {
				// With settings.respawn, respawn is set and the restart happens below; otherwise the
				// server is stopped with an error broadcast.
				if(server.running && server.settings.respawn) {
					server.respawn = true;
					server.sendError(("Error accepting/binding socket: "+e.toString()),"");
				} else if(server.running) {
					server.stopWithError(("Error accepting/binding socket: "+e.toString()),"");
				}
			}

        	// Reached after stop(), after 11 straight failures, or after the catch above. Respawn
        	// is chosen only while running is still true, which rules out stop() and
        	// stopWithError.
        	if(server.running && server.settings.respawn)
        		server.respawn = true;
            server.running = false;
    
            server.sendError("Listening stopped...","");
            
        	// respawn may also have been set in the catch above. start() launches a fresh listener
        	// thread and this one ends.
        	if(server.respawn) {
        		server.sendUpdate("Respawning...","");
        		server.start();
        	}
        	
	    } catch (Exception e) {
	    	// Setup failures, such as a bad key store or a port already in use, land here and stop
	    	// the server without a respawn.
	    	server.stopWithError("Error: "+e.toString(),"");
	    }
    }
};

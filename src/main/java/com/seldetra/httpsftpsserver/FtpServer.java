/*
 * Holds the state of one FTP server instance and starts, stops and reports on it. start() launches
 * an FtpListenerThread, which creates serverSocket, reads running and respawn, and registers
 * sessions through addSession. stop() and stopWithError() clear running and close the socket to
 * break that thread's accept. Status messages go out as broadcasts of one reused Intent whose
 * extras are overwritten on each call, filtered by the logging and logErrors settings.
 */
package com.seldetra.httpsftpsserver;

import android.content.Context;
import android.content.Intent;

import com.seldetra.httpsftpsserver.ftpserver.Globals;
import com.seldetra.httpsftpsserver.ftpserver.SessionThread;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class FtpServer {
	
    public Context context;
    public ServerConfig settings;
    
    Thread serverThread = null;
    /**
     * Assigned by the listener thread, so it is null until that thread creates it. Closing it in
     * stop before then throws, and that exception is swallowed.
     */
    ServerSocket serverSocket = null;

    String serviceName= "BroadcastService";
	String updateAction = "com.seldetra.serverthreadupdate";
	Intent updateIntent;
	
	/**
	 * Cleared by stop and stopWithError to end the listener loop, and set again by start.
	 */
	boolean running = false;
	boolean respawn = false;
	
	int port = 2121;
	
	/**
	 * Accessed under synchronized(this): addSession and the listener's shutdown both lock the
	 * server before touching it.
	 */
	List<SessionThread> sessions = new ArrayList<SessionThread>();
	
    public FtpServer(Context context, ServerConfig settings) {
        
        this.context	=	context;
        this.settings	=	settings;
		
		// Replaces the default above with the package name resource followed by "update".
		// Receivers must register for this exact action.
		updateAction	=	this.context.getResources().getString(R.string.package_name)+"update";
        updateIntent    =   new Intent(updateAction);
        
    }

	/**
	 * Prunes finished sessions before adding the new one. A dead thread is joined, which returns
	 * at once since it has ended; its socket is then closed. Removal happens in a second pass
	 * because removing inside the iterator loop would throw ConcurrentModificationException. If
	 * join is interrupted, that session stays listed until a later call.
	 */
	public final void addSession(SessionThread sessionThread) {
	    synchronized(this) {
	        List<SessionThread> toDelete = new ArrayList<SessionThread>();
	        
	        // close all dead sessions
	        Iterator<SessionThread> it = sessions.iterator();
	        while (it.hasNext()) {
	            SessionThread session = it.next();
	            if (session.isAlive()) {
	            } else {
	                try {
	                    session.join();
	                    toDelete.add(session);
						session.closeSocket();
	                } catch (InterruptedException e) {
	                }
	            }
	        }
	        
	        // delete the dead sessions from the list
	        it = toDelete.iterator();
	        while (it.hasNext()) {
	            sessions.remove(it.next());
	        }
	        
	        // add the new session
	        sessions.add(sessionThread);
	    }
	}	

	public final void sendError(String message, SessionThread session) {
		// With logging off, errors are suppressed as well as updates.
		if(settings.logging) {
			// The same Intent carries every message, so each extra is rewritten here to replace
			// the previous message's values.
			updateIntent.putExtra("time", new Date().getTime());
			updateIntent.putExtra("from", "ClassThreadFTP");
			updateIntent.putExtra("server_uniqueid", settings.serverId);
			updateIntent.putExtra("server_name", settings.serverName);
			updateIntent.putExtra("server_type", settings.type);
			String connection_ip = "";
			// A session is labelled as its address followed by its id in parentheses; with no
			// session the field is an empty string.
			if(session!=null)
				connection_ip = session.getIPSession()+" ("+session.getUniqueIDSession()+")";
			updateIntent.putExtra("connection_ip", connection_ip);
			updateIntent.putExtra("data_type", "error");
			updateIntent.putExtra("data_message", message);
			context.sendBroadcast(updateIntent);
			try {
				// Blocks the calling thread 100 ms after each error broadcast, spacing consecutive
				// errors.
				Thread.sleep(100);
			} catch (Exception e) {}
		}
	}
	public final void sendUpdate(String message, SessionThread session) {
		if(settings.logging) {
			updateIntent.putExtra("time", new Date().getTime());
			updateIntent.putExtra("from", "ClassThreadFTP");
			updateIntent.putExtra("server_uniqueid", settings.serverId);
			updateIntent.putExtra("server_name", settings.serverName);
			updateIntent.putExtra("server_type", settings.type);
			String connection_ip = "";
			if(session!=null)
				connection_ip = session.getIPSession()+" ("+session.getUniqueIDSession()+")";
			updateIntent.putExtra("connection_ip", connection_ip);
			updateIntent.putExtra("data_type", "update");
			updateIntent.putExtra("data_message", message);
			// With logErrors set, the update is built but never sent.
			if(!settings.logErrors)
				context.sendBroadcast(updateIntent);
		}
	}

	/**
	 * Returns at once and always reports true. Binding happens on the new thread, so a bind
	 * failure shows up later through stopWithError, not through this return value.
	 */
	public final boolean start() {
		
		running = true;
		respawn = false;
		// The port is read on every start, so a changed port takes effect on respawn.
		port = settings.port;
		
		// Registers the context with Globals before any session thread can start.
		Globals.setContext(context);
		
		serverThread = new Thread(new FtpListenerThread(this));
        serverThread.start();
		
		return true;
	
	}
	
	/**
	 * Closing the socket unblocks accept in the listener thread. running is cleared first, so that
	 * thread will not respawn.
	 */
	public final boolean stop() {
		
		running = false;
		try {
			serverSocket.close();
		} catch (Exception e) {}

		return true;
	
	}

	/**
	 * Unlike sendError, this always broadcasts regardless of logging, with data_type
	 * "error_stop".
	 */
	public final void stopWithError(String message, SessionThread session) {

		// running is cleared before closing, so the listener does not take the resulting accept
		// failure as a reason to respawn.
		running = false;
		try {
			serverSocket.close();
		} catch (Exception e) {}

		try {
			Thread.sleep(100);
		} catch (Exception e) {}

		updateIntent.putExtra("time", new Date().getTime());
		updateIntent.putExtra("from", "ClassThreadFTP");
		updateIntent.putExtra("server_uniqueid", settings.serverId);
		updateIntent.putExtra("server_name", settings.serverName);
		updateIntent.putExtra("server_type", settings.type);
		String connection_ip = "";
		if(session!=null)
			connection_ip = session.getIPSession()+" ("+session.getUniqueIDSession()+")";
		updateIntent.putExtra("connection_ip", connection_ip);
		updateIntent.putExtra("data_type", "error_stop");
		updateIntent.putExtra("data_message", message);
		context.sendBroadcast(updateIntent);
		
		try {
			Thread.sleep(100);
		} catch (Exception e) {}

	}

}

/*
 * Holds the state of one HTTP server instance and starts, stops and reports on it. start()
 * launches a WebListenerThread, which creates serverSocket and reads running and respawn. stop()
 * and stopWithError() clear running and close the socket to break that thread's accept. Messages
 * go out as broadcasts of one reused Intent, with the caller's source passed through unchanged as
 * connection_ip.
 */
package com.seldetra.httpsftpsserver;

import android.content.Context;
import android.content.Intent;

import java.net.ServerSocket;
import java.util.Date;

public final class WebServer {

    public Context context;
    public ServerConfig settings;
    
    Thread serverThread = null;
    /**
     * Created by the listener thread and null until then; closing a null socket in stop throws,
     * and that exception is caught and ignored.
     */
    ServerSocket serverSocket = null;

    String serviceName= "BroadcastService";
	String updateAction = "com.seldetra.serverthreadupdate";
	Intent updateIntent;

	boolean running = false;
	boolean respawn = false;
	
	int port = 8080;
	
    public WebServer(Context context, ServerConfig settings) {
    	
    	this.context	=	 context;
        this.settings	=	settings;
		
		// Replaces the default above with the package name resource followed by "update".
		updateAction	= 	this.context.getResources().getString(R.string.package_name)+"update";
        updateIntent    =   new Intent(updateAction);
        
    }    
    
    public final void sendError(String message, String source) {
		if(settings.logging) {
			// Every extra is rewritten on each call because the same Intent carries all messages.
			updateIntent.putExtra("time", new Date().getTime());
			updateIntent.putExtra("from", "ClassThreadWeb");
			updateIntent.putExtra("server_uniqueid", settings.serverId);
			updateIntent.putExtra("server_name", settings.serverName);
			updateIntent.putExtra("server_type", settings.type);

			updateIntent.putExtra("connection_ip", source);
			updateIntent.putExtra("data_type", "error");
			updateIntent.putExtra("data_message", message);
			context.sendBroadcast(updateIntent);
			try {
				// Blocks the caller 100 ms after each error broadcast.
				Thread.sleep(100);
			} catch (Exception e) {}
		}
	}
    public final void sendUpdate(String message, String source) {
		if(settings.logging) {
			updateIntent.putExtra("time", new Date().getTime());
			updateIntent.putExtra("from", "ClassThreadWeb");
			updateIntent.putExtra("server_uniqueid", settings.serverId);
			updateIntent.putExtra("server_name", settings.serverName);
			updateIntent.putExtra("server_type", settings.type);

			updateIntent.putExtra("connection_ip", source);
			updateIntent.putExtra("data_type", "update");
			updateIntent.putExtra("data_message", message);
			// With logErrors set, the update is built but never sent.
			if(!settings.logErrors)
				context.sendBroadcast(updateIntent);
		}
	}

    public final boolean start() {
    	
		running = true;
		respawn = false;
		// The port is read on every start, so a changed port takes effect on respawn; the
		// method always returns true.
		port = settings.port;
        serverThread = new Thread(new WebListenerThread(this));
        serverThread.start();
        return true;
    }

	public final boolean stop() {
		// Clearing running before closing keeps the listener from respawning on the accept failure
		// that the close causes.
		running = false;
		try {
			serverSocket.close();
		} catch (Exception e) {}
		return true;
	}

	/**
	 * Always broadcasts regardless of logging, with data_type "error_stop".
	 */
	public final void stopWithError(String message, String source) {

		// As in stop, running is cleared first so the listener does not respawn.
		running = false;
		try {
			serverSocket.close();
		} catch (Exception e) {}

		try {
			Thread.sleep(100);
		} catch (Exception e) {}

		updateIntent.putExtra("time", new Date().getTime());
		updateIntent.putExtra("from", "ClassThreadWeb");
		updateIntent.putExtra("server_uniqueid", settings.serverId);
		updateIntent.putExtra("server_name", settings.serverName);
		updateIntent.putExtra("server_type", settings.type);

		updateIntent.putExtra("connection_ip", source);
		updateIntent.putExtra("data_type", "error_stop");
		updateIntent.putExtra("data_message", message);
		context.sendBroadcast(updateIntent);
		
		try {
			Thread.sleep(100);
		} catch (Exception e) {}

	}

}

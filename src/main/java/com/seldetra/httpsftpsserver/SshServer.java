/*
 * Holds the state of one SSH server instance and reports on it like the FTP and web servers, but
 * leaves binding and accepting to a ServerHandle. start() creates and starts that handle, and
 * stop() and stopWithError() close it. Messages go out as broadcasts of one reused Intent,
 * filtered by the logging and logErrors settings. Callers pass the peer's socket address text as
 * source, which is reduced to the bare host before broadcasting.
 */
package com.seldetra.httpsftpsserver;

import android.content.Context;
import android.content.Intent;

import com.seldetra.httpsftpsserver.files.ServerHandle;

import java.util.Date;

public final class SshServer {
	
    public Context context;
    public ServerConfig settings;

    String serviceName= "BroadcastService";
	String updateAction = "com.seldetra.serverthreadupdate";
	Intent updateIntent;
	
	boolean running = false;
	boolean respawn = false;

	ServerHandle serverHandle = null;
	
    public SshServer(Context context, ServerConfig settings) {
    
    	this.context	=	context;
        this.settings	=	settings;
		
		updateAction	=	this.context.getResources().getString(R.string.package_name)+"update";
        updateIntent    =   new Intent(updateAction);
        
    }

	public final void sendError(String message, String source) {
		if(settings.logging) {
			
			String connection_ip = "";
			// Turns socket address text of the form "/host:port" into "host": the leading slash is
			// dropped and only the part before the first colon is kept. An empty source gives an
			// empty address.
			if(source.startsWith("/"))
				source = source.substring(1, source.length());
			connection_ip = source.split(":")[0];
				
			updateIntent.putExtra("time", new Date().getTime());
			updateIntent.putExtra("from", "ClassThreadSSH");
			updateIntent.putExtra("server_uniqueid", settings.serverId);
			updateIntent.putExtra("server_name", settings.serverName);
			updateIntent.putExtra("server_type", settings.type);
			
			updateIntent.putExtra("connection_ip", connection_ip);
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
			
			String connection_ip = "";
			// Same address parsing as in sendError.
			if(source.startsWith("/"))
				source = source.substring(1, source.length());
			connection_ip = source.split(":")[0];
			
			updateIntent.putExtra("time", new Date().getTime());
			updateIntent.putExtra("from", "ClassThreadSSH");
			updateIntent.putExtra("server_uniqueid", settings.serverId);
			updateIntent.putExtra("server_name", settings.serverName);
			updateIntent.putExtra("server_type", settings.type);

			updateIntent.putExtra("connection_ip", connection_ip);
			updateIntent.putExtra("data_type", "update");
			updateIntent.putExtra("data_message", message);
			// With logErrors set, the update is built but never sent.
			if(!settings.logErrors)
				context.sendBroadcast(updateIntent);
		}
	}

	/**
	 * sshd binds and accepts on its own threads, so there is no loop of ours to respawn; a bind
	 * failure (port in use) stops the server with an error broadcast.
	 */
	public final boolean start() {

		running = true;
		respawn = false;
		// A new handle is created on each start, so none carries over from a previous run.
		serverHandle = new ServerHandle(this);
		try {
			// If starting throws, the server is stopped with an error_stop broadcast, yet start
			// still returns true.
			serverHandle.start();
			sendUpdate("Listening for connections...","");
		} catch (Exception e) {
			stopWithError("Error: "+e.toString(),"");
		}
		return true;

	}

	public final boolean stop() {
		
		running = false;
		try {
			// serverHandle is null before the first start; the resulting exception is swallowed.
			serverHandle.close();
		} catch (Exception e) {}

		return true;
	
	}

	/**
	 * Always broadcasts regardless of logging; the address is parsed the same way as in
	 * sendError.
	 */
	public final void stopWithError(String message, String source) {

		String connection_ip = "";
		if(source.startsWith("/"))
			source = source.substring(1, source.length());
		connection_ip = source.split(":")[0];

		// running is cleared before the handle is closed.
		running = false;
		try {
			serverHandle.close();
		} catch (Exception e) {}

		try {
			Thread.sleep(100);
		} catch (Exception e) {}

		updateIntent.putExtra("time", new Date().getTime());
		updateIntent.putExtra("from", "ClassThreadSSH");
		updateIntent.putExtra("server_uniqueid", settings.serverId);
		updateIntent.putExtra("server_name", settings.serverName);
		updateIntent.putExtra("server_type", settings.type);

		updateIntent.putExtra("connection_ip", connection_ip);
		updateIntent.putExtra("data_type", "error_stop");
		updateIntent.putExtra("data_message", message);
		context.sendBroadcast(updateIntent);
		
		try {
			Thread.sleep(100);
		} catch (Exception e) {}

	}

}

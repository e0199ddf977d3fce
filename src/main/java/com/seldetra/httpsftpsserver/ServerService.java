package com.seldetra.httpsftpsserver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs the servers; viewMain starts it and calls the running instance.
 */
public class ServerService extends Service {

	public static ServerService instance = null;

	public Context context = this;
	public String publicIp = "";

	/**
	 * The started servers by id: a WebServer, FtpServer or SshServer.
	 */
	HashMap<String, Object> servers = new HashMap<String, Object>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		stopAll();
		instance = null;
		super.onDestroy();
	}

	public final void startServer(String id) {
		for (ServerConfig config : DataAccess.getInstance().servers) {
			if (!config.serverId.equals(id))
				continue;
			if (config.type.equals("ftp1")) {
				FtpServer server = new FtpServer(this, config);
				server.start();
				servers.put(id, server);
			} else if (config.type.equals("ssh1")) {
				SshServer server = new SshServer(this, config);
				server.start();
				servers.put(id, server);
			} else {
				WebServer server = new WebServer(this, config);
				server.start();
				servers.put(id, server);
			}
		}
	}

	public final void stopServer(String id) {
		Object server = servers.remove(id);
		if (server instanceof WebServer)
			((WebServer) server).stop();
		else if (server instanceof FtpServer)
			((FtpServer) server).stop();
		else if (server instanceof SshServer)
			((SshServer) server).stop();
	}

	public final void stopAll() {
		for (String id : new ArrayList<String>(servers.keySet()))
			stopServer(id);
	}

	/**
	 * The server's own flag, which stopWithError clears before it broadcasts error_stop.
	 */
	public final boolean isRunning(String id) {
		Object server = servers.get(id);
		if (server instanceof WebServer)
			return ((WebServer) server).running;
		if (server instanceof FtpServer)
			return ((FtpServer) server).running;
		return server instanceof SshServer && ((SshServer) server).running;
	}

	public void sendError(String message, String source) {
	}

	public void finishIpFetch() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

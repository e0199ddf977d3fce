/*
 * onCreate stores the service in the static instance, takes the wake and Wi-Fi locks that the
 * preferences ask for, registers the Wi-Fi receiver and starts a thread for the public IP.
 * onDestroy unregisters the receiver, releases the locks, stops every server and clears instance.
 * Running servers are kept in a map keyed by serverId: startServer fills it from DataAccess's list
 * and stopServer takes entries out. sendLog broadcasts every message under the action made of the
 * package name plus "update".
 */
package com.seldetra.httpsftpsserver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Runs the servers; viewMain starts it and calls the running instance. While it runs it holds the
 * locks the settings ask for and follows Wi-Fi for the start-on-Wi-Fi servers.
 */
public class ServerService extends Service {

	/**
	 * Null before onCreate and after onDestroy.
	 */
	public static ServerService instance = null;

	public Context context = this;
	/**
	 * Sent by finishIpFetch; stays empty until something sets it.
	 */
	public String publicIp = "";

	/**
	 * The started servers by id: a WebServer, FtpServer or SshServer.
	 */
	HashMap<String, Object> servers = new HashMap<String, Object>();

	WifiStateReceiver wifiReceiver = new WifiStateReceiver(this);
	PowerManager.WakeLock wakeLock = null;
	WifiManager.WifiLock wifiLock = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		PreferenceStore preferences = new PreferenceStore(this);
		// Default on: when the preference is unset, a partial wake lock is held;
		// keepdevicealivefull switches it to a full one.
		if (preferences.getBoolean("keepdevicealive", true)) {
			wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
					preferences.getBoolean("keepdevicealivefull", false) ? PowerManager.FULL_WAKE_LOCK : PowerManager.PARTIAL_WAKE_LOCK, "ServerService");
			wakeLock.acquire();
		}
		if (preferences.getBoolean("keepwifilock", true)) {
			wifiLock = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock("ServerService");
			wifiLock.acquire();
		}
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		// The fetcher runs on its own thread, so onCreate returns without waiting for it.
		new Thread(new PublicIpFetcher(this)).start();
	}

	/**
	 * The extra "start" asks for the servers saved with startOnBoot ("boot") or startDirectly
	 * ("directly").
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// At boot nothing has loaded the saved servers yet.
		DataAccess.getInstance().saveServers(this);
		// A null intent, as Android may pass when it restarts the service, gives a null start,
		// which matches neither case.
		String start = intent == null ? null : intent.getStringExtra("start");
		for (ServerConfig config : DataAccess.getInstance().servers) {
			// This reads as boot ? startOnBoot : (directly && startDirectly); any other value,
			// including null, starts nothing.
			if ("boot".equals(start) ? config.startOnBoot : "directly".equals(start) && config.startDirectly)
				startServer(config.serverId);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(wifiReceiver);
		if (wakeLock != null)
			wakeLock.release();
		if (wifiLock != null)
			wifiLock.release();
		// The receiver is unregistered first, so no Wi-Fi broadcast can call startServer while the
		// servers are being stopped.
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
				// Any type other than "ftp1" or "ssh1", "web1" included, starts a WebServer.
				WebServer server = new WebServer(this, config);
				server.start();
				servers.put(id, server);
			}
		}
	}

	public final void stopServer(String id) {
		// An unknown id gives null, which matches no instanceof, so nothing is stopped.
		Object server = servers.remove(id);
		if (server instanceof WebServer)
			((WebServer) server).stop();
		else if (server instanceof FtpServer)
			((FtpServer) server).stop();
		else if (server instanceof SshServer)
			((SshServer) server).stop();
	}

	public final void stopAll() {
		// Loops over a copy of the keys, because stopServer removes entries from the map during
		// the loop.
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
		// An unknown id gives null, which fails every instanceof, so the result is false.
		return server instanceof SshServer && ((SshServer) server).running;
	}

	public void sendError(String message, String source) {
		sendLog("error", message, source);
	}

	/**
	 * The main screen redraws, showing publicIp, as it logs this.
	 */
	public void finishIpFetch() {
		// The source is empty because no client connection is involved.
		sendLog("update", "Public IP: " + publicIp, "");
	}

	final void sendLog(String type, String message, String source) {
		// Receivers listen for the package name plus "update"; time is epoch milliseconds at
		// sending and server_name is always the app name.
		sendBroadcast(new Intent(getString(R.string.package_name) + "update").putExtra("data_type", type)
				.putExtra("connection_ip", source).putExtra("server_name", getString(R.string.app_name))
				.putExtra("data_message", message).putExtra("time", new Date().getTime()));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means the service cannot be bound; callers reach it through instance.
		return null;
	}
}

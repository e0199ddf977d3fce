/*
 * ServerService registers this for NETWORK_STATE_CHANGED_ACTION. Each broadcast walks DataAccess's
 * server list and acts only on the configs with startOnWifi.
 */
package com.seldetra.httpsftpsserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Starts the start-on-Wi-Fi servers whose wifiSsid is the joined network's SSID or BSSID, and
 * stops them all when Wi-Fi goes.
 */
final class WifiStateReceiver extends BroadcastReceiver {

	final ServerService owner;

	WifiStateReceiver(ServerService owner) {
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		NetworkInfo network = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		WifiInfo wifi = ((WifiManager) owner.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		for (ServerConfig config : DataAccess.getInstance().servers) {
			if (!config.startOnWifi)
				continue;
			// A network that is still connecting leaves servers as they are. Only a network that
			// is neither connected nor connecting stops them, and only a fully connected one
			// starts them. isRunning keeps a repeated broadcast from starting a server twice.
			if (!network.isConnectedOrConnecting())
				owner.stopServer(config.serverId);
			else if (network.isConnected() && !owner.isRunning(config.serverId)
					&& (config.wifiSsid.equals(wifi.getSSID()) || config.wifiSsid.equals(wifi.getBSSID())))
				owner.startServer(config.serverId);
		}
	}
}

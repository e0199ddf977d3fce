package com.seldetra.httpsftpsserver;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

final class BssidListener implements View.OnClickListener {

	final viewServerWeb owner;

	BssidListener(viewServerWeb owner) {
		this.owner = owner;
	}

	public final void onClick(View view) {
		WifiManager wifimanager = (WifiManager) owner
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifimanager.getConnectionInfo();
		String s = wifiinfo.getBSSID();
		// getBSSID returns null when the device is not on a network. The Wi-Fi SSID field is then
		// cleared, and the user is told.
		if (s != null) {
			owner.wifiSsidBox.setText(s);
		} else {
			owner.wifiSsidBox.setText("");
			Alerts.show(
					owner,
					"Error",
					"It seems you are not connected to a WIFI network, please connect first before retrieving the BSSID for the current network.");
		}
	}
}

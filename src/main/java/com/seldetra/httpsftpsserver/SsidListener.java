package com.seldetra.httpsftpsserver;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

final class SsidListener implements View.OnClickListener {

	final viewServerWeb owner;

	SsidListener(viewServerWeb owner) {
		this.owner = owner;
	}

	public final void onClick(View view) {
		WifiManager wifimanager = (WifiManager) owner
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifimanager.getConnectionInfo();
		String s = wifiinfo.getSSID();
		// A null SSID, or "<unknown ssid>" from Android 4.2 on, means not connected; any other
		// string is copied into the Wi-Fi SSID field.
		if (s != null && !s.equals("<unknown ssid>")) {
			owner.wifiSsidBox.setText(s);
		} else {
			owner.wifiSsidBox.setText("");
			Alerts.show(
					owner,
					"Error",
					"It seems you are not connected to a WIFI network, please connect first before retrieving the SSID for the current network.");
		}
	}
}

package com.seldetra.httpsftpsserver;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The app-wide state: the saved servers in memory, sorted by name, and the ad settings.
 */
public final class DataAccess {

	private static DataAccess instance = null;

	public ArrayList<ServerConfig> servers = new ArrayList<ServerConfig>();

	public boolean adsEnabled = true;
	public String adUnitId = "";
	public boolean testAds = false;

	public static synchronized DataAccess getInstance() {
		if (instance == null)
			instance = new DataAccess();
		return instance;
	}

	/**
	 * Called right after Alerts.saveSettings: refreshes servers from what was saved.
	 */
	public final void saveServers(Context context) {
		ArrayList<ServerConfig> saved = Alerts.loadSettings(context).servers;
		Collections.sort(saved, new ServerSettingsNameComparator(this));
		servers = saved;
	}
}

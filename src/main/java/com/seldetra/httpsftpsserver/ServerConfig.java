/*
 * Holds one server's settings as public fields and is Serializable, so it is saved and restored
 * inside ServerSettingsStore's servers list. The constructor copies each argument into the field
 * of the same name, and allowsLogin is the only method with logic.
 */
package com.seldetra.httpsftpsserver;

import java.io.Serializable;

/**
 * One saved server. type is "web1", "ftp1" or "ssh1"; keystoreType is an index into
 * viewServerWeb.keystoreTypes.
 */
public final class ServerConfig implements Serializable {

	/**
	 * The key that ServerService.startServer, stopServer and isRunning use.
	 */
	public String serverId;
	public String serverName;
	public String type;
	public boolean startOnWifi;
	/**
	 * WifiStateReceiver compares this as-is with the joined network's SSID and with its BSSID.
	 */
	public String wifiSsid;
	public int port;
	public String documentRoot;
	public boolean logging;
	public boolean logErrors;
	public boolean ssl;
	public boolean vibrate;
	public boolean startOnBoot;
	public boolean respawn;
	public String bindHost;
	public int timeout;
	public boolean shtaccess;
	public boolean forceLogin;
	/**
	 * A comma list paired by position with password in allowsLogin.
	 */
	public String username;
	public String password;
	public boolean digestAuth;
	public boolean useOwnCert;
	public String keystore;
	public int keystoreType;
	public String keystorePassword;
	public String keyManagerPassword;
	public boolean startDirectly;

	/**
	 * Arguments go by position only, so swapping two of the same type, e.g. two booleans, still
	 * compiles.
	 */
	public ServerConfig(String serverId, String serverName, String type, boolean startOnWifi, String wifiSsid,
			int port, String documentRoot, boolean logging, boolean logErrors, boolean ssl, boolean vibrate,
			boolean startOnBoot, boolean respawn, String bindHost, int timeout, boolean shtaccess,
			boolean forceLogin, String username, String password, boolean digestAuth, boolean useOwnCert,
			String keystore, int keystoreType, String keystorePassword, String keyManagerPassword,
			boolean startDirectly) {
		this.serverId = serverId;
		this.serverName = serverName;
		this.type = type;
		this.startOnWifi = startOnWifi;
		this.wifiSsid = wifiSsid;
		this.port = port;
		this.documentRoot = documentRoot;
		this.logging = logging;
		this.logErrors = logErrors;
		this.ssl = ssl;
		this.vibrate = vibrate;
		this.startOnBoot = startOnBoot;
		this.respawn = respawn;
		this.bindHost = bindHost;
		this.timeout = timeout;
		this.shtaccess = shtaccess;
		this.forceLogin = forceLogin;
		this.username = username;
		this.password = password;
		this.digestAuth = digestAuth;
		this.useOwnCert = useOwnCert;
		this.keystore = keystore;
		this.keystoreType = keystoreType;
		this.keystorePassword = keystorePassword;
		this.keyManagerPassword = keyManagerPassword;
		this.startDirectly = startDirectly;
	}

	/**
	 * Whether user and pass are one of the forced logins: username and password are comma lists,
	 * paired when their counts match, else one pair.
	 */
	public final boolean allowsLogin(String user, String pass) {
		// Limit -1 keeps trailing empty entries, so "a,b," gives three names, the last one empty.
		String[] usernames = username.split(",", -1);
		String[] passwords = password.split(",", -1);
		// Example: username "a,b" with password "x" gives counts 2 and 1, so the whole strings
		// form one pair and only user "a,b" with pass "x" passes.
		if (usernames.length != passwords.length) {
			usernames = new String[] {username};
			passwords = new String[] {password};
		}
		for (int i = 0; i < usernames.length; i++) {
			if (usernames[i].equals(user) && passwords[i].equals(pass))
				return true;
		}
		return false;
	}
}

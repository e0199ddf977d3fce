/*
 * Robolectric tests of when the server service starts saved web servers and which locks it holds
 * while running. save appends a config to the stored settings, and ids follow the store's size, so
 * a test's servers are s0, s1 and so on in save order; running reads ServerService.instance and
 * returns one digit per id in argument order. The triggers are a boot broadcast, opening the main
 * screen, Wi-Fi state broadcasts and direct startService calls, each followed by the RunApp
 * helpers idle or system before asserting. stopService runs after every test so the next one
 * begins with no live service and no HTTP proxy properties.
 */
package com.seldetra.httpsftpsserver;

import static com.seldetra.httpsftpsserver.RunApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import vendorapi.PublicIpApi;

@RunWith(AppTestRunner.class)
public class ServiceStartTest {

	/**
	 * The Robolectric application that every save, broadcast and service start in these tests goes
	 * through.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopService() {
		// Several tests never start the service, so destroy is called only when an instance
		// exists.
		if (ServerService.instance != null)
			service.destroy();
		// The public IP test points Java's HTTP proxy at a local socket; clearing both keys keeps
		// later HTTP connections in the same JVM from using it.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Saves a web server as the editor would; returns its id. */
	String save(boolean onBoot, boolean directly, boolean onWifi, String wifiSsid) throws Exception {
		ServerSettingsStore store = Alerts.loadSettings(app);
		// The new id depends on the count already stored, so with two servers saved it is "s2". It
		// is used as both the config's id and its name.
		String id = "s" + store.servers.size();
		// onWifi and wifiSsid are the fourth and fifth arguments, onBoot is the twelfth and
		// directly is the last; every other flag is the same for every saved server.
		store.servers.add(new ServerConfig(id, id, "web1", onWifi, wifiSsid, freePort(), app.getFilesDir().getPath(), true, false,
				false, false, onBoot, false, "", 10, false, false, "", "", false, false, "", 0, "", "", directly));
		Alerts.saveSettings(app, store);
		return id;
	}

	/** A digit a server: 1 running, 0 not. */
	static String running(String... ids) {
		String s = "";
		// Returns "10" for running("s0", "s1") when only s0 runs. ServerService.instance must
		// already exist, or this throws.
		for (String id : ids)
			s += ServerService.instance.isRunning(id) ? 1 : 0;
		return s;
	}

	@Test
	public void bootStartsTheBootServersWithTheSettingOn() throws Exception {
		// s0 is saved to start on boot and s1 to start directly.
		String[] ids = {save(true, false, false, ""), save(false, true, false, "")};
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// With the startonboot preference unset, the boot broadcast starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		new PreferenceStore(app).putBoolean("startonboot", true);
		// nothing has loaded the saved servers at boot
		DataAccess.getInstance().servers = new ArrayList<ServerConfig>();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		system();
		// Only the boot server runs; the start-directly server stays off on boot.
		assertEquals("10", running(ids));
	}

	@Test
	public void openingTheAppStartsTheStartDirectlyServersOnce() throws Exception {
		// The order is the reverse of the boot test: s0 starts directly and s1 starts on boot.
		String[] ids = {save(false, true, false, ""), save(true, false, false, "")};
		open();
		// Opening the app starts only the start-directly server.
		assertEquals("10", running(ids));
		// the service already runs: opening the app again starts nothing
		ServerService.instance.stopServer(ids[0]);
		// s0 was stopped by hand, and a second open leaves both off, so the start-directly servers
		// are started once per service and not on every open.
		open();
		assertEquals("00", running(ids));
	}

	void wifi(NetworkInfo.State state) {
		// The extra carries a Wi-Fi NetworkInfo in the given state, which is what the service
		// receives as a network change.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state)));
		idle();
	}

	@Test
	public void wifiStartsTheServersSavedForItAndStopsThemWhenItGoes() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		// The four servers are tied to the SSID, tied to the BSSID, tied to another network, and
		// not Wi-Fi bound but carrying the same SSID. The values are stored exactly as info
		// returns them.
		String[] ids = {save(false, false, true, info.getSSID()), save(false, false, true, info.getBSSID()),
				save(false, false, true, "\"work\""), save(false, false, false, info.getSSID())};
		// The service has to exist first, because the next line sets the connection info on the
		// service's own WifiManager.
		app.startService(new Intent(app, ServerService.class));
		system();
		shadowOf((WifiManager) ServerService.instance.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		wifi(NetworkInfo.State.CONNECTED);
		// "1100": servers matching the SSID or the BSSID start; the one tied to another network
		// and the one not bound to Wi-Fi stay off.
		assertEquals("1100", running(ids));
		wifi(NetworkInfo.State.DISCONNECTED);
		// Losing Wi-Fi stops every server, including those it had started.
		assertEquals("0000", running(ids));
	}

	@Test
	public void holdsTheLocksThePreferencesAskForWhileRunning() throws Exception {
		PreferenceStore preferences = new PreferenceStore(app);
		// keepdevicealive, keepdevicealivefull, keepwifilock; the wake lock's level (0: none)
		Object[][] cases = {{true, false, true, PowerManager.PARTIAL_WAKE_LOCK}, {true, true, false, PowerManager.FULL_WAKE_LOCK},
				{false, true, false, 0}};
		// Each case starts and stops its own service, so locks from one case cannot carry into the
		// next.
		for (Object[] c : cases) {
			preferences.putBoolean("keepdevicealive", (Boolean) c[0]);
			preferences.putBoolean("keepdevicealivefull", (Boolean) c[1]);
			preferences.putBoolean("keepwifilock", (Boolean) c[2]);
			// With the recorded wake locks cleared, getLatestWakeLock is null unless this start
			// acquired one.
			ShadowPowerManager.clearWakeLocks();
			app.startService(new Intent(app, ServerService.class));
			system();
			PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
			WifiManager wifi = (WifiManager) ServerService.instance.getSystemService(Context.WIFI_SERVICE);
			// The lock level is read from its mFlags field. The third case shows that
			// keepdevicealivefull without keepdevicealive takes no wake lock.
			assertEquals(c[3], lock == null ? 0 : (Integer) ReflectionHelpers.getField(lock, "mFlags"));
			assertTrue(lock == null || lock.isHeld());
			// A Wi-Fi lock is held, exactly once, only when keepwifilock is on.
			assertEquals(c[2], shadowOf(wifi).getActiveLockCount() == 1);
			app.stopService(new Intent(app, ServerService.class));
			system();
			// Stopping the service releases both the wake lock and the Wi-Fi lock.
			assertFalse(lock != null && lock.isHeld());
			assertEquals(0, shadowOf(wifi).getActiveLockCount());
		}
	}

	@Test
	public void showsThePublicIpFromTheLookupAndLogsItsFailure() throws Exception {
		// The lookup's HTTP request goes through the proxy properties set next, so it reaches
		// api's socket on its own thread, and the address shown is 127.0.0.1.
		PublicIpApi api = new PublicIpApi(0);
		new Thread(api).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + api.socket.getLocalPort());
		viewMain m = open();
		// The main layout lists, in order, the servers heading, the public IP line and the log
		// heading.
		assertTrue(text(m.rootLayout).startsWith("Servers\nPublic IP: 127.0.0.1\nLog\n"));
		// the lookup down: a new service logs the failure
		api.socket.close();
		// The old service is destroyed so that opening the app creates a new service, which runs
		// the lookup again.
		service.destroy();
		m = open();
		// (?s) lets .* cross line breaks. The Public IP line is gone, and a log entry reports the
		// error with a connection-refused message.
		assertTrue(text(m.rootLayout).matches("(?s)Servers\nLog\n.*: Error getting public IP: .*refused.*"));
	}
}

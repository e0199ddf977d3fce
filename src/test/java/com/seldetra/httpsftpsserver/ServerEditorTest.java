/*
 * Exercises the server editor viewServerWeb directly by intent, with an empty id for a new server
 * or a saved id to edit. setUp makes a www folder and calls DataAccess.saveServers. Tests that
 * seed servers store them with Alerts.saveSettings and call it again, then find them in
 * DataAccess.getInstance().servers. latest() idles the main looper before reading the newest
 * dialog, so one posted by a click is shown. Tests cover new-server defaults and saving through
 * the back dialog, which boxes enable which fields, editing a saved server, and the order of
 * checks in saveServer.
 */
package com.seldetra.httpsftpsserver;

import static com.seldetra.httpsftpsserver.RunApp.find;
import static com.seldetra.httpsftpsserver.RunApp.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(AppTestRunner.class)
public class ServerEditorTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	Context context = RuntimeEnvironment.getApplication();
	File root;

	@Before
	public void setUp() throws Exception {
		root = temp.newFolder("www");
		DataAccess.getInstance().saveServers(context);
	}

	static viewServerWeb open(String serverId) {
		// An empty _server_uniqueid opens a new server; a saved id loads that server's fields.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewServerWeb.class).putExtra("_server_uniqueid", serverId);
		return Robolectric.buildActivity(viewServerWeb.class, intent).setup().get();
	}

	static AlertDialog latest() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(latest()).getMessage().toString();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** Opens each folder of path in the browser by clicking its row, as a user would. */
	static void browseTo(DialogFactory browser, File path) {
		String walked = "";
		// substring(1) drops the leading slash so split gives the folder names; for /tmp/x/www it
		// clicks /tmp, then /tmp/x, then /tmp/x/www, finding each row by its full path in paths.
		for (String part : path.getPath().substring(1).split("/")) {
			walked += "/" + part;
			browser.fileList.performItemClick(null, browser.paths.indexOf(walked), 0);
		}
	}

	@Test
	public void newServerIsFilledInAndSavedThroughTheBackDialog() {
		viewServerWeb editor = open("");
		int port = Integer.parseInt(editor.portBox.getText().toString());
		// A new server comes with a valid port already filled in.
		assertTrue(Alerts.isValidPort(port));
		find(editor.settingsContainer, "Browse").performClick();
		browseTo(editor.dialogFactory, root);
		click(editor.dialog, AlertDialog.BUTTON_POSITIVE);
		// The browser's Yes returns the chosen folder with a trailing slash.
		assertEquals(root.getPath() + "/", editor.documentRootBox.getText().toString());
		editor.serverNameBox.setText("Site");

		editor.onBackPressed();
		assertEquals("Do you want to save the settings?", message());
		click(latest(), AlertDialog.BUTTON_POSITIVE);

		assertTrue(editor.isFinishing());
		ServerConfig saved = DataAccess.getInstance().servers.get(0);
		assertEquals("Site", saved.serverName);
		assertEquals(port, saved.port);
		assertEquals(root.getPath() + "/", saved.documentRoot);
		// A server saved from this editor gets the type web1.
		assertEquals("web1", saved.type);
	}

	@Test
	public void boxesEnableTheirFieldsAndTellWhatTheyDo() throws Exception {
		viewServerWeb editor = open("");
		assertFalse(editor.username.isEnabled());
		// Forcing login enables both the username and password fields.
		editor.forceLoginBox.setChecked(true);
		assertTrue(editor.username.isEnabled() && editor.password.isEnabled());

		// The SSL tab exists only once SSL is checked; checking it also shows a help message.
		assertNull(shadowOf(editor.tabHost).getSpecByTag("Tssl"));
		editor.sslBox.setChecked(true);
		assertSame(editor.sslContainer, shadowOf(shadowOf(editor.tabHost).getSpecByTag("Tssl")).getContentView());
		assertTrue(message().startsWith("If you use SSL"));
		// Own certificate starts checked, so the keystore fields start disabled.
		assertFalse(editor.keystoreFile.isEnabled());
		editor.useOwnCertBox.setChecked(false);
		assertTrue(editor.keystoreFile.isEnabled() && editor.keystoreTypeSpinner.isEnabled());
		File keystore = temp.newFile("www/server.bks");
		editor.keystoreBrowseButton.performClick();
		browseTo(editor.dialogFactory, root);
		// Clicking the file's row, with no Yes button, puts its path in the keystore field.
		editor.dialogFactory.fileList.performItemClick(null, editor.dialogFactory.paths.indexOf(keystore.getPath()), 0);
		assertEquals(keystore.getPath(), editor.keystoreFile.getText().toString());

		editor.shtaccessBox.setChecked(false);
		assertTrue(message().startsWith("By disabling this"));

		assertFalse(editor.ssidButton.isEnabled());
		editor.startOnWifiBox.setChecked(true);
		assertTrue(editor.wifiSsidBox.isEnabled() && editor.ssidButton.isEnabled() && editor.bssidButton.isEnabled());
		editor.ssidButton.performClick();
		// With no Wi-Fi connection info the SSID button explains instead of filling; after a
		// shadowed connection it fills the SSID in quotes, and the BSSID button overwrites the
		// same box.
		assertTrue(message().startsWith("It seems you are not connected"));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("home");
		shadowOf(wifi).setBSSID("00:11:22:33:44:55");
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		editor.ssidButton.performClick();
		assertEquals("\"home\"", editor.wifiSsidBox.getText().toString());
		editor.bssidButton.performClick();
		assertEquals("00:11:22:33:44:55", editor.wifiSsidBox.getText().toString());

		// Port 1 fails isValidPort, so the random button must replace it with a valid one.
		editor.portBox.setText("1");
		find(editor.settingsContainer, "Get random port").performClick();
		assertTrue(Alerts.isValidPort(Integer.parseInt(editor.portBox.getText().toString())));
	}

	/**
	 * The test expects these arguments to give a web1 server with forced login on, user ann and
	 * password pw.
	 */
	static ServerConfig saved(String id, String name, int port, String root) {
		return new ServerConfig(id, name, "web1", false, "", port, root, true, false, false, false, false, false,
				"", 10, true, true, "ann", "pw", false, true, "", 0, "", "", false);
	}

	@Test
	public void aSavedServerIsShownLeftUnchangedOrSavedUnderItsIdAndName() {
		ServerSettingsStore store = new ServerSettingsStore();
		store.servers.add(saved("id1", "Site", 45123, root.getPath() + "/"));
		Alerts.saveSettings(context, store);
		DataAccess.getInstance().saveServers(context);

		viewServerWeb editor = open("id1");
		assertEquals("Site", editor.serverNameBox.getText().toString());
		assertEquals("45123", editor.portBox.getText().toString());
		assertTrue(editor.forceLoginBox.isChecked() && editor.username.isEnabled());
		assertEquals("ann", editor.username.getText().toString());
		editor.onBackPressed();
		// Nothing was changed, so back finishes without asking.
		assertTrue(editor.isFinishing());

		editor = open("id1");
		editor.password.setText("secret");
		editor.onBackPressed();
		// No discards the edit, and the stored password stays pw.
		click(latest(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(editor.isFinishing());
		assertEquals("pw", Alerts.loadSettings(context).servers.get(0).password);

		editor = open("id1");
		editor.password.setText("secret");
		// Calling saveServer directly skips the dialog; it replaces the entry with the same id and
		// adds none.
		editor.saveServer();
		assertEquals(1, DataAccess.getInstance().servers.size());
		ServerConfig after = DataAccess.getInstance().servers.get(0);
		assertEquals("id1", after.serverId);
		assertEquals("Site", after.serverName);
		assertEquals("secret", after.password);
		assertEquals(45123, after.port);
	}

	@Test
	public void saveServerChecksInItsOrderAndSavesNothingOnAFailure() throws Exception {
		ServerSettingsStore store = new ServerSettingsStore();
		// A port that was free a moment ago goes to the stored server Other, so reusing it later
		// reaches the used-by-another-server check, not the busy-port one.
		ServerSocket held = new ServerSocket(0);
		int usedPort = held.getLocalPort();
		held.close();
		store.servers.add(saved("id1", "Other", usedPort, root.getPath() + "/"));
		Alerts.saveSettings(context, store);
		DataAccess.getInstance().saveServers(context);

		viewServerWeb editor = open("");
		// Checks come in order: root folder, keystore file, empty name, taken name, port validity,
		// port used by another server; each step fixes the previous failure to reach the next.
		editor.documentRootBox.setText(root.getPath() + "/missing");
		editor.saveServer();
		assertTrue(message().startsWith("You did not select a valid root"));
		editor.documentRootBox.setText(root.getPath());
		editor.sslBox.setChecked(true);
		editor.useOwnCertBox.setChecked(false);
		editor.keystoreFile.setText(root.getPath() + "/none.bks");
		editor.saveServer();
		assertTrue(message().startsWith("The keystore file could not be found"));
		editor.sslBox.setChecked(false);
		editor.saveServer();
		assertEquals("You need to fill in a name for the server.", message());
		// oTHER clashes with Other ignoring case; Ftp is refused too, though no saved server has
		// that name.
		for (String name : new String[] {"oTHER", "Ftp"}) {
			editor.serverNameBox.setText(name);
			editor.saveServer();
			assertEquals("The name for the server is already in use or not allowed.", message());
		}
		editor.serverNameBox.setText("New");
		held = new ServerSocket(0);
		// 80, 70000 and a port held open right now each get the same invalid-port message.
		for (String port : new String[] {"80", "70000", "" + held.getLocalPort()}) {
			editor.portBox.setText(port);
			editor.saveServer();
			assertTrue(message().startsWith("The port you entered is not valid"));
		}
		held.close();
		editor.portBox.setText("" + usedPort);
		editor.saveServer();
		assertTrue(message().startsWith("The port you entered is already in use by another server"));
		// After every failure the editor stays open and the store still holds only Other.
		assertFalse(editor.isFinishing());
		assertEquals(1, Alerts.loadSettings(context).servers.size());
	}
}

/*
 * Robolectric tests of the .shtaccess editor and the settings screen. Each activity is built fresh
 * through Robolectric.buildActivity and driven through its fields, buttons are found by label with
 * RunApp.find, and the dialog helpers message, latest, click, browseTo, open and saved come from
 * ServerEditorTest. Each test checks both what the screen shows and what reaches storage: the
 * .shtaccess file read back with FolderConfig, the preferences read with PreferenceStore, or
 * servers.dat and the DataAccess list after the save location changes. temp gives each test its
 * own empty folder.
 */
package com.seldetra.httpsftpsserver;

import static com.seldetra.httpsftpsserver.ServerEditorTest.*;
import static com.seldetra.httpsftpsserver.RunApp.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.seldetra.httpsftpsserver.handler.FolderConfig;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
public class SettingsScreensTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	Context context = RuntimeEnvironment.getApplication();

	static viewServerWebHtaccess openHtaccess() {
		// setup runs the activity through create, start and resume, so every call returns a new
		// editor with nothing loaded.
		return Robolectric.buildActivity(viewServerWebHtaccess.class).setup().get();
	}

	@Test
	public void theEditorOpensTheShtaccessEditorThroughTheNoticeWhenParsingIsOff() {
		// Opens a server editor through ServerEditorTest.open.
		viewServerWeb editor = open("");
		// With parsing off, Create/Edit shows a notice before anything is started.
		editor.shtaccessBox.setChecked(false);
		find(editor.settingsContainer, "Create/Edit").performClick();
		assertTrue(message().startsWith("You havn't enabled .shtaccess parsing"));
		// No activity starts until the notice is accepted.
		assertNull(shadowOf(editor).getNextStartedActivity());
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		Intent started = shadowOf(editor).getNextStartedActivity();
		assertEquals(viewServerWebHtaccess.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void shtaccessIsWrittenForTheBrowsedFolderAndLoadedBack() throws Exception {
		File folder = temp.newFolder("site");
		viewServerWebHtaccess htaccess = openHtaccess();
		// A folder that does not exist is refused when the settings are saved.
		htaccess.folderEdit.setText(folder.getPath() + "/missing/");
		find(htaccess.contentLayout, "Set settings").performClick();
		assertTrue(message().startsWith("You did not select a valid folder"));

		find(htaccess.contentLayout, "Browse").performClick();
		// Choosing the folder in the browse dialog puts its path, with a trailing slash, into the
		// folder field.
		browseTo(htaccess.dialogFactory, folder);
		click(htaccess.dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(folder.getPath() + "/", htaccess.folderEdit.getText().toString());
		htaccess.authSpinner.setSelection(1);
		htaccess.encryptionSpinner.setSelection(1);
		latest();
		// Switching auth and encryption on enables the username and encryption password fields.
		assertTrue(htaccess.usernameEdit.isEnabled() && htaccess.encryptionPasswordEdit.isEnabled());
		// The comma lists are saved as arrays. The spaces around commas in the IP and index fields
		// are trimmed, as the asserts on blockedIps and defaultIndexes show.
		htaccess.usernameEdit.setText("ann,bob");
		htaccess.passwordEdit.setText("a1,b2");
		htaccess.directoryListingSpinner.setSelection(2);
		// Encryption type position 1 is saved as "DES".
		htaccess.encryptionTypeSpinner.setSelection(1);
		htaccess.encryptionPasswordEdit.setText("key");
		htaccess.blockedIpEdit.setText("10.0.0.1, 10.0.0.2");
		htaccess.defaultIndexEdit.setText("home.html , start.html");
		find(htaccess.contentLayout, "Set settings").performClick();
		assertEquals("The data has been saved!", message());

		FolderConfig config = new FolderConfig(null, "", "");
		// The written file is read back independently of the editor, with the same trailing-slash
		// folder path.
		config.loadConfig(folder.getPath() + "/");
		assertEquals(1, config.authMode);
		assertArrayEquals(new String[] {"ann", "bob"}, config.usernames);
		assertArrayEquals(new String[] {"a1", "b2"}, config.passwords);
		assertEquals(2, config.dirListing);
		// Gzip was never touched, so it stays at 0.
		assertEquals(0, config.gzipCompression);
		assertEquals("DES", config.encryptionType);
		assertEquals("key", config.encryptionPassword);
		assertArrayEquals(new String[] {"10.0.0.1", "10.0.0.2"}, config.blockedIps);
		assertArrayEquals(new String[] {"home.html", "start.html"}, config.defaultIndexes);

		htaccess = openHtaccess();
		find(htaccess.contentLayout, "Load shtaccess").performClick();
		// Accepting the browse dialog without moving to the folder finds no .shtaccess.
		click(htaccess.dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("We couldn't find a .shtaccess in the directory.", message());
		find(htaccess.contentLayout, "Load shtaccess").performClick();
		browseTo(htaccess.dialogFactory, folder);
		click(htaccess.dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("The data has been loaded!", message());
		// Loading fills the editor back in: folder, auth mode, users, encryption type and the
		// enabled state of the username field.
		assertEquals(folder.getPath() + "/", htaccess.folderEdit.getText().toString());
		assertEquals(1, htaccess.authSpinner.getSelectedItemPosition());
		assertEquals("ann,bob", htaccess.usernameEdit.getText().toString());
		assertEquals(1, htaccess.encryptionTypeSpinner.getSelectedItemPosition());
		assertTrue(htaccess.usernameEdit.isEnabled());
	}

	@Test
	public void shtaccessBackSavesOnYesAndLeavesOnNo() throws Exception {
		File folder = temp.newFolder("site");
		viewServerWebHtaccess htaccess = openHtaccess();
		htaccess.folderEdit.setText(folder.getPath() + "/");
		// Back on an edited folder asks whether to save. No leaves without writing anything.
		htaccess.onBackPressed();
		click(latest(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(htaccess.isFinishing());
		assertFalse(new File(folder, ".shtaccess").exists());

		htaccess = openHtaccess();
		htaccess.folderEdit.setText(folder.getPath() + "/");
		htaccess.onBackPressed();
		// Yes writes .shtaccess into the folder before the screen finishes.
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(htaccess.isFinishing());
		assertTrue(new File(folder, ".shtaccess").exists());
	}

	static viewSettings openSettings() {
		return Robolectric.buildActivity(viewSettings.class).setup().get();
	}

	@Test
	public void settingsShowTheStoredValuesAndSaveOnlyAValidLogSize() {
		PreferenceStore preferences = new PreferenceStore(context);
		// Stored values: a log size of 800 and keep-alive off. keepwifilock is never stored in
		// this test, yet its box shows checked.
		preferences.putInt("maxlogitems", 800);
		preferences.putBoolean("keepdevicealive", false);
		viewSettings settings = openSettings();
		assertEquals("800", settings.maxLogItemsEdit.getText().toString());
		// When keep-alive is off, its full-lock option is disabled as well.
		assertFalse(settings.keepAliveCheck.isChecked() || settings.keepAliveFullCheck.isEnabled());
		assertTrue(settings.wifiLockCheck.isChecked());
		// Back with nothing changed finishes at once, with no dialog.
		settings.onBackPressed();
		assertTrue(settings.isFinishing());

		settings = openSettings();
		settings.startOnBootCheck.setChecked(true);
		// 99 is just under the range and 1000001 just over it. Confirming the save for either
		// shows the range message and leaves the screen open.
		for (String items : new String[] {"99", "1000001"}) {
			settings.maxLogItemsEdit.setText(items);
			settings.onBackPressed();
			click(latest(), AlertDialog.BUTTON_POSITIVE);
			assertEquals("Please enter a value between 100-1000000 for the maximum amount of log items.", message());
		}
		settings.maxLogItemsEdit.setText("100");
		// 100 is the lower bound and is accepted: the screen finishes and both the log size and
		// start on boot are stored.
		settings.saveSettings();
		assertTrue(settings.isFinishing());
		assertEquals(100, preferences.getInt("maxlogitems", 0));
		assertTrue(preferences.getBoolean("startonboot", false));

		settings = openSettings();
		settings.startOnBootCheck.setChecked(false);
		settings.onBackPressed();
		// Declining the save on back leaves startonboot as it was stored before.
		click(latest(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(settings.isFinishing());
		assertTrue(preferences.getBoolean("startonboot", false));
	}

	@Test
	public void switchingTheSaveLocationMovesTheServersAndNeedsTheSdcard() {
		ServerSettingsStore store = new ServerSettingsStore();
		store.servers.add(saved("id1", "Site", 45123, "/"));
		// The single server is first saved to internal storage.
		Alerts.saveSettings(context, store);
		// The sdcard copy lives at the external storage root, under the package_name string, in
		// servers.dat.
		File onSdcard = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.package_name) + "/servers.dat");

		// With no sdcard mounted, turning on sdcard saving fails the save, keeps the screen open
		// and writes no file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		viewSettings settings = openSettings();
		settings.saveToSdCheck.setChecked(true);
		latest();
		settings.saveSettings();
		assertEquals("We couldn't find an available sdcard, please try again later.", message());
		assertFalse(settings.isFinishing() || onSdcard.exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		settings = openSettings();
		settings.saveToSdCheck.setChecked(true);
		latest();
		// Once mounted, the save writes servers.dat to the sdcard, and both the in-memory list and
		// a fresh load still hold the server.
		settings.saveSettings();
		assertTrue(settings.isFinishing());
		assertTrue(onSdcard.exists());
		assertEquals("Site", DataAccess.getInstance().servers.get(0).serverName);
		assertEquals("Site", Alerts.loadSettings(context).servers.get(0).serverName);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		settings = openSettings();
		settings.saveToSdCheck.setChecked(false);
		// With the sdcard removed again, unchecking the box warns at once, and saving fails as
		// before.
		assertTrue(message().startsWith("It looks like your device does not have an sdcard"));
		settings.saveSettings();
		assertEquals("We couldn't find an available sdcard, please try again later.", message());
		assertFalse(settings.isFinishing());
	}
}

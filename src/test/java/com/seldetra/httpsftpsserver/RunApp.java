package com.seldetra.httpsftpsserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command (not one of the tests): opens the app as Android would, adds a
 * server through the screens, starts it and serves until interrupted. The tests walk the screens
 * with its helpers.
 */
@RunWith(AppTestRunner.class)
public class RunApp {

	static ActivityController<viewMain> main;
	static ServiceController<ServerService> service;

	@Test
	public void run() throws Exception {
		viewMain m = open();
		add(Arrays.asList("web", "ftp", "sftp").indexOf(System.getProperty("kind")), System.getProperty("name"),
				Integer.parseInt(System.getProperty("port")), System.getProperty("folder"));
		find(m.serverLayout, "Start").performClick();
		System.out.println(text(m.rootLayout));
		String top = "";
		while (true) {
			idle();
			int n = m.logLines.indexOf(top);
			for (int i = (n < 0 ? m.logLines.size() : n) - 1; i >= 0; i--)
				System.out.println(m.logLines.get(i));
			if (!m.logLines.isEmpty())
				top = m.logLines.get(0);
			Thread.sleep(50);
		}
	}

	@SuppressWarnings("unchecked")
	static viewMain open() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.seldetra.httpsftpsserver");
		main = (ActivityController<viewMain>) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		system();
		return main.get();
	}

	/**
	 * Android's part that Robolectric leaves out: creates ServerService when started and not running
	 * (then awaits its public-IP lookup, which ends in a "Public IP: " broadcast), hands it the
	 * start Intent, destroys it when stopped.
	 */
	static void system() throws Exception {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (started != null && ServerService.instance == null) {
			int n = fetches();
			service = Robolectric.buildService(ServerService.class, started).create();
			await(() -> fetches() > n);
			idle();
		}
		if (started != null)
			service.withIntent(started).startCommand(0, 0);
		if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null)
			service.destroy();
	}

	/** The public-IP lookups ended so far. */
	static int fetches() {
		int n = 0;
		for (Intent intent : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()))
			if (("" + intent.getStringExtra("data_message")).startsWith("Public IP: "))
				n++;
		return n;
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Add server, the kind, the editor's fields, back, Yes. */
	static void add(int kind, String name, int port, String folder) {
		find(main.get().rootLayout, "Add server").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
		viewServerWeb editor = editor();
		editor.serverNameBox.setText(name);
		editor.portBox.setText("" + port);
		editor.documentRootBox.setText(folder);
		save(editor);
	}

	/** The editor the main screen opened. */
	static viewServerWeb editor() {
		main.pause();
		return Robolectric.buildActivity(viewServerWeb.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
	}

	static void save(viewServerWeb editor) {
		editor.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		main.resume();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View find(View v, String label) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(label))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), label);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The shown text, a line per view. */
	static String text(View v) {
		String s = v instanceof TextView && v.getVisibility() != View.GONE ? ((TextView) v).getText() + "\n" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += text(((ViewGroup) v).getChildAt(i));
		return s;
	}
}

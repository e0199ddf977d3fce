/*
 * Drives the app's screens through RunApp's helpers: open launches the launcher activity and
 * ServerService, add fills the server editor, and find and text walk the view tree by label.
 * Servers are started by clicking Start and awaited until their thread waits in
 * ServerSocket.accept. Reachability is then checked with real sockets on free ports. The @After
 * destroys a service a test left running. Tests cover the server list, starting and stopping, the
 * errors-only log setting, editing, the log-settings page, the store link, the scroll arrows and
 * Exit.
 */
package com.seldetra.httpsftpsserver;

import static com.seldetra.httpsftpsserver.RunApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class MainScreenTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The JDK closes a listening socket only once its accept thread wakes, so this waits a while. */
	static boolean refused(int port) throws Exception {
		// Up to 50 tries 20 ms apart, about one second; false means connections were still
		// accepted the whole time.
		for (int i = 0; i < 50; i++, Thread.sleep(20)) {
			try {
				new Socket("127.0.0.1", port).close();
			} catch (ConnectException e) {
				return true;
			}
		}
		return false;
	}

	/** Adds the web server "web" through the screens; returns its port. */
	int addWeb() throws Exception {
		int port = freePort();
		add(0, "web", port, folder.getRoot().getPath());
		return port;
	}

	/** Presses Start and waits until the listener accepts, its "Listening for connections..." sent. */
	static WebServer start(viewMain m) throws Exception {
		find(m.serverLayout, "Start").performClick();
		// Takes the first saved server's id and looks up the running instance the service holds;
		// the cast relies on addWeb having made a web server.
		WebServer server = (WebServer) ServerService.instance.servers.get(DataAccess.getInstance().servers.get(0).serverId);
		// A stack frame in ServerSocket.accept shows the socket is bound and waiting, not merely
		// that the thread began.
		await(() -> Arrays.toString(server.serverThread.getStackTrace()).contains("ServerSocket.accept"));
		// Runs the main looper so the Listening line reaches the screen's log.
		idle();
		return server;
	}

	@After
	public void stopService() {
		if (ServerService.instance != null)
			service.destroy();
	}

	@Test
	public void opensTheApp() throws Exception {
		viewMain m = open();
		assertNotNull(service);
		// the log: what the public-IP lookup said
		assertTrue(text(m.rootLayout).matches("Servers\nLog\n(.*\n)+Add server\nSettings\nLog settings\nRate\nExit\n"));
		ServerService.instance.publicIp = "127.0.0.1";
		// Pausing and resuming after setting publicIp shows that the screen reads it on resume.
		main.pause().resume();
		assertTrue(text(m.rootLayout).contains("Public IP: 127.0.0.1"));
	}

	@Test
	public void listsAddedServersInNameOrder() throws Exception {
		viewMain m = open();
		// Kind indexes pick web, FTP and SFTP in turn, as the listed types show; names sort
		// ignoring case: alpha, Mid, Zeta.
		add(0, "Zeta", freePort(), folder.getRoot().getPath());
		add(1, "alpha", freePort(), folder.getRoot().getPath());
		add(2, "Mid", freePort(), folder.getRoot().getPath());
		assertTrue(text(m.serverLayout), text(m.serverLayout).matches("alpha\nFTP, port \\d+, stopped\nStart\nEdit\n"
				+ "Mid\nSFTP, port \\d+, stopped\nStart\nEdit\nZeta\nWeb, port \\d+, stopped\nStart\nEdit\n"));
	}

	@Test
	public void startsAServerThatAClientReaches() throws Exception {
		viewMain m = open();
		int port = addWeb();
		start(m);
		new Socket("127.0.0.1", port).close();
		assertTrue(text(m.serverLayout).contains("Web, port " + port + ", running\nStop"));
		await(() -> m.logText.getText().toString().contains("web: Listening for connections..."));
	}

	@Test
	public void logsOnlyErrorsWithTheSettingOn() throws Exception {
		viewMain m = open();
		// Set before any server starts; with maxlogitems at 2 the log keeps only two lines.
		new PreferenceStore(m).putBoolean("logerrorsonly", true);
		new PreferenceStore(m).putInt("maxlogitems", 2);
		addWeb();
		WebServer[] servers = new WebServer[3];
		// Three start and stop rounds on one server; each start returns a new WebServer, and
		// joining all three threads makes sure every stop line was logged before counting.
		for (int i = 0; i < 3; i++) {
			servers[i] = start(m);
			find(m.serverLayout, "Stop").performClick();
		}
		for (WebServer server : servers)
			server.serverThread.join();
		idle();
		// Only errors are kept, "Listening stopped" among them and "Listening for connections"
		// not; three stops are capped to two, the newest at index 0.
		assertEquals(2, m.logLines.size());
		assertTrue(m.logLines.get(0).endsWith("web: Listening stopped..."));
		assertFalse(m.logLines.toString().contains("Listening for connections"));
	}

	@Test
	public void stopsAServer() throws Exception {
		viewMain m = open();
		int port = addWeb();
		start(m);
		find(m.serverLayout, "Stop").performClick();
		assertTrue(refused(port));
		assertTrue(text(m.serverLayout).contains(", stopped\nStart"));
		// a server that stops with an error counts as stopped
		ServerSocket taken = new ServerSocket(port);
		find(m.serverLayout, "Start").performClick();
		await(() -> m.logText.getText().toString().contains("web: Error: java.net.BindException"));
		assertTrue(text(m.serverLayout).contains(", stopped\nStart"));
		taken.close();
	}

	@Test
	public void editsAServer() throws Exception {
		viewMain m = open();
		add(1, "one", freePort(), folder.getRoot().getPath());
		find(m.serverLayout, "Edit").performClick();
		// The editor helper builds viewServerWeb from the started intent, even though kind 1 added
		// an FTP server.
		viewServerWeb editor = editor();
		assertEquals("one", editor.serverNameBox.getText().toString());
		editor.serverNameBox.setText("two");
		save(editor);
		// The renamed server keeps its FTP type and stays the only entry.
		assertTrue(text(m.serverLayout).matches("two\nFTP, port \\d+, stopped\nStart\nEdit\n"));
	}

	@Test
	public void logSettingsAskBeforeLeaving() throws Exception {
		viewMain m = open();
		find(m.rootLayout, "Log settings").performClick();
		Intent intent = shadowOf(m).getNextStartedActivity();
		// Built from the intent the click started, since Robolectric does not launch it.
		viewSettingsLog page = Robolectric.buildActivity(viewSettingsLog.class, intent).setup().get();
		// Nothing changed, so back finishes and no dialog appears.
		page.onBackPressed();
		assertTrue(page.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// No comes first: it leaves the stored value false, so the next page starts unchecked and
		// setChecked(true) is again a change that asks.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			page = Robolectric.buildActivity(viewSettingsLog.class, intent).setup().get();
			page.errorsOnlyCheck.setChecked(true);
			page.onBackPressed();
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("save the settings?"));
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			idle();
			assertTrue(page.isFinishing());
			// No leaves it off, Yes saves it
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, new PreferenceStore(m).getBoolean("logerrorsonly", false));
		}
	}

	@Test
	public void rateOpensTheStorePage() throws Exception {
		viewMain m = open();
		find(m.rootLayout, "Rate").performClick();
		// The first Rate opens a dialog; its own Rate button sends the view intent and closes the
		// dialog.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Rate").performClick();
		Intent intent = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.seldetra.httpsftpsserver", intent.getDataString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void arrowsFollowTheScroll() throws Exception {
		ButtonBar bar = open().buttonBar;
		assertTrue(bar.scrollOffset > 0);
		int[] xs = {50, bar.scrollOffset, 0};
		for (int x : xs) {
			bar.scrollView.scrollTo(x, 0);
			// A touch move makes the bar recheck its arrows: previous shows once x is past 0, next
			// shows while x is below scrollOffset, so 0 hides previous and scrollOffset hides
			// next.
			bar.scrollView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
			assertEquals(x > 0 ? View.VISIBLE : View.INVISIBLE, bar.previousView.getVisibility());
			assertEquals(x < bar.scrollOffset ? View.VISIBLE : View.INVISIBLE, bar.nextView.getVisibility());
		}
	}

	@Test
	public void exitStopsTheServers() throws Exception {
		viewMain m = open();
		int port = addWeb();
		start(m);
		find(m.rootLayout, "Exit").performClick();
		assertTrue(m.isFinishing());
		// Handles the stop request that Exit made and destroys the service; refused then shows the
		// server's socket closed.
		system();
		assertNull(ServerService.instance);
		assertTrue(refused(port));
	}
}

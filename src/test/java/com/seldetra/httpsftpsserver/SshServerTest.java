/*
 * Tests SshServer over SFTP, using the library's SshClient as the peer. The first start call picks
 * the root folder and port and starts the client, so a second call in the same test binds the same
 * port; every server is kept for tearDown. login connects, authenticates by password and opens an
 * SFTP channel, and canLogin turns any exception on that path into false. last reads extras from
 * the newest app broadcast to check what the server reported for a login, a transfer or an error.
 */
package com.seldetra.httpsftpsserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.sshd.ClientSession;
import org.apache.sshd.SshClient;
import org.apache.sshd.client.SftpClient;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Scanner;

@RunWith(AppTestRunner.class)
public class SshServerTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	SshClient client = SshClient.setUpDefaultClient();
	List<SshServer> servers = new ArrayList<SshServer>();
	File root;
	int port;

	@After public void tearDown() {
		for (SshServer s : servers) s.stop();
		client.stop();
	}

	SshServer start(boolean force, String users, String passwords) throws Exception {
		// Runs only on the first call in a test, so later servers share the root, the port and the
		// started client.
		if (root == null) {
			root = tmp.newFolder("root");
			// Binding port 0 lets the OS pick a free port; the socket is closed so the server can
			// bind that port.
			ServerSocket free = new ServerSocket(0);
			port = free.getLocalPort();
			free.close();
			client.start();
		}
		// force and the users and passwords lists go into the config; everything else matches
		// across tests.
		SshServer s = new SshServer(RuntimeEnvironment.getApplication(), new ServerConfig("s1", "sftp", "ssh1",
				false, "", port, root.getPath(), true, false, false, false, false, false, "", 30, false, force,
				users, passwords, false, false, "", 0, "", "", false));
		servers.add(s);
		// start returns true even for a second server on a port in use; stopsAndReportsAPortInUse
		// then finds that server not running.
		assertTrue(s.start());
		return s;
	}

	SftpClient login(String user, String password) throws Exception {
		// await blocks until the connection attempt completes.
		ClientSession session = client.connect(user, "127.0.0.1", port).await().getSession();
		session.addPasswordIdentity(password);
		// verify throws when the password is refused, and canLogin maps that to false.
		session.auth().verify();
		return session.createSftpClient();
	}

	boolean canLogin(String user, String password) throws Exception {
		try {
			login(user, password).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// The server reuses one Intent, so every recorded broadcast shows the latest extras.
	String last(String key) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Throws when nothing has been broadcast yet.
		return sent.get(sent.size() - 1).getStringExtra(key);
	}

	String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test public void logsInAnyUserWhenLoginIsNotForced() throws Exception {
		start(false, "", "");
		assertTrue(canLogin("anyone", "anything"));
		// A login is reported as "Login: " followed by the user, and the server writes its host
		// key file into the app's files folder.
		assertEquals("Login: anyone", last("data_message"));
		assertEquals("127.0.0.1", last("connection_ip"));
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sshhostkey").isFile());
	}

	@Test public void forcedLoginPairsCommaListsOnlyWhenCountsMatch() throws Exception {
		// Users and passwords pair by position, ann with pa and bob with pb, so bob with pa is
		// refused.
		SshServer s = start(true, "ann,bob", "pa,pb");
		assertTrue(canLogin("bob", "pb"));
		assertTrue(canLogin("ann", "pa"));
		assertFalse(canLogin("bob", "pa"));
		assertFalse(canLogin("eve", ""));
		// One password against two users: the counts differ, so the whole strings are compared,
		// and only user "ann,bob" with password "pa" gets in.
		s.settings.password = "pa";
		assertFalse(canLogin("ann", "pa"));
		assertTrue(canLogin("ann,bob", "pa"));
	}

	@Test public void servesFilesInsideTheRootOnly() throws Exception {
		start(false, "", "");
		// secret.txt sits one level above the root, to check that it cannot be reached.
		Files.write(new File(tmp.getRoot(), "secret.txt").toPath(), "no".getBytes());
		new File(root, "c").mkdir();
		Files.write(new File(root, "b.txt").toPath(), "hello".getBytes());
		Files.write(new File(root, "a.txt").toPath(), "".getBytes());
		SftpClient sftp = login("u", "p");

		List<String> names = new ArrayList<String>();
		// Listing "/.." gives the root's own entries, not its parent's.
		for (SftpClient.DirEntry e : sftp.readDir("/.."))
			names.add(e.filename);
		assertEquals("[a.txt, b.txt, c]", names.toString());

		assertEquals("hello", new Scanner(sftp.read("/b.txt")).next());
		assertEquals("Download: /b.txt", last("data_message"));
		assertEquals("127.0.0.1", last("connection_ip"));

		// "/../up.txt" lands in the root, and the upload is reported as /up.txt.
		OutputStream out = sftp.write("/../up.txt");
		out.write("12345".getBytes());
		out.close();
		assertEquals("12345", text(new File(root, "up.txt")));
		assertEquals("Upload: /up.txt", last("data_message"));

		SftpClient.Handle h = sftp.open("/up.txt", EnumSet.of(SftpClient.OpenMode.Read, SftpClient.OpenMode.Write));
		// Writing 3 bytes at offset 5 grows the 5-byte file to 8; reading from offset 4 then
		// returns 4 bytes, "5678".
		sftp.write(h, 5, "678".getBytes(), 0, 3);
		byte[] buf = new byte[10];
		assertEquals(4, sftp.read(h, 4, buf, 0, 10));
		assertEquals("5678", new String(buf, 0, 4));
		sftp.close(h);
		assertEquals("12345678", text(new File(root, "up.txt")));

		sftp.rename("/up.txt", "/c/moved.txt");
		assertEquals("12345678", text(new File(root, "c/moved.txt")));
		sftp.remove("/c/moved.txt");
		sftp.remove("/a.txt");
		sftp.mkdir("/d");
		assertTrue(new File(root, "d").isDirectory());
		sftp.rmdir("/d");
		assertFalse(new File(root, "d").exists() || new File(root, "a.txt").exists() || new File(root, "c/moved.txt").exists());
		// Climbing above the root stops at "/".
		assertEquals("/", sftp.canonicalPath("/../.."));
		try {
			sftp.read("/../secret.txt").read();
			fail();
		} catch (Exception e) {}
		// The folder above the root still holds only root and secret.txt, so nothing was written
		// outside.
		assertEquals(2, tmp.getRoot().list().length);
		sftp.close();
	}

	@Test public void stopsAndReportsAPortInUse() throws Exception {
		SshServer first = start(false, "", "");
		// The second server reports an error_stop with an "Error: " message, while the first keeps
		// serving.
		SshServer second = start(false, "", "");
		assertFalse(second.running);
		assertEquals("error_stop", last("data_type"));
		assertTrue(last("data_message").contains("Error: "));
		assertTrue(canLogin("u", "p"));
		first.stop();
		// After the first server stops, nothing accepts connections on the port.
		assertFalse(client.connect("u", "127.0.0.1", port).await().isConnected());
	}
}

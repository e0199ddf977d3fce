/*
 * Runs an FtpServer on a free local port over a temporary root folder and drives it with Apache
 * Commons Net clients. start builds a ServerConfig and wraps the application in a ContextWrapper
 * whose sendBroadcast records each line as "type: message @ip" in a synchronized list. It then
 * waits for the first "update: Listening". Tests assert on client replies and, through waitFor and
 * count, on those logged lines; the @After stop shuts the server after each test. Cases cover
 * confinement to the root, forced-login lists, implicit FTPS, logging, and respawning after
 * repeated accept failures.
 */
package com.seldetra.httpsftpsserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class FtpServerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because server threads append while the test thread reads; count also copies it
	 * with toArray before iterating.
	 */
	final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	ServerConfig config;
	FtpServer server;
	File root;

	@After
	public void stop() {
		server.stop();
	}

	void start(boolean ssl, boolean ownCert, String keystore) throws Exception {
		// Binding port 0 and closing the socket yields a port the OS just reported free; the
		// server then binds it itself.
		ServerSocket free = new ServerSocket(0);
		free.close();
		root = temp.newFolder();
		// Tests later change forceLogin, username and password on this same object while the
		// server runs, and the next login sees the change.
		config = new ServerConfig("f1", "ftp", "ftp1", false, "", free.getLocalPort(), root.getPath(), true, false,
				ssl, false, false, true, "", 10, false, false, "", "", false, ownCert, keystore, 0, "wsuand", "wsuand", false);
		// The server reuses one Intent for every line, so each is copied as it goes out.
		server = new FtpServer(new ContextWrapper(app) {
			@Override
			public void sendBroadcast(Intent intent) {
				log.add(intent.getStringExtra("data_type")+": "+intent.getStringExtra("data_message")+" @"+intent.getStringExtra("connection_ip"));
				super.sendBroadcast(intent);
			}
		}, config);
		// Cleared after construction so counts start with this server's start; waitFor("update:
		// Listening", 1) then refers to its listener.
		log.clear();
		server.start();
		waitFor("update: Listening", 1);
	}

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, then asserts the exact count, so a line
	 * logged more often than times also fails; the message carries the whole log.
	 */
	void waitFor(String line, int times) throws Exception {
		for (int i = 0; i < 100 && count(line) < times; i++)
			Thread.sleep(100);
		assertEquals(line+" in "+log, times, count(line));
	}

	int count(String line) {
		int n = 0;
		// A prefix match: "update: Listening" counts any line that starts with those words,
		// whatever follows.
		for (String l : log.toArray(new String[0]))
			n += l.startsWith(line) ? 1 : 0;
		return n;
	}

	FTPClient login(FTPClient c, String user, String password, boolean allowed) throws Exception {
		c.connect("127.0.0.1", config.port);
		assertEquals(user+"/"+password, allowed, c.login(user, password));
		// Passive mode is set after login, so data connections go from client to server unless a
		// test switches to active mode for a call.
		c.enterLocalPassiveMode();
		return c;
	}

	String get(FTPClient c, String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Returns null when the server refuses the transfer, so forbidden paths can be checked
		// with assertNull.
		return c.retrieveFile(path, out) ? out.toString("UTF-8") : null;
	}

	@Test
	public void anonymousSessionWorksInsideTheRootOnly() throws Exception {
		start(false, false, "");
		Files.write(new File(temp.getRoot(), "secret.txt").toPath(), "outside".getBytes());
		// A link inside the root pointing at the temp folder, whose secret.txt lies outside the
		// root; the checks below must not reach it through the link.
		Files.createSymbolicLink(new File(root, "link").toPath(), temp.getRoot().toPath());
		FTPClient c = login(new FTPClient(), "anonymous", "me@", true);
		c.setFileType(FTP.BINARY_FILE_TYPE);
		assertEquals("/", c.printWorkingDirectory());
		assertTrue(c.makeDirectory("sub"));
		assertTrue(c.changeWorkingDirectory("sub"));
		assertEquals("/sub", c.printWorkingDirectory());
		assertTrue(c.storeFile("a.txt", new ByteArrayInputStream("hello".getBytes())));
		assertTrue(c.rename("a.txt", "/sub/b.txt"));
		FTPFile[] files = c.listFiles();
		assertEquals("b.txt", files[0].getName());
		assertEquals(5, files[0].getSize());
		assertTrue(files[0].isFile());
		assertEquals("5", c.getSize("b.txt"));
		// One retrieve in active mode, then passive with EPSV for the name listing, so both data
		// connection styles are used.
		c.enterLocalActiveMode();
		assertEquals("hello", get(c, "/sub/b.txt"));
		c.enterLocalPassiveMode();
		c.setUseEPSVwithIPv4(true);
		assertEquals("[b.txt]", Arrays.toString(c.listNames()));
		assertTrue(c.deleteFile("b.txt"));
		assertTrue(c.changeToParentDirectory());
		// The root now holds link and sub, and the assertion expects sub as the second entry.
		assertTrue(c.listFiles()[1].isDirectory());
		assertTrue(c.removeDirectory("sub"));

		// above the root, also through a link
		assertFalse(c.changeToParentDirectory());
		assertFalse(c.changeWorkingDirectory("/sub/../.."));
		assertFalse(c.changeWorkingDirectory("link"));
		assertNull(get(c, "../secret.txt"));
		assertNull(get(c, "link/secret.txt"));
		// 550 is the reply for a listing of the root's parent.
		assertEquals(550, c.list(".."));
		assertFalse(c.storeFile("/../x", new ByteArrayInputStream(new byte[1])));
		assertFalse(c.makeDirectory("../x"));
		assertFalse(c.rename("/", "x"));
		assertFalse(c.removeDirectory("/"));
		assertEquals("/", c.printWorkingDirectory());
		// Nothing was made or moved outside: the root holds only the link, and the temp folder
		// only the root and secret.txt.
		assertEquals("[link]", Arrays.toString(root.list()));
		// File.list() has no set order
		String[] outside = temp.getRoot().list();
		Arrays.sort(outside);
		assertEquals("[" + root.getName() + ", secret.txt]", Arrays.toString(outside));
	}

	@Test
	public void forcedLoginPairsTheListsOrTakesOnePair() throws Exception {
		start(false, false, "");
		// Takes effect on the next login without a restart. Names and passwords pair by position,
		// ann with 1 and bob with 2, so bob with 1 fails; anonymous is refused and its later
		// commands get 530.
		config.forceLogin = true;
		config.username = "ann,bob";
		config.password = "1,2";
		login(new FTPClient(), "bob", "2", true);
		login(new FTPClient(), "bob", "1", false);
		FTPClient c = login(new FTPClient(), "anonymous", "", false);
		assertEquals(530, c.pwd());
		assertEquals(530, c.list());
		// With a single password, the whole string "ann,bob" logs in with 1 while plain "ann" is
		// refused.
		config.password = "1";
		assertEquals("/", login(new FTPClient(), "ann,bob", "1", true).printWorkingDirectory());
		login(new FTPClient(), "ann", "1", false);
	}

	@Test
	public void implicitFtpsWithOurCertificateOrAKeystoreFile() throws Exception {
		// The keystore from the raw resource seeds the client's trust manager; the same resource
		// is copied to a file for the second round.
		KeyStore keys = KeyStore.getInstance("BKS");
		keys.load(app.getResources().openRawResource(R.raw.wsukeystore), "wsuand".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		File keystore = temp.newFile();
		InputStream in = app.getResources().openRawResource(R.raw.wsukeystore);
		Files.copy(in, keystore.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Round 0 uses the server's own certificate, round 1 the keystore file. Each round starts
		// a new server and root, and the folder f0 or f1 shows the listing came from that round.
		for (int i = 0; i < 2; i++) {
			start(true, i == 0, keystore.getPath());
			new File(root, "f"+i).mkdir();
			FTPSClient c = new FTPSClient(true);
			c.setTrustManager((X509TrustManager) trust.getTrustManagers()[0]);
			login(c, "u", "p", true);
			c.execPBSZ(0);
			// The server rejects PROT P with 536, so PROT C follows and the listing runs over a
			// clear data channel.
			assertEquals(536, c.sendCommand("PROT", "P"));
			c.execPROT("C");
			assertEquals("f"+i, c.listFiles()[0].getName());
			// Stopped so the next round's start can create a fresh server.
			server.stop();
		}
	}

	@Test
	public void logsAndRespawns() throws Exception {
		start(false, false, "");
		Files.write(new File(root, "f.txt").toPath(), "x".getBytes());
		FTPClient c = login(new FTPClient(), "anonymous", "", true);
		assertEquals("x", get(c, "f.txt"));
		assertTrue(c.storeFile("g.txt", new ByteArrayInputStream(new byte[1])));
		config.forceLogin = true;
		login(new FTPClient(), "eve", "x", false);
		// The expected prefix ends at "(", so whatever the login line carries after it is not
		// compared.
		waitFor("update: User anonymous logged in @127.0.0.1 (", 1);
		waitFor("update: Sent /f.txt @127.0.0.1", 1);
		waitFor("update: Received /g.txt", 1);
		waitFor("error: Login failed for user eve", 1);
		// The first broadcast's action is the package_name string followed by "update".
		assertEquals(app.getString(R.string.package_name)+"update",
				shadowOf(app).getBroadcastIntents().get(0).getAction());

		// accept fails eleven times in a row: the server closes its sessions and starts again
		server.serverSocket.close();
		waitFor("update: Respawning", 1);
		waitFor("update: Listening", 2);
		// Counted after the second Listening line, so exactly eleven accept errors came before the
		// respawn and none after.
		assertEquals(11, count("error: Error accepting"));
		// The respawn closed the earlier client's session, so its next command throws.
		try {
			c.sendNoOp();
			fail("the old session is still open");
		} catch (FTPConnectionClosedException e) {}
		config.forceLogin = false;
		login(new FTPClient(), "anonymous", "", true);
		server.stop();
		// Two such lines: one for the listener that ended at the respawn and one for this stop.
		waitFor("error: Listening stopped", 2);
		// Half a second later there is still one Respawning, so a stop does not trigger another
		// respawn.
		Thread.sleep(500);
		assertEquals(1, count("update: Respawning"));
	}
}

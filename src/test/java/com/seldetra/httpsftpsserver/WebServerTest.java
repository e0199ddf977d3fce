/*
 * Tests WebServer over real sockets on 127.0.0.1. config picks a free port and a new document root
 * for each call. start wraps the application in a ContextWrapper whose sendBroadcast adds "message
 * ip" to log, then waits for the listening line. Requests go through open, get, post or a raw
 * socket, and folder behavior is set beforehand by rules, which writes a .shtaccess property file.
 * The tests cover serving and listings, folder login and IP rules, archive downloads, uploads and
 * deletes, SSI, gzip, encryption, server-level login, HTTPS with two key stores, and respawn after
 * the listening socket fails.
 */
package com.seldetra.httpsftpsserver;

import static org.junit.Assert.*;

import android.content.ContextWrapper;
import android.content.Intent;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.*;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.*;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;

@RunWith(AppTestRunner.class)
public class WebServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Server threads append while the test thread reads, and iterating a synchronized list needs
	 * its lock, which logged takes.
	 */
	final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	WebServer server;
	File root;
	int port;

	@After
	public void stop() {
		// Every test calls start, so server is set by the time this runs.
		server.stop();
	}

	ServerConfig config() throws IOException {
		// Each call replaces port and root, so later requests and writes go to the newest config's
		// server and folder.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		root = tmp.newFolder();
		return new ServerConfig("id", "Site", "web1", false, "", port, root.getPath(), true, false, false, false, false,
				false, "", 10, true, false, "", "", false, false, "", 0, "", "", false);
	}

	// The log is read from the broadcasts as they are sent (WebServer reuses one Intent).
	void start(ServerConfig config) throws Exception {
		server = new WebServer(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			public void sendBroadcast(Intent intent) {
				log.add(intent.getStringExtra("data_message") + " " + intent.getStringExtra("connection_ip"));
			}
		}, config);
		server.start();
		waitFor("Listening for connections...");
	}

	void waitFor(String line) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, about 10 seconds, then fails with the line as the
		// message.
		for (int i = 0; i < 100 && !logged(line); i++)
			Thread.sleep(100);
		assertTrue(line, logged(line));
	}

	boolean logged(String line) {
		synchronized (log) {
			for (String entry : log)
				if (entry.startsWith(line))
					return true;
		}
		return false;
	}

	File write(String path, String text) throws IOException {
		File file = new File(root, path);
		// Creates the parent folders so paths such as "sub/b.txt" can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	// A .shtaccess as the editor writes it.
	void rules(String folder, String... pairs) throws IOException {
		Properties rules = new Properties();
		// Reads pairs as key, value, so rules("sub", k1, v1, k2, v2). Each call rewrites the whole
		// file, dropping keys from earlier calls.
		for (int i = 0; i < pairs.length; i += 2)
			rules.setProperty(pairs[i], pairs[i + 1]);
		new File(root, folder).mkdirs();
		OutputStream out = new FileOutputStream(new File(root, folder + "/.shtaccess"));
		rules.store(out, null);
		out.close();
	}

	HttpURLConnection open(String path, String login) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Redirects are not followed, so 3xx codes and the Location header reach the test.
		c.setInstanceFollowRedirects(false);
		if (login != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes()));
		return c;
	}

	static byte[] body(HttpURLConnection c) throws IOException {
		// For codes from 400 up, getInputStream throws, so the error stream carries the body.
		return (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
	}

	String get(String path, String login) throws IOException {
		HttpURLConnection c = open(path, login);
		return c.getResponseCode() + " " + new String(body(c), "UTF-8");
	}

	@Test
	public void servesSiteKeepsAliveAndLogs() throws Exception {
		start(config());
		write("index.html", "<p>home</p>");
		write("a.txt", "hello");
		write("sub/b.txt", "bee");
		tmp.newFile("secret.txt");
		assertEquals("200 <p>home</p>", get("/", null));
		HttpURLConnection c = open("/a.txt", null);
		assertEquals("hello", new String(body(c)));
		assertEquals("text/plain", c.getContentType());
		// A folder requested without its trailing slash is redirected to "/sub/".
		assertEquals("/sub/", open("/sub", null).getHeaderField("Location"));
		String listing = get("/sub/", null);
		assertTrue(listing, listing.startsWith("200 ") && listing.contains("<a href=\"b.txt\">b.txt</a>"));
		assertTrue(get("/missing.txt", null).startsWith("404 "));
		// two requests on one connection; nothing above the root
		Socket socket = new Socket("127.0.0.1", port);
		// The first request tries to climb above the root and gets 403. The second asks to close,
		// so readAllBytes ends after its body.
		socket.getOutputStream().write(("GET /sub/../../secret.txt HTTP/1.1\r\nHost: h\r\n\r\n"
				+ "GET /a.txt HTTP/1.1\r\nHost: h\r\nConnection: close\r\n\r\n").getBytes());
		String replies = new String(socket.getInputStream().readAllBytes());
		socket.close();
		assertTrue(replies, replies.startsWith("HTTP/1.1 403") && replies.contains("HTTP/1.1 200") && replies.endsWith("hello"));
		assertTrue(log.contains("GET /a.txt 200 127.0.0.1"));
	}

	@Test
	public void folderRulesIpBeforeLoginAndRefusals() throws Exception {
		start(config());
		write("sub/f.txt", "x");
		rules("sub", "_auth_enabled", "true", "_auth_username", "ann,bob", "_auth_password", "pa,pb", "_dir_blockedip", "10.0.0.1,10.0.0.2,10.0.0.3,127.0.0.1");
		assertTrue(get("/sub/f.txt", "ann:pa").startsWith("403 "));
		// an allowed list that names no address of this client
		rules("sub", "_auth_enabled", "true", "_dir_allowedip", "localhost");
		assertTrue(get("/sub/f.txt", null).startsWith("403 "));
		// four entries in each list
		rules("sub", "_auth_enabled", "true", "_auth_username", "ann,cy,dan,bob", "_auth_password", "pa,pc,pd,pb",
				"_dir_allowedip", "10.0.0.1,10.0.0.2, 10.0.0.3,127.0.0.1", "_dir_disablelisting", "true");
		// Four users and four passwords pair by position. The allowed list entry with a leading
		// space still admits 127.0.0.1.
		HttpURLConnection c = open("/sub/f.txt", null);
		assertEquals(401, c.getResponseCode());
		assertEquals("Basic realm=\"Site\"", c.getHeaderField("WWW-Authenticate"));
		assertTrue(get("/sub/f.txt", "bob:pa").startsWith("401 "));
		assertEquals("200 x", get("/sub/f.txt", "bob:pb"));
		// With listing disabled, the listing, the ZIP download, the delete and the upload are all
		// refused, and the file survives.
		assertTrue(get("/sub/", "ann:pa").startsWith("403 "));
		assertTrue(get("/sub/?download=ZIP", "ann:pa").startsWith("403 "));
		assertTrue(get("/sub/f.txt?delete", "ann:pa").startsWith("403 "));
		assertEquals(403, post("/sub/", "ann:pa", "--B\r\n\r\n--B--\r\n").getResponseCode());
		assertTrue(new File(root, "sub/f.txt").exists());
		// The new rules replace the old ones. Of the default indexes only f.txt exists, so it is
		// served for "/sub/".
		rules("sub", "_dir_defaultindex", "a.html, b.html, c.html, f.txt");
		assertEquals("200 x", get("/sub/", null));
	}

	HttpURLConnection post(String path, String login, String multipart) throws IOException {
		HttpURLConnection c = open(path, login);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
		// The body is written here, and reading the response code afterwards sends the request.
		c.getOutputStream().write(multipart.getBytes());
		return c;
	}

	static List<String> tarNames(InputStream in) throws IOException {
		TarInputStream tar = new TarInputStream(in);
		List<String> names = new ArrayList<String>();
		for (TarEntry e = tar.getNextEntry(); e != null; e = tar.getNextEntry())
			names.add(e.getName());
		return names;
	}

	@Test
	public void downloadsFolderUploadsAndDeletes() throws Exception {
		start(config());
		rules("", "_dir_enabledirdownload", "true", "_dir_enabledirupload", "true", "_file_enabledelete", "true");
		write("a.txt", "hello");
		String listing = get("/", null);
		assertTrue(listing, listing.contains("?download=TGZ") && listing.contains("<form") && listing.contains("a.txt?delete"));
		ZipInputStream zip = new ZipInputStream(open("/?download=ZIP", null).getInputStream());
		// Skips any entries before a.txt.
		while (!zip.getNextEntry().getName().equals("a.txt"))
			;
		assertEquals("hello", new String(zip.readAllBytes()));
		assertTrue(tarNames(open("/?download=TAR", null).getInputStream()).contains("a.txt"));
		assertTrue(tarNames(new GZIPInputStream(open("/?download=TGZ", null).getInputStream())).contains("a.txt"));
		// The file's content "one\r\n-B" looks like a boundary line; the saved file keeps it
		// whole, and a plain field n follows. The upload is answered with 303.
		HttpURLConnection c = post("/", null, "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\none\r\n-B\r\n--B\r\nContent-Disposition: form-data; name=\"n\"\r\n\r\nv\r\n--B--\r\n");
		assertEquals(303, c.getResponseCode());
		assertEquals("one\r\n-B", new String(Files.readAllBytes(new File(root, "up.txt").toPath())));
		assertEquals(303, open("/a.txt?delete", null).getResponseCode());
		assertFalse(new File(root, "a.txt").exists());
	}

	@Test
	public void ssiGzipForcedDownloadAndEncryption() throws Exception {
		start(config());
		rules("ssi", "_file_enablessi", "true");
		write("ssi/p.html", "<b>{{include=part.txt}}</b>");
		write("ssi/part.txt", "PART");
		// The directive is replaced by the included file's content plus a newline.
		assertTrue(get("/ssi/p.html", null).startsWith("200 <b>PART\n</b>"));
		// a file that includes itself: its own directive goes out as it is
		write("ssi/self.html", "a{{include=self.html}}b");
		HttpURLConnection self = open("/ssi/self.html", null);
		self.setReadTimeout(5000);
		// Traced: "a", then self.html included once as "a{{include=self.html}}b\n", then "b". The
		// 5-second read timeout stops the test from hanging if the include repeats.
		assertTrue(new String(body(self)).startsWith("aa{{include=self.html}}b\nb"));
		// Gzip with MIME types disabled sends octet-stream as an attachment named after the file,
		// and the body decompresses to the original text.
		rules("gz", "_file_enablegzipcompression", "true", "_file_disablemimetype", "true");
		write("gz/a.txt", "hello");
		HttpURLConnection c = open("/gz/a.txt", null);
		assertEquals("gzip", c.getContentEncoding());
		assertEquals("application/octet-stream", c.getContentType());
		assertEquals("attachment; filename=\"a.txt\"", c.getHeaderField("Content-Disposition"));
		assertEquals("hello", new String(new GZIPInputStream(c.getInputStream()).readAllBytes()));
		rules("enc", "_file_encryption_enable", "true", "_file_encryption_type", "AES", "_file_encryption_iterations", "50",
				"_file_encryption_salt", "pepper", "_file_encryption_password", "secret");
		write("enc/a.txt", "hello");
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
		// The key is derived from the rule's password, salt and iteration count at 128 bits; the
		// AES/CBC body decrypts back to "hello" only when these match the server's.
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("PBEWITHSHAAND128BITAES-CBC-BC", "BC")
				.generateSecret(new PBEKeySpec("secret".toCharArray(), "pepper".getBytes(), 50, 128)));
		assertEquals("hello", new String(cipher.doFinal(body(open("/enc/a.txt", null)))));
	}

	@Test
	public void serverLoginOverridesFolder() throws Exception {
		ServerConfig config = config();
		// With server login forced, the folder's own user zed is refused and the server's pairs
		// are used.
		config.forceLogin = true;
		config.username = "ann,bob";
		config.password = "pa,pb";
		start(config);
		rules("", "_auth_enabled", "true", "_auth_username", "zed", "_auth_password", "pz");
		write("a.txt", "hello");
		assertTrue(get("/a.txt", null).startsWith("401 "));
		assertTrue(get("/a.txt", "zed:pz").startsWith("401 "));
		assertEquals("200 hello", get("/a.txt", "bob:pb"));
		// counts differ: one pair
		config.password = "p,q,r";
		// The running server sees the changed config. Three passwords against two users compare
		// whole strings, so only "ann,bob" with "p,q,r" gets in.
		assertTrue(get("/a.txt", "ann:p").startsWith("401 "));
		assertEquals("200 hello", get("/a.txt", "ann,bob:p,q,r"));
	}

	String getHttps(SSLContext trust) throws IOException {
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + port + "/").openConnection();
		c.setSSLSocketFactory(trust.getSocketFactory());
		return new String(body(c));
	}

	/** Loads the app's own certificate into bks; a context that trusts it. */
	static SSLContext trusting(KeyStore bks) throws Exception {
		// Loads the bundled key store with its password. The same bks is used later to take the
		// server key for the PKCS12 file.
		bks.load(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.wsukeystore), "wsuand".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(bks);
		SSLContext trust = SSLContext.getInstance("TLS");
		trust.init(null, tmf.getTrustManagers(), null);
		return trust;
	}

	@Test
	public void httpsWithOwnCertificateAndKeystoreFileOnHostName() throws Exception {
		KeyStore bks = KeyStore.getInstance("BKS");
		SSLContext trust = trusting(bks);
		ServerConfig config = config();
		config.ssl = true;
		config.useOwnCert = true;
		// The server binds to the host name and logs it.
		config.bindHost = "localhost";
		start(config);
		write("index.html", "safe");
		assertEquals("safe", getHttps(trust));
		assertTrue(logged("Binding to host: localhost..."));
		server.stop();
		// a PKCS12 file with its own store and key passwords
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		p12.setKeyEntry("server", bks.getKey("server", "wsuand".toCharArray()), "kp".toCharArray(), bks.getCertificateChain("server"));
		File file = tmp.newFile("keys.p12");
		OutputStream out = new FileOutputStream(file);
		p12.store(out, "sp".toCharArray());
		out.close();
		// Cleared so that waitFor sees the new server's listening line and not the old one.
		log.clear();
		// config() also makes a new root, so documentRoot is pointed at it and index.html is
		// written there.
		config.port = config().port;
		config.useOwnCert = false;
		config.keystore = file.getPath();
		// keystoreType 1 with separate store (sp) and key (kp) passwords reads the PKCS12 file.
		config.keystoreType = 1;
		config.keystorePassword = "sp";
		config.keyManagerPassword = "kp";
		config.documentRoot = root.getPath();
		write("index.html", "file");
		start(config);
		assertEquals("file", getHttps(trust));
	}

	@Test
	public void httpsIncludeOfAnUntrustedServerStaysEmpty() throws Exception {
		ServerConfig config = config();
		config.ssl = true;
		config.useOwnCert = true;
		start(config);
		write("part.txt", "PART");
		// Kept because start replaces server. The finally block stops it; @After stops the second
		// server.
		WebServer https = server;
		String include = "https://localhost:" + port + "/part.txt";
		log.clear();
		start(config());
		rules("", "_file_enablessi", "true");
		write("p.html", "<b>{{include=" + include + "}}</b>");
		// the process default trusts the certificate; the include's own connection does not
		SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Restored in finally so other tests in the JVM get the platform factory again.
		HttpsURLConnection.setDefaultSSLSocketFactory(trusting(KeyStore.getInstance("BKS")).getSocketFactory());
		try {
			assertEquals("PART", new String(new URL(include).openStream().readAllBytes()));
			// The SSI include does not use the process default factory, so its HTTPS fetch fails
			// and the directive turns into nothing.
			assertTrue(get("/p.html", null).startsWith("200 <b></b>"));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(platform);
			https.stop();
		}
	}

	@Test
	public void respawnsAfterTheSocketFails() throws Exception {
		ServerConfig config = config();
		config.respawn = true;
		start(config);
		log.clear();
		// Closing the listening socket from outside makes the server log a socket error, respawn
		// and listen again; it then answers requests, here with 404.
		server.serverSocket.close();
		waitFor("Respawning...");
		waitFor("Listening for connections...");
		assertTrue(logged("Error socket: "));
		assertTrue(get("/missing", null).startsWith("404 "));
	}
}

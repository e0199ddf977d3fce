/*
 * Serves one FTP control connection line by line: run reads each command, splits it at the first
 * space and hands it to command, which answers on the same socket through reply. Login sets
 * chrootDir and workingDir from settings, and resolve maps every later path argument onto them.
 * PASV, EPSV and PORT only prepare dataSocketFactory; the next LIST, NLST, RETR or STOR opens that
 * connection in transfer, which closes it again afterwards, so each transfer needs its own PASV,
 * EPSV or PORT first. server and settings are read here but not set, so they must be assigned
 * before run.
 */
package com.seldetra.httpsftpsserver.ftpserver;

import com.seldetra.httpsftpsserver.Alerts;
import com.seldetra.httpsftpsserver.FtpServer;
import com.seldetra.httpsftpsserver.ServerConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One FTP control connection (TLS when the listener's socket is). After login chrootDir and
 * workingDir are the server's documentRoot; every path is resolved against them and refused when
 * it leaves chrootDir. Files are sent as they are (TYPE A as TYPE I); the data connection stays
 * in the clear, so PROT P is refused.
 */
public final class SessionThread extends Thread {

	public File chrootDir;
	public File workingDir;
	public ServerConfig settings;
	/**
	 * Starts empty; USER sets it, and login checks it together with the password.
	 */
	public String username = "";
	public FtpServer server;
	final Socket socket;
	final NormalDataSocketFactory dataSocketFactory;
	final String uniqueId = Alerts.randomString(8);
	/**
	 * Cleared by each USER, so a new USER always needs a new PASS before file commands work again.
	 */
	boolean loggedIn = false;
	/**
	 * Set by a successful RNFR, then consumed and cleared by the next RNTO.
	 */
	File renameFrom;
	/**
	 * Created in run before the first reply; reply needs it.
	 */
	Writer out;

	public enum Source {
		LOCAL
	}

	public SessionThread(Socket socket, NormalDataSocketFactory dataSocketFactory, Source source) {
		this.socket = socket;
		this.dataSocketFactory = dataSocketFactory;
	}

	public final void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			reply("220 Ready");
			String line;
			while ((line = in.readLine()) != null) {
				int space = line.indexOf(' ');
				// The command is uppercased with Locale.US, so "list -la" reaches command as LIST
				// with arg "-la".
				String command = (space < 0 ? line : line.substring(0, space)).toUpperCase(Locale.US);
				String arg = space < 0 ? "" : line.substring(space + 1);
				try {
					if (!command(command, arg))
						break;
				} catch (Exception e) {
					// A failed command is answered; a failed answer ends the session below.
					server.sendError(command+" failed: "+e.toString(), this);
					reply("550 "+command+" failed");
				}
			}
		} catch (Exception e) {
			// Closed by the listener while it stops: nothing to report.
			if (!socket.isClosed())
				server.sendError("Session ended: "+e.toString(), this);
		}
		// Runs after QUIT, end of input or a session error, releasing any data listener or socket
		// left by an unfinished PASV or PORT.
		closeDataSocket();
		closeSocket();
	}

	/**
	 * Answers one command; false after QUIT.
	 */
	final boolean command(String command, String arg) throws IOException {
		if (command.equals("USER")) {
			username = arg;
			loggedIn = false;
			reply("331 Password required for "+arg);
		} else if (command.equals("PASS")) {
			login(arg);
		} else if (command.equals("QUIT")) {
			reply("221 Goodbye");
			return false;
		} else if (command.equals("SYST")) {
			reply("215 UNIX Type: L8");
		} else if (command.equals("FEAT")) {
			// Multi-line reply: "211-" opens it, each feature line starts with a space, and "211
			// End" closes it.
			reply("211-Features:\r\n SIZE\r\n PASV\r\n EPSV\r\n PBSZ\r\n PROT\r\n UTF8\r\n211 End");
		} else if (command.equals("NOOP") || command.equals("OPTS")) {
			reply("200 OK");
		} else if (command.equals("PBSZ")) {
			reply("200 PBSZ=0");
		} else if (command.equals("PROT")) {
			// Only clear data connections exist, so any level but C is refused with 536.
			reply(arg.equalsIgnoreCase("C") ? "200 Protection level C" : "536 Only PROT C: the data connection is not encrypted");
		} else if (" TYPE PWD CWD CDUP PASV EPSV PORT LIST NLST RETR STOR SIZE DELE MKD RMD RNFR RNTO ".indexOf(" "+command+" ") < 0) {
			reply("502 Command not implemented");
		} else if (!loggedIn) {
			reply("530 Please log in with USER and PASS");
		} else if (command.equals("TYPE")) {
			// Any type is accepted, but files are copied unchanged, so TYPE A does no line-end
			// conversion.
			reply("200 Type set to "+arg);
		} else if (command.equals("PWD")) {
			reply("257 \""+clientPath(workingDir)+"\" is the current folder");
		} else if (command.equals("CWD") || command.equals("CDUP")) {
			// CDUP resolves "..", which at chrootDir canonicalizes to a path above it that resolve
			// refuses, so CDUP at the root replies 550.
			File folder = resolve(command.equals("CDUP") ? ".." : arg);
			if (folder != null && folder.isDirectory()) {
				workingDir = folder;
				reply("250 Folder changed to "+clientPath(folder));
			} else {
				reply("550 No such folder");
			}
		} else if (command.equals("PASV")) {
			InetAddress local = socket.getLocalAddress();
			int port = dataSocketFactory.listen(local);
			// The port is split into two bytes for the reply: port 50000 gives 50000 >> 8 = 195
			// and 50000 & 255 = 80, sent as ",195,80".
			reply("227 Entering Passive Mode ("+local.getHostAddress().replace('.', ',')+","+(port >> 8)+","+(port & 255)+")");
		} else if (command.equals("EPSV")) {
			// EPSV gives only the port; the client reuses the control connection's address.
			reply("229 Entering Extended Passive Mode (|||"+dataSocketFactory.listen(socket.getLocalAddress())+"|)");
		} else if (command.equals("PORT")) {
			String[] f = arg.split(",");
			// The six numbers are four address bytes and two port bytes: fields 195 and 80 give
			// port 195*256+80 = 50000.
			dataSocketFactory.connectTo(new InetSocketAddress(f[0]+"."+f[1]+"."+f[2]+"."+f[3], Integer.parseInt(f[4])*256+Integer.parseInt(f[5])));
			reply("200 PORT command successful");
		} else if (command.equals("LIST") || command.equals("NLST")) {
			// Options such as -la are dropped.
			while (arg.startsWith("-")) {
				int space = arg.indexOf(' ');
				arg = space < 0 ? "" : arg.substring(space + 1);
			}
			File file = resolve(arg);
			// A folder lists its entries, an existing file lists only itself, and a missing or
			// outside path gives null and 550; listFiles also yields null for an unreadable
			// folder.
			File[] files = file == null ? null : file.isDirectory() ? file.listFiles() : file.exists() ? new File[] { file } : null;
			if (files == null) {
				reply("550 No such file or folder");
			} else {
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < files.length; i++)
					text.append(command.equals("LIST") ? listLine(files[i]) : files[i].getName()).append("\r\n");
				// The listing is sent from memory as the transfer's data, with no file on disk.
				transfer(new ByteArrayInputStream(text.toString().getBytes("UTF-8")), null);
			}
		} else if (command.equals("RETR")) {
			File file = resolve(arg);
			if (file == null || !file.isFile()) {
				reply("550 No such file");
			} else if (transfer(new FileInputStream(file), null)) {
				server.sendUpdate("Sent "+clientPath(file), this);
			}
		} else if (command.equals("STOR")) {
			File file = resolve(arg);
			if (file == null || file.isDirectory()) {
				reply("550 Cannot write that file");
			} else if (transfer(null, new FileOutputStream(file))) {
				server.sendUpdate("Received "+clientPath(file), this);
			}
		} else if (command.equals("SIZE")) {
			File file = resolve(arg);
			// Only regular files get a size; folders and missing paths give 550.
			reply(file != null && file.isFile() ? "213 "+file.length() : "550 No such file");
		} else if (command.equals("DELE")) {
			File file = resolve(arg);
			done(file != null && file.isFile() && file.delete(), "250 Deleted", file);
		} else if (command.equals("MKD")) {
			File file = resolve(arg);
			done(file != null && file.mkdir(), "257 \""+(file == null ? "" : clientPath(file))+"\" created", file);
		} else if (command.equals("RMD")) {
			File file = resolve(arg);
			// The root itself is never removed, and File.delete removes only empty folders, so a
			// folder with entries is refused.
			done(file != null && file.isDirectory() && !file.equals(chrootDir) && file.delete(), "250 Folder removed", file);
		} else if (command.equals("RNFR")) {
			renameFrom = resolve(arg);
			// The root cannot be renamed; on refusal renameFrom is cleared so a following RNTO
			// fails.
			if (renameFrom != null && renameFrom.exists() && !renameFrom.equals(chrootDir)) {
				reply("350 Ready for RNTO");
			} else {
				renameFrom = null;
				reply("550 No such file or folder");
			}
		} else if (command.equals("RNTO")) {
			File file = resolve(arg);
			done(file != null && renameFrom != null && renameFrom.renameTo(file), "250 Renamed", file);
			// Cleared whether or not the rename worked, so every RNTO needs its own RNFR.
			renameFrom = null;
		}
		return true;
	}

	final void login(String password) throws IOException {
		// With forceLogin off, any username and password are accepted.
		boolean allowed = !settings.forceLogin || settings.allowsLogin(username, password);
		if (allowed) {
			// Canonical, so resolve and clientPath compare it with arguments in the same form that
			// getCanonicalFile gives them.
			chrootDir = new File(settings.documentRoot).getCanonicalFile();
			workingDir = chrootDir;
			loggedIn = true;
			server.sendUpdate("User "+username+" logged in", this);
			reply("230 Logged in");
		} else {
			server.sendError("Login failed for user "+username, this);
			reply("530 Login incorrect");
		}
	}

	/**
	 * The file that arg names, from chrootDir when it starts with "/", else from workingDir; null
	 * when it lies outside chrootDir.
	 */
	final File resolve(String arg) throws IOException {
		// getCanonicalFile removes "." and ".." and follows links, so the prefix test below sees
		// the real location.
		File file = new File(arg.startsWith("/") ? chrootDir : workingDir, arg).getCanonicalFile();
		String root = chrootDir.getPath();
		String path = file.getPath();
		// The added "/" keeps a sibling from matching: root "/data/www" refuses "/data/www2"; a
		// root already ending in "/" is used as it is.
		if (path.equals(root) || path.startsWith(root.endsWith("/") ? root : root+"/"))
			return file;
		return null;
	}

	/**
	 * The path the client sees: relative to chrootDir, starting with "/".
	 */
	final String clientPath(File file) {
		// Strips chrootDir's characters: with root "/data/www", "/data/www/a/b" gives "/a/b", and
		// the root itself gives "" and then "/".
		String path = file.getPath().substring(chrootDir.getPath().length());
		return path.startsWith("/") ? path : "/"+path;
	}

	final String listLine(File file) {
		long time = file.lastModified();
		// 180 days in milliseconds; newer files show the time, older ones the year, as ls does.
		boolean recent = System.currentTimeMillis() - time < 180L*24*3600*1000;
		String date = new SimpleDateFormat(recent ? "MMM dd HH:mm" : "MMM dd  yyyy", Locale.US).format(new Date(time));
		return (file.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--")+" 1 ftp ftp "+file.length()+" "+date+" "+file.getName();
	}

	final void done(boolean success, String message, File file) throws IOException {
		if (success) {
			reply(message);
		} else {
			// A null file means resolve refused the path.
			server.sendError("Refused: "+(file == null ? "outside the root" : clientPath(file)), this);
			reply("550 Refused");
		}
	}

	/**
	 * Copies from to the data connection, or (from null) the data connection to to; closes both.
	 */
	final boolean transfer(InputStream from, OutputStream to) throws IOException {
		// The 150 reply goes out before the connection opens, so a failed open is still answered
		// by 426 after it.
		reply("150 Opening data connection");
		try {
			Socket data = dataSocketFactory.open();
			if (from == null)
				from = data.getInputStream();
			else
				to = data.getOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// read returns 0 only for an empty buffer, so the loop ends at end of stream (-1).
			while ((count = from.read(buffer)) > 0)
				to.write(buffer, 0, count);
			to.close();
			from.close();
		} catch (IOException e) {
			server.sendError("Transfer failed: "+e.toString(), this);
			reply("426 Transfer failed");
			return false;
		} finally {
			// Runs on both paths; close ignores errors, so streams already closed above do no
			// harm, and closing the factory makes every transfer single use.
			close(from);
			close(to);
			dataSocketFactory.close();
		}
		reply("226 Transfer complete");
		return true;
	}

	/**
	 * Swallows every failure, so closing during cleanup never throws.
	 */
	static void close(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (Exception e) {}
	}

	final void reply(String text) throws IOException {
		// FTP lines end in CRLF; each reply is flushed at once because the client waits for it.
		out.write(text+"\r\n");
		out.flush();
	}

	public final void closeSocket() {
		close(socket);
	}

	public final void closeDataSocket() {
		dataSocketFactory.close();
	}

	public final String getIPSession() {
		return socket.getInetAddress().getHostAddress();
	}

	public final String getUniqueIDSession() {
		return uniqueId;
	}
}

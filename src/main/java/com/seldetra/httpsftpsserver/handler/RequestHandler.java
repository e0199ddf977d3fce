/*
 * Runs one accepted socket: run binds it to an HttpCore connection and keeps calling HttpService,
 * which passes each request through PageRequestHandler to serve. serve decodes the path, refuses
 * "..", builds the folder's FolderConfig, applies its IP lists and login, then picks the response
 * by what the path is and by its query: delete, download or none. folderSettings is replaced on
 * each request and read afterwards by loggedIn, sendFile, send and listing, so those depend on
 * serve having set it first.
 */
package com.seldetra.httpsftpsserver.handler;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.seldetra.httpsftpsserver.R;
import com.seldetra.httpsftpsserver.StorageUtils;
import com.seldetra.httpsftpsserver.WebServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Locale;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * Serves one connection with HttpCore: each request passes its folder's IP rules and login, then
 * gets a file, the folder's index, listing or archive, an upload or a delete.
 */
public final class RequestHandler extends Thread {

	public WebServer server;
	/**
	 * Set at the start of run; used by the IP rules and as the log's source.
	 */
	public String clientAddress = "";
	public FolderConfig folderSettings = null;
	final Socket socket;

	public RequestHandler(Socket socket, WebServer server) {
		this.socket = socket;
		this.server = server;
	}

	public final void run() {
		clientAddress = socket.getInetAddress().getHostAddress();
		// 8192 is the connection's buffer size in bytes.
		DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection(8192);
		try {
			connection.bind(socket);
			UriHttpRequestHandlerMapper mapper = new UriHttpRequestHandlerMapper();
			// "*" matches every URI, so this one handler takes all requests.
			mapper.register("*", new PageRequestHandler(this));
			HttpService service = new HttpService(new ImmutableHttpProcessor(new ResponseDate(),
					new ResponseServer(server.context.getString(R.string.app_name)), new ResponseContent(),
					new ResponseConnControl()), mapper);
			BasicHttpContext context = new BasicHttpContext();
			// Keep-alive: requests follow each other until either side closes or the socket times out.
			while (connection.isOpen())
				service.handleRequest(connection, context);
		} catch (ConnectionClosedException e) {
		} catch (SocketTimeoutException e) {
		} catch (Exception e) {
			// A client closing or timing out ends the loop silently above; only other errors are
			// logged.
			server.sendError("Error: " + e.toString(), clientAddress);
		} finally {
			try {
				// Closes the connection and its socket on every way out of the loop.
				connection.shutdown();
			} catch (IOException e) {}
		}
	}

	final void serve(HttpRequest request, HttpResponse response) throws IOException {
		String uri = request.getRequestLine().getUri();
		String query = "";
		if (uri.indexOf('?') >= 0) {
			// The query is everything after the first '?': "/a/?download=ZIP" gives uri "/a/" and
			// query "download=ZIP".
			query = uri.substring(uri.indexOf('?') + 1);
			uri = uri.substring(0, uri.indexOf('?'));
		}
		// "+" is escaped first because URLDecoder turns it into a space; "/a+b%20c" decodes to
		// "/a+b c".
		String path = URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
		// Wrapping in slashes also catches ".." at the start or end: "/x/.." becomes "//x/../",
		// which contains "/../".
		if (("/" + path + "/").contains("/../")) {
			page(response, 403, "Forbidden");
			return;
		}
		File file = new File(server.settings.documentRoot, path);
		// For a file the folder is the path up to its last slash, so "/docs/a.txt" gives "/docs/".
		String folder = file.isDirectory() ? path : path.substring(0, path.lastIndexOf('/') + 1);
		// Without shtaccess the FolderConfig is built from empty strings instead of the document
		// root and folder.
		folderSettings = server.settings.shtaccess ? new FolderConfig(server, server.settings.documentRoot, folder)
				: new FolderConfig(server, "", "");
		// A blocked address is always refused; a non-empty allowed list refuses every address not
		// on it.
		if (Arrays.asList(folderSettings.blockedIps).contains(clientAddress) || (folderSettings.allowedIps.length > 0
				&& !Arrays.asList(folderSettings.allowedIps).contains(clientAddress))) {
			page(response, 403, "Forbidden");
			return;
		}
		if ((server.settings.forceLogin || folderSettings.authMode == 1) && !loggedIn(request)) {
			// The realm header makes browsers ask for a login and resend the request with Basic
			// authorization.
			response.setHeader("WWW-Authenticate", "Basic realm=\"" + server.settings.serverName + "\"");
			page(response, 401, "Login required");
			return;
		}
		boolean post = request.getRequestLine().getMethod().equalsIgnoreCase("POST");
		if (!file.exists()) {
			page(response, 404, "Not found");
		} else if (!file.isDirectory()) {
			// Only a query of exactly "delete" deletes; any other query on a file just serves it.
			if (!query.equals("delete")) {
				sendFile(response, file);
			} else if (folderSettings.fileDelete != 1) {
				page(response, 403, "Forbidden");
			} else {
				file.delete();
				// Relative "./" sends the browser back to the file's folder.
				redirect(response, "./");
			}
		} else if (post) {
			Header type = request.getFirstHeader("Content-Type");
			if (folderSettings.dirUpload != 1) {
				page(response, 403, "Forbidden");
			} else if (type == null || !type.getValue().contains("boundary=")
					|| !(request instanceof HttpEntityEnclosingRequest)) {
				page(response, 400, "Bad request");
			} else {
				// The boundary is all text after "boundary=", quotes removed:
				// 'multipart/form-data; boundary="xyz"' gives xyz, so it must be the last
				// parameter.
				upload(((HttpEntityEnclosingRequest) request).getEntity().getContent(),
						type.getValue().substring(type.getValue().indexOf("boundary=") + 9).replace("\"", ""), file);
				// 303 turns the POST into a GET of the same folder, so reloading the page does not
				// upload again.
				redirect(response, uri);
			}
		} else if (!uri.endsWith("/")) {
			// Folder URIs without a trailing slash are redirected to one, so relative links in the
			// listing resolve inside the folder; the query is kept.
			redirect(response, uri + "/" + (query.equals("") ? "" : "?" + query));
		} else if (query.startsWith("download=")) {
			String archive = query.substring(9);
			// dirDownload must be 1 and the archive name exact and uppercase.
			if (folderSettings.dirDownload != 1 || !Arrays.asList("TAR", "ZIP", "TGZ").contains(archive)) {
				page(response, 403, "Forbidden");
			} else {
				response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "."
						+ archive.toLowerCase(Locale.US) + "\"");
				// The entity starts from an empty stream with unknown length (-1) and is handed
				// the folder and the archive kind.
				send(response, new ContentEntity(new ByteArrayInputStream(new byte[0]), -1, this, false, file, archive),
						archive.equals("ZIP") ? "application/zip" : archive.equals("TAR") ? "application/x-tar"
								: "application/gzip");
			}
		} else {
			// The folder's default indexes replace the built-in pair; the first one that exists as
			// a file wins.
			String[] indexes = folderSettings.defaultIndexes.length > 0 ? folderSettings.defaultIndexes
					: new String[] {"index.html", "index.htm"};
			for (int i = 0; i < indexes.length; i++) {
				if (new File(file, indexes[i]).isFile()) {
					sendFile(response, new File(file, indexes[i]));
					return;
				}
			}
			// A dirListing of 1 refuses the listing.
			if (folderSettings.dirListing == 1)
				page(response, 403, "Forbidden");
			else
				page(response, 200, listing(file, path));
		}
	}

	/**
	 * The server's forced login overrides the folder's.
	 */
	final boolean loggedIn(HttpRequest request) {
		Header header = request.getFirstHeader("Authorization");
		if (header == null || !header.getValue().startsWith("Basic "))
			return false;
		try {
			// Limit 2 keeps any ":" inside the password; a value without ":" leaves login[1]
			// missing, and that exception, like a bad Base64 string, is caught and means not
			// logged in.
			String[] login = new String(Base64.decode(header.getValue().substring(6), Base64.DEFAULT), "UTF-8").split(":", 2);
			if (server.settings.forceLogin)
				return server.settings.allowsLogin(login[0], login[1]);
			// usernames and passwords pair up by index.
			for (int i = 0; i < folderSettings.usernames.length; i++) {
				if (login[0].equals(folderSettings.usernames[i]) && login[1].equals(folderSettings.passwords[i]))
					return true;
			}
		} catch (Exception e) {}
		return false;
	}

	final void sendFile(HttpResponse response, File file) throws IOException {
		String name = file.getName();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
		if (type == null)
			type = "application/octet-stream";
		// Decided from the real type before disableMimeType hides it, so a forced attachment still
		// counts as text below and in ContentEntity.
		boolean text = type.startsWith("text/");
		if (folderSettings.disableMimeType == 1) {
			type = "application/octet-stream";
			response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
		}
		// gzip, encryption and SSI change the length, so those bodies go chunked.
		boolean sized = folderSettings.gzipCompression != 1 && folderSettings.encryption != 1
				&& !(text && folderSettings.ssiEnabled == 1);
		// When not sized, -1 passes the length as unknown.
		send(response, new ContentEntity(new FileInputStream(file), sized ? file.length() : -1, this, text, file, ""), type);
	}

	final void send(HttpResponse response, ContentEntity entity, String type) {
		entity.setContentType(type);
		// Applies to archives too, since send serves both.
		if (folderSettings.gzipCompression == 1)
			entity.setContentEncoding("gzip");
		response.setEntity(entity);
	}

	final String listing(File folder, String path) {
		// Heading and names are HTML-escaped; links use Uri.encode so names with spaces or "#"
		// still work.
		StringBuilder html = new StringBuilder("<h1>" + TextUtils.htmlEncode(path) + "</h1><ul>");
		if (!path.equals("/"))
			html.append("<li><a href=\"../\">../</a></li>");
		// null for an unreadable folder, shown as an empty list.
		File[] files = folder.listFiles();
		if (files == null)
			files = new File[0];
		// File sorts by path, which within one folder orders by name.
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			String slash = files[i].isDirectory() ? "/" : "";
			String href = Uri.encode(files[i].getName()) + slash;
			html.append("<li><a href=\"" + href + "\">" + TextUtils.htmlEncode(files[i].getName()) + slash + "</a>");
			if (slash.equals(""))
				html.append(" " + StorageUtils.formatSize(files[i].length()));
			// Delete links appear only for files, matching serve, which deletes only paths that
			// are not folders.
			if (slash.equals("") && folderSettings.fileDelete == 1)
				html.append(" <a href=\"" + href + "?delete\">delete</a>");
			html.append("</li>");
		}
		html.append("</ul>");
		if (folderSettings.dirDownload == 1)
			html.append("<p>Download: <a href=\"?download=TAR\">TAR</a> <a href=\"?download=ZIP\">ZIP</a>"
					+ " <a href=\"?download=TGZ\">TGZ</a></p>");
		if (folderSettings.dirUpload == 1)
			html.append("<form method=\"post\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"file\""
					+ " multiple><input type=\"submit\" value=\"Upload\"></form>");
		return html.toString();
	}

	// Writes each file part of a multipart body into the folder.
	final void upload(InputStream body, String boundary, File folder) throws IOException {
		// Each part ends at CRLF plus "--" plus the boundary; the body's first boundary has no
		// CRLF before it, so one is prepended below to make it match the same delimiter.
		byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		InputStream in = new BufferedInputStream(new SequenceInputStream(new ByteArrayInputStream(
				new byte[] {'\r', '\n'}), body));
		// Skips the preamble up to the first boundary; false means no boundary was found.
		boolean more = copyTo(in, delimiter, null);
		// After a delimiter the rest of its line is "" between parts and "--" after the last one.
		while (more && !readLine(in).startsWith("--")) {
			String name = "";
			// Header lines run to the empty line; only a filename="..." parameter is used, and
			// getName drops any folder part, so "dir/a.txt" is saved as "a.txt".
			for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
				int start = line.toLowerCase(Locale.US).indexOf("filename=\"");
				if (start >= 0)
					name = new File(line.substring(start + 10, line.indexOf('"', start + 10))).getName();
			}
			// A part without a filename, such as a plain form field, is read and thrown away.
			OutputStream out = name.equals("") ? null : new BufferedOutputStream(new FileOutputStream(new File(folder, name)));
			try {
				more = copyTo(in, delimiter, out);
			} finally {
				if (out != null)
					out.close();
			}
			if (out != null)
				server.sendUpdate("Uploaded: " + name, clientAddress);
		}
	}

	// Copies up to the delimiter (consumed) into out; false when the body ends first.
	static boolean copyTo(InputStream in, byte[] delimiter, OutputStream out) throws IOException {
		for (int b = in.read(); b != -1; b = in.read()) {
			if (b == delimiter[0]) {
				// BufferedInputStream supports mark, so a partial match can be undone: reset
				// returns to just after b, and b is then written as data.
				in.mark(delimiter.length);
				int i = 1;
				while (i < delimiter.length && in.read() == delimiter[i])
					i++;
				if (i == delimiter.length)
					return true;
				in.reset();
			}
			if (out != null)
				out.write(b);
		}
		return false;
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// A line ends at LF or end of input, with CR dropped, so end of input returns "" and ends
		// the header loop.
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
			if (b != '\r')
				line.write(b);
		}
		return line.toString("UTF-8");
	}

	static void redirect(HttpResponse response, String location) throws IOException {
		response.setHeader("Location", location);
		page(response, 303, "<a href=\"" + TextUtils.htmlEncode(location) + "\">Continue</a>");
	}

	static void page(HttpResponse response, int status, String html) {
		response.setStatusCode(status);
		// Every page is wrapped in a minimal UTF-8 HTML body; html is inserted as it is, so
		// callers escape what needs escaping.
		response.setEntity(new StringEntity("<html><body>" + html + "</body></html>", ContentType.create("text/html", "UTF-8")));
	}
}

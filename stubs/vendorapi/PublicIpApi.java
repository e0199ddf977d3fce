// Stands in for the vendor's public-IP API (www.vendor.example), which can't be had.
package vendorapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves the two calls of PublicIpFetcher on 127.0.0.1 as an HTTP proxy receives them (absolute
 * URI in the request line): .../data_locations.html answers the URL of the second call, which
 * answers the caller's address; both end with "!()()()()!". Run by hand:
 * java -cp target/classes vendorapi.PublicIpApi [port]
 */
public final class PublicIpApi implements Runnable {

	public final ServerSocket socket;

	public PublicIpApi(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		PublicIpApi api = new PublicIpApi(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Public-IP API stand-in on 127.0.0.1:" + api.socket.getLocalPort());
		api.run();
	}

	/**
	 * Answers one request a connection until the socket is closed.
	 */
	public void run() {
		try {
			while (true) {
				Socket client = socket.accept();
				try {
					answer(client);
				} catch (IOException e) {
				}
				client.close();
			}
		} catch (IOException e) {
		}
	}

	void answer(Socket client) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
		String uri = in.readLine().split(" ")[1];
		int length = 0;
		for (String line = in.readLine(); !line.equals(""); line = in.readLine()) {
			if (line.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(line.substring(15).trim());
		}
		for (int i = 0; i < length; i++)
			in.read();
		String body = (uri.endsWith("/data_locations.html") ? uri.replace("/data_locations.html", "/public_ip.html")
				: client.getInetAddress().getHostAddress()) + "!()()()()!";
		OutputStream out = client.getOutputStream();
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
				+ "\r\nConnection: close\r\n\r\n" + body).getBytes("ISO-8859-1"));
		out.flush();
	}
}

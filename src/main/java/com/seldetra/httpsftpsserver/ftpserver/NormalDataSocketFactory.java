package com.seldetra.httpsftpsserver.ftpserver;

import com.seldetra.httpsftpsserver.FtpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The data connection of one session, always in the clear: passive (PASV/EPSV: a listening socket
 * on a free port) or active (PORT: connecting back). The server's timeout bounds the wait.
 */
public final class NormalDataSocketFactory {

	final FtpServer server;
	ServerSocket listener;
	InetSocketAddress remote;
	Socket socket;

	public NormalDataSocketFactory(FtpServer server) {
		this.server = server;
	}

	/**
	 * Passive: listens on a free port of the address the client reached; returns the port.
	 */
	final int listen(InetAddress local) throws IOException {
		close();
		listener = new ServerSocket(0, 1, local);
		return listener.getLocalPort();
	}

	/**
	 * Active: the next data connection goes to the client's address.
	 */
	final void connectTo(InetSocketAddress address) {
		close();
		remote = address;
	}

	/**
	 * Opens the data connection set up by the last PASV, EPSV or PORT; each serves one transfer.
	 */
	final Socket open() throws IOException {
		int timeout = server.settings.timeout*1000;
		if (listener != null) {
			listener.setSoTimeout(timeout);
			socket = listener.accept();
		} else if (remote != null) {
			socket = new Socket();
			socket.connect(remote, timeout);
		} else {
			throw new IOException("No PASV, EPSV or PORT before the transfer");
		}
		return socket;
	}

	final void close() {
		SessionThread.close(listener);
		SessionThread.close(socket);
		listener = null;
		remote = null;
		socket = null;
	}
}

package com.seldetra.httpsftpsserver.handler;

import com.seldetra.httpsftpsserver.WebServer;

import java.net.Socket;

public final class RequestHandler extends Thread {

	public WebServer server;
	public String clientAddress = "";
	public FolderConfig folderSettings = null;
	final Socket socket;

	public RequestHandler(Socket socket, WebServer server) {
		this.socket = socket;
		this.server = server;
	}
}

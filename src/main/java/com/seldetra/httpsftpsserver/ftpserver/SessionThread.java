package com.seldetra.httpsftpsserver.ftpserver;

import com.seldetra.httpsftpsserver.FtpServer;
import com.seldetra.httpsftpsserver.ServerConfig;

import java.io.File;
import java.net.Socket;

public final class SessionThread extends Thread {

	public File chrootDir;
	public File workingDir;
	public ServerConfig _DataSaveServers;
	public String username = "";
	public FtpServer _ClassThreadFTP;
	final Socket socket;

	public SessionThread(Socket socket, NormalDataSocketFactory dataSocketFactory, SessionThread$Source source) {
		this.socket = socket;
	}

	public final void closeSocket() {
	}

	public final void closeDataSocket() {
	}

	public final String getIPSession() {
		return "";
	}

	public final String getUniqueIDSession() {
		return "";
	}
}

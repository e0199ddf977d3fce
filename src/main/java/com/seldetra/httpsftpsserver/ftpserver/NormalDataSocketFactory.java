package com.seldetra.httpsftpsserver.ftpserver;

import com.seldetra.httpsftpsserver.FtpServer;

public final class NormalDataSocketFactory {

	final FtpServer server;

	public NormalDataSocketFactory(FtpServer server) {
		this.server = server;
	}
}

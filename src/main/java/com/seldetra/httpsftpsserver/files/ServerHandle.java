package com.seldetra.httpsftpsserver.files;

public final class ServerHandle {

	public final void close() {
	}
}

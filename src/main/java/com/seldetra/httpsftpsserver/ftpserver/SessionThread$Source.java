package com.seldetra.httpsftpsserver.ftpserver;

public enum SessionThread$Source {
	LOCAL
}

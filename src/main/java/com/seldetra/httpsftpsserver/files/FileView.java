package com.seldetra.httpsftpsserver.files;

import org.apache.sshd.common.Session;
import org.apache.sshd.common.file.nativefs.NativeFileSystemView;
import org.apache.sshd.common.file.nativefs.NativeSshFile;

import java.io.File;
import java.util.Collections;

/**
 * One session's files: "/" is documentRoot (sshd keeps ".." from leaving it), each file a
 * FileEntry; address is the session's "/ip:port" for the log.
 */
final class FileView extends NativeFileSystemView {

	final ServerHandle owner;
	final String address;

	FileView(ServerHandle owner, Session session) {
		super(session.getUsername(), Collections.singletonMap("/", owner.server.settings.documentRoot), "/", '/', false);
		this.owner = owner;
		this.address = session.getIoSession().getRemoteAddress().toString();
	}

	public final NativeSshFile createNativeSshFile(String name, File file, String userName) {
		return new FileEntry(this, name, file, userName);
	}
}

/*
 * sshd calls this once per session, and each session gets its own FileView on the same
 * ServerHandle, so its files are rooted at that server's documentRoot.
 */
package com.seldetra.httpsftpsserver.files;

import org.apache.sshd.common.Session;
import org.apache.sshd.common.file.FileSystemFactory;
import org.apache.sshd.common.file.FileSystemView;

final class FileViewFactory implements FileSystemFactory {

	final ServerHandle owner;

	FileViewFactory(ServerHandle owner) {
		this.owner = owner;
	}

	public final FileSystemView createFileSystemView(Session session) {
		return new FileView(owner, session);
	}
}

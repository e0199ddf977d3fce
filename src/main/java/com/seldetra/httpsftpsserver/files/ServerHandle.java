package com.seldetra.httpsftpsserver.files;

import com.seldetra.httpsftpsserver.SshServer;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.sftp.SftpSubsystem;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Runs sshd's SSH server on the server's port with only the SFTP subsystem; the EC host key is
 * made once and kept in the app's files dir.
 */
public final class ServerHandle {

	final SshServer server;
	final org.apache.sshd.SshServer sshd = org.apache.sshd.SshServer.setUpDefaultServer();

	public ServerHandle(SshServer server) {
		this.server = server;
	}

	/**
	 * Binds at once, so a port in use throws here.
	 */
	public final void start() throws IOException {
		sshd.setPort(server.settings.port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(
				new File(server.context.getFilesDir(), "sshhostkey").getPath(), "EC", 256));
		sshd.setPasswordAuthenticator(new LoginCheck(this));
		sshd.setFileSystemFactory(new FileViewFactory(this));
		sshd.setSubsystemFactories(Collections.<NamedFactory<Command>>singletonList(new SftpSubsystem.Factory()));
		sshd.start();
	}

	public final void close() {
		try {
			sshd.stop(true);
		} catch (InterruptedException e) {}
	}
}

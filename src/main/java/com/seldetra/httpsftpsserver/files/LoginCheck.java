package com.seldetra.httpsftpsserver.files;

import com.seldetra.httpsftpsserver.ServerConfig;

import org.apache.sshd.server.PasswordAuthenticator;
import org.apache.sshd.server.session.ServerSession;

/**
 * With forceLogin only the server's logins get in, else any login; OpenSSH's keyboard-interactive
 * ends here too.
 */
final class LoginCheck implements PasswordAuthenticator {

	final ServerHandle owner;

	LoginCheck(ServerHandle owner) {
		this.owner = owner;
	}

	public final boolean authenticate(String username, String password, ServerSession session) {
		ServerConfig settings = owner.server.settings;
		boolean ok = !settings.forceLogin || settings.allowsLogin(username, password);
		if (ok)
			owner.server.sendUpdate("Login: " + username, session.getIoSession().getRemoteAddress().toString());
		return ok;
	}
}

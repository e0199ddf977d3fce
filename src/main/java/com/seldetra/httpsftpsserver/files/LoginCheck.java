package com.seldetra.httpsftpsserver.files;

import com.seldetra.httpsftpsserver.ServerConfig;

import org.apache.sshd.server.PasswordAuthenticator;
import org.apache.sshd.server.session.ServerSession;

/**
 * With forceLogin, the comma lists username/password (as in FolderConfig.loadConfig: at most
 * three items, the last keeping any further commas) are paired when their counts match, else
 * they are one pair; without it any login is let in. OpenSSH's keyboard-interactive ends here too.
 */
final class LoginCheck implements PasswordAuthenticator {

	final ServerHandle owner;

	LoginCheck(ServerHandle owner) {
		this.owner = owner;
	}

	public final boolean authenticate(String username, String password, ServerSession session) {
		ServerConfig settings = owner.server.settings;
		boolean ok = !settings.forceLogin;
		if (!ok) {
			String[] usernames = settings.username.split(",", 3);
			String[] passwords = settings.password.split(",", 3);
			if (usernames.length != passwords.length) {
				usernames = new String[] { settings.username };
				passwords = new String[] { settings.password };
			}
			for (int i = 0; i < usernames.length; i++)
				if (usernames[i].equals(username) && passwords[i].equals(password))
					ok = true;
		}
		if (ok)
			owner.server.sendUpdate("Login: " + username, session.getIoSession().getRemoteAddress().toString());
		return ok;
	}
}

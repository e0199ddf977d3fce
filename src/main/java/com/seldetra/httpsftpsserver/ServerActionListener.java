/*
 * Dialog button handler that saves the owner's server settings through saveServer; the button
 * index is ignored.
 */
package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

final class ServerActionListener implements DialogInterface.OnClickListener {
	final viewServerWeb owner;

	ServerActionListener(viewServerWeb owner) {
		this.owner = owner;
	}
	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		owner.saveServer();
	}
}

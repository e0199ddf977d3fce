/*
 * When a dialog is cancelled, tells the user that the action was canceled and to try again.
 */
package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {

	final viewServerWeb owner;

	CancelListener(viewServerWeb owner) {
		this.owner = owner;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface) {
		Alerts.show(owner, "Canceled", "You canceled, try again.");
	}
}

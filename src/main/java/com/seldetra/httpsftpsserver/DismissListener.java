/*
 * Dialog button handler that closes the owner's current dialog, and does nothing when no dialog is
 * held.
 */
package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
	final viewServerWeb owner;

	DismissListener(viewServerWeb owner) {
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialoginterface, int i) {
		if(owner.dialog!=null) owner.dialog.dismiss();
	}
}

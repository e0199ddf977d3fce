/*
 * Dialog button that sets the document root field to the folder dialog's current path plus a
 * trailing slash.
 */
package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

final class ResetPathListener implements DialogInterface.OnClickListener {
	final viewServerWeb owner;
	ResetPathListener(viewServerWeb owner) {
		this.owner = owner;
	}
	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
			owner.documentRootBox.setText(owner.dialogFactory.currentPath + "/");
	}
}

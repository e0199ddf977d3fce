/*
 * Dialog button that copies the folder dialog's current path, with a trailing slash, into the
 * editor's folder field.
 */
package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

final class HtaccessResetPathListener implements DialogInterface.OnClickListener {
	final viewServerWebHtaccess htaccess;
	HtaccessResetPathListener(viewServerWebHtaccess htaccess) {
		this.htaccess = htaccess;
	}
	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		htaccess.folderEdit.setText(htaccess.dialogFactory.currentPath + "/");
	}
}

/*
 * Handles a tap in the file chooser list: a readable folder is opened in place, an unreadable one
 * reports an error, and any other entry's path goes into the keystore field before the dialog
 * closes.
 */
package com.seldetra.httpsftpsserver;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

final class FileListClickListener implements AdapterView.OnItemClickListener {

	final viewServerWeb owner;

	FileListClickListener(viewServerWeb owner) {
		this.owner = owner;
	}

	@Override
	public final void onItemClick(AdapterView adapterview, View view, int i,
			long l) {
		// Position i indexes dialogFactory.paths, so that list must stay in step with the adapter
		// rows.
		File newFile = new File(owner.dialogFactory.paths.get(i));
		if (newFile.isDirectory()) {
			if (newFile.canRead()) {
				owner.dialogFactory
						.openFolder(owner.dialogFactory.paths.get(i));
			} else {
				Alerts.show(owner, "Error", "\"" + newFile.getName()
						+ "\" folder can't be read.");
			}
		} else {
			owner.keystoreFile.setText(owner.dialogFactory.paths.get(i));
			if (owner.dialog != null)
				owner.dialog.dismiss();
		}
	}
}

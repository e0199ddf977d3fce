/*
 * Opens the clicked row of a folder browser in the same DialogFactory; row i's path comes from
 * owner.paths, so row 0 opens the parent folder.
 */
package com.seldetra.httpsftpsserver;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

final class FolderOpenListener implements AdapterView.OnItemClickListener {

	final DialogFactory owner;

	FolderOpenListener(DialogFactory owner) {
		this.owner = owner;
	}

	@Override
	public final void onItemClick(AdapterView adapterview, View view, int i, long l) {
		// An unreadable folder is not opened.
		if (new File(owner.paths.get(i)).canRead())
			owner.openFolder(owner.paths.get(i));
	}
}

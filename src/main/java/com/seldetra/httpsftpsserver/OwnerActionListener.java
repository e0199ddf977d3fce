/*
 * Button handler that opens the folder chooser through the owner's showFolderChooser.
 */
package com.seldetra.httpsftpsserver;

import android.view.View;

final class OwnerActionListener implements View.OnClickListener {

	final viewServerWeb owner;

	OwnerActionListener(viewServerWeb owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
		owner.showFolderChooser();
	}
}

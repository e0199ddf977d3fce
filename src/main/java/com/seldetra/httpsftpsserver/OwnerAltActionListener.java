/*
 * Button handler that opens the owner's file chooser through showFileChooser.
 */
package com.seldetra.httpsftpsserver;

import android.view.View;

final class OwnerAltActionListener implements View.OnClickListener {

	final viewServerWeb owner;

	OwnerAltActionListener(viewServerWeb owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
		owner.showFileChooser();
	}

}

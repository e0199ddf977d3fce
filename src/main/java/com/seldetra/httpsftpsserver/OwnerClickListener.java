/*
 * Button handler that asks the owner to pick a random port through pickRandomPort.
 */
package com.seldetra.httpsftpsserver;

import android.view.View;

final class OwnerClickListener implements View.OnClickListener {

	final viewServerWeb owner;

	OwnerClickListener(viewServerWeb owner) {
		this.owner = owner;
	}

	public final void onClick(View view) {
		owner.pickRandomPort();
	}
}

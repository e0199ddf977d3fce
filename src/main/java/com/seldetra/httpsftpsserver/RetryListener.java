package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

/**
 * Dialog button that leaves without saving; the button index is unused.
 */
final class RetryListener implements DialogInterface.OnClickListener {

	final viewServerWeb owner;

	RetryListener(viewServerWeb owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		owner.leave();
	}
}

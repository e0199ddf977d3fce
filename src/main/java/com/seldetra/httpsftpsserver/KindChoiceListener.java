package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

/**
 * The kind list of Add server; the item index is the kind.
 */
final class KindChoiceListener implements DialogInterface.OnClickListener {

	final viewMain owner;

	KindChoiceListener(viewMain owner) {
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialoginterface, int i) {
		owner.addServer(i);
	}
}

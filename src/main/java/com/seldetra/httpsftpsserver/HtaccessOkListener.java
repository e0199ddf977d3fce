/*
 * OK button of the notice shown by HtaccessOpenListener: once the user acknowledges it, starts the
 * .shtaccess editor activity from that listener's owner.
 */
package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;
import android.content.Intent;

final class HtaccessOkListener implements android.content.DialogInterface.OnClickListener {
	final HtaccessOpenListener parent;
	HtaccessOkListener(HtaccessOpenListener parent) {
		this.parent = parent;
	}
	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		Intent intent = new Intent(parent.owner, viewServerWebHtaccess.class);
		parent.owner.startActivity(intent);
	}
}

/*
 * Keeps the credential controls in step with the authentication spinner: positions 0 and 2 disable
 * the username, password and digest fields, and any other position enables them.
 */
package com.seldetra.httpsftpsserver;

import android.view.View;
import android.widget.AdapterView;

final class HtaccessSpinnerListener implements android.widget.AdapterView.OnItemSelectedListener {
	final viewServerWebHtaccess htaccess;
	HtaccessSpinnerListener(viewServerWebHtaccess htaccess) {
		this.htaccess = htaccess;
	}

	@Override
	public final void onItemSelected(AdapterView adapterview, View view, int i,
			long l) {
		// HtaccessLoadListener applies the same rule after loading, so the two must change
		// together.
		if (i != 0 && i != 2) {
			htaccess.usernameEdit.setEnabled(true);
			htaccess.passwordEdit.setEnabled(true);
			htaccess.digestCheck.setEnabled(true);
		} else {
			htaccess.usernameEdit.setEnabled(false);
			htaccess.passwordEdit.setEnabled(false);
			htaccess.digestCheck.setEnabled(false);
		}
	}

	@Override
	public final void onNothingSelected(AdapterView adapterview) {
	}
}

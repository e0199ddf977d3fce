/*
 * Keeps the encryption detail controls in step with the encryption spinner: positions 0 and 2
 * disable the type spinner, iteration count, salt and password fields, and any other position
 * enables them.
 */
package com.seldetra.httpsftpsserver;

import android.view.View;
import android.widget.AdapterView;

final class HtaccessSpinnerFourListener implements android.widget.AdapterView.OnItemSelectedListener {
	final viewServerWebHtaccess htaccess;
	HtaccessSpinnerFourListener(viewServerWebHtaccess htaccess) {
		this.htaccess = htaccess;
	}

	@Override
	public final void onItemSelected(AdapterView adapterview, View view, int i,
			long l) {
		// Choosing position 1, for example, enables all four controls; position 2 disables them
		// just as position 0 does.
		if (i != 0 && i != 2) {
			htaccess.encryptionTypeSpinner.setEnabled(true);
			htaccess.iterationsEdit.setEnabled(true);
			htaccess.saltEdit.setEnabled(true);
			htaccess.encryptionPasswordEdit.setEnabled(true);
		} else {
			htaccess.encryptionTypeSpinner.setEnabled(false);
			htaccess.iterationsEdit.setEnabled(false);
			htaccess.saltEdit.setEnabled(false);
			htaccess.encryptionPasswordEdit.setEnabled(false);
		}
	}

	@Override
	public final void onNothingSelected(AdapterView adapterview) {
	}
}

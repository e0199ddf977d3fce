/*
 * Enables the keystore file field, browse button, keystore type spinner and both password fields
 * when the switch is off, and disables them when it is on, so the switch works inversely to the
 * controls it governs.
 */
package com.seldetra.httpsftpsserver;

import android.widget.CompoundButton;

final class InverseToggleListener implements CompoundButton.OnCheckedChangeListener {

	final viewServerWeb owner;

	InverseToggleListener(viewServerWeb owner) {
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton,boolean flag) {
		if (!flag) {
			owner.keystoreFile.setEnabled(true);
			owner.keystoreBrowseButton.setEnabled(true);
			owner.keystoreTypeSpinner.setEnabled(true);
			owner.keystorePassword.setEnabled(true);
			owner.keyManagerPassword.setEnabled(true);
		} else {
			owner.keystoreFile.setEnabled(false);
			owner.keystoreBrowseButton.setEnabled(false);
			owner.keystoreTypeSpinner.setEnabled(false);
			owner.keystorePassword.setEnabled(false);
			owner.keyManagerPassword.setEnabled(false);
		}
	}
}

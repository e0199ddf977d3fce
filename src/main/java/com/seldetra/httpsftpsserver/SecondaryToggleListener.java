/*
 * Enables the log-errors checkbox only while this switch is on, and disables it when the switch is
 * off. The checkbox's checked state is left as it is.
 */
package com.seldetra.httpsftpsserver;

import android.widget.CompoundButton;

final class SecondaryToggleListener implements CompoundButton.OnCheckedChangeListener {

	final viewServerWeb owner;

	SecondaryToggleListener(viewServerWeb owner) {
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton,boolean flag) {
		if (flag) {
			owner.logErrorsBox.setEnabled(true);
		} else {
			owner.logErrorsBox.setEnabled(false);
		}
	}
}

/*
 * Shows an information message when the boot-start option is switched on, telling the user that
 * the separate start-on-boot setting must also be enabled.
 */
package com.seldetra.httpsftpsserver;

import android.widget.CompoundButton;

final class BootStartInfoListener implements CompoundButton.OnCheckedChangeListener {

	final viewServerWeb owner;

	BootStartInfoListener(viewServerWeb owner) {
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
		if (flag) {
			Alerts.show(owner, "Information",
					"In order for the starting of the server, when your device has been booted, to work you will need to enable the 'Start the app on boot' setting on the settings page.");
		}
	}
}

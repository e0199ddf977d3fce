/*
 * Shows an information message when start-on-open is switched on, explaining that the server
 * starts when the app opens and was not already running in the background.
 */
package com.seldetra.httpsftpsserver;

import android.widget.CompoundButton;

final class StartOpenInfoListener implements CompoundButton.OnCheckedChangeListener {

	final viewServerWeb owner;

	StartOpenInfoListener(viewServerWeb owner) {
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
		if (flag) {
			Alerts.show(owner, "Information",
					"This option will start the server directly when you open the app and the app wasn't open in the background yet.");
		}
	}
}

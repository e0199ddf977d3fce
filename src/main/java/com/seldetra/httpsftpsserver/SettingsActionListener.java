/*
 * Dialog button handler that saves the settings through saveSettings, whichever button index it
 * receives.
 */
package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

final class SettingsActionListener implements DialogInterface.OnClickListener {
	final viewSettings settings;
	SettingsActionListener(viewSettings settings) {
		this.settings = settings;
	}
	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		settings.saveSettings();
	}
}

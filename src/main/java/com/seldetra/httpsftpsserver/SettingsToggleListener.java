/*
 * Enables the full keep-alive checkbox only while this switch is on; turning the switch off
 * disables it without changing whether it is checked.
 */
package com.seldetra.httpsftpsserver;

import android.widget.CompoundButton;

final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
	final viewSettings settings;
	SettingsToggleListener(viewSettings settings) {
		this.settings = settings;
	}
	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
		if (flag) {
			settings.keepAliveFullCheck.setEnabled(true);
		} else {
			settings.keepAliveFullCheck.setEnabled(false);
		}
	}
}

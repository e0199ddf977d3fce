/*
 * Warns about sdcard use whenever the setting changes: with no sdcard available the warning shows
 * for either switch state, and otherwise only switching it on shows a note about restarting.
 */
package com.seldetra.httpsftpsserver;

import android.widget.CompoundButton;

final class SdcardToggleListener implements CompoundButton.OnCheckedChangeListener {
	final viewSettings settings;
	SdcardToggleListener(viewSettings settings) {
		this.settings = settings;
	}
	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton,boolean flag) {
		if (!StorageUtils.isSdcardAvailable()) {
			Alerts.show(settings,"Information", "It looks like your device does not have an sdcard or the sdcard is in use. If you continue this might give an error when saving or adding new servers.");
		}
		else if (flag) {
			Alerts.show(settings, "Information", "If the sdcard is in use or not available it might be possible the servers cannot be loaded correctly. If that happens please make the sdcard available and restart the app (by using the exit button on the main page).");
		}
	}
}

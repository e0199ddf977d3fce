package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

final class SettingsReloadListener implements DialogInterface.OnClickListener {
	final viewSettings settings;
	SettingsReloadListener(viewSettings settings) {
		this.settings = settings;
	}
	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		// Dialog button that leaves the settings without saving; the button index is ignored.
		settings.leave();
	}
}

/*
 * When .shtaccess parsing is switched off, warns that per-directory .shtaccess settings will no
 * longer be applied; switching it on shows nothing.
 */
package com.seldetra.httpsftpsserver;

import android.widget.CompoundButton;

final class HtaccessInfoListener implements CompoundButton.OnCheckedChangeListener {

	final viewServerWeb owner;

	HtaccessInfoListener(viewServerWeb owner) {
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton,
			boolean flag) {
		if (!flag) {
			Alerts.show(owner, "Information",
					"By disabling this, settings from .shtaccess files in directories will not be applied.");
		}
	}
}

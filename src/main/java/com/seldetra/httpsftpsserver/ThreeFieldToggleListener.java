package com.seldetra.httpsftpsserver;

import android.widget.CompoundButton;

final class ThreeFieldToggleListener implements CompoundButton.OnCheckedChangeListener {

	final viewServerWeb owner;

	ThreeFieldToggleListener(viewServerWeb owner) {
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton,boolean flag) {
		// The allowed-IP field and both Wi-Fi lookup buttons share one enabled state, which
		// follows the switch.
		if (flag) {
			owner.allowedIpBox.setEnabled(true);
			owner.ssidButton.setEnabled(true);
			owner.bssidButton.setEnabled(true);
		} else {
			owner.allowedIpBox.setEnabled(false);
			owner.ssidButton.setEnabled(false);
			owner.bssidButton.setEnabled(false);
		}
	}
}

package com.seldetra.httpsftpsserver;

import android.widget.CompoundButton;

final class ThreeFieldToggleListener implements CompoundButton.OnCheckedChangeListener {

	final viewServerWeb owner;

	ThreeFieldToggleListener(viewServerWeb owner) {
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton,boolean flag) {
		// The Wi-Fi SSID field and both Wi-Fi lookup buttons share one enabled state, which
		// follows the switch.
		if (flag) {
			owner.wifiSsidBox.setEnabled(true);
			owner.ssidButton.setEnabled(true);
			owner.bssidButton.setEnabled(true);
		} else {
			owner.wifiSsidBox.setEnabled(false);
			owner.ssidButton.setEnabled(false);
			owner.bssidButton.setEnabled(false);
		}
	}
}

/*
 * Reminds the user that SSL means https when the switch is turned on, then asks the owner to
 * update its tabs for either state.
 */
package com.seldetra.httpsftpsserver;

import android.widget.CompoundButton;

final class SslToggleListener implements CompoundButton.OnCheckedChangeListener {

	final viewServerWeb owner;

	SslToggleListener(viewServerWeb owner) {
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton,boolean flag) {
		if (flag) {
			Alerts.show(owner, "Information", "If you use SSL the server needs to be accessed by using https instead of http.");
		}
		owner.updateTabs();
	}
}

package com.seldetra.httpsftpsserver;

import android.widget.CompoundButton;

final class ForceLoginToggleListener implements CompoundButton.OnCheckedChangeListener {

	final viewServerWeb owner;

	ForceLoginToggleListener(viewServerWeb owner) {
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
		// The login fields can only be edited while forced login is on.
		owner.username.setEnabled(flag);
		owner.password.setEnabled(flag);
		owner.digestAuthBox.setEnabled(flag);
	}
}

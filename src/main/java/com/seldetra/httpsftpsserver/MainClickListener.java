package com.seldetra.httpsftpsserver;

import android.view.View;

/**
 * A button of the main screen; action and serverId are those of viewMain.onAction.
 */
final class MainClickListener implements View.OnClickListener {

	final viewMain owner;
	final int action;
	final String serverId;

	MainClickListener(viewMain owner, int action, String serverId) {
		this.owner = owner;
		this.action = action;
		this.serverId = serverId;
	}

	public final void onClick(View view) {
		owner.onAction(action, serverId);
	}
}

package com.seldetra.httpsftpsserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the servers' log broadcasts to the main screen.
 */
final class LogReceiver extends BroadcastReceiver {

	final viewMain owner;

	LogReceiver(viewMain owner) {
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		owner.addLog(intent);
	}
}

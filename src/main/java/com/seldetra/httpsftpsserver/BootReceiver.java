package com.seldetra.httpsftpsserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BOOT_COMPLETED: with "Start the app on boot" on, starts ServerService, which starts the servers
 * saved with startOnBoot.
 */
public final class BootReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (new PreferenceStore(context).getBoolean("startonboot", false))
			context.startService(new Intent(context, ServerService.class).putExtra("start", "boot"));
	}
}

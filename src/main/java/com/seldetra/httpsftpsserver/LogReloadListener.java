package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

final class LogReloadListener implements DialogInterface.OnClickListener {
	final viewSettingsLog log;
	LogReloadListener(viewSettingsLog log) {
		this.log = log;
	}
	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		// Dialog button that leaves the log settings without saving; the button index is ignored.
		log.leave();
	}
}

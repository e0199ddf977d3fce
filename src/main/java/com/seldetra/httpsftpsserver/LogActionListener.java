/*
 * Dialog button handler that saves the log settings through saveLog; the button index is ignored.
 */
package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

final class LogActionListener implements DialogInterface.OnClickListener {
	final viewSettingsLog log;
	LogActionListener(viewSettingsLog log) {
		this.log = log;
	}
	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		log.saveLog();
	}
}

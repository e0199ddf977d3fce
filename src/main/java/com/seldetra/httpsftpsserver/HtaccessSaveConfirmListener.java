package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

final class HtaccessSaveConfirmListener implements android.content.DialogInterface.OnClickListener { 
	final viewServerWebHtaccess htaccess;
	HtaccessSaveConfirmListener(viewServerWebHtaccess htaccess) {
		this.htaccess = htaccess;
	}
    public final void onClick(DialogInterface dialoginterface, int i)
    {
		// The editor is left only after a successful save, so a failed save keeps the user's edits.
		if (htaccess.saveShtaccess()) {
			htaccess.leave();
		}
    }
}

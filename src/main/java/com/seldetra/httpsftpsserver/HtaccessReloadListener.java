package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

final class HtaccessReloadListener implements android.content.DialogInterface.OnClickListener { 
	final viewServerWebHtaccess htaccess;
	HtaccessReloadListener(viewServerWebHtaccess htaccess) {
		this.htaccess = htaccess;
	}
    public final void onClick(DialogInterface dialoginterface, int i)
    {
		// The editor is left, and nothing is saved first.
		htaccess.leave();
    }
}

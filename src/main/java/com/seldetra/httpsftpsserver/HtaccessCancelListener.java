/*
 * Dialog button handler for the .shtaccess editor that closes its current dialog; nothing happens
 * when no dialog is held.
 */
package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

final class HtaccessCancelListener implements android.content.DialogInterface.OnClickListener { 
	final viewServerWebHtaccess htaccess;
	HtaccessCancelListener(viewServerWebHtaccess htaccess) {
		this.htaccess = htaccess;
	}
    public final void onClick(DialogInterface dialoginterface, int i)
    {
    	if(htaccess.dialog!=null) htaccess.dialog.dismiss();
    }
}

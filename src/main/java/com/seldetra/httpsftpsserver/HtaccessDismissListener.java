/*
 * Dismisses the .shtaccess editor's current dialog when its button is pressed, skipping the call
 * when the dialog field is null.
 */
package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

final class HtaccessDismissListener implements android.content.DialogInterface.OnClickListener {
	final viewServerWebHtaccess htaccess;
	HtaccessDismissListener(viewServerWebHtaccess htaccess) {
		this.htaccess = htaccess;
	}

    public final void onClick(DialogInterface dialoginterface, int i)
    {
    	if(htaccess.dialog!=null) htaccess.dialog.dismiss();
    }
}

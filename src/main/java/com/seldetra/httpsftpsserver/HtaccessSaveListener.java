/*
 * Saves the .shtaccess from the editor and shows a confirmation only when saveShtaccess reports
 * success; a failure shows nothing here.
 */
package com.seldetra.httpsftpsserver;

import android.view.View;

final class HtaccessSaveListener implements android.view.View.OnClickListener { 
	final viewServerWebHtaccess htaccess;
	HtaccessSaveListener(viewServerWebHtaccess htaccess) {
		this.htaccess = htaccess;
	}
	@Override
	public final void onClick(View view) {
		if (htaccess.saveShtaccess()) {
			Alerts.show(htaccess, "Information", "The data has been saved!");
		}
	}
}

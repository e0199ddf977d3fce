/*
 * Button handler that opens the editor's folder selection dialog through showSelectFolderDialog.
 */
package com.seldetra.httpsftpsserver;

import android.view.View;

final class HtaccessNextListener implements android.view.View.OnClickListener { 
	final viewServerWebHtaccess htaccess;
	HtaccessNextListener(viewServerWebHtaccess htaccess) {
		this.htaccess = htaccess;
	}
	@Override
	public final void onClick(View view) {
		htaccess.showSelectFolderDialog();
	}
}

/*
 * Button handler that shows the dialog for loading an existing .shtaccess, through
 * showLoadShtaccessDialog.
 */
package com.seldetra.httpsftpsserver;

import android.view.View;

final class HtaccessPrevListener implements View.OnClickListener {

	final viewServerWebHtaccess htaccess;
	HtaccessPrevListener(viewServerWebHtaccess htaccess) {
		this.htaccess = htaccess;
	}
	@Override
	public final void onClick(View view) {
		htaccess.showLoadShtaccessDialog();
	}
}

/*
 * Opens the .shtaccess editor activity directly when parsing is enabled. Otherwise it first shows
 * a non-cancellable notice, whose OK button, through HtaccessOkListener, opens the editor anyway,
 * so the notice can only be left by going on to the editor.
 */
package com.seldetra.httpsftpsserver;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

final class HtaccessOpenListener implements View.OnClickListener {

	final viewServerWeb owner;

	HtaccessOpenListener(viewServerWeb owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
		if (owner.shtaccessBox.isChecked()) {
			Intent intent = new Intent(owner, viewServerWebHtaccess.class);
			owner.startActivity(intent);
		} else {
			(new AlertDialog.Builder(owner)).setTitle("Information")
					.setMessage(
							"You havn't enabled .shtaccess parsing for directories, so the .shtaccess file you will create will not work untill you enabled the parsing.")
					.setPositiveButton(android.R.string.ok, new HtaccessOkListener(this))
					.setCancelable(false).create().show();
		}
	}
}

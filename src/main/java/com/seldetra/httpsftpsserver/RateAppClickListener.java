/*
 * Handles the rate button of a dialog. It opens the app's store page through a view intent for a
 * market details URI built from the package name resource, then dismisses the dialog.
 */
package com.seldetra.httpsftpsserver;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class RateAppClickListener implements View.OnClickListener {
	
	final RateDialog owner;
	private final Context context;
	private final Dialog dial;
	
	RateAppClickListener(RateDialog rateDialog, Context context, Dialog dial) {
		
		this.owner = rateDialog;
		this.context = context;
		this.dial = dial;
		
	}
	
	public final void onClick(View view) {
		
		// If no activity handles the URI, startActivity throws and the dialog is not dismissed.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getResources().getString(R.string.package_name))));
		dial.dismiss();

	}

}

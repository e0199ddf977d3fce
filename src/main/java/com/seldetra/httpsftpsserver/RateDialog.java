/*
 * Builds a Dialog by hand from LayoutFactory views: a description above a row with a single Rate
 * button, whose listener is given this object, the context and the dialog.
 */
package com.seldetra.httpsftpsserver;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Asks the user to rate the app; its Rate button opens the app's store page.
 */
final class RateDialog {

	LayoutFactory viewFactory = new LayoutFactory();

	public final void show(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.setTitle("Rate this app");
		LinearLayout layout = viewFactory.createLayout(context);
		layout.addView(viewFactory.createDescription(context, "If you like this app, please take a moment to rate it."));
		LinearLayout row = viewFactory.createButtonRow(context);
		// Weight 1 in a row where it is the only child makes Rate span the row's full width.
		Button rateButton = viewFactory.createButton(context);
		rateButton.setText("Rate");
		rateButton.setOnClickListener(new RateAppClickListener(this, context, dialog));
		row.addView(rateButton);
		layout.addView(row);
		dialog.setContentView(layout);
		dialog.show();
	}
}

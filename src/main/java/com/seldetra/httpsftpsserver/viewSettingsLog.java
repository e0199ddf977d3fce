/*
 * Shows one checkbox for the stored boolean "logerrorsonly" inside a scroll view on a tiled
 * background, and writes the box back only when the user leaves. Back leaves at once when the box
 * still matches the stored value. Otherwise a dialog asks whether to save: saveLog stores the box
 * and leaves, and leave goes without storing.
 */
package com.seldetra.httpsftpsserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class viewSettingsLog extends Activity {

	PreferenceStore preferences;
	LayoutFactory viewFactory = new LayoutFactory();

	LinearLayout contentLayout;
	LinearLayout rootLayout;

	CheckBox errorsOnlyCheck;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//noTitle
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		preferences = new PreferenceStore(this);

		contentLayout = viewFactory.createLayout(this);
		rootLayout = viewFactory.createLayout(this);
		rootLayout.setBackgroundResource(R.drawable.bg_repeat_3_xml);

		ScrollView sv = viewFactory.createScrollView(this);
		sv.addView(contentLayout);
		rootLayout.addView(sv);

		// The box starts from the stored value, false when unset, and onBackPressed compares
		// against the same key and default, so an untouched page never asks.
		errorsOnlyCheck = viewFactory.createCheckBox(this, "Only show errors in the log", preferences.getBoolean("logerrorsonly", false));
		contentLayout.addView(errorsOnlyCheck);

		setContentView(rootLayout);
	}

	public final void saveLog() {
		// Writes under the same key that onBackPressed reads, so going back to this page
		// afterwards finds them equal and no longer asks.
		preferences.putBoolean("logerrorsonly", errorsOnlyCheck.isChecked());
		// Calls the superclass handler directly; going through this class's own onBackPressed
		// would run the comparison again.
		super.onBackPressed();
	}

	/**
	 * The "No" of the save question: leaves without saving.
	 */
	public final void leave() {
		super.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Unchanged means stored false with the box unchecked, or stored true with it checked;
		// either case leaves with no dialog.
		if (preferences.getBoolean("logerrorsonly", false) == errorsOnlyCheck.isChecked()) {
			super.onBackPressed();
		} else {
			new AlertDialog.Builder(viewSettingsLog.this)
					.setTitle("Choice")
					.setMessage("Do you want to save the settings?")
					.setPositiveButton("Yes", new LogActionListener(this))
					.setNegativeButton("No", new LogReloadListener(this))
					.setCancelable(true)
					.create()
					.show();
		}
	}
}

/*
 * Each method makes one new view, not yet added anywhere, with fixed layout params, styling or an
 * adapter, and the caller adds it to its own container. The LinearLayout.LayoutParams given here
 * only take effect inside a LinearLayout. There, the weighted pieces (scroll view, buttons,
 * fillers) share the space left over after the other children.
 */
package com.seldetra.httpsftpsserver;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Builds the plain views the screens are made of.
 */
public final class LayoutFactory {

	public final LinearLayout createLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		return layout;
	}

	public final LinearLayout createButtonRow(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		return layout;
	}

	public final ScrollView createScrollView(Context context) {
		ScrollView scrollView = new ScrollView(context);
		// Height 0 with weight 1: the scroll view gets whatever height its vertical parent has
		// left after the other children are measured, so rows added after it keep their own
		// height.
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1));
		return scrollView;
	}

	public final TextView createHeader(Context context, String text) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		// Padding in pixels: 5 left and right, 10 on top and none at the bottom, so a header sits
		// closer to what follows it.
		textView.setPadding(5, 10, 5, 0);
		return textView;
	}

	public final TextView createDescription(Context context, String text) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextSize(12);
		textView.setPadding(5, 0, 5, 0);
		return textView;
	}

	public final EditText createEditText(Context context, String text) {
		EditText editText = new EditText(context);
		// Single line, so Enter adds no line break to the field.
		editText.setSingleLine(true);
		editText.setText(text);
		return editText;
	}

	public final EditText createNumberEdit(Context context, int value, int inputType) {
		// value + "" gives the decimal text, e.g. 8080 becomes "8080"; the input type is applied
		// after the text is set.
		EditText editText = createEditText(context, value + "");
		editText.setInputType(inputType);
		return editText;
	}

	public final Button createButton(Context context) {
		Button button = new Button(context);
		// Width 0 with weight 1: the buttons of one createButtonRow row split its width equally,
		// e.g. three buttons get a third each.
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	/**
	 * An empty view that takes a button's share of a row.
	 */
	public final View createFiller(Context context) {
		View view = new View(context);
		// Same params as createButton, so a row holding one button and one filler gives the button
		// half the width.
		view.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return view;
	}

	public final CheckBox createCheckBox(Context context, String text, boolean checked) {
		CheckBox checkBox = new CheckBox(context);
		checkBox.setText(text);
		checkBox.setChecked(checked);
		return checkBox;
	}

	public final Spinner createSpinner(Context context, String[] items) {
		Spinner spinner = new Spinner(context);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		// The closed spinner draws each item with simple_spinner_item and the opened list with the
		// dropdown layout; the items array backs the adapter.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		return spinner;
	}
}

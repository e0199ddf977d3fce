/*
 * Runs once after the button bar's first layout: it records how far the bar's content overflows
 * the display width, and hides the next arrow when the content fits.
 */
package com.seldetra.httpsftpsserver;

import android.view.View;
import android.view.ViewTreeObserver;

final class BarLayoutListener implements
		android.view.ViewTreeObserver.OnGlobalLayoutListener {
	final ButtonBar buttonBar;

	BarLayoutListener(ButtonBar buttonbar) {
		buttonBar = buttonbar;
	}

	public final void onGlobalLayout() {
		buttonBar.scrollView.getViewTreeObserver()
				.removeGlobalOnLayoutListener(this);
		// Content 900 px wide on a 720 px display gives 180; a negative value means the content
		// fits.
		buttonBar.scrollOffset = buttonBar.scrollView.getChildAt(0)
				.getMeasuredWidth()
				- buttonBar.windowManager.getDefaultDisplay().getWidth();
		// INVISIBLE hides the next arrow but keeps its space.
		if (buttonBar.windowManager.getDefaultDisplay().getWidth() > buttonBar.scrollView
				.getChildAt(0).getMeasuredWidth())
			buttonBar.nextView.setVisibility(View.INVISIBLE);
	}
}

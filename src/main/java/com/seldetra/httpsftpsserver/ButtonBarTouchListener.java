package com.seldetra.httpsftpsserver;

import android.view.MotionEvent;
import android.view.View;

final class ButtonBarTouchListener implements View.OnTouchListener {

	final ButtonBar buttonBar;

	ButtonBarTouchListener(ButtonBar buttonbar) {
		buttonBar = buttonbar;
	}

	/**
	 * Each arrow shows while there is more to scroll its way; the touch is not consumed, so the
	 * bar still scrolls.
	 */
	public final boolean onTouch(View view, MotionEvent motionevent) {
		int x = buttonBar.scrollView.getScrollX();
		buttonBar.previousView.setVisibility(x > 0 ? View.VISIBLE : View.INVISIBLE);
		buttonBar.nextView.setVisibility(x < buttonBar.scrollOffset ? View.VISIBLE : View.INVISIBLE);
		return false;
	}
}

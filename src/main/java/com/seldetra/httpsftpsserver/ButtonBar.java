/*
 * Builds a horizontally scrolling button bar: inflateBar stores the context and window manager,
 * finds the scroll view and the two arrow images, then registers a layout listener that fills
 * scrollOffset, plus a touch listener. Both listeners read these fields, so inflateBar must run
 * first.
 */
package com.seldetra.httpsftpsserver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class ButtonBar {
	Context context;
	WindowManager windowManager;
	LinearLayout barView;
	HorizontalScrollView scrollView;
	int scrollOffset = 0;
	ImageView previousView = null;
	ImageView nextView = null;

	public final LinearLayout inflateBar(Context context, ViewGroup viewgroup,
			WindowManager windowmanager) {
		this.context = context;
		windowManager = windowmanager;
		// attachToRoot is false, so viewgroup only supplies layout parameters and the caller must
		// add the returned bar itself.
		barView = (LinearLayout) ((LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.buttons_bar1, viewgroup, false);
		scrollView = (HorizontalScrollView) barView
				.findViewById(R.id.horizontalScrollView_buttonbar_1);
		scrollView.setHorizontalScrollBarEnabled(false);
		previousView = (ImageView) barView
				.findViewById(R.id.horizontalScrollView_previous);
		nextView = (ImageView) barView
				.findViewById(R.id.horizontalScrollView_next);
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
				new BarLayoutListener(this));
		scrollView.setOnTouchListener(new ButtonBarTouchListener(this));
		return barView;
	}
}

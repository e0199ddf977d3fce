/*
 * Tab content factory that returns the owner's settings container for every tab, ignoring the tab
 * tag.
 */
package com.seldetra.httpsftpsserver;

import android.view.View;
import android.widget.TabHost;

final class TabContentListener implements TabHost.TabContentFactory {

	final viewServerWeb owner;

	TabContentListener(viewServerWeb owner) {
		this.owner = owner;
	}

	public final View createTabContent(String s) {
		return owner.settingsContainer;
	}
}

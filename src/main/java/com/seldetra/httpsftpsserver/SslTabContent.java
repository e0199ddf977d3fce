/*
 * Hands owner.sslContainer to any tab that asks for content; the tab tag is ignored.
 */
package com.seldetra.httpsftpsserver;

import android.view.View;
import android.widget.TabHost;

final class SslTabContent implements TabHost.TabContentFactory {

	final viewServerWeb owner;

	SslTabContent(viewServerWeb owner) {
		this.owner = owner;
	}

	public final View createTabContent(String s) {
		return owner.sslContainer;
	}
}

package com.seldetra.httpsftpsserver.ftpserver;

import android.content.Context;

public final class Globals {

	static Context context;

	public static void setContext(Context context) {
		Globals.context = context;
	}
}

package com.seldetra.httpsftpsserver.ftpserver;

import android.content.Context;

/**
 * The context FtpServer hands over before its listener starts any session.
 */
public final class Globals {

	static Context context;

	public static void setContext(Context context) {
		Globals.context = context;
	}
}

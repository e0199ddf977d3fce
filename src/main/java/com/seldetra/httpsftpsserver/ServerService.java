package com.seldetra.httpsftpsserver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class ServerService extends Service {

	public Context context = this;
	public String publicIp = "";

	public void sendError(String message, String source) {
	}

	public void finishIpFetch() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

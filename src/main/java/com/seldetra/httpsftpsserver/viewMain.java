/*
 * Builds the launcher screen in code and keeps it in step with ServerService: onCreate starts the
 * service and registers logReceiver for the servers' broadcasts, which are turned into log lines
 * by addLog. Every button gets a MainClickListener with an action number and, for server rows, a
 * server id, and onAction maps those numbers to what happens. refresh rebuilds the server rows
 * from DataAccess each time, reading running state and the public IP from ServerService.instance
 * when it exists.
 */
package com.seldetra.httpsftpsserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The launcher screen: the saved servers with Start/Stop and Edit, the servers' log, and the
 * button bar.
 */
public class viewMain extends Activity {

	/**
	 * kinds and types are parallel: index 0 is Web and "web1", 1 is FTP and "ftp1", 2 is SFTP and
	 * "ssh1".
	 */
	static final String[] kinds = {"Web", "FTP", "SFTP"};
	static final List<String> types = Arrays.asList("web1", "ftp1", "ssh1");

	PreferenceStore preferences;
	LayoutFactory viewFactory = new LayoutFactory();
	ButtonBar buttonBar = new ButtonBar();
	LogReceiver logReceiver = new LogReceiver(this);
	/**
	 * Time only, so log lines from different days look alike.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	LinearLayout rootLayout;
	LinearLayout serverLayout;
	TextView publicIpText;
	TextView logText;

	/**
	 * Newest first.
	 */
	ArrayList<String> logLines = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		preferences = new PreferenceStore(this);
		Intent service = new Intent(this, ServerService.class);
		// Opened while the service did not run yet: the start-directly servers start.
		if (ServerService.instance == null)
			service.putExtra("start", "directly");
		startService(service);
		// Listens for broadcasts whose action is the package name followed by "update".
		registerReceiver(logReceiver, new IntentFilter(getString(R.string.package_name) + "update"));

		rootLayout = viewFactory.createLayout(this);
		rootLayout.setBackgroundResource(R.drawable.bg_repeat_3_xml);
		LinearLayout contentLayout = viewFactory.createLayout(this);
		ScrollView sv = viewFactory.createScrollView(this);
		sv.addView(contentLayout);
		rootLayout.addView(sv);

		contentLayout.addView(viewFactory.createHeader(this, "Servers"));
		serverLayout = viewFactory.createLayout(this);
		contentLayout.addView(serverLayout);
		publicIpText = viewFactory.createDescription(this, "");
		contentLayout.addView(publicIpText);
		contentLayout.addView(viewFactory.createHeader(this, "Log"));
		logText = viewFactory.createDescription(this, "");
		contentLayout.addView(logText);

		rootLayout.addView(buttonBar.inflateBar(this, rootLayout, getWindowManager()));
		// The bar's scroll view holds a LinearLayout as its first child; the fixed buttons go
		// there with actions 2 to 6.
		LinearLayout bar = (LinearLayout) buttonBar.scrollView.getChildAt(0);
		addButton(bar, new Button(this), "Add server", 2, null);
		addButton(bar, new Button(this), "Settings", 3, null);
		addButton(bar, new Button(this), "Log settings", 4, null);
		addButton(bar, new Button(this), "Rate", 5, null);
		addButton(bar, new Button(this), "Exit", 6, null);

		setContentView(rootLayout);
	}

	@Override
	public void onResume() {
		super.onResume();
		DataAccess.getInstance().saveServers(this);
		refresh();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(logReceiver);
		super.onDestroy();
	}

	final void addButton(LinearLayout parent, Button button, String label, int action, String serverId) {
		button.setText(label);
		button.setOnClickListener(new MainClickListener(this, action, serverId));
		parent.addView(button);
	}

	/**
	 * Redraws the server list, the public IP line and the log.
	 */
	public final void refresh() {
		ServerService service = ServerService.instance;
		// Rows are rebuilt from scratch on every call, so Start/Stop labels follow the current
		// state.
		serverLayout.removeAllViews();
		for (ServerConfig server : DataAccess.getInstance().servers) {
			boolean running = service != null && service.isRunning(server.serverId);
			LinearLayout item = viewFactory.createLayout(this);
			item.addView(viewFactory.createHeader(this, server.serverName));
			// server.type must be one of types, since indexOf gives -1 otherwise and kinds[-1]
			// throws.
			item.addView(viewFactory.createDescription(this, kinds[types.indexOf(server.type)] + ", port " + server.port + (running ? ", running" : ", stopped")));
			LinearLayout row = viewFactory.createButtonRow(this);
			// Action 0 toggles this server and action 1 opens its editor.
			addButton(row, viewFactory.createButton(this), running ? "Stop" : "Start", 0, server.serverId);
			addButton(row, viewFactory.createButton(this), "Edit", 1, server.serverId);
			item.addView(row);
			serverLayout.addView(item);
		}
		String ip = service == null ? "" : service.publicIp;
		publicIpText.setText("Public IP: " + ip);
		// Hidden while the service is missing or has no public IP yet.
		publicIpText.setVisibility(ip.equals("") ? View.GONE : View.VISIBLE);
		logText.setText(TextUtils.join("\n", logLines));
	}

	/**
	 * A server's broadcast: kept newest first, at most maxlogitems, only errors while
	 * logerrorsonly is on.
	 */
	final void addLog(Intent intent) {
		// With logerrorsonly on, only broadcasts whose data_type starts with "error" are kept.
		if (!preferences.getBoolean("logerrorsonly", false) || intent.getStringExtra("data_type").startsWith("error")) {
			String ip = intent.getStringExtra("connection_ip");
			logLines.add(0, timeFormat.format(new Date(intent.getLongExtra("time", 0))) + " " + intent.getStringExtra("server_name")
					+ (ip.equals("") ? "" : " " + ip) + ": " + intent.getStringExtra("data_message"));
			// Removing from the end drops the oldest lines; with maxlogitems 500 the 501st line
			// goes.
			while (logLines.size() > preferences.getInt("maxlogitems", 500))
				logLines.remove(logLines.size() - 1);
		}
		// Redraws even when the entry was skipped.
		refresh();
	}

	final void onAction(int action, String serverId) {
		switch (action) {
		case 0:
			if (ServerService.instance.isRunning(serverId))
				ServerService.instance.stopServer(serverId);
			else
				ServerService.instance.startServer(serverId);
			// Redraws so the button label matches the toggled state.
			refresh();
			break;
		case 1:
			startActivity(new Intent(this, viewServerWeb.class).putExtra("_server_uniqueid", serverId));
			break;
		case 2:
			new AlertDialog.Builder(this).setTitle("Add server").setItems(kinds, new KindChoiceListener(this)).show();
			break;
		case 3:
			startActivity(new Intent(this, viewSettings.class));
			break;
		case 4:
			startActivity(new Intent(this, viewSettingsLog.class));
			break;
		case 5:
			new RateDialog().show(this);
			break;
		// Exit uses action 6, which falls here.
		default:
			// The service stops every server as it is destroyed.
			stopService(new Intent(this, ServerService.class));
			finish();
		}
	}

	/**
	 * Add server's kind list: opens the editor for a new server of that kind.
	 */
	final void addServer(int kind) {
		// An empty id and the chosen type open viewServerWeb for a new server of that kind; kind 1
		// gives "ftp1".
		startActivity(new Intent(this, viewServerWeb.class).putExtra("_server_uniqueid", "").putExtra("_server_type", types.get(kind)));
	}
}

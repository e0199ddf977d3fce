/*
 * Lets the user create or edit the settings of one web server entry and store them in the saved
 * server list. onCreate reads the server id and type from the intent extras and copies a matching
 * saved server into the initial* fields. It then builds a two-tab form in code, with widgets that
 * start from those values; the SSL tab is present only while the SSL box is checked. Listener
 * objects are handed this activity and reach back into its fields and public methods. On back, the
 * form is compared with the initial* snapshot and a save question appears if anything differs.
 * saveServer validates the form, writes the entry into the loaded settings in place of any old one
 * with the same id, persists them and leaves.
 */
package com.seldetra.httpsftpsserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.net.ServerSocket;
import java.util.Iterator;

/**
 * Holds the form widgets and the snapshot they are compared against; the widget fields are filled
 * in onCreate, so the public methods here must not run before onCreate has built the form.
 */
public class viewServerWeb extends Activity{
	
	LayoutFactory uiFactory = new LayoutFactory();
	DialogFactory dialogFactory = new DialogFactory();
	/**
	 * Last dialog opened by the file or folder chooser; null until one of them has been shown.
	 */
	AlertDialog dialog = null;
	
	LinearLayout rootLayout;
	PreferenceStore serverSettings;
	/**
	 * Empty means a new server; otherwise it is the id of the saved server being edited, which
	 * also exempts that server from the name and port clash checks in saveServer.
	 */
	String serverId = "";
	/**
	 * Type saved with the server; onCreate replaces it with the intent extra if present and, for a
	 * saved server, with that server's stored type.
	 */
	String serverType = "web1";
	
	//the tabcontent
	TabHost tabHost;
	/**
	 * Both specs are built once in onCreate and re-added by updateTabs whenever the tab set
	 * changes.
	 */
	TabHost.TabSpec settingsTab;
	TabHost.TabSpec sslTab;
	/**
	 * Each form layout holds the fields and sits in a scroll view inside the matching container.
	 */
	LinearLayout settingsLayout, sslLayout;
	LinearLayout settingsContainer, sslContainer;
	
	/**
	 * Its position indexes keystoreTypes and is what gets stored as the keystore type; null until
	 * onCreate builds it.
	 */
	Spinner keystoreTypeSpinner = null;
	
	//settings tab
	EditText serverNameBox;
	EditText bindHostBox;
	EditText portBox;
	EditText timeoutBox;
	CheckBox shtaccessBox;
	CheckBox loggingBox;
	CheckBox logErrorsBox;
	CheckBox sslBox;
	CheckBox vibrateBox;
	CheckBox startOnBootBox;
	CheckBox respawnBox;
	CheckBox startOnWifiBox;
	CheckBox startDirectlyBox;
	EditText wifiSsidBox;
	/**
	 * Snapshot of the stored values, or these defaults for a new server; the widgets are created
	 * from it and onBackPressed compares them against it to decide whether to ask about saving.
	 */
	java.lang.String initialServerName = "";
	java.lang.String initialBindHost = "";
	/**
	 * Same fallbacks that saveServer and onBackPressed use when the port or timeout box does not
	 * parse as a number.
	 */
	int initialPort = 2121;
	int initialTimeout = 10;
	boolean initialShtaccess =true;
	boolean initialLogging =true;
	boolean initialLogErrors = false;
	boolean initialSsl = false;
	boolean initialVibrate = false;
	/**
	 * Not loaded from the stored server in onCreate; onBackPressed skips the save question only
	 * while it is false.
	 */
	boolean initialFlagU = false;
	boolean initialStartOnBoot=false;
	boolean initialRespawn=false;
	boolean initialStartOnWifi=false;
	java.lang.String initialWifiSsid="";
	java.lang.String initialDocumentRoot = "/";
	boolean initialStartDirectly=false;
	
	EditText keystoreFile;
	EditText keystorePassword;
	EditText keyManagerPassword;
	EditText username;
	EditText password;
	CheckBox useOwnCertBox;
	CheckBox forceLoginBox;
	CheckBox digestAuthBox;
	EditText documentRootBox;
	boolean initialUseOwnCert = true;
	String initialKeystore = "";
	int initialKeystoreType = 0;
	String initialKeystorePassword = "";
	String initialKeyManagerPassword = "";
	Boolean initialForceLogin = false;
	String initialUsername = "";
	String initialPassword = "";
	Boolean initialDigestAuth = false;
	Button ssidButton;
	Button bssidButton;
	Button keystoreBrowseButton = null;
	
	/**
	 * The order matters: spinner position 0 is BKS and 1 is PKCS12, and that position is what is
	 * saved and later selected.
	 */
	String[] keystoreTypes = {"BKS","PKCS12"};
    
    /**
     * Rebuilds the tab bar from scratch; clearing first keeps the specs from being added twice.
     * The settings tab always comes back and the SSL tab only when SSL is checked, so both specs
     * and sslBox must exist before this is called.
     */
    public final void updateTabs() {
    	tabHost.clearAllTabs();
    	tabHost.addTab(settingsTab);
    	if (sslBox.isChecked())
    		tabHost.addTab(sslTab);
    }
	
	public final void showFileChooser() {
		// The chooser starts at the root folder; the factory's fileList is read only after
		// createFileChooser has run, and the shown dialog is kept in the dialog field.
		AlertDialog.Builder builder = dialogFactory.createFileChooser(viewServerWeb.this, "Select file", "/");
		dialogFactory.fileList.setOnItemClickListener(new FileListClickListener(this));
		builder.setOnCancelListener(new CancelListener(this));
		dialog = builder.show();
	}
	
	/**
	 * Fills the port box with a port that was free at the moment of the check; nothing holds it
	 * afterwards, so another program could take it before the server starts.
	 */
	public final void pickRandomPort()
	{
		int foundPort = 2121;
		try
		{
			// Port 0 asks the system for any free port; the bound socket then reports which one it
			// got, for example 41873, and is closed again.
			ServerSocket Sock=new ServerSocket(0);
			Sock.setReuseAddress(true);
			foundPort = Sock.getLocalPort();
			portBox.setText(foundPort + "");
			Sock.close();
		}
		catch (Exception e) {
			// If opening the socket fails, the box gets the same 2121 default used elsewhere in
			// this class.
			portBox.setText("2121");
		}
	}
	
	/**
	 * Starts browsing at the root; the Select folder and Cancel buttons go to listeners given this
	 * activity, and the shown dialog is kept in the dialog field.
	 */
	public final void showFolderChooser() {
		AlertDialog.Builder builder = dialogFactory.createFolderBrowser(viewServerWeb.this, "Select folder", "/");
		builder.setPositiveButton("Select folder", new ResetPathListener(this));
		builder.setNegativeButton("Cancel", new DismissListener(this));
		dialog = builder.show();
	}
	
	/**
	 * Runs its checks in a fixed order and stops at the first failure with an error alert:
	 * document root, keystore file, empty name, name clash, port value, port clash. The stored
	 * list is changed and written only after every check has passed.
	 */
	public final void saveServer() {
		
    	// Fresh copy of the stored settings that is edited and written back; the name and id
    	// checks below read the in-memory DataAccess list, while the port check reads this copy.
    	ServerSettingsStore store1 = Alerts.loadSettings(this);
    	
    	//check if the path exists
    	if (!StorageUtils.isValidPath(documentRootBox.getText().toString())) {
			Alerts.show(viewServerWeb.this, "Error", "You did not select a valid root, please select a valid folder.");
			return;
        }
    	
    	//check if keystore exists
    	if (sslBox.isChecked() && !useOwnCertBox.isChecked() && !StorageUtils.isValidPath(keystoreFile.getText().toString())) {
			Alerts.show(viewServerWeb.this, "Error", "The keystore file could not be found, please select a valid keystore.");
			return;
        }
	
		//first check if a name is filled in
		if(serverNameBox.getText().toString().equals("")) {
			//give a alert
			Alerts.show(viewServerWeb.this, "Error", "You need to fill in a name for the server.");
			return;
		}
		
		//server name check
		Boolean usedName = false;
		String newName =serverNameBox.getText().toString();
		for(ServerConfig server:DataAccess.getInstance().servers) {
			// Names match regardless of case, so "Site" clashes with "site"; the server being
			// edited is skipped so that it can keep its own name.
			if (server.serverName.toLowerCase().equals(newName.toLowerCase()) && !server.serverId.equals(serverId))
				usedName = true;
		}
		// Reserved names are refused in any letter case and reported with the same message as a
		// clash.
		if (newName.toLowerCase().equals("mail") || newName.toLowerCase().equals("ftp") || newName.toLowerCase().equals("system") || newName.toLowerCase().equals("dydns") || newName.toLowerCase().equals("system") || newName.toLowerCase().equals("wifi"))
			usedName = true;
		if (usedName) {
			Alerts.show(viewServerWeb.this, "Error", "The name for the server is already in use or not allowed.");
			return;
		}
		
		//check port
		int newPort = 2121;
		// Text that does not parse leaves 2121, which isValidPort then judges like any typed port.
		try { newPort = Integer.parseInt(portBox.getText().toString()); } catch(Exception e) {}
		if(!Alerts.isValidPort(newPort)) {
			Alerts.show(viewServerWeb.this, "Error", "The port you entered is not valid, try another one (this normally happens because Android doesn't allow a server on that port or another app is using the port).");
			return;
		}
		
		//check if the port is already in use by another server
		Boolean portUsed = false;
		for (ServerConfig server:store1.servers) {
			// Skips the edited server so it can be saved again on its current port.
			if (!server.serverId.equals(serverId)) {
				if (server.port == newPort)
					portUsed=true;
			}
		}
		if (portUsed){
			Alerts.show(viewServerWeb.this, "Error", "The port you entered is already in use by another server, try another one.");
			return;
		}
		
		//delete the current server from the file if it's a editing one
		if(!serverId.equals("")) {
			for (Iterator<ServerConfig> iterator = store1.servers.iterator(); iterator.hasNext(); ) {
				ServerConfig rv = iterator.next();
			    if (rv.serverId.equals(serverId))
			    	iterator.remove();
			}
		}
		
		//save
		String newKey = Alerts.randomString(20);
		if (DataAccess.getInstance().servers.size() > 0) {
			for(ServerConfig server:DataAccess.getInstance().servers) {
				if (server.serverId.equals(newKey)) {
					newKey = Alerts.randomString(20);
					break;
				}
			}
	    }
		// An edited server keeps its id.
		if (!serverId.equals(""))
			newKey = serverId;
	    
		String newServerName = serverNameBox.getText().toString();
	    String newWifiSsid = wifiSsidBox.getText().toString();
	    int newTimeout = 10;
	    // A timeout that does not parse is saved as 10 without any further check.
	    try { newTimeout = Integer.parseInt(timeoutBox.getText().toString()); } catch(Exception e) {}
	    
		// The argument order must match the ServerConfig constructor; the keystore type goes in as
		// the spinner position, and digest auth is saved even though its box is not on screen.
		store1.servers.add(new ServerConfig(newKey,
				newServerName,
				serverType,
				startOnWifiBox.isChecked(),
				newWifiSsid,
				newPort,
				documentRootBox.getText().toString(),
				loggingBox.isChecked(),
				logErrorsBox.isChecked(),
				sslBox.isChecked(),
				vibrateBox.isChecked(),
				startOnBootBox.isChecked(),
				respawnBox.isChecked(),
				bindHostBox.getText().toString(),
				newTimeout,
				shtaccessBox.isChecked(),
				forceLoginBox.isChecked(),
				username.getText().toString(),
				password.getText().toString(),
				digestAuthBox.isChecked(),
				useOwnCertBox.isChecked(),
				keystoreFile.getText().toString(),
				keystoreTypeSpinner.getSelectedItemPosition(),
				keystorePassword.getText().toString(),
				keyManagerPassword.getText().toString(),
				startDirectlyBox.isChecked()
				));
		// Writes the edited settings first, then has DataAccess save its server list.
		Alerts.saveSettings(this, store1);
		DataAccess.getInstance().saveServers(this);
		
	    // Calls the superclass directly so that this class's onBackPressed does not run its change
	    // check and ask again.
	    super.onBackPressed();
	}
	
	/**
	 * The "No" of the save question: leaves without saving.
	 */
	public final void leave() {
		// Goes straight to the superclass, so the unsaved-change check in this class's
		// onBackPressed is skipped.
		super.onBackPressed();
	}
	
	/**
	 * Chooses between leaving at once and asking whether to save, by comparing every stored field,
	 * the hidden digest box included, with its initial* value.
	 */
	@Override
	public void onBackPressed() {
		
		// Parses with the same fallbacks as saveServer, so a box that does not parse compares as
		// 2121 or 10; for example, clearing the port box of a server on port 2121 counts as
		// unchanged.
		int newPort = 2121;
		try { newPort = Integer.parseInt(portBox.getText().toString()); } catch(Exception e) {}
		int newTimeout = 10;
	    try { newTimeout = Integer.parseInt(timeoutBox.getText().toString()); } catch(Exception e) {}
	    
		//check if some fields are changed
		if (serverNameBox.getText().toString().equals(initialServerName) &&
				bindHostBox.getText().toString().equals(initialBindHost) &&
				wifiSsidBox.getText().toString().equals(initialWifiSsid) &&
				keyManagerPassword.getText().toString().equals(initialKeyManagerPassword) &&
				keystorePassword.getText().toString().equals(initialKeystorePassword) &&
				keystoreFile.getText().toString().equals(initialKeystore) &&
				documentRootBox.getText().toString().equals(initialDocumentRoot) &&
				username.getText().toString().equals(initialUsername) &&
				password.getText().toString().equals(initialPassword) &&				
				initialKeystoreType == keystoreTypeSpinner.getSelectedItemPosition() &&
				initialPort == newPort &&
				initialTimeout == newTimeout &&
				initialLogging == loggingBox.isChecked() &&
				initialLogErrors == logErrorsBox.isChecked() &&
				initialSsl == sslBox.isChecked() &&
				initialVibrate == vibrateBox.isChecked() &&
				initialStartOnBoot == startOnBootBox.isChecked() &&
				initialRespawn == respawnBox.isChecked() &&
				initialForceLogin == forceLoginBox.isChecked() &&
				initialDigestAuth == digestAuthBox.isChecked() &&
				initialUseOwnCert == useOwnCertBox.isChecked() &&
				initialShtaccess == shtaccessBox.isChecked() &&
				initialStartOnWifi == startOnWifiBox.isChecked() && 
				initialFlagU == false && 
				initialStartDirectly == startDirectlyBox.isChecked()){
			
			//return to server list
		
			super.onBackPressed();

		} else {
			// Yes and No go to listeners given this activity; cancelling only closes the question
			// and leaves the user on the form.
			new AlertDialog.Builder(this)
			.setTitle("Choice")
			.setMessage("Do you want to save the settings?")
			.setPositiveButton("Yes", new ServerActionListener(this))
			.setNegativeButton("No", new RetryListener(this))
			.setCancelable(true)
			.create()
			.show();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Window features must be requested before setContentView, which comes at the end of this
	    // method.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    serverSettings = new PreferenceStore(this);
	    
	    //get the params
	    Bundle extras = getIntent().getExtras(); 
	    // An empty id opens a form for a new server, built from the default snapshot values.
	    serverId = extras.getString("_server_uniqueid");
	    // A new server's kind comes from Add server; a saved one keeps its type below.
	    serverType = extras.getString("_server_type", serverType);
	    
	    //get the settings if possible
	    if (!serverId.equals("")) {
	    	//load the server
	    	for(ServerConfig server:DataAccess.getInstance().servers) {
	    		// Copies each stored value into the snapshot; the widgets below are created from
	    		// these values, so the form and the snapshot start out equal.
	    		if (server.serverId.equals(serverId)) {
	    			//we found the server
					initialServerName = server.serverName;
					// The stored type of a saved server wins over any type passed in the extras.
					serverType = server.type;
					
					initialPort = server.port;
					initialLogging = server.logging;
					initialLogErrors = server.logErrors;
					initialSsl = server.ssl;
					initialVibrate = server.vibrate;
					initialStartOnBoot = server.startOnBoot;
					initialRespawn = server.respawn;
					initialStartOnWifi = server.startOnWifi;
					initialWifiSsid = server.wifiSsid;
					
					initialBindHost = server.bindHost;
					initialTimeout = server.timeout;
					initialShtaccess = server.shtaccess;
					
					initialDocumentRoot = server.documentRoot;
					initialStartDirectly =server.startDirectly;
					
					initialUseOwnCert = server.useOwnCert;
					initialKeystore = server.keystore;
					initialKeystoreType = server.keystoreType;
					initialKeystorePassword = server.keystorePassword;
					initialKeyManagerPassword = server.keyManagerPassword;
					
					initialForceLogin = server.forceLogin;
					initialUsername = server.username;
					initialPassword = server.password;
					initialDigestAuth = server.digestAuth;
	    		}
	    	}
	    }
	    
	    //create the root panel
	    rootLayout = uiFactory.createLayout(this);
			
        // set the layout background
		rootLayout.setBackgroundResource(R.drawable.bg_repeat_3_xml); 
        
        
        //create the tabhost
        tabHost = new TabHost(this, null);
		//add the LinearLayout the TabHost
		LinearLayout linearLayout1 = new LinearLayout(this);
		linearLayout1.setOrientation(LinearLayout.VERTICAL);	// Orientation of this layout is vertical, that means it will have two children in vertical orientation
		tabHost.addView(linearLayout1);
		
		//Create the TabWidget (with id tabs)
		TabWidget tabWidget= new TabWidget(this);	//Creating the TabWidget to display tabs
		tabWidget.setId(android.R.id.tabs);				//Setting id for TabWidget
		linearLayout1.addView(tabWidget);
		
		//Create the FrameLayout (with id tabcontent)
		FrameLayout frameLayout = new FrameLayout(this);//Creating a FrameLayout to display contents of tabs
		frameLayout.setId(android.R.id.tabcontent);			//Setting id for FrameLayout
		frameLayout.setPadding(5, 5, 5, 5);
		linearLayout1.addView(frameLayout);
		
		// setup() looks up the children with the ids android.R.id.tabs and
		// android.R.id.tabcontent, so both must already be inside the TabHost when it is called.
		tabHost.setup();
        
        // settings tab
        
        this.settingsLayout = uiFactory.createLayout(this);
        
        this.settingsContainer = uiFactory.createLayout(this);
        ScrollView scrollView1 = uiFactory.createScrollView(this);
        scrollView1.addView(this.settingsLayout);
        this.settingsContainer.addView(scrollView1);

        LinearLayout adContainer = null;
        AdView adView = null;
        // This ad goes inside the scrolling settings layout, above the first header, so it scrolls
        // with the form.
        if (DataAccess.getInstance().adsEnabled) {
        	adContainer = new LinearLayout(this);
        	adContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        	adContainer.setOrientation(LinearLayout.VERTICAL);
        	
        	LinearLayout adContainer1 = new LinearLayout(this);
        	LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	params1.gravity = Gravity.CENTER_HORIZONTAL;
        	adContainer1.setLayoutParams(params1);
        	
            adView = new AdView(this, AdSize.BANNER, DataAccess.getInstance().adUnitId);
            adContainer1.addView(adView);
            
        	adContainer.addView(adContainer1);
        	this.settingsLayout.addView(adContainer);
		}

        this.settingsLayout.addView(uiFactory.createHeader(this, "Server name"));
        serverNameBox = uiFactory.createEditText(this, this.initialServerName);
		this.settingsLayout.addView(serverNameBox);
		this.settingsLayout.addView(uiFactory.createHeader(this, "Document root"));
		documentRootBox = uiFactory.createEditText(this, this.initialDocumentRoot);
	    this.settingsLayout.addView(documentRootBox);
	    
	    // Button row with filler views after the button, which pad out the rest of the row.
	    LinearLayout linearLayout1b = uiFactory.createButtonRow(this);
	    Button button6 = uiFactory.createButton(this);
	    button6.setText("Browse");
	    button6.setOnClickListener(new OwnerActionListener(this));
	    linearLayout1b.addView(button6);
	    linearLayout1b.addView(uiFactory.createFiller(this));
	    linearLayout1b.addView(uiFactory.createFiller(this));
	    this.settingsLayout.addView(linearLayout1b);
	    
	    this.settingsLayout.addView(uiFactory.createHeader(this, "Create simple htaccess"));
	    this.settingsLayout.addView(uiFactory.createDescription(this, "Use our .shtaccess manager to create/edit a simple htaccess (.shtaccess) file to set directory settings or load the settings from an existing .shtaccess."));
	    LinearLayout linearLayout1c = uiFactory.createButtonRow(this);
	    Button button7 = uiFactory.createButton(this);
	    button7.setText("Create/Edit");
	    button7.setOnClickListener(new HtaccessOpenListener(this));
	    linearLayout1c.addView(button7);
	    linearLayout1c.addView(uiFactory.createFiller(this));
	    this.settingsLayout.addView(linearLayout1c);
		
	    this.settingsLayout.addView(uiFactory.createHeader(this, "Bind to host name"));
	    this.settingsLayout.addView(uiFactory.createDescription(this, "Leave empty to bind to the default (to the IP)"));
		bindHostBox = uiFactory.createEditText(this, this.initialBindHost);
		this.settingsLayout.addView(bindHostBox);
		this.settingsLayout.addView(uiFactory.createHeader(this, "Run on port"));
		// The numeric input type only limits the keyboard; saveServer still parses the text and
		// falls back to 2121.
		portBox = uiFactory.createNumberEdit(this, this.initialPort, InputType.TYPE_CLASS_NUMBER);
	    this.settingsLayout.addView(portBox);
	    
	    LinearLayout linearLayout1d = uiFactory.createButtonRow(this);
	    Button button5 = uiFactory.createButton(this);
	    button5.setText("Get random port");
	    button5.setOnClickListener(new OwnerClickListener(this));
	    linearLayout1d.addView(button5);
	    linearLayout1d.addView(uiFactory.createFiller(this));
	    this.settingsLayout.addView(linearLayout1d);
	    
		// The force-login listener receives this activity; the starting enabled state of the login
		// fields is set near the end of onCreate.
		forceLoginBox = uiFactory.createCheckBox(this, "Force login (will override the directory set logins)", this.initialForceLogin);
		forceLoginBox.setOnCheckedChangeListener(new ForceLoginToggleListener(this));  
	    this.settingsLayout.addView(forceLoginBox);
	    this.settingsLayout.addView(uiFactory.createDescription(this, "You can set multiple logins by seperating the usernames and passwords with \",\" (with no extra spaces before or after the ,). If the amount of usernames and passwords seperated by a \",\" do not match they will be treated as one username and password."));
	    this.settingsLayout.addView(uiFactory.createHeader(this, "Username"));
		username = uiFactory.createEditText(this, this.initialUsername);
	    this.settingsLayout.addView(username);
	    this.settingsLayout.addView(uiFactory.createHeader(this, "Password"));
	    this.settingsLayout.addView(uiFactory.createDescription(this, "The password is not hidden so you can add multiple passwords for multiple users."));
		password = uiFactory.createEditText(this, this.initialPassword);
	    this.settingsLayout.addView(password);
	    // created for the settings, but not shown in the layout
		digestAuthBox = uiFactory.createCheckBox(this, "Enable HTTP Digest Authentication", this.initialDigestAuth);  
	    this.settingsLayout.addView(uiFactory.createHeader(this, "Connection timeout (seconds)"));
		timeoutBox = uiFactory.createNumberEdit(this, this.initialTimeout, InputType.TYPE_CLASS_NUMBER);
	    this.settingsLayout.addView(timeoutBox);
	    
		shtaccessBox = uiFactory.createCheckBox(this, "Enable .shtaccess parsing for directories", this.initialShtaccess);  
	    this.settingsLayout.addView(shtaccessBox);
	    shtaccessBox.setOnCheckedChangeListener(new HtaccessInfoListener(this));
		
		sslBox = uiFactory.createCheckBox(this, "Enable SSL", this.initialSsl);  
	    this.settingsLayout.addView(sslBox);
		sslBox.setOnCheckedChangeListener(new SslToggleListener(this));
	    
	    vibrateBox = uiFactory.createCheckBox(this, "Vibrate on new connection", this.initialVibrate);  
	    this.settingsLayout.addView(vibrateBox);
		
	    loggingBox = uiFactory.createCheckBox(this, "Enable logging", this.initialLogging);
		loggingBox.setOnCheckedChangeListener(new SecondaryToggleListener(this));
		this.settingsLayout.addView(loggingBox);
		
		logErrorsBox = uiFactory.createCheckBox(this, "Only log errors", this.initialLogErrors);
		this.settingsLayout.addView(logErrorsBox);
		// Only-log-errors starts disabled when logging was stored off, so the form opens matching
		// the loaded state.
		if (initialLogging==false)
			logErrorsBox.setEnabled(false);
		
		startOnBootBox = uiFactory.createCheckBox(this, "Start on boot", this.initialStartOnBoot);
		startOnBootBox.setOnCheckedChangeListener(new BootStartInfoListener(this));
		this.settingsLayout.addView(startOnBootBox);
		
		startDirectlyBox = uiFactory.createCheckBox(this, "Start directly when app starts clean", this.initialStartDirectly);
		startDirectlyBox.setOnCheckedChangeListener(new StartOpenInfoListener(this));
		this.settingsLayout.addView(startDirectlyBox);
		
		respawnBox = uiFactory.createCheckBox(this, "Respawn (auto restart when server crashed)", this.initialRespawn);
		this.settingsLayout.addView(respawnBox);
		
		startOnWifiBox = uiFactory.createCheckBox(this, "Start server when connected to selected wifi network and stop when disconnected", this.initialStartOnWifi);
		startOnWifiBox.setOnCheckedChangeListener(new ThreeFieldToggleListener(this));
		this.settingsLayout.addView(startOnWifiBox);
		wifiSsidBox = uiFactory.createEditText(this, this.initialWifiSsid);
		this.settingsLayout.addView(wifiSsidBox);
		LinearLayout linearLayout5 = uiFactory.createButtonRow(this);
	    ssidButton = uiFactory.createButton(this);
	    ssidButton.setText("Get current SSID");
	    ssidButton.setOnClickListener(new SsidListener(this));
	    linearLayout5.addView(ssidButton);
	    bssidButton = uiFactory.createButton(this);
	    bssidButton.setText("Get current BSSID");
	    bssidButton.setOnClickListener(new BssidListener(this));
	    linearLayout5.addView(bssidButton);
	    this.settingsLayout.addView(linearLayout5);
	    
	    // The wifi name box and both lookup buttons start disabled unless start-on-wifi was stored
	    // on.
	    if (initialStartOnWifi==false) {
			wifiSsidBox.setEnabled(false);
			ssidButton.setEnabled(false);
			bssidButton.setEnabled(false);
		}
		
		// ssl tab
		
		this.sslLayout = uiFactory.createLayout(this);
        
        this.sslContainer = uiFactory.createLayout(this);
        ScrollView scrollView2 = uiFactory.createScrollView(this);
        scrollView2.addView(this.sslLayout);
        this.sslContainer.addView(scrollView2);

        
        LinearLayout adContainer2 = null;
        AdView adView2 = null;
        // Unlike on the settings tab, this ad is added to the container after the scroll view, so
        // it stays outside the scrolling SSL form.
        if (DataAccess.getInstance().adsEnabled) {
        	adContainer2 = new LinearLayout(this);
        	adContainer2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        	adContainer2.setOrientation(LinearLayout.VERTICAL);
        	
        	LinearLayout adContainer12 = new LinearLayout(this);
        	LinearLayout.LayoutParams params12 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	params12.gravity = Gravity.CENTER_HORIZONTAL;
        	adContainer12.setLayoutParams(params12);
        	
            adView2 = new AdView(this, AdSize.BANNER, DataAccess.getInstance().adUnitId);
            adContainer12.addView(adView2);
            
            adContainer2.addView(adContainer12);
			this.sslContainer.addView(adContainer2);
		}
		
		useOwnCertBox = uiFactory.createCheckBox(this, "Use our SSL certificate", this.initialUseOwnCert);
		useOwnCertBox.setOnCheckedChangeListener(new InverseToggleListener(this));  
		sslLayout.addView(useOwnCertBox);

		
		this.sslLayout.addView(uiFactory.createHeader(this, "Keystore file"));
		keystoreFile = uiFactory.createEditText(this, this.initialKeystore);
	    this.sslLayout.addView(keystoreFile);
	    
	    LinearLayout linearLayout12b = uiFactory.createButtonRow(this);
	    keystoreBrowseButton = uiFactory.createButton(this);
	    keystoreBrowseButton.setText("Browse");
	    keystoreBrowseButton.setOnClickListener(new OwnerAltActionListener(this));
	    linearLayout12b.addView(keystoreBrowseButton);
	    linearLayout12b.addView(uiFactory.createFiller(this));
	    this.sslLayout.addView(linearLayout12b);
	    
	    this.sslLayout.addView(uiFactory.createHeader(this, "Keystore type"));
	    this.keystoreTypeSpinner = uiFactory.createSpinner(this, this.keystoreTypes);
	    this.sslLayout.addView(keystoreTypeSpinner);
	    // Selects the stored type by position; for example, a stored 1 shows PKCS12.
	    keystoreTypeSpinner.setSelection(initialKeystoreType);
	    
	    this.sslLayout.addView(uiFactory.createHeader(this, "Keystore password"));
	    keystorePassword = uiFactory.createEditText(this, this.initialKeystorePassword);
	    // Both keystore passwords are masked, while the account password on the settings tab stays
	    // visible.
	    keystorePassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    this.sslLayout.addView(keystorePassword);
	    
	    this.sslLayout.addView(uiFactory.createHeader(this, "Keymanager password"));
	    keyManagerPassword = uiFactory.createEditText(this, this.initialKeyManagerPassword);
	    keyManagerPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    this.sslLayout.addView(keyManagerPassword);
		
		// The tags and indicators are set here; each tab's content comes from an object given this
		// activity.
		settingsTab = tabHost.newTabSpec("Tsettings");
		settingsTab.setIndicator("Settings");
		settingsTab.setContent(new TabContentListener(this));
		
		sslTab = tabHost.newTabSpec("Tssl");
		sslTab.setIndicator("SSL");
		sslTab.setContent(new SslTabContent(this));
		
		// The SSL tab appears at start only if SSL was stored on.
		updateTabs();
		
		this.rootLayout.addView(tabHost);
	    
	    setContentView(this.rootLayout);
	    
	    // a new server gets a random free port
	    if (serverId.equals("")) {
	    	// Only a new server runs this task; onCreate is already on the UI thread, so
	    	// runOnUiThread runs it at once instead of queueing it.
	    	this.runOnUiThread(new RunOnUiThreadTask(viewServerWeb.this));
	    }

	    // Applies the loaded force-login state to the three login widgets, digest included even
	    // though that box is not shown.
	    if (this.initialForceLogin==false){
	    	username.setEnabled(false);
	    	password.setEnabled(false);
	    	digestAuthBox.setEnabled(false);
	    }
	    // With the built-in certificate stored on, every keystore input starts disabled.
	    if (this.initialUseOwnCert){
	    	keystoreFile.setEnabled(false);
	    	keystoreBrowseButton.setEnabled(false);
	    	keystoreTypeSpinner.setEnabled(false);
	    	keystorePassword.setEnabled(false);
	    	keyManagerPassword.setEnabled(false);
	    }
	    
	    //ad things
	    if (DataAccess.getInstance().adsEnabled) {
			AdRequest request1 = new AdRequest();
			// Test-device entries are added only when test ads are switched on.
			if (DataAccess.getInstance().testAds) {
				request1.addTestDevice(AdRequest.TEST_EMULATOR);
				request1.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER");
			}
			adView.loadAd(request1);
			
			AdRequest request2 = new AdRequest();
			if (DataAccess.getInstance().testAds) {
				request2.addTestDevice(AdRequest.TEST_EMULATOR);
				request2.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER");
			}
			adView2.loadAd(request2);
		}
	    
	}
}

/*
 * Shows the app-wide options, loaded from PreferenceStore with defaults, as a number field and
 * check boxes, and writes them back only through saveSettings, after it validates sdcard
 * availability and the log limit. Back compares the values on screen with the stored ones. With no
 * difference it closes at once; otherwise it asks whether to save, with extra notes about what
 * changed. When the save-to-sdcard choice flips, saveSettings also rewrites the server settings at
 * the other location.
 */
package com.seldetra.httpsftpsserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class viewSettings extends Activity {
    
	PreferenceStore preferences;
	LayoutFactory viewFactory = new LayoutFactory();
	DialogFactory dialogFactory = new DialogFactory();

	LinearLayout contentLayout;
	LinearLayout rootLayout;
	
	EditText maxLogItemsEdit;
	CheckBox keepAliveCheck;
	CheckBox keepAliveFullCheck;
	CheckBox wifiLockCheck;
	
	/**
	 * Set from the current mount state of the file system, not from preferences.
	 */
	CheckBox mountSystemCheck;
	CheckBox mountDataCheck;
	
	CheckBox startOnBootCheck;
	CheckBox saveToSdCheck;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //noTitle
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        preferences = new PreferenceStore(this);
        // These defaults match the ones onBackPressed uses, so an unset key compares equal to an
        // untouched widget.
        int tmp_maxlogitems = preferences.getInt("maxlogitems", 500);
        boolean tmp_keepdevicealive = preferences.getBoolean("keepdevicealive", true);
		boolean tmp_keepdevicealivefull = preferences.getBoolean("keepdevicealivefull", false);
		boolean tmp_wifilock = preferences.getBoolean("keepwifilock", true);
		boolean tmp_startonboot = preferences.getBoolean("startonboot", false);
        boolean tmp_savesettingstosd = preferences.getBoolean("savesettingstosd", false);
		
        contentLayout = viewFactory.createLayout(this);
        rootLayout = viewFactory.createLayout(this);
        rootLayout.setBackgroundResource(R.drawable.bg_repeat_3_xml);
        
		ScrollView sv = viewFactory.createScrollView(this);		
        sv.addView(contentLayout);
        rootLayout.addView(sv);
        
        //max line to hold
        contentLayout.addView(viewFactory.createHeader(this, "Maximum amount of log items to keep"));
        maxLogItemsEdit = viewFactory.createNumberEdit(this, tmp_maxlogitems, InputType.TYPE_CLASS_NUMBER);
        contentLayout.addView(maxLogItemsEdit);

        wifiLockCheck = viewFactory.createCheckBox(this, "Keep a WIFI lock", tmp_wifilock);
        contentLayout.addView(wifiLockCheck);
        keepAliveCheck = viewFactory.createCheckBox(this, "Keep the device alive", tmp_keepdevicealive);
        // Only keepAliveCheck gets a change listener; the starting enabled state of
        // keepAliveFullCheck is set from the stored value just below.
        keepAliveCheck.setOnCheckedChangeListener(new SettingsToggleListener(this));
        contentLayout.addView(keepAliveCheck);
        keepAliveFullCheck = viewFactory.createCheckBox(this, "Keep the device fully alive (screen on, battery intensive)", tmp_keepdevicealivefull);
        contentLayout.addView(keepAliveFullCheck);

        // Full keep-alive starts disabled when plain keep-alive is off, though its stored checked
        // state is still shown.
        if(!tmp_keepdevicealive) {
        	keepAliveFullCheck.setEnabled(false);	
        }
				
        startOnBootCheck = viewFactory.createCheckBox(this, "Start the app on boot", tmp_startonboot);
        contentLayout.addView(startOnBootCheck);

        saveToSdCheck = viewFactory.createCheckBox(this, "Save all server settings to the sdcard (and prevent removal during upgrades)", tmp_savesettingstosd);
        saveToSdCheck.setOnCheckedChangeListener(new SdcardToggleListener(this));
        contentLayout.addView(saveToSdCheck);
        
        mountSystemCheck = viewFactory.createCheckBox(this, "Mount system folder read/write (only on rooted devices)", false);

        mountDataCheck = viewFactory.createCheckBox(this, "Mount data folder read/write (only on rooted devices)", false);
        
        setContentView(rootLayout);
      
        if(Alerts.isMountedReadWrite("/system/")) {
        	mountSystemCheck.setChecked(true);
        } else {
        	mountSystemCheck.setChecked(false);
        }
        
        if(Alerts.isMountedReadWrite("/data/")) {
        	mountDataCheck.setChecked(true);
        } else {
        	mountDataCheck.setChecked(false);
        }
        
    }
    
    public final void saveSettings() {    	
    	boolean server_save_external = preferences.getBoolean("savesettingstosd", false);
        // A card is required if either the stored choice or the new one is the sdcard; on failure
        // nothing is saved and the screen stays open.
        if((server_save_external || saveToSdCheck.isChecked()) && !StorageUtils.isSdcardAvailable()) {
    		Alerts.show(viewSettings.this,
    				"Error",
    				"We couldn't find an available sdcard, please try again later.");
    	}  else {
        	int maxLogItems = 500;
        	try {
        		// Unparsable text keeps 500, which passes the range check, so "abc" is saved as
        		// 500; "50" or "2000000" is rejected with an alert and nothing is saved.
        		maxLogItems = Integer.parseInt(maxLogItemsEdit.getText().toString());
        	} catch(Exception e) { }
            if(maxLogItems<100 || maxLogItems>1000000) {
        		Alerts.show(viewSettings.this,
        				"Error",
        				"Please enter a value between 100-1000000 for the maximum amount of log items.");
            } else {
            	
            	preferences.putInt("maxlogitems", maxLogItems);
            	preferences.putBoolean("keepdevicealive", keepAliveCheck.isChecked());
            	preferences.putBoolean("keepdevicealivefull", keepAliveFullCheck.isChecked()); 
            	preferences.putBoolean("keepwifilock", wifiLockCheck.isChecked()); 
            	preferences.putBoolean("startonboot", startOnBootCheck.isChecked()); 
            	
            	// The other four values are already written at this point; the location move runs
            	// only when the sdcard choice changed.
            	if (server_save_external!=saveToSdCheck.isChecked()) {
            		//load the current server settings, switch the save location,
            		//then write them to the new location
            		
                	ServerSettingsStore content = Alerts.loadSettings(viewSettings.this);
                	
                	// The load above runs while the stored flag still holds the old choice, and
                	// the save below runs after it holds the new one.
                	preferences.putBoolean("savesettingstosd", saveToSdCheck.isChecked()); 
                	
                	Alerts.saveSettings(viewSettings.this, content);
                	DataAccess.getInstance().saveServers(viewSettings.this); //save to disk
            	}
            	
            	// Closes through the superclass, so the override's unsaved-changes question isn't
            	// shown again.
            	super.onBackPressed();
            }
        }
    }
    
	/**
	 * The "No" of the save question: leaves without saving.
	 */
	public final void leave() {
		// Uses the superclass handler to bypass the question in this class's override.
		super.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
    	// Reads the stored values with the same defaults that onCreate used.
    	int tmp_maxlogitems_before = preferences.getInt("maxlogitems", 500);
    	boolean tmp_keepdevicealive_before = preferences.getBoolean("keepdevicealive", true);
		boolean tmp_keepdevicealivefull_before = preferences.getBoolean("keepdevicealivefull", false);
		boolean tmp_wifilock_before = preferences.getBoolean("keepwifilock", true);
		boolean tmp_startonboot_before = preferences.getBoolean("startonboot", false);
		boolean tmp_savetosd_before = preferences.getBoolean("savesettingstosd", false);
		
		// An unparsable entry keeps 465; with 500 stored and an empty field, 500 != 465, so the
		// question is shown.
		int tmp_maxlogitems_after = 465;
     	try {
     		tmp_maxlogitems_after = Integer.parseInt(maxLogItemsEdit.getText().toString());
     	} catch(Exception e) { }
     	
        if(tmp_maxlogitems_before==tmp_maxlogitems_after && tmp_keepdevicealive_before == keepAliveCheck.isChecked() && tmp_keepdevicealivefull_before == keepAliveFullCheck.isChecked() && tmp_wifilock_before == wifiLockCheck.isChecked() && tmp_startonboot_before == startOnBootCheck.isChecked() && tmp_savetosd_before == saveToSdCheck.isChecked()) {
        	//just quit
        	super.onBackPressed();
        } else {
        	String addThis = "";

        	// The notes are appended to the question text; both can apply at once.
        	if (tmp_savetosd_before != saveToSdCheck.isChecked()) {
        		//message informing the settings/logs have been copied
        		addThis += " Since you changed the servers save location they will be all moved to the new location.";
        	}
        	
        	if (tmp_keepdevicealive_before != keepAliveCheck.isChecked() || tmp_keepdevicealivefull_before != keepAliveFullCheck.isChecked() || tmp_wifilock_before != wifiLockCheck.isChecked()) {
        		addThis += " For the settings you changed you will need to fully quit the application and start it again. The wifi lock and device alive option will keep on running as long as the app is running.";
        	}
        	
        	
            // Yes and No go to separate listener classes; cancelling the dialog with back leaves
            // the screen open and saves nothing.
            AlertDialog willquit = new AlertDialog.Builder(viewSettings.this)
                    .setTitle("Choice")
                    .setMessage("Do you want to save the settings?"+addThis)
                    .setPositiveButton("Yes", new SettingsActionListener(this))
                    .setNegativeButton("No", new SettingsReloadListener(this))                
                    .setCancelable(true)
                    .create();
            willquit.show();
        }
	}
    
}

/*
 * Builds a scrolling form of per-folder web server settings and writes the chosen values as a Java
 * properties file named .shtaccess into the folder typed in or browsed to. onCreate creates every
 * widget and keeps each in a field, so saveShtaccess can read them back later. Every button,
 * spinner and dialog listener is given this activity. Each three-way spinner saves position 0 as
 * no key, 1 as "true" and 2 as "false". Pressing back asks whether to save first, and leave() is
 * the exit that skips that question.
 */
package com.seldetra.httpsftpsserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

public class viewServerWebHtaccess extends Activity {
    
	PreferenceStore preferences;
	LayoutFactory viewFactory = new LayoutFactory();
	DialogFactory dialogFactory = new DialogFactory();

	LinearLayout contentLayout;
	LinearLayout rootLayout;
	
	/**
	 * Target folder path; it is read only when saving, where the file name is appended to it
	 * directly.
	 */
	EditText folderEdit;
	
	/**
	 * Login spinner; position 1 writes the username, password and digest keys, while position 2
	 * writes only _auth_enabled=false.
	 */
	Spinner authSpinner;
	EditText usernameEdit;
	EditText passwordEdit;
	CheckBox digestCheck;
	Spinner directoryListingSpinner;
	Spinner gzipSpinner;
	Spinner ssiSpinner;
	
	Spinner directoryDownloadSpinner;
	Spinner directoryUploadSpinner;
	Spinner fileDeleteSpinner;
	
	Spinner mimeTypeSpinner;	
	Spinner encryptionSpinner;
	Spinner encryptionTypeSpinner;
	EditText iterationsEdit;
	EditText saltEdit;
	EditText encryptionPasswordEdit;
	
	EditText defaultIndexEdit;
	EditText allowedIpEdit;
	EditText blockedIpEdit;
	
	//vars
	String shtaccessFileName = ".shtaccess";
	/**
	 * Holds the folder browser that is currently shown; each call to showLoadShtaccessDialog or
	 * showSelectFolderDialog replaces it, and it is null until the first call.
	 */
	AlertDialog dialog = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //noTitle
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        preferences = new PreferenceStore(this);

        // contentLayout holds every form row and sits inside the ScrollView, which sits inside
        // rootLayout, the view given to setContentView, so the long form scrolls while the
        // background stays on rootLayout.
        contentLayout = viewFactory.createLayout(this);
        rootLayout = viewFactory.createLayout(this);
        rootLayout.setBackgroundResource(R.drawable.bg_repeat_3_xml);
        
		ScrollView sv = viewFactory.createScrollView(this);		
        sv.addView(contentLayout);
        rootLayout.addView(sv);
        
        
        
        //create ads
		AdView adView = null;
		// adView stays null unless ads are enabled; the second ads block after setContentView
		// checks the same flag before calling loadAd on it.
		if (DataAccess.getInstance().adsEnabled) {
			LinearLayout l1 = new LinearLayout(this);
			LinearLayout.LayoutParams l1p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			l1.setLayoutParams(l1p);
			l1.setOrientation(LinearLayout.VERTICAL);
			//
			LinearLayout l2 = new LinearLayout(this);
			LinearLayout.LayoutParams l2p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			l2p.gravity=Gravity.CENTER_HORIZONTAL;
			l2.setLayoutParams(l2p);
			adView = new AdView(this, AdSize.BANNER, DataAccess.getInstance().adUnitId);
			l2.addView(adView);
			//			
			l1.addView(l2);
			// Added before any form row, so the banner is the first item in the scrolled content.
			contentLayout.addView(l1);
		}
        

        
        
        
		//the contentLayout/sv contains folder+shtaccess settings
        
        
//set directory		
		contentLayout.addView(viewFactory.createHeader(this, "Apply settings to"));
		// If left at "/", saving targets "/.shtaccess", provided the validity and write checks in
		// saveShtaccess pass.
		folderEdit = viewFactory.createEditText(this, "/");
		contentLayout.addView(folderEdit);
		//
		
		LinearLayout foldera = viewFactory.createButtonRow(this);
		
        Button nextB = viewFactory.createButton(this);
        nextB.setText("Browse");
        nextB.setOnClickListener(new HtaccessNextListener(this));

        Button prevB = viewFactory.createButton(this);
        prevB.setText("Load shtaccess");
        prevB.setOnClickListener(new HtaccessPrevListener(this));

        foldera.addView(nextB);
        foldera.addView(prevB);
		contentLayout.addView(foldera);
		
//auth		
		contentLayout.addView(viewFactory.createHeader(this, "Add required login"));

	    // authOptions is declared further down, but field initializers run when the activity
	    // object is constructed, before onCreate, so the array is already filled here.
	    authSpinner = viewFactory.createSpinner(this, authOptions);
        contentLayout.addView(authSpinner);
        authSpinner.setOnItemSelectedListener(new HtaccessSpinnerListener(this));
        //
        contentLayout.addView(viewFactory.createDescription(this, "You can set multiple logins by seperating the usernames and passwords with \",\" (with no extra spaces before or after the ,). If the amount of usernames and passwords seperated by a \",\" do not match they will be treated as one username and password."));
        contentLayout.addView(viewFactory.createHeader(this, "Username"));
        usernameEdit = viewFactory.createEditText(this, "");
        // Username and password start disabled, as does digestCheck; the only listener added for
        // the login section is the one on authSpinner.
        contentLayout.addView(usernameEdit); usernameEdit.setEnabled(false);
        //
        contentLayout.addView(viewFactory.createHeader(this, "Password"));
        contentLayout.addView(viewFactory.createDescription(this, "The password is not hidden so you can add multiple passwords for multiple users."));
        passwordEdit = viewFactory.createEditText(this, "");
        contentLayout.addView(passwordEdit); passwordEdit.setEnabled(false);
        //
        digestCheck = viewFactory.createCheckBox(this, "Enable HTTP Digest Authentication", false);
        digestCheck.setEnabled(false);

        
//misc things	
		contentLayout.addView(viewFactory.createHeader(this, "Disable directory listing"));
        // Every yes/no spinner reuses the three login labels, so position 0 means "no change" for
        // each of them in saveShtaccess.
        directoryListingSpinner = viewFactory.createSpinner(this, authOptions);
        contentLayout.addView(directoryListingSpinner);

        contentLayout.addView(viewFactory.createHeader(this, "Enable Server Side Includes (SSI)"));
        contentLayout.addView(viewFactory.createDescription(this, "Server Side Includes (SSI) will only work for text files (like html)."));
        ssiSpinner = viewFactory.createSpinner(this, authOptions);
        contentLayout.addView(ssiSpinner);
        
        contentLayout.addView(viewFactory.createHeader(this, "Enable directory downloading as TAR, ZIP, TGZ"));
        directoryDownloadSpinner = viewFactory.createSpinner(this, authOptions);
        contentLayout.addView(directoryDownloadSpinner);
        
        contentLayout.addView(viewFactory.createHeader(this, "Enable uploading through POST to the directory"));
        directoryUploadSpinner = viewFactory.createSpinner(this, authOptions);
        contentLayout.addView(directoryUploadSpinner);

        contentLayout.addView(viewFactory.createHeader(this, "Enable file delete"));
        fileDeleteSpinner = viewFactory.createSpinner(this, authOptions);
        contentLayout.addView(fileDeleteSpinner);
        
        contentLayout.addView(viewFactory.createHeader(this, "Enable files gzip compression"));
        contentLayout.addView(viewFactory.createDescription(this, "Might not work on all files, depending on your browser."));
        gzipSpinner = viewFactory.createSpinner(this, authOptions);
        contentLayout.addView(gzipSpinner);

        contentLayout.addView(viewFactory.createHeader(this, "Disable mime types and force all files to be downloaded"));
        mimeTypeSpinner = viewFactory.createSpinner(this, authOptions);
        contentLayout.addView(mimeTypeSpinner);
        
        contentLayout.addView(viewFactory.createHeader(this, "Enable file encryption"));
        contentLayout.addView(viewFactory.createDescription(this, "The files will be download with the same filename however they are encrypted so you wont be able to open them without decrypting them first."));
        encryptionSpinner = viewFactory.createSpinner(this, authOptions);
        contentLayout.addView(encryptionSpinner);
        // The encryption type, iterations, salt and password fields below belong to this spinner;
        // the iterations, salt and password fields start disabled.
        encryptionSpinner.setOnItemSelectedListener(new HtaccessSpinnerFourListener(this));
        //
        contentLayout.addView(viewFactory.createHeader(this, "File encryption type"));
        encryptionTypeSpinner = viewFactory.createSpinner(this, encryptionTypes);
        contentLayout.addView(encryptionTypeSpinner);
        //
        contentLayout.addView(viewFactory.createHeader(this, "Iterations"));
        // Starts at 100, the same number saveShtaccess falls back to when this text can't be
        // parsed.
        iterationsEdit = viewFactory.createNumberEdit(this, 100, InputType.TYPE_CLASS_NUMBER);
        contentLayout.addView(iterationsEdit); iterationsEdit.setEnabled(false);
        //
        contentLayout.addView(viewFactory.createHeader(this, "Salt"));
        saltEdit = viewFactory.createEditText(this, "This is a long constant phrase used as salt to create PBE key");
        contentLayout.addView(saltEdit); saltEdit.setEnabled(false);
        //
        contentLayout.addView(viewFactory.createHeader(this, "Password"));
        encryptionPasswordEdit = viewFactory.createEditText(this, "");
        // Masked, unlike the login password field, which stays visible so that several
        // comma-separated passwords can be checked.
        encryptionPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        contentLayout.addView(encryptionPasswordEdit); encryptionPasswordEdit.setEnabled(false);

//input boxes         
        //default index
        contentLayout.addView(viewFactory.createHeader(this, "Default index"));
        contentLayout.addView(viewFactory.createDescription(this, "Fill in multiple index files by seperating them with a ','"));
        // The default index, allowed IP and blocked IP entries are written on every save, even
        // when empty, unlike the spinner settings, which can be left out.
        defaultIndexEdit = viewFactory.createEditText(this, "");
        contentLayout.addView(defaultIndexEdit);
        //allow IP
        contentLayout.addView(viewFactory.createHeader(this, "List allowed IP"));
        contentLayout.addView(viewFactory.createDescription(this, "Fill in multiple IP's by seperating them with a ','. When something has been filled in all IP's except the ones mentioned here will be blocked."));
        allowedIpEdit = viewFactory.createEditText(this, "");
        contentLayout.addView(allowedIpEdit);
        //blocked IP
        contentLayout.addView(viewFactory.createHeader(this, "List blocked IP"));
        contentLayout.addView(viewFactory.createDescription(this, "Fill in multiple IP's by seperating them with a ','."));
        blockedIpEdit = viewFactory.createEditText(this, "");
        contentLayout.addView(blockedIpEdit);
        
//save button
        contentLayout.addView(viewFactory.createHeader(this, "Save"));
        contentLayout.addView(viewFactory.createDescription(this, "By saving the settings a .shtaccess will be created with these settings in the given directory. If there is an existing .shtaccess it will be overwritten."));
        
 		LinearLayout aa = viewFactory.createButtonRow(this);
        Button okB = viewFactory.createButton(this);
        okB.setText("Set settings");
        okB.setOnClickListener(new HtaccessSaveListener(this));
        aa.addView(okB);
        aa.addView(viewFactory.createFiller(this));
 		contentLayout.addView(aa);
        
        // The whole tree is built before it is shown, and the ad request below runs only after the
        // banner is attached.
        setContentView(rootLayout);
        
        
        //create ads request part2
		if(DataAccess.getInstance().adsEnabled) {
			AdRequest adRequest = new AdRequest();
			if(DataAccess.getInstance().testAds) adRequest.addTestDevice(AdRequest.TEST_EMULATOR);;
			if(DataAccess.getInstance().testAds) adRequest.addTestDevice("YOUR_TEST_DEVICE_ID");
			adView.loadAd(adRequest);
		}
        
        
    }

    
    /**
     * Returns true only when both folder checks pass and the properties were stored; each failure
     * shows an error alert and returns false.
     */
    public final boolean saveShtaccess() {
    	// The folder text is checked first for validity by StorageUtils, then for writability with
    	// File.canWrite.
    	if(!StorageUtils.isValidFolder(folderEdit.getText().toString())) {
    		Alerts.show(viewServerWebHtaccess.this,
    				"Error",
    				"You did not select a valid folder, please select a valid folder.");
    		return false;
    	} else if(!new File(folderEdit.getText().toString()).canWrite()) {
    		Alerts.show(viewServerWebHtaccess.this,
    				"Error",
    				"We cannot write to the selected folder.");
    		return false;
    	}
    	
    	//final file location
    	File f = new File(folderEdit.getText().toString()+shtaccessFileName);
    			
    	// The target path above is the folder text followed directly by ".shtaccess" with no
    	// separator added, so "/sdcard/www/" gives "/sdcard/www/.shtaccess". The whole file is
    	// overwritten rather than merged, so a setting left at "No change" is absent from the new
    	// file even if the old one had it.
    	Properties sFiles = new Properties();
        // Positions match authOptions: 0 is "No change", 1 is "Yes" and 2 is "No".
        if(authSpinner.getSelectedItemPosition()==1) {
        	sFiles.setProperty("_auth_enabled", "true");
        	sFiles.setProperty("_auth_username", usernameEdit.getText().toString()+"" );
        	sFiles.setProperty("_auth_password", passwordEdit.getText().toString()+"" );
        	// Digest is written as "true" or "false" from the check box, whether or not the box is
        	// enabled.
        	sFiles.setProperty("_auth_digest", Boolean.toString(digestCheck.isChecked()));
        } else if(authSpinner.getSelectedItemPosition()==2) {
        	sFiles.setProperty("_auth_enabled", "false");
        }

        if(directoryListingSpinner.getSelectedItemPosition()==1) {
        	sFiles.setProperty("_dir_disablelisting", "true");
        } else if(directoryListingSpinner.getSelectedItemPosition()==2) {
        	sFiles.setProperty("_dir_disablelisting", "false");
        }

        if(ssiSpinner.getSelectedItemPosition()==1) {
        	sFiles.setProperty("_file_enablessi", "true");
        } else if(ssiSpinner.getSelectedItemPosition()==2) {
        	sFiles.setProperty("_file_enablessi", "false");
        }
        
        if(directoryDownloadSpinner.getSelectedItemPosition()==1) {
        	sFiles.setProperty("_dir_enabledirdownload", "true");
        } else if(directoryDownloadSpinner.getSelectedItemPosition()==2) {
        	sFiles.setProperty("_dir_enabledirdownload", "false");
        }
        
        if(directoryUploadSpinner.getSelectedItemPosition()==1) {
        	sFiles.setProperty("_dir_enabledirupload", "true");
        } else if(directoryUploadSpinner.getSelectedItemPosition()==2) {
        	sFiles.setProperty("_dir_enabledirupload", "false");
        }
        
        if(fileDeleteSpinner.getSelectedItemPosition()==1) {
        	sFiles.setProperty("_file_enabledelete", "true");
        } else if(fileDeleteSpinner.getSelectedItemPosition()==2) {
        	sFiles.setProperty("_file_enabledelete", "false");
        }
        
        if(gzipSpinner.getSelectedItemPosition()==1) {
        	sFiles.setProperty("_file_enablegzipcompression", "true");
        } else if(gzipSpinner.getSelectedItemPosition()==2) {
        	sFiles.setProperty("_file_enablegzipcompression", "false");
        }
        
        if(mimeTypeSpinner.getSelectedItemPosition()==1) {
        	sFiles.setProperty("_file_disablemimetype", "true");
        } else if(mimeTypeSpinner.getSelectedItemPosition()==2) {
        	sFiles.setProperty("_file_disablemimetype", "false");
        }
        
        if(encryptionSpinner.getSelectedItemPosition()==1) {
        	sFiles.setProperty("_file_encryption_enable", "true");
        	
        	// Position 0 stores AES and 1 stores DES; with no selection (position -1) no type key
        	// is written.
        	if (encryptionTypeSpinner.getSelectedItemPosition()==0) {
        		sFiles.setProperty("_file_encryption_type", "AES");
        	} else if (encryptionTypeSpinner.getSelectedItemPosition()==1) {
        		sFiles.setProperty("_file_encryption_type", "DES");
        	}
        	
        	int iterations = 100;
        	// Any parse failure, such as empty text, "12a" or a value above Integer.MAX_VALUE,
        	// keeps 100. A parsed value is stored without a range check, so "-5" is written as -5.
        	try { iterations = Integer.parseInt(iterationsEdit.getText().toString()); } catch (Exception e) { }
        	sFiles.setProperty("_file_encryption_iterations", iterations+"");
        	
        	sFiles.setProperty("_file_encryption_salt", saltEdit.getText().toString()+"");
        	sFiles.setProperty("_file_encryption_password", encryptionPasswordEdit.getText().toString()+"");
        	
        } else if(encryptionSpinner.getSelectedItemPosition()==2) {
        	sFiles.setProperty("_file_encryption_enable", "false");
        }
        
        sFiles.setProperty("_dir_allowedip", allowedIpEdit.getText().toString()+"");
        sFiles.setProperty("_dir_blockedip", blockedIpEdit.getText().toString()+"");
        sFiles.setProperty("_dir_defaultindex", defaultIndexEdit.getText().toString()+"");
        
    	
        // store writes every key under the given header comment line; an exception while opening,
        // writing or closing shows its message and makes the method return false.
        try {FileOutputStream out = new FileOutputStream(f); sFiles.store(out, "Web Server Ultimate"); out.close();} catch (Exception e1) {
    		Alerts.show(viewServerWebHtaccess.this,
    				"Error",
    				"We cannot write to the selected folder: "+e1.getMessage());
    		return false;
        }
        
        return true;
    }
    
    
	//spinners all
    String[] authOptions = {"No change", "Yes", "No"};
    String[] authValues = {"nochange", "true", "false"};
	/**
	 * The order must match the position checks in saveShtaccess: 0 maps to AES and 1 to DES.
	 */
	String[] encryptionTypes = {"AES 128 bit", "Triple DES"};

	
    //show loadShtaccessDialog
    public final void showLoadShtaccessDialog() {
        // Both folder browsers start at "/"; they differ only in their titles and listeners, and
        // both keep the shown dialog in the same field.
        AlertDialog.Builder builder = dialogFactory.createFolderBrowser(viewServerWebHtaccess.this,
        		"Select folder with shtaccess",
        		"/");
        builder.setPositiveButton("Select folder with shtaccess", new HtaccessLoadListener(this));
        builder.setNegativeButton("Cancel", new HtaccessDismissListener(this));
        dialog = builder.show();
    }
    
	//show selectDirectoryDialog
    public final void showSelectFolderDialog() {
        AlertDialog.Builder builder = dialogFactory.createFolderBrowser(viewServerWebHtaccess.this,
        		"Select folder",
        		"/");
        builder.setPositiveButton("Select folder", new HtaccessResetPathListener(this));
        builder.setNegativeButton("Cancel", new HtaccessCancelListener(this));
        dialog = builder.show();
    }
    
	/**
	 * Leaves the editor without saving; called after a save and by the "No" of the save question.
	 */
	public final void leave() {
		// Calls the superclass version directly, which skips the save question that this class's
		// onBackPressed override shows.
		super.onBackPressed();
	}
	
	//backButton
	@Override
	public void onBackPressed() {
        // Yes and No are handled by separate listener classes; because the dialog is cancelable
        // and has no cancel listener, dismissing it with back leaves the editor open and saves
        // nothing.
        AlertDialog willquit = new AlertDialog.Builder(viewServerWebHtaccess.this)
                .setTitle("Choice")
                .setMessage("Do you want to save the settings? If there is an existing .shtaccess it will be overwritten.")
                .setPositiveButton("Yes", new HtaccessSaveConfirmListener(this))
                .setNegativeButton("No", new HtaccessReloadListener(this))                
                .setCancelable(true)
                .create();
        willquit.show();
	}

    
    
    
    
}

/*
 * Loads an existing .shtaccess from the folder shown in the folder dialog into the editor. It
 * checks that the file exists, fills the form controls from a FolderConfig read from that folder,
 * enables or disables the credential and encryption controls to match the loaded modes, and then
 * reports success.
 */
package com.seldetra.httpsftpsserver;

import android.content.DialogInterface;

import com.seldetra.httpsftpsserver.handler.FolderConfig;

final class HtaccessLoadListener implements android.content.DialogInterface.OnClickListener {

	final viewServerWebHtaccess htaccess;

	HtaccessLoadListener(viewServerWebHtaccess htaccess) {
		this.htaccess = htaccess;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		// The trailing slash is needed because the file name is appended directly, so a
		// currentPath of /sdcard/www gives /sdcard/www/ followed by the file name.
		String s1 = htaccess.dialogFactory.currentPath + "/";
		if (!StorageUtils.isValidPath(s1 + htaccess.shtaccessFileName)) {
			Alerts.show(htaccess, "Error", "We couldn't find a .shtaccess in the directory.");
		}
		else
		{
			htaccess.folderEdit.setText(htaccess.dialogFactory.currentPath + "/");
			FolderConfig folderconfig = new FolderConfig(null, "", "");
			folderconfig.loadConfig(htaccess.dialogFactory.currentPath + "/");
			htaccess.authSpinner.setSelection(folderconfig.authMode);
			htaccess.usernameEdit.setText(folderconfig.username);
			htaccess.passwordEdit.setText(folderconfig.password);
			htaccess.digestCheck.setChecked(folderconfig.digestAuth);
			htaccess.directoryListingSpinner.setSelection(folderconfig.dirListing);
			htaccess.ssiSpinner.setSelection(folderconfig.ssiEnabled);
			htaccess.directoryDownloadSpinner.setSelection(folderconfig.dirDownload);
			htaccess.directoryUploadSpinner.setSelection(folderconfig.dirUpload);
			htaccess.fileDeleteSpinner.setSelection(folderconfig.fileDelete);
			htaccess.gzipSpinner.setSelection(folderconfig.gzipCompression);
			htaccess.mimeTypeSpinner.setSelection(folderconfig.disableMimeType);
			htaccess.encryptionSpinner.setSelection(folderconfig.encryption);
			// Only AES and DES map to spinner positions 0 and 1; any other type leaves the spinner
			// where it was.
			if(folderconfig.encryptionType.equals("AES")) {
				htaccess.encryptionTypeSpinner.setSelection(0);
			} else if(folderconfig.encryptionType.equals("DES")) {
				htaccess.encryptionTypeSpinner.setSelection(1);
			}
			// Concatenating an empty string turns the numeric iteration count into text for the
			// field.
			htaccess.iterationsEdit.setText(folderconfig.iterations + "");
			htaccess.saltEdit.setText(folderconfig.salt);
			htaccess.encryptionPasswordEdit.setText(folderconfig.encryptionPassword);
			htaccess.allowedIpEdit.setText(folderconfig.allowedIpText);
			htaccess.blockedIpEdit.setText(folderconfig.blockedIpText);
			htaccess.defaultIndexEdit.setText(folderconfig.defaultIndexText);
			// Positions 0 and 2 disable the username, password and digest controls, as
			// HtaccessSpinnerListener does; position 1, for example, enables them.
			if (htaccess.authSpinner.getSelectedItemPosition() != 0 && htaccess.authSpinner.getSelectedItemPosition() != 2) {
				htaccess.usernameEdit.setEnabled(true);
				htaccess.passwordEdit.setEnabled(true);
				htaccess.digestCheck.setEnabled(true);
			} else {
				htaccess.usernameEdit.setEnabled(false);
				htaccess.passwordEdit.setEnabled(false);
				htaccess.digestCheck.setEnabled(false);
			}
			// The same 0-and-2 rule applies to encryption, but only the type spinner and password
			// field are toggled here; the iteration and salt fields keep their state.
			if (htaccess.encryptionSpinner.getSelectedItemPosition() != 0 && htaccess.encryptionSpinner.getSelectedItemPosition() != 2) {
				htaccess.encryptionTypeSpinner.setEnabled(true);
				htaccess.encryptionPasswordEdit.setEnabled(true);
			} else {
				htaccess.encryptionTypeSpinner.setEnabled(false);
				htaccess.encryptionPasswordEdit.setEnabled(false);
			}
			Alerts.show(htaccess, "Information", "The data has been loaded!");
		}
	}
}

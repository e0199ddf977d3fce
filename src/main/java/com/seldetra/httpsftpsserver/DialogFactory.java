package com.seldetra.httpsftpsserver;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the file and folder browsers: a list of the folder currentPath whose first row is the
 * parent folder; paths holds each row's full path in row order.
 */
public final class DialogFactory {

	Context context;
	boolean foldersOnly = false;
	public ListView fileList;
	public String currentPath = "/";
	public ArrayList<String> paths = new ArrayList<String>();

	/**
	 * Files and folders; the caller handles the clicks on fileList.
	 */
	public final AlertDialog.Builder createFileChooser(Context context, String title, String path) {
		return createBrowser(context, title, path, false);
	}

	/**
	 * Folders only; a clicked folder is opened, and the dialog's buttons take currentPath.
	 */
	public final AlertDialog.Builder createFolderBrowser(Context context, String title, String path) {
		AlertDialog.Builder builder = createBrowser(context, title, path, true);
		fileList.setOnItemClickListener(new FolderOpenListener(this));
		return builder;
	}

	final AlertDialog.Builder createBrowser(Context context, String title, String path, boolean foldersOnly) {
		this.context = context;
		this.foldersOnly = foldersOnly;
		fileList = new ListView(context);
		openFolder(path);
		return new AlertDialog.Builder(context).setTitle(title).setView(fileList);
	}

	public final void openFolder(String path) {
		File folder = new File(path);
		currentPath = folder.getPath();
		paths.clear();
		ArrayList<String> names = new ArrayList<String>();
		paths.add(folder.getParent() == null ? currentPath : folder.getParent());
		names.add("../");
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (foldersOnly && !file.isDirectory())
					continue;
				paths.add(file.getPath());
				names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
			}
		}
		fileList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
	}
}

package com.seldetra.httpsftpsserver;

import android.os.Environment;

import java.io.File;
import java.util.Locale;

public final class StorageUtils {

	public static boolean isValidPath(String path) {
		return new File(path).exists();
	}

	public static boolean isValidFolder(String path) {
		return new File(path).isDirectory();
	}

	public static boolean isSdcardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Sizes below 1024 bytes in B, larger ones with one decimal in the largest fitting unit, e.g.
	 * 1536 gives "1.5 KB".
	 */
	public static String formatSize(long size) {
		if (size < 1024)
			return size + " B";
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value = value / 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}
}

package com.seldetra.httpsftpsserver;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.Random;
import java.util.regex.Pattern;

public final class Alerts {

	public static void show(Context context, String title, String message) {
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK", null)
		.create()
		.show();
	}

	/**
	 * The servers file lives on the sdcard while the preference savesettingstosd is on, else in
	 * the app's files dir; the preference is read at each call.
	 */
	static File settingsFile(Context context) {
		File folder = context.getFilesDir();
		if (new PreferenceStore(context).getBoolean("savesettingstosd", false))
			folder = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.package_name));
		folder.mkdirs();
		return new File(folder, "servers.dat");
	}

	public static ServerSettingsStore loadSettings(Context context) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(settingsFile(context)));
			try {
				return (ServerSettingsStore) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return new ServerSettingsStore();
		}
	}

	public static void saveSettings(Context context, ServerSettingsStore store) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(settingsFile(context)));
			out.writeObject(store);
			out.close();
		} catch (Exception e) {
			show(context, "Error", "The server settings could not be saved: " + e.getMessage());
		}
	}

	/**
	 * A port is valid from 1024 to 65535 while nothing else holds it.
	 */
	public static boolean isValidPort(int port) {
		if (port < 1024 || port > 65535)
			return false;
		try {
			ServerSocket socket = new ServerSocket(port);
			socket.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String randomString(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		Random random = new Random();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++)
			text.append(chars.charAt(random.nextInt(chars.length())));
		return text.toString();
	}

	/**
	 * Reads /proc/mounts: true when the mount point of path (a trailing slash is ignored) is
	 * mounted with the rw option.
	 */
	public static boolean isMountedReadWrite(String path) {
		if (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split(" ");
					if (fields.length > 3 && fields[1].equals(path))
						return (fields[3] + ",").startsWith("rw,");
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Splits on the literal separator, not on a regular expression.
	 */
	public static String[] split(String text, String separator) {
		return text.split(Pattern.quote(separator));
	}
}

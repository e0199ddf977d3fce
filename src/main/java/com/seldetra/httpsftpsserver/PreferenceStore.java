/*
 * Each instance wraps the app's default SharedPreferences, so instances made from any Context of
 * the app read and write the same values; the getters return the given default when a key is
 * unset.
 */
package com.seldetra.httpsftpsserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences.
 */
public final class PreferenceStore {

	final SharedPreferences preferences;

	public PreferenceStore(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public final int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public final boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public final void putInt(String key, int value) {
		// commit() writes synchronously, so a read right after sees the value; its success flag is
		// not checked.
		preferences.edit().putInt(key, value).commit();
	}

	public final void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}

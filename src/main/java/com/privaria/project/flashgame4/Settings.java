package com.privaria.project.flashgame4;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Touchpad settings, read from the default shared preferences.
 */
public class Settings {
	/** A short touch on the touchpad clicks the left button. */
	public static boolean tapToClick = true;
	/** Longest touch, in ms, that still counts as a tap. */
	public static int clickTime = 200;

	/**
	 * Call once a Context exists. Until then the fields hold the same defaults that are used here
	 * for missing keys.
	 */
	public static void init(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		tapToClick = prefs.getBoolean("tapToClick", true);
		clickTime = prefs.getInt("clickTime", 200);
	}
}

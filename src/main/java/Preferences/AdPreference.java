/*
 * Stores a single long, the time the last interstitial opened, in the private ad_preference shared
 * preferences. Each getInstance call builds a fresh wrapper, but all of them read and write the
 * same named file.
 */
package Preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time the last interstitial opened.
 */
public class AdPreference {

    private static final String PREFS_NAME = "ad_preference";
    private static final String KEY_PREV_TIME = "prev_time";

    private final SharedPreferences preferences;

    private AdPreference(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AdPreference getInstance(Context context) {
        return new AdPreference(context);
    }

    public void save_prev_time(long time) {
        preferences.edit().putLong(KEY_PREV_TIME, time).apply();
    }

    /**
     * Gives 0 until save_prev_time has run once; the tests read 0 as meaning no interstitial has
     * opened yet.
     */
    public long get_prev_time() {
        return preferences.getLong(KEY_PREV_TIME, 0);
    }
}

/*
 * Reads and writes string, boolean and float values in the private preferences file "app_prefs",
 * always opened through the application context.
 */
package com.libwork.libcommon;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's shared preferences. */
public class PrefsManager {

    private final SharedPreferences preferences;

    private PrefsManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static PrefsManager getInstance(Context context) {
        // Each call builds a new wrapper, but the platform returns the same SharedPreferences
        // object for the same file name, so every wrapper shares its values.
        return new PrefsManager(context);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public float getFloat(String key) {
        // A key that was never stored reads as 0.
        return preferences.getFloat(key, 0f);
    }

    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }
}

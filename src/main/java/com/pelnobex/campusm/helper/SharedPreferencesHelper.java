/*
 * Writes one boolean to the default SharedPreferences with apply(), which updates memory at once
 * and writes to disk in the background without reporting failure.
 */
package com.pelnobex.campusm.helper;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Writes values to the app's default SharedPreferences.
 */
public class SharedPreferencesHelper {

    public static void saveBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}

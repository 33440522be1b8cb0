/*
 * Reads and writes boolean, int and string values in the app's private preferences file, named
 * after the package with a "_preferences" suffix. Each call opens that file again through the
 * Context, so every caller shares one store, and setters use apply(), which updates memory at once
 * and writes to disk in the background.
 */
package com.sytalor.autowifi;

import android.content.Context;
import android.content.SharedPreferences;

class PrefsManager {

    static boolean getBooleanPreference(Context context, String key, boolean defValue) {

        // A missing key returns defValue, and a key stored under another type makes
        // SharedPreferences throw ClassCastException.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defValue);
    }

    static void setBooleanPreference(Context context, String key, boolean value) {

        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // apply() reports no failure, but a read right after this call already sees the new value.
        editor.apply();

    }

    static int getIntegerPreference(Context context, String key) {

        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // With no stored value the result is 0, so a caller cannot tell an unset key from a stored
        // zero.
        return preferences.getInt(key, 0);
    }

    static void setIntegerPreference(Context context, String key, int value) {

        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    static String getStringPreference(Context context, String key, String defValue) {

        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        return preferences.getString(key, defValue);
    }

    static void setStringPreference(Context context, String key, String value) {

        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }
}

/*
 * Replacement for the prefcompat library (com.tramsun.libs:prefcompat, not served): static
 * settings kept in SharedPreferences of the Context that the application hands to init.
 */
package com.tramsun.libs.prefcompat;

import android.content.Context;
import android.content.SharedPreferences;

public class Pref {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("prefcompat", Context.MODE_PRIVATE);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}

package com.galdador.aop.cache;

import android.content.Context;

/** Flags of the aop layer, in its own preference file. */
public class PreferencesManager {
    private static final String FILE = "com.galdador.aop.prefs";

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}

package com.galdador.aop.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the maker's product registration (its server can't be had here): a registration is
 * kept in this app's preferences, so the device counts as registered once one was made.
 */
public class ProductUtils {
    private static final String FILE = "com.galdador.aop.registration";

    public static void registerDevice(Context context, String email, String password, String firstName,
            String lastName, boolean register, boolean contactAgreement, boolean fromSignUp) {
        if (register) {
            prefs(context).edit().putString("email", email).putBoolean("contact", contactAgreement).apply();
        }
    }

    public static boolean isDeviceRegistered(Context context) {
        return prefs(context).contains("email");
    }

    /** A registration made by any of the maker's apps; here only this app's store exists. */
    public static boolean isAcerRegistrationExist(Context context) {
        return isDeviceRegistered(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}

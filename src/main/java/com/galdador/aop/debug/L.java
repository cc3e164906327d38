package com.galdador.aop.debug;

import android.util.Log;

/**
 * Logging front for the SDK and the apps: each call goes to android.util.Log with the caller's
 * tag. The one-argument forms mark a method entry (i) or log a message under a common tag (e).
 */
public class L {

    private static final String TAG = "AOP";

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag) {
        Log.i(tag, "enter");
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}

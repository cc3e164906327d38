/*
 * Reads sync settings as booleans through GlobalPreferencesManager. Each get* defaults to false
 * when the key is missing, so the has* methods let callers tell an absent key from a stored false.
 * PICSTREAM_AUTHORITY is a constant authority string declared alongside them.
 */
package com.galdador.cloudbaselib.utility;

import android.content.Context;

import com.galdador.aop.util.GlobalPreferencesManager;

public class SyncSettingsCache {
    public static final String PICSTREAM_AUTHORITY =
            "com.galdador.android.camerarollstream";

    public static boolean getCameraRollSwitch(Context context) {
        return GlobalPreferencesManager.getBoolean(context,
                "preference_sync_cameraroll", false);
    }

    public static boolean hasCameraRollSwitchKey(Context context) {
        return GlobalPreferencesManager.hasKey(context,
                "preference_sync_cameraroll");
    }

    public static boolean hasMobileNetworkSyncing(Context context) {
        return GlobalPreferencesManager.hasKey(context,
                "com.galdador.ccd.prefs.PREFERENCE_MOBILE_NETWORK_SYNCING");
    }

    public static boolean getMobileNetworkSyncing(Context context) {
        return GlobalPreferencesManager.getBoolean(context,
                "com.galdador.ccd.prefs.PREFERENCE_MOBILE_NETWORK_SYNCING", false);
    }
}

/*
 * Holds the names shared with a separate sync control service: its package, the camera-roll stream
 * authority, the service intent filter, the extra keys, the result and state broadcast strings,
 * and the action codes. The methods read two sync settings through GlobalPreferencesManager. Each
 * has-method reports whether a setting exists, and each get-method reads it with a false default.
 */
package com.galdador.cloudbaselib.utility;

import android.content.Context;

import com.galdador.ccd.util.GlobalPreferencesManager;

public class SyncServiceUtility {
    public static final String CCD_PACKAGE_NAME = "com.galdador.ccd";
    public static final String PICSTREAM_AUTHORITY = "com.galdador.android.camerarollstream";

    public static final String BROADCAST_RESULT_FAILED = "com.galdador.ccd.broadcast.RESULT_FAILED";
    public static final String BROADCAST_RESULT_SUCCESSFUL = "com.galdador.ccd.broadcast.RESULT_SUCCESSFUL";
    public static final String BROADCAST_RESULT_RUNNING = "com.galdador.ccd.broadcast.RESULT_RUNNING";
    public static final String BROADCAST_RESULT_SUBSCRIBED = "com.galdador.ccd.broadcast.RESULT_SUBSCRIBED";

    public static final String BROADCAST_STATE_IDLE = "com.galdador.ccd.broadcast.STATE_IDLE";
    public static final String BROADCAST_STATE_RUNNING = "com.galdador.ccd.broadcast.STATE_RUNNING";

    public static final String BROADCAST_MESSAGE_PICSTREAM_PERFORMSYNC_DONE = "com.galdador.ccd.BROADCAST_MESSAGE_PICSTREAM_PERFORMSYNC_DONE";

    public static final String SERVICE_INTENT_FILTER = "com.galdador.ccd.PicStreamControlService";

    public static final String EXTRA_WHAT_ACTION = "com.galdador.ccd.extra.WHAT_ACTION";
    public static final String EXTRA_ACTION_RESULT = "com.galdador.ccd.extra.ACTION_RESULT";

    /**
     * Apart from ACTION_INVALID at 0, each action code is a distinct power of two: 1, 2, 4 and 8.
     */
    public static final int ACTION_INVALID = 0;
    public static final int ACTION_GET_STATUS = 1;
    public static final int ACTION_START_ENABLE_PICSTREAM = 2;
    public static final int ACTION_START_DISABLE_PICSTREAM = 4;
    public static final int ACTION_GET_SUBSCRIBED = 8;

    /**
     * Returns false when the preference_sync_cameraroll key is absent. Use hasCameraRollSwitchKey
     * to tell an absent key apart from a stored false.
     */
    public static boolean getCameraRollSwitch(Context ctx) {
        return GlobalPreferencesManager.getBoolean(ctx,
                "preference_sync_cameraroll", false);
    }

    public static boolean hasCameraRollSwitchKey(Context ctx) {
        return GlobalPreferencesManager.hasKey(ctx,
                "preference_sync_cameraroll");
    }

    /**
     * Checks only whether the mobile-network syncing key exists, not its value.
     * getMobileNetworkSyncing reads the same key.
     */
    public static boolean hasMobileNetworkSyncing(Context ctx) {
        return GlobalPreferencesManager.hasKey(ctx,
                "com.galdador.ccd.prefs.PREFERENCE_MOBILE_NETWORK_SYNCING");
    }

    public static boolean getMobileNetworkSyncing(Context ctx) {
        return GlobalPreferencesManager.getBoolean(ctx,
                "com.galdador.ccd.prefs.PREFERENCE_MOBILE_NETWORK_SYNCING", false);
    }

}

// Stand-in for Google Analytics v3 (not served): the app-wide tracker; a started activity is a screen view hit.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker extends Tracker {
    private static EasyTracker sInstance;

    /** One tracker per process; the context may be null. */
    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) sInstance = new EasyTracker();
        return sInstance;
    }

    public void activityStart(Activity activity) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "appview");
        hit.put("&cd", activity.getClass().getName());
        send(hit);
    }

    /** Hits are kept as they are sent: nothing to flush. */
    public void activityStop(Activity activity) {
    }
}

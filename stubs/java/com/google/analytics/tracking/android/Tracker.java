// Stand-in for Google Analytics v3 (not served): a tracker keeps the hits it is sent instead of sending them.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    public synchronized void send(Map<String, String> params) {
        mHits.add(new HashMap<String, String>(params));
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}

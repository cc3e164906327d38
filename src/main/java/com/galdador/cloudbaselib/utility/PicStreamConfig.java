/*
 * Constants only: an intent-filter action string, integer action codes, broadcast action strings
 * for states and results, a completion broadcast, and two extra keys. The private constructor
 * prevents instances.
 */
package com.galdador.cloudbaselib.utility;

public class PicStreamConfig {
    public static final String SERVICE_INTENT_FILTER = "com.galdador.ccd.PicStreamControlService";

    /**
     * The action codes are plain distinct integers. ACTION_INVALID is 0, and the rest are
     * positive.
     */
    public static final int ACTION_INVALID = 0;
    public static final int ACTION_GET_STATUS = 1;
    public static final int ACTION_START_ENABLE_PICSTREAM_UPLOAD = 2;
    public static final int ACTION_START_DISABLE_PICSTREAM_UPLOAD = 4;
    public static final int ACTION_GET_SUBSCRIBED = 8;
    public static final int ACTION_CCD_SYNCSETTINGS_ONUPGRADE = 22;
    public static final int ACTION_START_ENABLE_PICSTREAM_DOWNLOAD = 50;

    /**
     * Broadcast action strings for state changes. The RESULT_* strings below are the outcome
     * values.
     */
    public static final String BROADCAST_STATE_IDLE = "com.galdador.ccd.broadcast.STATE_IDLE";
    public static final String BROADCAST_STATE_RUNNING = "com.galdador.ccd.broadcast.STATE_RUNNING";

    public static final String BROADCAST_RESULT_SUBSCRIBED
            = "com.galdador.ccd.broadcast.RESULT_SUBSCRIBED";
    public static final String BROADCAST_RESULT_RUNNING
            = "com.galdador.ccd.broadcast.RESULT_RUNNING";
    public static final String BROADCAST_RESULT_SUCCESSFUL
            = "com.galdador.ccd.broadcast.RESULT_SUCCESSFUL";
    public static final String BROADCAST_RESULT_FAILED
            = "com.galdador.ccd.broadcast.RESULT_FAILED";

    public static final String BROADCAST_MESSAGE_PICSTREAM_PERFORMSYNC_DONE
            = "com.galdador.ccd.BROADCAST_MESSAGE_PICSTREAM_PERFORMSYNC_DONE";
    
    /**
     * Intent extra keys, one for the action code and one for its result.
     */
    public static final String EXTRA_WHAT_ACTION = "com.galdador.ccd.extra.WHAT_ACTION";
    public static final String EXTRA_ACTION_RESULT = "com.galdador.ccd.extra.ACTION_RESULT";

    private PicStreamConfig() {
        // hide default constructor
    }
}

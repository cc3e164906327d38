/*
 * Starts a remote wake-up of a device on a background thread and reports the result to a Handler.
 * startWakeUpTask records the message arguments and an optional device id. WakeUpThread then reads
 * the user id, and the device id if needed, from global preferences, and sends 6002 at once if
 * either is missing. Otherwise it sets mTimerStarted, calls remoteWakeup and posts mWakeUpTimer
 * for 60 seconds. Whichever of cancelTimer or the timer acts first clears the flag under the TAG
 * lock and sends 6001 or 6002, with the arg1, arg2 and object given at start.
 */
package com.galdador.cloudbaselib.component.ioac;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.cloudbaselib.utility.Sys;

public class CloudPCWakeUpTask {

    private CcdiClient mCcdiClient;
    private Handler mHandler;
    private Context mContext;
    private static final String TAG = "CloudPCWakeUpTask";
    /**
     * In milliseconds, so the timer fires 60 seconds after remoteWakeup returns or throws.
     */
    private static final int WAKEUP_TIMEOUT = 60000;
    private boolean mTimerStarted = false;
    private Object mObj = null;
    private int mArg1;
    private int mArg2;
    /**
     * -1 means no device is chosen. It returns to -1 after every outcome and is set to -1 by the
     * overload that takes no device id.
     */
    private long mWakeUpDeviceId = -1;

    public CloudPCWakeUpTask(CcdiClient ccd, Handler handler, Context context) {
        mCcdiClient = ccd;
        mHandler = handler;
        mContext = context;
    }

    private class WakeUpThread extends Thread {

        @Override
        public void run() {
            L.i(TAG, "");

            // The invalid user id and -1 are the "not stored" defaults checked below.
            long cloudPCUserId = Sys.getCloudPCInfoInGlobalSP(mContext, "cloud_user_id", AopErrorCodes.ERROR_INVALID_USER_ID);
            if (mWakeUpDeviceId == -1) {
                mWakeUpDeviceId = Sys.getCloudPCInfoInGlobalSP(mContext, "cloud_pc_device_id", -1L);
            }

            if (cloudPCUserId == AopErrorCodes.ERROR_INVALID_USER_ID || mWakeUpDeviceId == -1) {
                L.i(TAG, "send Config.MSG_IOAC_WAKE_UP_TIMEOUT");
                Message msg = mHandler.obtainMessage(6002, mArg1, mArg2, mObj);
                mHandler.sendMessage(msg);
                mWakeUpDeviceId = -1;
            } else {
                // The flag is set before the blocking remoteWakeup call. A cancelTimer during that
                // call therefore already sends 6001, and the check below then posts no timer.
                synchronized (TAG) {
                    mTimerStarted = true;
                }
            	try {
                    mCcdiClient.remoteWakeup(cloudPCUserId, mWakeUpDeviceId);
                } catch (AcerCloudException e) {
	            	L.e(TAG, "remoteWakeup error: " + e.getMessage());
                    e.printStackTrace();
                }
                
                synchronized (TAG) {
                    if (mTimerStarted) {
                        // Removing first leaves at most one pending copy of the timer if an
                        // earlier wake-up left one queued.
                        mHandler.removeCallbacks(mWakeUpTimer);
                        mHandler.postDelayed(mWakeUpTimer, WAKEUP_TIMEOUT);
                    }
                }
            }
        }
    }

    public boolean isTimerStarted() {
        boolean started;

        synchronized (TAG) {
            started = mTimerStarted;
        }
        return started;
    }

    /**
     * Acts only while a wake-up or its timer is pending and removes it, so each started timer yields one of 6001
     * or 6002.
     */
    public void cancelTimer() {
        synchronized (TAG) {
            if (mTimerStarted) {
                mTimerStarted = false;
                mHandler.removeCallbacks(mWakeUpTimer);
				Message msg = mHandler.obtainMessage(6001, mArg1, mArg2, mObj);
                mHandler.sendMessage(msg);
                L.i(TAG, "send " + "Config.MSG_IOAC_WAKE_UP_SUCCESS");
                mWakeUpDeviceId = -1;
            }
        }
    }
    
    private Runnable mWakeUpTimer = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before sending, so isTimerStarted is already false when 6002
            // arrives. A timer that cancelTimer already answered with 6001 sends nothing.
            synchronized (TAG) {
                if (!mTimerStarted) {
                    return;
                }
                mTimerStarted = false;
            }
            L.i(TAG, "send Config.MSG_IOAC_WAKE_UP_TIMEOUT");
            Message msg = mHandler.obtainMessage(6002, mArg1, mArg2, mObj);
            mHandler.sendMessage(msg);
            mWakeUpDeviceId = -1;
        }
    };

    /**
     * The device id is cleared so the thread reads it from preferences.
     */
    public void startWakeUpTask(int arg1, int arg2, Object obj) {
        mWakeUpDeviceId = -1;
        mArg1 = arg1;
        mArg2 = arg2;
        mObj = obj;
        new WakeUpThread().start();
    }

    /**
     * Uses the given device id instead of the stored one. The user id still comes from
     * preferences.
     */
    public void startWakeUpTask(long deviceId, int arg1, int arg2, Object obj) {
        mWakeUpDeviceId = deviceId;
        mArg1 = arg1;
        mArg2 = arg2;
        mObj = obj;
        new WakeUpThread().start();
    }

    public long getWakeUpDeviceId() {
        return mWakeUpDeviceId;
    }
}

/*
 * Asks the CCD client to wake a cloud PC remotely and reports the outcome to a Handler as message
 * 6001 or 6002, carrying the caller's arg1, arg2 and object. startWakeUpTask stores those values
 * and runs WakeUpThread, which picks the user and device ids, calls remoteWakeup and arms a
 * 60-second timeout runnable. cancelTimer ends a running wait with the success message, and the
 * timer ends it with the timeout message. mTimerStarted is read and written only while holding the
 * TAG string, and whichever of the two clears it first sends the only result.
 */
package com.galdador.cloudbaselib.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galdador.ccd.debug.L;
import com.galdador.ccd.serviceclient.CcdiClient;

public class CloudPCWakeUpTask {
    
    private static final String TAG = "CloudPCWakeUpTask";
    private boolean mTimerStarted = false;
    private CcdiClient mCcdiClient;
    private Handler mHandler;
    private Context mContext;
    private Object mObj = null;        
    private long mWakeUpDeviceId = -1;

    private static final int WAKEUP_TIMEOUT = 60000;
    private int mArg1;
    private int mArg2;

    public CloudPCWakeUpTask(CcdiClient ccd, Handler handler, Context context) {
        mCcdiClient = ccd;
        mHandler = handler;
        mContext = context;
    }

    public boolean isTimerStarted() {
        // Read under the lock for thread safety
        synchronized (TAG) {
            return mTimerStarted;
        }
    }

    public void cancelTimer() {
        // Locks on the TAG string constant, which every instance of the class shares.
        synchronized (TAG) {
            // With no wait running nothing is sent, so a call that comes after a timeout sends no
            // success message.
            if(mTimerStarted) {
                mTimerStarted = false;
                mHandler.removeCallbacks(mWakeUpTimer);

                // 6001: wake-up success message
                Message msg = mHandler.obtainMessage(6001, 
                        this.mArg1, this.mArg2, this.mObj);
                mHandler.sendMessage(msg);
                L.i(TAG, "send Config.MSG_IOAC_WAKE_UP_SUCCESS");

                mWakeUpDeviceId = -1;
            }
        }
    }

    public void startWakeUpTask(int arg1, int arg2, Object obj) {
        // -1 makes the thread read the stored cloud PC device id; the other overload wakes the
        // given device. These fields are shared with the thread and the timer, so messages carry
        // the values from the latest call.
        mWakeUpDeviceId = -1;
        this.mArg1 = arg1;
        this.mArg2 = arg2;
        this.mObj = obj;
        
        new WakeUpThread().start();
    }

    public void startWakeUpTask(long deviceId, int arg1, int arg2, Object obj) {
        mWakeUpDeviceId = deviceId;
        this.mArg1 = arg1;
        this.mArg2 = arg2;
        this.mObj = obj;
        
        new WakeUpThread().start();
    }

    /**
     * Returns -1 after a success or a timeout, since each of those paths resets it.
     */
    public long getWakeUpDeviceId() {
        return mWakeUpDeviceId;
    }
    
    private class WakeUpThread extends Thread {
        public void run() {
            L.i(TAG, "");
            long uid = Sys.getCloudPCInfoInGlobalSP(mContext,
                    "cloud_user_id",
                    -32238L);
            
            if (mWakeUpDeviceId == -1) {
                mWakeUpDeviceId = Sys.getCloudPCInfoInGlobalSP(mContext,
                        "cloud_pc_device_id", -1L);
            }
            
            // A wake-up is sent only when both a user id and a device id exist. The 60-second
            // timer is armed after remoteWakeup returns, unless cancelTimer ran meanwhile.
            if ((uid != -32238L) && (mWakeUpDeviceId != -1)) {                
                synchronized (TAG) {
                    mTimerStarted = true;
                }
                mCcdiClient.remoteWakeup(uid, mWakeUpDeviceId);
                synchronized (TAG) {
                    if (mTimerStarted) {
                        mHandler.removeCallbacks(mWakeUpTimer);
                        mHandler.postDelayed(mWakeUpTimer, WAKEUP_TIMEOUT);
                    }
                }
            } else {
                L.i(TAG, "send Config.MSG_IOAC_WAKE_UP_TIMEOUT");
                // 6002: wake-up timeout message
                Message msg = mHandler.obtainMessage(6002, 
                        mArg1, mArg2, mObj);
                mHandler.sendMessage(msg);
                mWakeUpDeviceId = -1;
            }
        }
    }

    private Runnable mWakeUpTimer = new Runnable() {
        // Runs on the Handler's thread after WAKEUP_TIMEOUT ms. If cancelTimer already cleared the
        // flag, it returns without sending.
        public void run() {
            synchronized (TAG) {
                if (!mTimerStarted) {
                    return;
                }
                mTimerStarted = false;
            }

            L.i(TAG, "send Config.MSG_IOAC_WAKE_UP_TIMEOUT");
            
            Message msg = mHandler.obtainMessage(6002, 
                    mArg1, mArg2, mObj);
            mHandler.sendMessage(msg);
            mWakeUpDeviceId = -1;
        } 
    };
}

/*
 * Gates an Activity's actions on network and device reachability and drives a wake-up dialog.
 * checkNetworkIoac checks connectivity, then no-sync mode, then the stored connection state via
 * checkIOAC, and returns true only when that state is 2. For state 3, checkIOAC shows a
 * non-cancelable waiting dialog and starts a CloudPCWakeUpTask that reports to the Activity's
 * Handler. Because the dialog cannot be cancelled, cancelTimer and dismissWakeupDialog are the way
 * to end that wait.
 */
package com.galdador.cloudbaselib.component.ioac;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.utility.Sys;

public class IoacUtility {

    private Activity mContext = null;
    private CloudPCWakeUpTask mIoac = null;
    private static final String TAG = "IoacUtility";
    private Dialog mWakeupDialog = null;
    private Toast mToast;

    public IoacUtility(Activity activity, CcdiClient ccdiClient, Handler activityHandler) {
        mContext = activity;
        mIoac = new CloudPCWakeUpTask(ccdiClient, activityHandler, mContext);
    }

    public int checkIOAC(int arg1, int arg2, Object object) {
        // A missing preference reads as 2, which passes with no UI. State 1 shows a short
        // unreachable toast, reusing one Toast instance across calls. Values other than 1, 2 or 3
        // are returned with no action.
        int pcConnectionState = GlobalPreferencesManager.getInt(mContext, "cloud_pc_device_connection_state", 2);

        if (2 != pcConnectionState) {
            if (1 == pcConnectionState) {
                if (mToast == null) {
                    mToast = Toast.makeText(mContext, R.string.cloud_pc_unreachable, Toast.LENGTH_SHORT);
                } else {
                    mToast.setText(R.string.cloud_pc_unreachable);
                }
                mToast.show();
            } else if (3 == pcConnectionState) {
                showWakeupDialog();
                // A wake-up already in progress is not restarted, so repeated checks only show the
                // dialog again.
                if (!mIoac.isTimerStarted()) {
                    mIoac.startWakeUpTask(arg1, arg2, object);
                }
            }
        }
        return pcConnectionState;
    }

    public void showWakeupDialog() {
        // The dialog is built once and reused. Because setCancelable(false) stops back from
        // closing it, dismissWakeupDialog has to close it.
        if (mWakeupDialog == null) {
            mWakeupDialog = new Dialog(mContext);
            mWakeupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mWakeupDialog.setContentView(R.layout.dialog_waiting);
            mWakeupDialog.setCancelable(false);
        }
        View progress = mWakeupDialog.findViewById(R.id.progressBar1);

        // Runs after this method has called show(). Stopping first makes start replay the frame
        // animation from the beginning.
        progress.post(new Runnable() {

            @Override
            public void run() {
                final ImageView progress = (ImageView) mWakeupDialog.findViewById(R.id.progressBar1);
                final AnimationDrawable aniDrawable = (AnimationDrawable) progress.getDrawable();
                aniDrawable.stop();
                aniDrawable.start();
            }
        });

        mWakeupDialog.show();

    }

    public boolean checkNetworkIoac(int arg1, int arg2, Object object) {
        NetworkUtility networkUtil = new NetworkUtility(mContext);
        if (!networkUtil.isNetworkConnected()) {
            Sys.showNoConnectionDialog(mContext);
        } else {
            if (Sys.isNoSyncMode(mContext)) {
                Sys.showPowerModeNoSyncDialog(mContext);
            } else {
                // This is the only branch that can show the wake-up dialog or start a wake-up.
                int pcConnectionState = checkIOAC(arg1, arg2, object);
                L.i(TAG, "IOAC status: " + pcConnectionState);

                if (2 == pcConnectionState) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean dismissWakeupDialog() {
        // Returns true only when a visible dialog was actually dismissed.
        if (mWakeupDialog != null && mWakeupDialog.isShowing()) {
            mWakeupDialog.dismiss();
            return true;
        }
        return false;
    }

    public void cancelTimer() {
        mIoac.cancelTimer();
    }

    public boolean isTimerStarted() {
        return mIoac.isTimerStarted();
    }

    /**
     * Does the same connectivity check as checkNetworkIoac, without the no-sync or device-state
     * checks.
     */
    public boolean checkNetwork() {
        NetworkUtility networkUtil = new NetworkUtility(mContext);
        if (!networkUtil.isNetworkConnected()) {
            Sys.showNoConnectionDialog(mContext);
        } else {
            return true;
        }
        return false;
    }
}

/*
 * Runs the in-app software update flow for a host Activity. It asks UpdateService to check for
 * updates, then handles the service's result broadcasts and connectivity changes, showing
 * critical, optional or not-supported dialogs. Control goes from startCheckUpdate to the service
 * and back through UpdateBroadcastReceiver, which updates preferences, shows a dialog, or starts a
 * worker thread that posts its dialog to the supplied Handler. mDialog and mOptDialog are shared
 * by the receiver, the posted runnables and the click listeners, and each path checks isShowing
 * before opening another. initUpdateChecker must run before results can be received, and
 * uninitUpdateChecker undoes its registration.
 */
package com.galdador.cloudbaselib.component.swupdate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.service.UpdateService;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.ui.SoftwareUpdateActivity;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.ui.CheckBoxDialog;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;

import belvolia.gvm.pb.CcdiRpc;

import java.util.List;

public class UpdateChecker {
    private static final String TAG = "UpdateChecker";
    private Activity mActivity;
    /**
     * Result of Sys.getAppType for the host package. sendCriticalUpdateBroadcast picks its action
     * from this value, and a value outside 0 to 4 sends nothing.
     */
    private int mAppType;
    private NetworkUtility mNetworkUtility;
    private SharedPreferences mSharedPreferences;
    /**
     * The question dialog shared by the critical, not-supported and date-error paths. The
     * listeners set it to null on close, so the next isShowing check lets a new dialog open.
     */
    private QuestionDialog mDialog;
    private CheckBoxDialog mOptDialog;
    /**
     * Set once a result broadcast arrives while a network is connected. Until then, each
     * connectivity change starts another check, so a check missed while offline runs again when
     * the network returns.
     */
    private boolean mIsCheckUpdate = false;
    private QuestionDialog mPsnUpgradeDialog = null;
    private BroadcastReceiver mReceiver;
    private CcdiClient mCcdiClient = null;
    /**
     * Every dialog opened from a worker thread is posted to this handler, which also gets message
     * 6200 on each connectivity change. When it is null, both worker threads return at once.
     */
    private Handler mHandler;
    
    public UpdateChecker(Activity activity, Handler handler) {
        mActivity = activity;
        mAppType = Sys.getAppType(mActivity.getApplicationInfo().packageName);
        mNetworkUtility = new NetworkUtility(mActivity);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        mIsCheckUpdate = false;
        mHandler = handler;
    }

    /**
     * Sends action 301 to UpdateService with this package name and its title id, but only when a
     * network is connected. The answer comes back as a broadcast to UpdateBroadcastReceiver.
     * Separately, when signed in with a client, it starts the protocol-version thread unless the
     * upgrade dialog is already showing.
     */
    public void startCheckUpdate(CcdiClient ccdiClient, boolean isSignIn) {
        // A null client keeps the stored one. The receiver's connectivity branch relies on this
        // when it passes null.
        if (ccdiClient != null) {
            mCcdiClient = ccdiClient;
        }
        
        if ((mNetworkUtility != null) && (mNetworkUtility.isNetworkConnected())) {
            Intent intent = new Intent(mActivity, UpdateService.class);
            intent.setPackage(mActivity.getPackageName());
            intent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 301);
            intent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", 
                    mActivity.getApplicationInfo().packageName);
            intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", 
                    Sys.getTitleIdByPackageName(mActivity.getApplicationInfo().packageName));
            
            mActivity.startService(intent);
        }

        if (mCcdiClient != null && isSignIn && (mPsnUpgradeDialog == null || !mPsnUpgradeDialog.isShowing())) {
            getProtocolVersionThread getProtocolVersionThread = new getProtocolVersionThread();
            getProtocolVersionThread.start();
        }
    }
    
    /**
     * Clears the stored update preferences when Sys.checkPrefVersion rejects them, then registers
     * the receiver. Because mReceiver is checked first, calling this again while registered adds
     * no second receiver.
     */
    public void initUpdateChecker() {
        if (!Sys.checkPrefVersion(mActivity, mSharedPreferences)) {
            Sys.cleanUpdatePref(mActivity, mSharedPreferences);
        }
        
        if (mReceiver == null) {
            mReceiver = new UpdateBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galdador.ccd.ACTION.SW_UPDATE");
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mActivity.registerReceiver(mReceiver, filter);
        }
    }
    
    /**
     * Clearing mReceiver lets a later initUpdateChecker register again, and makes a second call
     * here do nothing.
     */
    public void uninitUpdateChecker() {
        if (mReceiver != null) {
            mActivity.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
    
    public void showCriticalDialogIfNeeded() {
        boolean isShowDialog = (mDialog == null) ? true : (!mDialog.isShowing() ? true : false);
        if (isShowDialog) {
            if (true == mSharedPreferences.getBoolean("com.galdador.acermvplib.PREFERENCE_CRITICAL_UPDATE", false)) {
            }
        }
    }
    
    /**
     * The update flag is stored through Sys.setUpdatePref first, so it is set even when a dialog
     * is already open and no new one is shown. Otherwise the app's critical-update action is
     * broadcast and the install-or-exit question opens. Install sets mDialog to null and opens the
     * install screen; exit dismisses the dialog and finishes the Activity.
     */
    private void showUpdateQuestionDialog() {
        Sys.setUpdatePref(mActivity, mSharedPreferences, true, null, null);
        boolean isShowDialog = ((mDialog != null) && (mDialog.isShowing())) ? false : true;
        if (isShowDialog) {
            sendCriticalUpdateBroadcast();
            mDialog = Sys.showQuestionDialog(mActivity, R.string.update_dialog_title,
                    R.string.update_dialog_subtitle_1, R.string.update_dialog_button_1,
                    R.string.update_dialog_button_2, mInstallListener, mExitListener, mKeyListener);
        }
    }
    
    /**
     * Started by the receiver for result 1. Client calls run on this worker thread, and whichever
     * dialog is chosen is posted to mHandler.
     */
    private class checkPersonalCloudStateThread extends Thread{

        @Override
        public void run(){
            Log.i(TAG, "start checkPersonalCloudStateThread");

            if( mCcdiClient == null || mHandler == null ){
                Log.i(TAG, "end getPersonalCloudStateThread for ccdiClient or mHandleris null");
                return;
            }
            try{
                // A client that is not logged in skips the device and state checks and goes
                // straight to the update question.
                if (!mCcdiClient.isLoggedIn()) {
                    mHandler.post(new Runnable(){

                        public void run(){
                            showUpdateQuestionDialog();
                        }
                    });
                    Log.i(TAG, "end checkPersonalCloudStateThread for not log in");
                    return;
                }
                

                // The device id comes from global preferences when present. Otherwise it is
                // fetched from the client and cached only when positive, so a lookup that returns
                // 0 or less is tried again on the next run.
                long deviceId=0;
                if(!GlobalPreferencesManager.hasKey(mActivity, "com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID")){
                    L.w(TAG, "The devices id is not exist in SharedPreferences, do getDeviceId()");
                    deviceId = mCcdiClient.getDeviceId();
                    if (deviceId > 0) {
                        GlobalPreferencesManager.putLong(mActivity, "com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID", deviceId);
                    }
                }else{
                    deviceId = GlobalPreferencesManager.getLong(mActivity, "com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID", 0);
                }
                
                // Covers both a failed lookup and a stored 0. With no valid device there is no
                // state to check, so no dialog is shown.
                if (deviceId <= 0) {
                    Log.i(TAG, "end checkPersonalCloudStateThread for get device error.");
                    return;
                }
                
                int state = mCcdiClient.getPersonalCloudState(deviceId);

                // Only states 2 and 3 can take the update
                if ((state == 2) || (state == 3)) {
                    mHandler.post(new Runnable(){

                        public void run(){
                            showUpdateQuestionDialog();
                        }
                    });
                }else{
                    mHandler.post(new Runnable(){

                        public void run(){
                            showNotSupportDialog();
                        }
                    });
                }
                Log.i(TAG, "end checkPersonalCloudStateThread");
            }catch(AcerCloudException ace){
                Log.e(TAG, "AcerCloudException: " + ace.getMessage() );
                ace.printStackTrace();
            }   
        }
        
    }
    
    /**
     * Started from startCheckUpdate. checkProtocolVersion runs on this thread, and only the
     * upgrade dialog is posted to mHandler.
     */
    private class getProtocolVersionThread extends Thread{

        @Override
        public void run(){
            super.run();
            Log.i(TAG, "start getProtocolVersionThread");

            if ( mCcdiClient == null || mHandler == null ){
                Log.i(TAG, "end getProtocolVersionThread for ccdiClient or mHandleris null");
                return;
            }
            
            if (checkProtocolVersion()) {
                mHandler.post(new Runnable(){

                    public void run(){
                        // Checked again on the handler thread, because another run of this thread
                        // may have opened the dialog after startCheckUpdate checked it.
                        if (mPsnUpgradeDialog == null || !mPsnUpgradeDialog.isShowing()) {
                            Log.i(TAG, "pop up upgrade dialog");
                            mPsnUpgradeDialog = Sys.showUpgradeCloudPcDialog(mActivity);
                        }
                    }
                    
                });
            }
            Log.i(TAG, "end getProtocolVersionThread");
            
        }
        
        /**
         * Returns true when any linked media server of the stored user reports a protocol version
         * that parses to 1 or less. For example, versions "2" then "1" give true at the second
         * server; "2" and "abc" give false, and the bad one is only logged. A missing user id, a
         * client exception or an empty list also gives false.
         */
        private boolean checkProtocolVersion() {
            boolean status = false;
            long userId = GlobalPreferencesManager.getLong(mActivity,
                    "cloud_user_id", AopErrorCodes.ERROR_INVALID_USER_ID);
            if (userId == AopErrorCodes.ERROR_INVALID_USER_ID) {
                Log.i(TAG, "getProtocolVersion, return for invalid userId");
                return status;
            }

            List<CcdiRpc.LinkedDeviceInfo> MSList = null;
            try {
                MSList = mCcdiClient.getMediaServers(userId, true);
            } catch (AcerCloudException e) {
                Log.e(TAG, "AcerCloudException: " + e.getMessage());
                e.printStackTrace();
            }

            if (MSList != null && MSList.size() > 0) {

                for (CcdiRpc.LinkedDeviceInfo elem : MSList) {
                    if (elem != null) {
                        try {
                            String protocolVersion = elem.getProtocolVersion();
                            Log.i(TAG, "deviceName = " + elem.getDeviceName() + ", protocolVersion = "
                                    + protocolVersion);
                            // A null version is skipped. A non-numeric one throws
                            // NumberFormatException, which is caught for that device only, so the
                            // loop goes on to the next server.
                            if ((protocolVersion != null)
                                    && (Integer.parseInt(protocolVersion) <= 1)) {
                                status = true;
                                break;
                            }
                        } catch (NumberFormatException e) {
                            Log.i(TAG, "getProtocolVersion, parse failed " + elem.getDeviceId());
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.i(TAG, "getProtocolVersion, return for get MediaServers failed ");
                return status;
            }
            return status;
        }
        
    }
    
    /**
     * Sets mDialog to null without dismissing it, then opens the install screen.
     */
    private View.OnClickListener mInstallListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mDialog = null;
            launchInstallActivity();
        }

    };
    
    /**
     * Used by the not-supported notice. It closes the dialog but leaves the Activity running.
     */
    private View.OnClickListener mOKListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            mDialog = null;
        }

    };
    
    /**
     * Used by the critical question and the date-error notice. Closing either one also finishes
     * the host Activity.
     */
    private View.OnClickListener mExitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            mDialog = null;
            mActivity.finish();
        }

    };
    
    /**
     * Back dismisses the dialog and finishes the Activity, then falls through to the shared case.
     * As a result, every key, Back included, returns false.
     */
    private DialogInterface.OnKeyListener mKeyListener = new DialogInterface.OnKeyListener() {

        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean consume;
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    dialog.dismiss();
                    mActivity.finish();
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SEARCH:
                default:
                    consume = false;
                    break;
            }
            return consume;
        }
    };
    
    /**
     * Maps mAppType 0 to 4 to the music, video, photo, remote-files and docs critical-update
     * actions. For example, mAppType 2 sends the photo action, and any other value sends nothing.
     */
    private void sendCriticalUpdateBroadcast() {
        switch (mAppType) {
            case 0:
                mActivity.sendBroadcast(new Intent("com.galdador.ccd.MUSIC_CRITICAL_UPDATE"));
                break;
            case 1:
                mActivity.sendBroadcast(new Intent("com.galdador.ccd.VIDEO_CRITICAL_UPDATE"));
                break;
            case 2:
                mActivity.sendBroadcast(new Intent("com.galdador.ccd.PHOTO_CRITICAL_UPDATE"));
                break;
            case 3:
                mActivity.sendBroadcast(new Intent("com.galdador.ccd.REMOTEFILES_CRITICAL_UPDATE"));
                break;
            case 4:
                mActivity.sendBroadcast(new Intent("com.galdador.ccd.DOCS_CRITICAL_UPDATE"));
                break;
            default:
                break;
        }
    }
    
    /**
     * Shows the single-button notice only when no question dialog is open. Its OK button goes
     * through mOKListener.
     */
    private void showNotSupportDialog() {
        boolean isShowDialog = ((mDialog != null) && (mDialog.isShowing())) ? false : true;
        if (isShowDialog) {
            mDialog = Sys.showQuestionDialog(mActivity,
                    R.string.dialog_common_title,
                    R.string.update_dialog_no_support,
                    android.R.string.ok, mOKListener);
        }
    }
    
    /**
     * Sends the same package name and title id extras that startCheckUpdate gives UpdateService.
     */
    private void launchInstallActivity() {
        Intent i = new Intent(mActivity, SoftwareUpdateActivity.class);
        i.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", mActivity
                .getApplicationInfo().packageName);
        i.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", Sys.getTitleIdByPackageName(mActivity
                .getApplicationInfo().packageName));
        mActivity.startActivity(i);
    }
    
    /**
     * Holds the server versions from one optional-update broadcast, so both buttons can store
     * them. A new instance is made for each optional dialog.
     */
    private class OptDialigListener {
        public View.OnClickListener skipListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With the box checked, Sys.setUpdatePref stores these versions with the flag
                // false. Either way, the dialog is dismissed and the field is set to null.
                if (mOptDialog != null) {
                    if (mOptDialog.isCheckBoxChecked()) {
                        Sys.setUpdatePref(mActivity, mSharedPreferences, false, mCcdVersion,
                                mAppVersion);
                    }
                    mOptDialog.dismiss();
                }
                mOptDialog = null;
            }

        };

        public View.OnClickListener installListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the same storing rule as skip, then opens the install screen.
                if (mOptDialog != null) {
                    if (mOptDialog.isCheckBoxChecked()) {
                        Sys.setUpdatePref(mActivity, mSharedPreferences, false, mCcdVersion,
                                mAppVersion);
                    }
                    mOptDialog.dismiss();
                }
                mOptDialog = null;
                launchInstallActivity();
            }

        };

        private String mCcdVersion;
        private String mAppVersion;

        public OptDialigListener(String ccdVersion, String appVersion) {
            mCcdVersion = ccdVersion;
            mAppVersion = appVersion;
        }
    }
    
    private class UpdateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (intent.getAction().equals("com.galdador.ccd.ACTION.SW_UPDATE")) {
                String packageName = intent.getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME");
                // A result with no package name is handled as if it named this app. A result
                // naming another package is ignored.
                if ((packageName == null)
                        || packageName.equals(mActivity.getApplicationInfo().packageName)) {
                    // A missing action extra gives -1, which falls to the default case. Only
                    // action 401 is acted on.
                    int action = -1;
                    action = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_ACTION", action);
                    
                    Log.e(TAG, "updateAction = " + action);
                    switch (action) {
                        case 401: {
                            int rst = 0;
                            rst = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_BIT", rst);
                            boolean isQA = intent.getBooleanExtra("com.galdador.ccd.extra.UPDATE_IS_QA", false);

                            // mIsCheckUpdate becomes true only when a result arrives while online.
                            // A result received offline leaves the connectivity branch still
                            // retrying.
                            boolean isNetworkConnected = mNetworkUtility.isNetworkConnected();
                            if (isNetworkConnected) {
                                mIsCheckUpdate = true;
                            }

                            // rst selects the outcome: the SSL date-time error code, 0, 1 and 2
                            // each have a branch, and other values are ignored. A missing extra
                            // gives 0, which clears the stored update preferences.
                            switch (rst) {
                                case AopErrorCodes.Network.VPL_ERR_SSL_DATETIME:
                                {    
                                    // Replaces any open dialog with an error notice that takes rst
                                    // as its message argument; OK finishes the Activity. Nothing
                                    // is shown when Sys.isSignedInAcerCloud returns false.
                                    if (Sys.isSignedInAcerCloud(mActivity)) {
                                        if (mDialog != null && mDialog.isShowing()) {
                                            mDialog.dismiss();
                                        }
                                        mDialog = Sys.showQuestionDialog(mActivity,
                                                rst,
                                                android.R.string.ok, mExitListener);
                                    }
                                    break;
                                }
                                case 0: {
                                    Sys.cleanUpdatePref(mActivity, mSharedPreferences);
                                    break;
                                }
                                case 1:
                                    // When the QA flag is set or the store check returns false,
                                    // the personal cloud state decides between the update question
                                    // and the not-supported notice. Without a client or handler,
                                    // nothing is shown on that branch. Otherwise the question is
                                    // shown at once.
                                    if (isQA || !Sys.isPlayStoreInstalled(mActivity)) {                           
                                        if( mCcdiClient!= null && mHandler != null  ){
                                            checkPersonalCloudStateThread checkPersonalCloudStateThread = new checkPersonalCloudStateThread();
                                            checkPersonalCloudStateThread.start();
                                        }
                                    }
                                    else{
                                        showUpdateQuestionDialog();
                                    }
                                    break;
                                case 2: {
                                    String lastestVersionCCD = intent
                                            .getStringExtra("com.galdador.ccd.extra.UPDATE_LAEST_CCD_VERSION");
                                    String latestVersionApp = intent
                                            .getStringExtra("com.galdador.ccd.extra.UPDATE_LAEST_APP_VERSION");

                                    // The dialog is suppressed only when checkVersion and the
                                    // stored optional flag are both true. For example,
                                    // checkVersion true with alreadyPopUp false still shows the
                                    // dialog, and so does checkVersion false with alreadyPopUp
                                    // true.
                                    boolean checkVersion = Sys.checkPrefVersion(
                                            mActivity, 
                                            mSharedPreferences)
                                            && Sys.checkPrefServerVersion(
                                            mSharedPreferences,
                                            lastestVersionCCD, latestVersionApp);
                                    boolean alreadyPopUp = mSharedPreferences.getBoolean(
                                            "com.galdador.acermvplib.PREFERENCE_OPTIONAL_UPDATE", false/* default value */);

                                    boolean isShowDialog = (mDialog == null) ? true : (!mDialog
                                            .isShowing());

                                    if (checkVersion && alreadyPopUp) {
                                        isShowDialog = false;
                                    }

                                    // Also waits while an optional dialog is already open, so a
                                    // repeated broadcast does not stack a second one.
                                    if (isShowDialog) {
                                        isShowDialog = (mOptDialog == null) ? true : (!mOptDialog
                                                .isShowing());
                                    }

                                    if (isShowDialog) {
                                        Log.i(TAG, "show opt update dialog checkVersion = "+checkVersion+" alreadyPopUp = "+alreadyPopUp);
                                        OptDialigListener listener = new OptDialigListener(
                                                lastestVersionCCD, latestVersionApp);
                                        mOptDialog = (CheckBoxDialog) Sys.showOptUpdateDialog(
                                                mActivity, listener.installListener,
                                                listener.skipListener);
                                    }

                                    break;
                                }
                                default:
                                    break;
                            }

                            break;
                        }
                        default:
                            break;
                    }
                }
            }else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // Retries the check on each connectivity change until a result has arrived online.
                // Passing null keeps the stored client, and false skips the protocol-version
                // thread.
                if (!mIsCheckUpdate) {
                    startCheckUpdate(null, false);
                }
                if (mHandler != null) {
                    // Message 6200 goes out on every connectivity change, whether or not a check
                    // starts.
                    mHandler.sendEmptyMessage(6200);
                }
            }

        }
    }

}

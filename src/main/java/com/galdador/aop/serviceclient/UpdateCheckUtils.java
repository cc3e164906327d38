/*
 * Turns the result of an update check into UI: a forced update prompt, an optional prompt the user
 * can silence, an invalid-version alert, an SSL error notice, or clearing of stored update state.
 * handleUpdateResult is the entry point. It stores the server versions and portal mode in fields
 * that setUpdatePref and the click listeners read later, and it posts dialog work to the UI
 * thread. The shared mDialog field keeps dialogs from stacking: each show method builds a dialog
 * only when no tracked dialog is showing, and the listeners clear it. Opt-out state lives in
 * default SharedPreferences, keyed by installed version codes and server version strings. For a
 * mandatory update with no Play store, or in QA, a worker thread asks the CCDI client for login,
 * device id and personal cloud state before it picks a dialog.
 */
package com.galdador.aop.serviceclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.ui.CheckBoxDialog;
import com.galdador.aop.ui.MessageDialog;
import com.galdador.aop.ui.QuestionDialog;
import com.galdador.aop.ui.SoftwareUpdateActivity;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.belvolia.Utils;

class UpdateCheckUtils {

    private static final String LOG_TAG = "UpdateCheckUtils";

    /**
     * Number of package lookups getVersionCode tries before it gives up and returns 0.
     */
    private static final int RETRY_COUNT = 5;

    /**
     * Set when the user ticks the checkbox on the optional dialog and then skips or installs.
     * handleUpdateResult reads it in case 2 to decide whether to suppress the prompt.
     */
    private static final String PREFERENCE_OPTIONAL_UPDATE = "com.galdador.acermvplib.PREFERENCE_OPTIONAL_UPDATE";

    /**
     * Set through setUpdatePref each time the forced prompt is about to be shown. cleanUpdatePref
     * removes it.
     */
    private static final String PREFERENCE_CRITICAL_UPDATE = "com.galdador.acermvplib.PREFERENCE_CRITICAL_UPDATE";

    /**
     * Installed app version code saved by setUpdatePref. checkPrefVersion compares it with the
     * current code.
     */
    private static final String PREFERENCE_UPDATE_AP_VERSION = "com.galdador.acermvplib.PREFERENCE_UPDATE_AP_VERSION";

    private static final String PREFERENCE_UPDATE_CCD_VERSION = "com.galdador.acermvplib.PREFERENCE_UPDATE_CCD_VERSION";

    /**
     * Server version strings saved at opt-out time. They let a new server release bring the
     * optional prompt back.
     */
    private static final String PREFERENCE_LATEST_AP_VERSION = "com.galdador.acermvplib.PREFERENCE_LATEST_AP_VERSION";

    private static final String PREFERENCE_LATEST_CCD_VERSION = "com.galdador.acermvplib.PREFERENCE_LATEST_CCD_VERSION";

    private final Activity mActivity;

    /**
     * Used only by checkPersonalCloudStateThread for its login, device id and cloud state queries.
     */
    private CcdiClient mCcdiClient;

    private String mTitleId = null;

    /**
     * The dialog last built by a show method. It is null after a listener handles it, and a
     * non-null showing dialog blocks any new one.
     */
    private Dialog mDialog = null;

    private SharedPreferences mSharedPreferences = null;

    /**
     * Refreshed on each handleUpdateResult call. setUpdatePref reads it when recording an opt-out,
     * so a null value leaves the older saved string in place.
     */
    private String mLatestAppVersion = null;

    private String mLatestCcdVersion = null;
    
    /**
     * When false, a CCD version code of 0 counts as valid in checkPrefVersion and setUpdatePref.
     */
    private boolean mIsUsePortal = false;


    public UpdateCheckUtils(Activity activity, CcdiClient ccdiClient, String titleId) {
        mActivity = activity;
        mCcdiClient = ccdiClient;
        mTitleId = titleId;
        // Preferences come from the activity's default shared preferences, so every instance built
        // on the same app shares the stored update state.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * updateBit selects the action: 1 is mandatory, 2 optional, 5 invalid, 0 no update, and the
     * SSL date-time code shows the SSL notice. Any other value does nothing. Dialogs are posted
     * with runOnUiThread, so the caller may be a background thread, but case 0 writes preferences
     * on the calling thread.
     */
    public void handleUpdateResult(int updateBit, boolean isQA, boolean isInfraDownload,
            String latestAppVersion, String latestCcdVersion) {

        // Skips everything, including the preference clearing in case 0, so no dialog is attached
        // to an activity that is closing.
        if (mActivity.isFinishing()) {
            L.e(LOG_TAG, "activity is finishing, skipping...");
            return;
        }

        // These fields are assigned before any dialog is posted, so listeners and setUpdatePref
        // see the values from this call.
        mLatestAppVersion = latestAppVersion;
        mLatestCcdVersion = latestCcdVersion;
        mIsUsePortal = Utils.isUsePortal(mActivity);

        L.i(LOG_TAG, "updateBit: " + updateBit + ", isQA: " + isQA + ", isInfraDownload: " + isInfraDownload);

        switch (updateBit) {
        case 1:
            // Check existence of retail Google Play for foreground Android
            // device.
            boolean isGooglePlayExist = InnerUtils.checkPackageExisted(mActivity,
                    "com.android.vending");
            // Example: isQA false with Play present shows the forced dialog at once. isQA true
            // goes to the worker thread even when Play is installed.
            boolean goGooglePlay = (!isQA && isGooglePlayExist);

            if (goGooglePlay) {
                // Foreground Android device, qa = false, mandatory update
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        showForceUpdateDialog();
                    }
                });
            } else {
                // Non-foreground Android device, qa=true, mandatory update
                new checkPersonalCloudStateThread().start();
            }
            break;
        case 2:
            // The optional prompt is suppressed only when three things hold: the installed app and
            // com.galdador.ccd version codes equal the saved ones, the server versions equal the saved
            // ones, and the opt-out flag is set. Any version change on either side brings the
            // prompt back.
            boolean bSame = checkPrefVersion(mActivity, mSharedPreferences)
                    && checkPrefServerVersion(mSharedPreferences, latestCcdVersion,
                    latestAppVersion);
            boolean bPrePop = mSharedPreferences.getBoolean(PREFERENCE_OPTIONAL_UPDATE, false);
            if(!(bSame && bPrePop)){
                // prompt update message, with skip and install button
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        showOptUpdateDialog();
                    }
                });
            }
            break;
        case 5:
            // Show ap version invalid alert
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    showInvalidDialog();
                }
            });
            break;
        case 0:
            // No update needed, forget any stored update state
            this.cleanUpdatePref(mActivity, mSharedPreferences);
            break;
        // The SSL error code is handled through the same switch as the update bits, so callers
        // pass it in place of an update bit.
        case AopErrorCodes.Network.VPL_ERR_SSL_DATETIME:
            // Show SSL Error dialog
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    showSSLErrorDialog();
                }
            });
            break;
        default:
            break;
        }
    }

    /**
     * The only button finishes the activity, so the app cannot continue past this notice.
     */
    private void showSSLErrorDialog() {
        if (mDialog == null || !mDialog.isShowing()) {
            // show exit dialog
            MessageDialog dialog = new MessageDialog(mActivity);
            dialog.setDialogTitle(R.string.CCD_ERROR_SSL_TITLE);
            dialog.setDialogMessage(R.string.CCD_ERROR_SSL);
            dialog.setOkClickListener(mSSLErrorDialogClickListener);
            dialog.show();
            mDialog = dialog;
        }
    }

    /**
     * The forced flag and the current version codes are written before the guard, so they are
     * recorded even when another dialog is already showing and this one is not built.
     */
    private void showForceUpdateDialog() {
        // store preference flag for next time known
        this.setUpdatePref(mActivity, mSharedPreferences, true);
        if (mDialog == null || !mDialog.isShowing()) {
            QuestionDialog dialog = new QuestionDialog(mActivity);
            dialog.setDialogTitle(R.string.update_dialog_title);
            dialog.setDialogMessage(R.string.update_dialog_subtitle_1);
            dialog.setDialogLeftBtnText(R.string.update_button_install);
            dialog.setDialogRightBtnText(R.string.update_dialog_button_2);
            dialog.setLeftBtnClickListener(mInstallListener);
            dialog.setRightBtnClickListener(mExitListener);
            dialog.setOnKeyListener(mKeyListener);
            // Not cancelable, so the user must install or exit. The key listener turns Back into
            // exit.
            dialog.setCancelable(false);
            dialog.show();
            mDialog = dialog;
        }
    }

    /**
     * The checkbox value is read by the install and skip listeners to decide whether to record an
     * opt-out.
     */
    private void showOptUpdateDialog() {
        if (mDialog == null || !mDialog.isShowing()) {
            CheckBoxDialog dialog = new CheckBoxDialog(mActivity);
            dialog.setDialogTitle(R.string.update_dialog_title);
            dialog.setDialogMessage(R.string.update_dialog_subtitle_2);
            
            dialog.setDialogLeftBtnText(R.string.update_button_install);
            dialog.setLeftBtnClickListener(mInstallListener);
            dialog.setDialogRightBtnText(R.string.skip);
            dialog.setRightBtnClickListener(mSkipListener);
            dialog.setCheckBoxTextRes(R.string.update_dialog_checkbox_text);
            dialog.show();
            mDialog = dialog;
        }
    }

    /**
     * Built when the worker thread finds a cloud state other than 2 or 3. No button listeners are
     * attached here.
     */
    private void showNotSupportDialog() {
        if (mDialog == null || !mDialog.isShowing()) {
            QuestionDialog dialog = new QuestionDialog(mActivity, true);
            dialog.setDialogTitle(android.R.string.dialog_alert_title);
            dialog.setDialogMessage(R.string.update_dialog_no_support);
            dialog.show();
            mDialog = dialog;
        }
    }

    /**
     * Offers only an exit button and blocks cancel, so an invalid version always ends in the
     * activity finishing.
     */
    private void showInvalidDialog() {
        if (mDialog == null || !mDialog.isShowing()) {
            QuestionDialog dialog = new QuestionDialog(mActivity, true);
            dialog.setDialogTitle(android.R.string.dialog_alert_title);
            // Uses a literal message, unlike the other dialogs, which take string resources.
            dialog.setDialogMessage("Version Invalid");
            dialog.setDialogLeftBtnText(R.string.update_dialog_button_2);
            dialog.setLeftBtnClickListener(mExitListener);
            dialog.setOnKeyListener(mKeyListener);
            dialog.setCancelable(false);
            dialog.show();
            mDialog = dialog;
        }
    }

    private View.OnClickListener mSSLErrorDialogClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            mActivity.finish();
            mDialog = null;
        }
    };

    /**
     * Shared by the forced and the optional dialogs. The instanceof check limits the opt-out
     * recording to the optional checkbox dialog.
     */
    private View.OnClickListener mInstallListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mDialog instanceof CheckBoxDialog) {
                CheckBoxDialog checkBoxDialog = (CheckBoxDialog) mDialog;
                if (checkBoxDialog.isCheckBoxChecked()) {
                    // user asked not to be reminded, so remember this version
                    // in the pref
                    setUpdatePref(mActivity, mSharedPreferences, false);
                }
            }
            // The update screen receives this app's package name and the title id given to the
            // constructor.
            Intent intent = new Intent(mActivity, SoftwareUpdateActivity.class);
            intent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME",
                    mActivity.getPackageName());
            intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId);
            mActivity.startActivity(intent);
            // Clearing the tracked dialog lets the next show call build a new one.
            mDialog = null;
        }
    };

    private View.OnClickListener mExitListener = new View.OnClickListener() {
        public void onClick(View v) {
            mActivity.finish();
            mDialog = null;
        }
    };

    /**
     * Attached only to the optional dialog, so the cast to CheckBoxDialog holds for dialogs built
     * here.
     */
    public View.OnClickListener mSkipListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mDialog != null) {
                CheckBoxDialog checkBoxDialog = (CheckBoxDialog) mDialog;
                if (checkBoxDialog.isCheckBoxChecked()) {
                    // user click skip and don't ask again, so remember this
                    // version in the pref
                    setUpdatePref(mActivity, mSharedPreferences, false);
                }
                mDialog.dismiss();
            }
            mDialog = null;
        }
    };

    /**
     * Back dismisses the dialog and finishes the activity. Returning false leaves the key event
     * unconsumed.
     */
    private DialogInterface.OnKeyListener mKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                dialog.dismiss();
                mActivity.finish();
                mDialog = null;
            }
            return false;
        }
    };

    /**
     * Returns true only when saved version codes exist and equal the installed ones. A saved app
     * code of 0 means nothing was stored, so the result is false. For non-portal products the
     * saved CCD code may be 0. It is still compared with the current one, which is also 0 when
     * com.galdador.ccd is absent. Example: saved 12/0 and installed 12/0 gives true.
     */
    private boolean checkPrefVersion(Context context, SharedPreferences preference) {
        boolean bSame = false;

        int iAp = preference.getInt(PREFERENCE_UPDATE_AP_VERSION, 0);
        int iCcd = preference.getInt(PREFERENCE_UPDATE_CCD_VERSION, 0);

        // if this is a none portal product then ignore iCcd
        if(iAp != 0 && (iCcd != 0 || !mIsUsePortal)) {
            int iCurCcd;
            int iCurAp;
            iCurAp = getVersionCode(context, context.getPackageName());
            iCurCcd = getVersionCode(context, "com.galdador.ccd");

            if (iAp == iCurAp && iCcd == iCurCcd) {
                bSame = true;
            }
        }
        return bSame;
    }

    /**
     * True only when both server strings are given, both saved strings exist, and each pair
     * matches. Example: saved 2.1/3.0 against server 2.1/3.1 gives false, because the CCD strings
     * differ.
     */
    public static boolean checkPrefServerVersion(SharedPreferences preference, String ccdVersion,
            String apVersion) {
        boolean bSame = false;

        if (ccdVersion != null && apVersion != null) {
            String prefAp = preference.getString(PREFERENCE_LATEST_AP_VERSION, null);
            String prefCcd = preference.getString(PREFERENCE_LATEST_CCD_VERSION, null);

            if (prefAp != null && prefCcd != null) {
                Log.i(LOG_TAG, "checkPrefServerVersion prefAp = " + prefAp + " serverAp = "
                        + apVersion);
                Log.i(LOG_TAG, "checkPrefServerVersion prefCcd = " + prefCcd + " serverCcd = "
                        + ccdVersion);
                if (prefAp.equals(apVersion) && prefCcd.equals(ccdVersion)) {
                    bSame = true;
                }
            }
        }

        return bSame;
    }

    /**
     * A missing package throws NameNotFoundException, and the lookup is retried up to RETRY_COUNT
     * times. If every try fails, 0 is returned, for example when com.galdador.ccd is not
     * installed.
     */
    private int getVersionCode(Context context, String pkgName) {
        int retCode = 0;
        for (int i = 0; i < RETRY_COUNT; i++) {
            try {
                retCode = context.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
                Log.i(LOG_TAG, "The current version code of " + pkgName + " is " + retCode);
            } catch (PackageManager.NameNotFoundException exception) {
                Log.i(LOG_TAG, "can not get version code, retry count = " + i);
                continue;
            }
            // Reached only after a successful lookup, so the loop stops at the first version code
            // it obtains.
            break;
        }

        return retCode;
    }

    /**
     * Returns the commit result, or false when nothing is written because the app code is 0, or
     * the CCD code is 0 on a portal product.
     */
    private boolean setUpdatePref(Context context, SharedPreferences preference, boolean force) {
        int iAp = getVersionCode(context, context.getPackageName());
        int iCcd = getVersionCode(context, "com.galdador.ccd");

        // store preference flag for next time known
        if (iAp != 0 && (iCcd!= 0 || !mIsUsePortal)) {
            SharedPreferences.Editor editor = preference.edit();
            // The forced path sets only the critical flag. The optional path also saves the server
            // strings that checkPrefServerVersion later compares.
            if (force) {
                editor.putBoolean(PREFERENCE_CRITICAL_UPDATE, true);
            } else {
                editor.putBoolean(PREFERENCE_OPTIONAL_UPDATE, true);
                if (mLatestCcdVersion != null) {
                    editor.putString(PREFERENCE_LATEST_CCD_VERSION, mLatestCcdVersion);
                }
                if (mLatestAppVersion != null) {
                    editor.putString(PREFERENCE_LATEST_AP_VERSION, mLatestAppVersion);
                }
            }
            // Both paths store the current version codes, so after installing a new app or CCD
            // build checkPrefVersion fails and the prompt can appear again.
            editor.putInt(PREFERENCE_UPDATE_AP_VERSION, iAp);
            editor.putInt(PREFERENCE_UPDATE_CCD_VERSION, iCcd);
            return editor.commit();
        }
        return false;
    }

    /**
     * Removes all six keys in one commit. handleUpdateResult calls it when no update is needed, so
     * a later optional update prompts again even after an earlier opt-out.
     */
    public static void cleanUpdatePref(Context context, SharedPreferences preference) {
        SharedPreferences.Editor editor = preference.edit();
        editor.remove(PREFERENCE_CRITICAL_UPDATE);
        editor.remove(PREFERENCE_OPTIONAL_UPDATE);
        editor.remove(PREFERENCE_UPDATE_AP_VERSION);
        editor.remove(PREFERENCE_UPDATE_CCD_VERSION);
        editor.remove(PREFERENCE_LATEST_AP_VERSION);
        editor.remove(PREFERENCE_LATEST_CCD_VERSION);
        editor.commit();
    }

    /**
     * Runs the CCDI queries off the UI thread and posts the chosen dialog back with runOnUiThread.
     */
    private class checkPersonalCloudStateThread extends Thread {

        @Override
        public void run() {
            Log.i(LOG_TAG, "start checkPersonalCloudStateThread");
            if (mCcdiClient == null || mActivity == null) {
                Log.i(LOG_TAG, "end getPersonalCloudStateThread for ccdiClient or mHandler" +
                        "is null");
                return;
            }
            boolean loggedIn = false;
            // A failed login check ends the thread with no dialog at all.
            try {
                loggedIn = mCcdiClient.isLoggedIn();
            } catch (AcerCloudException e) {
                Log.i(LOG_TAG, "end checkPersonalCloudStateThread for check login error");
                e.printStackTrace();
                return;
            }
            // A user who is not logged in gets the forced update prompt without any device or
            // cloud checks.
            if (!loggedIn) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showForceUpdateDialog();
                    }

                });
                Log.i(LOG_TAG, "end checkPersonalCloudStateThread for not log in");
                return;
            }
            // The device id is cached in global preferences. It is fetched from the client only
            // when the key is absent, and it is stored only if positive.
            long devId = -1L;
            if (!GlobalPreferencesManager.hasKey(mActivity,
                    "com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID")) {
                L.w(LOG_TAG, "The devices id is not exist in SharedPreferences, do getDeviceId()");
                try {
                    devId = mCcdiClient.getDeviceId();
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }
                if (devId > 0) {
                    GlobalPreferencesManager.putLong(mActivity,
                            "com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID", devId);
                }
            } else {
                devId = GlobalPreferencesManager.getLong(mActivity,
                        "com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID", 0);
            }
            // A missing or failed device id, where the value is 0 or below, ends the thread with
            // no dialog.
            if (devId <= 0) {
                Log.i(LOG_TAG, "end checkPersonalCloudStateThread for get device error.");
                return;
            }

            int personalCloudState;
            try {
                personalCloudState = mCcdiClient.getPersonalCloudState(devId);
            } catch (AcerCloudException e) {
                Log.i(LOG_TAG, "end checkPersonalCloudStateThread for get personal cloud state error.");
                return;
            }
            // Cloud states 2 and 3 lead to the forced prompt. Any other state shows the
            // not-supported notice.
            if (personalCloudState == 2
                    || personalCloudState == 3) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showForceUpdateDialog();
                    }

                });
            } else {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showNotSupportDialog();
                    }

                });
            }

            Log.i(LOG_TAG, "end checkPersonalCloudStateThread");
        }

    }
}

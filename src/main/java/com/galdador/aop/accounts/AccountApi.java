package com.galdador.aop.accounts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import com.galdador.aop.R;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.ui.AccountManageActivity;
import com.galdador.aop.ui.WelcomeActivity;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.AopIntent;
import com.galdador.aop.util.belvolia.Utils;

/**
 * AOP Account API is provided to application for accessing Acer Cloud account related resources.<br>
 * 
 * AOP Account API provides the actions of login, sign up and logout operations on Acer Cloud
 *
 */
public class AccountApi {
    /**
     * Not read anywhere in this class; callers use it as a shared extra key.
     */
    public static final String EXTRA_IS_RELOGIN = "com.galdador.ccd.extra.EXTRA_IS_RELOGIN";
    public static final int ACTIVITY_RESULT_CODE_FINISH = 193;
    /** The welcome screen's answers: "Later", and back (which closes the caller). */
    public static final int ACTIVITY_RESULT_CODE_LATER = 194;
    public static final int ACTIVITY_RESULT_CODE_BACK = 196;
    private static final String TAG = "AccountApi";

    /**
     * With these values the loop checks the flag at msPassed 0, 500, ..., 15000, i.e. up to 31
     * checks and about 15.5 s of sleeping before it reports -1.
     */
    private static final int SSO_LOGIN_POLLING_INTERVAL = 500; // polling intervals in millisecond
    private static final int SSO_LOGIN_MAX_WAITING_TIME = 15000; // max waiting time in millisecond

    private final Context mContext;
    private final String mTitleId;

    
    /**
     * Holds the SSO start time until the flag is seen, then the elapsed milliseconds. Every
     * SsoLoginThread started from this instance writes the same field.
     */
    private long mTimeMillisDuration = 0L;
    
    /**
     * Constructs an AccountApi object for accessing Acer Cloud account resources
     * 
     * @param context context
     * @param titleId title id of Acer Cloud
     */
    public AccountApi(Context context, String titleId) {
        mContext = context;
        mTitleId = titleId;
    }

    /**
     * For the remote files app, title id 0000000602000008.
     */
    public AccountApi(Context context) {
        this(context, "0000000602000008");
    }

    /**
     * Launches AOP account activity for Sign Up
     * 
     * @param requestCode value of startActivityForResult
     * @return 0 means success, otherwise failed
     */
    public int createAccount(int requestCode) {
        // Every launcher returns CCD_ERROR_PARAMETER for a null context or bad input and
        // AOP_ERROR_INTERNAL_PROBLEM when no activity resolves. A return of 0 means only that the
        // activity was started, not that the account step finished.
        if (mContext == null) {
            L.e(TAG, "error, context is null");
            return AopErrorCodes.CCD_ERROR_PARAMETER;
        }

        Intent intent = new Intent(mContext, AccountManageActivity.class);
        // Operation type 1 is sign up, 0 is login and 2 is relogin. The deprecated overloads pass
        // these same numbers as request codes.
        intent.putExtra("com.galdador.ccd.extra.accounr_operation_type", 1);
        intent.putExtra(AccountConfig.EXTRA_KEY_REQUEST_FROM_OOBE,
                AccountConfig.OobePagerType.EXTRA_VALUE_END_BEFORE_TUTORIAL);
        intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId);
        try {
            // Only an Activity can receive onActivityResult, so requestCode is ignored for any
            // other context.
            if (mContext instanceof Activity) {
                L.i(TAG, "createAccount mContext is instance of Activity");
                ((Activity) mContext).startActivityForResult(intent, requestCode);
            } else {
                L.i(TAG, "createAccount mContext is instance of service or others");
                // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
                // context. Without it startActivity throws instead of launching.
                intent.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "activity is not found" + ex.getMessage());
            return AopErrorCodes.AOP_ERROR_INTERNAL_PROBLEM;
        }
        return 0;
    }

    /**
     * Launches AOP account activity for Sign Up
     * 
     * @param requestCode value of startActivityForResult
     * @param backgroundResourceId background resource id for sign up page.
     * @param textColor text color for sign up page.
     * @return 0 means success, otherwise failed
     */
    public int createAccount(int requestCode, int backgroundResourceId, int textColor) {
        if (mContext == null) {
            L.e(TAG, "error, context is null");
            return AopErrorCodes.CCD_ERROR_PARAMETER;
        }

        Intent intent = new Intent(mContext, AccountManageActivity.class);
        intent.putExtra("com.galdador.ccd.extra.accounr_operation_type", 1);
        intent.putExtra(AccountConfig.EXTRA_KEY_REQUEST_FROM_OOBE,
                AccountConfig.OobePagerType.EXTRA_VALUE_END_BEFORE_TUTORIAL);
        intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId);
        // Resource id and color are passed through as given, with no range check here.
        intent.putExtra("com.galdador.aop.iot_customize_background", backgroundResourceId);
        intent.putExtra("com.galdador.aop.iot_customize_text_color", textColor);
        try {
            if (mContext instanceof Activity) {
                L.i(TAG, "createAccount mContext is instance of Activity");
                ((Activity) mContext).startActivityForResult(intent, requestCode);
            } else {
                L.i(TAG, "createAccount mContext is instance of service or others");
                intent.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "activity is not found" + ex.getMessage());
            return AopErrorCodes.AOP_ERROR_INTERNAL_PROBLEM;
        }
        return 0;
    }
    
   /**
    * Launches AOP account activity for create account
    * 
    * @return 0 means success, otherwise failed
    * @deprecated will be replaced by createAccount (int requestCode)
    */
    @Deprecated
    public int createAccount() {
        // Request code 1 matches the sign-up operation type.
        return createAccount(1);
    }

    /**
     * Launches AOP account activity for login
     * @param requestCode value of startActivityForResult
     * @return 0 means launch success, otherwise failed
     */
    public int login(int requestCode) {
        if (mContext == null) {
            L.e(TAG, "error, context is null");
            return AopErrorCodes.CCD_ERROR_PARAMETER;
        }

        Intent intent = new Intent(mContext, AccountManageActivity.class);
        intent.putExtra("com.galdador.ccd.extra.accounr_operation_type", 0);
        intent.putExtra(AccountConfig.EXTRA_KEY_REQUEST_FROM_OOBE,
                AccountConfig.OobePagerType.EXTRA_VALUE_END_BEFORE_TUTORIAL);
        intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId);
        try {
            if (mContext instanceof Activity) {
                L.i(TAG, "login mContext is instance of Activity");
                ((Activity) mContext).startActivityForResult(intent, requestCode);
            } else {
                L.i(TAG, "login mContext is instance of service or others");
                intent.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "activity is not found" + ex.getMessage());
            return AopErrorCodes.AOP_ERROR_INTERNAL_PROBLEM;
        }
        return 0;
    }

    /**
     * Launches AOP account activity for login
     * @param requestCode value of startActivityForResult
     * @param backgroundResourceId background resource id for sign in page.
     * @param textColor text color for sign in page.
     * @return 0 means launch success, otherwise failed
     */
    public int login(int requestCode, int backgroundResourceId, int textColor) {
        if (mContext == null) {
            L.e(TAG, "error, context is null");
            return AopErrorCodes.CCD_ERROR_PARAMETER;
        }

        Intent intent = new Intent(mContext, AccountManageActivity.class);
        intent.putExtra("com.galdador.ccd.extra.accounr_operation_type", 0);
        intent.putExtra(AccountConfig.EXTRA_KEY_REQUEST_FROM_OOBE,
                AccountConfig.OobePagerType.EXTRA_VALUE_END_BEFORE_TUTORIAL);
        intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId);
        intent.putExtra("com.galdador.aop.iot_customize_background", backgroundResourceId);
        intent.putExtra("com.galdador.aop.iot_customize_text_color", textColor);
        
        try {
            if (mContext instanceof Activity) {
                L.i(TAG, "login mContext is instance of Activity");
                ((Activity) mContext).startActivityForResult(intent, requestCode);
            } else {
                L.i(TAG, "login mContext is instance of service or others");
                intent.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "activity is not found" + ex.getMessage());
            return AopErrorCodes.AOP_ERROR_INTERNAL_PROBLEM;
        }
        return 0;
    }

    /**
    * Launches AOP account activity for login
    * 
    * @return 0 means launch success, otherwise failed
    * @deprecated will be replaced by login (int requestCode)
    */
    @Deprecated
    public int login() {
        // Request code 0 matches the login operation type.
        return login(0);
    }

    /** One page of the welcome banner: type 0 shows only the icon, type 1 a title and a description. */
    public static class BannerItem implements Serializable {
        public int itemType;
        public int icon_id;
        public int title_string_id;
        public int description_string_id;
    }

    /**
     * Launches the welcome pages showing the banner items, with a sign-in button and, if hasLater,
     * a "Later" button; results come back to requestCode (RESULT_OK after a sign-in).
     */
    public int showWelcome(int requestCode, boolean hasLater, ArrayList<BannerItem> bannerItems) {
        Intent intent = new Intent(mContext, WelcomeActivity.class);
        intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId);
        intent.putExtra("com.galdador.aop.extra.EXTRA_HAS_LATER", hasLater);
        intent.putExtra("com.galdador.aop.extra.EXTRA_BANNER_ITEMS", bannerItems);
        if (mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        return 0;
    }

    /** Launches AOP account activity for login, asked for the given reason. */
    public int loginWithSocialProvider(int requestCode, int loginReason) {
        return login(requestCode);
    }

    /**
     * Single-Sign-On: broadcasts the credential to data sync and waits until the data sync
     * flag is set, then reports the result to the listener.
     * 
     * @param userId
     * @param deviceId
     * @param listener
     * @return 0 means success, otherwise failed
     * @throws AcerCloudIllegalArgumentException
     */
    public int login(long userId, long deviceId, OnLogInListener listener) throws AcerCloudIllegalArgumentException {
        // Only the listener is checked; userId and deviceId are sent as given.
        if (listener == null) {
            throw new AcerCloudIllegalArgumentException("invalid parameter");
        }

        // The start time must be recorded before the thread starts, because the thread replaces it
        // with the elapsed time.
        mTimeMillisDuration = System.currentTimeMillis();
        // With an empty permission string no broadcast is sent, but polling still runs and the
        // result depends only on the preference flag.
        sendCredentialSyncBroadcast(userId, deviceId);
        // This returns before the outcome is known. onResult runs later on the polling thread, not
        // the caller's thread. It receives SSO_OK when the flag is seen, -1 on timeout, and
        // SSO_ERROR_EXCEPTION if the thread is interrupted.
        new SsoLoginThread(userId, deviceId, listener).start();
        return 0;
    }

    /**
     * Perform sign in activity for user, pre-filling the username from parameter
     * @param email The username to fill
     * @param requestCode value of startActivityForResult
     * @return 0 means success, otherwise failed
     */
    public int relogin(String email, int requestCode) {
        if (mContext == null) {
            L.e(TAG, "error, context is null");
            return AopErrorCodes.CCD_ERROR_PARAMETER;
        }

        // An empty email gets the same CCD_ERROR_PARAMETER code as a null context.
        if (email == null || email.length() <= 0) {
            L.e(TAG, "error, invalid user id");
            return AopErrorCodes.CCD_ERROR_PARAMETER;
        }

        Intent intent = new Intent(mContext, AccountManageActivity.class);
        // Unlike the other launchers, relogin sends no OOBE extra. It sets the relogin flag
        // instead.
        intent.putExtra("com.galdador.ccd.extra.accounr_operation_type", 2);
        intent.putExtra("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_RELOGIN", true);
        // Replaces the component given to the constructor with AccountManageActivity inside the
        // calling app's own package.
        intent.setClassName(mContext.getApplicationInfo().packageName, AccountManageActivity.class.getName());
        intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId);
        intent.putExtra(AccountConfig.AccountExtraInfo.EXTRA_USER_ID, email);
        try {
            if (mContext instanceof Activity) {
                L.i(TAG, "login mContext is instance of Activity");
                ((Activity) mContext).startActivityForResult(intent, requestCode);
            } else {
                L.i(TAG, "login mContext is instance of service or others");
                intent.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "activity is not found" + ex.getMessage());
            return AopErrorCodes.AOP_ERROR_INTERNAL_PROBLEM;
        }
        return 0;
    }

    /**
     * Perform sign in activity for user, pre-filling the username from parameter
     * @param email The username to fill
     * @return 0 means success, otherwise failed
     * @deprecated will be replaced by relogin(String email, int requestCode)
     */
    @Deprecated
    public int relogin(String email) {
       // Request code 2 matches the relogin operation type.
       return relogin (email, 2);
    }

    /**
     * Logout
     * @return 0 means send request success, otherwise failed
     */
    public int logout() {
        // Data sync is told that logout started before the background task is launched. It is told
        // only when the permission string is non-empty.
        final String dsPermission = mContext.getString(R.string.aop_data_sync_permission);
        if (!TextUtils.isEmpty(dsPermission)) {
            // notify data sync that logout starts
            Intent aopIntent = new Intent("com.galdador.aop.action.LOGOUT_START");
            aopIntent.putExtra("com.galdador.aop.extra.LOGOUT_REASON_CODE", AopIntent.LogoutReasonCodes.LOGOUT_REASON_USER_TRIGGERED);
            mContext.sendBroadcast(aopIntent, dsPermission);
        }
        
        
        Intent intent = new Intent();
        intent.putExtra("bundle_process_type", 162);

        // launch background task
        Utils.launchBackgroundTask(mContext, Utils.isUsePortal(mContext), intent);

        // Always 0: the logout request was dispatched, not completed.
        return 0;
    }

    /**
     * Get Account Type of Account Manager.
     * 
     * @param titleId title id of Acer Cloud
     * @return account type for registering to account manager
     */
    public static String getAccountMgrAccountType(String titleId) {
        String accountType = null;
        if (titleId != null && titleId.length() > 0) {
            // The comparison ignores case, so "000000060200000a" also matches. Any listed id
            // yields the Acer Cloud type; all other ids yield null.
            if (titleId.equalsIgnoreCase("0000000602000001")
                    || titleId.equalsIgnoreCase("0000000602000004")
                    || titleId.equalsIgnoreCase("0000000602000002")
                    || titleId.equalsIgnoreCase("0000000602000003")
                    || titleId.equalsIgnoreCase("0000000602000008")
                    || titleId.equalsIgnoreCase("0000000602000005")
                    || titleId.equalsIgnoreCase("000000060200000A")
                    || titleId.equalsIgnoreCase("000000060200000D")
                    || titleId.equalsIgnoreCase("000000060200000C")
                    || titleId.equalsIgnoreCase("0000000000000001")) {
                accountType = AccountConfig.AccountType.ACCOUNT_TYPE_ACER_CLOUD;
            } else if (!titleId.equalsIgnoreCase("000000060200000B")) {
                // this title id is known but has no account type, so it is not logged
                L.i(TAG, "unknown title id, return null");
            }
        } else {
            // A null or empty titleId yields null.
            L.e(TAG, "error, invalid title id");
        }
        return accountType;
    }

    /**
     * Check if user has logged in
     * @return true means logged in, false means not logged in
     */
    public boolean isLoggedIn() {
        // This is the same preference flag the SSO thread polls. It is false when never written.
        return PreferencesManager.getBoolean(mContext, "com.galdador.aop.pref.SYNC_DATA_UPDATED", false);
    }

    /**
     * The interface which must be implemented by the application, overriding the
     * onResult method.
     */
    public interface OnLogInListener {
        /**
         * The callback result method used to inform the Application of the result of the login.
         * 
         * @param statusCode if succeed statusCode is 0
         */
        void onResult(int statusCode);
    }
    
    /**
     * Sends the numeric ids with data sync type 5, delivered only to receivers holding the data
     * sync permission.
     */
    private void sendCredentialSyncBroadcast(long userId, long deviceId) {
        // Get data sync permission from string xml
        final String dsPermission = mContext.getString(R.string.aop_data_sync_permission);
        if (!TextUtils.isEmpty(dsPermission)) {
            Intent intent = new Intent("com.galdador.aop.action.ACTION_DATA_SYNC");
            intent.putExtra(AccountConfig.AccountExtraInfo.EXTRA_CCD_USER_ID, userId);
            intent.putExtra(AccountConfig.AccountExtraInfo.EXTRA_CCD_DEVICE_ID, deviceId);
            intent.putExtra("com.galdador.aop.extra.PACKAGE_NAME", mContext.getPackageName());
            intent.putExtra("com.galdador.aop.extra.EXTRA_DATA_SYNC_TYPE", 5);
            mContext.sendBroadcast(intent, dsPermission);
        }
    }
    

    private class SsoLoginThread extends Thread {

        private long mSsoUserId = 0L;
        private long mSsoDeviceId = 0L;
        private OnLogInListener mSsoLoginListener;

        public SsoLoginThread(long userId, long deviceId, OnLogInListener listener) {
            mSsoUserId = userId;
            mSsoDeviceId = deviceId;
            mSsoLoginListener = listener;
        }

        @Override
        public void run() {
            int msPassed = 0;
            while (msPassed <= SSO_LOGIN_MAX_WAITING_TIME) {
                try {
                    // The thread sleeps before the first check, so a flag that is already set is
                    // still reported only after about 500 ms.
                    Thread.sleep(SSO_LOGIN_POLLING_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (mSsoLoginListener != null) {
                        mSsoLoginListener.onResult(AopErrorCodes.SsoResult.SSO_ERROR_EXCEPTION);
                    }
                    return;
                }
                // A flag left true from an earlier session also counts as success.
                Boolean isEventSent =
                        PreferencesManager.getBoolean(mContext, "com.galdador.aop.pref.SYNC_DATA_UPDATED", false);
                if (!isEventSent) {
                    msPassed += SSO_LOGIN_POLLING_INTERVAL;
                } else {
                    // Turns the start time into a duration. For example, a start of 1000 and now
                    // 3500 gives 2500 ms.
                    mTimeMillisDuration = System.currentTimeMillis() - mTimeMillisDuration;
                    L.i(TAG, "Single-Sign-On succeeds, callback to application. time duration: " + mTimeMillisDuration + "ms.");
                    if (mSsoLoginListener != null) {
                        mSsoLoginListener.onResult(AopErrorCodes.SsoResult.SSO_OK);
                    }
                    return;
                }
            }
            
            // Reached once msPassed exceeds 15000, after 31 checks that found no flag.
            L.e(TAG, "Single-Sign-On fails, userId = " + mSsoUserId + ", deviceId = " + mSsoDeviceId);
            if (mSsoLoginListener != null) {
                mSsoLoginListener.onResult(-1);
            }
        }
    }

    
}

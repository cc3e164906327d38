/*
 * Asks the user whether to sign in with an account that another app has already shared. onCreate
 * creates a CcdiClient and starts its SDK, and onDestroy shuts that SDK down. Each onStart reads
 * the shared user and device IDs and shows the first cloud account's name. Pressing yes calls
 * AccountApi.login with those IDs and finishes with RESULT_YES on a zero result; any other result
 * re-enables the button on the main thread. Pressing no starts removing the account and finishes
 * with RESULT_NO, and a missing or unreadable shared record does the same.
 */
package com.galdador.cloudbaselib.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountConfirmActivity extends AccountAuthenticatorActivity {
    private final String TAG = "AccountConfirmActivity";

    /**
     * finishWithResult passes these codes to setResult: 1 after a successful login, and 2 for
     * every decline or failure path.
     */
    public static int RESULT_YES = 1;
    public static int RESULT_NO = 2;

    protected CcdiClient mBoundService;
    private Handler mHandler;

    private AccountApi mAccountApi;

    /**
     * These are filled from the shared account info in each onStart and stay 0 until then. Login
     * sends whatever they hold when yes is pressed.
     */
    private long mUserId = 0, mDeviceId = 0;

    private ImageView mProgeressRingView;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_account_confirm);
        // The handler is tied to the main looper so the failed-login branch can post its view
        // changes from whatever thread the login result arrives on.
        mHandler = new Handler(getMainLooper());

        mBoundService = new CcdiClient(this);
        mAccountApi = new AccountApi(this);
        // app type 4 keeps its sign-in-later setting
        if (Sys.getAppType(getPackageName()) != 4) {
            Sys.setSignInLater(this, false);
        }

        try {
            // The init result is only logged, and both exceptions are only printed. The screen is
            // set up either way, so later SDK calls depend on this init having worked.
            mBoundService.initSDK(
                    new CcdiClient.OnSDKInitListener() {
                        @Override
                        public void onResult(int resultCode) {
                            L.i(TAG, "Ccdiclient init result " + resultCode);
                        }
                    }, true);
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }

        setupUI();
    }

    private void setupUI() {
        // The ring is kept in a field so the yes handler can start it. Both buttons are
        // null-checked because they are looked up by id in the inflated layout.
        mProgeressRingView = (ImageView)findViewById(R.id.progressRing);
        View SSOYesButton = findViewById(R.id.button_sso_yes);
        View SSONoButton = findViewById(R.id.button_sso_no);
        if (SSOYesButton != null) {
            SSOYesButton.setOnClickListener(mButtonClickListener);
        }
        if (SSONoButton != null) {
            SSONoButton.setOnClickListener(mButtonClickListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so coming back to the screen re-reads the shared IDs and the
        // account name.
        checkSignInAcerCloudState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mBoundService != null) {
                // This pairs with the initSDK call in onCreate. An illegal-state failure is only
                // printed.
                mBoundService.deInitSDK();
            }
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * If there is no shared record, the screen closes with RESULT_NO. If the record is there but
     * no account exists, the screen stays open in a retryable state.
     */
    private void checkSignInAcerCloudState() {
        JSONObject obj = Sys.getSharedAccountInfo(this);
        if(obj != null){
            try {
                // getLong throws JSONException when a key is missing or not numeric. That goes to
                // the catch and finishes with RESULT_NO.
                mUserId = obj.getLong("USER_ID");
                mDeviceId = obj.getLong("DEVICE_ID");
                Account account = getAcerCloudAccount();
                if (account != null) {
                    updateSSOAcerID(account.name);
                } else {
                    // No account means login cannot go ahead. The toast appears, yes is re-enabled
                    // and the ring is hidden, but the activity stays open.
                    L.e(TAG, "Get acer account null!");
                    Toast.makeText(getApplicationContext(),
                            "Unable to login.", Toast.LENGTH_SHORT).show();
                    findViewById(R.id.button_sso_yes).setEnabled(true);
                    findViewById(R.id.progressRing).setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                L.e(TAG, "Get user id or device id error : " + e.getMessage());
                finishWithResult(RESULT_NO);
            }
        } else {
            L.i(TAG, "Other app signed in but has no shared account, show welcome page");
            finishWithResult(RESULT_NO);
        }
    }

    private void updateSSOAcerID(String acerId) {
        TextView ssoAcerId = (TextView)findViewById(R.id.sso_acer_id);
        if (ssoAcerId != null) {
            ssoAcerId.setText(acerId);
        }
    }

    /**
     * Removal is asynchronous. A null handler makes AccountManager run the callback on the main
     * thread, and the callback only logs failures. When there is no account, nothing is removed.
     */
    private void removeCurrentAccount() {
        final AccountManager am = AccountManager.get(this.getApplicationContext());
        final Account account = getAcerCloudAccount();
        if(account != null){
            AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> accountManagerFuture) {
                    // error stays true unless getResult returns true. A false result and any of
                    // the three caught exceptions are all logged as the same failure.
                    boolean error = true;
                    try {
                        if(accountManagerFuture.getResult()){
                            error = false;
                        }
                    } catch (OperationCanceledException | IOException | AuthenticatorException e) {}
                    if(error){
                        Log.e(TAG, "removing account encounter some errors");
                    }
                }
            };
            am.removeAccount(account, callback, null);
        };
    }

    /**
     * Returns the first account Sys reports, or null when the array is null or empty.
     */
    private Account getAcerCloudAccount() {
        Account[] ary = Sys.getAcerCloudAccounts(this);
        Account account = null;
        if(ary != null && ary.length > 0){
            account = ary[0];
        }
        return account;
    }

    private final View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if(id == R.id.button_sso_yes){
                // sign-in
                findViewById(R.id.button_sso_yes).setEnabled(false);
                if (mProgeressRingView != null) {
                    Sys.showProgressbar(mProgeressRingView, true);
                }
                try {
                    // Login reports back through mOnSSOLogInListener. Only an argument exception
                    // thrown here closes the screen at once.
                    mAccountApi.login(mUserId, mDeviceId, mOnSSOLogInListener);
                } catch (AcerCloudIllegalArgumentException e) {
                    e.printStackTrace();
                    L.e(TAG, "ssologin error with error: " + e.getMessage());
                    finishWithResult(RESULT_NO);
                }
            }
            else if (id == R.id.button_sso_no){
                // remove current account
                removeCurrentAccount();
                // The screen finishes right away without waiting for the removal callback.
                finishWithResult(RESULT_NO);
            }
        }
    };

    private void finishWithResult(int result) {
        setResult(result);
        finish();
    }

    /**
     * A zero result closes with RESULT_YES. Any other code keeps the screen open and restores the
     * yes button and the hidden ring through mHandler, so the view work runs on the main looper.
     */
    private AccountApi.OnLogInListener mOnSSOLogInListener = new AccountApi.OnLogInListener() {
        @Override
        public void onResult(int resultCode) {
            Log.i(TAG, "onLoginListener get result: " + resultCode);
            if(resultCode == 0){
                finishWithResult(RESULT_YES);
            }
            else{
                L.e(TAG, "ssoSignIn error!");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Unable to login.", Toast.LENGTH_SHORT).show();
                        findViewById(R.id.button_sso_yes).setEnabled(true);
                        findViewById(R.id.progressRing).setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    };

}

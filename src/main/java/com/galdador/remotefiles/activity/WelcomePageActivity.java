/*
 * Runs the sign-in flow for the cloud account and registers the result as an Android account.
 * onCreate refuses to go on when an account is already signed in. Otherwise the launch extras
 * choose between a banner-based welcome screen and a direct social-provider sign-in; both run
 * through AccountApi and are answered in onActivityResult. A successful result initialises the
 * CcdiClient SDK, and its listener either shows the storage-permission dialog or, on a background
 * thread, reads the user's identity, adds the account and finishes. The client is shared between
 * these steps and released in onDestroy.
 */
package com.galdador.remotefiles.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.utility.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomePageActivity extends Activity {

    private static final String TAG = "WelcomePage";

    private Activity mActivity = null;
    private CcdiClient mCcdiClient = null;

    private final int REQUEST_WELCOMEPAGE = 1;

    private final int REQUEST_SIGN_IN = 2;

    /**
     * Reason code passed through to the social-provider sign-in; it is 0 when the launch intent
     * has no such extra.
     */
    private int mLoginReason = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        boolean hasLater = false;
        boolean isShowSignInPage = false;

        // An account already exists, so adding another is refused with a toast, and the activity
        // closes without touching the SDK.
        if (Sys.isSignedInAcerCloud(getApplicationContext())) {
            Log.i(TAG, "Close welcome since account has signed in.");
            Toast.makeText(mActivity, getString(R.string.message_cannot_add_account), Toast.LENGTH_LONG).show();
            finish();
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                hasLater = intent.getBooleanExtra(
                        "com.galdador.remotefiles.EXTRA_APP_SHOW_SIGN_IN_LATER",
                        false
                );
                isShowSignInPage = intent.getBooleanExtra(
                        "com.galdador.remotefiles.EXTRA_APP_SHOW_SIGN_IN_PAGE",
                        false
                );

                // Missing extras fall back to false, false and 0, which selects the welcome screen
                // with hasLater false.
                mLoginReason = intent.getIntExtra("com.galdador.remotefiles.EXTRA_APP_SHOW_SIGN_IN_REASON", 0);
            }

            startWelcomeActivity(hasLater, isShowSignInPage);
        }
    }

    private void startWelcomeActivity(boolean hasLater, boolean isShowSignInPage) {
        // prepare banner items
        ArrayList<AccountApi.BannerItem> bannerItems = new ArrayList<>();

        // 1. Banner header
        AccountApi.BannerItem bannerItem = new AccountApi.BannerItem();
        // itemType 0 is the header entry and carries only the logo; each of the four itemType 1
        // entries below pairs a title with a description.
        bannerItem.itemType = 0;
        bannerItem.icon_id = R.drawable.ic_file_logo;
        bannerItems.add(bannerItem);

        // 2. Banner item for adding account
        bannerItem = new AccountApi.BannerItem();
        bannerItem.itemType = 1;
        bannerItem.title_string_id = R.string.app_name;
        bannerItem.description_string_id = R.string.welcome_descript_sign_in;
        bannerItems.add(bannerItem);

        // 3. Banner item for supporting format
        bannerItem = new AccountApi.BannerItem();
        bannerItem.itemType = 1;
        bannerItem.title_string_id = R.string.welcome_title_zip;
        bannerItem.description_string_id = R.string.welcome_descript_zip;
        bannerItems.add(bannerItem);

        // 4. Banner item for supporting format
        bannerItem = new AccountApi.BannerItem();
        bannerItem.itemType = 1;
        bannerItem.title_string_id = R.string.welcome_title_pdf;
        bannerItem.description_string_id = R.string.welcome_descript_pdf;
        bannerItems.add(bannerItem);

        // 5. Banner item for search by speaking
        bannerItem = new AccountApi.BannerItem();
        bannerItem.itemType = 1;
        bannerItem.title_string_id = R.string.welcome_title_search_by_speaking;
        bannerItem.description_string_id = R.string.welcome_descript_search_by_speaking;
        bannerItems.add(bannerItem);


        // The banner list is used only by the welcome screen, and the direct sign-in path ignores
        // it. Each path has its own request code so onActivityResult can tell their results apart.
        if (isShowSignInPage) {
            AccountApi accountApi = new AccountApi(this);
            accountApi.loginWithSocialProvider(REQUEST_SIGN_IN, mLoginReason);
        } else {
            AccountApi accountApi = new AccountApi(this);
            accountApi.showWelcome(REQUEST_WELCOMEPAGE, hasLater, bannerItems);
        }
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "WelcomePageActivity.onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "WelcomePageActivity.onResume");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the SDK only if initSDK created it. A failure to de-initialise is logged, and
        // the reference is dropped anyway.
        if (mCcdiClient != null) {
            try {
                mCcdiClient.deInitSDK();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
            mCcdiClient = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "onActivityResult with requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Every result code is forwarded to whoever started this activity before any branch below
        // finishes it.
        setResult(resultCode);

        switch (requestCode) {
            case REQUEST_WELCOMEPAGE:
                // Back, 195 and Later all close the activity. Unlike the sign-in page,
                // RESULT_CANCELED here leaves it open.
                if (resultCode == AccountApi.ACTIVITY_RESULT_CODE_BACK) {
                    finish();

                } else if (resultCode == 195) {
                    finish();

                } else if (resultCode == AccountApi.ACTIVITY_RESULT_CODE_LATER){
                    finish();

                // sign-in complete
                } else if (resultCode == RESULT_OK) {
                    initSDK();
                }
                break;

            case REQUEST_SIGN_IN:
                // On the sign-in page, back or a plain cancel ends the flow. In either case, a
                // result code not listed here leaves the activity open.
                if (resultCode == AccountApi.ACTIVITY_RESULT_CODE_BACK
                        || resultCode == RESULT_CANCELED) {
                    finish();
                } else if (resultCode == RESULT_OK) {
                    initSDK();
                }
                break;

        }

    }

    private void initSDK() {
        // Guards against a second initialisation when another OK result arrives. A failure is only
        // logged, and no account is added.
        if (mCcdiClient == null) {
            try {
                mCcdiClient = new CcdiClient(mActivity);
                mCcdiClient.initSDK(mOnCcdiClientInitListener, true);
            } catch (AcerCloudException e) {
                e.printStackTrace();
                Log.e(TAG, "CcdiClient initial error with exception: " + e.getMessage());
            }
        }
    }

    private CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener() {

        @Override
        public void onResult(int result) {
            L.i(TAG, "CcdiClient initSDK result is " + result);

            // -8: storage permission not granted
            if (result == -8) {
                // The dialog is shown without request codes, so its only choice closes the app's
                // activities.
                RemoteFilesMainActivity.showStoragePermissionDeniedDialog(mActivity);
            } else {
                // addAccount calls the SDK and the account manager, so it runs off the UI thread.
                // finish is posted back to the UI thread only after it returns, whether or not an
                // account was added.
                new Thread() {
                    public void run() {
                        addAccount();
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mActivity.finish();
                            }
                        });
                    }
                }.start();
            }
        }

    };

    private void addAccount() {
        // Zero and null mean not available. If a getter throws, the remaining values keep these
        // defaults, and the check below rejects them.
        long user_id = 0;
        long device_id = 0;
        String jpinName = null;
        try {
            jpinName = mCcdiClient.getUserName();
            user_id = mCcdiClient.getUserId();
            device_id = mCcdiClient.getDeviceId();
        } catch (AcerCloudException e) {
            e.printStackTrace();
        }

        // All three values must be present; for example, a user id of 0 skips account creation and
        // leaves the sign-in flag unset.
        if (TextUtils.isEmpty(jpinName) || user_id == 0 || device_id == 0) {
            L.e(TAG, "necessory information is invalid.");

        } else {
            // The SDK user name becomes the Android account name under a fixed account type.
            Account account = new Account(jpinName, "com.galdador.accounts.ACERCLOUD");
            AccountManager am = AccountManager.get(getApplicationContext());

            JSONObject obj = new JSONObject();
            try {
                obj.putOpt("USER_ID", user_id);
                obj.putOpt("DEVICE_ID", device_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Bundle userData = new Bundle();
            if (obj != null) {
                // Both ids are stored together as one JSON object string under a single user-data
                // key; for example, user 5 on device 9 gives USER_ID 5 and DEVICE_ID 9 in that
                // string.
                userData.putString("com.galdador.ccd.extra.ACCOUNT_SHARED", obj.toString());
            }

            // No password is stored. The sign-in flag is set even when addAccountExplicitly
            // returns false, as it does when an account with that name and type already exists.
            boolean accountCreated = am.addAccountExplicitly(account, null, userData);
            Log.i(TAG, "addAccount() accountCreated = " + accountCreated);
            Utils.setRemoteFilesSignIn(mActivity, true);
        }
    }

}

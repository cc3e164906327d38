/*
 * Runs the account flows: once CcdiClient reports that init is done, it puts a sign-in or sign-up
 * fragment into R.id.main_container or shows a relogin dialog, and later moves on to the
 * activation fragment. The fragments and the dialog call back into the public start methods. Those
 * methods act only while mCcdiClient is bound: each shows one ProgressingDialog and starts an
 * AsyncTask. Each task calls CcdiClient off the main thread and reduces the outcome to an int
 * code. Its onPostExecute then navigates, chains another task, or hands the code to
 * InnerUtil.postProcessLoginResult. The SDK is deinitialized in onDestroy.
 */
package com.galdador.aop.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galdador.aop.R;
import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.accounts.AccountConfig;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.ProductUtils;
import com.galdador.aop.util.belvolia.Utils;

import org.json.JSONObject;

/**
 * Hosts the sign-in, sign-up, activation and relogin screens in R.id.main_container. The screen
 * shown is picked by the extra "com.galdador.ccd.extra.accounr_operation_type" once the CcdiClient SDK
 * finishes initializing.
 */
public class AccountManageActivity extends FragmentActivity {
    private final String TAG = "AccountManageActivity";

    /**
     * Both are index 0 because each task receives a one-element array: the first indexes the
     * Bundle array of the sign-in and sign-up tasks, the second the String array of the resend
     * task.
     */
    private static final int PARAM_USER_INFO = 0;
    private static final int PARAM_USER_EMAIL = 0;

    /**
     * Created in onCreate and deinitialized in onDestroy; onResume, the start methods and
     * getInfraDomainName all dereference it, so they rely on onCreate having run.
     */
    protected CcdiClient mCcdiClient;
    private FragmentManager fragmentManager = null;

    /**
     * At most one progress dialog is tracked here, and null means none is showing.
     */
    private ProgressingDialog mDialog;
    private ImageView mProgressing;

    /**
     * Handed to the sign-in and sign-up fragments only when mCustomize is set; if only one
     * customization extra is present, the other value stays 0.
     */
    private int mBackgroundResourceId;
    private int mTextColor;
    /**
     * Stays empty unless the title id extra is given, and an empty value makes onResume skip its
     * already-signed-in check; navigateToRelogInDialog reassigns it from the extras.
     */
    private String mTitleId = "";
    private boolean mFromOobe = false;
    private boolean mIsRelogin = false;
    private boolean mCustomize = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // operation type 2: relogin
        mIsRelogin = intent.getIntExtra("com.galdador.ccd.extra.accounr_operation_type", -1) == 2 ? true : false;

        setContentView(R.layout.aop_account_manage_activity);

        // Relogin shows only a dialog, so the container is made transparent and the ring hidden; a
        // missing operation extra reads as -1 and leaves relogin off.
        if (mIsRelogin) {
            findViewById(R.id.main_container).setBackgroundColor(
                    getResources().getColor(android.R.color.transparent));
            findViewById(R.id.progressRing).setVisibility(View.INVISIBLE);
        }

        mProgressing = (ImageView) findViewById(R.id.progressRing);
        // The ring is shown except in relogin mode and stays up until the init callback hides it.
        InnerUtil.showProgressbar(mProgressing, mIsRelogin ? false : true);

        fragmentManager = getSupportFragmentManager();

        // getExtras() cannot be null here, since hasExtra has just found a key.
        if (intent.hasExtra("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE")) {
            // mFromOobe is true only when the extra equals EXTRA_VALUE_END_OOBE. It then makes the
            // later fragments offer "skip" instead of finishing.
            mFromOobe = (intent.getExtras().getInt("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE") == AccountConfig.OobePagerType.EXTRA_VALUE_END_OOBE) ? true : false;
        }
        if (intent.hasExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID")) {
            mTitleId = intent.getStringExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID");
        }

        if (intent.hasExtra("com.galdador.aop.iot_customize_background")) {
            mBackgroundResourceId = intent.getIntExtra("com.galdador.aop.iot_customize_background", 0);
            mCustomize = true;
        }
        if (intent.hasExtra("com.galdador.aop.iot_customize_text_color")) {
            mTextColor = intent.getIntExtra("com.galdador.aop.iot_customize_text_color", 0);
            mCustomize = true;
        }

        // The client is built with mTitleId, so the title extra must be read before this line;
        // init errors thrown synchronously by initSDK are only printed.
        mCcdiClient = new CcdiClient(this, mTitleId);
        try {
            mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {

                @Override
                public void onResult(int errCode) {
                    L.i(TAG, "CcdiClient init complete");
                    // errCode is not checked, so the screen is chosen from the extra whatever the
                    // init outcome.
                    int op = getIntent().getIntExtra("com.galdador.ccd.extra.accounr_operation_type", -1);
                    switch (op) {
                    case 0: // sign in
                        navigateToSignInFragment();
                        break;
                    case 1: // sign up
                        navigateToSignUpFragment(false);
                        break;
                    case 2: // relogin
                        navigateToRelogInDialog();
                        break;
                    // Any other value, including -1 for a missing extra, throws here, so the line
                    // that hides the ring is never reached.
                    default:
                        throw new NullPointerException();
                    }

                    mProgressing.setVisibility(View.INVISIBLE);
                }
            }, false);
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.i(TAG, "isBound = " + mCcdiClient.isBound());

        // onResume closes the activity when the device already holds an account of the title's
        // type, unless in relogin mode, where one is expected. Example: a signed-in user opening
        // with operation 0 sees the activity finish on resume.
        if (TextUtils.isEmpty(mTitleId)) {
            L.w(TAG, "title id is empty, it might not be defined in config.");
            return;
        }

        String accountType = AccountApi.getAccountMgrAccountType(mTitleId);
        // With the constant on the left a null accountType does not throw; null simply fails the
        // comparison and returns.
        if (!"com.galdador.accounts.ACERCLOUD".equals(accountType)) {
            L.i(TAG, "application is not in acer group. accountType: " + accountType);
            return;
        }

        boolean isLogin = acerIdExists(accountType);
        if (isLogin && !mIsRelogin) {
            L.i(TAG, "acer account has already logged in");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Deinit runs before super.onDestroy; a state error is printed and teardown goes on.
        try {
            mCcdiClient.deInitSDK();
            L.i(TAG, "CcdiClient deinit");
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The transaction replaces the container's fragment and adds no back-stack entry, unlike
     * navigateToSignUpFragment with add true.
     */
    public void navigateToSignInFragment() {
        L.i(TAG, "Navigate to signin page");

        SignInFragment fragment = new SignInFragment();
        fragment.setFromOobe(mFromOobe);
        if(mCustomize){
            fragment.setCustomizeParameters(mBackgroundResourceId, mTextColor);
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.main_container, fragment);
        fragmentTransaction.commit();
    }

    /**
     * With add true the replaced screen is put on the back stack so back returns to it; onCreate
     * passes false because the first screen replaces nothing.
     */
    public void navigateToSignUpFragment(boolean add) {
        L.i(TAG, "Navigate to signup page");

        SignUpFragment fragment = new SignUpFragment();
        fragment.setFromOobe(mFromOobe);
        if (mCustomize) {
            fragment.setCustomizeParameters(mBackgroundResourceId, mTextColor);
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (add) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.main_container, fragment);
        fragmentTransaction.commit();
    }

    /**
     * b must be non-null and carry the email and password keys, as the sign-in and sign-up bundles
     * do; customization is not applied to this fragment.
     */
    public void navigateToActivationFragment(Bundle b) {
        L.i(TAG, "Navigate to activation page");

        String email = b.getString("account_bundle_email");
        String password = b.getString("account_bundle_password");
        ActivationFragment fragment = new ActivationFragment();
        fragment.setFromOobe(mFromOobe);
        fragment.setUserInfo(email, password);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.main_container, fragment);
        fragmentTransaction.commit();
    }

    public void navigateToRelogInDialog() {
        L.i(TAG, "Navigate to relogin dialog");

        // getExtras() is non-null on this path because the operation-type extra chose it. Tapping
        // outside cancels and finishes the activity, and the dialog's sign-in callback feeds its
        // bundle to startSignIn.
        String account = getIntent().getExtras().getString("com.galdador.ccd.extra.EXTRA_USER_ID");
        mTitleId = getIntent().getExtras().getString("com.galdador.aop.extra.EXTRA_APP_TITLE_ID");

        ReloginDialog dialog = new ReloginDialog(AccountManageActivity.this);
        dialog.setEmail(account);
        dialog.setTitle(mTitleId);
        dialog.setParentActivity(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                L.i(TAG, "User cancel relogin from tap out side");
                AccountManageActivity.this.finish();
            }
        });
        dialog.setOnSigninListener(new ReloginDialog.OnSigninCallback() {

            @Override
            public void onSigninClickListener(Bundle userInfo) {
                startSignIn(userInfo);
            }
        });
        dialog.show();
    }

    public void startSignIn(Bundle userInfo) {
        // While the client is unbound the call does nothing, so no progress dialog or error
        // appears.
        if (mCcdiClient.isBound()) {
            showProgressingDialog(153);

            doSignInAsync signInAsync = new doSignInAsync();
            Bundle[] params = new Bundle[1];
            params[PARAM_USER_INFO] = userInfo;
            signInAsync.execute(params);
        }
    }

    public void startSignUp(Bundle userInfo) {
        // Same guard as startSignIn; the bundle must hold the name, email, password, region and
        // language keys read by doSignUpAsync.
        if (mCcdiClient.isBound()) {
            showProgressingDialog(160);

            doSignUpAsync signUpAsync = new doSignUpAsync();
            Bundle[] params = new Bundle[1];
            params[PARAM_USER_INFO] = userInfo;
            signUpAsync.execute(params);
        }
    }

    public void startResend(String email) {
        // Same guard as startSignIn; the single email is the only parameter of the resend task.
        if (mCcdiClient.isBound()) {
            showProgressingDialog(152);

            doReSendAsync reSendAsync = new doReSendAsync();
            String[] params = new String[1];
            params[PARAM_USER_EMAIL] = email;
            reSendAsync.execute(params);
        }
    }

    private void showProgressingDialog(int type){
        // Any dialog still open is dismissed first, so mDialog never loses track of a visible one.
        hideProgeressingDialog();
        mDialog = new ProgressingDialog(AccountManageActivity.this);
        mDialog.setProgressType(type);
        mDialog.show();
    }

    private void hideProgeressingDialog(){
        // Repeated calls do nothing once mDialog is null.
        if(mDialog != null){
          mDialog.dismiss();
          mDialog = null;
        }
    }

    /**
     * Its fields are set in doInBackground and read again in onPostExecute and the EULA callback,
     * so one instance carries a request through both threads.
     */
    private class doSignInAsync extends AsyncTask<Bundle, Void, Integer> {
        private String email;
        private String password;

        Bundle userInfo = null;
        boolean eulaAgree = false;
        boolean registerDevice = false;
        boolean relogin = false;
        
        // force EULA agreement
        boolean forceEulaAgree = false;
        
        /**
         * Defaults to true; the sign-up chain sets the bundle's PRODUCT_REGISTER to false, so
         * registration after login happens only on a plain sign-in.
         */
        boolean productRegister = true;

        public doSignInAsync() {
        }

        @Override
        protected Integer doInBackground(Bundle... param) {
            if (param != null) {
                // Missing keys leave email and password null and the booleans at the defaults
                // given here, e.g. PRODUCT_REGISTER true.
                userInfo = param[PARAM_USER_INFO];
                email = userInfo.getString("account_bundle_email");
                password = userInfo.getString("account_bundle_password");
                eulaAgree = userInfo.getBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", false);
                registerDevice = userInfo.getBoolean("com.galdador.ccd.extra.REGISTER_PRODUCT", false);
                relogin = userInfo.getBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_RELOGIN", false);
                productRegister = userInfo.getBoolean("com.galdador.ccd.extra.PRODUCT_REGISTER", true);
            }

            int result = -1;
            try {
                // forceEulaAgree is false, so the bundle's EULA flag reaches login unchanged; a
                // thrown AcerCloudException is reported as -2.
                L.i(TAG, "doSignInAsync with " + email);

                // force EULA agreement
                result = mCcdiClient.login(email, password, forceEulaAgree?true:eulaAgree, relogin);
            } catch (AcerCloudException e) {
                e.printStackTrace();
                result = -2;
            }
            // Registration needs all three: the bundle allows it, login returned 0 and
            // REGISTER_PRODUCT is set. It runs on this background thread before the result is
            // posted.
            if (productRegister && result == 0 && registerDevice) {
                ProductUtils.registerDevice(AccountManageActivity.this.getApplicationContext(), email, password, null, null, registerDevice, false, false);
            }
            Log.i(TAG, "doSignInAsync result = " + result);
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // For AOP_ERROR_API_LEVEL_NOT_GRANTED the progressing dialog is left up and nothing
            // more is shown.
            if (result == AopErrorCodes.AOP_ERROR_API_LEVEL_NOT_GRANTED) {
                return;
            }
            hideProgeressingDialog();
            // A pending-validation account goes to the activation screen with this same bundle, so
            // its email and password carry over; every other code, 0 included, goes to
            // postProcessLoginResult.
            if (result == AopErrorCodes.Account.CCD_ERROR_USER_PENDING_VALIDATION) {
                navigateToActivationFragment(userInfo);
            } else {
                // The listener is the retry path: it marks the EULA agreed in the same bundle and
                // starts sign-in again, so the second login gets true.
                InnerUtil.postProcessLoginResult(result, 1, AccountManageActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Eula agree!!");
                        eulaAgree = true;
                        userInfo.putBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", eulaAgree);
                        startSignIn(userInfo);

                    }
                }, email);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Creates the account, then folds the reply into one int: the JSON statusCode,
     * NEED_EMAIL_VALIDATION, errCode, or a code for a null reply or a parse failure.
     */
    private class doSignUpAsync extends AsyncTask<Bundle, Void, Integer> {
        private String firstname, lastname, email, password, region, language;
        Bundle userInfo = null;
        private boolean registerDevice = false;
        private boolean contactAgreement = false;

        public doSignUpAsync() {
        }

        @Override
        protected Integer doInBackground(Bundle... param) {
            if(param != null) {
                userInfo = param[PARAM_USER_INFO];
                firstname = userInfo.getString("account_bundle_firstname");
                lastname = userInfo.getString("account_bundle_lastname");
                email = userInfo.getString("account_bundle_email");
                password = userInfo.getString("account_bundle_password");
                region = userInfo.getString("account_bundle_region");
                language = userInfo.getString("account_bundle_language");
                registerDevice = userInfo.getBoolean("com.galdador.ccd.extra.REGISTER_PRODUCT", false);
                // Unlike REGISTER_PRODUCT no default is passed, so Bundle's false applies when the
                // key is absent.
                contactAgreement = userInfo.getBoolean("com.galdador.ccd.extra.CONTACT_AGREEMENT");
            }

            CcdiClient.HttpBaseResponse resp = null;
            try {
                L.i(TAG, "doSignUpAsync with " + email);
                // An exception leaves resp null, which is reported below as 40000.
                resp = mCcdiClient.createAccount(firstname, lastname, email, password, region, language);
            } catch (AcerCloudException e1) {
                e1.printStackTrace();
            }
            int result = -1;

            if (resp == null) {
                Log.e(TAG, "doSignUp() null HttpBaseResponse returned from createAccountAutoActivation()! Set result to -1");
                result = 40000;
            } else {
                Log.i(TAG, "doSignUpAsync() after createAccountAutoActivation: errCode = " + resp.errCode + ", httpResponseCode = " + resp.httpResponseCode);
                result = resp.errCode;
                // The body is parsed only when errCode is non-negative and the body is not blank;
                // otherwise errCode is the result.
                if (resp.errCode >= 0 && resp.httpResponse!=null && resp.httpResponse.trim().length() > 0) {
                    try {
                        Log.i(TAG, "doSignUpAsync() httpResponse = " + resp.httpResponse);
                        // Text before the first '{' and after the last '}' is cut off, e.g.
                        // x{"statusCode":0}y becomes {"statusCode":0}. A body with no '{' makes
                        // substring(-1) throw, which the catch below handles.
                        resp.httpResponse = resp.httpResponse.substring(resp.httpResponse.indexOf("{"));
                        resp.httpResponse = resp.httpResponse.substring(0, resp.httpResponse.lastIndexOf("}")+1);
                        JSONObject obj = new JSONObject(resp.httpResponse);
                        if(obj != null && obj.has("statusCode")) {
                            // statusCode replaces errCode as the result; if the key is absent,
                            // errCode stands.
                            result = obj.optInt("statusCode");
                            if(result ==0 && obj.has("emailStatus")) {
                                // emailStatus 1 becomes APP_ERROR_SIGNUP_NEED_EMAIL_VALIDATION, which
                                // onPostExecute sends to the activation screen. The device is still
                                // registered below in that case.
                                if(obj.optInt("emailStatus") == 1) {
                                    Log.i(TAG, "doSignUpAsync() email could not be successfully auto-validated");
                                    result = AopErrorCodes.APP_ERROR_SIGNUP_NEED_EMAIL_VALIDATION;
                                }
                                L.i(TAG, "mContactAgreement: " + contactAgreement + ", mRegisterDevice: " + registerDevice);
                                // Reached only when statusCode is 0 and emailStatus is present,
                                // whether or not email validation is still needed.
                                ProductUtils.registerDevice(getApplicationContext(), email, password, firstname, lastname, registerDevice, contactAgreement, true);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "doSignUp() Error when parsing http JSON response, assign back http error code back to application. msg = " + e.getMessage());
                        // Example: a parse failure with HTTP status 500 gives APP_ERROR_CODE_START
                        // minus 500.
                        result = AopErrorCodes.APP_ERROR_CODE_START-resp.httpResponseCode;
                    }
                }

                Log.i(TAG, "doSignUpAsync() finish! errCode = " + resp.errCode + ", result = " + result);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On 0 the progress dialog is kept: sign-in is started directly, bypassing
            // startSignIn's bound check and new dialog, and that task's onPostExecute hides it.
            // The bundle forces EULA agreement and turns off product registration for this
            // sign-in.
            if(result==0) {
                userInfo.putBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", true);
                userInfo.putBoolean("com.galdador.ccd.extra.PRODUCT_REGISTER", false);
                Log.i(TAG, "doSignUp() auto-validation pass, continue to signin in background with forcing eula-agreement!");
                new doSignInAsync().execute(userInfo); //signin in background, with forcing eula-agreement
            } else {
                hideProgeressingDialog();
                if(result==AopErrorCodes.APP_ERROR_SIGNUP_NEED_EMAIL_VALIDATION) {
                    navigateToActivationFragment(userInfo);
                } else {
                    // Other codes go to postProcessLoginResult with no retry listener.
                    InnerUtil.postProcessLoginResult(result, 4, AccountManageActivity.this, null, email);
                }    
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sends the activation mail again for one email and reports the outcome in a MessageDialog.
     */
    private class doReSendAsync extends AsyncTask<String, Void, Integer> {
        String email = "";

        public doReSendAsync() {
        }

        @Override
        protected Integer doInBackground(String... param) {
            if(param != null) {
                email = param[PARAM_USER_EMAIL];
            }

            int result;
            try {
                result = mCcdiClient.resendActivationMail(email);
            } catch (AcerCloudException e) {
                e.printStackTrace();
                // A thrown exception becomes -2 and is turned into text by
                // Utils.errorCodeToMessage like any other nonzero code.
                result = -2;
            }

            Log.i(TAG, "doResendAsync result = " + result);
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideProgeressingDialog();
            if (result == 0) {
                new MessageDialog(AccountManageActivity.this)
                .setDialogTitle(R.string.sign_up_resend_email)
                .setDialogMessage(R.string.resend_dialog_title_success)
                .show();
            } else {
                new MessageDialog(AccountManageActivity.this)
                .setDialogTitle(R.string.signin_dialog_title_incorrect)
                .setDialogMessage(
                        Utils.errorCodeToMessage(result,
                                AccountManageActivity.this)).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Returns null when the client throws AcerCloudException, so callers must handle null.
     */
    public String getInfraDomainName() {
        String infraDomainName = null;
        try {
            infraDomainName = mCcdiClient.getInfraDomainName(false);
        } catch (AcerCloudException e) {
            L.e(TAG, "get infra DomainName failed");
            e.printStackTrace();
        }
        return infraDomainName;
    }

    /**
     * True when AccountManager holds one or more accounts of the type; a null type returns false
     * without a lookup.
     */
    private boolean acerIdExists(String accountType) {
        if (accountType == null) {
            L.w(TAG, "accountType is null.");
            return false;
        }

        boolean result = false;
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType(accountType);
        if (accounts != null && accounts.length > 0) {
            result = true;
        }
        L.i(TAG, "result: " + result);
        return result;
    }
}

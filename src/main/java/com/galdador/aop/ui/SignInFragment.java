/*
 * Shows a sign-in form with email and password fields, keeps the sign-in button enabled only while
 * both hold text, and passes the credentials to the hosting AccountManageActivity. onCreate reads
 * the device registration state, and onCreateView then inflates one of two layouts depending on
 * whether setCustomizeParameters was called. findView binds the widget fields and setEvents
 * attaches listeners to them, so findView must run first. A reset-password request runs on a
 * worker thread and posts its result to mResultHandler, which shows a dialog and clears the
 * thread. On an orientation change the layout is rebuilt in place, with typed text and focus
 * carried over.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.R;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.ProductUtils;

public class SignInFragment extends Fragment {
    private final static String TAG = "SignInFragment";

    private Activity mActivity = null;
    private boolean mFromOobe = false;
    private int mPreOrientation;
    private CustomScrollView mScrollView;
    private TextView mTextForgotPassword;

    /**
     * Both edit fields share this one watcher, so a change in either field re-evaluates the button
     * state.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSignInButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private final View.OnClickListener mForgotPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The host must be AccountManageActivity or this cast fails. The page to open is the
            // domain string with "/ops/forgotpassword" appended.
            String inFraDomain = ((AccountManageActivity) mActivity).getInfraDomainName();
            // A null or empty domain shows a toast instead of launching a view intent.
            if ((inFraDomain == null) || (inFraDomain.length() == 0)) {
                new Toast(mActivity.getApplicationContext());
                Toast.makeText(mActivity.getApplicationContext(), "invalid application Title ID",
                        Toast.LENGTH_SHORT).show();
            } else {
                Uri uri = Uri.parse(inFraDomain + "/ops/forgotpassword");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(it);
            }
        }
    };

    /**
     * Reads the email from the ResetAccountDialog and starts a request thread. The thread is kept
     * in a field so destroyThread can interrupt and release it later.
     */
    DialogInterface.OnClickListener mDialogSubmitClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Send request
            EditText editEmail = ((ResetAccountDialog) dialog).getEditEmail();
            mSendResetPasswordRequestThread = new SendResetPasswordRequestThread(editEmail.getText().toString());
            mSendResetPasswordRequestThread.start();
        }
    };

    private final View.OnClickListener mSignUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((AccountManageActivity) mActivity).navigateToSignUpFragment(true);
        }
    };

    private EditText mEditEmail;
    private EditText mEditPassword;

    private Button mButtonSignIn;
    private RelativeLayout mButtonBack;
    private TextView mBtnSignupIntro;
    // Customize behavior
    private boolean mCustomize = false;
    private int mBackgroundResourceId;
    private int mTextColor;
    private SendResetPasswordRequestThread mSendResetPasswordRequestThread;
    /**
     * RESET_REQUEST_RESULT_OK and RESET_REQUEST_RESULT_NO_ACCOUNT are the message codes
     * mResultHandler switches on.
     */
    private static final int DIALOG_SHOW_PROGRESS = 0;
    private static final int RESET_REQUEST_RESULT_OK = 36;
    private static final int RESET_REQUEST_RESULT_NO_ACCOUNT = 37;
    private boolean mIsAcerDevice = false;
    private boolean mIsDeviceRegistered = false;
    private boolean mNeedRegisterProduct = true;

    /**
     * Must be called before onCreateView. The flag picks the IoT layout and enables the colour
     * overrides in setEvents and updateSignInButton.
     */
    public void setCustomizeParameters(int backgroundId, int textColor) {
        mBackgroundResourceId = backgroundId;
        mTextColor = textColor;
        mCustomize = true;
    }

    public void setFromOobe(boolean fromOobe) {
        this.mFromOobe = fromOobe;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mIsAcerDevice = CcdSdkDefines.isAcerDevice();
        // The register-product option starts selected only when the device check passes.
        mNeedRegisterProduct = mIsAcerDevice;
        // The device counts as registered if either ProductUtils check succeeds, and
        // prepareUserInfo then leaves out the register flag.
        mIsDeviceRegistered = ProductUtils.isDeviceRegistered(mActivity) ||
                ProductUtils.isAcerRegistrationExist(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (mCustomize == true) {
            view = inflater.inflate(R.layout.aop_iot_sign_in_activity, container, false);
        } else {
            view = inflater.inflate(R.layout.aop_sign_in_activity, container, false);
        }
        findView(view);
        setEvents(view);
        // Runs after findView because updateSignInButton dereferences mButtonSignIn.
        updateSignInButton();
        return view;
    }

    @Override
    public void onResume() {
        // Keeps the soft keyboard hidden each time the page resumes.
        mActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mPreOrientation starts at 0, which is Configuration.ORIENTATION_UNDEFINED, so the first
        // change to portrait (1) or landscape (2) always rebuilds the views.
        if (mPreOrientation != newConfig.orientation) {
            // Focus and text are read before the views are removed, because the re-inflated
            // widgets start empty and unfocused.
            boolean isEmailFocused = mEditEmail.isFocused();
            boolean isPwdFocused = mEditPassword.isFocused();
            mPreOrientation = newConfig.orientation;

            String editingEmail = mEditEmail.getText().toString();
            String editingPassword = mEditPassword.getText().toString();

            LayoutInflater inflater = LayoutInflater.from(this.getActivity());
            ((ViewGroup) getView()).removeAllViewsInLayout();

            View view = null;
            if (mCustomize == true) {
                // Passing getView() as the root attaches the new layout directly to the fragment's
                // existing container.
                view = inflater.inflate(R.layout.aop_iot_sign_in_activity, (ViewGroup) getView());
            } else {
                view = inflater.inflate(R.layout.aop_sign_in_activity, (ViewGroup) getView());
            }
            // The fields are rebound to the new widgets, and the same listener objects are
            // attached to them again.
            findView(view);
            setEvents(view);

            mEditEmail.setText(editingEmail);
            mEditPassword.setText(editingPassword);

            if (isEmailFocused) {
                mEditEmail.requestFocus();
            } else if (isPwdFocused) {
                mEditPassword.requestFocus();
            }
        }
    }

    private void setEvents(View view) {
        mTextForgotPassword.setOnClickListener(mForgotPasswordClickListener);
        mButtonSignIn.setOnClickListener(mSignInClickListener);
        mButtonBack.setOnClickListener(mBackClickListener);
        mEditEmail.addTextChangedListener(mTextWatcher);
        mBtnSignupIntro.setOnClickListener(mSignUpClickListener);
        mEditPassword.addTextChangedListener(mTextWatcher);

        // The register-product view may be missing from the layout, in which case this step is
        // skipped. It is shown only when the device check passes and the device is not yet
        // registered, and its selected state mirrors mNeedRegisterProduct.
        View checkRegisterProduct = view.findViewById(R.id.sign_in_register_product);
        if (checkRegisterProduct != null) {
            checkRegisterProduct.setSelected(mNeedRegisterProduct);
            if (mIsAcerDevice) {
                if (!mIsDeviceRegistered) {
                    checkRegisterProduct.setVisibility(View.VISIBLE);
                } else {
                    checkRegisterProduct.setVisibility(View.GONE);
                }
                checkRegisterProduct.setOnClickListener(mCheckBoxClickListener);
            } else {
                checkRegisterProduct.setVisibility(View.GONE);
            }
        }

        if (mCustomize == true) {
            // Colour overrides apply only in customized mode, and these lookups expect the IoT
            // layout to contain every one of these ids.
            LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.rootLayout);
            rootLayout.setBackgroundResource(mBackgroundResourceId);

            TextView forgotPassword = (TextView) view.findViewById(R.id.text_link_forgot_password);
            forgotPassword.setTextColor(mTextColor);

            TextView signInText = (TextView) view.findViewById(R.id.custom_app_signin_title);
            signInText.setTextColor(mTextColor);

            TextView linkSignUp = (TextView) view.findViewById(R.id.text_link_sign_up);
            linkSignUp.setTextColor(mTextColor);

            TextView linkSignUpDescript = (TextView) view.findViewById(R.id.text_link_sign_up_descript);
            linkSignUpDescript.setTextColor(mTextColor);
        }
    }

    private void findView(View view) {
        mScrollView = (CustomScrollView) view.findViewById(R.id.scrollview);
        mEditEmail = (EditText) view.findViewById(R.id.signin_edit_username);
        mEditPassword = (EditText) view.findViewById(R.id.signin_edit_password);
        mEditPassword.setTypeface(Typeface.DEFAULT);
        mEditPassword.setTransformationMethod(new PasswordTransformationMethod());

        mTextForgotPassword = (TextView) view.findViewById(R.id.text_link_forgot_password);
        // The span runs from 0 to the full text length, so the whole link text is underlined. The
        // sign-up link below is handled the same way.
        SpannableString forgetPasswordContent = new SpannableString(mTextForgotPassword.getText().toString());
        UnderlineSpan underlineSpan = new UnderlineSpan();
        forgetPasswordContent.setSpan(underlineSpan, 0, mTextForgotPassword.getText().toString().length(), 0);
        mTextForgotPassword.setText(forgetPasswordContent);

        mButtonSignIn = (Button) view.findViewById(R.id.button_sign_in);
        mButtonBack = (RelativeLayout) view.findViewById(R.id.back_action);
        mBtnSignupIntro = (TextView) view.findViewById(R.id.text_link_sign_up);

        SpannableString singnUpContent = new SpannableString(mBtnSignupIntro.getText().toString());
        UnderlineSpan singnUpUnderLine = new UnderlineSpan();
        singnUpContent.setSpan(singnUpUnderLine, 0, mBtnSignupIntro.getText().toString().length(), 0);

        mBtnSignupIntro.setText(singnUpContent);
    }

    private void destroyThread() {
        // Interrupting and then nulling the field lets a later request start a fresh thread.
        if (mSendResetPasswordRequestThread != null) {
            mSendResetPasswordRequestThread.interrupt();
            mSendResetPasswordRequestThread = null;
        }
    }

    private class SendResetPasswordRequestThread extends Thread {

        private String mEmail;

        public SendResetPasswordRequestThread(String email) {
            mEmail = email;
        }

        @Override
        public void run() {
            super.run();
            try {
                // Waits two seconds and then posts RESET_REQUEST_RESULT_OK with the email as the
                // message object. An interrupt during the sleep is only logged, and the result is
                // still posted.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // mResultHandler is bound to the looper of the thread that created the fragment, so
            // handleMessage runs there and not on this worker.
            mResultHandler.obtainMessage(RESET_REQUEST_RESULT_OK, mEmail).sendToTarget();
            return;
        }
    }

    private void updateSignInButton() {
        // The email is trimmed, so whitespace alone counts as empty, but the password is not.
        // Email "  " with password "a" disables the button, while email "a" with password " "
        // enables it. A null field is skipped and does not block the button.
        boolean isComplete = true;
        if (mEditEmail != null && mEditEmail.getText().toString().trim().equals("")) {
            isComplete = false;
        }
        if (mEditPassword != null && mEditPassword.getText().toString().equals("")) {
            isComplete = false;
        }
        mButtonSignIn.setEnabled(isComplete);

        // When enabled, the text uses the theme colour resource in customized mode and white
        // otherwise. It is grey whenever disabled.
        if (mCustomize == true) {
            mButtonSignIn.setTextColor(isComplete ? getResources().getColor(R.color.aop_iot_theme_button_text) : Color.GRAY);
        } else {
            mButtonSignIn.setTextColor(isComplete ? Color.WHITE : Color.GRAY);
        }
    }

    private final View.OnClickListener mSignInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When offline, a page reached from the setup flow opens the Wi-Fi picker, and any
            // other page shows the no-connection dialog. When online, the credentials bundle goes
            // to startSignIn.
            NetworkUtility networkUtility = new NetworkUtility(mActivity);
            if (networkUtility.isNetworkConnected() == false) {
                if (mFromOobe) {
                    // show wlan setting
                    NetworkUtility.launchPicWifiActivity(mActivity);
                } else {
                    InnerUtil.showNoConnectionDialog(mActivity);
                }
            } else {
                 ((AccountManageActivity) mActivity).startSignIn(prepareUserInfo());
            }
        }
    };

    private Bundle prepareUserInfo() {
        Bundle info = new Bundle();

        info.putString("account_bundle_email", mEditEmail.getText().toString());
        info.putString("account_bundle_password", mEditPassword.getText()
                .toString());
        // The EULA-agreed flag is always sent as false from this page.
        info.putBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", false);

        // A registered device sends no register flag at all, rather than sending false.
        if (!mIsDeviceRegistered) {
            info.putBoolean("com.galdador.ccd.extra.REGISTER_PRODUCT", mNeedRegisterProduct);
        }

        return info;
    }

    private View.OnClickListener mCheckBoxClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.sign_in_register_product) {
                // The flag and the view's selected state are toggled together, so the checkbox
                // always matches what prepareUserInfo sends.
                mNeedRegisterProduct = !mNeedRegisterProduct;
                v.setSelected(mNeedRegisterProduct);
            }
        }
    };

    private final View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.onBackPressed();
        }
    };

    private final Handler mResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A result that comes after the user left the page shows nothing.
            if (!isAdded()) {
                destroyThread();
                return;
            }
            switch (msg.what) {
                case RESET_REQUEST_RESULT_OK:
                    // msg.obj carries the email posted by the thread, and String.format
                    // substitutes it into the dialog text resource.
                    String email = (String) msg.obj;
                    String emailContent = String.format(
                            getText(R.string.signin_dialog_content_reset_account).toString(),
                            email);
                    new MessageDialog(mActivity)
                            .setDialogTitle(R.string.signin_dialog_title_reset_account)
                            .setDialogMessage(emailContent)
                            .show();
                    break;
                case RESET_REQUEST_RESULT_NO_ACCOUNT:
                    new MessageDialog(mActivity)
                            .setDialogTitle(R.string.signin_dialog_title_reset_account)
                            .setDialogMessage(R.string.signin_dialog_content_no_account)
                            .show();
                    break;
                default:
                    break;
            }
            // The thread reference is cleared after every message, including unknown codes.
            destroyThread();
        }
    };
}

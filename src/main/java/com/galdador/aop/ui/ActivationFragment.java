/*
 * Shows the screen for an account that still needs email activation and pops a mandatory notice
 * dialog on creation. The host must be an AccountManageActivity, which sets the email, password
 * and OOBE flag through the setters before committing the fragment. The sign-in and resend
 * controls call back into its startSignIn and startResend. Finish and back either close the
 * activity or, in OOBE mode, show the skip dialog.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;

public class ActivationFragment extends Fragment {
    private final static String TAG = "ActivationFragment";
    private TextView mTextSummary;
    private Button mButtonFinish;
    private Button mButtonSignin;
    private TextView mTextResendEmail;
    /**
     * Set in onCreate; the listeners and onBackPressed dereference it and cast it to
     * AccountManageActivity.
     */
    private Activity mActivity = null;
    private String mEmail;
    private String mPassword;
    private boolean mFromOobe = false;

    public void setFromOobe(boolean isFromOobe){
        L.i(TAG, "setFromOobe with isFromOobe = " + isFromOobe);
        mFromOobe = isFromOobe;
    }

    public void setUserInfo(String email, String password){
        mEmail = email;
        mPassword = password;
        L.i(TAG, "setUserInfo with email = " + mEmail);
    }

    private final View.OnClickListener mFinishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mFromOobe) {
                InnerUtil.showSkipOobeDialog(mActivity);
            } else {
                mActivity.finish();
            }
        }
    };

    private final View.OnClickListener mSigninClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((AccountManageActivity)mActivity).startSignIn(prepareUserInfo());
        }
    };

    private final View.OnClickListener mResendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((AccountManageActivity)mActivity).startResend(mEmail);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();

        // Mandatory popup when sign-in with an account which has not been activated
        new MessageDialog(mActivity).setDialogTitle(R.string.sign_in_id_not_activated_title)
                .setDialogMessage(R.string.sign_in_id_not_activated_message)
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.aop_congratulation_activity, container, false);
        findViewsAndSetEvents(fragmentLayout);

        return fragmentLayout;

    }

    private void findViewsAndSetEvents(View fragmentLayout) {
        mTextSummary = (TextView) fragmentLayout.findViewById(R.id.sign_up_summary);
        // mEmail fills the format placeholder, so setUserInfo must come before the view is built;
        // a null email prints as null.
        mTextSummary.setText(String.format(getString(R.string.sign_up_verify_id_message), mEmail));

        mButtonFinish = (Button) fragmentLayout.findViewById(R.id.sign_up_button_finish);
        mButtonSignin = (Button) fragmentLayout.findViewById(R.id.sign_up_button_signin);
        mTextResendEmail = (TextView) fragmentLayout.findViewById(R.id.sign_up_resend_mail);
        mButtonFinish.setOnClickListener(mFinishClickListener);
        mButtonSignin.setOnClickListener(mSigninClickListener);
        mTextResendEmail.setOnClickListener(mResendClickListener);
        // In OOBE mode the finish button reads skip, and its listener shows the skip dialog
        // instead of finishing.
        if(mFromOobe){
            mButtonFinish.setText(R.string.skip);
        }
    }

    /**
     * Not a Fragment override, so it runs only when something calls it directly.
     */
    public void onBackPressed(){
        if(mFromOobe){
            InnerUtil.showSkipOobeDialog(mActivity);
        } else {
            mActivity.finish();
        }
    }

    /**
     * Rebuilds the sign-in bundle from the stored credentials with the EULA not yet agreed, so the
     * EULA retry in AccountManageActivity can still occur.
     */
    private Bundle prepareUserInfo() {
        Bundle userInfo = new Bundle();
        userInfo.putString("account_bundle_email", mEmail);
        userInfo.putString("account_bundle_password", mPassword);
        userInfo.putBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", false);
        return userInfo;
    }
}

package com.galdador.aop.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.NetworkUtility;

import java.util.Locale;

/**
 * Sign-up screen. Like SignInFragment it assumes AccountManageActivity hosts it, which runs the
 * sign-up with the bundle made here.
 */
public class SignUpFragment extends Fragment {
    private Activity mActivity;
    private boolean mFromOobe = false;
    private boolean mCustomize = false;
    private int mBackgroundResourceId;
    private int mTextColor;
    private EditText mEditFirstName, mEditLastName, mEditEmail, mEditPassword;
    private CheckBox mCheckRegister, mCheckContact;

    /** Must be called before onCreateView. */
    public void setCustomizeParameters(int backgroundId, int textColor) {
        mBackgroundResourceId = backgroundId;
        mTextColor = textColor;
        mCustomize = true;
    }

    public void setFromOobe(boolean fromOobe) {
        mFromOobe = fromOobe;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        View view = inflater.inflate(R.layout.aop_sign_up_activity, container, false);
        mEditFirstName = (EditText) view.findViewById(R.id.signup_edit_firstname);
        mEditLastName = (EditText) view.findViewById(R.id.signup_edit_lastname);
        mEditEmail = (EditText) view.findViewById(R.id.signup_edit_email);
        mEditPassword = (EditText) view.findViewById(R.id.signup_edit_password);
        mCheckContact = (CheckBox) view.findViewById(R.id.sign_up_contact_agreement);
        mCheckRegister = (CheckBox) view.findViewById(R.id.sign_up_register_product);
        // Only the maker's devices can be registered, and the box starts checked there.
        mCheckRegister.setChecked(CcdSdkDefines.isAcerDevice());
        mCheckRegister.setVisibility(CcdSdkDefines.isAcerDevice() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.button_sign_up).setOnClickListener(mSignUpClickListener);
        view.findViewById(R.id.back_action).setOnClickListener(mBackClickListener);
        view.findViewById(R.id.text_link_sign_in).setOnClickListener(mBackClickListener);
        if (mCustomize) {
            view.findViewById(R.id.rootLayout).setBackgroundResource(mBackgroundResourceId);
            ((TextView) view.findViewById(R.id.sign_up_title)).setTextColor(mTextColor);
        }
        return view;
    }

    private final View.OnClickListener mSignUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = mEditEmail.getText().toString().trim();
            if (email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                new MessageDialog(mActivity).setDialogTitle(R.string.aop_sign_up).setDialogMessage(
                        email.length() == 0 ? R.string.message_email_empty : R.string.message_email_invalid).show();
            } else if (!new NetworkUtility(mActivity).isNetworkConnected()) {
                if (mFromOobe) {
                    NetworkUtility.launchPicWifiActivity(mActivity);
                } else {
                    InnerUtil.showNoConnectionDialog(mActivity);
                }
            } else {
                Bundle info = new Bundle();
                info.putString("account_bundle_firstname", mEditFirstName.getText().toString());
                info.putString("account_bundle_lastname", mEditLastName.getText().toString());
                info.putString("account_bundle_email", email);
                info.putString("account_bundle_password", mEditPassword.getText().toString());
                info.putString("account_bundle_region", Locale.getDefault().getCountry());
                info.putString("account_bundle_language", Locale.getDefault().getLanguage());
                info.putBoolean("com.galdador.ccd.extra.REGISTER_PRODUCT", mCheckRegister.isChecked());
                info.putBoolean("com.galdador.ccd.extra.CONTACT_AGREEMENT", mCheckContact.isChecked());
                ((AccountManageActivity) mActivity).startSignUp(info);
            }
        }
    };

    private final View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.onBackPressed();
        }
    };
}

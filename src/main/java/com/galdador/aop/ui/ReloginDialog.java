package com.galdador.aop.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.galdador.aop.R;

/** Asks the signed-out user for the password of the given account again. */
public class ReloginDialog extends AlertDialog {

    public interface OnSigninCallback {
        void onSigninClickListener(Bundle userInfo);
    }

    private String mEmail;
    private Activity mParentActivity;
    private OnSigninCallback mCallback;
    private final EditText mEditPassword;

    public ReloginDialog(Context context) {
        super(context);
        mEditPassword = new EditText(context);
        mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setView(mEditPassword);
        setButton(BUTTON_POSITIVE, context.getText(R.string.dialog_signin_ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle info = new Bundle();
                info.putString("account_bundle_email", mEmail);
                info.putString("account_bundle_password", mEditPassword.getText().toString());
                info.putBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_RELOGIN", true);
                info.putBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", false);
                if (mCallback != null) mCallback.onSigninClickListener(info);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(R.string.button_cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mParentActivity != null) mParentActivity.finish();
            }
        });
    }

    public void setEmail(String email) {
        mEmail = email;
        setMessage(email);
    }

    public void setParentActivity(Activity activity) {
        mParentActivity = activity;
    }

    public void setOnSigninListener(OnSigninCallback callback) {
        mCallback = callback;
    }
}

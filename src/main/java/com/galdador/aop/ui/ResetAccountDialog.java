package com.galdador.aop.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.galdador.aop.R;

/** Asks for the e-mail of the account whose password is to be reset. */
public class ResetAccountDialog extends AlertDialog {
    private final EditText mEditEmail;

    public ResetAccountDialog(Context context) {
        super(context);
        setTitle(R.string.signin_dialog_title_reset_account);
        mEditEmail = new EditText(context);
        mEditEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        setView(mEditEmail);
    }

    public EditText getEditEmail() {
        return mEditEmail;
    }
}

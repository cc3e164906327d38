package com.galdador.aop.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.galdador.aop.R;

/** Spinner shown while an account request runs; the type (a bundle_process_type) picks its text. */
public class ProgressingDialog extends ProgressDialog {

    public ProgressingDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    /** 153 sign-in, 160 sign-up, 152 resend mail. */
    public void setProgressType(int type) {
        setMessage(getContext().getText(type == 153 ? R.string.aop_progress_sign_in
                : type == 160 ? R.string.aop_progress_sign_up : R.string.aop_progress_resend));
    }
}

package com.galdador.aop.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Question with an affirmative left button and a cancelling right one; either button closes it. */
public class QuestionDialog extends AlertDialog {
    protected Context mContext;
    private final boolean mConfirmOnly;
    private View.OnClickListener mLeftListener;
    private View.OnClickListener mRightListener;

    private final DialogInterface.OnClickListener mButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            View.OnClickListener listener = which == BUTTON_POSITIVE ? mLeftListener : mRightListener;
            if (listener != null) listener.onClick(getButton(which));
        }
    };

    public QuestionDialog(Context context) {
        this(context, false);
    }

    /** confirmOnly: only the left button is shown. */
    public QuestionDialog(Context context, boolean confirmOnly) {
        super(context);
        mContext = context;
        mConfirmOnly = confirmOnly;
    }

    public void setDialogTitle(int titleResId) {
        setTitle(titleResId);
    }

    public void setDialogMessage(int messageResId) {
        setMessage(mContext.getText(messageResId));
    }

    public void setDialogMessage(String message) {
        setMessage(message);
    }

    public void setDialogLeftBtnText(int textResId) {
        setButton(BUTTON_POSITIVE, mContext.getText(textResId), mButtonListener);
    }

    public void setDialogRightBtnText(int textResId) {
        if (!mConfirmOnly) setButton(BUTTON_NEGATIVE, mContext.getText(textResId), mButtonListener);
    }

    public void setLeftBtnClickListener(View.OnClickListener listener) {
        mLeftListener = listener;
    }

    public void setRightBtnClickListener(View.OnClickListener listener) {
        mRightListener = listener;
    }
}

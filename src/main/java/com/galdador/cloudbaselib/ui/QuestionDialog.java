/*
 * Wraps an AlertDialog whose body is an inflated message view, with setters for the title, the
 * message and three buttons. Each button text setter attaches one of three internal
 * DialogInterface listeners, which at click time forward to the View.OnClickListener the caller
 * set, passing the dialog's matching button. Because those listeners read the caller's handler
 * fields only when clicked, handlers may be set before or after the text. Subclasses that swap the
 * internal listeners must do so before the text setters run. show() and dismiss() act only when
 * the current visibility calls for it.
 */
package com.galdador.cloudbaselib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galdador.cloudbaselib.R;

public class QuestionDialog {

    protected Activity mActivity = null;
    protected Context mContext = null;
    protected AlertDialog mDialog = null;

    protected View mCustomView = null;
    protected TextView mMessage = null;

    /**
     * Caller-supplied handlers; while null, a click does nothing beyond the dialog's own handling.
     */
    protected View.OnClickListener mNegativeBtnClickListener;
    protected View.OnClickListener mPositiveBtnClickListener;
    protected View.OnClickListener mNeutralBtnClickListener;

    /**
     * Forwards to the caller's negative handler; protected so subclasses can replace it with their
     * own action.
     */
    protected DialogInterface.OnClickListener mThisNegativeBtnListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mNegativeBtnClickListener != null) {
                mNegativeBtnClickListener.onClick(mDialog
                        .getButton(DialogInterface.BUTTON_NEGATIVE));
            }
        }
    };

    protected DialogInterface.OnClickListener mThisPositiveBtnListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mPositiveBtnClickListener != null) {
                mPositiveBtnClickListener.onClick(mDialog
                        .getButton(DialogInterface.BUTTON_POSITIVE));
            }
        }
    };

    protected DialogInterface.OnClickListener mThisNeutralBtnListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mNeutralBtnClickListener != null) {
                mNeutralBtnClickListener.onClick(mDialog.getButton(DialogInterface.BUTTON_NEUTRAL));
            }
        }
    };

    public QuestionDialog(Activity activity) {
        this(activity, false);
    }

    public QuestionDialog(Activity activity, boolean ConfirmOnly) {
        mActivity = activity;
        mContext = new ContextThemeWrapper(mActivity, R.style.Theme_AppCompat_Light);
        mDialog = new AlertDialog.Builder(mContext).create();
        // Touching outside is off by default; setCanceledOnTouchOutside() can turn it back on.
        mDialog.setCanceledOnTouchOutside(false);

        // Runs from the constructor, so an override in a subclass executes before that subclass's
        // own field initializers.
        initial(ConfirmOnly);
    }

    protected void initial(boolean ConfirmOnly) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated without a parent; the dialog becomes its container through setView().
        mCustomView = inflater.inflate(R.layout.dialog_question_content, null);
        mMessage = (TextView) mCustomView.findViewById(R.id.dialog_text_message);

        mDialog.setView(mCustomView);
    }

    public void setNegativeButtonClickListener(View.OnClickListener listener) {
        mNegativeBtnClickListener = listener;
    }

    public void setPositiveButtonClickListener(View.OnClickListener listener) {
        mPositiveBtnClickListener = listener;
    }

    public void setNeutralButtonClickListener(View.OnClickListener listener) {
        mNeutralBtnClickListener = listener;
    }

    public void setDialogTitle(int titleResId) {

        mDialog.setTitle(titleResId);
    }

    public void setDialogTitle(String title) {
        // Null becomes an empty title instead of being passed to the dialog.
        if (title == null)
            title = "";

        mDialog.setTitle(title);
    }

    public void setDialogMessage(int messageResId) {
        // Resolves the resource through the activity; a null result shows an empty message.
        CharSequence message = mActivity.getText(messageResId);
        String msg = "";
        if (message != null)
            msg = message.toString();

        mMessage.setText(msg);
    }

    public void setDialogMessage(String message) {
        if (message == null)
            message = "";

        mMessage.setText(message);
    }

    public void setDialogMessage(CharSequence message) {
        if (message == null)
            message = "";

        mMessage.setText(message);
    }

    public void setDialogNegativeButtonText(int buttonNegativeResId) {
        // Id 0 means no custom label, so setDialogNegativeButtonText(0) shows the platform Cancel
        // text.
        if (buttonNegativeResId == 0) {
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    mActivity.getString(android.R.string.cancel), mThisNegativeBtnListener);
        } else {
            CharSequence message = mActivity.getText(buttonNegativeResId);
            String msg = "";
            if (message != null)
                msg = message.toString();
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, msg, mThisNegativeBtnListener);
        }
    }

    public void setDialogPositiveButtonText(int buttonPositiveResId) {
        if (buttonPositiveResId == 0) {
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    mActivity.getString(android.R.string.ok), mThisPositiveBtnListener);
        } else {
            CharSequence message = mActivity.getText(buttonPositiveResId);
            String msg = "";
            if (message != null)
                msg = message.toString();
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE, msg, mThisPositiveBtnListener);
        }
    }

    public void setDialogNeutralButtonText(int buttonNeutralResId) {
        if (buttonNeutralResId == 0) {
            // The neutral default also falls back to the platform cancel text, not a separate
            // label.
            mDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                    mActivity.getString(android.R.string.cancel), mThisNeutralBtnListener);
        } else {
            CharSequence message = mActivity.getText(buttonNeutralResId);
            String msg = "";
            if (message != null)
                msg = message.toString();
            mDialog.setButton(DialogInterface.BUTTON_NEUTRAL, msg, mThisNeutralBtnListener);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        mDialog.setOnKeyListener(listener);
    }

    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    public void setCanceledOnTouchOutside(boolean cancelable) {
        mDialog.setCanceledOnTouchOutside(cancelable);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mDialog.setOnCancelListener(listener);
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public AlertDialog show() {
        // Calling show() twice does not show the dialog again; the same AlertDialog is returned
        // either way so callers can reach its buttons.
        if (!isShowing()) {
            mDialog.show();
        }

        return mDialog;
    }

    public void dismiss() {
        // Skips the call when hidden, so button handlers can call dismiss() without checking
        // first.
        if (isShowing()) {
            mDialog.dismiss();
        }
    }
}

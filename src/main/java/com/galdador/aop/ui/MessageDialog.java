package com.galdador.aop.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.galdador.aop.R;

/** A message with one OK button, which closes it. */
public class MessageDialog extends AlertDialog {
    private View.OnClickListener mOkListener;

    public MessageDialog(Context context) {
        super(context);
        setButton(BUTTON_POSITIVE, context.getText(R.string.update_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mOkListener != null) mOkListener.onClick(getButton(which));
            }
        });
    }

    public MessageDialog setDialogTitle(int titleResId) {
        setTitle(titleResId);
        return this;
    }

    public MessageDialog setDialogMessage(int messageResId) {
        setMessage(getContext().getText(messageResId));
        return this;
    }

    public MessageDialog setDialogMessage(String message) {
        setMessage(message);
        return this;
    }

    public MessageDialog setOkClickListener(View.OnClickListener listener) {
        mOkListener = listener;
        return this;
    }
}

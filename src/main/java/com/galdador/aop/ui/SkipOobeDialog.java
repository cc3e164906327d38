/*
 * Asks the user to confirm skipping the setup flow. The left button cancels, and the right button
 * finishes the host activity and then opens the home screen.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.galdador.aop.R;

public class SkipOobeDialog extends QuestionDialog {
    private View.OnClickListener mButtonSkipClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The right button acts only when the dialog's context is an Activity; with any other
            // context it does nothing here.
            if (mContext != null && mContext instanceof Activity) {
                Activity activity = (Activity) mContext;
                activity.finish();
                InnerUtil.launchHome(activity);
            }
        }
    };

    public SkipOobeDialog(Context context) {
        super(context);
        setDialogTitle(android.R.string.dialog_alert_title);
        setDialogMessage(R.string.skip_oobe_dialog_message);
        setDialogLeftBtnText(R.string.button_cancel);
        setDialogRightBtnText(R.string.update_button_ok);
        setRightBtnClickListener(mButtonSkipClickListener);
    }
}

/*
 * Question dialog whose negative button only closes it and whose positive button opens the system
 * settings screen before closing.
 */
package com.galdador.cloudbaselib.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class NetworkErrorDialog extends QuestionDialog {

    public NetworkErrorDialog(Activity context) {
        super(context);

        // These replace the base forwarding listeners, so handlers passed to the base click
        // setters are not used; the button text must be set after construction for these to be
        // attached.
        mThisNegativeBtnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        };

        mThisPositiveBtnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mActivity != null) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    mActivity.startActivity(intent);
                }
                dismiss();
            }
        };

    }
}

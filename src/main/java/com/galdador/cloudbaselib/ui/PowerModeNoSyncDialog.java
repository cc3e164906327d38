/*
 * Question dialog whose positive button opens Wi-Fi settings, whose neutral button opens a
 * settings dashboard, and whose negative button just closes it. The three listeners replace the
 * base class forwarding ones. Each is attached only when the matching button text setter runs, so
 * those setters have to be called after construction and after any replacement listener is set.
 */
package com.galdador.cloudbaselib.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.utility.Sys;

public class PowerModeNoSyncDialog extends QuestionDialog {

    public PowerModeNoSyncDialog(Activity context) {
        super(context);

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
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    mActivity.startActivity(intent);
                }
                // Each handler closes the dialog whether or not an activity is present.
                dismiss();
            }
        };

        mThisNeutralBtnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mActivity != null) {
                    String packageName = mActivity.getPackageName();
                    // The type is derived from this app's package name, so the same dialog picks a
                    // different settings screen per app.
                    int appType = Sys.getAppType(packageName);
                    // Known app types open the local settings; anything else opens the portal settings
                    if (appType == 3 || appType == 2
                            || appType == 0 || appType == 1
                            || appType == 4) {
                        Intent intentSetting = new Intent();
                        intentSetting.setClass(mActivity, SettingsDashboardActivity.class);
                        mActivity.startActivity(intentSetting);
                    } else {
                        // Any other app type launches a dashboard in a separate package by
                        // explicit class name, asking it to show only its general settings.
                        final String CLASS_NAME = "com.galdador.ccd.ui.SettingsDashboardActivity";
                        final String PACKAGE_NAME = "com.galdador.ccd";
                        final String EXTRA_KEY_SETTING_GENERAL_ONLY = "com.galdador.ccd.extra.EXTRA_KEY_SETTING_GENERAL_ONLY";
                        Intent protalIntent = new Intent();
                        protalIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
                        protalIntent.putExtra(EXTRA_KEY_SETTING_GENERAL_ONLY, true);
                        mActivity.startActivity(protalIntent);
                    }
                }
                dismiss();
            }
        };

    }

    /**
     * Replaces the Wi-Fi handler; call it before setting the positive button text, since the
     * dialog keeps whichever listener object was passed at that time.
     */
    public void setPositiveBtnOnClickListener(DialogInterface.OnClickListener listener) {
        mThisPositiveBtnListener = listener;
    }
}

package com.galdador.cloudbaselib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galdador.cloudbaselib.utility.Sys;

/**
 * Base of the app's screens: while a passcode is set, the lock screen comes up whenever the app
 * returns to the foreground. Screens the app starts itself (isStartActivity) do not lock again.
 */
public class PasscodeBaseActivity extends AppCompatActivity {
    private static final String ACTION_UNLOCK_SUCCESS = "com.galdador.remotefiles.unlocksuccess";
    private static final String ACTION_UNLOCK_FAIL = "com.galdador.remotefiles.unlockfail";
    /** Unlocked until no screen of the app is started any more. */
    private static boolean sUnlocked = false;
    private static int sStartedCount = 0;

    /** True from an in-app startActivity* until the end of the next onResume. */
    protected boolean isStartActivity = false;

    private final BroadcastReceiver mUnlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_UNLOCK_SUCCESS.equals(intent.getAction())) {
                sUnlocked = true;
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(ACTION_UNLOCK_SUCCESS);
        filter.addAction(ACTION_UNLOCK_FAIL);
        // Only the app's own lock screen, which holds this signature permission, may send these.
        registerReceiver(mUnlockReceiver, filter, "com.galdador.aop.permission.DATA_SYNCHRONIZATION", null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        sStartedCount++;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!sUnlocked && !isStartActivity && Sys.isPasscodeLockEnable(this)) {
            startPasscodeLockActivity(new Intent().setClassName(this,
                    "com.galdador.remotefiles.activity.PasscodeLock").putExtra("open_mode", 0));
        }
        isStartActivity = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (--sStartedCount == 0 && !isChangingConfigurations()) {
            sUnlocked = false;
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mUnlockReceiver);
        super.onDestroy();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        isStartActivity = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    protected void startPasscodeLockActivity(Intent intent) {
        startActivity(intent);
    }
}

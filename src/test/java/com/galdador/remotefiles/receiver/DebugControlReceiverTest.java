package com.galdador.remotefiles.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DebugControlReceiverTest {

    @Test
    public void onlyTheAppItselfCanSwitchPremiumMode() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(app.getPackageManager().getReceiverInfo(
                new ComponentName(app, DebugControlReceiver.class), 0).exported);

        app.sendBroadcast(new Intent("com.galdador.remotefiles.DebugDump").putExtra("premium_mode", true));
        ShadowLooper.idleMainLooper();
        assertEquals("Premium Mode : true", ShadowLog.getLogsForTag("DebugControlReceiver").get(0).msg);
    }
}

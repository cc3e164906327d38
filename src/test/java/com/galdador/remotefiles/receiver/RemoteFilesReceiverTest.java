package com.galdador.remotefiles.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.galdador.remotefiles.service.DownloadService;
import com.galdador.remotefiles.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteFilesReceiverTest {
    private static final String TYPE = "com.galdador.accounts.ACERCLOUD";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final RemoteFilesReceiver mReceiver = new RemoteFilesReceiver();

    @Before
    public void signIn() {
        AccountManager.get(mApp).addAccountExplicitly(new Account("user", TYPE), null, null);
    }

    @Test
    public void connectivityBackResumesDownloads() {
        Utils.isCurrentNetowkConnected = false;
        mReceiver.onReceive(mApp, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("EXTRA_ACTION", 0));
        assertTrue(Utils.isCurrentNetowkConnected);
    }

    @Test
    public void logoutRemovesTheAccountAndItsLossClearsPasscodeAndSignIn() {
        Utils.setPasscodeLock(mApp, "1234");
        Utils.setRemoteFilesSignIn(mApp, true);

        mReceiver.onReceive(mApp, new Intent("com.galdador.aop.action.LOGOUT_START")
                .putExtra("com.galdador.aop.extra.LOGOUT_REASON_CODE", 2));
        assertEquals(0, AccountManager.get(mApp).getAccountsByType(TYPE).length);
        mReceiver.onReceive(mApp, new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        assertNull(Utils.getPasscodeLock(mApp));
        assertFalse(Utils.isRemoteFilesSignIn(mApp));

        mReceiver.onReceive(mApp, new Intent("com.galdador.aop.action.LOGOUT_FINISH")
                .putExtra("com.galdador.aop.extra.LOGOUT_PACKAGE_NAME", mApp.getPackageName()));
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        assertEquals("com.galdador.cloudbaselib.action.ACTION_SETTING_LOGOUT_FINISH_DIALOG",
                sent.get(sent.size() - 1).getAction());
    }
}

package com.galdador.aop.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.remotefiles.utility.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** Sign-out from the settings: the account goes, and with it the daemon session and the app's sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void signOutFromSettingsEndsTheDaemonSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("localccd.root", tmp.getRoot().getPath());
        Files.write(new File(tmp.getRoot(), "account.json").toPath(),
                "{\"email\":\"a@b.c\",\"password\":\"pw\",\"userId\":7,\"validated\":true}".getBytes());
        CcdiClient client = new CcdiClient(app, "0000000602000008");
        client.initSDK(r -> { }, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, client.login("a@b.c", "pw", true, false));
        AccountManager.get(app).addAccountExplicitly(new Account("a@b.c", "com.galdador.accounts.ACERCLOUD"), null, null);
        Utils.setRemoteFilesSignIn(app, true);

        SettingsDashboardActivity settings = Robolectric.buildActivity(SettingsDashboardActivity.class, new Intent()
                .putExtra("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT",
                        SettingsDashboardActivity.ACCOUNT_FRAGMENT)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.signout_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(client.isLoggedIn());
        assertFalse(new AccountApi(app).isLoggedIn());
        assertFalse(Utils.isRemoteFilesSignIn(app));
        assertTrue(settings.isFinishing());
    }
}

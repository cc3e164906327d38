package com.galdador.cloudbaselib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.galdador.cloudbaselib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Signing in with the account another app signed the daemon in with and shared. */
@RunWith(RobolectricTestRunner.class)
public class AccountConfirmActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void yesSignsInWithTheSharedAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = tmp.getRoot();
        System.setProperty("localccd.root", root.getPath());
        Files.write(new File(root, "account.json").toPath(),
                "{\"email\":\"a@b.c\",\"password\":\"pw\",\"userId\":7,\"validated\":true}".getBytes());
        Files.write(new File(root, "session").toPath(), "7".getBytes());
        Files.write(new File(root, "device_id").toPath(), "9".getBytes());
        Bundle shared = new Bundle();
        shared.putString("com.galdador.ccd.extra.ACCOUNT_SHARED", "{\"USER_ID\":7,\"DEVICE_ID\":9}");
        AccountManager.get(app).addAccountExplicitly(new Account("a@b.c", "com.galdador.accounts.ACERCLOUD"), null, shared);

        AccountConfirmActivity a = Robolectric.buildActivity(AccountConfirmActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a@b.c", ((TextView) a.findViewById(R.id.sso_acer_id)).getText().toString());
        a.findViewById(R.id.button_sso_yes).performClick();
        for (int i = 0; i < 50 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(AccountConfirmActivity.RESULT_YES, shadowOf(a).getResultCode());
    }
}

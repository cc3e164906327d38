package com.galdador.remotefiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galdador.aop.ui.AccountManageActivity;
import com.galdador.remotefiles.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WelcomePageActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void signInFromTheWelcomePageAddsTheAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.setProperty("localccd.root", tmp.getRoot().getPath());
        Files.write(new File(tmp.getRoot(), "account.json").toPath(),
                "{\"email\":\"a@b.c\",\"password\":\"pw\",\"userId\":7,\"validated\":true,\"eulaAgreed\":true}".getBytes());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        WelcomePageActivity welcome = Robolectric.buildActivity(WelcomePageActivity.class, new Intent()
                .putExtra("com.galdador.remotefiles.EXTRA_APP_SHOW_SIGN_IN_LATER", true)).setup().get();
        Intent signIn = shadowOf(welcome).getNextStartedActivityForResult().intent;
        AccountManageActivity page = Robolectric.buildActivity(AccountManageActivity.class, signIn).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) page.findViewById(R.id.signin_edit_username)).setText("a@b.c");
        ((EditText) page.findViewById(R.id.signin_edit_password)).setText("pw");
        page.findViewById(R.id.button_sign_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(welcome).receiveResult(signIn, shadowOf(page).getResultCode(), null);
        for (int i = 0; i < 50 && !welcome.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(1, android.accounts.AccountManager.get(app).getAccountsByType("com.galdador.accounts.ACERCLOUD").length);
    }

    @Test
    public void cancelledSignInAfterSignInLaterCloses() {
        WelcomePageActivity welcome = Robolectric.buildActivity(WelcomePageActivity.class, new Intent()
                .putExtra("com.galdador.remotefiles.EXTRA_APP_SHOW_SIGN_IN_PAGE", true)
                .putExtra("com.galdador.remotefiles.EXTRA_APP_SHOW_SIGN_IN_REASON", 1)).setup().get();
        Intent signIn = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals(AccountManageActivity.class.getName(), signIn.getComponent().getClassName());
        shadowOf(welcome).receiveResult(signIn, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(welcome.isFinishing());
    }
}

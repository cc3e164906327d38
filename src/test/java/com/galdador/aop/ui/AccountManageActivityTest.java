package com.galdador.aop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galdador.aop.R;
import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.util.GlobalPreferencesManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

/** Sign-in and sign-up pages against the daemon stand-in's account. */
@RunWith(RobolectricTestRunner.class)
public class AccountManageActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void daemon() {
        System.setProperty("localccd.root", tmp.getRoot().getPath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void account(boolean validated) throws Exception {
        Files.write(new File(tmp.getRoot(), "account.json").toPath(),
                ("{\"email\":\"a@b.c\",\"password\":\"pw\",\"userId\":7,\"validated\":" + validated + "}").getBytes());
    }

    /** The page AccountApi opens for sign-in or for sign-up. */
    private AccountManageActivity open(boolean signUp) {
        Activity host = Robolectric.setupActivity(Activity.class);
        if (signUp) {
            new AccountApi(host).createAccount(1);
        } else {
            new AccountApi(host).login(1);
        }
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        AccountManageActivity activity = Robolectric.buildActivity(AccountManageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AccountManageActivity signIn(String password) {
        AccountManageActivity a = open(false);
        type(a, R.id.signin_edit_username, "a@b.c");
        type(a, R.id.signin_edit_password, password);
        click(a, R.id.button_sign_in);
        return a;
    }

    @Test
    public void signInAgreesTheLicenceOnceAndEnds() throws Exception {
        account(true);
        AccountManageActivity a = signIn("pw");
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(a.isFinishing());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(new AccountApi(a).isLoggedIn());
        assertEquals(7, GlobalPreferencesManager.getLong(a, GlobalPreferencesManager.PREFERENCE_CLOUD_PC_USER_ID, 0));
    }

    @Test
    public void wrongPasswordShowsItsMessage() throws Exception {
        account(true);
        AccountManageActivity a = signIn("nope");
        assertEquals(a.getString(R.string.cloudError_9607),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void notActivatedAccountGoesToActivation() throws Exception {
        account(false);
        assertNotNull(signIn("pw").findViewById(R.id.sign_up_summary));
    }

    @Test
    public void signUpMakesTheAccountAndItsMailActivatesIt() throws Exception {
        AccountManageActivity a = open(true);
        type(a, R.id.signup_edit_email, "new@b.c");
        type(a, R.id.signup_edit_password, "secret");
        click(a, R.id.button_sign_up);
        assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "account.json").toPath())).contains("new@b.c"));

        click(a, R.id.sign_up_resend_mail);
        assertEquals(a.getString(R.string.resend_dialog_title_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

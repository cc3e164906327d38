package com.galdador.remotefiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aop.ui.AccountManageActivity;
import com.galdador.aop.ui.WelcomeActivity;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.data.FileInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        Intent pagesIntent = shadowOf(welcome).getNextStartedActivityForResult().intent;
        WelcomeActivity pages = Robolectric.buildActivity(WelcomeActivity.class, pagesIntent).setup().get();
        pages.findViewById(R.id.welcome_button_sign_in).performClick();
        signIn(pages);

        shadowOf(welcome).receiveResult(pagesIntent, shadowOf(pages).getResultCode(), null);
        idleUntil(welcome::isFinishing);
        assertEquals(1, android.accounts.AccountManager.get(app).getAccountsByType("com.galdador.accounts.ACERCLOUD").length);
    }

    private ActivityController<MainActivity> mMain;
    private Intent mWelcomeIntent;
    private WelcomePageActivity mWelcome;
    private Intent mPagesIntent;

    /** Starts the launcher signed out (one PC, Desk) and follows it to the welcome pages over the main screen. */
    private WelcomeActivity launchSignedOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("localccd.root", tmp.getRoot().getPath());
        Files.write(new File(tmp.getRoot(), "account.json").toPath(),
                "{\"email\":\"a@b.c\",\"password\":\"pw\",\"userId\":7,\"validated\":true,\"eulaAgreed\":true}".getBytes());
        new File(tmp.getRoot(), "pcs/Desk").mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.GET_ACCOUNTS", "android.permission.READ_CONTACTS");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Robolectric.buildActivity(RemoteFilesMainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        mMain = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        mWelcomeIntent = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
        mWelcome = Robolectric.buildActivity(WelcomePageActivity.class, mWelcomeIntent).setup().get();
        mPagesIntent = shadowOf(mWelcome).getNextStartedActivityForResult().intent;
        mMain.pause().stop();
        return Robolectric.buildActivity(WelcomeActivity.class, mPagesIntent).setup().get();
    }

    @Test
    public void laterLeavesTheMainScreenWithAReminderThatSignsIn() throws Exception {
        WelcomeActivity pages = launchSignedOut();
        ViewGroup items = (ViewGroup) pages.findViewById(R.id.welcome_banner_items);
        List<String> texts = new ArrayList<String>();
        for (int i = 1; i < items.getChildCount(); i++) {
            texts.add(((TextView) items.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Remote Files", "Sign in to reach the files on your PCs.",
                "Send as ZIP", "Compress files on your PC before you download or share them.",
                "Open as PDF", "Convert office files on your PC to PDF and open them here.",
                "Search by voice", "Say a file name to find it on your PC."), texts);

        pages.findViewById(R.id.welcome_button_later).performClick();
        shadowOf(mWelcome).receiveResult(mPagesIntent, shadowOf(pages).getResultCode(), null);
        assertTrue(mWelcome.isFinishing());
        MainActivity main = mMain.restart().get();
        shadowOf(main).receiveResult(mWelcomeIntent, shadowOf(mWelcome).getResultCode(), null);
        mMain.resume();
        idleUntil(() -> main.findViewById(R.id.banner_text) != null && main.findViewById(R.id.banner_text).isShown());
        assertFalse(main.isFinishing());
        assertEquals("Sign in to see your PCs.", ((TextView) main.findViewById(R.id.banner_text)).getText().toString());

        main.findViewById(R.id.banner_layout_include)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent signInIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        WelcomePageActivity signInPage = Robolectric.buildActivity(WelcomePageActivity.class, signInIntent).setup().get();
        signIn(signInPage);
        idleUntil(signInPage::isFinishing);
        shadowOf(main).receiveResult(signInIntent, shadowOf(signInPage).getResultCode(), null);
        ListView devices = (ListView) main.findViewById(R.id.device_frame).findViewById(R.id.listView);
        idleUntil(() -> {
            for (int i = 0; i < devices.getAdapter().getCount(); i++) {
                Object item = devices.getAdapter().getItem(i);
                if (item instanceof FileInfo && "Desk".equals(((FileInfo) item).getDisplayName())) {
                    return true;
                }
            }
            return false;
        });
        assertFalse(Sys.isSignInLater(main));
    }

    @Test
    public void backOnTheWelcomePagesClosesTheApp() throws Exception {
        WelcomeActivity pages = launchSignedOut();
        pages.onBackPressed();
        shadowOf(mWelcome).receiveResult(mPagesIntent, shadowOf(pages).getResultCode(), null);
        assertTrue(mWelcome.isFinishing());
        shadowOf(mMain.get()).receiveResult(mWelcomeIntent, shadowOf(mWelcome).getResultCode(), null);
        assertTrue(mMain.get().isFinishing());
    }

    /** Signs in on the sign-in page that the activity opened, and hands the page's result back to it. */
    private static void signIn(android.app.Activity from) {
        Intent signIn = shadowOf(from).getNextStartedActivityForResult().intent;
        AccountManageActivity page = Robolectric.buildActivity(AccountManageActivity.class, signIn).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) page.findViewById(R.id.signin_edit_username)).setText("a@b.c");
        ((EditText) page.findViewById(R.id.signin_edit_password)).setText("pw");
        page.findViewById(R.id.button_sign_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(from).receiveResult(signIn, shadowOf(page).getResultCode(), null);
    }

    /** Runs the main looper until the condition holds (the daemon answers on other threads). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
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

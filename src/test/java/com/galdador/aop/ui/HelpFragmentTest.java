package com.galdador.aop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.galdador.aop.R;
import com.galdador.aop.faq.FaqDataStructure;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.remotefiles.activity.MainActivity;
import com.galdador.remotefiles.activity.RemoteFilesMainActivity;
import com.galdador.remotefiles.service.RemoteFileJobsTest;

import localccd.LocalCcd;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;

/** The help pane of the settings (FAQ list) and the answer page. */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        AccountManager.get(mContext).addAccountExplicitly(new Account("a@b.c", "com.galdador.accounts.ACERCLOUD"), null, null);
    }

    private SettingsDashboardActivity openHelp() {
        Intent intent = new Intent(mContext, SettingsDashboardActivity.class)
                .putExtra("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT", SettingsDashboardActivity.HELP_FRAGMENT);
        SettingsDashboardActivity activity = Robolectric.buildActivity(SettingsDashboardActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void offlineListsTheBundledQuestions() {
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ListView list = (ListView) openHelp().findViewById(R.id.question_list);
        assertEquals(mContext.getResources().getStringArray(R.array.aop_offline_faq_id).length, list.getAdapter().getCount());
    }

    @Test
    public void onlineWithoutTheFaqServiceOffersAReport() {
        openHelp();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mContext.getString(R.string.report_dialog_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void helpFromTheDrawerListsTheQuestionsOfTheFaqService() throws Exception {
        System.setProperty("localccd.root", mTmp.getRoot().getPath());
        mTmp.newFile("session");
        Files.write(mTmp.newFile("account.json").toPath(), "{\"email\":\"a@b.c\",\"userId\":7}".getBytes("UTF-8"));
        File faq = new File(mTmp.newFolder("faq"), "remotefiles.json");
        Files.write(faq.toPath(), ("[{\"title\":\"Q1\",\"url\":\"file:///1\"},{\"title\":\"Q2\",\"url\":\"file:///2\"},"
                + "{\"title\":\"Q3\",\"url\":\"file:///3\"}]").getBytes("UTF-8"));
        System.setProperty("galdador.faq.url", LocalCcd.get(mContext).urlPrefix() + "/faq");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        try {
            Robolectric.buildActivity(RemoteFilesMainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, app.getNextStartedActivity()).setup().get();
            main.findViewById(com.galdador.remotefiles.R.id.help_group).performClick();
            ListView list = (ListView) Robolectric.buildActivity(SettingsDashboardActivity.class, app.getNextStartedActivity())
                    .setup().get().findViewById(R.id.question_list);
            RemoteFileJobsTest.until(() -> list.getAdapter().getCount() == 3);
            assertEquals("Q3", ((FaqDataStructure.FaqItem) list.getAdapter().getItem(2)).title);

            faq.delete();
            openHelp();
            RemoteFileJobsTest.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && mContext.getString(R.string.report_dialog_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        } finally {
            System.clearProperty("galdador.faq.url");
        }
    }

    @Test
    public void answerPageLoadsTheAnswer() {
        Intent intent = new Intent(mContext, AnswerActivity.class).putExtra("com.galdador.ccd.extra.EXTRA_FAQ_URL", "file:///faq/1001.html");
        AnswerActivity activity = Robolectric.buildActivity(AnswerActivity.class, intent).setup().get();
        WebView page = (WebView) activity.findViewById(R.id.answer_content);
        assertEquals("file:///faq/1001.html", shadowOf(page).getLastLoadedUrl());
    }
}

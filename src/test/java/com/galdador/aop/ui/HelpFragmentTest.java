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
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The help pane of the settings (FAQ list) and the answer page. */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {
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
    public void answerPageLoadsTheAnswer() {
        Intent intent = new Intent(mContext, AnswerActivity.class).putExtra("com.galdador.ccd.extra.EXTRA_FAQ_URL", "file:///faq/1001.html");
        AnswerActivity activity = Robolectric.buildActivity(AnswerActivity.class, intent).setup().get();
        WebView page = (WebView) activity.findViewById(R.id.answer_content);
        assertEquals("file:///faq/1001.html", shadowOf(page).getLastLoadedUrl());
    }
}

package com.galdador.cloudbaselib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.fragment.ContactUsFragment;
import com.galdador.cloudbaselib.fragment.SettingsFragment;
import com.galdador.cloudbaselib.service.SubmitLogService;
import com.galdador.cloudbaselib.utility.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings dashboard as the app opens it: settings, account, contact-us panes and the lock. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDashboardActivityTest {

    private static void signIn() {
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("a@b.c", "com.galdador.accounts.ACERCLOUD"), null, null);
    }

    private static SettingsDashboardActivity open(int pane) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsDashboardActivity.class)
                .putExtra("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT", pane);
        SettingsDashboardActivity activity = Robolectric.buildActivity(SettingsDashboardActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment pane(SettingsDashboardActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.setting_item_content);
    }

    @Test
    public void settingsListTheRowsOfTheApp() {
        signIn();
        SettingsDashboardActivity activity = open(SettingsDashboardActivity.SETTING_FRAGMENT);
        assertTrue(pane(activity) instanceof SettingsFragment);
        ListView list = (ListView) pane(activity).getView().findViewById(R.id.listview);
        assertTrue(list.getAdapter().getCount() >= 5);
    }

    @Test
    public void signOutAsksFirstThenRemovesTheAccount() {
        signIn();
        SettingsDashboardActivity activity = open(SettingsDashboardActivity.ACCOUNT_FRAGMENT);
        pane(activity).getView().findViewById(R.id.signout_btn).performClick();
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(activity.getString(R.string.sign_out_account_caption), shadowOf(ask).getTitle().toString());
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Sys.getAcerCloudAccounts(activity).length);
    }

    @Test
    public void contactUsSendsTheFeedbackToTheLogService() {
        signIn();
        SettingsDashboardActivity activity = open(SettingsDashboardActivity.CONTACT_US_FRAGMENT);
        assertTrue(pane(activity) instanceof ContactUsFragment);
        ((EditText) activity.findViewById(R.id.feedback_description)).setText("Cannot open a file");
        activity.findViewById(R.id.feedback_right_button).performClick();
        Intent sent = shadowOf(activity).getNextStartedService();
        assertEquals(SubmitLogService.class.getName(), sent.getComponent().getClassName());
        assertEquals("Cannot open a file", sent.getStringExtra("description"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contactUsSendsTheLogsWithoutADescription() {
        signIn();
        SettingsDashboardActivity activity = open(SettingsDashboardActivity.CONTACT_US_FRAGMENT);
        assertTrue(activity.findViewById(R.id.feedback_right_button).isEnabled());
        activity.findViewById(R.id.feedback_right_button).performClick();
        assertEquals("uploadCcdLog", shadowOf(activity).getNextStartedService().getStringExtra("command"));
    }

    @Test
    public void closesWithoutAnAccount() {
        assertTrue(open(SettingsDashboardActivity.SETTING_FRAGMENT).isFinishing());
    }

    @Test
    public void passcodeLocksUntilUnlocked() {
        signIn();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Sys.PREF_PASSCODE_LOCK, "1234").commit();
        SettingsDashboardActivity activity = open(SettingsDashboardActivity.SETTING_FRAGMENT);
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.galdador.remotefiles.activity.PasscodeLock", lock.getComponent().getClassName());
        assertEquals(0, lock.getIntExtra("open_mode", -1));
        activity.sendBroadcast(new Intent("com.galdador.remotefiles.unlockfail"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

package com.galdador.remotefiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.galdador.remotefiles.R;
import com.galdador.remotefiles.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    private static final int[] KEYS = {R.id.keyboard_0, R.id.keyboard_1, R.id.keyboard_2, R.id.keyboard_3,
            R.id.keyboard_4, R.id.keyboard_5, R.id.keyboard_6, R.id.keyboard_7, R.id.keyboard_8, R.id.keyboard_9};
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        AccountManager.get(mApp).addAccountExplicitly(new Account("user", "com.galdador.accounts.ACERCLOUD"), null, null);
    }

    /** The row's PasscodeLock intent, run with the given digits typed on its keypad. */
    private PasscodeLock lockFromSetting(int row, String digits) {
        ActivityController<PasscodeSetting> controller = Robolectric.buildActivity(PasscodeSetting.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.listview);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // The lock's broadcasts must not reach a screen left open (its unlock state is app-wide).
        controller.pause().stop().destroy();
        return type(intent, digits);
    }

    private static PasscodeLock type(Intent intent, String digits) {
        PasscodeLock lock = Robolectric.buildActivity(PasscodeLock.class, intent).setup().get();
        for (char c : digits.toCharArray()) {
            lock.findViewById(KEYS[c - '0']).performClick();
        }
        return lock;
    }

    @Test
    public void setChangeAndTurnOffThePasscodeFromTheSettings() {
        assertTrue(lockFromSetting(0, "12341234").isFinishing());
        assertEquals("1234", Utils.getPasscodeLock(mApp));

        lockFromSetting(1, "123456785678");
        assertEquals("5678", Utils.getPasscodeLock(mApp));

        lockFromSetting(0, "5678");
        assertNull(Utils.getPasscodeLock(mApp));
    }

    @Test
    public void aWrongCodeKeepsTheLockAndTheRightOneUnlocks() {
        Utils.setPasscodeLock(mApp, "1234");
        Activity lock = type(new Intent(mApp, PasscodeLock.class), "1111");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(lock.isFinishing());

        type(new Intent(mApp, PasscodeLock.class), "1234");
        assertEquals("com.galdador.remotefiles.unlocksuccess",
                shadowOf(mApp).getBroadcastIntents().get(0).getAction());
        assertEquals("1234", Utils.getPasscodeLock(mApp));
    }
}

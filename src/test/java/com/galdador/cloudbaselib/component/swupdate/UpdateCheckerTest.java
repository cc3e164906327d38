package com.galdador.cloudbaselib.component.swupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.galdador.aop.service.UpdateService;
import com.galdador.cloudbaselib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check against the update service stand-in, and its optional-update dialog. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private final UpdateChecker mChecker = new UpdateChecker(mActivity, new Handler());

    @After
    public void clear() {
        System.clearProperty("galdador.update.app_version");
    }

    private Intent check() {
        mChecker.initUpdateChecker();
        mChecker.startCheckUpdate(null, false);
        return shadowOf(mActivity).getNextStartedService();
    }

    @Test
    public void newerVersionOffersTheUpdate() {
        System.setProperty("galdador.update.app_version", "99.0");
        Robolectric.buildService(UpdateService.class, check()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mActivity.getString(R.string.update_dialog_title), shadowOf(dialog).getTitle().toString());
    }

    /** Runs the check against the update stand-in and returns the dialog shown last. */
    private AlertDialog offer() {
        Robolectric.buildService(UpdateService.class, check()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void declinedVersionIsNotOfferedAgainWithoutADaemonVersion() {
        System.setProperty("galdador.update.app_version", "99.0");
        AlertDialog dialog = offer();
        // "Do not remind me again", then "Later".
        dialog.findViewById(R.id.dialog_check_box_area).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(offer().isShowing());
    }

    @Test
    public void noNetworkNoCheck() {
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(check());
    }
}

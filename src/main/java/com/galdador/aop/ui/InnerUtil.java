package com.galdador.aop.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.ImageView;

import com.galdador.aop.R;
import com.galdador.aop.util.belvolia.Utils;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.IOException;
import java.io.InputStream;

/** Helpers of the aop screens; the shared ones live in Sys. */
class InnerUtil {

    static boolean isTablet(Context context) {
        return Sys.isTablet(context);
    }

    static int getAcerCloudAppType(ApplicationInfo info) {
        return Sys.getAcerCloudAppType(info);
    }

    static void showProgressbar(ImageView view, int visibility) {
        Sys.showProgressbar(view, visibility);
    }

    static void showProgressbar(ImageView view, boolean visible) {
        Sys.showProgressbar(view, visible);
    }

    /** False in the no-sync power mode. */
    static boolean isSyncMode(Activity activity) {
        return !Sys.isNoSyncMode(activity);
    }

    static void showNoConnectionDialog(Activity activity) {
        Sys.showNoConnectionDialog(activity);
    }

    static void showSkipOobeDialog(Activity activity) {
        new SkipOobeDialog(activity).show();
    }

    static void launchHome(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Ends a sign-in (flow 1) or sign-up (flow 4): 0 closes the screen with RESULT_OK, the licence
     * not yet agreed (-30440) shows it with eulaRetry on agree, any other code shows its message.
     */
    static void postProcessLoginResult(int result, int flow, Activity activity, View.OnClickListener eulaRetry,
            String email) {
        if (result == 0) {
            Utils.cacheUserName(email, activity);
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else if (result == -30440) {
            QuestionDialog eula = new QuestionDialog(activity);
            eula.setDialogTitle(R.string.aop_eula_title);
            eula.setDialogMessage(readEula(activity));
            eula.setDialogLeftBtnText(R.string.aop_eula_agree);
            eula.setDialogRightBtnText(R.string.button_cancel);
            eula.setLeftBtnClickListener(eulaRetry);
            eula.show();
        } else {
            new MessageDialog(activity).setDialogTitle(R.string.signin_dialog_title_incorrect)
                    .setDialogMessage(Utils.errorCodeToMessage(result, activity)).show();
        }
    }

    private static String readEula(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.eula)) {
            byte[] buffer = new byte[in.available()];
            return new String(buffer, 0, in.read(buffer), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}

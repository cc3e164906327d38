package com.galdador.aop.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.ImageView;

import com.galdador.cloudbaselib.utility.Sys;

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
}

package com.galdador.aop.serviceclient;

import android.content.Context;
import android.content.pm.PackageManager;

/** Helpers of the service client classes. */
class InnerUtils {

    static boolean checkPackageExisted(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

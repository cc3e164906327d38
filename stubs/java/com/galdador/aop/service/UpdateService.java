// Stand-in for the maker's software-update service (its update server is not served): the latest
// versions come from the system properties galdador.update.app_version / .ccd_version (.critical =
// true for a required update) and are compared with the installed version.
package com.galdador.aop.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

public class UpdateService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getIntExtra("com.galdador.ccd.extra.UPDATE_ACTION", -1) == 301) {
            String pkg = intent.getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME");
            String latest = System.getProperty("galdador.update.app_version");
            int bit = 0;
            try {
                String installed = getPackageManager().getPackageInfo(pkg, 0).versionName;
                if (latest != null && compare(latest, installed) > 0) {
                    bit = Boolean.getBoolean("galdador.update.critical") ? 1 : 2;
                }
            } catch (PackageManager.NameNotFoundException e) {
                bit = 0;
            }
            sendBroadcast(new Intent("com.galdador.ccd.ACTION.SW_UPDATE").setPackage(getPackageName())
                    .putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", pkg)
                    .putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 401)
                    .putExtra("com.galdador.ccd.extra.UPDATE_BIT", bit)
                    .putExtra("com.galdador.ccd.extra.UPDATE_IS_QA", false)
                    .putExtra("com.galdador.ccd.extra.UPDATE_LAEST_CCD_VERSION", System.getProperty("galdador.update.ccd_version"))
                    .putExtra("com.galdador.ccd.extra.UPDATE_LAEST_APP_VERSION", latest));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Dotted versions, numerically part by part. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = String.valueOf(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = part(x, i) - part(y, i);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

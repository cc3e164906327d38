package localccd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galdador.aop.accounts.AccountConfig;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.util.GlobalPreferencesManager;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the maker's data-sync service that goes with the daemon: once the daemon's session
 * is this app's (its own sign-in, or a credential another app shares through ACTION_DATA_SYNC), the
 * account data counts as synced (the aop flag SYNC_DATA_UPDATED); a sign-out clears it. A session the
 * daemon already has (a sign-in made outside the app) is synced when the app binds, with the cloud
 * user and, when only one is linked, the PC in the global preferences, as CcdiClient.login stores them.
 */
final class DataSync extends BroadcastReceiver {
    private static final String FLAG = "com.galdador.aop.pref.SYNC_DATA_UPDATED";
    private static Context sContext;

    static synchronized void start(Context context) {
        if (sContext != context.getApplicationContext()) {
            sContext = context.getApplicationContext();
            sContext.registerReceiver(new DataSync(), new IntentFilter("com.galdador.aop.action.ACTION_DATA_SYNC"),
                    null, null, Context.RECEIVER_EXPORTED);
        }
    }

    static synchronized void session(LocalCcd ccd) {
        if (sContext != null && ccd.isLoggedIn()) {
            synced(true);
            GlobalPreferencesManager.putLong(sContext, GlobalPreferencesManager.PREFERENCE_CLOUD_PC_USER_ID,
                    ccd.account().optLong("userId"));
            List<File> pcs = ccd.pcs();
            if (pcs.size() == 1) {
                GlobalPreferencesManager.putLong(sContext, GlobalPreferencesManager.PREFERENCE_CLOUD_PC_DEVICE_ID, ccd.pcId(pcs.get(0)));
            }
        }
    }

    static synchronized void synced(boolean synced) {
        if (sContext != null) {
            PreferencesManager.putBoolean(sContext, FLAG, synced);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalCcd ccd;
        try {
            ccd = LocalCcd.get(context);
        } catch (java.io.IOException e) {
            return;
        }
        synced(ccd.isLoggedIn()
                && intent.getLongExtra(AccountConfig.AccountExtraInfo.EXTRA_CCD_USER_ID, 0) == ccd.account().optLong("userId")
                && intent.getLongExtra(AccountConfig.AccountExtraInfo.EXTRA_CCD_DEVICE_ID, 0) == ccd.deviceId());
    }
}

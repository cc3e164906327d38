package com.galdador.cloudbaselib.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galdador.aop.accounts.AccountConfig;
import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.ui.CheckBoxDialog;
import com.galdador.cloudbaselib.ui.NetworkErrorDialog;
import com.galdador.cloudbaselib.ui.PowerModeNoSyncDialog;
import com.galdador.cloudbaselib.ui.QuestionDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Static helpers shared by the cloud apps: account, app type, storage, sync mode and dialogs. */
public class Sys {
    private static final String TAG = "Sys";
    /** Default-preferences key of the stored passcode (absent = lock off); rf Utils keeps it. */
    public static final String PREF_PASSCODE_LOCK = "com.galdador.remotefiles.prefs.PASSCODE_LOCK";
    private static final String PREF_SIGN_IN_LATER = "com.galdador.cloudbaselib.prefs.SIGN_IN_LATER";
    private static final String PREF_DOWNLOAD_LOCATION = "com.galdador.cloudbaselib.prefs.DOWNLOAD_LOCATION";
    private static final String PREF_MOUNT_POINT = "com.galdador.cloudbaselib.prefs.EXTERNAL_MOUNT_POINT";
    private static final String PREF_STORAGE_TOKEN = "com.galdador.cloudbaselib.prefs.STORAGE_TOKEN";
    private static final String PREF_PIN_PATH_TIME = "com.galdador.cloudbaselib.prefs.PIN_PATH_MODIFIED";
    private static final String PREF_PICSTREAM_PATH = "com.galdador.cloudbaselib.prefs.PICSTREAM_PATH";
    private static final String PREF_UPDATE_APP_VERSION = "com.galdador.acermvplib.PREFERENCE_UPDATE_APP_VERSION";
    private static final String PREF_CRITICAL = "com.galdador.acermvplib.PREFERENCE_CRITICAL_UPDATE";
    private static final String PREF_OPTIONAL = "com.galdador.acermvplib.PREFERENCE_OPTIONAL_UPDATE";
    private static final String PREF_SERVER_CCD = "com.galdador.acermvplib.PREFERENCE_SERVER_CCD_VERSION";
    private static final String PREF_SERVER_APP = "com.galdador.acermvplib.PREFERENCE_SERVER_APP_VERSION";
    private static final String TOKEN_FILE = ".storage_token";
    private static final String[] PACKAGES = { "com.galdador.c5music", "com.galdador.c5video",
            "com.galdador.c5photo", "com.galdador.remotefiles", "com.docSaveNGo" };
    private static final String[] TITLE_IDS = { "0000000602000002", "0000000602000003",
            "0000000602000001", "0000000602000008", "0000000602000005" };
    private static final String[] SHORT_NAMES = { "music", "video", "photo", "remotefiles", "docs" };
    private static final String[] MVP_SERVICES = { "com.galdador.c5music.cloudservice",
            "com.galdador.c5video.cloudservice", "com.galdador.c5photo.cloudservice" };

    private static SharedPreferences prefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    // ---- account ----
    public static Account[] getAcerCloudAccounts(Context c) {
        return AccountManager.get(c).getAccountsByType(AccountConfig.AccountType.ACCOUNT_TYPE_ACER_CLOUD);
    }

    public static boolean isSignedInAcerCloud(Context c) {
        return getAcerCloudAccounts(c).length > 0;
    }

    public static String getAcerCloudId(Context c) {
        Account[] accounts = getAcerCloudAccounts(c);
        return accounts.length > 0 ? accounts[0].name : null;
    }

    public static JSONObject getSharedAccountInfo(Context c) {
        Account[] accounts = getAcerCloudAccounts(c);
        if (accounts.length == 0) return null;
        String data = AccountManager.get(c).getUserData(accounts[0], "com.galdador.ccd.extra.ACCOUNT_SHARED");
        try {
            return data == null ? null : new JSONObject(data);
        } catch (JSONException e) {
            L.e(TAG, "bad shared account info: " + e.getMessage());
            return null;
        }
    }

    /** Opens the aop sign-in screen (the request AccountApi.login makes), by name: Sys sits below the aop UI. */
    public static void signInAcerCloud(Activity act) {
        act.startActivity(new Intent().setClassName(act, "com.galdador.aop.ui.AccountManageActivity")
                .putExtra("com.galdador.ccd.extra.accounr_operation_type", 0)
                .putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", getTitleIdByPackageName(act.getPackageName())));
    }

    public static boolean isSignInLater(Context c) {
        return prefs(c).getBoolean(PREF_SIGN_IN_LATER, false);
    }

    public static void setSignInLater(Context c, boolean later) {
        prefs(c).edit().putBoolean(PREF_SIGN_IN_LATER, later).apply();
    }

    // ---- app type ----
    public static int getAppType(String packageName) {
        for (int i = 0; i < PACKAGES.length; i++) {
            if (PACKAGES[i].equals(packageName)) return i;
        }
        return -1;
    }

    public static int getAcerCloudAppType(ApplicationInfo ai) {
        return getAppType(ai.packageName);
    }

    public static boolean isMVP(int appType) {
        return appType >= 0 && appType <= 2;
    }

    public static boolean isPhotoApp(Context c) {
        return getAppType(c.getPackageName()) == 2;
    }

    public static int getAppTitleResId(int appType) {
        switch (appType) {
            case 0: return R.string.app_title_acer_music;
            case 1: return R.string.app_title_acer_video;
            case 2: return R.string.app_title_acer_photo;
            case 4: return R.string.app_title_acer_docs;
            default: return R.string.app_title_acer_remotefiles;
        }
    }

    public static String getTitleIdByPackageName(String packageName) {
        int type = getAppType(packageName);
        return type < 0 ? null : TITLE_IDS[type];
    }

    public static String getAppShortName(Context c) {
        int type = getAppType(c.getPackageName());
        return type < 0 ? c.getPackageName() : SHORT_NAMES[type];
    }

    public static String getVersionName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isTablet(Context c) {
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static boolean isInstalled(Context c, String pkg) {
        try {
            c.getPackageManager().getApplicationInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The cloud (CCD) is on the device: the portal app, or the cloud's own folder with its logs. */
    public static boolean isAcerCloudInstalled(Context c) {
        return isInstalled(c, "com.galdador.ccd") || new File(Environment.getExternalStorageDirectory(), "acerCloud").isDirectory();
    }

    public static boolean isPlayStoreInstalled(Context c) {
        return isInstalled(c, "com.android.vending");
    }

    public static boolean IsAppInSystemPrivApp(Context c, String pkg) {
        try {
            String dir = c.getPackageManager().getApplicationInfo(pkg, 0).sourceDir;
            return dir != null && dir.startsWith("/system/priv-app/");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the portal app (action 1) or, when it is absent, its store page. */
    public static void launchCcdActivity(Context c, int action, String pkg) {
        Intent i = c.getPackageManager().getLaunchIntentForPackage(pkg);
        if (i == null) i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
            L.w(TAG, "no activity for " + pkg);
        }
    }

    /** Opens the portal's update screen; false when the portal is not installed. */
    public static boolean launchCcdCheckUpdateActivity(Activity act) {
        Intent i = new Intent("com.galdador.ccd.SOFTWARE_UPDATE_ACTIVITY")
                .putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", act.getPackageName());
        if (act.getPackageManager().resolveActivity(i, 0) == null) {
            return false;
        }
        act.startActivity(i);
        return true;
    }

    /** 0: nothing to ask. The portal's own permission activity exists only with the portal installed. */
    public static int checkPortalPermission(Activity act, int requestCode) {
        return 0;
    }

    // ---- passcode and sync mode ----
    public static boolean isPasscodeLockEnable(Context c) {
        return prefs(c).getString(PREF_PASSCODE_LOCK, null) != null;
    }

    public static boolean isNoSyncMode(Context c) {
        return GlobalPreferencesManager.getInt(c, "power_mode_state", 2) == 1;
    }

    public static boolean isNoSyncMode(Context c, CcdiClient client) {
        return isNoSyncMode(c);
    }

    public static boolean isSyncMode(Context c) {
        return !isNoSyncMode(c);
    }

    /** 0 = sync allowed; 1 = power mode no sync; 2 = on mobile data with mobile syncing off; 3 = offline. */
    public static int isSyncModeCheck(Context c) {
        if (isNoSyncMode(c)) return 1;
        NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) return 3;
        return ni.getType() == ConnectivityManager.TYPE_MOBILE && !getMobileNetworkSyncing(c) ? 2 : 0;
    }

    public static PowerModeNoSyncDialog showSyncModeDialogOrToast(Activity act, int type,
            DialogInterface.OnClickListener enable) {
        if (type == 3) {
            Toast.makeText(act, R.string.toast_internet_lost, Toast.LENGTH_SHORT).show();
            return null;
        }
        PowerModeNoSyncDialog d = new PowerModeNoSyncDialog(act);
        if (type == 2) d.setPositiveBtnOnClickListener(enable);
        d.setDialogTitle(getAppTitleResId(getAppType(act.getPackageName())));
        d.setDialogMessage(type == 2 ? R.string.pref_use_mobile_network_summery : R.string.powermode_no_connect_available);
        d.setDialogPositiveButtonText(type == 2 ? R.string.pref_use_mobile_network : R.string.wifi_settings);
        d.setDialogNeutralButtonText(R.string.settings);
        d.setDialogNegativeButtonText(R.string.button_cancel);
        d.show();
        return d;
    }

    public static void showPowerModeNoSyncDialog(Activity act) {
        showSyncModeDialogOrToast(act, 1, null);
    }

    public static boolean hasMobileNetworkSyncing(Context c) {
        return SyncSettingsCache.hasMobileNetworkSyncing(c);
    }

    public static boolean getMobileNetworkSyncing(Context c) {
        return SyncSettingsCache.getMobileNetworkSyncing(c);
    }

    public static void setMobileNetworkSyncing(Context c, boolean on) {
        GlobalPreferencesManager.putBoolean(c, GlobalPreferencesManager.PREFERENCE_MOBILE_NETWORK_SYNCING, on);
    }

    /** Tells the sync services of this app that the mobile-network setting changed. */
    public static void doSetupMobileNetworkSyncValueViaService(Context c, boolean on) {
        c.sendBroadcast(new Intent("com.galdador.ccd.action.MOBILE_NETWORK_SYNCING_CHANGED")
                .setPackage(c.getPackageName()).putExtra("enabled", on));
    }

    public static long getCloudPCInfoInGlobalSP(Context c, String key, long def) {
        return GlobalPreferencesManager.getLong(c, key, def);
    }

    // ---- storage ----
    public static String getSizeString(Context c, long size) {
        return Formatter.formatFileSize(c, size);
    }

    public static long getSDFreeSpace() {
        return getSDFreeSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static long getSDFreeSpace(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public static long getSDTotalSpace() {
        return new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath()).getTotalBytes();
    }

    public static long getSDUsedSpace() {
        return getSDTotalSpace() - getSDFreeSpace();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Root of a removable (secondary) volume, or null when none is mounted. */
    public static String getExternalStorageDirectory(Context c) {
        File[] dirs = c.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i])))
                continue;
            String p = dirs[i].getAbsolutePath();
            int idx = p.indexOf("/Android/data/");
            return idx > 0 ? p.substring(0, idx) : p;
        }
        return null;
    }

    public static boolean checkStorageAvailable(String path) {
        return path != null && new File(path).exists()
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(new File(path)));
    }

    public static boolean IsExternalStorageCanWritable(Context c) {
        String root = getExternalStorageDirectory(c);
        if (root == null) return false;
        File dir = new File(concatAppCacheDir(c, root));
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    private static File tokenFile(Context c, String mount) {
        return new File(concatAppCacheDir(c, mount), TOKEN_FILE);
    }

    /** True when the card at mount carries the token this app last wrote and remembered. */
    public static boolean checkTargetStorageValid(Context c, String mount) {
        String saved = prefs(c).getString(PREF_STORAGE_TOKEN, null);
        if (mount == null || saved == null) return false;
        try (InputStream in = new FileInputStream(tokenFile(c, mount))) {
            byte[] buf = new byte[64];
            int n = in.read(buf);
            return n > 0 && saved.equals(new String(buf, 0, n, "UTF-8"));
        } catch (IOException e) {
            return false;
        }
    }

    public static void updateTokenToTargetStorage(Context c, String mount) {
        String token = UUID.randomUUID().toString();
        File f = tokenFile(c, mount);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(token.getBytes("UTF-8"));
            updateStorageTokenInPreference(c, token);
        } catch (IOException e) {
            L.e(TAG, "token not written: " + e.getMessage());
        }
    }

    public static void updateStorageTokenInPreference(Context c, String token) {
        prefs(c).edit().putString(PREF_STORAGE_TOKEN, token).apply();
    }

    public static String getExternalMountPoint(Context c) {
        return prefs(c).getString(PREF_MOUNT_POINT, null);
    }

    public static void setExternalMountPoint(Context c, String mount) {
        prefs(c).edit().putString(PREF_MOUNT_POINT, mount).apply();
    }

    public static String getDownloadStorageLocation(Context c) {
        return prefs(c).getString(PREF_DOWNLOAD_LOCATION,
                concatAppCacheDir(c, Environment.getExternalStorageDirectory().getAbsolutePath()));
    }

    public static void setDownloadStorageLocation(Context c, String path) {
        prefs(c).edit().putString(PREF_DOWNLOAD_LOCATION, path).apply();
    }

    public static void setLastModifiedTimeOfPinPath(Context c, long time) {
        prefs(c).edit().putLong(PREF_PIN_PATH_TIME, time).apply();
    }

    public static long getLastModifiedTimeOfPinPath(Context c) {
        return prefs(c).getLong(PREF_PIN_PATH_TIME, 0);
    }

    public static void setPicStreamPathToExternalStorage(Context c, String mount) {
        prefs(c).edit().putString(PREF_PICSTREAM_PATH, concatAppCacheDir(c, mount)).apply();
    }

    public static void setPicStreamPathToInternalStorage(Context c, boolean byUser) {
        prefs(c).edit().remove(PREF_PICSTREAM_PATH).apply();
    }

    /** Hands a storage command to the pin worker of the media apps; other apps have none. */
    private static void startPinCommand(Context c, int action, String mount, boolean force, boolean migrate) {
        int type = getAppType(c.getPackageName());
        if (!isMVP(type)) return;
        c.startService(new Intent(MVP_SERVICES[type]).setPackage(c.getPackageName())
                .putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", action)
                .putExtra("com.galdador.mvp.extra.EXTRA_MEDIA_MOUNT_POINT", mount)
                .putExtra("com.galdador.mvp.extra.IGNORE_TRAVERSE_TIME", force)
                .putExtra("com.galdador.mvp.extra.MIGRATING_INTERNAL_PINED_FILES", migrate));
    }

    public static void requestCorrectPinDataProcess(Context c, String ejectedPath) {
        startPinCommand(c, DownloadDefines.ACTION_CORRECT_DOWNLOADED_FILES_PATH, ejectedPath, false, false);
    }

    public static void recoverDownloadFilesFromExternalStorage(Context c, String mount, boolean forceTraverse,
            boolean migrateInternal) {
        startPinCommand(c, DownloadDefines.ACTION_RECOVER_DOWNLOAD_FILE_FROM_EXT_SD, mount, forceTraverse, migrateInternal);
    }

    public static String concatAppCacheDir(Context c, String root) {
        return includeTrailingPathDelimitor(root) + "Android/data/" + c.getPackageName() + "/cache/";
    }

    public static boolean mkdirs(String path) {
        File f = new File(path);
        return f.isDirectory() || f.mkdirs();
    }

    public static String includeTrailingPathDelimitor(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    private static long sizeOf(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long size = 0;
        File[] children = f.listFiles();
        if (children != null) for (File child : children) size += sizeOf(child);
        return size;
    }

    private static void clearDir(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            clearDir(child);
            child.delete();
        }
    }

    /** Where image downloads are cached: the external cache when mounted, else the internal one. */
    public static File chooseCacheDir(Context c) {
        File dir = isExternalStorageAvailable() ? c.getExternalCacheDir() : null;
        return dir != null ? dir : c.getCacheDir();
    }

    /** Cache file name (no extension) of an image URL or path; null without one. */
    public static String getCacheFilename(String path, boolean thumbOnly) {
        return path == null || path.length() == 0 ? null : md5(path) + (thumbOnly ? "_t" : "");
    }

    public static void copy(String from, String to) throws IOException {
        new File(to).getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    /**
     * Unfinished (queued or running) transfers of the current cloud PC in a CloudMediaManager direction.
     * Remote files keeps an upload queue, without directions.
     */
    public static int getTransmissionCount(Context c, int direction) {
        boolean uploadQueue = getAcerCloudAppType(c.getApplicationInfo()) == 3;
        Uri uri = uploadQueue && direction != CloudMediaManager.DIRECTION_UPLOAD ? null
                : CloudMediaManager.getMediaTableUri(c, getCloudPCInfoInGlobalSP(c, "cloud_pc_device_id", -1));
        Cursor cursor = uri == null ? null : c.getContentResolver().query(uri, new String[] {"_id"},
                uploadQueue ? "status IN (2, 4)" : "direction = ? AND status IN (2, 4)",
                uploadQueue ? null : new String[] {String.valueOf(direction)}, null);
        if (cursor == null) return 0;
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public static long getCacheSize(Context c) {
        return sizeOf(new File(concatAppCacheDir(c, Environment.getExternalStorageDirectory().getAbsolutePath())));
    }

    public static long getRemoteFilesCacheSize(Context c) {
        return sizeOf(c.getCacheDir()) + sizeOf(c.getExternalCacheDir());
    }

    public static void clearRemoteFilesCache(Context c) {
        clearDir(c.getCacheDir());
        clearDir(c.getExternalCacheDir());
    }

    public static long getPhotoCacheSize(Context c, ArrayList<String> dirs) {
        long size = 0;
        if (dirs != null) for (String d : dirs) size += sizeOf(new File(d));
        return size;
    }

    public static void clearPhotoCache(Context c, long psnId, ArrayList<String> dirs) {
        if (dirs != null) for (String d : dirs) clearDir(new File(d));
    }

    // ---- dialogs and progress ----
    public static Dialog showProgressDialog(Context c, int titleRes, int msgRes, boolean cancelable) {
        return showProgressDialog(c, c.getString(titleRes), c.getString(msgRes), cancelable);
    }

    /** Builds the dialog; callers show it. */
    public static Dialog showProgressDialog(Context c, String title, String msg, boolean cancelable) {
        ProgressDialog d = new ProgressDialog(c);
        d.setTitle(title);
        d.setMessage(msg);
        d.setIndeterminate(true);
        d.setCancelable(cancelable);
        return d;
    }

    public static void showProgressbar(ImageView view, boolean visible) {
        showProgressbar(view, visible ? View.VISIBLE : View.GONE);
    }

    public static void showProgressbar(ImageView view, int visibility) {
        if (view == null) return;
        view.setVisibility(visibility);
        Drawable d = view.getDrawable();
        if (d instanceof AnimationDrawable) {
            if (visibility == View.VISIBLE) ((AnimationDrawable) d).start();
            else ((AnimationDrawable) d).stop();
        }
    }

    public static void showProgressbar(MenuItem item, int progressViewId, boolean visible) {
        if (item == null) return;
        item.setVisible(visible);
        View action = MenuItemCompat.getActionView(item);
        if (action != null) showProgressbar((ImageView) action.findViewById(progressViewId), visible);
    }

    public static QuestionDialog showNoConnectionDialog(Activity act) {
        QuestionDialog d = new NetworkErrorDialog(act);
        d.setDialogTitle(R.string.connection_error_title);
        d.setDialogMessage(R.string.unable_to_connect_description);
        d.setDialogPositiveButtonText(R.string.settings);
        d.setDialogNegativeButtonText(R.string.button_cancel);
        d.show();
        return d;
    }

    private static QuestionDialog question(QuestionDialog d, int titleRes, int btnRes, View.OnClickListener l) {
        d.setDialogTitle(titleRes);
        d.setPositiveButtonClickListener(l);
        d.setDialogPositiveButtonText(btnRes);
        d.show();
        return d;
    }

    public static QuestionDialog showQuestionDialog(Activity act, int titleRes, String msg, int btnRes,
            View.OnClickListener l) {
        QuestionDialog d = new QuestionDialog(act, true);
        d.setDialogMessage(msg);
        return question(d, titleRes, btnRes, l);
    }

    public static QuestionDialog showQuestionDialog(Activity act, int titleRes, int msgRes, int btnRes,
            View.OnClickListener l) {
        return showQuestionDialog(act, titleRes, act.getString(msgRes), btnRes, l);
    }

    /** One-button dialog for an update error code. */
    public static QuestionDialog showQuestionDialog(Activity act, int errorCode, int btnRes, View.OnClickListener l) {
        return showQuestionDialog(act, R.string.update_dialog_title,
                act.getString(R.string.unknown_error_format, errorCode), btnRes, l);
    }

    public static QuestionDialog showQuestionDialog(Activity act, int titleRes, int msgRes, int posRes, int negRes,
            View.OnClickListener pos, View.OnClickListener neg, DialogInterface.OnKeyListener key) {
        QuestionDialog d = new QuestionDialog(act);
        d.setDialogMessage(msgRes);
        d.setNegativeButtonClickListener(neg);
        d.setDialogNegativeButtonText(negRes);
        d.setOnKeyListener(key);
        d.setCancelable(false);
        return question(d, titleRes, posRes, pos);
    }

    public static QuestionDialog showOptUpdateDialog(Activity act, View.OnClickListener install,
            View.OnClickListener skip) {
        CheckBoxDialog d = new CheckBoxDialog(act);
        d.setDialogMessage(R.string.update_dialog_subtitle_2);
        d.setCheckBoxTextRes(R.string.update_dialog_checkbox_text);
        d.setNegativeButtonClickListener(skip);
        d.setDialogNegativeButtonText(R.string.update_dialog_button_2);
        return question(d, R.string.update_dialog_title, R.string.update_button_install, install);
    }

    public static QuestionDialog showUpgradeCloudPcDialog(Activity act) {
        QuestionDialog d = new QuestionDialog(act, true);
        d.setDialogMessage(R.string.update_dialog_no_support);
        return question(d, R.string.dialog_common_title, R.string.ok, null);
    }

    // ---- update preferences (default preferences of the app) ----
    /** True when the stored update state was written by this version of the app. */
    public static boolean checkPrefVersion(Activity act, SharedPreferences sp) {
        return getVersionName(act).equals(sp.getString(PREF_UPDATE_APP_VERSION, null));
    }

    public static void cleanUpdatePref(Activity act, SharedPreferences sp) {
        sp.edit().remove(PREF_CRITICAL).remove(PREF_OPTIONAL).remove(PREF_SERVER_CCD).remove(PREF_SERVER_APP)
                .putString(PREF_UPDATE_APP_VERSION, getVersionName(act)).apply();
    }

    public static void setUpdatePref(Activity act, SharedPreferences sp, boolean critical, String ccdVersion,
            String appVersion) {
        SharedPreferences.Editor e = sp.edit().putString(PREF_UPDATE_APP_VERSION, getVersionName(act));
        if (critical) e.putBoolean(PREF_CRITICAL, true);
        else e.putBoolean(PREF_OPTIONAL, true).putString(PREF_SERVER_CCD, ccdVersion).putString(PREF_SERVER_APP, appVersion);
        e.apply();
    }

    /** True when the server offers the same versions the user already declined. */
    public static boolean checkPrefServerVersion(SharedPreferences sp, String ccdVersion, String appVersion) {
        return TextUtils.equals(ccdVersion, sp.getString(PREF_SERVER_CCD, null))
                && TextUtils.equals(appVersion, sp.getString(PREF_SERVER_APP, null));
    }

    /** Package of the activity in front, or "" when unknown. */
    @SuppressWarnings("deprecation")
    public static String getTopPackageName(Context c) {
        List<ActivityManager.RunningTaskInfo> tasks =
                ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        return tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null ? ""
                : tasks.get(0).topActivity.getPackageName();
    }

    // ---- strings, ids, database ----
    /** A title made fit for a file name: characters that file systems refuse become '_'. */
    public static String replaceInvalidChar(String s) {
        return s == null ? "" : s.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private static final int[] EXIF_ORIENTATIONS = { ExifInterface.ORIENTATION_NORMAL,
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270 };

    /** Rotation in degrees of an EXIF orientation. */
    public static int getExifAngleMapping(int orientation) {
        for (int i = 1; i < EXIF_ORIENTATIONS.length; i++) if (EXIF_ORIENTATIONS[i] == orientation) return i * 90;
        return 0;
    }

    /** EXIF orientation of a rotation in degrees. */
    public static int getExifOrientationMapping(int angle) {
        return EXIF_ORIENTATIONS[(angle % 360 + 360) % 360 / 90];
    }

    /** The cloud key of a media proxy URL: its path from /mm/ on, which no port change alters. */
    public static String parseCloudKeyFromUrl(String url) {
        int i = url == null ? -1 : url.indexOf("/mm/");
        return i < 0 ? url : url.substring(i);
    }

    public static void dbEndTransactionWithProtection(SQLiteDatabase db) {
        try {
            db.endTransaction();
        } catch (RuntimeException e) {
            L.e(TAG, "endTransaction failed: " + e.getMessage());
        }
    }

    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String generateContentId(String path) {
        File f = new File(path);
        return md5(path + ":" + f.length() + ":" + f.lastModified());
    }

    public static String generateRFContentId(String path, long driveId) {
        return new File(path).isFile() ? md5(driveId + ":" + generateContentId(path)) : null;
    }

    public static String preventNullString(String s, String def) {
        return s != null ? s : def;
    }

    public static boolean isPhoto(String dotExt) {
        return dotExt != null && ".jpg.jpeg.png.gif.bmp.webp.heic.".contains(dotExt.toLowerCase() + ".");
    }

    /** Escapes the LIKE wildcards; the statement must use ESCAPE '\'. */
    public static String replaceSqlSpecialChar(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}

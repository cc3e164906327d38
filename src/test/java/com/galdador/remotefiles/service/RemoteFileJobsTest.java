package com.galdador.remotefiles.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.galdador.aop.accounts.AccountConfig;
import com.galdador.aop.httpclient.RemoteFileAccess;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The remote file jobs (download, export, PDF, zip, upload) against the daemon stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteFileJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final Context mContext = RuntimeEnvironment.getApplication();
    private final List<Intent> mBroadcasts = new ArrayList<Intent>();
    File mPc;
    long mDrive;
    private ServiceController<DownloadService> mService;
    private ServiceController<UploadService> mUpload;

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** Runs the main looper until a broadcast with this action came, and returns it. */
    Intent await(String action) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : mBroadcasts) {
                if (intent.getAction().equals(action)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder("ccd");
        System.setProperty("localccd.root", root.getPath());
        write(new File(root, "account.json"), "{\"email\":\"a@b.c\",\"password\":\"pw\",\"userId\":7,\"validated\":true}");
        write(new File(root, "session"), "7");
        AccountManager.get(mContext).addAccountExplicitly(new Account("a@b.c", AccountConfig.AccountType.ACCOUNT_TYPE_ACER_CLOUD), null, null);
        mPc = new File(root, "pcs/Office PC");
        write(new File(mPc, "Docs/a.txt"), "alpha");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mPc, "Docs/z.zip")))) {
            zip.putNextEntry(new ZipEntry("in.txt"));
            zip.write("inner".getBytes("UTF-8"));
        }
        RemoteFileAccess access = new RemoteFileAccess(mContext);
        final boolean[] ready = {false};
        access.initSDK(result -> ready[0] = true);
        for (int i = 0; i < 500 && !ready[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        mDrive = access.getDrives().get(0).id;
        Utils.updateDeviceConnectionState(true, mDrive, 2);
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        ContentValues drive = new ContentValues();
        drive.put("_id", mDrive);
        mContext.getContentResolver().insert(Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "drive_cache"), drive);
        row(1, "a.txt");
        IntentFilter filter = new IntentFilter(DownloadService.ACTION_DOWNLOAD_FOREGROUND_FINISH);
        filter.addAction(DownloadService.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(UploadService.ACTION_UPLOAD_COMPLETE);
        filter.addAction(AddToZipService.ACTION_ADD_TO_ZIP_SUCCESS);
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter);
    }

    private void row(int id, String name) {
        ContentValues file = new ContentValues();
        file.put("_id", id);
        file.put("display_name", name);
        file.put("name", name);
        file.put("cur_directory", "/Docs");
        file.put("type", Def.TYPE_FILE);
        file.put("size", 5);
        mContext.getContentResolver().insert(Utils.buildHistoryTableUri(mDrive), file);
    }

    /** Sends DownloadService an intent as the file list does: action, mode 0 background / 1 foreground. */
    private Intent download(int action, int mode, Object ids, Object... extras) {
        Intent intent = new Intent("com.galdador.remotefiles.downloadservice");
        intent.putExtra(DownloadService.EXTRA_ACTION, action);
        intent.putExtra(DownloadService.EXTRA_MODE, mode);
        intent.putExtra(DownloadService.EXTRA_DRIVE_ID, mDrive);
        if (ids instanceof int[]) {
            intent.putExtra(DownloadService.EXTRA_DB_ID, (int[]) ids);
        } else if (ids != null) {
            intent.putExtra(DownloadService.EXTRA_DB_ID, (Integer) ids);
        }
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        if (mService == null) {
            mService = Robolectric.buildService(DownloadService.class, intent).create();
        }
        mService.withIntent(intent).startCommand(0, 1);
        return intent;
    }

    private int foregroundResult() throws Exception {
        return await(DownloadService.ACTION_DOWNLOAD_FOREGROUND_FINISH).getIntExtra(DownloadService.EXTRA_DOWNLOAD_RESULT, -1);
    }

    @Test
    public void downloadsAPcFileToOpenIt() throws Exception {
        download(0, 1, new int[] {1});
        assertEquals(1, foregroundResult());
    }

    @Test
    public void exportsAFileToALocalFolder() throws Exception {
        File folder = tmp.newFolder("export");
        download(0, 0, new int[] {1}, DownloadService.EXTRA_EXPORT_PATH, folder.getPath());
        await(DownloadService.ACTION_DOWNLOAD_COMPLETE);
        assertEquals("alpha", new String(Files.readAllBytes(new File(folder, "a.txt").toPath()), "UTF-8"));
    }

    @Test
    public void convertsATextFileToPdfOnThePc() throws Exception {
        download(0, 1, new int[] {1}, DownloadService.EXTRA_IS_CONVERT_PDF, true);
        assertEquals(1, foregroundResult());
        assertTrue(new String(Files.readAllBytes(new File(mPc, ".PDFConverter/a.pdf").toPath()), "UTF-8").startsWith("%PDF"));
    }

    @Test
    public void anOfflinePcEndsTheDownload() throws Exception {
        Utils.updateDeviceConnectionState(false, mDrive, 1);
        download(0, 1, new int[] {1});
        assertEquals(0, foregroundResult());
    }

    @Test
    public void aCancelledDownloadIsNotResumed() throws Exception {
        row(2, "b.txt");
        write(new File(mPc, "Docs/b.txt"), "beta!");
        Utils.updateDeviceConnectionState(false, mDrive, 1);
        File folder = tmp.newFolder("export");
        download(0, 0, new int[] {1, 2}, DownloadService.EXTRA_EXPORT_PATH, folder.getPath());
        download(1, 0, 2);
        Utils.updateDeviceConnectionState(false, mDrive, 2);
        download(3, 0, null);
        Intent done = await(DownloadService.ACTION_DOWNLOAD_COMPLETE);
        assertEquals(1, done.getIntExtra(DownloadService.EXTRA_ITEM_ID, 0));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mBroadcasts.size());
        assertEquals("[a.txt]", java.util.Arrays.toString(folder.list()));
    }

    @Test
    public void aFailedBackgroundDownloadShowsItsFailure() throws Exception {
        row(2, "gone.txt");
        download(0, 0, new int[] {2});
        assertEquals(16, await(DownloadService.ACTION_DOWNLOAD_COMPLETE).getIntExtra(DownloadService.EXTRA_DOWNLOAD_STATUS, 0));
        until(() -> shadowOf((android.app.NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2) != null);
    }

    @Test
    public void aDownloadStartedWhileSignedOutStopsWithoutACrash() throws Exception {
        AccountManager.get(mContext).removeAccountExplicitly(new Account("a@b.c", AccountConfig.AccountType.ACCOUNT_TYPE_ACER_CLOUD));
        download(0, 0, new int[] {1});
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
        mService.destroy();
    }

    /** Starts UploadService as UploadActivity does, with the initial state 4 (queued) or 17 (PC offline). */
    void upload(int state, String... paths) {
        Intent intent = new Intent(mContext, UploadService.class).setAction("com.galdador.remotefiles.uploadservice");
        intent.putExtra("EXTRA_ACTION", 0);
        intent.putExtra("EXTRA_DRIVE_ID", mDrive);
        intent.putExtra("EXTRA_DEST_PATH", "Docs/");
        intent.putExtra("EXTRA_DRIVE_NAME", "Office PC");
        intent.putExtra("EXTRA_PATH_LIST", paths);
        intent.putExtra("EXTRA_INITIAL_STATE", state);
        intent.putExtra("EXTRA_UPLOAD_FROM", 1);
        uploadService(intent);
    }

    void uploadService(Intent intent) {
        if (mUpload == null) {
            mUpload = Robolectric.buildService(UploadService.class, intent).create();
        }
        mUpload.withIntent(intent).startCommand(0, 1);
    }

    File local(String name) throws Exception {
        File file = tmp.newFile(name);
        write(file, name);
        return file;
    }

    public static void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    @Test
    public void uploadsTwoSharedFilesToThePcFolder() throws Exception {
        upload(4, local("one.txt").getPath(), local("two.txt").getPath());
        until(() -> new File(mPc, "Docs/two.txt").isFile());
        await(UploadService.ACTION_UPLOAD_COMPLETE);
        assertEquals("one.txt", new String(Files.readAllBytes(new File(mPc, "Docs/one.txt").toPath()), "UTF-8"));
    }

    @Test
    public void extractsOneEntryOfAZip() throws Exception {
        ContentValues entry = new ContentValues();
        entry.put("_id", 3);
        entry.put("name", "in.txt");
        entry.put("cur_directory", "/Docs/z.zip");
        entry.put("zip_dir", "Docs/z.zip");
        entry.put("type", Def.TYPE_ZIP_FILE);
        entry.put("size", 5);
        mContext.getContentResolver().insert(Utils.buildHistoryTableUri(mDrive), entry);
        download(0, 1, new int[] {3});
        assertEquals(1, foregroundResult());
    }

    @Test
    public void addsFilesToAZipOnThePc() throws Exception {
        Intent intent = new Intent(AddToZipService.SERVICE_INTENT);
        intent.putExtra(AddToZipService.EXTRA_ACTION, 0);
        intent.putExtra(AddToZipService.EXTRA_DRIVE_ID, mDrive);
        intent.putExtra(AddToZipService.EXTRA_DB_IDS_IN_ZIP, new int[] {1});
        intent.putExtra(AddToZipService.EXTRA_ZIP_NAME, "pack");
        intent.putExtra(AddToZipService.EXTRA_REQUEST_ID, Utils.generateRequestID(mDrive));
        Robolectric.buildService(AddToZipService.class, intent).create().startCommand(0, 1);
        await(AddToZipService.ACTION_ADD_TO_ZIP_SUCCESS);
        assertTrue(new File(mPc, "Docs/pack.zip").isFile());
    }
}

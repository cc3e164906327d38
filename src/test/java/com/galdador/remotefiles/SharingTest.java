package com.galdador.remotefiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aop.accounts.AccountConfig;
import com.galdador.cloudbaselib.activity.AccountConfirmActivity;
import com.galdador.remotefiles.activity.RemoteFilesMainActivity;
import com.galdador.remotefiles.activity.SharedFilesActivity;
import com.galdador.remotefiles.activity.SharedHistoryActivity;
import com.galdador.remotefiles.activity.WelcomePageActivity;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.service.ShareService;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;

import localccd.LocalCcd;

/** Share links, the shared history and abfiles links, on the daemon stand-in with one PC. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private static final String X = "com.galdador.remotefiles.service.ShareService.";
    private static final Account ACCOUNT = new Account("a@b.c", AccountConfig.AccountType.ACCOUNT_TYPE_ACER_CLOUD);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private File mRoot;
    private LocalCcd mCcd;

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the clock moves, so frames run too
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    @Before
    public void setUp() throws Exception {
        mRoot = tmp.newFolder("ccd");
        System.setProperty("localccd.root", mRoot.getPath());
        write(new File(mRoot, "account.json"), "{\"email\":\"a@b.c\",\"password\":\"pw\",\"userId\":7,\"validated\":true}");
        write(new File(mRoot, "session"), "7");
        write(new File(mRoot, "pcs/Home.json"), "{\"deviceId\":42}");
        write(new File(mRoot, "pcs/Home/report.txt"), "from the pc");
        AccountManager.get(mApp).addAccountExplicitly(ACCOUNT, "pw", null);
        Utils.setRemoteFilesSignIn(mApp, true);
        shadowOf(mApp).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.GET_ACCOUNTS", "android.permission.READ_CONTACTS");
        mCcd = LocalCcd.get(mApp);
    }

    /** A share with an uploaded copy of the text, made on the daemon. */
    private String share(String name, String text) throws Exception {
        File file = tmp.newFile(name);
        write(file, text);
        String id = mCcd.shareCreate(name).getString("fileId");
        final boolean[] done = {false};
        mCcd.shareTransfer(id, file.getPath(), true, new LocalCcd.Progress() {
            public void onStart(String requestId, long totalSize) {}
            public void onProgress(String requestId, long transferred) {}
            public void onFinish(String requestId, int status) { done[0] = true; }
        });
        waitFor(() -> done[0]);
        return id;
    }

    private int status(int fileHash) {
        try (Cursor c = mApp.getContentResolver().query(Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "share_queue"),
                new String[] {"status"}, "file_hash=?", new String[] {String.valueOf(fileHash)}, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private static Intent link(String fileId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("abfiles://share/" + fileId));
    }

    /** The menu is made before the daemon answers, as on a device (setup() would answer first). */
    private static SharedFilesActivity open(Intent link) {
        return Robolectric.buildActivity(SharedFilesActivity.class, link).create().visible().start().postCreate(null).resume().get();
    }

    @Test
    public void sharesAPcFileAndALocalFileAsLinks() throws Exception {
        File local = tmp.newFile("photo.jpg");
        write(local, "local bytes");
        Intent intent = new Intent(mApp, ShareService.class).putExtra(X + "EXTRA_ACTION", 0);
        ServiceController<ShareService> service = Robolectric.buildService(ShareService.class, new Intent(intent)
                .putExtra(X + "EXTRA_FILE_NAME", "photo.jpg").putExtra(X + "EXTRA_FILE_HASH", 1)
                .putExtra(X + "EXTRA_LOCAL_PATH", local.getPath())).create().startCommand(0, 1);
        waitFor(() -> status(1) == 5);
        service.withIntent(intent.putExtra(X + "EXTRA_FILE_NAME", "report.txt").putExtra(X + "EXTRA_FILE_HASH", 2)
                .putExtra(X + "EXTRA_LOCAL_PATH", Utils.getDefaultDownloadPath(mApp) + "report.txt")
                .putExtra(X + "EXTRA_REMOTE_DRIVE_ID", 42L).putExtra(X + "EXTRA_REMOTE_PATH", "/report.txt")).startCommand(0, 2);
        waitFor(() -> status(2) == 5);

        Set<String> served = new HashSet<String>();
        for (JSONObject share : mCcd.shares()) {
            try (InputStream in = new URL(share.getString("url")).openStream()) {
                served.add(share.getString("fileName") + ":" + new Scanner(in).nextLine());
            }
        }
        assertEquals(new HashSet<String>(Arrays.asList("photo.jpg:local bytes", "report.txt:from the pc")), served);
    }

    @Test
    public void aLocalFileGoneBeforeItsUploadFailsAndTheNextShareRuns() throws Exception {
        File local = tmp.newFile("photo.jpg");
        write(local, "local bytes");
        Intent intent = new Intent(mApp, ShareService.class).putExtra(X + "EXTRA_ACTION", 0);
        ServiceController<ShareService> service = Robolectric.buildService(ShareService.class, new Intent(intent)
                .putExtra(X + "EXTRA_FILE_NAME", "gone.jpg").putExtra(X + "EXTRA_FILE_HASH", 1)
                .putExtra(X + "EXTRA_LOCAL_PATH", new File(tmp.getRoot(), "gone.jpg").getPath())).create().startCommand(0, 1);
        waitFor(() -> status(1) == 7);
        service.withIntent(intent.putExtra(X + "EXTRA_FILE_NAME", "photo.jpg").putExtra(X + "EXTRA_FILE_HASH", 2)
                .putExtra(X + "EXTRA_LOCAL_PATH", local.getPath())).startCommand(0, 2);
        waitFor(() -> status(2) == 5);
    }

    @Test
    public void historyListsSharesCopiesAndDeletesALink() throws Exception {
        String a = share("a.txt", "A");
        share("b.txt", "B");
        SharedHistoryActivity activity = Robolectric.buildActivity(SharedHistoryActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 2);

        list.getChildAt(0).findViewById(R.id.img_right_func).performClick();
        list.getChildAt(0).findViewById(R.drawable.ic_sharelink_n).performClick();
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(mCcd.share(a).getString("redirectUrl"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        list.getChildAt(0).findViewById(R.id.img_right_func).performClick();
        list.getChildAt(0).findViewById(R.drawable.ic_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("b.txt", mCcd.shares().get(0).getString("fileName"));
    }

    @Test
    public void failedPcSharesAreRetriedOrStoppedInTheHistory() throws Exception {
        File onPc = new File(mRoot, "pcs/Home/report.txt");
        onPc.delete();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        Intent intent = new Intent(mApp, ShareService.class).putExtra(X + "EXTRA_ACTION", 0)
                .putExtra(X + "EXTRA_REMOTE_DRIVE_ID", 42L).putExtra(X + "EXTRA_TOTAL_SIZE", 11L);
        ServiceController<ShareService> service = Robolectric.buildService(ShareService.class, new Intent(intent)).create();
        for (String name : new String[] {"report.txt", "summary.txt"}) {
            service.withIntent(new Intent(intent).putExtra(X + "EXTRA_FILE_NAME", name).putExtra(X + "EXTRA_FILE_HASH", name.hashCode())
                    .putExtra(X + "EXTRA_LOCAL_PATH", Utils.getDefaultDownloadPath(mApp) + name).putExtra(X + "EXTRA_REMOTE_PATH", "/" + name)).startCommand(0, 1);
            waitFor(() -> status(name.hashCode()) == 7);
        }
        write(onPc, "from the pc");

        SharedHistoryActivity activity = Robolectric.buildActivity(SharedHistoryActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.wrapper_left_func).performClick(); // retry report.txt
        list.getChildAt(1).findViewById(R.id.wrapper_left_func).performClick(); // retry summary.txt, then stop it
        waitFor(() -> activity.getString(R.string.waiting).equals(((TextView) list.getChildAt(1).findViewById(R.id.text_description)).getText().toString()));
        list.getChildAt(1).findViewById(R.id.wrapper_left_func).performClick();
        waitFor(() -> list.getChildCount() == 1);
        for (Intent next; (next = shadowOf(mApp).getNextStartedService()) != null; ) {
            service.withIntent(next).startCommand(0, 1);
        }
        waitFor(() -> status("report.txt".hashCode()) == 5 && status("summary.txt".hashCode()) == 0);
        assertEquals(1, mCcd.shares().size());
        try (InputStream in = new URL(mCcd.shares().get(0).getString("url")).openStream()) {
            assertEquals("from the pc", new Scanner(in).nextLine());
        }
    }

    /** Exports the file to the PC's Docs folder, as picked in the upload screen; its copy there. */
    private File exportToDocs(SharedFilesActivity activity) {
        FileInfo folder = new FileInfo("Docs", "/", 0, 0, 0);
        folder.mDriveId = 42;
        new File(mRoot, "pcs/Home/Docs").mkdirs();
        shadowOf(activity).clickMenuItem(23);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("key_select_path_file_info", folder));
        return new File(mRoot, "pcs/Home/Docs/note.txt");
    }

    @Test
    public void opensAnAbfilesLinkAndSavesItLocallyAndToAPc() throws Exception {
        String id = share("note.txt", "shared note");
        Activity launcher = Robolectric.buildActivity(RemoteFilesMainActivity.class, link(id)).setup().get();
        SharedFilesActivity activity = open(shadowOf(launcher).getNextStartedActivity());
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("note.txt", ((TextView) list.getChildAt(0).findViewById(R.id.text_title)).getText().toString());

        // No viewer here, so the app offers to save the file on the phone, which has room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "note.txt");
        // The save ends with its toast, as its progress dialog keeps the menu from the user until then.
        String savedToast = activity.getString(R.string.open_file_failed_save_success_message, saved.getParent());
        waitFor(() -> savedToast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("shared note", read(saved));

        File onPc = exportToDocs(activity);
        waitFor(onPc::isFile);
        assertEquals("shared note", read(onPc));
        waitFor(() -> activity.getString(R.string.notification_message_upload_complete)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void anExportCancelledDuringItsUploadIsNotReportedDone() throws Exception {
        SharedFilesActivity activity = open(link(share("note.txt", "shared note")));
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 1);
        // The PC has the copy at once; the app learns the upload's end at its next poll, a second on.
        waitFor(exportToDocs(activity)::isFile);
        ShadowDialog.getLatestDialog().cancel();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anExpiredLinkIsNotFound() throws Exception {
        String id = share("old.txt", "old");
        File json = new File(mRoot, "shares/" + id + "/share.json");
        write(json, read(json).replaceAll("\"expireTime\":\"\\d+\"", "\"expireTime\":\"1\""));
        SharedFilesActivity activity = open(link(id));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.file_does_not_exist),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aLinkAsksForSignIn() {
        Utils.setRemoteFilesSignIn(mApp, false);
        Activity activity = Robolectric.buildActivity(SharedFilesActivity.class, link("x")).setup().get();
        assertEquals(AccountConfirmActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        AccountManager.get(mApp).removeAccountExplicitly(ACCOUNT);
        activity = Robolectric.buildActivity(SharedFilesActivity.class, link("x")).setup().get();
        assertEquals(WelcomePageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

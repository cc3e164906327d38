package com.galdador.remotefiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aop.accounts.AccountConfig;
import com.galdador.aop.service.UpdateService;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.service.AddToZipService;
import com.galdador.remotefiles.service.DownloadService;
import com.galdador.remotefiles.service.RemoteFileJobsTest;
import com.galdador.remotefiles.service.UploadService;
import com.galdador.remotefiles.utility.InputTextDialog;
import com.galdador.remotefiles.utility.ListDialog;
import com.galdador.stub.BillingServer;
import com.galdador.remotefiles.utility.TutorialDialog;
import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The jobs of the main screen, each started from the launcher against the daemon stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private File mPc;
    private MainActivity mActivity;
    private android.app.Activity mScreen;

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Before
    public void setUp() throws IOException {
        System.setProperty("localccd.root", mTmp.getRoot().getPath());
        write(new File(mTmp.getRoot(), "account.json"), "{\"email\":\"u@example.com\",\"userId\":7}");
        write(new File(mTmp.getRoot(), "session"), "");
        mPc = new File(mTmp.getRoot(), "pcs/Desk");
        write(new File(mTmp.getRoot(), "pcs/Desk.json"), "{\"class\":\"CloudNode\"}");
        write(new File(mPc, "Docs/report.txt"), "quarterly report");
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("u@example.com", AccountConfig.AccountType.ACCOUNT_TYPE_ACER_CLOUD));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        shadowOf(mApp).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.GET_ACCOUNTS", "android.permission.READ_CONTACTS");
    }

    /** Starts the launcher, follows it to the main screen, and waits for the device list. */
    private void launch() {
        Robolectric.buildActivity(RemoteFilesMainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        mScreen = mActivity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        await(R.id.device_frame, "Desk");
    }

    /** The list of the fragment shown in the pane. */
    private ListView list(int paneId) {
        View view = mScreen.findViewById(paneId);
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ViewGroup pane = (ViewGroup) view;
        for (int i = 0; i < pane.getChildCount(); i++) {
            if (pane.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (ListView) pane.getChildAt(i).findViewById(R.id.listView);
            }
        }
        return null;
    }

    private List<String> names(int paneId) {
        ListView list = list(paneId);
        List<String> names = new ArrayList<String>();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FileInfo) {
                names.add(((FileInfo) item).getDisplayName());
            }
        }
        return names;
    }

    /** Runs the main looper until the pane lists the name (the daemon answers on other threads). */
    private void await(int paneId, String name) {
        for (int i = 0; i < 500 && (name == null ? i < 100 : !names(paneId).contains(name)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue(name + " in " + names(paneId), name == null || names(paneId).contains(name));
    }

    private void click(int paneId, String name) {
        ListView list = list(paneId);
        list.performItemClick(null, names(paneId).indexOf(name) + list.getHeaderViewsCount(), 0);
    }

    /** Long-presses the row: multi-select starts with it picked. */
    private void select(String name) {
        ListView list = list(R.id.content_frame);
        list.getOnItemLongClickListener().onItemLongClick(list, null, names(R.id.content_frame).indexOf(name) + list.getHeaderViewsCount(), 0);
    }

    /** Runs the next start of the service that the app asked for (the main screen also starts the update check). */
    private void runStartedService(Class<? extends android.app.Service> service) {
        Intent intent;
        do {
            intent = shadowOf(mApp).getNextStartedService();
        } while (!new android.content.ComponentName(mApp, service).equals(intent.getComponent()));
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** Opens the row's action bar and taps the action with this icon. */
    private void action(int paneId, String name, int icon) {
        ListView list = list(paneId);
        View popup = list.getAdapter().getView(names(paneId).indexOf(name) + list.getHeaderViewsCount(), null, list)
                .findViewById(R.id.popup_area);
        popup.performClick();
        ((View) popup.getTag()).findViewById(icon).performClick();
    }

    /** The item of the main screen's action bar menu, as it is shown now. */
    private MenuItem menuItem(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) mActivity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    private void renameAndDelete(String from, String to, String gone) {
        action(R.id.content_frame, from, R.drawable.ic_edit);
        InputTextDialog rename = (InputTextDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_edit_text)).setText(to);
        rename.findViewById(R.id.dialog_button_positive).performClick();
        await(R.id.content_frame, to);
        action(R.id.content_frame, gone, R.drawable.ic_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        await(R.id.content_frame, null);
    }

    /** Opens the picker screen the app asked for, walks the path of names, and taps OK. */
    private void pick(Class<? extends android.app.Activity> picker, Intent intent, int paneId, String... path) {
        mScreen = Robolectric.buildActivity(picker, intent).setup().get();
        for (String dir : path) {
            await(paneId, dir);
            click(paneId, dir);
        }
        await(paneId, null);
        mScreen.findViewById(R.id.btn_ok).performClick();
        await(paneId, null);
    }

    /** Picks the folder in the picker screen the main screen asked for, and hands the answer back. */
    private void pickForResult(Class<? extends android.app.Activity> picker, int paneId, String... path) {
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        pick(picker, intent, paneId, path);
        shadowOf(mActivity).receiveResult(intent, shadowOf(mScreen).getResultCode(), shadowOf(mScreen).getResultIntent());
        mScreen = mActivity;
        await(R.id.content_frame, null);
    }

    /** Shares to the app as another app does, uploads to the folder picked, and runs the upload service it starts. */
    private void share(Intent share, String... path) {
        Robolectric.buildActivity(RemoteFilesMainActivity.class, share).setup();
        pick(UploadActivity.class, shadowOf(mApp).getNextStartedActivity(), R.id.details, path);
        runStartedService(UploadService.class);
    }

    private void openPc(String waitFor) {
        launch();
        click(R.id.device_frame, "Desk");
        await(R.id.content_frame, waitFor);
    }

    private void openDocs() {
        openPc("Docs");
        click(R.id.content_frame, "Docs");
        await(R.id.content_frame, "report.txt");
    }

    @Test
    public void firstRunShowsTheTutorialOverThePcList() {
        launch();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TutorialDialog);
    }

    @Test
    public void offlinePcTapSaysItIsUnreachable() throws IOException {
        write(new File(mTmp.getRoot(), "pcs/Desk.json"), "{\"class\":\"CloudNode\",\"state\":\"offline\"}");
        launch();
        click(R.id.device_frame, "Desk");
        assertEquals(mActivity.getString(R.string.cloud_pc_unreachable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browsePcAndMakeFolder() {
        openDocs();
        shadowOf(mActivity).clickMenuItem(2);
        InputTextDialog dialog = (InputTextDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText("Plans");
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        // The app then opens the new folder.
        await(R.id.content_frame, null);
        assertEquals("Plans", mActivity.getRemoteDataManager().getCurrentDirTitle());
        assertTrue(new File(mPc, "Docs/Plans").isDirectory());
    }

    @Test
    public void documentsPickedInSystemPickerUploadToTheOpenPcFolder() throws Exception {
        openDocs();
        assertEquals("Docs", mActivity.getSupportActionBar().getTitle().toString());
        assertEquals(mActivity.getString(R.string.make_directory_title), menuItem(2).getTitle().toString());
        assertTrue(menuItem(22).isVisible());
        shadowOf(mActivity).clickMenuItem(22);
        Intent picker = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The system picker's provider answers the name and the content of each document.
        ClipData picked = null;
        for (String name : new String[] {"one.txt", "two.txt"}) {
            Uri doc = Uri.parse("content://org.example.docs/document/" + name);
            RoboCursor cursor = new RoboCursor();
            cursor.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
            cursor.setResults(new Object[][] {{name}});
            shadowOf(mApp.getContentResolver()).setCursor(doc, cursor);
            shadowOf(mApp.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(name.getBytes("UTF-8")));
            if (picked == null) {
                picked = ClipData.newRawUri(name, doc);
            } else {
                picked.addItem(new ClipData.Item(doc));
            }
        }
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(mApp).clearStartedServices(); // the update check's
        shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, result);
        RemoteFileJobsTest.until(() -> shadowOf(mApp).peekNextStartedService() != null);
        runStartedService(UploadService.class);
        RemoteFileJobsTest.until(() -> new File(mPc, "Docs/two.txt").isFile());
        assertEquals("one.txt", read(new File(mPc, "Docs/one.txt")));
    }

    @Test
    public void pcFolderViewSortRenameDeleteRefresh() throws IOException {
        new File(mPc, "Old").mkdir();
        new File(mPc, "Trash").mkdir();
        openPc("Trash");
        shadowOf(mActivity).clickMenuItem(1);
        assertEquals(1, mActivity.getAdapterType());
        shadowOf(mActivity).clickMenuItem(0);
        shadowOf(mActivity).clickMenuItem(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_descending).performClick();
        await(R.id.content_frame, null);
        assertEquals("[Mobile Uploads, Trash, Old, Docs]", names(R.id.content_frame).toString());
        renameAndDelete("Old", "New", "Trash");
        write(new File(mPc, "fresh.txt"), "new");
        shadowOf(mActivity).clickMenuItem(21);
        await(R.id.content_frame, "fresh.txt");
        assertEquals("[Mobile Uploads, New, Docs, fresh.txt]", names(R.id.content_frame).toString());
        assertTrue(new File(mPc, "New").isDirectory() && !new File(mPc, "Old").exists() && !new File(mPc, "Trash").exists());
    }

    @Test
    public void pcFolderMovesIntoFolderPickedInUploadScreen() {
        new File(mPc, "Old").mkdir();
        openPc("Old");
        action(R.id.content_frame, "Old", R.drawable.ic_move);
        pickForResult(UploadActivity.class, R.id.details, "Desk", "Docs");
        assertTrue(new File(mPc, "Docs/Old").isDirectory() && !new File(mPc, "Old").exists());
    }

    @Test
    public void localFolderRenameDeleteAndMoveViaPathPicker() {
        File sd = Environment.getExternalStorageDirectory();
        for (String dir : new String[] {"Old", "Trash", "Dest"}) {
            new File(sd, dir).mkdirs();
        }
        launch();
        click(R.id.device_frame, names(R.id.device_frame).get(1));
        await(R.id.content_frame, "Trash");
        renameAndDelete("Old", "New", "Trash");
        action(R.id.content_frame, "New", R.drawable.ic_move);
        pickForResult(ExportToSDCardActivity.class, R.id.listView, "Internal storage", "Dest");
        assertTrue(new File(sd, "Dest/New").isDirectory() && !new File(sd, "Trash").exists() && sd.list().length == 1);
    }

    @Test
    public void localFolderHoldingAFolderOfTheSameNameMovesWhole() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        new File(sd, "Dest").mkdirs();
        write(new File(sd, "Trip/Day/Trip/map.txt"), "map");
        launch();
        click(R.id.device_frame, names(R.id.device_frame).get(1));
        await(R.id.content_frame, "Trip");
        action(R.id.content_frame, "Trip", R.drawable.ic_move);
        pickForResult(ExportToSDCardActivity.class, R.id.listView, "Internal storage", "Dest");
        RemoteFileJobsTest.until(() -> !new File(sd, "Trip").exists());
        assertTrue(new File(sd, "Dest/Trip/Day/Trip/map.txt").isFile());
    }

    @Test
    public void filesAndTextSharedFromAnotherAppAreUploadedToThePc() throws Exception {
        ArrayList<Uri> files = new ArrayList<Uri>();
        for (String name : new String[] {"one.txt", "two.txt", "three.txt"}) {
            write(mTmp.newFile(name), name);
            files.add(Uri.fromFile(new File(mTmp.getRoot(), name)));
        }
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putExtra(Intent.EXTRA_STREAM,
                new ArrayList<Uri>(files.subList(0, 2))), "Desk", "Docs");
        // The upload screen opens again on the folder last picked.
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, files.get(2)));
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared note"));
        File docs = new File(mPc, "Docs");
        RemoteFileJobsTest.until(() -> docs.list().length == 5);
        assertEquals("two.txt", read(new File(docs, "two.txt")));
    }

    @Test
    public void uploadScreenBrowsesThePcAfterReturningFromTheBackground() throws Exception {
        Robolectric.buildActivity(RemoteFilesMainActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "shared note")).setup();
        org.robolectric.android.controller.ActivityController<UploadActivity> upload =
                Robolectric.buildActivity(UploadActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        mScreen = upload.get();
        await(R.id.details, "Desk");
        upload.pause().stop().restart().resume();
        await(R.id.details, null);
        click(R.id.details, "Desk");
        await(R.id.details, "Docs");
    }

    @Test
    public void pcFilesPickedTogetherDownloadToTheLocalFolderPicked() throws Exception {
        write(new File(mPc, "Docs/b.txt"), "b");
        File export = new File(Environment.getExternalStorageDirectory(), "Export");
        export.mkdirs();
        openDocs();
        select("b.txt");
        click(R.id.content_frame, "report.txt");
        shadowOf(mActivity).clickMenuItem(11);
        pickForResult(ExportToSDCardActivity.class, R.id.listView, "Internal storage", "Export");
        runStartedService(DownloadService.class);
        RemoteFileJobsTest.until(() -> export.list().length == 2);
        assertEquals("quarterly report", read(new File(export, "report.txt")));
    }

    @Test
    public void pcFileIsSentToTheAppPicked() throws Exception {
        android.content.ComponentName mail = new android.content.ComponentName("org.example.mail", "org.example.mail.Compose");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND, "*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(mail, filter);
        openDocs();
        select("report.txt");
        shadowOf(mActivity).clickMenuItem(8);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview)).performItemClick(null, 0, 0);
        runStartedService(DownloadService.class);
        RemoteFileJobsTest.until(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent send = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + mail, send.getAction() + send.getComponent());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("quarterly report", read(new File(file.getPath())));
    }

    @Test
    public void unpaidPhotoPickedWithNoPdfChoiceIsDownloadedAndSharedFromTheParentItems() throws IOException {
        write(new File(mPc, "Docs/photo.jpg"), "jpeg");
        openDocs();
        select("report.txt");
        shadowOf(mApp).clearNextStartedActivities();
        // With a PDF choice listed, the tap on the parent only opens its submenu.
        mActivity.onOptionsItemSelected(menuItem(10));
        assertEquals(null, shadowOf(mActivity).peekNextStartedActivityForResult());
        click(R.id.content_frame, "photo.jpg");
        assertFalse(menuItem(11).isVisible() || menuItem(13).isVisible());
        mActivity.onOptionsItemSelected(menuItem(10));
        assertEquals(ExportToSDCardActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Multi-select ended: the menu is laid out again before the next long-press.
        shadowOf(Looper.getMainLooper()).idle();
        select("photo.jpg");
        mActivity.onOptionsItemSelected(menuItem(7));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ListDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchPcFolderFindsFile() {
        openDocs();
        shadowOf(mActivity).clickMenuItem(15);
        EditText search = (EditText) mActivity.findViewById(R.id.action_button_search_text);
        search.setText("port");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        await(R.id.content_frame, "report.txt");
        assertTrue(mActivity.getActionBarHandler().isSearchResult());
        ListView list = list(R.id.content_frame);
        FileInfo hit = (FileInfo) list.getAdapter().getItem(names(R.id.content_frame).indexOf("report.txt") + list.getHeaderViewsCount());
        assertEquals(new File(mPc, "Docs/report.txt").lastModified(), hit.mDate);
    }

    @Test
    public void localFileOpensInViewer() throws IOException {
        write(new File(Environment.getExternalStorageDirectory(), "note.txt"), "note");
        launch();
        click(R.id.device_frame, names(R.id.device_frame).get(1));
        await(R.id.content_frame, "note.txt");
        click(R.id.content_frame, "note.txt");
        assertEquals(Intent.ACTION_VIEW, shadowOf(mApp).getNextStartedActivity().getAction());
    }

    @Test
    public void paidZipIsBrowsedOnThePc() throws Exception {
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(mPc, "a.zip")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("in.txt"));
        }
        // Test code alone marks the account paid in the billing stand-in.
        java.lang.reflect.Field field = BillingServer.class.getDeclaredField("sPaidAccounts");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.Set<String> paid = (java.util.Set<String>) field.get(null);
        paid.add("7");
        try {
            openPc("a.zip");
            RemoteFileJobsTest.until(() -> mActivity.getActionBarHandler().isPremiumPurchased());
            click(R.id.content_frame, "a.zip");
            await(R.id.content_frame, "in.txt");
            assertTrue(mActivity.isInZIP());
        } finally {
            paid.remove("7");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void paidAccountZipsTwoPickedFilesFromAddToZip() throws Exception {
        write(new File(mPc, "Docs/b.txt"), "b");
        java.lang.reflect.Field paid = BillingServer.class.getDeclaredField("sPaidAccounts");
        paid.setAccessible(true);
        ((java.util.Set<String>) paid.get(null)).add("7");
        try {
            openDocs();
            RemoteFileJobsTest.until(() -> mActivity.getActionBarHandler().isPremiumPurchased());
            select("b.txt");
            click(R.id.content_frame, "report.txt");
            assertTrue(menuItem(13).isVisible());
            shadowOf(mActivity).clickMenuItem(13);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
            runStartedService(AddToZipService.class);
            RemoteFileJobsTest.until(() -> new File(mPc, "Docs/b.zip").isFile());
        } finally {
            ((java.util.Set<String>) paid.get(null)).remove("7");
        }
    }

    @Test
    public void unpaidZipIsOpenedAsFileNotBrowsed() throws IOException {
        write(new File(mPc, "a.zip"), "PK");
        openPc("a.zip");
        assertFalse(mActivity.getActionBarHandler().isPremiumPurchased());
        click(R.id.content_frame, "a.zip");
        // Not browsed: opened as a plain file, so the folder list stays.
        await(R.id.content_frame, null);
        assertFalse(mActivity.isInZIP());
        assertTrue(names(R.id.content_frame).contains("a.zip"));
    }

    /** Runs the update check the app started against the update stand-in: a new dialog asks for the required update. */
    private void updateAsked() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        runStartedService(UpdateService.class);
        RemoteFileJobsTest.until(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(mApp.getString(R.string.update_dialog_subtitle_1),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_text_message)).getText().toString());
    }

    @Test
    public void newerRequiredVersionIsAskedForOnTheMainScreenAndFromSettings() throws Exception {
        System.setProperty("galdador.update.app_version", "2.0");
        System.setProperty("galdador.update.critical", "true");
        try {
            launch();
            updateAsked();
            // On Wi-Fi, so the row needs no sync over the mobile network.
            shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                    .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            mActivity.findViewById(R.id.settings_group).performClick();
            mScreen = Robolectric.buildActivity(SettingsDashboardActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
            ListView rows = (ListView) mScreen.findViewById(R.id.listview);
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                View row = rows.getAdapter().getView(i, null, rows);
                if (((TextView) row.findViewById(R.id.text_name)).getText().toString().equals(mApp.getString(R.string.pref_software_update))) {
                    rows.performItemClick(row, i, 0);
                }
            }
            updateAsked();
        } finally {
            System.clearProperty("galdador.update.app_version");
            System.clearProperty("galdador.update.critical");
        }
    }

    @Test
    public void mainScreenViewAndEventsReachAnalytics() throws Exception {
        EasyTracker tracker = EasyTracker.getInstance(mApp);
        int before = tracker.getHits().size();
        launch();
        RemoteFileJobsTest.until(() -> {
            List<String> hits = new ArrayList<String>();
            for (Map<String, String> hit : tracker.getHits().subList(before, tracker.getHits().size())) {
                hits.add(hit.get("&t") + " " + (hit.containsKey("&ea") ? hit.get("&ea") : hit.get("&cd")));
            }
            return hits.contains("appview " + MainActivity.class.getName()) && hits.contains("event device_query");
        });
    }

    @Test
    public void standbyPcWakesAfterASignInOutsideTheApp() throws IOException {
        write(new File(mTmp.getRoot(), "pcs/Desk.json"), "{\"class\":\"CloudNode\",\"state\":\"standby\"}");
        openPc("Docs");
    }

    @Test
    public void storedPaidStatusPastItsExpiryEndsWhenTheBillingQueryFails() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putInt("PREFERENCE_PRIME_UPGRADE_STATUS", 0).putLong("PREFERENCE_PRIME_EXPIRATION", 1L).commit();
        // The daemon's session is gone, so the billing query fails.
        new File(mTmp.getRoot(), "session").delete();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RemoteFileJobsTest.until(() -> !mActivity.getActionBarHandler().isPremiumPurchased());
    }
}

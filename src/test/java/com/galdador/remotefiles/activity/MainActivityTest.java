package com.galdador.remotefiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.galdador.aop.accounts.AccountConfig;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.utility.InputTextDialog;
import com.galdador.remotefiles.utility.TutorialDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the main screen, each started from the launcher against the daemon stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private File mPc;
    private MainActivity mActivity;

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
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
        shadowOf(mApp).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.GET_ACCOUNTS", "android.permission.READ_CONTACTS");
    }

    /** Starts the launcher, follows it to the main screen, and waits for the device list. */
    private void launch() {
        Robolectric.buildActivity(RemoteFilesMainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        mActivity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        await(R.id.device_frame, "Desk");
    }

    /** The list of the fragment shown in the pane. */
    private ListView list(int paneId) {
        ViewGroup pane = (ViewGroup) mActivity.findViewById(paneId);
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

    private void openDocs() {
        launch();
        click(R.id.device_frame, "Desk");
        await(R.id.content_frame, "Docs");
        click(R.id.content_frame, "Docs");
        await(R.id.content_frame, "report.txt");
    }

    @Test
    public void firstRunShowsTheTutorialOverThePcList() {
        launch();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TutorialDialog);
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
    public void searchPcFolderFindsFile() {
        openDocs();
        shadowOf(mActivity).clickMenuItem(15);
        EditText search = (EditText) mActivity.findViewById(R.id.action_button_search_text);
        search.setText("port");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        await(R.id.content_frame, "report.txt");
        assertTrue(mActivity.getActionBarHandler().isSearchResult());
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
    public void unpaidZipIsOpenedAsFileNotBrowsed() throws IOException {
        write(new File(mPc, "a.zip"), "PK");
        launch();
        click(R.id.device_frame, "Desk");
        await(R.id.content_frame, "a.zip");
        assertFalse(mActivity.getActionBarHandler().isPremiumPurchased());
        click(R.id.content_frame, "a.zip");
        // Not browsed: opened as a plain file, so the folder list stays.
        await(R.id.content_frame, null);
        assertFalse(mActivity.isInZIP());
        assertTrue(names(R.id.content_frame).contains("a.zip"));
    }
}

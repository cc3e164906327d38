package com.galdador.aop.httpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galdador.aop.exception.AcerCloudNetworkException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** RemoteFileAccess against the daemon stand-in, on a data folder with one PC. */
@RunWith(RobolectricTestRunner.class)
public class RemoteFileAccessTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RemoteFileAccess mAccess;
    private File mPc;
    private long mDrive;

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static void waitFor(boolean[] done) throws Exception {
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(true, done[0]);
    }

    /** The stand-in's data folder, set in use, with its account signed in. */
    public static File signedInDaemon(TemporaryFolder tmp) throws Exception {
        File root = tmp.newFolder("ccd");
        System.setProperty("localccd.root", root.getPath());
        write(new File(root, "account.json"), "{\"email\":\"a@b.c\",\"password\":\"pw\",\"userId\":7,\"validated\":true}");
        write(new File(root, "session"), "7");
        return root;
    }

    @Before
    public void setUp() throws Exception {
        mPc = new File(signedInDaemon(tmp), "pcs/Office PC");
        write(new File(mPc, "a.txt"), "alpha");
        write(new File(mPc, "b.txt"), "beta");
        new File(mPc, "Docs").mkdirs();

        mAccess = new RemoteFileAccess(RuntimeEnvironment.getApplication(), "0000000602000008");
        final boolean[] ready = {false};
        mAccess.initSDK(result -> ready[0] = result == 0);
        waitFor(ready);
        List<RemoteFileAccess.DriveInfo> drives = mAccess.getDrives();
        assertEquals(1, drives.size());
        assertEquals("Office PC", drives.get(0).name);
        mDrive = drives.get(0).id;
    }

    @Test
    public void listsUploadsAndDownloadsRealFiles() throws Exception {
        List<String> names = new ArrayList<String>();
        for (RemoteFileAccess.FileInfo info : mAccess.readDirectory(mDrive, "", 0, 0, null)) {
            names.add(info.name + ":" + info.type + ":" + info.size);
        }
        assertEquals("[a.txt:file:5, b.txt:file:4, Docs:dir:0]", names.toString());
        assertTrue(mAccess.moveFile(mDrive, "Docs/b2.txt", "b.txt"));
        assertTrue(new File(mPc, "Docs/b2.txt").isFile());

        File local = tmp.newFile("up.txt");
        write(local, "uploaded");
        String id = mAccess.uploadAsync(mDrive, "Docs/up.txt", local.getPath(), null);
        for (int i = 0; i < 100 && mAccess.checkSyncTransferRequestStatus(id).status != RemoteFileAccess.RequestStatus.DONE; i++) {
            Thread.sleep(20);
        }
        assertEquals(RemoteFileAccess.RequestStatus.DONE, mAccess.checkSyncTransferRequestStatus(id).status);
        assertEquals("uploaded", new String(Files.readAllBytes(new File(mPc, "Docs/up.txt").toPath()), "UTF-8"));

        File target = new File(tmp.getRoot(), "down.txt");
        final boolean[] finished = {false};
        mAccess.downloadAsync(mDrive, target.getPath(), "a.txt", 0, new RemoteFileAccess.OnTransferProgressListener() {
            public void onStart(String path, long totalSize) {}
            public void onProgress(String path, long transferredBytes) {}
            public void onFinish(String path, int result) { finished[0] = true; }
        });
        waitFor(finished);
        assertArrayEquals("alpha".getBytes("UTF-8"), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aClipboardEntryKeepsTheTimeOfItsLatestRevision() throws Exception {
        RemoteFileAccess.FileInfo info = new RemoteFileAccess.FileInfo();
        info.parseVcs(new JSONObject("{\"name\":\"a.txt\",\"latestRevision\":{\"lastChanged\":5,\"size\":3}}"));
        assertEquals(5000, info.lastChanged);
        assertEquals(3, info.size);
    }

    @Test
    public void missingPathIsNotFound() throws Exception {
        try {
            mAccess.readDirectory(mDrive, "Nowhere", 0, 0, null);
        } catch (AcerCloudNetworkException e) {
            assertEquals(404, e.getErrorCode());
            return;
        }
        throw new AssertionError("no error");
    }
}

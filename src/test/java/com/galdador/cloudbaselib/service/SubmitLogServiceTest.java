package com.galdador.cloudbaselib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.galdador.cloudbaselib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Feedback upload: the cloud's logs, zipped, go to the daemon stand-in's /ops/json/logUpload. */
@RunWith(RobolectricTestRunner.class)
public class SubmitLogServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String submit(File ccdRoot) throws Exception {
        System.setProperty("localccd.root", ccdRoot.getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitLogService.class)
                .putExtra("setAppType", 3).putExtra("description", "Cannot open a file").putExtra("command", "uploadCcdLog");
        Robolectric.buildService(SubmitLogService.class, intent).create().startCommand(0, 1);
        String sending = RuntimeEnvironment.getApplication().getString(R.string.submit_dialog_sending);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(25, TimeUnit.MILLISECONDS);
            if (ShadowToast.getLatestToast() != null && !sending.equals(ShadowToast.getTextOfLatestToast())) break;
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void uploadsTheZippedLogToTheDaemon() throws Exception {
        File root = tmp.newFolder("ccd");
        Files.write(new File(root, "account.json").toPath(), "{\"email\":\"a@b.c\",\"userId\":7,\"validated\":true}".getBytes());
        Files.write(new File(root, "session").toPath(), "7".getBytes());
        new File(Environment.getExternalStorageDirectory(), "acerCloud").mkdirs();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.submit_dialog_complete), submit(root));
        File[] uploads = new File(root, "logs").listFiles();
        assertEquals(1, uploads.length);
        assertTrue(new String(Files.readAllBytes(uploads[0].toPath()), "ISO-8859-1").contains("traces7_"));
    }

    @Test
    public void failsWhenTheDaemonIsNotBound() throws Exception {
        try (ServerSocket busy = new ServerSocket(0)) {
            System.setProperty("localccd.port", String.valueOf(busy.getLocalPort()));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.submit_dialog_fail), submit(tmp.newFolder("ccd")));
        } finally {
            System.clearProperty("localccd.port");
        }
    }
}

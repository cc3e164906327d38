package com.galdador.remotefiles.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The unlink check of PC 42 against the daemon stand-in; returns the service it starts, if any. */
@RunWith(RobolectricTestRunner.class)
public class CheckUnlinkServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Intent check(String pcSettings) throws Exception {
        File root = tmp.newFolder("ccd");
        Files.write(new File(root, "account.json").toPath(), "{\"email\":\"a@b.c\",\"userId\":7,\"validated\":true}".getBytes());
        Files.write(new File(root, "session").toPath(), "7".getBytes());
        new File(root, "pcs/PC1").mkdirs();
        Files.write(new File(root, "pcs/PC1.json").toPath(), pcSettings.getBytes());
        System.setProperty("localccd.root", root.getPath());
        Intent intent = new Intent(CheckUnlinkService.SERVICE_INTENT).putExtra("com.galdador.ccd.extra.EXTRA_CLOUD_DEVICE_ID", 42L);
        ShadowService service = shadowOf(Robolectric.buildService(CheckUnlinkService.class, intent).create().startCommand(0, 1).get());
        for (int i = 0; i < 400 && !service.isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(25, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(service.isStoppedBySelf());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void cancelsTheUploadsOfAPcWithoutRemoteFiles() throws Exception {
        Intent cancel = check("{\"deviceId\":42,\"remoteFiles\":false}");
        assertEquals("com.galdador.remotefiles.cloudservice", cancel.getAction());
        assertEquals(6, cancel.getIntExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", 0));
        assertEquals(42L, cancel.getLongExtra("com.galdador.mvplib.EXTRA_PSN_ID", 0));
        assertEquals(18, cancel.getIntExtra("com.galdador.remotefiles.EXTRA_UPLOAD_FILE_FAIL_STATE", 0));
    }

    @Test
    public void leavesALinkedPcAlone() throws Exception {
        assertNull(check("{\"deviceId\":42}"));
    }
}

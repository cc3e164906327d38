package com.galdador.cloudbaselib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The "connect a device" screen closes once a PC is linked (a drive is created in the daemon stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ConnectDeviceActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private boolean linkPcAndWait(boolean storageGranted) throws Exception {
        return linkPcAndWait(storageGranted, false);
    }

    private boolean linkPcAndWait(boolean storageGranted, boolean leaveAndReturn) throws Exception {
        File root = tmp.newFolder("ccd");
        Files.write(new File(root, "account.json").toPath(), "{\"email\":\"a@b.c\",\"userId\":7,\"validated\":true}".getBytes());
        Files.write(new File(root, "session").toPath(), "7".getBytes());
        System.setProperty("localccd.root", root.getPath());
        if (storageGranted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ConnectDeviceActivity> screen = Robolectric.buildActivity(ConnectDeviceActivity.class).setup();
        if (leaveAndReturn) {
            shadowOf(Looper.getMainLooper()).idle();
            screen.pause().stop().restart().resume();
        }
        ConnectDeviceActivity activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        new File(root, "pcs/Office PC").mkdirs();
        for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.isFinishing();
    }

    @Test
    public void closesWhenAPcIsLinked() throws Exception {
        assertEquals(true, linkPcAndWait(true));
    }

    @Test
    public void closesWhenAPcIsLinkedAfterTheUserLeftAndCameBack() throws Exception {
        assertEquals(true, linkPcAndWait(true, true));
    }

    @Test
    public void staysWithoutTheDaemonEvents() throws Exception {
        assertEquals(false, linkPcAndWait(false));
    }
}

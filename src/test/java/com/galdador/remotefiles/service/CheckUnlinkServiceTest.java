package com.galdador.remotefiles.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.widget.ListView;

import com.galdador.aop.httpclient.RemoteFileAccessTest;
import com.galdador.cloudbaselib.service.CloudService;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.UploadQueueActivity;
import com.galdador.remotefiles.utility.UploadItem;
import com.galdador.remotefiles.utility.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The unlink check of PC 42 against the daemon stand-in; returns the service it starts, if any. */
@RunWith(RobolectricTestRunner.class)
public class CheckUnlinkServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts the service with the intent and runs the main loop until the service stops itself. */
    static void runUntilStopped(Class<? extends Service> service, Intent intent) throws Exception {
        Service started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        for (int i = 0; i < 400 && !shadowOf(started).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(25, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(shadowOf(started).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent check(String pcSettings) throws Exception {
        File root = RemoteFileAccessTest.signedInDaemon(tmp);
        new File(root, "pcs/PC1").mkdirs();
        Files.write(new File(root, "pcs/PC1.json").toPath(), pcSettings.getBytes());
        runUntilStopped(CheckUnlinkService.class, new Intent(CheckUnlinkService.SERVICE_INTENT)
                .putExtra("com.galdador.ccd.extra.EXTRA_CLOUD_DEVICE_ID", 42L));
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
    public void theQueuedUploadsOfThatPcShowAsUnlinked() throws Exception {
        RemoteFileJobsTest jobs = new RemoteFileJobsTest();
        jobs.tmp.create();
        jobs.setUp();
        jobs.upload(17, jobs.local("one.txt").getPath(), jobs.local("two.txt").getPath());
        RemoteFileJobsTest.until(() -> Utils.getUploadQueueSize(jobs.mContext) == 2);
        Files.write(new File(jobs.mPc.getPath() + ".json").toPath(), "{\"remoteFiles\":false}".getBytes());
        Intent portal = new Intent(CheckUnlinkService.SERVICE_INTENT)
                .putExtra("com.galdador.ccd.extra.EXTRA_CLOUD_DEVICE_ID", jobs.mDrive);
        ServiceInfo info = jobs.mContext.getPackageManager().resolveService(portal, 0).serviceInfo;
        assertTrue(info.exported);
        assertEquals("com.galdador.aop.permission.DATA_SYNCHRONIZATION", info.permission);
        runUntilStopped(CheckUnlinkService.class, portal);
        runUntilStopped(CloudService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        ListView list = (ListView) Robolectric.buildActivity(UploadQueueActivity.class).setup().get()
                .findViewById(R.id.id_upload_queue_listView);
        RemoteFileJobsTest.until(() -> list.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            assertEquals(18, ((UploadItem) list.getAdapter().getItem(i)).mStatus);
        }
    }

    @Test
    public void leavesALinkedPcAlone() throws Exception {
        assertNull(check("{\"deviceId\":42}"));
    }
}

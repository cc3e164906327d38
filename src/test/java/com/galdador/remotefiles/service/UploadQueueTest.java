package com.galdador.remotefiles.service;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.UploadQueueActivity;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.Utils;

import localccd.LocalCcd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The upload queue screen over UploadService's queue, on the set-up of RemoteFileJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {
    private final RemoteFileJobsTest jobs = new RemoteFileJobsTest();
    private final Context context = jobs.mContext;

    @Before
    public void setUp() throws Exception {
        jobs.tmp.create();
        jobs.setUp();
    }

    private ListView queueList() {
        UploadQueueActivity activity = Robolectric.buildActivity(UploadQueueActivity.class).setup().get();
        return (ListView) activity.findViewById(R.id.id_upload_queue_listView);
    }
    @Test
    public void theQueueShowsFailedUploadsAndCancelsOne() throws Exception {
        jobs.upload(17, jobs.local("one.txt").getPath(), jobs.local("two.txt").getPath());
        jobs.until(() -> Utils.getUploadQueueSize(context) == 2);
        ListView list = queueList();
        jobs.until(() -> list.getAdapter().getCount() == 2);
        android.database.Cursor queue = context.getContentResolver().query(Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "upload_queue"),
                new String[] {"object_id"}, null, null, null);
        queue.moveToFirst();
        jobs.uploadService(new Intent(context, UploadService.class).setAction("com.galdador.remotefiles.uploadservice")
                .putExtra("EXTRA_ACTION", 1).putExtra("EXTRA_OBJECT_ID", queue.getString(0)));
        queue.close();
        jobs.until(() -> Utils.getUploadQueueSize(context) == 1);
    }

    @Test
    public void aFailedUploadIsRetriedFromTheQueueScreen() throws Exception {
        // A folder where the PC writes the part file makes its copy fail.
        File blocker = new File(jobs.mPc, "Docs/one.txt.part");
        blocker.mkdirs();
        jobs.upload(4, jobs.local("one.txt").getPath());
        jobs.await(UploadService.ACTION_UPLOAD_COMPLETE);
        ListView list = queueList();
        jobs.until(() -> list.getAdapter().getCount() == 1);
        blocker.delete();
        View warning = list.getAdapter().getView(0, null, list).findViewById(R.id.img_right_func);
        warning.performClick();
        ((View) warning.getTag()).findViewById(R.drawable.ic_retry).performClick();
        jobs.uploadService(shadowOf((android.app.Application) context).getNextStartedService());
        jobs.until(() -> new File(jobs.mPc, "Docs/one.txt").isFile() && Utils.getUploadQueueSize(context) == 0);
    }

    @Test
    public void anUploadToAnOfflinePcResumesWhenThePcIsBackOnline() throws Exception {
        Files.write(new File(jobs.mPc.getPath() + ".json").toPath(), "{\"state\":\"standby\"}".getBytes("UTF-8"));
        jobs.upload(17, jobs.local("one.txt").getPath());
        jobs.until(() -> Utils.getUploadQueueSize(context) == 1);
        Thread.sleep(300);
        assertFalse(new File(jobs.mPc, "Docs/one.txt").exists());
        LocalCcd.get(context).wakeUp(7, jobs.mDrive);
        jobs.until(() -> new File(jobs.mPc, "Docs/one.txt").isFile());
    }
}

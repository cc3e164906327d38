package com.galdador.remotefiles.service;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.UploadQueueActivity;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The upload queue screen over UploadService's queue, on the set-up of RemoteFileJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {
    @Test
    public void theQueueShowsFailedUploadsAndCancelsOne() throws Exception {
        RemoteFileJobsTest jobs = new RemoteFileJobsTest();
        jobs.tmp.create();
        jobs.setUp();
        Context context = jobs.mContext;
        jobs.upload(17, jobs.local("one.txt").getPath(), jobs.local("two.txt").getPath());
        jobs.until(() -> Utils.getUploadQueueSize(context) == 2);
        UploadQueueActivity activity = Robolectric.buildActivity(UploadQueueActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.id_upload_queue_listView);
        jobs.until(() -> list.getAdapter().getCount() == 2);
        android.database.Cursor queue = context.getContentResolver().query(Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "upload_queue"),
                new String[] {"object_id"}, null, null, null);
        queue.moveToFirst();
        jobs.uploadService(new Intent(context, UploadService.class).setAction("com.galdador.remotefiles.uploadservice")
                .putExtra("EXTRA_ACTION", 1).putExtra("EXTRA_OBJECT_ID", queue.getString(0)));
        queue.close();
        jobs.until(() -> Utils.getUploadQueueSize(context) == 1);
    }
}

package com.galdador.remotefiles.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galdador.aop.httpclient.RemoteFileAccessTest;
import com.galdador.remotefiles.utility.DocsDef;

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

/** A cached cloud document changed on the phone goes back to the daemon stand-in's documents. */
@RunWith(RobolectricTestRunner.class)
public class DocsUploadServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Reports report.docx closed after writing; the daemon's copy afterwards. */
    private File closeWrite(long downloadTimeDelta) throws Exception {
        File root = RemoteFileAccessTest.signedInDaemon(tmp);
        CheckUnlinkServiceTest.runUntilStopped(DocsUploadService.class, closed("report.docx", downloadTimeDelta));
        return new File(root, "docs/report.docx");
    }

    /** The file-change intent of a cached document that was edited on the phone. */
    private Intent closed(String name, long downloadTimeDelta) throws Exception {
        File doc = tmp.newFile(name);
        Files.write(doc.toPath(), "edited".getBytes());
        ContentValues row = new ContentValues();
        for (String column : new String[] {DocsDef.CACHE.COL_NAME, DocsDef.CACHE.COL_TYPE, DocsDef.CACHE.COL_PATH,
                DocsDef.CACHE.COL_TITLE, DocsDef.CACHE.COL_EXTENSION, DocsDef.CACHE.COL_DATETIME, DocsDef.CACHE.COL_PREVIEW_URI}) {
            row.put(column, name);
        }
        row.put(DocsDef.CACHE.COL_COMP_ID, String.valueOf(name.hashCode()));
        row.put(DocsDef.CACHE.COL_REVISION, 1);
        row.put(DocsDef.CACHE.COL_DOWNLOAD_PATH, doc.getPath());
        row.put(DocsDef.CACHE.COL_DOWNLOAD_FILE_TIME, doc.lastModified() + downloadTimeDelta);
        RuntimeEnvironment.getApplication().getContentResolver().bulkInsert(Uri.parse(DocsDef.CACHE.DOCS_URI), new ContentValues[] {row});

        return new Intent("com.galdador.ccd.action.ACTION_DOCS_FILE_CHANGED")
                .putExtra("com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_TYPE", "CLOSE_WRITE")
                .putExtra("com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_PATH", doc.getPath());
    }

    @Test
    public void uploadsAnEditedDocument() throws Exception {
        File uploaded = closeWrite(-5000);
        assertTrue(uploaded.isFile());
        assertEquals("edited", new String(Files.readAllBytes(uploaded.toPath())));
    }

    @Test
    public void leavesAnUnchangedDownloadAlone() throws Exception {
        assertFalse(closeWrite(0).exists());
    }

    @Test
    public void uploadsEveryDocumentChangedBeforeTheClientIsReady() throws Exception {
        File root = RemoteFileAccessTest.signedInDaemon(tmp);
        // As on a phone, both intents come before the client's start is reported on the main thread.
        DocsUploadService service = Robolectric.buildService(DocsUploadService.class).get();
        service.onCreate();
        service.onStartCommand(closed("a.docx", -5000), 0, 1);
        service.onStartCommand(closed("b.docx", -5000), 0, 2);
        Thread.sleep(200);
        for (int i = 0; i < 400 && shadowOf(service).getStopSelfId() != 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(25, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(new File(root, "docs/a.docx").isFile());
        assertTrue(new File(root, "docs/b.docx").isFile());
    }
}

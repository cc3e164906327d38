package com.galdador.remotefiles.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.galdador.aop.httpclient.RemoteFileAccessTest;
import com.galdador.remotefiles.utility.DocsDef;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** A cached cloud document changed on the phone goes back to the daemon stand-in's documents. */
@RunWith(RobolectricTestRunner.class)
public class DocsUploadServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Reports report.docx closed after writing; the daemon's copy afterwards. */
    private File closeWrite(long downloadTimeDelta) throws Exception {
        File root = RemoteFileAccessTest.signedInDaemon(tmp);
        File doc = tmp.newFile("report.docx");
        Files.write(doc.toPath(), "edited".getBytes());
        ContentValues row = new ContentValues();
        for (String column : new String[] {DocsDef.CACHE.COL_NAME, DocsDef.CACHE.COL_TYPE, DocsDef.CACHE.COL_PATH,
                DocsDef.CACHE.COL_TITLE, DocsDef.CACHE.COL_EXTENSION, DocsDef.CACHE.COL_DATETIME, DocsDef.CACHE.COL_PREVIEW_URI}) {
            row.put(column, "report.docx");
        }
        row.put(DocsDef.CACHE.COL_COMP_ID, "5");
        row.put(DocsDef.CACHE.COL_REVISION, 1);
        row.put(DocsDef.CACHE.COL_DOWNLOAD_PATH, doc.getPath());
        row.put(DocsDef.CACHE.COL_DOWNLOAD_FILE_TIME, doc.lastModified() + downloadTimeDelta);
        RuntimeEnvironment.getApplication().getContentResolver().bulkInsert(Uri.parse(DocsDef.CACHE.DOCS_URI), new ContentValues[] {row});

        Intent intent = new Intent("com.galdador.ccd.action.ACTION_DOCS_FILE_CHANGED")
                .putExtra("com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_TYPE", "CLOSE_WRITE")
                .putExtra("com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_PATH", doc.getPath());
        CheckUnlinkServiceTest.runUntilStopped(DocsUploadService.class, intent);
        return new File(root, "docs/report.docx");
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
}

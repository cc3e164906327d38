package com.galdador.remotefiles.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.galdador.aop.httpclient.RemoteFileAccessTest;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.utility.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/** The provider as the system picker reaches it, on the daemon stand-in with two PCs. */
@RunWith(RobolectricTestRunner.class)
public class RemoteFilesDocumentProviderTest {
    private static final String AUTH = "com.galdador.remotefiles.provider.remotefilesdocumentprovider";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();
    private File mPc;

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws Exception {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
    }

    /** Name to id of each child, or null when nothing is listed. */
    private Map<String, String> children(String parentId) {
        Cursor c = mResolver.query(DocumentsContract.buildChildDocumentsUri(AUTH, parentId), null, (Bundle) null, null);
        if (c == null) {
            return null;
        }
        Map<String, String> rows = new TreeMap<String, String>();
        while (c.moveToNext()) {
            rows.put(c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)),
                    c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)));
        }
        c.close();
        return rows;
    }

    private Uri doc(String id) {
        return DocumentsContract.buildDocumentUri(AUTH, id);
    }

    @Before
    public void setUp() throws Exception {
        File root = RemoteFileAccessTest.signedInDaemon(tmp);
        mPc = new File(root, "pcs/Office PC");
        write(new File(mPc, "Desktop/a.txt"), "alpha");
        new File(mPc, "Desktop/notes").mkdirs();
        new File(root, "pcs/Home PC").mkdirs();
        mResolver.query(DocumentsContract.buildRootsUri(AUTH), null, (Bundle) null, null).close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String desktop() {
        return children(children("/").get("Office PC")).get("Desktop");
    }

    @Test
    public void rootListsThePcs() {
        Cursor roots = mResolver.query(DocumentsContract.buildRootsUri(AUTH), null, (Bundle) null, null);
        roots.moveToFirst();
        assertEquals("/", roots.getString(roots.getColumnIndex(DocumentsContract.Root.COLUMN_DOCUMENT_ID)));
        assertEquals("[Home PC, Office PC]", children("/").keySet().toString());
    }

    @Test
    public void folderListsItsEntries() {
        assertEquals("[a.txt, notes]", children(desktop()).keySet().toString());
    }

    @Test
    public void fileOpensWithItsBytes() throws Exception {
        ParcelFileDescriptor fd = mResolver.openFileDescriptor(doc(children(desktop()).get("a.txt")), "r");
        byte[] bytes = new byte[16];
        int n = new FileInputStream(fd.getFileDescriptor()).read(bytes);
        fd.close();
        assertEquals("alpha", new String(bytes, 0, n, "UTF-8"));
    }

    @Test
    public void writtenDocumentsAreUploaded() throws Exception {
        Uri created = DocumentsContract.createDocument(mResolver, doc(desktop()), "text/plain", "a.txt");
        for (Uri uri : new Uri[] {created, doc(children(desktop()).get("a.txt"))}) {
            ParcelFileDescriptor fd = mResolver.openFileDescriptor(uri, "w");
            new FileOutputStream(fd.getFileDescriptor()).write("new".getBytes("UTF-8"));
            fd.close();
        }
        File copy = new File(mPc, "Desktop/a (1).txt");
        File original = new File(mPc, "Desktop/a.txt");
        for (int i = 0; i < 200 && !("new".equals(read(copy)) && "new".equals(read(original))); i++) {
            Thread.sleep(50);
        }
        assertEquals("new", read(copy));
        assertEquals("new", read(original));
        assertEquals(false, new File(mPc, "Desktop/a.txt.upload").exists());
    }

    @Test
    public void appendedDocumentKeepsItsContent() throws Exception {
        ParcelFileDescriptor fd = mResolver.openFileDescriptor(doc(children(desktop()).get("a.txt")), "wa");
        new FileOutputStream(fd.getFileDescriptor()).write(" beta".getBytes("UTF-8"));
        fd.close();
        File original = new File(mPc, "Desktop/a.txt");
        for (int i = 0; i < 200 && !"alpha beta".equals(read(original)); i++) {
            Thread.sleep(50);
        }
        assertEquals("alpha beta", read(original));
    }

    @Test
    public void passcodeLockHidesEverything() {
        Utils.setPasscodeLock(mApp, "1234");
        Cursor roots = mResolver.query(DocumentsContract.buildRootsUri(AUTH), null, (Bundle) null, null);
        roots.moveToFirst();
        assertEquals(mApp.getString(R.string.passcode_confirm_title),
                roots.getString(roots.getColumnIndex(DocumentsContract.Root.COLUMN_TITLE)));
        assertNull(children("/"));
    }

    @Test
    public void topAndPcDocumentsAreFolders() {
        for (String id : new String[] {"/", children("/").get("Office PC")}) {
            Cursor c = mResolver.query(doc(id), null, (Bundle) null, null);
            c.moveToFirst();
            assertEquals(DocumentsContract.Document.MIME_TYPE_DIR,
                    c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)));
            c.close();
        }
    }
}

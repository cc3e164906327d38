package com.galdador.remotefiles.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galdador.remotefiles.utility.DocsDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocsCacheProviderTest {

    private static ContentValues doc(String compId, String name, String previewUri) {
        ContentValues values = new ContentValues();
        values.put(DocsDef.CACHE.COL_COMP_ID, compId);
        values.put(DocsDef.CACHE.COL_NAME, name);
        values.put(DocsDef.CACHE.COL_PREVIEW_URI, previewUri);
        for (String column : new String[] {DocsDef.CACHE.COL_TYPE, DocsDef.CACHE.COL_PATH,
                DocsDef.CACHE.COL_TITLE, DocsDef.CACHE.COL_EXTENSION, DocsDef.CACHE.COL_DATETIME}) {
            values.put(column, name);
        }
        return values;
    }

    @Test
    public void bulkInsertStoresNewRowsAndOverwritesAnExistingCompId() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri docs = Uri.parse(DocsDef.CACHE.DOCS_URI);

        assertEquals(2, resolver.bulkInsert(docs, new ContentValues[] {
                doc("1", "a.docx", "p1"), doc("2", "b.pdf", "p2")}));
        // The same comp_id again is not counted, but its row takes the new values.
        assertEquals(0, resolver.bulkInsert(docs, new ContentValues[] {doc("1", "renamed.docx", "p1")}));

        Cursor cursor = resolver.query(docs, new String[] {DocsDef.CACHE.COL_NAME},
                DocsDef.CACHE.COL_COMP_ID + "=?", new String[] {"1"}, null);
        cursor.moveToFirst();
        assertEquals("renamed.docx", cursor.getString(0));
        cursor.close();

        assertEquals(2, resolver.delete(docs, null, null));
        assertNull(resolver.query(Uri.parse("content://" + DocsDef.CACHE.DB_CACHE_AUTHORITY + "/other"),
                null, null, null, null));
    }
}

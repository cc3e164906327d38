package com.galdador.remotefiles.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheProviderTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Uri mDrives = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "drive_cache");

    @Test
    public void historyOfADriveLivesInItsOwnTableUntilTheDriveIsGone() {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues drive = new ContentValues();
        drive.put("_id", 7);
        drive.put("class_name", "Syncbox");
        resolver.insert(mDrives, drive);
        ContentValues file = new ContentValues();
        file.put("_id", 1);
        file.put("name", "a.txt");
        assertNotNull(resolver.insert(Utils.buildHistoryTableUri(7), file));

        Cursor cursor = resolver.query(Utils.buildHistoryTableUri(7), new String[] {"name"}, null, null, null);
        cursor.moveToFirst();
        assertEquals("a.txt", cursor.getString(0));
        cursor.close();
        assertEquals(Def.TYPE_DEVICE_SYNCBOX, Utils.getDriveTypeById(mContext, 7));

        resolver.delete(mDrives, null, null);
        assertNull(resolver.query(Utils.buildHistoryTableUri(7), null, null, null, null));
    }

    @Test
    public void aVersion12DatabaseGetsTheShareQueueOnFirstUse() {
        SQLiteDatabase old = mContext.openOrCreateDatabase("cache.db", 0, null);
        old.execSQL("CREATE TABLE upload_queue (_id INTEGER PRIMARY KEY, object_id TEXT UNIQUE)");
        old.execSQL("INSERT INTO upload_queue (object_id) VALUES ('x')");
        old.setVersion(12);
        old.close();

        Cursor shares = mContext.getContentResolver().query(
                Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "share_queue"), null, null, null, null);
        assertEquals(0, shares.getCount());
        shares.close();
        assertEquals(1, Utils.getUploadQueueSize(mContext));
    }

    @Test
    public void aVersion11DatabaseIsRebuiltOnFirstUse() {
        SQLiteDatabase old = mContext.openOrCreateDatabase("cache.db", 0, null);
        old.execSQL("CREATE TABLE upload_queue (_id INTEGER PRIMARY KEY, object_id TEXT UNIQUE)");
        old.execSQL("INSERT INTO upload_queue (object_id) VALUES ('x')");
        old.setVersion(11);
        old.close();

        Cursor shares = mContext.getContentResolver().query(
                Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "share_queue"), null, null, null, null);
        assertNotNull(shares);
        shares.close();
        assertEquals(0, Utils.getUploadQueueSize(mContext));
    }
}

/*
 * Keeps a per-user photo index behind a content provider. An index table maps each user id to the
 * name of a content table, and getContentTableUri turns that name into the URI that the add,
 * update and remove methods write to. Rows come from genContentValues, which reads a File's path,
 * size, modification time and extension-based MIME type. It then looks for a resolution and a
 * taken date through EXIF, a bounds-only bitmap decode and a timestamp in the file name, in that
 * order. cleanPicStreamDB drops every listed content table and then empties the index.
 */
package com.galdador.cloudbaselib.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.galdador.ccd.debug.L;
import com.galdador.cloudbaselib.utility.PicStreamDBManager.PicStreamContentTable.PicStreamContentTableColumns;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Every member is static and the class holds no mutable state, so each call works only from its
 * arguments and the provider.
 */
public class PicStreamDBManager {
    public static final String AUTHORITY = "com.galdador.c5photo.provider.PicStreamProvider";
    
    private static final String TAG = "PicStreamDBManager";
    
    /**
     * Schema of the index table: one row per user holding the name of that user's content table, a
     * config flag and a download path.
     */
    public static class PicStreamIndexTable {
        public static class PicStreamIndexTableColumns {
            public static final String ID = "_id";
            public static final String USER_ID = "user_id";
            public static final String MEDIA_TABLE = "media_table";
            public static final String CONFIG = "config";
            public static final String DOWN_PATH = "down_path";
        }
        
        /**
         * Values for the config column, which defaults to 0, the same as CONFIG_LOWER, when a row
         * leaves it unset.
         */
        public static final int CONFIG_FULL = 1;
        
        public static final int CONFIG_LOWER = 0;
        
        public static final String TABLE_NAME = "picstream_index_table";
        
        /**
         * IF NOT EXISTS makes running this statement again on an existing database a no-op.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME 
                + " (" + PicStreamIndexTableColumns.ID + " INTEGER PRIMARY KEY, "
                        + PicStreamIndexTableColumns.USER_ID + " INTEGER, "
                        + PicStreamIndexTableColumns.MEDIA_TABLE + " TEXT, "
                        + PicStreamIndexTableColumns.CONFIG + " INTEGER DEFAULT 0, "
                        + PicStreamIndexTableColumns.DOWN_PATH + " TEXT"
                        + ")";
    }
    
    /**
     * All content tables share one column layout but have their own names, so their schema is
     * built per name rather than held as a constant.
     */
    public static class PicStreamContentTable {
        public static final String TABLE_NAME_PREFIX = "picstream";
        
        public static class PicStreamContentTableColumns {
            public static final String ID = "_id";
            /**
             * The schema declares path UNIQUE, so a content table can hold at most one row per
             * file path.
             */
            public static final String PATH = "path";
            public static final String DATE_TAKEN = "date_taken";
            public static final String MIMETYPE = "mimetype";
            public static final String SIZE = "size";
            public static final String LAST_MODIFY_TIME = "last_modify_time";
            /**
             * Stored as text in the form "width X height", for example "4000 X 3000".
             */
            public static final String RESOLUTION = "resolution";
        }
        
        /**
         * Returns an empty string for a null or empty name, so callers must check the result
         * before executing it; the name is concatenated unquoted.
         */
        public static String getCreateTableString (String tableName) {
            String str = "";
            if (null != tableName && tableName.length() > 0) {
                str = "CREATE TABLE IF NOT EXISTS " + tableName 
                        + " (" + PicStreamContentTableColumns.ID + " INTEGER PRIMARY KEY, "
                        + PicStreamContentTableColumns.PATH + " TEXT UNIQUE, "
                        + PicStreamContentTableColumns.DATE_TAKEN + " INTEGER DEFAULT 0, "
                        + PicStreamContentTableColumns.MIMETYPE + " TEXT, "
                        + PicStreamContentTableColumns.SIZE + " INTEGER DEFAULT 0, "
                        + PicStreamContentTableColumns.LAST_MODIFY_TIME + " INTEGER DEFAULT 0, "
                        + PicStreamContentTableColumns.RESOLUTION + " TEXT"
                        + ")";
            }
            
            return str;
        }
    }
    
    /**
     * Format template whose %s receives a table name in cleanPicStreamDB.
     */
    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s";
    
    /**
     * cleanPicStreamDB passes this constant in the sort-order slot of its query, with the DROP
     * statement in the selection slot.
     */
    public static final String MAGIC_DROP_TABLE = "4aeb5860587c4d67aa45bd0d1d213752f4c08d307f46b84767caa92b81dd6b15";
    
    public static final Uri PICSTREAM_MEDIA_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/" + PicStreamIndexTable.TABLE_NAME);
    
    /**
     * Reads the stored user id with -32238L as the fallback, which the overload treats as no user,
     * so an unset id yields a null URI.
     */
    public static Uri getContentTableUri(Context context) {
        long userId = Sys.getCloudPCInfoInGlobalSP(context,
                "cloud_user_id",
                -32238L);
        
        return getContentTableUri(context, userId);
    }
    
    public static Uri getContentTableUri(Context context, long userId) {
        Uri uri = null;
        if (userId == -32238L) {
            L.w(TAG, "userId is invalid: " + userId);
        } else {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(PICSTREAM_MEDIA_TABLE_URI,
                    new String[] { PicStreamIndexTable.PicStreamIndexTableColumns.MEDIA_TABLE},
                    PicStreamIndexTable.PicStreamIndexTableColumns.USER_ID + " =? ",
                    new String[] { String.valueOf(userId) }, null);
            if (null != cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(PicStreamIndexTable.PicStreamIndexTableColumns.MEDIA_TABLE);
                        String tableName = cursor.getString(columnIndex);
                        if (tableName != null && tableName.length() != 0) {
                            uri = Uri.parse("content://" + AUTHORITY + "/"
                                    + tableName);
                        }
                    }
                } finally {
                    // Closing in finally releases the cursor even when reading a column throws.
                    cursor.close();
                }
            }
        }
        
        return uri;
    }
    
    /**
     * Does nothing when any argument is null or the list is empty, which also keeps genWhereInLong
     * from producing "_id in ()".
     */
    public static void removeDBItem(Context context, Uri uri, ArrayList<Long> ids) {
        if (null != context && null != uri && null != ids && ids.size() > 0) {
            ContentResolver cr = context.getContentResolver(); 
            cr.delete(uri, genWhereInLong(PicStreamContentTableColumns.ID, ids), null);
        }
    }
    
    /**
     * For ids [3, 7, 9] this builds "_id in (3, 7, 9)"; the separator is skipped after the last
     * item, and a null element is written as the text "null".
     */
    private static String genWhereInLong(String columnName, ArrayList<Long> inList) {
        StringBuilder sb = new StringBuilder();
        sb.append(columnName).append(" in (");
        int size = inList.size();
        for (int i = 0; i < size; i++) {
            Long longItem = inList.get(i);
            sb.append(String.valueOf(longItem));
            if (i != (size - 1)) {
                sb.append(", ");
            }
        }
        sb.append(")");
        return sb.toString();
    }
    
    /**
     * Inserts one row. When genContentValues returns null because the file does not exist, nothing
     * is inserted and the else branch logs it.
     */
    public static void addDBItem(Context context, Uri uri, File file) {
        if (null != context && null != uri && null != file) {
            ContentValues cv = genContentValues(file);
            if (null != cv) {
                ContentResolver cr = context.getContentResolver();
                cr.insert(uri, cv);
            } else {
                L.w(TAG, "add PicStream DB fail for gen content value fail");
            }
        }
    }
    
    /**
     * Rows are flushed in batches of 300. For 650 files that all exist, this gives bulk inserts of
     * 300, 300 and then 50. Files whose values cannot be built are skipped and do not count toward
     * a batch.
     */
    public static void addDBItem(Context context, Uri uri, ArrayList<File> files) {
        if (null != context && null != uri && null != files && files.size() > 0) {
            int size = files.size();
            ArrayList<ContentValues> cvList = new ArrayList<ContentValues> ();
            for (int i = 0; i < size; i++) {
                File file = files.get(i);
                ContentValues cv = genContentValues(file);
                if (null != cv) {
                    cvList.add(cv);
                } else {
                    L.w(TAG, "skip PicStream DB item for gen content value fail");
                }
                if (300 <= cvList.size()) {
                    bulkInsertDB(context, uri, cvList);
                    cvList.clear();
                }
            }
            // last part of lists
            bulkInsertDB(context, uri, cvList);
        }
    }
    
    /**
     * Context is not null-checked here; both callers have already checked it. A returned count
     * that differs from the batch size is only logged, never retried.
     */
    private static void bulkInsertDB(Context context, Uri uri, ArrayList<ContentValues> cvList) {
        if (null != uri && null != cvList && cvList.size() > 0) {
            int size = cvList.size();
            ContentResolver cr = context.getContentResolver();
            
            int count = cr.bulkInsert(uri, cvList.toArray(new ContentValues[size]));
            if (count != size) {
                L.w(TAG, "bulkInsert is not complete, uri: " + uri + ", expected: " + size + ", actual: " + count);
            }
        } else {
            L.i(TAG, "fail to bulk insert for bad parameters");
        }
    }
    
    /**
     * Rewrites every column of the row with this _id from the file's current state; a row count of
     * zero means no row matched the id.
     */
    public static void updateDBItem(Context context, Uri uri, File file, long id) {
        if (null != context && null != uri && null != file) {
            ContentValues cv = genContentValues(file);
            if (null != cv) {
                ContentResolver cr = context.getContentResolver();
                int rowCount = cr.update(uri, cv, PicStreamContentTableColumns.ID + "=? ", new String[] { String.valueOf(id) });
                if (rowCount <= 0) {
                    L.w(TAG, "update PicStream DB fail " + uri);
                }
            } else {
                L.w(TAG, "update PicStream DB fail for gen content value fail");
            }
        }
    }
    
    /**
     * Returns null when the file is null or missing. Otherwise path, size and modification time
     * are always set, and the date taken is always set after its fallbacks. MIME type and
     * resolution are set only when they can be found.
     */
    private static ContentValues genContentValues(File file) {
        ContentValues cv = null;
        if (null != file && file.exists()) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            
            cv = new ContentValues();
            String path = file.getPath();
            cv.put(PicStreamContentTableColumns.PATH, path);
            
            cv.put(PicStreamContentTableColumns.SIZE, file.length());
            
            long lastModifyTiem = file.lastModified();
            cv.put(PicStreamContentTableColumns.LAST_MODIFY_TIME, lastModifyTiem);
            
            String ext = null;
            // A dot at index 0 is not treated as an extension separator.
            int lastDot = path.lastIndexOf(".");
            if (lastDot > 0) {
                ext = path.substring(lastDot + 1);
            }
            
            if (null != ext) {
                // An extension the map does not know puts a null MIME type.
                cv.put(PicStreamContentTableColumns.MIMETYPE, mimeTypeMap.getMimeTypeFromExtension(ext.toLowerCase()));
            }
            
            long dateTaken = 0;
            String resolution = null;
            try {
                // An IOException leaves both the resolution and dateTaken at their defaults, so
                // the later fallbacks fill them. A ParseException on the date keeps a resolution
                // that was already read.
                ExifInterface exif = new ExifInterface(path);
                String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
                String length = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
                // for avoiding exif contains wrong value 0
                if (null != width && !width.equals("0")
                        && null != length && !length.equals("0")) {
                    resolution = width + " X " + length;
                }
                
                String dateTimeStr = exif.getAttribute(ExifInterface.TAG_DATETIME);
                if (null != dateTimeStr) {  
                   // The EXIF DateTime tag uses colons in the date part. It is parsed in the
                   // device's default time zone because no zone is set.
                   SimpleDateFormat format = new SimpleDateFormat(EXIF_DATE_TAKEN_FORMAT);
                   dateTaken = format.parse(dateTimeStr).getTime();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            
            // try another way to get resolution
            if (null == resolution) {
                // inJustDecodeBounds reads only the image header without allocating pixels; the >
                // 0 check skips files the decoder could not read.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    resolution = options.outWidth + " X " + options.outHeight;
                }
            }
            
            // try another way to get date taken
            if (0 == dateTaken) {
                try {
                    // Expects the file name to begin with a 15-character timestamp. If lastSlash
                    // is 10, end is 26, so the name must reach the extension dot at index 26 or
                    // later for the substring to be taken.
                    int lastSlash = path.lastIndexOf("/");
                    int end = lastSlash + FILE_NAME_DATE_TAKEN_LENGTH + 1;
                    
                    if (lastSlash > 0 && end <= lastDot) {
                        String fileName = path.substring(lastSlash + 1, end);                           

                        if (null != fileName) {                           
                           SimpleDateFormat format2 = new SimpleDateFormat(FILE_NAME_DATE_TAKEN_FORMAT);                          
                           dateTaken = format2.parse(fileName).getTime();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // last effort
            if (0 == dateTaken) {
                dateTaken = lastModifyTiem;
            }
            
            cv.put(PicStreamContentTableColumns.DATE_TAKEN, dateTaken);
            
            if (null != resolution) {
                cv.put(PicStreamContentTableColumns.RESOLUTION, resolution);
            }
        }
        
        return cv;
    }

    /**
     * Starts the sync service by an intent action with sync action 2 as its extra; nothing is sent
     * when context is null.
     */
    public static void startSyncPicStreamDB(Context context) {
        if (null != context) {
            // send intent to sync service
            Intent syncIntent = new Intent("com.galdador.c5photo.CLOUDMEDIASYNCSERVICE");
            syncIntent.putExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", 2);
            context.startService(syncIntent);
        }
    }
    
    /**
     * Walks every row of the index, issues the drop query for each non-empty table name and then
     * deletes all index rows. The delete runs even when the cursor is null.
     */
    public static void cleanPicStreamDB(Context context) {   
        if (null == context) {
            L.w(TAG, "cleanPicStreamDB stop for context is null");
        } else {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(PICSTREAM_MEDIA_TABLE_URI,
                    new String[] { PicStreamIndexTable.PicStreamIndexTableColumns.MEDIA_TABLE },
                    null, null, null);
            
            if (null != cursor) {
                try {
                    String tableName = null;
                    if (cursor.moveToFirst()) {
                        do {
                            // Looked up on every row although the projection holds a single
                            // column.
                            int columnIndex = cursor.getColumnIndex(PicStreamIndexTable.PicStreamIndexTableColumns.MEDIA_TABLE);
                            tableName = cursor.getString(columnIndex);
                            if (tableName != null && tableName.length() != 0) {
                                cr.query(PICSTREAM_MEDIA_TABLE_URI, null, String.format(SQL_DROP_TABLE, tableName), null, MAGIC_DROP_TABLE);
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            // A null selection deletes every row of the index table.
            cr.delete(PICSTREAM_MEDIA_TABLE_URI, null, null);
            L.i(TAG, "end cleanPicStreamDB");
        }
	}
    
    /**
     * Length of "yyyyMMdd_HHmmss": 8 date digits, an underscore and 6 time digits.
     */
    private static final int FILE_NAME_DATE_TAKEN_LENGTH = 15;
    private static final String EXIF_DATE_TAKEN_FORMAT = "yyyy:MM:dd HH:mm:ss";
    private static final String FILE_NAME_DATE_TAKEN_FORMAT = "yyyyMMdd_HHmmss";
}

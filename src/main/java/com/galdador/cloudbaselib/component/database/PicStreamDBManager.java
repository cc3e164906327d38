/*
 * Handles picture-stream data in a shared media provider. An index table maps each user id to the
 * name of that user's own media table. getContentTableUri looks up a user's table name and builds
 * its URI from the authority. cleanPicStreamDB drops every table the index names and then empties
 * the index. removeDBItem deletes rows by an inline id list. The nested classes hold the column
 * names and CREATE statements for the index table and the per-user content tables.
 */
package com.galdador.cloudbaselib.component.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.cloudbaselib.service.CloudMediaSyncService;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

public class PicStreamDBManager {
    /**
     * cleanPicStreamDB fills %s with a table name read from the index, e.g. "DROP TABLE IF EXISTS
     * picstream5".
     */
    public static final  String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s";
    /**
     * cleanPicStreamDB passes this in the sort order slot of a query whose selection is a DROP
     * statement.
     */
    public static final  String MAGIC_DROP_TABLE = "4aeb5860587c4d67aa45bd0d1d213752f4c08d307f46b84767caa92b81dd6b15";
    public static final  String AUTHORITY = "com.galdador.c5photo.provider.CloudMediaProvider";
    private static final String TAG = "PicStreamDBManager";
    public static final Uri PICSTREAM_MEDIA_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/picstream_index_table");

    /** the format of the time, eg: 20140201_114542 */
    private static final String FILE_NAME_DATE_TAKEN_FORMAT = "yyyyMMdd_HHmmss";
    /**
     * The pattern drops apostrophes, colons and hyphens, and the file-name format has none of
     * them. The length is therefore 15, underscore included.
     */
    private static final int FILE_NAME_DATE_TAKEN_LENGTH = FILE_NAME_DATE_TAKEN_FORMAT
            .replaceAll("[':'-]", "").length();
    /** the format of the time, eg: 2014:01:01 01:25:42 */
    private static final String EXIF_DATE_TAKEN_FORMAT = "yyyy:MM:dd HH:mm:ss";

    
    /**
     * return uri for photo stream table, which table may be user specified
     * @param context should not be null
     * @return null when no such item, otherwise return table uri
     */
    public static Uri getContentTableUri(Context context) {
        // The invalid user id is the default when no user id is stored, so a missing id takes the
        // invalid branch and yields null.
        final long userId = Sys.getCloudPCInfoInGlobalSP(context, "cloud_user_id", AopErrorCodes.ERROR_INVALID_USER_ID);
        // The stored id is passed through unchanged; the two-argument overload checks it.
        return getContentTableUri(context, userId);
    }
    
    public static Uri getContentTableUri(Context context, final long userId) {
        Uri ret = null;

        if (userId == AopErrorCodes.ERROR_INVALID_USER_ID) {
            L.w(TAG, "userId is invalid: " + userId);
        } else {
            // query from index table
            final String[] ColumnsProjection = {
                    PicStreamIndexTable.PicStreamIndexTableColumns.MEDIA_TABLE
            };
            // The user id is bound as its decimal string. Only the first matching row is used.
            final String SELECTION = PicStreamIndexTable.PicStreamIndexTableColumns.USER_ID + " =? ";
            Cursor cursor = context.getContentResolver().query(PICSTREAM_MEDIA_TABLE_URI,
                                                               ColumnsProjection, SELECTION, new String[] { String.valueOf(userId) }, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        final int COLUMN_INDEX = cursor.getColumnIndex(
                                PicStreamIndexTable.PicStreamIndexTableColumns.MEDIA_TABLE);
                        final String table = cursor.getString(COLUMN_INDEX);
                        // An empty or null name leaves ret null, so callers cannot get a URI with
                        // an empty path.
                        if (table != null && table.length() != 0) {
                            ret = Uri.parse("content://" + AUTHORITY + "/" + table);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return ret;
    }

    /**
     * Nothing is sent for a null context, a null URI, or a null or empty list. The ids are written
     * into the clause, so no arguments are passed.
     */
    public static void removeDBItem(Context cxt, Uri uri, ArrayList<Long> delIdList) {
        if (cxt != null && uri != null && delIdList != null && delIdList.size() > 0) {
            cxt.getContentResolver().delete(uri, genWhereInLong("_id", delIdList), null);
        }
    }

    /**
     * Writes each value inline with String.valueOf, e.g. col "_id" with [3, 7] gives "_id in (3,
     * 7)". A null element becomes the text null.
     */
    private static String genWhereInLong(String col, ArrayList<Long> values) {
        StringBuilder whereIds = new StringBuilder();
        whereIds.append(col)
                .append(" in (");
        for (int i = 0, m = values.size(); i < m; i++) {
            whereIds.append(String.valueOf(values.get(i)));
            if (i != m - 1) {
                whereIds.append(", ");
            }
        }
        whereIds.append(")");
        return whereIds.toString();
    }

    /**
     * Logs and returns without a call when there is no URI or no values. A provider that reports
     * fewer rows than were sent is logged as a warning, but nothing is retried.
     */
    private static void bulkInsertDB(Context context, Uri uri, ArrayList<ContentValues> cvList) {
        if (uri == null || cvList == null || cvList.size() <= 0) {
            L.i(TAG, "fail to bulk insert for bad parameters");
            return;
        }

        final int count = cvList.size();
        // bulkInsert takes an array, so the list is copied into one of the same length.
        ContentValues[] values = cvList.toArray(new ContentValues[count]);

        final int rows = context.getContentResolver().bulkInsert(uri, values);
        if (count != rows) {
            L.w(TAG, "bulkInsert is not complete, uri: " + uri + ", expected: " + count + ", actual: " + rows);
        }
    }

    /**
     * start the sync service to sync picstream db
     * @param context the application context
     */
    public static void startSyncPicStreamDB(Context context) {
        // A null context returns without sending anything.
        if (context == null) {
            return;
        }

        // setPackage limits the intent to services in the calling app's own package. The extra
        // tells the service which sync action to run.
        Intent intent = new Intent("com.galdador.c5photo.CLOUDMEDIASYNCSERVICE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", CloudMediaSyncService.ACTION_SYNC_PICSTREAM_DB);
        context.startService(intent);
    }
    
    /**
     * clean all picstream temporary tables
     * @param context the context
     */
    public static void cleanPicStreamDB(Context context) {
        // Reads the whole index, so every user's table is dropped, not just the current user's.
        if (context == null) {
            L.w(TAG, "cleanPicStreamDB stop for context is null");
            return;
        }
        ContentResolver mContentResolver = context.getContentResolver();
        
        final String[] ColumnsProjection = {
                PicStreamIndexTable.PicStreamIndexTableColumns.MEDIA_TABLE
        };

        // No selection is given, so the query covers every index row.
        Cursor cursor = mContentResolver.query(PICSTREAM_MEDIA_TABLE_URI, ColumnsProjection, null,
                                                           null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        final int COLUMN_INDEX = cursor.getColumnIndex(
                                PicStreamIndexTable.PicStreamIndexTableColumns.MEDIA_TABLE);
                        final String table = cursor.getString(COLUMN_INDEX);
                        // Rows with an empty or null table name are skipped.
                        if (table != null && table.length() != 0) {
                            final String sql = String.format(SQL_DROP_TABLE, table);
                            // The returned value of this query is not kept. The drop statement
                            // travels as the selection, and MAGIC_DROP_TABLE travels as the sort
                            // order.
                            mContentResolver.query(PICSTREAM_MEDIA_TABLE_URI, null, sql, null, MAGIC_DROP_TABLE);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        // The index rows are deleted only after the drops, because those rows are the only place
        // the table names come from.
        mContentResolver.delete(PICSTREAM_MEDIA_TABLE_URI, null, null);
        L.i(TAG, "end cleanPicStreamDB");
    }

    public static class PicStreamIndexTable {
        public static final String TABLE_NAME = "picstream_index_table";
        /**
         * Each row maps one user_id to one media_table name. config defaults to CONFIG_LOWER (0),
         * and down_path holds an optional storage path.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME
                + " ("
                + PicStreamIndexTableColumns.ID + " INTEGER PRIMARY KEY, "
                + PicStreamIndexTableColumns.USER_ID + " INTEGER, "
                + PicStreamIndexTableColumns.MEDIA_TABLE + " TEXT, "
                + PicStreamIndexTableColumns.CONFIG + " INTEGER DEFAULT "+ PicStreamIndexTable.CONFIG_LOWER + ", "
                + PicStreamIndexTableColumns.DOWN_PATH + " TEXT)";

        /** value for new user, download lower resolution data */
        public static final int CONFIG_LOWER = 0;
        /** value for orignal user, download full resolution data */
        public static final int CONFIG_FULL = 1;

        public static class PicStreamIndexTableColumns {
            public static final String ID = "_id";
            public static final String USER_ID = "user_id";
            public static final String MEDIA_TABLE = "media_table";
            /** config to control download full or lower resolution data */
            public static final String CONFIG = "config";
            /** config the download storage path for offline support */
            public static final String DOWN_PATH = "down_path";
        }
    }

    public static class PicStreamContentTable {
        /** the prefix for table name */
        public static final String TABLE_NAME_PREFIX = "picstream";

        /**
         * Returns an empty string for a null or empty name, and a CREATE TABLE IF NOT EXISTS
         * statement otherwise. comp_id and object_id are UNIQUE, so a second row with the same
         * value in either column is rejected by SQLite.
         */
        public static final String getCreateTableString(String tableName) {
            String sql = "";
            if (tableName != null && tableName.length() > 0) {
                sql = "CREATE TABLE IF NOT EXISTS "
                        + tableName
                        + " ("
                        + PicStreamContentTableColumns.ID + " INTEGER PRIMARY KEY, "
                        + PicStreamContentTableColumns.COMP_ID + " TEXT UNIQUE, "
                        + PicStreamContentTableColumns.OBJECT_ID + " TEXT UNIQUE, "
                        + PicStreamContentTableColumns.TITLE + " TEXT, "
                        + PicStreamContentTableColumns.ALBUM_NAME + " TEXT, "
                        + PicStreamContentTableColumns.FILE_SIZE + " INTEGER, "
                        + PicStreamContentTableColumns.DATE_TIME + " INTEGER, "
                        + PicStreamContentTableColumns.FILE_FORMAT + " TEXT, "
                        + PicStreamContentTableColumns.THUMBNAIL_URL + " TEXT, "
                        + PicStreamContentTableColumns.FULL_RESOLUTION_URL + " TEXT, "
                        + PicStreamContentTableColumns.LOW_RESOLUTION_URL + " TEXT, "
                        + PicStreamContentTableColumns.DATE_TIME_UPDATED + " INTEGER, "
                        + PicStreamContentTableColumns.ORIGINAL_DEVICE_ID + " INTEGER,"
                        + PicStreamContentTableColumns.LOCAL_COPY_PATH + " TEXT, "
                        + PicStreamContentTableColumns.DIRECTION + " INTEGER DEFAULT 0, "
                        + PicStreamContentTableColumns.STATUS + " INTEGER DEFAULT 33, "
                        + PicStreamContentTableColumns.IS_DELETED + " INTEGER DEFAULT 0, "
                        + PicStreamContentTableColumns.DATE_FILTER + " TEXT)";
            }
            return sql;
        }

        public static class PicStreamContentTableColumns {
            public static final String ID = "_id";
            /** computer model id */
            public static final String COMP_ID = "comp_id";
            /** remote object ID of media file */
            public static final String OBJECT_ID = "object_id";
            public static final String TITLE = "title";
            public static final String ALBUM_NAME = "album_name";
            public static final String FILE_SIZE = "file_size";
            public static final String DATE_TIME = "date_time";
            public static final String FILE_FORMAT = "file_format";

            public static final String THUMBNAIL_URL = "thumbnail_url";
            public static final String FULL_RESOLUTION_URL = "full_resolution_url";
            public static final String LOW_RESOLUTION_URL = "low_resolution_url";
            /** modified time get from PicStream server*/
            public static final String DATE_TIME_UPDATED = "date_time_updated";
            public static final String ORIGINAL_DEVICE_ID = "original_device_id";
            /** local downloaded file path */
            public static final String LOCAL_COPY_PATH = "local_copy_path";
            public static final String DIRECTION = "direction";
            public static final String STATUS = "status";
            public static final String IS_DELETED = "is_deleted";
            public static final String DATE_FILTER = "date_filter";
        }
    }
}

/*
 * Serves one SQLite database through the ContentProvider interface, and the last path segment of
 * each URI names the table to read or write. psn_media_table is an index that maps a psn_id and a
 * category to the name of a per-psn media table. Querying that index when no row matches creates
 * the table, its indexes and the index row right away. A static UriMatcher holds the index table
 * and every media table name registered so far, and each data method reloads it from the index
 * whenever a URI fails to match. The nested helper owns creation, upgrades and downgrades of the
 * file.
 */
package com.galdador.cloudbaselib.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.utility.Sys;

/**
 * sTablePrefix and sContentType stay null until setApplicationData runs, so getType returns null
 * before then. Every data entry point is synchronized on the provider instance.
 */
public class CloudMediaProviderBase extends ContentProvider {

    /**
     * Sentinel compared against sortOrder in query: when equal, selection is run through rawQuery
     * as a complete SQL statement instead of a table query.
     */
    public static final String SQL_SYNTAX = "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752";
    /**
     * Sentinel sortOrder that makes query run selection through execSQL. No cursor is produced, so
     * query returns null.
     */
    public static final String SQL_DROP_TABLE = "4aeb5860587c4d67aa45bd0d1d213752f4c08d307f46b84767caa92b81dd6b15";
    /**
     * Sentinel sortOrder that makes query skip the is_deleted = 0 filter. It is reset to null
     * before use, so it never reaches ORDER BY.
     */
    public static final String SQL_INCLUDE_DELETED_ITEM = "e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8";

    private static final String TAG = "CloudMediaProviderBase";
    /**
     * Match code for the index table. Media tables are registered with code 0, and callers only
     * compare the result against NO_MATCH.
     */
    private static final int PSN_TABLE = 1;
    /**
     * Static, so registrations outlive a single provider instance within the process. Entries are
     * only ever added, never removed.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static String sTablePrefix = null;
    private static String sContentType = null;
    /**
     * Chosen once in onCreate from the app type and passed to every addURI call. An unrecognized
     * type leaves it unchanged.
     */
    private static String sAuthority = null;
    private DatabaseHelper mDbHelper;
    /**
     * The values 0, 1 and 2 select the music, video and photo table classes in query. Value 0 also
     * selects the extra play_order step in the 1-to-2 upgrade.
     */
    private int mAppType;

    /**
     * Both values go into static fields, so the last call wins for every instance in the process.
     */
    protected void setApplicationData(String tablePrefix, String contentType) {
        sTablePrefix = tablePrefix;
        sContentType = contentType;
    }

    /**
     * Deletes from the table named by the URI's last segment. An SQLException is logged and yields
     * 0 instead of propagating, and no change notification is sent.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // On a miss, table names are reloaded from the index. updateUriMatcher returns true when
        // any name was registered, not only this URI's name, so this check passes whenever the
        // index holds at least one name.
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            if (updateUriMatcher() != true) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = 0;
        String tableName = uri.getLastPathSegment();

        try {
            count = db.delete(tableName, selection, selectionArgs);
        } catch (SQLException e) {
            Log.e(TAG, "delete SQLException! uri = " + uri);
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns the same type for every URI.
     */
    @Override
    public String getType(Uri uri) {
        return sContentType;
    }

    /**
     * Inserts all rows in one transaction and returns the number that succeeded. Null entries and
     * rows where insert returns -1 are logged and skipped without stopping the loop. For example,
     * three values with one null and two good rows return 2. An SQLException ends the loop before
     * setTransactionSuccessful, so the transaction is not marked successful, yet the returned
     * count still includes the rows inserted before the failure. No change notification is sent.
     */
    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
        L.i(TAG, "");
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            if (updateUriMatcher() != true) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }

        String tableName = uri.getLastPathSegment();
        int result = 0;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            for (ContentValues temp : values) {
                if (temp == null) {
                    L.e(TAG, "values is null");
                } else {
                    if (db.insert(tableName, null, temp) >= 0) {
                        result++;
                    } else {
                        L.e(TAG, "bulkInsert() : Insert data to database failed.");
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "bulkInsert SQLException! uri = " + uri);
            e.printStackTrace();
        } finally {
            // Sits in finally so the transaction opened above is ended on both the success path
            // and the exception path.
            Sys.dbEndTransactionWithProtection(db);
        }

        L.i(TAG, "result = " + result);
        return result;
    }

    /**
     * Inserts one row and returns the request URI with the new row id appended. It returns null
     * when the insert fails or throws, and observers are notified only on success, using the
     * id-bearing URI.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri dbUri = null;
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            if (updateUriMatcher() != true) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Replaced with an empty map so db.insert is never given null values.
        if (values == null)
            values = new ContentValues();

        long rowId = -1;
        String tableName = uri.getLastPathSegment();

        try {
            rowId = db.insert(tableName, null, values);
        } catch (SQLException e) {
            Log.e(TAG, "insert SQLException! uri = " + uri);
            e.printStackTrace();
        }

        // Only a positive id counts as success. The value -1 covers both a failed insert and an
        // SQLException, because rowId keeps its initial value when the exception is caught.
        if (rowId > 0) {
            dbUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(dbUri, null);
        }
        return dbUri;
    }

    /**
     * SQLiteOpenHelper does not open the file here; that happens on the first get*Database call.
     * The method then picks the authority from the app type and registers only the index table.
     */
    @Override
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        mAppType = Sys.getAcerCloudAppType(getContext().getApplicationInfo());

        switch (mAppType) {
            case 0:
                sAuthority = "com.galdador.c5music.provider.CloudMediaProvider";
                break;
            case 1:
                sAuthority = "com.galdador.c5video.provider.CloudMediaProvider";
                break;
            case 2:
                sAuthority = "com.galdador.c5photo.provider.CloudMediaProvider";
                break;
            default:
                L.e(TAG, "invalid application type");
                break;
        }

        // Media table names are registered later, by query when it reads or creates index rows, or
        // by updateUriMatcher on a miss.
        sUriMatcher.addURI(sAuthority, "psn_media_table", PSN_TABLE);
        return true;
    }

    /**
     * Dispatches on sortOrder. Two sentinels run raw SQL or a bare statement, a third turns off
     * the deleted-row filter, and any other value is a real ORDER BY. An SQLException is logged
     * and the cursor built so far, possibly null, is returned.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            if (updateUriMatcher() != true) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }

        String tableName = uri.getLastPathSegment();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // An optional parameter such as ?limit=20 is passed to the builder, or appended as " limit
        // 20" in the raw SQL branch.
        String limit = uri.getQueryParameter("limit");

        try {
            if (SQL_SYNTAX.equals(sortOrder)) {
                // selectionArgs are not bound in this branch. With limit 20, "SELECT * FROM t"
                // becomes "SELECT * FROM t limit 20".
                c = db.rawQuery(limit != null ? selection + " limit " + limit : selection, null);
                if (c == null)
                    return c;
            } else if (SQL_DROP_TABLE.equals(sortOrder)) {
                // c stays null, so the method returns null and no notification URI is set.
                db.execSQL(selection);
            } else {
                // The groupBy parameter is read only on this builder path.
                String groupBy = uri.getQueryParameter("groupBy");
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(tableName);

                if (SQL_INCLUDE_DELETED_ITEM.equals(sortOrder)) {
                    L.i(TAG, "Querying cloud content skip is_delete column.");
                    // With sortOrder cleared, rows come back in no requested order.
                    sortOrder = null;
                } else {
                    // index, collection and album relation tables have no is_deleted column
                    if (!tableName.equals("psn_media_table") &&
                            !tableName.contains("col_") &&
                            !tableName.contains("album_relation_"))
                        selection = genSelectionFilterDelete(selection);
                }

                // Passes groupBy from the URI, no HAVING clause, the caller's sortOrder and the
                // limit.
                c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
                if (c == null)
                    return c;

                if (tableName.equals("psn_media_table")) {
                    // An empty result from the index means this psn_id and category have no media
                    // table yet, so one is created below.
                    if (c.getCount() == 0) {
                        String psnId = null;
                        int category = CloudMediaManager.PsnMediaTable.CATEGORY_ITEM;
                        // The psn_id is taken from selectionArgs[0], so without arguments the
                        // empty cursor is returned unchanged.
                        if (selectionArgs == null || selectionArgs.length == 0)
                            return c;
                        psnId = selectionArgs[0];

                        if (psnId != null) {
                            // Category defaults to CATEGORY_ITEM, and a second argument overrides
                            // it. parseInt throws NumberFormatException on non-numeric text, and
                            // that exception is not an SQLException, so it leaves query uncaught.
                            if (selectionArgs.length > 1) {
                                if (selectionArgs[1] != null)
                                    category = Integer.parseInt(selectionArgs[1]);
                            }

                            // The name is built from the static prefix, the psn_id and the
                            // category.
                            String mediaTable = CloudMediaManager.PsnMediaTable.getTableName(sTablePrefix, psnId, category);
                            SQLiteDatabase writableDb = mDbHelper.getWritableDatabase();
                            // The schema depends on the app type. Type 2 also branches on
                            // category, and any category other than item, album or picstream gets
                            // the relation table. Any other app type throws before an index row is
                            // written.
                            switch (mAppType) {
                                case 2:
                                    if (category == CloudMediaManager.PsnMediaTable.CATEGORY_ITEM) {
                                        // create psn table
                                        writableDb.execSQL(CloudMediaManager.PhotoCloudMediaTable.createTableSql(mediaTable));

                                        // create psn table index for orderby data function
                                        CloudMediaManager.CloudMediaColumnsBase.createIndexSql(db, mediaTable);
                                    } else if (category == CloudMediaManager.PsnMediaTable.CATEGORY_ALBUM) {
                                        // create psn table
                                        writableDb.execSQL(CloudMediaManager.PhotoCollectionTable.createTableSql(mediaTable));

                                        // create psn table index for orderby data function
                                        CloudMediaManager.CollectionColumnsBase.createIndexSql(db, mediaTable);
                                    } else if (category == CloudMediaManager.PsnMediaTable.CATEGORY_PICSTREAM) {
                                        writableDb.execSQL(CloudMediaManager.PicStreamColumnsBase.createTableSql(mediaTable));
                                    } else {
                                        // create psn table
                                        writableDb.execSQL(CloudMediaManager.PhotoRelationTable.createTableSql(mediaTable));
                                    }
                                    break;
                                case 0:
                                    // create psn table
                                    writableDb.execSQL(CloudMediaManager.MusicCloudMediaTable.createTableSql(mediaTable));

                                    // create psn table index for orderby data function
                                    CloudMediaManager.CloudMediaColumnsBase.createIndexSql(db, mediaTable);
                                    CloudMediaManager.MusicCloudMediaTable.createIndexSql(db, mediaTable);
                                    break;
                                case 1:
                                    // create psn table
                                    writableDb.execSQL(CloudMediaManager.VideoCloudMediaTable.createTableSql(mediaTable));

                                    // create psn table index for orderby data function
                                    CloudMediaManager.CloudMediaColumnsBase.createIndexSql(db, mediaTable);
                                    break;
                                default:
                                    throw new IllegalArgumentException("invalid application type, type = " + mAppType);
                            }

                            // add psn table to PsnMediaTable
                            ContentValues cv = new ContentValues();
                            cv.put("psn_id", psnId);
                            cv.put("media_table_name", mediaTable);
                            cv.put("category", category);

                            // Only after the index row is stored is the new name registered and
                            // the index re-queried, so the caller receives the new row. The second
                            // query leaves out groupBy and limit.
                            if (writableDb.insert("psn_media_table",
                                    null, cv) > 0) {
                                sUriMatcher.addURI(sAuthority, mediaTable, 0);
                                c.close();
                                c = qb.query(db, projection, selection, selectionArgs, null, null,
                                        sortOrder);
                            } else {
                                // In this case the caller gets the empty cursor, while the table
                                // created above still exists.
                                L.e(TAG, "insert PsnMediaTable failed");
                            }
                        } else {
                            L.e(TAG, "psnId: " + psnId);
                        }
                    } else {
                        // Registers every listed media table so later calls on those names match
                        // without a reload. The loop leaves the cursor after the last row, so
                        // readers must reposition it, for example with moveToFirst.
                        if (c.moveToFirst()) {
                            do {
                                int index = c.getColumnIndex("media_table_name");
                                String mediaTable = c.getString(index);
                                if (mediaTable != null && mediaTable.length() != 0) {
                                    sUriMatcher.addURI(sAuthority, mediaTable, 0);
                                }
                            } while (c.moveToNext());
                        }
                    }
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "query SQLException! uri = " + uri);
            e.printStackTrace();
        }

        if (c != null) {
            // Observers are tied to the requested URI, which is the same URI that update notifies
            // on.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    /**
     * Updates rows and notifies observers on the request URI only when at least one row changed.
     * An SQLException is logged and yields 0.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            if (updateUriMatcher() != true) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = 0;
        String tableName = uri.getLastPathSegment();

        try {
            count = db.update(tableName, values, selection, selectionArgs);
        } catch (SQLException e) {
            Log.e(TAG, "update SQLException! uri = " + uri);
            e.printStackTrace();
        }

        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Reads every media_table_name in the index and registers each non-empty one. It returns true
     * if at least one was registered. An empty index or a null cursor returns false, which makes
     * callers throw IllegalArgumentException. An SQLException while reading is not caught, so it
     * reaches the caller.
     */
    private boolean updateUriMatcher() {
        boolean result = false;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        qb.setTables("psn_media_table");

        Cursor c = null;

        try {
            c = qb.query(db, new String[] {"media_table_name"},
                    null, null, null, null, null);
            if (c == null) {
                L.e(TAG, "cursor is null!");
                return false;
            }

            if (c.moveToFirst()) {
                do {
                    String mediaTable = c.getString(0);
                    if (mediaTable != null && mediaTable.length() != 0) {
                        sUriMatcher.addURI(sAuthority, mediaTable, 0);
                        result = true;
                        L.i(TAG, "add uri: " + mediaTable);
                    }
                } while (c.moveToNext());
            } else {
                L.e(TAG, "cursor moveToFirst fail!");
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Manages cloudMedia.db at version 9. It is an inner, non-static class, so the 1-to-2 upgrade
     * can read mAppType.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "cloudMedia.db";

        private static final int DATABASE_VERSION = 9;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only the index table is created up front; query creates the per-psn tables on
            // demand.
            db.execSQL("CREATE TABLE IF NOT EXISTS psn_media_table (_id INTEGER PRIMARY KEY, psn_id INTEGER, media_table_name TEXT, category INTEGER DEFAULT 0)");
        }

        /**
         * Only exact version pairs get incremental steps: 1 to 2, 5 to 7, 5 to 8, 7 to 8 and 8 to
         * 9. Any other change, such as 2 to 9 or 6 to 7, drops every per-psn table and recreates
         * an empty index, so their rows are lost and tables are rebuilt by later queries.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion == 1 && newVersion == 2) {
                upgradeCloudTableVersion1to2(db);
            } else if (oldVersion == 5 && newVersion == 7) {
                addIsDeletedColumn(db);
            } else if (oldVersion == 5 && newVersion == 8) {
                addIsDeletedColumn(db);
                addCategoryColumn(db);
            } else if (oldVersion == 7 && newVersion == 8) {
                addCategoryColumn(db);
            } else if (oldVersion == 8 && newVersion == 9) {
                addNewColumnForAcer30(db);
            } else if (oldVersion != newVersion) {
                deleteAllPsnTables(db);
                upgradePsnIndexTable(db);
            }
        }

        /**
         * Every downgrade wipes the per-psn tables and the index, with no per-version handling.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            deleteAllPsnTables(db);
            upgradePsnIndexTable(db);
        }

        /**
         * Uses the same schema as onCreate. It must run after deleteAllPsnTables, which reads this
         * table to find what to drop.
         */
        private void upgradePsnIndexTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS psn_media_table"); // drop
            db.execSQL("CREATE TABLE IF NOT EXISTS psn_media_table (_id INTEGER PRIMARY KEY, psn_id INTEGER, media_table_name TEXT, category INTEGER DEFAULT 0)"); // create
        }

        /**
         * Adds download_order and the base indexes to every listed table. When the app type is 0
         * it also adds play_order and the music indexes.
         */
        private void upgradeCloudTableVersion1to2(SQLiteDatabase db) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("psn_media_table");

            Cursor c = null;
            try {
                c = qb.query(db, new String[] {"media_table_name"},
                        null, null, null, null, null);

                if (c == null) {
                    L.w(TAG, "cursor is null!");
                    return;
                }

                if (c.moveToFirst()) {
                    do {
                        String mediaTable = c.getString(0);

                        if (mediaTable == null || mediaTable.length() == 0) {
                            // Inside do-while, continue jumps to the moveToNext condition, so an
                            // empty name is skipped without ending the loop.
                            continue;
                        }

                        L.i(TAG, "upgrade cloud table: " + mediaTable);

                        db.execSQL("ALTER TABLE " + mediaTable + " ADD download_order INTEGER DEFAULT 0");
                        CloudMediaManager.CloudMediaColumnsBase.createIndexSql(db, mediaTable);

                        if (mAppType == 0) {
                            db.execSQL("ALTER TABLE " + mediaTable + " ADD play_order INTEGER DEFAULT 0");
                            CloudMediaManager.MusicCloudMediaTable.createIndexSql(db, mediaTable);
                        }
                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        /**
         * Existing index rows get category 0 from the default.
         */
        private void addCategoryColumn(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE psn_media_table ADD category INTEGER DEFAULT 0");
        }

        /**
         * Adds is_deleted with default 0 to every listed table, so existing rows pass the
         * genSelectionFilterDelete filter.
         */
        private void addIsDeletedColumn(SQLiteDatabase db) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("psn_media_table");

            Cursor c = null;
            try {
                c = qb.query(db, new String[] {"media_table_name"},
                        null, null, null, null, null);

                if (c == null) {
                    L.w(TAG, "cursor is null!");
                    return;
                }

                if (c.moveToFirst()) {
                    do {
                        String mediaTable = c.getString(0);

                        if (mediaTable == null || mediaTable.length() == 0) {
                            continue;
                        }

                        L.i(TAG, "add is_deleted column to cloud table: " + mediaTable);

                        db.execSQL("ALTER TABLE " + mediaTable + " ADD is_deleted INTEGER DEFAULT 0");
                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        /**
         * Drops each listed table and its indexes. Names containing col_ use the collection index
         * removal. The index rows themselves remain, so callers follow this with
         * upgradePsnIndexTable.
         */
        private void deleteAllPsnTables(SQLiteDatabase db) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("psn_media_table");

            Cursor c = null;
            try {
                c = qb.query(db, new String[] {"media_table_name"},
                        null, null, null, null, null);

                if (c == null) {
                    L.w(TAG, "cursor is null!");
                    return;
                }

                if (c.moveToFirst()) {
                    do {
                        String mediaTable = c.getString(0);

                        if (mediaTable == null || mediaTable.length() == 0) {
                            continue;
                        }

                        L.i(TAG, "upgrade cloud table: " + mediaTable);

                        db.execSQL("DROP TABLE IF EXISTS " + mediaTable); // drop
                        if (mediaTable.contains("col_"))
                            CloudMediaManager.CollectionColumnsBase.deleteIndexSql(db, mediaTable);
                        else
                            CloudMediaManager.CloudMediaColumnsBase.deleteIndexSql(db, mediaTable);
                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        /**
         * Reads name and category for each index row. Item tables gain date_filter,
         * special_format_flag and comp_id, album tables gain direction, and other categories are
         * left unchanged. The columns are declared without a type, so SQLite gives them no type
         * affinity.
         */
        private void addNewColumnForAcer30(SQLiteDatabase db) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("psn_media_table");

            Cursor c = null;
            try {
                c = qb.query(db, new String[] {
                        "media_table_name",
                        "category"},
                        null, null, null, null, null);

                if (c == null) {
                    L.w(TAG, "cursor is null!");
                    return;
                }

                if (c.moveToFirst()) {
                    do {
                        if (c.getInt(1) == CloudMediaManager.PsnMediaTable.CATEGORY_ITEM) {
                            String mediaTable = c.getString(0);

                            if (mediaTable == null || mediaTable.length() == 0) {
                                continue;
                            }

                            L.i(TAG, "add DATE_FILTER, SPECIAL_FORMAT_FLAG, COMP_ID column to cloud table: " + mediaTable);

                            db.execSQL("ALTER TABLE " + mediaTable + " ADD date_filter");
                            db.execSQL("ALTER TABLE " + mediaTable + " ADD special_format_flag");
                            db.execSQL("ALTER TABLE " + mediaTable + " ADD comp_id");
                        }

                        if (c.getInt(1) == CloudMediaManager.PsnMediaTable.CATEGORY_ALBUM) {
                            String mediaTable = c.getString(0);

                            if (mediaTable == null || mediaTable.length() == 0) {
                                continue;
                            }

                            L.i(TAG, "add DIRECTION column to table: " + mediaTable);

                            db.execSQL("ALTER TABLE " + mediaTable + " ADD direction");
                        }
                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
    }

    /**
     * Wraps the caller's selection in parentheses so an OR inside it cannot escape the filter. For
     * example, "a = 1 OR b = 2" becomes "(a = 1 OR b = 2) AND is_deleted = 0", and null becomes
     * "is_deleted = 0".
     */
    public static String genSelectionFilterDelete(String selection) {
        if (selection == null) {
            return "is_deleted = 0";
        } else {
            return "(" + selection + ") AND is_deleted = 0";
        }
    }
}

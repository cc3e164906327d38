/*
 * Serves a local SQLite cache through Android's ContentProvider interface, mapping each request
 * URI to a table name and running query, insert, bulk insert, update or delete against it. Four
 * tables have fixed names, while each history_cache/<number> URI maps to its own history_<number>
 * table, which is created on first insert. The inner helper builds the schema on a fresh install
 * and migrates older databases through a chain of version steps. Deleting from drive_cache also
 * drops the history tables of ids that the delete removed. SQLite errors are logged and turn into
 * null or zero results; only an unmatched URI throws.
 */
package com.galdador.remotefiles.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class CacheProvider extends ContentProvider {
    private static final String TAG = "CacheProvider";
    private static final String AUTHORITY = "com.galdador.remotefiles.provider.CacheProvider";

    // UriMatcher stuff
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Each registered path maps to one of these codes, and every CRUD method switches on the code
     * to pick its table name.
     */
    private static final int FILE_CACHE = 1;
    private static final int HISTORY_CACHE = 2;
    private static final int UPLOAD_QUEUE = 3;
    private static final int DEVICE_CACHE = 4;
    private static final int SHARE_QUEUE = 5;

    static {
        // Create and initialize URI matcher.
        URI_MATCHER.addURI(AUTHORITY, "file_cache", FILE_CACHE);
        URI_MATCHER.addURI(AUTHORITY, "history_cache/#", HISTORY_CACHE);
        URI_MATCHER.addURI(AUTHORITY, "upload_queue", UPLOAD_QUEUE);
        // The drive_cache path is mapped to the DEVICE_CACHE code, and delete handles that code
        // specially.
        URI_MATCHER.addURI(AUTHORITY, "drive_cache", DEVICE_CACHE);
        URI_MATCHER.addURI(AUTHORITY, "share_queue", SHARE_QUEUE);
    }

    /**
     * Assigned in onCreate. Every CRUD method opens its connection through this helper, so none of
     * them can run before onCreate.
     */
    private SQLiteOpenHelper mDatabase = null;

    @Override
    public boolean onCreate() {
        Log.d(TAG, "DBProvider, onCreate()");
        // SQLiteOpenHelper opens the file lazily, so table creation or migration happens on the
        // first getReadableDatabase or getWritableDatabase call, not here.
        mDatabase = new DBHelper(getContext());
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor ret = null;
        String tableName = null;
        int tableFlag = URI_MATCHER.match(uri);

        // Only an unmatched URI escapes to the caller as an exception; every SQLite failure below
        // is caught and logged instead.
        if (tableFlag == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        switch (tableFlag) {
            case FILE_CACHE:
                tableName = "file_cache";
                break;
            case HISTORY_CACHE:
                // The history table is only looked up here, never created. Querying a history
                // table that does not exist yet raises SQLiteException, a subclass of
                // SQLException, so the catch below logs it and the method returns null.
                tableName = getTableName(uri);
                break;
            case UPLOAD_QUEUE:
                tableName = "upload_queue";
                break;
            case DEVICE_CACHE:
                tableName = "drive_cache";
                break;
            case SHARE_QUEUE:
                tableName = "share_queue";
                break;
        }

        if (tableName != null) {
            try {
                SQLiteDatabase db = mDatabase.getReadableDatabase();
                // Selection and sort order pass straight to SQLite with no grouping. The caller
                // owns the returned cursor and must close it.
                ret = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
            } catch (SQLException ex) {
                Log.e(TAG, "query SQLException! uri = " + uri);
                ex.printStackTrace();
            }
        }

        return ret;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = null;
        int count = 0;
        int tableFlag = URI_MATCHER.match(uri);

        if (tableFlag == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        switch (tableFlag) {
            case FILE_CACHE:
                tableName = "file_cache";
                break;
            case HISTORY_CACHE:
                // A history table is created on demand before its first rows are written, so
                // inserts for a new numeric id succeed without any setup call.
                tableName = getTableNameAndCreateIfNotExist(uri);
                break;
            case UPLOAD_QUEUE:
                tableName = "upload_queue";
                break;
            case DEVICE_CACHE:
                tableName = "drive_cache";
                break;
            case SHARE_QUEUE:
                tableName = "share_queue";
                break;
        }

        if (tableName != null) {
            SQLiteDatabase db = null;
            try {
                db = mDatabase.getWritableDatabase();
                // All rows go into one transaction. The returned count is the number of rows
                // SQLite accepted, not the length of the array.
                db.beginTransaction();
                for (ContentValues contentValue : values) {
                    // A null element is logged and skipped without ending the batch, so an array
                    // of three with one null inserts at most two rows.
                    if (contentValue == null) {
                        Log.e(TAG, "values is null");
                    } else {
                        long rowID = db.insert(tableName, null, contentValue);
                        // insert reports failure as -1 rather than throwing. Examples are a
                        // duplicate object_id in upload_queue or a duplicate file_hash in
                        // share_queue, both declared UNIQUE; such rows are not counted.
                        if (rowID >= 0) {
                            count++;
                        } else {
                            Log.e(TAG, "bulkInsert() : Insert data to database failed.");
                        }
                    }
                }
                // The transaction is marked successful only after the whole loop finishes, so an
                // exception part-way skips this line.
                db.setTransactionSuccessful();
            } catch (SQLException ex) {
                Log.e(TAG, "bulkInsert SQLException! uri = " + uri);
                ex.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, "bulkInsert error");
                e.printStackTrace();
            } finally {
                // Runs on both success and failure. db is still null here if getWritableDatabase
                // itself threw.
                Sys.dbEndTransactionWithProtection(db);
            }
        }

        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri ret = null;
        String tableName = null;
        long rowID = -1;
        int tableFlag = URI_MATCHER.match(uri);

        if (tableFlag == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        switch (tableFlag) {
            case FILE_CACHE:
                tableName = "file_cache";
                break;
            case HISTORY_CACHE:
                tableName = getTableNameAndCreateIfNotExist(uri);
                break;
            case UPLOAD_QUEUE:
                tableName = "upload_queue";
                break;
            case DEVICE_CACHE:
                tableName = "drive_cache";
                break;
            case SHARE_QUEUE:
                tableName = "share_queue";
                break;
        }

        if (tableName != null) {
            try {
                SQLiteDatabase db = mDatabase.getWritableDatabase();
                // Passing "_id" as the null-column hack lets an empty ContentValues still insert a
                // row, with _id set to NULL.
                rowID = db.insert(tableName, "_id", values);
            } catch (SQLException ex) {
                Log.e(TAG, "insert SQLException! uri = " + uri);
                ex.printStackTrace();
            }
        }

        if (rowID != -1) {
            // The new row id is appended to the request URI. For example, row 5 inserted through
            // .../history_cache/42 returns .../history_cache/42/5; any failure leaves ret null.
            ret = Uri.withAppendedPath(uri, Long.toString(rowID));
        }

        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = null;
        // Filled only for DEVICE_CACHE; it holds the drive ids present before the delete so they
        // can be compared with the ids left afterwards.
        List<String> oriIdxList = null;
        int countDeleted = 0;
        int tableFlag = URI_MATCHER.match(uri);

        if (tableFlag == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        switch (tableFlag) {
            case FILE_CACHE:
                tableName = "file_cache";
                break;
            case HISTORY_CACHE:
                tableName = getTableName(uri);
                break;
            case UPLOAD_QUEUE:
                tableName = "upload_queue";
                break;
            case DEVICE_CACHE:
                tableName = "drive_cache";
                oriIdxList = new ArrayList<>();
                Cursor refCursor = null;
                try {
                    final SQLiteDatabase refDb = mDatabase.getWritableDatabase();
                    // Snapshot of every drive_cache row taken before deleting. If this query fails
                    // the list stays empty, so no history table is dropped later.
                    refCursor = refDb.query(tableName, Def.DriveCacheProjection, null, null, null, null, null);
                } catch (SQLException ex) {
                    Log.e(TAG, "query DEVICE_CACHE SQLException!");
                    ex.printStackTrace();
                }
                if (refCursor != null && refCursor.moveToFirst()) {
                    do {
                        // The id is read by the ordinal of DRIVE_ID_IDX, so the column order of
                        // Def.DriveCacheProjection and the DriveCacheColumn enum must agree.
                        String tmpIdx = refCursor.getString(Def.DriveCacheColumn.DRIVE_ID_IDX.ordinal());
                        oriIdxList.add(tmpIdx);
                    } while (refCursor.moveToNext());
                }
                if (refCursor != null) {
                    refCursor.close();
                }
                break;
            case SHARE_QUEUE:
                tableName = "share_queue";
                break;
        }

        if (tableName != null) {
            try {
                SQLiteDatabase db = mDatabase.getWritableDatabase();
                countDeleted = db.delete(tableName, selection, selectionArgs);

                // History cleanup runs only when rows were actually deleted from drive_cache.
                if (tableFlag == DEVICE_CACHE && countDeleted > 0 && oriIdxList != null) {
                    List<String> targetIdxList = new ArrayList<>();
                    Cursor driveCache = db.query(tableName, Def.DriveCacheProjection,
                            null, null, null, null, null);
                    if (driveCache != null && driveCache.moveToFirst()) {
                        do {
                            String tmpIdx = driveCache.getString(Def.DriveCacheColumn.DRIVE_ID_IDX.ordinal());
                            targetIdxList.add(tmpIdx);
                        } while (driveCache.moveToNext());
                    }
                    if (driveCache != null) {
                        driveCache.close();
                    }

                    String tableHistoryCachePrefix = "history_";
                    // Ids present before but absent after lose their history table. For example,
                    // before [3, 7, 9] and after [3, 9] drops only history_7.
                    for (String tmpTable : oriIdxList) {
                        if (!targetIdxList.contains(tmpTable)) {
                            String tmpHistoryTable = tableHistoryCachePrefix + tmpTable;
                            // IF EXISTS makes a drive id without a history table harmless.
                            db.execSQL("DROP TABLE IF EXISTS " + tmpHistoryTable);
                        }
                    }
                }
            } catch (SQLException ex) {
                Log.e(TAG, "delete SQLException! uri = " + uri);
                ex.printStackTrace();
            }
        }
        return countDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = null;
        int countUpdated = 0;
        int tableFlag = URI_MATCHER.match(uri);

        if (tableFlag == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        switch (tableFlag) {
            case FILE_CACHE:
                tableName = "file_cache";
                break;
            case HISTORY_CACHE:
                tableName = getTableName(uri);
                break;
            case UPLOAD_QUEUE:
                tableName = "upload_queue";
                break;
            case DEVICE_CACHE:
                tableName = "drive_cache";
                break;
            case SHARE_QUEUE:
                tableName = "share_queue";
                break;
        }

        if (tableName != null) {
            try {
                SQLiteDatabase db = mDatabase.getWritableDatabase();
                // Selection and arguments pass straight through, so a null selection updates every
                // row of the table.
                countUpdated = db.update(tableName, values, selection, selectionArgs);
            } catch (SQLException ex) {
                Log.e(TAG, "update SQLException! uri = " + uri);
                ex.printStackTrace();
            }
        }
        return countUpdated;
    }

    /**
     * A non-static inner class, so the upgrade steps can call the provider's getContext() to find
     * the download folder.
     */
    private class DBHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
         * oldVersion. Each new version needs a matching case appended to the chain below.
         */
        private static final int DATABASE_VERSION = 13;
        private static final String DATABASE_NAME = "cache.db";

        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            createAllTables(db);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);

            // The cases have no break, so control falls through and each step runs in turn.
            // Upgrading from 7 to 13 runs steps 8 to 13 in order, with cleanupDatabase after step
            // 12. An oldVersion outside 2 to 12 matches only default, so no step runs.
            switch (oldVersion) {
                case 2:
                    if (newVersion > 2) {
                        db.beginTransaction();
                        try {
                            upgradeDatabaseToVersion3(db);
                            db.setTransactionSuccessful();
                        } catch (final Throwable ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                            // A failed step logs its error and breaks out of the switch once
                            // finally has run, so none of the later steps are attempted.
                            break;
                        } finally {
                            Sys.dbEndTransactionWithProtection(db);
                        }
                    } else {
                        // Reached when newVersion is not past this step, which stops the chain at
                        // the target version.
                        return;
                    }

                case 3:
                    if (newVersion > 3) {
                        db.beginTransaction();
                        try {
                            upgradeDatabaseToVersion4(db);
                            db.setTransactionSuccessful();
                        } catch (final Throwable ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                            break;
                        } finally {
                            Sys.dbEndTransactionWithProtection(db);
                        }
                    } else {
                        return;
                    }

                case 4:
                    if (newVersion > 4) {
                        db.beginTransaction();
                        try {
                            upgradeDatabaseToVersion5(db);
                            db.setTransactionSuccessful();
                        } catch (final Throwable ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                            break;
                        } finally {
                            Sys.dbEndTransactionWithProtection(db);
                        }
                    } else {
                        return;
                    }

                case 5:
                    if (newVersion > 5) {
                        db.beginTransaction();
                        try {
                            upgradeDatabaseToVersion6(db);
                            db.setTransactionSuccessful();
                        } catch (final Throwable ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                            break;
                        } finally {
                            Sys.dbEndTransactionWithProtection(db);
                        }
                    } else {
                        return;
                    }

                case 6:
                    if (newVersion > 6) {
                        db.beginTransaction();
                        try {
                            upgradeDatabaseToVersion7(db);
                            db.setTransactionSuccessful();
                        } catch (final Throwable ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                            break;
                        } finally {
                            Sys.dbEndTransactionWithProtection(db);
                        }
                    } else {
                        return;
                    }

                case 7:
                    if (newVersion > 7) {
                        db.beginTransaction();
                        try {
                            upgradeDatabaseToVersion8(db);
                            db.setTransactionSuccessful();
                        } catch (final Throwable ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                            break;
                        } finally {
                            Sys.dbEndTransactionWithProtection(db);
                        }
                    } else {
                        return;
                    }

                case 8:
                    if (newVersion > 8) {
                        db.beginTransaction();
                        try {
                            upgradeDatabaseToVersion9(db);
                            db.setTransactionSuccessful();
                        } catch (final Throwable ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                            break;
                        } finally {
                            Sys.dbEndTransactionWithProtection(db);
                        }
                    } else {
                        return;
                    }

                case 9:
                    if (newVersion > 9) {
                        db.beginTransaction();
                        try {
                            upgradeDatabaseToVersion10(db);
                            db.setTransactionSuccessful();
                        } catch (final Throwable ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                            break;
                        } finally {
                            Sys.dbEndTransactionWithProtection(db);
                        }
                    } else {
                        return;
                    }

                case 10:
                    if (newVersion > 10) {
                        db.beginTransaction();
                        try {
                            upgradeDatabaseToVersion11(db);
                            db.setTransactionSuccessful();
                        } catch (final Throwable ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                            break;
                        } finally {
                            Sys.dbEndTransactionWithProtection(db);
                        }
                    } else {
                        return;
                    }

                case 11:
                    if (newVersion > 11) {
                        db.beginTransaction();
                        try {
                            upgradeDatabaseToVersion12(db);
                            db.setTransactionSuccessful();
                        } catch (final Throwable ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                            break;
                        } finally {
                            Sys.dbEndTransactionWithProtection(db);
                        }
                        // After step 12 succeeds, every table is dropped and rebuilt from
                        // createAllTables, so data from versions up to 11 does not survive this
                        // path.
                        cleanupDatabase(db);
                    } else {
                        return;
                    }

                case 12:
                    if (newVersion > 12) {
                        db.beginTransaction();
                        try {
                            // On the path from 11, cleanupDatabase has already created
                            // share_queue, so this step's CREATE ... IF NOT EXISTS changes nothing
                            // there.
                            upgradeDatabaseToVersion13(db);
                            db.setTransactionSuccessful();
                        } catch (final Throwable ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                            break;
                        } finally {
                            Sys.dbEndTransactionWithProtection(db);
                        }
                    } else {
                        return;
                    }

                // Also the landing point after step 13, which ends the chain.
                default:
            }
        }

        @Override
        public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Log.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
            // Any downgrade discards all cached data and rebuilds the current schema rather than
            // migrating backwards.
            if (oldVersion != newVersion)
                cleanupDatabase(db);
        }

        private void createAllTables(SQLiteDatabase db) {
            Log.d(TAG, "[DBHelper] createAllTables()");

            // file_cache has no primary key or UNIQUE constraint, so duplicate _id values are
            // allowed; the index only speeds lookups by _id.
            String sql = "CREATE TABLE IF NOT EXISTS " + "file_cache" + " (_id INTEGER,file_name TEXT, date_remote INTEGER, date_local INTEGER)";
            db.execSQL(sql);
            sql = String.format("CREATE INDEX IF NOT EXISTS idx_id_%s ON %s(_id)", "file_cache", "file_cache");
            db.execSQL(sql);
			
			// object_id is UNIQUE, so inserting a second row with the same object_id fails and
			// insert returns -1.
			sql = "CREATE TABLE IF NOT EXISTS " + "upload_queue" + " (_id INTEGER "
                    + "PRIMARY KEY, object_id TEXT UNIQUE, file_name TEXT, cur_directory TEXT, date_local INTEGER, size INTEGER, "
                    + "device_id INTEGER, status INTEGER, path TEXT, request_id TEXT, data_source INTEGER, device_name TEXT" +")";
            db.execSQL(sql);
			
			// Holds the drive ids whose removal triggers the history-table cleanup in delete.
			sql = "CREATE TABLE IF NOT EXISTS " + "drive_cache" + " (_id INTEGER "
                    + "PRIMARY KEY, device_name TEXT, class_name TEXT, os_version TEXT, status INTEGER" +")";
        db.execSQL(sql);

        // file_hash is UNIQUE; a repeated hash is rejected the same way.
        sql = "CREATE TABLE IF NOT EXISTS " + "share_queue" + " (_id INTEGER "
                + "PRIMARY KEY, file_id TEXT, request_id TEXT, file_name TEXT, create_time TEXT, expire_time TEXT, size INTEGER, url TEXT, preview_url TEXT, redirect_url TEXT, file_hash INTEGER UNIQUE, device_id INTEGER, local_path TEXT, remote_path TEXT, status INTEGER" +")";
        db.execSQL(sql);
    }

    private void deleteAllTables(SQLiteDatabase db) {
        Log.d(TAG, "[DBHelper] deleteAllTables()");

        // History tables are dropped first, via a sqlite_master scan, before the fixed tables.
        deleteHistoryCacheTables(db);

        String sql = "DROP TABLE IF EXISTS " + "file_cache";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS " + "upload_queue";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS " + "drive_cache";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS " + "share_queue";
        db.execSQL(sql);
    }

    private void deleteHistoryCacheTables(SQLiteDatabase db) {
        Log.d(TAG, "[DBHelper] deleteHistoryCacheTables()");

        // In LIKE the underscore matches any single character. The pattern therefore catches every
        // table whose name is "history" followed by at least one more character, which includes
        // history_cache itself.
        String selection = "type = 'table' AND name like 'history_%'";
        String[] project = new String[]{"name"};
        String sql;

        SQLiteDatabase sqlDB = db;
        Cursor strCursor = sqlDB.query("sqlite_master", project, selection, null, null, null, null);
        try {
            if (strCursor != null && strCursor.moveToFirst()) {
                do {
                    String table = strCursor.getString(0);
                    sql = "DROP TABLE IF EXISTS " + table;
                    sqlDB.execSQL(sql);
                } while (strCursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e(TAG, "query hiastroy table from sqlite_master error !!");
            ex.printStackTrace();
        } finally {
            if (strCursor != null) {
                strCursor.close();
            }
        }

        // device_dataset_idx is the index of history tables used by the upgrade steps. It goes
        // with them, and no later step recreates it.
        sql = "DROP TABLE IF EXISTS " + "device_dataset_idx";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS " + "history_cache";
        db.execSQL(sql);
    }

    private void cleanupDatabase(final SQLiteDatabase db) {
        Log.e(TAG, "Destroying all old data.");

        // Dropping and recreating happen in one transaction, so a failure leaves the previous
        // tables rather than a half-built set.
        db.beginTransaction();
        try {
            deleteAllTables(db);
            createAllTables(db);
            db.setTransactionSuccessful();
        } catch (final Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            Sys.dbEndTransactionWithProtection(db);
        }
    }

    private void upgradeDatabaseToVersion3(SQLiteDatabase db) {
        // Step 3 replaces the single history_cache table with device_dataset_idx, whose table_idx
        // column names the per-id history tables.
        String sql = "DROP TABLE IF EXISTS " + "history_cache";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS " + "device_dataset_idx" + " (device_id INTEGER," + "dataset_id INTEGER, table_idx String)";
        db.execSQL(sql);
    }

    private void upgradeDatabaseToVersion4(SQLiteDatabase db) {
        String tmpTableName;
        Cursor deviceData = null;

        try {
            deviceData = db.query("device_dataset_idx", Def.DeviceDatasetProjection,
                    null, null, null, null, null);
            if (deviceData != null && deviceData.moveToFirst()) {
                do {
                    // Each row of device_dataset_idx yields one table name, "history_" followed by
                    // that row's table_idx value.
                    tmpTableName = "history_"
                            + deviceData.getString(Def.DeviceDatasetColumn.TABLE_IDX.ordinal());
                    // Existing rows get permission 0 from the default.
                    db.execSQL("ALTER TABLE " + tmpTableName + " ADD COLUMN permission INTEGER DEFAULT 0");
                } while (deviceData.moveToNext());
            }
        } catch (Exception ex) {
            // Errors are caught inside this step, so the caller's transaction is still marked
            // successful and the chain continues to the next version.
            Log.e(TAG, "deleteDataTables error");
            ex.printStackTrace();
        } finally {
            if (deviceData != null) {
                deviceData.close();
            }
        }
    }

    private void upgradeDatabaseToVersion5(SQLiteDatabase db) {
        String tmpTableName;
        Cursor deviceData = null;

        try {
            deviceData = db.query("device_dataset_idx", Def.DeviceDatasetProjection,
                    null, null, null, null, null);
            if (deviceData != null && deviceData.moveToFirst()) {
                do {
                    tmpTableName = "history_"
                            + deviceData.getString(Def.DeviceDatasetColumn.TABLE_IDX.ordinal());
                    db.execSQL("ALTER TABLE " + tmpTableName + " ADD COLUMN operation INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + tmpTableName + " ADD COLUMN status INTEGER DEFAULT 0");
                    // These three columns are added before the rebuild below, which copies every
                    // column across.
                    db.execSQL("ALTER TABLE " + tmpTableName + " ADD COLUMN path TEXT");

                    // Rebuild the table through a temporary copy, then rename it back.
                    final String sql =
                            "CREATE TABLE IF NOT EXISTS " + tmpTableName + "_tmp" + "  ("
                                    + "_id INTEGER UNIQUE,"
                                    + "display_name TEXT, "
                                    + "name TEXT, "
                                    + "date_remote INTEGER, "
                                    + "size INTEGER, "
                                    + "cur_directory TEXT, "
                                    + "cur_directory_hash INTEGER, "
                                    + "type INTEGER, "
                                    + "permission INTEGER, "
                                    + "operation INTEGER DEFAULT 0, "
                                    + "status INTEGER DEFAULT 0, "
                                    + "path TEXT, "
                                    + "target_path TEXT, "
                                    + "zip_encrypt INTEGER DEFAULT 0, "
                                    + "zip_dir TEXT, "
                                    + "zip_password TEXT, "
                                    + "request_id TEXT, "
                                    + "ids_in_zip TEXT, "
                                    + "err_code INTEGER)";
                    db.execSQL(sql);
                    // INSERT ... SELECT * copies by column position, so it succeeds only when the
                    // source table has exactly as many columns as the _tmp table.
                    db.execSQL("INSERT INTO " + tmpTableName + "_tmp" + " SELECT * FROM " + tmpTableName);
                    db.execSQL("DROP TABLE " + tmpTableName);
                    // The rebuilt copy takes the original name, keeping the "history_" + table_idx
                    // naming that the later steps depend on.
                    db.execSQL("ALTER TABLE " + tmpTableName + "_tmp" + " RENAME TO " + tmpTableName);
                } while (deviceData.moveToNext());
            }
        } catch (Exception ex) {
            Log.e(TAG, "deleteDataTables error");
            ex.printStackTrace();
        } finally {
            if (deviceData != null) {
                deviceData.close();
            }
        }

        // upload_queue is introduced at this version with the full column list shown in
        // createAllTables.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "upload_queue" + " (_id INTEGER "
                + "PRIMARY KEY, object_id TEXT UNIQUE, file_name TEXT, cur_directory TEXT, date_local INTEGER, size INTEGER, "
                + "device_id INTEGER, status INTEGER, path TEXT, request_id TEXT, data_source INTEGER, device_name TEXT" + ")");
    }

    private void upgradeDatabaseToVersion6(SQLiteDatabase db) {
        // Step 6 starts over: history tables, device_dataset_idx and file_cache are all dropped.
        deleteHistoryCacheTables(db);

        db.execSQL("DROP TABLE IF EXISTS " + "file_cache");

        // Delete all download files
        String imgPath = Utils.getDefaultDownloadPath(getContext());
        // The folder is deleted only when a default download path is returned, so a null path
        // skips the file cleanup.
        if (imgPath != null)
            Utils.deleteFolder(imgPath);

        // Recreates file_cache along with any other missing table; tables that still exist are
        // left as they are.
        createAllTables(db);
    }

    private void upgradeDatabaseToVersion7(SQLiteDatabase db) {
        // ADD COLUMN throws if device_name already exists, and that exception reaches onUpgrade's
        // catch, unlike the history steps, which catch their own errors.
        db.execSQL("ALTER TABLE " + "upload_queue" + " ADD COLUMN device_name TEXT");
    }

    private void upgradeDatabaseToVersion8(SQLiteDatabase db) {
        String tmpTableName;
        Cursor deviceData = null;

        try {
            deviceData = db.query("device_dataset_idx", Def.DeviceDatasetProjection,
                    null, null, null, null, null);
            if (deviceData != null && deviceData.moveToFirst()) {
                do {
                    tmpTableName = "history_"
                            + deviceData.getString(Def.DeviceDatasetColumn.TABLE_IDX.ordinal());
                    // Existing rows get zip_encrypt 0; the three TEXT columns start as NULL.
                    db.execSQL("ALTER TABLE " + tmpTableName + " ADD COLUMN zip_encrypt INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + tmpTableName + " ADD COLUMN zip_dir TEXT");
                    db.execSQL("ALTER TABLE " + tmpTableName + " ADD COLUMN zip_password TEXT");
                    db.execSQL("ALTER TABLE " + tmpTableName + " ADD COLUMN request_id TEXT");
                } while (deviceData.moveToNext());
            }
        } catch (Exception ex) {
            Log.e(TAG, "deleteDataTables error");
            ex.printStackTrace();
        } finally {
            if (deviceData != null) {
                deviceData.close();
            }
        }
    }

    private void upgradeDatabaseToVersion9(SQLiteDatabase db) {
        String tmpTableName;
        Cursor deviceData = null;

        try {
            deviceData = db.query("device_dataset_idx", Def.DeviceDatasetProjection,
                    null, null, null, null, null);
            if (deviceData != null && deviceData.moveToFirst()) {
                do {
                    tmpTableName = "history_"
                            + deviceData.getString(Def.DeviceDatasetColumn.TABLE_IDX.ordinal());
                    // Same per-table walk as step 8, adding one nullable column to each history
                    // table.
                    db.execSQL("ALTER TABLE " + tmpTableName + " ADD COLUMN ids_in_zip TEXT");
                } while (deviceData.moveToNext());
            }
        } catch (Exception ex) {
            Log.e(TAG, "deleteDataTables error");
            ex.printStackTrace();
        } finally {
            if (deviceData != null) {
                deviceData.close();
            }
        }
    }

    private void upgradeDatabaseToVersion10(SQLiteDatabase db) {
        // Same reset as step 6 but keeps the history tables: only file_cache and the download
        // folder are cleared before recreating.
        db.execSQL("DROP TABLE IF EXISTS " + "file_cache");
        String imgPath = Utils.getDefaultDownloadPath(getContext());
        if (imgPath != null)
            Utils.deleteFolder(imgPath);
        createAllTables(db);
    }

    private void upgradeDatabaseToVersion11(SQLiteDatabase db) {
        String tmpTableName;
        Cursor deviceData = null;

        try {
            deviceData = db.query("device_dataset_idx", Def.DeviceDatasetProjection,
                    null, null, null, null, null);
            if (deviceData != null && deviceData.moveToFirst()) {
                do {
                    tmpTableName = "history_"
                            + deviceData.getString(Def.DeviceDatasetColumn.TABLE_IDX.ordinal());
                    // Existing rows get err_code 0 from the default.
                    db.execSQL("ALTER TABLE " + tmpTableName + " ADD COLUMN err_code INTEGER DEFAULT 0");
                } while (deviceData.moveToNext());
            }
        } catch (Exception ex) {
            Log.e(TAG, "deleteDataTables error");
            ex.printStackTrace();
        } finally {
            if (deviceData != null) {
                deviceData.close();
            }
        }
    }

    private void upgradeDatabaseToVersion12(SQLiteDatabase db) {
        // Drops all history tables and device_dataset_idx. From here on, history tables are keyed
        // by the ids in drive_cache and created on demand by the provider.
        deleteHistoryCacheTables(db);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "drive_cache" + " (_id INTEGER "
                + "PRIMARY KEY, device_name TEXT, class_name TEXT, os_version TEXT, status INTEGER" + ")");
    }

    private void upgradeDatabaseToVersion13(SQLiteDatabase db) {
        // Creates share_queue with the same definition as createAllTables, so both install paths
        // end with the same table.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "share_queue" + " (_id INTEGER "
                + "PRIMARY KEY, file_id TEXT, request_id TEXT, file_name TEXT, create_time TEXT, expire_time TEXT, size INTEGER, url TEXT, preview_url TEXT, redirect_url TEXT, file_hash INTEGER UNIQUE, device_id INTEGER, local_path TEXT, remote_path TEXT, status INTEGER" + ")");
    }
}

    /**
     * The last path segment becomes the table suffix. For example, segments ["history_cache",
     * "42"] give "history_42"; fewer than two segments give null.
     */
    private String getTableName(Uri uri) {
        String table = null;

        List<String> segList = uri.getPathSegments();
        // The size check guards against a URI with only the base segment, for which this method
        // returns null.
        if (segList != null && segList.size() > 1) {
            int segSize = segList.size();
            String deviceId = segList.get(segSize - 1);
            String tableHistoryCachePrefix = "history_";
            table = tableHistoryCachePrefix + deviceId;
        }

        return table;
    }

    private String getTableNameAndCreateIfNotExist(Uri uri) {
        String table = null;

        table = getTableName(uri);
        // isTableExists(null) returns false, so the null check after it still keeps a null name
        // from reaching CREATE TABLE, and null is returned.
        if (!isTableExists(table) && table != null) {
            try {
                SQLiteDatabase db = mDatabase.getReadableDatabase();
                // This column set matches the table that upgrade step 5 rebuilds, so history
                // tables created here and migrated ones share one layout.
                String sql = "CREATE TABLE IF NOT EXISTS " + table + " (" + "_id INTEGER UNIQUE,"
                        + "display_name TEXT, "
                        + "name TEXT, "
                        + "date_remote INTEGER, "
                        + "size INTEGER, "
                        + "cur_directory TEXT, "
                        + "cur_directory_hash INTEGER, "
                        + "type INTEGER, "
                        + "permission INTEGER, "
                        + "operation INTEGER DEFAULT 0, "
                        + "status INTEGER DEFAULT 0, "
                        + "path TEXT, "
                        + "target_path TEXT, "
                        + "zip_encrypt INTEGER DEFAULT 0, "
                        + "zip_dir TEXT, "
                        + "zip_password TEXT, "
                        + "request_id TEXT, "
                        + "ids_in_zip TEXT, "
                        + "err_code INTEGER)";
                db.execSQL(sql);

                // Indexes on type and cur_directory_hash are named after the table, so each
                // history table gets its own pair of indexes and the names cannot collide.
                sql = String.format("CREATE INDEX IF NOT EXISTS idx_type_%s ON %s(type)", table, table);
                db.execSQL(sql);

                sql = String.format("CREATE INDEX IF NOT EXISTS idx_dirhash_%s ON %s(cur_directory_hash)", table, table);
                db.execSQL(sql);
            } catch (SQLException ex) {
                Log.e(TAG, "insert new table SQLException! tableName = " + table);
                ex.printStackTrace();
            }
        }

        return table;
    }

    /**
     * Checks sqlite_master for a table with exactly this name; null returns false without touching
     * the database.
     */
    private boolean isTableExists(String tableName) {
        boolean isExists = false;

        if (tableName == null) {
            return isExists;
        }

        SQLiteDatabase db = mDatabase.getReadableDatabase();
        // The name is placed inside a quoted SQL literal, so a name containing a single quote
        // changes the statement.
        String selection = "type = 'table' AND name = '" + tableName + "'";
        Cursor cursor = null;

        try {
            cursor = db.query("sqlite_master", null, selection, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                isExists = true;
            }
        } catch (Exception ex) {
            // Any failure while checking counts as "does not exist", which leads the caller to run
            // CREATE TABLE IF NOT EXISTS.
            isExists = false;
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isExists;
    }
}

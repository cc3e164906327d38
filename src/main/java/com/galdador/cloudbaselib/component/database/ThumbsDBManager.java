/*
 * Reads and writes thumbnail rows through a ContentResolver. Callers store and fetch image bytes,
 * an orientation and a timestamp, keyed by either numeric or string identifiers. The constructor
 * fixes the media category, and setProviderUri fills the URI fields once. Most public lookups,
 * inserts, updates and deletes then target one of those URIs and return null, false, 0 or an empty
 * list when the category has no such table. Single-row lookups go through getThumbItem, list
 * lookups build an OR-of-pairs selection for getThumbItems, and both turn cursor rows into
 * ThumbItem objects with parseFromCursor. The nested DBThumbs class holds the shared authorities,
 * table names, URIs, columns and SQL text, and static deleteAll helpers clear whole tables by
 * category without an instance.
 */
package com.galdador.cloudbaselib.component.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galdador.aop.debug.L;

import java.util.ArrayList;

/**
 * One instance serves one media category. Between calls it holds only the context, its resolver
 * and the URIs chosen at construction, never a cursor or an open database.
 */
public class ThumbsDBManager {
	private static final String TAG = "ThumbsDBManager";
    /**
     * These category codes go to the constructor and to the static deleteAll helpers, where they
     * select URIs through switch statements. A value matching none of the cases leaves every URI
     * field null, so most instance methods then do nothing.
     */
    public static final int SOURCE_MUSIC = 0;
    public static final int SOURCE_VIDEO = 1;
    public static final int SOURCE_PHOTO = 2;
    public static final int SOURCE_DOCS = 4;
    /**
     * SOURCE_UNKNOWN is the field default before the constructor assigns the real type, and it
     * matches no case in setProviderUri.
     */
    public static final int SOURCE_UNKNOWN = 153;
    
    /**
     * Besides choosing URIs, the type is checked again by the origin-table methods, which skip
     * their work for SOURCE_PHOTO.
     */
    private int mSourceType = SOURCE_UNKNOWN;
    /**
     * Each URI field stays null when the category has no table of that kind. For example,
     * SOURCE_DOCS sets only mCloudUri and mCloudOriginUri, so its local lookups return null and
     * its local inserts return false.
     */
    private Uri mLocalUri = null;
    private Uri mCloudUri = null;
    private Uri mCloudOriginUri = null;
    private Uri mDlnaUri = null;
    private Uri mDlnaOriginUri = null;
    private Uri mShareUri = null;
    private Context mContext = null;
    private ContentResolver mResolver = null;
    /**
     * This raw table name is spliced into the duplicate-removal subquery, which is SQL text and
     * cannot refer to a content URI. Only the photo, video and music cases set it.
     */
    private String mCloudTableName = null;
    
    /**
     * Holds the constants and SQL text shared by every thumbnail table: four provider authorities,
     * the table names under each, content URIs formed by appending a table name to the matching
     * base URI, and the common column set.
     */
    public static class DBThumbs {
        public static final String PHOTO_ATHORITY = "com.galdador.c5photo.ThumbnailProvider";
        public static final String MUSIC_ATHORITY = "com.galdador.c5music.ThumbnailProvider";
        public static final String VIDEO_ATHORITY = "com.galdador.c5video.ThumbnailProvider";
        public static final String DOCS_ATHORITY  = "com.docSaveNGo.ThumbnailProvider";

        public static final Uri PHOTO_BASE_URI = Uri.parse("content://" + PHOTO_ATHORITY);
        public static final Uri MUSIC_BASE_URI = Uri.parse("content://" + MUSIC_ATHORITY);
        public static final Uri VIDEO_BASE_URI = Uri.parse("content://" + VIDEO_ATHORITY);
        public static final Uri DOCS_BASE_URI = Uri.parse("content://" + DOCS_ATHORITY);
        
        public static final String TABLE_NAME_PHOTO                 = "DBThumbs_photo";
        public static final String TABLE_NAME_PHOTO_CLOUD           = "DBThumbs_photocloud";
        public static final String TABLE_NAME_PHOTO_CLOUD_ORIGIN    = "DBThumbs_photocloud_origin";
        public static final String TABLE_NAME_PHOTO_DLNA            = "DBThumbs_photodlna";
        public static final String TABLE_NAME_PHOTO_DLNA_ORIGIN     = "DBThumbs_photodlna_origin";
        public static final String TABLE_NAME_PHOTO_SHARE           = "DBThumbs_photoshare";
        public static final String TABLE_NAME_VIDEO                 = "DBThumbs_video";
        public static final String TABLE_NAME_VIDEO_CLOUD           = "DBThumbs_videocloud";
        public static final String TABLE_NAME_VIDEO_CLOUD_ORIGIN    = "DBThumbs_videocloud_origin";
        public static final String TABLE_NAME_VIDEO_DLNA            = "DBThumbs_videodlna";
        public static final String TABLE_NAME_VIDEO_DLNA_ORIGIN     = "DBThumbs_videodlna_origin";
        public static final String TABLE_NAME_MUSIC                 = "DBThumbs_music";
        public static final String TABLE_NAME_MUSIC_CLOUD           = "DBThumbs_musiccloud";
        public static final String TABLE_NAME_MUSIC_CLOUD_ORIGIN    = "DBThumbs_musiccloud_origin";
        public static final String TABLE_NAME_MUSIC_DLNA            = "DBThumbs_musicdlna";
        public static final String TABLE_NAME_MUSIC_DLNA_ORIGIN     = "DBThumbs_musicdlna_origin";
        public static final String TABLE_NAME_DOCS		 			= "DBThumbs_docs";
        public static final String TABLE_NAME_DOCS_CLOUD			= "DBThumbs_docscloud";
        public static final String TABLE_NAME_DOCS_CLOUD_ORIGIN		= "DBThumbs_docscloud_origin";

        /**
         * These index names are used by the create builders below and by dropIndex and
         * dropOriginalTableIndex, so renaming one here changes both places.
         */
        public static final String INDEX_LOCAL_ID = "idx_local_id";
        public static final String INDEX_LOCAL_ID_LONG 	= "idx_local_id_long";
        public static final String INDEX_CLOUD_ID = "idx_cloud_id";
        public static final String INDEX_CLOUD_ORIGIN_ID = "idx_cloud_origin_id";
        public static final String INDEX_DLNA_ID = "idx_dlna_id";
        public static final String INDEX_DLNA_ORIGIN_ID = "idx_dlna_origin_id";
        public static final String INDEX_SHARE_ID			 = "idx_share_id";

        /**
         * Photo gets four URIs: local, cloud, dlna and share. setProviderUri assigns all four and
         * leaves the photo origin fields null.
         */
        public static final Uri PHOTO_URI       = Uri.withAppendedPath(PHOTO_BASE_URI, TABLE_NAME_PHOTO);
        public static final Uri PHOTO_CLOUD_URI = Uri.withAppendedPath(PHOTO_BASE_URI, TABLE_NAME_PHOTO_CLOUD);
        public static final Uri PHOTO_DLNA_URI  = Uri.withAppendedPath(PHOTO_BASE_URI, TABLE_NAME_PHOTO_DLNA);
        public static final Uri PHOTO_SHARE_URI  = Uri.withAppendedPath(PHOTO_BASE_URI, TABLE_NAME_PHOTO_SHARE);

        public static final Uri VIDEO_URI 			= Uri.withAppendedPath(VIDEO_BASE_URI, TABLE_NAME_VIDEO);
        public static final Uri VIDEO_CLOUD_URI 	= Uri.withAppendedPath(VIDEO_BASE_URI, TABLE_NAME_VIDEO_CLOUD);
        public static final Uri VIDEO_CLOUD_ORIGIN_URI = Uri.withAppendedPath(VIDEO_BASE_URI, TABLE_NAME_VIDEO_CLOUD_ORIGIN);
        public static final Uri VIDEO_DLNA_URI 		= Uri.withAppendedPath(VIDEO_BASE_URI, TABLE_NAME_VIDEO_DLNA);
        public static final Uri VIDEO_DLNA_ORIGIN_URI = Uri.withAppendedPath(VIDEO_BASE_URI, TABLE_NAME_VIDEO_DLNA_ORIGIN);

        public static final Uri MUSIC_URI                = Uri.withAppendedPath(MUSIC_BASE_URI, TABLE_NAME_MUSIC);
        public static final Uri MUSIC_CLOUD_URI          = Uri.withAppendedPath(MUSIC_BASE_URI, TABLE_NAME_MUSIC_CLOUD);
        public static final Uri MUSIC_CLOUD_ORIGIN_URI   = Uri.withAppendedPath(MUSIC_BASE_URI, TABLE_NAME_MUSIC_CLOUD_ORIGIN);
        public static final Uri MUSIC_DLNA_URI           = Uri.withAppendedPath(MUSIC_BASE_URI, TABLE_NAME_MUSIC_DLNA);
        public static final Uri MUSIC_DLNA_ORIGIN_URI    = Uri.withAppendedPath(MUSIC_BASE_URI, TABLE_NAME_MUSIC_DLNA_ORIGIN);

        /**
         * Within this class, DOCS_URI is reached only through deleteAllLocalThumbs, because
         * setProviderUri never assigns mLocalUri for SOURCE_DOCS.
         */
        public static final Uri DOCS_URI                 = Uri.withAppendedPath(DOCS_BASE_URI, TABLE_NAME_DOCS);
        public static final Uri DOCS_CLOUD_URI           = Uri.withAppendedPath(DOCS_BASE_URI, TABLE_NAME_DOCS_CLOUD);
        public static final Uri DOCS_CLOUD_ORIGIN_URI    = Uri.withAppendedPath(DOCS_BASE_URI, TABLE_NAME_DOCS_CLOUD_ORIGIN);
        
        /**
         * _id is the row key. As the inserts below write them, _long_id and _second_long_id carry
         * numeric keys for local and share rows. _identify and _second_identify carry string keys
         * for CRS, cloud and dlna rows, and origin rows fill _identify alone.
         */
        public static final String COLUMN_ID                    = "_id";
        public static final String COLUMN_IDENTITY_LONG			= "_long_id";
        public static final String COLUMN_IDENTITY              = "_identify";
        public static final String COLUMN_SECOND_IDENTITY_LONG	= "_second_long_id";
        public static final String COLUMN_THUMB_DATA            = "_thumb_data";
        public static final String COLUMN_SECOND_IDENTITY       = "_second_identify";
        public static final String COLUMN_ORIENTATION           = "_orientation";
        public static final String COLUMN_TIMESTAMP             = "_timestamp";

        /**
         * Both thumbnail queries use this projection. parseFromCursor looks up each column by
         * name, so the order here does not matter, but removing a name it reads makes it throw.
         */
        public static final String[] ALL_COLUMNS = {
        	COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
        	COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
        	COLUMN_ORIENTATION, COLUMN_TIMESTAMP
        };
        
        /**
         * Every CREATE_TABLE_SQL constant below formats this same column list and differs only in
         * the table name. The %s slots take the table name first, then the eight columns in
         * ALL_COLUMNS order. _id is INTEGER PRIMARY KEY, so SQLite assigns it. The numeric ids
         * default to -1 when a string-keyed row omits them. IF NOT EXISTS makes rerunning the
         * statement on an existing table a no-op.
         */
        public static final String CREATE_TABLE_SQL_PHOTO =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_PHOTO, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        /**
         * Cloud rows are written with _identify and _second_identify only, so their numeric id
         * columns keep the -1 default.
         */
        public static final String CREATE_TABLE_SQL_PHOTO_CLOUD =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_PHOTO_CLOUD, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        /**
         * Origin rows carry a single _identify value, so _second_identify stays NULL and both
         * numeric ids stay -1.
         */
        public static final String CREATE_TABLE_SQL_PHOTO_CLOUD_ORIGIN =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_PHOTO_CLOUD_ORIGIN, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        public static final String CREATE_TABLE_SQL_PHOTO_DLNA =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_PHOTO_DLNA, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        public static final String CREATE_TABLE_SQL_PHOTO_DLNA_ORIGIN =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_PHOTO_DLNA_ORIGIN, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        /**
         * Share rows are keyed by _long_id alone, so _second_long_id keeps its -1 default and the
         * string columns stay NULL.
         */
        public static final String CREATE_TABLE_SQL_PHOTO_SHARE =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_PHOTO_SHARE, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        public static final String CREATE_TABLE_SQL_VIDEO =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_VIDEO, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        public static final String CREATE_TABLE_SQL_VIDEO_CLOUD =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_VIDEO_CLOUD, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        public static final String CREATE_TABLE_SQL_VIDEO_CLOUD_ORIGIN =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_VIDEO_CLOUD_ORIGIN, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        public static final String CREATE_TABLE_SQL_VIDEO_DLNA =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_VIDEO_DLNA, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        public static final String CREATE_TABLE_SQL_VIDEO_DLN_ORIGIN =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_VIDEO_DLNA_ORIGIN, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        public static final String CREATE_TABLE_SQL_MUSIC =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_MUSIC, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        public static final String CREATE_TABLE_SQL_MUSIC_CLOUD =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_MUSIC_CLOUD, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        public static final String CREATE_TABLE_SQL_MUSIC_CLOUD_ORIGIN =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_MUSIC_CLOUD_ORIGIN, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        public static final String CREATE_TABLE_SQL_MUSIC_DLNA =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_MUSIC_DLNA, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        public static final String CREATE_TABLE_SQL_MUSIC_DLNA_ORIGIN =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_MUSIC_DLNA_ORIGIN, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        /**
         * The docs tables repeat the same schema, so a ThumbItem parses from them exactly as from
         * the media tables.
         */
        public static final String CREATE_TABLE_SQL_DOCS =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_DOCS, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY, 
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY, 
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        public static final String CREATE_TABLE_SQL_DOCS_CLOUD =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_DOCS_CLOUD, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY,
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY,
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);

        public static final String CREATE_TABLE_SQL_DOCS_CLOUD_ORIGIN =
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s text, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s BLOB, " +
                        "%s text, " +
                        "%s INTEGER, " +
                        "%s INTEGER)",
                        TABLE_NAME_DOCS_CLOUD_ORIGIN, COLUMN_ID, COLUMN_IDENTITY_LONG, COLUMN_IDENTITY,
                        COLUMN_SECOND_IDENTITY_LONG, COLUMN_THUMB_DATA, COLUMN_SECOND_IDENTITY,
                        COLUMN_ORIENTATION, COLUMN_TIMESTAMP);
        
        /**
         * Builds a two-column index on the numeric pair, matching the _long_id = ? AND
         * _second_long_id = ? filter that getLocalThumbnail and getSelectionByLong produce. SQLite
         * index names are unique within a database, and this statement has no IF NOT EXISTS, so it
         * fails when an index of this name already exists there.
         */
        public static String createIndexLocalIDLong(String tableName) {
            return "CREATE INDEX " + INDEX_LOCAL_ID_LONG + " ON " + tableName + "(" + COLUMN_IDENTITY_LONG + "," + COLUMN_SECOND_IDENTITY_LONG + ")";
        }
        
        /**
         * Covers the _identify = ? AND _second_identify = ? filter of getCRSThumbnail and
         * getSelectionByStringId. Filters on _identify alone, as in getCRSOrientation, can still
         * use the leading column.
         */
        public static String createIndexLocalID(String tableName) {
            return "CREATE INDEX " + INDEX_LOCAL_ID + " ON " + tableName + "(" + COLUMN_IDENTITY + "," + COLUMN_SECOND_IDENTITY + ")";
        }

        /**
         * Indexes the same two columns as createIndexLocalID under a different name, matching the
         * pair that cloud lookups filter on.
         */
        public static String createIndexCloudID(String tableName) {
            return "CREATE INDEX " + INDEX_CLOUD_ID + " ON " + tableName + "(" + COLUMN_IDENTITY + "," + COLUMN_SECOND_IDENTITY + ")";
        }

        /**
         * Builds a single-column index on _identify, the only key that origin rows carry.
         */
        public static String createIndexCloudOriginID(String tableName) {
            return "CREATE INDEX " + INDEX_CLOUD_ORIGIN_ID + " ON " + tableName + "(" + COLUMN_IDENTITY + ")";
        }

        /**
         * Indexes the string pair that dlna lookups and getSelectionByStringId filter on.
         */
        public static String createIndexDlnaID(String tableName) {
            return "CREATE INDEX " + INDEX_DLNA_ID + " ON " + tableName + "(" + COLUMN_IDENTITY + "," + COLUMN_SECOND_IDENTITY + ")";
        }
        
        /**
         * Builds a single-column _identify index for the dlna origin rows, which, like cloud
         * origin rows, store one id.
         */
        public static String createIndexDlnaOriginaID(String tableName) {
            return "CREATE INDEX " + INDEX_DLNA_ORIGIN_ID + " ON " + tableName + "(" + COLUMN_IDENTITY + ")";
        }
        
        /**
         * Indexes _long_id, the sole key that getShareThumbnail, insertShareThumbnail and
         * deleteSharethumbnail use.
         */
        public static String createIndexShareID(String tableName) {
            return "CREATE INDEX " + INDEX_SHARE_ID + " ON " + tableName + "(" + COLUMN_IDENTITY_LONG + ")";
        }
        
        /**
         * Drops all seven indexes by name. IF EXISTS makes a missing index harmless. All
         * statements share one try, though, so an SQLException from one skips the drops after it,
         * and the exception is only printed, never rethrown.
         */
        public static void dropIndex(SQLiteDatabase db) {
        	try {
	            db.execSQL("DROP INDEX IF EXISTS " + INDEX_CLOUD_ID);
	            db.execSQL("DROP INDEX IF EXISTS " + INDEX_CLOUD_ORIGIN_ID);
	            db.execSQL("DROP INDEX IF EXISTS " + INDEX_DLNA_ID);
	            db.execSQL("DROP INDEX IF EXISTS " + INDEX_DLNA_ORIGIN_ID);
	            db.execSQL("DROP INDEX IF EXISTS " + INDEX_LOCAL_ID);
	            db.execSQL("DROP INDEX IF EXISTS " + INDEX_LOCAL_ID_LONG);
	            db.execSQL("DROP INDEX IF EXISTS " + INDEX_SHARE_ID);
        	} catch (SQLException e) {
        		e.printStackTrace();
        	}
        }
        
        /**
         * Drops only the two origin-table indexes and leaves the other five in place.
         */
        public static void dropOriginalTableIndex(SQLiteDatabase db){
        	try {
	            db.execSQL("DROP INDEX IF EXISTS " + INDEX_CLOUD_ORIGIN_ID);
	            db.execSQL("DROP INDEX IF EXISTS " + INDEX_DLNA_ORIGIN_ID);
        	} catch (SQLException e) {
        		e.printStackTrace();
        	}
        }
    }

	/**
	 * The context must be non-null, because its resolver is fetched right away. URIs are chosen
	 * once here, so the category of an instance cannot change afterwards.
	 */
	public ThumbsDBManager(Context context, int type){
        this.mSourceType = type;
        this.mContext = context;
        this.mResolver = this.mContext.getContentResolver();
        setProviderUri();
    }
    
    /**
     * Each case sets only the fields it names, and the others keep their null defaults. Photo gets
     * local, cloud, dlna and share. Video and music get everything except share. Docs gets only
     * the two cloud URIs. Any other type sets nothing.
     */
    private void setProviderUri() {
        switch (this.mSourceType) {
        case SOURCE_PHOTO:
            this.mLocalUri              = DBThumbs.PHOTO_URI;
            this.mCloudUri              = DBThumbs.PHOTO_CLOUD_URI;
            this.mDlnaUri               = DBThumbs.PHOTO_DLNA_URI;
            this.mShareUri              = DBThumbs.PHOTO_SHARE_URI;
            
            // mCloudTableName must name the same table as mCloudUri. deleteDuplicateCloudthumbnail
            // deletes through the URI but selects the ids to delete from this name.
            this.mCloudTableName		= DBThumbs.TABLE_NAME_PHOTO_CLOUD;            
            break;
        case SOURCE_VIDEO:
            this.mLocalUri              = DBThumbs.VIDEO_URI;
            this.mCloudUri              = DBThumbs.VIDEO_CLOUD_URI;
            this.mCloudOriginUri        = DBThumbs.VIDEO_CLOUD_ORIGIN_URI;
            this.mDlnaUri               = DBThumbs.VIDEO_DLNA_URI;
            this.mDlnaOriginUri         = DBThumbs.VIDEO_DLNA_ORIGIN_URI;
            
            this.mCloudTableName		= DBThumbs.TABLE_NAME_VIDEO_CLOUD;
            break;
        case SOURCE_MUSIC:
            this.mLocalUri              = DBThumbs.MUSIC_URI;
            this.mCloudUri              = DBThumbs.MUSIC_CLOUD_URI;
            this.mCloudOriginUri        = DBThumbs.MUSIC_CLOUD_ORIGIN_URI;
            this.mDlnaUri               = DBThumbs.MUSIC_DLNA_URI;
            this.mDlnaOriginUri         = DBThumbs.MUSIC_DLNA_ORIGIN_URI;
            
            this.mCloudTableName		= DBThumbs.TABLE_NAME_MUSIC_CLOUD;
            break;
        // No mCloudTableName is set for docs, so deleteDuplicateCloudthumbnail returns 0 for this
        // category without querying.
        case SOURCE_DOCS:
            this.mCloudUri              = DBThumbs.DOCS_CLOUD_URI;
            this.mCloudOriginUri        = DBThumbs.DOCS_CLOUD_ORIGIN_URI;
            break;
        default:
            break;
        }
    }

    /**
     * Matches one device and media pair on the numeric columns. Both longs are passed as strings
     * because selection arguments are a String[], and the INTEGER column affinity makes SQLite
     * compare them as numbers. Only the first matching row is returned.
     */
    public ThumbsDBManager.ThumbItem getLocalThumbnail(long devId, long mediaId) {                
        String whereClause = DBThumbs.COLUMN_IDENTITY_LONG +   " = ? AND " +
                             DBThumbs.COLUMN_SECOND_IDENTITY_LONG + " = ? ";
        String[] whereArgs = new String[]{String.valueOf(devId), String.valueOf(mediaId)};

        return getThumbItem(mLocalUri, whereClause, whereArgs);
    }
    
    /**
     * Reads the same local table as getLocalThumbnail but keys on the string columns. Rows written
     * by insertLocalThumbnail leave _identify NULL, and NULL never equals a bound value, so those
     * rows never match here.
     */
    public ThumbsDBManager.ThumbItem getCRSThumbnail(String devId,  String mediaId) {                
        String whereClause = DBThumbs.COLUMN_IDENTITY + "=? AND " + DBThumbs.COLUMN_SECOND_IDENTITY + "=? ";
        String[] whereArgs = new String[]{devId, String.valueOf(mediaId)};
        return getThumbItem(mLocalUri, whereClause, whereArgs);
        
    }

    /**
     * Keys on the device string plus the cloud item id, in the same columns where
     * insertCloudThumbnail writes them.
     */
    public ThumbsDBManager.ThumbItem getCloudThumbnail(String macAddress,  String cloudId) {
        String whereClause = DBThumbs.COLUMN_IDENTITY + "=? AND " + DBThumbs.COLUMN_SECOND_IDENTITY + "=? ";
        String[] whereArgs = new String[]{macAddress, cloudId};

        return getThumbItem(mCloudUri, whereClause, whereArgs);
    }

    /**
     * Looks up the udn and item id pair in the dlna table, which is null, and so yields null, for
     * docs and unknown categories.
     */
    public ThumbsDBManager.ThumbItem getDlnaThumbnails(String udn, String itemId) {
    	String whereClause = DBThumbs.COLUMN_IDENTITY + "=? AND " + DBThumbs.COLUMN_SECOND_IDENTITY + "=? ";
        String[] whereArgs = new String[]{udn, itemId};

        return getThumbItem(mDlnaUri, whereClause, whereArgs);
    }
    
    /**
     * Origin rows carry only _identify, so one id is enough. Photo returns null without querying.
     * Its origin URI is null anyway, so getThumbItem would return null too. Docs, video and music
     * do query.
     */
    public ThumbsDBManager.ThumbItem getCloudOriginThumbnails(String itemId){
        ThumbItem cloudOriginThumb = null;
        if(this.mSourceType != SOURCE_PHOTO){
        	String whereClause = DBThumbs.COLUMN_IDENTITY + "=?";
        	String[] whereArgs = new String[]{itemId};
        	cloudOriginThumb = this.getThumbItem(mCloudOriginUri, whereClause, whereArgs);
        }
        return cloudOriginThumb;
    }
    
    /**
     * Mirrors getCloudOriginThumbnails for the dlna origin table, which only video and music have.
     */
    public ThumbsDBManager.ThumbItem getDlnaOriginThumbnails(String itemId){
        ThumbItem dlnaOriginThumb = null;
        if(this.mSourceType != SOURCE_PHOTO){
            String whereClause = DBThumbs.COLUMN_IDENTITY + "=?";
            String[] whereArgs = new String[]{itemId};
            dlnaOriginThumb = this.getThumbItem(mDlnaOriginUri, whereClause, whereArgs);
        }
        return dlnaOriginThumb;
    }
    
    /**
     * Matches _long_id against the string as given. For example, "42" finds the row that
     * insertShareThumbnail stored as Long.parseLong("42"). For every category except photo
     * mShareUri is null, so the result is null.
     */
    public ThumbsDBManager.ThumbItem getShareThumbnail(String mediaId){
        String whereClause = DBThumbs.COLUMN_IDENTITY_LONG + "=?";
        String[] whereArgs = new String[]{String.valueOf(mediaId)};
        return this.getThumbItem(this.mShareUri, whereClause, whereArgs);
    }
    
    /**
     * A null URI means the category lacks that table, so the method returns null without querying.
     * Only the first row is parsed, and no sort order is passed, so with duplicate keys the result
     * is whichever row the provider returns first. Any exception is printed and swallowed, leaving
     * null, and the finally block closes the cursor on every path.
     */
    private ThumbItem getThumbItem(Uri contentUri, String whereClause, String[] whereArgs) {
        if (contentUri == null) {
            return null;
        }
        ThumbItem thumbItem = null;
        Cursor c = null;
        try {
            c = this.mResolver.query(contentUri, DBThumbs.ALL_COLUMNS, whereClause, whereArgs, null);
            if (c.moveToFirst()) {
                thumbItem = new ThumbItem();                
                // A false result drops the item. A missing column instead throws inside
                // parseFromCursor and reaches the catch below, with the same null result.
                if (!thumbItem.parseFromCursor(c)) {
                    thumbItem = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }
        
        return thumbItem;    
    }
    
    /**
     * The two lists are parallel: devId[i] pairs with mediaId[i]. Null, empty or unequal-length
     * lists return an empty list without a query, which also keeps getSelectionArgsByLong from
     * reading past the shorter list. Results come in provider order, not input order, and pairs
     * with no row are simply absent, so callers must match items back by their ids.
     */
    public ArrayList<ThumbsDBManager.ThumbItem> getLocalThumbnails(ArrayList<Long> devId, ArrayList<Long> mediaId) {
        
    	ArrayList<ThumbItem> outList = new ArrayList<ThumbItem>();
    	if (devId == null || mediaId == null || devId.size() == 0 || mediaId.size() == 0 || mediaId.size() != devId.size()) {
    		return outList;
    	}
    	
        // The selection and the argument array are sized from the same count, so there are two
        // placeholders and two values per pair. For 3 pairs, that is 6 of each.
        String whereClause = getSelectionByLong(devId.size());
        String[] whereArgs = getSelectionArgsByLong(devId, mediaId);
        getThumbItems(outList, mLocalUri, whereClause, whereArgs);
        
        return outList;    
    }
    
    /**
     * String-keyed batch lookup in the local table, with the same guards and ordering rules as
     * getLocalThumbnails.
     */
    public ArrayList<ThumbsDBManager.ThumbItem> getCRSThumbnails(ArrayList<String> macAddress, ArrayList<String> mediaId) {

    	ArrayList<ThumbItem> outList = new ArrayList<ThumbItem>();

    	if (macAddress == null || mediaId == null || macAddress.size() == 0 || mediaId.size() == 0 || mediaId.size() != macAddress.size()) {
    		return outList;
    	}

        String whereClause = getSelectionByStringId(macAddress.size());
        String[] whereArgs = getSelectionArgsByString(macAddress, mediaId);
        getThumbItems(outList, mLocalUri, whereClause, whereArgs);
        
        return outList;
       
    }

    /**
     * Batch version of getCloudThumbnail. Each macAddress[i] is paired with cloudId[i] inside one
     * OR'ed selection, so the provider sees a single query.
     */
    public ArrayList<ThumbsDBManager.ThumbItem> getCloudThumbnails(ArrayList<String> macAddress, ArrayList<String> cloudId) {

    	ArrayList<ThumbItem> outList = new ArrayList<ThumbItem>();

    	if (macAddress == null || cloudId == null || macAddress.size() == 0 || cloudId.size() == 0 || cloudId.size() != macAddress.size()) {
    		return outList;
    	}

    	String whereClause = getSelectionByStringId(macAddress.size());
    	String[] whereArgs = getSelectionArgsByString(macAddress, cloudId);
    	getThumbItems(outList, mCloudUri, whereClause, whereArgs);

    	return outList;
    }

    /**
     * Batch dlna lookup with one udn and item id pair per index. A category without a dlna URI
     * gets an empty list from getThumbItems.
     */
    public ArrayList<ThumbsDBManager.ThumbItem> getDlnaThumbnails(ArrayList<String> udn, ArrayList<String> itemId) {

    	ArrayList<ThumbItem> outList = new ArrayList<ThumbItem>();

    	if (udn == null || itemId == null || udn.size() == 0 || itemId.size() == 0 || itemId.size() != udn.size()) {
    		return outList;
    	}

    	String whereClause = getSelectionByStringId(udn.size());
    	String[] whereArgs = getSelectionArgsByString(udn, itemId);
    	getThumbItems(outList, mDlnaUri, whereClause, whereArgs);

    	return outList;
    }

    /**
     * Appends to the caller's list instead of returning a new one, so items already in outList are
     * kept. Rows are parsed in cursor order. A row for which parseFromCursor returns false is
     * skipped, but an exception ends the loop and keeps whatever was already added. Unlike
     * getThumbItem, this is public and accepts any URI and selection.
     */
    public void getThumbItems(ArrayList<ThumbItem> outList, Uri contentUri, String whereClause, String[] whereArgs) {        
        if (outList == null || contentUri == null) {
            return;
        }
        
        Cursor c = null;
        try {
            c = this.mResolver.query(contentUri, DBThumbs.ALL_COLUMNS, whereClause, whereArgs, null);
            // A null cursor or an empty result leaves outList unchanged.
            if (c != null && c.moveToFirst()) {
                do {
                    ThumbItem thumbItem = new ThumbItem();
                    if (thumbItem.parseFromCursor(c)) {
                        outList.add(thumbItem);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }    
    }

    /**
     * Writes one numeric-keyed row stamped with System.currentTimeMillis. This method does not
     * look for an existing row with the same pair first, so repeated calls add further rows, and
     * the single-row lookups return whichever comes first.
     */
    public boolean insertLocalThumbnail(long devId, long mediaId, byte[] data, int orientation) {
        boolean success = false;
        
        if (mLocalUri != null) {
        	ContentValues values = new ContentValues();
            values.put(DBThumbs.COLUMN_IDENTITY_LONG, devId);
            values.put(DBThumbs.COLUMN_SECOND_IDENTITY_LONG, mediaId);
            values.put(DBThumbs.COLUMN_THUMB_DATA,    data);
            values.put(DBThumbs.COLUMN_ORIENTATION,   orientation);
            values.put(DBThumbs.COLUMN_TIMESTAMP,     System.currentTimeMillis());
            
            try {
                Uri uri = this.mResolver.insert(mLocalUri, values);
        		// Success means the provider returned a URI whose last segment parses as a
        		// positive row id; for example, .../DBThumbs_video/17 gives 17 > 0. A null URI
        		// gives false. A missing or non-numeric last segment makes parseLong throw
        		// NumberFormatException, which the catch turns into false as well.
        		if (uri != null && Long.parseLong(uri.getLastPathSegment()) > 0) {
            		success = true;
            	}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return success;
    }

    /**
     * String-keyed counterpart of insertLocalThumbnail. It writes _identify and _second_identify
     * into the local table, and the numeric columns take their -1 default.
     */
    public boolean insertCRSThumbnail(String devId, String mediaId, byte[] data, int orientation) {
    	boolean success = false;

        if (mLocalUri != null) {
            ContentValues values = new ContentValues();
            values.put(DBThumbs.COLUMN_IDENTITY,    devId);
            values.put(DBThumbs.COLUMN_SECOND_IDENTITY,    mediaId);
            values.put(DBThumbs.COLUMN_THUMB_DATA,    data);
            values.put(DBThumbs.COLUMN_ORIENTATION,   orientation);
            values.put(DBThumbs.COLUMN_TIMESTAMP,     System.currentTimeMillis());
            
            try {
                Uri uri = this.mResolver.insert(mLocalUri, values);
                if (uri != null && Long.parseLong(uri.getLastPathSegment()) > 0) {
                	success = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Stores the device string and cloud id in the two string columns that getCloudThumbnail and
     * getCloudThumbnails read back. It uses the same positive-row-id success test.
     */
    public boolean insertCloudThumbnail(String macAddress, String cloudId, byte[] data, int orientation) {
        boolean success = false;
        
        if (mCloudUri != null) {
            ContentValues values = new ContentValues();
            values.put(DBThumbs.COLUMN_IDENTITY,    macAddress);
            values.put(DBThumbs.COLUMN_SECOND_IDENTITY,    cloudId);
            values.put(DBThumbs.COLUMN_THUMB_DATA,    data);
            values.put(DBThumbs.COLUMN_ORIENTATION,   orientation);
            values.put(DBThumbs.COLUMN_TIMESTAMP,     System.currentTimeMillis());
            
            try {
                Uri uri = this.mResolver.insert(mCloudUri, values);
                if (uri != null && Long.parseLong(uri.getLastPathSegment()) > 0) {
                	success = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return success;
    }

    /**
     * Inserts a dlna row keyed by udn and object item id. It returns false for categories whose
     * mDlnaUri is null, which are docs and unknown types.
     */
    public boolean insertDlnaThumbnail(String udn, String objectItemId, byte[] data, int orientation) {
        boolean success = false;
        
        if (mDlnaUri != null) {
            ContentValues values = new ContentValues();
            values.put(DBThumbs.COLUMN_IDENTITY,    udn);
            values.put(DBThumbs.COLUMN_SECOND_IDENTITY,    objectItemId);
            values.put(DBThumbs.COLUMN_THUMB_DATA,    data);
            values.put(DBThumbs.COLUMN_ORIENTATION,   orientation);
            values.put(DBThumbs.COLUMN_TIMESTAMP,     System.currentTimeMillis());
            
            try {
                Uri uri = this.mResolver.insert(mDlnaUri, values);
                if (uri != null && Long.parseLong(uri.getLastPathSegment()) > 0) {
                	success = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }
    
    /**
     * Stores the cloud id as the only key. For photo and unknown types mCloudOriginUri is null, so
     * the method returns false without contacting the provider.
     */
    public boolean insertCloudOriginThumbnail(String cloudId, byte[] data, int orientation){
    	boolean result = false;
    	if(this.mCloudOriginUri != null){
	    	ContentValues values = new ContentValues();
	        values.put(DBThumbs.COLUMN_IDENTITY,    cloudId);
	        values.put(DBThumbs.COLUMN_THUMB_DATA,    data);
	        values.put(DBThumbs.COLUMN_ORIENTATION,   orientation);
	        		
	        values.put(DBThumbs.COLUMN_TIMESTAMP,     System.currentTimeMillis());
	        
	        try {
	        	Uri uri = this.mResolver.insert(mCloudOriginUri, values);
	            if (uri != null && Long.parseLong(uri.getLastPathSegment()) > 0) {
	            	result = true;
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
    	}
        return result;
    }
    
    /**
     * Same as insertCloudOriginThumbnail but for the dlna origin table, which exists only for
     * video and music.
     */
    public boolean insertDlnaOriginThumbnail(String dlnaId, byte[] data, int orientation){
    	boolean result = false;
    	if(this.mDlnaOriginUri != null){
	    	ContentValues values = new ContentValues();
	        values.put(DBThumbs.COLUMN_IDENTITY,    dlnaId);
	        values.put(DBThumbs.COLUMN_THUMB_DATA,    data);
	        values.put(DBThumbs.COLUMN_ORIENTATION,   orientation);
	        		
	        values.put(DBThumbs.COLUMN_TIMESTAMP,     System.currentTimeMillis());
	        
	        try {
	        	Uri uri = this.mResolver.insert(mDlnaOriginUri, values);
	            if (uri != null && Long.parseLong(uri.getLastPathSegment()) > 0) {
	            	result = true;
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
    	}
        return result;
    }

    /**
     * deviceId is parsed before the try, so a null or non-numeric string throws
     * NumberFormatException to the caller instead of producing false. Provider failures are logged
     * through L with their message, and the result stays false.
     */
    public boolean insertShareThumbnail(String deviceId, byte[] data, int orientation){
    	boolean result = false;
    	
    	if (mShareUri == null) {
    		L.i(TAG, "mShareUri == null");
    		
    	} else {
    		L.i(TAG, "insert id=" + deviceId + " to " + mShareUri);
    		ContentValues values = new ContentValues();
    		values.put(DBThumbs.COLUMN_IDENTITY_LONG,    Long.parseLong(deviceId));
    		values.put(DBThumbs.COLUMN_THUMB_DATA,    data);
    		values.put(DBThumbs.COLUMN_ORIENTATION,   orientation);
    		values.put(DBThumbs.COLUMN_TIMESTAMP,     System.currentTimeMillis());
   			try {
   				Uri uri = this.mResolver.insert(mShareUri, values);
    			if (uri != null && Long.parseLong(uri.getLastPathSegment()) > 0) {
    				result = true;
    			}
    		} catch (Exception e) {
    			L.i(TAG, "Insert id=" + deviceId + " Exception: " + e.getMessage());
   			}
    	}
        return result;
    }
    
    /**
     * Removes every row of the device, whatever its media id, by matching _long_id alone. It
     * returns the provider's count; 0 also covers a null URI or a caught exception.
     */
    public int deleteLocalThumbnail(long devId) {
        int rowdeleted = 0;
        
        if (mLocalUri != null) {
            String whereClause = DBThumbs.COLUMN_IDENTITY_LONG + "=?";
            String[] whereArgs = new String[]{String.valueOf(devId)};
            
            try {
                rowdeleted = this.mResolver.delete(mLocalUri, whereClause, whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return rowdeleted;
    }
    
    /**
     * Deletes all local rows whose _identify equals the given string, which means all CRS rows for
     * that device.
     */
    public int deleteCRSthumbnail(String macAddress) {
        int rowdeleted = 0;
        
        if (mLocalUri != null) {
            String whereClause = DBThumbs.COLUMN_IDENTITY + "=?";
            String[] whereArgs = new String[]{macAddress};
             try {
                rowdeleted += this.mResolver.delete(mLocalUri, whereClause, whereArgs);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return rowdeleted;
    }

    /**
     * Builds a literal IN list instead of bound arguments, so each value is quoted by
     * genWhereInString and whereArgs is null. A null or empty list returns 0 without calling
     * delete.
     */
    public int deleteCRSthumbnail(ArrayList<String> macAddressList) {
        int rowDeleted = 0;
        
        if (macAddressList != null && macAddressList.size() > 0) {
            if (mLocalUri != null) {
             	String whereClause = genWhereInString(DBThumbs.COLUMN_IDENTITY, macAddressList);
             	try {
						rowDeleted += this.mResolver.delete(mLocalUri, whereClause, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }

        }
        
        return rowDeleted;
    }
    
    
    /**
     * Deletes from the cloud table and, for non-photo categories with an origin URI, from the
     * origin table too, using the same filter. Both counts are added together. Both deletes share
     * one try, so if the second one throws, the rows removed by the first stay deleted and their
     * count is still returned.
     */
    public int deleteCloudthumbnail(String macAddress) {
        int rowdeleted = 0;
        
        if (mCloudUri != null) {
            String whereClause = DBThumbs.COLUMN_IDENTITY + "=?";
            String[] whereArgs = new String[]{macAddress};
             try {
                rowdeleted += this.mResolver.delete(mCloudUri, whereClause, whereArgs);
                if(this.mSourceType != SOURCE_PHOTO && mCloudOriginUri != null){
                	rowdeleted += this.mResolver.delete(mCloudOriginUri, whereClause, whereArgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return rowdeleted;
    }
 
    
    /**
     * Deletes share rows by numeric id. Failures are logged through L, as in insertShareThumbnail,
     * rather than printed.
     */
    public int deleteSharethumbnail(long id) {
        int rowdeleted = 0;
        
        if (this.mShareUri != null) {
            String whereClause = DBThumbs.COLUMN_IDENTITY_LONG + "=?";
            String[] whereArgs = new String[]{String.valueOf(id)};
             try {
                rowdeleted += this.mResolver.delete(mShareUri, whereClause, whereArgs);
            } catch (Exception e) {
            	L.i(TAG, "Delete id=" + id + " Exception: " + e.getMessage());
            }
        }
        
        return rowdeleted;
    }
    
    /**
     * Both clauses are SQL text run by the provider with no bound arguments. The origin table name
     * is the last segment of its URI, which equals the table name because each URI was built by
     * appending it.
     */
    public int deleteDuplicateCloudthumbnail() {
        int rowdeleted = 0;
        
        if ((mCloudUri != null) && (mCloudTableName != null)) {
            // GROUP BY with a bare _id makes the subquery yield one _id for each _identify value
            // that occurs more than once. Each call therefore removes one row per duplicated
            // value. A value stored three times drops to two after one call and to one after a
            // second call.
            String whereClause = DBThumbs.COLUMN_ID + " IN" +
                                 " ( SELECT " + DBThumbs.COLUMN_ID + " FROM " + mCloudTableName + 
                                 " GROUP BY " + DBThumbs.COLUMN_IDENTITY + " HAVING (COUNT(" + DBThumbs.COLUMN_ID + ") > 1))";
             try {
                rowdeleted += this.mResolver.delete(mCloudUri, whereClause, null);
                
                if(this.mSourceType != SOURCE_PHOTO && mCloudOriginUri != null){
                	String originTableName = mCloudOriginUri.getLastPathSegment();
                	String originWhereClause = DBThumbs.COLUMN_ID + " IN" +
                	                     " ( SELECT " + DBThumbs.COLUMN_ID + " FROM " + originTableName +
                	                     " GROUP BY " + DBThumbs.COLUMN_IDENTITY + " HAVING (COUNT(" + DBThumbs.COLUMN_ID + ") > 1))";
                	rowdeleted += this.mResolver.delete(mCloudOriginUri, originWhereClause, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return rowdeleted;
    }
    
    /**
     * Clears the dlna rows of one udn and, for video and music, the dlna origin rows whose
     * _identify holds the same string. It returns the combined count.
     */
    public int deleteDlnaThumbnail(String udn) {
        int rowdeleted = 0;
        
        if (mDlnaUri != null) {
            String whereClause = DBThumbs.COLUMN_IDENTITY + "=?";
            String[] whereArgs = new String[]{udn};
            
            try {
                rowdeleted += this.mResolver.delete(mDlnaUri, whereClause, whereArgs);
                if(this.mSourceType != SOURCE_PHOTO && mDlnaOriginUri != null){
                	rowdeleted += this.mResolver.delete(mDlnaOriginUri, whereClause, whereArgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return rowdeleted;
    }

    /**
     * Filters by device only, so when a device has several rows, the result is the orientation of
     * whichever row the provider returns first. 0 means no row, a null URI or an error.
     */
    public int getLocalOrientation(long devId) {
        int orientation = 0;
        
        if (mLocalUri != null) {
            String whereClause = DBThumbs.COLUMN_IDENTITY_LONG + " = ?";
            String[] whereArgs = new String[]{String.valueOf(devId)};
            orientation = getOrientation(mLocalUri, whereClause, whereArgs);
        }
        
        return orientation;
    }
    
    /**
     * Reads the orientation of the first local row whose _identify equals the given string. It
     * returns 0 when nothing matches.
     */
    public int getCRSOrientation(String macAddress) {
        int orientation = 0;
        
        if (mLocalUri != null) {
            String whereClause = DBThumbs.COLUMN_IDENTITY + " = ?";
            String[] whereArgs = new String[]{macAddress};
            orientation = getOrientation(mLocalUri, whereClause, whereArgs);
        }
        
        return orientation;
    }
    
    /**
     * Reads the orientation of the first cloud row whose _identify equals the given value. Only
     * the cloud table is consulted here, not the origin table.
     */
    public int getCloudOrientation(String cloudId) {
        int orientation = 0;
        
        if (mCloudUri != null) {
            String whereClause = DBThumbs.COLUMN_IDENTITY + " = ?";
            String[] whereArgs = new String[]{cloudId};
            orientation = getOrientation(mCloudUri, whereClause, whereArgs);
        }
        
        return orientation;
    }
  
    /**
     * Reads the orientation of the first dlna row whose _identify equals itemId. It returns 0 for
     * categories without a dlna table.
     */
    public int getDlnaOrientation(String itemId) {
    	int orientation = 0;
        
        if (mDlnaUri != null) {
            String whereClause = DBThumbs.COLUMN_IDENTITY + " = ?";
            String[] whereArgs = new String[]{itemId};
            orientation = getOrientation(mDlnaUri, whereClause, whereArgs);
        }
        
        return orientation;
    }

    /**
     * Projects only the orientation column, reads the first row, and closes the cursor on every
     * path. Exceptions are printed and leave the 0 default, so callers cannot tell a stored 0 from
     * a missing row.
     */
    private int getOrientation(Uri contentUri, String whereClause, String[] whereArgs) {
        int orientation = 0;
        if (contentUri == null) {
            return orientation;
        }
        
        Cursor c = null;
        try {
            c = this.mResolver.query(contentUri, new String[]{DBThumbs.COLUMN_ORIENTATION}, whereClause, whereArgs, null);
            if (c != null && c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DBThumbs.COLUMN_ORIENTATION);
                orientation = c.getInt(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }

        return orientation;
    }
   
    /**
     * Sets the orientation on every row of the device, mirroring the device-wide filter of
     * getLocalOrientation. It returns the provider's updated-row count, or 0.
     */
    public int updateLocalOrientation(long devId, int orientation) {
        int rowsUpdated = 0;
        
        if (mLocalUri != null) {
            ContentValues values = new ContentValues();
            values.put(DBThumbs.COLUMN_ORIENTATION, orientation);
            
            String whereClause = DBThumbs.COLUMN_IDENTITY_LONG + "=?";
            String[] whereArgs = new String[]{String.valueOf(devId)};
            
            try {
                rowsUpdated = this.mResolver.update(mLocalUri, values, whereClause, whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return rowsUpdated;
    }
    
    /**
     * Updates every local row whose _identify matches. The second assignment to 0 leaves the
     * starting value unchanged.
     */
    public int updateCRSOrientation(String macAddress, int orientation) {
        int rowsUpdated = 0;
        
        if (mLocalUri != null) {
        	rowsUpdated = 0;
            
            ContentValues values = new ContentValues();
            values.put(DBThumbs.COLUMN_ORIENTATION, orientation);
            
            String whereClause = DBThumbs.COLUMN_IDENTITY + "=?";
            String[] whereArgs = new String[]{macAddress};
            
            try {
            	rowsUpdated += this.mResolver.update(mLocalUri, values, whereClause, whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return rowsUpdated;
    }
    
    /**
     * Updates the cloud table and, for non-photo categories, the origin table with the same values
     * and filter. It returns the sum of both counts, and the first count is kept if the second
     * update throws.
     */
    public int updateCloudOrientation(String cloudId, int orientation) {
        int rowsUpdated = 0;
        
        if (mCloudUri != null) {
        	rowsUpdated = 0;
        	
            ContentValues values = new ContentValues();
            values.put(DBThumbs.COLUMN_ORIENTATION, orientation);
            
            String whereClause = DBThumbs.COLUMN_IDENTITY + "=?";
            String[] whereArgs = new String[]{cloudId};
            
            try {
            	rowsUpdated += this.mResolver.update(mCloudUri, values, whereClause, whereArgs);
                if(this.mSourceType != SOURCE_PHOTO && mCloudOriginUri != null){
                	rowsUpdated += this.mResolver.update(mCloudOriginUri, values, whereClause, whereArgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return rowsUpdated;
    }
    
    /**
     * Updates the dlna table and, for video and music, the dlna origin table, and adds the counts.
     */
    public int updateDlnaOrientation(String itemId, int orientation) {
        int rowsUpdated = 0;
        
        if (mDlnaUri != null) {
        	rowsUpdated = 0;
        	
            ContentValues values = new ContentValues();
            values.put(DBThumbs.COLUMN_ORIENTATION, orientation);
            
            String whereClause = DBThumbs.COLUMN_IDENTITY + "=?";
            String[] whereArgs = new String[]{itemId};
            
            try {
            	rowsUpdated += this.mResolver.update(mDlnaUri, values, whereClause, whereArgs);
                if(this.mSourceType != SOURCE_PHOTO && mDlnaOriginUri != null){
                	rowsUpdated += this.mResolver.update(mDlnaOriginUri, values, whereClause, whereArgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return rowsUpdated;
    }

    /**
     * For size 2, this yields "((_identify = ? AND _second_identify = ?) OR (_identify = ? AND
     * _second_identify = ?) )", with two placeholders per pair. Size 0 would give just "()", but
     * the public list methods return before reaching a query with empty input.
     */
    private static String getSelectionByStringId(int size) {
    	final StringBuilder selection = new StringBuilder();
  		selection.append("(");
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				selection.append("OR ");
			}
			selection.append("(");
       		selection.append(DBThumbs.COLUMN_IDENTITY);
       		selection.append(" = ? ");
         	selection.append("AND ");
        	selection.append(DBThumbs.COLUMN_SECOND_IDENTITY);
        	selection.append(" = ?) ");
        }
   		selection.append(")");
 
   		return selection.toString();
    }

    /**
     * Interleaves the lists so that slot 2i gets devId[i] and slot 2i+1 gets mediaId[i], matching
     * the placeholder order of getSelectionByStringId. mediaId must be at least as long as devId.
     */
    private static String[] getSelectionArgsByString(ArrayList<String> devId, ArrayList<String> mediaId) {
    	int size = devId.size();
    	String[] selectionArgs = new String [size * 2];
    	// each pair fills two slots, so iterate over the pairs only
    	for (int i = 0; i < size; i++) {
    		selectionArgs[i * 2] 		= devId.get(i);
    		selectionArgs[i * 2 + 1] 	= mediaId.get(i);
    	}

    	return selectionArgs;
    }

    /**
     * Numeric twin of getSelectionByStringId. For size 2, it yields "((_long_id = ? AND
     * _second_long_id = ?) OR (_long_id = ? AND _second_long_id = ?) )".
     */
    private static String getSelectionByLong(int size) {
    	final StringBuilder selection = new StringBuilder();
  		selection.append("(");
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				selection.append("OR ");
			}
			selection.append("(");
       		selection.append(DBThumbs.COLUMN_IDENTITY_LONG);
       		selection.append(" = ? ");
         	selection.append("AND ");
        	selection.append(DBThumbs.COLUMN_SECOND_IDENTITY_LONG);
        	selection.append(" = ?) ");
        }
   		selection.append(")");
 
   		return selection.toString();
    }


    /**
     * String.valueOf turns each Long into decimal text, for example 12L into "12", and a null
     * element into "null". Slots follow the same even/odd order as the string version.
     */
    private static String[] getSelectionArgsByLong(ArrayList<Long> devId, ArrayList<Long> mediaId) {
    	int size = devId.size();
    	String[] selectionArgs = new String [size * 2];
    	for (int i = 0; i < size; i++) {
    		selectionArgs[i * 2] 		= String.valueOf(devId.get(i));
    		selectionArgs[i * 2 + 1] 	= String.valueOf(mediaId.get(i));
    	}

    	return selectionArgs;
    }

    /**
     * Each value is wrapped in single quotes with any inner quote doubled, so ["ab", "o'k"]
     * becomes "_identify in ('ab', 'o''k')". A null element throws NullPointerException at
     * replace. The comma is left off after the last value.
     */
    private static String genWhereInString(String columnName, ArrayList<String> modelArray) {
        final StringBuilder whereIds = new StringBuilder();
		whereIds.append(columnName);
		whereIds.append(" in (");
        
		int lastIndex = modelArray.size();
        for (int i = 0; i < lastIndex; i++) {
        	whereIds.append("'");
        	whereIds.append(modelArray.get(i).replace("'", "''"));
        	whereIds.append("'");
        	if(i != (lastIndex - 1)) {
        		whereIds.append(", ");
        	}
        }
        whereIds.append(")");
        return whereIds.toString();
	}

	/**
	 * Holds one row. Fields keep their defaults (-1 ids, null identity and data, 0 orientation and
	 * timestamp) until parseFromCursor or a setter fills them.
	 */
	public static class ThumbItem {
        private long mId = -1;
        private String mIdentity = null;
        private long mSecondIdentity = -1;
        private long mIdentityLong	 = -1;
        private byte[] mData = null;
        /**
         * mGroup receives _second_identify, and mSecondIdentity above receives _second_long_id.
         * The two second keys therefore land in fields with different names.
         */
        private String mGroup = null;
        private int mOrientation = 0;
        private long mTimestamp = 0;
        
        public long getId() {
            return mId;
        }
        
        public void setId(long id) {
            this.mId = id;
        }
        
        public String getIdentity() {
            return mIdentity;
        }
        
        public void setIdentity(String identity) {
            this.mIdentity = identity;
        }
        
        public long getIdentityLong() {
			return mIdentityLong;
		}

		public void setIdentityLong(long identityLong) {
			this.mIdentityLong = identityLong;
		}

		public long getSecondIdentity() {
            return mSecondIdentity;
        }

        public void setSecondIdentity(long secondIdentity) {
            this.mSecondIdentity = secondIdentity;
        }
        
        public byte[] getData() {
            return mData;
        }
        
        public void setData(byte[] data) {
            this.mData = data;
        }
        
        /**
         * Returns the byte length of the thumbnail, or 0 when no data is held, so callers need no
         * null check.
         */
        public long getDataSize() {
        	long dataSize = 0;
        	
        	if (this.mData != null) {
        		dataSize = this.mData.length;
        	}
        	
        	return dataSize;
        }
        
        public String getGroup() {
            return mGroup;
        }
        
        public void setGroup(String group) {
            this.mGroup = group;
        }
        
        public int getOrientation() {
            return mOrientation;
        }
        
        public void setOrientation(int orientation) {
            this.mOrientation = orientation;
        }
        
        public long getTimestamp() {
            return mTimestamp;
        }
        
        public void setTimestamp(long timestamp) {
            this.mTimestamp = timestamp;
        }
        
        /**
         * Reads the current row only and does not move the cursor, which lets getThumbItems step
         * through rows. Each column is found by name, and a column missing from the projection
         * throws IllegalArgumentException instead of returning false. _timestamp is not read, so
         * getTimestamp stays 0 on parsed items.
         */
        public boolean parseFromCursor(Cursor c) {
            int index = c.getColumnIndexOrThrow(DBThumbs.COLUMN_ID);
            this.mId = c.getLong(index);
            index = c.getColumnIndexOrThrow(DBThumbs.COLUMN_IDENTITY_LONG);
            this.mIdentityLong = c.getLong(index);
            index = c.getColumnIndexOrThrow(DBThumbs.COLUMN_SECOND_IDENTITY_LONG);
            this.mSecondIdentity = c.getLong(index);
            index = c.getColumnIndexOrThrow(DBThumbs.COLUMN_IDENTITY);
            this.mIdentity = c.getString(index);            
            index = c.getColumnIndexOrThrow(DBThumbs.COLUMN_THUMB_DATA);
            // getBlob gives null when no thumbnail bytes were stored, and getDataSize then reports
            // 0.
            this.mData = c.getBlob(index);
            index = c.getColumnIndexOrThrow(DBThumbs.COLUMN_SECOND_IDENTITY);
            this.mGroup = c.getString(index);
            index = c.getColumnIndexOrThrow(DBThumbs.COLUMN_ORIENTATION);
            this.mOrientation = c.getInt(index);
            // Returns true whenever execution reaches this point. Failures surface only as
            // exceptions from the lookups above.
            return true;
        }
    }
    
    /**
     * Empties each table this instance has a URI for, with no filter. One try covers all six
     * deletes, so an exception from one skips the later ones.
     */
    public void deleteAllThumbs() {
        try {
	        if(this.mLocalUri != null){
	            this.mResolver.delete(this.mLocalUri, null, null);
	        }
	        if(this.mCloudUri != null){
	            this.mResolver.delete(this.mCloudUri, null, null);
	        }
	        if(this.mDlnaUri != null){
	            this.mResolver.delete(this.mDlnaUri, null, null);
	        }
	        if(this.mShareUri != null){
	            this.mResolver.delete(this.mShareUri, null, null);
	        }
	    
	        if(this.mCloudOriginUri != null){
	            this.mResolver.delete(this.mCloudOriginUri, null, null);
	        }
	        
	        if(this.mDlnaOriginUri != null){
	            this.mResolver.delete(this.mDlnaOriginUri, null, null);
	        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs the local clearing and then the cloud clearing. Each helper has its own try, so a
     * failure while clearing local tables still lets the cloud tables be cleared.
     */
    public static final void deleteAllThumbs(ContentResolver resolver, int categoryType){
    	deleteAllLocalThumbs(resolver, categoryType);
    	deleteAllCloudThumbs(resolver, categoryType);
    }
    
    /**
     * Photo clears its local and dlna tables, while video and music also clear their dlna origin
     * tables. Docs clears its local table, which setProviderUri never assigns to an instance. An
     * unmatched category deletes nothing. One try covers the whole switch, so a failed delete
     * skips the rest of that case.
     */
    public static final void deleteAllLocalThumbs(ContentResolver resolver, int categoryType) {
        try {
            switch(categoryType){
            case ThumbsDBManager.SOURCE_PHOTO:
            	resolver.delete(ThumbsDBManager.DBThumbs.PHOTO_URI, null, null);
            	resolver.delete(ThumbsDBManager.DBThumbs.PHOTO_DLNA_URI, null, null);
            	break;
            case ThumbsDBManager.SOURCE_VIDEO:
            	resolver.delete(ThumbsDBManager.DBThumbs.VIDEO_URI, null, null);
            	resolver.delete(ThumbsDBManager.DBThumbs.VIDEO_DLNA_URI, null, null);
            	resolver.delete(ThumbsDBManager.DBThumbs.VIDEO_DLNA_ORIGIN_URI, null, null);
            	break;
            case ThumbsDBManager.SOURCE_MUSIC:
            	resolver.delete(ThumbsDBManager.DBThumbs.MUSIC_URI, null, null);
            	resolver.delete(ThumbsDBManager.DBThumbs.MUSIC_DLNA_URI, null, null);
            	resolver.delete(ThumbsDBManager.DBThumbs.MUSIC_DLNA_ORIGIN_URI, null, null);
            	break;
            case ThumbsDBManager.SOURCE_DOCS:
            	resolver.delete(ThumbsDBManager.DBThumbs.DOCS_URI, null, null);
            	break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Share rows count as cloud data here, so photo clears its cloud and share tables. Video,
     * music and docs clear their cloud and cloud origin tables, and an unmatched category deletes
     * nothing.
     */
    public static final void deleteAllCloudThumbs(ContentResolver resolver, int categoryType) {
        try {
        	switch(categoryType){
            case ThumbsDBManager.SOURCE_PHOTO:
            	resolver.delete(ThumbsDBManager.DBThumbs.PHOTO_CLOUD_URI, null, null);
            	resolver.delete(ThumbsDBManager.DBThumbs.PHOTO_SHARE_URI, null, null);
            	break;
            case ThumbsDBManager.SOURCE_VIDEO:
            	resolver.delete(ThumbsDBManager.DBThumbs.VIDEO_CLOUD_URI, null, null);
            	resolver.delete(ThumbsDBManager.DBThumbs.VIDEO_CLOUD_ORIGIN_URI, null, null);
            	break;
            case ThumbsDBManager.SOURCE_MUSIC:
            	resolver.delete(ThumbsDBManager.DBThumbs.MUSIC_CLOUD_URI, null, null);
            	resolver.delete(ThumbsDBManager.DBThumbs.MUSIC_CLOUD_ORIGIN_URI, null, null);
            	break;
            case ThumbsDBManager.SOURCE_DOCS:
            	resolver.delete(ThumbsDBManager.DBThumbs.DOCS_CLOUD_URI, null, null);
            	resolver.delete(ThumbsDBManager.DBThumbs.DOCS_CLOUD_ORIGIN_URI, null, null);
            	break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

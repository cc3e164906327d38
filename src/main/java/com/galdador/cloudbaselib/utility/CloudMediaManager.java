/*
 * Defines the SQLite schemas, row models and content-provider helpers for per-account cloud media
 * tables of the music, video and photo apps, plus a remote files upload queue. The app type from
 * Sys picks a provider authority. That provider's psn_media_table maps a cloud PC id and a
 * category to a table name, which getMediaTableUri turns into a table URI. Item models convert
 * cloud metadata messages into ContentValues and read rows back from cursors, and deletion only
 * sets is_deleted. syncCollectionTable aggregates photo items per collection, compares the result
 * with the stored collection table, then updates, deletes and inserts rows to match.
 */
package com.galdador.cloudbaselib.utility;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.galdador.ccd.debug.L;
import com.galdador.cloudbaselib.utility.CloudMediaManager.MusicCloudMediaTable.MusicCloudMediaColumns;
import com.galdador.cloudbaselib.utility.CloudMediaManager.PhotoCloudMediaTable.PhotoCloudMediaColumns;
import com.galdador.cloudbaselib.utility.CloudMediaManager.PhotoCollectionTable.PhotoCollectionColumns;
import com.galdador.cloudbaselib.utility.CloudMediaManager.PsnMediaTable.PsnMediaTableColumns;
import com.galdador.cloudbaselib.utility.CloudMediaManager.VideoCloudMediaTable.VideoCloudMediaColumns;

import belvolia.cloud.media_metadata.pb.MediaMetadata.ImageItemFields;
import belvolia.cloud.media_metadata.pb.MediaMetadata.MCAMetadataQueryObject;
import belvolia.cloud.media_metadata.pb.MediaMetadata.MusicTrackFields;
import belvolia.cloud.media_metadata.pb.MediaMetadata.VideoItemFields;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * All members are static. Nested classes hold table schemas and row models, and the outer static
 * methods take a Context or ContentResolver on each call, so no state is kept between calls.
 */
public class CloudMediaManager
{
	private static final String TAG = "CloudMediaManager";

	/**
	 * Formatted with a table name read from psn_media_table in cleanUpCloudMediaDB; the name is
	 * inserted unquoted, so it has to be a plain identifier.
	 */
	public static final String DROP_MEDIA_TABLE = "DROP TABLE IF EXISTS %s";

	/**
	 * Each app type reaches its own provider, as the switches below map them: type 0 music, 1
	 * video, 2 photo. The remote files authority is reached only through app type 3 in
	 * getMediaTableUri.
	 */
	public static final String MUSIC_CLOUD_MEDIA_AUTHORITY = "com.galdador.c5music.provider.CloudMediaProvider";
	public static final String VIDEO_CLOUD_MEDIA_AUTHORITY = "com.galdador.c5video.provider.CloudMediaProvider";
	public static final String PHOTO_CLOUD_MEDIA_AUTHORITY = "com.galdador.c5photo.provider.CloudMediaProvider";
	public static final String REMOTEFILES_CLOUD_MEDIA_AUTHORITY = "com.galdador.remotefiles.provider.CacheProvider";
	/**
	 * These point at the psn_media_table mapping table of each provider, not at a media table;
	 * media table URIs are derived by getTableUri from the rows found here.
	 */
	public static final Uri MUSIC_CLOUD_MEDIA_CONTENT_URI = Uri.parse("content://" + MUSIC_CLOUD_MEDIA_AUTHORITY + "/psn_media_table");
	public static final Uri VIDEO_CLOUD_MEDIA_CONTENT_URI = Uri.parse("content://" + VIDEO_CLOUD_MEDIA_AUTHORITY + "/psn_media_table");
	public static final Uri PHOTO_CLOUD_MEDIA_CONTENT_URI = Uri.parse("content://" + PHOTO_CLOUD_MEDIA_AUTHORITY + "/psn_media_table");
	/**
	 * Built once at class load from RemoteFilesCloudMediaTable.TABLE_NAME_UPLOAD_QUEUE, which is a
	 * non-final static; reassigning that field later leaves this URI unchanged.
	 */
	public static final Uri REMOTEFILES_CLOUD_MEDIA_CONTENT_URI = Uri.parse("content://" + REMOTEFILES_CLOUD_MEDIA_AUTHORITY +"/"+ RemoteFilesCloudMediaTable.TABLE_NAME_UPLOAD_QUEUE);

	public static final String ALBUM_ART_EXTENSION = "jpg";
	private static final String DEFAULT_COLLECTION_NAME = "Others";
	/**
	 * Stored in the direction column. The schema default and the BaseCloudMediaItem constructor
	 * both use DIRECTION_NONE, and appendPinInfo switches an item to DIRECTION_DOWNLOAD.
	 */
	public static final int DIRECTION_NONE = 0;
	public static final int DIRECTION_DOWNLOAD = 1;
	public static final int DIRECTION_UPLOAD = 2;

	// collection table
	public static final String[] PROJECTION_PHOTO_COLLECTION_FROM_ITEM = new String[] {
			PhotoCloudMediaTable.PhotoCloudMediaColumns.COLLECTION_ID,
			PhotoCloudMediaTable.PhotoCloudMediaColumns.ALBUM_NAME,
			PhotoCloudMediaTable.PhotoCloudMediaColumns.MEDIA_SOURCE,
			PhotoCloudMediaTable.PhotoCloudMediaColumns.OBJECT_ID,
			PhotoCloudMediaTable.PhotoCloudMediaColumns.ORIENTATION,
			PhotoCloudMediaTable.PhotoCloudMediaColumns.DATE_TIME,
			"COUNT(" + PhotoCloudMediaTable.PhotoCloudMediaColumns.ID + ")" + " as 'count'",
			"SUM(CASE WHEN " + PhotoCloudMediaTable.PhotoCloudMediaColumns.MEDIA_TYPE + " = "
					+ PhotoCloudMediaTable.MEDIA_TYPE_VIDEO + " THEN 1 ELSE 0 END)"
					+ " as 'video_count'",
			"SUM(" + PhotoCloudMediaTable.PhotoCloudMediaColumns.FILE_SIZE + ") as 'total_size'" };
	/**
	 * parseFromColTable and PhotoColItem.parseFromColTable read these columns by name. If one is
	 * removed, getColumnIndexOrThrow throws, getPhotoColListFromColTable turns that into a null
	 * list, and syncCollectionTable then returns 4.
	 */
	public static final String[] PROJECTION_PHOTO_COLLECTION_FROM_COL = new String[] {
			PhotoCollectionTable.PhotoCollectionColumns.CLOUD_PC_ID,
			PhotoCollectionTable.PhotoCollectionColumns.COLLECTION_ID,
			PhotoCollectionTable.PhotoCollectionColumns.TITLE,
			PhotoCollectionTable.PhotoCollectionColumns.THUMB_REF,
			PhotoCollectionTable.PhotoCollectionColumns.PIN_THUMB_REF,
			PhotoCollectionTable.PhotoCollectionColumns.TOTAL_SIZE,
			PhotoCollectionTable.PhotoCollectionColumns.PIN_SIZE,
			PhotoCollectionTable.PhotoCollectionColumns.COUNT,
			PhotoCollectionTable.PhotoCollectionColumns.PIN_COUNT,
			PhotoCollectionTable.PhotoCollectionColumns.DATE_TIME,
			PhotoCollectionTable.PhotoCollectionColumns.PIN_DATE_TIME,
			PhotoCollectionTable.PhotoCollectionColumns.ORIENTATION,
			PhotoCollectionTable.PhotoCollectionColumns.PIN_ORIENTATION,
			PhotoCollectionTable.PhotoCollectionColumns.VIDEO_COUNT,
			PhotoCollectionTable.PhotoCollectionColumns.PIN_VIDEO_COUNT };
	/**
	 * A complete SQL statement, handed over as the selection argument of a provider query. The
	 * first %s becomes the cloud PC id, so the item table must be named photo_<id>. The second %s
	 * is either empty or a "collection_id_ref in (...) AND " prefix. For id 42 and no filter the
	 * inner query reads "from photo_42 where is_deleted = 0". The aliases count, video_count and
	 * total_size equal the collection column names, which lets pareFromItemTable read them with
	 * PhotoCollectionColumns constants.
	 */
	private static final String SELECTION_PHOTO_COLLECTION_FROM_ITEM =
			"select " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.COLLECTION_ID + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.ALBUM_NAME + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.MEDIA_SOURCE + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.OBJECT_ID + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.ORIENTATION + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.DATE_TIME + ", " +
					"count(" + PhotoCloudMediaTable.PhotoCloudMediaColumns.ID + ") as count, " +
					"sum(case when " + PhotoCloudMediaTable.PhotoCloudMediaColumns.MEDIA_TYPE + " = " +
					PhotoCloudMediaTable.MEDIA_TYPE_VIDEO + " then 1 else 0 end)" + " as video_count, " +
					"sum(" + PhotoCloudMediaTable.PhotoCloudMediaColumns.FILE_SIZE + ")" + " as total_size" + " " +
					"from (" +
					"select " + PhotoCloudMediaTable.PhotoCloudMediaColumns.ID + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.COLLECTION_ID + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.ALBUM_NAME + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.MEDIA_SOURCE + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.FILE_SIZE + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.OBJECT_ID + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.ORIENTATION + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.DATE_TIME + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.STATUS + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.MEDIA_TYPE + " " + "from photo_%s " + "where " +
					"%s" + PhotoCloudMediaTable.PhotoCloudMediaColumns.IS_DELETED + " = 0 " +
					"order by " + PhotoCloudMediaTable.PhotoCloudMediaColumns.DATE_TIME + " desc, " +
					"lower(" + PhotoCloudMediaTable.PhotoCloudMediaColumns.TITLE + ") desc, " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.OBJECT_ID + " desc" + ") " +
					"group by " + PhotoCloudMediaTable.PhotoCloudMediaColumns.COLLECTION_ID;
	/**
	 * Same prefix as the statement above, stopped before the order-by so extra conditions can be
	 * appended. The inner query orders rows newest first: date_time, then lowercase title, then
	 * object_id, all descending. It then groups by collection, and the grouped object_id,
	 * orientation and date_time become a collection's thumbnail reference, orientation and date in
	 * pareFromItemTable.
	 */
	private static final String SELECTION_PHOTO_COLLECTION_FROM_ITEM_BASE =
			"select " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.COLLECTION_ID + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.ALBUM_NAME + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.MEDIA_SOURCE + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.OBJECT_ID + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.ORIENTATION + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.DATE_TIME + ", " +
					"count(" + PhotoCloudMediaTable.PhotoCloudMediaColumns.ID + ") as count, " +
					"sum(case when " + PhotoCloudMediaTable.PhotoCloudMediaColumns.MEDIA_TYPE + " = " +
					PhotoCloudMediaTable.MEDIA_TYPE_VIDEO + " then 1 else 0 end)" + " as video_count, " +
					"sum(" + PhotoCloudMediaTable.PhotoCloudMediaColumns.FILE_SIZE + ")" + " as total_size" + " " +
					"from (" +
					"select " + PhotoCloudMediaTable.PhotoCloudMediaColumns.ID + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.COLLECTION_ID + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.ALBUM_NAME + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.MEDIA_SOURCE + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.FILE_SIZE + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.OBJECT_ID + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.ORIENTATION + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.DATE_TIME + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.STATUS + ", " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.MEDIA_TYPE + " " + "from photo_%s " + "where " +
					"%s" + PhotoCloudMediaTable.PhotoCloudMediaColumns.IS_DELETED + " = 0 ";
	/**
	 * Restricts the inner rows to status 8 before grouping. getPhotoColListFromItemTable runs it
	 * second and stores its results in the pin_* fields, so a collection with no status-8 items
	 * keeps zero pin counts and an empty pin thumbnail.
	 */
	private static final String SELECTION_PHOTO_COLLECTION_FROM_ITEM_HIDE_ONLINE =
			SELECTION_PHOTO_COLLECTION_FROM_ITEM_BASE
					+ "AND " + PhotoCloudMediaTable.PhotoCloudMediaColumns.STATUS + " = " + 8 + " "
					+ "order by " + PhotoCloudMediaTable.PhotoCloudMediaColumns.DATE_TIME + " desc, " +
					"lower(" + PhotoCloudMediaTable.PhotoCloudMediaColumns.TITLE + ") desc, " +
					PhotoCloudMediaTable.PhotoCloudMediaColumns.OBJECT_ID + " desc" + ") " +
					"group by " + PhotoCloudMediaTable.PhotoCloudMediaColumns.COLLECTION_ID;

	private static final String URL_PREFIX = "http://127.0.0.1:";
	private static final String URL_INFIX = "/mm/";
	/**
	 * getUrl writes "c" for URLFLAG_CONTENT and "t" for any other flag, including
	 * URLFLAG_THUMBNAIL.
	 */
	private static final int URLFLAG_CONTENT = 1;
	private static final int URLFLAG_THUMBNAIL = 2;

	// remove pinned item data when the pinned time more than 24 hours
	private static final long PIN_DATA_DIRTY_TIME = 24 * 60 * 60 * 1000;

	/**
	 * %1$s is used twice, once in the index name and once for the target table. For table photo_42
	 * the first template becomes "CREATE INDEX IF NOT EXISTS ids_id_photo_42 ON photo_42(_id)".
	 * The IF NOT EXISTS and IF EXISTS forms let these statements run repeatedly.
	 */
	private static final String CREATE_INDEX_ID_SQL = "CREATE INDEX IF NOT EXISTS ids_id_%1$s ON %1$s(_id)";
	private static final String CREATE_INDEX_OBJECTID_SQL = "CREATE INDEX IF NOT EXISTS ids_obj_%1$s ON %1$s(object_id)";
	private static final String CREATE_INDEX_COLLECTIONID_SQL = "CREATE INDEX IF NOT EXISTS ids_coll_%1$s ON %1$s(collection_id_ref)";
	private static final String CREATE_INDEX_STATUS_SQL = "CREATE INDEX IF NOT EXISTS ids_status_%1$s ON %1$s(status)";
	private static final String CREATE_INDEX_COLLECTIONID_STATUS_SQL = "CREATE INDEX IF NOT EXISTS ids_coll_status_%1$s ON %1$s(collection_id_ref, status)";
	private static final String CREATE_INDEX_COLLECTIONID_PINCOUNT_SQL = "CREATE INDEX IF NOT EXISTS ids_coll_pincount_%1$s ON %1$s(collection_id_ref, pin_count)";
	private static final String DELETE_INDEX_ID_SQL = "DROP INDEX IF EXISTS ids_id_%1$s";
	private static final String DELETE_INDEX_OBJECTID_SQL = "DROP INDEX IF EXISTS ids_obj_%1$s";
	private static final String DELETE_INDEX_COLLECTIONID_SQL = "DROP INDEX IF EXISTS ids_coll_%1$s";
	private static final String DELETE_INDEX_STATUS_SQL = "DROP INDEX IF EXISTS ids_status_%1$s";
	private static final String DELETE_INDEX_COLLECTIONID_STATUS_SQL = "DROP INDEX IF EXISTS ids_coll_status_%1$s";
	private static final String DELETE_INDEX_COLLECTIONID_PINCOUNT_SQL = "DROP INDEX IF EXISTS ids_coll_pincount_%1$s";
	/**
	 * Unlike the statements above, these lack IF NOT EXISTS. MusicCloudMediaTable.createIndexSql
	 * therefore has to run only once per table; a second run makes execSQL throw because the index
	 * name already exists.
	 */
	private static final String CREATE_INDEX_ARTIST_SQL = "CREATE INDEX ids_artist_%1$s ON %1$s(artist)";
	private static final String CREATE_INDEX_GENRE_SQL = "CREATE INDEX ids_genre_%1$s ON %1$s(genre)";
	private static final String CREATE_INDEX_ARTIST_STATUS_SQL = "CREATE INDEX ids_artist_status_%1$s ON %1$s(artist, status)";
	private static final String CREATE_INDEX_GENRE_STATUS_SQL = "CREATE INDEX ids_genre_status_%1$s ON %1$s(genre, status)";

	/**
	 * Schema for per-account photo item tables: the shared base columns plus thumbnail,
	 * dimensions, orientation and media type.
	 */
	public static class PhotoCloudMediaTable
	{
		/**
		 * Stored in media_type. PhotoCloudMediaItem.cloneFromMetadata sets MEDIA_TYPE_VIDEO, and
		 * the collection statements count the rows equal to MEDIA_TYPE_VIDEO into video_count.
		 */
		public static final int MEDIA_TYPE_PHOTO = 0;
		public static final int MEDIA_TYPE_VIDEO = 1;

		/**
		 * getPhotoOrientation reads this single column by position 0.
		 */
		public static final String[] PROJECTION_ORIENTATION = new String[] { PhotoCloudMediaColumns.ORIENTATION };

		/**
		 * Returns an empty string instead of a statement when the name is null or empty; otherwise
		 * the name is concatenated unquoted.
		 */
		public static String createTableSql(String tableName)
		{
			if (tableName == null || tableName.length() == 0)
			{
				return "";
			}

			// For "photo_42" this yields CREATE TABLE IF NOT EXISTS photo_42 (<base columns>,
			// thumbnail TEXT, dimensions TEXT, orientation INTEGER DEFAULT 0, media_type INTEGER
			// DEFAULT 0).
			String createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
					PhotoCloudMediaColumns.CREATE_BASE_COLUMN + ", " +
					PhotoCloudMediaColumns.THUMBNAIL + " TEXT, " +
					PhotoCloudMediaColumns.DIMENSIONS + " TEXT, " +
					PhotoCloudMediaColumns.ORIENTATION + " INTEGER DEFAULT " + 0 + ", " +
					PhotoCloudMediaColumns.MEDIA_TYPE + " INTEGER DEFAULT " + MEDIA_TYPE_PHOTO +
					")";

			return createTableSql;
		}

		public static class PhotoCloudMediaColumns extends CloudMediaColumnsBase
		{
			public static final String THUMBNAIL = "thumbnail";
			public static final String DIMENSIONS = "dimensions";
			public static final String ORIENTATION = "orientation";
			public static final String MEDIA_TYPE = "media_type";
		}
	}

	/**
	 * Schema for music item tables: the base columns plus tag fields, checksum, length and
	 * playback columns. MusicCloudMediaItem neither reads nor writes play_order, which starts at
	 * its schema default of 0.
	 */
	public static class MusicCloudMediaTable
	{
		public static String createTableSql(String tableName)
		{
			if (tableName == null || tableName.length() == 0)
			{
				return "";
			}

			String createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
					MusicCloudMediaColumns.CREATE_BASE_COLUMN + ", " +
					MusicCloudMediaColumns.ARTIST + " TEXT, " +
					MusicCloudMediaColumns.ALBUM_ID + " TEXT, " +
					MusicCloudMediaColumns.ALBUM_ARTIST + " TEXT, " +
					MusicCloudMediaColumns.TRACK_NUMBER + " INTEGER, " +
					MusicCloudMediaColumns.GENRE + " TEXT, " +
					MusicCloudMediaColumns.DURATION_SEC + " INTEGER, " +
					MusicCloudMediaColumns.CHECKSUM + " TEXT, " +
					MusicCloudMediaColumns.LENGTH + " INTEGER, " +
					MusicCloudMediaColumns.LAST_PLAY_TIME + " INTEGER, " +
					MusicCloudMediaColumns.PLAY_COUNT + " INTEGER, " +
					MusicCloudMediaColumns.PLAY_ORDER + " INTEGER DEFAULT 0, " +
					MusicCloudMediaColumns.COMPOSER + " TEXT, " +
					MusicCloudMediaColumns.DISC_NUMBER + " TEXT, " +
					MusicCloudMediaColumns.YEAR + " TEXT" +
					")";

			return createTableSql;
		}

		/**
		 * Adds the artist and genre indexes only; the base _id, object_id, collection and status
		 * indexes come from CloudMediaColumnsBase.createIndexSql as a separate call. A null
		 * database or an empty name makes it do nothing.
		 */
		public static void createIndexSql(SQLiteDatabase sqlDb, String tableName)
		{
			if (sqlDb == null || tableName == null || tableName.length() <= 0)
				return;
			else
			{
				sqlDb.execSQL(String.format(CREATE_INDEX_ARTIST_SQL, tableName));
				sqlDb.execSQL(String.format(CREATE_INDEX_GENRE_SQL, tableName));
				sqlDb.execSQL(String.format(CREATE_INDEX_ARTIST_STATUS_SQL, tableName));
				sqlDb.execSQL(String.format(CREATE_INDEX_GENRE_STATUS_SQL, tableName));
			}
		}

		/**
		 * ALBUM_ID maps to the column album_id_ref, filled from the track's album reference or by
		 * appendAlbumId.
		 */
		public static class MusicCloudMediaColumns extends CloudMediaColumnsBase
		{
			public static final String ARTIST = "artist";
			public static final String ALBUM_ID = "album_id_ref";
			public static final String ALBUM_ARTIST = "album_artist";
			public static final String TRACK_NUMBER = "track_number";
			public static final String GENRE = "genre";
			public static final String DURATION_SEC = "duration_sec";
			public static final String CHECKSUM = "checksum";
			public static final String LENGTH = "length";
			public static final String LAST_PLAY_TIME = "last_play_time";
			public static final String PLAY_COUNT = "play_count";
			public static final String PLAY_ORDER = "play_order";
			public static final String COMPOSER = "composer";
			public static final String DISC_NUMBER = "disc_number";
			public static final String YEAR = "year";
		}
	}

	/**
	 * Video rows add only duration_sec to the base columns.
	 */
	public static class VideoCloudMediaTable
	{
		public static String createTableSql(String tableName)
		{
			if (tableName == null || tableName.length() == 0)
			{
				return "";
			}

			String createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
					VideoCloudMediaColumns.CREATE_BASE_COLUMN + ", " +
					VideoCloudMediaColumns.DURATION_SEC + " INTEGER"
					+ ")";

			return createTableSql;
		}

		public static class VideoCloudMediaColumns extends CloudMediaColumnsBase
		{
			public static final String DURATION_SEC = "duration_sec";
		}
	}

	/**
	 * Only column names and ordinal positions for the remote files upload queue are defined here;
	 * no create statement is given for it.
	 */
	public static class RemoteFilesCloudMediaTable
	{
		public static String TABLE_NAME_UPLOAD_QUEUE ="upload_queue";
		/**
		 * Ordinals follow the order of the names in RemoteFilesCloudMediaColumns, ID_IDX = 0
		 * through DEVICE_NAME_IDX = 11. They match cursor column positions only when a query
		 * returns the columns in that same order.
		 */
		public static enum RemoteFilesCloudMediaColumnsIdx{
			ID_IDX,OBJECT_ID_IDX,FILE_NAME_IDX,CUR_DIR_IDX,DATE_LOCAL_IDX,SIZE_IDX,DEVICE_ID_IDX,STATUS_IDX,OPER_PATH_IDX,REQUEST_ID_IDX, DATA_SOURCE_IDX, DEVICE_NAME_IDX
		}
		public static class RemoteFilesCloudMediaColumns
		{
			public static final String ID = "_id";
			public static final String OBJECT_ID = "object_id";
			public static final String FILE_NAME = "file_name";
			public static final String CUR_DIR = "cur_directory";
			public static final String DATE_LOCAL = "date_local";
			public static final String SIZE = "size";
			public static final String DEVICE_ID = "device_id";
			public static final String STATUS  ="status";
			public static final String OPER_PATH = "path";
			public static final String REQUEST_ID  ="request_id";
			public static final String DATA_SOURCE = "data_source";
			public static final String DEVICE_NAME = "device_name";
		}
	}

	/**
	 * Column names shared by the music, video and photo item tables. BaseCloudMediaItem.parse
	 * reads all of them except download_order, is_deleted and request_id, so every item table must
	 * contain at least those it reads.
	 */
	public static class CloudMediaColumnsBase
	{
		public static final String ID = "_id";
		public static final String OBJECT_ID = "object_id";
		public static final String CLOUD_PC_ID = "cloud_pc_id_ref";
		public static final String COLLECTION_ID = "collection_id_ref";
		public static final String MEDIA_SOURCE = "media_source";
		public static final String ABSOLUTE_PATH = "absolute_path";
		public static final String TITLE = "title";
		public static final String ALBUM_NAME = "album_name";
		public static final String FILE_SIZE = "file_size";
		public static final String DATE_TIME = "date_time";
		public static final String FILE_FORMAT = "file_format";
		public static final String DATE_TIME_UPDATED = "date_time_updated";
		public static final String TOTAL_SIZE = "total_size";
		public static final String LOCAL_COPY_PATH = "local_copy_path";
		public static final String DIRECTION = "direction";
		public static final String STATUS = "status";
		public static final String LOCAL_ORIGINAL_PATH = "local_original_path";
		public static final String HASH_CODE = "hash_code";
		public static final String DOWNLOAD_ORDER = "download_order";
		public static final String IS_DELETED = "is_deleted";
		public static final String REQUEST_ID = "request_id";
		/**
		 * Column definitions spliced into each item table's CREATE statement. object_id is UNIQUE,
		 * so inserting a second row with the same object id fails. status defaults to 33, matching
		 * BaseCloudMediaItem's constructor, and is_deleted defaults to 0, so fresh rows are seen
		 * by the collection statements.
		 */
		public static final String CREATE_BASE_COLUMN =
				ID + " INTEGER PRIMARY KEY, " +
						OBJECT_ID + " TEXT UNIQUE, " +
						CLOUD_PC_ID + " INTEGER, " +
						COLLECTION_ID + " TEXT, " +
						MEDIA_SOURCE + " INTEGER, " +
						ABSOLUTE_PATH + " TEXT, " +
						TITLE + " TEXT, " +
						ALBUM_NAME + " TEXT, " +
						FILE_SIZE + " INTEGER, " +
						DATE_TIME + " INTEGER, " +
						FILE_FORMAT + " TEXT, " +
						DATE_TIME_UPDATED + " INTEGER, " +
						TOTAL_SIZE + " INTEGER, " +
						LOCAL_COPY_PATH + " TEXT, " +
						DIRECTION + " INTEGER DEFAULT " + DIRECTION_NONE + ", " +
						STATUS + " INTEGER DEFAULT " + 33 + ", " +
						LOCAL_ORIGINAL_PATH + " TEXT, " +
						HASH_CODE + " TEXT, " +
						DOWNLOAD_ORDER + " INTEGER DEFAULT 0, " +
						IS_DELETED + " INTEGER DEFAULT 0, " +
						REQUEST_ID + " TEXT";

		/**
		 * Creates five indexes, including a composite (collection_id_ref, status) index that
		 * matches the filters used by the collection statements. A null database or an empty name
		 * is ignored.
		 */
		public static void createIndexSql(SQLiteDatabase sqlDb, String tableName)
		{
			if (sqlDb == null || tableName == null || tableName.length() <= 0)
				return;
			else
			{
				sqlDb.execSQL(String.format(CREATE_INDEX_ID_SQL, tableName));
				sqlDb.execSQL(String.format(CREATE_INDEX_OBJECTID_SQL, tableName));
				sqlDb.execSQL(String.format(CREATE_INDEX_COLLECTIONID_SQL, tableName));
				sqlDb.execSQL(String.format(CREATE_INDEX_STATUS_SQL, tableName));
				sqlDb.execSQL(String.format(CREATE_INDEX_COLLECTIONID_STATUS_SQL, tableName));
			}
		}

		/**
		 * Drops the same five indexes by name; IF EXISTS keeps this harmless on tables where they
		 * were never created.
		 */
		public static void deleteIndexSql(SQLiteDatabase sqlDb, String tableName)
		{
			if (sqlDb == null || tableName == null || tableName.length() <= 0)
				return;
			else
			{
				sqlDb.execSQL(String.format(DELETE_INDEX_ID_SQL, tableName));
				sqlDb.execSQL(String.format(DELETE_INDEX_OBJECTID_SQL, tableName));
				sqlDb.execSQL(String.format(DELETE_INDEX_COLLECTIONID_SQL, tableName));
				sqlDb.execSQL(String.format(DELETE_INDEX_STATUS_SQL, tableName));
				sqlDb.execSQL(String.format(DELETE_INDEX_COLLECTIONID_STATUS_SQL, tableName));
			}
		}
	}

	/**
	 * Mapping table inside each provider. One row links a cloud PC id and a category to the name
	 * of the table holding that account's items (category 0) or photo collections (category 1).
	 */
	public static class PsnMediaTable
	{
		public static final String TABLE_NAME = "psn_media_table";
		public static final int CATEGORY_ITEM = 0;
		public static final int CATEGORY_ALBUM = 1;
		public static final String COLLECTION_TABLE_PREFIX = "col_";
		public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				PsnMediaTableColumns.ID + " INTEGER PRIMARY KEY, " +
				PsnMediaTableColumns.PSN_ID + " INTEGER, " +
				PsnMediaTableColumns.MEDIA_TABLE_NAME + " TEXT, " +
				PsnMediaTableColumns.CATEGORY + " INTEGER DEFAULT " + CATEGORY_ITEM +
				")";

		/**
		 * Builds the name by concatenation. With defaultTableName "photo_" and psnId "42",
		 * CATEGORY_ALBUM gives "photo_col_album42" and any other category gives "photo_42".
		 */
		public static String getTableName(String defaultTableName, String psnId, int category)
		{
			String tableName;

			if (category == CATEGORY_ALBUM)
			{
				tableName = defaultTableName + COLLECTION_TABLE_PREFIX + "album" + psnId;
			}
			else
			{
				tableName = defaultTableName + psnId;
			}

			return tableName;
		}

		public static class PsnMediaTableColumns
		{
			public static final String ID = "_id";
			public static final String PSN_ID = "psn_id";
			public static final String MEDIA_TABLE_NAME = "media_table_name";
			public static final String CATEGORY = "category";
		}
	}

	/**
	 * Pairs a pin table row with its download row, as collected by getPinItems; appendPinInfo
	 * copies its size, path and status into an item and sets delete to true.
	 */
	public static class ObsoletePinInfo
	{
		public boolean delete;
		public String objectId;
		public long downloadId;
		public long totalSize;
		public String targetPath;
		public int status;

		public ObsoletePinInfo()
		{
			this.delete = false;
		}
	}

	/**
	 * Row model shared by the item types. Subclasses fill it either from a cursor
	 * (parseFromCursor) or from cloud metadata (cloneFromMetadata) and turn it back into
	 * ContentValues. The base versions of those methods do nothing and return false or null.
	 */
	public static class BaseCloudMediaItem
	{
		public long id; // primary key
		public String objectId; // unique index
		public long cloudPCId; // cloud pc id
		public String collectionId; // collection id
		public int mediaSource; // media source
		public String absolutePath; // media file path
		public String title; // media title, displays on screen
		public String albumName; // media album name
		public long fileSize; // media file size
		public long dateTime; // media date taken
		public String fileFormat; // file format
		public long dateTimeUpdated; // file date time updated
		public long totalSize; // total size
		public String localCopyPath; // local file path
		public int direction;
		public int status;
		public String localOriginalPath; // original file path
		public String hashCode; // hash code
		public boolean traverseBit;

		/**
		 * These defaults match the schema defaults for direction and status, so an item built here
		 * carries the same values the table would assign.
		 */
		public BaseCloudMediaItem()
		{
			direction = DIRECTION_NONE;
			status = 33;
			traverseBit = false;
		}

		/**
		 * Reads the current row only; the caller positions the cursor. getColumnIndexOrThrow
		 * raises IllegalArgumentException when the cursor lacks any of these columns, so
		 * projections used with it must include all the base columns read here.
		 */
		protected void parse(Cursor cursor)
		{
			id = cursor.getLong(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.ID));
			objectId = cursor.getString(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.OBJECT_ID));
			cloudPCId = cursor.getLong(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.CLOUD_PC_ID));
			collectionId = cursor.getString(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.COLLECTION_ID));
			mediaSource = cursor.getInt(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.MEDIA_SOURCE));
			absolutePath = cursor.getString(cursor
					.getColumnIndexOrThrow(CloudMediaColumnsBase.ABSOLUTE_PATH));
			title = cursor.getString(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.TITLE));
			albumName = cursor.getString(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.ALBUM_NAME));
			fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.FILE_SIZE));
			dateTime = cursor.getLong(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.DATE_TIME));
			fileFormat = cursor.getString(cursor
					.getColumnIndexOrThrow(CloudMediaColumnsBase.FILE_FORMAT));
			dateTimeUpdated = cursor.getLong(cursor
					.getColumnIndexOrThrow(CloudMediaColumnsBase.DATE_TIME_UPDATED));
			totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.TOTAL_SIZE));
			localCopyPath = cursor.getString(cursor
					.getColumnIndexOrThrow(CloudMediaColumnsBase.LOCAL_COPY_PATH));
			direction = cursor.getInt(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.DIRECTION));
			status = cursor.getInt(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.STATUS));
			localOriginalPath = cursor.getString(cursor
					.getColumnIndexOrThrow(CloudMediaColumnsBase.LOCAL_ORIGINAL_PATH));
			hashCode = cursor.getString(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.HASH_CODE));
		}

		/**
		 * Returns false here; subclasses override it to call parse and then read their own
		 * columns.
		 */
		public boolean parseFromCursor(Cursor cursor)
		{
			return false;
		}

		public void cloneFromMetadata(MCAMetadataQueryObject metadataQueryObject, long cloudPCId)
		{
			return;
		}

		public ContentValues getInsertContentValues()
		{
			return null;
		}

		public ContentValues getUpdateContentValues()
		{
			return null;
		}

		public boolean needUpdate(MCAMetadataQueryObject metadataQueryObject)
		{
			return false;
		}

		/**
		 * Moves pin state from a pin record into this item. The item becomes a download with the
		 * pin's size, target path and status, and the match is recorded by setting pinInfo.delete
		 * to true.
		 */
		public void appendPinInfo(ObsoletePinInfo pinInfo)
		{
			direction = DIRECTION_DOWNLOAD;
			totalSize = pinInfo.totalSize;
			localCopyPath = pinInfo.targetPath;
			status = pinInfo.status;
			pinInfo.delete = true;
		}

		/**
		 * Writes every metadata column explicitly, using putNull for null strings, so an update
		 * clears values the cloud no longer sends. It always sets is_deleted to 0, which makes a
		 * soft-deleted row visible again when it is updated. object_id, cloud_pc_id,
		 * local_copy_path, direction and status are left out; only the getInsertContentValues
		 * methods write them.
		 */
		public void setupUpdateContentValuesBase(ContentValues contentValues)
		{
			if (collectionId != null)
			{
				contentValues.put(CloudMediaColumnsBase.COLLECTION_ID, collectionId);
			}
			else
			{
				contentValues.putNull(CloudMediaColumnsBase.COLLECTION_ID);
			}
			contentValues.put(CloudMediaColumnsBase.MEDIA_SOURCE, mediaSource);
			if (absolutePath != null)
			{
				contentValues.put(CloudMediaColumnsBase.ABSOLUTE_PATH, absolutePath);
			}
			else
			{
				contentValues.putNull(CloudMediaColumnsBase.ABSOLUTE_PATH);
			}
			if (title != null)
			{
				contentValues.put(CloudMediaColumnsBase.TITLE, title);
			}
			else
			{
				contentValues.putNull(CloudMediaColumnsBase.TITLE);
			}
			if (albumName != null)
			{
				contentValues.put(CloudMediaColumnsBase.ALBUM_NAME, albumName);
			}
			else
			{
				contentValues.putNull(CloudMediaColumnsBase.ALBUM_NAME);
			}
			contentValues.put(CloudMediaColumnsBase.FILE_SIZE, fileSize);
			contentValues.put(CloudMediaColumnsBase.DATE_TIME, dateTime);
			if (fileFormat != null)
			{
				contentValues.put(CloudMediaColumnsBase.FILE_FORMAT, fileFormat);
			}
			else
			{
				contentValues.putNull(CloudMediaColumnsBase.FILE_FORMAT);
			}
			contentValues.put(CloudMediaColumnsBase.DATE_TIME_UPDATED, dateTimeUpdated);
			contentValues.put(CloudMediaColumnsBase.IS_DELETED, 0);
		}
	}

	public static class VideoCloudMediaItem extends BaseCloudMediaItem
	{
		public long durationSec;

		@Override
		public boolean parseFromCursor(Cursor cursor)
		{
			// getCount() > 0 only proves the cursor has rows. Values come from whatever row the
			// cursor currently points at, so the caller moves it to a row first.
			if (cursor != null && cursor.getCount() > 0)
			{
				parse(cursor);
				durationSec = cursor
						.getLong(cursor.getColumnIndexOrThrow(VideoCloudMediaColumns.DURATION_SEC));
				return true;
			}
			else
			{
				return false;
			}
		}

		@Override
		public void cloneFromMetadata(MCAMetadataQueryObject metadataQueryObject, long cloudPCId)
		{
			// Copies nothing when the metadata carries no video item, leaving the object's fields
			// as they were.
			if (metadataQueryObject.getCdo().hasVideoItem())
			{
				objectId = metadataQueryObject.getCdo().getObjectId();
				this.cloudPCId = cloudPCId;
				VideoItemFields videoItem = metadataQueryObject.getCdo().getVideoItem();
				collectionId = metadataQueryObject.getCollectionId();
				// Stores the metadata enum's numeric value, not its name.
				mediaSource = metadataQueryObject.getCdo().getSource().getNumber();
				absolutePath = videoItem.getAbsolutePath();
				title = videoItem.getTitle();
				albumName = videoItem.getAlbumName();
				fileSize = videoItem.getFileSize();
				dateTime = videoItem.getDateTime();
				fileFormat = videoItem.getFileFormat();
				dateTimeUpdated = videoItem.getDateTimeUpdated();
				durationSec = videoItem.getDurationSec();
			}
		}

		@Override
		public ContentValues getUpdateContentValues()
		{
			ContentValues contentValues = new ContentValues();
			setupUpdateContentValues(contentValues);
			return contentValues;
		}

		/**
		 * Insert adds the identity and local-state columns on top of the update set. A null object
		 * id or local copy path is left out, so those columns take their schema values.
		 */
		@Override
		public ContentValues getInsertContentValues()
		{
			ContentValues contentValues = new ContentValues();
			if (objectId != null)
			{
				contentValues.put(CloudMediaColumnsBase.OBJECT_ID, objectId);
			}
			contentValues.put(CloudMediaColumnsBase.CLOUD_PC_ID, cloudPCId);
			if (localCopyPath != null)
			{
				contentValues.put(CloudMediaColumnsBase.LOCAL_COPY_PATH, localCopyPath);
			}
			contentValues.put(CloudMediaColumnsBase.DIRECTION, direction);
			contentValues.put(CloudMediaColumnsBase.STATUS, status);
			setupUpdateContentValues(contentValues);
			return contentValues;
		}

		private void setupUpdateContentValues(ContentValues contentValues)
		{
			setupUpdateContentValuesBase(contentValues);
			contentValues.put(VideoCloudMediaColumns.DURATION_SEC, durationSec);
		}

		/**
		 * Decides by the update timestamp alone; other differing fields do not trigger an update.
		 * Example: stored 1000 and incoming 1000 give false, incoming 1200 gives true.
		 */
		@Override
		public boolean needUpdate(MCAMetadataQueryObject metadataQueryObject)
		{
			long dateTime = metadataQueryObject.getCdo().getVideoItem().getDateTimeUpdated();
			return dateTimeUpdated != dateTime;
		}
	}

	public static class PhotoCloudMediaItem extends BaseCloudMediaItem
	{
		public String thumbnail;
		public String dimensions;
		public int orientation = 0;
		public int mediaType = 0; // 0 means photo; 1 means video

		@Override
		public boolean parseFromCursor(Cursor cursor)
		{
			// Reads thumbnail, dimensions and orientation but not media_type, so mediaType keeps
			// its field default of 0 after parsing.
			if (cursor != null && cursor.getCount() > 0)
			{
				parse(cursor);
				thumbnail = cursor.getString(cursor
						.getColumnIndexOrThrow(PhotoCloudMediaColumns.THUMBNAIL));
				dimensions = cursor.getString(cursor
						.getColumnIndexOrThrow(PhotoCloudMediaColumns.DIMENSIONS));
				orientation = cursor.getInt(cursor
						.getColumnIndexOrThrow(PhotoCloudMediaColumns.ORIENTATION));
				return true;
			}
			else
			{
				return false;
			}
		}

		@Override
		public void cloneFromMetadata(MCAMetadataQueryObject metadataQueryObject, long cloudPCId)
		{
			if (metadataQueryObject.getCdo().hasPhotoItem())
			{
				objectId = metadataQueryObject.getCdo().getObjectId();
				this.cloudPCId = cloudPCId;
				ImageItemFields imageItem = metadataQueryObject.getCdo().getPhotoItem();
				collectionId = metadataQueryObject.getCollectionId();
				mediaSource = metadataQueryObject.getCdo().getSource().getNumber();
				absolutePath = imageItem.getAbsolutePath();
				title = imageItem.getTitle();
				albumName = imageItem.getAlbumName();
				fileSize = imageItem.getFileSize();
				dateTime = imageItem.getDateTime();
				fileFormat = imageItem.getFileFormat();
				dateTimeUpdated = imageItem.getDateTimeUpdated();
				thumbnail = imageItem.getThumbnail();
				dimensions = imageItem.getDimensions();
				orientation = imageItem.getOrientation();
				// The format is prefixed with a dot before the check, so format "jpg" is tested as
				// ".jpg". Only a non-photo result changes mediaType; otherwise it keeps its
				// current value.
				if (!Sys.isPhoto("." + fileFormat))
					mediaType = PhotoCloudMediaTable.MEDIA_TYPE_VIDEO;
			}
		}

		@Override
		public ContentValues getUpdateContentValues()
		{
			ContentValues contentValues = new ContentValues();
			setupUpdateContentValues(contentValues);
			return contentValues;
		}

		@Override
		public ContentValues getInsertContentValues()
		{
			ContentValues contentValues = new ContentValues();
			if (objectId != null)
			{
				contentValues.put(CloudMediaColumnsBase.OBJECT_ID, objectId);
			}
			contentValues.put(CloudMediaColumnsBase.CLOUD_PC_ID, cloudPCId);
			if (localCopyPath != null)
			{
				contentValues.put(CloudMediaColumnsBase.LOCAL_COPY_PATH, localCopyPath);
			}
			contentValues.put(CloudMediaColumnsBase.DIRECTION, direction);
			contentValues.put(CloudMediaColumnsBase.STATUS, status);
			setupUpdateContentValues(contentValues);
			return contentValues;
		}

		/**
		 * Orientation is written on every update, so an orientation stored earlier by
		 * updatePhotoOrientation is replaced by the cloud value at the next metadata update.
		 */
		private void setupUpdateContentValues(ContentValues contentValues)
		{
			setupUpdateContentValuesBase(contentValues);
			if (thumbnail != null)
			{
				contentValues.put(PhotoCloudMediaColumns.THUMBNAIL, thumbnail);
			}
			else
			{
				contentValues.putNull(PhotoCloudMediaColumns.THUMBNAIL);
			}
			if (dimensions != null)
			{
				contentValues.put(PhotoCloudMediaColumns.DIMENSIONS, dimensions);
			}
			else
			{
				contentValues.putNull(PhotoCloudMediaColumns.DIMENSIONS);
			}
			contentValues.put(PhotoCloudMediaColumns.ORIENTATION, orientation);
			contentValues.put(PhotoCloudMediaColumns.MEDIA_TYPE, mediaType);
		}

		/**
		 * Like the video item, this compares only the update timestamp of the photo item.
		 */
		@Override
		public boolean needUpdate(MCAMetadataQueryObject metadataQueryObject)
		{
			long dateTime = metadataQueryObject.getCdo().getPhotoItem().getDateTimeUpdated();
			return dateTimeUpdated != dateTime;
		}
	}

	public static class MusicCloudMediaItem extends BaseCloudMediaItem
	{
		public String artist;
		public String albumId;
		public String albumArtist;
		public int trackNumber;
		public String genre;
		public long durationSec;
		public String checksum;
		public long length;
		public long lastPlayTime;
		public int playCount;
		public String composer;
		public String disc;
		public String year;

		@Override
		public boolean parseFromCursor(Cursor cursor)
		{
			// Reads the tag columns plus last_play_time and play_count. checkNecessaryFiledEmpty
			// then substitutes "Others" for empty names, so parsed objects never hold a null or
			// empty artist, album name, album artist or genre.
			if (cursor != null && cursor.getCount() > 0)
			{
				parse(cursor);
				artist = cursor.getString(cursor
						.getColumnIndexOrThrow(MusicCloudMediaColumns.ARTIST));
				albumId = cursor.getString(cursor
						.getColumnIndexOrThrow(MusicCloudMediaColumns.ALBUM_ID));
				albumArtist = cursor.getString(cursor
						.getColumnIndexOrThrow(MusicCloudMediaColumns.ALBUM_ARTIST));
				trackNumber = cursor
						.getInt(cursor.getColumnIndexOrThrow(MusicCloudMediaColumns.TRACK_NUMBER));
				genre = cursor.getString(cursor.getColumnIndexOrThrow(MusicCloudMediaColumns.GENRE));
				durationSec = cursor
						.getLong(cursor.getColumnIndexOrThrow(MusicCloudMediaColumns.DURATION_SEC));
				checksum = cursor.getString(cursor
						.getColumnIndexOrThrow(MusicCloudMediaColumns.CHECKSUM));
				length = cursor.getInt(cursor.getColumnIndexOrThrow(MusicCloudMediaColumns.LENGTH));
				lastPlayTime = cursor
						.getLong(cursor.getColumnIndexOrThrow(MusicCloudMediaColumns.LAST_PLAY_TIME));
				playCount = cursor
						.getInt(cursor.getColumnIndexOrThrow(MusicCloudMediaColumns.PLAY_COUNT));
				composer = cursor.getString(cursor
						.getColumnIndexOrThrow(MusicCloudMediaColumns.COMPOSER));
				disc = cursor.getString(cursor
						.getColumnIndexOrThrow(MusicCloudMediaColumns.DISC_NUMBER));
				year = cursor.getString(cursor.getColumnIndexOrThrow(MusicCloudMediaColumns.YEAR));
				checkNecessaryFiledEmpty();

				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * Copies the track tags from the metadata. Last play time and play count are not part of
		 * it and keep their previous values.
		 */
		@Override
		public void cloneFromMetadata(MCAMetadataQueryObject metadataQueryObject, long cloudPCId)
		{
			if (metadataQueryObject.getCdo().hasMusicTrack())
			{
				objectId = metadataQueryObject.getCdo().getObjectId();
				this.cloudPCId = cloudPCId;
				MusicTrackFields musicTrack = metadataQueryObject.getCdo().getMusicTrack();
				collectionId = metadataQueryObject.getCollectionId();
				mediaSource = metadataQueryObject.getCdo().getSource().getNumber();
				absolutePath = musicTrack.getAbsolutePath();
				title = musicTrack.getTitle();
				albumName = musicTrack.getAlbumName();
				fileSize = musicTrack.getFileSize();
				dateTime = musicTrack.getDateTime();
				fileFormat = musicTrack.getFileFormat();
				dateTimeUpdated = musicTrack.getDateTimeUpdated();
				artist = musicTrack.getArtist();
				albumId = musicTrack.getAlbumRef();
				albumArtist = musicTrack.getAlbumArtist();
				trackNumber = musicTrack.getTrackNumber();
				genre = musicTrack.getGenre();
				durationSec = musicTrack.getDurationSec();
				checksum = musicTrack.getChecksum();
				length = musicTrack.getLength();
				composer = musicTrack.getComposer();
				disc = musicTrack.getDiskNumber();
				year = musicTrack.getYear();
				// Applied here too, so rows written from metadata carry "Others" instead of null
				// or empty tag values.
				checkNecessaryFiledEmpty();
			}
		}

		@Override
		public ContentValues getUpdateContentValues()
		{
			ContentValues contentValues = new ContentValues();
			setupUpdateContentValues(contentValues);
			return contentValues;
		}

		@Override
		public ContentValues getInsertContentValues()
		{
			ContentValues contentValues = new ContentValues();
			if (objectId != null)
			{
				contentValues.put(CloudMediaColumnsBase.OBJECT_ID, objectId);
			}
			contentValues.put(CloudMediaColumnsBase.CLOUD_PC_ID, cloudPCId);
			if (localCopyPath != null)
			{
				contentValues.put(CloudMediaColumnsBase.LOCAL_COPY_PATH, localCopyPath);
			}
			contentValues.put(CloudMediaColumnsBase.DIRECTION, direction);
			contentValues.put(CloudMediaColumnsBase.STATUS, status);
			setupUpdateContentValues(contentValues);
			return contentValues;
		}

		/**
		 * Writes the tag columns, duration, checksum and length. last_play_time, play_count and
		 * play_order are not included, so metadata updates leave playback history untouched.
		 */
		private void setupUpdateContentValues(ContentValues contentValues)
		{
			setupUpdateContentValuesBase(contentValues);
			if (artist != null)
			{
				contentValues.put(MusicCloudMediaColumns.ARTIST, artist);
			}
			else
			{
				contentValues.putNull(MusicCloudMediaColumns.ARTIST);
			}
			if (albumId != null)
			{
				contentValues.put(MusicCloudMediaColumns.ALBUM_ID, albumId);
			}
			else
			{
				contentValues.putNull(MusicCloudMediaColumns.ALBUM_ID);
			}
			if (albumArtist != null)
			{
				contentValues.put(MusicCloudMediaColumns.ALBUM_ARTIST, albumArtist);
			}
			else
			{
				contentValues.putNull(MusicCloudMediaColumns.ALBUM_ARTIST);
			}
			contentValues.put(MusicCloudMediaColumns.TRACK_NUMBER, trackNumber);
			if (genre != null)
			{
				contentValues.put(MusicCloudMediaColumns.GENRE, genre);
			}
			else
			{
				contentValues.putNull(MusicCloudMediaColumns.GENRE);
			}
			contentValues.put(MusicCloudMediaColumns.DURATION_SEC, durationSec);
			if (checksum != null)
			{
				contentValues.put(MusicCloudMediaColumns.CHECKSUM, checksum);
			}
			else
			{
				contentValues.putNull(MusicCloudMediaColumns.CHECKSUM);
			}
			contentValues.put(MusicCloudMediaColumns.LENGTH, length);
			if (composer != null)
			{
				contentValues.put(MusicCloudMediaColumns.COMPOSER, composer);
			}
			else
			{
				contentValues.putNull(MusicCloudMediaColumns.COMPOSER);
			}
			if (disc != null)
			{
				contentValues.put(MusicCloudMediaColumns.DISC_NUMBER, disc);
			}
			else
			{
				contentValues.putNull(MusicCloudMediaColumns.DISC_NUMBER);
			}
			if (year != null)
			{
				contentValues.put(MusicCloudMediaColumns.YEAR, year);
			}
			else
			{
				contentValues.putNull(MusicCloudMediaColumns.YEAR);
			}
		}

		@Override
		public boolean needUpdate(MCAMetadataQueryObject metadataQueryObject)
		{
			long dateTime = metadataQueryObject.getCdo().getMusicTrack().getDateTimeUpdated();
			return dateTimeUpdated != dateTime;
		}

		/**
		 * Looks the collection id up in a map from collection id to album id, and a hit replaces
		 * albumId. Example: collectionId "c1" with the map {c1: a9} gives "a9". With no entry, an
		 * existing albumId is kept and a null one takes the collection id.
		 */
		public void appendAlbumId(HashMap<String, String> albumIdList)
		{
			if (collectionId != null)
			{
				String tempAlbumId = albumIdList.get(collectionId);
				if (tempAlbumId != null)
				{
					albumId = tempAlbumId;
				}
			}

			if (albumId == null)
			{
				// fall back to the collection id so that albumId is never null
				albumId = collectionId;
			}
		}

		/**
		 * Replaces a null or empty album name, album artist, artist or genre with
		 * DEFAULT_COLLECTION_NAME ("Others"); other fields are left alone.
		 */
		private void checkNecessaryFiledEmpty()
		{
			if (albumName == null || "".equals(albumName))
			{
				albumName = DEFAULT_COLLECTION_NAME;
			}
			if (albumArtist == null || "".equals(albumArtist))
			{
				albumArtist = DEFAULT_COLLECTION_NAME;
			}
			if (artist == null || "".equals(artist))
			{
				artist = DEFAULT_COLLECTION_NAME;
			}
			if (genre == null || "".equals(genre))
			{
				genre = DEFAULT_COLLECTION_NAME;
			}
		}
	}

	private static String getUrl(String pcId, String itemId, String port, int urlFlag, String urlSub)
	{
		String urlHeader = "";
		StringBuilder url = new StringBuilder();
		urlHeader = urlFlag == URLFLAG_CONTENT ? "c" : "t";
		url.append(URL_PREFIX);
		url.append(port).append(URL_INFIX).append(pcId).append("/").append(urlHeader).append("/")
				.append(itemId);
		if (urlSub != null)
		{
			url.append("/").append(urlSub);
		}
		return url.toString();
	}

	/**
	 * Rewrites only URLs that start with the local prefix, and only when the port is not -1;
	 * anything else is logged and returned unchanged.
	 */
	public static String replaceProxyAgentPort(String url, int proxyAgentPort)
	{
		if (proxyAgentPort != -1 && url != null && url.length() > 0 && url.startsWith(URL_PREFIX))
		{
			// the port sits between the prefix and the next slash
			int slashPosition = url.indexOf("/", URL_PREFIX.length() - 1);
			if (slashPosition >= URL_PREFIX.length())
			{
				String oldPort = url.substring(URL_PREFIX.length(), slashPosition);
				// Integer.valueOf parses the text between the prefix and the slash. A non-numeric
				// port throws NumberFormatException, which this method does not catch.
				if (proxyAgentPort != Integer.valueOf(oldPort))
				{
					url = URL_PREFIX + proxyAgentPort + url.substring(slashPosition);
					L.i(TAG, "replace port: " + oldPort + " with new port: " + proxyAgentPort);
				}
				else
				{
					L.i(TAG, "current port: " + oldPort + ", sProxyAgentPort: " + proxyAgentPort);
				}
			}
			else
			{
				L.e(TAG, "url: " + url + ", slashPosition: " + slashPosition);
			}
		}
		else
		{
			L.e(TAG, "url: " + url + ", sProxyAgentPort: " + proxyAgentPort);
		}
		return url;
	}

	/**
	 * Collects every media table name listed in the app's psn_media_table, deletes all mapping
	 * rows, then asks the provider to drop each table. The names are read before the delete
	 * because the mapping rows are gone afterwards. Unknown app types are logged and return
	 * without touching anything.
	 */
	public static void cleanUpCloudMediaDB(Context context)
	{
		Uri cloudMediaUri = null;

		switch (Sys.getAcerCloudAppType(context.getApplicationInfo()))
		{
			case 0:
				cloudMediaUri = CloudMediaManager.MUSIC_CLOUD_MEDIA_CONTENT_URI;
				break;
			case 1:
				cloudMediaUri = CloudMediaManager.VIDEO_CLOUD_MEDIA_CONTENT_URI;
				break;
			case 2:
				cloudMediaUri = CloudMediaManager.PHOTO_CLOUD_MEDIA_CONTENT_URI;
				break;
			default:
				L.e(TAG, "invalid application type");
				return;
		}

		ArrayList<String> tableList = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(cloudMediaUri,
				new String[] { PsnMediaTable.PsnMediaTableColumns.MEDIA_TABLE_NAME }, null, null, null);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					do
					{
						int columnIndex = cursor
								.getColumnIndex(PsnMediaTable.PsnMediaTableColumns.MEDIA_TABLE_NAME);
						String tableName = cursor.getString(columnIndex);
						if (tableName != null && tableName.length() != 0)
						{
							tableList.add(tableName);
						}
					}
					while (cursor.moveToNext());
				}
			}
			finally
			{
				cursor.close();
			}
		}

		// A null selection deletes every row of the mapping table.
		context.getContentResolver().delete(cloudMediaUri, null, null);

		for (String tableName : tableList)
		{
			// The DROP statement travels as the selection of a query call on the mapping URI, with
			// a fixed string in the sort-order slot; the returned cursor is not read.
			context.getContentResolver().query(cloudMediaUri, null,
					String.format(DROP_MEDIA_TABLE, tableName), null,
					"4aeb5860587c4d67aa45bd0d1d213752f4c08d307f46b84767caa92b81dd6b15");
		}

		tableList.clear();
	}

	/**
	 * Returns true unless a check finds something missing; an id of -1 or an unknown app type also
	 * return true. Music and video only need a mapping row with category 0. Photo (type 2) needs a
	 * category 1 row whose collection table holds at least one row. An empty collection table
	 * still counts as existing when the photo item table is empty too.
	 */
	public static boolean checkPsnTableExists(Context context, long psnId)
	{
		boolean isExists = true;
		if (psnId == -1)
		{
			L.w(TAG, "psnId is invalid: " + psnId);
		}
		else
		{
			int category = 0;
			ContentResolver contentResolver = context.getContentResolver();
			Uri psnMediaTableUri = null;
			String SELECTION = null;
			Cursor cursor = null;
			int appType = Sys.getAcerCloudAppType(context.getApplicationInfo());
			switch (appType)
			{
				case 0:
					psnMediaTableUri = MUSIC_CLOUD_MEDIA_CONTENT_URI;
					break;
				case 1:
					psnMediaTableUri = VIDEO_CLOUD_MEDIA_CONTENT_URI;
					break;
				case 2:
					psnMediaTableUri = PHOTO_CLOUD_MEDIA_CONTENT_URI;
					category = PsnMediaTable.CATEGORY_ALBUM;
					break;
				default:
					L.e(TAG, "invalid application type");
					return isExists;
			}

			// Built by concatenation: psnId 42 for photo gives "psn_id=42 AND category=1".
			SELECTION = PsnMediaTableColumns.PSN_ID + "=" + psnId + " AND " + PsnMediaTableColumns.CATEGORY + "=" + category;

			cursor = contentResolver.query(psnMediaTableUri, null, SELECTION, null,
					"f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752");
			// to check if PNS table exists
			if (cursor == null || !cursor.moveToFirst())
			{
				// table not exists
				isExists = false;
			}
			// check photo collection table
			String photoColTableName = null;
			// The cursor still sits on its first row here, so the collection table name comes from
			// the matching mapping row.
			if (isExists && appType == 2)
			{
				int tableNameColIndex = cursor.getColumnIndexOrThrow(PsnMediaTableColumns.MEDIA_TABLE_NAME);
				photoColTableName = cursor.getString(tableNameColIndex);
			}
			if (cursor != null)
			{
				cursor.close();
				cursor = null;
			}
			if (photoColTableName != null)
			{
				// The limit=1 query parameter asks the provider for at most one row, since only
				// whether a row exists matters.
				psnMediaTableUri = Uri.parse("content://" + PHOTO_CLOUD_MEDIA_AUTHORITY + "/" + photoColTableName).buildUpon().appendQueryParameter("limit", "1").build();
				cursor = contentResolver.query(psnMediaTableUri, null, null, null, null);

				//check if photo collection table has data
				if (cursor == null || !cursor.moveToFirst())
				{
					isExists = false;
				}
				if (cursor != null)
				{
					cursor.close();
					cursor = null;
				}
				//collection table is empty, check whether the item table has data
				if (!isExists)
				{
					// Category 0 looks up the item table of the same account; its URI is rebuilt
					// from the last path segment with the limit parameter added.
					psnMediaTableUri = getMediaTableUri(context, 0, psnId, appType);

					if (psnMediaTableUri != null)
					{
						String psnTableName = psnMediaTableUri.getLastPathSegment();
						psnMediaTableUri = Uri.parse("content://" + PHOTO_CLOUD_MEDIA_AUTHORITY + "/" + psnTableName).buildUpon().appendQueryParameter("limit", "1").build();
						cursor = contentResolver.query(psnMediaTableUri, null, null, null, null);

						//an empty item table needs no collection data
						if (cursor == null || !cursor.moveToFirst())
						{
							isExists = true;
						}
						else
						{
							isExists = false;
						}
						if (cursor != null)
						{
							cursor.close();
							cursor = null;
						}
					}
				}

			}
		}

		return isExists;
	}

	/**
	 * Resolves the item table (category 0) for the current app type; -1 or a null context give
	 * null without a query.
	 */
	public static Uri getMediaTableUri(Context context, long psnId)
	{
		if (psnId != -1 && context != null)
		{
			return getMediaTableUri(context, psnId, Sys.getAcerCloudAppType(context.getApplicationInfo()));
		}
		else
		{
			L.w(TAG, "context is null or psnId is invalid: " + psnId);
			return null;
		}
	}

	/**
	 * A category other than item yields null unless the app type is 2. Type 3 returns the upload
	 * queue URI without any lookup. When no mapping row is found, null is returned.
	 */
	public static Uri getMediaTableUri(Context context, int category, long psnId, int acerCloudAppType)
	{
		Uri contentUri = null;

		if (psnId == -1)
		{
			L.w(TAG, "psnId is invalid: " + psnId);
		}
		else if (category == 0 || acerCloudAppType == 2)
		{
			String authority;
			switch (acerCloudAppType)
			{
				case 0:
					contentUri = MUSIC_CLOUD_MEDIA_CONTENT_URI;
					authority = MUSIC_CLOUD_MEDIA_AUTHORITY;
					break;
				case 1:
					contentUri = VIDEO_CLOUD_MEDIA_CONTENT_URI;
					authority = VIDEO_CLOUD_MEDIA_AUTHORITY;
					break;
				case 2:
					contentUri = PHOTO_CLOUD_MEDIA_CONTENT_URI;
					authority = PHOTO_CLOUD_MEDIA_AUTHORITY;
					break;
				case 3:
					return REMOTEFILES_CLOUD_MEDIA_CONTENT_URI;
				default:
					L.e(TAG, "invalid application type");
					return contentUri;
			}
			contentUri = getTableUri(context, contentUri, authority, psnId, category);
		}
		return contentUri;
	}

	/**
	 * Returns null when the cursor is null, empty or holds an empty name.
	 */
	private static Uri getTableUri(Context context, Uri contentUri, final String authority, long psnId, int category)
	{
		Cursor c = context.getContentResolver().query(contentUri,
				new String[] { PsnMediaTableColumns.MEDIA_TABLE_NAME },
				PsnMediaTableColumns.PSN_ID + " =? AND " + PsnMediaTableColumns.CATEGORY + "=?", new String[] { String.valueOf(psnId), String.valueOf(category) }, null);

		if (c != null)
		{
			try
			{
				if (c.moveToFirst())
				{
					int columnIndex = c.getColumnIndex(PsnMediaTableColumns.MEDIA_TABLE_NAME);
					String name = c.getString(columnIndex);

					if (name != null && name.length() != 0)
					{
						return Uri.parse("content://" + authority + "/" + name);
					}
				}

			}
			finally
			{
				c.close();
			}
		}

		return null;
	}

	/**
	 * The item id is Base64-encoded (NO_WRAP, so there is no newline) and followed by "/" and the
	 * extension; the result is appended after the object id under the "t" segment. String.getBytes
	 * uses the platform default charset. Port -1 gives an empty string instead of a URL.
	 */
	public static String getThumbUrl(String pcId, int port, String objectId, String itemId, String ext)
	{
		if (port != -1)
		{
			StringBuilder urlSub = new StringBuilder();
			urlSub.append(Base64.encodeToString(itemId.getBytes(), Base64.NO_WRAP)).append("/")
					.append(ext);
			return getUrl(pcId, objectId, String.valueOf(port), URLFLAG_THUMBNAIL, urlSub.toString());
		}
		else
		{
			Log.e(TAG, "proxy agent port is invalid");
			return "";
		}
	}

	public static String getContentUrl(String pcId, int port, String objectId, String ext)
	{
		if (port != -1)
		{
			StringBuilder urlSub = new StringBuilder();
			urlSub.append(objectId).append(".").append(ext);
			return getUrl(pcId, objectId, String.valueOf(port), URLFLAG_CONTENT, urlSub.toString());
		}
		else
		{
			Log.e(TAG, "proxy agent port is invalid");
			return "";
		}
	}

	/**
	 * Concatenates the title and the decimal size before hashing, so "song" with 1024 hashes
	 * "song1024". A null title becomes the text "null", and pairs with the same concatenation,
	 * such as ("a1", 23) and ("a", 123), give the same hash.
	 */
	public static String generateItemHashCode(String title, long fileSize)
	{
		String originalKey = title + String.valueOf(fileSize);
		String hashCode = Sys.md5(originalKey);
		return hashCode;
	}

	/**
	 * Returns 1 when no row matches or the query gives null; otherwise the first matching row's
	 * orientation. Single quotes in the object id are doubled inside the literal, and
	 * String.valueOf turns a null id into the text "null".
	 */
	public static int getPhotoOrientation(Context context, Uri photoTableUri, String objectId)
	{
		int orientation = 1;
		Cursor cursor = context.getContentResolver().query(photoTableUri,
				PhotoCloudMediaTable.PROJECTION_ORIENTATION,
				PhotoCloudMediaTable.PhotoCloudMediaColumns.OBJECT_ID + " = " + "'"
						+ String.valueOf(objectId).replace("'", "''") + "'",
				null, null);
		try
		{
			if (cursor != null && cursor.moveToFirst())
			{
				orientation = cursor.getInt(0);
			}
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
		}
		return orientation;
	}

	/**
	 * Updates the orientation of a photo item and of the collection thumbnails that refer to it.
	 */
	public static boolean updatePhotoOrientation(Context context, Uri dbUri, long cloudPCId, String objectId, int exifOri)
	{
		boolean isItemTableOk = false;
		try
		{
			ContentValues cv = new ContentValues();
			cv.put(PhotoCloudMediaColumns.ORIENTATION, exifOri);
			// Only IllegalArgumentException from this update is caught. Collection thumbnails are
			// matched by the same object id, because thumb_ref and pin_thumb_ref hold item object
			// ids.
			int photoResult = context.getContentResolver().update(dbUri, cv,
					PhotoCloudMediaColumns.OBJECT_ID + " = " + "'"
							+ String.valueOf(objectId).replace("'", "''") + "'", null);
			isItemTableOk = photoResult > 0;
		}
		catch (IllegalArgumentException e)
		{
			L.e(TAG, "updatePhotoOrientation for DB failed: " + e.getMessage());
		}

		// The non-short-circuit & runs the collection update even when the item update failed or
		// matched no row; the result is true only when both succeed.
		return isItemTableOk & updateColThumbOrientation(context, cloudPCId, exifOri, objectId);
	}

	/**
	 * Shortcut for the item category (CATEGORY_ITEM).
	 */
	public static Uri getMediaTableUri(Context context, long psnId, int appType)
	{
		return getMediaTableUri(context, PsnMediaTable.CATEGORY_ITEM, psnId, appType);
	}

	/**
	 * Unknown app types fall back to the photo authority, whereas getMediaTableUri returns null
	 * for them.
	 */
	public static String getCloudMediaProviderAuthority(Context context)
	{
		String cloudMediaProviderAuthority = null;
		switch (Sys.getAcerCloudAppType(context.getApplicationInfo()))
		{
			case 0:
				cloudMediaProviderAuthority = MUSIC_CLOUD_MEDIA_AUTHORITY;
				break;
			case 1:
				cloudMediaProviderAuthority = VIDEO_CLOUD_MEDIA_AUTHORITY;
				break;
			case 2:
				cloudMediaProviderAuthority = PHOTO_CLOUD_MEDIA_AUTHORITY;
				break;
			default:
				cloudMediaProviderAuthority = PHOTO_CLOUD_MEDIA_AUTHORITY;
		}
		return cloudMediaProviderAuthority;
	}

	/**
	 * Also falls back to photo for unknown types; the URI is the "DBItem" path under the pin
	 * manager's base URI for the app.
	 */
	public static Uri getPinItemUri(Context context)
	{
		switch (Sys.getAcerCloudAppType(context.getApplicationInfo()))
		{
			case 0:
				return Uri.withAppendedPath(AbstractPinManager.MUSIC_BASE_URI, "DBItem");
			case 1:
				return Uri.withAppendedPath(AbstractPinManager.VIDEO_BASE_URI, "DBItem");
			case 2:
				return Uri.withAppendedPath(AbstractPinManager.PHOTO_BASE_URI, "DBItem");
			default:
				return Uri.withAppendedPath(AbstractPinManager.PHOTO_BASE_URI, "DBItem");
		}
	}

	/**
	 * Picks the download table URI by app type, again falling back to photo.
	 */
	public static Uri getDownloadItemUri(Context context)
	{
		switch (Sys.getAcerCloudAppType(context.getApplicationInfo()))
		{
			case 0:
				return DownloadDefines.MUSIC_DM_CONTENT_URI;
			case 1:
				return DownloadDefines.VIDEO_DM_CONTENT_URI;
			case 2:
				return DownloadDefines.PHOTO_DM_CONTENT_URI;
			default:
				return DownloadDefines.PHOTO_DM_CONTENT_URI;
		}
	}

	/**
	 * Soft delete: sets is_deleted to 1 and returns the provider's count of updated rows. The
	 * collection statements skip such rows, and setupUpdateContentValuesBase sets is_deleted back
	 * to 0 when the item is updated again.
	 */
	public static int deleteCloudDataById(Context context, long id, Uri dbUri)
	{
		String SELECTION = CloudMediaColumnsBase.ID + "=" + id;
		ContentValues cv = new ContentValues();
		cv.put(CloudMediaColumnsBase.IS_DELETED, 1);
		return context.getContentResolver().update(dbUri, cv, SELECTION, null);
	}

	/**
	 * Example: ids [3, 5] give the selection "_id in (3, 5)", and an empty list gives "_id in ()".
	 */
	public static int deleteCloudDataByIds(Context context, ArrayList<Long> idList, Uri dbUri)
	{
		String SELECTION = genWhereInLong(CloudMediaColumnsBase.ID, idList);
		ContentValues cv = new ContentValues();
		cv.put(CloudMediaColumnsBase.IS_DELETED, 1);
		return context.getContentResolver().update(dbUri, cv, SELECTION, null);
	}

	/**
	 * The object id is quoted with embedded single quotes doubled, so it's becomes 'it''s'.
	 */
	public static int deleteCloudDataByObjectId(Context context, final String ObjectId, Uri dbUri)
	{
		String SELECTION = CloudMediaColumnsBase.OBJECT_ID + "=" + "'" + String.valueOf(ObjectId).replace("'", "''") + "'";
		ContentValues cv = new ContentValues();
		cv.put(CloudMediaColumnsBase.IS_DELETED, 1);
		return context.getContentResolver().update(dbUri, cv, SELECTION, null);
	}

	/**
	 * Same soft delete by object id, with every id quoted and escaped by genWhereInString.
	 */
	public static int deleteCloudDataByObjectIds(Context context, ArrayList<String> objIdList, Uri dbUri)
	{
		String SELECTION = genWhereInString(CloudMediaColumnsBase.OBJECT_ID, objIdList);
		ContentValues cv = new ContentValues();
		cv.put(CloudMediaColumnsBase.IS_DELETED, 1);
		return context.getContentResolver().update(dbUri, cv, SELECTION, null);
	}

	/**
	 * Returns true when the pin table has no rows or cannot be queried. Otherwise it returns false
	 * after a cleanup pass. Pin rows whose _app_type is below 20 get the current time stamped into
	 * that column. For pin rows whose stamp is more than PIN_DATA_DIRTY_TIME (86,400,000 ms) old,
	 * the linked download file and download row are deleted.
	 */
	public static boolean checkPinItemEmpty(Context context)
	{
		boolean ret = false;
		Uri pinItemTable = getPinItemUri(context);
		Cursor cursor = context.getContentResolver().query(pinItemTable, new String[] { "_id" }, null, null, null);
		if (cursor != null)
		{
			try
			{
				ret = (cursor.getCount() <= 0);
			}
			finally
			{
				cursor.close();
			}
		}
		else
		{
			ret = true;
		}

		if (!ret)
		{
			// delete the old records according to its update time
			long curTime = System.currentTimeMillis();
			ContentValues cv = new ContentValues();
			cv.put("_app_type", curTime);

			// Example: a row holding 5 is stamped with the current time now, and passes the age
			// filter below once more than a day has gone by at a later call.
			String selection = "_app_type" + " < " + 20;

			context.getContentResolver().update(pinItemTable, cv, selection, null);

			cursor = context.getContentResolver().query(pinItemTable,
					new String[] { "_download_id" },
					"(" + curTime + " - "
							+ "_app_type" + ") > "
							+ PIN_DATA_DIRTY_TIME, null, null);
			try
			{
				if (cursor.moveToFirst())
				{
					Uri downloadItemTabledUri = getDownloadItemUri(context);
					// there's some data needs to be deleted
					do
					{
						long downloadId = cursor.getLong(cursor
								.getColumnIndexOrThrow("_download_id"));
						Cursor downloadQueryCursor = context.getContentResolver().query(
								downloadItemTabledUri, new String[] { "_target" },
								"_id" + " = " + downloadId, null, null);
						if (downloadQueryCursor != null)
						{
							try
							{
								if (downloadQueryCursor.moveToFirst())
								{
									do
									{
										String targetFile = downloadQueryCursor
												.getString(downloadQueryCursor
														.getColumnIndexOrThrow("_target"));

										// if the downloaded file exists, delete it too
										if (targetFile != null)
										{
											// The result of File.delete is ignored, and the
											// download row is deleted whether or not the file
											// existed. The pin row itself is not removed here.
											File file = new File(targetFile);
											if (file.exists())
											{
												file.delete();
											}
										}

										// delete data from download db
										context.getContentResolver().delete(downloadItemTabledUri,
												"_id" + " = " + downloadId, null);

									}
									while (downloadQueryCursor.moveToNext());
								}
							}
							finally
							{
								downloadQueryCursor.close();
							}
						}
					}
					while (cursor.moveToNext());
				}

			}
			finally
			{
				cursor.close();
			}
		}

		return ret;
	}

	/**
	 * Maps object id to pin info for every pin row that has a download row; pins without one are
	 * left out. If a download id matches several rows, the same info object is overwritten and the
	 * last row's values remain.
	 */
	public static HashMap<String, ObsoletePinInfo> getPinItems(Context context)
	{
		HashMap<String, ObsoletePinInfo> pinItemObjIds = new HashMap<String, ObsoletePinInfo>();

		Uri pinItemTable = getPinItemUri(context);
		Uri downloadItemTable = getDownloadItemUri(context);

		Cursor pinItemTableCursor = context.getContentResolver().query(pinItemTable,
				new String[] { "_object_id",
						"_download_id" }, null, null, null);
		if (pinItemTableCursor != null)
		{
			try
			{
				if (pinItemTableCursor.moveToFirst())
				{
					do
					{
						ObsoletePinInfo pii = new ObsoletePinInfo();

						pii.objectId = pinItemTableCursor
								.getString(pinItemTableCursor
										.getColumnIndexOrThrow("_object_id"));
						pii.downloadId = pinItemTableCursor
								.getLong(pinItemTableCursor
										.getColumnIndexOrThrow("_download_id"));

						Cursor cursor = context.getContentResolver().query(
								downloadItemTable,
								new String[] { "_total_size",
										"_target", "_status" },
								"_id" + " = " + pii.downloadId, null, null);
						if (cursor != null)
						{
							try
							{
								if (cursor.moveToFirst())
								{
									do
									{
										pii.totalSize = cursor.getLong(cursor
												.getColumnIndexOrThrow("_total_size"));
										pii.targetPath = cursor.getString(cursor
												.getColumnIndexOrThrow("_target"));
										pii.status = cursor.getInt(cursor
												.getColumnIndexOrThrow("_status"));
										pinItemObjIds.put(pii.objectId, pii);
									}
									while (cursor.moveToNext());
								}
							}
							finally
							{
								cursor.close();
							}
						}
					}
					while (pinItemTableCursor.moveToNext());
				}
			}
			finally
			{
				pinItemTableCursor.close();
			}
		}
		return pinItemObjIds;
	}

	/**
	 * Starts the sync service through an implicit intent action with sync action 3.
	 * syncCollectionTable uses it to hand a full resync to the background when a partial sync
	 * cannot finish.
	 */
	public static void startServiceSyncCollection(Context context)
	{
		if (context != null)
		{
			Intent intent = new Intent("com.galdador.c5photo.CLOUDMEDIASYNCSERVICE");
			intent.putExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION",
					3);
			context.startService(intent);
		}
	}

	/**
	 * Syncs without collecting thumbnail references.
	 */
	public static int syncCollectionTable(Context context, long cloudPcId, int appType, ArrayList<String> colIdList)
	{
		return syncCollectionTable(context, cloudPcId, appType, colIdList, null);
	}

	/**
	 * Update collection table.
	 *
	 * @param context
	 * @param cloudPcId
	 * @param appType
	 * @return <li>4, something wrong happens. Needs start sync service.
	 * <li>2, collection table is complete.
	 * <li>1, collection table is updated successfully.
	 */
	public static int syncCollectionTable(Context context, long cloudPcId, int appType, ArrayList<String> colIdList, HashMap<String, String> thumbRefHashMap)
	{
		L.i(TAG, "syncCollectionTable begin!");
		// Starts at 2 and moves to 1 only when an update, delete or insert happens, so 2 means
		// both tables already agreed.
		int ret = 2;
		// Only support photo
		if (appType != 2 || context == null)
		{
			L.i(TAG, "collection table is only supported on photo");
			ret = 4;
		}
		else
		{
			long startTime = System.currentTimeMillis();
			ContentResolver cr = context.getContentResolver();
			// Both tables are found through the mapping table: category 0 for items, 1 for
			// collections. A null URI makes the matching helper return null, and the sync returns
			// 4.
			Uri itemTableUri = getMediaTableUri(context, 0, cloudPcId, appType);
			Uri colTableUri = getMediaTableUri(context, 1, cloudPcId, appType);
			// query album collection columns from item table
			HashMap<String, PhotoColItem> itemTableColList = getPhotoColListFromItemTable(cr, itemTableUri, cloudPcId, colIdList);
			// query collection columns from collection table
			ArrayList<BaseCollectionItem> colTableColList = getPhotoColListFromColTable(cr, colTableUri, colIdList);
			if (itemTableColList != null && colTableColList != null)
			{
				long queryCompleteTime = System.currentTimeMillis();
				// compare current columns with stored columns
				if (compareCollection(cr, colTableUri, itemTableColList, colTableColList, thumbRefHashMap))
				{
					ret = 1;
				}
				long compareCompleteTime = System.currentTimeMillis();
				// delete columns which are not used anymore
				if (colTableColList.size() > 0)
				{
					// compareCollection removed every collection found in both tables, so what
					// remains here exists only in the collection table and is deleted.
					ret = 1;
					deleteCollection(cr, colTableUri, colTableColList);
				}
				long deleteCompleteTime = System.currentTimeMillis();
				// insert new collection columns
				if (itemTableColList.size() > 0)
				{
					// if sync collection table by provided collection id list, then still need to sync whole collection table by background service
					// since some collections are not in collection table, we will insert them when sync collection table by background service later
					if (colIdList != null)
					{
						L.i(TAG, "some error happens in collection table that some collections with given collection id are not in collection table");
						startServiceSyncCollection(context);
						// Returns without inserting, although the updates and deletions above have
						// already been applied.
						return 4;
					}
					ret = 1;
					ArrayList<ContentValues> insertValuesArray = new ArrayList<ContentValues>();
					// Entries left in the item map exist only in the item table, and they are
					// inserted in batches of 300. Example: 650 new collections give bulk inserts
					// of 300 and 300 inside the loop and 50 after it.
					for (BaseCollectionItem photoCol : itemTableColList.values())
					{
						if (photoCol == null)
						{
							continue;
						}

						insertValuesArray.add(photoCol.genContentValues());
						if (thumbRefHashMap != null)
						{
							// Both thumbnail object ids map to the collection id; an empty
							// pinThumbRef is stored under the key "" as well.
							thumbRefHashMap.put(photoCol.thumbRef, photoCol.collectionId);
							thumbRefHashMap.put(photoCol.pinThumbRef, photoCol.collectionId);
						}

						if (300 <= insertValuesArray.size())
						{
							bulkInsertDB(cr, colTableUri, insertValuesArray);
							insertValuesArray.clear();
						}
					}
					// insert the remaining collection columns
					bulkInsertDB(cr, colTableUri, insertValuesArray);
				}
				long insertCompleteTime = System.currentTimeMillis();
				L.i(TAG, "collection table sync complete. result: " + ret
						+ " total time: " + (insertCompleteTime - startTime)
						+ " query time: " + (queryCompleteTime - startTime)
						+ " compare time: " + (compareCompleteTime - queryCompleteTime)
						+ " delete time:" + (deleteCompleteTime - compareCompleteTime)
						+ " insert time:" + (insertCompleteTime - deleteCompleteTime));
			}
			else
			{
				L.i(TAG, "itemTableColList or colTableColList is null, itemTableColList: "
						+ itemTableColList + " colTableColList: " + colTableColList);
				ret = 4;
			}
		}
		return ret;
	}

	/**
	 * Runs the all-items statement first, creating one entry per collection with its non-pin
	 * fields. The status-8 statement then fills pin fields into existing entries. Returns null
	 * only when the resolver or URI is null; a failed query yields an empty or partial map.
	 * Example: colIdList ["a", "b"] makes the filter "collection_id_ref in ('a', 'b') AND ".
	 */
	private static HashMap<String, PhotoColItem> getPhotoColListFromItemTable(ContentResolver cr,
			Uri uri,
			long cloudPcId,
			ArrayList<String> colIdList)
	{
		HashMap<String, PhotoColItem> photoColList = null;
		if (cr == null)
		{
			L.e(TAG, "ContentResolver is null");
		}
		else if (uri == null)
		{
			L.e(TAG, "uri is null");
		}
		else
		{
			String selIdStr = "";
			// query key of collection from items by given collection id
			if (colIdList != null && colIdList.size() > 0)
			{
				// ignore empty colIdList
				if (colIdList.size() <= 0)
				{
					L.e(TAG, "colIdList is empty");
					return photoColList;
				}
				selIdStr = genWhereInString(PhotoCloudMediaTable.PhotoCloudMediaColumns.COLLECTION_ID, colIdList);
				selIdStr += " AND ";
			}

			photoColList = new HashMap<String, PhotoColItem>();

			String sql = String.format(SELECTION_PHOTO_COLLECTION_FROM_ITEM,
					String.valueOf(cloudPcId),
					selIdStr);
			// The whole statement goes in the selection argument with the projection alongside;
			// the fixed string in the sort-order slot is passed to the provider unchanged.
			parsePhotoColFromItemTable(cr.query(uri,
					PROJECTION_PHOTO_COLLECTION_FROM_ITEM,
					sql,
					null, "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752"),
					cloudPcId,
					photoColList,
					false);

			sql = String.format(SELECTION_PHOTO_COLLECTION_FROM_ITEM_HIDE_ONLINE,
					String.valueOf(cloudPcId),
					selIdStr);
			parsePhotoColFromItemTable(cr.query(uri,
					PROJECTION_PHOTO_COLLECTION_FROM_ITEM,
					sql,
					null, "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752"),
					cloudPcId,
					photoColList,
					true);
		}
		return photoColList;
	}

	/**
	 * In the second pass (hideOnline true) an existing entry only receives pin fields. A
	 * collection seen only in that pass gets a new entry with its common columns and pin fields
	 * but zero non-pin counts. Exceptions are logged and end the loop; rows read so far stay in
	 * the map, and a cursor still open is closed.
	 */
	private static void parsePhotoColFromItemTable(Cursor cursor, long cloudPcId,
			HashMap<String, PhotoColItem> photoColList, boolean hideOnline)
	{
		try
		{
			if (cursor != null && cursor.moveToFirst() && photoColList != null)
			{
				do
				{
					String colId = cursor.getString(cursor.getColumnIndexOrThrow(PhotoCloudMediaTable.PhotoCloudMediaColumns.COLLECTION_ID));
					if (hideOnline && photoColList.containsKey(colId))
					{
						photoColList.get(colId).pareFromItemTable(cursor, false, hideOnline);
					}
					else
					{
						PhotoColItem photoCol = new PhotoColItem();
						if (photoCol.pareFromItemTable(cursor, true, hideOnline))
						{
							photoCol.cloudPCId = cloudPcId;
							photoColList.put(photoCol.collectionId, photoCol);
						}
					}
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			L.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
	}

	/**
	 * Reads stored collections, filtered by collection id when a list is given; a null selection
	 * returns all rows. Any exception discards the partial list and returns null, which
	 * syncCollectionTable reports as 4.
	 */
	private static ArrayList<BaseCollectionItem> getPhotoColListFromColTable(
			ContentResolver cr,
			Uri colTableUri,
			ArrayList<String> colIdList)
	{
		ArrayList<BaseCollectionItem> photoColList = null;
		if (cr == null)
		{
			L.e(TAG, "contentResover is null");
		}
		else if (colTableUri == null)
		{
			L.e(TAG, "uri is null");
		}
		else
		{
			String selIdStr = null;
			// query collection id from collection table by given collection id
			if (colIdList != null && colIdList.size() > 0)
			{
				// ignore empty colIdList
				if (colIdList.size() <= 0)
				{
					L.e(TAG, "colIdList is empty");
					return photoColList;
				}
				selIdStr = genWhereInString(PhotoCollectionTable.PhotoCollectionColumns.COLLECTION_ID, colIdList);
			}

			photoColList = new ArrayList<BaseCollectionItem>();

			Cursor cursor = null;
			try
			{
				cursor = cr.query(colTableUri, PROJECTION_PHOTO_COLLECTION_FROM_COL, selIdStr, null, null);
				if (cursor != null && cursor.moveToFirst())
				{
					do
					{
						PhotoColItem photoCol = new PhotoColItem();
						if (photoCol.parseFromColTable(cursor))
						{
							photoColList.add(photoCol);
						}
					}
					while (cursor.moveToNext());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				photoColList = null;
			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}
		}
		return photoColList;
	}

	/**
	 * Matches stored collections to computed ones by collection id. Each match is removed from
	 * both inputs, so afterwards the list holds only stale collections and the map only new ones,
	 * which syncCollectionTable relies on. Differing fields become one update operation per
	 * collection, applied as a single batch on the photo authority. Returns true once any update
	 * is queued, even if applyBatch then throws.
	 */
	private static boolean compareCollection(ContentResolver cr,
			Uri uri,
			HashMap<String, ? extends BaseCollectionItem> itemColList,
			ArrayList<BaseCollectionItem> colColList, HashMap<String, String> thumbRef)
	{
		boolean isUpdated = false;
		if (cr == null || uri == null || itemColList == null || colColList == null)
		{
			L.e(TAG, "input invalid parameter: ContentResolver = " + cr + "collectionTableUri = "
					+ uri + " itemTableColList = " + itemColList + " colTableColList = " + colColList);
		}
		else
		{
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			int colColSize = colColList.size();
			int itemColSize = itemColList.size();
			// Walks the list from the end so that remove(i) never shifts an element not yet
			// visited.
			for (int i = colColSize - 1; i >= 0; i--)
			{
				BaseCollectionItem colCol = colColList.get(i);
				if (colCol == null || !itemColList.containsKey(colCol.collectionId))
				{
					continue;
				}
				else
				{
					BaseCollectionItem itemCol = itemColList.remove(colCol.collectionId);
					colColList.remove(i);
					// The stored row compares itself with the computed one and returns only the
					// changed columns with their new values, or null when nothing differs.
					ContentValues values = colCol.compareCollection(itemCol);
					// add operation for updating current collection
					if (values != null)
					{
						operationList.add(ContentProviderOperation.newUpdate(uri)
								.withSelection(PhotoCollectionTable.PhotoCollectionColumns.COLLECTION_ID + " = '"
										+ colCol.collectionId.replace("'", "''") + "'", null)
								.withValues(values)
								.build());
						// Only thumbnail references that changed are recorded, mapping the new
						// object id to the collection.
						if (thumbRef != null)
						{
							if (values.containsKey(PhotoCollectionTable.PhotoCollectionColumns.THUMB_REF))
							{
								thumbRef.put(itemCol.thumbRef, colCol.collectionId);
							}
							if (values.containsKey(PhotoCollectionTable.PhotoCollectionColumns.PIN_THUMB_REF))
							{
								thumbRef.put(itemCol.pinThumbRef, colCol.collectionId);
							}
						}
					}
				}
			}

			int operationSize = operationList.size();
			L.i(TAG, "size of collection from colTable: " + colColSize
					+ " from itemTable: " + itemColSize
					+ " updateCount: " + operationSize);
			if (operationSize > 0)
			{
				isUpdated = true;
				try
				{
					cr.applyBatch(PHOTO_CLOUD_MEDIA_AUTHORITY, operationList);
				}
				catch (RemoteException e)
				{
					L.e(TAG, e.getMessage());
					e.printStackTrace();
				}
				catch (OperationApplicationException e)
				{
					L.e(TAG, e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return isUpdated;
	}

	/**
	 * Does nothing for null or empty input; a provider count lower than the list size is only
	 * logged.
	 */
	private static void bulkInsertDB(ContentResolver cr, Uri uri, ArrayList<ContentValues> values)
	{
		if (cr == null || uri == null || values == null || values.size() <= 0)
		{
			L.i(TAG, "fail to bulk insert for bad parameters");
			return;
		}

		int size = values.size();
		int insertNumber = cr.bulkInsert(uri, values.toArray(new ContentValues[size]));
		if (insertNumber != size)
		{
			L.w(TAG, "bulkInsert is not complete, uri: " + uri + ", expected: " + size + ", actual: " + insertNumber);
		}
	}

	/**
	 * Deletes all stale collections in one statement built from their collection ids.
	 */
	private static void deleteCollection(ContentResolver cr, Uri uri, ArrayList<BaseCollectionItem> value)
	{
		if (cr == null || uri == null || value == null || value.size() <= 0)
		{
			L.i(TAG, "fail to delete for bad parameters");
			return;
		}
		ArrayList<String> deleteColIdList = new ArrayList<String>();
		for (BaseCollectionItem col : value)
		{
			if (value != null)
			{
				deleteColIdList.add(col.collectionId);
			}
		}
		if (deleteColIdList.size() > 0)
		{
			cr.delete(uri, genWhereInString(PhotoCollectionTable.PhotoCollectionColumns.COLLECTION_ID, deleteColIdList), null);
		}
	}

	/**
	 * Joins the ids with ", " inside an IN list; numbers need no quoting.
	 */
	private static String genWhereInLong(String key, ArrayList<Long> idList)
	{
		StringBuilder selection = new StringBuilder();
		selection.append(key).append(" in (");

		int idsCount = idList.size();
		for (int i = 0; i < idsCount; ++i)
		{
			selection.append(String.valueOf(idList.get(i)));

			if (i != idsCount - 1)
			{
				selection.append(", ");
			}
		}
		selection.append(")");
		return selection.toString();
	}

	/**
	 * Wraps each value in single quotes and doubles embedded quotes. Key "collection_id_ref" with
	 * ["a", "b'c"] gives collection_id_ref in ('a', 'b''c').
	 */
	private static String genWhereInString(String key, ArrayList<String> idList)
	{
		StringBuilder selection = new StringBuilder();
		selection.append(key).append(" in (");

		int idsCount = idList.size();
		for (int i = 0; i < idsCount; ++i)
		{
			selection.append("'").append(idList.get(i).replace("'", "''")).append("'");

			if (i != idsCount - 1)
			{
				selection.append(", ");
			}
		}
		selection.append(")");
		return selection.toString();
	}

	/**
	 * Looks up the account's collection table with photo app type 2 passed directly. It then sets
	 * orientation on rows whose thumb_ref equals the object id, and pin_orientation on rows whose
	 * pin_thumb_ref equals it, in one batch. Returns true when the batch call completes, even if
	 * no row matched; a missing collection table gives false.
	 */
	private static boolean updateColThumbOrientation(Context context, long cloudPcId, int orientation, String targetThumbRef)
	{
		L.i(TAG, "updateColThumbOrientation begin");
		boolean isSuccess = false;
		if (context == null || targetThumbRef == null)
		{
			L.w(TAG, "input parameter is null");
		}
		else
		{
			long startTime = System.currentTimeMillis();
			Uri uri = getMediaTableUri(context, PsnMediaTable.CATEGORY_ALBUM, cloudPcId, 2);
			if (uri == null)
			{
				L.w(TAG, "collection table with cloudPcId is not exist: " + cloudPcId);
				return isSuccess;
			}

			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			String escapedThumbRef = targetThumbRef.replace("'", "''");

			operationList.add(ContentProviderOperation.newUpdate(uri)
					.withSelection(PhotoCollectionTable.PhotoCollectionColumns.THUMB_REF + " = '"
							+ escapedThumbRef + "'", null)
					.withValue(PhotoCollectionTable.PhotoCollectionColumns.ORIENTATION, orientation)
					.build());
			operationList.add(ContentProviderOperation.newUpdate(uri)
					.withSelection(PhotoCollectionTable.PhotoCollectionColumns.PIN_THUMB_REF + " = '"
							+ escapedThumbRef + "'", null)
					.withValue(PhotoCollectionTable.PhotoCollectionColumns.PIN_ORIENTATION, orientation)
					.build());

			try
			{
				context.getContentResolver().applyBatch(PHOTO_CLOUD_MEDIA_AUTHORITY, operationList);
				isSuccess = true;
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			catch (OperationApplicationException e)
			{
				e.printStackTrace();
			}

			long endTime = System.currentTimeMillis();
			L.i(TAG, "update collection thumb complete, take time: " + (endTime - startTime));
		}
		return isSuccess;
	}

	/**
	 * Sets status to 8 when pinning and to 33 otherwise on every listed collection, and returns
	 * true when at least one row changed. A null or empty list, or a missing collection table,
	 * gives false without an update.
	 */
	public static boolean setCollectionStatus(Context context, long cloudPcId, ArrayList<String> collectionIdList, boolean isPin)
	{
		L.i(TAG, "setCollectionStatus begin");
		boolean isSuccess = false;
		if (context == null || collectionIdList == null || collectionIdList.size() <= 0)
		{
			L.w(TAG, "input parameter is null");
		}
		else
		{
			long startTime = System.currentTimeMillis();
			Uri uri = getMediaTableUri(context, PsnMediaTable.CATEGORY_ALBUM, cloudPcId, 2);
			if (uri == null)
			{
				L.w(TAG, "collection table with cloudPcId is not exist: " + cloudPcId);
				return isSuccess;
			}

			ContentValues values = new ContentValues();
			values.put(PhotoCollectionTable.PhotoCollectionColumns.STATUS,
					isPin ? 8 : 33);

			isSuccess = context.getContentResolver().update(uri,
					values,
					genWhereInString(PhotoCollectionTable.PhotoCollectionColumns.COLLECTION_ID, collectionIdList),
					null) > 0;

			long endTime = System.currentTimeMillis();
			L.i(TAG, "update collection thumb status, take time: " + (endTime - startTime));
		}
		return isSuccess;
	}

	/**
	 * Collection rows add orientation, video count and their pin_* counterparts to the base
	 * collection columns.
	 */
	public static class PhotoCollectionTable
	{
		public static class PhotoCollectionColumns extends CollectionColumnsBase
		{
			public static final String ORIENTATION = "orientation";
			public static final String PIN_ORIENTATION = "pin_orientation";
			public static final String VIDEO_COUNT = "video_count";
			public static final String PIN_VIDEO_COUNT = "pin_video_count";
		}

		/**
		 * Returns an empty string for a null or empty name, as the item table builders do.
		 */
		public static String createTableSql(String tableName)
		{
			if (tableName == null || tableName.length() == 0)
			{
				return "";
			}

			String sql = "CREATE TABLE IF NOT EXISTS "
					+ tableName
					+ " ("
					+ PhotoCollectionColumns.CREATE_BASE_COLLECTION_COLUMN
					+ ", "
					+ PhotoCollectionColumns.ORIENTATION
					+ " INTEGER DEFAULT " + 0 + ", "
					+ PhotoCollectionColumns.PIN_ORIENTATION + " INTEGER DEFAULT "
					+ 0 + ", "
					+ PhotoCollectionColumns.VIDEO_COUNT + " INTEGER DEFAULT 0, "
					+ PhotoCollectionColumns.PIN_VIDEO_COUNT + " INTEGER DEFAULT 0" + ")";

			return sql;
		}
	}

	/**
	 * DATE_TIME here is "col_date_time", not the item table's "date_time". pareFromItemTable reads
	 * the item constant and genContentValues writes this one.
	 */
	public static class CollectionColumnsBase
	{
		public static final String ID = "_id";
		public static final String CLOUD_PC_ID = "cloud_pc_id_ref";
		public static final String COLLECTION_ID = "collection_id_ref";
		public static final String MEDIA_SOURCE = "media_source";
		public static final String TITLE = "title";
		public static final String SORT_TYPE = "sort_type";
		public static final String STATUS = "status";
		public static final String THUMB_REF = "thumb_ref";
		public static final String PIN_THUMB_REF = "pin_thumb_ref";
		public static final String TOTAL_SIZE = "total_size";
		public static final String PIN_SIZE = "pin_size";
		public static final String COUNT = "count";
		public static final String PIN_COUNT = "pin_count";
		public static final String DATE_TIME = "col_date_time";
		public static final String PIN_DATE_TIME = "pin_col_date_time";

		/**
		 * status defaults to 33, and genContentValues never writes it, so inserted collections
		 * start at 33 until setCollectionStatus changes them; sort_type is never written by this
		 * class.
		 */
		public static final String CREATE_BASE_COLLECTION_COLUMN = ID + " INTEGER PRIMARY KEY, "
				+ CLOUD_PC_ID + " INTEGER, "
				+ COLLECTION_ID + " TEXT, "
				+ MEDIA_SOURCE + " INTEGER, "
				+ TITLE + " TEXT, "
				+ SORT_TYPE + " INTEGER, "
				+ STATUS + " INTEGER DEFAULT " + 33 + ", "
				+ THUMB_REF + " TEXT, "
				+ PIN_THUMB_REF + " TEXT, "
				+ TOTAL_SIZE + " INTEGER, "
				+ PIN_SIZE + " INTEGER, "
				+ COUNT + " INTEGER, "
				+ PIN_COUNT + " INTEGER, "
				+ DATE_TIME + " INTEGER, "
				+ PIN_DATE_TIME + " INTEGER";

		/**
		 * Uses the shared templates for _id and collection_id_ref, plus the composite indexes with
		 * status and with pin_count.
		 */
		public static void createIndexSql(SQLiteDatabase sqlDb, String tableName)
		{
			if (sqlDb == null || tableName == null || tableName.length() <= 0)
				return;
			else
			{
				sqlDb.execSQL(String.format(CREATE_INDEX_ID_SQL, tableName));
				sqlDb.execSQL(String.format(CREATE_INDEX_COLLECTIONID_SQL, tableName));
				sqlDb.execSQL(String.format(CREATE_INDEX_COLLECTIONID_STATUS_SQL, tableName));
				sqlDb.execSQL(String.format(CREATE_INDEX_COLLECTIONID_PINCOUNT_SQL, tableName));
			}
		}

		public static void deleteIndexSql(SQLiteDatabase sqlDb, String tableName)
		{
			if (sqlDb == null || tableName == null || tableName.length() <= 0)
				return;
			else
			{
				sqlDb.execSQL(String.format(DELETE_INDEX_ID_SQL, tableName));
				sqlDb.execSQL(String.format(DELETE_INDEX_COLLECTIONID_SQL, tableName));
				sqlDb.execSQL(String.format(DELETE_INDEX_COLLECTIONID_STATUS_SQL, tableName));
				sqlDb.execSQL(String.format(DELETE_INDEX_COLLECTIONID_PINCOUNT_SQL, tableName));
			}
		}
	}

	/**
	 * One row of the collection table, or one aggregated group from the item table. String fields
	 * start as empty strings, and parsing replaces nulls with empty strings through
	 * Sys.preventNullString, so compareCollection calls equals without null checks.
	 */
	public static abstract class BaseCollectionItem
	{
		public long id;
		public long cloudPCId;
		public String collectionId = "";
		public int mediaSource;
		public String title = "";
		public int sortType;
		public int status = 33;
		public String thumbRef = "";
		public String pinThumbRef = "";
		public long totalSize = 0;
		public long pinSize = 0;
		public int count = 0;
		public int pinCount = 0;
		public long dateTime = 0;
		public long pinDateTime = 0;
		public boolean traverseBit = false;

		/**
		 * Reads the current row; getCount() > 0 only checks that rows exist. Media source, status
		 * and sort type are not read, since the collection projection does not include them.
		 */
		public boolean parseFromColTable(Cursor cursor)
		{
			boolean validCursor = false;
			if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0)
			{
				validCursor = true;

				cloudPCId = cursor
						.getLong(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.CLOUD_PC_ID));
				collectionId = Sys.preventNullString(
						cursor.getString(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.COLLECTION_ID)), "");
				title = Sys.preventNullString(
						cursor.getString(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.TITLE)),
						"");
				dateTime = cursor
						.getLong(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.DATE_TIME));
				pinDateTime = cursor
						.getLong(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.PIN_DATE_TIME));
				totalSize = cursor
						.getLong(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.TOTAL_SIZE));
				count = cursor.getInt(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.COUNT));
				pinSize = cursor
						.getLong(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.PIN_SIZE));
				pinCount = cursor.getInt(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.PIN_COUNT));
				thumbRef = Sys.preventNullString(
						cursor.getString(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.THUMB_REF)),
						"");
				pinThumbRef = Sys.preventNullString(
						cursor.getString(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.PIN_THUMB_REF)), "");
			}

			return validCursor;
		}

		/**
		 * copyCommonColumn decides whether collection id, source and title are taken from the row;
		 * the title comes from the group's album_name. hideOnlineItem routes the date, count,
		 * thumbnail object id and size into the pin_* fields instead of the plain ones.
		 */
		public boolean pareFromItemTable(Cursor cursor, boolean copyCommonColumn, boolean hideOnlineItem)
		{
			boolean validCursor = false;
			if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0)
			{
				validCursor = true;
				if (copyCommonColumn)
				{
					collectionId = Sys.preventNullString(
							cursor.getString(cursor.getColumnIndexOrThrow(PhotoCloudMediaTable.PhotoCloudMediaColumns.COLLECTION_ID)), "");
					mediaSource = cursor.getInt(cursor
							.getColumnIndexOrThrow(PhotoCloudMediaTable.PhotoCloudMediaColumns.MEDIA_SOURCE));
					title = Sys.preventNullString(
							cursor.getString(cursor.getColumnIndexOrThrow(PhotoCloudMediaTable.PhotoCloudMediaColumns.ALBUM_NAME)),
							"");
				}
				if (hideOnlineItem)
				{
					pinDateTime = cursor.getLong(cursor
							.getColumnIndexOrThrow(PhotoCloudMediaTable.PhotoCloudMediaColumns.DATE_TIME));
					pinCount = cursor.getInt(cursor
							.getColumnIndexOrThrow(PhotoCollectionTable.PhotoCollectionColumns.COUNT));
					pinThumbRef = Sys.preventNullString(
							cursor.getString(cursor.getColumnIndexOrThrow(PhotoCloudMediaTable.PhotoCloudMediaColumns.OBJECT_ID)),
							"");
					pinSize = cursor.getLong(cursor
							.getColumnIndexOrThrow(PhotoCollectionTable.PhotoCollectionColumns.TOTAL_SIZE));
				}
				else
				{
					dateTime = cursor.getLong(cursor
							.getColumnIndexOrThrow(PhotoCloudMediaTable.PhotoCloudMediaColumns.DATE_TIME));
					count = cursor.getInt(cursor
							.getColumnIndexOrThrow(PhotoCollectionTable.PhotoCollectionColumns.COUNT));
					thumbRef = Sys.preventNullString(
							cursor.getString(cursor.getColumnIndexOrThrow(PhotoCloudMediaTable.PhotoCloudMediaColumns.OBJECT_ID)),
							"");
					totalSize = cursor.getLong(cursor
							.getColumnIndexOrThrow(PhotoCollectionTable.PhotoCollectionColumns.TOTAL_SIZE));
				}
			}
			return validCursor;
		}

		/**
		 * Writes everything except _id, status and sort_type; the table assigns _id and the status
		 * default.
		 */
		public ContentValues genContentValues()
		{
			ContentValues values = new ContentValues();
			values.put(PhotoCollectionColumns.CLOUD_PC_ID, cloudPCId);
			values.put(PhotoCollectionColumns.COLLECTION_ID, collectionId);
			values.put(PhotoCollectionColumns.MEDIA_SOURCE, mediaSource);
			values.put(PhotoCollectionColumns.TITLE, title);
			values.put(PhotoCollectionColumns.THUMB_REF, thumbRef);
			values.put(PhotoCollectionColumns.PIN_THUMB_REF, pinThumbRef);
			values.put(PhotoCollectionColumns.TOTAL_SIZE, totalSize);
			values.put(PhotoCollectionColumns.PIN_SIZE, pinSize);
			values.put(PhotoCollectionColumns.COUNT, count);
			values.put(PhotoCollectionColumns.PIN_COUNT, pinCount);
			values.put(PhotoCollectionColumns.DATE_TIME, dateTime);
			values.put(PhotoCollectionColumns.PIN_DATE_TIME, pinDateTime);

			return values;
		}

		/**
		 * Collects only the fields that differ, using the new item's values. Example: stored count
		 * 5 and title "Trip" against computed count 7 and title "Trip" return {count: 7}, while
		 * identical items return null. mediaSource is not compared.
		 */
		public ContentValues compareCollection(BaseCollectionItem newItem)
		{
			if (newItem == null)
			{
				L.w(TAG, "The collection to compare is null");
				return null;
			}

			ContentValues values = null;
			boolean createValues = false;

			if (!title.equals(newItem.title))
			{
				if (!createValues)
				{
					values = new ContentValues();
				}
				values.put(PhotoCollectionTable.PhotoCollectionColumns.TITLE, newItem.title);
			}
			if (!thumbRef.equals(newItem.thumbRef))
			{
				if (values == null)
				{
					values = new ContentValues();
				}
				values.put(PhotoCollectionTable.PhotoCollectionColumns.THUMB_REF, newItem.thumbRef);
			}
			if (!pinThumbRef.equals(newItem.pinThumbRef))
			{
				if (values == null)
				{
					values = new ContentValues();
				}
				values.put(PhotoCollectionTable.PhotoCollectionColumns.PIN_THUMB_REF,
						newItem.pinThumbRef);
			}
			if (totalSize != newItem.totalSize)
			{
				if (values == null)
				{
					values = new ContentValues();
				}
				values.put(PhotoCollectionTable.PhotoCollectionColumns.TOTAL_SIZE, newItem.totalSize);
			}
			if (pinSize != newItem.pinSize)
			{
				if (values == null)
				{
					values = new ContentValues();
				}
				values.put(PhotoCollectionTable.PhotoCollectionColumns.PIN_SIZE, newItem.pinSize);
			}
			if (count != newItem.count)
			{
				if (values == null)
				{
					values = new ContentValues();
				}
				values.put(PhotoCollectionTable.PhotoCollectionColumns.COUNT, newItem.count);
			}
			if (pinCount != newItem.pinCount)
			{
				if (values == null)
				{
					values = new ContentValues();
				}
				values.put(PhotoCollectionTable.PhotoCollectionColumns.PIN_COUNT, newItem.pinCount);
			}
			if (dateTime != newItem.dateTime)
			{
				if (values == null)
				{
					values = new ContentValues();
				}
				values.put(PhotoCollectionTable.PhotoCollectionColumns.DATE_TIME, newItem.dateTime);
			}
			if (pinDateTime != newItem.pinDateTime)
			{
				if (values == null)
				{
					values = new ContentValues();
				}
				values.put(PhotoCollectionTable.PhotoCollectionColumns.PIN_DATE_TIME,
						newItem.pinDateTime);
			}
			return values;
		}
	}

	/**
	 * Adds orientation and video count, each kept in a plain and a pin version like the base
	 * fields.
	 */
	public static class PhotoColItem extends BaseCollectionItem
	{
		public int orientation = 0;
		public int pinOrientation = 0;
		public int videoCount = 0;
		public int pinVideoCount = 0;

		@Override
		public boolean parseFromColTable(Cursor cursor)
		{
			if (!super.parseFromColTable(cursor))
			{
				return false;
			}
			orientation = cursor.getInt(cursor
					.getColumnIndexOrThrow(PhotoCollectionTable.PhotoCollectionColumns.ORIENTATION));
			pinOrientation = cursor
					.getInt(cursor
							.getColumnIndexOrThrow(PhotoCollectionTable.PhotoCollectionColumns.PIN_ORIENTATION));
			videoCount = cursor.getInt(cursor
					.getColumnIndexOrThrow(PhotoCollectionTable.PhotoCollectionColumns.VIDEO_COUNT));
			pinVideoCount = cursor
					.getInt(cursor
							.getColumnIndexOrThrow(PhotoCollectionTable.PhotoCollectionColumns.PIN_VIDEO_COUNT));
			return true;
		}

		@Override
		public boolean pareFromItemTable(Cursor cursor, boolean copyCommonColumn, boolean hideOnlineItem)
		{
			if (!super.pareFromItemTable(cursor, copyCommonColumn, hideOnlineItem))
			{
				return false;
			}
			// Orientation and video count go to the pin fields in the status-8 pass and to the
			// plain fields otherwise, following the base class split.
			if (hideOnlineItem)
			{
				pinOrientation = cursor.getInt(cursor
						.getColumnIndexOrThrow(PhotoCloudMediaTable.PhotoCloudMediaColumns.ORIENTATION));
				pinVideoCount = cursor.getInt(cursor
						.getColumnIndexOrThrow(PhotoCollectionTable.PhotoCollectionColumns.VIDEO_COUNT));
			}
			else
			{
				orientation = cursor.getInt(cursor
						.getColumnIndexOrThrow(PhotoCloudMediaTable.PhotoCloudMediaColumns.ORIENTATION));
				videoCount = cursor.getInt(cursor
						.getColumnIndexOrThrow(PhotoCollectionTable.PhotoCollectionColumns.VIDEO_COUNT));
			}
			return true;
		}

		@Override
		public ContentValues compareCollection(BaseCollectionItem newItem)
		{
			// Returns null for any item that is not a PhotoColItem, even when base fields differ.
			if (newItem == null || !(newItem instanceof PhotoColItem))
			{
				L.w(TAG, "The collection to compare is null or not the same type");
				return null;
			}

			// Starts from the base differences and creates a ContentValues only if the base found
			// none and a photo field differs.
			ContentValues values = super.compareCollection(newItem);
			PhotoColItem newCol = (PhotoColItem) newItem;
			if (orientation != newCol.orientation)
			{
				if (values == null)
				{
					values = new ContentValues();
				}
				values.put(
						PhotoCollectionTable.PhotoCollectionColumns.ORIENTATION,
						newCol.orientation);
			}
			if (pinOrientation != newCol.pinOrientation)
			{
				if (values == null)
				{
					values = new ContentValues();
				}
				values.put(
						PhotoCollectionTable.PhotoCollectionColumns.PIN_ORIENTATION,
						newCol.pinOrientation);
			}
			if (videoCount !=newCol.videoCount)
			{
				if (values == null)
				{
					values = new ContentValues();
				}
				values.put(
						PhotoCollectionTable.PhotoCollectionColumns.VIDEO_COUNT,
						newCol.videoCount);
			}
			if (pinVideoCount !=newCol.pinVideoCount)
			{
				if (values == null)
				{
					values = new ContentValues();
				}
				values.put(
						PhotoCollectionTable.PhotoCollectionColumns.PIN_VIDEO_COUNT,
						newCol.pinVideoCount);
			}
			return values;
		}

		/**
		 * Adds the four photo columns to the base values used for inserts.
		 */
		@Override
		public ContentValues genContentValues()
		{
			ContentValues values = super.genContentValues();
			values.put(PhotoCollectionColumns.ORIENTATION, orientation);
			values.put(PhotoCollectionColumns.PIN_ORIENTATION, pinOrientation);
			values.put(PhotoCollectionTable.PhotoCollectionColumns.VIDEO_COUNT, videoCount);
			values.put(PhotoCollectionTable.PhotoCollectionColumns.PIN_VIDEO_COUNT, pinVideoCount);
			return values;
		}
	}
}

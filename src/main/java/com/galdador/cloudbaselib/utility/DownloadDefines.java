/*
 * Shared constants that let the download services, their callers and their broadcast listeners
 * agree on service intent names, extra keys, command codes, status codes, broadcast actions and
 * the download table layout. A caller addresses one of the three per-media services, passes a
 * command code and its data under the extra keys, and listens for the broadcast actions that
 * report start, progress and completion for each media type. Both sides interoperate only while
 * they read the same constant, so a value changed here has to reach every sender and receiver that
 * uses it.
 */
package com.galdador.cloudbaselib.utility;

import android.net.Uri;

/**
 * Holds only static members and one nested type, so it is used without an instance, though the
 * implicit public constructor still allows one to be made.
 */
public class DownloadDefines {

	/**
	 * Service intent names, one per media app; each uses its own app's package prefix rather than
	 * the shared prefix used by the extras and most actions below.
	 */
	public static final String VIDEO_SERVICE_INTENT = "com.galdador.c5video.DownloadService";
	public static final String PHOTO_SERVICE_INTENT = "com.galdador.c5photo.DownloadService";
	public static final String MUSIC_SERVICE_INTENT = "com.galdador.c5music.DownloadService";

	/**
	 * Keys for intent extras. String literals declared static final are compile-time constants, so
	 * Java copies their values into every class that references them; after a value changes, all
	 * referencing code must be recompiled or it keeps using the old key.
	 */
	public final static String EXTRA_DOWNLOAD_PATH = "com.galdador.mvp.extra.DOWNLOAD_PATH";
	public static final String EXTRA_DOWNLOAD_ID = "com.galdador.mvp.extra.DOWNLOAD_ID";
	public static final String EXTRA_DOWNLOAD_IDS = "com.galdador.mvp.extra.DOWNLOAD_IDS";
	public static final String EXTRA_DOWNLOAD_DIALOG_SHOW = "com.galdador.mvp.extra.EXTRA_DOWNLOAD_DIALOG_SHOW";
	public final static String EXTRA_MEDIA_MOUNT_POINT = "com.galdador.mvp.extra.EXTRA_MEDIA_MOUNT_POINT";
	/**
	 * Command codes run consecutively from 1 through 22 with no gaps or repeats, so a new command
	 * should take 23 to stay distinct from every existing code.
	 */
	public static final int ACTION_NEW_DOWNLOAD = 1;
	public static final int ACTION_CANCEL_DOWNLOAD = 2;
	public static final int ACTION_RESUME_ALL_DOWNLOAD = 3;
	public static final int ACTION_FAILED_ALL_DOWNLOAD = 4;
	public static final int ACTION_NEW_DOWNLOAD_HANDLEBY_SERVICE = 5;
	public static final int ACTION_SET_PARAM_TO_SERVICE = 6;
    public final static int ACTION_SET_TASK_LIST = 7;
	public final static int ACTION_PAUSE_ALL_DOWNLOAD = 8;
    public final static int ACTION_NEW_COLLECTIONS_DOWNLOAD = 9;
    public final static int ACTION_CANCEL_COLLECTIONS_DOWNLOAD = 10;
    public final static int ACTION_DISMISS_DOWNLOAD_DIAG = 11;
    public final static int ACTION_CANCEL_ALL_DOWNLOAD = 12;
    public final static int ACTION_CHECK_IS_DOWNLOADING = 13;
    public final static int ACTION_GET_IS_PAUSED_BY_USER = 14;
    public final static int ACITON_GET_DOWNLOAD_QUEUE_SIZE = 15;
    public final static int ACTION_MOVE_DOWNLOADED_FILES = 16;
    public final static int ACTION_CORRECT_DOWNLOADED_FILES_PATH = 17;
    public final static int ACTION_RECOVER_DOWNLOAD_FILE_FROM_EXT_SD = 18;
    public final static int ACTION_UNPINED_DOWNLOADED_FILES = 19;
    public final static int ACTION_PRIORITY_NEW_DOWNLOAD = 20;
    public final static int ACTION_REMOVE_CACHE = 21;
    public final static int ACTION_MOVE_DIR_ACERCLOUD_FILES = 22;
	/**
	 * Network type codes reuse the values 1 and 2, which ACTION_NEW_DOWNLOAD and
	 * ACTION_CANCEL_DOWNLOAD also use, so a bare int does not show which group it came from.
	 */
	public static final int NETWORK_MOBILE = 1;
	public static final int NETWORK_WIFIE = 2;

    /**
     * Status codes: the main states are distinct powers of two (2, 4, 8, 16), the failure variants
     * take 17, 18 and 19 just above STATUS_FAILED, STATUS_UNKNOWN is -1 and STATUS_NONE is 0x21,
     * which is 33; all nine values differ, so each maps back to one state.
     */
    public static final int STATUS_NONE = 0x21;
	public static final int STATUS_UNKNOWN = -1;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_SUCCESS = 8;
	public static final int STATUS_FAILED = 16;
    /**
     * These failure variants are whole values, not bits added to STATUS_FAILED: 19 equals 17 | 18,
     * so testing single bits would read path-not-found as both other failures at once, while
     * comparing the full value tells them apart.
     */
    public static final int STATUS_FAILED_OFFLINE = 17;
    public static final int STATUS_FAILED_UNLINK = 18;
    public static final int STATUS_FAILED_PATH_NOT_FOUND = 19;

	public final static String EXTRA_DOWNLOAD_STATUS = "com.galdador.mvp.extra.DOWNLOAD_STATUS";

	// progress
	public final static String EXTRA_DOWNLOAD_PROGRESS = "com.galdador.mvp.extra.DOWNLOAD_PROGRESS";
    public final static String EXTRA_DOWNLOAD_PROGRESSED_ITEM = "com.galdador.mvp.extra.EXTRA_DOWNLOAD_PROGRESSED_ITEM";
	public final static String EXTRA_DOWNLOAD_TOTALITEMS = "com.galdador.mvp.extra.EXTRA_DOWNLOAD_TOTALITEMS";
	public final static String EXTRA_DOWNLOAD_PERCENTAGE = "com.galdador.mvp.extra.EXTRA_DOWNLOAD_PERCENTAGE";
	public static final String EXTRA_DOWNLOAD_APPTYPPE = "com.galdador.mvp.extra.DOWNLOAD_APPTYPPE";
    public final static String EXTRA_MOVE_SRC_DOWNLOAD_PATH = "com.galdador.mvp.extra.EXTRA_MOVE_SRC_DOWNLOAD_PATH";
    public final static String EXTRA_MOVE_DEST_DOWNLOAD_PATH = "com.galdador.mvp.extra.EXTRA_MOVE_DEST_DOWNLOAD_PATH";
    public final static String EXTRA_DOWNLOAD_TASKITEMS = "com.galdador.mvp.extra.DOWNLOAD_TASKITEMS";

	/**
	 * Declared as long, so it compares with long ids without a cast; -1 cannot equal any
	 * non-negative id.
	 */
	public static final long INVALID_DOWNLOAD_ID = -1;

    /**
     * Broadcast action names. The video, photo and music groups that follow are parallel, each
     * with START, COMPLETE, PROGRESS, CHECK_DOWNLOADING, GET_PAUSED_BY_USER and GET_QUEUE_SIZE.
     * The GET_QUEUE_SIZE strings repeat ACTION_ inside their value while the others do not, so
     * each string must be copied exactly rather than rebuilt from the naming pattern.
     */
    public static final String ACTION_UPDATE_TOTAL_ITEM = "com.galdador.mvp.action.ACTION_UPDATE_TOTAL_ITEM";
    public static final String ACTION_UPDATE_PROGRESS = "com.galdador.mvp.action.ACTION_UPDATE_PROGRESS";
    public static final String ACTION_UPDATE_MESSAGE_TEXT = "com.galdador.mvp.action.ACTION_UPDATE_MESSAGE_TEXT";
    public static final String ACTION_DOWNLOAD_VIDEO_START = "com.galdador.mvp.action.DOWNLOAD_VIDEO_START";
    public static final String ACTION_DOWNLOAD_VIDEO_COMPLETE = "com.galdador.mvp.action.DOWNLOAD_VIDEO_COMPLETE";
    public static final String ACTION_DOWNLOAD_VIDEO_PROGRESS = "com.galdador.mvp.action.DOWNLOAD_VIDEO_PROGRESS";
    public static final String ACTION_DOWNLOAD_VIDEO_CHECK_DOWNLOADING = "com.galdador.mvp.action.DOWNLOAD_VIDEO_CHECK_DOWNLOADING";
    public static final String ACTION_DOWNLOAD_VIDEO_GET_PAUSED_BY_USER = "com.galdador.mvp.action.DOWNLOAD_VIDEO_GET_PAUSED_BY_USER";
    public static final String ACTION_DOWNLOAD_VIDEO_GET_QUEUE_SIZE = "com.galdador.mvp.action.ACTION_DOWNLOAD_VIDEO_GET_QUEUE_SIZE";

    public static final String ACTION_DOWNLOAD_PHOTO_START = "com.galdador.mvp.action.DOWNLOAD_PHOTO_START";
    public static final String ACTION_DOWNLOAD_PHOTO_COMPLETE = "com.galdador.mvp.action.DOWNLOAD_PHOTO_COMPLETE";
    public static final String ACTION_DOWNLOAD_PHOTO_PROGRESS = "com.galdador.mvp.action.DOWNLOAD_PHOTO_PROGRESS";
    public static final String ACTION_DOWNLOAD_PHOTO_CHECK_DOWNLOADING = "com.galdador.mvp.action.DOWNLOAD_PHOTO_CHECK_DOWNLOADING";
    public static final String ACTION_DOWNLOAD_PHOTO_GET_PAUSED_BY_USER = "com.galdador.mvp.action.DOWNLOAD_PHOTO_GET_PAUSED_BY_USER";
    public static final String ACTION_DOWNLOAD_PHOTO_GET_QUEUE_SIZE = "com.galdador.mvp.action.ACTION_DOWNLOAD_PHOTO_GET_QUEUE_SIZE";

    public static final String ACTION_DOWNLOAD_MUSIC_START = "com.galdador.mvp.action.DOWNLOAD_MUSIC_START";
    public static final String ACTION_DOWNLOAD_MUSIC_COMPLETE = "com.galdador.mvp.action.DOWNLOAD_MUSIC_COMPLETE";
    public static final String ACTION_DOWNLOAD_MUSIC_PROGRESS = "com.galdador.mvp.action.DOWNLOAD_MUSIC_PROGRESS";
    public static final String ACTION_DOWNLOAD_MUSIC_CHECK_DOWNLOADING = "com.galdador.mvp.action.DOWNLOAD_MUSIC_CHECK_DOWNLOADING";
    public static final String ACTION_DOWNLOAD_MUSIC_GET_PAUSED_BY_USER = "com.galdador.mvp.action.DOWNLOAD_MUSIC_GET_PAUSED_BY_USER";
    public static final String ACTION_DOWNLOAD_MUSIC_GET_QUEUE_SIZE = "com.galdador.mvp.action.ACTION_DOWNLOAD_MUSIC_GET_QUEUE_SIZE";

    public static final String ACTION_CONTROL_DOWNLOAD_DIALOG = "com.galdador.mvp.action.ACTION_CONTROL_DOWNLOAD_DIALOG";
    public static final String EXTRA_DOWNLOAD_ITEMS = "com.galdador.mvp.extra.EXTRA_DOWNLOAD_ITEMS";
    public static final String EXTRA_DOWNLOAD_COLLECTIONS = "com.galdador.mvp.extra.COLLECTIONS";
    public static final String EXTRA_DOWNLOAD_COLLECTION_TYPE = "com.galdador.mvp.extra.COLLECTION_TYPE";
    public static final String EXTRA_DOWNLOAD_TASKID = "com.galdador.mvp.extra.DOWNLOAD_TASKID";
	public static final String EXTRA_DOWNLOAD_REQ_DATA = "com.galdador.mvp.extra.DOWNLOAD_REQ_DATA";
    public static final String EXTRA_DOWNLOAD_ACTION = "com.galdador.mvp.extra.DOWNLOAD_ACTION";
    public static final String EXTRA_MOVEFILE_INSUFFICIENT_SPACE = "com.galdador.mvp.extra.EXTRA_MOVEFILE_INSUFFICIENT_SPACE";
    public static final String EXTRA_MOVEFILE_MOVED_COUNT = "com.galdador.mvp.extra.EXTRA_MOVEFILE_MOVED_COUNT";
    public static final String EXTRA_MOVEFILE_TOTALITEMS = "com.galdador.mvp.extra.EXTRA_MOVEFILE_TOTALITEMS";
	public static final String EXTRA_DOWNLOAD_MANUALLY_ACTION = "com.galdador.mvp.extra.DOWNLOAD_MANUALLY_ACTION";

    /**
     * File-move broadcasts, one START, COMPLETE and PROGRESS triple per media type, parallel to
     * the download groups but without the query actions.
     */
    public static final String ACTION_MOVEFILE_PHOTO_START = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_START";
    public static final String ACTION_MOVEFILE_PHOTO_COMPLETE = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_COMPLETE";
    public static final String ACTION_MOVEFILE_PHOTO_PROGRESS = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_PROGRESS";

    public static final String ACTION_MOVEFILE_VIDEO_START = "com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_START";
    public static final String ACTION_MOVEFILE_VIDEO_COMPLETE = "com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_COMPLETE";
    public static final String ACTION_MOVEFILE_VIDEO_PROGRESS = "com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_PROGRESS";

    public static final String ACTION_MOVEFILE_MUSIC_START = "com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_START";
    public static final String ACTION_MOVEFILE_MUSIC_COMPLETE = "com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_COMPLETE";
    public static final String ACTION_MOVEFILE_MUSIC_PROGRESS = "com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_PROGRESS";

    /**
     * Photo-only actions; this class defines no video or music counterparts for them.
     */
    public static final String ACTION_DOWNLOAD_PHOTO_FOR_ACER_SHARE = "com.galdador.mvp.action.ACTION_DOWNLOAD_PHOTO_FOR_ACER_SHARE";
    public static final String ACTION_DOWNLOAD_PHOTO_FOR_SETAS = "com.galdador.mvp.action.ACTION_DOWNLOAD_PHOTO_FOR_SETAS";
    public static final String ACTION_DOWNLOAD_PHOTO_FOR_ACER_SHARE_ADD_ALBUM = "com.galdador.mvp.action.ACTION_DOWNLOAD_PHOTO_FOR_ACER_SHARE_ADD_ALBUM";
	/**
	 * Its value sits under a pinmanager segment instead of the action or extra segments used
	 * elsewhere, so it must be used as written and not assembled from the usual pattern.
	 */
	public static final String PIN_NOTIFICATION_CLICKED = "com.galdador.mvp.pinmanager.NOTIFICATION_CLICKED";

    /**
     * Cache-clear events have only a COMPLETE action per media type, with no START or PROGRESS
     * counterpart as the move and download groups have.
     */
    public static final String ACTION_CLEARCACHE_PHOTO_COMPLETE = "com.galdador.mvp.action.ACTION_CLEARCACHE_PHOTO_COMPLETE";
    public static final String ACTION_CLEARCACHE_VIDEO_COMPLETE = "com.galdador.mvp.action.ACTION_CLEARCACHE_VIDEO_COMPLETE";
    public static final String ACTION_CLEARCACHE_MUSIC_COMPLETE = "com.galdador.mvp.action.ACTION_CLEARCACHE_MUSIC_COMPLETE";

    /**
     * Unlike the other actions, these use the per-app prefixes com.galdador.c5photo, com.galdador.c5video
     * and com.galdador.c5music instead of com.galdador.mvp. Senders and receivers must use these exact
     * strings.
     */
    public static final String ACTION_MOVING_ACERCLOUD_DIR_DATA_PHOTO_START = "com.galdador.c5photo.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_PHOTO_START";
    public static final String ACTION_MOVING_ACERCLOUD_DIR_DATA_PHOTO_COMPLETE = "com.galdador.c5photo.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_PHOTO_COMPLETE";
    public static final String ACTION_MOVING_ACERCLOUD_DIR_DATA_PHOTO_PROGRESS = "com.galdador.c5photo.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_PHOTO_PROGRESS";

    public static final String ACTION_MOVING_ACERCLOUD_DIR_DATA_VIDEO_START = "com.galdador.c5video.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_VIDEO_START";
    public static final String ACTION_MOVING_ACERCLOUD_DIR_DATA_VIDEO_COMPLETE = "com.galdador.c5video.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_VIDEO_COMPLETE";
    public static final String ACTION_MOVING_ACERCLOUD_DIR_DATA_VIDEO_PROGRESS = "com.galdador.c5video.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_VIDEO_PROGRESS";

    public static final String ACTION_MOVING_ACERCLOUD_DIR_DATA_MUSIC_START = "com.galdador.c5music.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_MUSIC_START";
    public static final String ACTION_MOVING_ACERCLOUD_DIR_DATA_MUSIC_COMPLETE = "com.galdador.c5music.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_MUSIC_COMPLETE";
    public static final String ACTION_MOVING_ACERCLOUD_DIR_DATA_MUSIC_PROGRESS = "com.galdador.c5music.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_MUSIC_PROGRESS";

	/**
	 * EXTRA_PIN_APP_TYPE and EXTRA_DOWNLOAD_APPTYPPE are separate keys with different strings, so
	 * a value put under one cannot be read back with the other.
	 */
	public static final String EXTRA_DOWNLOAD_HTTP_COUNT = "com.galdador.mvp.extra.DOWNLOAD_HTTP_COUNT";
	public static final String EXTRA_PIN_RESUME_NOTIFY = "com.galdador.mvp.extra.PIN_RESUME_NOTIFY";
    public static final String EXTRA_PIN_OBJECT_LIST = "com.galdador.mvp.extra.PIN_OBJECT_LIST";
    public static final String EXTRA_PIN_APP_TYPE = "com.galdador.mvp.extra.PIN_APP_TYPE";
	public static final String EXTRA_MIGRATING_INTERNAL_PINED_FILES = "com.galdador.mvp.extra.MIGRATING_INTERNAL_PINED_FILES";
	/**
	 * 4000 * 10 is folded at compile time into the single int 40000, and 8192 below is 2 to the
	 * 13th; both are inlined into callers like the string constants.
	 */
	public static final int CONNECT_TIMEOUT = 4000 * 10;
	public static final int SOCKET_BUFFER_SIZE = 8192;
	/**
	 * Transfer result, transferred size, percent and item id travel as four separate extras, so a
	 * receiver that needs several of them reads each key on its own.
	 */
	public static final String EXTRA_CLOUD_TRANS_RESULT = "com.galdador.mvp.extra.CLOUD_TRANS_RESULT";
    public static final String EXTRA_CLOUD_TRANS_TRANSFERRED_SIZE = "com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE";
    public static final String EXTRA_CLOUD_TRANS_TRANSFERRED_PERCENT = "com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_PERCENT";
    public static final String EXTRA_CLOUD_TRANS_ITEM_ID = "com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID";
	public static final String EXTRA_IGNORE_TRAVERSE_TIME = "com.galdador.mvp.extra.IGNORE_TRAVERSE_TIME";

	/**
	 * Column names and the statement that creates the download table sit together, so the SQL
	 * always names the same columns that code reaches through these constants.
	 */
	public static class DBDownload {
		public static final String ID = "_id";
		public static final String URL = "_url";
		public static final String TARGET = "_target";
		public static final String TOTAL_SIZE = "_total_size";
		public static final String DOWNLOADED_SIZE = "_downloaded_size";
		public static final String STATUS = "_status";
		/**
		 * Only this column has a default, so a row inserted without it reads back 0, while the
		 * other columns read back NULL when omitted.
		 */
		public static final String CAN_RESUME = "_can_resume";
		public static final String TABLE_NAME = "DBDownload";

		/**
		 * Built once when the class initializes. Filling the format with the constants above gives
		 * CREATE TABLE DBDownload (_id INTEGER PRIMARY KEY, _url text, _target text, _total_size
		 * INTEGER, _downloaded_size INTEGER, _status INTEGER, _can_resume INTEGER DEFAULT 0). The
		 * seven placeholders after the table name match the seven column arguments in order, so a
		 * new column needs a placeholder and an argument at the same position; a missing argument
		 * makes String.format throw. The statement lacks IF NOT EXISTS, so it fails on a database
		 * that already holds the table.
		 */
		public static final String CREATE_TABLE_SQL = String.format("CREATE TABLE " + "%s (%s INTEGER PRIMARY KEY, %s text, %s text, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER DEFAULT 0)", TABLE_NAME, ID, URL, TARGET, TOTAL_SIZE, DOWNLOADED_SIZE, STATUS, CAN_RESUME);
	}

	/**
	 * Provider authorities stay private, so other classes reach the providers through the Uri
	 * fields below rather than the raw strings.
	 */
	private static final String VIDEO_DMATHORITY = "com.galdador.c5video.DownloadProvider";
	private static final String PHOTO_DMATHORITY = "com.galdador.c5photo.DownloadProvider";
	private static final String MUSIC_DMATHORITY = "com.galdador.c5music.DownloadProvider";

	public static final Uri PHOTO_DM_CONTENT_URI = Uri.parse("content://" + PHOTO_DMATHORITY);
	public static final Uri VIDEO_DM_CONTENT_URI = Uri.parse("content://" + VIDEO_DMATHORITY);
	public static final Uri MUSIC_DM_CONTENT_URI = Uri.parse("content://" + MUSIC_DMATHORITY);
}

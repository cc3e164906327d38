/*
 * Holds shared constants for the docs feature: preference keys, broadcast action and extra names,
 * the table layout and content URI of the local docs cache, and integer codes for sorting, file
 * categories, message kinds, download and cloud-list results and transfer state. The nested
 * classes only group names by use. No code runs and nothing keeps state, so no call order applies.
 * Every value is a compile-time constant, so classes that use one copy it in when they are
 * compiled, and changing a value means rebuilding those classes too.
 */
package com.galdador.remotefiles.utility;

public class DocsDef {
    public static final String PREFERENCE_FIRST_SIGNIN_DOCS = "preference_first_signin_docs";
    public final static String PREFERENCE_IS_UPLOADING = "preference_is_uploading";
    public static final String ACTION_DOCS_START_MONITOR = "com.galdador.ccd.action.ACTION_DOCS_START_MONITOR";
    public static final String ACTION_DOCS_FILE_CHANGED = "com.galdador.ccd.action.ACTION_DOCS_FILE_CHANGED";
    public static final String EXTRA_DOCS_FILE_CHANGED_TYPE =
            "com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_TYPE";
    public static final String EXTRA_DOCS_FILE_CHANGED_PATH =
            "com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_PATH";
    public static final String DOCS_FILE_MONITOR_CHANGED_TYPE_CLOSE_WRITE =
            "CLOSE_WRITE";
    public static final String DOCS_FILE_MONITOR_CHANGED_TYPE_CLOSE_MOVE_TO =
            "MOVED_TO";
    public final static String EXTRA_DOCS_CACHE_PATH =
            "com.galdador.ccd.extra.EXTRA_DOCS_CACHE_PATH";
    public final static String EXTRA_DOCS_MODIFY_TIME =
            "com.galdador.ccd.extra.EXTRA_DOCS_MODIFY_TIME";
    public final static String EXTRA_DOCS_ENGINE_STATE =
            "com.galdador.ccd.extra.EXTRA_DOCS_ENGINE_STATE";
    public final static String ACTION_DOCS_ENGINE_STATE_CHANGE =
            "com.galdador.ccd.action.ACTION_DOCS_ENGINE_STATE_CHANGE";
    public final static String ACTION_DOCS_DATASET_COMPLETION =
            "com.galdador.ccd.action.ACTION_DOCS_DATASET_COMPLETION";
    public final static String EXTRA_DOCS_CHANGE_TYPE =
            "com.galdador.ccd.extra.EXTRA_DOCS_CHANGE_TYPE";
    public final static String EXTRA_DOCS_DOCUMENT_NAME =
            "com.galdador.ccd.extra.EXTRA_DOCS_DOCUMENT_NAME";
    public final static String EXTRA_DOCS_COMP_ID =
            "com.galdador.ccd.extra.EXTRA_DOCS_COMP_ID";
    public final static String EXTRA_DOCS_REVISION =
            "com.galdador.ccd.extra.EXTRA_DOCS_REVISION";
    public final static String EXTRA_DOCS_RESULT =
            "com.galdador.ccd.extra.EXTRA_DOCS_RESULT";
    public final static String EXTRA_DOCS_FILE_PATH_AND_NAME =
            "com.galdador.ccd.extra.EXTRA_DOCS_FILE_PATH_AND_NAME";
    /**
     * Evaluates to 104,857,600 (100 × 1024 × 1024). The product is worked out in int and stays
     * below Integer.MAX_VALUE, so widening it to long loses nothing. A factor above 2047 in place
     * of 100 would overflow the int arithmetic before widening, unless one operand is made long.
     */
    public static final long cacheMaxSize = 1024 * 1024 * 100;

    /**
     * Names for the docs cache database, its one table and its columns, plus the provider
     * authority and the URI built from it.
     */
    public final class CACHE {
        public static final String DB_CACHE = "docs_cache.db";
        public static final int DB_VERSION = 1;
        public static final String TB_DOCS = "docs";
        public static final String DOCS_URI = "content://" + CACHE.DB_CACHE_AUTHORITY + "/docs";
        public static final String DB_CACHE_AUTHORITY = "com.galdador.remotefiles.provider.DocsCacheProvider";
        public final static int TB_DOCS_CODE = 1;
        public static final String COL_COMP_ID = "comp_id";
        public static final String COL_CATEGORY = "category";
        public static final String COL_TYPE = "type";
        public static final String COL_NAME = "name";
        public static final String COL_PATH = "path";
        public static final String COL_TITLE = "title";
        public static final String COL_EXTENSION = "extension";
        public static final String COL_VERSION = "version";
        public static final String COL_NUM_OF_REVISION = "num_of_revision";
        public static final String COL_REVISION = "revision";
        public static final String COL_SIZE = "size";
        public static final String COL_PREVIEW_URI = "preview_uri";
        public static final String COL_DOWNLOAD_URL = "download_url";
        public final static String COL_DOWNLOAD_PATH = "download_path";
        public static final String COL_IS_DOWNLOADED = "is_downloaded";
        public static final String COL_DOWNLOAD_FILE_TIME = "download_file_time";
        public static final String COL_ORIGIN_DEVICE = "origin_device";
        public static final String COL_ORIGIN_DEVICE_NAME = "origin_device_name";
        public static final String COL_UPDATE_DEVICE = "update_device";
        public static final String COL_DATETIME = "datetime";
        public static final String COL_LAST_CHANGED = "last_changed";

        /**
         * IF NOT EXISTS makes running this again on an existing database do nothing. comp_id and
         * preview_uri are both UNIQUE NOT NULL, so under default conflict handling an insert that
         * repeats or omits either one fails. The other NOT NULL text columns must also be
         * supplied. category defaults to 0, the same value as DOCS.CATEGORY_UNKNOWN.
         */
        public static final String CREATE_DOCS_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TB_DOCS + "( " +
                        COL_COMP_ID + " TEXT UNIQUE NOT NULL, " +
                        COL_CATEGORY + " INTEGER DEFAULT 0, " +
                        COL_TYPE + " TEXT NOT NULL, " +
                        COL_NAME + " TEXT NOT NULL, " +
                        COL_PATH + " TEXT NOT NULL, " +
                        COL_TITLE + " TEXT NOT NULL, " +
                        COL_EXTENSION + " TEXT NOT NULL, " +
                        COL_VERSION + " INTEGER DEFAULT 0, " +
                        COL_NUM_OF_REVISION + " INTEGER DEFAULT 0, " +
                        COL_REVISION + " INTEGER DEFAULT 0, " +
                        COL_SIZE + " INTEGER DEFAULT 0, " +
                        COL_PREVIEW_URI + " TEXT UNIQUE NOT NULL, " +
                        COL_DOWNLOAD_URL + " TEXT, " +
                        COL_DOWNLOAD_PATH + " TEXT, " +
                        COL_IS_DOWNLOADED + " INTEGER DEFAULT 0, " +
                        COL_DOWNLOAD_FILE_TIME + " INTEGER DEFAULT 0, " +
                        COL_ORIGIN_DEVICE + " INTEGER, " +
                        COL_ORIGIN_DEVICE_NAME + " TEXT, " +
                        COL_UPDATE_DEVICE + " INTEGER, " +
                        COL_DATETIME + " TEXT NOT NULL, " +
                        COL_LAST_CHANGED + " INTEGER " +");";

    }

    public final class ACTION {
        /**
         * Uses the Android framework's login-accounts-changed broadcast action, not a string under
         * the app's own action prefix.
         */
        public final static String ACERCLOUD_ACCOUNT_CHANGED = "android.accounts.LOGIN_ACCOUNTS_CHANGED";
        public final static String DOCS_DATASET_CONTENT_CHANGED = "com.galdador.ccd.action.ACTION_DOCS_DATASET_CONTENT_CHANGE";
        public final static String ACERCLOUD_ACCOUNT_REMOVED = "com.galdador.ccd.action.ACTION_ACERCLOUD_REMOVED_ACCOUNT";
        /**
         * Same string as the outer ACTION_DOCS_ENGINE_STATE_CHANGE, so a receiver registered under
         * either name gets the same broadcast.
         */
        public final static String DOCS_ENGINE_STATE_CHANGED =
                "com.galdador.ccd.action.ACTION_DOCS_ENGINE_STATE_CHANGE";
        /**
         * Same string as the outer ACTION_DOCS_DATASET_COMPLETION.
         */
        public final static String DOCS_UPLOAD_COMPLETED =
                "com.galdador.ccd.action.ACTION_DOCS_DATASET_COMPLETION";

    }

    public final class INTENT {
        public static final String DOCS = "docs";
        public static final String CATEGORY = "category";
    }

    /**
     * These sort codes start at 1, while the outer SORTING_TYPE_* codes start at 0.
     * DocsListComparator switches only on the outer codes, so SORTING_BY_DATE (2) used as its sort
     * type matches no case. compareByName and compareByDate test only for ORDER_ASC and treat any
     * other value as descending.
     */
    public final class DOCS {
        public static final int SORTING_BY_NAME = 1;
        public static final int SORTING_BY_DATE = 2;

        public static final int ORDER_ASC = 1;
        public static final int ORDER_DESC = 2;

        /**
         * Category codes run from 0 to 4, with 0 for unknown, matching the cache table's category
         * default. They are a separate numbering from TYPE_WORD, TYPE_PPT and TYPE_EXCEL, which
         * start at 0.
         */
        public final static int CATEGORY_UNKNOWN = 0;
        public final static int CATEGORY_DOCUMENT = 1;
        public final static int CATEGORY_PRESENTATION = 2;
        public final static int CATEGORY_SPREADSHEET = 3;
        public static final int CATEGORY_PDF = 4;
    }

    /**
     * Each message code from 1 to 12 is distinct within this group. The value 12 here for
     * LOCAL_HTTP_INFO_ERROR is unrelated to DownloadStatus.LOCAL_HTTP_INFO_ERROR, which is 4.
     */
    public final class MSG {
        public final static int QUERY_CACHE_COMPLETED = 1;
        public final static int QUERY_CLOUD_COMPLETED = 2;
        public final static int QUERY_CONFLICT_COMPLETED = 3;
        public final static int DOWNLOAD_COMPLETED = 4;
        public final static int DOWNLOAD_PROGRESS = 5;
        public final static int DELETE_COMPLETED = 6;
        public final static int SEARCH_TITLE_COMPLETED = 7;
        public final static int INFO_PANEL_TIMEOUT = 8;
        public final static int UPDATE_INFO_PANEL = 9;
        public final static int REFRESH_UI_LIST = 10;
        public final static int SOCKET_TIMEOUT = 11;
        public final static int LOCAL_HTTP_INFO_ERROR = 12;
    }
    
    /**
     * Download outcome codes: 0 for success and 1 to 8 for distinct failure or cancel causes.
     */
    public final class DownloadStatus {
        public final static int SUCCESS = 0;
        public final static int PATH_ERROR = 1;
        public final static int SPACE_NOT_ENOUGH = 2;
        public final static int HTTP_CLIENT_ERROR = 3;
        public final static int LOCAL_HTTP_INFO_ERROR = 4;
        public final static int HTTP_RESPONSE_ERROR = 5;
        public final static int CANCEL = 6;
        public final static int IO_EXCEPTION = 7;
        public final static int EXCEPTION = 8;
    }

    /**
     * Cloud-list query outcomes: 0 for success, positive codes for network trouble, and -1 for
     * anything else.
     */
    public final class QueryCloudListStatus {
        public final static int SUCCESS = 0;
        public final static int NETWORK_ERROR = 1;
        public final static int NETWORK_LIMITED = 2;
        public final static int UNKNOWN_ERROR = -1;
    }

    public final class Status {
        public static final int NORMAL = 0;
        public static final int UPLOADING = 1;
        public static final int DOWNLOADING = 2;
    }

    public final static int TYPE_WORD = 0;
    public final static int TYPE_PPT = 1;
    public final static int TYPE_EXCEL = 2;

    public static final String PREFERENCE_SORTING_TYPE = "PREFERENCE_SORTING_TYPE";
    public static final String PREFERENCE_LAST_VIEW_PAGE = "PREFERENCE_LAST_VIEW_PAGE";

    /**
     * DocsListComparator switches on these codes. Its field defaults to 0, so a comparator whose
     * sort type is never set sorts by date.
     */
    public static final int SORTING_TYPE_DATE = 0;
    public static final int SORTING_TYPE_NAME = 1;

    /**
     * The private constructor stops code outside the class from creating a DocsDef.
     */
    private DocsDef() {
    }
}

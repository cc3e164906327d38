/*
 * Works out which of three media apps (music, video, photo) the host process is, using the 0/1/2
 * app type from Sys.getAcerCloudAppType. From that it sets the pin content provider Uri and the
 * cloud service action, and publishes the album table Uri into the shared static DBPinAlbum.URI.
 * Subclasses implement pin, unpin and failed-item listing for ImageDLItem lists. isInitialized
 * reports whether a subclass has set mDownloadManager. The static helpers build pin_temp or
 * per-user pin folder paths on cache or external storage, creating the folders in some cases. The
 * nested DB* classes hold column names and CREATE TABLE statements for the item and album tables.
 */
package com.galdador.cloudbaselib.component.downloader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.util.ArrayList;

public abstract class AbstractPinManager {
    protected static final String TAG = "AbstractPinManager";

    /**
     * Media-type codes in a range separate from the 0/1/2 app type read in the constructor; the
     * constructor does not use them to pick the content Uri.
     */
    public static final int APP_PHOTO = 0x10;
    public static final int APP_MUSIC = 0x11;
    public static final int APP_VIDEO = 0x12;
    public static final int APP_ALL = 0x20;

    public static final int COLLECTION_TYPE_UNKNOWN = 0;
    public static final int COLLECTION_TYPE_ALBUM = 1;
    public static final int COLLECTION_TYPE_ARTIST = 2;
    public static final int COLLECTION_TYPE_GENRE = 3;

	public static final String PHOTO_PIN_AUTHORITY = "com.galdador.c5photo.PinDbProvider";
	public static final Uri PHOTO_BASE_URI = Uri.parse("content://" + PHOTO_PIN_AUTHORITY);
    public static final String VIDEO_PIN_AUTHORITY = "com.galdador.c5video.PinDbProvider";
    public static final Uri VIDEO_BASE_URI = Uri.parse("content://" + VIDEO_PIN_AUTHORITY);
    public static final String MUSIC_PIN_AUTHORITY = "com.galdador.c5music.PinDbProvider";
    public static final Uri MUSIC_BASE_URI = Uri.parse("content://" + MUSIC_PIN_AUTHORITY);

    public static final String SQL_SYNTAX = "sql_sytax";

	protected Context mContext = null;
	protected ContentResolver mContentResolver;
    protected DownloadManager mDownloadManager = null;
    /**
     * Every initial() call with a non-null context resets this to false, so setWifiOnly must come
     * after initial to take effect.
     */
    protected boolean mWifiOnly = false;
    /**
     * mPsnUri and mCloudPCId change together, and only in updateCloudPCIdInformations when the
     * stored device id differs from the current one.
     */
    protected Uri mPsnUri = null;
    protected long mCloudPCId = -1;
    protected int mAppType;
    protected String mServiceIntent;
    public Uri mContentUri;

	/**
	 * Falls back to the internal cache dir when getExternalCacheDir returns null. Unlike
	 * generatePinRootPath, this only builds the path string and creates no folder.
	 */
	public static String getPinRootPath(Context context) {
        File mainStorageDir = context.getExternalCacheDir();
        if (null == mainStorageDir) {
            mainStorageDir = context.getCacheDir();
        }

        String MAIN_ROOT =  Sys.includeTrailingPathDelimitor(mainStorageDir.toString());

		return new StringBuilder(MAIN_ROOT).append("pin_temp/").toString();
	}

    public abstract void addItemPinRequest(ArrayList<? extends ImageDLItem> items);
    public abstract void addItemUnpinRequest(ArrayList<? extends ImageDLItem> items);
    public abstract ArrayList<ImageDLItem> getUnsuccessPinItem();

	public static class DBItem {
		public long id;
		public String objectId;
		public long downloadId;
		public String itemName;
		public String srcUrl;
        public int appType;
	}

	public static class DBPinItem {
		public static final String TABLE_NAME = "DBItem";
        /**
         * Not assigned anywhere in this class, unlike DBPinAlbum.URI.
         */
        public static Uri URI;
		public static final String ID = "_id";
		public static final String OBJECT_ID = "_object_id";
		public static final String DOWNLOAD_ID = "_download_id";
		public static final String ITEM_NAME = "_item_name";
		public static final String SRC_URL = "_src_url";
        public static final String APP_TYPE = "_app_type";
		/**
		 * Produces CREATE TABLE DBItem (_id INTEGER PRIMARY KEY, _object_id text, _download_id
		 * INTEGER, _item_name text, _src_url text, _app_type INTEGER), one column per DBItem
		 * field.
		 */
		public static final String CREATE_TABLE_SQL = String.format(
			"CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s text, %s INTEGER, %s text, %s text, %s INTEGER)", 
			TABLE_NAME, ID, OBJECT_ID, DOWNLOAD_ID, ITEM_NAME, SRC_URL, APP_TYPE);
	}

    public static class DBAlbum{
        public String objectId;
    }

    public static class DBPinAlbum {
        public static final String TABLE_NAME = "DBAlbum";
        /**
         * Static, so all instances share it; the most recently constructed manager with a known
         * app type decides its value.
         */
        public static Uri URI;
        public static final String ID = "_id";
        public static final String OBJECT_ID = "_object_id";
        public static final String CREATE_TABLE_SQL = 
			"CREATE TABLE " + TABLE_NAME + " (" + 
                 	ID + " INTEGER PRIMARY KEY, " + 
                 	OBJECT_ID + " INTEGER)";
    }
    
	public AbstractPinManager(Context context) {
		// initial must run first, because the app type lookup below reads mContext, which initial
		// sets.
		initial(context);

        // Find the app Uri (app type: 0 = music, 1 = video, 2 = photo)
        mAppType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        switch (mAppType) {
        case 0:
            mServiceIntent = "com.galdador.c5music.cloudservice";
            mContentUri = MUSIC_BASE_URI;
            break;
        case 1:
            mServiceIntent = "com.galdador.c5video.cloudservice";
            mContentUri = VIDEO_BASE_URI;
            break;
        case 2:
            mServiceIntent = "com.galdador.c5photo.cloudservice";
            mContentUri = PHOTO_BASE_URI;
            break;
        }
        // An app type other than 0, 1 or 2 leaves mContentUri null and leaves DBPinAlbum.URI as it
        // was.
        if (mContentUri != null) {
            DBPinAlbum.URI = Uri.withAppendedPath(mContentUri, DBPinAlbum.TABLE_NAME);
        }
	}

    /**
     * Reads the device id with -1 as the default, through mContext set by initial. On a first call
     * with nothing stored, -1 equals the starting mCloudPCId, so mPsnUri stays null.
     */
    public void updateCloudPCIdInformations(Context context) {
        long deviceId = GlobalPreferencesManager.getLong(mContext,
                "cloud_pc_device_id", -1);
        if (mCloudPCId != deviceId) {
            mCloudPCId = deviceId;
            mPsnUri = CloudMediaManager.getMediaTableUri(mContext, mCloudPCId);
        }
    }
    
    /**
     * A null context is ignored and leaves every field unchanged.
     */
    public void initial(Context context) {
        if (context != null) {
            mContext = context;
            mContentResolver = mContext.getContentResolver();
            mWifiOnly = false;
        }
    }
    
    public void setWifiOnly(boolean b) {
        mWifiOnly = b;
    }
    
    /**
     * Nothing in this class assigns mDownloadManager, so this returns true only after a subclass
     * sets it.
     */
    public boolean isInitialized() {
        return (mDownloadManager != null);
    }
    
    /**
     * A null rootPath falls back to primary external storage. The pin_temp/ folder is created if
     * it is missing, and the path is returned whether or not mkdirs succeeds.
     */
    public static String generatePinRootPath(Context context, String rootPath) {
        String MAIN_ROOT = null;

        if (null == rootPath)
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        
        MAIN_ROOT =
                        new StringBuilder(Sys.concatAppCacheDir(
                        		context, rootPath)).
                            append("pin_temp/").toString();
        
        File folder = new File(MAIN_ROOT);
        if (!folder.exists()) {
        	folder.mkdirs();
        }

        return MAIN_ROOT;
    }

    /**
     * Pin folder under the app cache directory of the primary external storage.
     */
    public static String getInternalRootPath(Context context) {
        return generatePinRootPath(context, Environment
                        .getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Returns null when Sys finds no external storage directory; otherwise returns the pin_temp
     * folder from generatePinRootPath under that directory.
     */
    public static String getExternalRootPath(Context context) {
        String rootPath = null;

        String extRootDir = Sys.getExternalStorageDirectory(context);
        if (null != extRootDir) {
            rootPath = generatePinRootPath(context, extRootDir);
        }

        return rootPath;
    }
    
    /**
     * Builds a per-user pin folder and returns null in three cases: no valid cloud_user_id is
     * stored, no external storage directory is found, or the folder cannot be created.
     */
    public static String getExternalRootPath44(Context context) {
        long userId;
        String rootPath = null;
        
        userId = GlobalPreferencesManager.getLong(context, "cloud_user_id", AopErrorCodes.ERROR_INVALID_USER_ID);
        
        if (userId == AopErrorCodes.ERROR_INVALID_USER_ID)
            L.w(TAG, "User id is invalid.");
        else {
            String extRootDir = Sys.getExternalStorageDirectory(context);
            if (null != extRootDir) {
                // Trims one trailing slash so that the format below does not produce a double
                // slash after the storage root.
                if (extRootDir.endsWith("/"))
                    extRootDir = extRootDir.substring(0, extRootDir.length() - 1);

                String appShortName = Sys.getAppShortName(context);

                // The user id is written as 16 zero-padded lowercase hex digits, so user id 255
                // gives .../users/00000000000000ff/apps/<short name>/pin/.
                rootPath = String.format("%s/Android/data/%s/cache/users/%s/apps/%s/pin/", 
                                                extRootDir,
                                                context.getApplicationContext().getPackageName(),
                                                String.format("%016x", userId),
                                                appShortName);

                File tgtFile = new File(rootPath);
                if (!tgtFile.exists()) {
                    if (!tgtFile.mkdirs())
                        rootPath = null;
                }
            }
        }

        return rootPath;
    }
}

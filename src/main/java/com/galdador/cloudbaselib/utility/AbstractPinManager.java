/*
 * Base for pin managers: it holds the context and content resolver, picks a cloud service action
 * and pin provider URI from the app's type, and builds the cache paths where pinned files go. The
 * constructor runs initial first and then reads the app type from mContext, so a null context
 * leaves mContext unset and that read fails. Each construction also overwrites the static
 * DBPinAlbum.URI, so the manager built last decides it for every user of that class. Subclasses
 * supply the pin, unpin and failed-item operations, and the nested classes name the table columns.
 */
package com.galdador.cloudbaselib.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.galdador.ccd.debug.L;
import com.galdador.ccd.util.GlobalPreferencesManager;

import java.io.File;
import java.util.ArrayList;

public abstract class AbstractPinManager {
	
	protected static final String TAG = "AbstractPinManager";
	public static final String PHOTO_PIN_AUTHORITY = "com.galdador.c5photo.PinDbProvider";
	public static final String VIDEO_PIN_AUTHORITY = "com.galdador.c5video.PinDbProvider";
	public static final String MUSIC_PIN_AUTHORITY = "com.galdador.c5music.PinDbProvider";
	public static final Uri PHOTO_BASE_URI = Uri.parse("content://" + PHOTO_PIN_AUTHORITY);	
	public static final Uri VIDEO_BASE_URI = Uri.parse("content://" + VIDEO_PIN_AUTHORITY);	
	public static final Uri MUSIC_BASE_URI = Uri.parse("content://" + MUSIC_PIN_AUTHORITY);	
	public static final String SQL_SYNTAX = "sql_sytax";
	
    public static final int COLLECTION_TYPE_UNKNOWN = 0;
    public static final int COLLECTION_TYPE_ALBUM = 1;
    public static final int COLLECTION_TYPE_ARTIST = 2;
    public static final int COLLECTION_TYPE_GENRE = 3;
   
	protected int mAppType;
	
	protected Context mContext = null;
	protected ContentResolver mContentResolver;
	protected DownloadManager mDownloadManager = null;
	
	protected boolean mWifiOnly = false;
	protected Uri mPsnUri = null;
	protected long mCloudPCId = -1;
	public static final int APP_PHOTO = 0x10;
	public static final int APP_MUSIC = 0x11;
	public static final int APP_VIDEO = 0x12;
	public static final int APP_ALL = 0x20;
	
	protected String mServiceIntent; 
	public Uri mContentUri;
	
	public abstract void addItemPinRequest(ArrayList<? extends ImageDLItem> itemList);
	public abstract void addItemUnpinRequest(ArrayList<? extends ImageDLItem> itemList);
	public abstract ArrayList<ImageDLItem> getUnsuccessPinItem();
	
	public AbstractPinManager(Context context) {
		
		initial(context);
		
		// Must follow initial, which is what assigns mContext.
		mAppType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
		
		// The cases use the 0/1/2 codes returned by Sys.getAcerCloudAppType, not the APP_*
		// constants. Any other code leaves mServiceIntent and mContentUri null, and DBPinAlbum.URI
		// is then left as it is.
		switch(mAppType) {
		case 0: // music
			mServiceIntent = "com.galdador.c5music.cloudservice";
			mContentUri = MUSIC_BASE_URI;
			break;
			
		case 1: // video
			mServiceIntent = "com.galdador.c5video.cloudservice";
			mContentUri = VIDEO_BASE_URI;
			break;
			
		case 2: // photo
			mServiceIntent = "com.galdador.c5photo.cloudservice";
			mContentUri = PHOTO_BASE_URI;
			break;
		}
		
		if (mContentUri != null) {
			DBPinAlbum.URI = Uri.withAppendedPath(mContentUri, "DBAlbum");
		}
		
	}
	
	public void updateCloudPCIdInformations(Context context){
		// Reads the stored id through mContext; the context argument is not used. mPsnUri is
		// rebuilt only when the id changes, so a stored -1 on the first call leaves it null,
		// because mCloudPCId also starts at -1.
		long cloudPCId = GlobalPreferencesManager.getLong(mContext, "cloud_pc_device_id", -1);
		if (mCloudPCId != cloudPCId){
			mCloudPCId = cloudPCId;
			mPsnUri = CloudMediaManager.getMediaTableUri(mContext,mCloudPCId);
		}
	}		
	
	public void initial(Context context) {
		// A null context keeps the earlier context and resolver; a non-null one also resets the
		// Wi-Fi-only flag to false.
		if (context != null){
			mContext = context;
			mContentResolver = mContext.getContentResolver();
			mWifiOnly = false;
		}
	}
	
	public void setWifiOnly(boolean wifiOnly) {
		mWifiOnly = wifiOnly;
	}
	
	public boolean isInitialized() {
		// This class starts mDownloadManager at null and never assigns it.
		return mDownloadManager != null;
	}
	
	public static String getPinRootPath(Context context) {
		File cacheDir = context.getExternalCacheDir();
        // The external cache dir is null when shared storage is unavailable, so the internal cache
        // dir is used instead.
        if(cacheDir == null){
            cacheDir = context.getCacheDir();
        }
		return new StringBuilder(Sys.includeTrailingPathDelimitor(cacheDir.toString()))
				.append("pin_temp/")
				.toString();
	}
	
	public static String generatePinRootPath(Context context, String storagePath) {
		if(storagePath == null){
			storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		// 先取得資料存放的路徑
		StringBuilder builder = new StringBuilder();
		// Primary external storage gets <storage>/Android/data/<package>/cache/pin_temp/; any
		// other storage root needs a stored user id.
		if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(storagePath) == true) {
			String packageName = context.getApplicationContext().getPackageName();
			builder.append(Sys.includeTrailingPathDelimitor(storagePath))
			.append("Android/data/")
			.append(packageName)
			.append("/cache/pin_temp/");
		}
		else {
			// A stored id equal to the -32238 default passed here counts as missing, and the
			// method returns null.
			long cloudUid = GlobalPreferencesManager.getLong(context, "cloud_user_id", -32238L);
			
			// check user id
			if (cloudUid == -32238L) {
				L.w(TAG, "User id is invalid.");
				return null;
			}
			
			String shortName = Sys.getAppShortName(context);
			// The user id is written as 16 zero-padded lowercase hex digits, e.g. 255 becomes
			// 00000000000000ff, giving
			// .../AcerCloud/cache/users/00000000000000ff/apps/<shortName>/pin/.
			builder.append(Sys.includeTrailingPathDelimitor(storagePath))
			.append(
					String.format(
							"AcerCloud/cache/users/%s/apps/%s/pin/",
							String.format("%016x", cloudUid), shortName
							)
					);
		}
		
		// 檢查目錄是否存在, 如果不存在, 建立它.
		String rootDir = builder.toString();
		File file = new File(rootDir);
		// The result of mkdirs is not checked, so the path is returned even if the directories
		// could not be created.
		if (file.exists() == false) {
			file.mkdirs();
		}

		return rootDir;
	}
	
	public static String getInternalRootPath(Context context) {
		// Always takes the primary-storage branch, so the user-id check never applies here.
		return generatePinRootPath(context, Environment.getExternalStorageDirectory().getAbsolutePath());
	}
	
	public static String getExternalRootPath(Context context) {
		String rootDir = null;
		// Null when Sys.getExternalStorageDirectory yields null, or when the path helper returns
		// null for lack of a user id.
		String extSdCardPath = Sys.getExternalStorageDirectory();
		if (extSdCardPath != null) {
			rootDir = generatePinRootPath(context, extSdCardPath);
		}
		return rootDir;
	}
	
	public static class DBItem{
		public long id;
		public String objectId;
		public long downloadId;
		public String itemName;
		public String srcUrl;
		public int appType;
	}
	public static class DBPinItem{
		/**
		 * Static and never assigned in this class, unlike DBPinAlbum.URI, which the constructor
		 * sets.
		 */
		public static Uri URI;
		public static final String TABLE_NAME = "DBItem"; 
		public static final String ID = "_id";
		public static final String OBJECT_ID = "_object_id";
		public static final String DOWNLOAD_ID = "_download_id";
		public static final String ITEM_NAME = "_item_name";
		public static final String SRC_URL = "_src_url";
		public static final String APP_TYPE = "_app_type";
		public static final String CREATE_TABLE_SQL = String.format(
				"CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s text, %s INTEGER, %s text, %s text, %s INTEGER)",
				TABLE_NAME,	ID, OBJECT_ID, DOWNLOAD_ID, ITEM_NAME, SRC_URL, APP_TYPE);
	}
	
	public static class DBAlbum{
		
		public String objectId;
	}
	
	public static class DBPinAlbum{
		public static Uri URI;
		public static final String TABLE_NAME = "DBAlbum";
		public static final String ID = "_id";
		public static final String OBJECT_ID = "_object_id";
		public static final String CREATE_TABLE_SQL = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER)", TABLE_NAME,	ID, OBJECT_ID);
	}
}

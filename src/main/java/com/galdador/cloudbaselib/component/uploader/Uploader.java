/*
 * Queues local media for upload to a storage dataset and runs the transfer on two worker threads,
 * reporting progress through broadcasts, notifications and toasts. startCommand reads each intent:
 * new upload requests go into mRequestQueue, and ProcessRequestThread turns them into QueueItems
 * in mUploadQueue while adding or updating rows in the cloud media table. UploadThread then finds
 * the target dataset and takes items from mUploadQueue one at a time. For each item it creates the
 * remote directories, starts an asynchronous upload and polls its progress once a second until it
 * ends, then writes the outcome back to the row. Cancel, pause and device-failure commands reach
 * the running threads through their stop flags, the current item and the shared queues, which are
 * guarded by mRequestQueueLock and mUploadQueueLock. mUploadRemainCount tracks how many upload
 * rows remain and is sent with each queue-size broadcast.
 */
package com.galdador.cloudbaselib.component.uploader;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.httpclient.DatasetAccessHttpClient;
import com.galdador.cloudbaselib.service.CloudMediaSyncService;
import com.galdador.cloudbaselib.service.CloudService;
import com.galdador.cloudbaselib.utility.DownloadDefines;
import com.galdador.cloudbaselib.utility.Sys;

import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * One instance serves one app type, fixed in the constructor, and that type selects the remote
 * path layout, the broadcast actions and the notification texts throughout.
 */
public class Uploader implements CloudService.CloudServiceImpl{
	private static final String TAG = "CloudService@Uploader";
	private static final String MUSIC = "Music";
	private static final String PHOTO = "Photo";
	private static final String VIDEO = "Video";
	/**
	 * Added to the app type to form the notification id, so app type 0 uses 4182 and app type 2
	 * uses 4184; the progress and finished notifications share that id, so each replaces the
	 * other.
	 */
	private static final int NOTIFICATION_IDENTITY_DELTA = 4182;
	/**
	 * Sleep in milliseconds between two progress polls of one upload; an interrupt from
	 * stopUploadTask cuts it short.
	 */
	private static final int CHECK_PROGRESS_TIMEOUT = 1000;
	/**
	 * Message codes posted to mServiceHandler from the worker threads and turned into toasts by
	 * handleMessage, which keeps UI work off those threads.
	 */
	private static final int MSG_SHOW_DUPLICATE_TOAST = 1;
	private static final int MSG_SHOW_PHOTO_COMPLETE_TOAST = 2;
	private static final int MSG_SHOW_MUSIC_COMPLETE_TOAST = 3;
	private static final int MSG_FILE_MISSING_TOAST = 4;
	private static final int MSG_UPLOAD_INIT_FAIL_TOAST = 5;

	/**
	 * Milliseconds per second, used to convert the duration to seconds
	 * */
	private static final long MS_UNIT = 1000L;
	
	/**
	 * One pending request from startCommand; requestType picks which array ProcessRequestThread
	 * reads, and a resume request carries neither array.
	 */
	private static class UploadRequest{
		public int requestType = REQUEST_INVALID_SOURCE;
		public long[] dbIdArray;
		public String[] filePathArray;
	};
	
	private static class QueueItem{
		/**
		 * Album, artist and genre start as the given placeholder, so they are non-null even when
		 * no metadata is found; title stays null until a builder sets it.
		 */
		public QueueItem(String unknownString){
			albumName = unknownString;
			artistName = unknownString;
			genreName = unknownString;
		}
		
		/**
		 * Row _id in the cloud media table; -1 means not yet known, and UploadThread then looks
		 * the row up by objectId before uploading.
		 */
		public long dbId = -1;
		public String localOriginalPath;
		/**
		 * Path handed to uploadAsync; every queue builder here sets it equal to localOriginalPath.
		 */
		public String localCopyPath;
		public String objectId;
		/**
		 * Transfer handle returned by uploadAsync, used to poll progress and to cancel the server
		 * transfer.
		 */
		public String handle;
		/**
		 * Last computed upload percent; -1 marks a failed progress query or a reported size of 0,
		 * ends polling and is treated as a failure.
		 */
		public int percent = 0; 
		// a DownloadDefines.STATUS_* code, e.g. uploading, paused, uploaded or failed
		public int status = DownloadDefines.STATUS_PAUSED;
		public String fileExtension;
		/**
		 * For items read from a file this becomes the album name; for photo and video it is a
		 * directory level of the remote path.
		 */
		public String collectionId = "0";
		public String albumName;
		public String artistName;
		public String albumArtist;
		public String genreName;
		public long duration;
		public int trackNumber;
		/**
		 * Set by cancelCurrentItem under the upload thread's lock; it makes
		 * isCurrentTaskInterrupted return true for this item only, without stopping the whole run.
		 */
		public boolean isBeingCancelled = false;
		public String title;
		/**
		 * Compared with the device id passed to cancelDevice; the queue builders in this class
		 * leave it at 0.
		 */
		public long deviceID = 0;
	}
	
	public static final String NAMESPACE_LOCALAPPDATA = "[LOCALAPPDATA]";
	public static final String NAMESPACE_USERPROFILE = "[USERPROFILE]";
	/**
	 * Root of every remote destination path; its leading namespace segment is kept in the path but
	 * never created as a directory by UploadThread.
	 */
	public static final String UPLOAD_PATH_MEDIADATA = NAMESPACE_LOCALAPPDATA
			+ "/clear.fi/Upload/";

	public static final String EXTRA_UPLOAD_HANDLE = "com.galdador.mvplib.EXTRA_UPLOAD_HANDLE";
	public static final String EXTRA_UPLOAD_TOTAL_COUNTS = "com.galdador.mvplib.EXTRA_UPLOAD_TOTAL_COUNTS";
	public static final String EXTRA_UPLOAD_CURRENT_COUNT = "com.galdador.mvplib.EXTRA_UPLOAD_CURRENT_COUNT";
	
	public static final String EXTRA_PSN_ID = "com.galdador.mvplib.EXTRA_PSN_ID";
	public static final String EXTRA_UPLOAD_REQUESTER = "com.galdador.mvplib.EXTRA_UPLOAD_REQUESTER";
	public static final String EXTRA_UPLOAD_ID_LIST = "com.galdador.mvplib.EXTRA_UPLOAD_ID_LIST";
	public static final String EXTRA_UPLOAD_PATH_LIST = "com.galdador.mvplib.EXTRA_UPLOAD_PATH_LIST";
	
	/**
	 * Values of EXTRA_UPLOAD_REQUESTER; only the id-list and file-path values lead to queued items
	 * in ProcessRequestThread.
	 */
	public static final int REQUEST_INVALID_SOURCE = -1;
	public static final int REQUEST_BY_ID_LIST = 0;
	public static final int REQUEST_BY_FILE_PATH = 1;
	/**
	 * Resume request, paused and failed items are read back from the database
	 * */
	public static final int REQUEST_BY_NETWORK = 2;
	
	public static final String EXTRA_COMMAND_NAME = "com.galdador.mvplib.EXTRA_COMMAND_NAME";
	public static final String EXTRA_UPLOAD_FILE_PATH = "com.galdador.mvplib.EXTRA_UPLOAD_FILE_PATH";
	public static final String EXTRA_BROADCAST_PROGRESS = "com.galdador.mvplib.EXTRA_BROADCAST_PROGRESS";
	public static final String EXTRA_SHOW_NOTIFICATION = "com.galdador.mvplib.EXTRA_SHOW_NOTIFICATION";
	public static final String EXTRA_MEDIA_STORE_URI = "com.galdador.mvplib.EXTRA_MEDIA_STORE_URI";
	public static final String EXTRA_UPLOAD_FILE_SIZE = "com.galdador.mvplib.EXTRA_UPLOAD_FILE_SIZE";
	public static final String EXTRA_UPLOAD_APP_TYPE = "com.galdador.mvplib.EXTRA_UPLOAD_APP_TYPE";
	public static final String EXTRA_UPLOAD_RESULT = "com.galdador.mvplib.EXTRA_UPLOAD_RESULT";
	public static final String EXTRA_UPLOAD_FILE_FAIL_STATE = "com.galdador.remotefiles.EXTRA_UPLOAD_FILE_FAIL_STATE";
	
	
	public static final String ACTION_UPLOAD_MUSIC_START = "com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_START";
	public static final String ACTION_UPLOAD_MUSIC_UPDATE_PROGRESS = "com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_UPDATE_PROGRESS";
	public static final String ACTION_UPLOAD_MUSIC_COMPLETE = "com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_COMPLETE";
	public static final String ACTION_UPLOAD_MUSIC_GET_QUEUE_SIZE = "com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_GET_QUEUE_SIZE";
	public static final String ACTION_UPLOAD_REMOTEFILES_DEVICE_FAIL = "com.galdador.mvp.action.ACTION_UPLOAD_REMOTEFILES_DEVICE_FAIL";
	
	public static final long INVALID_UPLOAD_REQUEST_ID = -1;
	
	/**
	 * Values of EXTRA_COMMAND_NAME handled in startCommand; any other value, including -1 for a
	 * missing extra, is treated as a new upload request.
	 */
	public static final int COMMAND_CANCEL_ALL = 1;
    public static final int COMMAND_CANCEL_ITEM = 2;
    public static final int COMMAND_PAUSE_ALL = 3;
    public static final int COMMAND_RESUME_ALL = 4;
    public static final int COMMAND_GET_UPLOAD_QUEUE_SIZE = 5;
    public static final int COMMAND_CANCEL_DEVICE = 6;
    public static final int COMMAND_UPLOAD_ITEM = 8;
    
    /**
     * Table URI for mCloudPCId; many helpers return early while it is null, so each command that
     * touches the table sets it first.
     */
    private Uri mCloudMediaUri = null;
    private CloudService mService;
    /**
     * Storage cluster id the upload dataset must match in initPsnDeviceStorageDataset; taken from
     * EXTRA_PSN_ID, or set to mCloudPCId on resume.
     */
    private long mDeviceId = -1;
    private int mAppType = -1;
    
    private ProcessRequestThread mProcessReqThread = null;
    private UploadThread mUploadThread = null;
    private int mNotificationId = 0;
    private boolean mBroadcastProgress = false;
    private boolean mShowNotification = false;
    private String mCollectionId = null;
    private String mCollectionName = null;
    
    /**
     * Last command read by startCommand; stopTaskHandler and the finished notification branch on
     * it, so it must be set before they run.
     */
    private int mCommand = 0;
    
    /**
     * Requests wait here until ProcessRequestThread polls them; the upload queue below holds the
     * items UploadThread consumes.
     */
    private Queue<UploadRequest> mRequestQueue = new LinkedList<UploadRequest>();
    private Queue<QueueItem> mUploadQueue = new LinkedList<QueueItem>();
    private final Object mRequestQueueLock = new Object();
    private final Object mUploadQueueLock = new Object();
    
    /**
     * Next download_order to assign; -1 until updateLatestOrder has read the table, then
     * incremented for every row queued.
     */
    private int mLatestOrder = -1;
    /**
     * Number of upload rows still pending, loaded lazily on the first command; inserts and batch
     * updates raise it, removals and successes lower it, and lowering clamps it at 0.
     */
    private int mUploadRemainCount = -1;
    /**
     * Value last sent by broadcastQueueSize, so the progress notification rebroadcasts the size
     * only when it changed.
     */
    private int mLastUploadSize = -1;
    private long mCloudPCId;
    private long mUserId;
    private String mLocalDeviceId;
    private CcdiClient.LocalHttpInfo mLocalHttpInfo;
    private CcdiClient mCcdiClient;
    private DatasetAccessHttpClient mCcdHttpApi;
    /**
     * Target dataset found by initPsnDeviceStorageDataset; its id is used for makeDirectory and
     * uploadAsync.
     */
    private DatasetAccessHttpClient.DatasetItem mFSDataset;
    private NotificationCompat.Builder mCompleteNotifyBuilder;
    private NotificationCompat.Builder mProgressNotifyBuilder;
    private NotificationManagerCompat mNotificationManager;
    /**
     * Handler of the service thread; receives the toast codes and the delayed MSG_STOP_SERVICE.
     */
    private Handler mServiceHandler;

    public Uploader(CloudService service, CcdiClient ccdClient, int appType, Handler handler, long cloudPCId){
    	mService = service;
    	mAppType = appType;
    	// Example: appType 1 gives notification id 4183.
    	mNotificationId = mAppType + NOTIFICATION_IDENTITY_DELTA;
    	mCcdiClient = ccdClient;
    	mCloudPCId = cloudPCId;
    	mServiceHandler = handler;
    	mNotificationManager = NotificationManagerCompat.from(service);
    	mProgressNotifyBuilder = new NotificationCompat.Builder(service);
    	mCompleteNotifyBuilder = new NotificationCompat.Builder(service);
    	mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
    	// ANDROID_ID becomes a directory level in every remote path built by getDestPath.
    	mLocalDeviceId = Settings.Secure.getString(mService.getContentResolver(), Settings.Secure.ANDROID_ID);
    	// Stays ERROR_INVALID_USER_ID when no user id is stored, which makes
    	// initPsnDeviceStorageDataset fail and the upload thread exit at once.
    	mUserId = GlobalPreferencesManager.getLong(mService, "cloud_user_id", AopErrorCodes.ERROR_INVALID_USER_ID);
    }

	/**
	 * Reads EXTRA_COMMAND_NAME and applies that command to the queues, threads and table. Returns
	 * false for a null intent and when a command reaches the end with work left running; every
	 * early exit returns true.
	 */
	@Override
	public boolean startCommand(Intent intent) {
		if(intent == null){
    		return false;
    	}
    	
    	// An app type of -1 is rejected before any command is read.
    	if(mAppType == -1){
    		L.e(TAG, "invalid media type!");
    		return true;
    	}
    	
    	// The remaining count is loaded lazily on the first command. DIRECTION_UPLOAD is the same
    	// value used as the upload direction in this class's queries.
    	if(mUploadRemainCount == -1){
    		mUploadRemainCount = Sys.getTransmissionCount(mService, CloudMediaManager.DIRECTION_UPLOAD);
    	}
    	
    	mCommand = intent.getIntExtra(EXTRA_COMMAND_NAME, -1);
    	L.i(TAG, "mCommand: " + mCommand);
    	
    	// Rows are marked before the threads stop, so the remaining count is already lowered when
    	// pushFinishedNotification checks it; stopTaskHandler empties the queue first because that
    	// notification appears only for an empty queue.
    	if(mCommand == COMMAND_CANCEL_ALL){
    		mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
    		removeItemInCloudMediaDB(null);
        	
        	if(mProcessReqThread != null && mProcessReqThread.isAlive()){
        		mProcessReqThread.stopProcessTask();
        	}
    		
    		if(mUploadThread != null && mUploadThread.isAlive()){
    			L.i(TAG, "stopUploadTask");
    			mUploadThread.stopUploadTask();
    			stopTaskHandler(null);
    			pushFinishedNotification();
        		mUploadThread = null;
    		}else{
    			mLastUploadSize = 0;
    		}
    		
    		broadcastQueueSize();
    		L.i(TAG, "clear db.");
    		return true;
    	}else if(mCommand == COMMAND_CANCEL_DEVICE){
    		// Device cancellation is handled only for app type 3; other types return at once.
    		if(mAppType != 3){
    			return true;
    		}
    		int failState = intent.getIntExtra(EXTRA_UPLOAD_FILE_FAIL_STATE, -1);
    		long deviceId = intent.getLongExtra(EXTRA_PSN_ID, -1);
    		// Missing extras, or no matching current item together with an empty queue, end the
    		// command here; otherwise it falls through and returns false.
    		if(failState == -1 || deviceId == -1 || !cancelDevice(deviceId, failState)){
    			return true;
    		}
    	}else if(mCommand == COMMAND_PAUSE_ALL){
    		// Only a live upload thread is paused: the stop flag and interrupt end its polling,
    		// and stopTaskHandler clears the queue and resets the current item and its row to
    		// paused.
    		if(mUploadThread != null && mUploadThread.isAlive()){
    			L.i(TAG, "stopUploadTask");
    			mUploadThread.stopUploadTask();
    			QueueItem item = getCurrentItemFromThread();
    			String objectId = null;
    			if(item != null){
    				objectId = item.objectId;
    			}
    			String selection = "object_id = '" + objectId + "'";
    			stopTaskHandler(selection);
    			closeNotification();
        		mUploadThread = null;
    		}
    		return true;
    	}else if(mCommand == COMMAND_UPLOAD_ITEM){
    		return true;
    	}else if(mCommand == COMMAND_CANCEL_ITEM){
    		long[] idArray = intent.getLongArrayExtra(EXTRA_UPLOAD_ID_LIST);
    		if(idArray == null || idArray.length == 0){
    			L.w(TAG, "idArray is null or size is zero!");
    			return true;
    		}
    		
    		// If the item now uploading is among the ids it is flagged and its rows marked, and
    		// the thread then cancels the server transfer itself; otherwise a queued copy is
    		// removed from memory.
    		if(mUploadThread != null && mUploadThread.isAlive()
    				&& isCancelingCurrentItem(idArray)){
				mUploadThread.cancelCurrentItem();
				stopTaskHandler("_id in (" + buildIdStringFromArray(idArray) + ")");
				
			}else{
				removeItemFromQueue(idArray);
    		}
			
    		mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
			// Every listed row with direction 2 is then taken out of the upload set, whether or
			// not it was queued.
			String selection = "_id in (" + buildIdStringFromArray(idArray) + ") AND direction=2";
			removeItemInCloudMediaDB(selection);
			broadcastQueueSize();
			notifyContentChanged();
			
			// Returns false only when uploads remain and the upload thread is still alive.
			if(mUploadRemainCount <= 0 || mUploadThread == null || !mUploadThread.isAlive()){
				return true;
			}
    	}else if(mCommand == COMMAND_RESUME_ALL){
    		// Settings are refreshed only when no upload thread is alive, so a resume during an
    		// active run keeps the flags of that run.
    		if(mUploadThread == null || !mUploadThread.isAlive()){
    			L.i(TAG, "upload thread is not alive.");
    			mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
        		mBroadcastProgress = intent.getBooleanExtra(EXTRA_BROADCAST_PROGRESS, false);
        		mShowNotification = intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false);
        		mDeviceId = mCloudPCId;
    		}
	    	
    		L.i(TAG, "cloudMediaUri: " + mCloudMediaUri 
    				+ ", mMediaType: " + mAppType
    				+ ", mBroadcastProgress = " + mBroadcastProgress
    				+ ", mShowNotification = " + mShowNotification);
    		
			if(mCloudMediaUri == null){
				return true;
			}
			// The resume request matches no branch in ProcessRequestThread; for app type 0 the
			// reload comes from that thread reading rows back from the table.
			addUploadRequestByResumeUpload();
			startProcessRequestThread();
    	}else if(mCommand == COMMAND_GET_UPLOAD_QUEUE_SIZE){
    		broadcastQueueSize();
    		return true;
    	}else{
	    	// Reached for any unrecognised command value, which is handled as a new upload
	    	// request.
	    	int requester = intent.getIntExtra(EXTRA_UPLOAD_REQUESTER, REQUEST_INVALID_SOURCE);
	    	if(requester == REQUEST_INVALID_SOURCE){
	    		L.e(TAG, "invalid requester!");
	    		return true;
	    	}
	    	
	    	mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
	    	L.i(TAG, "cloudMediaUri: " + mCloudMediaUri);
	    	
	    	// EXTRA_PSN_ID selects the storage device the dataset must belong to; -1 when absent.
	    	mDeviceId = intent.getLongExtra(EXTRA_PSN_ID, -1);
	    	mBroadcastProgress = intent.getBooleanExtra(EXTRA_BROADCAST_PROGRESS, false);
	    	mShowNotification =intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false);
	    	if(requester == REQUEST_BY_ID_LIST){
	    		long[] idArray = intent.getLongArrayExtra(EXTRA_UPLOAD_ID_LIST);
		    	addUploadRequestFromCloudMediaDB(idArray);
	    	}else if(requester == REQUEST_BY_FILE_PATH){
	    		String[] filePathArray = intent.getStringArrayExtra(EXTRA_UPLOAD_PATH_LIST);
		    	addUploadRequestFromFilePath(filePathArray);
	    	}
	
	    	L.i(TAG, "startCommand() mUserId = " + mUserId + ", mBroadcastProgress = " + mBroadcastProgress 
	    			+ ", mShowNotification = " + mShowNotification);
	    	
	    	// The queue stays empty when an id request met a null Uri, the path array was null, or
	    	// the requester was neither of the two handled types.
	    	if(isRequestQueueEmpty()){
	    		L.i(TAG, "there is no request!");
	    		return true;
	    	}
	    	
	    	startProcessRequestThread();
    	}

		return false;
	}
	
	/**
	 * True when the current item's row id is in the array. Without a current item dbId stays 0, so
	 * only an id of 0 would match.
	 */
	private boolean isCancelingCurrentItem(long[] idArray){
		boolean isBeingCanceled = false;
		QueueItem item = getCurrentItemFromThread();
		long dbId = 0;
		if(item != null){
			dbId = item.dbId;
		}
		
		for(long id : idArray){
			if(dbId == id){
				isBeingCanceled = true;
				break;
			}
		}
		
		return isBeingCanceled;
	}
	
	/**
	 * With one id, reads that row's object_id and removes the first queued item with the same
	 * object id; the in-memory queue is matched by object id, not row id.
	 */
	private void removeItemFromQueue(long[] idArray){
		L.i(TAG);

		if(idArray.length == 1){
			if(mCloudMediaUri == null){
				mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
			}
			Cursor cursor = mService.getContentResolver().query(mCloudMediaUri, 
					new String[]{"object_id"}, 
					"_id IN (" + buildIdStringFromArray(idArray) + ")", null, null);
			if(cursor != null && cursor.moveToFirst()){
				final String objectId;
				try{
					objectId = cursor.getString(0);
				}finally{
					cursor.close();
				}
				
				// The loop breaks right after the removal, so the iterator is never advanced past
				// a change to the list.
				synchronized(mUploadQueueLock){
					Iterator<QueueItem> it = mUploadQueue.iterator();
					while(it.hasNext()){
						QueueItem item = it.next();
						if(item.objectId.equals(objectId)){
							mUploadQueue.remove(item);
							break;
						}
					}
				}
			}else{
				if(cursor != null){
					cursor.close();
				}
				L.w(TAG, "cursor error!");
			}
		}else{
			L.w(TAG, "not implement yet!");
		}
	}
	
	/**
	 * Prepares the HTTP client and finds the dataset to upload into; returns true only when one
	 * was found. Any failure on the way, such as no local HTTP info, an invalid user id, a listing
	 * error or no match, leaves it false and posts the init-failure toast.
	 */
	private boolean initPsnDeviceStorageDataset(){
		L.i(TAG);
		boolean isDatasetExist = false;
		
		if(mCcdiClient != null){
			int ret = -1;
			try {
				ret = mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
			} catch (AcerCloudException e) {
				L.e(TAG, "getLocalHttpInfo error: " + e.getMessage());
				e.printStackTrace();
			}
			if(ret == 0 && mLocalHttpInfo.isValid()){
				if(mUserId != AopErrorCodes.ERROR_INVALID_USER_ID){
					// App types 0, 1 and 2 use the /media_rf prefix, any other type /rf.
					mCcdHttpApi = new DatasetAccessHttpClient(mLocalHttpInfo,
							String.valueOf(mUserId),
							isMediaAppUpload(mAppType) ? "/media_rf" : "/rf");
					List<VsDirectoryServiceTypes.UserStorage> userStorageList = null;
					ArrayList<VsDirectoryServiceTypes.DatasetDetail> datasetDetailList = null;
					try {
						userStorageList = mCcdiClient.listUserStorage(mUserId, true);
						datasetDetailList = mCcdiClient.listOwnedDataSetsDetail(false);
					} catch (AcerCloudException e) {
						L.e(TAG, "list dataset error: " + e.getMessage());
						e.printStackTrace();
					}
					if(userStorageList != null && datasetDetailList != null){
						String filterDatasetName = MUSIC;
						// Labelled so a match can leave both loops at once; the first matching
						// dataset wins.
						userStorageListLoop:for(VsDirectoryServiceTypes.UserStorage storageInfo : userStorageList){
							// For media app types, storages without the media server feature are
							// skipped.
							if(isMediaAppUpload(mAppType) && !storageInfo.getFeatureMediaServerEnabled()){
								continue;
							}
							Iterator<VsDirectoryServiceTypes.DatasetDetail> it = datasetDetailList.iterator();
							long storageClusterId = 0;
							String datasetName = null;
							while(it.hasNext()){
								VsDirectoryServiceTypes.DatasetDetail detail = it.next();
								storageClusterId = detail.getClusterId();
								datasetName = detail.getDatasetName();
								// A dataset qualifies when it lies in this storage's cluster, is
								// not named Music, and that cluster is the requested device id.
								if(storageInfo.getStorageClusterId() == storageClusterId
										&& !datasetName.equals(filterDatasetName)
										&& mDeviceId == storageClusterId){
									// The same object is reused across runs and overwritten field
									// by field.
									if(mFSDataset == null){
										mFSDataset = new DatasetAccessHttpClient.DatasetItem();
									}
									mFSDataset.datasetType = detail.getDatasetType().name();
									mFSDataset.datasetName = datasetName;
									mFSDataset.datasetId = detail.getDatasetId();
				                    mFSDataset.contentType = detail.getContentType();
				                    mFSDataset.clusterId = storageClusterId;
				                    isDatasetExist = true;
				                    break userStorageListLoop;
								}
							}
						}
						
						if(!isDatasetExist){
							L.e(TAG, "InitPsnDeviceStorageDatastTask() cannot find the dataset for upload!");
						}
					}else{
						L.e(TAG, "InitPsnDeviceStorageDatastTask() cannot list User Storage!");
					}
				}else{
					L.i(TAG, "userId is invalid!");
				}
			}else{
				L.e(TAG, "getLocalHttpInfo, code: " + ret + ", info is valid? " + mLocalHttpInfo.isValid());
			}
		}
		
		if(!isDatasetExist){
			mServiceHandler.sendEmptyMessage(MSG_UPLOAD_INIT_FAIL_TOAST);
		}
		
		return isDatasetExist;
	}
	
	/**
	 * Types 0, 1 and 2; this also decides the path prefix and the storage filter in
	 * initPsnDeviceStorageDataset.
	 */
	private boolean isMediaAppUpload(int appType){
		return appType == 0 
				|| appType == 2
				|| appType == 1;
	}
	private boolean isUploadQueueEmpty(){
		synchronized (mUploadQueueLock) {
			return mUploadQueue != null ? mUploadQueue.isEmpty() : true;
		}
	}

	private boolean isRequestQueueEmpty(){
		synchronized (mRequestQueueLock) {
			return mRequestQueue != null ? mRequestQueue.isEmpty() : true;
		}
	}
	
	/**
	 * Shows the toasts the worker threads request by posting codes to mServiceHandler.
	 * MSG_FILE_MISSING_TOAST carries the item title in obj, which is placed before the message
	 * text.
	 */
	public void handleMessage(Message msg){
		L.i(TAG, "message: " + msg.what);
		switch(msg.what){
	        case MSG_SHOW_DUPLICATE_TOAST:
	            Toast.makeText(mService, R.string.duplicate_upload_files, Toast.LENGTH_SHORT).show();
	            break;
	        case MSG_SHOW_PHOTO_COMPLETE_TOAST:
	            Toast.makeText(mService, R.string.upload_toast, Toast.LENGTH_SHORT).show();
	            break;
	        case MSG_SHOW_MUSIC_COMPLETE_TOAST:
	            Toast.makeText(mService, R.string.toast_uploading, Toast.LENGTH_SHORT).show();
	            break;
	        case MSG_FILE_MISSING_TOAST:
	            String str = msg.obj + " "
	                    + mService.getString(R.string.file_does_not_exist);
	
	            Toast.makeText(mService, str, Toast.LENGTH_SHORT).show();
	            break;
	        case MSG_UPLOAD_INIT_FAIL_TOAST:
	        	Toast.makeText(mService, R.string.psn_action_error, Toast.LENGTH_SHORT).show();
	        	break;
	    }
	}
	/**
	 * Fills the item from the file's embedded metadata and returns false when reading is skipped
	 * or fails. Only non-empty values replace the defaults: a duration of 245300 ms becomes 245 s,
	 * and a track number of 3/12 becomes 3. A RuntimeException, such as an unreadable file or a
	 * non-numeric value, returns false and keeps the fields already set.
	 */
	private boolean getMusicInfoFromId3(QueueItem item){
		boolean bResolve = true;
		try {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
            	L.e(TAG, "API level is older than GB_MR1, skip retrieving ID3 information");
            	bResolve = false;
            }else{
            	MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            	try{
                retriever.setDataSource(item.localOriginalPath);
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String albumName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String artistName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                String genreName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String trackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                
                if(title != null && title.length() > 0){
                	item.title = title;
                }
                if(albumName != null && albumName.length() > 0){
                	item.albumName = albumName;
                }
                if(artistName != null && artistName.length() > 0){
                	item.artistName = artistName;
                }
                if(albumArtist != null && albumArtist.length() > 0){
                	item.albumArtist = albumArtist;
                }
                if(genreName != null && genreName.length() > 0){
                	item.genreName = genreName;
                }
                if(duration != null && duration.length() > 0){
                	item.duration = Long.parseLong(duration) / MS_UNIT;
                }
                if(trackNumber != null && trackNumber.length() > 0){
                	item.trackNumber = Integer.parseInt(extractMetadataValue(trackNumber, false));
                }          
                
                // Runs even when no album was found, so collectionId then holds the placeholder
                // album name.
                item.collectionId = item.albumName;
            	}finally{
            		try{
            			// Release is wrapped separately so that its failure cannot replace the
            			// result.
            			retriever.release();
            		}catch(Exception e){
            			e.printStackTrace();
            		}
            	}
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
            bResolve = false;
        }
		
		return bResolve;
	}
	
	/**
	 * Splits on / and returns the first part, or the last when bTotalCount is set: 3/12 gives 3 or
	 * 12, and a plain 7 gives 7 either way. Null input returns an empty string.
	 */
	private String extractMetadataValue(String origValue, boolean bTotalCount){
		String result = "";
		final String delimiter = "/";
		
		if(origValue == null){
			Log.e(TAG, "extractMetadataValue() error, source is null");
			return result;
		}
		
		String[] metadata = origValue.split(delimiter);
		if(metadata != null && metadata.length > 0){
			if(bTotalCount){
				result = metadata[metadata.length-1];
			}else{
				result = metadata[0];
			}
		}
		Log.i(TAG, "extractMetadataValue() source = " + origValue + ", isTotalCount = " + bTotalCount + ", result = " + result);
		return result;
	}
	
	/**
	 * Joins ids with commas for an IN clause: {5, 7, 9} gives 5,7,9, and an empty array gives an
	 * empty string.
	 */
	private String buildIdStringFromArray(long[] idArray){
		int size = idArray.length;
		StringBuilder idList = new StringBuilder();
		for(int i=0; i<size; i++){
			idList.append(idArray[i]);
			if(i != size - 1){
				idList.append(",");
			}
		}
		
		return idList.toString();
	}
	
	private String buildObjectIdStringFromList(ArrayList<String> objectIdlist){
		int size = objectIdlist.size();
		StringBuilder objectId = new StringBuilder();
		for(int i=0; i<size; i++){
			objectId.append("'").append(objectIdlist.get(i)).append("'");
			if(i != size - 1){
				objectId.append(",");
			}
		}
		
		return objectId.toString();
	}
	
	private void showDuplicateToast() {
        mServiceHandler.sendEmptyMessage(MSG_SHOW_DUPLICATE_TOAST);
    }

	/**
	 * Bulk-inserts the rows and adds the inserted count to mUploadRemainCount. Returns true
	 * whenever the list was non-empty, even after a short insert, and false for an empty list or
	 * null input; callers clear the list only on true. The service argument is only null-checked,
	 * and the insert goes through mService.
	 */
	private boolean insertItemIntoCloudMediaDB(ArrayList<ContentValues> contentValues, 
			CloudService service, Uri mediaUri){
		boolean result = false;
		if(contentValues == null || service == null || mediaUri == null){
            L.e(TAG, "insertItemIntoCloudMediaDB() error, invalid input para");
			return result;
		}
		
		int size = contentValues.size();
		if(size > 0){
			int rows = mService.getContentResolver().bulkInsert(mediaUri, contentValues.toArray(new ContentValues[size]));
			if(rows != size){
				L.w(TAG, "bulkInsert is not complete, uri: " + mediaUri + ", expected: " + size + ", actual: " + rows);
			}else{
				L.i(TAG, "insert successfully, rows: " + rows);
			}
			mUploadRemainCount += rows;
            Log.i(TAG, "insertItemIntoCloudMediaDB mUploadRemainCount = " + mUploadRemainCount 
            		+ ", rows = " + rows);
			notifyMusicOfDatabaseChange();
			result = true;
		}
		return result;
	}
	
	/**
	 * Notify the changes of cloud media database
	 * 
	 */
	private void notifyMusicOfDatabaseChange(){
		// Only app type 0 is notified, and unlike notifyContentChanged the intent has no package
		// set.
		if(mAppType == 0){
            Intent intent = new Intent("com.galdador.c5music.action.ACTION_MEDIA_SYNC_COMPLETE"); 
            intent.putExtra("com.galdador.mvplib.extra.EXTRA_SYNC_COMPLETE_RESULT", CloudMediaSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE);
            mService.sendBroadcast(intent);
		}
	}
	
	/**
	 * Walks the queue while holding mUploadQueueLock.
	 */
	private boolean isInQueue(String objectId){
		boolean bInQueue = false;
		synchronized(mUploadQueueLock){
			Iterator<QueueItem> it = mUploadQueue.iterator();
			while(it.hasNext()){
				QueueItem item = it.next();
				if(item.objectId.equals(objectId)){
					bInQueue = true;
					break;
				}
			}
		}
		
		return bInQueue;
	}
	
	/**
	 * Any row with this object id counts, whatever its direction or status; false when the Uri is
	 * unset or the query returns no cursor.
	 */
	private boolean isInCloudMediaDB(String objectId){
		boolean bInDb = false;
		if(mCloudMediaUri == null){
			return bInDb;
		}
		
		String selection = "object_id = '" + objectId + "'";
		Cursor cursor = mService.getContentResolver().query(mCloudMediaUri,
				new String[]{"_id"},
				selection, null, null);
		if(cursor != null){
			try{
				if(cursor.getCount() > 0){
					bInDb = true;
				}
			}finally{
				cursor.close();
			}
		}
		
		return bInDb;
	}
	
	/**
	 * Clamps percent to 0..100, so 130 shows as 100 and -1 as 0, then broadcasts and refreshes the
	 * notification as each flag allows.
	 */
	private void postUploadProgress(String handle, int percent, boolean isPaused, 
			String filePath, long dbId, long transfered, long size){
		if(percent > 100){
			percent = 100;
		}else if(percent < 0){
			percent = 0;
		}
		
		Log.i(TAG, "postUploadProgress() handle = " + handle 
				+ ", percent = " + percent
				+ ", paused = " + isPaused 
				+ ", path = " + filePath);
		if(mBroadcastProgress){
			String action = null;
			// Only app type 0 has a progress action; for other types with broadcasting on, the
			// method returns here and the notification below is skipped too.
			switch (mAppType){
				case 0:
					 action = Uploader.ACTION_UPLOAD_MUSIC_UPDATE_PROGRESS;
					 break;
				default:
					L.w(TAG, "invalid app type: " + mAppType);
					return;
			}
			
			Intent broadcastIntent = new Intent(action);
			broadcastIntent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_PERCENT", percent);
			broadcastIntent.putExtra(EXTRA_UPLOAD_HANDLE, handle);
			broadcastIntent.putExtra(EXTRA_UPLOAD_APP_TYPE, mAppType);
			broadcastIntent.putExtra(EXTRA_UPLOAD_FILE_PATH, filePath);
			broadcastIntent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", dbId);
			broadcastIntent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE", transfered);
			broadcastIntent.putExtra(EXTRA_UPLOAD_FILE_SIZE, size);
			mService.sendBroadcast(broadcastIntent);
		}
		
		if(mShowNotification){
            pushUploadingNotification(percent, isPaused);
		}
	}
	
	/**
	 * Sent before the first progress poll, with totalCount as the queue size at the start of the
	 * run and currentCount as this item's position, e.g. 2 of 5.
	 */
	private void postUploadStart(String handle, int totalCount, int currentCount, String filePath, long dbId){
		if(mBroadcastProgress){
			String action = null;
			switch (mAppType) {
				case 0:
					 action = Uploader.ACTION_UPLOAD_MUSIC_START;
					 break;
				default:
					L.w(TAG, "invalid app type: " + mAppType);
					return;
			}
			 
			Intent broadcastIntent = new Intent(action);
			broadcastIntent.putExtra(EXTRA_UPLOAD_HANDLE, handle);
			broadcastIntent.putExtra(EXTRA_UPLOAD_APP_TYPE, mAppType);
			broadcastIntent.putExtra(EXTRA_UPLOAD_TOTAL_COUNTS, totalCount);
			broadcastIntent.putExtra(EXTRA_UPLOAD_CURRENT_COUNT, currentCount);
			broadcastIntent.putExtra(EXTRA_UPLOAD_FILE_PATH, filePath);
			broadcastIntent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", dbId);
			mService.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Sent once per finished item, and also when uploadAsync gives no handle, then with a null
	 * handle and false.
	 */
	private void postUploadCompletion(String handle, boolean bSuccess, int totalCount, int currentCount, String filePath, long dbId){
		if(mBroadcastProgress){
			long deviceId = mDeviceId;
			String action = null;
			switch (mAppType) {
				case 0:
					 action = Uploader.ACTION_UPLOAD_MUSIC_COMPLETE;
					 break;
				default:
					L.w(TAG, "invalid app type: " + mAppType);
					return;
			}
			 
			Intent broadcastIntent = new Intent(action);
			broadcastIntent.putExtra(EXTRA_UPLOAD_HANDLE, handle);
			broadcastIntent.putExtra(EXTRA_UPLOAD_APP_TYPE, mAppType);
			broadcastIntent.putExtra(EXTRA_UPLOAD_TOTAL_COUNTS, totalCount);
			broadcastIntent.putExtra(EXTRA_UPLOAD_CURRENT_COUNT, currentCount);
			broadcastIntent.putExtra(EXTRA_UPLOAD_RESULT, bSuccess);
			broadcastIntent.putExtra(EXTRA_UPLOAD_FILE_PATH, filePath);
			broadcastIntent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", dbId);
			broadcastIntent.putExtra(EXTRA_PSN_ID, deviceId);
			mService.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Builds the ongoing progress notification under mNotificationId, replacing any earlier one.
	 * The percent text adds the remaining count: 45 with 3 remaining shows 45% (3).
	 */
	private void pushUploadingNotification(int percent, boolean isPaused){
		switch(mAppType){
			case 0:
			default:
				Intent intent = new Intent();
				intent.putExtra("com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION", 2);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
		        		| Intent.FLAG_ACTIVITY_NEW_TASK);
				
				PendingIntent pendingIntent = null;
				// On KitKat the pending intent is also cancelled and recreated; other versions
				// only update its extras.
				if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
					pendingIntent = PendingIntent.getActivity(mService,
							2, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
				}else{
					pendingIntent = PendingIntent.getActivity(mService,
							2, intent,
							PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_CANCEL_CURRENT);
				}
				
				int msgID = R.string.uploading_photo;
				if(mAppType == 1){
					msgID = R.string.uploading_video;
				} else if(mAppType == 0){
					msgID = R.string.uploading_music;
				}
				CharSequence tick = mService.getText(msgID);
//==========Progress Notification===========
				RemoteViews iv = new RemoteViews(mService.getPackageName(), R.layout.pin_notification);
				iv.setImageViewResource(R.id.notification_img,
						(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)? R.drawable.stat_notify_submit_upload_dark :
								R.drawable.stat_notify_submit_upload_light);
				iv.setTextViewText(R.id.notification_msg, mService.getText(msgID));
				iv.setTextViewText(R.id.notification_percent, String.valueOf(percent) + "% " + String.format("(%d)", mUploadRemainCount));
				iv.setProgressBar(R.id.notification_progress, 100, percent, false);
				// This second call replaces the image set above, so the offline icon is the one
				// shown.
				iv.setImageViewResource(R.id.notification_img,
						(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)? R.drawable.stat_notify_available_offline_dark :
								R.drawable.stat_notify_available_offline_light);
				
				mProgressNotifyBuilder.setContent(iv)
						.setContentIntent(pendingIntent)
						.setSmallIcon(R.drawable.stat_notify_submit_upload_light)
						.setTicker(tick)
						.setOnlyAlertOnce(true)
						.setOngoing(true);

				mNotificationManager.notify(mNotificationId, mProgressNotifyBuilder.build());
				// The queue size is rebroadcast only when the remaining count changed since the
				// last broadcast.
				if(mUploadRemainCount != mLastUploadSize){
					broadcastQueueSize();
				}
				break;
		}
	}
	
	
	/**
	 * Replaces the progress notification with a result once the in-memory queue is empty. Success
	 * means no upload rows remain: a remaining count of 0 shows the complete text, anything else
	 * the failure text.
	 */
	private void pushFinishedNotification(){
		if(mShowNotification){
			boolean isQueueEmpty = false;
			synchronized(mUploadQueueLock){
				isQueueEmpty = mUploadQueue.isEmpty();
			}
			if(isQueueEmpty){
				closeNotification();
				if(mUploadRemainCount == 0){
					L.i(TAG, "remain count = 0, push finished notification.");
					pushFinishedNotification(true);
				}else{
					L.i(TAG, "remain count != 0, push finished notification.");
					pushFinishedNotification(false);
				}
			}
		}
	}
	
	/**
	 * Only runs when Sys reports a signed-in account. Tapping opens the launch activity of the
	 * package for this app type, and without a launch intent nothing is shown. It uses the
	 * progress notification's id, so it takes that one's place, and it clears itself when tapped.
	 */
	private void pushFinishedNotification(boolean bSuccess){
		if(Sys.isSignedInAcerCloud(mService)){
			String packageName=null;
			switch (mAppType) {
				case 0:
					packageName = "com.galdador.c5music";
					break;
				case 1:
					packageName = "com.galdador.c5video";
					break;
				case 2:
					packageName = "com.galdador.c5photo";
					break;
				default:
					break;
			}
			Intent intent = mService.getPackageManager().getLaunchIntentForPackage(packageName);
			if (intent == null) {
				L.e(TAG, "launch intent is null, can't find " + packageName);
				return;
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			PendingIntent pi = PendingIntent.getActivity(mService, 0, intent, 0);
			
			int msgID = R.string.notification_message_upload_complete;
			if(!bSuccess){
				msgID = R.string.notification_message_upload_fail;
			}
			// A success right after cancel-all is reported with the cancel text instead.
			if(bSuccess && mCommand == COMMAND_CANCEL_ALL){
				msgID = R.string.cancel_uploading;
			}
			int titleID = R.string.uploading_photo;
			if(mAppType == 1){
				titleID = R.string.uploading_video;
			} else if(mAppType == 0){
				titleID = R.string.uploading_music;
			}
			CharSequence tickerMsg = mService.getText(msgID);
			CharSequence titleMsg = mService.getText(titleID);
			CharSequence contentMsg = mService.getText(msgID);																							
			mCompleteNotifyBuilder.setContentIntent(pi)
					.setSmallIcon(R.drawable.stat_notify_submit_upload_light)
					.setLargeIcon(BitmapFactory.decodeResource(mService.getResources(), 
							(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) ? R.drawable.stat_notify_submit_upload_dark : 
								R.drawable.stat_notify_submit_upload_light))
					.setContentTitle(titleMsg)
					.setContentText(contentMsg)
					.setTicker(tickerMsg).setAutoCancel(true);
			mNotificationManager.notify(mNotificationId, mCompleteNotifyBuilder.build());
			
			broadcastQueueSize();
		}
	}
	
	private void closeNotification() {
		L.i(TAG);
        mNotificationManager.cancel(mNotificationId);
    }		
	
	/**
	 * The action depends on mCommand. Cancel-all clears the queue, and cancel-item marks the
	 * selected rows finished. Pause clears the queue and resets only an item that is currently
	 * uploading to paused, in memory and in its row.
	 */
	private void stopTaskHandler(String selection){
		L.w(TAG, "stop task because of: " + mCommand);
		if(mCommand == COMMAND_CANCEL_ALL){
			synchronized(mUploadQueueLock){
				mUploadQueue.clear();
			}
    	}else if(mCommand == COMMAND_CANCEL_ITEM){
    		QueueItem item = getCurrentItemFromThread();
    		String handle = null;
    		if(item != null){
    			handle = item.handle;
    		}
    		L.i(TAG, "cancel item handle: " + handle);
    		
    		// The selection comes from startCommand and names the cancelled row ids.
    		removeItemInCloudMediaDB(selection);
    	}else if(mCommand == COMMAND_PAUSE_ALL){
    		synchronized(mUploadQueueLock){
				mUploadQueue.clear();
			}
    		
    		QueueItem item = getCurrentItemFromThread();
    		if(item != null && item.status == DownloadDefines.STATUS_RUNNING){
    			item.status = DownloadDefines.STATUS_PAUSED;
    			updateItemStatusInDB(selection, DownloadDefines.STATUS_PAUSED);
    		}
    	}
	}
	
	/**
	 * Sends mUploadRemainCount as the queue size and stores it in mLastUploadSize, which
	 * pushUploadingNotification compares against.
	 */
	private void broadcastQueueSize(){
		L.i(TAG, "upload queue size: " + mUploadRemainCount);
		Intent intent = new Intent(ACTION_UPLOAD_MUSIC_GET_QUEUE_SIZE);
		intent.putExtra("com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION", 2);
		intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_RESULT", mUploadRemainCount);
		mService.sendBroadcast(intent);
		
		mLastUploadSize = mUploadRemainCount;
	}
	
	private void notifyContentChanged(){
        // Restricted to this app's own package.
        Intent intent = new Intent("com.galdador.c5music.action.ACTION_MEDIA_SYNC_COMPLETE");
        intent.setPackage(mService.getPackageName());
        intent.putExtra("com.galdador.mvplib.extra.EXTRA_SYNC_COMPLETE_RESULT", CloudMediaSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE);
        mService.sendBroadcast(intent);
	}
	
	/**
	 * Applies a device failure state to the current item, the queued items and the rows of that
	 * device. STATUS_FAILED_UNLINK overwrites anything. Other states leave items already at
	 * STATUS_FAILED_OFFLINE or STATUS_FAILED_UNLINK as they are. Returns true when the current
	 * item is of that device or the queue is not empty.
	 */
	private boolean cancelDevice(long deviceID, int failState){
		boolean ret = false;
		QueueItem current = getCurrentItemFromThread();
		if(current != null && current.deviceID == deviceID){
			if(failState == DownloadDefines.STATUS_FAILED_UNLINK || (current.status != DownloadDefines.STATUS_FAILED_UNLINK && current.status != DownloadDefines.STATUS_FAILED_OFFLINE)){
				current.status = failState;
			}
			ret = true;
		}
		
		synchronized(mUploadQueueLock){
			if(!mUploadQueue.isEmpty()){
				ret = true;
			}
			for(QueueItem item : mUploadQueue){
				if(item.deviceID == deviceID
						&& (failState == DownloadDefines.STATUS_FAILED_UNLINK || (item.status != DownloadDefines.STATUS_FAILED_UNLINK && item.status != DownloadDefines.STATUS_FAILED_OFFLINE))){
					item.status = failState;
				}
			}
		}
		
		// The selection mirrors the in-memory rule. For STATUS_FAILED_UNLINK it updates rows not
		// already unlinked. For STATUS_FAILED_OFFLINE it skips rows already offline or unlinked.
		// Any other state updates every row of the device.
		String selection = "device_id = ?";
		mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
		if(failState == DownloadDefines.STATUS_FAILED_UNLINK){
			selection = selection + " AND status <> 18";
		}else if(failState == DownloadDefines.STATUS_FAILED_OFFLINE){
			selection = selection + " AND status NOT IN (18, 17)";
		}
		
		// The broadcast goes out only when at least one row changed.
		if(updateItemStatusInDB(selection, failState, String.valueOf(deviceID)) > 0){
			Intent intent = new Intent(ACTION_UPLOAD_REMOTEFILES_DEVICE_FAIL);
			intent.putExtra(EXTRA_UPLOAD_APP_TYPE, mAppType);
			intent.putExtra(EXTRA_PSN_ID, deviceID);
			intent.putExtra(EXTRA_UPLOAD_FILE_FAIL_STATE, failState);
			mService.sendBroadcast(intent);
		}
		return ret;
	}
	
	/**
	 * Returns the number of rows updated, or -1 when the Uri is unset; callers that lower the
	 * remaining count subtract this number.
	 */
	private int updateItemStatusInDB(String selection, int status, String... selectionArgs){
		int row = -1;
		if(mCloudMediaUri == null){
			L.e(TAG, "updateItemStatusInDB error, mCloudMediaUri == null");
			return row;
		}
		
		ContentValues value = new ContentValues();
		value.put("status", status);
		row = mService.getContentResolver().update(mCloudMediaUri, value, selection, selectionArgs);
		L.i(TAG, "updated row number: " + row + ", selection: " + selection);
		return row;
	}
	
	/**
	 * Keeps at most one live upload thread; a new one is registered with the service through
	 * addThread before it starts.
	 */
	private void startUploadThread(){
		if(mUploadThread != null && mUploadThread.isAlive()){
			L.i(TAG, "upload thread is already running.");
		}else{
            L.e(TAG, "new uploadThread");
			mUploadThread = new UploadThread();
			mService.addThread(mUploadThread);
			mUploadThread.start();
		}
	}
	
	/**
	 * Returns the item a live upload thread is processing, or null when the thread is missing or
	 * finished.
	 */
	private QueueItem getCurrentItemFromThread(){
		QueueItem item = null;
		if(mUploadThread != null && mUploadThread.isAlive()){
			item = mUploadThread.mCurrentItem;
		}else{
			L.i(TAG, "upload thread is not running.");
		}
		return item;
	}
	
	/**
	 * While a process thread is alive, a new request just waits in mRequestQueue, where that
	 * thread's loop may still pick it up.
	 */
	private void startProcessRequestThread(){
		if(mProcessReqThread != null && mProcessReqThread.isAlive()){
			L.i(TAG, "ProcessRequest thread is already running.");
		}else{
            L.e(TAG, "new processRequest thread");
			mProcessReqThread = new ProcessRequestThread();
			mService.addThread(mProcessReqThread);
			mProcessReqThread.start();
		}
	}

	private DatasetAccessHttpClient.DatasetItem getUploadDataset(DatasetAccessHttpClient.DatasetItem[] result){
		return result != null ? result[0] : null;
	}
	
	/**
	 * Sets the next download_order to one past the highest among upload rows (direction 2).
	 */
	private void updateLatestOrder(){
		if(mCloudMediaUri == null){
			return;
		}
		
		Cursor cursor = mService.getContentResolver().query(mCloudMediaUri, 
				new String[]{"max(download_order) as latest_order"}, 
				"direction=2", 
				null, null);
		if(cursor != null){
			try{
				if(cursor.moveToFirst()){
					// Example: a highest order of 41 makes the next row 42.
					mLatestOrder = cursor.getInt(0) + 1;
				}else{
					L.e(TAG, "cursor move to first fail!");
				}
			}finally{
				cursor.close();
			}
		}else{
			L.e(TAG, "cursor is null!");
		}
	}
	
	/**
	 * Rows are not deleted. They get STATUS_SUCCESS, DIRECTION_NONE, source 1 and no request id,
	 * which moves them out of every upload selection. A null selection means all upload rows not
	 * yet successful. The remaining count drops by the rows changed, clamped at 0: 3 remaining
	 * and 5 rows updated gives 0.
	 */
	private void removeItemInCloudMediaDB(String selection){
		if(mCloudMediaUri == null){
			return;
		}
		
		if(selection == null){
			selection = "direction=2 AND status<>8";
		}
		
		ContentValues value = new ContentValues();
		value.put("status", DownloadDefines.STATUS_SUCCESS);
		value.put("direction", CloudMediaManager.DIRECTION_NONE);
		value.putNull("request_id");
		value.put("source", 1);
		
		int row = mService.getContentResolver().update(mCloudMediaUri, value, selection, null);
		mUploadRemainCount -= row;
		if(mUploadRemainCount < 0){
			mUploadRemainCount = 0;
		}
		L.i(TAG, "update item number: " + row + ", mUploadRemainCount = " + mUploadRemainCount);
		notifyMusicOfDatabaseChange();
	}
	
	/**
	 * Looks up the current item's row by object id; returns -1 unless exactly one row matches, and
	 * also when the Uri is unset.
	 */
	private long getCurrentItemDbId(){
		long dbId = -1;
		if(mCloudMediaUri == null){
			return dbId;
		}
		
		QueueItem item = getCurrentItemFromThread();
		String objectId = null;
		if(item != null){
			objectId = item.objectId;
		}
		Cursor cursor = mService.getContentResolver().query(mCloudMediaUri,
				new String[]{"_id"},
				"object_id='" + objectId + "'",
				null, null);
		if(cursor != null){
			try{
				int count = cursor.getCount();
				if(count == 1){
					if(cursor.moveToFirst()){
						dbId = cursor.getLong(0);
					}else{
						L.e(TAG, "cursor cannot move to first!!");
					}
				}else{
					L.e(TAG, "there are more than two items having the same objectId in DB!!"
							+ " objectId: " + objectId);
				}
			}finally{
				cursor.close();
			}
		}else{
			L.e(TAG, "cursor is null!");
		}
		
		return dbId;
	}
	
	@SuppressWarnings("unused")
	private HashMap<Long, String> getGenreMap(){
		HashMap<Long, String> result = new HashMap<Long, String>();
		ContentResolver resolver = mService.getContentResolver();
		// Need to get two columns in genre table for genreName mapping
		String[] cols = new String[] {
				MediaStore.Audio.Genres._ID,
				MediaStore.Audio.Genres.NAME
				};
		Cursor genres = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, cols, null, null, null);
		try {
			if (genres != null && genres.moveToFirst()) {
				do {
					int idx = genres.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
					int gen = genres.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
					String id = genres.getString(idx);
					Uri genreMembersUrl = null;
					if (id != null) {
						genreMembersUrl = Uri.parse(
								MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI + "/" + id
										+ "/members");
					}

					if (genreMembersUrl != null) {
						Cursor membersByGenre = resolver.query(genreMembersUrl,
								new String[] { "_id" }, null, null, null);

						try {
							if (membersByGenre != null && membersByGenre.moveToFirst()) {
								do {
									idx = membersByGenre.getColumnIndexOrThrow("_id");
									result.put(membersByGenre.getLong(idx), genres.getString(gen));
								} while (membersByGenre.moveToNext());
							}
						} finally {
							if (membersByGenre != null) {
								membersByGenre.close();
							}
						}
					}
				} while (genres.moveToNext());
			}
		} finally {
			if (genres != null) {
				genres.close();
			}
		}
		return result;
	}
	
	/**
	 * Like updateItemStatusInDB but with arbitrary values and no row count returned.
	 */
	private void updateItemInDB(String selection, ContentValues value){
		if(mCloudMediaUri == null){
			L.e(TAG, "updateItemInDB error, mCloudMediaUri == null");
			return;
		}
		int row = mService.getContentResolver().update(mCloudMediaUri, value, selection, null);
		L.i(TAG, "updated row number: " + row + ", selection: " + selection);
	}
	/**
	 * A null id array is still queued as a request; the process thread then selects every local
	 * row.
	 */
	private void addUploadRequestFromCloudMediaDB(long[] idArray){
		if(mCloudMediaUri == null){
			L.e(TAG, "updateItemInDB error, mCloudMediaUri == null");
			return;
		}
		
		addUploadRequestBase(idArray, null, REQUEST_BY_ID_LIST);
	}
	
	private void addUploadRequestFromFilePath(String[] pathArray){
		if(pathArray == null){
			L.w(TAG, "pathArray is null!");
			return;
		}
		
		addUploadRequestBase(null, pathArray, REQUEST_BY_FILE_PATH);
	}
	
	private void addUploadRequestByResumeUpload(){
		addUploadRequestBase(null, null, REQUEST_BY_NETWORK);
	}
	
	/**
	 * Only enqueues; ProcessRequestThread takes requests in arrival order.
	 */
	private void addUploadRequestBase(long[] idArray, String[] pathArray, int reqId){
		UploadRequest req = new UploadRequest();
		req.dbIdArray = idArray;
		req.filePathArray = pathArray;
		req.requestType = reqId;
		
		synchronized(mRequestQueueLock){
			mRequestQueue.add(req);
		}
	}
	
	/**
	 * Worker that uploads items from mUploadQueue one at a time. Other threads stop it through
	 * stopUploadTask or cancelCurrentItem and read mCurrentItem to act on the item in progress.
	 */
	private class UploadThread extends Thread {
		/**
		 * Set only by stopUploadTask and never cleared, so a stopped thread is not reused;
		 * startCommand drops its reference.
		 */
		private boolean mStopTask = false;
		private Object mFlagLocker = new Object();
		private QueueItem mCurrentItem = null;
		private String mRootPath = null;
		
		/**
		 * Sets the stop flag, then interrupts the thread so a sleep between progress polls ends at
		 * once.
		 */
		public void stopUploadTask(){
			synchronized(mFlagLocker){
				mStopTask = true;
				
			}
			L.i(TAG);
			if(!this.isInterrupted()){
				this.interrupt();
				L.i(TAG, "interrupt upload thread!");
			}
		}
		
		public void cancelCurrentItem(){
			synchronized(mFlagLocker){
				mCurrentItem.isBeingCancelled = true;
			}
		}
		
		/**
		 * True when the whole task is stopped or the current item alone is cancelled; the upload
		 * loop checks it between steps and on each poll.
		 */
		private boolean isCurrentTaskInterrupted(){
			boolean bInterrupted = true;
			synchronized(mFlagLocker){
				if(mStopTask){
					L.i(TAG, "mStopTask: " + mStopTask);
				}else if(mCurrentItem != null && mCurrentItem.isBeingCancelled){
					L.i(TAG, "mCurrentItem.isBeingCancelled: " + mCurrentItem.isBeingCancelled);
				}else{
					bInterrupted = false;
					L.i(TAG, "return false");
				}
				return bInterrupted;
			}
		}
		
		/**
		 * Finds the dataset, then uploads queued items until the queue is empty or the task is
		 * stopped. Each item is checked, its remote directories created, its upload started and
		 * its progress polled, and the result goes to the row, the broadcasts and the
		 * notification. The service handler gets MSG_STOP_SERVICE 50 ms after the run ends.
		 */
		public void run() {
			if(!initPsnDeviceStorageDataset()){
				// On init failure the thread exits at once and posts MSG_STOP_SERVICE to the
				// service handler after 50 ms, the same message sent when a normal run ends.
				mServiceHandler.sendEmptyMessageDelayed(CloudService.MSG_STOP_SERVICE, 50L);
				return;
			}
			
			// Read once here unless the process thread already set it.
			if(mLatestOrder == -1){
				updateLatestOrder();
			}

			String datasetId;
			if(mFSDataset != null){
				datasetId = String.valueOf(mFSDataset.datasetId);
			}else{
				datasetId = null;
			}
			// total is the queue size at the start of the run, so items added later can make index
			// exceed it.
			int total = 0;
			if(mUploadQueue != null){
				total = mUploadQueue.size();
			}
			int index = 0;
			int successCount = 0;
			while(!mStopTask && !mUploadQueue.isEmpty()){
				L.i(TAG, "queue size: " + mUploadQueue.size());
				synchronized(mUploadQueueLock){
					mCurrentItem = mUploadQueue.poll();
				}
				
				// In no-sync mode each polled item is dropped without an upload, so the loop just
				// drains the queue.
				if(Sys.isNoSyncMode(mService)) {
					L.w(TAG, "no_sync mode.");
					continue;
				}
			
				// The queue can be emptied by another thread between the isEmpty check and the
				// poll, leaving null.
				if(mCurrentItem == null){
					L.e(TAG, "mCurrentItem is null!");
					continue;
				}
				// Items already holding an offline, unlink or path-not-found failure are dropped
				// without an upload and without counting toward index.
				if((mCurrentItem.status == DownloadDefines.STATUS_FAILED_OFFLINE)
						||(mCurrentItem.status == DownloadDefines.STATUS_FAILED_UNLINK)
						||(mCurrentItem.status == DownloadDefines.STATUS_FAILED_PATH_NOT_FOUND)){
					L.w(TAG, "mCurrentItem.status is " + mCurrentItem.status);
					continue;
				}
				
				L.i(TAG, "mCurrentItem: " + mCurrentItem.title);
				String selection = "object_id = '" + mCurrentItem.objectId + "'";
				// index counts every item past the status check, including ones skipped below for
				// a missing row or file.
				index ++;

				// Items built from file paths carry no row id; the row is found by object id, and
				// the item is skipped when none or several match.
				if(mCurrentItem.dbId == -1){
					mCurrentItem.dbId = getCurrentItemDbId();
					if(mCurrentItem.dbId == -1){
						L.e(TAG, "mCurrentItem.dbId is -1!");
						continue;
					}
				}
				
				// A missing local file takes the row out of the upload set and shows a toast;
				// nothing is uploaded.
				if(!checkFileExistence(selection)){
					continue;
				}
				
				if(mShowNotification){
					pushUploadingNotification(mCurrentItem.percent, false);
				}
				// Directories only; the file name is appended once they exist.
				String destFilePath = getDestPath(mCurrentItem, false);
				if(destFilePath == null){
					L.e(TAG, "destPath is null!");
					continue;
				}
				
				// Create each parent directory, stopping at the first failure
				StringBuilder destPath = new StringBuilder();
				int prev = 0;
				String curPath;
				boolean bNameSpace = false;
				int cur;
				do{
					bNameSpace = false;
					// Each pass takes the next segment up to a separator and extends the path. The
					// first segment [LOCALAPPDATA] is only appended; the next pass creates
					// [LOCALAPPDATA]/clear.fi, the one after that adds Upload, and so on down to
					// the album level. The trailing separator means the final pass finds none and
					// ends the loop.
					cur = destFilePath.indexOf(File.separator, prev);
					if(cur != -1){
						curPath = destFilePath.substring(prev, cur);
						if(destPath.length() > 0){
							destPath = destPath.append(File.separator);
						}
						destPath = destPath.append(curPath);
						
						// Only the very first segment can be a namespace; it stays in the path but
						// is not created.
						if(prev == 0 && (destPath.toString().equalsIgnoreCase(NAMESPACE_LOCALAPPDATA) 
								|| destPath.toString().equalsIgnoreCase(NAMESPACE_USERPROFILE))){
							bNameSpace = true;
						}
						if(bNameSpace){
							prev = cur + 1;
							continue;
						}
						
						if(isCurrentTaskInterrupted()){
							L.i(TAG, "upload task is stopped!");
							// Leaving the loop here lets the interrupt check below skip the
							// upload.
							break;
						}
						if(mCcdHttpApi.makeDirectory(datasetId, destPath.toString())){
							L.i(TAG, "makeDirectory success: " + destPath.toString());
						}else{
							L.e(TAG, "makeDirectory fail: " + destPath.toString());
							// After a failed makeDirectory the remaining levels are not attempted.
							break;
						}
						prev = cur + 1;
					}
				}while(cur != -1);
				
				// The final target is the directory path plus the sanitized title and extension,
				// e.g. .../Album/Song.mp3.
				destPath.append(File.separator)
				.append(Sys.replaceInvalidChar(mCurrentItem.title)).append(".")
				.append(mCurrentItem.fileExtension);
				
				L.i(TAG, "destFilePath = " + destPath.toString());
				
				if(!isCurrentTaskInterrupted()){
					// Starts the asynchronous transfer and returns its handle, or null when the
					// start failed.
					String handle = mCcdHttpApi.uploadAsync(
							mFSDataset.datasetId, destPath.toString(), mCurrentItem.localCopyPath);
					// The start broadcast goes out before the handle is checked, so a failed start
					// sends a start followed by a failed completion.
					postUploadStart(handle, total, index, mCurrentItem.localCopyPath, mCurrentItem.dbId);
					if(handle == null){
						L.e(TAG, "UploadThread() can't get handle, try next. http err = " + mCcdHttpApi.getHttpResponseCode());
						postUploadCompletion(null, false, total, index, mCurrentItem.localCopyPath, mCurrentItem.dbId);
						continue;
					}
					mCurrentItem.handle = handle;
					mCurrentItem.status = DownloadDefines.STATUS_RUNNING;
					// The transfer handle is stored in request_id together with STATUS_RUNNING
					// (uploading), and removeItemInCloudMediaDB clears it again.
					ContentValues value = new ContentValues();
					value.put("request_id", mCurrentItem.handle);
					value.put("status", mCurrentItem.status);
					updateItemInDB(selection, value);
					
					// Tracks the last broadcast percent so an update goes out only when the whole
					// percent changes.
					int prevPercent = 0;
					L.w(TAG, "enter getAsyncProgress while()");
					// Polling continues while the percent is valid, the status is not final and
					// the task is not interrupted.
					while(mCurrentItem.percent >= 0
							&& mCurrentItem.status != DownloadDefines.STATUS_SUCCESS
							&& mCurrentItem.status != DownloadDefines.STATUS_FAILED
							&& mCurrentItem.status != DownloadDefines.STATUS_FAILED_OFFLINE
							&& mCurrentItem.status != DownloadDefines.STATUS_FAILED_UNLINK
							&& mCurrentItem.status != DownloadDefines.STATUS_FAILED_PATH_NOT_FOUND
							&& !isCurrentTaskInterrupted()){
						// Switching to no-sync mode ends polling; the item then reaches the result
						// handling with its last status.
						if(Sys.isNoSyncMode(mService)){
							break;
						}
						
						String response = mCcdHttpApi.getAsyncProgress(mCurrentItem.handle);
						if(response == null){
							L.e(TAG, "UploadThread() can't get current progress of uploading item, skip this one and try next in queue");
							mCurrentItem.percent = -1;
							break;
						}
						
						final DatasetAccessHttpClient.AsyncTransferProgress progress = DatasetAccessHttpClient.getAsyncProgressParser(response);
						if(progress != null){
							// Example: 512 of 2048 bytes gives 25; a reported size of 0 gives -1,
							// which ends polling and counts as a failure.
							mCurrentItem.percent = (progress.size == 0) ? -1 : (int)((float)progress.transfered/(float)progress.size * 100);
							if(mCurrentItem.percent > 100){
								mCurrentItem.percent = 100;
							}
							
							// A success status with fewer bytes transferred than the file size is
							// rewritten to STATUS_FAILED, so a short transfer is never counted as
							// uploaded.
							if((progress.status == DownloadDefines.STATUS_SUCCESS)
									&& (progress.transfered < progress.size)){
								L.e(TAG, "upload status is success but transfered size is not match");
								progress.status = DownloadDefines.STATUS_FAILED;
							}
							
							// Once the item holds an offline, unlink or path-not-found failure, the
							// server status no longer overwrites it, and the loop condition above
							// then stops polling.
							if((mCurrentItem.status != DownloadDefines.STATUS_FAILED_OFFLINE)
									&& (mCurrentItem.status != DownloadDefines.STATUS_FAILED_UNLINK)
									&& (mCurrentItem.status != DownloadDefines.STATUS_FAILED_PATH_NOT_FOUND)){
								mCurrentItem.status = progress.status;
							}
							
							Log.i(TAG, "mCurrentItem.status = " + mCurrentItem.status
									+ ", Sys.isNoSyncMode(mService) = " + Sys.isNoSyncMode(mService));
						}
						if(mCurrentItem.percent != prevPercent
								&& mCurrentItem.status != DownloadDefines.STATUS_FAILED_OFFLINE
								&& mCurrentItem.status != DownloadDefines.STATUS_FAILED_UNLINK
								&& mCurrentItem.status != DownloadDefines.STATUS_FAILED_PATH_NOT_FOUND){
							prevPercent = mCurrentItem.percent;
							postUploadProgress(mCurrentItem.handle, mCurrentItem.percent, false, mCurrentItem.localCopyPath, mCurrentItem.dbId,
									progress.transfered, progress.size);
						}
						
						try{
							// An interrupt from stopUploadTask ends this sleep early, and the loop
							// condition then sees the stop flag.
							Thread.sleep(CHECK_PROGRESS_TIMEOUT);
						}catch(InterruptedException e){
							e.printStackTrace();
						}
					}
				} else {
					L.i(TAG, "upload task is stopped!");
				}
				
				// Counted before the interrupt check, so a transfer that finished just before a
				// stop still counts.
				if(mCurrentItem.status == DownloadDefines.STATUS_SUCCESS){
					successCount++;
				}
				// On stop or cancel the server transfer is cancelled unless it already succeeded,
				// and the row is left to the command that stopped it.
				if(isCurrentTaskInterrupted()){
					L.i(TAG, "upload task is interrupted!");
					if((mCurrentItem.status != DownloadDefines.STATUS_SUCCESS)
							&& (mCurrentItem.handle != null)){
						mCcdHttpApi.cancelAsyncTransferRequest(mCurrentItem.handle);
					}
					continue;
				}
				
				// Items that ended with an offline, unlink or path-not-found status are not
				// written back here.
				if(mCurrentItem.status != DownloadDefines.STATUS_FAILED_OFFLINE
						&& mCurrentItem.status != DownloadDefines.STATUS_FAILED_UNLINK
						&& mCurrentItem.status != DownloadDefines.STATUS_FAILED_PATH_NOT_FOUND){
					updateItemStausAndNotification(selection, total, index);
				}
			}
			
			// Cleared so getCurrentItemFromThread no longer returns the last item while the thread
			// winds down.
			mCurrentItem = null;
			L.w(TAG, "exit UploadThread while.");

			// A finished notification needs at least one success in an unstopped run; otherwise
			// the progress notification is just removed.
			if(!mStopTask && successCount > 0){
				pushFinishedNotification();
			} else {
				closeNotification();
			}
			
			mServiceHandler.sendEmptyMessageDelayed(CloudService.MSG_STOP_SERVICE, 50L);
		}
		
		/**
		 * Applies the final outcome of one item. STATUS_SUCCESS marks the row uploaded and lowers
		 * the remaining count by the rows updated, clamped at 0. A percent of -1 or STATUS_FAILED
		 * marks the row failed. Anything else is stored as STATUS_PAUSED.
		 */
		private void updateItemStausAndNotification(String selection, int total, int index){
			if(mCurrentItem.status == DownloadDefines.STATUS_SUCCESS){
				L.i(TAG, mCurrentItem.title + " is uploaded successfully.");
				mCurrentItem.status = DownloadDefines.STATUS_SUCCESS;
				int row = updateItemStatusInDB(selection, mCurrentItem.status);
				mUploadRemainCount -= row;
				if(mUploadRemainCount < 0){
					mUploadRemainCount = 0;
				}
				postUploadCompletion(mCurrentItem.handle, true, total, index, mCurrentItem.localCopyPath, mCurrentItem.dbId);
				if(mShowNotification){
					pushUploadingNotification(mCurrentItem.percent, false);
				}
			}else if((mCurrentItem.percent == -1) || (mCurrentItem.status == DownloadDefines.STATUS_FAILED)){
				L.e(TAG, mCurrentItem.title + " is failed, percent: " + mCurrentItem.percent);
				mCurrentItem.status = DownloadDefines.STATUS_FAILED;
				
				// If the file vanished, checkFileExistence has already taken the row out of the
				// upload set, so the failure is not written.
				if(checkFileExistence(selection)){
					updateItemStatusInDB(selection, mCurrentItem.status);
				}
				
				postUploadCompletion(mCurrentItem.handle, false, total, index, mCurrentItem.localCopyPath, mCurrentItem.dbId);
				if(mShowNotification){
					// A percent of -1 is shown as 0.
					int percent = (mCurrentItem.percent < 0) ? 0 : mCurrentItem.percent;
					pushUploadingNotification(percent, false);
				}
			}else{
                mCurrentItem.status = DownloadDefines.STATUS_PAUSED;
                L.i(TAG, mCurrentItem.title + " is paused, percent: " + mCurrentItem.percent + ", status: " + mCurrentItem.status);
                updateItemStatusInDB(selection, mCurrentItem.status);
                if(mShowNotification){
                    pushUploadingNotification(mCurrentItem.percent, true);
                }
            }
		}
		
		/**
		 * Checks the original path; when it is absent, takes the row out of the upload set, posts
		 * a toast with the title and returns false.
		 */
		private boolean checkFileExistence(String selection){
			File file = new File(mCurrentItem.localOriginalPath);
			boolean exists = true;
			if(!file.exists()){
				L.e(TAG, "file does not exist: " + mCurrentItem.localOriginalPath);
				removeItemInCloudMediaDB(selection);
				mServiceHandler.sendMessage(
						mServiceHandler.obtainMessage(MSG_FILE_MISSING_TOAST, mCurrentItem.title));
				return false;
			}
			
			return exists;
		}
		
		/**
		 * Builds the remote directory for an item: namespace root, user id, device id, then a
		 * per-type tail. Music adds Music/0/artist/album with both names sanitized; photo and
		 * video add collectionId and the raw album name; other types stop at the device id.
		 * Example for music with user 42: UPLOAD_PATH_MEDIADATA followed by
		 * 42/abc/Music/0/Artist/Album/.
		 */
		private String getDestPath(QueueItem item, boolean includeFileName){
			StringBuilder sb = new StringBuilder(UPLOAD_PATH_MEDIADATA);
			sb.append(mUserId).append(File.separator);
			sb.append(mLocalDeviceId).append(File.separator);
			
			switch(mAppType){
				case 0:
					sb.append(MUSIC).append(File.separator);
					sb.append("0").append(File.separator);
					sb.append(Sys.replaceInvalidChar(item.artistName)).append(File.separator);
					sb.append(Sys.replaceInvalidChar(item.albumName)).append(File.separator);
					break;
				case 2:
					sb.append(PHOTO).append(File.separator);
					sb.append(item.collectionId).append(File.separator);
					sb.append(item.albumName).append(File.separator);
					break;
				case 1:
					sb.append(VIDEO).append(File.separator);
					sb.append(item.collectionId).append(File.separator);
					sb.append(item.albumName).append(File.separator);
					break;
				default:
					break;
			}
			
			if(includeFileName){
				sb.append(Sys.replaceInvalidChar(item.title)).append(".")
					.append(item.fileExtension);
			}
			
			L.i(TAG, "includeFileName = " + includeFileName + ", path = " + sb.toString());
			return sb.toString();
		}
	}
	
	/**
	 * Turns queued requests into upload items and table rows, then starts the upload thread.
	 * Cancel-all sets its stop flag, which it checks between steps and which ends the run without
	 * starting an upload.
	 */
	private class ProcessRequestThread extends Thread{
		private boolean mStopTask = false;
		
		private Object mFlagLock = new Object();
		
		public void stopProcessTask(){
			synchronized(mFlagLock){
				mStopTask = true;
			}
			L.i(TAG);
		}
		
		private boolean isCurrentTaskInterrupted(){
			synchronized(mFlagLock){
				return mStopTask;
			}
		}
		
		public void run(){
			// For app type 0, rows with direction 2 and status 4 are reloaded first, but only when
			// no upload thread runs, so an item a live thread has already taken out of the queue
			// is not queued again.
			if(mAppType == 0
					&& (mUploadThread == null || !mUploadThread.isAlive())){
				if(isCurrentTaskInterrupted()){
					L.w(TAG, "current task is interrupted!");
					return;
				}
				addPausedRequestFromCloudMediaDB();
			}
			
			if(mLatestOrder == -1){
				updateLatestOrder();
			}
			
			// Drains requests in arrival order; a resume request matches neither branch and is
			// only removed.
			while (!mRequestQueue.isEmpty()) {
				UploadRequest req;
				synchronized (mRequestQueueLock) {
					req = mRequestQueue.poll();
				}
				
				if(req == null){
					continue;
				}
				
				if(isCurrentTaskInterrupted()){
					L.w(TAG, "current task is interrupted!");
					return;
				}
				
				L.i(TAG, "request type: " + req.requestType);
				if(req.requestType == REQUEST_BY_ID_LIST){
					addUploadQueueFromApplication(req);
				}else if(req.requestType == REQUEST_BY_FILE_PATH){
					addUploadQueuFromFilePath(req.filePathArray);
				}
			}
			
			if(mAppType == 0){
				if(isCurrentTaskInterrupted()){
					L.w(TAG, "current task is interrupted!");
					return;
				}
				// Rows with status 16 are loaded after the new requests, so they queue behind
				// them.
				addFailedRequestFromCloudMediaDB();
			}
			
			broadcastQueueSize();
			// The upload thread starts only when there is something to upload. Otherwise
			// MSG_STOP_SERVICE is posted, as at the end of an upload run.
			if(!isUploadQueueEmpty()){
				if(isCurrentTaskInterrupted()){
					L.w(TAG, "current task is interrupted!");
					return;
				}
				startUploadThread();
			}else{
				L.w(TAG, "queue is empty. do not need to start upload thread");
				mServiceHandler.sendEmptyMessageDelayed(CloudService.MSG_STOP_SERVICE, 50L);
			}
			
			// Sent whether or not an upload thread was started.
			notifyContentChanged();
		}
		
		/**
		 * A null id array selects every row with source 1 and a positive local_id. An empty array
		 * returns false without querying. Each matched row is switched to an upload (source 2,
		 * DIRECTION_UPLOAD, STATUS_PAUSED) with the next download order, in one batch.
		 */
		private boolean addUploadQueueFromApplication(UploadRequest req){
			if(req.dbIdArray == null){
				L.i(TAG, "req.dbIdArray is null, to upload local content");
			}
			
			if(req.dbIdArray != null && req.dbIdArray.length == 0){
				L.i(TAG, "req.dbIdArray is empty!");
				return false;
			}
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ArrayList<String> column = new ArrayList<String>();
			column.add("_id");
			column.add("object_id");
			column.add("local_original_path");
			column.add("title");
			column.add("file_format");
			
			// For app type 0, album and artist are read too, since they form directory levels of
			// the music path.
			if(mAppType == 0){
				column.add("album_name");
				column.add("artist");
			}
			
			if(isCurrentTaskInterrupted()){
				L.w(TAG, "current task is interrupted!");
				return false;
			}
			String selection = null;
			if(req.dbIdArray == null){
				selection = "source = 1 AND local_id > 0";
			}else{
				selection = "_id IN (" + buildIdStringFromArray(req.dbIdArray) + ")";
			}
			Cursor cursor = mService.getContentResolver().query(mCloudMediaUri,
					column.toArray(new String[column.size()]), 
					selection, 
					null, null);
			if(cursor == null){
				L.e(TAG, "cursor is null!");
				return false;
			}else if(cursor.getCount() <= 0){
				L.e(TAG, "cursor is empty!");
				return false;
			}

			QueueItem item = null;
			try{
				if(cursor.moveToFirst()){
					do{
						if(isCurrentTaskInterrupted()){
							L.w(TAG, "current task is interrupted!");
							return false;
						}
						
						item = new QueueItem(mService.getString(android.R.string.unknownName));
						int index = cursor.getColumnIndexOrThrow("_id");
						item.dbId = cursor.getLong(index);
						
						index = cursor.getColumnIndexOrThrow("local_original_path");
						item.localOriginalPath = cursor.getString(index);
						item.localCopyPath = item.localOriginalPath; 
						index = cursor.getColumnIndexOrThrow("object_id");
						item.objectId = cursor.getString(index);
						// A row without an object id is skipped; continue in this do-while moves
						// on to the next row.
						if(item.objectId == null){
							L.w(TAG, "objectId is null, localOriginalPath: " + item.localOriginalPath);
							continue;
						}
						
						index = cursor.getColumnIndexOrThrow("title");
						String title = cursor.getString(index);
						index = cursor.getColumnIndexOrThrow("file_format");
						item.fileExtension = cursor.getString(index);
						if(mAppType == 0){
							index = cursor.getColumnIndexOrThrow("album_name");
							String albumName = cursor.getString(index);
							index = cursor.getColumnIndexOrThrow("artist");
							String artistName = cursor.getString(index);
							if(!TextUtils.isEmpty(albumName)){
								// Angle brackets are stripped, e.g. <Best> becomes Best.
								albumName = albumName.replace("<", "").replace(">", "");
								item.albumName = albumName;
							}
							if(!TextUtils.isEmpty(artistName)){
								artistName = artistName.replace("<", "").replace(">", "");
								item.artistName = artistName;
							}
						}
						
						if(title != null && title.length() > 0){
							item.title = title;
						}else{
							item.title = mService!=null ? mService.getString(android.R.string.unknownName) : "unknown";
						}
						
						if(isCurrentTaskInterrupted()){
							L.w(TAG, "current task is interrupted!");
							return false;
						}
						ContentValues value = new ContentValues();
						value.put("source", 2);
						value.put("direction", CloudMediaManager.DIRECTION_UPLOAD);
						value.put("status", DownloadDefines.STATUS_PAUSED);
						// Rows take consecutive orders in cursor order, e.g. 42, 43, 44.
						value.put("download_order", mLatestOrder++);
						
						// The update is built before the queue check, so a row whose item is
						// already queued still gets a new order.
						ops.add(ContentProviderOperation.newUpdate(mCloudMediaUri)
								.withSelection("_id = " + item.dbId, null).withValues(value).build());
						if(isCurrentTaskInterrupted()){
							L.w(TAG, "current task is interrupted!");
							return false;
						}
						
						if(!isInQueue(item.objectId)){
							synchronized(mUploadQueueLock){
								mUploadQueue.add(item);
							}
						}else{
							L.i(TAG, "the request is already in queue, file: " + item.localOriginalPath);
						}
					}while(cursor.moveToNext());
				}
			}finally{
				cursor.close();
			}
			
			try {
				if(ops.size() > 0){
					// The remaining count grows by the size of this batch.
					mUploadRemainCount += ops.size();
					// All updates go in one batch after the cursor is closed; a failed batch is
					// only logged and the method still returns true.
					mService.getContentResolver().applyBatch(
							CloudMediaManager.getCloudMediaProviderAuthority(mService), ops);
					notifyMusicOfDatabaseChange();
				}
			} catch (RemoteException e) {
				L.e(TAG, e.getMessage());
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				L.e(TAG, e.getMessage());
				e.printStackTrace();
			}

			return true;
		}
		
		/**
		 * Creates items and new rows for local files. Title and extension come from the name:
		 * /sdcard/Music/song.mp3 gives song and mp3, and /sdcard/notes gives notes with an empty
		 * extension. Files whose object id already has a row are neither added nor queued, and one
		 * duplicate toast covers the whole call. Rows are inserted in batches of 300 plus a final
		 * batch.
		 */
		private boolean addUploadQueuFromFilePath(String[] path){
			if(path == null || path.length <= 0){
				L.e(TAG, "path is null!");
				return false;
			}
			
			boolean bDuplicate = false;
			QueueItem item = null;

			ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
			for(String curPath : path){
				if(isCurrentTaskInterrupted()){
					L.w(TAG, "current task is interrupted!");
					return false;
				}
				if(curPath == null){
					continue;
				}
				
				item = new QueueItem(mService.getString(android.R.string.unknownName));
				int prev = curPath.lastIndexOf(File.separator) + 1;
				int cur = curPath.lastIndexOf(".");
				item.localOriginalPath = curPath; 
				item.localCopyPath = curPath;
				
				// A dot only in a directory name, as in /sdcard/a.b/file, puts cur before prev and
				// falls to the second branch.
				if(prev < cur){
					item.title = curPath.substring(prev, cur);
					item.fileExtension = curPath.substring(cur + 1);
				}else if((prev > 0) && (prev < curPath.length())){
					item.title = curPath.substring(prev);
					item.fileExtension = "";
				}
					
				long currentFileSize;
				File currentFile = new File(curPath);
				currentFileSize = currentFile.length();
				// The object id is derived from the path; a null id skips the file.
				item.objectId = Sys.generateContentId(curPath);
				if(item.objectId == null){
					L.w(TAG, "objectId is null, localOriginalPath: " + item.localOriginalPath);
					continue;
				}
				
				// Metadata is read for every app type; the result is not checked, so defaults stay
				// when reading fails.
				getMusicInfoFromId3(item);
				
				if(isCurrentTaskInterrupted()){
					L.w(TAG, "current task is interrupted!");
					return false;
				}
				
				// With no Uri, items are queued without rows and without the duplicate check.
				if(mCloudMediaUri != null){
					if(isInCloudMediaDB(item.objectId)){
						bDuplicate = true;
						L.i(TAG, "the file is already in db, file: " + item.localOriginalPath);
						continue;
					}
					
					ContentValues value = new ContentValues();
		            value.put("object_id", item.objectId);
		            value.put("direction", CloudMediaManager.DIRECTION_UPLOAD);
		            value.put("status", DownloadDefines.STATUS_PAUSED);
		            value.put("local_original_path", item.localOriginalPath);
		            value.put("local_copy_path", item.localCopyPath);
		            value.put("file_format", item.fileExtension);
		            value.put("title", item.title);
		            value.put("download_order", mLatestOrder++);
		            value.put("file_size", currentFileSize);
		            
					if(mAppType == 0){
			            value.put("collection_id_ref", item.collectionId);
			            value.put("album_name", item.albumName);
			            value.put("album_id_ref", item.collectionId);
						value.put("artist", item.artistName);
						value.put("album_artist", item.albumArtist);
						value.put("genre", item.genreName);
						value.put("duration_sec", item.duration);
						value.put("track_number", item.trackNumber);
					}
					
		            contentValues.add(value);
				}
				
				if(isCurrentTaskInterrupted()){
					L.w(TAG, "current task is interrupted!");
					return false;
				}
				// Flushes once 300 rows are pending; the list is kept when the insert returns
				// false.
				if(contentValues.size() >= 300){
					if(insertItemIntoCloudMediaDB(contentValues, mService, mCloudMediaUri)){
						contentValues.clear();
					}
				}
				
				if(isCurrentTaskInterrupted()){
					L.w(TAG, "current task is interrupted!");
					return false;
				}
				if(isInQueue(item.objectId)){
					L.i(TAG, "the request is already in queue, file: " + item.localOriginalPath);
					continue;
				}
				
				synchronized(mUploadQueueLock){
					mUploadQueue.add(item);
				}
			}
			if(bDuplicate){
				showDuplicateToast();
			}
			
			// Inserts whatever is left; an empty list returns false and changes nothing.
			if(insertItemIntoCloudMediaDB(contentValues, mService, mCloudMediaUri)){
				contentValues.clear();
			}
			
			return true;
		}
		
		private void addPausedRequestFromCloudMediaDB(){
			String selection = "direction = 2 AND status = 4";
			addRequestFromCloudMediaCursor(selection);
		}
		
		private void addFailedRequestFromCloudMediaDB(){
			String selection = "direction = 2 AND status = 16";
			addRequestFromCloudMediaCursor(selection);
		}
		
		/**
		 * Loads upload rows matching the selection in download_order and queues each one not
		 * already queued by object id. Failed rows are reset to paused, both in memory and in
		 * the database, so they are retried.
		 */
		private void addRequestFromCloudMediaCursor(String selection){
			if(mCloudMediaUri == null){
				return;
			}
			
			ArrayList<Long> idList = new ArrayList<Long>();
			ArrayList<String> column = new ArrayList<String>();
			column.add("object_id");
			column.add("_id");
			column.add("title");
			column.add("local_original_path");
			column.add("local_copy_path");
			column.add("file_format");
			column.add("collection_id_ref");
			column.add("album_name");
			// The artist column is added only for app type 0, which shifts status by one place;
			// the reads below use a running index and must follow this order.
			if(mAppType == 0){
				column.add("artist");
			}
			column.add("status");
			
			if(isCurrentTaskInterrupted()){
				L.w(TAG, "current task is interrupted!");
				return;
			}
			Cursor cursor = mService.getContentResolver().query(mCloudMediaUri,
					column.toArray(new String[column.size()]),
					selection,
					null, "download_order");						
			if(cursor != null){
				try{
					L.i(TAG, "selection: " + selection + ", cursor count: " +cursor.getCount());
					QueueItem item = null;
					if((cursor.getCount() > 0) && (cursor.moveToFirst())){
						do{
							if(isCurrentTaskInterrupted()){
								L.w(TAG, "current task is interrupted!");
								return;
							}
							
							int index = 0;
							String objectId = cursor.getString(index++);
							// Already queued objects are skipped before the rest of the row is
							// read.
							if(isInQueue(objectId)){
								continue;
							}
							
							item = new QueueItem(mService.getString(android.R.string.unknownName));
							item.objectId = objectId;
							item.dbId = cursor.getLong(index++);
							item.title = cursor.getString(index++);
							item.localOriginalPath = cursor.getString(index++);
							item.localCopyPath = cursor.getString(index++);
							item.fileExtension = cursor.getString(index++);
							item.collectionId = cursor.getString(index++);
							item.albumName = cursor.getString(index++);
							if(mAppType == 0){
								item.artistName = cursor.getString(index++);
							}
							item.status = cursor.getInt(index++);
							if(item.status == DownloadDefines.STATUS_FAILED){
								item.status = DownloadDefines.STATUS_PAUSED;
								idList.add(item.dbId);
							}
							// The copy path read from the table is replaced by the original path.
							item.localCopyPath = item.localOriginalPath;
							
							synchronized(mUploadQueueLock){
								mUploadQueue.add(item);
							}
						}while(cursor.moveToNext());
					}
				}finally{
					cursor.close();
				}
			}

			if(isCurrentTaskInterrupted()){
				L.w(TAG, "current task is interrupted!");
				return;
			}
			// Rows reset from failed go back to the table in one update by id, after the cursor is
			// closed.
			if(idList.size() > 0){
				int size = idList.size();
				long[] idArray = new long[size];
				for(int i=0; i<size; i++){
					idArray[i] = idList.get(i);
				}
				String idSelection = "_id in (" + buildIdStringFromArray(idArray) + ")";
				updateItemStatusInDB(idSelection, DownloadDefines.STATUS_PAUSED);
				
			}
		}
	}

}

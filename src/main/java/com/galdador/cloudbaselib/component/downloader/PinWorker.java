package com.galdador.cloudbaselib.component.downloader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.service.CloudMediaSyncService;
import com.galdador.cloudbaselib.service.CloudService;
import com.galdador.cloudbaselib.utility.DownloadDefines;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PinWorker implements CloudService.CloudServiceImpl {
	private final static String TAG 						= "CloudService@PinWorker";
	/**
	 * Milliseconds that must pass between two progress updates in the write loop; the manual-pause
	 * check runs on the same schedule.
	 */
	private final static int UPDATE_TIME 					= 200;	
	/**
	 * Number of GET attempts made by getHttpEntityFromUrl. Only a 416 response leads to a second
	 * attempt; any other status ends the loop at once.
	 */
	private final static int RETRY_COUNT 					= 2;
	/**
	 * Appended to the app cache directory on the external mount point to form the target folder of
	 * the per-user pin folder move.
	 */
	public final static String PIN_TEMP_DIR 				= "pin_temp/";
	
	private CloudService mService						= null;
	
	private Handler mHandler 							= null;
	/**
	 * -1 marks an invalid PC id. The constructor then skips nearly all setup and startCommand
	 * ignores every action, so most other fields stay null.
	 */
	private long mCloudPCId								= -1;
	private int mAppType;
	private CcdiClient mCcdiClient 						= null;
	/**
	 * Set by setCCDInited. ensureCCDInited polls it before a download asks mCcdiClient for the
	 * proxy port.
	 */
	private AtomicBoolean mIsCCDInited 					= null;
	
	/**
	 * Each field below holds the last thread started for its job kind. Most start methods create a
	 * new thread only when the stored one is null or no longer alive, so each kind normally runs
	 * at most once at a time.
	 */
	private CancelAllThread mCancelAllThread 			= null;
	private ResumingPinThread mResumingPinThread 		= null;
	private DownloadThread mDownloadThread 				= null; 
	private PinCollectionThread mPinCollectionThread 	= null;
	private UnpinCollectionThread mUnpinCollectionThread= null;
	private PinItemThread mPinItemThread				= null;
	private PriorityPinItemThread mPriorityPinItemThread = null;
	private UnpinItemThread mUnpinItemThread			= null;
	private UnpinAllItemThread mUnpinAllItemThread		= null;
	private RemoveCacheThread mRemoveCacheThread		= null;
	private GetDownloadSizeThread mGetDownloadSizeThread = null;
	private CorrectDownloadFilesPathThread mCorrectDownloadFilesPathThread = null;
	private MoveDownloadedFilesThread mMoveDownloadedFilesThread = null;
	private RecoverDownloadedFilesThread mRecoverDownloadedFilesThread = null;
	private MoveDirAcerCloudFilesThread mMoveDirAcerCloudFilesThread = null;
	
	/**
	 * Receives album pin and unpin requests by collection id whenever collections are pinned or
	 * rows are unpinned.
	 */
	private PinManager mPinManager						= null;
	private NetworkUtility mNetworkUtility  			= null;
	/**
	 * Ids waiting for DownloadThread, in download order. Code that changes it synchronizes on the
	 * deque itself, and mDownloadTotalCount is changed under the same lock.
	 */
	private Deque<Long> mDownloadQueue 					= new LinkedList<Long>();
	/**
	 * Collection requests from startCommand. PinCollectionThread polls them, expands each
	 * collection into item ids and pushes those onto mPinTaskQueue.
	 */
	private Deque<PinCollectionRequest> mPinCollectionTaskQueue = new LinkedList<PinCollectionRequest>();
	private Deque<PinCollectionRequest> mUnpinCollectionTaskQueue 	= new LinkedList<PinCollectionRequest>();
	/**
	 * Arrays of item ids to pin. Ordinary requests go to the tail and priority requests to the
	 * head; PinItemThread and PriorityPinItemThread both poll the head.
	 */
	private Deque<long[]> mPinTaskQueue 				= new LinkedList<long[]>();
	/**
	 * Arrays of item ids to unpin, filled by startCommand, UnpinCollectionThread and
	 * RemoveCacheThread and drained by UnpinItemThread.
	 */
	private Deque<long[]> mUnpinTaskQueue 				= new LinkedList<long[]>();
	/**
	 * Used as a set of ids that are queued or currently downloading, so isInDownloadQueue answers
	 * without scanning the deque. An id is added in addIdToQueue and removed after downloadFile
	 * returns or in cancelDownload.
	 */
	private HashMap<Long, Void> mIdHash 				= null;
	private CloudPinDBManager mCloudPinDBManager 		= null;

	private NotificationManagerCompat mNotificationManager		= null;
	private NotificationCompat.Builder mProgressNotifyBuilder 				= null;
	private NotificationCompat.Builder mCompleteNotifyBuilder				= null;
	private NotificationCompat.Builder mStorageUnavailableNotifyBuilder 	= null;
	
	/**
	 * The PC id as 16 zero-padded lowercase hex digits, used in the content URL; for example 255
	 * becomes "00000000000000ff".
	 */
	private String mCloudPCIdHex 						= null;
	/**
	 * Directory that downloads are written into. File names are appended to it directly in
	 * genLocalCopyPath, and deleteExistedFile accepts only paths under it or under the two roots
	 * below.
	 */
	private String mRootPath 							= null;
	private String mInternalRootPath 					= null;
	private String mExternalRootPath					= null;
	
	/**
	 * Items queued this session and items finished successfully. Their difference is broadcast as
	 * the queue size, and the notification shows them as "(complete/total)". clearQueue and
	 * destroyQueue reset both to zero.
	 */
	private int mDownloadTotalCount 					= 0;
	private int mDownloadCompleteCount 					= 0;
	
	/**
	 * True while the pin root cannot be used. checkDownloadStorageAvailable recomputes it and the
	 * eject receiver sets it; DownloadThread pauses everything when it finds it set.
	 */
	private boolean mRootPathUnavailable 				= false;
	private MountPointChangingReceiver mMountPointChangingReceiver = null;
	
	// Broadcast messages
	private String mDownloadActionStart;
	private String mDownloadActionComplete;
	private String mDownloadActionProgress;
	private String mDownloadActionCheckIsDownloading;
	private String mDownloadActionGetIsPausedByUser;
	private String mDownloadActionGetQueueSize;
	private String mMovefileActionStart;
	private String mMovefileActionProgress;
	private String mMovefileActionComplete;
	private String mClearCacheActionComplete;
	private String mMoveAcerCloudDirDataDialogOpen;
	private String mMoveAcerCloudDirDataDialogProgress;
	private String mMoveAcerCloudDirDataDialogComplete;
	
	// For SharedPreference
	private SharedPreferences mPrefs;
	
	/**
	 * With a valid PC id the order of setup matters. Broadcast actions and notification builders
	 * must exist before anything can report. updateLatestOrder seeds mLatestOrder before any pin
	 * so new rows sort after existing ones. The preferences must be opened before any pause check,
	 * and the storage check and root path must be ready before the first download.
	 */
	public PinWorker(CloudService pService, CcdiClient pCcdiClient, NetworkUtility pNetworkUtility, int pAppType, Handler pHandler, long pCloudPCId){
		mService 			= pService;
		mHandler 			= pHandler;
		mCloudPCId 			= pCloudPCId;
		mAppType 			= pAppType;
		mCcdiClient 		= pCcdiClient;
		mIsCCDInited		= new AtomicBoolean(false);
		mIdHash 			= new HashMap<>();
		if (mCloudPCId != -1L) {
			prepareDownloadAction();
			mNetworkUtility 	= pNetworkUtility;
			mNotificationManager = NotificationManagerCompat.from(mService);
			mProgressNotifyBuilder = new NotificationCompat.Builder(pService);
			mCompleteNotifyBuilder = new NotificationCompat.Builder(pService);
			mStorageUnavailableNotifyBuilder = new NotificationCompat.Builder(pService);
			
			// %016x pads the id to 16 hex digits; the result is used only to build download URLs.
			mCloudPCIdHex 		= String.format("%016x", mCloudPCId);
			mCloudPinDBManager	= new CloudPinDBManager(mService.getContentResolver(), mCloudPCId);
			// Reads the current maximum download_order so that setItemsToPined continues numbering
			// from it.
			mCloudPinDBManager.updateLatestOrder();
			mPinManager			= new PinManager(mService);
			String preferenceName = mService.getApplicationInfo().packageName + "_preferences_download";
			// MODE_MULTI_PROCESS makes later reads see the manual-pause flag even when another
			// process wrote it.
			mPrefs = mService.getSharedPreferences(preferenceName, Context.MODE_MULTI_PROCESS);
			checkDownloadStorageAvailable();
			initPinRootPath(null);
			registerMountPointChangingReceiver();
		}
	}
	
	/**
	 * Releases any download thread waiting in ensureCCDInited; the flag is never cleared again.
	 */
	public void setCCDInited() {
		mIsCCDInited.set(true);
	}
	
	@Override
	public boolean startCommand(Intent pIntent) {
		boolean retValue = false;
		if (mCloudPCId == -1L) {
			L.w(TAG, "CloudPC id is invalid, skip this action.");
		} else {
			int action = -1;
			long [] pinList = null;
			// A null intent can only lead to the resume action, and only while the network is up.
			// Every other case below therefore reads pIntent without a null check.
			if (pIntent == null){
				if (!mNetworkUtility.isNetworkConnected()){
					return true;
				} else {
					action = DownloadDefines.ACTION_RESUME_ALL_DOWNLOAD;
				}
			} else {
				// Without the action extra the value stays -1 and the switch falls to default,
				// doing nothing.
				action = pIntent.getIntExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", -1);
				pinList = pIntent.getLongArrayExtra("com.galdador.mvp.extra.DOWNLOAD_IDS");
			}
			
			L.w(TAG, "action = " + action);
			switch(action) {
				case DownloadDefines.ACTION_NEW_DOWNLOAD: // pin
					if (pinList == null){
						retValue = true;
						break;
					}
					
					// Added at the tail, so items from earlier pin requests are queued for
					// download first.
					synchronized(mPinTaskQueue){
						mPinTaskQueue.add(pinList);
						L.d(TAG, "mPinCollectionTaskQueue.size() = " + mPinTaskQueue.size());
					}
					startPinThread();
					break;
					
				case DownloadDefines.ACTION_CANCEL_DOWNLOAD: // unpin
					if (pinList == null){
						retValue = true;
						break;
					}
					synchronized(mUnpinTaskQueue){
						mUnpinTaskQueue.add(pinList);
						L.i(TAG, "mUnpinTaskQueue.size() = " + mUnpinTaskQueue.size());
					}
					startUnpinThread();
					break;
					
				// A manual resume clears the pause flag first, because startResumeThread refuses
				// to run while the flag is set.
				case DownloadDefines.ACTION_RESUME_ALL_DOWNLOAD: // resume download
				{
					boolean isCalledManually = false;
					if (pIntent != null) {
						isCalledManually = pIntent.getBooleanExtra("com.galdador.mvp.extra.DOWNLOAD_MANUALLY_ACTION", false);	
					}
					
					if (isCalledManually) {
						setManuallyPause(false);
					}
					startResumeThread(true);
					retValue = false;
					break;
				}
				
				// The flag is stored before the transfer is stopped. The aborted transfer then
				// reaches setupTheDownloadResultByReason, which sees the flag and records the item
				// as paused instead of failed.
				case DownloadDefines.ACTION_PAUSE_ALL_DOWNLOAD: // pause all download
				{
					boolean isCalledManually = pIntent.getBooleanExtra("com.galdador.mvp.extra.DOWNLOAD_MANUALLY_ACTION", false);	
					if (isCalledManually) {
						setManuallyPause(true);
					}
					pausedAllDownload();
					retValue = false;
					break;
				}
					
				case DownloadDefines.ACTION_NEW_COLLECTIONS_DOWNLOAD: // pin collection
				{
					PinCollectionRequest request = new PinCollectionRequest();
					request.collectionList = pIntent.getStringArrayListExtra("com.galdador.mvp.extra.COLLECTIONS");
					if (request.collectionList == null) {
						L.e(TAG, "collection id list is null.");
						return true;
					} else if (request.collectionList.size() <= 0) {
						L.w(TAG, "collection id list is empty.");
						return true;
					}

					// The collection type is read and checked only for the music app. Video and
					// photo keep COLLECTION_TYPE_UNKNOWN, which their lookups ignore.
					if (mAppType == 0) {
						request.collectionType= pIntent.getIntExtra("com.galdador.mvp.extra.COLLECTION_TYPE", AbstractPinManager.COLLECTION_TYPE_UNKNOWN);
						if (request.collectionType != AbstractPinManager.COLLECTION_TYPE_ALBUM &&
								request.collectionType != AbstractPinManager.COLLECTION_TYPE_ARTIST &&
								request.collectionType != AbstractPinManager.COLLECTION_TYPE_GENRE) {
							L.e(TAG, "collection type is invalid.");
							return true;
						}	
					}
					
					synchronized(mPinCollectionTaskQueue){
						mPinCollectionTaskQueue.add(request);
					}
					startPinCollectionThread();
					break;
				}
					
				case DownloadDefines.ACTION_CANCEL_COLLECTIONS_DOWNLOAD: // unpin collection
				{
					PinCollectionRequest request = new PinCollectionRequest();
					request.collectionList = pIntent.getStringArrayListExtra("com.galdador.mvp.extra.COLLECTIONS");
					if (request.collectionList == null) {
						L.e(TAG, "collection id list is null.");
						return true;
					} else if (request.collectionList.size() <= 0) {
						L.w(TAG, "collection id list is empty.");
						return true;
					}
					// The type is not validated here. For the music app an invalid type makes
					// getMusicItemIdFromCollectionId return null, and UnpinCollectionThread skips
					// that collection.
					request.collectionType= pIntent.getIntExtra("com.galdador.mvp.extra.COLLECTION_TYPE", AbstractPinManager.COLLECTION_TYPE_UNKNOWN);
					synchronized(mUnpinCollectionTaskQueue){
						mUnpinCollectionTaskQueue.add(request);
						L.i(TAG, "mUnpinCollectionTaskQueue.size() = " + mUnpinCollectionTaskQueue.size());
					}
					startUnpinCollectionThread();
					break;
				}
					
				// Cancelling clears a manual pause so later pins are not blocked. A size of 0 is
				// broadcast at once, before CancelAllThread has done its work.
				case DownloadDefines.ACTION_CANCEL_ALL_DOWNLOAD: // cancel all download
					if (getManuallyPause()) {
						setManuallyPause(false);
					}
					startCancelAllDownloadThread();
					broadcastGetQueueSize(0);
					break;
					
				case DownloadDefines.ACTION_CHECK_IS_DOWNLOADING: // is downloading
				{
					boolean isDownloading = false;
					// Downloading counts as true while the download thread or any of the three pin
					// threads is alive, including a pin thread that is only queueing ids.
					isDownloading = mDownloadThread!= null && mDownloadThread.isAlive();
					isDownloading = isDownloading || mPinCollectionThread != null && mPinCollectionThread.isAlive();
					isDownloading = isDownloading || mPinItemThread != null && mPinItemThread.isAlive();
					isDownloading = isDownloading || mPriorityPinItemThread != null && mPriorityPinItemThread.isAlive();
					
					L.i(TAG, "isDownloading = " + isDownloading);
					broadcastCheckIsDownloading(isDownloading);
					break;
				}
					
				case DownloadDefines.ACTION_GET_IS_PAUSED_BY_USER: // is paused by user
				{
					boolean isPausedByUser = getManuallyPause();
					L.i(TAG, "isManuallyPause = " + isPausedByUser);
					broadcastGetIsPausedByUser(isPausedByUser);
					break;
				}
					
				case DownloadDefines.ACITON_GET_DOWNLOAD_QUEUE_SIZE: // get download queue size
				{
					int queueSize = 0;
					// The in-memory size is broadcast first; GetDownloadSizeThread then broadcasts
					// a second count read through Sys.getTransmissionCount.
					if (mDownloadQueue != null) {
						synchronized(mDownloadQueue) {
							queueSize = mDownloadQueue.size(); 
						}
					}
					broadcastGetQueueSize(queueSize);
					startGetDownloadSizeThread();
					break;
				}
					
				case DownloadDefines.ACTION_MOVE_DOWNLOADED_FILES: // move downloaded files
				{
					String srcPath = pIntent.getStringExtra("com.galdador.mvp.extra.EXTRA_MOVE_SRC_DOWNLOAD_PATH");
					String dstPath = pIntent.getStringExtra("com.galdador.mvp.extra.EXTRA_MOVE_DEST_DOWNLOAD_PATH");
					startMoveDownloadedFilesThread(srcPath, dstPath);
					break;
				}
					
				case DownloadDefines.ACTION_CORRECT_DOWNLOADED_FILES_PATH: // storage ejected
				{
					String unmountPoint = pIntent.getStringExtra("com.galdador.mvp.extra.EXTRA_MEDIA_MOUNT_POINT");
					startCorrectDownloadFilesPathThread(unmountPoint);
					break;
				}
					
				case DownloadDefines.ACTION_RECOVER_DOWNLOAD_FILE_FROM_EXT_SD: // storage mounted
				{
					String mountedPath = pIntent.getStringExtra("com.galdador.mvp.extra.EXTRA_MEDIA_MOUNT_POINT");
					boolean migratindInternalPinedFiles = pIntent.getBooleanExtra("com.galdador.mvp.extra.MIGRATING_INTERNAL_PINED_FILES", false);
					boolean ignoreTraverseTime = pIntent.getBooleanExtra("com.galdador.mvp.extra.IGNORE_TRAVERSE_TIME", false);
					startRecoverDownloadedFilesThread(mountedPath, migratindInternalPinedFiles, ignoreTraverseTime);
					break;
				}
					
				case DownloadDefines.ACTION_UNPINED_DOWNLOADED_FILES: // unpin all
					startUnpinAllItemThread();
					break;
					
				case DownloadDefines.ACTION_PRIORITY_NEW_DOWNLOAD: // priority pin
					if (pinList == null){
						retValue = true;
						break;
					}
					
					synchronized(mPinTaskQueue){
						// addFirst places this array ahead of waiting ordinary requests, so
						// whichever pin thread polls next takes it first.
						mPinTaskQueue.addFirst(pinList);
					}
					startPriorityPinThread();
					break;
					
				case DownloadDefines.ACTION_REMOVE_CACHE: // remove cache
					startRemoveCacheThread();
					break;
					
				case DownloadDefines.ACTION_MOVE_DIR_ACERCLOUD_FILES: // move AcerCloud dir data
					startMoveFilesFromAcerCloudDirThread();
					break;
					
				default:
					break;
			}
		}
		
		return retValue;
	}
	
	/**
	 * commit() writes synchronously, so a check made right after this call already sees the new
	 * value.
	 */
	private void setManuallyPause(boolean isPaused) {
		L.i(TAG, "manuallyPause changes to " + isPaused);
		mPrefs.edit().putBoolean("com.galdador.mvplib.prefs.PREFERENCE_MANUALLY_PAUSE", isPaused).commit();
	}
	
	private boolean getManuallyPause() {
		boolean isPaused = mPrefs.getBoolean("com.galdador.mvplib.prefs.PREFERENCE_MANUALLY_PAUSE", false);
		L.i(TAG, "manuallyPause = " + isPaused);
		return isPaused;
	}
	
	/**
	 * Sleeps in 500 ms steps and swallows interrupts, so it returns only after setCCDInited has
	 * been called, however long that takes.
	 */
	private void ensureCCDInited() {
		while (!mIsCCDInited.get()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * A new pin request ends a user pause. Resumable rows are queued synchronously on the calling
	 * thread before the request's own ids, so with ordinary pins the resumed items download first.
	 */
	private void needResumeDownloadBeforeAction() {
		if (getManuallyPause()) {
			setManuallyPause(false);
			if (mResumingPinThread == null || !mResumingPinThread.isAlive()) {
				mResumingPinThread = new ResumingPinThread();
				// processResume is called directly rather than through start(), so the work runs
				// on the current thread; the object never becomes a running thread and the field
				// is cleared afterward.
				mResumingPinThread.processResume(); // use synchronous call.
				mResumingPinThread = null;
			}
		}
	}
	
	private void prepareDownloadAction() {
		// The app type here comes from the application info, not from mAppType, and selects one
		// set of music, video or photo broadcast actions.
		int appType = Sys.getAcerCloudAppType(mService.getApplicationInfo());
		
		switch(appType) {
			case 0: // music
				mDownloadActionStart = "com.galdador.mvp.action.DOWNLOAD_MUSIC_START";
				mDownloadActionComplete = "com.galdador.mvp.action.DOWNLOAD_MUSIC_COMPLETE";
				mDownloadActionProgress = "com.galdador.mvp.action.DOWNLOAD_MUSIC_PROGRESS";
				mDownloadActionCheckIsDownloading = "com.galdador.mvp.action.DOWNLOAD_MUSIC_CHECK_DOWNLOADING";
				mDownloadActionGetIsPausedByUser = "com.galdador.mvp.action.DOWNLOAD_MUSIC_GET_PAUSED_BY_USER";
				mDownloadActionGetQueueSize = "com.galdador.mvp.action.ACTION_DOWNLOAD_MUSIC_GET_QUEUE_SIZE";
				mMovefileActionComplete = "com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_COMPLETE";
				mMovefileActionProgress = "com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_PROGRESS";
				mMovefileActionStart 	= "com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_START";
				mClearCacheActionComplete = "com.galdador.mvp.action.ACTION_CLEARCACHE_MUSIC_COMPLETE";
				mMoveAcerCloudDirDataDialogOpen = "com.galdador.c5music.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_MUSIC_START";
				mMoveAcerCloudDirDataDialogProgress = "com.galdador.c5music.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_MUSIC_PROGRESS";
				mMoveAcerCloudDirDataDialogComplete = "com.galdador.c5music.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_MUSIC_COMPLETE";
				break;
				
			case 1: // video
				mDownloadActionStart = "com.galdador.mvp.action.DOWNLOAD_VIDEO_START";
				mDownloadActionComplete = "com.galdador.mvp.action.DOWNLOAD_VIDEO_COMPLETE";
				mDownloadActionProgress = "com.galdador.mvp.action.DOWNLOAD_VIDEO_PROGRESS";
				mDownloadActionCheckIsDownloading = "com.galdador.mvp.action.DOWNLOAD_VIDEO_CHECK_DOWNLOADING";
				mDownloadActionGetIsPausedByUser = "com.galdador.mvp.action.DOWNLOAD_VIDEO_GET_PAUSED_BY_USER";
				mDownloadActionGetQueueSize = "com.galdador.mvp.action.ACTION_DOWNLOAD_VIDEO_GET_QUEUE_SIZE";
				mMovefileActionComplete = "com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_COMPLETE";
				mMovefileActionProgress = "com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_PROGRESS";
				mMovefileActionStart 	= "com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_START";
				mClearCacheActionComplete = "com.galdador.mvp.action.ACTION_CLEARCACHE_VIDEO_COMPLETE";
				mMoveAcerCloudDirDataDialogOpen = "com.galdador.c5video.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_VIDEO_START";
				mMoveAcerCloudDirDataDialogProgress = "com.galdador.c5video.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_VIDEO_PROGRESS";
				mMoveAcerCloudDirDataDialogComplete = "com.galdador.c5video.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_VIDEO_COMPLETE";
				
				break;
				
			case 2: // photo
				mDownloadActionStart = "com.galdador.mvp.action.DOWNLOAD_PHOTO_START";
				mDownloadActionComplete = "com.galdador.mvp.action.DOWNLOAD_PHOTO_COMPLETE";
				mDownloadActionProgress = "com.galdador.mvp.action.DOWNLOAD_PHOTO_PROGRESS";
				mDownloadActionCheckIsDownloading = "com.galdador.mvp.action.DOWNLOAD_PHOTO_CHECK_DOWNLOADING";
				mDownloadActionGetIsPausedByUser = "com.galdador.mvp.action.DOWNLOAD_PHOTO_GET_PAUSED_BY_USER";
				mDownloadActionGetQueueSize = "com.galdador.mvp.action.ACTION_DOWNLOAD_PHOTO_GET_QUEUE_SIZE";
				mMovefileActionComplete = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_COMPLETE";
				mMovefileActionProgress = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_PROGRESS";
				mMovefileActionStart 	= "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_START";
				mClearCacheActionComplete = "com.galdador.mvp.action.ACTION_CLEARCACHE_PHOTO_COMPLETE";
				mMoveAcerCloudDirDataDialogOpen = "com.galdador.c5photo.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_PHOTO_START";
				mMoveAcerCloudDirDataDialogProgress = "com.galdador.c5photo.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_PHOTO_PROGRESS";
				mMoveAcerCloudDirDataDialogComplete = "com.galdador.c5photo.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_PHOTO_COMPLETE";
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Negative ids are ignored and ids already in mIdHash are skipped. Locks are taken as mIdHash
	 * then mDownloadQueue, the same order as cancelDownload. The remaining count is broadcast even
	 * for a duplicate; with a total of 5 and 2 complete it sends 3.
	 */
	private void addIdToQueue(long pId, boolean pIsFirst){
		if(pId >= 0 ) {
			if (!isInDownloadQueue(pId)) {
				synchronized(mIdHash){
					mIdHash.put(pId, null);
					synchronized (mDownloadQueue) {
						mDownloadTotalCount++;
						if (pIsFirst) {
							mDownloadQueue.addFirst(pId);
						} else {
							mDownloadQueue.add(pId);
						}
					}
				}
			}
			broadcastQueueSizeIfNeeded(mDownloadTotalCount - mDownloadCompleteCount);
		}
	}
	
	/**
	 * Clearing the queue stops the download loop once the current item ends, and shutting down the
	 * HTTP client makes that item's blocking read throw. Queued rows keep their paused status in
	 * the database, so a later resume finds them again.
	 */
	public void pausedAllDownload(){
		if (mDownloadThread != null && mDownloadThread.isAlive()) {
			L.w(TAG, "DownloadThread is alive, ready to clear all queues and stop http client");
			clearQueue();	
			mDownloadThread.stopHttpClient();
		} else {
			L.w(TAG, "DownloadThread is dead, skip clearQueue().");
		}
		mService.stopService();
	}
	
	/**
	 * pIsForceResume true also refuses while files are being moved; the move thread itself passes
	 * false, since it is still alive when it asks for the resume.
	 */
	private void startResumeThread(boolean pIsForceResume) {
		if (pIsForceResume && mMoveDownloadedFilesThread != null && mMoveDownloadedFilesThread.isAlive()) {
			L.i(TAG, "Files are migrating, skip resume process.");
		} else if (getManuallyPause()) {
			L.i(TAG, "download is paused by user, skip resuming download.");
		} else if(mResumingPinThread == null || !mResumingPinThread.isAlive()) {
			mResumingPinThread = new ResumingPinThread();
			mResumingPinThread.start();
			mService.addThread(mResumingPinThread);
		}
	}
		
	private void startCancelAllDownloadThread() {
		if (mCancelAllThread == null || !mCancelAllThread.isAlive()) {
			mCancelAllThread = new CancelAllThread();
			mCancelAllThread.start();
			mService.addThread(mCancelAllThread);
		}	
	}
	
	private void startPinThread() {
		if (mPinItemThread == null || !mPinItemThread.isAlive()) {
			mPinItemThread = new PinItemThread();
			mPinItemThread.start();
			mService.addThread(mPinItemThread);
		}
	}
	
	private void startPriorityPinThread() {
		if (mPriorityPinItemThread == null || !mPriorityPinItemThread.isAlive()) {
			mPriorityPinItemThread = new PriorityPinItemThread();
			mPriorityPinItemThread.start();
			mService.addThread(mPriorityPinItemThread);
		}
	}
	
	private void startUnpinThread() {
		if (mUnpinItemThread == null || !mUnpinItemThread.isAlive()) {
			mUnpinItemThread = new UnpinItemThread();
			mUnpinItemThread.start();
			mService.addThread(mUnpinItemThread);
		}
	}
	
	private void startUnpinAllItemThread() {
		// Unlike the other start methods there is no alive check, so each unpin-all request starts
		// its own thread.
		mUnpinAllItemThread = new UnpinAllItemThread();
		mUnpinAllItemThread.start();
		mService.addThread(mUnpinAllItemThread);
	}
	
	private void startRemoveCacheThread() {
		if (mRemoveCacheThread == null || !mRemoveCacheThread.isAlive()) {
			mRemoveCacheThread = new RemoveCacheThread();
			mRemoveCacheThread.start();
			mService.addThread(mRemoveCacheThread);
		}
	}
	
	private void startPinCollectionThread() {
		if (mPinCollectionThread == null || !mPinCollectionThread.isAlive()) {
			mPinCollectionThread = new PinCollectionThread();
			mPinCollectionThread.start();
			mService.addThread(mPinCollectionThread);
		}
	}
	
	private void startUnpinCollectionThread() {
		if (mUnpinCollectionThread == null || !mUnpinCollectionThread.isAlive()) {
			mUnpinCollectionThread = new UnpinCollectionThread();
			mUnpinCollectionThread.start();
			mService.addThread(mUnpinCollectionThread);
		}
	}
	
	private void startDownloadThread() {
		if (mDownloadThread == null || !mDownloadThread.isAlive()) {
			mDownloadThread = new DownloadThread();
			mDownloadThread.start();
			mService.addThread(mDownloadThread);
		}
	}
	
	private void startGetDownloadSizeThread() {
		// While a size query is still running, a new request only asks the service to stop; the
		// running thread will broadcast its count.
		if (mGetDownloadSizeThread != null && mGetDownloadSizeThread.isAlive()) {
			mService.stopService();
		} else {
			mGetDownloadSizeThread = new GetDownloadSizeThread();
			mGetDownloadSizeThread.start();
			mService.addThread(mGetDownloadSizeThread);
		}
	}
	
	public void startCorrectDownloadFilesPathThread(String unmountPoint) {
		// A second eject notice during a running correction is dropped, and the service is asked
		// to stop.
		if (mCorrectDownloadFilesPathThread != null && mCorrectDownloadFilesPathThread.isAlive()) {
			mService.stopService();
		} else {
			mCorrectDownloadFilesPathThread = new CorrectDownloadFilesPathThread(unmountPoint);
			mCorrectDownloadFilesPathThread.start();
			mService.addThread(mCorrectDownloadFilesPathThread);
		}
	}
	
	private void startMoveDownloadedFilesThread(String srcPath, String dstPath) {
		if (mMoveDownloadedFilesThread != null && mMoveDownloadedFilesThread.isAlive()) {
			L.w(TAG, "MoveDownloadedFilesThread is running, skip action.");
			mService.stopService();
		} else {
			mMoveDownloadedFilesThread = new MoveDownloadedFilesThread(srcPath, dstPath);
			mMoveDownloadedFilesThread.start();
			mService.addThread(mMoveDownloadedFilesThread);
		}
	}
	
	private void startRecoverDownloadedFilesThread(String mountedPath, boolean migratindInternalPinedFiles, boolean ignoreTraverseTime) {
		if (mRecoverDownloadedFilesThread != null && mRecoverDownloadedFilesThread.isAlive()) {
			L.w(TAG, "RecoverDownloadedFilesThread is running, skip action.");
			mService.stopService();
		} else {
			mRecoverDownloadedFilesThread = new RecoverDownloadedFilesThread(mountedPath, migratindInternalPinedFiles, ignoreTraverseTime);
			mRecoverDownloadedFilesThread.start();
			mService.addThread(mRecoverDownloadedFilesThread);
		}
	}
	
	private void startMoveFilesFromAcerCloudDirThread() {
		if (mMoveDirAcerCloudFilesThread != null && mMoveDirAcerCloudFilesThread.isAlive()) {
			L.w(TAG, "MoveDirAcerCloudFilesThread is running, skip action.");
			mService.stopService();
		} else {
			// The source folder is built under the external mount point from the user id in
			// 16-digit hex and the app's short name; the target is the app cache directory on that
			// mount point plus PIN_TEMP_DIR.
			String appIdentity = Sys.getAppShortName(mService);
	    	long userId = GlobalPreferencesManager.getLong(mService, "cloud_user_id", AopErrorCodes.ERROR_INVALID_USER_ID);
	    	// With no stored user id nothing is started and no stop-service request is made on
	    	// this path.
	    	if (userId == AopErrorCodes.ERROR_INVALID_USER_ID) {
	    		L.w(TAG, "User id is invalid.");
	    	} else {
	    		String userIdHex = String.format("%016x", userId);
	    		String acerCloudDir = Sys.includeTrailingPathDelimitor(Sys.getExternalMountPoint(mService));
	    		String folderPath = acerCloudDir.concat(
	        			String.format("AcerCloud/cache/users/%s/apps/%s/pin/", userIdHex, appIdentity));
	        	String targetPath = Sys.concatAppCacheDir(mService, Sys.getExternalMountPoint(mService));
	        	targetPath += PIN_TEMP_DIR;
	        	mMoveDirAcerCloudFilesThread = new MoveDirAcerCloudFilesThread(folderPath, targetPath);
	        	mMoveDirAcerCloudFilesThread.start();
	        	mService.addThread(mMoveDirAcerCloudFilesThread);
	    	}
		}
		
	}
	
	/**
	 * Resets both counters together with the queue, so the next session's remaining count starts
	 * from zero.
	 */
	public void clearQueue(){
		synchronized (mDownloadQueue) {
			mDownloadCompleteCount = 0;
			mDownloadTotalCount = 0;
			mDownloadQueue.clear();
			mIdHash.clear();
		}
	}
	
	/**
	 * Side effect: failed rows are first reset to paused, so the returned count includes them.
	 */
	public int getDownloadCount(){
		mCloudPinDBManager.updateFailedItemToPaused();
		ArrayList<Long> idList = mCloudPinDBManager.getDownloadList();
		L.i(TAG, idList.size() +" items is pause!");
		return idList.size();
	}
	
	/**
	 * Deletes only plain files directly inside the directory and keeps .nomedia; subdirectories
	 * and their contents are left untouched.
	 */
	private void deleteFiles(String rootPath) {
		if (!TextUtils.isEmpty(rootPath)) {
			rootPath = Sys.includeTrailingPathDelimitor(rootPath);
			File file = new File(rootPath);
			if (file != null && file.isDirectory()) {
				File[] files = file.listFiles();
				for (File subFile : files) {
					if (subFile != null && subFile.isFile() && !subFile.getName().equals(".nomedia")) {
						if (!subFile.delete()) {
							L.e(TAG, "Failed to delete file: " + subFile.getAbsolutePath());
						}
					}	
				}
			}
		}
	}
	
	/**
	 * Every notification here uses the id mAppType, so cancelling it removes whichever of the
	 * progress, finished or storage notices is showing.
	 */
	private void closeNotification() {
		Log.i(TAG, "closeNotification.");
		broadcastQueueSizeIfNeeded(mDownloadTotalCount - mDownloadCompleteCount);
		mNotificationManager.cancel(mAppType);
	}
	
	/**
	 * Unknown app types return null, which the collection threads treat as an empty collection.
	 */
	private long[] getItemIdListFromCollectionId(String pCollectionId, int pCollectionType){
		long[] itemIdList = null;
		switch(mAppType){
			case 0: // music
				itemIdList = getMusicItemIdFromCollectionId(pCollectionId, pCollectionType);
				break;
				
			case 1: // video
				itemIdList = getVideoItemIdFromCollectionId(pCollectionId);
				break;
				
			case 2: // photo
				itemIdList = getPhotoItemIdFromCollectionId(pCollectionId);
				break;
				
			default:
				break;
		}
		
		return itemIdList;
	}
	
	private long[] getPhotoItemIdFromCollectionId(String pCollectionId) {
		String orderBy = "date_time ASC, LOWER(title) ASC";
		// Single quotes are doubled for the SQL literal; an id of Bob's becomes 'Bob''s'.
		String whereClause = "collection_id_ref = '" + pCollectionId.replace("'", "''") + "'";
		
		return mCloudPinDBManager.getItems(pCollectionId, whereClause, orderBy);
	}
	
	/**
	 * Returns null for collection types other than album, artist and genre. The sort order
	 * becomes the download order of the album, artist or genre.
	 */
	private long[] getMusicItemIdFromCollectionId(String pCollectionId, int pCollectionType) {
		long[] itemIdList = null;
		if (pCollectionType != AbstractPinManager.COLLECTION_TYPE_ALBUM &&
			pCollectionType != AbstractPinManager.COLLECTION_TYPE_ARTIST &&
			pCollectionType != AbstractPinManager.COLLECTION_TYPE_GENRE) {
			L.e(TAG, "collection type is invalid.");
			return itemIdList;
		}
		
		String orderBy = null;
		String whereClause = null;
		switch(pCollectionType){
		case AbstractPinManager.COLLECTION_TYPE_ALBUM:
			whereClause = "collection_id_ref = '" + pCollectionId.replace("'", "''") + "'";
			orderBy = "track_number, lower(title), _id";
			break;
			
		case AbstractPinManager.COLLECTION_TYPE_ARTIST:
			// Artist matches exclude upload rows, so songs being uploaded are never pinned through
			// an artist.
			whereClause = "direction <> 2 AND artist = '" + 
					pCollectionId.replace("'", "''") + "'";
			orderBy = "lower(album_name), collection_id_ref, track_number, lower(title), _id";
			break;
			
		case AbstractPinManager.COLLECTION_TYPE_GENRE:
			whereClause = "genre = '" + 
					pCollectionId.replace("'", "''") + "'";
			// Genre matches are ordered like an album, by track number and then title, even though
			// several albums may be mixed together.
			orderBy = "track_number, lower(title), _id";
			break;
		}
		
		itemIdList = mCloudPinDBManager.getItems(pCollectionId, whereClause, orderBy);
		
		return itemIdList;
	}
	
	private long[] getVideoItemIdFromCollectionId(String pCollectionId) {
		String orderBy = "lower(title)";
		String whereClause = "collection_id_ref = '" + pCollectionId.replace("'", "''") + "'";
		
		return mCloudPinDBManager.getItems(pCollectionId, whereClause, orderBy);
	}
	
	/**
	 * Builds a custom RemoteViews layout whose tap opens the transmission activity of the media
	 * app chosen by mAppType. With 512 of 2048 bytes done and 3 of 10 items complete, the text
	 * reads "25% (3/10)".
	 */
	private void pushDownloadingNotification(PinHandleItem pDownloadedItem){
		String cloudAppPackageName = null;
		switch(mAppType){
			case 0:
				cloudAppPackageName = "com.galdador.c5music";
				break;
				
			case 1:
				cloudAppPackageName = "com.galdador.c5video";
				break;
				
			case 2:
				cloudAppPackageName = "com.galdador.c5photo";
				break;
				
			default:
				break;
		}
		
		Intent pendingIntent = new Intent();
		pendingIntent.setClassName(cloudAppPackageName, 
        		"com.galdador.cloudmediacorelib.activity.TransmissionFragActivity");
		pendingIntent.putExtra(
        		"com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION", 
        		1);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
        		| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(mService, 1, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Defaults to the photo text and is replaced for video and music.
		int singleMessageResId = R.string.notification_photo_message_can_be_shared;
	    if (mAppType == 1) {
	    	singleMessageResId = R.string.notification_video_message_can_be_shared;
	    }
	    if (mAppType == 0){
	        singleMessageResId = R.string.notification_music_message_can_be_shared;
	    }
	    
	    CharSequence contentText = mService.getText(singleMessageResId);
	    int percent = pDownloadedItem.calcDownloadPercentage();
	    
	    RemoteViews notificationView = new RemoteViews(mService.getPackageName(), R.layout.pin_notification);
	    notificationView.setTextViewText(R.id.notification_msg, contentText);
	    notificationView.setTextViewText(R.id.notification_percent, 
	    		String.valueOf(percent) + "% " + String.format("(%d/%d)", mDownloadCompleteCount, mDownloadTotalCount));
	    notificationView.setProgressBar(R.id.notification_progress, 100, percent, false);
	    notificationView.setImageViewResource(R.id.notification_img, 
	    		(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.stat_notify_available_offline_dark : R.drawable.stat_notify_available_offline_light);
	    
	    // Ongoing with alert-once, so the repeated updates every UPDATE_TIME replace the same
	    // notification silently.
	    mProgressNotifyBuilder.setContent(notificationView)
	    .setContentIntent(pi)
	    .setSmallIcon(R.drawable.stat_notify_available_offline_light)
	    .setTicker(contentText)
	    .setOnlyAlertOnce(true)
	    .setOngoing(true);
	    
	    mNotificationManager.notify(mAppType, mProgressNotifyBuilder.build());
	    Log.i(TAG, "pushDownloadingNotification : downloaded size = " + pDownloadedItem.downloadedSize + ", total size = " + pDownloadedItem.totalSize);
		broadcastQueueSizeIfNeeded(mDownloadTotalCount - mDownloadCompleteCount);
	}
	
	/**
	 * A list of collection ids plus their type; the type is only checked and used by the music
	 * app.
	 */
	private class PinCollectionRequest {
		public ArrayList<String> collectionList = null;
		public int collectionType = AbstractPinManager.COLLECTION_TYPE_UNKNOWN;
	}
	
	/**
	 * For the photo app the given size is ignored and a count is read from the database instead.
	 * That read also turns failed rows back to paused.
	 */
	private void broadcastQueueSizeIfNeeded(int size){
		Log.i(TAG, "broadcastQueueSizeIfNeeded size:" + size);
		if (mAppType == 2) {
			size = getDownloadCount();
			Log.i(TAG, "APP_TYPE_PHOTO broadcastQueueSizeIfNeeded size:" + size);
		}
		broadcastGetQueueSize(size);	
	}
	
	/**
	 * Shown only when signed in and the media app has a launch intent; the tap reopens that app.
	 */
	private void pushFinishedNotification(){
		if (!Sys.isSignedInAcerCloud(mService)) {
			return;
		}
		String cloudAppPackageName = null;
		switch(mAppType){
			case 0:
				cloudAppPackageName = "com.galdador.c5music";
				break;
				
			case 1:
				cloudAppPackageName = "com.galdador.c5video";
				break;
				
			case 2:
				cloudAppPackageName = "com.galdador.c5photo";
				break;
				
			default:
				break;
		}
		
		PackageManager pkgMgr = mService.getPackageManager();
		Intent intent = pkgMgr.getLaunchIntentForPackage(cloudAppPackageName);
		if (intent == null) {
			L.e(TAG, "launch intent is null, can't find " + cloudAppPackageName);
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
        // Request code 0 with no flags; the progress notification uses request code 1, so the two
        // pending intents are kept apart.
        PendingIntent contentIntent = PendingIntent.getActivity(mService, 0, intent, 0);
        
        int contentResId = R.string.notification_photo_message_can_be_shared;
        if (mAppType == 1) {
        	contentResId = R.string.notification_video_message_can_be_shared;
        }
        if (mAppType == 0){
            contentResId = R.string.notification_music_message_can_be_shared;
        }
        
        CharSequence ticker = mService.getText(R.string.notification_make_available_complete);
        CharSequence text = mService.getText(R.string.notification_make_available_complete);
        CharSequence title = mService.getText(contentResId);
        
        mCompleteNotifyBuilder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.stat_notify_available_offline_light)
                .setLargeIcon(BitmapFactory.decodeResource(mService.getResources(),
                		(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.stat_notify_available_offline_dark : R.drawable.stat_notify_available_offline_light))
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setAutoCancel(true);
       
        mNotificationManager.notify(mAppType, mCompleteNotifyBuilder.build());
		broadcastQueueSizeIfNeeded(mDownloadTotalCount - mDownloadCompleteCount);
	}
	
	/**
	 * Tells the user that downloads stopped because storage is unavailable; the app name in the
	 * text is chosen from this package's own app type.
	 */
	private void pushStorageUnavailableNotification(){
		if (!Sys.isSignedInAcerCloud(mService)) {
			return;
		}
		
		L.i(TAG);
		String packageName = mService.getApplicationInfo().packageName;
		PackageManager pkgMgr = mService.getPackageManager();
		Intent intent = pkgMgr.getLaunchIntentForPackage(packageName);
		if (intent == null) {
			L.e(TAG, "launch intent is null, can't find " + packageName);
			return;
		} else {
			// The package restriction is removed from the launch intent before it is wrapped.
			intent.setPackage(null);
		}
		
        PendingIntent contentIntent = PendingIntent.getActivity(mService, 0, intent, 0);
        
        String text = null;
        switch(Sys.getAppType(packageName)){
			case 0:
				text = mService.getString(R.string.notification_message_acer_download_fail, 
						mService.getString(R.string.wizard_app_music));
				break;
				
			case 1:
				text = mService.getString(R.string.notification_message_acer_download_fail, 
						mService.getString(R.string.wizard_app_video));
				break;
				
			case 2:
				text = mService.getString(R.string.notification_message_acer_download_fail, 
						mService.getString(R.string.wizard_app_photo));
				break;
				
			default:
				L.e(TAG, packageName + " is not media app.");
				return;
        }
       
        mStorageUnavailableNotifyBuilder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_notification_sdissue)
                .setContentTitle(text)
                .setContentText(mService.getString(R.string.notificaiton_title_acer_download_fail))
                .setTicker(text)
                .setAutoCancel(true);
       
        mNotificationManager.notify(mAppType, mStorageUnavailableNotifyBuilder.build());
	}
	
	private void broadcastDownloadStart(long pId){
		Intent intent = new Intent(mDownloadActionStart);
    	intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", pId);
    	mService.sendBroadcast(intent);
	}
	
	private void broadcastDownloadComplete(long pId, int pStatus){
		Intent intent = new Intent(mDownloadActionComplete);
    	intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", pId);
    	intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_STATUS", pStatus);
    	mService.sendBroadcast(intent);
	}
	
	/**
	 * The percent is sent as an int; 750 of 3000 bytes gives 25, and an unknown or zero total
	 * gives 0.
	 */
	private void broadcastDownloadProgress(long pId, long pDownloadedSize, long pTotalSize){
		Intent intent = new Intent(mDownloadActionProgress);
	    intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", pId);
	    intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE", pDownloadedSize);
	    int downloadedPercent = 0;
	    if (pTotalSize > 0) {
	    	downloadedPercent = (int)((float)pDownloadedSize/pTotalSize*100);
	    }
	    intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_PERCENT", downloadedPercent);	
	    mService.sendBroadcast(intent);
	}
	
	/**
	 * The value sent is whatever the caller passes; startCommand passes its isDownloading result.
	 */
	private void broadcastCheckIsDownloading(boolean pIsManuallyPause){
		Intent intent = new Intent(mDownloadActionCheckIsDownloading);
		intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_RESULT", pIsManuallyPause);
    	mService.sendBroadcast(intent);
	}
	
	private void broadcastGetIsPausedByUser(boolean pIsManuallyPause){
		Intent intent = new Intent(mDownloadActionGetIsPausedByUser);
		intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_RESULT", pIsManuallyPause);
    	mService.sendBroadcast(intent);
	}
	
	private void broadcastGetQueueSize(int pQueueSize){
		L.i(TAG, "Download queue size: " + pQueueSize);
		Intent intent = new Intent(mDownloadActionGetQueueSize);
		intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_RESULT", pQueueSize);
    	mService.sendBroadcast(intent);
	}
	
	private void broadcastMovefileStart(int pItemCount){
		Intent intent = new Intent(mMovefileActionStart);
    	intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_TOTALITEMS", pItemCount);
    	mService.sendBroadcast(intent);
	}
	
	private void broadcastMovefileProgress(int pProgress){
		Intent intent = new Intent(mMovefileActionProgress);
    	intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_MOVED_COUNT", pProgress);
    	mService.sendBroadcast(intent);
	}
	
	/**
	 * The insufficient-space extra is added only when true, so receivers see it absent after a
	 * successful move.
	 */
	private void broadcastMovefileComplete(boolean pInsufficientSpace){
		Intent intent = new Intent(mMovefileActionComplete);
		if (pInsufficientSpace) {
			intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_INSUFFICIENT_SPACE", pInsufficientSpace);
		}
    	mService.sendBroadcast(intent);
	}
	
	private void broadcastMoveAcerCloudDirDataDialogOpen(int pItemCount){
		Intent intent = new Intent(mMoveAcerCloudDirDataDialogOpen);
    	intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_TOTALITEMS", pItemCount);
    	mService.sendBroadcast(intent);
	}
	
	private void broadcastMoveAcerCloudDirDataDialogProgress(int pProgress, int pTotalItems){
		Log.i(TAG, "send broadcast move AcerCloud dir data, progress: " + pProgress + ", total: " + pTotalItems);
		Intent intent = new Intent(mMoveAcerCloudDirDataDialogProgress);
    	intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_MOVED_COUNT", pProgress);
    	intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_TOTALITEMS", pTotalItems);
    	mService.sendBroadcast(intent);
	}
	
	private void broadcastMoveAcerCloudDirDataDialogComplete(boolean pInsufficientSpace){
		Intent intent = new Intent(mMoveAcerCloudDirDataDialogComplete);
		if (pInsufficientSpace) {
			intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_INSUFFICIENT_SPACE", pInsufficientSpace);
		}
    	mService.sendBroadcast(intent);
	}
	
	private void broadcastClearCacheComplete(){
		Intent intent = new Intent(mClearCacheActionComplete);
    	mService.sendBroadcast(intent);
	}
	
	private boolean isInDownloadQueue(long pId){
		synchronized(mIdHash){
			return mIdHash.containsKey(pId);
		}
	}
	
	private String escapeSqlString(String pValue){
		return pValue == null ? null : pValue.replace("'", "''");
	}
	
	/**
	 * Builds an IN clause of quoted values: genre with [Rock, Pop's] gives genre in ('Rock',
	 * 'Pop''s').
	 */
	private String genWhereInString(String pColumn, ArrayList<String> pValues){
		StringBuilder whereIds = new StringBuilder();
		whereIds.append(pColumn);
		whereIds.append(" in (");
		int idCount = pValues.size();
		for(int i = 0; i < idCount; i++){
			whereIds.append("'");
			whereIds.append(pValues.get(i).replace("'", "''"));
			whereIds.append("'");
			if (i != idCount - 1) {
				whereIds.append(", ");
			}
		}
		whereIds.append(")");

		return whereIds.toString();
	}
	
	/**
	 * Builds an IN clause of numbers: _id with {3, 7} gives _id in (3, 7).
	 */
	private String genWhereInLong(String pColumn, long[] pValues){
		StringBuilder whereIds = new StringBuilder();
		whereIds.append(pColumn);
		whereIds.append(" in (");
		for(int i = 0; i < pValues.length; i++){
			whereIds.append(String.valueOf(pValues[i]));
			if (i != pValues.length - 1) {
				whereIds.append(", ");
			}
		}
		whereIds.append(")");

		return whereIds.toString();
	}
	
	private String genWhereInLong(String pColumn, ArrayList<Long> pValues){
		StringBuilder whereIds = new StringBuilder();
		whereIds.append(pColumn);
		whereIds.append(" in (");
		int idCount = pValues.size();
		for(int i = 0; i < idCount; i++){
			whereIds.append(String.valueOf(pValues.get(i)));
			if (i != idCount - 1) {
				whereIds.append(", ");
			}
		}
		whereIds.append(")");

		return whereIds.toString();
	}
	
	/**
	 * With null the configured download location is used. The directory and a .nomedia file are
	 * created if missing; an IOException is only printed. DownloadThread calls this before each
	 * item so that a changed location is picked up.
	 */
	private void initPinRootPath(String pRootPath) {
		mRootPath = pRootPath == null ? Sys.getDownloadStorageLocation(mService) : pRootPath;
		mInternalRootPath = PinManager.getInternalRootPath(mService);
		mExternalRootPath = PinManager.getExternalRootPath(mService);
		
		try {
			File rootDir = new File(mRootPath);
			if(!rootDir.exists()){
				rootDir.mkdirs();
			}
			
			String nomedia_path = mRootPath + ".nomedia";
			File nomedia = new File(nomedia_path);
			if(!nomedia.exists()){
				nomedia.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void checkDownloadStorageAvailable() {
		mRootPathUnavailable = false;
		String rootPinPath = Sys.getDownloadStorageLocation(mService);

		// Only a location outside the primary external storage directory is probed with
		// Sys.mkdirs; a location under it is always treated as available.
		boolean isPinToOnekey = !rootPinPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
		L.i(TAG, "rootPinPath: " + rootPinPath + ", pinPathInExternal: " + isPinToOnekey);
		if (isPinToOnekey){
			mRootPathUnavailable = !Sys.mkdirs(rootPinPath);
		}
		
		if (mRootPathUnavailable) {
			L.i(TAG, "pinPath is invalid, will skip all download. pinPath: " + rootPinPath);
		}
	}
	
    /**
     * Joins the object id and extension: "abc" with "mp3" gives "abc.mp3", and an empty extension
     * gives "abc.".
     */
    private String getItemName(String pObjId, String pFileExt){
    	return pObjId + "." + pFileExt;
    }
	
    private String genLocalCopyPath(PinHandleItem pCurrentItem){
    	return mRootPath + getItemName(pCurrentItem.objectId, pCurrentItem.getFileExt());
    }
    
	/**
	 * Deletes only an existing file whose path starts with one of the three known roots. Returns
	 * the delete result, or false when the file is missing or lies outside those roots.
	 */
	private boolean deleteExistedFile(String pPath){
		boolean isPathValid = false;
		if (pPath != null) {
			File existedFile = new File(pPath);
			if (existedFile.exists() && 
					(mInternalRootPath != null && existedFile.getPath().indexOf(mInternalRootPath) == 0
					|| mExternalRootPath != null && existedFile.getPath().indexOf(mExternalRootPath) == 0
					|| mRootPath != null && existedFile.getPath().indexOf(mRootPath) == 0)) {
				isPathValid = true;
				L.i(TAG, "File will be deleted by unpin: " + pPath);
				return existedFile.delete();
			}	
		}
		
		return isPathValid;
	}
	
	/**
	 * Called when the worker shuts down; the receiver is unregistered before the queues are
	 * emptied.
	 */
	public void destroyQueue(){
		unregisterMountPointChangingReceiver();
		mDownloadCompleteCount = 0;
		mDownloadTotalCount = 0;
		mDownloadQueue.clear();
		mPinCollectionTaskQueue.clear();
		mPinTaskQueue.clear();
		mUnpinTaskQueue.clear();
		mIdHash.clear();
	}
	
	private void registerMountPointChangingReceiver() {
		if (mMountPointChangingReceiver == null) {
			mMountPointChangingReceiver = new MountPointChangingReceiver();
			IntentFilter filter = new IntentFilter();
			// Eject intents carry a file: data URI, so the filter must declare that scheme or the
			// receiver never fires.
			filter.addDataScheme("file");
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			mService.registerReceiver(mMountPointChangingReceiver, filter);
		}
	}
	
	private void unregisterMountPointChangingReceiver() {
		if(mMountPointChangingReceiver != null) {
			mService.unregisterReceiver(mMountPointChangingReceiver);
			mMountPointChangingReceiver = null;
		}
	}
	
	/**
	 * Wraps queries and updates on the media table of one PC through the content provider; rows
	 * are addressed by _id.
	 */
	private class CloudPinDBManager {
		private ContentResolver mResolver = null;
		private long mCloudPCId = 0;
		private Uri mPsnUri = null;
		private int mLatestOrder = 0;
		
		/**
		 * Flag values for updateItem. UPDATE_ALL is zero, so a call with no flags writes every
		 * field; the others are bits that combine, so 0x2 | 0x8 writes total size and status.
		 */
		public final static int UPDATE_ALL = 0;
		public final static int UPDATE_TOTAL_SIZE = 0x2;
		public final static int UPDATE_LOCAL_COPY_PATH = 0x4;
		public final static int UPDATE_STATUS = 0x8;
		
		public CloudPinDBManager(ContentResolver pResolver, long pCloudPCId){
			mCloudPCId = pCloudPCId;
			mPsnUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
			mResolver = pResolver;
		}

		public void updateLatestOrder(){
			String[] projections = new String[]{
					"max(download_order) as latest_order"
			};
			// Only download rows count toward the latest order.
			String whereClaus = "direction=1";
			Cursor cursor = mResolver.query(mPsnUri, projections, whereClaus, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						mLatestOrder = cursor.getInt(0);
					}
				} finally {
					cursor.close();
				}
			} 
		}
		
		/**
		 * Only rows at STATUS_NONE are set to pNewStatus. For music the column depends on the type:
		 * genre, artist, and for anything else the album reference.
		 */
		public void updateStatusByCollectionIdList(PinCollectionRequest pRequest, int pNewStatus) {
			String collectionIdsWhere = null;
			if (mAppType == 0) {
				if (pRequest.collectionType == AbstractPinManager.COLLECTION_TYPE_GENRE) {
					collectionIdsWhere = genWhereInString("genre", pRequest.collectionList);
				} else if (pRequest.collectionType == AbstractPinManager.COLLECTION_TYPE_ARTIST) {
					collectionIdsWhere = genWhereInString("artist", pRequest.collectionList);
				} else {
					collectionIdsWhere = genWhereInString("collection_id_ref", pRequest.collectionList);
				}
			} else {
				collectionIdsWhere = genWhereInString("collection_id_ref", pRequest.collectionList);
			}
			
			ContentValues updateValues = new ContentValues();
			updateValues.put("status", pNewStatus);
			mResolver.update(mPsnUri, updateValues, collectionIdsWhere + " AND status = 33", null);
		}
		
		/**
		 * Reads every row without a filter; RecoverDownloadedFilesThread matches them against
		 * files found on storage.
		 */
		public ArrayList<PinHandleItem> getAllItemsForRecoverProcess() {
			ArrayList<PinHandleItem> result = new ArrayList<PinHandleItem>();
			String[] projections = new String[]{
					"_id", 
					"object_id",
					"collection_id_ref",
					"file_size",
					"local_copy_path",
					"direction",
					"status"
			};
			
			Cursor cursor = mResolver.query(mPsnUri, projections, null, null, null);
			if(cursor != null){
				try {
					if (cursor.moveToFirst()) {
						do{
							PinHandleItem item = new PinHandleItem();
							item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
							item.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
							item.collectionId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
							item.totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
							item.localCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
							item.direction = cursor.getInt(cursor.getColumnIndexOrThrow("direction"));
							item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
							result.add(item);
						} while(cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}
			
			return result;
		}
		
		/**
		 * The LinkedHashMap keeps the caller's order and removes duplicates. Ids without a row
		 * stay as null entries, which the pin threads skip. For ids {9, 4, 12} with no row for 12
		 * the result is [item 9, item 4, null]; when no row matches at all the result is empty.
		 */
		public ArrayList<PinHandleItem> getItems(long[] pIds){
			ArrayList<PinHandleItem> result = new ArrayList<PinHandleItem>();
			if (pIds == null) {
				return result;
			}
			
			LinkedHashMap<Long, PinHandleItem> tempHash = new LinkedHashMap<Long, PinHandleItem>();
			for(int i=0; i<pIds.length; i++){
				tempHash.put(pIds[i], null);
			}
			
			String where = null;
			if (pIds != null) {
				where = genWhereInLong("_id", pIds);
			}
			String[] projections = new String[]{
					"_id", 
					"object_id", 
					"local_copy_path", 
					"file_format", 
					"status",
					"direction"
			};
			Cursor cursor = mResolver.query(mPsnUri, projections, where, null, null);
			if(cursor != null){
				try {
					if (cursor.moveToFirst()) {
						do{
							PinHandleItem item = new PinHandleItem();
							item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
							item.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
							item.localCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
							item.parseFileExt(cursor);
							item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
							item.direction = cursor.getInt(cursor.getColumnIndexOrThrow("direction"));
							tempHash.put(item.id, item);
						} while(cursor.moveToNext());

						if (tempHash.size() > 0) {
							for(PinHandleItem tmp: tempHash.values()){
								result.add(tmp);
							}
						}
					}
				} finally {
					cursor.close();
				}
			}
			
			return result;
		}
				
		/**
		 * Ids of zero or less, and ids without a row, give null. file_size fills totalSize, which
		 * downloadFile compares against an existing partial file.
		 */
		public PinHandleItem getItem(long pId){
			PinHandleItem result = null;
			if (pId > 0) {			
				String where = "_id = " + pId;
				String[] projections = new String[]{
						"collection_id_ref", 
						"object_id",
						"status",
						"local_copy_path",
						"file_size",
						"file_format"
				};
				Cursor cursor = mResolver.query(mPsnUri, projections, where, null, null);
				if(cursor != null){
					try {
						if (cursor.moveToFirst()) {
							result = new PinHandleItem();
							result.id = pId;
							result.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
							result.collectionId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
							result.localCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
							result.totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
							result.parseFileExt(cursor);
							result.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
							
						}
					} finally {
						cursor.close();
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Returns the matching _id values in pSortBy order, or null when nothing matches, never an
		 * empty array.
		 */
		public long[] getItems(String pCollectionId, String pWhereClaus, String pSortBy){
			long[] result = null;
			String where = pWhereClaus;
			String[] projections = new String[]{
					"_id"
			};
			
			Cursor cursor = mResolver.query(mPsnUri, projections, where, null, pSortBy);
			if(cursor != null){
				try {
					if (cursor.moveToFirst()) {
						result = new long[cursor.getCount()];
						int count = 0;
						do{
							result[count] = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
							count++;
						} while(cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}
			return result;
		}
		
		/**
		 * While no download thread is alive and the queue is empty, rows still running are treated
		 * as interrupted and reset to paused before the list is read. The list is ordered by
		 * download_order.
		 */
		public ArrayList<Long> getToResumeIdList(){
			if ( (mDownloadThread == null || !mDownloadThread.isAlive()) && mDownloadQueue.isEmpty()) {
				// if not downloading and the download queue is already empty, mark downloading items as paused.
				ContentValues updateValues = new ContentValues();
				updateValues.put("status", DownloadDefines.STATUS_PAUSED);
				mResolver.update(mPsnUri, updateValues, "status = 2", null);
			} 
			
			ArrayList<Long> idList = new ArrayList<Long>();
			String[] projections = new String[]{"_id"};
			String where = "direction = 1 AND (status = 4 OR status = 2)";
			String orderBy = "download_order";
			Cursor cursor = mResolver.query(mPsnUri, projections, where, null, orderBy);
			parseIdToList(cursor, idList);
			return idList;
		}
		
		/**
		 * Picks download rows that are not at STATUS_NONE and have no local_id; RemoveCacheThread
		 * unpins them.
		 */
		public ArrayList<Long> getIdListForRemoveCache(){
			ArrayList<Long> idList = new ArrayList<Long>();
			String[] projections = new String[]{"_id"};
			String where = "direction = 1 AND status <> 33 AND local_id is null";
			Cursor cursor = mResolver.query(mPsnUri, projections, where, null, null);
			parseIdToList(cursor, idList);
			return idList;
		}
		
	    /**
	     * Uses the same filter and order as getToResumeIdList, but without resetting any status.
	     */
	    public ArrayList<Long> getDownloadList(){
			ArrayList<Long> idList = new ArrayList<Long>();
			String[] projections = new String[]{"_id"};
			String where = "direction = 1 AND (status = 2 OR status = 4)";
			String orderBy = "download_order";
			Cursor cursor = mResolver.query(mPsnUri, projections, where, null, orderBy);
			parseIdToList(cursor, idList);
			return idList;
		}
	    
		/**
		 * Selects rows not at STATUS_NONE whose local path starts with rootPath; a null root gives
		 * an empty list.
		 */
		public ArrayList<PinHandleItem> getItemsWhoseFileInRootPath(String rootPath) {
			ArrayList<PinHandleItem> result = new ArrayList<PinHandleItem>();
			if (rootPath == null) {
				return result;
			}
			
			String where = "status <> 33 AND local_copy_path LIKE ?"; 
			String[] whereArgs = new String[]{ rootPath + "%" };
			String[] projections = new String[]{
					"_id", 
					"object_id", 
					"local_copy_path", 
					"file_format", 
					"status"
			};
			Cursor cursor = mResolver.query(mPsnUri, projections, where, whereArgs, null);
			if(cursor != null){
				try {
					if (cursor.moveToFirst()) {
						do{
							PinHandleItem item = new PinHandleItem();
							item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
							item.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
							item.localCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
							item.parseFileExt(cursor);
							item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
							result.add(item);
						} while(cursor.moveToNext());
					}
				} finally {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Appends each _id in cursor order and closes the cursor, so callers must not use it
		 * afterward.
		 */
		private void parseIdToList(Cursor cursor, ArrayList<Long> idList){
			if(cursor != null){
				try {
					if (cursor.moveToFirst()) {
						do{
							PinHandleItem item = new PinHandleItem();
							item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
							idList.add(item.id);
						} while(cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}
		}
		
		/**
		 * Failed downloads become paused so a resume picks them up again.
		 */
		public void updateFailedItemToPaused(){
			ContentValues updateValues = new ContentValues();
			updateValues.put("status", DownloadDefines.STATUS_PAUSED);
			String where = "direction = 1 AND status = 16";
			mResolver.update(mPsnUri, updateValues, where, null);
		}
		
		/**
		 * First marks every id as pinned and paused, with unknown total size and no local path.
		 * Then each id gets the next download_order in list order: with mLatestOrder 10, ids [5, 9]
		 * get 11 and 12. Batch errors are only logged.
		 */
		public void setItemsToPined(ArrayList<Long> pIdList) {
			// The first update sets all rows at once; the batch then writes each order separately,
			// since every row needs a different value. mLatestOrder only grows in memory and is
			// not reread.
			if (pIdList != null && pIdList.size() > 0) {
				ContentValues updateValues = new ContentValues();
				updateValues.put("direction", CloudMediaManager.DIRECTION_DOWNLOAD);
				updateValues.put("status", DownloadDefines.STATUS_PAUSED);
				updateValues.put("total_size", -1);
				updateValues.putNull("local_copy_path");
				String where = genWhereInLong("_id", pIdList);
				mResolver.update(mPsnUri, updateValues, where, null);
				
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				for (Long id : pIdList) {
					ops.add(ContentProviderOperation.newUpdate(mPsnUri)
							.withSelection("_id = " + id, null)
							.withValue("download_order", ++mLatestOrder)
							.build());
				}
				
				try {
					mResolver.applyBatch(CloudMediaManager.getCloudMediaProviderAuthority(mService), ops);
				} catch (RemoteException e) {
					L.e(TAG, e.getMessage());
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					L.e(TAG, e.getMessage());
					e.printStackTrace();
				}
			}
		}
		
		private void addCollectionIdToList(String collectionId, HashMap<String, Object> collectionList) {
			if (!collectionList.containsKey(collectionId)) {
				collectionList.put(collectionId, null);
			}
		}
		
		/**
		 * A null selection reaches every row, so all pinned files are deleted and all rows reset.
		 */
		public void setItemsToUnpined() {
			setPinedItemsToUnpined(null, true);
		}
		
		/**
		 * Upload rows are excluded, and a null or empty array does nothing.
		 */
		public void setItemsToUnpined(long[] pIds) {
			if (pIds != null && pIds.length > 0) {
				String where = "direction <> 2";
				String idsWhere = genWhereInLong("_id", pIds);							
				where += " AND " + idsWhere;
				setPinedItemsToUnpined(where, true);
			}	
		}

		/**
		 * Unpins every row that is neither at STATUS_NONE nor at STATUS_SUCCESS, deleting its file.
		 */
		public void setUnsuccessPinedItemsToUnpined() {
			String where = "direction <> 2 AND status <> 33 AND status <> 8";	
			setPinedItemsToUnpined(where, true);
		}
		
		/**
		 * Collects the affected collection ids and optionally deletes each row's file before the
		 * rows are cleared, since the paths are gone after the update. Returns
		 * SYNC_RESULT_SUCCESS_HAS_CHANGE when a row changed or the photo collection sync reported a
		 * change, otherwise SYNC_RESULT_SUCCESS_NO_CHANGE.
		 */
		private int setPinedItemsToUnpined(String pWhere, boolean pNeedToDeleteFile)  {
			int result = CloudMediaSyncService.SYNC_RESULT_SUCCESS_NO_CHANGE;
			
			String[] projections = null;
			if (mAppType == 0) {
				projections = new String[]{
						"collection_id_ref",
						"artist",
						"genre",
						"local_copy_path"
				};
			} else {
				projections = new String[]{
						"collection_id_ref",
						"local_copy_path"
				};
			}
	
			HashMap<String, Object> collectionList = new HashMap<String, Object>();
			Cursor cursor = mResolver.query(mPsnUri, projections, pWhere, null, 
							"e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8");
			if(cursor != null){
				try {
					if (cursor.moveToFirst()) {
						do{
							// The column position must follow the projection order: for music,
							// collection ref, artist and genre come before the path, and for the
							// others only the collection ref does.
							int pos = 0;
							addCollectionIdToList(cursor.getString(pos++), collectionList);
							if (mAppType == 0) {
								addCollectionIdToList(cursor.getString(pos++), collectionList);
								addCollectionIdToList(cursor.getString(pos++), collectionList);
							}
							
							if (pNeedToDeleteFile) {
								deleteExistedFile(cursor.getString(pos++));
							}
						} while(cursor.moveToNext());
					}
				} finally {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			}
			
			ContentValues update = new ContentValues();
			update.put("direction", CloudMediaManager.DIRECTION_NONE);
			update.put("status", DownloadDefines.STATUS_NONE);
			update.putNull("local_copy_path");
			// The update uses the same selection as the query above, so the file paths had to be
			// read first.
			if (mResolver.update(mPsnUri, update, pWhere, null) > 0 ) {
				result = CloudMediaSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE;
			}
			
			if (collectionList.size() > 0) {
				ArrayList<String> colIdList = new ArrayList<String>();
				for(String key : collectionList.keySet()) {
					colIdList.add(key);
				}
				if (mAppType == 2) {
					// For photo, the collection table is synced again for the affected
					// collections, and a change there also counts as a change.
					if (CloudMediaManager.syncCollectionTable(mService, mCloudPCId, 2, colIdList, mCcdiClient) == CloudMediaSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE) {
						result = CloudMediaSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE;
					}
				}
				// For music, artist and genre names are collected too, and all of them go to
				// addAlbumUnpinRequestById alike.
				mPinManager.addAlbumUnpinRequestById(colIdList);
			}
			
			return result;
		}
		
		/**
		 * Returns the number of rows updated, or 0 without a query when the flags select no
		 * column.
		 */
		public int updateItem(PinHandleItem pItem, int pUpdateFlags){
			ContentValues update = getUpdateItemContentValues(pItem, pUpdateFlags);
			if (update.size() <= 0) {
				return 0;
			}
			
			String where = "_id = " + pItem.id;
			return mResolver.update(mPsnUri, update, where, null);
		}
		
		public ContentValues getUpdateItemContentValues(PinHandleItem pItem, int pUpdateFlags){
			ContentValues values = new ContentValues();
			if (pUpdateFlags == UPDATE_ALL) {
				values.put("total_size", pItem.toString());
				if (pItem.localCopyPath != null) {
					values.put("local_copy_path", pItem.localCopyPath);
				} else {
					values.putNull("local_copy_path");
				}
				values.put("status", pItem.status);
			} else {
				if ( (pUpdateFlags & UPDATE_LOCAL_COPY_PATH) == UPDATE_LOCAL_COPY_PATH) {
					if (pItem.localCopyPath != null) {
						values.put("local_copy_path", pItem.localCopyPath);
					} else {
						values.putNull("local_copy_path");
					}
				}
				
				if ( (pUpdateFlags & UPDATE_TOTAL_SIZE) == UPDATE_TOTAL_SIZE) {
					values.put("total_size", pItem.totalSize);
				}
				
				if ( (pUpdateFlags & UPDATE_STATUS) == UPDATE_STATUS) {
					values.put("status", pItem.status);
				}
			}
			
			return values;
		}
	}
	
	/**
	 * Adds the byte counts and file extension to the fields inherited from ImageDLItem.
	 */
	private class PinHandleItem extends ImageDLItem{
		public long downloadedSize;
		public long totalSize;
		public String fileExt;
		
		/**
		 * 512 of 2048 bytes gives 25. Either size at -1, or a total of 0, gives 0.
		 */
		public int calcDownloadPercentage(){
			int percentage = 0;
			if (downloadedSize != -1 && totalSize > 0) {
				percentage = (int)((float)downloadedSize / totalSize * 100);
			}
			return percentage;
		}
		
		public void parseFileExt(Cursor cursor) {
			fileExt = cursor.getString(cursor.getColumnIndexOrThrow("file_format"));
			if (fileExt != null) {
				// Lowercased so file names get a consistent extension: "MP3" becomes "mp3".
				fileExt = fileExt.toLowerCase();
			}
		}
		
		public String getFileExt() {
			return fileExt == null ? "" : fileExt;
		}
	}
	
	/**
	 * Downloads queued ids one at a time until the queue empties, the network drops, storage
	 * becomes unavailable or the thread is interrupted.
	 */
	private class DownloadThread extends Thread{
		/**
		 * isInterrupted is overridden to return this flag, so the loop ends only through
		 * interrupt() on this object and not through the platform's interrupt status.
		 */
		private boolean mIsInterrupted 				= false;
		private long mDownloadingId					= 0;
		private boolean mDownloadingIdCanceled 		= false;
		private AndroidHttpClient mClient 			= null;
		private Object mClientLocker 				= new Object();
		
		@Override
		public void interrupt(){
			mIsInterrupted = true;
			super.interrupt();
		}
		
		@Override
		public boolean isInterrupted(){
			return mIsInterrupted;
		}
		
		/**
		 * Called from other threads, for example by pausedAllDownload. Shutting down the
		 * connection manager makes a blocked request or read in downloadFile throw; setting
		 * mClient to null keeps downloadFile's finally block from closing it again.
		 */
		public void stopHttpClient() {
			synchronized(mClientLocker) {
				if(mClient != null) {
					mClient.getConnectionManager().shutdown();
					mClient.close();
					mClient = null;
				}
			}
		}
		
		public void run(){
			super.run();
			L.i(TAG, "DownloadThread begin");
			// Clears a notice left from an earlier session before new progress is shown.
			closeNotification();
			while(!this.isInterrupted()){
            	if (!mNetworkUtility.isNetworkConnected()){
            		L.i(TAG, "Network connections are lost, stop download process now.");
            		closeNotification();
            		clearQueue();
            		break;
            	} else if (mDownloadQueue.size() > 0 ) {
            		long id = -1;
            		synchronized (mDownloadQueue) {
            			Long polledId = mDownloadQueue.poll();
            			id = polledId == null ? -1 : polledId;
            		}
            		
            		if (id == -1) {
            			continue;
            		}
            		
            		mDownloadingId = id;
            		mDownloadingIdCanceled = false;
            		// The row is read again because it may have changed while queued. Only rows
            		// still paused are downloaded.
            		PinHandleItem dbitem = mCloudPinDBManager.getItem(id);
            		// only paused items are downloaded
            		if (dbitem == null || dbitem.status != DownloadDefines.STATUS_PAUSED 
            				|| mDownloadingIdCanceled) {
            			continue;
            		}
            		
            		// The root and its availability are recomputed before every item, so a changed
            		// location or an ejected card is noticed before any file is written.
            		initPinRootPath(null);
            		checkDownloadStorageAvailable();
            		if (!mRootPathUnavailable) {
            			// The id leaves mIdHash only after the attempt, so the same id cannot be
            			// queued twice while it is downloading.
            			downloadFile(dbitem);
                    	synchronized(mIdHash){
                    		mIdHash.remove(id);
    					}	
            		} else {
            			Log.w(TAG, "DownloadThread.run() mRootPathUnavailable is true, pause all download.");
            			// This exit skips the MSG_STOP_SERVICE message that the end of run posts.
            			pausedAllDownload();
            			pushStorageUnavailableNotification();
            			return;
            		}
            	} else {
            		L.i(TAG, "DownloadThread: DownloadThread is empty, Thread end");
            		closeNotification();
            		// The finished notice needs at least one success this session and no pause,
            		// cancel or storage problem.
            		if (mDownloadCompleteCount > 0){
            			L.i(TAG, "DownloadThread: success count > 0, push finished notification.");
            			if (!getManuallyPause() && !mDownloadingIdCanceled && !mRootPathUnavailable) {
                			pushFinishedNotification();		
            			}
    				}
            		break;
            	}	
			}
			
			// Posted after the loop ends, whatever the reason except the storage exit above.
			mHandler.sendEmptyMessageDelayed(CloudService.MSG_STOP_SERVICE, 50L);
			L.i(TAG, "DownloadThread end");
		}
		
		/**
		 * Acts only on ids still in mIdHash. The id leaves the queue and the total drops by one;
		 * when it is the item being transferred, the write loop sees the flag, stops and deletes
		 * the partial file.
		 */
		public void cancelDownload(long pId) {
        	synchronized(mIdHash){
            	if (mIdHash.containsKey(pId)) {
            		L.d(TAG, "mIdHash remove id");
            		mIdHash.remove(pId);
            		synchronized (mDownloadQueue) {
                		mDownloadTotalCount--;
                		L.d(TAG, "mDownloadQueue remove id");
                		Long id = pId;
    					mDownloadQueue.remove(id);
    				}
            		
            		if (pId == mDownloadingId) {
            			mDownloadingIdCanceled = true;
            		}
            	}
        	}
		}
		
		/**
		 * Clears everything still waiting and flags the current item, which the write loop then
		 * stops and deletes.
		 */
		public void cancelAllDownload(){
    		clearQueue();
    		mDownloadingIdCanceled = true;
		}
		
		private void downloadFile(PinHandleItem pCurrentItem){
			// In no-sync power mode the item is skipped without a status change, so its row stays
			// paused and a later resume picks it up.
			if (Sys.isNoSyncMode(mService)) {
				L.w(TAG, "skip download: " + pCurrentItem.id + ", because current power mode is no_sync");
				return;
			}
			
			long startPos = 0;
			ensureCCDInited();
			int port = -1;
			try {
				port = mCcdiClient.getProxyAgentPort();
			} catch (AcerCloudException e) {
				L.e(TAG, "getProxyAgentPort error: " + e.getMessage());
				e.printStackTrace();
				setupTheDownloadResultByReason(pCurrentItem);
				return;
			}
			
			String encObjectId;
			// The object id is Base64 encoded without line wraps for the URL; "abc" becomes
			// "YWJj".
			encObjectId = Base64.encodeToString(pCurrentItem.objectId.getBytes(), Base64.NO_WRAP);
			pCurrentItem.url = CloudMediaManager.getContentUrl(mCloudPCIdHex, port, encObjectId, pCurrentItem.getFileExt());
			pCurrentItem.localCopyPath = genLocalCopyPath(pCurrentItem);
			
			// The local path is saved before any byte arrives, so unpin and recovery can find a
			// partial file.
			mCloudPinDBManager.updateItem(pCurrentItem, CloudPinDBManager.UPDATE_LOCAL_COPY_PATH);
			
			File existedFile = new File(pCurrentItem.localCopyPath);
			// An existing partial file sets the resume offset; 3000 bytes on disk leads to a
			// request for bytes=3000-.
			if (existedFile.exists() && existedFile.length() > 0) {
				startPos = existedFile.length();
			}
			
			Log.i(TAG, "downloadFile : starting to download file = " + pCurrentItem.url);
			PowerManager pm = (PowerManager) mService.getSystemService(Context.POWER_SERVICE); 
			PowerManager.WakeLock wakeLock = null;
			try {
				// totalSize here is the file_size read from the row. A file already at least that
				// long is accepted without a network request: with 5000 bytes on disk and a total
				// of 5000, downloadedSize becomes 5000 and the checks below mark it successful.
				if (startPos >= pCurrentItem.totalSize) {
					L.i(TAG, "The file size of the existed pin file is complete, the item status will be set to successful " +
							"directly. item.objectId: " + pCurrentItem.objectId + ", startPos: " + startPos + 
							", item.totalSize: " + pCurrentItem.totalSize);	
					pCurrentItem.downloadedSize = startPos;
				} else {
	                // A partial wake lock keeps the CPU awake during the transfer; it is released
	                // in the outer finally on every path.
	                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mService.getApplicationInfo().packageName);
	                wakeLock.acquire();
	                
	                synchronized(mClientLocker) {
	                	mClient = AndroidHttpClient.newInstance("Android");
	                }
					Log.i(TAG, "downloadFile : got the new instance of AndroidHttpClient.");
					
					HttpEntity entity = null;
					try {
						entity = getHttpEntityFromUrl(pCurrentItem.url, existedFile, startPos);
						if (entity == null) {
							pCurrentItem.status = DownloadDefines.STATUS_FAILED;
							mCloudPinDBManager.updateItem(pCurrentItem, CloudPinDBManager.UPDATE_STATUS);
							broadcastDownloadComplete(pCurrentItem.id, pCurrentItem.status);
						} else {
							// Read again because getHttpEntityFromUrl deletes the partial file on
							// a 200 or 416 response, which makes the offset 0.
							startPos = existedFile.length();
							startToWriteDataFromHttpBuffer(entity, pCurrentItem, startPos, pCurrentItem.localCopyPath);
						}
					} finally {
						synchronized(mClientLocker) {
							if (mClient != null && mClient.getConnectionManager() != null) {
								mClient.getConnectionManager().closeIdleConnections(0, TimeUnit.SECONDS);
								mClient.close();
								mClient = null;
							}	
						}
					}
				}
				
				// A user pause inside the write loop returns with downloadedSize below totalSize.
				// That case goes through the size check below to setupTheDownloadResultByReason,
				// which records paused while the pause flag is set.
				pCurrentItem.status = DownloadDefines.STATUS_FAILED;
				// A missing or empty file after the transfer goes to
				// setupTheDownloadResultByReason, which decides between failed and paused.
				if (!checkFileIsValid(pCurrentItem.localCopyPath)) {
					Log.e(TAG, "Downloading complete without error, but the size of the downloaded file is zero.");
					setupTheDownloadResultByReason(pCurrentItem);	
					return;
				}		
				
				// With a total of 5000 and only 4096 bytes written, the item is not successful and
				// its final status is decided by reason.
				if (pCurrentItem.downloadedSize < pCurrentItem.totalSize) {
					Log.e(TAG, "Downloading complete without error, but the size of the downloaded file is not matched.");
					setupTheDownloadResultByReason(pCurrentItem);	
					return;
				}
				
				pCurrentItem.status = DownloadDefines.STATUS_SUCCESS;
				// The success count rises before the cancel check, so an item cancelled after its
				// last byte still counts in the notification.
				mDownloadCompleteCount++;
				
				if (mDownloadingIdCanceled) {
					setupTheDownloadResultByReason(pCurrentItem);
					return;
				}
				
				mCloudPinDBManager.updateItem(pCurrentItem, CloudPinDBManager.UPDATE_STATUS);
				// For photo, the item's collection is synced again so that it reflects the new
				// local copy.
				if (mAppType == 2) {
					ArrayList<String> colIdList = new ArrayList<String>();
					colIdList.add(pCurrentItem.collectionId);
					CloudMediaManager.syncCollectionTable(mService, mCloudPCId, mAppType, colIdList, mCcdiClient);
				}
				
				broadcastDownloadComplete(pCurrentItem.id, pCurrentItem.status);
				Log.i(TAG, "downloadedSize = " + pCurrentItem.downloadedSize + ", totalSize = " + pCurrentItem.totalSize);
				Log.i(TAG, "downloadFile : download complete! url = " + pCurrentItem.url + ", status = " + pCurrentItem.status);
			} catch (MalformedURLException e) {
				Log.w(TAG, "MalformedURLException : " + e.getMessage());
				setupTheDownloadResultByReason(pCurrentItem);
				e.printStackTrace();
			} catch (SocketTimeoutException e) { 
				Log.w(TAG, "SocketTimeoutException : " + e.getMessage());
				e.printStackTrace();
				setupTheDownloadResultByReason(pCurrentItem);
			} catch (IOException e) {
				Log.w(TAG, "IOException : " + e.getMessage());
				e.printStackTrace();
				setupTheDownloadResultByReason(pCurrentItem);
			} catch(OutOfMemoryError e) {
				L.e(TAG, "OutOfMemoryError: " + e.getMessage());
				// Running out of memory marks the item failed directly, without considering
				// network or pause state.
				pCurrentItem.status = DownloadDefines.STATUS_FAILED;
				mCloudPinDBManager.updateItem(pCurrentItem, CloudPinDBManager.UPDATE_STATUS);
				broadcastDownloadComplete(pCurrentItem.id, pCurrentItem.status);
			} catch (Exception e) {
				Log.w(TAG, "Exception : " + e.getMessage());
				e.printStackTrace();
				setupTheDownloadResultByReason(pCurrentItem);
			} finally {
				if (wakeLock != null) {
					wakeLock.release();
				}
			}
		}
		
		/**
		 * A cancelled item only loses its partial file; its row and listeners are left alone.
		 * Otherwise the status becomes paused for a network change or loss, a user pause or
		 * unavailable storage, and failed for anything else. When no row was updated, the total is
		 * lowered so the notification count can still reach it.
		 */
		private void setupTheDownloadResultByReason(PinHandleItem pCurrentItem){
			if (mDownloadingIdCanceled) {
				deleteExistedFile(pCurrentItem.localCopyPath);
			} else {
				if (!mService.isNetworkStateChanged() && mNetworkUtility.isNetworkConnected()){
					if (getManuallyPause()){
						L.i(TAG, "Downloading is interrupted by user paused.");
						pCurrentItem.status = DownloadDefines.STATUS_PAUSED;
					} else if (mRootPathUnavailable) {
						L.i(TAG, "mRootPathUnavailable is true, set the download item to paused.");
						pCurrentItem.status = DownloadDefines.STATUS_PAUSED;
					} else {
						pCurrentItem.status = DownloadDefines.STATUS_FAILED;
					}
				} else {
					L.i(TAG, "Downloading is interrupted by network disconnecting");
					pCurrentItem.status = DownloadDefines.STATUS_PAUSED;
				}
				// When no row was updated, the item no longer exists, so the total is lowered to
				// keep the count reachable.
				if (mCloudPinDBManager.updateItem(pCurrentItem, CloudPinDBManager.UPDATE_STATUS) <= 0 && mDownloadTotalCount > 0){
					mDownloadTotalCount--;
				}	
				broadcastDownloadComplete(pCurrentItem.id, pCurrentItem.status);	
			}
		}

		/**
		 * Sends a GET with a Range header when resuming, an 8 KB socket buffer and 40 second
		 * timeouts. A 200 or 206 returns the entity; a 416 deletes the partial file and retries
		 * from byte 0; any other status, or a 416 whose file cannot be deleted, returns null so
		 * the caller marks the item failed.
		 */
		private HttpEntity getHttpEntityFromUrl(String url, File existedFile, long startPos) throws IOException, OutOfMemoryError 
		{
			if (url == null) {
				L.w(TAG, "url is null, can't get HttpEntity");
				return null;
			}
			
			HttpResponse response = null;
			for (int retryTime = RETRY_COUNT; retryTime > 0; retryTime--) {
				HttpGet getRequest = new HttpGet(url);
				Log.i(TAG, "downloadFile : got the new instance of HttpGet, startPos = " + startPos +
						", url = " + url);
				
		    	if (startPos > 0) {
		    		getRequest.setHeader("Range","bytes=" + startPos + "-");
		    		L.i(TAG, "getRequest.getHeaders(Range) = " + getRequest.getHeaders("Range"));
		    	}
		    	
		    	final HttpParams params = new BasicHttpParams(); 
				HttpConnectionParams.setSocketBufferSize(params, 8192);  
				HttpConnectionParams.setConnectionTimeout(params, 40000);  
				HttpConnectionParams.setSoTimeout(params, 40000);  
				getRequest.setParams(params);	
				// If stopHttpClient already ran, mClient is null here; the NullPointerException
				// reaches downloadFile's general catch and setupTheDownloadResultByReason.
				response = mClient.execute(getRequest);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode ==  HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
					// A 200 carries the whole file, so the partial one goes and the write starts at 0.
					if (statusCode == HttpStatus.SC_OK && startPos > 0) existedFile.delete();
					return response.getEntity();
				} else if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
					L.w(TAG, "Error while retrieving file, will delete the existed file and try to download it " +
							"again. statusCode = " + statusCode);
					if (!existedFile.exists() || !existedFile.delete()) {
						L.e(TAG, "The existed file can't be delete, mark the item is failed. filePath: " + existedFile.getAbsolutePath());
						return null;
					}
					startPos = 0;
				} else {
					Log.w(TAG, "downloadFile() Error while retrieving file. statusCode = " + statusCode);
					return null;
				}
			}
			
			return response.getEntity();
		}
		
		/**
		 * The total is the response length plus the offset: resuming at 3000 with 2000 bytes
		 * remaining gives 5000. Bytes are copied in 1 KB blocks while downloadedSize is kept
		 * current for progress and the size check.
		 */
		private void startToWriteDataFromHttpBuffer(HttpEntity entity, PinHandleItem pCurrentItem, long startPos, String filePath) throws IllegalStateException, IOException, OutOfMemoryError{
			L.i(TAG, "startPos: " + startPos + ", targetPath: " + filePath);
			pCurrentItem.status = DownloadDefines.STATUS_RUNNING;
			pCurrentItem.totalSize = entity.getContentLength() + startPos;
			// A cancel or pause that arrived before the transfer returns before the database is
			// touched, so the RUNNING status exists only in memory.
			if (mDownloadingIdCanceled || getManuallyPause()) {
				return ;
			}
			
			mCloudPinDBManager.updateItem(pCurrentItem, CloudPinDBManager.UPDATE_TOTAL_SIZE | CloudPinDBManager.UPDATE_STATUS);
			BufferedInputStream in = new BufferedInputStream(entity.getContent());
			// Appends when resuming from an offset and truncates otherwise.
			FileOutputStream fileOutput = new FileOutputStream(filePath, startPos > 0);
			BufferedOutputStream bout = new BufferedOutputStream(fileOutput, 1024);
			try {
				broadcastDownloadStart(pCurrentItem.id);
				byte data[] = new byte[1024];
				int x = 0;
				pCurrentItem.downloadedSize = startPos;
				long lastUpdate = System.currentTimeMillis();
				while ( (x = in.read(data, 0, 1024))  >= 0 ){
					bout.write(data, 0, x);
					pCurrentItem.downloadedSize += x;
					if (mDownloadingIdCanceled) {
						L.w(TAG, "downloading is canceled, canceled id = " + pCurrentItem.id);
						bout.close();
						deleteExistedFile(pCurrentItem.localCopyPath);
						return;
					}
					
					// Progress goes out at most once per UPDATE_TIME, and the manual-pause flag is
					// checked only then, so a pause takes effect within about that interval.
					if((System.currentTimeMillis() - lastUpdate > UPDATE_TIME)){
						if (getManuallyPause()) {
							L.w(TAG, "Current downloading is paused by user.");
							return;
						}	
						
						pushDownloadingNotification(pCurrentItem);
						broadcastDownloadProgress(pCurrentItem.id, pCurrentItem.downloadedSize, pCurrentItem.totalSize);
						lastUpdate = System.currentTimeMillis();
					}
				}
				
				if (mDownloadingIdCanceled) {
					return ;
				}
				
				pushDownloadingNotification(pCurrentItem);
			} catch (Exception e) {
				L.e(TAG, "startToWriteDataFromHttpBuffer error: " + e.getMessage());	
			} finally {
				bout.flush();
				bout.close();
				fileOutput.close();
				in.close();
				entity.consumeContent();
			}
		}
		
		private boolean checkFileIsValid(String filePath) {
			File file = new File(filePath);
			return file.exists() && file.length() > 0 ? true : false;
		}
	}
	
	/**
	 * Expands each pin-collection request into item ids: it resumes a user pause, sends the ids to
	 * PinManager, marks the collections' rows and then pushes one id array per collection onto
	 * mPinTaskQueue for PinItemThread.
	 */
	private class PinCollectionThread extends Thread{
		private boolean mIsInterrupted = false;
		
		@Override
		public void interrupt(){
			mIsInterrupted = true;
			super.interrupt();
		}
		
		@Override
		public boolean isInterrupted(){
			return mIsInterrupted;
		}
		
		public void run(){
			L.i(TAG, "PinCollectionThread begin");
			needResumeDownloadBeforeAction();
        	while (!isInterrupted()){
            	// The size is checked without the lock; a poll that still comes back null is
            	// logged and the loop tries again.
            	if (mPinCollectionTaskQueue.size() <= 0) {
            		L.i(TAG, "PinItemThread: mPinCollectionTaskQueue is empty, Thread end");
            		break;
            	}
            	
        		PinCollectionRequest request = null;
            	synchronized (mPinCollectionTaskQueue) {
            		request = mPinCollectionTaskQueue.poll();
            	}
            	
            	if (request == null) {
            		L.e(TAG, "Collection pinning reqeust is null");
            		continue;
            	} else if (request.collectionList == null) {
            		L.e(TAG, "collectionList is null");
            		continue;
            	}
            	
            	// The collection's rows at STATUS_NONE are set to paused before their item ids are
            	// queued.
            	mPinManager.addAlbumPinRequestById(request.collectionList);
            	mCloudPinDBManager.updateStatusByCollectionIdList(request, DownloadDefines.STATUS_PAUSED);
    			for(String collectionId : request.collectionList) {
    				// The request's type matters only for music; video and photo look up by
    				// collection reference alone.
    				long[] pinList = getItemIdListFromCollectionId(collectionId, request.collectionType);
    				if (pinList != null && pinList.length > 0) {
    					synchronized(mPinTaskQueue){
    						mPinTaskQueue.add(pinList);
    					}
    					startPinThread();
    				} else {
    					L.w(TAG, "id list of the collection is empty");
    				}
    			}
            }
        	
        	mHandler.sendEmptyMessageDelayed(CloudService.MSG_STOP_SERVICE, 50L);
		}
		
		public void cancelAllDownload(){
			// Only pending collection requests are dropped; arrays already pushed onto
			// mPinTaskQueue stay there.
			mPinCollectionTaskQueue.clear();
		}
	}
	
	/**
	 * Expands each unpin-collection request into item ids for UnpinItemThread, after telling
	 * PinManager which collections are unpinned.
	 */
	private class UnpinCollectionThread extends Thread{
		private boolean mIsInterrupted = false;
		
		@Override
		public void interrupt(){
			mIsInterrupted = true;
			super.interrupt();
		}
		
		@Override
		public boolean isInterrupted(){
			return mIsInterrupted;
		}
		
		public void run(){
			L.i(TAG, "UnpinCollectionThread begin");
        	while (!isInterrupted()){
            	if (mUnpinCollectionTaskQueue.size() <= 0) {
            		L.i(TAG, "UnpinCollectionThread: mUnpinCollectionTaskQueue is empty, Thread end");
            		break;
            	}
            	
        		PinCollectionRequest request = null;
            	synchronized (mUnpinCollectionTaskQueue) {
            		request = mUnpinCollectionTaskQueue.poll();
            	}
            	
            	if (request == null) {
            		L.e(TAG, "Collection pinning reqeust is null");
            		continue;
            	} else if (request.collectionList == null) {
            		L.e(TAG, "collectionList is null");
            		continue;
            	}
            	
            	mPinManager.addAlbumUnpinRequestById(request.collectionList);
    			for(String collectionId : request.collectionList) {
    				long[] unpinList = getItemIdListFromCollectionId(collectionId, request.collectionType);
    				if (unpinList != null && unpinList.length > 0) {
    					synchronized(mUnpinTaskQueue){
        					mUnpinTaskQueue.add(unpinList);
        				}
        				startUnpinThread();		
    				} else {
    					L.w(TAG, "id list of the collection is empty");
    				}
    			}
            }
        	mHandler.sendEmptyMessageDelayed(CloudService.MSG_STOP_SERVICE, 50L);
        	L.i(TAG, "UnpinCollectionThread end");
		}
	}
	
	/**
	 * Turns arrays of item ids into queued downloads: it keeps only rows that need a download,
	 * marks them pinned and paused with new orders, queues them at the tail and starts the
	 * download thread.
	 */
	private class PinItemThread extends Thread{
		private boolean mIsInterrupted = false;
		
		@Override
		public void interrupt(){
			mIsInterrupted = true;
			super.interrupt();
		}
		
		@Override
		public boolean isInterrupted(){
			return mIsInterrupted;
		}
		
		public void run(){
			L.i(TAG, "PinItemThread begin");
			needResumeDownloadBeforeAction();
			while (!isInterrupted()){
            	if (mPinTaskQueue.size() <= 0) {
            		L.i(TAG, "PinItemThread: mPinTaskQueue is empty, Thread end");
            		break;
            	}
            	
        		long[] idList = null;
            	synchronized (mPinTaskQueue) {
            		idList = mPinTaskQueue.poll();
            	}
            	
            	if (idList != null) {
    				ArrayList<PinHandleItem> newItems = mCloudPinDBManager.getItems(idList);
    				int count = newItems.size();
    				if (count > 0) {
    					ArrayList<Long> needToPinList = new ArrayList<Long>();
    					PinHandleItem item = null;
    					for(int i = 0; i<count; i++){
    						item = newItems.get(i);
    						// Upload rows are never pinned, and ids already waiting stay
    						// where they are.
    						if (item == null || item.direction == CloudMediaManager.DIRECTION_UPLOAD) {
    							continue;
    						}
    						
    						if (isInDownloadQueue(item.id)) {
    							continue;
    						}
    						
    						// A successful row is pinned again only when its file is gone.
    						if (item.status == DownloadDefines.STATUS_SUCCESS) {
    							if (item.localCopyPath == null ||
    									!new File(item.localCopyPath).exists()) {
    								needToPinList.add(item.id);
    							}
    								
    						} else {
    							// Any other status is pinned again. Failed, unknown or unpinned
    							// rows also lose their old file, so their download starts from
    							// byte 0 instead of resuming.
    							needToPinList.add(item.id);
    							if(item.status == DownloadDefines.STATUS_FAILED 
    									|| item.status == DownloadDefines.STATUS_UNKNOWN
    									|| item.status == DownloadDefines.STATUS_NONE) {
    								deleteExistedFile(item.localCopyPath);
    								item.localCopyPath = null;
    							}
    						}
    					}
    					// Rows are marked pinned before their ids are queued, so DownloadThread,
    					// which downloads only paused rows, accepts them.
    					mCloudPinDBManager.setItemsToPined(needToPinList);
    					count = needToPinList.size();
    					for (int i = 0; i < count; i++) {
    						addIdToQueue(needToPinList.get(i), false);
    					}
    					startDownloadThread();
    				}
            	}
            }
        	
        	mHandler.sendEmptyMessageDelayed(CloudService.MSG_STOP_SERVICE, 50L);
        	L.i(TAG, "PinItemThread end");
		}
	}
	
	/**
	 * Works like PinItemThread but puts the ids at the head of the download queue. They are
	 * inserted in reverse so the first id ends up first: {a, b, c} is inserted as c, b, a and
	 * downloads as a, b, c.
	 */
	private class PriorityPinItemThread extends Thread{
		private boolean mIsInterrupted = false;
		
		@Override
		public void interrupt(){
			mIsInterrupted = true;
			super.interrupt();
		}
		
		@Override
		public boolean isInterrupted(){
			return mIsInterrupted;
		}
		
		public void run(){
			L.i(TAG, "PriorityPinItemThread begin");
			needResumeDownloadBeforeAction();
			while (!isInterrupted()){
            	if (mPinTaskQueue.size() <= 0) {
            		L.i(TAG, "PinItemThread: mPinTaskQueue is empty, Thread end");
            		break;
            	}
            	
        		long[] idList = null;
            	synchronized (mPinTaskQueue) {
            		idList = mPinTaskQueue.poll();
            	}
            	
            	if (idList != null) {
    				ArrayList<PinHandleItem> newItems = mCloudPinDBManager.getItems(idList);
    				int count = newItems.size();
    				if (count > 0) {
    					ArrayList<Long> needToPinList = new ArrayList<Long>();
    					PinHandleItem item = null;
    					for(int i = 0; i<count; i++){
    						item = newItems.get(i);
    						
    						if (item == null || item.direction == CloudMediaManager.DIRECTION_UPLOAD) {
    							continue;
    						}
    						
    						// An id already waiting is cancelled and queued again at the head. If
    						// it is the item being transferred, the cancel also deletes its
    						// partial file, so it restarts from byte 0.
    						if (mDownloadThread != null && mDownloadThread.isAlive() && 
    								isInDownloadQueue(item.id)) {
    							L.i(TAG, "PinItemThread: the item " + item.id + " is in queue, remove it");
    							mDownloadThread.cancelDownload(item.id);
    						}
    						
    						if (isInDownloadQueue(item.id)) {
    							continue;
    						}
    						
    						if (item.status == DownloadDefines.STATUS_SUCCESS) {
    							if (item.localCopyPath == null ||
    									!new File(item.localCopyPath).exists()) {
    								needToPinList.add(item.id);
    							}
    						} else {
    							needToPinList.add(item.id);
    							if(item.status == DownloadDefines.STATUS_FAILED 
    									|| item.status == DownloadDefines.STATUS_UNKNOWN
    									|| item.status == DownloadDefines.STATUS_NONE) {
    								deleteExistedFile(item.localCopyPath);
    								item.localCopyPath = null;
    							}
    						}
    					}
    					mCloudPinDBManager.setItemsToPined(needToPinList);
    					for (int i = needToPinList.size()- 1; i >= 0; i--) {
    						addIdToQueue(needToPinList.get(i), true);
    					}
    					startDownloadThread();
    				}
            	}
            }
        	
        	mHandler.sendEmptyMessageDelayed(CloudService.MSG_STOP_SERVICE, 50L);
        	L.i(TAG, "PriorityPinItemThread end");
		}
	}
	
	/**
	 * For each id array, cancels the ids in the download thread, then resets their rows and
	 * deletes their files, and broadcasts the new remaining count.
	 */
	private class UnpinItemThread extends Thread{
		private boolean mIsInterrupted = false;
		private boolean mNotifyRemoveCacheComplete = false;
		
		@Override
		public void interrupt(){
			mIsInterrupted = true;
			super.interrupt();
		}
		
		@Override
		public boolean isInterrupted(){
			return mIsInterrupted;
		}
		
		private void setNotifyRemoveCacheComplete(){
			mNotifyRemoveCacheComplete = true;
		}
		
		public void run(){
			L.i(TAG, "UnpinItemThread begin");
        	while (!isInterrupted()){
            	if (mUnpinTaskQueue.size() <= 0) {
            		L.i(TAG, "UnpinItemThread: mUnpinTaskQueue is empty, Thread end");
            		break;
            	}
            	
        		long[] idList = null;
            	synchronized (mUnpinTaskQueue) {
            		idList = mUnpinTaskQueue.poll();
            	}
            	
            	if (idList != null) {
					int count = idList.length;
					for(int i=0; i < count; i++){
						long id = idList[i];
						// Without a live download thread nothing is cancelled in memory; the rows
						// are still unpinned below.
						if (mDownloadThread != null && mDownloadThread.isAlive()) {
							mDownloadThread.cancelDownload(id);
							L.d(TAG, "cancel download id :" + id);
						} else{
							L.i(TAG, "download task is not running");
						}
					}
					
					mCloudPinDBManager.setItemsToUnpined(idList);
					broadcastQueueSizeIfNeeded(mDownloadTotalCount - mDownloadCompleteCount);
				}
            }
        	
        	if (mNotifyRemoveCacheComplete) {
        		L.i(TAG, "Notify to app that remove cache process is complete.");
        		broadcastClearCacheComplete();
        	}
        	
        	mHandler.sendEmptyMessageDelayed(CloudService.MSG_STOP_SERVICE, 50L);
        	L.i(TAG, "UnpinItemThread end");
		}
	}
	
	/**
	 * Unpins every row and deletes their files in one step; unlike the other workers it posts no
	 * stop-service message.
	 */
	private class UnpinAllItemThread extends Thread{
		private boolean mIsInterrupted = false;
		
		@Override
		public void interrupt(){
			mIsInterrupted = true;
			super.interrupt();
		}
		
		@Override
		public boolean isInterrupted(){
			return mIsInterrupted;
		}
		
		public void run(){
			L.i(TAG, "UnpinItemThread begin");
        	mCloudPinDBManager.setItemsToUnpined();
        	
			broadcastClearCacheComplete();
        	L.i(TAG, "UnpinItemThread end");
		}		
	}
	
	/**
	 * Hands the rows chosen for cache removal to UnpinItemThread, then deletes the loose files in
	 * both pin roots and reports completion, even when a step throws.
	 */
	private class RemoveCacheThread extends Thread{
		@Override
		public void run(){
			super.run();
			try{
				ArrayList<Long> idList = mCloudPinDBManager.getIdListForRemoveCache();
				int count = idList.size();
				L.i(TAG, count + " items will be unpined.");
				
				if (count != 0){
					long[] pinList = new long[count];
					for(int i = 0; i < count; i++){
						pinList[i] = idList.get(i);
					}
					
					synchronized (mUnpinTaskQueue) {
						mUnpinTaskQueue.add(pinList);
						L.i(TAG, "mUnpinTaskQueue.size() = " + mUnpinTaskQueue.size());
					}
					
					startUnpinThread();
				} else {
					// With nothing to unpin no unpin thread starts, so the service stop is
					// requested here instead.
					mHandler.sendEmptyMessageDelayed(CloudService.MSG_STOP_SERVICE, 50L);
				}
			} finally {
				deleteFiles(mExternalRootPath);
				deleteFiles(mInternalRootPath);
				broadcastClearCacheComplete();
			}
		}
	}
	
	/**
	 * Queues every resumable row for download, in download_order.
	 */
	private class ResumingPinThread extends Thread {
		private boolean mIsInterrupted 				= false;
		
		@Override
		public void interrupt(){
			mIsInterrupted = true;
			super.interrupt();
		}
		
		@Override
		public boolean isInterrupted(){
			return mIsInterrupted;
		}
		
		@Override
		public void run(){
			processResume();
		}

		/**
		 * Runs both as the thread body and synchronously from needResumeDownloadBeforeAction.
		 * Failed rows are reset to paused first, so they are retried along with the paused ones.
		 */
		public void processResume() {
			L.i(TAG, "ResumingPinThread begin");
			mCloudPinDBManager.updateFailedItemToPaused();
			ArrayList<Long> idList = mCloudPinDBManager.getToResumeIdList();
			L.i(TAG, idList.size() + " items will resume download");
			// idList is never null here; an empty list only requests a service stop.
			if (idList != null && idList.size() > 0){
				for (Long id : idList){
					addIdToQueue(id, false);
				}
				startDownloadThread();
				L.i(TAG, "ResumingPinThread end");
			} else {
				mHandler.sendEmptyMessageDelayed(CloudService.MSG_STOP_SERVICE, 50L);
			}
		}	
	}
	
	private class CancelAllThread extends Thread{
		private boolean mIsInterrupted = false;
		
		@Override
		public void interrupt() {
			mIsInterrupted = true;
			super.interrupt();
		}
		
		@Override
		public boolean isInterrupted(){
			return mIsInterrupted;
		}
		
		/**
		 * Stops the transfer and the pending collection requests, then unpins every row that is
		 * neither at STATUS_NONE nor at STATUS_SUCCESS.
		 */
		@Override
		public void run() {
        	if (mDownloadThread != null && mDownloadThread.isAlive()) {
        		mDownloadThread.cancelAllDownload();
        	}
        	if (mPinCollectionThread != null && mPinCollectionThread.isAlive()) {
        		mPinCollectionThread.cancelAllDownload();
        	}
        	mCloudPinDBManager.setUnsuccessPinedItemsToUnpined();
        	mHandler.sendEmptyMessageDelayed(CloudService.MSG_STOP_SERVICE, 50L);
		}
	}
	
	/**
	 * Broadcasts the pending download count read through Sys.getTransmissionCount, then asks the
	 * service to stop.
	 */
	private class GetDownloadSizeThread extends Thread{
		private boolean mIsInterrupted = false;
		
		@Override
		public void interrupt(){
			mIsInterrupted = true;
			super.interrupt();
		}
		
		@Override
		public boolean isInterrupted(){
			return mIsInterrupted;
		}
		
		public void run(){
			int size = Sys.getTransmissionCount(mService, CloudMediaManager.DIRECTION_DOWNLOAD);		
			broadcastGetQueueSize(size);
			mHandler.sendEmptyMessageDelayed(CloudService.MSG_STOP_SERVICE, 50L);
		}
	}
	
	/**
	 * Handles storage that went away: points the download location back to primary external
	 * storage, pauses all transfers, unpins rows whose files were under the lost root without
	 * deleting files, announces a media change when rows changed, and resumes what is left.
	 */
	private class CorrectDownloadFilesPathThread extends Thread{
		private boolean mIsInterrupted = false;
		private String mUnmountedPoint;
		
		public CorrectDownloadFilesPathThread(String rootPath){
			mUnmountedPoint = rootPath;
		}
		
		@Override
		public void interrupt(){
			mIsInterrupted = true;
			super.interrupt();
		}
		
		@Override
		public boolean isInterrupted(){
			return mIsInterrupted;
		}
		
		public void run(){
			L.i(TAG, "CorrectDownloadFilesPathThread: begin.");
			String tempRootPath;
			if(mUnmountedPoint == null) {
				tempRootPath = Sys.getDownloadStorageLocation(mService);
			} else {
				// With a mount point, the pin root on that volume is what is unpinned; without
				// one, the current configured location is.
				tempRootPath = AbstractPinManager.generatePinRootPath(mService, mUnmountedPoint);
			}
			L.i(TAG, "CorrectDownloadFilesPathThread: current RootPath: "  + tempRootPath);
			Sys.setDownloadStorageLocation(mService, AbstractPinManager.generatePinRootPath(mService, Environment.getExternalStorageDirectory().getAbsolutePath()));
			initPinRootPath(null);
			pausedAllDownload();
			// The root is quoted as a LIKE prefix; a root of /sdcard/pin/ matches local paths
			// starting with it.
			String selection = "status <> 33 AND local_copy_path LIKE '" + escapeSqlString(tempRootPath) + "%'"; 
			
			int result = mCloudPinDBManager.setPinedItemsToUnpined(selection, false);
			if (result == CloudMediaSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE) {
				Intent broadcastIntent = new Intent(CloudMediaSyncService.getIntentActionByContentType(mAppType));
				broadcastIntent.putExtra("com.galdador.mvplib.extra.EXTRA_SYNC_COMPLETE_RESULT", result);
				mService.sendBroadcast(broadcastIntent);
			}
			// Forced resume, which still waits if files are being moved or the user paused.
			startResumeThread(true);
			L.i(TAG, "CorrectDownloadFilesPathThread: end.");
		}
	}
	
	/**
	 * Moves pinned files from one storage root to another: copies each file, deletes the sources
	 * only after every copy succeeded, updates the stored paths in one batch, switches the
	 * in-memory root, and always reports completion and asks for a resume.
	 */
	private class MoveDownloadedFilesThread extends Thread{
		private boolean mIsInterrupted = false;
		private String mDstPath;
		private String mSrcPath;
		
		public MoveDownloadedFilesThread(String srcPath, String dstPath){
			mDstPath = dstPath;
			mSrcPath = srcPath;
		}
		
		@Override
		public void interrupt(){
			mIsInterrupted = true;
			super.interrupt();
		}
		
		@Override
		public boolean isInterrupted(){
			return mIsInterrupted;
		}
		
		/**
		 * Stops the move when the ejected path starts with either root; ejecting /storage/sd1
		 * stops a move whose destination is /storage/sd1.
		 */
		public void hasMediaWasRemoved(String unmountPoint) {
			if (unmountPoint.indexOf(mDstPath) == 0 || unmountPoint.indexOf(mSrcPath) == 0) {
				mIsInterrupted = true;
			}
		}
		
		public void run(){
			L.i(TAG, "MoveDownloadedFilesThread: begin.");
			boolean hasInsufficientSpaceError = false;
			try {
				// A missing source defaults to primary external storage and a missing destination
				// to Sys.getExternalStorageDirectory.
				if(mSrcPath == null) {
					mSrcPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				}
				
				if (mDstPath == null) {
					mDstPath = Sys.getExternalStorageDirectory(mService);
				}
				
				if (mSrcPath == null) {
					L.e(TAG, "MoveDownloadedFilesThread: source path is null, skip action");
					return;
				}
				
				if (mDstPath == null) {
					L.e(TAG, "MoveDownloadedFilesThread: destination path is null, skip action");
					return;
				}
				
				String destinationRootPath = PinManager.generatePinRootPath(mService, mDstPath);
				if (destinationRootPath == null) {
					L.e(TAG, "MoveDownloadedFilesThread(): destination root path is null, skip action.");
					return;
				}
				String srcRootPath = PinManager.generatePinRootPath(mService, mSrcPath);
				if (srcRootPath == null) {
					L.e(TAG, "MoveDownloadedFilesThread(): source root path is null, skip action.");
					return;
				}
				
				// Equal roots end the move here.
				if (destinationRootPath.equals(srcRootPath)) {
					L.w(TAG, "Source root path is the same as destination root path, skip moving action.");
					return;
				}
				
				ArrayList<PinHandleItem> items = mCloudPinDBManager.getItemsWhoseFileInRootPath(srcRootPath);
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				Uri psnUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);

				ArrayList<PinHandleItem> toUpdateItems = new ArrayList<PinHandleItem>();
				for(PinHandleItem item : items) {
					if (item != null && item.localCopyPath != null) {
						toUpdateItems.add(item);
					}
				}
				L.i(TAG, "MoveDownloadedFilesThread: " + toUpdateItems.size() + " items are being updated.");
				if (toUpdateItems.size() == 0) {
					L.i(TAG, "No items will be moved.");
					return;
				}
				
				// Downloads are paused before copying, so no file changes in the source root while
				// it is copied.
				pausedAllDownload();
				broadcastMovefileStart(toUpdateItems.size());
				File destinationFile = new File(destinationRootPath);
				if (!destinationFile.exists()) {
					L.i(TAG, "MoveDownloadedFilesThread: destination root path doesn't exist, will create it: " + destinationRootPath);
					destinationFile.mkdirs();
				}
				
				int count = 0;
				ArrayList<PinHandleItem> needToDeleteItems = new ArrayList<PinHandleItem>();
				for(PinHandleItem item : toUpdateItems) {
					try {
						if (mIsInterrupted) {
							return;
						}
						File file = new File(item.localCopyPath);
						String destinationPath = destinationRootPath.concat(getItemName(item.objectId, item.getFileExt()));
						long destAvailableSize = destinationFile.getFreeSpace();
						// Free space is checked per file; once a file does not fit, the loop stops
						// and the error is reported in the completion broadcast.
						if (file.exists() && destAvailableSize < file.length()) {
							hasInsufficientSpaceError = true;
							break;
						} else {
							try {
								L.i(TAG, "copy file, item.localCopyPath: " + item.localCopyPath + ", dstPath: " + destinationPath);
								Sys.copy(item.localCopyPath, destinationPath);
							} catch (IOException e) {
								e.printStackTrace();
								StatFs statFs = null;
								
								try {
									statFs = new StatFs(mDstPath);
								} catch (IllegalArgumentException e1){
									e1.printStackTrace();
								}
									
								if (statFs == null || statFs.getBlockCount() == 0) {
									L.w(TAG, "IOException is occurred, statfs() failed, path: " + mDstPath);
									mIsInterrupted = true;
									return;
								}
								
								L.w(TAG, "IOException is occurred, but target storage is available.");
								continue;
							}
							
							needToDeleteItems.add(item);
						}
					}finally{
						// The finally block also runs after the skip above, so skipped files count
						// as progress; after a space failure no progress is sent.
						if (!hasInsufficientSpaceError) {
							broadcastMovefileProgress(++count);
						}	
					}
				}
				
				// An interrupted move changes no database row and deletes no source, so every row
				// still points at its original file.
				if (mIsInterrupted) {
					return;
				}
				
				// A row gets its new path only when its source file was deleted; if the delete
				// fails the row keeps the old path and the copy stays unused.
				for(PinHandleItem item : needToDeleteItems) {
					File file = new File(item.localCopyPath);
					if (file.exists()) {
						boolean result = file.delete();
						if (result) {
							L.w(TAG, "delete success. path: " + item.localCopyPath);
							item.localCopyPath = destinationRootPath.concat(getItemName(item.objectId, item.getFileExt()));
							ContentValues update = mCloudPinDBManager.getUpdateItemContentValues(item, CloudPinDBManager.UPDATE_LOCAL_COPY_PATH);
							if (update.size() > 0) {
								ops.add(ContentProviderOperation.newUpdate(psnUri)
										.withSelection("_id = " + item.id, null)
										.withValues(update)
										.build());
							}
						} else {
							Log.w(TAG, "MoveDownloadedFilesThread(): delete file failed, path: " + file.getAbsolutePath());
						}
					}
				}
				
				try {
					if (ops.size() > 0) {
						mService.getContentResolver().applyBatch(CloudMediaManager.getCloudMediaProviderAuthority(mService), ops);	
					}
				} catch (RemoteException e) {
					L.e(TAG, e.getMessage());
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					L.e(TAG, e.getMessage());
					e.printStackTrace();
				}
				
				// Later downloads go to the new root in memory; the stored download location is
				// not changed here.
				initPinRootPath(destinationRootPath);
			} finally{
				broadcastMovefileComplete(hasInsufficientSpaceError);
				// false skips the moving-files check, since this thread is still alive when it
				// asks for the resume.
				startResumeThread(false);
				L.i(TAG, "MoveDownloadedFilesThread: end.");
			}
		}
	}
	
	/**
	 * Rebinds database rows to the pinned files found under the pin root of a newly mounted
	 * volume, matched by object id. It unpins rows whose files have vanished, deletes duplicate
	 * copies kept elsewhere, announces changes, and may then start moving internal files to the
	 * new volume.
	 */
	private class RecoverDownloadedFilesThread extends Thread{
		private boolean mIsMountedPathEjected 			= false;
		private String mMountedPath;
		private boolean mMigratindInternalPinedFiles 	= false;
		private boolean mIgnoreTraverseTime 			= false;
		
		public RecoverDownloadedFilesThread(String mountedPath, boolean migratindInternalPinedFiles, boolean ignoreTraverseTime){
			mMountedPath = mountedPath;
			mMigratindInternalPinedFiles = migratindInternalPinedFiles;
			mIgnoreTraverseTime = ignoreTraverseTime;
			L.i(TAG, "RecoverDownloadedFilesThread to be started, mMountedPath: " + mMountedPath);
		}
		
		public void hasMediaWasRemoved(String unmountPoint) {
			if (unmountPoint != null && unmountPoint.equalsIgnoreCase(mMountedPath)) {
				mIsMountedPathEjected = true;
			}
		}
		
		public void run(){				
			try {
				HashMap<String, File> downloadedFiles = new HashMap<String, File>();
				String rootPath = PinManager.generatePinRootPath(mService, mMountedPath);
				File sdCardRootFile = new File(rootPath);
				boolean hasFilesInSDCard = false;
				if (sdCardRootFile != null && sdCardRootFile.exists() && !sdCardRootFile.isFile()) {
					L.i(TAG, "RecoverDownloadedFilesThread() rootPath exists: " + rootPath);
					if (mIgnoreTraverseTime) {
						L.i(TAG, "RecoverDownloadedFilesThread() mIgnoreTraverseTime is true, force traversing SD Card");
					} else {
						// Unless forced, the scan is skipped when the root's modification time
						// equals the one saved by the last scan.
						long moidfiedTimeInSharedPrefs = Sys.getLastModifiedTimeOfPinPath(mService);
						if (moidfiedTimeInSharedPrefs == sdCardRootFile.lastModified()){
							L.i(TAG, "RecoverDownloadedFilesThread() last modified time is not changed. skip traverse files.");
							return;
						}
					}
					
					File[] sdCardFiles = sdCardRootFile.listFiles();
					for(File file : sdCardFiles) {
						if (file == null || !file.isFile()) {
							continue;
						} 
						
						String name = file.getName();
						if (name.equals(".nomedia")) {
							continue;
						}
						
						// Empty files cannot be a finished download, so they are deleted rather
						// than matched.
						if (file.length() == 0) {
							L.w(TAG, "RecoverDownloadedFilesThread() file size is zero, delete it:" + file.getAbsolutePath());
							file.delete();
							continue;
						}
						
						// The extension is stripped so the name equals an object id: "abc.mp3"
						// gives "abc" and "a.b.mp3" gives "a.b"; a name starting with a dot is
						// kept whole.
						if (name.indexOf(".") > 0) {
							name = name.substring(0, name.lastIndexOf("."));
						}
						
						downloadedFiles.put(name, file);
		            }
					
					hasFilesInSDCard = downloadedFiles.size() > 0;
				} else {
					L.i(TAG, "RecoverDownloadedFilesThread() rootPath doesn't exist: " + rootPath);
				}
				
				int syncResult = CloudMediaSyncService.SYNC_RESULT_SUCCESS_NO_CHANGE;
				
				ArrayList<PinHandleItem> toUpdateItems = new ArrayList<PinHandleItem>();
				ArrayList<PinHandleItem> toUnpinItems = new ArrayList<PinHandleItem>();
				ArrayList<File> filesShouldBeDelete = new ArrayList<File>();
				L.i(TAG, "hasFilesInSDCard: " + hasFilesInSDCard + ", externalDownloadedFiles.size(): " + downloadedFiles.size());
				// With no usable file on the volume, every row pointing into it is unpinned,
				// without deleting files.
				if (!hasFilesInSDCard) {
					String selection = "status <> 33 AND local_copy_path LIKE '" + escapeSqlString(rootPath) + "%'"; 
					syncResult = mCloudPinDBManager.setPinedItemsToUnpined(selection, false);
				} else {
					ArrayList<PinHandleItem> newItems = mCloudPinDBManager.getAllItemsForRecoverProcess();
					if(newItems != null && newItems.size() > 0) {
						int count = newItems.size();
						L.i(TAG, "cloud item count: " + count);
						PinHandleItem item = null;
						for(int i = 0; i < count; i++) {
							if (mIsMountedPathEjected) {
								break;
							}
							
							item = newItems.get(i);
							if (item == null) {
								continue;
							} 
							
							// Running rows are skipped so a running download is not rebound to
							// another file.
							if (item.status == DownloadDefines.STATUS_RUNNING) {
								L.w(TAG, "The item is being downloaded. path: " + item.localCopyPath);
								continue;
							}
							
							if (downloadedFiles.containsKey(item.objectId)) {
								File downloadedFile = downloadedFiles.get(item.objectId);
								
								if (!TextUtils.isEmpty(item.localCopyPath)) {
									// A row that held a copy outside the mounted path is switched
									// to the volume's file, and the old copy is deleted after the
									// database update.
									if(item.localCopyPath.indexOf(mMountedPath) < 0) {
										File file = new File(item.localCopyPath);
										if (file.exists()) {
											filesShouldBeDelete.add(file);
										}
									}
								}
								
								correctLocalCopyPath(toUpdateItems, item, downloadedFile);
							} else if (!TextUtils.isEmpty(item.localCopyPath)) {
								File file = new File(item.localCopyPath);
								if (!file.exists()) {
									item.localCopyPath = null;
									item.status = DownloadDefines.STATUS_NONE;
									toUnpinItems.add(item);
								}
							}
						}
					} else {
						L.i(TAG, "cloud media table is empty.");
					}
					
					HashMap<String, Object> collectionIdList = null;
					// Only photo collects collection ids, so that its collection table can be
					// synced after the batch.
					if (mAppType == 2) {
						collectionIdList = new HashMap<String, Object>();
					}
					Uri psnUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
					
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
					// Path corrections are dropped when the volume was ejected during the scan;
					// unpins of vanished files still apply.
					if (toUpdateItems.size() > 0 && !mIsMountedPathEjected) {
						for(PinHandleItem item : toUpdateItems) {
							ContentValues update = mCloudPinDBManager.getUpdateItemContentValues(item, CloudPinDBManager.UPDATE_LOCAL_COPY_PATH | 
									CloudPinDBManager.UPDATE_STATUS);
							if (update.size() > 0) {
								ops.add(ContentProviderOperation.newUpdate(psnUri)
										.withSelection("_id = " + item.id, null)
										.withValues(update)
										.build());
								if (collectionIdList != null) {
									collectionIdList.put(item.collectionId, null);
								}
							}
						}
						toUpdateItems.clear();
						syncResult = CloudMediaSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE;
					}
					
					if (toUnpinItems.size() > 0) {
						for(PinHandleItem item : toUnpinItems) {
							ContentValues update = mCloudPinDBManager.getUpdateItemContentValues(item, CloudPinDBManager.UPDATE_LOCAL_COPY_PATH | 
									CloudPinDBManager.UPDATE_STATUS);
							if (update.size() > 0) {
								ops.add(ContentProviderOperation.newUpdate(psnUri)
										.withSelection("_id = " + item.id, null)
										.withValues(update)
										.build());
								if (collectionIdList != null) {
									collectionIdList.put(item.collectionId, null);
								}
							}
						}
						toUnpinItems.clear();
						syncResult = CloudMediaSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE;
					}
					
					try {
						if (ops.size() > 0) {
							mService.getContentResolver().applyBatch(CloudMediaManager.getCloudMediaProviderAuthority(mService), ops);	
						}
						ops.clear();
					} catch (RemoteException e) {
						L.e(TAG, e.getMessage());
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						L.e(TAG, e.getMessage());
						e.printStackTrace();
					}
					
					if (collectionIdList != null && collectionIdList.size() > 0) {
						L.i(TAG, collectionIdList.size() + " collections will be re-sync.");
						ArrayList<String> colIdList = new ArrayList<String>();
						colIdList.addAll(collectionIdList.keySet());
						CloudMediaManager.syncCollectionTable(mService, mCloudPCId, mAppType, colIdList, mCcdiClient);
					}
					
					if (filesShouldBeDelete.size() > 0) {
						for(File file : filesShouldBeDelete) {
							file.delete();
						}
					}
				}
				
				if (syncResult == CloudMediaSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE) {
					Intent broadcastIntent = new Intent(CloudMediaSyncService.getIntentActionByContentType(mAppType));
					broadcastIntent.putExtra("com.galdador.mvplib.extra.EXTRA_SYNC_COMPLETE_RESULT", syncResult);
					mService.sendBroadcast(broadcastIntent);
				}
				
				// Saved so the next mount of the same volume can skip the scan when nothing under
				// the root has changed.
				Sys.setLastModifiedTimeOfPinPath(mService, sdCardRootFile.lastModified());
			} finally{
				L.i(TAG, "RecoverDownloadedFilesThread end, mMigratindInternalPinedFiles: " + mMigratindInternalPinedFiles
						+ ", mIsMountedPathEjected: " + mIsMountedPathEjected);
				// When asked, files pinned on primary external storage are then moved to the
				// mounted volume, unless it was ejected during the scan.
				if (mMigratindInternalPinedFiles && !mIsMountedPathEjected) {
					startMoveDownloadedFilesThread(Environment.getExternalStorageDirectory().getAbsolutePath(), mMountedPath);
				} else {
					mHandler.sendEmptyMessageDelayed(CloudService.MSG_STOP_SERVICE, 50L);
				}
			}
		}
		
		/**
		 * The found file becomes the row's local copy, and the row is marked successful.
		 */
		private void correctLocalCopyPath(ArrayList<PinHandleItem> items, PinHandleItem item, File neededFile) {
			item.localCopyPath = neededFile.getAbsolutePath();
			item.status = DownloadDefines.STATUS_SUCCESS;
			items.add(item);
		}
	}
	
	/**
	 * Moves pinned files from the per-user pin folder under the external mount point into the app
	 * cache pin folder, copying each file and deleting the original, then records the new paths
	 * and a preference saying the move was done.
	 */
	private class MoveDirAcerCloudFilesThread extends Thread{
		private boolean mIsInterrupted = false;
		private String mAcerCloudPath;
		private String mPinPath;
		
		public MoveDirAcerCloudFilesThread(String acerCloudPath, String pinPath){
			mAcerCloudPath = acerCloudPath;
			mPinPath = pinPath;
		}
		
		@Override
		public void interrupt(){
			super.interrupt();
			mIsInterrupted = true;
		}
		
		public void run(){	
			super.run();
			Log.d(TAG, "MoveDirAcerCloudFilesThread: acerCloudPath is " + mAcerCloudPath + ", pinPath is " + mPinPath);
			// A null path, for example from a missing user id, ends the thread before any
			// broadcast.
			if (mAcerCloudPath == null || mPinPath == null) {
				return;
			}
			
			boolean hasInsufficientSpaceError = false;
			try {
				mAcerCloudPath = Sys.includeTrailingPathDelimitor(mAcerCloudPath);
				mPinPath = Sys.includeTrailingPathDelimitor(mPinPath);
				
				ArrayList<PinHandleItem> items = mCloudPinDBManager.getItemsWhoseFileInRootPath(mAcerCloudPath);
				Uri psnUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
				ArrayList<PinHandleItem> toUpdateItems = new ArrayList<PinHandleItem>();
				ArrayList<PinHandleItem> hasMovedItems = new ArrayList<PinHandleItem>();

				for(PinHandleItem item : items) {
					if (item != null && item.localCopyPath != null) {
						hasMovedItems.add(item);
					}
				}
				L.i(TAG, "MoveDirAcerCloudFilesThread: " + hasMovedItems.size() + " items are being updated.");
				if (hasMovedItems.size() == 0) {
					L.i(TAG, "MoveDirAcerCloudFilesThread: No item needs to move.");
					return;
				}
				
				broadcastMoveAcerCloudDirDataDialogOpen(hasMovedItems.size());
				pausedAllDownload();
				int count = 0;
				for(PinHandleItem item : hasMovedItems) {
					try {
						if (mIsInterrupted) {
							break;
						}
						File file = new File(item.localCopyPath);
						File pinRootFile = new File(mPinPath);
						if (!pinRootFile.exists()) {
							pinRootFile.mkdirs();
						}
						String destinationPath = mPinPath.concat(getItemName(item.objectId, item.getFileExt()));
						long destAvailableSize = pinRootFile.getFreeSpace();
						// Once a file does not fit, the loop stops; files already moved keep their
						// new paths in the batch below.
						if (file.exists() && destAvailableSize < file.length()) {
							hasInsufficientSpaceError = true;
							break;
						} else {
							try {
								L.i(TAG, "copy file, item.localCopyPath: " + item.localCopyPath + ", dstPath: " + destinationPath);
								Sys.copy(item.localCopyPath, destinationPath);
								File originFile = new File(item.localCopyPath);
								originFile.delete();
								item.localCopyPath = destinationPath;
							} catch (IOException e) {
								e.printStackTrace();
								StatFs statFs = null;
								
								try {
									statFs = new StatFs(destinationPath);
								} catch (IllegalArgumentException e1){
									e1.printStackTrace();
								}
									
								// When the destination cannot be queried the thread ends at once.
								// The finally block still reports completion and sets the
								// preference, but no path is written to the database.
								if (statFs == null || statFs.getBlockCount() == 0) {
									L.w(TAG, "MoveDirAcerCloudFilesThread: IOException is occurred, statfs() failed, path: " + destinationPath);
									mIsInterrupted = true;
									return;
								}
								
								L.w(TAG, "MoveDirAcerCloudFilesThread: IOException is occurred, but target storage is available.");
								item.localCopyPath = null;
							}
							
							item.status = DownloadDefines.STATUS_SUCCESS;
							toUpdateItems.add(item);
						}
					}finally{
						if (hasInsufficientSpaceError) {
							Log.d(TAG, "MoveDirAcerCloudFilesThread: insufficient space to copy AcerCloud/ files");
						}	
						// Progress is sent for every item handled, including the one that ran out
						// of space, with the total for the dialog.
						broadcastMoveAcerCloudDirDataDialogProgress(++count, hasMovedItems.size());
					}
				}
				
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				if (toUpdateItems.size() > 0) {
					for(PinHandleItem item : toUpdateItems) {
						ContentValues update = mCloudPinDBManager.getUpdateItemContentValues(item, CloudPinDBManager.UPDATE_LOCAL_COPY_PATH | CloudPinDBManager.UPDATE_STATUS);
						if (update.size() > 0) {
							ops.add(ContentProviderOperation.newUpdate(psnUri)
									.withSelection("_id = " + item.id, null)
									.withValues(update)
									.build());
						}
					}
					
					toUpdateItems.clear();
					
					try {
						if (ops.size() > 0) {
							mService.getContentResolver().applyBatch(CloudMediaManager.getCloudMediaProviderAuthority(mService), ops);	
						}
					} catch (RemoteException e) {
						L.e(TAG, e.getMessage());
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						L.e(TAG, e.getMessage());
						e.printStackTrace();
					}
				}
				
			} finally{
				L.i(TAG, "MoveDirAcerCloudFilesThread: end.");
				broadcastMoveAcerCloudDirDataDialogComplete(hasInsufficientSpaceError);
				// The preference is set whatever the outcome, including a space failure.
				PreferencesManager.putBoolean(mService, "com.galdador.acermvplib.pref.PREFERENCE_ACER_CLOUD_DIR_DATA_TRANSFERRED", true);
				mHandler.sendEmptyMessageDelayed(CloudService.MSG_STOP_SERVICE, 50L);
			}
		}
	}
	
	/**
	 * Watches for media eject events while the worker is alive.
	 */
	private class MountPointChangingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			
			Log.i(TAG, intent.getAction());
			if (Intent.ACTION_MEDIA_EJECT.equalsIgnoreCase(intent.getAction())) {
				String unmountPath = intent.getData().getPath();
				// While this flag is set, a failing transfer is recorded as paused rather than
				// failed, and no finished notification is shown. checkDownloadStorageAvailable
				// recomputes the flag before the next item.
				if (mRootPath.startsWith(unmountPath)) {
					Log.w(TAG, "MountPointChangingReceiver.onReceive() mRootPath is ejected, mRootPathUnavailable set to true");
					mRootPathUnavailable = true;
				}
				
				// Running move and recover threads are told about the eject, so they stop working
				// on the removed volume.
				if (mMoveDownloadedFilesThread != null && mMoveDownloadedFilesThread.isAlive()) {
					mMoveDownloadedFilesThread.hasMediaWasRemoved(unmountPath);
				}
				
				if (mRecoverDownloadedFilesThread != null && mRecoverDownloadedFilesThread.isAlive()) {
					mRecoverDownloadedFilesThread.hasMediaWasRemoved(unmountPath);
				}
			}
		}
	}
}

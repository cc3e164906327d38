/*
 * Queues local files for upload to a cloud dataset for one app type and carries each upload
 * through to a stored status. CloudService hands intents to startCommand. Some commands act at
 * once (cancel, pause, queue-size query); the rest add an UploadRequest to mRequestQueue and start
 * ProcessRequestThread. That thread turns requests into QueueItem objects in mUploadQueue, inserts
 * matching rows into the provider table at mCloudMediaUri, and then starts UploadThread.
 * UploadThread takes items one at a time, creates remote directories, starts an async upload
 * through DatasetAccessHttpClient and polls its progress once a second. Results leave through
 * broadcasts, a status-bar notification and toasts posted to the service handler; mCurrentItem,
 * both queues and the counters are shared by the caller and these threads, and the two locks guard
 * only the queues themselves.
 */
package com.galdador.cloudbaselib.utility;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galdador.ccd.debug.L;
import com.galdador.ccd.serviceclient.CcdiClient;
import com.galdador.ccd.util.CcdSdkDefines;
import com.galdador.ccd.util.GlobalPreferencesManager;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.httpclient.DatasetAccessHttpClient;
import com.galdador.cloudbaselib.service.CloudService;

import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * One instance serves the single app type passed to the constructor. Type 3 takes the remote-files
 * paths: its own row layout, a device and dataset resolved per item, and the REMOTEFILES actions.
 * Types 0, 1 and 2 take the media-dataset paths, and type 0 alone adds music metadata and music
 * broadcasts.
 */
public class Uploader implements CloudService.CloudServiceImpl {

    /**
     * Extra keys carried by the start, progress and completion broadcasts this class sends;
     * receivers must read them by these exact strings.
     */
    public static final String EXTRA_UPLOAD_HANDLE = "com.galdador.mvplib.EXTRA_UPLOAD_HANDLE";
    public static final String EXTRA_UPLOAD_APP_TYPE = "com.galdador.mvplib.EXTRA_UPLOAD_APP_TYPE";
    public static final String EXTRA_UPLOAD_TOTAL_COUNTS = "com.galdador.mvplib.EXTRA_UPLOAD_TOTAL_COUNTS";
    public static final String EXTRA_UPLOAD_CURRENT_COUNT = "com.galdador.mvplib.EXTRA_UPLOAD_CURRENT_COUNT";
    public static final String EXTRA_UPLOAD_FILE_PATH = "com.galdador.mvplib.EXTRA_UPLOAD_FILE_PATH";
    public static final String EXTRA_UPLOAD_RESULT = "com.galdador.mvplib.EXTRA_UPLOAD_RESULT";
    public static final String EXTRA_UPLOAD_FILE_SIZE = "com.galdador.mvplib.EXTRA_UPLOAD_FILE_SIZE";

    /**
     * The MUSIC actions are sent for app type 0 and the REMOTEFILES actions for type 3. Start,
     * progress and completion broadcasts are not sent for any other type, while the queue-size
     * broadcast falls back to the MUSIC action for every type except 3.
     */
    public static final String ACTION_UPLOAD_REMOTEFILES_START = "com.galdador.mvp.action.ACTION_REMOTEFILES_UPLOAD_START";
    public static final String ACTION_UPLOAD_MUSIC_START = "com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_START";
    public static final String ACTION_UPLOAD_MUSIC_UPDATE_PROGRESS = "com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_UPDATE_PROGRESS";
    public static final String ACTION_UPLOAD_REMOTEFILES_UPDATE_PROGRESS = "com.galdador.mvp.action.ACTION_UPLOAD_REMOTEFILES_UPDATE_PROGRESS";
    public static final String ACTION_UPLOAD_MUSIC_GET_QUEUE_SIZE = "com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_GET_QUEUE_SIZE";
    public static final String ACTION_UPLOAD_REMOTEFILES_GET_QUEUE_SIZE = "com.galdador.mvp.action.ACTION_UPLOAD_REMOTEFILES_GET_QUEUE_SIZE";
    public static final String ACTION_UPLOAD_MUSIC_COMPLETE = "com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_COMPLETE";
    public static final String ACTION_UPLOAD_REMOTEFILES_COMPLETE = "com.galdador.mvp.action.ACTION_UPLOAD_REMOTEFILES_COMPLETE";
    public static final String ACTION_UPLOAD_REMOTEFILES_RELOAD = "com.galdador.mvp.action.ACTION_UPLOAD_REMOTEFILES_RELOAD";
    public static final String ACTION_UPLOAD_REMOTEFILES_LOCAL_PATH_FAIL = "com.galdador.mvp.action.ACTION_UPLOAD_REMOTEFILES_LOCAL_PATH_FAIL";
    public static final String ACTION_UPLOAD_REMOTEFILES_DEVICE_FAIL = "com.galdador.mvp.action.ACTION_UPLOAD_REMOTEFILES_DEVICE_FAIL";

    /**
     * Request sources stored in UploadRequest.requestType. ID_LIST and FILE_PATH come from the
     * EXTRA_UPLOAD_REQUESTER extra, NETWORK is queued by the resume command to reload rows already
     * in the table, and INVALID is only the UploadRequest default.
     */
    public static final int REQUEST_BY_ID_LIST = 0;
    public static final int REQUEST_BY_FILE_PATH = 1;
    public static final int REQUEST_BY_NETWORK = 2;
    public static final int REQUEST_INVALID_SOURCE = -1;
    
    /**
     * Extra keys read by startCommand; EXTRA_PSN_ID carries the target device id that
     * initPsnDeviceStorageDataset matches against a dataset's cluster id.
     */
    public static final String EXTRA_COMMAND_NAME = "com.galdador.mvplib.EXTRA_COMMAND_NAME";
    public static final String EXTRA_MEDIA_STORE_URI = "com.galdador.mvplib.EXTRA_MEDIA_STORE_URI";
    public static final String EXTRA_UPLOAD_ID_LIST = "com.galdador.mvplib.EXTRA_UPLOAD_ID_LIST";
    public static final String EXTRA_UPLOAD_PATH_LIST = "com.galdador.mvplib.EXTRA_UPLOAD_PATH_LIST";
    public static final String EXTRA_UPLOAD_REQUESTER = "com.galdador.mvplib.EXTRA_UPLOAD_REQUESTER";
    public static final String EXTRA_PSN_ID = "com.galdador.mvplib.EXTRA_PSN_ID";
    public static final String EXTRA_BROADCAST_PROGRESS = "com.galdador.mvplib.EXTRA_BROADCAST_PROGRESS";
    public static final String EXTRA_SHOW_NOTIFICATION = "com.galdador.mvplib.EXTRA_SHOW_NOTIFICATION";
    
    public static final String EXTRA_UPLOAD_DEST_PATH = "com.galdador.mvplib.EXTRA_UPLOAD_DEST_PATH";
    public static final String EXTRA_COLLECTION_ID = "com.galdador.mvplib.EXTRA_COLLECTION_ID";
    public static final String EXTRA_COLLECTION_NAME = "com.galdador.mvplib.EXTRA_COLLECTION_NAME";

    /**
     * Values of EXTRA_COMMAND_NAME. A missing or unknown value (the default read is -1) falls
     * through to the new-upload branch of startCommand, which then requires
     * EXTRA_UPLOAD_REQUESTER.
     */
    public static final int COMMAND_CANCEL_ALL = 1;
    public static final int COMMAND_CANCEL_ITEM = 2;
    public static final int COMMAND_PAUSE_ALL = 3;
    public static final int COMMAND_RESUME_ALL = 4;
    public static final int COMMAND_GET_UPLOAD_QUEUE_SIZE = 5;
    public static final int COMMAND_CANCEL_DEVICE = 6;
    public static final int COMMAND_UPLOAD_ITEM = 7;
    public static final int COMMAND_CANCEL_LOCAL_PATH = 8;
    
    public static final int REMOTEFILES_UPLOAD_FILE_INTERNAL = 0;
    public static final int REMOTEFILES_UPLOAD_FILE_EXTERNAL = 1;
    
    /**
     * Remote-files extras: data source and device name are copied onto each inserted row, and the
     * fail state is read by COMMAND_CANCEL_DEVICE and echoed on the device and path fail
     * broadcasts.
     */
    public static final String EXTRA_UPLOAD_FILE_DATA_SOURCE = "com.galdador.remotefiles.EXTRA_UPLOAD_FILE_DATA_SOURCE";
    public static final String EXTRA_UPLOAD_FILE_FAIL_STATE = "com.galdador.remotefiles.EXTRA_UPLOAD_FILE_FAIL_STATE";
    public static final String EXTRA_UPLOAD_FILE_DEVICE_NAME = "com.galdador.remotefiles.EXTRA_UPLOAD_FILE_DEVICE_NAME";

    public static final long INVALID_UPLOAD_REQUEST_ID = -1;
    
    private static final String TAG = "CloudService@Uploader"; 
    /**
     * Local folder that photo-type requests copy files into; it ends with a separator so
     * copyFileForPicStream can append a bare file name.
     */
    private static final String SEND_TO_PICSTREAM_PATH = CcdSdkDefines.ACER_DOWNLOAD_PATH+"SendPicStream/";
    /**
     * Namespace prefixes that begin remote paths. UploadThread keeps them in the path it builds,
     * but never asks the server to create a directory for a first segment that matches one of
     * them, ignoring case.
     */
    public static final String NAMESPACE_LOCALAPPDATA = "[LOCALAPPDATA]";
    public static final String NAMESPACE_USERPROFILE = "[USERPROFILE]";
    
    /**
     * Remote roots used by getDestPath. The media root ends in a separator so the user id follows
     * directly; the remote-files root does not, so getDestPath adds one.
     */
    public static final String UPLOAD_PATH_MEDIADATA = NAMESPACE_LOCALAPPDATA +"/clear.fi/Upload/";
    public static final String UPLOAD_PATH_REMOTEFILES = NAMESPACE_USERPROFILE + "/Mobile Uploads";

    
    /**
     * Folder names used in media destination paths; MUSIC is also the dataset name that
     * initPsnDeviceStorageDataset refuses to pick.
     */
    private static final String PHOTO = "Photo";
    private static final String MUSIC = "Music";
    private static final String VIDEO = "Video";
    
    /**
     * Added to the app type to give each type its own notification id, e.g. type 3 gives 4185.
     * Progress and completion notifications share that id, so posting one replaces the other.
     */
    private static final int NOTIFICATION_IDENTITY_DELTA = 4182;
    /**
     * Divides millisecond durations into whole seconds, e.g. 215400 ms becomes 215, because the
     * long division truncates.
     */
    private static final long MS_UNIT = 1000;
    /**
     * Milliseconds UploadThread sleeps between progress polls of one async upload.
     */
    private static final int CHECK_PROGRESS_TIMEOUT = 1000;
    private static final int FILE_IOSTREAM_BUF_SIZE = 1024;
    /**
     * Message codes that worker threads post to mServiceHandler so that toasts are raised on the
     * handler's thread rather than on the worker; handleMessage shows one toast per code.
     */
    private static final int MSG_SHOW_DUPLICATE_TOAST = 1;
    private static final int MSG_SHOW_PHOTO_COMPLETE_TOAST = 2;
    private static final int MSG_SHOW_MUSIC_COMPLETE_TOAST = 3;
    private static final int MSG_FILE_MISSING_TOAST = 4;
    private static final int MSG_UPLOAD_INIT_FAIL_TOAST = 5;
    
    private CcdiClient mCcdiClient = null;
    private CloudService mService = null;
    private DatasetAccessHttpClient mCcdHttpApi = null;
    /**
     * Dataset chosen by initPsnDeviceStorageDataset. It is reused and overwritten on each
     * successful call, and uploadAsync reads its datasetId directly.
     */
    private DatasetAccessHttpClient.DatasetItem mFSDataset = null;

    /**
     * Provider table for every row this class reads or writes. It is null until a command branch
     * resolves it from mCloudPCId, and most DB helpers do nothing, or return -1, while it is null.
     */
    private Uri mCloudMediaUri = null;
    private long mCloudPCId = -1;
    /**
     * Device cluster id that the chosen dataset must belong to; for app type 3 the upload thread
     * overwrites it with each item's deviceID before resolving the dataset.
     */
    private long mDeviceId = -1;
    private int mAppType = -1;
    private int mNotificationId = 0;
    /**
     * Item UploadThread is working on. It has already been taken off mUploadQueue, so isInQueue no
     * longer sees it. Command handling reads and modifies it from another thread, and it is null
     * before the first poll and after the upload loop ends.
     */
    private QueueItem mCurrentItem = null;
    private CcdiClient.LocalHttpInfo mLocalHttpInfo = null;
    private boolean mBroadcastProgress = false;
    private boolean mShowNotification = false;
    private String mCollectionId = null;
    private String mCollectionName = null;
    private String mDestPath = null;
    private String mDeviceName = "";
    /**
     * Last command received; stopTaskHandler decides what to clear from it, so it must be set
     * before stopTaskHandler runs.
     */
    private int mCommand = 0;
    /**
     * Next download_order value for inserted media rows. -1 means updateLatestOrder has not run
     * yet, and each inserted row takes the current value and increments it.
     */
    private int mLatestOrder = -1;
    /**
     * Media-store audio id to genre name, built once on first use for app type 0.
     */
    private HashMap<Long, String> mGenreMap = null;
    /**
     * Total and success counts behind the "(success/total)" notification text; cancel-all and
     * pause reset both.
     */
    private int mUploadTotalCount = 0;
    private int mUploadSuccessCount = 0;
    /**
     * Rows still waiting to upload, as reported by broadcastQueueSize. -1 means not yet loaded
     * from Sys; inserts add rows, while deletes and successful uploads subtract them, clamped at
     * 0.
     */
    private int mUploadRemainCount = -1;
    private long mUserId = 0;
    /**
     * Secure ANDROID_ID, used as a folder name in media destination paths.
     */
    private String mLocalDeviceId = null;

    /**
     * These locks guard only the structure of each queue; counters and item fields are updated
     * outside them.
     */
    private final Object mRequestQueueLock = new Object();
    private final Object mUploadQueueLock = new Object();
    private Queue<UploadRequest> mRequestQueue = new LinkedList<UploadRequest>();
    private Queue<QueueItem> mUploadQueue = new LinkedList<QueueItem>();
    /**
     * Worker threads; the start helpers create a new one only when the reference is null or the
     * thread has ended.
     */
    private UploadThread mUploadThread = null;
    private ProcessRequestThread mProcessReqThread = null;

    private Handler mServiceHandler = null;
    private Notification mProgressNotify = null;
    private Notification mCompleteNotify = null;
    private NotificationManager mNotificationManager = null;
    
    /**
     * Copied onto each remote-files row; it is only set for app type 3.
     */
    private int mDataSource;
    
    /**
     * Queue size last broadcast; pushUploadingNotification compares mUploadRemainCount with it so
     * the size is rebroadcast only after it changes.
     */
    private int mLastUploadSize = -1;

    /**
     * Captures the service, client and handler and fixes the app type and notification id for the
     * instance's life; nothing is started until startCommand runs.
     */
    public Uploader(CloudService service, CcdiClient ccdClient, int mediaType,
            Handler handler, long cloudPCId) {
        mService = service;
        mAppType = mediaType;
        mNotificationId = mAppType + NOTIFICATION_IDENTITY_DELTA;
        mCcdiClient = ccdClient;
        mCloudPCId = cloudPCId;
        mServiceHandler = handler;
        mProgressNotify = new Notification();
        mCompleteNotify = new Notification();
        mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
        mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        mLocalDeviceId = Settings.Secure.getString(mService.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The default -32238 marks a missing stored user id; initPsnDeviceStorageDataset refuses
        // to build the HTTP client while mUserId still holds it.
        mUserId = GlobalPreferencesManager.getLong(mService, "cloud_user_id", -32238L);
    }

    /**
     * Handles one intent and returns whether the service may stop. It returns true when the
     * command finished at once or was rejected, and false when work continues on a thread or the
     * intent was null.
     */
    @Override
    public boolean startCommand(Intent intent) {
        boolean needStopSelf = true;

        if (null != intent) {

            if (-1 == mAppType) {
                if (L.DBG) {
                    L.e(TAG, "invalid media type!");
                }
                return needStopSelf;
            }

            // The remaining count is loaded once per instance. App type 3 uses
            // Sys.getRFUploadCount; other types use Sys.getTransmissionCount with 2, the same
            // value this class writes as the upload direction.
            if (-1 == mUploadRemainCount) {
                if (mAppType == 3)
                    mUploadRemainCount = Sys.getRFUploadCount(mService);
                else
                    mUploadRemainCount = Sys.getTransmissionCount(mService, 2);
            }
            
            // Stored in a field because stopTaskHandler later decides what to clear from it.
            mCommand = intent.getIntExtra(EXTRA_COMMAND_NAME, -1);
            if (L.DBG) {
                L.i(TAG, "mCommand: " + mCommand);
            }
            
            // Cancel-all deletes the queued rows, stops both threads and clears the waiting queue.
            // For media types the default delete keeps rows already at status 8; for type 3 the
            // null selection deletes every row in the table.
            if (COMMAND_CANCEL_ALL == mCommand) {
                mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
                if (mAppType == 3)
                {
                    removeItemInRemoteFilesDB(null);
                }
                else
                {
                    removeItemInCloudMediaDB(null);
                }
                
                if (null != mProcessReqThread
                        && true == mProcessReqThread.isAlive()) {
                    // Only raises a flag; the processing thread returns at its next checkpoint.
                    mProcessReqThread.stopProcessTask();
                }
                if (null != mUploadThread
                        && true == mUploadThread.isAlive()) {
                    if (L.DBG) {
                        L.i(TAG, "stopUploadTask");
                    }
                    // Sets the stop flag and interrupts the thread; its poll loop then exits and
                    // cancels the active async transfer.
                    mUploadThread.stopUploadTask();
                    // With mCommand at cancel-all, this clears mUploadQueue and zeroes the
                    // counters, so the queue is empty for the notification check that follows.
                    stopTaskHandler(null);

                    pushFinishedNotification();
                    // Dropping the reference lets the next resume or request start a fresh thread,
                    // even while this one is still winding down.
                    mUploadThread = null;
                }else{
                    // No upload thread is running, so the counters are reset and the new size is
                    // reported here, since no thread will do it.
                    mUploadTotalCount = 0;
                    mUploadSuccessCount = 0;
                    mLastUploadSize = 0;
                    broadcastQueueSize();
                }
                if (L.DBG) {
                    L.i(TAG, "clear db.");
                }
                return needStopSelf;

            }else if (COMMAND_CANCEL_DEVICE == mCommand) {
                // Device cancel applies only to app type 3 and needs both a fail state and a
                // device id. cancelDevice returns false when there was neither a current item nor
                // a waiting queue, and the service may then stop.
                if (mAppType != 3)
                {
                    return needStopSelf;
                }
                
                int failState = intent.getIntExtra(EXTRA_UPLOAD_FILE_FAIL_STATE,-1);
                long deviceId = intent.getLongExtra(EXTRA_PSN_ID, -1);
                
                if (failState == -1 || deviceId == -1)
                {
                    return needStopSelf;
                }
                
                if (!cancelDevice(deviceId,failState))
                {
                    return needStopSelf;
                }
            }else if (COMMAND_CANCEL_LOCAL_PATH == mCommand) {
                // Path cancel follows the same rules, keyed by a non-empty local path prefix.
                if (mAppType != 3)
                {
                    return needStopSelf;
                }
                
                String filePath = intent.getStringExtra(EXTRA_UPLOAD_FILE_PATH);
                
                if (null == filePath || filePath.equals(""))
                {
                    return needStopSelf;
                }
                
                if (!cancelPath(filePath))
                {
                    return needStopSelf;
                }
            }else if (COMMAND_PAUSE_ALL == mCommand) {
                if (null != mUploadThread && true == mUploadThread.isAlive()) {
                    if (L.DBG) {
                        L.i(TAG, "stopUploadTask");
                    }
                    mUploadThread.stopUploadTask();
                    // Copied to a local because the upload thread may set mCurrentItem to null at
                    // any time. The object-id selection lets stopTaskHandler write status 4 to
                    // that item's row so a later resume reloads it.
                    QueueItem current = mCurrentItem;
                    stopTaskHandler(null != current ? "object_id = '" + current.objectId + "'" : null);
                    // Pause removes the progress notification without posting a finished one.
                    closeNotification();

                    mUploadThread = null;
                }
                return needStopSelf;
            } else if (COMMAND_UPLOAD_ITEM == mCommand){
                // Re-upload by table id is type-3 only. The progress and notification flags are
                // taken from this intent because the upload thread reads them whenever it posts
                // progress.
                if (mAppType != 3)
                {
                    return needStopSelf;
                }
                long[] idArray = intent.getLongArrayExtra(EXTRA_UPLOAD_ID_LIST);
                if (idArray == null || idArray.length == 0) {
                    if (L.DBG)
                    L.w(TAG, "idArray is null or size is zero!");
                    return needStopSelf;
                }
                
                mBroadcastProgress = intent.getBooleanExtra(EXTRA_BROADCAST_PROGRESS, false);
                mShowNotification = intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false);
                
                new ReuploadItemThread(idArray).start();
            } else if (COMMAND_CANCEL_ITEM == mCommand) {
                long[] idArray = intent.getLongArrayExtra(EXTRA_UPLOAD_ID_LIST);
                if (idArray == null || idArray.length == 0) {
                    if (L.DBG)
                    L.w(TAG, "idArray is null or size is zero!");
                    return needStopSelf;
                }

                // If the running item is among the ids, it is flagged so the upload thread cancels
                // its transfer and moves on, and stopTaskHandler deletes the rows. Otherwise the
                // item is removed from the waiting queue.
                if (null != mUploadThread && true == mUploadThread.isAlive()) {
                    if (isCancelingCurrentItem(idArray)) {
                        mUploadThread.cancelCurrentItem();
    
                        stopTaskHandler("_id in ("
                                + buildIdStringFromArray(idArray) + ")");
                    } else {
                        removeItemFromQueue(idArray);
                    }
                } else {
                    removeItemFromQueue(idArray);
                }

                // The rows are deleted by _id here whatever happened above. For media types
                // stopTaskHandler may already have deleted them, and this second delete then
                // matches nothing.
                mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
                String selection = "_id in (" + buildIdStringFromArray(idArray) + ")";
                
                if (mAppType == 3)
                {
                    removeItemInRemoteFilesDB(selection);
                }
                else
                {
                    removeItemInCloudMediaDB(selection);
                }
                
                broadcastQueueSize();
                
                // The service is kept only while rows remain and an upload thread is still alive.
                if(mUploadRemainCount<=0){
                    return needStopSelf;
                }

                if (null == mUploadThread || false == mUploadThread.isAlive()) {
                    return needStopSelf;
                }
            } else if (COMMAND_RESUME_ALL == mCommand) {
                // Resume reloads settings only when no upload is running, so a running upload
                // keeps the flags and device it started with. Type 3 takes the device from the
                // intent; other types use the cloud PC id.
                if (null == mUploadThread || false == mUploadThread.isAlive()) {
                    if (L.DBG) {
                        L.i(TAG, "upload thread is not alive.");
                    }
                    mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
                    mBroadcastProgress = intent.getBooleanExtra(EXTRA_BROADCAST_PROGRESS,
                            false);
                    mShowNotification = intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION,
                            false);
                    
                    if (mAppType != 3)
                    {
                        mDeviceId = mCloudPCId;
                    }
                    else
                    {
                        mDeviceId = intent.getLongExtra(Uploader.EXTRA_PSN_ID, -1);
                    }
                }
                
                if (L.DBG) {
                    L.i(TAG, "cloudMediaUri: " + mCloudMediaUri + ", mMediaType: "
                            + mAppType + ", mBroadcastProgress = " + mBroadcastProgress
                            + ", mShowNotification = " + mShowNotification);
                }
                if ( null == mCloudMediaUri) {
                    return needStopSelf;
                }

                // The NETWORK request makes the type-3 processor reload queued rows from the
                // table; for app type 0 the processor reloads paused and failed rows on its own.
                addUploadRequestFromCloudMediaDB();
                startProcessRequestThread();
            } else if (COMMAND_GET_UPLOAD_QUEUE_SIZE == mCommand) {
                broadcastQueueSize();
                return needStopSelf;
            } else {
                // New upload request. The requester extra picks how the files are named: by
                // media-store ids or by local paths.
                int requester = intent.getIntExtra(EXTRA_UPLOAD_REQUESTER, -1);
                if (-1 == requester) {
                    if (L.DBG) {
                        L.e(TAG, "invalid requester!");
                    }
                    return needStopSelf;
                }

                mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);

               
                if (L.DBG) {
                    L.i(TAG, "cloudMediaUri: " + mCloudMediaUri);
                }
                
                // These settings are instance-wide, so mDestPath and the two flags also apply to
                // items queued by earlier requests that are still waiting.
                mDeviceId = intent.getLongExtra(EXTRA_PSN_ID, -1);
                mBroadcastProgress = intent.getBooleanExtra(EXTRA_BROADCAST_PROGRESS,false);
                mShowNotification = intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION,false);
                mDestPath = intent.getStringExtra(EXTRA_UPLOAD_DEST_PATH);
                
                if (mAppType == 3)
                {
                    // A missing data source defaults to 0, the value of
                    // REMOTEFILES_UPLOAD_FILE_INTERNAL.
                    mDataSource= intent.getIntExtra(EXTRA_UPLOAD_FILE_DATA_SOURCE, 0);
                    mDeviceName = intent.getStringExtra(EXTRA_UPLOAD_FILE_DEVICE_NAME);
                }
                
                if (requester == REQUEST_BY_ID_LIST) {
                    // An id-list request needs the media-store uri to query; a null id array is
                    // dropped later by addUploadRequestFromMediaStore.
                    String uri = intent.getStringExtra(EXTRA_MEDIA_STORE_URI);
                    if (null == uri) {
                        if (L.DBG) {
                            L.w(TAG, "uri is null!");
                        }
                        return needStopSelf;
                    }
                    long[] idArray = intent.getLongArrayExtra(EXTRA_UPLOAD_ID_LIST);

                    addUploadRequestFromMediaStore(Uri.parse(uri), idArray);
                } else if (requester == REQUEST_BY_FILE_PATH) {
                    String[] pathArray = intent.getStringArrayExtra(EXTRA_UPLOAD_PATH_LIST);
                    addUploadRequestFromFilePath(pathArray);
                }

                if (L.DBG) {
                    L.i(TAG, "startCommand() mUserId = " + mUserId
                            + ", mBroadcastProgress = " + mBroadcastProgress + ", mShowNotification = "
                            + mShowNotification);
                }

                // The queue stays empty when no request could be added, e.g. with a null id or
                // path array or an unknown requester value.
                if (isRequestQueueEmpty()) {
                    if (L.DBG) {
                        L.i(TAG, "there is no request!");
                    }
                    return needStopSelf;
                } else {
                    startProcessRequestThread();
                }
            }

        }

        return false;
    }
    
    /**
     * Returns false when mCurrentItem is not set. The caller only calls this while the upload
     * thread is alive.
     */
    private boolean isCancelingCurrentItem(long[] idArray) {
        boolean isCancelingCurrentItem = false;

        for (long id : idArray) {
            if (null != mCurrentItem && mCurrentItem.dbId == id) {
                isCancelingCurrentItem = true;
                break;
            }
        }

        return isCancelingCurrentItem;
    }
    
    /**
     * For a single id, looks up that row's object id and removes the first matching waiting item,
     * lowering the total. The loop breaks right after remove, so the for-each iterator is never
     * advanced past a modification. Larger id arrays are only logged.
     */
    private void removeItemFromQueue(long[] idArray) {
        if (L.DBG) {
            L.i(TAG);
        }

        if (idArray.length == 1) {
            // Resolved lazily because this command can arrive before any branch that sets the uri.
            if (null == mCloudMediaUri) {
                mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
            }

            Cursor c = mService.getContentResolver().query(
                    mCloudMediaUri,
                    new String[] { "object_id" },
                    "_id IN ("
                            + buildIdStringFromArray(idArray) + ")",
                    null, null);

            if (null != c && c.moveToFirst()) {
                String objectId = "";

                try {
                    objectId = c.getString(0);
                } finally {
                    if (null != c) {
                        c.close();
                    }
                }

                synchronized (mUploadQueueLock) {
                    for (QueueItem item : mUploadQueue) {
                        if (item.objectId.equals(objectId)) {
                            mUploadTotalCount--;
                            mUploadQueue.remove(item);
                            break;
                        }
                    }
                }
            } else {
                if (null != c) {
                    c.close();
                }
                if (L.DBG) {
                    L.w(TAG, "cursor error!");
                }
            }
        } else {
            if (L.DBG) {
                L.w(TAG, "not implement yet!");
            }
        }
    }
    
    /**
     * Builds mCcdHttpApi and picks mFSDataset. It needs local HTTP info from the client and a
     * stored user id, then searches the user's storages and owned datasets for a dataset on the
     * target device. Returns true only when one was found, and posts the init-failure toast
     * otherwise. UploadThread calls it once per run for media types and once per item for type 3.
     */
    private boolean initPsnDeviceStorageDataset(){
        
        if (L.DBG) {
            L.i(TAG);
        }
        
        boolean ret = false;
        if (null != mCcdiClient) {
            int code = mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
            if (0 == code && mLocalHttpInfo.isValid()) {
                if (mUserId != -32238) {
                    // The client path is "/media_rf" for app types 0 to 2 and "/rf" otherwise;
                    // each call replaces the previous client.
                    mCcdHttpApi = new DatasetAccessHttpClient(mLocalHttpInfo,
                            String.valueOf(mUserId), 
                            isMediaAppUpload(mAppType) ? "/media_rf" : "/rf" );

                    List<VsDirectoryServiceTypes.UserStorage> storageInfoList = null;
                    ArrayList<VsDirectoryServiceTypes.DatasetDetail> datasetDetailList = null;
                    storageInfoList = mCcdiClient.listUserStorage(mUserId, true);
                    datasetDetailList = mCcdiClient.listOwnedDataSetsDetail(); 
                    if (null != storageInfoList && null != datasetDetailList) {
                        VsDirectoryServiceTypes.DatasetDetail datasetDetail = null;
                        long clusterId = 0;
                        String datasetName = MUSIC;

                        for (VsDirectoryServiceTypes.UserStorage storageInfo : storageInfoList) {
                            // Storages without the feature that the app type needs are skipped:
                            // media server for types 0 to 2, remote file access for type 3.
                            if (isMediaAppUpload(mAppType) && !storageInfo.getFeatureMediaServerEnabled()) {
                                continue;
                            } else if (mAppType == 3 && !storageInfo.getFeatureRemoteFileAccessEnabled()) {
                                continue;
                            }

                            // A dataset qualifies when its cluster id equals both the storage's
                            // cluster and mDeviceId and its name is not Music. The loop variables
                            // keep the matching values because the loop breaks as soon as ret is
                            // set; with no match, the search moves to the next storage.
                            for (VsDirectoryServiceTypes.DatasetDetail listInfo : datasetDetailList) {
                                datasetDetail = listInfo;
                                clusterId = datasetDetail.getClusterId();
                                datasetName = datasetDetail.getDatasetName();
                                if (storageInfo.getStorageClusterId() == clusterId && !datasetName.equals(MUSIC)
                                        && mDeviceId == clusterId) {
                                    ret = true;
                                    break;
                                }
                            }

                            if (ret) {
                                // The dataset holder is created once and refilled on later
                                // matches.
                                if (null == mFSDataset) {
                                    mFSDataset = new DatasetAccessHttpClient.DatasetItem();
                                }

                                mFSDataset.datasetType = datasetDetail.getDatasetType().name();
                                mFSDataset.datasetName = datasetName;
                                mFSDataset.datasetId = datasetDetail.getDatasetId();
                                mFSDataset.contentType = datasetDetail.getContentType();
                                mFSDataset.clusterId = clusterId;
                                break;
                            }
                        }
                        if (!ret) {
                            if (L.DBG) {
                                L.e(TAG,
                                    "InitPsnDeviceStorageDatastTask() cannot find the dataset for upload!");
                            }
                        }
                    } else {
                        if (L.DBG) {
                            L.e(TAG,
                                    "InitPsnDeviceStorageDatastTask() cannot list User Storage!");
                        }
                    }
                }
                else {
                    if (L.DBG) L.i(TAG, "userId is invalid!");
                }
            } else {
                if (L.DBG)
                L.e(TAG, "getLocalHttpInfo, code: " + code + ", info is valid? "
                        + mLocalHttpInfo.isValid());
            }
        }

        // Posted to the handler so the toast is shown from the handler's thread.
        if (!ret) {
            mServiceHandler.sendEmptyMessage(MSG_UPLOAD_INIT_FAIL_TOAST);
        }
        return ret;
    }
    
    /**
     * Types 0, 1 and 2 take the media paths; 3 and any other value do not.
     */
    private boolean isMediaAppUpload(int appType) {
        boolean isMediaAppUpload = false;
        if(appType == 2 ||
                appType == 0 ||
                appType == 1) {
            isMediaAppUpload = true;
        }
        return isMediaAppUpload;
    }

    /**
     * A null queue counts as empty; the check runs under the queue lock.
     */
    private boolean isUploadQueueEmpty() {
        boolean isEmpty = true;
        synchronized (mUploadQueueLock) {
            if (null != mUploadQueue) {
                isEmpty = mUploadQueue.isEmpty();
            }
        }

        return isEmpty;
    }
    
    private boolean isRequestQueueEmpty() {
        boolean isEmpty = true;
        synchronized (mRequestQueueLock) {
            if (null != mRequestQueue) {
                isEmpty = mRequestQueue.isEmpty();
            }
        }

        return isEmpty;
    }

    /**
     * Shows the toast for one of this class's MSG codes; any other code, such as 153, is ignored
     * here.
     */
    public void handleMessage(Message msg) {
        if (L.DBG) {
            L.i(TAG, "message: " + msg.what);
        }
        switch (msg.what) {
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
            Toast.makeText(mService, R.string.file_does_not_exist,Toast.LENGTH_SHORT).show();
            break;
        case MSG_UPLOAD_INIT_FAIL_TOAST:
            Toast.makeText(mService, R.string.psn_action_error, Toast.LENGTH_SHORT).show();
            break;
        }
    }

    /**
     * Fills an item's music fields from the file's embedded metadata, keeping the item's defaults
     * for any field that is missing or empty. Duration goes from milliseconds to seconds, and a
     * track tag like "3/12" becomes 3; collectionId is then set to the album name. Any
     * RuntimeException, such as a bad data source or an unparsable number, returns false, possibly
     * with some fields already set; the retriever is released in every case.
     */
    @TargetApi(10)
    private boolean getMusicInfoFromId3(QueueItem item) {
        try {
            // MediaMetadataRetriever requires API level 10, so older devices keep the defaults.
            if (Build.VERSION.SDK_INT < 10) {
                L.e(TAG, "API level is older than GB_MR1, skip retrieving ID3 information");
                return false;
            }

            MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
            try {
            mRetriever.setDataSource(item.localOriginalPath);

            String title = mRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String album = mRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String artist = mRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String albumArtist = mRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            String genre = mRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String duration = mRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String trackNum = mRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);

            if (null != title && title.length() > 0) {
                item.title = title;
            }
            if (null != album && album.length() > 0) {
                item.albumName = album;
            }
            if (null != artist && artist.length() > 0) {
                item.artistName = artist;
            }
            if (null != albumArtist && albumArtist.length() > 0) {
                item.albumArtist = albumArtist;
            }
            if (null != genre && genre.length() > 0) {
                item.genreName = genre;
            }
            if (null != duration && duration.length() > 0) {
                item.duration = Long.parseLong(duration) / MS_UNIT;
            }
            if (null != trackNum && trackNum.length() > 0) {
                item.trackNumber = Integer.parseInt(extractMetadataValue(trackNum, false));
            }

            item.collectionId = item.albumName;

            return true;
            } finally {
                try {
                    mRetriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Splits a "part/total" tag on "/" and returns the first piece, or the last when isTotalCount
     * is set. "3/12" gives "3" or "12", while "7" gives "7" either way; a null source gives "".
     */
    private String extractMetadataValue(String source, boolean isTotalCount) {
        String result = "";

        if (null == source) {
            Log.e(TAG, "extractMetadataValue() error, source is null");
        } else {
            String[] value = source.split("/");
            if (null != value && value.length > 0) {
                if (isTotalCount) {
                    result = value[value.length - 1];
                } else {
                    result = value[0];
                }
            }

            Log.i(TAG, "extractMetadataValue() source = " + source
                    + ", isTotalCount = " + isTotalCount + ", result = " + result);
        }

        return result;
    }

    /**
     * Joins ids with commas for an SQL IN list, e.g. {4, 9, 15} gives "4,9,15"; an empty array
     * gives "".
     */
    private String buildIdStringFromArray(long[] list) {

        int size = list.length;
        StringBuilder idList = new StringBuilder();
        for (int i = 0; i < size; i++) {
            idList.append(list[i]);
            if (i != (size - 1)) {
                idList.append(",");
            }
        }

        return idList.toString();
    }
    
    /**
     * Wraps each object id in single quotes and joins them with commas for an SQL IN list, e.g.
     * ["a1", "b2"] gives "'a1','b2'".
     */
    private String buildObjectIdStringFromList(ArrayList<String> objectIdlist) {

        int size = objectIdlist.size();
        StringBuilder objectId = new StringBuilder();
        for (int i = 0; i < size; i++) {
            objectId.append("'");
            objectId.append(objectIdlist.get(i));
            objectId.append("'");
            if (i != (size - 1)) {
                objectId.append(",");
            }
        }

        return objectId.toString();
    }

    /**
     * Posted to the handler because the callers run on a worker thread.
     */
    private void showDuplicateToast() {
        mServiceHandler.sendEmptyMessage(MSG_SHOW_DUPLICATE_TOAST);
    }

    /**
     * Bulk-inserts the batch and adds the rows actually inserted to mUploadRemainCount, logging
     * when fewer went in. It returns true for any non-empty batch with non-null arguments, even a
     * short one, which is what lets callers clear the batch; an empty batch returns false and
     * changes nothing.
     */
    private boolean insertItemIntoCloudMediaDB(ArrayList<ContentValues> contentValueList,
            CloudService service, Uri cloudMediaUri) {
        boolean ret = false;
        if (null != contentValueList && null != service && null != cloudMediaUri) {
            int size = contentValueList.size();
            if (size > 0) {
                // Uses mService rather than the service argument, which is only null-checked.
                int rows = mService.getContentResolver().bulkInsert(
                        cloudMediaUri, contentValueList.toArray(new ContentValues[size]));

                if (rows != size) {
                    if (L.DBG) {
                        L.w(TAG, "bulkInsert is not complete, uri: " + cloudMediaUri
                                + ", expected: " + size + ", actual: " + rows);
                    }
                } else {
                    if (L.DBG) {
                        L.i(TAG, "insert successfully, rows: " + rows);
                    }
                }
                
                mUploadRemainCount += rows;
                Log.i(TAG, "insertItemIntoCloudMediaDB mUploadRemainCount = " + mUploadRemainCount
                        + ", rows = " + rows);
                
                notifyMusicOfDatabaseChange();
                ret = true;
            }
        } else {
            L.e(TAG, "insertItemIntoCloudMediaDB() error, invalid input para");
        }

        return ret;
    }
    
    private void notifyMusicOfDatabaseChange() {
        // Only app type 0 tells the music app that its table changed; other types send nothing.
        if (this.mAppType == 0) {
            Intent intent = new Intent(
                    "com.galdador.c5music.action.ACTION_MEDIA_SYNC_COMPLETE");
            intent.putExtra("com.galdador.mvplib.extra.EXTRA_SYNC_COMPLETE_RESULT", 1);
            mService.sendBroadcast(intent);
        }
    }
    
    /**
     * Linear scan under the queue lock. The item being uploaded is no longer in the queue, so it
     * is not found here.
     */
    private boolean isInQueue(String objectId) {
        boolean find = false;

        synchronized (mUploadQueueLock) {
            for (QueueItem item : mUploadQueue) {
                if (item.objectId.equals(objectId)) {
                    find = true;
                    break;
                }
            }
        }

        return find;
    }
    
    /**
     * Any row with this object id counts, whatever its status or direction; returns false when the
     * table uri is unknown.
     */
    private boolean isInCloudMediaDB(String objectId) {
        boolean find = false;
        if (mCloudMediaUri != null) {
            Cursor c = mService.getContentResolver().query(mCloudMediaUri, new String[] { "_id" }, "object_id = '" + objectId + "'", null, null);
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        find = true;
                    }
                } finally {
                    c.close();
                }
            }
        }
        return find;
    }
    
    /**
     * Clamps percent to 0..100. It broadcasts progress for app types 0 and 3 when broadcasting is
     * on, and refreshes the notification when notifications are on. With broadcasting on and any
     * other app type, the early return also skips the notification.
     */
    private void postUploadProgress(String handle, int percent, boolean paused, String path, long id, long transferredSize, long totalSize) {

        if (percent > 100) {
            percent = 100;
        } else if (percent < 0) {
            percent = 0;
        }

        Log.i(TAG, "postUploadProgress() handle = " + handle
                + ", percent = " + percent + ", paused = " + paused + ", path = " + path);
        
        if (mBroadcastProgress)
        {
            String action;

            switch (mAppType) {
                case 0:
                    action = ACTION_UPLOAD_MUSIC_UPDATE_PROGRESS;
                    break;
                case 3:
                    action = ACTION_UPLOAD_REMOTEFILES_UPDATE_PROGRESS;
                    break;
                default:
                    if (L.DBG) {
                        L.w(TAG, "invalid app type: " + mAppType);
                    }
                    return;
            }
    
            Intent intent = new Intent(action);
            intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_PERCENT", percent);
            intent.putExtra(EXTRA_UPLOAD_HANDLE, handle);
            intent.putExtra(EXTRA_UPLOAD_APP_TYPE, mAppType);
            intent.putExtra(EXTRA_UPLOAD_FILE_PATH, path);
            intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", id);
            intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE", transferredSize);
            intent.putExtra(EXTRA_UPLOAD_FILE_SIZE, totalSize);
            mService.sendBroadcast(intent);
        }
        
        if (mShowNotification)
        {
            pushUploadingNotification(percent, paused);
        }
    }

    /**
     * Sends the start broadcast for the item at position curCount of totalCount; only app types 0
     * and 3 have an action.
     */
    private void postUploadStart(String handle, int totalCount, int curCount, String path, long id) {
        if (mBroadcastProgress) {
            String action;

            switch (mAppType) {
                case 0:
                    action = ACTION_UPLOAD_MUSIC_START;
                    break;
                case 3:
                    action = ACTION_UPLOAD_REMOTEFILES_START;
                    break;
                default:
                    if (L.DBG) {
                        L.w(TAG, "invalid app type: " + mAppType);
                    }
                    return;
            }
    
            Intent intent = new Intent(action);
            intent.putExtra(EXTRA_UPLOAD_HANDLE, handle);
            intent.putExtra(EXTRA_UPLOAD_APP_TYPE, mAppType);
            intent.putExtra(EXTRA_UPLOAD_TOTAL_COUNTS, totalCount);
            intent.putExtra(EXTRA_UPLOAD_CURRENT_COUNT, curCount);
            intent.putExtra(EXTRA_UPLOAD_FILE_PATH, path);
            intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", id);
            mService.sendBroadcast(intent);
        }
    }

    /**
     * Sends the completion broadcast. For type 3 the device id comes from mCurrentItem, which must
     * then be non-null, because each remote-files item can target a different device.
     */
    private void postUploadCompletion(String handle, boolean result, int totalCount, int curCount,
            String path, long id) {
        
        if (mBroadcastProgress) {
            String action;
            long deviceId = mDeviceId;
            
            switch (mAppType) {
                case 0:
                    action = ACTION_UPLOAD_MUSIC_COMPLETE;
                    break;
                case 3:
                    action = ACTION_UPLOAD_REMOTEFILES_COMPLETE;
                    deviceId = mCurrentItem.deviceID;
                    break;
                default:
                    if (L.DBG) {
                        L.w(TAG, "invalid app type: " + mAppType);
                    }
                    return;
            }
    
            Intent intent = new Intent(action);
            intent.putExtra(EXTRA_UPLOAD_HANDLE, handle);
            intent.putExtra(EXTRA_UPLOAD_APP_TYPE, mAppType);
            intent.putExtra(EXTRA_UPLOAD_TOTAL_COUNTS, totalCount);
            intent.putExtra(EXTRA_UPLOAD_CURRENT_COUNT, curCount);
            intent.putExtra(EXTRA_UPLOAD_RESULT, result);
            intent.putExtra(EXTRA_UPLOAD_FILE_PATH, path);
            intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", id);
            intent.putExtra(Uploader.EXTRA_PSN_ID, deviceId);
            mService.sendBroadcast(intent);
        }
    }
    
    /**
     * Tells remote-files listeners to reload after a batch of rows is inserted.
     */
    private void postRemoteFilesUploadReload()
    {
        Intent intent = new Intent(ACTION_UPLOAD_REMOTEFILES_RELOAD);
        intent.putExtra(EXTRA_UPLOAD_APP_TYPE, mAppType);
        
        mService.sendBroadcast(intent);
    }

    /**
     * Builds a QueueItem from the current row of a full-projection remote-files cursor, or returns
     * null when the row has no object id. The local path is the directory plus a separator plus
     * the file name, and title is the stored file name. Status keeps the QueueItem default of 4,
     * and dbId stays -1 for the upload thread to resolve.
     */
    private QueueItem getUploadItemFromRemoteFilesDB(Cursor c) {
        QueueItem item = new QueueItem(mService.getString(android.R.string.unknownName));
        String localOriginalPath = c.getString(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.CUR_DIR_IDX
                .ordinal())
                + File.separator
                + c.getString(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.FILE_NAME_IDX
                        .ordinal());

        // init file info
        int startIndex = localOriginalPath.lastIndexOf(File.separator) + 1;
        int endIndex = localOriginalPath.lastIndexOf(".");

        item.localOriginalPath = localOriginalPath;
        item.localCopyPath = localOriginalPath;
        item.title = c.getString(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.FILE_NAME_IDX
                .ordinal());
        // The extension is taken only when a dot sits at or after the start of the file name.
        // "/sdcard/docs/a.pdf" gives "pdf", while "/sdcard/docs/README" gives "" because
        // lastIndexOf returns -1.
        if (startIndex <= endIndex)
            item.fileExtension = localOriginalPath.substring(endIndex + 1);
        else
            item.fileExtension = "";

        item.objectId = c
                .getString(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.OBJECT_ID_IDX
                        .ordinal());
        if (item.objectId == null) {
            if (L.DBG) {
                L.w(TAG, "objectId is null, localOriginalPath: "
                        + item.localOriginalPath);
            }
            item = null;
        } else {
            item.deviceID = c
                    .getLong(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.DEVICE_ID_IDX
                            .ordinal());
        }
        return item;
    }

    /**
     * Builds the ongoing progress notification from a custom layout and posts it under the shared
     * id; tapping it opens the app's transmission activity, or for type 3 its upload queue
     * activity.
     */
    private void pushUploadingNotification(int percent, boolean paused) {
        // Show notification
        String appPackageName = null;
        switch (mAppType) {
            case 0:
                appPackageName = "com.galdador.c5music";
                break;
            case 1:
                appPackageName = "com.galdador.c5video";
                break;
            case 2:
                appPackageName = "com.galdador.c5photo";
                break;
            case 3:
                appPackageName = "com.galdador.remotefiles";
                break;
            default:
                break;
        }
        
        Intent intent = new Intent();
        if( mAppType != 3){
            intent.setClassName(appPackageName, "com.galdador.cloudmediacorelib.activity.TransmissionFragActivity");
        }
        else{
            intent.setClassName(appPackageName, "com.galdador.remotefiles.activity.UploadQueueActivity");
        }
        // 2 is the same value this class stores as the upload direction in its rows.
        intent.putExtra("com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION", 2);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Request code 2 keeps this PendingIntent apart from the completion one, which uses 0;
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(mService, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        int msg_id = R.string.uploading_photo;
        if (mAppType == 1) {
            msg_id = R.string.uploading_video;
        } else if (mAppType == 0) {
            msg_id = R.string.uploading_music;
        } else if (mAppType == 3) {
            msg_id = R.string.uploading_file;
        }

        CharSequence text = mService.getText(msg_id);
        mProgressNotify.tickerText = text;
        mProgressNotify.icon = R.drawable.stat_notify_submit_upload;

        RemoteViews contentView = new RemoteViews(mService.getPackageName(),
                R.layout.pin_notification);
        // setLatestEventInfo sets the tap intent; the custom contentView assigned below takes over
        // the visible layout.
        mProgressNotify.setLatestEventInfo(mService,
                null, null, contentIntent);

        contentView.setImageViewResource(R.id.notification_img,
                R.drawable.stat_notify_submit_upload);
        contentView.setTextViewText(R.id.notification_msg, mService.getText(msg_id));
        
        // Type 3 shows the remaining rows, e.g. "40% (7)". Other types show successes over total:
        // 40 percent after 2 of 5 gives "40% (2/5)".
        if(mAppType == 3)
        {
            contentView.setTextViewText(R.id.notification_percent, 
                    String.valueOf(percent) + "% " 
                    + String.format("(%d)", mUploadRemainCount));
        }
        else
        {
            contentView.setTextViewText(R.id.notification_percent, 
                    String.valueOf(percent) + "% " 
                    +String.format("(%d/%d)", mUploadSuccessCount, mUploadTotalCount));
        }

        contentView.setProgressBar(R.id.notification_progress, 100, percent, false);
        mProgressNotify.contentView = contentView;
        // ONLY_ALERT_ONCE stops re-alerting on each update, and NO_CLEAR keeps the notification
        // from being dismissed while uploads run.
        mProgressNotify.flags |= Notification.FLAG_ONLY_ALERT_ONCE 
                | Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(mNotificationId, mProgressNotify);
        
        if(mUploadRemainCount != mLastUploadSize){
            broadcastQueueSize();
        }
    }

    /**
     * Replaces the progress notification with a finished one, but only when notifications are on
     * and the queue is empty. Media types report success when at least one upload succeeded; type
     * 3 reports success only when no rows remain.
     */
    private void pushFinishedNotification() {
        if (mShowNotification) {
            boolean isQueueEmpty;

            synchronized (mUploadQueueLock) {
                isQueueEmpty = mUploadQueue.isEmpty();
            }

            if (isQueueEmpty) {
                closeNotification();

                if (mAppType != 3) {
                    if (mUploadSuccessCount > 0) {
                        if (L.DBG) {
                            L.i(TAG, "success count > 0, push finished notification.");
                        }
                        pushFinishedNotification(true);
                    } else {
                        if (L.DBG) {
                            L.i(TAG, "success count <= 0, push finished notification.");
                        }
                        pushFinishedNotification(false);
                    }
                } else if (mUploadRemainCount == 0) {
                    if (L.DBG) {
                        L.i(TAG, "remain count = 0, push finished notification.");
                    }
                    pushFinishedNotification(true);
                } else {
                    if (L.DBG) {
                        L.i(TAG, "remain count != 0, push finished notification.");
                    }
                    pushFinishedNotification(false);
                }
            }
        }
    }

    private void pushFinishedNotification(boolean success) {
        // Posts the completion notification only when Sys reports a signed-in user. If the app has
        // no launch intent, it returns without notifying or broadcasting.
        if (Sys.isSignedInAcerCloud(mService)) {
            String appPackageName = null;
            switch (mAppType) {
                case 0:
                    appPackageName = "com.galdador.c5music";
                    break;
                case 1:
                    appPackageName = "com.galdador.c5video";
                    break;
                case 2:
                    appPackageName = "com.galdador.c5photo";
                    break;
                case 3:
                    appPackageName = "com.galdador.remotefiles";
                    break;
                default:
                    break;
            }
            Intent intent = mService.getPackageManager()
                    .getLaunchIntentForPackage(appPackageName);
            if (intent == null) {
                L.e(TAG, "launch intent is null, can't find " + appPackageName);
                return;
            }
            // A failed type-3 run opens the upload queue activity instead of the launcher
            // activity.
            if (mAppType == 3  && success == false) {
                intent.setClassName(appPackageName, "com.galdador.remotefiles.activity.UploadQueueActivity");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(mService, 0, intent,
                    0);

            int messageId = R.string.notification_message_upload_complete;
            if (!success) {
                messageId = R.string.notification_message_upload_fail;
            }

            int productNameId = R.string.uploading_photo;
            if (mAppType == 1) {
                productNameId = R.string.uploading_video;
            } else if (mAppType == 0) {
                productNameId = R.string.uploading_music;
            } else if (mAppType == 3) {
                productNameId = R.string.uploading_file;
            }

            CharSequence text = mService.getText(messageId);
            CharSequence productName = mService.getText(productNameId);
            CharSequence contentText = (success == true) ? mService.getText(R.string.notification_message_upload_complete) :
                    mService.getText(R.string.notification_message_upload_fail);

            mCompleteNotify.tickerText = text;
            mCompleteNotify.icon = R.drawable.stat_notify_submit_upload;

            // AUTO_CANCEL removes the notification when tapped; the Notification object is reused,
            // so flags accumulate across calls.
            mCompleteNotify.flags |= Notification.FLAG_AUTO_CANCEL;
            mCompleteNotify.setLatestEventInfo(mService, productName, contentText, contentIntent);
            mNotificationManager.notify(mNotificationId, mCompleteNotify);
            broadcastQueueSize();
        }
    }

    private void closeNotification() {
        if (L.DBG) {
            L.i(TAG);
        }
        // Cancels whichever notification currently holds the shared id.
        mNotificationManager.cancel(mNotificationId);
    }
    
    /**
     * Marks the current item, and every waiting item whose local path starts with path, as status
     * 19, then sets 19 on every row whose cur_directory starts with path. The upload thread skips
     * waiting items with that status, and its poll loop exits on it. Returns true when the current
     * item matched or the queue was not empty, whether or not a queued item matched.
     */
    private boolean cancelPath(String path)
    {
        boolean ret = false;
        
        if (mCurrentItem != null
                && mCurrentItem.localOriginalPath.startsWith(path)) {
            mCurrentItem.status = 19;
            ret = true;
        }

        if (null != mUploadQueue && mUploadQueue.size() > 0) {
            ret = true;

            synchronized (mUploadQueueLock) {

                for (QueueItem item : mUploadQueue) {
                    if (item.localOriginalPath.startsWith(path)) {
                        item.status = 19;
                    }
                }
            }
        }

        // The prefix is escaped as an SQL literal before the LIKE, e.g. "/sdcard/Docs" becomes the
        // pattern '/sdcard/Docs%'.
        String selection = "cur_directory LIKE " + DatabaseUtils.sqlEscapeString(path + "%");
        int row = updateItemStatusInDB(selection, 19);

        // The fail broadcast goes out only when at least one row changed.
        if (row > 0) {
            Intent intent = new Intent(
                    ACTION_UPLOAD_REMOTEFILES_LOCAL_PATH_FAIL);
            intent.putExtra(EXTRA_UPLOAD_APP_TYPE, mAppType);
            intent.putExtra(EXTRA_UPLOAD_FILE_PATH, path);
            intent.putExtra(Uploader.EXTRA_UPLOAD_FILE_FAIL_STATE, 19);
            mService.sendBroadcast(intent);
        }
        
        return ret;
    }
    /**
     * Applies failState to the current and waiting items of one device, then to its rows. State 18
     * overwrites any status; any other state leaves items already at 17 or 18 alone, so failState
     * 17 on an item at 18 keeps 18. Uses the same return rule as cancelPath.
     */
    private boolean cancelDevice(long deviceID, int failState)
    {
        boolean ret = false;
        boolean isCurrentItemFail = false;
        
        if (mCurrentItem != null
                && mCurrentItem.deviceID == deviceID) {
            isCurrentItemFail = (mCurrentItem.status == 18 || mCurrentItem.status == 17);
            
            if (failState != 18 && isCurrentItemFail)
            {
                //do not overwrite the status if the item has already failed
            }
            else
            {
                mCurrentItem.status = failState;
            }
            
            ret = true;
        }

        if (null != mUploadQueue && mUploadQueue.size() > 0) {
            ret = true;

            synchronized (mUploadQueueLock) {

                for (QueueItem item : mUploadQueue) {
                    if (item.deviceID == deviceID) {
                        isCurrentItemFail = (item.status == 18 || item.status == 17);
                        
                        if (failState != 18 && isCurrentItemFail)
                        {
                            //do not overwrite the status if the item has already failed
                        }
                        else
                        {
                            item.status = failState;
                        }
                    }
                }
            }
        }
        
        
        // The SQL filter mirrors the in-memory rule. 18 updates rows not yet at 18, 17 updates
        // rows at neither 17 nor 18, and any other state updates every row of the device.
        String selection = "device_id = " + deviceID;
        // Resolved here because this command can arrive before any branch that sets the uri.
        mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
        
        if (failState == 18)
        {
            selection = selection + " AND status <> 18";
        }
        else if (failState == 17)
        {
            selection = selection + " AND status NOT IN (18, 17)";
        }
        
        int row = updateItemStatusInDB(selection, failState);

        if (row > 0) {
            Intent intent = new Intent(
                    ACTION_UPLOAD_REMOTEFILES_DEVICE_FAIL);
            intent.putExtra(EXTRA_UPLOAD_APP_TYPE, mAppType);
            intent.putExtra(EXTRA_PSN_ID, deviceID);
            intent.putExtra(Uploader.EXTRA_UPLOAD_FILE_FAIL_STATE, failState);
            mService.sendBroadcast(intent);
        }
        
        return ret;
    }

    // clean up after a cancel or pause command
    private void stopTaskHandler(String selection) {
        if (L.DBG) {
            L.w(TAG, "stop task because of: " + mCommand);
        }
        // Cancel-all and pause both empty the waiting queue and zero the counters. Cancel-item
        // instead lowers the total by one and deletes the rows matched by selection, a delete that
        // removeItemInCloudMediaDB skips for app type 3.
        if (COMMAND_CANCEL_ALL == mCommand) {
            synchronized (mUploadQueueLock) {
                mUploadQueue.clear();
                mUploadSuccessCount = 0;
                mUploadTotalCount = 0;
            }
        } else if (COMMAND_CANCEL_ITEM == mCommand) {
            if (L.DBG) {
                L.i(TAG, "cancel item handle: " + mCurrentItem.handle);
            }
            mUploadTotalCount--;
            removeItemInCloudMediaDB(selection);
        } else if (COMMAND_PAUSE_ALL == mCommand) {
            synchronized (mUploadQueueLock) {
                mUploadQueue.clear();
                mUploadSuccessCount = 0;
                mUploadTotalCount = 0;
            }
            // Only an item whose async upload had started (status 2, written by UploadThread with
            // its handle) is rewritten to 4, the status addPausedRequestFromCloudMediaDB reloads
            // on resume.
            if (null != selection && null != mCurrentItem && 2 == mCurrentItem.status) {
                mCurrentItem.status = 4;
                updateItemStatusInDB(selection, 4);
            }
        }
    }

    /**
     * Sends mUploadRemainCount under the remote-files action for type 3 and the music action
     * otherwise, and records it as the last size sent.
     */
    private void broadcastQueueSize() {
        if (L.DBG) {
            L.i(TAG, "upload queue size: " + mUploadRemainCount);
        }

        String action = ACTION_UPLOAD_MUSIC_GET_QUEUE_SIZE;
        if (mAppType == 3) {
            action = ACTION_UPLOAD_REMOTEFILES_GET_QUEUE_SIZE;
        }
        Intent intent = new Intent(action);
        intent.putExtra("com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION", 2);
        intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_RESULT", mUploadRemainCount);
        mService.sendBroadcast(intent);
        mLastUploadSize = mUploadRemainCount;
    }

    /**
     * Returns the number of rows updated, or -1 without touching the table when the uri is
     * unknown.
     */
    private int updateItemStatusInDB(String selection, int status) {
        int row = -1;
        if ( null == mCloudMediaUri) {
            if (L.DBG) {
                L.e(TAG, "updateItemStatusInDB error, mCloudMediaUri == null");
            }
            return row;
        }
        ContentValues value = new ContentValues();
        value.put("status", status);
        row = mService.getContentResolver().update(mCloudMediaUri, value,
                                               selection, null);
        if (L.DBG) {
            L.i(TAG, "updated row number: " + row + ", selection: " + selection);
        }
        return row;
    }

    private void startUploadThread() {
        if (null != mUploadThread && true == mUploadThread.isAlive()) {
            if (L.DBG) {
                L.i(TAG, "upload thread is already running.");
            }
        } else {
            L.e(TAG, "new uploadThread");
            // The new thread is registered with the service before it starts.
            mUploadThread = new UploadThread();
            mService.addThread(mUploadThread);
            mUploadThread.start();
        }
    }
    
    private void startProcessRequestThread() {
        if (null != mProcessReqThread && true == mProcessReqThread.isAlive()) {
            if (L.DBG) {
                L.i(TAG, "ProcessRequest thread is already running.");
            }
        } else {
            L.e(TAG, "new processRequest thread");
            mProcessReqThread = new ProcessRequestThread();
            mService.addThread(mProcessReqThread);
            mProcessReqThread.start();
        }
    }

    private DatasetAccessHttpClient.DatasetItem getUploadDataset(DatasetAccessHttpClient.DatasetItem[] list) {
        DatasetAccessHttpClient.DatasetItem dataset = null;
        if (null != list) {
            dataset = list[0];
        }
        return dataset;
    }

    /**
     * Not used by app type 3. Sets the next download_order to one past the highest over the upload
     * rows (direction 2).
     */
    private void updateLatestOrder() {
        if (3 != mAppType && null != mCloudMediaUri) {
            Cursor cursor = mService.getContentResolver().query(
                    mCloudMediaUri,
                    new String[] { "max(download_order) as latest_order" },
                    "direction=2",
                    null, null);
            
            if (null != cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        // E.g. a highest existing order of 41 makes the next inserted row 42.
                        mLatestOrder = cursor.getInt(0) + 1;
                    } else {
                        if (L.DBG) {
                            L.e(TAG, "cursor move to first fail!");
                        }
                    }
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
            } else {
                if (L.DBG) {
                    L.e(TAG, "cursor is null!");
                }
            }
        }
    }

    /**
     * Media types only. Deletes rows by selection, or, when selection is null, every upload row
     * not at status 8; subtracts the deleted count from mUploadRemainCount and clamps it at 0.
     */
    private void removeItemInCloudMediaDB(String selection) {
        if (3 != mAppType && null != mCloudMediaUri) {
            int row = 0;
            String select = selection;

            if (null == selection) {
                select = "direction=2 AND status<>8";
            }
            row = mService.getContentResolver().delete(mCloudMediaUri, select, null);
            mUploadRemainCount -= row;
            
            if (mUploadRemainCount < 0) {
                mUploadRemainCount = 0;
            }
            if (L.DBG) {
                L.i(TAG, "delete item number: " + row + ", mUploadRemainCount = " + mUploadRemainCount);
            }

            notifyMusicOfDatabaseChange();
        }
    }
    
    private void removeItemInRemoteFilesDB(String selection)
    {
        // Type 3 only. Deletes rows by selection, where null deletes every row in the table, and
        // lowers mUploadRemainCount by the deleted count, clamped at 0.
        if ((3 == mAppType) && null != mCloudMediaUri) {
            int row = 0;
            row = mService.getContentResolver().delete(mCloudMediaUri,selection,null);
            
            mUploadRemainCount -= row;
            
            if (mUploadRemainCount < 0) {
                mUploadRemainCount = 0;
            }
            
            Log.i(TAG, "removeItemInRemoteFilesDB mUploadRemainCount = "+mUploadRemainCount+", row = "+row);
            
            if (L.DBG) {
                L.i(TAG, "delete item number: " + row);
            }
            notifyMusicOfDatabaseChange();
        }
        else
        {
            L.e(TAG,"removeItemInRemoteFilesDB: mAppType, mCloudMediaUri error!");
        }
    }

    /**
     * Looks up the current item's _id by object id for media types. Any match count other than
     * exactly one gives -1, which makes UploadThread skip the item.
     */
    private long getCurrentItemDbId() {
        long ret = -1;
        if (3 != mAppType && null != mCloudMediaUri) {
            Cursor cursor = mService.getContentResolver().query(mCloudMediaUri,
                    new String[] { "_id" },
                    "object_id='" + mCurrentItem.objectId + "'", null, null);

            if (null != cursor) {
                try {
                    if (cursor.getCount() == 1) {
                        if (cursor.moveToFirst()) {
                            ret = cursor.getLong(0);
                        } else {
                            if (L.DBG) {
                                L.e(TAG, "cursor cannot move to first!!");
                            }
                        }
                    } else {
                        if (L.DBG) {
                            L.e(TAG, "there are more than two items having the same objectId in DB!! objectId: "
                                    + mCurrentItem.objectId);
                        }
                    }
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
            } else {
                if (L.DBG) {
                    L.e(TAG, "cursor is null!");
                }
            }
        }

        return ret;
    }
    
    /**
     * The same lookup for app type 3, with the same -1 result when there is not exactly one match.
     */
    private long getRFCurrentItemDbId() {
        long ret = -1;
        if (3 == mAppType && null != mCloudMediaUri) {
            Cursor cursor = mService.getContentResolver().query(mCloudMediaUri,
                    new String[] { "_id" },
                    "object_id='" + mCurrentItem.objectId + "'", null, null);
            if(cursor == null){
                Log.e(TAG, "getRFCurrentItemDbId cursor is null");
            }else{
                try {
                    if (cursor.getCount() == 1) {
                        if (cursor.moveToFirst()) {
                            ret = cursor.getLong(0);
                        } else {
                            if (L.DBG) {
                                L.e(TAG, "cursor cannot move to first!!");
                            }
                        }
                    } else {
                        if (L.DBG) {
                            L.e(TAG, "there are more than two items having the same objectId in DB!! objectId: "
                                    + mCurrentItem.objectId);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Maps each media-store audio id to a genre name by querying every genre's member list, one
     * query per genre; a track in several genres keeps the name of the last genre visited. Returns
     * an empty map when the genre query fails.
     */
    private HashMap<Long, String> getGenreMap() {
        HashMap<Long, String> map = new HashMap<Long, String>();
        ContentResolver resolver = mService.getContentResolver();
        String[] cols = new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };
        Cursor genres = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, cols, null, null, null);
        if (genres != null) {
            try {
                if (genres.moveToFirst()) {
                    int idColumn;
                    int nameColumn;

                    do {
                        idColumn = genres.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
                        nameColumn = genres.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
                        String id = genres.getString(idColumn);
                        Uri audioUri = null;
                        if (null != id) {
                            audioUri = Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI + "/" + id
                                    + "/members");
                        }
                        if (null != audioUri) {
                            Cursor members = resolver.query(audioUri, new String[] { MediaStore.Audio.Media._ID }, null, null, null);
                            if (members != null) {
                                try {
                                    if (members.moveToFirst()) {
                                        int n;

                                        do {
                                            n = members.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                                            map.put(members.getLong(n), genres.getString(nameColumn));
                                        } while (members.moveToNext());

                                    }
                                } finally {
                                    members.close();
                                }
                            }
                        }
                    } while (genres.moveToNext());
                }
            } finally {
                genres.close();
            }
        }
        return map;
    }

    /**
     * Like updateItemStatusInDB, but writes any values and reports nothing.
     */
    private void updateItemInDB(String selection, ContentValues value) {
        if (null == mCloudMediaUri) {
            if (L.DBG) {
                L.e(TAG, "updateItemInDB error, mCloudMediaUri == null");
            }
            return;
        }

        int row = mService.getContentResolver().update(mCloudMediaUri, value, selection, null);

        if (L.DBG) {
            L.i(TAG, "updated row number: " + row + ", selection: " + selection);
        }
    }

    private void addUploadRequestFromMediaStore(Uri uri, long[] idArray) {
        // A null id array is dropped with a log, so no request is queued.
        if (null == idArray) {
            if (L.DBG) {
                L.w(TAG, "idArray is null!");
            }
            return;
        }
        addUploadRequestBase(uri, idArray, null, REQUEST_BY_ID_LIST);
    }

    private void addUploadRequestFromFilePath(String[] pathArray) {
        if (null == pathArray) {
            if (L.DBG) {
                L.w(TAG, "pathArray is null!");
            }
            return;
        }
        addUploadRequestBase(null, null, pathArray, REQUEST_BY_FILE_PATH);
    }

    private void addUploadRequestFromCloudMediaDB() {
        addUploadRequestBase(null, null, null, REQUEST_BY_NETWORK);
    }

    /**
     * Adds the request under the request lock; ProcessRequestThread drains this queue, so a
     * request added while its loop is still running is picked up there.
     */
    private void addUploadRequestBase(Uri uri, long[] idArray, String[] pathArray, int requestType) {
        UploadRequest request = new UploadRequest();
        request.mediaUri = uri;
        request.dbIdArray = idArray;
        request.filePathArray = pathArray;
        request.requestType = requestType;

        synchronized (mRequestQueueLock) {
            mRequestQueue.add(request);
        }
    }

    /**
     * One file to upload and its progress. dbId -1 means the table _id is resolved later by object
     * id, and status 4 is also the status rows are inserted with. collectionId defaults to "0",
     * and album, artist and genre fall back to the unknown-name string; percent -1 marks a failed
     * progress read.
     */
    private static class QueueItem {
        public boolean isBeingCancelled;
        public long deviceID;
        public String handle;
        public int percent;
        public int status;
        public String localOriginalPath;
        public String localCopyPath;
        public String objectId;
        public String title;
        public String artistName;
        public String albumName;
        public String genreName;
        public String fileExtension;
        public long duration;
        public String albumArtist;
        public int trackNumber;
        public String collectionId;
        public long dbId;

        public QueueItem(String defaultString) {
            dbId = -1;
            percent = 0;
            status = 4;
            collectionId = "0";
            isBeingCancelled = false;
            deviceID = 0;
            
            albumName = defaultString;
            artistName = defaultString;
            genreName = defaultString;
        }
    }

    /**
     * One request from startCommand; only the array matching requestType is set.
     */
    private static class UploadRequest {
        public long[] dbIdArray;
        public Uri mediaUri;
        public int requestType;
        public String[] filePathArray;

        public UploadRequest() {
            requestType = REQUEST_INVALID_SOURCE;
        }
    }

    /**
     * Turns queued requests into waiting items and table rows, then starts the upload thread. The
     * stop flag is checked at many points, and each check returns at once, leaving any partly
     * built batch uninserted.
     */
    private class ProcessRequestThread extends Thread {
        private boolean mStopTask = false;
        private Object mFlagLock = new Object();

        public void stopProcessTask() {
            synchronized (mFlagLock) {
                mStopTask = true;
            }
            if (L.DBG) {
                L.i(TAG);
            }
        }

        private boolean isCurrentTaskInterrupted() {
            boolean isInterrupted = false;

            synchronized (mFlagLock) {
                isInterrupted = mStopTask;
            }

            return isInterrupted;
        }
        
        /**
         * Turns a media-store id list into rows and waiting items. Each item needs a content id
         * from Sys and must not already be in the table; duplicates are skipped and one toast is
         * posted afterwards. Rows are inserted in batches of 300 plus a final flush. Returns true
         * when the cursor had rows, even if every row was skipped.
         */
        private boolean addUploadQueueFromApplication(UploadRequest req) {
            boolean ret = false;
            boolean isDuplicateFile = false;

            if (null == req.dbIdArray) {
                if (L.DBG) {
                    L.i(TAG, "req.dbIdArray is null!");
                }
                return ret;
            }

            if (0 == req.dbIdArray.length) {
                if (L.DBG) {
                    L.i(TAG, "req.dbIdArray is empty!");
                }
                return ret;
            }

            ArrayList<ContentValues> contentValueList = new ArrayList<ContentValues>();

            ContentResolver resolver = mService.getContentResolver();
            Cursor audioCursor = null;
            ArrayList<String> projection = new ArrayList<String>();
            // Column order is fixed: indexes 0 to 4 always, and 5 to 8 only for app type 0; the
            // reads below use these positions.
            projection.add(MediaStore.Audio.Media._ID);
            projection.add(MediaStore.Audio.Media.DATA);
            projection.add(MediaStore.Audio.Media.SIZE);
            projection.add(MediaStore.Audio.Media.DISPLAY_NAME);
            projection.add(MediaStore.Audio.Media.TITLE);
            if (mAppType == 0) {
                projection.add(MediaStore.Audio.Media.ALBUM);
                projection.add(MediaStore.Audio.Media.ARTIST);
                projection.add(MediaStore.Audio.Media.DURATION);
                projection.add(MediaStore.Audio.Media.TRACK);
            }

            if (isCurrentTaskInterrupted()) {
                L.w(TAG, "current task is interrupted!");
                return ret;
            }

            audioCursor = resolver.query(req.mediaUri,
                    projection.toArray(new String[projection.size()]),
                    "_id IN (" + buildIdStringFromArray(req.dbIdArray) + ")",
                    null, null);

            if (null != audioCursor) {
                if (audioCursor.getCount() <= 0) {
                    audioCursor.close();
                    if (L.DBG) {
                        L.e(TAG, "cursor is empty!");
                    }
                    return ret;
                }

                if (null == mGenreMap && mAppType == 0) {
                    mGenreMap = getGenreMap();
                }
                
                try {
                    if (audioCursor.moveToFirst()) {
                        // init uploading queue
                        do {
                            if (isCurrentTaskInterrupted()) {
                                L.w(TAG, "current task is interrupted!");
                                return false;
                            }
                            QueueItem item = new QueueItem(mService.getString(android.R.string.unknownName));
                            long id = audioCursor.getLong(0);
                            item.localOriginalPath = audioCursor.getString(1);
                            item.localCopyPath = item.localOriginalPath;
                            // The object id ties the waiting item to its row; UploadThread later
                            // finds the row by it.
                            item.objectId = Sys.generateContentId(item.localOriginalPath);

                            boolean isContinue = false;
                            if (null == item.objectId) {
                                if (L.DBG) {
                                    L.w(TAG, "objectId is null, localOriginalPath: "
                                            + item.localOriginalPath);
                                }
                                isContinue = true;
                            } else {
                                if (isInCloudMediaDB(item.objectId)) {
                                    isDuplicateFile = true;
                                    if (L.DBG) {
                                        L.i(TAG, "the file is already in db, file: "
                                                + item.localOriginalPath);
                                    }
                                    isContinue = true;
                                }
                            }
                            if (isContinue) {
                                continue;
                            }

                            long fileSize = audioCursor.getLong(2);
                            String displayFileName = audioCursor.getString(3);
                            // "song.mp3" gives "mp3"; a name without a dot gives the whole name,
                            // because lastIndexOf returns -1.
                            item.fileExtension = displayFileName.substring(displayFileName
                                    .lastIndexOf(".") + 1);

                            String fileTitle = audioCursor.getString(4);
                            if (null != fileTitle && fileTitle.length() > 0) {
                                item.title = fileTitle;
                            } else {
                                item.title = (null != mService) ? mService.getString(android.R.string.unknownName) : "unknown";
                            }

                            item.albumName = mCollectionName;

                            if (null != mCollectionId && mCollectionId.length() != 0) {
                                item.collectionId = mCollectionId;
                            }

                            if (mAppType == 0) {
                                String albumName = audioCursor.getString(5);
                                String artistName = audioCursor.getString(6);
                                item.duration = audioCursor.getLong(7) / MS_UNIT;
                                item.trackNumber = audioCursor.getInt(8);

                                // Music rows get "Others" when the album is empty, and angle
                                // brackets are stripped from album and artist.
                                item.albumName = "Others";
                                if (null != albumName && albumName.length() != 0) {
                                    albumName = albumName.replace("<", "");
                                    albumName = albumName.replace(">", "");
                                    item.albumName = albumName;
                                }
                                if (null != artistName && artistName.length() != 0) {
                                    artistName = artistName.replace("<", "");
                                    artistName = artistName.replace(">", "");
                                    item.artistName = artistName;
                                }
                            }

                            if (isCurrentTaskInterrupted()) {
                                L.w(TAG, "current task is interrupted!");
                                return false;
                            }
                            ContentValues value = new ContentValues();
                            value.put("object_id", item.objectId);
                            value.put("direction", 2);
                            value.put("status", 4);
                            value.put("local_original_path",
                                    item.localOriginalPath);
                            value.put("local_copy_path", item.localCopyPath);
                            value.put("file_format", item.fileExtension);
                            value.put("title", item.title);
                            value.put("collection_id_ref", item.collectionId);
                            value.put("album_name", item.albumName);
                            value.put("file_size", fileSize);
                            // Each row takes the next order value, so rows reloaded by
                            // download_order come back in insertion order.
                            value.put("download_order", mLatestOrder++);
                            
                            if (mAppType == 0) {
                                // For music, the album name also becomes the collection and album
                                // reference, replacing the collectionId put above.
                                value.put("collection_id_ref", item.albumName);
                                value.put("album_id_ref", item.albumName);
                                value.put("artist", item.artistName);
                                value.put("duration_sec", item.duration);
                                value.put("track_number", item.trackNumber);
                                String genre = mGenreMap.get(id);
                                if (null == genre) {
                                    genre = "";
                                }
                                value.put("genre", genre);
                            }
                            
                            contentValueList.add(value);
                            
                            if (isCurrentTaskInterrupted()) {
                                L.w(TAG, "current task is interrupted!");
                                return false;
                            }

                            // Flushes every 300 rows; the batch is cleared only when the insert
                            // reports true.
                            if (contentValueList.size() >= 300) {
                                if (insertItemIntoCloudMediaDB(contentValueList, mService,
                                        mCloudMediaUri)) {
                                    contentValueList.clear();
                                }
                            }

                            // A file whose object id is already waiting is not queued a second
                            // time.
                            if (!isInQueue(item.objectId)) {
                                synchronized (mUploadQueueLock) {
                                    mUploadQueue.add(item);
                                }
                                mUploadTotalCount++;
                            } else {
                                if (L.DBG) {
                                    L.i(TAG,
                                            "the request is already in queue, file: "
                                                    + item.localOriginalPath);
                                }
                            }
                        } while (audioCursor.moveToNext());
                    }
                } finally {
                    audioCursor.close();
                }

                if (isDuplicateFile) {
                    showDuplicateToast();
                }

                if (insertItemIntoCloudMediaDB(contentValueList, mService, mCloudMediaUri)) {
                    contentValueList.clear();
                }
                ret = true;

            } else {
                if (L.DBG) {
                    L.e(TAG, "cursor is null!");
                }
            }
            return ret;
        }
        
        /**
         * For media types, turns local paths into waiting items and, when the table is known, into
         * rows. Items without a content id, or already in the table, are skipped. Returns false
         * only for a null or empty array or an interruption, and true otherwise, even if every
         * path was skipped.
         */
        private boolean addUploadQueuFromFilePath(String[] path) {
            boolean ret = true;
            boolean isDuplicateFile = false;

            if (null != path && path.length > 0) {
                ArrayList<ContentValues> contentValueList = new ArrayList<ContentValues>();

                for (String data : path) {
                    if (isCurrentTaskInterrupted()) {
                        L.w(TAG, "current task is interrupted!");
                        return false;
                    }
                    if (null != data) {
                        
                        QueueItem item = new QueueItem(mService.getString(android.R.string.unknownName));
                        // init file info
                        int startIndex = data.lastIndexOf(File.separator) + 1;
                        int endIndex = data.lastIndexOf(".");

                        item.localOriginalPath = data;
                        item.localCopyPath = data;
                        // "/sdcard/DCIM/a.jpg" gives title "a" and extension "jpg", and
                        // "/x/.nomedia" gives title ".nomedia" with no extension. A path ending in
                        // a separator, or a bare name with no dot, leaves title unset.
                        if (startIndex < endIndex) {
                            item.title = data.substring(startIndex, endIndex);
                            item.fileExtension = data.substring(endIndex + 1);
                        } else if (startIndex > 0 && startIndex < data.length()) {
                            item.title = data.substring(startIndex);
                            item.fileExtension = "";
                        }
                        long fileSize = new File(data).length();
                        item.objectId = Sys.generateContentId(data);

                        boolean isContinue = false;
                        if (null == item.objectId) {
                            if (L.DBG) {
                                L.w(TAG, "objectId is null, localOriginalPath: "
                                        + item.localOriginalPath);
                            }
                            isContinue = true;
                        } else {
                            // Photos go to album "PhotoUpload"; music reads embedded tags and
                            // ignores whether that succeeded.
                            if (mAppType == 2) {
                                item.albumName = PHOTO + "Upload";
                            } else if(mAppType == 0) {
                                getMusicInfoFromId3(item);
                            }
                        }
                        if (isContinue) {
                            continue;
                        }

                        if (isCurrentTaskInterrupted()) {
                            L.w(TAG, "current task is interrupted!");
                            return false;
                        }
                        if(mAppType != 3){
                            // With no table uri the item is still queued, but no row is written
                            // for it.
                            if (mCloudMediaUri != null){
                                if (isInCloudMediaDB(item.objectId)) {
                                    isDuplicateFile = true;
                                    if (L.DBG) {
                                        L.i(TAG, "the file is already in db, file: "
                                                + item.localOriginalPath);
                                    }
                                    continue;
                                }
                                ContentValues value = new ContentValues();
                                value.put("object_id", item.objectId);
                                value.put("direction", 2);
                                value.put("status", 4);
                                value.put("local_original_path",
                                        item.localOriginalPath);
                                value.put("local_copy_path", item.localCopyPath);
                                value.put("file_format", item.fileExtension);
                                value.put("title", item.title);
                                value.put("download_order", mLatestOrder++);
                                value.put("file_size", fileSize);
                                if (mAppType == 0) {
                                    value.put("collection_id_ref", item.collectionId);
                                    value.put("album_name", item.albumName);
                                    value.put("album_id_ref", item.collectionId);
                                    value.put("artist", item.artistName);
                                    value.put("album_artist", item.albumArtist);
                                    value.put("genre", item.genreName);
                                    value.put("duration_sec", item.duration);
                                    value.put("track_number", item.trackNumber);
                                }
                                contentValueList.add(value);
                                if (isCurrentTaskInterrupted()) {
                                    L.w(TAG, "current task is interrupted!");
                                    return false;
                                }

                                if (contentValueList.size() >= 300) {
                                    if (insertItemIntoCloudMediaDB(contentValueList, mService,
                                            mCloudMediaUri)) {
                                        contentValueList.clear();
                                    }
                                }
                            } 
                        }
                        if (isCurrentTaskInterrupted()) {
                            L.w(TAG, "current task is interrupted!");
                            return false;
                        }

                        if (!isInQueue(item.objectId)) {
                            synchronized (mUploadQueueLock) {
                                mUploadQueue.add(item);
                            }
                            mUploadTotalCount++;
                        } else {
                            if (L.DBG) {
                                L.i(TAG,
                                        "the request is already in queue, file: "
                                                + item.localOriginalPath);
                            }
                        }
                    }
                }

                if (isDuplicateFile) {
                    showDuplicateToast();
                }

                if (insertItemIntoCloudMediaDB(contentValueList, mService, mCloudMediaUri)) {
                    contentValueList.clear();
                }
            } else {
                ret = false;
                if (L.DBG) {
                    L.e(TAG, "path is null!");
                }
            }
            return ret;
        }
        
        /**
         * Re-queues every remote-files row whose status is outside 16 to 19, the statuses written
         * on failure and by the cancel commands, in _id order. Rows without an object id and items
         * already waiting are skipped; an interruption closes the cursor and returns.
         */
        private void addUploadQueuFromRemoteFilesDB() {

            Cursor cursor = mService.getContentResolver().query(mCloudMediaUri, null,
                    "status NOT IN (16,17,18,19)", null,
                    "_id");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    QueueItem item = getUploadItemFromRemoteFilesDB(cursor);
                    if (item == null) {
                        if (L.DBG) {
                            L.e(TAG, "Get upload item from RemoteFiles DB error");
                        }
                        continue;
                    }
                    if (isCurrentTaskInterrupted()) {
                        L.w(TAG, "current task is interrupted!");
                        cursor.close();
                        return;
                    }

                    if (isInQueue(item.objectId)) {
                        if (L.DBG) {
                            L.i(TAG, "the request is already in queue, file: "
                                    + item.localOriginalPath);
                        }
                    } else {
                        synchronized (mUploadQueueLock) {
                            mUploadQueue.add(item);
                        }
                        mUploadTotalCount++;
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        
        /**
         * For app type 3, turns local paths into waiting items and rows bound to mDeviceId.
         * Existing rows with the same object ids are deleted before each insert, so re-adding a
         * file replaces its row. A path that is not a readable regular file ends the whole request
         * with false, and the unflushed batch is not inserted.
         */
        private boolean addUploadQueuFromFilePathForRemoteFiles(String[] path) {
            boolean ret = true;
            boolean isDuplicateFile = false;
            
            if (null != path && path.length > 0) {
                
                ArrayList<ContentValues> contentValueList = new ArrayList<ContentValues>();
                ArrayList<String> idList = new ArrayList<String>();

                for (String data : path) {
                    if (isCurrentTaskInterrupted()) {
                        if(L.DBG) 
                            L.w(TAG, "current task is interrupted!");
                        return false;
                    }
                    if (null != data) {
                        
                        QueueItem item = new QueueItem(mService.getString(android.R.string.unknownName));
                        // init file info
                        int startIndex = data.lastIndexOf(File.separator) + 1;
                        int endIndex = data.lastIndexOf(".");

                        item.localOriginalPath = data;
                        item.localCopyPath = data;
                        
                        if (startIndex < endIndex) {
                            item.title = data.substring(startIndex, endIndex);
                            item.fileExtension = data.substring(endIndex + 1);
                        } else if (startIndex > 0 && startIndex < data.length()) {
                            // A name that starts with its only dot, like "/sdcard/.bashrc", gives
                            // an empty title and the extension "bashrc".
                            if (startIndex == endIndex) {
                                item.title = "";
                                item.fileExtension = data.substring(endIndex + 1);
                            } else {
                                item.title = data.substring(startIndex);
                                item.fileExtension = "";
                            }
                        }
                        
                        // The id is generated from both the path and mDeviceId, and the item keeps
                        // mDeviceId as its target device.
                        item.objectId = Sys.generateRFContentId(data, mDeviceId);
                        boolean isContinue = false;
                        if (null == item.objectId) {
                            if (L.DBG) {
                                L.w(TAG, "objectId is null, localOriginalPath: "
                                        + item.localOriginalPath);
                            }
                            isContinue = true;
                        } else {
                            item.deviceID = mDeviceId;
                        }
                        
                        if (isContinue) {
                            continue;
                        }

                        if (isCurrentTaskInterrupted()) {
                            if(L.DBG) 
                                L.w(TAG, "current task is interrupted!");
                            return false;
                        }
                        if (mAppType == 3) {
                            if (mCloudMediaUri != null) {
                                
                                File uploadFile = new File(data);
                                
                                if(uploadFile==null || !uploadFile.isFile()||!uploadFile.canRead()) {
                                    return false;
                                }
                                
                                ContentValues value = new ContentValues();
                                
                                value.put("object_id", item.objectId);
                                value.put("file_name", uploadFile.getName());
                                value.put("cur_directory", uploadFile.getParent());
                                value.put("date_local", uploadFile.lastModified());
                                value.put("size", uploadFile.length());
                                value.put("device_id", mDeviceId);
                                value.put("status", 4);
                                // path is the request's destination from EXTRA_UPLOAD_DEST_PATH
                                // and may be null.
                                value.put("path", mDestPath);
                                value.put("data_source", mDataSource);
                                value.put("device_name", mDeviceName);
                                
                                contentValueList.add(value);
                                idList.add(item.objectId);
                                
                                if (isCurrentTaskInterrupted()) {
                                    if(L.DBG) { 
                                        L.w(TAG, "current task is interrupted!");
                                    }
                                    return false;
                                }

                                // Each full batch first deletes old rows with the same ids, then
                                // inserts and triggers a reload broadcast; the delete lowers
                                // mUploadRemainCount and the insert raises it again.
                                if (contentValueList.size() >= 300) {
                                    String selection = "object_id in ("
                                            + buildObjectIdStringFromList(idList) + ")";
                                    removeItemInRemoteFilesDB(selection);
                                    idList.clear();
                                    if (insertItemIntoCloudMediaDB(contentValueList, mService,
                                            mCloudMediaUri)) {
                                        contentValueList.clear();

                                        // send broadcast
                                        postRemoteFilesUploadReload();
                                    }
                                }
                            } 
                        }
                        
                        if (isCurrentTaskInterrupted()) {
                            if(L.DBG) 
                                L.w(TAG, "current task is interrupted!");
                            return false;
                        }

                        // A file already waiting or currently uploading is not queued again,
                        // though its row was still replaced above.
                        if (isInQueue(item.objectId)) {
                            if (L.DBG) {
                                L.i(TAG,
                                        "the request is already in queue, file: "
                                                + item.localOriginalPath);
                            }
                        }
                        else if (mCurrentItem != null 
                                && mCurrentItem.objectId.equals(item.objectId))
                        {
                            if (L.DBG) {
                                L.i(TAG,
                                        "the request is equal to current uploading item, file: "
                                                + item.localOriginalPath);
                            }
                        }
                        else {
                            synchronized (mUploadQueueLock) {
                                mUploadQueue.add(item);
                            }
                            mUploadTotalCount++;
                        }
                    }
                }

                if (isDuplicateFile) {
                    showDuplicateToast();
                }

                String selection = "object_id in ("
                        + buildObjectIdStringFromList(idList) + ")";
                removeItemInRemoteFilesDB(selection);
                idList.clear();
                if (insertItemIntoCloudMediaDB(contentValueList, mService, mCloudMediaUri)) {
                    contentValueList.clear();

                    // send broadcast
                    postRemoteFilesUploadReload();
                }
            } else {
                ret = false;
                if (L.DBG) {
                    L.e(TAG, "path is null!");
                }
            }
            return ret;
        }

        /**
         * Photo requests are not sent over the network here. Each file is copied into
         * SEND_TO_PICSTREAM_PATH, the copies are passed to the media scanner, a completion toast
         * is posted, and message 153 follows.
         */
        private void uploadPhotoFiles(String[] path) {
            ArrayList<String> pathList = new ArrayList<String>();
            for (String data : path) {
                copyFileForPicStream(data, pathList);
            }

            if (null != mService) {
                if (pathList.size() > 0) {
                    MediaScannerConnection.scanFile(mService,
                            pathList.toArray(new String[pathList.size()]), null, null);
                }
            }
            if (null != mServiceHandler) {
                mServiceHandler.sendEmptyMessage(MSG_SHOW_PHOTO_COMPLETE_TOAST);
                // The same delayed message 153 is sent by both worker threads when they finish.
                mServiceHandler.sendEmptyMessageDelayed(153, 50);
            }
        }

        /**
         * Copies one file into the folder under its own base name, overwriting an existing copy,
         * and adds the copy's path to pathList only on success. Streams are closed inside and
         * again in finally; a second close of a file stream does nothing.
         */
        private boolean copyFileForPicStream(String sourcePath, ArrayList<String> pathList) {
            boolean ret = false;
            String path = SEND_TO_PICSTREAM_PATH + extractFileName(sourcePath);
            try {
                if (null != sourcePath) {
                    InputStream fileInput = new FileInputStream(sourcePath);
                    try {
                    OutputStream fileOutput = new FileOutputStream(path);
                    try {
                    BufferedOutputStream bout = new BufferedOutputStream(fileOutput, FILE_IOSTREAM_BUF_SIZE);
                    byte data[] = new byte[FILE_IOSTREAM_BUF_SIZE];
                    int flag;
                    while ((flag = fileInput.read(data)) > 0) {
                        bout.write(data, 0, flag);
                    }
                    bout.flush();
                    bout.close();
                    fileOutput.close();
                    fileInput.close();
                    } finally {
                        fileOutput.close();
                    }
                    } finally {
                        fileInput.close();
                    }
                    Log.i(TAG, "copyFile() succeed. source = " + sourcePath + ", destPath =" + path);
                    ret = true;
                } else {
                    Log.e(TAG, "copyFile() error, null filePath");
                }

            } catch (FileNotFoundException e) {
                Log.e(TAG, "copyFile() FileNotFoundException");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "copyFile() IOException");
                e.printStackTrace();
            }

            if (true == ret) {
                if (null != pathList) {
                    pathList.add(path);
                }
            }

            return ret;
        }
        
        private String extractFileName(String originN)
        {
            // "/sdcard/DCIM/a.jpg" gives "a.jpg", and a string without a separator is returned
            // whole; null gives a hash of the current time plus ".jpg".
            return (null != originN)? originN.substring(originN.lastIndexOf(File.separator) + 1):
                Sys.md5(String.valueOf(System.currentTimeMillis()))+
                    ".jpg";
        }

        private void addPausedRequestFromCloudMediaDB() {
            // Waiting upload rows (direction 2, status 4) are reloaded first and failed ones
            // (status 16) after the requests, both through addRequestFromCloudMediaCursor.
            String selection = "direction = 2 AND status = 4";
            addRequestFromCloudMediaCursor(selection);
        }

        private void addFailedRequestFromCloudMediaDB() {
            String selection = "direction = 2 AND status = 16";
            addRequestFromCloudMediaCursor(selection);
        }

        /**
         * For media types, queues the table rows matching selection in download_order. Rows
         * already waiting are skipped; failed rows are reset to 4 in memory and then in one table
         * update at the end.
         */
        private void addRequestFromCloudMediaCursor(String selection) {
            if (3 != mAppType && null != mCloudMediaUri) {
                ArrayList<Long> failedItemList = new ArrayList<Long>();
                ArrayList<String> projection = new ArrayList<String>();
                projection.add("object_id");
                projection.add("_id");
                projection.add("title");
                projection.add("local_original_path");
                projection.add("local_copy_path");
                projection.add("file_format");
                projection.add("collection_id_ref");
                projection.add("album_name");
                // Artist is read only for app type 0, so status is column 9 for music and 8
                // otherwise; the reads below follow the same i++ order.
                if (mAppType == 0) {
                    projection.add("artist");
                }
                projection.add("status");
                
                if (isCurrentTaskInterrupted()) {
                    L.w(TAG, "current task is interrupted!");
                    return;
                }

                Cursor cursor = mService.getContentResolver().query(
                        mCloudMediaUri,
                        projection.toArray(new String[projection.size()]),
                        selection,
                        null,
                        "download_order");

                if (null != cursor) {
                    try {
                        if (L.DBG) {
                            L.i(TAG, "selection: " + selection + ", cursor count: " + cursor.getCount());
                        }
                        if (cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                QueueItem item;
                                do {
                                    if (isCurrentTaskInterrupted()) {
                                        L.w(TAG, "current task is interrupted!");
                                        return;
                                    }
                                    int i = 0;
                                    String objectId = cursor.getString(i++);

                                    if (isInQueue(objectId)) {
                                        continue;
                                    }

                                    item = new QueueItem(mService.getString(android.R.string.unknownName));
                                    item.objectId = objectId;
                                    item.dbId = cursor.getLong(i++);
                                    item.title = cursor.getString(i++);
                                    item.localOriginalPath = cursor.getString(i++);
                                    item.localCopyPath = cursor.getString(i++);
                                    item.fileExtension = cursor.getString(i++);
                                    item.collectionId = cursor.getString(i++);
                                    item.albumName = cursor.getString(i++);
                                    if (mAppType == 0) {
                                        item.artistName = cursor.getString(i++);
                                    }
                                    item.status = cursor.getInt(i++);

                                    if (16 == item.status) {
                                        item.status = 4;
                                        failedItemList.add(item.dbId);
                                    }

                                    // Uploads always read from the original path, whatever
                                    // local_copy_path held.
                                    item.localCopyPath = item.localOriginalPath;

                                    synchronized (mUploadQueueLock) {
                                        mUploadQueue.add(item);
                                    }
                                    mUploadTotalCount++;

                                } while (cursor.moveToNext());
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }

                if (isCurrentTaskInterrupted()) {
                    L.w(TAG, "current task is interrupted!");
                    return;
                }

                if (failedItemList.size() > 0) {
                    int size = failedItemList.size();
                    long[] idArray = new long[size];
                    for (int i = 0; i < size; i++) {
                        idArray[i] = failedItemList.get(i);
                    }
                    String idSelection = "_id in ("
                            + buildIdStringFromArray(idArray) + ")";
                    updateItemStatusInDB(idSelection, 4);
                }
            }
        }

        /**
         * Reads the latest order once. For app type 0 with no upload running, it reloads paused
         * rows, drains the request queue, and then reloads failed rows. Finally it broadcasts the
         * size and starts the upload thread or, with nothing waiting, sends message 153.
         */
        @Override
        public void run() {
            if (-1 == mLatestOrder) {
                updateLatestOrder();
            }
            if (0 == mAppType
                    && (null == mUploadThread || false == mUploadThread.isAlive()))
            {
                if (isCurrentTaskInterrupted()) {
                    L.w(TAG, "current task is interrupted!");
                    return;
                }
                addPausedRequestFromCloudMediaDB();
            }
            // Emptiness is checked without the lock; a null poll only loops again.
            while (!mRequestQueue.isEmpty()) {
                UploadRequest req = null;
                synchronized (mRequestQueueLock) {
                    req = mRequestQueue.poll();
                }
                if (null == req) {
                    continue;
                }
                if (2 == mAppType) {
                    // The copy folder is created on demand before the first copy.
                    File file = new File(SEND_TO_PICSTREAM_PATH);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    uploadPhotoFiles(req.filePathArray);
                }
                else if (mAppType == 3) {
                    if (isCurrentTaskInterrupted()) {
                        L.w(TAG, "current task is interrupted!");
                        return;
                    }
                    L.i(TAG, "request type: " + req.requestType);
                    if (req.requestType == REQUEST_BY_FILE_PATH) {
                        addUploadQueuFromFilePathForRemoteFiles(req.filePathArray);
                    }
                    else if(req.requestType == REQUEST_BY_NETWORK) {
                        addUploadQueuFromRemoteFilesDB();
                    }
                } else {
                    if (isCurrentTaskInterrupted()) {
                        L.w(TAG, "current task is interrupted!");
                        return;
                    }
                    if (L.DBG) {
                        L.i(TAG, "request type: " + req.requestType);
                    }
                    if (req.requestType == REQUEST_BY_ID_LIST) {
                        addUploadQueueFromApplication(req);
                    } else if (req.requestType == REQUEST_BY_FILE_PATH) {
                        addUploadQueuFromFilePath(req.filePathArray);
                    }
                }
            }
            if (0 == mAppType) {
                if (isCurrentTaskInterrupted()) {
                    L.w(TAG, "current task is interrupted!");
                    return;
                }
                addFailedRequestFromCloudMediaDB();
            }
            
            broadcastQueueSize();
            
            if (!isUploadQueueEmpty()) {
                if (isCurrentTaskInterrupted()) {
                    L.w(TAG, "current task is interrupted!");
                    return;
                }
                startUploadThread();
            } // no item in queue
            else {
                if (L.DBG) {
                    L.w(TAG, "queue is empty. do not need to start upload thread");
                }
                mServiceHandler.sendEmptyMessageDelayed(153, 50);
            }
        }
    }

    /**
     * Re-queues type-3 rows by _id. Each row becomes a waiting item with the default status 4
     * rather than its stored status, the rows are set to 4 in the table, and the upload thread is
     * started if none is running. Its own interrupted flag replaces the thread's interrupt status.
     */
    private class ReuploadItemThread extends Thread {
        private boolean mIsInterrupted = false;
        long[] idArray = null;

        public ReuploadItemThread(long[] idArray) {
            this.idArray = idArray;
        }
        
        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        @Override
        public void run() {
            Cursor c = null;
            if (mAppType == 3) {
                mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService,
                        mCloudPCId);
                
                String selection = "_id in ("
                        + buildIdStringFromArray(idArray) + ")";

                if (isInterrupted()) {
                    return;
                }

                c = mService.getContentResolver().query(mCloudMediaUri,
                        null,
                        selection, null, null);

                try {
                if (null != c && c.moveToFirst()) {
                    do {
               
                    QueueItem item = getUploadItemFromRemoteFilesDB(c);
                    if (item == null) {
                        if (L.DBG) {
                            L.e(TAG, "Get upload item from RemoteFiles DB error");
                        }
                        continue;
                    }

                    if (isInQueue(item.objectId)) {
                        if (L.DBG) {
                            L.i(TAG, "the request is already in queue, file: "
                                    + item.localOriginalPath);
                        }
                    } else {
                        synchronized (mUploadQueueLock) {
                            mUploadQueue.add(item);
                        }
                        mUploadTotalCount++;
                    }
                    } while (c.moveToNext());

                    if (isInterrupted()) {
                        return;
                    }

                    updateItemStatusInDB(selection, 4);

                    if (null == mUploadThread
                            || false == mUploadThread.isAlive()) {
                        if (L.DBG) {
                            L.i(TAG, "upload thread is not alive.");
                        }
                        mCloudMediaUri = CloudMediaManager.getMediaTableUri(
                                mService, mCloudPCId);
                        startUploadThread();
                    }

                } else {
                    if (L.DBG) {
                        L.e(TAG, "Query upload item from RemoteFiles DB error, selection is " + selection); 
                    }
                }
                } finally {
                    if (null != c) {
                        c.close();
                    }
                }
            }
        }
    }

    /**
     * Uploads waiting items one by one until the queue is empty or the stop flag is set.
     */
    private class UploadThread extends Thread {
        private boolean mStopTask = false;
        private Object mFlagLocker = new Object();
        private String mRootPath = null;
        
        /**
         * Setting the flag before interrupting means the thread sees the stop as soon as the
         * interrupt wakes it from its progress sleep.
         */
        public void stopUploadTask() {
            synchronized (mFlagLocker) {
                mStopTask = true;
            }
            if (L.DBG) {
                L.i(TAG);
            }

            if (!isInterrupted()) {
                interrupt();
                if (L.DBG) {
                    L.i(TAG, "interrupt upload thread!");
                }
            }
        }

        /**
         * Once set, isCurrentTaskInterrupted stays true for the rest of this item only, since the
         * next polled item has its own flag; mCurrentItem must be non-null.
         */
        public void cancelCurrentItem() {
            synchronized (mFlagLocker) {
                mCurrentItem.isBeingCancelled = true;
            }
        }

        /**
         * True when the whole task is stopping or the current item is being cancelled.
         */
        private boolean isCurrentTaskInterrupted() {
            boolean isInterrupted = false;

            synchronized (mFlagLocker) {
                if (true == mStopTask) {
                    isInterrupted = true;
                    if (L.DBG) {
                        L.i(TAG, "mStopTask: " + mStopTask);
                    }
                } else if (null != mCurrentItem && true == mCurrentItem.isBeingCancelled) {
                    isInterrupted = true;
                    if (L.DBG) {
                        L.i(TAG, "mCurrentItem.isBeingCancelled: "
                                + mCurrentItem.isBeingCancelled);
                    }
                } else {
                    if (L.DBG) {
                        L.i(TAG, "return false");
                    }
                }
            }

            return isInterrupted;
        }
        
        @Deprecated
        private boolean createRootPath() {
            boolean ret = false;
            File cacheDir = mService.getExternalCacheDir();
            if (null == cacheDir) {
                if (L.DBG) {
                    L.e(TAG, "externalCacheDir is null! external storage state: "
                            + Environment.getExternalStorageState());
                    File externalStorage = Environment.getExternalStorageDirectory();
                    if (null != externalStorage) {
                        L.e(TAG, "external storage directory: " + externalStorage.toString());
                    }
                }
            } else {
                mRootPath = Sys.getDownloadStorageLocation(mService);
                try {
                    File file = new File(mRootPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    String nomedia = mRootPath + ".nomedia";
                    file = new File(nomedia);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    ret = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }

        @Override
        public void run() {
            // Media types resolve the dataset once here and, if that fails, only send message 153;
            // type 3 resolves it per item below.
            if (3 == mAppType
                    || initPsnDeviceStorageDataset()) {
                if (-1 == mLatestOrder) {
                    updateLatestOrder();
                }

                String datasetId = null;
                if (null != mFSDataset) {
                    datasetId = String.valueOf(mFSDataset.datasetId);
                }
                String destFilePath;
                int totalCount = 0;
                int curCount = 0;

                // totalCount is a snapshot, so items added during the run can push curCount past
                // it.
                if (mUploadQueue != null) {
                    totalCount = mUploadQueue.size();
                }
                while (!mStopTask && !mUploadQueue.isEmpty()) {
                    if (L.DBG) {
                        L.i(TAG, "queue size: " + mUploadQueue.size());
                    }
                    synchronized (mUploadQueueLock) {
                        mCurrentItem = mUploadQueue.poll();
                    }

                    // In no-sync mode each polled item is dropped without touching its row.
                    if (Sys.isNoSyncMode(mService)) {
                       L.w(TAG,"no_sync mode.");
                        continue;
                    }

                    if (mCurrentItem == null) {
                        if (L.DBG) {
                            L.e(TAG, "mCurrentItem is null!");
                        }
                        continue;
                    }

                    // Items marked by cancelDevice or cancelPath while waiting are skipped.
                    if (mCurrentItem.status == 18
                            || mCurrentItem.status == 19
                            || mCurrentItem.status == 17)
                    {
                        if (L.DBG) {
                            L.w(TAG, "mCurrentItem.status is "+ mCurrentItem.status);
                        }
                        continue;
                    }
                    
                    if (mAppType == 3)
                    {
                        mDeviceId = mCurrentItem.deviceID;
                        // If no dataset is found for this item's device, a failed completion is
                        // broadcast and the item is dropped with its row unchanged.
                        if (!initPsnDeviceStorageDataset())
                        {
                            if (L.DBG) {
                                L.e(TAG, "UploadThread() can't get initPsnDeviceStorageDataset, try next item in queue");
                            }
                            postUploadCompletion(null, false, totalCount, curCount, mCurrentItem.localCopyPath, mCurrentItem.dbId);
                            continue;
                        }
                        else
                        {
                            if (null != mFSDataset) {
                                datasetId = String.valueOf(mFSDataset.datasetId);
                            }
                        }
                    }

                    if (L.DBG) {
                        L.i(TAG, "mCurrentItem: " + mCurrentItem.title);
                    }
                    // Every later row update for this item is selected by its object id.
                    String currentItemSelection = "object_id = '"
                            + mCurrentItem.objectId
                            + "'";

                    curCount++;

                    // Items queued from paths or remote-files rows carry dbId -1 and are resolved
                    // here; an item with no single matching row is skipped.
                    if (mCurrentItem.dbId == -1) {
                        if(mAppType != 3){
                            mCurrentItem.dbId = getCurrentItemDbId();
                        }else{
                            mCurrentItem.dbId = getRFCurrentItemDbId();
                        }
                        if (mCurrentItem.dbId == -1) {
                            if (L.DBG) {
                                L.e(TAG, "mCurrentItem.dbId is -1!");
                            }
                            continue;
                        }
                    }

                    // A missing local file drops the item; for media types its row is also
                    // deleted.
                    if (!checkFileExistence(currentItemSelection)) {
                        continue;
                    }

                    if (mShowNotification) {
                        pushUploadingNotification(mCurrentItem.percent, false);
                    }
                    
                    String destPath;
                    // A destination from the request overrides the per-type path that getDestPath
                    // builds.
                    if (null == mDestPath){
                        destPath = getDestPath(mCurrentItem, false);
                    }
                    else{
                        destPath = mDestPath;
                    }
                    
                    if (null == destPath){
                        if (L.DBG) {
                            L.e(TAG, "destPath is null!");
                        }
                        continue;
                    }

                    StringBuilder path = new StringBuilder();
                    boolean skipNameSpaceDirectory = false;
                    int startIndex = 0;
                    int endIndex;

                    // Walks the destination one segment at a time, asking the server to create
                    // each cumulative prefix. "[USERPROFILE]/Mobile Uploads/" skips
                    // "[USERPROFILE]" and creates "[USERPROFILE]/Mobile Uploads". Only segments
                    // followed by a separator become part of path, and an interruption or a failed
                    // makeDirectory stops the walk.
                    while ( -1 != (endIndex = destPath.indexOf(File.separator, startIndex))) {
                        String temp = destPath.substring(startIndex , endIndex);
                        if (path.length() > 0) {
                            path = path.append(File.separator);
                        }
                        path = path.append(temp);
                        skipNameSpaceDirectory = (startIndex == 0 && 
                                (path.toString().equalsIgnoreCase(NAMESPACE_LOCALAPPDATA) ||
                                        path.toString().equalsIgnoreCase(NAMESPACE_USERPROFILE)));
                        if (skipNameSpaceDirectory) {
                            startIndex = endIndex + 1;
                            continue;
                        }

                        if (isCurrentTaskInterrupted()) {
                            if (L.DBG) {
                                L.i(TAG, "upload task is stopped!");
                            }
                            break;
                        }

                        // make directory if not exists
                        if (mCcdHttpApi.makeDirectory(datasetId, path.toString())) {
                            L.i(TAG, "makeDirectory success: "
                                    + path.toString());
                        } else {
                            L.e(TAG, "makeDirectory fail: "
                                    + path.toString());
                            break;
                        }
                        startIndex = endIndex + 1;

                    }

                    if (mAppType == 3)
                    {
                        // Remote-files names are made unique by probing the server. If
                        // "report.pdf" exists (HTTP 200), the next try is "report (2).pdf", then
                        // "report (3).pdf". Any other response ends the loop with the current
                        // name.
                        boolean isFileNotExist = false;
                        int count = 2;
                        
                        mCurrentItem.title = Sys.replaceInvalidChar(mCurrentItem.title);
                        
                        String fileName = mCurrentItem.title;
                        do{
                            destFilePath = path.toString() + File.separator +
                                    fileName;
                            
                            if (null !=mCurrentItem.fileExtension && mCurrentItem.fileExtension.length() > 0) {
                                destFilePath += "." + mCurrentItem.fileExtension;
                            }
                            if (isCurrentTaskInterrupted()) {
                                if (L.DBG) {
                                    L.i(TAG, "upload task is stopped!");
                                }
                                break;
                            }
                            
                            mCcdHttpApi.readFileMetadata(datasetId,destFilePath);
                            if(mCcdHttpApi.getHttpResponseCode() == 200)
                            {
                                fileName = mCurrentItem.title + " (" + count + ")";
                                count++;
                            }
                            else
                            {
                                isFileNotExist=true;
                            }
                            
                        }while(!isFileNotExist);
                    }
                    else
                    {
                        // Media files are placed as title plus "." plus extension, so an empty
                        // extension leaves a trailing dot.
                        path.append(File.separator)
                        .append(Sys.replaceInvalidChar(mCurrentItem.title))
                        .append(".")
                        .append(mCurrentItem.fileExtension);
                        
                        destFilePath = path.toString();
                    }
                    
                    L.i(TAG, "destFilePath = "+destFilePath);
                    
                    // The upload starts only if no stop or cancel arrived during the directory and
                    // name steps; a null handle broadcasts a failure and moves on with the row
                    // unchanged.
                    if (!isCurrentTaskInterrupted()) {
                        // start Async upload
                        String handle = mCcdHttpApi.uploadAsync(mFSDataset.datasetId, destFilePath,
                                mCurrentItem.localCopyPath);

                        postUploadStart(handle, totalCount, curCount, mCurrentItem.localCopyPath, mCurrentItem.dbId);

                        if (handle == null) {
                            if (L.DBG) {
                                L.e(TAG, "UploadThread() can't get handle, try next. http err = "
                                        + mCcdHttpApi.getHttpResponseCode());
                            }
                            postUploadCompletion(null, false, totalCount, curCount, mCurrentItem.localCopyPath, mCurrentItem.dbId);
                            continue;
                        }

                        // Status 2 and the handle are written to the row; the pause command looks
                        // for this status.
                        mCurrentItem.handle = handle;
                        mCurrentItem.status = 2;

                        // update handle/status to local DB
                        ContentValues value = new ContentValues();
                        value.put("request_id", mCurrentItem.handle);
                        value.put("status", mCurrentItem.status);
                        updateItemInDB(currentItemSelection, value);

                        String response;
                        DatasetAccessHttpClient.AsyncTransferProgress progress;
                        int percent = 0;
                        L.w(TAG, "enter getAsyncProgress while()");
                        // Polling ends on a failed read (percent -1), a final or cancel status, an
                        // interruption, or no-sync mode.
                        while (mCurrentItem.percent >= 0
                                && mCurrentItem.status != 8
                                && mCurrentItem.status != 16
                                && mCurrentItem.status != 17
                                && mCurrentItem.status != 18
                                && mCurrentItem.status != 19
                                && false == isCurrentTaskInterrupted()
                                && !Sys.isNoSyncMode(mService)) {
                            response = mCcdHttpApi.getAsyncProgress(mCurrentItem.handle);
                            if (null == response) {
                                if (L.DBG) {
                                    L.e(TAG,
                                            "UploadThread() can't get current progress of uploading item, skip this one and try next in queue");
                                }
                                mCurrentItem.percent = -1;
                                break;
                            }

                            progress = DatasetAccessHttpClient.getAsyncProgressParser(response);
                            if (null != progress) {
                                // E.g. 512 of 2048 bytes gives 25. A reported size of 0 gives -1,
                                // which marks failure, unless a type-3 local file is itself empty,
                                // in which case it counts as 100.
                                mCurrentItem.percent = progress.size==0?-1:
                                    (int)((float)progress.transfered / progress.size * 100);
                                if (mCurrentItem.percent > 100)
                                    mCurrentItem.percent = 100;
                                
                                if(mAppType == 3 &&
                                        progress.size == 0 && progress.transfered == 0)
                                {
                                    File uploadFile = new File(mCurrentItem.localCopyPath);
                                    
                                    if(uploadFile!=null && uploadFile.length()==0) {
                                        mCurrentItem.percent = 100;
                                    }
                                }
                                
                                // A reported status 8 with fewer bytes than the size is treated as
                                // failure, 16.
                                if(progress.status == 8 
                                        && progress.transfered < progress.size)
                                {
                                    if(L.DBG)
                                        L.e(TAG, "upload status is success but transfered size is not match");
                                    
                                    progress.status = 16;
                                }
                                
                                // Cancel statuses set by cancelDevice or cancelPath from another
                                // thread are not overwritten by the server's status.
                                if (mCurrentItem.status != 17
                                        && mCurrentItem.status != 18
                                        && mCurrentItem.status != 19) {
                                    mCurrentItem.status = progress.status;
                                }
                                Log.i(TAG, "mCurrentItem.status = " + mCurrentItem.status
                                        + ", Sys.isNoSyncMode(mService) = "
                                        + Sys.isNoSyncMode(mService));
                            }
                            
                            // Progress is posted only when the percent changed since the last
                            // post.
                            if (mCurrentItem.percent != percent
                                    && mCurrentItem.status != 17
                                    && mCurrentItem.status != 18
                                    && mCurrentItem.status != 19) {
                                percent = mCurrentItem.percent;
                                postUploadProgress(mCurrentItem.handle, mCurrentItem.percent, false, mCurrentItem.localCopyPath, mCurrentItem.dbId, progress.transfered, progress.size);
                            }

                            // An interrupt from stopUploadTask wakes this sleep early; the
                            // exception is only logged, and the loop condition then sees the stop
                            // flag.
                            try {
                                sleep(CHECK_PROGRESS_TIMEOUT);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (L.DBG) {
                            L.i(TAG, "upload task is stopped!");
                        }
                    }

                    // On stop or cancel, the server transfer is cancelled unless it already
                    // succeeded, and the row keeps status 2. The pause command then rewrites it to
                    // 4, and cancel-item deletes it.
                    if (isCurrentTaskInterrupted()) {
                        if (L.DBG) {
                            L.i(TAG, "upload task is interrupted!");
                        }
                        // stop Async upload to daemon
                        if (8 != mCurrentItem.status && null != mCurrentItem.handle) {
                            mCcdHttpApi.cancelAsyncTransferRequest(mCurrentItem.handle);
                        }
                        continue;
                    }
                    
                    // For type 3, cancel statuses were already written to the rows by cancelDevice
                    // or cancelPath, so nothing more is recorded.
                    if (mAppType == 3 && 
                            (mCurrentItem.status == 17
                                    || mCurrentItem.status == 18
                                    || mCurrentItem.status == 19))
                    {
                        continue;
                    }
                    updateItemStausAndNotification(currentItemSelection, totalCount, curCount);
                }
                // Cleared so command handling sees no running item once the loop ends.
                mCurrentItem = null;
                L.w(TAG, "exit UploadThread while.");

                // A finished notification is posted only after a natural end; cancel-all posts its
                // own, and pause removes it.
                if (!mStopTask)
                {
                    pushFinishedNotification();
                }
                mServiceHandler.sendEmptyMessageDelayed(153, 50);
            } else {
                mServiceHandler.sendEmptyMessageDelayed(153, 50);
            }
        }

        /**
         * Records one of three outcomes. Status 8 is a success. Percent -1 or status 16 is a
         * failure. Anything else is recorded as paused at 4: leaving the loop in no-sync mode at
         * status 2 and 40 percent stores 4.
         */
        private void updateItemStausAndNotification(String currentItemSelection, int totalCount, int curCount) {
            if (mCurrentItem.status == 8) {
                if (L.DBG) {
                    L.i(TAG, mCurrentItem.title + " is uploaded successfully.");
                }
                mCurrentItem.status = 8;
                mUploadSuccessCount++;

                if(mAppType == 3)
                {
                    // A successful type-3 upload deletes its row, which also lowers
                    // mUploadRemainCount; media rows are kept at status 8 and the count is lowered
                    // here.
                    removeItemInRemoteFilesDB(currentItemSelection);
                }
                else
                {
                    int row = updateItemStatusInDB(currentItemSelection, 8);
                    
                    mUploadRemainCount -= row;
                    if (mUploadRemainCount < 0) {
                        mUploadRemainCount = 0;
                    }
                }

                postUploadCompletion(mCurrentItem.handle, true, totalCount, curCount, mCurrentItem.localCopyPath, mCurrentItem.dbId);

                if (mShowNotification) {
                    pushUploadingNotification(mCurrentItem.percent, false);
                }
            } else if (-1 == mCurrentItem.percent
                    || mCurrentItem.status == 16) {
                if (L.DBG) {
                    L.e(TAG, mCurrentItem.title + " is failed, percent: "
                            + mCurrentItem.percent);
                }
                mCurrentItem.status = 16;
                if(mAppType == 3)
                {
                    updateItemStatusInDB(currentItemSelection, 16);
                }
                else if (checkFileExistence(currentItemSelection))
                {
                    updateItemStatusInDB(currentItemSelection, 16);
                }
                postUploadCompletion(mCurrentItem.handle, false, totalCount, curCount, mCurrentItem.localCopyPath, mCurrentItem.dbId);

                if (mShowNotification) {
                    int percent = (mCurrentItem.percent < 0) ? 0 : mCurrentItem.percent;
                    pushUploadingNotification(percent, false);
                }
            } else {
                mCurrentItem.status = 4;
                if (L.DBG) {
                    L.i(TAG, mCurrentItem.title + " is paused, percent: "
                            + mCurrentItem.percent + ", status: "
                            + mCurrentItem.status);
                }
                updateItemStatusInDB(currentItemSelection, 4);

                if (mShowNotification) {
                    pushUploadingNotification(mCurrentItem.percent, true);
                }
            }
        }

        /**
         * Checks the original path; a missing file deletes the row for media types, while
         * removeItemInCloudMediaDB skips type 3, and posts the file-missing toast.
         */
        private boolean checkFileExistence(String currentItemSelection)
        {
            File file = new File(mCurrentItem.localOriginalPath);
            if (!file.exists()) {
                if (L.DBG) {
                    L.e(TAG, "file does not exist: " + mCurrentItem.localOriginalPath);
                }
                removeItemInCloudMediaDB(currentItemSelection);
                mServiceHandler.sendEmptyMessage(MSG_FILE_MISSING_TOAST);
                return false;
            }
            return true;
        }

        /**
         * Builds the default remote folder. For music it is UPLOAD_PATH_MEDIADATA, the user id,
         * the ANDROID_ID, then Music, 0, artist and album, each followed by a separator; photo and
         * video use their folder, collectionId and album. Type 3 gives "[USERPROFILE]/Mobile
         * Uploads/", and any other type stops after the device folder.
         */
        private String getDestPath(QueueItem item, boolean includingFileName) {
            StringBuilder path;

            // init dest path
            path = new StringBuilder();
            path.append(UPLOAD_PATH_MEDIADATA).append(mUserId).append(File.separator);
            path.append(mLocalDeviceId).append(File.separator);
            
            switch (mAppType) {
                case 0:
                    path.append(MUSIC).append(File.separator);
                    path.append("0").append(File.separator);
                    path.append(Sys.replaceInvalidChar(item.artistName)).append(File.separator);
                    path.append(Sys.replaceInvalidChar(item.albumName)).append(File.separator);
                    break;
                case 2:
                    path.append(PHOTO).append(File.separator);
                    path.append(item.collectionId).append(File.separator);
                    path.append(item.albumName).append(File.separator);
                    break;
                case 1:
                    path.append(VIDEO).append(File.separator);
                    path.append(item.collectionId).append(File.separator);
                    path.append(item.albumName).append(File.separator);
                    break;
                case 3:
                    path = new StringBuilder();
                    path.append(UPLOAD_PATH_REMOTEFILES).append(File.separator);
                    break;
            }

            if (includingFileName) {
                path.append(Sys.replaceInvalidChar(item.title)).append(".").append(item.fileExtension);
            }
            
            L.i(TAG,"includeFileName = "+includingFileName+", path = "+path.toString());
            
            return path.toString();
        }

        @Deprecated
        private void updateLocalCopyPath() {
            ContentValues values = new ContentValues();
            values.put("local_copy_path",
                    mCurrentItem.localCopyPath);
            int row = mService.getContentResolver().update(mCloudMediaUri, values,
                    "object_id = "
                            + mCurrentItem.objectId, null);
            if (row != 1) {
                if (L.DBG) {
                    L.e(TAG, "unexpected update result, objectId: " + mCurrentItem.objectId
                            + ", row: " + row);
                }
            }
        }

        @Deprecated
        private boolean copyFile() {
            boolean ret = false;
            InputStream fileInput;
            OutputStream fileOutput;
            try {
                fileInput = new FileInputStream(mCurrentItem.localOriginalPath);
                fileOutput = new FileOutputStream(mCurrentItem.localCopyPath);
                BufferedOutputStream bout = new BufferedOutputStream(fileOutput,
                        FILE_IOSTREAM_BUF_SIZE);
                byte data[] = new byte[FILE_IOSTREAM_BUF_SIZE];
                int flag;
                while ((flag = fileInput.read(data)) > 0) {
                    bout.write(data, 0, flag);
                }

                bout.flush();
                bout.close();
                fileOutput.close();
                fileInput.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return ret;
            } catch (IOException e) {
                e.printStackTrace();
            }
            ret = true;

            return ret;
        }
    }
}

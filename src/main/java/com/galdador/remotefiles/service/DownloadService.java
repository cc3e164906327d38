/*
 * Runs queued downloads of remote files as an Android service with two separate queues. Background
 * items are tracked in a per-drive history table and shown in notifications; a foreground batch
 * reports one finish broadcast at its end. onStartCommand holds requests until both SDK init
 * callbacks have fired, then queues items, cancels them, resumes them or retries a zip. A
 * DownloadThread per mode takes the queue head and may have a remote helper build a zip, extract
 * from a zip or convert to PDF. It then reuses a full cache file or starts an async transfer,
 * whose DownloadProgressListener finishes the item and starts the next thread.
 */
package com.galdador.remotefiles.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.httpclient.RemoteFileAccess;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.component.ioac.CloudPCWakeUpTask;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.ReportEvent;
import com.galdador.remotefiles.utility.ResponseParser;
import com.galdador.remotefiles.utility.Utils;

import belvolia.protobuf.RpcLayerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Start options such as mArg, mConvertPdf, mZipFileInZip and mZipPassword live on the service, not
 * on each queued item. Each ACTION_START_DOWNLOAD overwrites them, so code that reads them later,
 * such as event reporting in onFinish, sees the latest request. The two queues are guarded by
 * their own lock objects. The thread and listener fields are replaced as items move through.
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";

    /**
     * Used as the action of the retry and cancel intents that notification buttons send back to
     * this service.
     */
    public static final String SERVICE_INTENT = "com.galdador.remotefiles.downloadservice";
    /**
     * Stage broadcasts sent with sendBroadcast. Any receiver that filters on them must use exactly
     * these strings.
     */
    public static final String ACTION_CONVERT_START = "com.galdador.remotefiles.ACTION_CONVERT_START";
    public static final String ACTION_CONVERT_COMPLETE = "com.galdador.remotefiles.ACTION_CONVERT_COMPLETE";
    public static final String ACTION_DOWNLOAD_START = "com.galdador.remotefiles.ACTION_DOWNLOAD_START";
    /**
     * Sent by postDownloadProgress only when the whole-number percent grows, not on every progress
     * callback.
     */
    public static final String ACTION_DOWNLOAD_UPDATE_PROGRESS = "com.galdador.remotefiles.ACTION_DOWNLOAD_UPDATE_PROGRESS";
    /**
     * Sent for every finished background item, on foreground item completion, and for queued items
     * that cancelAllDownload or cancelDeviceDownload remove. The removal broadcasts carry no
     * EXTRA_DOWNLOAD_STATUS.
     */
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.galdador.remotefiles.ACTION_DOWNLOAD_COMPLETE";
    /**
     * Sent once per foreground batch by postForegroundDownloadFinish, after the last queued
     * foreground item has ended or the batch was cut short.
     */
    public static final String ACTION_DOWNLOAD_FOREGROUND_FINISH = "com.galdador.remotefiles.ACTION_DOWNLOAD_FOREGROUND_FINISH";

    /**
     * Int extra holding one of the ACTION_* values. When it is missing, onStartCommand reads
     * ACTION_INVALID and stops the service if both queues are empty.
     */
    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    // for a file info
    public static final String EXTRA_MODE = "EXTRA_MODE";
    public static final String EXTRA_ITEM_DIRECTORY = "EXTRA_ITEM_DIRECTORY";
    /**
     * Bytes already on the device for the item, including any part reused from an earlier cache
     * file.
     */
    public static final String EXTRA_ITEM_DOWNLOADED_SIZE = "EXTRA_ITEM_DOWNLOADED_SIZE";
    public static final String EXTRA_ITEM_ID = "EXTRA_ITEM_ID";
    public static final String EXTRA_ITEM_FULL_SIZE = "EXTRA_ITEM_FULL_SIZE";
    /**
     * Carries a background Def.STATUS_* value on completion broadcasts, as written to the status
     * column by updateDBDownloadComplete.
     */
    public static final String EXTRA_DOWNLOAD_STATUS = "EXTRA_DOWNLOAD_STATUS";
    // download as zip
    public static final String EXTRA_ZIP_FILE_IN_ZIP = "EXTRA_ZIP_FILE_IN_ZIP";
    /**
     * onStartCommand passes this value through Utils.encryptPassword before storing it in
     * mZipPassword and on queued items.
     */
    public static final String EXTRA_ZIP_PASSWORD = "EXTRA_ZIP_PASSWORD";
    /**
     * Carries a Serializable FileInfo that describes the archive to build. It is read only when
     * EXTRA_ZIP_FILE_IN_ZIP is true on a start request.
     */
    public static final String EXTRA_FAKE_FILE_INFO = "EXTRA_FAKE_LIST_ITEM";
    /**
     * A destination folder path or a document URI string. It is copied into each item's mOperPath,
     * and for background items into the path column.
     */
    public static final String EXTRA_EXPORT_PATH = "EXTRA_DOWNLOAD_AND_EXPORT_PATH";
    /**
     * Set on intents built for notification buttons. On a cancel it makes onStartCommand send an
     * extra ACTION_DOWNLOAD_COMPLETE with STATUS_UNKNOWN for the row.
     */
    public static final String EXTRA_FROM_NOTIFICATION = "EXTRA_FROM_NOTIFICATION";
    // for start download intent
    public static final String EXTRA_DRIVE_ID = "EXTRA_DRIVE_ID";
    /**
     * Its type depends on the action: start requests carry an int array of row ids, and cancel
     * requests carry a single int id.
     */
    public static final String EXTRA_DB_ID = "EXTRA_DOWNLOAD_DB_ID";
    /**
     * When true on a cancel, the next foreground finish broadcast reports
     * RESPONSE_CONTENT_CANCEL_DOWNLOAD_HIDE_ERR_DIALOG instead of its real result.
     */
    public static final String EXTRA_CANCEL_DOWNLOAD_HIDE_ERR_DIALOG = "EXTRA_CANCEL_DOWNLOAD_HIDE_ERR_DIALOG";
    // for foreground download finish
    public static final String EXTRA_RETRY_LIST = "EXTRA_RETRY_LIST";
    /**
     * mForgroundTotalCount is taken from the foreground queue size when a foreground start request
     * is handled.
     */
    public static final String EXTRA_TOTAL_COUNT = "EXTRA_TOTAL_COUNT";
    /**
     * Its value is mForgroundIndex, which DownloadThread.run raises once per item that passes the
     * shortcut checks.
     */
    public static final String EXTRA_CURRENT_INDEX = "EXTRA_CURRENT_COUNT";
    /**
     * List of converted or downloaded file infos. It is attached only when mSendConverted was set
     * for the batch.
     */
    public static final String EXTRA_CONVERTED_LIST = "EXTRA_DOWNLOADED_LIST";
    public static final String EXTRA_DOWNLOAD_RESULT = "EXTRA_DOWNLOAD_RESULT";
    /**
     * Plug-in error code built by Utils.makeErrorCode, passed through unchanged from
     * PlugInResult.mPluginError or the item.
     */
    public static final String EXTRA_PLUGIN_ERROR = "EXTRA_PLUGIN_ERROR";
    // for foreground/background start/complete
    public static final String EXTRA_ARG = "EXTRA_ARG";
    /**
     * When true, addDownloadRequest marks queued items with Def.OPERATION_DOWNLOAD_PDF instead of
     * Def.OPERATION_DOWNLOAD.
     */
    public static final String EXTRA_IS_CONVERT_PDF = "EXTRA_IS_CONVERT_PDF";
    /**
     * Stored on each queued item as mThirdPartyApp and reported as share3rdApp in usage events
     * when non-null.
     */
    public static final String EXTRA_USE_THIRDPARTY_APP = "EXTRA_USE_THIRDPARTY_APP";

    // request ids for cancel and retry as zip
    public static final String EXTRA_REQUEST_ID = "EXTRA_REQUEST_ID";
    /**
     * retryDownloadAsZip writes this id over the old one in every row that matched
     * EXTRA_REQUEST_ID.
     */
    public static final String EXTRA_NEW_REQUEST_ID = "EXTRA_NEW_REQUEST_ID";

    /**
     * Background items are written to the history table, shown in notifications and processed one
     * after another. Foreground items are only broadcast and end in one batch result.
     */
    public static final int MODE_BACKGROUND = 0;
    public static final int MODE_FOREGROUND = 1;

    /**
     * Values read from EXTRA_ACTION in onStartCommand. Any other number falls through every branch
     * and only returns START_STICKY.
     */
    public static final int ACTION_INVALID = -1;
    public static final int ACTION_START_DOWNLOAD = 0;
    public static final int ACTION_CANCEL_DOWNLOAD = 1;
    public static final int ACTION_CANCEL_ALL_DOWNLOAD = 2;
    public static final int ACTION_RESUME_DOWNLOAD = 3;
    public static final int ACTION_RETRY_DOWNLOAD_AS_ZIP = 4;

    /**
     * What codes for mHandler. The wake-up task's success and timeout messages arrive on the same
     * handler with their own codes.
     */
    private static final int MESSAGE_DOWNLOAD_COMPLETE = 0;
    private static final int MESSAGE_DOWNLOAD_RESUME = 1;

    private static final int REMOTE_LAUNCH_SUCCESS = 0;

    /**
     * Stays null if its constructor threw in onCreate, so the methods that use it check for null
     * before each call.
     */
    private RemoteFileAccess mRemoteFileAccess = null;
    private CcdiClient mCcdiClient;

    /**
     * Built with mHandler, so wake-up results come back as handler messages whose arg2 is the mode
     * passed to startWakeUpTask.
     */
    private CloudPCWakeUpTask mIoac = null;

    /**
     * One thread per mode. backgroundDownloadNext and foregroundDownloadNext replace these with a
     * fresh thread for every item, so each reference points at the latest item's thread.
     */
    private DownloadThread mBackGroundDownloadThread = null;
    private DownloadThread mForeGroundDownloadThread = null;

    /**
     * Created lazily, then reused for every item of that mode. While its isDownloading is true,
     * the start methods do not create a new thread, because onFinish starts the next one.
     */
    private DownloadProgressListener mBackgroundProgressListener = null;
    private DownloadProgressListener mForegroundProgressListener = null;

    /**
     * Last known connectivity. The network receiver and onMobileNetworkConnectionChanged update
     * it, and cancel paths read it to choose between resetting a row and marking it STATUS_FAILED.
     */
    private boolean mIsNetworkConnected = false;
    private NetworkUtility mNetworkUtility;

    /**
     * Set to this only after the sign-in check passes. onDestroy reads a null value as meaning the
     * receiver was never registered.
     */
    private Service mService;
    /**
     * Taken from EXTRA_ARG on each start request and echoed on every broadcast. onFinish and the
     * cache path treat 1 as open and 2 as share when picking the event name.
     */
    private int mArg = 0;

    private int mAction = 0;
    /**
     * Set by each cancel request and cleared after the next foreground finish broadcast.
     */
    private boolean mIsCancelDownloadHideErrDialog = false;

    // for convert to PDF or zip
    private boolean mConvertPdf = false;
    /**
     * Chooses the zip branch in addDownloadRequest. onFinish also reads it to name usage events.
     */
    private boolean mZipFileInZip = false;
    /**
     * Holds the encrypted password. addDownloadRequest copies it to items only when non-empty.
     */
    private String mZipPassword = "";

    // for init
    private boolean mCcdiClientReady = false;
    /**
     * Both ready flags must be true before onStartCommand acts on a request. Each init listener
     * sets its own flag, whatever the result value.
     */
    private boolean mRemoteFileAccessReady = false;
    /**
     * True while a request arrived before both SDKs were ready. Only the most recent intent is
     * kept in mStartIntent, because each early request overwrites the previous one.
     */
    private boolean mStartCommand = false;
    private Intent mStartIntent = null;
    private int mStartFlags = 0;
    private int mStartId = 0;

    // download queue, background and foreground
    private final Object mBackGroundDownloadQueueLock = new Object();
    // use linked list as a Queue
    private Queue<FileInfo> mBackGroundDownloadQueue = new LinkedList<FileInfo>();

    /**
     * Guards mForeGroundDownloadQueue in the same way as the background lock guards its queue.
     */
    private final Object mForeGroundDownloadQueueLock = new Object();
    // use linked list as a Queue
    private Queue<FileInfo> mForeGroundDownloadQueue = new LinkedList<FileInfo>();

    // variables for result of foreground
    private boolean mSendConverted = false;
    /**
     * Filled as items succeed and cleared at each foreground batch start and after the finish
     * broadcast. Background successes are also appended to it.
     */
    private ArrayList<FileInfo> mConvertedFileList = null;
    private ArrayList<FileInfo> mForegroundRetryFileList = null;
    // for foreground result
    private int mForgroundIndex = 0;
    private int mForgroundTotalCount = 0;

    // notification
    private NotificationManagerCompat mNotificationManager = null;
    /**
     * A single builder shared by every ongoing notification. Each push replaces its content view,
     * ticker, icon and flags before build().
     */
    private NotificationCompat.Builder mNotifyBuilder = null;

    /**
     * Runs when the client SDK finishes init. It marks the client ready whatever the result,
     * replays a held start request if the other SDK is also ready, and then creates the event
     * queue on a new thread.
     */
    CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {
            mCcdiClientReady = true;
            Log.i(TAG, "mOnCcdiClientInitListener get result: " + result);

            // restart onStartCommand when all init is done
            if (mCcdiClientReady && mRemoteFileAccessReady && mStartCommand && mStartIntent != null) {
                // Cleared before the replay so the other listener cannot replay the same intent a
                // second time.
                mStartCommand = false;
                onStartCommand(mStartIntent, mStartFlags, mStartId);
            }
            // Initialize event queue
            new Thread() {
                @Override
                public void run() {
                    try {
                        mCcdiClient
                                .createEventQueue(mOnCcdiClientEventCallbackListener);
                    } catch (RpcLayerException e1) {
                        Log.e(TAG,
                                "mCcdiClient.createEventQueue with error: "
                                        + e1.toString());
                    } catch (AcerCloudIllegalArgumentException e1) {
                        Log.e(TAG,
                                "mCcdiClient.createEventQueue with error: "
                                        + e1.toString());
                    } catch (AcerCloudIllegalStateException e1) {
                        Log.e(TAG,
                                "mCcdiClient.createEventQueue with error: "
                                        + e1.toString());
                    }
                }
            }.start();
        }
    };

    /**
     * Init callback for the file-access SDK. It sets its flag whatever the result, and it does not
     * create an event queue.
     */
    CcdiClient.OnSDKInitListener mRemoteFileAccessInitListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {
            mRemoteFileAccessReady = true;
            Log.i(TAG, "mRemoteFileAccessInitListener get result: " + result);

            // restart onStartCommand when all init is done
            if (mCcdiClientReady && mRemoteFileAccessReady && mStartCommand && mStartIntent != null) {
                mStartCommand = false;
                onStartCommand(mStartIntent, mStartFlags, mStartId);
            }
        }
    };

    /**
     * Only drive connection changes and drive status changes act. The other callbacks are empty.
     */
    CcdiClient.OnEventCallbackListener mOnCcdiClientEventCallbackListener = new CcdiClient.OnEventCallbackListener() {

        @Override
        public void onAppUpgradeStatusChange(String status)
                throws RemoteException {
        }

        @Override
        public void onDeviceConnectionChange(long deviceId, int route,
                                             int driveType) throws RemoteException {
        }

        @Override
        public void onDeviceStatusChange(long deviceId, int status)
                throws RemoteException {
        }

        @Override
        public void onCloudFilesContentChange() throws RemoteException {
        }

        @Override
        public void onDriveContentChange(long driveId) throws RemoteException {
        }

        // Copies the new connection type into every queued item of that drive, so
        // DownloadThread.run sees the update when it checks mDeviceStatus on the peeked head.
        @Override
        public void onDriveConnectionChange(long driveId, int type, int ext)
                throws RemoteException {
            Log.i(TAG, "onDriveConnectionChange with driveId: " + driveId
                    + ", connectionType: " + type);

            // The counts are taken before any item is removed below. They decide whether a
            // background restart or a foreground cancel is needed.
            int countFilesInBG = 0;
            synchronized (mBackGroundDownloadQueueLock) {
                for (FileInfo fileInfo : mBackGroundDownloadQueue) {
                    if (fileInfo.mDriveId == driveId) {
                        fileInfo.mDeviceStatus = type;
                        countFilesInBG++;
                    }
                }
            }

            int countFilesInFG = 0;
            synchronized (mForeGroundDownloadQueueLock) {
                for (FileInfo fileInfo : mForeGroundDownloadQueue) {
                    if (fileInfo.mDriveId == driveId) {
                        fileInfo.mDeviceStatus = type;
                        countFilesInFG++;
                    }
                }
            }
            // 2: online
            if (type == 2) {
                // A wake-up the service itself asked for only stops the timer. The handler's
                // wake-up success message starts the thread for that case.
                if (mIoac.isTimerStarted()
                        && driveId == mIoac.getWakeUpDeviceId()) {
                    mIoac.cancelTimer();
                    Log.i(TAG, "IOAC wake up, cancel timer, driveId = "
                            + driveId);
                } else if (countFilesInBG > 0) {
                    // Device online, start background download queue.
                    Log.i(TAG,
                            "device online and background queue count : "
                                    + countFilesInBG);
                    // Does nothing if the background thread is still alive. Otherwise it starts
                    // one, unless a transfer is in flight on the background listener.
                    startBackGroundDownloadThread(false);
                }

            // 1: offline
            } else if (type == 1) {
                // Fails every queued item of the drive and marks the active ones with
                // STATUS_FAILED_OFFLINE before the foreground batch is cut off below.
                cancelDeviceDownload(driveId, Def.STATUS_FAILED_OFFLINE);

                // Device offline, cancel forground download from this device.
                if (mForeGroundDownloadThread != null
                        && mForeGroundDownloadThread.isAlive()) {
                    FileInfo foregroundFile = mForeGroundDownloadThread
                            .getDownloadingFileItem();
                    // countFilesInFG was taken before cancelDeviceDownload emptied those
                    // foreground items, so a batch that only had queued items on this drive is
                    // also cancelled.
                    if (countFilesInFG > 0
                            || (foregroundFile != null && foregroundFile.mDriveId == driveId)) {
                        // This intent carries only EXTRA_MODE, so cancelDownload clears the whole
                        // foreground queue and interrupts the thread, not only this drive's items.
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_MODE, MODE_FOREGROUND);
                        cancelDownload(intent);
                    }
                }
            // 3: standby
            } else if (type == 3) {
                // Device standby, start background download queue if there are
                // any file on this device in background queue.
                if (countFilesInBG > 0) {
                    Log.i(TAG,
                            "device standby and background queue count : "
                                    + countFilesInBG);

                    startBackGroundDownloadThread(false);
                }
            }
        }

        @Override
        public void onRouteTypeChange(long driveId, int route)
                throws RemoteException {
        }

        @Override
        public void onDriveStatusChange(long driveId, int status)
                throws RemoteException {
            Log.i(TAG, "onDriveStatusChange with driveId: " + driveId
                    + ", changeType: " + status);
            // A drive id of -1 skips every branch.
            if (driveId != -1) {
                switch (status) {
                    case 1: {
                        Log.i(TAG, "CREATE, driveId = " + driveId);
                        break;
                    }
                    // A deleted or updated drive fails its items with STATUS_FAILED_UNLINK. The
                    // failed notification shows an unlink message for it and hides Retry.
                    case 2:
                        Log.i(TAG, "DELETE, driveId = " + driveId);
                        cancelDeviceDownload(driveId, Def.STATUS_FAILED_UNLINK);
                        break;

                    case 3:
                        Log.i(TAG, "UPDATE, driveId = " + driveId);
                        cancelDeviceDownload(driveId, Def.STATUS_FAILED_UNLINK);
                        break;

                    default:
                        break;
                }
            }
        }

        @Override
        public void onSyncStatusChange(int feature, int status)
                throws RemoteException {
        }

        @Override
        public void onSsoFailed(int status) throws RemoteException {
        }

        @Override
        public void onUserSessionChange(UserSession userSession)
                throws RemoteException {
        }

        @Override
        public void onReceiveEndpointMessage(String endpointMessage)
                throws RemoteException {
        }

        @Override
        public void onFindSdkUpdate(int updateBit) throws RemoteException {
        }
    };

    /**
     * Registered for two actions in onCreate, but only CONNECTIVITY_ACTION passes the check below.
     * The per-type handlers then run from the NetworkInfo extra.
     */
    private BroadcastReceiver mNetworkStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean isNetConnected = mNetworkUtility.isNetworkConnected();
                Log.i(TAG, "network connection change, is connected = "
                        + isNetConnected);

                // Only a change from connected to disconnected cancels work. The flag is cleared
                // first, so the cancels that follow record items as STATUS_FAILED instead of
                // resetting them.
                if (mIsNetworkConnected && !isNetConnected) {
                    mIsNetworkConnected = false;
                    // lost network, clear all download queue
                    cancelAllDownloadThread();
                } else {
                    mIsNetworkConnected = isNetConnected;
                }

                // The legacy NetworkInfo extra tells which network type changed. A null extra
                // skips the mobile and Wi-Fi handlers.
                NetworkInfo info = intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    int type = info.getType();
                    NetworkInfo.State state = info.getState();
                    switch (type) {
                        case ConnectivityManager.TYPE_MOBILE:
                        case ConnectivityManager.TYPE_MOBILE_MMS:
                        case ConnectivityManager.TYPE_MOBILE_DUN:
                        case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        case ConnectivityManager.TYPE_MOBILE_SUPL:
                            onMobileNetworkConnectionChanged(state);
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            onWifiNetworkConnectionChanged(state);
                            break;
                    }
                }
            }
        }
    };

    /**
     * Created when the service object is built, so messages run on that thread's looper. Worker
     * threads and SDK callbacks post here to show toasts and to restart the background thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // msg.obj is the toast text that toastDownloadResult built. A null obj shows
                // nothing.
                case MESSAGE_DOWNLOAD_COMPLETE: {
                    if (msg.obj != null) {
                        String strError = (String) msg.obj;
                        if (strError != null) {
                            Toast.makeText(mService, strError,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }

                // Sent by QueryDownloadingItemThread after it refills the background queue from
                // the database.
                case MESSAGE_DOWNLOAD_RESUME:
                    startBackGroundDownloadThread(false);
                    break;

                // IOAC wake up success
                case 6001: {
                    Log.i(TAG,
                            "receive MSG_IOAC_WAKE_UP_SUCCESS, what = "
                                    + msg.what + ", arg1 = " + msg.arg1
                                    + ", arg2 = " + msg.arg2);
                    // arg2 carries the mode given to startWakeUpTask.
                    int mode = msg.arg2;
                    // A foreground wake-up restarts the foreground thread, which peeks the same
                    // head item again with its refreshed device status.
                    if (mode == MODE_FOREGROUND) {
                        // foreground download
                        startForeGroundDownloadThread(false);
                    } else {
                        // background download
                        startBackGroundDownloadThread(false);
                    }
                    break;
                }

                // IOAC wake up timeout
                case 6002: {
                    Log.i(TAG, "receive MSG_IOAC_WAKE_UP_TIMEOUT");
                    // On timeout the queued items are dropped without database updates or a finish
                    // broadcast.
                    int mode = msg.arg2;
                    if (mode == MODE_FOREGROUND) {
                        // foreground download
                        synchronized (mForeGroundDownloadQueueLock) {
                            // The whole foreground batch is dropped. Then, if the background queue
                            // is also empty, the service is asked to stop.
                            mForeGroundDownloadQueue.clear();
                        }
                        if (mBackGroundDownloadQueue == null
                                || mBackGroundDownloadQueue.isEmpty()) {
                            stopService();
                        }
                    } else {
                        // background download
                        synchronized (mBackGroundDownloadQueueLock) {
                            // Drops only the head, which is the standby item the thread peeked and
                            // left in place, and then moves on to the next background item.
                            mBackGroundDownloadQueue.poll();
                        }
                        startBackGroundDownloadThread(false);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Requests wait until both SDKs are ready. After that, EXTRA_ACTION picks a branch.
     * START_STICKY is returned on every path, including the early exits.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service after killing it, so
        // there is no request to act on.
        if (intent == null) {
            L.e(TAG, "intent is null, do nothing.");
            stopService();
            return Service.START_STICKY;
        }

        // keep the request until both SDKs are initialized
        if (!mCcdiClientReady || !mRemoteFileAccessReady) {
            mStartCommand = true;
            mStartIntent = intent;
            mStartFlags = flags;
            mStartId = startId;
            return START_STICKY;
        }

        mAction = intent.getIntExtra(EXTRA_ACTION, ACTION_INVALID);
        if (mAction == ACTION_INVALID) {
            stopService();
        } else if (mAction == ACTION_START_DOWNLOAD) {
            int mode = intent.getIntExtra(EXTRA_MODE, MODE_BACKGROUND);
            this.mArg = intent.getIntExtra(EXTRA_ARG, 0);
            // These fields must be set before addDownloadRequest runs, because it reads
            // mConvertPdf, mZipFileInZip and mZipPassword to build each queued item.
            this.mConvertPdf = intent.getBooleanExtra(EXTRA_IS_CONVERT_PDF,
                    false);
            this.mZipFileInZip = intent.getBooleanExtra(
                    EXTRA_ZIP_FILE_IN_ZIP, false);
            // encrypt password for request
            this.mZipPassword = Utils.encryptPassword(intent
                    .getStringExtra(EXTRA_ZIP_PASSWORD));

            // add file into corresponding queue
            addDownloadRequest(intent, mode);

            if (mode == MODE_BACKGROUND) {
                startBackGroundDownloadThread(false);
            } else {
                // initial
                mConvertedFileList.clear();
                mForegroundRetryFileList.clear();

                mForgroundTotalCount = mForeGroundDownloadQueue.size();
                mForgroundIndex = 0;

                startForeGroundDownloadThread(false);
            }

        } else if (mAction == ACTION_CANCEL_DOWNLOAD) {

            this.mIsCancelDownloadHideErrDialog = intent.getBooleanExtra(
                    EXTRA_CANCEL_DOWNLOAD_HIDE_ERR_DIALOG, false);
            final boolean zipFile = intent.getBooleanExtra(
                    EXTRA_ZIP_FILE_IN_ZIP, false);
            // Notification ids are history-table row ids, so this removes the row's notification
            // whatever state it was in.
            this.mNotificationManager.cancel(intent.getIntExtra(EXTRA_DB_ID, 0));
            if (intent.hasExtra(EXTRA_FROM_NOTIFICATION) && intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
                // A cancel from a notification button also tells listeners the row is idle again,
                // because the cancel paths below may not broadcast for an item that is only
                // queued.
                Intent intentCancel = new Intent(ACTION_DOWNLOAD_COMPLETE);
                intentCancel.putExtra(EXTRA_MODE,
                        DownloadService.MODE_BACKGROUND);
                intentCancel.putExtra(EXTRA_ITEM_ID,
                        intent.getIntExtra(EXTRA_DB_ID, 0));
                intentCancel
                        .putExtra(
                                EXTRA_DOWNLOAD_STATUS,
                                Def.STATUS_UNKNOWN);
                intentCancel.putExtra(EXTRA_FROM_NOTIFICATION, true);
                mService.sendBroadcast(intentCancel);
            }

            // A zip cancel must reach the remote helper first, which can block, so it runs on
            // CancelDownloadAsZipTask instead of the calling thread.
            if (zipFile) {
                CancelDownloadAsZipTask cancelTask = new CancelDownloadAsZipTask(intent);
                cancelTask.start();
            } else {
                cancelDownload(intent);
            }
        } else if (mAction == ACTION_CANCEL_ALL_DOWNLOAD) {
            // Stops the service at once if both queues are now empty. A transfer that is finishing
            // may still deliver its onFinish callback afterwards.
            cancelAllDownload();
            stopService();
        } else if (mAction == ACTION_RESUME_DOWNLOAD) {
            // Database reads run on QueryDownloadingItemThread. The thread start happens later
            // through MESSAGE_DOWNLOAD_RESUME.
            resumeDownload();
        } else if (mAction == ACTION_RETRY_DOWNLOAD_AS_ZIP) {
            retryDownloadAsZip(intent);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds both SDK clients and their init listeners, the wake-up task, the network helper and
     * the notification objects. It registers the network receiver only for a signed-in user,
     * otherwise it stops right away.
     */
    @Override
    public void onCreate() {
        // Check if signed in to AcerCloud
        boolean isSignIn = Sys.isSignedInAcerCloud(this);

        if (!isSignIn) {
            Log.e(TAG, "error: AcerCloud not installed or sign-in");
            stopSelf();
        } else {
            mService = this;
            try {
                mCcdiClient = new CcdiClient(this);
                mCcdiClient.initSDK(mOnCcdiClientInitListener, false);
            } catch (AcerCloudException e) {
                e.printStackTrace();
                Log.e(TAG,
                        "CcdiClient initial error with exception: "
                                + e.getMessage());
                // Marked ready so held requests are not kept waiting for a client that failed.
                // mCcdiClient stays null if its constructor threw, and DownloadThread.run then
                // ends each batch early.
                mCcdiClientReady = true;
            }

            try {
                // If this throws, mRemoteFileAccessReady never becomes true, so onStartCommand
                // keeps holding requests.
                mRemoteFileAccess = new RemoteFileAccess(this);
                mRemoteFileAccess.initSDK(mRemoteFileAccessInitListener);
            } catch (AcerCloudException e) {
                e.printStackTrace();
                Log.e(TAG,
                        "RemoteFileAccess initial error with exception: "
                                + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG,
                        "RemoteFileAccess initial error with exception: "
                                + e.getMessage());
            }

            // init downlaod return list
            if (mConvertedFileList == null) {
                mConvertedFileList = new ArrayList<FileInfo>();
            }
            if (mForegroundRetryFileList == null) {
                mForegroundRetryFileList = new ArrayList<FileInfo>();
            }

            // The wake-up task shares the client and posts its results to mHandler with the mode
            // in arg2.
            mIoac = new CloudPCWakeUpTask(mCcdiClient, mHandler, this);
            mNetworkUtility = new NetworkUtility(this);
            // Seeds the flag so the first connectivity broadcast can tell a real disconnect from
            // the starting state.
            mIsNetworkConnected = mNetworkUtility.isNetworkConnected();
            mNotificationManager = NotificationManagerCompat.from(mService);
            mNotifyBuilder = new NotificationCompat.Builder(mService);

            // Both registrations use the same receiver object, so the single unregisterReceiver in
            // onDestroy removes both.
            this.registerReceiver(mNetworkStateListener, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
            this.registerReceiver(mNetworkStateListener, new IntentFilter(
                    WifiManager.NETWORK_STATE_CHANGED_ACTION));

            super.onCreate();
        }
    }

    /**
     * Tears down the event queue and both SDKs. Each step catches its own exceptions, so one
     * failure does not skip the next.
     */
    @Override
    public void onDestroy() {
        if (mCcdiClient != null) {
            try {
                mCcdiClient.destroyEvevtQueue(mOnCcdiClientEventCallbackListener);
                mCcdiClient.deInitSDK();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            } catch (RpcLayerException e) {
                e.printStackTrace();
            } catch (AcerCloudIllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (mRemoteFileAccess != null) {
            try {
                mRemoteFileAccess.deinitSDK();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }

        // mService is set only when onCreate registered the receiver, so this avoids unregistering
        // a receiver that was never registered.
        if (mService != null) {
            this.unregisterReceiver(mNetworkStateListener);
        }
        super.onDestroy();
    }

    /**
     * Stops only when both queues are empty. Threads and transfers that are still running are not
     * checked, and their callbacks may keep running after stopSelf.
     */
    private void stopService() {
        if (isDownloadQueueEmpty()) {
            stopSelf();
            Log.i(TAG, "stop service");
        }
    }

    /**
     * Adds the two queue sizes under their own locks in turn, background first and then
     * foreground. The result is true only when the total is 0.
     */
    private boolean isDownloadQueueEmpty() {
        int queueSize = 0;
        synchronized (mBackGroundDownloadQueueLock) {
            if (mBackGroundDownloadQueue != null) {
                queueSize += mBackGroundDownloadQueue.size();
            }
        }
        synchronized (mForeGroundDownloadQueueLock) {
            if (mForeGroundDownloadQueue != null) {
                queueSize += mForeGroundDownloadQueue.size();
            }
            if (queueSize == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Empties both queues without any database or broadcast updates. Callers that need rows reset
     * must do that themselves.
     */
    private void clearAllDownloadQueue() {
        synchronized (mBackGroundDownloadQueueLock) {
            if (mBackGroundDownloadQueueLock != null) {
                mBackGroundDownloadQueue.clear();
            }
        }
        synchronized (mForeGroundDownloadQueueLock) {
            if (mForeGroundDownloadQueue != null) {
                mForeGroundDownloadQueue.clear();
            }
        }
    }

    /**
     * Shortcut for the query overload with no selection arguments.
     */
    private ArrayList<FileInfo> queryFileInfoFromHistoryTable(long driveId,
                                                              String selection) {
        return queryFileInfoFromHistoryTable(driveId, selection, null);
    }

    /**
     * Builds one FileInfo per matching history row of the drive. It returns null, never an empty
     * list, for a drive id of -1, a null selection, a null URI, no matching rows or any exception.
     */
    private ArrayList<FileInfo> queryFileInfoFromHistoryTable(long driveId,
                                                              String selection,
                                                              String[] selectionArgs) {
        if (driveId == -1 || selection == null) {
            return null;
        }
        Uri uri = Utils.buildHistoryTableUri(driveId);
        if (uri == null) {
            return null;
        }

        ArrayList<FileInfo> fileInfoList = new ArrayList<FileInfo>();
        Cursor cursor = null;
        try {
            // Def.HistoryCacheProjection must stay in the same order as Def.HistoryCacheColumn,
            // because every column below is read by that enum's ordinal.
            cursor = getContentResolver().query(uri, Def.HistoryCacheProjection,
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {

                do {
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.mDriveId = driveId;
                    fileInfo.mDBId = cursor.getInt(Def.HistoryCacheColumn.ID_IDX
                            .ordinal());
                    String displayName = cursor
                            .getString(Def.HistoryCacheColumn.DISPLAY_NAME_IDX
                                    .ordinal());
                    fileInfo.setDisplayName(displayName);
                    String name = cursor
                            .getString(Def.HistoryCacheColumn.NAME_IDX.ordinal());
                    // An empty or missing name keeps whatever name setDisplayName left on the new
                    // FileInfo.
                    if (name != null && !TextUtils.isEmpty(name)) {
                        fileInfo.setName(name);
                    }
                    fileInfo.mDate = cursor
                            .getLong(Def.HistoryCacheColumn.DATE_REMOTE_IDX
                                    .ordinal());
                    fileInfo.mSize = cursor
                            .getLong(Def.HistoryCacheColumn.SIZE_IDX.ordinal());
                    // Connection state comes from Utils at query time, not from the row.
                    // DownloadThread.run later branches on it.
                    fileInfo.mDeviceStatus = Utils.getDeviceConnectionState(driveId);
                    fileInfo.mCurrentDir = cursor
                            .getString(Def.HistoryCacheColumn.CUR_DIR_IDX.ordinal());

                    fileInfo.setType(cursor
                            .getInt(Def.HistoryCacheColumn.TYPE_IDX.ordinal()));
                    fileInfo.setPermission(cursor
                            .getInt(Def.HistoryCacheColumn.PERMISSION_IDX
                                    .ordinal()));
                    fileInfo.mOper = cursor
                            .getInt(Def.HistoryCacheColumn.OPERATION_IDX.ordinal());
                    fileInfo.mOperStatus = cursor
                            .getInt(Def.HistoryCacheColumn.OPER_STATUS_IDX
                                    .ordinal());
                    fileInfo.mOperPath = cursor
                            .getString(Def.HistoryCacheColumn.OPER_PATH_IDX
                                    .ordinal());

                    // Only shortcuts read the target path column, and the target name is taken
                    // from the last part of that path.
                    if (fileInfo.isShortCut()) {
                        fileInfo.mTargetPath = cursor
                                .getString(Def.HistoryCacheColumn.TARGET_PATH_IDX
                                        .ordinal());
                        fileInfo.mTargetName = Utils
                                .getNameFromPath(fileInfo.mTargetPath);
                    }
                    // The column holds 1 for an encrypted zip, and any other value reads as false.
                    fileInfo.mZipEncryption = cursor
                            .getInt(Def.HistoryCacheColumn.ZIP_ENCRYPT_IDX
                                    .ordinal()) == 1;
                    fileInfo.mZipDir = cursor
                            .getString(Def.HistoryCacheColumn.ZIP_DIR_IDX
                                    .ordinal());
                    fileInfo.mZipPassword = cursor
                            .getString(Def.HistoryCacheColumn.ZIP_PASSWORD_IDX.ordinal());

                    fileInfo.mRequestId = cursor.getString(Def.HistoryCacheColumn.REQUEST_ID_IDX
                            .ordinal());
                    // Parses the comma-separated id list kept in the ids_in_zip column back into
                    // the int array used to rebuild a zip request.
                    fileInfo.mDbIDZipFileInZip = Utils.stringToIntArray(cursor.getString(Def.HistoryCacheColumn.IDS_IN_ZIP_IDX
                            .ordinal()), ",");

                    fileInfo.mPlugInErrCode = cursor.getInt(Def.HistoryCacheColumn.ERR_CODE_IDX.ordinal());
                    fileInfoList.add(fileInfo);
                } while (cursor.moveToNext());
            } else {
                // A cursor with no rows becomes null, so callers cannot tell "no rows" from a
                // failed query.
                fileInfoList = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileInfoList = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fileInfoList;
    }

    /**
     * Any mode other than MODE_BACKGROUND goes to the foreground queue.
     */
    private void addToDownloadQueue(FileInfo fileInfo, int mode) {
        if (mode == MODE_BACKGROUND) {
            synchronized (mBackGroundDownloadQueueLock) {
                mBackGroundDownloadQueue.add(fileInfo);
            }
        } else {
            synchronized (mForeGroundDownloadQueueLock) {
                mForeGroundDownloadQueue.add(fileInfo);
            }
        }
    }

    /**
     * Builds an IN clause from the ids. For example, {4, 7, 9} gives "_id IN(4, 7, 9)". An empty
     * array yields only "_id IN(", which is why addDownloadRequest rejects empty arrays first.
     */
    private String getSelectionFromDbID(int[] DbID) {
        String selection = "_id IN(";
        for (int i = 0; i < DbID.length; i++) {
            if (i == DbID.length - 1) {
                selection += DbID[i] + ")";
            } else {
                selection += DbID[i] + ", ";
            }
        }
        return selection;
    }

    /**
     * Returns null when no listed row exists, as queryFileInfoFromHistoryTable does.
     */
    private ArrayList<FileInfo> queryDbIDToFileList(int[] DbID, long driveId) {
        String selection = getSelectionFromDbID(DbID);
        return queryFileInfoFromHistoryTable(driveId, selection);
    }

    /**
     * Turns a start intent into queued FileInfo items for the given mode. It returns false, with
     * nothing queued, when the drive id, URI or id array is missing, or when no rows are found. In
     * background mode it also writes a waiting notification and the queued state to the database.
     */
    private boolean addDownloadRequest(Intent intent, int mode) {
        long driveId = intent.getLongExtra(EXTRA_DRIVE_ID, -1);
        if (driveId == -1) {
            Log.e(TAG, "download request driveId == null");
            return false;
        }

        Uri uri = Utils.buildHistoryTableUri(driveId);
        if (uri == null) {
            Log.e(TAG, "download request Uri == null");
            return false;
        }

        int[] DbID = intent.getIntArrayExtra(EXTRA_DB_ID);
        if (DbID == null || DbID.length == 0) {
            Log.e(TAG, "download request, DB id error");
            return false;
        }
        String downloadAndExportPath = intent
                .getStringExtra(EXTRA_EXPORT_PATH);
        String thirdPartyApp = intent
                .getStringExtra(EXTRA_USE_THIRDPARTY_APP);

        // For a zip request the ids name the rows to pack, and one placeholder item stands for the
        // resulting archive.
        if (mZipFileInZip) {
            // download as zip
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra(EXTRA_FAKE_FILE_INFO);

            if (fileInfo != null) {
                // The member row ids travel on the placeholder, and zipFileInZip later reads them
                // back with queryDbIDToFileList.
                fileInfo.mDbIDZipFileInZip = DbID;
                fileInfo.mOper = Def.OPERATION_ZIP_FILE_IN_ZIP;
                fileInfo.mOperStatus = Def.STATUS_PAUSED;
                fileInfo.mThirdPartyApp = thirdPartyApp;

                if (downloadAndExportPath != null) {
                    fileInfo.mOperPath = downloadAndExportPath;
                }
                if (mZipPassword != null && mZipPassword.length() > 0) {
                    fileInfo.mZipPassword = mZipPassword;
                }

                // In background the fake row is inserted (with STATUS_COMPRESSING) before queueing,
                // so the notification and later updates have a row to point at.
                if (mode == MODE_BACKGROUND) {
                    // If the insert fails for a missing URI, nothing is queued and the request
                    // returns false.
                    boolean res = addFakeFileItemToDb(fileInfo);
                    if (!res) {
                        Log.e(TAG, "addFakeFileItemToDb is fail");
                        return false;
                    }
                    // The notification uses the placeholder's own row id, so later progress and
                    // failure pushes replace it.
                    pushWaitingNotification(fileInfo.mDriveId,
                            fileInfo.mDBId, fileInfo.getDisplayName(),
                            fileInfo.mRequestId, fileInfo.mOper == Def.OPERATION_ZIP_FILE_IN_ZIP);
                }

                addToDownloadQueue(fileInfo, mode);

            }
        } else {
            // Rows are read fresh from the database, so items carry the stored path, zip fields
            // and request id. The loop below then overrides the operation, status, app and export
            // path.
            ArrayList<FileInfo> fileInfoList = queryDbIDToFileList(DbID, driveId);
            if (fileInfoList == null) {
                Log.e(TAG, "download request query result error");
                return false;
            }

            int operation;
            // mConvertPdf was set by onStartCommand for this request, and the operation chosen
            // here decides the branch DownloadThread.run takes.
            if (mConvertPdf) {
                operation = Def.OPERATION_DOWNLOAD_PDF;
            } else {
                operation = Def.OPERATION_DOWNLOAD;
            }

            for (FileInfo fileInfo : fileInfoList) {
                fileInfo.mOper = operation;
                fileInfo.mOperStatus = Def.STATUS_PAUSED;
                fileInfo.mThirdPartyApp = thirdPartyApp;
                if (downloadAndExportPath != null) {
                    fileInfo.mOperPath = downloadAndExportPath;
                }
                if (mZipPassword != null && mZipPassword.length() > 0) {
                    fileInfo.mZipPassword = mZipPassword;
                }

                if (mode == MODE_BACKGROUND) {
                    // Each item gets its own waiting notification, keyed by its row id.
                    pushWaitingNotification(fileInfo.mDriveId,
                            fileInfo.mDBId, fileInfo.getDisplayName(),
                            fileInfo.mRequestId, fileInfo.mOper == Def.OPERATION_ZIP_FILE_IN_ZIP);
                }

                addToDownloadQueue(fileInfo, mode);
            }
            if (mode == MODE_BACKGROUND) {
                // The path column is changed only when an export path was given, so the row keeps
                // its stored path otherwise.
                ContentValues value = new ContentValues();
                value.put("operation", operation);
                value.put("status", Def.STATUS_PAUSED);
                if (downloadAndExportPath != null) {
                    value.put("path", downloadAndExportPath);
                }

                if (mZipPassword != null && mZipPassword.length() > 0) {
                    value.put("zip_password", mZipPassword);
                }

                // All requested rows are marked queued (STATUS_PAUSED) in one update, even rows
                // that did not come back from the query.
                String selection = getSelectionFromDbID(DbID);
                getContentResolver().update(uri, value, selection, null);
            }
        }
        return true;
    }

    /**
     * Maps a result code to toast text: 5 is the no-space message, 1 is the success message with
     * the file name, 3 is the open error and 38 is the password error. Anything else, such as 0 or
     * the 6 sent on a size mismatch, shows the export-failed text.
     */
    private void toastDownloadResult(int downloadResult, String fileName) {
        String toastText;
        if (downloadResult == 5) {
            toastText = mService
                    .getString(R.string.message_no_enough_space);
        } else if (downloadResult == 1) {
            toastText = String.format(
                    mService
                            .getString(R.string.download_successful),
                    fileName);

        } else if (downloadResult == 3) {
            toastText = mService
                    .getString(R.string.error_open_file);
        } else if (downloadResult == 38) {
            toastText = mService
                    .getString(R.string.password_error);
        } else {
            toastText = mService
                    .getString(R.string.export_to_sd_failed);
        }

        // Callers run on download threads or SDK callbacks, so the toast goes through mHandler.
        Message msg = mHandler.obtainMessage(MESSAGE_DOWNLOAD_COMPLETE,
                toastText);
        mHandler.sendMessage(msg);
    }

    /**
     * Cancels the SDK transfer whose id the mode's listener holds. It returns true when a
     * non-empty id was present, even if the cancel call then threw.
     */
    private boolean cancelDownloadProgress(int mode) {
        boolean res = false;
        Log.i(TAG, "cancelDownloadProgress with mode: " + mode);

        if (mRemoteFileAccess == null) {
            L.e(TAG, "cancelDownloadProgress error with mRemoteFileAccess is null");
        } else {
            String requestId = "";
            if (mode == MODE_FOREGROUND) {
                if (mForegroundProgressListener != null) {
                    requestId = mForegroundProgressListener.getRequestId();
                }
            } else if (mode == MODE_BACKGROUND) {
                if (mBackgroundProgressListener != null) {
                    requestId = mBackgroundProgressListener.getRequestId();
                }
            }

            // onFinish clears the id to "", so an empty id means no transfer is in flight for that
            // mode.
            if (requestId != null && !requestId.equals("")) {
                Log.i(TAG, "cancelDownloadProgress with requestId: "
                        + requestId);
                try {
                    mRemoteFileAccess.cancelAsyncTransferRequest(requestId);
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                    L.e(TAG, "cancelDownloadProgress error with exception: " + e.getMessage());
                }
                res = true;
            }
        }
        return res;
    }

    /**
     * Foreground cancels the whole batch. A background cancel targets one row wherever it is: in
     * the live thread, in the listener's transfer, or waiting in the queue. The row is then reset
     * and any document created for it through the storage framework is deleted.
     */
    private void cancelDownload(Intent intent) {
        int mode = intent.getIntExtra(EXTRA_MODE, MODE_BACKGROUND);

        if (mode == MODE_FOREGROUND) {
            Log.i(TAG, "cancel download, mode = foreground");
            synchronized (mForeGroundDownloadQueueLock) {
                mForeGroundDownloadQueue.clear();
            }

            // Once downloadAsync has been issued the thread ends, so a dead thread means the
            // listener owns the transfer and the SDK request must be cancelled instead.
            if (mForeGroundDownloadThread != null
                    && mForeGroundDownloadThread.isAlive()) {
                mForeGroundDownloadThread.interrupt();
            } else {
                cancelDownloadProgress(mode);
            }
        } else {
            // Both values default to 0 here, and 0 in either one rejects the request.
            long driveId = intent.getLongExtra(EXTRA_DRIVE_ID, 0);
            int id = intent.getIntExtra(EXTRA_DB_ID, 0);

            Log.i(TAG, "cancel download, mode = background, id = " + id);

            if (driveId == 0 || id == 0) {
                Log.e(TAG, "cancel download, intent data error!");
            } else {
                boolean res = false;
                // The thread check is first, because the item is handed to the listener only after
                // the thread has passed its last cancel checkpoint.
                if (mBackGroundDownloadThread != null
                        && mBackGroundDownloadThread.isAlive()) {
                    FileInfo fileInfo = mBackGroundDownloadThread
                            .getDownloadingFileItem();
                    if (fileInfo != null && fileInfo.mDBId == id) {
                        mBackGroundDownloadThread.interrupt();
                        res = true;
                    }
                }

                if (!res && mBackgroundProgressListener != null) {
                    FileInfo fileInfo = mBackgroundProgressListener
                            .getDownloadingFileItem();
                    if (fileInfo != null && fileInfo.mDBId == id) {
                        cancelDownloadProgress(mode);
                        res = true;
                    }
                }

                if (!res) {
                    synchronized (mBackGroundDownloadQueueLock) {
                        for (FileInfo fileInfo : mBackGroundDownloadQueue) {
                            if (fileInfo.mDBId == id) {
                                // The loop breaks right after the removal, so the for-each
                                // iterator is not advanced after the queue changed.
                                mBackGroundDownloadQueue.remove(fileInfo);
                                break;
                            }
                        }
                    }
                }

                Uri uri = Utils.buildHistoryTableUri(driveId);
                if (uri == null) {
                    Log.e(TAG, "cancel download, uri error!");
                } else {
                    String selection = "_id=" + id;
                    // Delete the destination document created through SAF
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        String downloadPath = "";
                        Cursor cursor = null;
                        try {
                            cursor = getContentResolver().query(uri,
                                    Def.HistoryCacheProjection, selection, null,
                                    null);
                            if (cursor == null || !cursor.moveToFirst()) {
                                // When the row cannot be found, the method returns without
                                // deleting a document or resetting the row.
                                return;
                            }
                            downloadPath = cursor.getString(Def.HistoryCacheColumn.OPER_PATH_IDX
                                    .ordinal());
                        } catch (Exception e) {
                            Log.e(TAG, "query downloading item from DB error !!");
                            e.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        // If the query threw, downloadPath is still "", which does not parse to a
                        // document URI, so no delete is tried.
                        Uri documentUri = Uri.parse(downloadPath);

                        if (DocumentsContract.isDocumentUri(mService, documentUri)) {
                            try {
                                DocumentsContract.deleteDocument(mService.getContentResolver(), documentUri);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Resets the row to idle even if the item was never found in the thread,
                    // listener or queue.
                    ContentValues value = new ContentValues();
                    value.put("operation", Def.OPERATION_NONE);
                    value.put("status", Def.STATUS_UNKNOWN);
                    value.put("path", "");

                    getContentResolver().update(uri, value, selection, null);
                }
            }

        }
    }

    /**
     * Clears and interrupts the foreground side, then the background side, cancelling each
     * listener's transfer. It then resets every row on every drive whose operation column is 2 or
     * 3.
     */
    private void cancelAllDownload() {
        Log.i(TAG, "cancel all download, mode = foreground");
        synchronized (mForeGroundDownloadQueueLock) {
            mForeGroundDownloadQueue.clear();
        }
        if (mForeGroundDownloadThread != null
                && mForeGroundDownloadThread.isAlive()) {
            mForeGroundDownloadThread.interrupt();
        }
        cancelDownloadProgress(MODE_FOREGROUND);

        Log.i(TAG, "cancel all download, mode = background");

        synchronized (mBackGroundDownloadQueueLock) {
            // Each queued background item gets a completion broadcast without a status before the
            // queue is cleared. The running item instead reports through its thread or listener
            // when its cancel lands.
            for (FileInfo fileInfo : mBackGroundDownloadQueue) {
                Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
                intent.putExtra(EXTRA_MODE, MODE_BACKGROUND);
                intent.putExtra(EXTRA_ITEM_ID, fileInfo.mDBId);
                intent.putExtra(EXTRA_ITEM_DIRECTORY, fileInfo.mCurrentDir);
                mService.sendBroadcast(intent);
            }
            mBackGroundDownloadQueue.clear();
        }
        if (mBackGroundDownloadThread != null
                && mBackGroundDownloadThread.isAlive()) {
            mBackGroundDownloadThread.interrupt();
        }
        cancelDownloadProgress(MODE_BACKGROUND);

        // Drive ids are read from drive_cache, so rows on every known drive are reset, not only
        // those of queued items.
        Uri uri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "drive_cache");
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri,
                    Def.DriveCacheProjection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                ContentValues updateValues = new ContentValues();
                updateValues.put("operation", Def.OPERATION_NONE);
                updateValues.put("status", Def.STATUS_UNKNOWN);
                updateValues.put("path", "");
                do {
                    long driveId = cursor
                            .getLong(Def.DriveCacheColumn.DRIVE_ID_IDX.ordinal());
                    uri = Utils.buildHistoryTableUri(driveId);
                    if (uri != null) {
                        String selection = "operation=2 OR operation=3";
                        getContentResolver().update(uri, updateValues, selection,
                                null);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "query downloading item from DB error !!");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * This fails every queued item of the drive and marks the active background and foreground
     * items with downloadStatus. The listener's onFinish reads that mark; STATUS_FAILED_UNLINK in
     * particular is passed on. A driveId of 0 does nothing.
     */
    private void cancelDeviceDownload(long driveId, int downloadStatus) {
        if (driveId != 0) {
            synchronized (mBackGroundDownloadQueueLock) {
                // Works on an array copy, so items can be removed from the queue inside the loop
                // while the lock is held.
                FileInfo[] queueArray = mBackGroundDownloadQueue
                        .toArray(new FileInfo[0]);
                if (queueArray != null) {
                    for (FileInfo fileInfo : queueArray) {
                        if (fileInfo != null && fileInfo.mDriveId == driveId) {
                            boolean convertToPDF = (fileInfo.mOper == Def.OPERATION_DOWNLOAD_PDF);
                            boolean isZip = (fileInfo.mOper == Def.OPERATION_ZIP_FILE_IN_ZIP);
                            // Each queued item of the drive gets a failed notification carrying
                            // downloadStatus, so a STATUS_FAILED_UNLINK row shows the unlink text
                            // without Retry.
                            pushFailedNotification(downloadStatus,
                                                   fileInfo.mDriveId,
                                                   fileInfo.mDBId,
                                                   fileInfo.getDisplayName(),
                                                   fileInfo.mRequestId,
                                                   isZip,
                                                   convertToPDF,
                                                   fileInfo.mZipPassword,
                                                   fileInfo.mOperPath);


                            mBackGroundDownloadQueue.remove(fileInfo);
                            Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
                            intent.putExtra(EXTRA_MODE, MODE_BACKGROUND);
                            intent.putExtra(EXTRA_ITEM_ID, fileInfo.mDBId);
                            intent.putExtra(EXTRA_ITEM_DIRECTORY, fileInfo.mCurrentDir);
                            mService.sendBroadcast(intent);

                            // The row goes back to idle, while the notification above still shows
                            // the failure.
                            Uri uri = Utils.buildHistoryTableUri(driveId);
                            if (uri != null) {
                                ContentValues value = new ContentValues();
                                value.put("operation", Def.OPERATION_NONE);
                                value.put("status", Def.STATUS_UNKNOWN);
                                value.put("path", "");

                                String selection = "_id=" + fileInfo.mDBId;
                                getContentResolver()
                                        .update(uri, value, selection, null);
                            }
                        }
                    }
                }
            }
            // current background downloading
            if (mBackgroundProgressListener != null) {
                // The active background transfer only gets a failed notification here. Its
                // database state is written when its onFinish runs.
                FileInfo fileInfo = mBackgroundProgressListener
                        .getDownloadingFileItem();
                if (fileInfo != null) {
                    boolean convertToPDF = (fileInfo.mOper == Def.OPERATION_DOWNLOAD_PDF);
                    boolean isZip = (fileInfo.mOper == Def.OPERATION_ZIP_FILE_IN_ZIP);
                    pushFailedNotification(downloadStatus,
                                           fileInfo.mDriveId,
                                           fileInfo.mDBId,
                                           fileInfo.getDisplayName(),
                                           fileInfo.mRequestId,
                                           isZip,
                                           convertToPDF,
                                           fileInfo.mZipPassword,
                                           fileInfo.mOperPath);
                }
            }

            // Foreground items of the drive are removed without broadcasts. The batch end is
            // reported by whichever cancel path ends the thread or transfer.
            synchronized (mForeGroundDownloadQueueLock) {
                FileInfo[] queueArray = mForeGroundDownloadQueue
                        .toArray(new FileInfo[0]);
                if (queueArray != null) {
                    for (FileInfo fileInfo : queueArray) {
                        if (fileInfo != null && fileInfo.mDriveId == driveId) {
                            mForeGroundDownloadQueue.remove(fileInfo);
                        }
                    }
                }
            }

            boolean isCancelled = false;
            FileInfo myDownloadingFileInfo = null;
            if (mBackGroundDownloadThread != null
                    && mBackGroundDownloadThread.isAlive()) {
                myDownloadingFileInfo = mBackGroundDownloadThread.getDownloadingFileItem();
                if (myDownloadingFileInfo != null
                        && myDownloadingFileInfo.mDriveId == driveId) {
                    // Marking the item first lets a later onFinish with CANCEL report
                    // STATUS_FAILED_UNLINK instead of a plain cancel.
                    myDownloadingFileInfo.mOperStatus = downloadStatus;
                    mBackGroundDownloadThread.interrupt();
                    isCancelled = true;
                }
            }

            // For a background transfer in flight the item is only marked. No cancel request is
            // sent for its transfer here.
            if (!isCancelled && mBackgroundProgressListener != null) {
                myDownloadingFileInfo = mBackgroundProgressListener.getDownloadingFileItem();
                if (myDownloadingFileInfo != null
                        && myDownloadingFileInfo.mDriveId == driveId) {
                    myDownloadingFileInfo.mOperStatus = downloadStatus;
                }
            }

            // Reset so the foreground checks below do not depend on the background result.
            isCancelled = false;
            if (mForeGroundDownloadThread != null
                    && mForeGroundDownloadThread.isAlive()) {
                myDownloadingFileInfo = mForeGroundDownloadThread.getDownloadingFileItem();
                if (myDownloadingFileInfo != null
                        && myDownloadingFileInfo.mDriveId == driveId) {
                    myDownloadingFileInfo.mOperStatus = downloadStatus;
                    mForeGroundDownloadThread.interrupt();
                    isCancelled = true;
                }
            }

            if (!isCancelled && mForegroundProgressListener != null) {
                myDownloadingFileInfo = mForegroundProgressListener.getDownloadingFileItem();
                if (myDownloadingFileInfo != null
                        && myDownloadingFileInfo.mDriveId == driveId) {
                    myDownloadingFileInfo.mOperStatus = downloadStatus;

                    cancelDownloadProgress(MODE_FOREGROUND);
                }
            }
        }
    }

    private void resumeDownload() {
        // query all downloading file from DB
        QueryDownloadingItemThread queryItem = new QueryDownloadingItemThread();
        queryItem.start();
    }

    /**
     * Re-queues one zip placeholder under a new request id. It needs a drive id and both ids, and
     * it returns early if any is missing or no row has the old id.
     */
    private void retryDownloadAsZip(Intent intent) {
        long driveId = intent.getLongExtra(EXTRA_DRIVE_ID, -1);
        if (driveId == -1) {
            Log.e(TAG, "retry download as zip request driveId == null");
            return;
        }
        String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
        if (requestId == null || requestId.length() <= 0) {
            Log.e(TAG, "retry download as zip request requestId == null");
            return;
        }
        String newRequestId = intent.getStringExtra(EXTRA_NEW_REQUEST_ID);
        if (newRequestId == null || newRequestId.length() <= 0) {
            Log.e(TAG, "retry download as zip request newRequestId == null");
            return;
        }

        Uri uri = Utils.buildHistoryTableUri(driveId);
        // The request id is bound as a selection argument, so it is not pasted into the SQL text.
        String selection = "request_id=?";
        String[] selectionArgs = new String[] { requestId };

        ArrayList<FileInfo> fileInfoList = queryFileInfoFromHistoryTable(driveId, selection, selectionArgs);
        if (fileInfoList == null || fileInfoList.size() <= 0) {
            Log.e(TAG, "query from db error while retry add to zip, selection: " + selection);
            return;
        }

        // Every row that had the old request id is moved to the new id, the zip operation and
        // STATUS_PAUSED in one update.
        ContentValues value = new ContentValues();
        try {
            value.put("request_id", newRequestId);
            value.put("operation", Def.OPERATION_ZIP_FILE_IN_ZIP);
            value.put("status", Def.STATUS_PAUSED);
            mService.getContentResolver().update(uri, value, selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, "update item error! selection = " + selection);
            return;
        }

        // Only the first matching row is queued. Its zip member ids came back from the ids_in_zip
        // column, so zipFileInZip can rebuild the same request.
        FileInfo fileInfo = fileInfoList.get(0);

        fileInfo.mRequestId = newRequestId;
        fileInfo.mOper = Def.OPERATION_ZIP_FILE_IN_ZIP;
        fileInfo.mOperStatus = Def.STATUS_PAUSED;

        pushWaitingNotification(fileInfo.mDriveId,
                                fileInfo.mDBId,
                                fileInfo.getDisplayName(),
                                fileInfo.mRequestId,
                                fileInfo.mOper == Def.OPERATION_ZIP_FILE_IN_ZIP);

        // Always queues in background mode, because the retry comes from a notification.
        addToDownloadQueue(fileInfo, MODE_BACKGROUND);
        startBackGroundDownloadThread(false);
    }

    /**
     * Connecting on mobile while mobile syncing is off marks the network as down. Later cancels
     * then keep items as failed (STATUS_FAILED) instead of resetting them, and a later disconnect
     * does not cancel again.
     */
    private void onMobileNetworkConnectionChanged(NetworkInfo.State state) {
        if (state == NetworkInfo.State.CONNECTED
                && !Sys.getMobileNetworkSyncing(mService)) {
            mIsNetworkConnected = false;
        }
        Log.v(TAG, "Mobile State : " + state.toString());
    }

    /**
     * A Wi-Fi drop cancels everything only while mobile syncing is off. With mobile syncing on,
     * transfers may go on over the mobile network.
     */
    private void onWifiNetworkConnectionChanged(NetworkInfo.State state) {
        if (state == NetworkInfo.State.DISCONNECTED
                && !Sys.getMobileNetworkSyncing(mService)) {
            cancelAllDownloadThread();
        }
        Log.v(TAG, "Wifi State : " + state.toString());
    }

    /**
     * Empties both queues and stops both modes. Rows of items that were only queued are left
     * untouched. The running items report through their own cancel paths, which read
     * mIsNetworkConnected to pick STATUS_FAILED or a reset.
     */
    private void cancelAllDownloadThread() {
        clearAllDownloadQueue();

        if (mBackGroundDownloadThread != null
                && mBackGroundDownloadThread.isAlive()) {
            mBackGroundDownloadThread.interrupt();
        }

        cancelDownloadProgress(MODE_BACKGROUND);

        if (mForeGroundDownloadThread != null
                && mForeGroundDownloadThread.isAlive()) {
            mForeGroundDownloadThread.interrupt();
        }

        cancelDownloadProgress(MODE_FOREGROUND);
    }

    /**
     * newThread is true when backgroundDownloadNext calls from the ending thread or from a
     * listener callback, where the old thread may still count as alive. If the listener still has
     * a transfer in flight, no thread is started, because its onFinish will start the next one.
     */
    private void startBackGroundDownloadThread(boolean newThread) {
        if (newThread || mBackGroundDownloadThread == null
                || !mBackGroundDownloadThread.isAlive()) {
            L.i(TAG, "new BackGroundDownloadThread");

            if (mBackgroundProgressListener == null) {
                mBackgroundProgressListener = new DownloadProgressListener();
            }
            if (!mBackgroundProgressListener.isDownloading()) {
                mBackGroundDownloadThread = new DownloadThread(MODE_BACKGROUND);
                mBackGroundDownloadThread.start();
            }
        } else {
            L.i(TAG, "BackGroundDownload thread is already running.");
        }
    }

    /**
     * Same rules as the background start, for the foreground thread and listener.
     */
    private void startForeGroundDownloadThread(boolean forceStart) {
        if (forceStart || mForeGroundDownloadThread == null
                || !mForeGroundDownloadThread.isAlive()) {
            L.i(TAG, "new ForeGroundDownloadThread");

            if (mForegroundProgressListener == null) {
                mForegroundProgressListener = new DownloadProgressListener();
            }
            if (!mForegroundProgressListener.isDownloading()) {
                mForeGroundDownloadThread = new DownloadThread(MODE_FOREGROUND);
                mForeGroundDownloadThread.start();
            }
        } else {
            L.i(TAG, "ForeGroundDownload thread is already running.");
        }
    }

    /**
     * Copies a finished cache file to the item's export destination. It acts only on result 1 with
     * a non-null mOperPath, and returns any other result unchanged. Otherwise it returns 5 for too
     * little space, 0 for a folder or copy failure, and 1 when the copy is done.
     */
    private int saveToDestination(int downloadResult, FileInfo fileInfo) {
        if (fileInfo == null || downloadResult != 1)
            return downloadResult;

        String desPath = fileInfo.mOperPath;
        if (desPath == null) {
            return downloadResult;
        }

        boolean isSAFDocument = false;
        // A document URI is written in place. A plain folder path instead gets a file named after
        // the item inside it.
        Uri desUri = Uri.parse(desPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            isSAFDocument = DocumentsContract.isDocumentUri(mService, desUri);
        }

        // The source is the physical path the caller set on this FileInfo, which is the cache
        // file.
        File srcFile = new File(fileInfo.getPhysicalPath());
        File desFolder = null;
        long desFreeSpace = -1;

        if (isSAFDocument) {
            desFolder = getFileFromSAFUri(desUri);
            if (desFolder != null) {
                desFreeSpace = Sys.getSDFreeSpace(desFolder.getAbsolutePath());
            }
        } else {
            desFreeSpace = Sys.getSDFreeSpace(desPath);
        }

        Log.i(TAG, "sdcard free space : " + desFreeSpace + ", file size : "
                + fileInfo.mSize);

        // A free-space value below 0 means it could not be read, so the copy is tried anyway.
        if (desFreeSpace >= 0 && desFreeSpace < srcFile.length()) {
            downloadResult = 5;
        } else {
            // shortcut is saved with the target name
            String desName = fileInfo.getDisplayName();
            // A file shortcut is saved under its target's name.
            if (fileInfo.getType() == Def.TYPE_FILE_SHORTCUT) {
                desName = fileInfo.mTargetName;
            }

            File desFile = null;
            if (!isSAFDocument) {
                desFolder = new File(desPath);
                desFile = new File(desPath + "/" + desName);
                if (desFolder == null || desFile == null) {
                    return 0;
                }

                // Make folder
                if (!desFolder.exists()) {
                    // Creates missing parent folders. A folder that still cannot be written to
                    // returns 0.
                    desFolder.mkdirs();
                }

                if (!desFolder.canWrite()) {
                    return 0;
                }

                // Splits the name at the last dot only when the dot is neither first nor last. For
                // example, "report.pdf" gives "report" and ".pdf", while ".profile" and "notes."
                // are kept whole.
                String desFileName = desName;
                String desFilePrefix = desFileName;
                String desFilePostfix = "";
                int idxPostfix = desFileName.lastIndexOf(".");
                if (idxPostfix > 0 && idxPostfix < desFileName.length() - 1) {
                    desFilePrefix = desFileName.substring(0, idxPostfix);
                    desFilePostfix = desFileName.substring(idxPostfix);
                }

                // Picks the first free name. For example, if "report.pdf" exists, "report (2).pdf"
                // is tried, then "report (3).pdf", and so on.
                int i = 2;
                while (desFile.exists()) {
                    desFile = new File(desPath + "/" + desFilePrefix + " (" + i
                            + ")" + desFilePostfix);
                    i++;
                }
            }
            // Save file to destination
            FileInputStream fis = null;
            OutputStream os = null;
            try {
                // Open input stream
                fis = new FileInputStream(srcFile);

                // Open output stream
                if (isSAFDocument) {
                    // For a document URI the stream opens the existing document, so no renaming
                    // step applies to it.
                    os = getContentResolver().openOutputStream(desUri);
                } else {
                    os = new FileOutputStream(desFile);
                }
                // Copy file
                byte[] buffer = new byte[Def.COPY_BUFFER_SIZE];
                int len = 0;
                while ((len = fis.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
                os.close();
                fis.close();
            } catch (Exception e) {
                Log.e(TAG, "copy file error");
                e.printStackTrace();
                // Any exception while opening or copying returns 0, which toastDownloadResult
                // shows as the export-failed text.
                return 0;
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only image, video and audio files are sent to the media scanner.
            String mimeType = Utils.getFileMimeType(fileInfo.getPhysicalPath());
            if (Utils.isImage(mimeType) || Utils.isVideo(mimeType) || Utils.isAudio(mimeType)) {
                if (isSAFDocument) {
                    if (desFolder != null) {
                        // For a document destination the folder found through getFileFromSAFUri is
                        // scanned, because there is no File for the document itself.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(desFolder));
                        sendBroadcast(scanIntent);
                    }
                } else {
                    if (desFile != null) {
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(desFile));
                        sendBroadcast(scanIntent);
                    }
                }
            }

            return 1;
        }

        return downloadResult;
    }

    /**
     * Maps an external-storage document URI to a File. It returns null for any other authority, or
     * when no storage volume holds the path. A URI with no authority is also let through.
     */
    private File getFileFromSAFUri(Uri uri) {
        File file = null;

        String authority = uri.getAuthority();
        if (authority != null && !authority.equals("com.android.externalstorage.documents")) {
            return null;
        }

        // (ex:content://com.android.externalstorage.documents/document/primary%3ADownload%2Foo.docx) primary:Download/oo.docx
        String encodedPath = uri.getPath();
        // Keeps the text after the first colon. For example, "/document/1A2B-3C4D:Music/x.mp3"
        // gives "Music/x.mp3".
        String path = encodedPath.substring(encodedPath.indexOf(":") + 1);
        Log.i(TAG, "getFileFromDocumentUri, uri = " + uri + ", encodedPath = " + encodedPath + ", path = " + path);
        if (encodedPath.startsWith("/document/primary")) {
            String extStorapePath = Environment.getExternalStorageDirectory().toString();
            file = new File(extStorapePath + "/" + path);
        } else {
            // For a volume other than the primary one, each folder under the ANDROID_STORAGE
            // directory is tried as the volume root.
            String externalStoragePath = System.getenv("ANDROID_STORAGE");
            if (externalStoragePath != null && externalStoragePath.length() > 0) { //ANDROID_STORAGE=/storage
                File storage = new File(externalStoragePath);
                // The first root where the path exists wins. If none match, file ends as null.
                for (File s : storage.listFiles()) {
                    file = new File(s + "/" + path);
                    if (file.exists()) {
                        break;
                    } else {
                        file = null;
                    }
                }
            }
        }
        return file;
    }

    /**
     * Empties one mode's queue under its lock without touching the database.
     */
    private void clearDownloadQueue(int mode) {
        if (mode == MODE_BACKGROUND) {
            synchronized (mBackGroundDownloadQueueLock) {
                mBackGroundDownloadQueue.clear();
            }
        } else {
            synchronized (mForeGroundDownloadQueueLock) {
                mForeGroundDownloadQueue.clear();
            }
        }
    }

    /**
     * Writes the result status and plug-in error to the item's row, in background mode only. A
     * downloadResult of -1 also resets the operation and clears the path.
     */
    private void updateDBDownloadComplete(int downloadResult, int pluginError,
                                          FileInfo downloadingFileInfo, int mode) {
        if (downloadingFileInfo != null && mode == MODE_BACKGROUND) {
            Uri uri = Utils.buildHistoryTableUri(downloadingFileInfo.mDriveId);
            ContentValues value = new ContentValues();
            value.put("status", downloadResult);
            value.put("err_code", pluginError);
            if (downloadResult == -1) {
                value.put("operation", Def.OPERATION_NONE);
                value.put("path", "");
            }

            getContentResolver().update(uri, value,
                    "_id=" + downloadingFileInfo.mDBId,
                    null);
        }
    }

    /**
     * Broadcasts progress. Both items must be non-null, and the downloaded size is read from the
     * converted item, which the listener updates.
     */
    private void postDownloadProgress(int mode, FileInfo downloadingFile,
                                      FileInfo convertedFile) {
        if (convertedFile == null || downloadingFile == null) {
            return;
        }

        Intent intent = new Intent(ACTION_DOWNLOAD_UPDATE_PROGRESS);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_ITEM_ID, downloadingFile.mDBId);
        intent.putExtra(EXTRA_ITEM_DIRECTORY, downloadingFile.mCurrentDir);
        intent.putExtra(EXTRA_ITEM_DOWNLOADED_SIZE,
                convertedFile.mDownloadedSize);
        // The foreground counters are included even for background items.
        intent.putExtra(EXTRA_CURRENT_INDEX, mForgroundIndex);
        intent.putExtra(EXTRA_TOTAL_COUNT, mForgroundTotalCount);
        intent.putExtra(EXTRA_ARG, mArg);
        // A file shortcut reports its target's size as the full size.
        long itemSize = convertedFile.mSize;
        // shortcut
        if (downloadingFile.getType() == Def.TYPE_FILE_SHORTCUT) {
            itemSize = downloadingFile.mTargetSize;
        }
        intent.putExtra(EXTRA_ITEM_FULL_SIZE, itemSize);
        mService.sendBroadcast(intent);
    }

    /**
     * A null item sends nothing. Otherwise it reports the row id, folder, counters, status and
     * plug-in error.
     */
    private void postDownloadComplete(int result, int pluginError, int mode,
                                      FileInfo downloadingFileInfo) {
        if (downloadingFileInfo != null) {
            Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
            intent.putExtra(EXTRA_MODE, mode);
            intent.putExtra(EXTRA_ITEM_ID, downloadingFileInfo.mDBId);
            intent.putExtra(EXTRA_ITEM_DIRECTORY,
                    downloadingFileInfo.mCurrentDir);
            intent.putExtra(EXTRA_CURRENT_INDEX, mForgroundIndex);
            intent.putExtra(EXTRA_TOTAL_COUNT, mForgroundTotalCount);
            intent.putExtra(EXTRA_ARG, mArg);
            intent.putExtra(EXTRA_DOWNLOAD_STATUS, result);
            intent.putExtra(EXTRA_PLUGIN_ERROR, pluginError);
            mService.sendBroadcast(intent);
        }
    }

    /**
     * Sends the single batch result and then resets the per-batch state. A pending hide-dialog
     * flag replaces the result, the converted list is attached only when mSendConverted is set,
     * and the retry list only when it is non-empty.
     */
    private void postForegroundDownloadFinish(int result, int pluginError) {
        Intent intent = new Intent(ACTION_DOWNLOAD_FOREGROUND_FINISH);
        intent.putExtra(EXTRA_MODE, MODE_FOREGROUND);
        intent.putExtra(EXTRA_CURRENT_INDEX, mForgroundIndex);
        intent.putExtra(EXTRA_TOTAL_COUNT, mForgroundTotalCount);
        intent.putExtra(EXTRA_DOWNLOAD_RESULT, result);
        // If the last cancel asked to hide the error dialog, the result is replaced with
        // RESPONSE_CONTENT_CANCEL_DOWNLOAD_HIDE_ERR_DIALOG.
        if (mIsCancelDownloadHideErrDialog)
            intent.putExtra(EXTRA_DOWNLOAD_RESULT, Def.RESPONSE_CONTENT_CANCEL_DOWNLOAD_HIDE_ERR_DIALOG);

        intent.putExtra(EXTRA_PLUGIN_ERROR, pluginError);
        intent.putExtra(EXTRA_ARG, mArg);

        if (mSendConverted) {
            intent.putExtra(EXTRA_CONVERTED_LIST, mConvertedFileList);
        }
        if (mForegroundRetryFileList != null
                && mForegroundRetryFileList.size() > 0) {
            intent.putExtra(EXTRA_RETRY_LIST, mForegroundRetryFileList);
        }

        // Counters, flags and lists are cleared only after the broadcast has been sent.
        mService.sendBroadcast(intent);
        mIsCancelDownloadHideErrDialog = false;
        mForgroundIndex = 0;
        mForgroundTotalCount = 0;
        mConvertedFileList.clear();
        mForegroundRetryFileList.clear();

        // Stops the service only when both queues are empty at this point.
        if (mBackGroundDownloadQueue.isEmpty()
                && mForeGroundDownloadQueue.isEmpty()) {
            stopService();
        }
    }

    /**
     * Called when a background item ends. It starts a fresh thread if items remain, otherwise it
     * asks the service to stop once the foreground queue is also empty.
     */
    private void backgroundDownloadNext() {
        if (!mBackGroundDownloadQueue.isEmpty()) {
            startBackGroundDownloadThread(true);
        } else {
            if (mForeGroundDownloadQueue == null
                    || mForeGroundDownloadQueue.isEmpty()) {
                stopService();
            }
        }
    }

    /**
     * The result passed in becomes the batch result only for the last item. Earlier failures show
     * up only through mForegroundRetryFileList.
     */
    private void foregroundDownloadNext(int foregroundDownloadResult,
                                        int pluginError) {
        if (!mForeGroundDownloadQueue.isEmpty()) {
            startForeGroundDownloadThread(true);
        } else {
            postForegroundDownloadFinish(foregroundDownloadResult, pluginError);
        }
    }

    // Get PendingIntent
    private PendingIntent getRetryIntent(int mode, long driveId, int DbID,
                                         String requestId, boolean isZip, boolean convertToPDF,
                                         String zipPassword, String exportPath) {

        // The intent carries only an action string, with no component set.
        Intent intent = new Intent(SERVICE_INTENT);
        if (isZip) {
            // retry download as zip
            String newRequestId = Utils.generateRequestID(driveId);
            intent.putExtra(EXTRA_ACTION, ACTION_RETRY_DOWNLOAD_AS_ZIP);
            intent.putExtra(EXTRA_DRIVE_ID, driveId);
            intent.putExtra(EXTRA_REQUEST_ID, requestId);
            intent.putExtra(EXTRA_NEW_REQUEST_ID, newRequestId);
            intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
        } else {
            // retry download
            intent.putExtra(EXTRA_MODE, MODE_BACKGROUND);
            intent.putExtra(EXTRA_DRIVE_ID, driveId);
            int[] dbIDs = new int[1];
            dbIDs[0] = DbID;
            intent.putExtra(EXTRA_DB_ID, dbIDs);
            intent.putExtra(EXTRA_ACTION, ACTION_START_DOWNLOAD);
            intent.putExtra(EXTRA_ZIP_PASSWORD, zipPassword);
            if (exportPath != null) {
                intent.putExtra(EXTRA_EXPORT_PATH, exportPath);
            }
            intent.putExtra(EXTRA_IS_CONVERT_PDF, convertToPDF);
            intent.putExtra(EXTRA_ZIP_FILE_IN_ZIP, isZip);
            intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
        }
        // mode is really the button's view id here, so Retry and Download Original get different
        // request codes for the same row. FLAG_UPDATE_CURRENT refreshes the extras when the same
        // code is used again.
        return PendingIntent.getService(mService, mode + DbID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the Cancel button intent. It is explicit to this class, and its single int
     * EXTRA_DB_ID is what the background cancel path reads.
     */
    private PendingIntent getCancelIntent(long driveId, int DbID,
                                          String requestId, boolean isZip) {
        // cancel
        Intent intent = new Intent(getApplicationContext(),
                DownloadService.class);
        intent.setAction(DownloadService.SERVICE_INTENT);
        intent.putExtra(DownloadService.EXTRA_ACTION, DownloadService.ACTION_CANCEL_DOWNLOAD);
        intent.putExtra(DownloadService.EXTRA_DRIVE_ID, driveId);
        intent.putExtra(DownloadService.EXTRA_DB_ID, DbID);
        intent.putExtra(DownloadService.EXTRA_ZIP_FILE_IN_ZIP, isZip);
        intent.putExtra(DownloadService.EXTRA_REQUEST_ID, requestId);
        intent.putExtra(DownloadService.EXTRA_FROM_NOTIFICATION, true);

        // Adding the row id to the button's view id gives each row its own cancel PendingIntent.
        return PendingIntent.getService(mService,
                R.id.btn_cancel + DbID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Posts under the row id, so a newer waiting, progress or failed view replaces the older one
     * for that row. Ongoing notifications cannot be swiped away.
     */
    private void pushNotification(CharSequence contentText,
                                  RemoteViews notifyContentView, int DbID) {
        mNotifyBuilder
                .setContent(notifyContentView)
                .setTicker(contentText)
                .setSmallIcon(R.drawable.stat_notify_available_offline_light)
                .setOnlyAlertOnce(true)
                .setOngoing(true);

        mNotificationManager.notify(DbID, mNotifyBuilder.build());
    }

    /**
     * Shows only the title, the "waiting" text and, on API 11 and up, the Cancel button.
     */
    private void pushWaitingNotification(long driveId, int DbID, String name,
                                         String requestId, boolean isZip) {

        // Set RemoteViews
        RemoteViews notifyContentView = new RemoteViews(mService.getPackageName(), R.layout.notification);
        notifyContentView.setViewVisibility(R.id.btn_retry, View.GONE);
        notifyContentView.setViewVisibility(R.id.btn_original, View.GONE);
        notifyContentView.setViewVisibility(R.id.notification_text, View.VISIBLE);
        notifyContentView.setViewVisibility(R.id.notification_progress, View.GONE);
        notifyContentView.setViewVisibility(R.id.notification_percent, View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notifyContentView.setImageViewResource(R.id.btn_cancel,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_cancel_dark : R.drawable.ic_cancel);
            PendingIntent pCancel = getCancelIntent(driveId, DbID,
                    requestId, isZip);
            notifyContentView.setOnClickPendingIntent(R.id.btn_cancel, pCancel);
        } else {
            notifyContentView.setViewVisibility(R.id.btn_cancel, View.GONE);
        }

        notifyContentView.setImageViewResource(R.id.notification_img, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.stat_notify_available_offline_dark : R.drawable.stat_notify_available_offline_light);
        CharSequence contentText = mService.getText(R.string.waiting);

        notifyContentView.setTextViewText(R.id.notification_title, name);
        notifyContentView.setTextViewText(R.id.notification_text, contentText);

        pushNotification(contentText, notifyContentView, DbID);
    }

    /**
     * Same layout as the waiting view, with text that depends on whether the item is a zip build
     * or a PDF conversion.
     */
    private void pushConvertNotification(long driveId, int DbID, String name,
                                         String requestId, boolean isZip) {
        // Set RemoteViews
        RemoteViews notifyContentView = new RemoteViews(mService.getPackageName(), R.layout.notification);
        notifyContentView.setViewVisibility(R.id.btn_retry, View.GONE);
        notifyContentView.setViewVisibility(R.id.btn_original, View.GONE);
        // Set contentView
        notifyContentView.setViewVisibility(R.id.notification_text, View.VISIBLE);
        notifyContentView.setViewVisibility(R.id.notification_progress, View.GONE);
        notifyContentView.setViewVisibility(R.id.notification_percent, View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notifyContentView.setImageViewResource(R.id.btn_cancel,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_cancel_dark : R.drawable.ic_cancel);
            PendingIntent pCancel = getCancelIntent(driveId, DbID,
                    requestId, isZip);
            notifyContentView.setOnClickPendingIntent(R.id.btn_cancel, pCancel);
        } else {
            notifyContentView.setViewVisibility(R.id.btn_cancel, View.GONE);
        }

        notifyContentView.setImageViewResource(R.id.notification_img, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.stat_notify_available_offline_dark : R.drawable.stat_notify_available_offline_light);

        CharSequence contentText;
        if (isZip) {
            contentText = mService.getText(R.string.compressing_as_zip);
        } else {
            contentText = mService.getText(R.string.converting_to_pdf);
        }

        notifyContentView.setTextViewText(R.id.notification_title, name);
        notifyContentView.setTextViewText(R.id.notification_text,
                contentText);

        pushNotification(contentText, notifyContentView, DbID);
    }

    /**
     * percent is expected to be 0 to 100, since it is both the bar position against a maximum of
     * 100 and the label text.
     */
    private void pushProgressNotification(long driveId, int DbID, String name,
                                          String requestId, int percent, boolean isZip) {

        RemoteViews notifyContentView = new RemoteViews(mService.getPackageName(), R.layout.notification);
        notifyContentView.setViewVisibility(R.id.btn_retry, View.GONE);
        notifyContentView.setViewVisibility(R.id.btn_original, View.GONE);
        notifyContentView.setViewVisibility(R.id.notification_text, View.GONE);
        notifyContentView.setViewVisibility(R.id.notification_progress, View.VISIBLE);
        notifyContentView.setViewVisibility(R.id.notification_percent, View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notifyContentView.setImageViewResource(R.id.btn_cancel,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_cancel_dark : R.drawable.ic_cancel);
            PendingIntent pCancel = getCancelIntent(driveId, DbID,
                    requestId, isZip);
            notifyContentView.setOnClickPendingIntent(R.id.btn_cancel, pCancel);
        } else {
            notifyContentView.setViewVisibility(R.id.btn_cancel, View.GONE);
        }

        notifyContentView.setImageViewResource(R.id.notification_img, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.stat_notify_available_offline_dark : R.drawable.stat_notify_available_offline_light);

        notifyContentView.setTextViewText(R.id.notification_percent, String.valueOf(percent) + "% ");
        notifyContentView.setProgressBar(R.id.notification_progress, 100, percent, false);

        CharSequence contentText = mService.getText(R.string.downloading);
        notifyContentView.setTextViewText(R.id.notification_title, name);

        pushNotification(contentText, notifyContentView, DbID);
    }

    /**
     * Shown when a background item fails. Retry and Cancel appear on API 11 and up. Download
     * Original also appears for a PDF conversion failure (STATUS_FAILED_CONVERT_PDF) when the
     * destination is not a SAF document.
     */
    private void pushFailedNotification(int downloadResult, long driveId,
                                        int DbID, String name, String requestId, boolean isZip,
                                        boolean convertToPDF, String zipPassword, String exportPath) {
        // Set RemoteViews
        RemoteViews notifyContentView = new RemoteViews(mService.getPackageName(), R.layout.notification);
        notifyContentView.setViewVisibility(R.id.notification_text, View.VISIBLE);
        notifyContentView.setViewVisibility(R.id.notification_progress, View.GONE);
        notifyContentView.setViewVisibility(R.id.notification_percent, View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notifyContentView.setImageViewResource(R.id.btn_retry,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_retry_dark : R.drawable.ic_retry);
            notifyContentView.setImageViewResource(R.id.btn_cancel,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_cancel_dark : R.drawable.ic_cancel);

            // Document URIs need API 19. Below that, or with no export path, the destination
            // counts as a plain path.
            boolean isSAFDocument = false;
            Uri destUri = (exportPath != null) ? Uri.parse(exportPath) : null;

            if (destUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                isSAFDocument = DocumentsContract.isDocumentUri(mService, destUri);
            }

            // convert to PDF failed, offer to download the original file
            if (downloadResult == Def.STATUS_FAILED_CONVERT_PDF && !isSAFDocument) {
                notifyContentView.setImageViewResource(R.id.btn_original,
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_download_original_dark : R.drawable.ic_download_original);
                notifyContentView.setViewVisibility(R.id.btn_original, View.VISIBLE);
                PendingIntent pOriginal = getRetryIntent(
                        R.id.btn_original, driveId, DbID, requestId,
                        false, false, zipPassword, exportPath);
                notifyContentView.setOnClickPendingIntent(R.id.btn_original,
                        pOriginal);
            } else {
                notifyContentView.setViewVisibility(R.id.btn_original, View.GONE);
            }

            // Retry re-sends the original choice of zip and PDF, while Download Original always
            // sends both as false.
            PendingIntent pRetry = getRetryIntent(
                    R.id.btn_retry, driveId, DbID,
                    requestId, isZip, convertToPDF, zipPassword, exportPath);
            notifyContentView.setOnClickPendingIntent(R.id.btn_retry, pRetry);
            PendingIntent pCancel = getCancelIntent(driveId, DbID,
                    requestId, isZip);
            notifyContentView.setOnClickPendingIntent(R.id.btn_cancel, pCancel);
        } else {
            notifyContentView.setViewVisibility(R.id.btn_retry, View.GONE);
            notifyContentView.setViewVisibility(R.id.btn_cancel, View.GONE);
            notifyContentView.setViewVisibility(R.id.btn_original, View.GONE);
        }

        notifyContentView.setImageViewResource(
                R.id.notification_img, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.stat_notify_available_offline_dark : R.drawable.stat_notify_available_offline_light);

        CharSequence contentText;
        // Only the unlink, full-storage and PDF-conversion statuses have their own text. Every
        // other status shows the generic failure text.
        switch (downloadResult) {
            case Def.STATUS_FAILED_UNLINK:
                contentText = mService
                        .getString(R.string.upload_file_unlink);
                // This runs after the buttons are set up, so STATUS_FAILED_UNLINK hides Retry even
                // though it was set up above.
                notifyContentView.setViewVisibility(R.id.btn_retry, View.GONE);
                break;

            case Def.STATUS_FAILED_FULL_STORAGE:
                contentText = mService
                        .getString(R.string.message_no_enough_space);
                break;

            case Def.STATUS_FAILED_CONVERT_PDF:
                contentText = mService
                        .getString(R.string.convert_to_pdf_failed);
                break;

            default:
                contentText = mService
                        .getText(R.string.notification_message_download_fail);
                break;
        }

        notifyContentView.setTextViewText(R.id.notification_title, name);
        notifyContentView.setTextViewText(R.id.notification_text,
                contentText);
        pushNotification(contentText, notifyContentView, DbID);
    }

    /**
     * Replaces the row's ongoing notification with a dismissible one whose tap opens the cache
     * file, not the exported copy, in a viewer chosen by MIME type.
     */
    private void pushCompleteNotification(int DbID, String name, String path) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(path));
        String mimeType = Utils.getFileMimeType(path);

        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

        // The URI comes from Uri.fromFile on the cache path, and read permission is granted along
        // with it.
        PendingIntent pIntent = PendingIntent.getActivity(mService, 1,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        CharSequence tickerText = mService
                .getText(R.string.notification_message_download_complete);
        CharSequence contentText = mService
                .getText(R.string.notification_message_download_complete);

        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(mService);
        notifyBuilder.setContentTitle(name).setContentText(contentText)
                .setContentIntent(pIntent).setTicker(tickerText)
                .setSmallIcon(R.drawable.stat_notify_available_offline_light)
                .setAutoCancel(true);

        mNotificationManager.notify(DbID, notifyBuilder.build());
    }

    /**
     * This inserts the placeholder row for a zip request, with STATUS_COMPRESSING, zero size and
     * date, and the member ids in ids_in_zip. It returns true even if the insert throws.
     */
    private boolean addFakeFileItemToDb(FileInfo fileInfo) {
        // A null FileInfo or a null table URI returns false before any insert.
        if (fileInfo == null) {
            return false;
        }

        Uri uri = Utils.buildHistoryTableUri(fileInfo.mDriveId);
        if (uri == null) {
            Log.e(TAG, "write add to zip task to cache, Uri == null");
            return false;
        } else {
            ContentResolver resolver = mService.getContentResolver();
            ContentValues cacheValue = new ContentValues();
            // The row is inserted under the placeholder's own id, so the notifications, cancels
            // and later updates keyed by mDBId all reach it.
            cacheValue.put("_id", fileInfo.mDBId);
            cacheValue.put("display_name",
                    fileInfo.getDisplayName());
            cacheValue.put("name", fileInfo.getName());
            cacheValue.put("date_remote", 0);
            cacheValue.put("size", 0);
            cacheValue.put("cur_directory", fileInfo.mCurrentDir);
            cacheValue.put("type", fileInfo.getType());
            cacheValue.put("permission", Def.PERMISSION_NORMAL);
            cacheValue.put("request_id", fileInfo.mRequestId);
            cacheValue.put("operation", fileInfo.mOper);

            cacheValue.put("path", fileInfo.mOperPath);
            cacheValue.put("status", Def.STATUS_COMPRESSING);
            cacheValue.put("zip_dir", fileInfo.mZipDir);
            cacheValue.put("ids_in_zip",
                    fileInfo.getIdsInZipString());

            try {
                resolver.insert(uri, cacheValue);
            } catch (Exception e) {
                Log.e(TAG, "insert new added item error!");
                e.printStackTrace();
            }
        }
        return true;

    }

    /**
     * Deletes the placeholder row. It returns true when the delete call did not throw, even if no
     * row matched.
     */
    private boolean deleteFakeFileItem(long driveId, int dbID) {
        boolean res = false;

        Uri uri = Utils.buildHistoryTableUri(driveId);
        if (uri == null) {
            Log.e(TAG, "deleteFakeFileItem, Uri == null");
        } else {
            ContentResolver resolver = mService.getContentResolver();
            // Only fake zip rows match, so passing the id of a real file row deletes nothing.
            String selection = "_id='" + dbID
                    + "'" + " AND " + "type" + "="
                    + Def.TYPE_FAKE_FILE_IN_ZIP;

            try {
                resolver.delete(uri, selection, null);
                res = true;

            } catch (Exception e) {
                Log.e(TAG, "deleteFakeFileItem selection = " + selection);
            }
        }
        return res;

    }

    /**
     * Asks the remote zip helper to stop a zip build, removes the placeholder row and then runs
     * the normal background cancel with the original intent. The extras it reads are the ones
     * getCancelIntent puts on a zip cancel.
     */
    private class CancelDownloadAsZipTask extends Thread {
        private boolean mIsTerminated = false;
        private long mDriveId = 0;
        private String mRequestId = "";
        private int mDBId;
        private Intent mIntent;

        public CancelDownloadAsZipTask(Intent intent) {
            mIntent = intent;
            mDriveId = intent.getLongExtra(EXTRA_DRIVE_ID, 0);
            mRequestId = intent.getStringExtra(EXTRA_REQUEST_ID);
            mDBId = intent.getIntExtra(EXTRA_DB_ID, 0);
        }

        /**
         * The override only records the flag. run does not check it.
         */
        @Override
        public void interrupt() {
            mIsTerminated = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsTerminated;
        }

        @Override
        public void run() {
            String requestId = mRequestId;
            // cancel download as zip
            String requestPrefix = requestId + ">>cancel";
            String requestPostfix = ">>>>>>>>";
            String requestData = "";
            String requestContent = requestPrefix + requestPostfix
                    + requestData;
            Log.i(TAG, "Cancel zip request = " + requestContent);

            // delete db item
            deleteFakeFileItem(mDriveId, mDBId);

            // launch
            if (mRemoteFileAccess == null) {
                Log.e(TAG, "error: mRemoteFileAccess is null");
            } else {
                try {
                    // The request text is URL-encoded, as in every launch made by this service.
                    mRemoteFileAccess.launchRemoteExecutable(mDriveId,
                            "ZipBridge", "ZipBridge", "0",
                            URLEncoder.encode(requestContent));
                } catch (AcerCloudException e) {
                    String errmsg = "";
                    if (e != null) {
                        errmsg = e.getMessage();
                    }
                    if (errmsg == null) {
                        errmsg = "";
                    }

                    Log.e(TAG,
                            "error: Cancel download as zip launchRemoteExecutable error: "
                                    + errmsg);
                    // A failed launch returns before cancelDownload, so any thread, listener or
                    // queue entry for the row is left running.
                    return;
                }

                // cancel download
                cancelDownload(mIntent);
            }

        }

    }

    /**
     * One listener per mode receives the SDK's callbacks for the transfer it was last set up for.
     * It ignores callbacks for any other request id, turns progress into broadcasts and
     * notifications, and in onFinish records the result and starts the next item.
     */
    private class DownloadProgressListener
            implements
            RemoteFileAccess.OnTransferProgressListener {

        private int mMode = MODE_BACKGROUND;
        private FileInfo mDownloadingFile = null;
        private FileInfo mConvertedFile = null;
        private boolean mConvertToPDF = false;
        private boolean mZipfileInZIP = false;

        /**
         * Local cache file the transfer writes to. onFinish deletes it when its size is wrong.
         */
        private String mCahceFilePath = "";
        /**
         * Bytes already cached before this transfer. Progress and the total are both offset by it.
         */
        private long mStartPos = 0;

        private String mDownloadRequestId = "";
        /**
         * Offset plus the size reported by onStart. It stays 0 until onStart runs, which clamps
         * early progress to 0.
         */
        private long mTotalSize = 0;

        private int mPercent = 0;
        private boolean mIsDownloading = false;

        private long mStartTime = 0;

        /**
         * Must be called before downloadAsync so callbacks find the right items. Also resets the
         * percent and total left over from the previous item.
         */
        public void setProgressListenerInfo(int mode, FileInfo downlaodingFile, FileInfo convertedFile, String cahceFilePath, long startPos) {
            mMode = mode;
            mDownloadingFile = downlaodingFile;
            mConvertedFile = convertedFile;
            mCahceFilePath = cahceFilePath;
            mConvertToPDF = (mDownloadingFile.mOper == Def.OPERATION_DOWNLOAD_PDF);
            mZipfileInZIP = (mDownloadingFile.mOper == Def.OPERATION_ZIP_FILE_IN_ZIP);

            // Reset info
            mPercent = 0;
            mTotalSize = 0;

            mStartPos = startPos;
        }

        /**
         * Called right after downloadAsync returns. A callback that arrives before this stores the
         * id does not match and is ignored.
         */
        public void setRequestId(String requestId) {
            mDownloadRequestId = requestId;
            mIsDownloading = true;
        }

        public String getRequestId() {
            return mDownloadRequestId;
        }

        public FileInfo getDownloadingFileItem() {
            return mDownloadingFile;
        }

        public boolean isDownloading() {
            return mIsDownloading;
        }

        @Override
        public void onProgress(String requestId, long transferredSize) {
            // Progress for any other request is dropped, including late callbacks for a transfer
            // this listener has moved past.
            if (!TextUtils.equals(requestId, mDownloadRequestId)) {
                Log.e(TAG, "onProgress request id error, requestId is " + requestId
                        + " but expected is " + mDownloadRequestId);
                return;
            }

            // Adds the resume offset. For example, with 400 bytes cached, 100 transferred and a
            // total of 1000, the downloaded size is 500, which is 50 percent.
            mConvertedFile.mDownloadedSize = mStartPos + transferredSize;

            if (mConvertedFile.mDownloadedSize > mTotalSize) {
                mConvertedFile.mDownloadedSize = mTotalSize;
            }

            int newPercent = 0;
            if (mTotalSize > 0) {
                newPercent = (int) ((mConvertedFile.mDownloadedSize * 100) / mTotalSize);
            }
            // Broadcasts and notifications go out only when the percent grows, which limits them
            // to about one per percent.
            if (newPercent > mPercent) {
                // post broadcast download progress
                postDownloadProgress(mMode, mDownloadingFile, mConvertedFile);

                if (mMode == MODE_BACKGROUND) {
                    // push notification
                    pushProgressNotification(mDownloadingFile.mDriveId,
                                             mDownloadingFile.mDBId,
                                             mDownloadingFile.getDisplayName(),
                                             mDownloadingFile.mRequestId,
                                             newPercent,
                                             mZipfileInZIP);
                }
                mPercent = newPercent;
            }

            Log.i(TAG, "download progress with requestId = " + requestId
                    + ", mStartPos = " + mStartPos
                    + ", transferredSize = " + transferredSize
                    + ", percent = " + mPercent);

            // Each progress call stores the cache path on the converted item and saves its record
            // through Utils.updateCacheFile.
            if (mTotalSize >= 0) {
                mConvertedFile.setPhysicalPath(mCahceFilePath);
                Utils.updateCacheFile(mService, mConvertedFile);
            }
        }

        @Override
        public void onStart(String requestId, long fileSize) {
            if (!TextUtils.equals(requestId, mDownloadRequestId)) {
                Log.e(TAG, "onProgress request id error, requestId is " + requestId
                        + " but expected is " + mDownloadRequestId);
                return;
            }

            Log.i(TAG, "download start with requestId = " + requestId + ", totalSize = " + fileSize);

            // For example, 400 cached bytes plus 600 remaining gives 1000, the size the cache file
            // must reach.
            mTotalSize = mStartPos + fileSize;
            mStartTime = System.currentTimeMillis();
        }

        /**
         * Ends one transfer: DONE is checked against the cache size, CANCEL resets or fails the
         * row, and any other result is a failure. Every branch then hands over to
         * foregroundDownloadNext or backgroundDownloadNext.
         */
        @Override
        public void onFinish(String requestId, int result) {
            if (!TextUtils.equals(requestId, mDownloadRequestId)) {
                Log.e(TAG, "onProgress request id error, requestId is " + requestId
                        + " but expected is " + mDownloadRequestId);
                return;
            }

            Log.i(TAG, "download finish with requestId = " + requestId + ", result = " + result);

            mIsDownloading = false;
            // The request id is cleared here too, before the next item can set its own.
            mDownloadRequestId = "";

            if (result == RemoteFileAccess.RequestStatus.DONE) {
                L.i(TAG, "current download is done!");
                // A finished transfer counts only if the cache file's size equals the offset plus
                // the reported size. Otherwise the file is deleted and the item fails.
                long destinationFileSize = Utils.getFileSizeInCache(mService,
                        mConvertedFile);

                if (destinationFileSize != mTotalSize) {
                    Log.e(TAG, "cache file size error !! cache file size: "
                            + destinationFileSize + ", correct file size: "
                            + mTotalSize);

                    // Delete wrong dest file
                    File destinationFile = new File(mCahceFilePath);
                    if (destinationFile != null && destinationFile.isFile()) {
                        destinationFile.delete();
                    }

                    // A foreground size mismatch goes to the retry list, and the batch continues
                    // with a normal result.
                    if (mMode == MODE_FOREGROUND) {
                        mForegroundRetryFileList.add(mDownloadingFile);
                        foregroundDownloadNext(Def.RESPONSE_CONTENT_NORMAL, 0);
                    } else {
                        // push notification and pop out toast
                        updateDBDownloadComplete(Def.STATUS_FAILED,
                                0, mDownloadingFile, mMode);
                        toastDownloadResult(6, mConvertedFile.getDisplayName());
                        postDownloadComplete(Def.STATUS_FAILED, 0,
                                mMode, mDownloadingFile);
                        pushFailedNotification(Def.STATUS_FAILED,
                                               mDownloadingFile.mDriveId,
                                               mDownloadingFile.mDBId,
                                               mDownloadingFile.getDisplayName(),
                                               mDownloadingFile.mRequestId,
                                               mZipfileInZIP,
                                               mConvertToPDF,
                                               mDownloadingFile.mZipPassword,
                                               mDownloadingFile.mOperPath);
                        // If the network was up at the last check but is down now, the failure is
                        // taken as network loss, and both queues are cleared before the next step.
                        if (mIsNetworkConnected
                                && !mNetworkUtility.isNetworkConnected()) {
                            Log.e(TAG, "error caused by network lost");
                            clearAllDownloadQueue();
                        }

                        backgroundDownloadNext();
                    }
                } else {
                    // The event name depends on the mode, on mArg (open or share) and on the
                    // latest request's PDF or zip options.
                    String eventType = "download";
                    if (mMode == MODE_FOREGROUND) {
                        // 1: open
                        if (mArg == 1) {
                            if (mConvertPdf) {
                                eventType = "view_as_pdf";
                            } else {
                                eventType = "open";
                            }
                        // 2: share
                        } else if (mArg == 2) {
                            if (mConvertPdf) {
                                eventType = "share_as_pdf";
                            } else if (mZipFileInZip) {
                                eventType = "share_as_zip";
                            } else {
                                eventType = "share";
                            }
                        }
                    } else {
                        if (mConvertPdf) {
                            eventType = "download_as_pdf";
                        } else if (mZipFileInZip) {
                            eventType = "download_as_zip";
                        } else {
                            eventType = "download";
                        }
                    }

                    // Measured from onStart, so time spent on zip or PDF steps before the transfer
                    // is not counted.
                    final float downloadDuration = (System.currentTimeMillis() - mStartTime) / 1000.0F;
                    final String fileFormat = Utils.getFileExtension(mDownloadingFile.getPath());
                    final String driveId = String.valueOf(mDownloadingFile.getDriveId());
                    ReportEvent reportEvent = new ReportEvent(mCcdiClient);

                    // The double-brace map is an anonymous HashMap subclass filled in its instance
                    // initializer.
                    reportEvent.sendEvent(eventType, new HashMap<String, String>() {
                        {
                            put("pathOrig", mDownloadingFile.getPath());
                            put("pathDest", mDownloadingFile.mOperPath);
                            put("fileSize", String.valueOf(mDownloadingFile.mDownloadedSize));
                            put("fileFormat", fileFormat);
                            put("targetDeviceId", driveId);
                            if (mDownloadingFile.mThirdPartyApp != null) {
                                put("share3rdApp", mDownloadingFile.mThirdPartyApp);
                            }
                            if (downloadDuration >= 0) {
                                put("downloadDuration", String.valueOf(downloadDuration));
                            }
                        }
                    });

                    // The converted item is kept for the batch's finish broadcast.
                    if (mMode == MODE_FOREGROUND) {
                        // save the converted file info
                        mConvertedFileList.add(mConvertedFile);
                        foregroundDownloadNext(Def.RESPONSE_CONTENT_NORMAL, 0);
                    } else {
                        // push notification and pop toast
                        updateDBDownloadComplete(
                                Def.STATUS_UNKNOWN, 0, mDownloadingFile,
                                mMode);

                        // save to destination
                        int downloadResult = saveToDestination(
                                1, mConvertedFile);
                        // saveToDestination can turn success into 5 (no space) or 0 (copy failed),
                        // and the toast shows that. The row was already reset with STATUS_UNKNOWN
                        // above.
                        toastDownloadResult(downloadResult, mConvertedFile.getDisplayName());

                        // delete the fake zip item
                        deleteFakeFileItem(mDownloadingFile.mDriveId, mDownloadingFile.mDBId);
                        postDownloadComplete(Def.STATUS_UNKNOWN, 0, mMode,
                                mDownloadingFile);

                        // Tapping the notification opens the cache copy named by mCahceFilePath.
                        pushCompleteNotification(mDownloadingFile.mDBId,
                                mConvertedFile.getDisplayName(),
                                mCahceFilePath);

                        // save the converted file info
                        mConvertedFileList.add(mConvertedFile);
                        backgroundDownloadNext();

                    }

                }

            } else if (result == RemoteFileAccess.RequestStatus.CANCEL) {
                L.w(TAG, "current download is canceled!");

                // A cancelled foreground transfer ends the whole batch. It reports
                // STATUS_FAILED_UNLINK if cancelDeviceDownload marked the item with it, and 0
                // otherwise.
                if (mMode == MODE_FOREGROUND) {
                    clearDownloadQueue(mMode);
                    int status = 0;
                    // STATUS_FAILED_UNLINK is reported only when cancelDeviceDownload marked the
                    // item before the cancel landed.
                    if (Def.STATUS_FAILED_UNLINK == mDownloadingFile.mOperStatus) {
                        status = Def.STATUS_FAILED_UNLINK;
                    }
                    postForegroundDownloadFinish(status, mDownloadingFile.mPlugInErrCode);
                } else {
                    // Without network, a background cancel is kept as a failure (STATUS_FAILED)
                    // with a retry notification, not reset to idle.
                    if (mIsNetworkConnected) {
                        // With network, the cancel resets the row, unless the drive was unlinked,
                        // which keeps STATUS_FAILED_UNLINK.
                        int status = Def.STATUS_UNKNOWN;
                        if (Def.STATUS_FAILED_UNLINK == mDownloadingFile.mOperStatus) {
                            status = Def.STATUS_FAILED_UNLINK;
                        }
                        updateDBDownloadComplete(status, 0, mDownloadingFile, mMode);
                        deleteFakeFileItem(mDownloadingFile.mDriveId, mDownloadingFile.mDBId);
                        postDownloadComplete(status, 0, mMode, mDownloadingFile);
                    } else {
                        updateDBDownloadComplete(
                                Def.STATUS_FAILED, 0,
                                mDownloadingFile, mMode);
                        postDownloadComplete(Def.STATUS_FAILED, 0, mMode,
                                mDownloadingFile);

                        pushFailedNotification(Def.STATUS_FAILED,
                                               mDownloadingFile.mDriveId,
                                               mDownloadingFile.mDBId,
                                               mDownloadingFile.getDisplayName(),
                                               mDownloadingFile.mRequestId,
                                               mZipfileInZIP,
                                               mConvertToPDF,
                                               mDownloadingFile.mZipPassword,
                                               mDownloadingFile.mOperPath);
                    }

                    backgroundDownloadNext();
                }

            } else {
                L.e(TAG, "current download is failed with result: " + result);

                // A foreground failure is added to the retry list, and the batch goes on with
                // result 0.
                if (mMode == MODE_FOREGROUND) {
                    mForegroundRetryFileList.add(mDownloadingFile);
                    foregroundDownloadNext(0, 0);
                } else {
                    // A background failure marks the row STATUS_FAILED, shows the generic toast,
                    // broadcasts and posts a failed notification with Retry, then moves on.
                    updateDBDownloadComplete(Def.STATUS_FAILED,
                            0, mDownloadingFile, mMode);
                    toastDownloadResult(0, mConvertedFile.getDisplayName());
                    postDownloadComplete(Def.STATUS_FAILED, 0, mMode,
                            mDownloadingFile);

                    pushFailedNotification(Def.STATUS_FAILED,
                                           mDownloadingFile.mDriveId,
                                           mDownloadingFile.mDBId,
                                           mDownloadingFile.getDisplayName(),
                                           mDownloadingFile.mRequestId,
                                           mZipfileInZIP,
                                           mConvertToPDF,
                                           mDownloadingFile.mZipPassword,
                                           mDownloadingFile.mOperPath);

                    backgroundDownloadNext();
                }
            }
        }
    }

    /**
     * Handles one queued item per instance, from the drive status check through any zip or PDF
     * step to the cache check and the start of the transfer. The thread ends once downloadAsync is
     * issued, and the listener takes over from there.
     */
    private class DownloadThread extends Thread {
        private int mMode = MODE_BACKGROUND;
        /**
         * Starts as the peeked queue head. zipFileInZip and getFileInZip replace it with the file
         * info the remote helper returned.
         */
        private FileInfo mDownloadingFile = null; // Original file item
        /**
         * Usually the same object as mDownloadingFile. After a PDF conversion it is a clone that
         * describes the PDF.
         */
        private FileInfo mConvertedFile = null; // Converted file item
        private String mCahceFilePath = "";
        /**
         * Set only by the interrupt override. The cancel checkpoints in run read it through
         * isInterrupted.
         */
        private boolean mIsTerminated = false;

        public DownloadThread(int mode) {
            mMode = mode;
        }

        public FileInfo getDownloadingFileItem() {
            return mDownloadingFile;
        }

        @Override
        public void interrupt() {
            mIsTerminated = true;
            super.interrupt();
        }

        /**
         * Returns the flag, not the thread's interrupt status, so only cancels sent through this
         * class's interrupt are seen at the checkpoints.
         */
        @Override
        public boolean isInterrupted() {
            return mIsTerminated;
        }

        /**
         * Only the cancel checkpoints in run() call this. In foreground it ends the whole batch.
         * In background, with network up, the row is reset with STATUS_UNKNOWN and its zip row
         * deleted. With no network the row is marked STATUS_FAILED and kept, so it can be retried. The next queued item is
         * then started.
         */
        private void cancelDownload(int plugError) {
            L.w(TAG, "current download is canceled");

            if (mMode == MODE_FOREGROUND) {
                clearDownloadQueue(mMode);
                // A foreground cancel reports result 0 with the plug-in error passed in.
                int result = 0;
                postForegroundDownloadFinish(result, plugError);
            } else {
                if (mIsNetworkConnected) {
                    updateDBDownloadComplete(Def.STATUS_UNKNOWN, 0, mDownloadingFile, mMode);
                    deleteFakeFileItem(mDownloadingFile.mDriveId, mDownloadingFile.mDBId);
                    postDownloadComplete(Def.STATUS_UNKNOWN, 0, mMode, mDownloadingFile);
                } else {
                    updateDBDownloadComplete(
                            Def.STATUS_FAILED, 0, mDownloadingFile, mMode);
                    postDownloadComplete(Def.STATUS_FAILED, 0, mMode, mDownloadingFile);
                }
                backgroundDownloadNext();
            }
        }

        /**
         * Returns the shared queue without locking. run only reads its size from here and takes
         * the lock for the peek.
         */
        private Queue<FileInfo> getDownloadQueue() {
            return (mMode == MODE_BACKGROUND) ? mBackGroundDownloadQueue
                    : mForeGroundDownloadQueue;
        }

        /**
         * Removes the head under the right lock, or returns null when the queue is empty.
         */
        private FileInfo getItemFromDownloadQueue() {
            FileInfo fileInfo;
            if (mMode == MODE_BACKGROUND) {
                synchronized (mBackGroundDownloadQueueLock) {
                    fileInfo = mBackGroundDownloadQueue.poll();
                }
            } else {
                synchronized (mForeGroundDownloadQueueLock) {
                    fileInfo = mForeGroundDownloadQueue.poll();
                }
            }
            return fileInfo;
        }

        /**
         * Each DB helper below is background-only and writes one column of the item's row, keyed
         * by mDBId.
         */
        private void updateDBRequestId() {
            if (mDownloadingFile != null && mMode == MODE_BACKGROUND) {
                Uri uri = Utils.buildHistoryTableUri(mDownloadingFile.mDriveId);
                ContentValues value = new ContentValues();
                value.put("request_id",
                        mDownloadingFile.mRequestId);
                getContentResolver().update(uri, value,
                        "_id=" + mDownloadingFile.mDBId,
                        null);
            }
        }

        private void updateDBConvertStart() {
            if (mDownloadingFile != null && mMode == MODE_BACKGROUND) {
                Uri uri = Utils.buildHistoryTableUri(mDownloadingFile.mDriveId);
                ContentValues value = new ContentValues();
                value.put("status", Def.STATUS_CONVERTING_PDF);

                getContentResolver().update(uri, value,
                        "_id=" + mDownloadingFile.mDBId,
                        null);
            }
        }

        private void updateDBConvertComplete() {
            if (mDownloadingFile != null && mMode == MODE_BACKGROUND) {
                Uri uri = Utils.buildHistoryTableUri(mDownloadingFile.mDriveId);
                ContentValues value = new ContentValues();
                value.put("status", Def.STATUS_PAUSED);

                getContentResolver().update(uri, value,
                        "_id=" + mDownloadingFile.mDBId,
                        null);
            }
        }

        private void updateDBDownloadStart() {
            if (mDownloadingFile != null && mMode == MODE_BACKGROUND) {
                Uri uri = Utils.buildHistoryTableUri(mDownloadingFile.mDriveId);
                ContentValues value = new ContentValues();
                value.put("status", Def.STATUS_RUNNING);

                getContentResolver().update(uri, value,
                        "_id=" + mDownloadingFile.mDBId,
                        null);
            }
        }

        /**
         * Convert and download start broadcasts go out in both modes, unlike the DB helpers.
         */
        private void postConvertStart() {
            if (mDownloadingFile != null) {
                Intent intent = new Intent(ACTION_CONVERT_START);
                intent.putExtra(EXTRA_MODE, mMode);
                intent.putExtra(EXTRA_ITEM_ID, mDownloadingFile.mDBId);
                intent.putExtra(EXTRA_ITEM_DIRECTORY,
                        mDownloadingFile.mCurrentDir);
                intent.putExtra(EXTRA_CURRENT_INDEX, mForgroundIndex);
                intent.putExtra(EXTRA_TOTAL_COUNT, mForgroundTotalCount);
                intent.putExtra(EXTRA_ARG, mArg);
                mService.sendBroadcast(intent);
            }
        }

        private void postConvertComplete() {
            if (mDownloadingFile != null) {
                Intent intent = new Intent(ACTION_CONVERT_COMPLETE);
                intent.putExtra(EXTRA_MODE, mMode);
                intent.putExtra(EXTRA_ITEM_ID, mDownloadingFile.mDBId);
                intent.putExtra(EXTRA_ITEM_DIRECTORY,
                        mDownloadingFile.mCurrentDir);
                intent.putExtra(EXTRA_CURRENT_INDEX, mForgroundIndex);
                intent.putExtra(EXTRA_TOTAL_COUNT, mForgroundTotalCount);
                intent.putExtra(EXTRA_ARG, mArg);
                mService.sendBroadcast(intent);
            }
        }

        /**
         * Both items must be set. A shortcut reports its target's size as the full size.
         */
        private void postDownloadStart() {
            if (mConvertedFile != null && mDownloadingFile != null) {
                Intent intent = new Intent(ACTION_DOWNLOAD_START);
                intent.putExtra(EXTRA_MODE, mMode);
                intent.putExtra(EXTRA_ITEM_ID, mDownloadingFile.mDBId);
                intent.putExtra(EXTRA_ITEM_DIRECTORY,
                        mDownloadingFile.mCurrentDir);
                intent.putExtra(EXTRA_ITEM_DOWNLOADED_SIZE,
                        mDownloadingFile.mDownloadedSize);
                intent.putExtra(EXTRA_CURRENT_INDEX, mForgroundIndex);
                intent.putExtra(EXTRA_TOTAL_COUNT, mForgroundTotalCount);
                intent.putExtra(EXTRA_ARG, mArg);
                long itemSize = mConvertedFile.mSize;
                // shortcut
                if (mDownloadingFile.getType() == Def.TYPE_FILE_SHORTCUT) {
                    itemSize = mDownloadingFile.mTargetSize;
                }
                intent.putExtra(EXTRA_ITEM_FULL_SIZE, itemSize);
                mService.sendBroadcast(intent);
            }
        }

        /**
         * This is the outcome of one remote plug-in call. mResultCode follows the download result
         * codes (0 success, RESPONSE_CONTENT_ZIP_PASSWORD_ERROR for a password,
         * RESPONSE_CONTENT_CONVERT_PDF_ERROR or RESPONSE_CONTENT_COMPRESS_ZIP_ERROR (15) for a
         * failure, RESPONSE_CONTENT_INTERRUPT_CANCEL when cancelled), and mPluginError goes to the
         * UI in EXTRA_PLUGIN_ERROR.
         */
        private class PlugInResult {

            /**
             * Result code for the caller, where 0 means the item may go on to download.
             */
            int mResultCode;
            int mPluginError;

            private void setValue(int result, int plugError) {
                mResultCode = result;
                mPluginError = plugError;
            }
        }

        /**
         * This asks the remote zip helper to pack the rows listed in mDbIDZipFileInZip into one
         * archive. On success mDownloadingFile is replaced by the archive's file info, and later
         * steps download that archive. The result code is 0 on success,
         * RESPONSE_CONTENT_INTERRUPT_CANCEL if cancelled, RESPONSE_CONTENT_ZIP_PASSWORD_ERROR for a
         * password error and RESPONSE_CONTENT_COMPRESS_ZIP_ERROR for anything else.
         */
        private PlugInResult zipFileInZip(ArrayList<FileInfo> fileList) {
            // Starts from a fresh result for each call, so a value from an earlier step cannot
            // leak in.
            PlugInResult resultValue = new PlugInResult();

            // These early exits report 0, the same code as success, so run goes on with
            // mDownloadingFile unchanged.
            if (mDownloadingFile == null) {
                resultValue.setValue(0, 0);
                return resultValue;
            }

            if (mRemoteFileAccess == null) {
                Log.e(TAG, "mRemoteFileAccess is null");
                resultValue.setValue(0, 0);
                return resultValue;
            }
            if (fileList == null) {
                Log.e(TAG, "fileList is null");
                resultValue.setValue(0, 0);
                return resultValue;
            }

            String requestId = mDownloadingFile.mRequestId;
            // For example, request id "r1", zip folder "/Docs", members a.txt and b.txt, archive
            // "pack.zip" and an empty password give
            // "r1>>zipfiletozip>>Docs>>a.txt|b.txt>>pack.zip>>".
            String requestPrefix = requestId + ">>zipfiletozip";
            String requestData = "";

            String fileNameList = "";
            for (FileInfo fileInfo : fileList) {
                String fileName = fileInfo.getName();
                fileNameList += fileName + "|";
            }

            // Drops the one trailing separator added by the loop.
            if (fileNameList.endsWith("|")) {
                fileNameList = fileNameList.substring(0, fileNameList.length() - 1);
            }

            String fileDir = mDownloadingFile.mZipDir;
            // The helper expects the folder without a leading slash.
            if (fileDir.startsWith("/")) {
                fileDir = fileDir.substring(1);
            }

            String fileName = mDownloadingFile.getName();
            // decrypt password for request
            String password;
            if (mDownloadingFile.mZipPassword == null) {
                password = "";
            } else {
                // The stored password is encrypted and is decrypted only to build the request.
                password = Utils.decryptPassword(mDownloadingFile.mZipPassword);
            }
            requestData = ">>" + fileDir + ">>" + fileNameList + ">>" + fileName + ">>" + password;
            String requestContent = requestPrefix + requestData;

            // the password is left out of the log
            Log.i(TAG, "Get file in zip request = " + requestPrefix + ">>" + fileDir + ">>" + fileNameList + ">>" + fileName + ">>");

            String responseStr = null;
            try {
                responseStr = mRemoteFileAccess.launchRemoteExecutable(mDownloadingFile.mDriveId,
                        "ZipBridge",
                        "ZipBridge",
                        "0",
                        URLEncoder.encode(requestContent));
            } catch (AcerCloudNetworkException e1) {
                // Network errors carry a numeric code, which goes into the plug-in error as coming
                // from the client side.
                Log.e(TAG, "error: Get file in zip launchRemoteExecutable error code: " + e1.getErrorCode());
                int errorCode = e1.getErrorCode();
                resultValue.setValue(Def.RESPONSE_CONTENT_COMPRESS_ZIP_ERROR, Utils.makeErrorCode(Def.ERROR_CODE_FROM_CCD, errorCode));
                return resultValue;
            } catch (AcerCloudException e) {
                String errmsg = "";
                if (e != null) {
                    errmsg = e.getMessage();
                }
                if (errmsg == null) {
                    errmsg = "";
                }

                Log.e(TAG, "error: Get file in zip launchRemoteExecutable error: " + errmsg);
                resultValue.setValue(Def.RESPONSE_CONTENT_COMPRESS_ZIP_ERROR, Utils.makeErrorCode(errmsg));
                return resultValue;
            }
            if (responseStr == null) {
                Log.e(TAG, "response is null");
                resultValue.setValue(Def.RESPONSE_CONTENT_COMPRESS_ZIP_ERROR, Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS, Def.ERROR_CODE_PLUGIN_EXCEPTION));
                return resultValue;
            }

            // unescape response
            responseStr = URLDecoder.decode(responseStr);
            Log.i(TAG, "Get file in zip response = " + responseStr);

            // parse response
            String[] elements = responseStr.split(">>");
            // The reply must start with this request's id, so replies meant for another request
            // are treated as errors.
            if (!elements[0].equals(requestId)) {
                resultValue.setValue(Def.RESPONSE_CONTENT_COMPRESS_ZIP_ERROR, Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS, Def.ERROR_CODE_PLUGIN_EXCEPTION));
                return resultValue;
            }

            // Only three fields are accepted: the id, a status code and a payload or error code.
            if (elements.length != 3) {
                Log.e(TAG, mDownloadingFile.getDisplayName() + "error: Get zip file in zip get wrong response size");
                resultValue.setValue(Def.RESPONSE_CONTENT_COMPRESS_ZIP_ERROR, Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS, Def.ERROR_CODE_PLUGIN_EXCEPTION));
                return resultValue;
            }

            String responseCode = elements[1];
            // Parsed before the checks, so a status field that is not a number throws
            // NumberFormatException out of this method.
            int code = Integer.parseInt(responseCode);
            if (responseCode.equals("04")) {
                // Cancelled
                Log.i(TAG, "Cancel zip file in zip");
                resultValue.setValue(Def.RESPONSE_CONTENT_INTERRUPT_CANCEL,
                        Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS, code));
            } else if (responseCode.equals("03")) {
                // Failed
                Log.e(TAG, mDownloadingFile.getDisplayName() + " error: "
                        + "Get zip file in zip failed with error code: " + elements[2]);
                // A third field of "02" on a failed reply marks a password error, which callers
                // report as a zip password failure.
                if (elements[2].equals("02")) {
                    // Password error
                    resultValue.setValue(Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR,
                            Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS, Def.ERROR_CODE_ZIP_PLUGIN_PASSWD_ERROR));
                } else {
                    resultValue.setValue(Def.RESPONSE_CONTENT_COMPRESS_ZIP_ERROR, Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS, Def.ERROR_CODE_PLUGIN_EXCEPTION));
                }
            } else if (!responseCode.equals("02")) {
                Log.e(TAG, mDownloadingFile.getDisplayName() + " error: "
                        + "Get zip file in zip get wrong return code");
                resultValue.setValue(Def.RESPONSE_CONTENT_COMPRESS_ZIP_ERROR, Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS, code));
            } else {
                // Success
                FileInfo convertedFileInfo = ResponseParser.parseZipFileInZip(mDownloadingFile,
                        elements[2]);
                if (convertedFileInfo == null) {
                    Log.e(TAG, mDownloadingFile.getDisplayName() + " error: "
                            + "Get zip file in zip parse response failed!");
                    resultValue.setValue(Def.RESPONSE_CONTENT_COMPRESS_ZIP_ERROR, Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS, Def.ERROR_CODE_PLUGIN_EXCEPTION));
                    return resultValue;
                }

                if (convertedFileInfo != null) {
                    // update the item with the returned file info
                    Uri uri = Utils.buildHistoryTableUri(mDownloadingFile.mDriveId);
                    ContentValues value = new ContentValues();
                    value.put("display_name",
                            convertedFileInfo.getDisplayName());

                    value.put("cur_directory",
                            convertedFileInfo.mCurrentDir);

                    value.put("size",
                            convertedFileInfo.mSize);

                    getContentResolver().update(uri, value, "_id="
                            + mDownloadingFile.mDBId, null);
                }

                // From here on the archive is the item, and run downloads it using its size.
                mDownloadingFile = convertedFileInfo;
                resultValue.setValue(0, 0);
            }

            return resultValue;
        }

        /**
         * Asks the remote zip helper to extract the item from its archive. On success
         * mDownloadingFile becomes the extracted file's info. Every failure uses result code 15,
         * except a cancel and a password error.
         */
        private PlugInResult getFileInZip(String requestId) {
            PlugInResult resultValue = new PlugInResult();

            if (mDownloadingFile == null) {
                resultValue.setValue(0, 0);
                return resultValue;
            }

            if (mRemoteFileAccess == null) {
                Log.e(TAG, "mRemoteFileAccess is null");
                resultValue.setValue(0, 0);
                return resultValue;
            }

            // Unlike zipFileInZip, the zip folder is sent as stored, without its leading slash
            // removed.
            String fileDir = mDownloadingFile.mZipDir;

            String fileName = mDownloadingFile.getName();

            // decrypt password for request
            String password;
            if (mDownloadingFile.mZipPassword == null) {
                password = "";
            } else {
                password = Utils.decryptPassword(mDownloadingFile.mZipPassword);
            }
            String requestPrefix = requestId
                    + ">>getfileinzip";
            // The request has the form id, "getfileinzip", zip folder, name, an empty field, then
            // the password, joined by ">>".
            String requestData = ">>" + fileDir + ">>" + fileName + ">>>>" + password;
            String requestContent = requestPrefix + requestData;

            // the password is left out of the log
            Log.i(TAG, "Get file in zip request = " + requestPrefix + ">>" + fileDir + ">>" + fileName + ">>>>");

            String responseStr = null;
            try {
                responseStr = mRemoteFileAccess.launchRemoteExecutable(mDownloadingFile.mDriveId,
                        "ZipBridge",
                        "ZipBridge",
                        "0",
                        URLEncoder.encode(requestContent));
            } catch (AcerCloudNetworkException e1) {
                Log.e(TAG, "error: Get file in zip launchRemoteExecutable error code: " + e1.getErrorCode());
                int errorCode = e1.getErrorCode();
                // A network error keeps the SDK's numeric code as the plug-in error.
                resultValue.setValue(15, Utils.makeErrorCode(Def.ERROR_CODE_FROM_CCD, errorCode));
                return resultValue;
            } catch (AcerCloudException e) {
                e.printStackTrace();
                String errmsg = "";
                if (e != null) {
                    errmsg = e.getMessage();
                }
                if (errmsg == null) {
                    errmsg = "";
                }

                Log.e(TAG, "error: Get file in zip launchRemoteExecutable error: " + errmsg);
                resultValue.setValue(15, Utils.makeErrorCode(errmsg));
                return resultValue;
            }
            if (responseStr == null) {
                Log.e(TAG, "response is null");
                resultValue.setValue(15, Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_EXTRACT, 4));
                return resultValue;
            }

            // unescape response
            responseStr = URLDecoder.decode(responseStr);
            Log.i(TAG, "Get file in zip response = " + responseStr);

            // parse response
            String[] elements = responseStr.split(">>");
            // A reply for another request id counts as a plug-in exception.
            if (!elements[0].equals(requestId)) {
                Log.e(TAG, mDownloadingFile.getDisplayName() + " error: "
                        + "Get file in zip with different request ids.");
                resultValue.setValue(15, Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_EXTRACT, Def.ERROR_CODE_PLUGIN_EXCEPTION));
                return resultValue;
            }

            if (elements.length != 3) {
                Log.e(TAG, mDownloadingFile.getDisplayName() + "error: Get file in zip get wrong response size");
                resultValue.setValue(15, Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_EXTRACT, Def.ERROR_CODE_PLUGIN_EXCEPTION));
                return resultValue;
            }

            String responseCode = elements[1];
            int code = Integer.parseInt(responseCode);
            if (responseCode.equals("04")) {
                // Cancelled
                Log.i(TAG, "Cancel get file in zip");
                resultValue.setValue(Def.RESPONSE_CONTENT_INTERRUPT_CANCEL,
                        Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_EXTRACT, code));
            } else if (responseCode.equals("03")) {
                // Failed
                Log.e(TAG, mDownloadingFile.getDisplayName() + " error: "
                        + "Get file in zip failed with error code: " + elements[2]);
                if (elements[2].equals("02")) {
                    // Password error
                    resultValue.setValue(Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR,
                            Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_EXTRACT, Def.ERROR_CODE_ZIP_PLUGIN_PASSWD_ERROR));
                } else {
                    resultValue.setValue(15, Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_EXTRACT, Def.ERROR_CODE_PLUGIN_EXCEPTION));
                }
            } else if (!responseCode.equals("02")) {
                Log.e(TAG, mDownloadingFile.getDisplayName() + " error: Get file in zip get wrong return code");
                resultValue.setValue(15, Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_EXTRACT, code));
            } else {
                // Success
                FileInfo convertedFileInfo = ResponseParser.readFileInZip(mDownloadingFile,
                        elements[2]);
                if (convertedFileInfo == null) {
                    Log.e(TAG, mDownloadingFile.getDisplayName() + " error: "
                            + "Get file in zip parse response failed!");
                    resultValue.setValue(15, Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_EXTRACT, 1));
                    return resultValue;
                }

                // Only the display name and folder are written back, and the size stays as stored.
                if (convertedFileInfo != null) {
                    // update the item with the extracted file info
                    Uri uri = Utils.buildHistoryTableUri(mDownloadingFile.mDriveId);
                    ContentValues value = new ContentValues();
                    value.put("display_name",
                            convertedFileInfo.getDisplayName());

                    value.put("cur_directory",
                            convertedFileInfo.mCurrentDir);

                    getContentResolver().update(uri, value, "_id="
                            + mDownloadingFile.mDBId, null);
                }

                // The extracted file replaces the item, so run downloads it using its size.
                mDownloadingFile = convertedFileInfo;
                resultValue.setValue(0, 0);
            }

            return resultValue;
        }

        /**
         * This converts the current item to PDF on the remote side. On success mConvertedFile
         * holds the PDF's name, folder and size, and the result code is 0. Failures return
         * RESPONSE_CONTENT_ZIP_PASSWORD_ERROR for a password error (zip path only) or
         * RESPONSE_CONTENT_CONVERT_PDF_ERROR, plus a plug-in error code.
         */
        private PlugInResult convertToPdf(boolean isInZip, String requestId) {
            // With isInZip the request goes to the zip helper with the zip folder and password.
            // Otherwise it goes to the PDF converter with a remote path. A missing item or SDK
            // returns 0, which run treats as success.
            PlugInResult resultValue = new PlugInResult();

            if (mDownloadingFile == null) {
                resultValue.setValue(0, 0);
                return resultValue;
            }

            if (mRemoteFileAccess == null) {
                Log.e(TAG, "mRemoteFileAccess is null");
                resultValue.setValue(0, 0);
                return resultValue;
            }
            String requestPrefix;
            String requestData;
            String requestContent;
            String requestLog;
            String executableName;
            // Passed as the launch's fourth argument for every converter request.
            String isHttp = "0";

            if (isInZip) {
                // get file in zip
                String fileDir = mDownloadingFile.mZipDir;
                String fileName = mDownloadingFile.getName();
                // decrypt password for request
                String password;
                if (mDownloadingFile.mZipPassword == null) {
                    password = "";
                } else {
                    password = Utils.decryptPassword(mDownloadingFile.mZipPassword);
                }
                // The password goes into the request text but not into requestLog.
                requestPrefix = requestId + ">>zipfiletopdf";
                requestData = ">>" + fileDir + ">>" + fileName + ">>>>" + password;
                requestContent = requestPrefix + requestData;
                // the password is left out of the log
                requestLog = requestPrefix + ">>" + fileDir + ">>" + fileName + ">>>>";
                executableName = "ZipBridge";
            } else {
                // convert pdf
                String filePath;
                // Only drives of type TYPE_DEVICE_SYNCBOX read the folder path from remote
                // metadata, and a failed read ends the conversion.
                int driveType = Utils.getDriveTypeById(getApplicationContext(),
                        mDownloadingFile.mDriveId);
                // CloudBox
                if (driveType == Def.TYPE_DEVICE_SYNCBOX) {
                    // CloudBox type, we have to use the syncbox's path for converting to PDF
                    try {
                        // On a syncbox drive the converter gets a path built from the directory
                        // metadata, not the item's own path. For example, "C:\Users\Docs" and
                        // "a.docx" become "Computer/C/Users/Docs/a.docx".
                        filePath = mRemoteFileAccess.readDirectoryMetadata(mDownloadingFile.mDriveId,
                                mDownloadingFile.mCurrentDir);

                        // use "Computer/" as prefix and "/" as separator
                        filePath = "Computer/" + filePath.replace(":", "").replace("\\", "/") + "/" + mDownloadingFile.getName();
                    } catch (AcerCloudException e) {
                        String errmsg = e.getMessage();
                        Log.e(TAG, "read syncbox file path error: " + errmsg);
                        e.printStackTrace();
                        resultValue.setValue(Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR, Utils.makeErrorCode(errmsg));
                        return resultValue;
                    }
                } else {
                    // other drive types, use normal path processing
                    filePath = mDownloadingFile.getPath();
                    // Drops one leading slash, so "/Docs/a.docx" becomes "Docs/a.docx". A lone "/"
                    // is left as is.
                    if (filePath.startsWith("/") && filePath.length() > 1) {
                        filePath = filePath.substring(1);
                    }
                }

                // A converter request is just the request id and the path, for example
                // "r1>>Docs/a.docx".
                requestPrefix = requestId;
                requestData = ">>" + filePath;
                requestContent = requestPrefix + requestData;
                requestLog = requestContent;
                executableName = "PDFConverter";
            }

            Log.v(TAG, "LaunchRemoteExecutable request:" + requestLog + ", mDriveId :" + mDownloadingFile.mDriveId);

            String responseStr = null;
            String elements[] = null;
            // There are three attempts in all. Only HTTP 500 from the network layer is retried,
            // and only on the first two tries. Any other error, or a 500 on the last try, returns
            // RESPONSE_CONTENT_CONVERT_PDF_ERROR at once.
            int tryCount = 3;
            for (int i = 0; i < tryCount; i++) {
                try {
                    responseStr = mRemoteFileAccess.launchRemoteExecutable(mDownloadingFile.mDriveId,
                            executableName, executableName,
                            isHttp, URLEncoder.encode(requestContent));
                } catch (AcerCloudNetworkException e1) {
                    int errorCode = e1.getErrorCode();
                    // Only an HTTP 500 that is not on the last try moves to the next try.
                    if (errorCode == HttpURLConnection.HTTP_INTERNAL_ERROR && i < (tryCount - 1)) {
                        // when server timeout, will retry twice.
                        Log.v(TAG, "Timeout, retry: " + i);
                        continue;
                    }

                    Log.e(TAG, mDownloadingFile.getDisplayName()
                            + " error: convert to pdf launchRemoteExecutable error with null message");
                    resultValue.setValue(Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR, Utils.makeErrorCode(Def.ERROR_CODE_FROM_CCD, errorCode));
                    return resultValue;
                } catch (AcerCloudException e) {
                    String errmsg = "";
                    if (e != null) {
                        errmsg = e.getMessage();
                    }
                    if (errmsg == null) {
                        errmsg = "";
                    }

                    Log.e(TAG, mDownloadingFile.getDisplayName()
                            + " error: convert to pdf launchRemoteExecutable error: " + errmsg);
                    resultValue.setValue(Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR, Utils.makeErrorCode(errmsg));
                    return resultValue;
                }
                if (responseStr == null) {
                    Log.e(TAG, "response is null");
                    resultValue.setValue(Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR, Utils.makeErrorCode(Def.ERROR_CODE_FROM_PDF_PLUGIN, Def.ERROR_CODE_PLUGIN_EXCEPTION));
                    return resultValue;
                }

                // unescape response
                responseStr = URLDecoder.decode(responseStr);
                Log.i(TAG, "Convert to pdf response = " + responseStr);

                // parse response
                elements = responseStr.split(">>");

                // A two-field reply whose code is "0x1" makes the thread sleep ten seconds and
                // reset the counter. The request is then sent again for as long as that reply
                // keeps coming.
                if (elements != null && elements.length == 2 && elements[1].equals("0x1")) {
                    try {
                        sleep(10000);//sleep 10 seconds
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.v(TAG, "Timeout, retry: " + i);
                    // retry send request
                    i = 0;
                } else {
                    break;
                }
            }

            // Once the loop ends, the reply is split into fields, and the number of fields picks
            // the branch below.
            int size = elements.length;
            // Four fields form the converter's normal reply: the id, the code, the PDF size and
            // the PDF path.
            if (size == 4) {
                // with return code
                if (!elements[0].equals(requestId)) {
                    Log.e(TAG, mDownloadingFile.getDisplayName() + " error: Convert to pdf with different request ids.");
                    resultValue.setValue(Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR, Utils.makeErrorCode(Def.ERROR_CODE_FROM_PDF_PLUGIN, Def.ERROR_CODE_PLUGIN_EXCEPTION));
                    return resultValue;
                }

                String responseCode = elements[1];
                if (responseCode.equals("0x0")) {
                    // Success
                    // 0x0>>Size>>PdfFilePath
                    long pdfFileSize = Long.parseLong(elements[2]);
                    String pdfFilePath = elements[3];

                    try {
                        // A clone keeps the original item's path and row for database updates,
                        // while the copy describes the PDF to download.
                        mConvertedFile = (FileInfo) mDownloadingFile.clone();
                    } catch (CloneNotSupportedException e) {
                        Log.e(TAG, mDownloadingFile.getDisplayName()
                                + " error: Convert to pdf clone error: " + e.getMessage());
                        resultValue.setValue(Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR, Utils.makeErrorCode(Def.ERROR_CODE_FROM_PDF_PLUGIN, Def.ERROR_CODE_PLUGIN_EXCEPTION));
                        return resultValue;
                    }

                    // The PDF's folder and name come from the returned path, and the folder gets a
                    // leading slash.
                    mConvertedFile.mCurrentDir = "/"
                            + Utils.getDirFromPath(pdfFilePath);
                    String pdfName = Utils.getNameFromPath(pdfFilePath);
                    mConvertedFile.setDisplayName(pdfName);
                    mConvertedFile.setName(pdfName);

                    // A synthetic id from hashCode, not a history-table row id.
                    mConvertedFile.mDBId = mConvertedFile.hashCode();
                    mConvertedFile.mSize = pdfFileSize;

                    resultValue.setValue(0, 0);
                    return resultValue;
                } else {
                    // Failed
                    Log.e(TAG, mDownloadingFile.getDisplayName()
                            + " error: Convert to pdf failed with return code: " + elements[2]);
                    // Integer.decode reads prefixed hex, so "0x1F" becomes 31.
                    resultValue.setValue(Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR, Utils.makeErrorCode(Def.ERROR_CODE_FROM_PDF_PLUGIN,
                            Integer.decode(elements[2]))); // decode as hex
                    return resultValue;
                }
            }

            // Three fields come from the zip-path conversion, and failure code "02" is a password
            // error.
            if (size == 3) {
                // with error code
                String responseCode = elements[1];
                if (responseCode.equals("03")) {
                    // Failed
                    Log.e(TAG, mDownloadingFile.getDisplayName()
                            + " error: Convert to pdf in zip failed with error code: " + elements[2]);
                    if (elements[2].equals("02")) {
                        // Password error
                        resultValue.setValue(Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR,
                                Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_EXTRACT, Def.ERROR_CODE_ZIP_PLUGIN_PASSWD_ERROR));
                    } else {
                        resultValue.setValue(Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR, Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_EXTRACT, Def.ERROR_CODE_PLUGIN_EXCEPTION));
                    }
                } else {
                    resultValue.setValue(Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR, Utils.makeErrorCode(Def.ERROR_CODE_FROM_PDF_PLUGIN, Def.ERROR_CODE_PLUGIN_EXCEPTION));
                }

                return resultValue;
            }

            // A two-field reply carries only a code, which is decoded into the plug-in error.
            if (size == 2) {
                Log.e(TAG, mDownloadingFile.getDisplayName() + "error: Convert to pdf get wrong response size = " + size);
                resultValue.setValue(Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR,
                        Utils.makeErrorCode(Def.ERROR_CODE_FROM_PDF_PLUGIN, Integer.decode(elements[1])));
                return resultValue;
            }

            Log.e(TAG, mDownloadingFile.getDisplayName() + "error: Convert to pdf get wrong response size= " + size);
            resultValue.setValue(Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR,
                    Utils.makeErrorCode(Def.ERROR_CODE_FROM_PDF_PLUGIN, Def.ERROR_CODE_PLUGIN_EXCEPTION));
            return resultValue;
        }

        /**
         * Works on the queue head. A missing client or no-sync mode drops the mode's queue. An
         * online drive moves the item through the shortcut checks, the zip or PDF step and the
         * space checks before the transfer starts. A standby drive starts a wake-up, and any other
         * status drops the item.
         */
        @Override
        public void run() {
            Log.i(TAG, "Download thread start to run");
            int downloadResult = Def.RESPONSE_CONTENT_NORMAL;
            int pluginError = 0;
            // Without a client the queue is dropped. A foreground batch gets a finish broadcast
            // with result 0.
            if (mCcdiClient == null) {
                Log.e(TAG, "ccd client is null !!");

                clearDownloadQueue(mMode);
                stopService();
                if (mMode == MODE_FOREGROUND) {
                    postForegroundDownloadFinish(
                            0, pluginError);
                }
            } else {
                // initial
                mSendConverted = false;

                // Check if no sync mode
                if (Sys.isNoSyncMode(mService, mCcdiClient)) {
                    Log.e(TAG, "current power mode is no-sync, cancel all download");
                    // In no-sync mode the queue is emptied with no broadcasts or DB updates.
                    clearDownloadQueue(mMode);
                } else {
                    Queue<FileInfo> myQue = getDownloadQueue();
                    if (myQue != null && myQue.size() > 0) {
                        synchronized (mMode == MODE_BACKGROUND ? mBackGroundDownloadQueueLock
                                : mForeGroundDownloadQueueLock) {
                            // Peeks instead of polling, so a standby item stays at the head while
                            // its drive is woken and can be retried.
                            mDownloadingFile = getDownloadQueue().peek();
                        }

                        // The zip, PDF and in-zip flags are read from the peeked item before any
                        // step replaces it.
                        boolean isInZip = mDownloadingFile != null && mDownloadingFile.mZipDir != null
                                && mDownloadingFile.mZipDir.length() > 0;
                        boolean convertToPDF = mDownloadingFile != null && (mDownloadingFile.mOper == Def.OPERATION_DOWNLOAD_PDF);
                        boolean isZip = mDownloadingFile != null && (mDownloadingFile.mOper == Def.OPERATION_ZIP_FILE_IN_ZIP);

                        if (mDownloadingFile == null) {
                            Log.e(TAG, "downlaod request is null !!");
                            if (mMode == MODE_FOREGROUND) {
                                clearDownloadQueue(mMode);
                                downloadResult = 0;
                                postForegroundDownloadFinish(
                                        downloadResult, pluginError);
                            } else {
                                // A null head is polled off so the next background item can run.
                                getItemFromDownloadQueue();
                                backgroundDownloadNext();
                            }
                        // 2: online
                        } else if (mDownloadingFile.mDeviceStatus == 2) {
                            // The item is removed only now that its drive is online.
                            mDownloadingFile = getItemFromDownloadQueue();
                            String desPath = "";
                            Log.i(TAG, "Start a new download request, file : " + mDownloadingFile.getDisplayName());

                            // The default download path is the cache folder, and a null value
                            // fails the item before any remote work.
                            desPath = Utils.getDefaultDownloadPath(mService);
                            if (desPath == null) {
                                Log.e(TAG, "default download path is null !!");
                                if (mMode == MODE_FOREGROUND) {
                                    clearDownloadQueue(mMode);
                                    downloadResult = 0;
                                    postForegroundDownloadFinish(
                                            downloadResult, pluginError);
                                } else {
                                    updateDBDownloadComplete(
                                            Def.STATUS_FAILED, 0, mDownloadingFile, mMode);
                                    postDownloadComplete(Def.STATUS_FAILED, 0, mMode, mDownloadingFile);
                                    pushFailedNotification(Def.STATUS_FAILED,
                                                           mDownloadingFile.mDriveId,
                                                           mDownloadingFile.mDBId,
                                                           mDownloadingFile.getDisplayName(),
                                                           mDownloadingFile.mRequestId,
                                                           isZip,
                                                           convertToPDF,
                                                           mDownloadingFile.mZipPassword,
                                                           mDownloadingFile.mOperPath);
                                    backgroundDownloadNext();
                                }
                            } else {
                                // The first cancel checkpoint, before any remote metadata is read.
                                if (isInterrupted()) {
                                    cancelDownload(pluginError);
                                } else {
                                    // For a file shortcut the size used from here on is the
                                    // target's size from the remote metadata, not the row's own
                                    // size.
                                    long fileSize = mDownloadingFile.mSize;
                                    // Windows shortcut
                                    if (mDownloadingFile.getType() == Def.TYPE_FILE_SHORTCUT || mDownloadingFile.getType() == Def.TYPE_UNKNOWN_SHORTCUT) {
                                        // Windows symbolic link
                                        if (mDownloadingFile.getType() == Def.TYPE_UNKNOWN_SHORTCUT) {
                                            // TYPE_UNKNOWN_SHORTCUT items cannot be downloaded and
                                            // fail at once.
                                            if (mMode == MODE_FOREGROUND) {
                                                clearDownloadQueue(mMode);
                                                downloadResult = Def.RESPONSE_CONTENT_SHORTCUT_ERROR;
                                                postForegroundDownloadFinish(
                                                        downloadResult, pluginError);
                                            } else {
                                                updateDBDownloadComplete(
                                                        Def.STATUS_FAILED, 0, mDownloadingFile,
                                                        mMode);
                                                postDownloadComplete(Def.STATUS_FAILED, 0, mMode,
                                                        mDownloadingFile);
                                                pushFailedNotification(Def.STATUS_FAILED,
                                                                       mDownloadingFile.mDriveId,
                                                                       mDownloadingFile.mDBId,
                                                                       mDownloadingFile.getDisplayName(),
                                                                       mDownloadingFile.mRequestId,
                                                                       isZip,
                                                                       convertToPDF,
                                                                       mDownloadingFile.mZipPassword,
                                                                       mDownloadingFile.mOperPath);
                                                backgroundDownloadNext();
                                            }
                                            return;
                                        }
                                        // A file shortcut is downloaded through its target, whose
                                        // name and size come from the remote metadata.
                                        if (mDownloadingFile.getType() == Def.TYPE_FILE_SHORTCUT) {
                                            RemoteFileAccess.FileMetadata metadata = null;
                                            try {
                                                metadata = mRemoteFileAccess
                                                        .readFileMetadata(
                                                                mDownloadingFile.mDriveId,
                                                                mDownloadingFile.mTargetPath);
                                            } catch (AcerCloudException e) {
                                                e.printStackTrace();
                                            }
                                            if (metadata == null) {
                                                Log.e(TAG, "read shortcut target file meta data failed !!");
                                                if (mMode == MODE_FOREGROUND) {
                                                    clearDownloadQueue(mMode);
                                                    downloadResult = Def.RESPONSE_CONTENT_SHORTCUT_ERROR;
                                                    postForegroundDownloadFinish(
                                                            downloadResult, pluginError);
                                                } else {
                                                    updateDBDownloadComplete(
                                                            Def.STATUS_FAILED, 0, mDownloadingFile,
                                                            mMode);
                                                    postDownloadComplete(Def.STATUS_FAILED, 0, mMode,
                                                            mDownloadingFile);
                                                    pushFailedNotification(Def.STATUS_FAILED,
                                                            mDownloadingFile.mDriveId,
                                                            mDownloadingFile.mDBId,
                                                            mDownloadingFile.getDisplayName(),
                                                            mDownloadingFile.mRequestId,
                                                            isZip,
                                                            convertToPDF,
                                                            mDownloadingFile.mZipPassword,
                                                            mDownloadingFile.mOperPath);
                                                    backgroundDownloadNext();
                                                }
                                                return;
                                            } else if(metadata.isHidden) {
                                                if (mMode == MODE_FOREGROUND) {
                                                    clearDownloadQueue(mMode);
                                                    downloadResult = Def.RESPONSE_CONTENT_HIDDEN;
                                                    postForegroundDownloadFinish(
                                                            downloadResult, pluginError);
                                                } else {
                                                    updateDBDownloadComplete(
                                                            Def.STATUS_FAILED, 0, mDownloadingFile,
                                                            mMode);
                                                    postDownloadComplete(Def.STATUS_FAILED, 0, mMode,
                                                            mDownloadingFile);
                                                    pushFailedNotification(Def.STATUS_FAILED,
                                                            mDownloadingFile.mDriveId,
                                                            mDownloadingFile.mDBId,
                                                            mDownloadingFile.getDisplayName(),
                                                            mDownloadingFile.mRequestId,
                                                            isZip,
                                                            convertToPDF,
                                                            mDownloadingFile.mZipPassword,
                                                            mDownloadingFile.mOperPath);
                                                    backgroundDownloadNext();
                                                }
                                                return;
                                            }
                                            // The target name is later used by saveToDestination
                                            // as the saved file name.
                                            mDownloadingFile.mTargetName = metadata.name;
                                            mDownloadingFile.mTargetSize = metadata.size;
                                            fileSize = mDownloadingFile.mTargetSize;
                                        }
                                    }

                                    // should put after download error check
                                    mForgroundIndex++;
                                    // Check whether current download is canceled
                                    if (isInterrupted()) {
                                        cancelDownload(pluginError);
                                    } else {
                                        // The converted item is the same object until a zip or PDF
                                        // step swaps it.
                                        mConvertedFile = mDownloadingFile;

                                        if (isZip) {
                                            if (mDownloadingFile != null) {

                                                // Reads the member rows to pack. If none are found,
                                                // zipFileInZip returns 0, the same code as success.
                                                ArrayList<FileInfo> fileList = queryDbIDToFileList(
                                                        mDownloadingFile.mDbIDZipFileInZip,
                                                        mDownloadingFile.mDriveId);

                                                if (mMode == MODE_BACKGROUND) {
                                                    pushConvertNotification(
                                                            mDownloadingFile.mDriveId,
                                                            mDownloadingFile.mDBId,
                                                            mDownloadingFile.getDisplayName(),
                                                            mDownloadingFile.mRequestId,
                                                            isZip);
                                                }

                                                // For a cancelled reply the next item starts
                                                // with no result broadcast, no DB update and no
                                                // notification for this one.
                                                PlugInResult resultValue = zipFileInZip(fileList);
                                                // A cancelled zip build moves straight to the next
                                                // item.
                                                if (resultValue.mResultCode == Def.RESPONSE_CONTENT_INTERRUPT_CANCEL) {
                                                    if (mMode == MODE_FOREGROUND) {
                                                        foregroundDownloadNext(downloadResult, pluginError);
                                                    } else {
                                                        backgroundDownloadNext();
                                                    }
                                                    return;
                                                } else if (resultValue.mResultCode != 0) {
                                                    if (mMode == MODE_FOREGROUND) {
                                                        if (resultValue.mResultCode == Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR) {
                                                            downloadResult = Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR;
                                                        } else {
                                                            downloadResult = Def.RESPONSE_CONTENT_COMPRESS_ZIP_ERROR;
                                                        }
                                                        pluginError = resultValue.mPluginError;
                                                        mForegroundRetryFileList.add(mDownloadingFile);
                                                        foregroundDownloadNext(downloadResult, pluginError);
                                                    } else {
                                                        int backgroundDownloadResult;
                                                        if (resultValue.mResultCode == Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR) {
                                                            backgroundDownloadResult = Def.STATUS_FAILED_ZIP_PASSWORD;
                                                        } else {
                                                            backgroundDownloadResult = Def.STATUS_FAILED;
                                                        }

                                                        updateDBDownloadComplete(backgroundDownloadResult,
                                                                resultValue.mPluginError, mDownloadingFile, mMode);
                                                        // With a failure status saveToDestination copies
                                                        // nothing and returns that status, which
                                                        // toastDownloadResult then maps to its text.
                                                        int downloadTosdResult = saveToDestination(backgroundDownloadResult, mConvertedFile);
                                                        toastDownloadResult(downloadTosdResult, mConvertedFile.getDisplayName());
                                                        postDownloadComplete(backgroundDownloadResult,
                                                                resultValue.mPluginError, mMode, mDownloadingFile);
                                                        pushFailedNotification(backgroundDownloadResult,
                                                                               mDownloadingFile.mDriveId,
                                                                               mDownloadingFile.mDBId,
                                                                               mDownloadingFile.getDisplayName(),
                                                                               mDownloadingFile.mRequestId,
                                                                               isZip,
                                                                               convertToPDF,
                                                                               mDownloadingFile.mZipPassword,
                                                                               mDownloadingFile.mOperPath);
                                                        backgroundDownloadNext();

                                                    }

                                                    return;
                                                } else {
                                                    // mDownloadingFile is now the created zip file
                                                    fileSize = mDownloadingFile.mSize;
                                                    // The downloaded archive is both the item and the
                                                    // converted file.
                                                    mConvertedFile = mDownloadingFile;

                                                    if (mMode == MODE_FOREGROUND) {
                                                        mSendConverted = true;
                                                    }
                                                }
                                            }
                                        } else if (convertToPDF) {
                                            // If making the id fails, the request goes out with an
                                            // empty id.
                                            String requestId = "";
                                            try {
                                                requestId = Utils
                                                        .generateRequestID(mCcdiClient
                                                                .getDeviceId());
                                            } catch (AcerCloudException e1) {
                                                Log.e(TAG, "generate request id failed");
                                                e1.printStackTrace();
                                            }
                                            mDownloadingFile.mRequestId = requestId;

                                            // The new request id is written to the row before the
                                            // remote call starts. The DB status becomes
                                            // STATUS_CONVERTING_PDF while the conversion runs and
                                            // goes back to STATUS_PAUSED once it succeeds.
                                            updateDBRequestId();
                                            updateDBConvertStart();
                                            postConvertStart();
                                            if (mMode == MODE_BACKGROUND) {
                                                pushConvertNotification(
                                                        mDownloadingFile.mDriveId,
                                                        mDownloadingFile.mDBId,
                                                        mDownloadingFile.getDisplayName(),
                                                        mDownloadingFile.mRequestId,
                                                        isZip);
                                            }

                                            // The result code is 0 on success, and mConvertedFile
                                            // then describes the PDF.
                                            PlugInResult resultValue = convertToPdf(isInZip, requestId);
                                            if (resultValue.mResultCode != 0) {
                                                if (mMode == MODE_FOREGROUND) {
                                                    if (resultValue.mResultCode == Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR) {
                                                        downloadResult = Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR;
                                                    } else {
                                                        downloadResult = Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR;
                                                    }
                                                    pluginError = resultValue.mPluginError;
                                                    mForegroundRetryFileList.add(mDownloadingFile);
                                                    foregroundDownloadNext(downloadResult, pluginError);
                                                } else {
                                                    int backgroundDownloadResult;
                                                    if (resultValue.mResultCode == Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR) {
                                                        backgroundDownloadResult = Def.STATUS_FAILED_ZIP_PASSWORD;
                                                    } else {
                                                        backgroundDownloadResult = Def.STATUS_FAILED_CONVERT_PDF;
                                                    }
                                                    updateDBDownloadComplete(backgroundDownloadResult,
                                                            resultValue.mPluginError, mDownloadingFile, mMode);
                                                    int downloadAndExportResult = saveToDestination(backgroundDownloadResult, mConvertedFile);
                                                    toastDownloadResult(downloadAndExportResult, mConvertedFile.getDisplayName());
                                                    postDownloadComplete(backgroundDownloadResult,
                                                            resultValue.mPluginError, mMode, mDownloadingFile);
                                                    pushFailedNotification(backgroundDownloadResult,
                                                                           mDownloadingFile.mDriveId,
                                                                           mDownloadingFile.mDBId,
                                                                           mDownloadingFile.getDisplayName(),
                                                                           mDownloadingFile.mRequestId,
                                                                           isZip,
                                                                           convertToPDF,
                                                                           mDownloadingFile.mZipPassword,
                                                                           mDownloadingFile.mOperPath);
                                                    backgroundDownloadNext();
                                                }

                                                return;
                                            }

                                            // The size used from here on is the PDF's, not the
                                            // source file's.
                                            fileSize = mConvertedFile.mSize;
                                            // Set in both modes, but only the foreground finish
                                            // broadcast reads it.
                                            mSendConverted = true;
                                            updateDBConvertComplete();
                                            postConvertComplete();

                                        } else if (isInZip) {
                                            // A file inside an archive needs its own request id,
                                            // which is written to the row before the extraction
                                            // request.
                                            String requestId = "";
                                            try {
                                                requestId = Utils
                                                        .generateRequestID(mCcdiClient
                                                                .getDeviceId());
                                            } catch (AcerCloudException e1) {
                                                Log.e(TAG, "generate request id failed");
                                                e1.printStackTrace();
                                            }
                                            mDownloadingFile.mRequestId = requestId;
                                            updateDBRequestId();
                                            PlugInResult resultValue = getFileInZip(requestId);
                                            if (resultValue.mResultCode == Def.RESPONSE_CONTENT_INTERRUPT_CANCEL) {
                                                if (mMode == MODE_FOREGROUND) {
                                                    foregroundDownloadNext(downloadResult, pluginError);
                                                } else {
                                                    backgroundDownloadNext();
                                                }
                                                return;
                                            }
                                            if (resultValue.mResultCode != 0) {
                                                if (mMode == MODE_FOREGROUND) {
                                                    if (resultValue.mResultCode == Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR) {
                                                        downloadResult = Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR;
                                                    } else {
                                                        // A foreground extraction failure that is not a
                                                        // password error reports result 0.
                                                        downloadResult = 0;
                                                    }
                                                    pluginError = resultValue.mPluginError;
                                                    mForegroundRetryFileList.add(mDownloadingFile);
                                                    foregroundDownloadNext(downloadResult, pluginError);
                                                } else {
                                                    int backgroundDownloadResult;
                                                    if (resultValue.mResultCode == Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR) {
                                                        backgroundDownloadResult = Def.STATUS_FAILED_ZIP_PASSWORD;
                                                    } else {
                                                        backgroundDownloadResult = Def.STATUS_FAILED;
                                                    }

                                                    updateDBDownloadComplete(backgroundDownloadResult,
                                                            resultValue.mPluginError, mDownloadingFile, mMode);
                                                    int downloadAndExportResult = saveToDestination(backgroundDownloadResult, mConvertedFile);
                                                    toastDownloadResult(downloadAndExportResult, mConvertedFile.getDisplayName());
                                                    postDownloadComplete(backgroundDownloadResult,
                                                            resultValue.mPluginError, mMode, mDownloadingFile);
                                                    pushFailedNotification(backgroundDownloadResult,
                                                                           mDownloadingFile.mDriveId,
                                                                           mDownloadingFile.mDBId,
                                                                           mDownloadingFile.getDisplayName(),
                                                                           mDownloadingFile.mRequestId,
                                                                           isZip,
                                                                           convertToPDF,
                                                                           mDownloadingFile.mZipPassword,
                                                                           mDownloadingFile.mOperPath);
                                                    backgroundDownloadNext();
                                                }

                                                return;
                                            }

                                            // The extracted file's size and info are what gets
                                            // downloaded.
                                            fileSize = mDownloadingFile.mSize;
                                            mConvertedFile = mDownloadingFile;
                                        }

                                        // download file
                                        if (fileSize < 0) {

                                            // A negative size stops the item before any cache or
                                            // network work. In background it is reported as
                                            // STATUS_FAILED with a failed notification.
                                            Log.e(TAG, "File size error!!");
                                            // Foreground reports RESPONSE_CONTENT_SIZE_NOT_MATCH
                                            // and puts the item on the retry list.
                                            if (mMode == MODE_FOREGROUND) {
                                                downloadResult = Def.RESPONSE_CONTENT_SIZE_NOT_MATCH;
                                                mForegroundRetryFileList.add(mDownloadingFile);

                                                foregroundDownloadNext(downloadResult,
                                                        pluginError);
                                            } else {
                                                // push notification
                                                updateDBDownloadComplete(
                                                        Def.STATUS_FAILED, 0, mDownloadingFile, mMode);
                                                postDownloadComplete(Def.STATUS_FAILED, 0, mMode,
                                                        mDownloadingFile);
                                                pushFailedNotification(Def.STATUS_FAILED,
                                                                       mDownloadingFile.mDriveId,
                                                                       mDownloadingFile.mDBId,
                                                                       mDownloadingFile.getDisplayName(),
                                                                       mDownloadingFile.mRequestId,
                                                                       isZip,
                                                                       convertToPDF,
                                                                       mDownloadingFile.mZipPassword,
                                                                       mDownloadingFile.mOperPath);
                                                backgroundDownloadNext();
                                            }

                                        } else {
                                            // Check whether current download is
											// canceled
                                            if (isInterrupted()) {
                                                // Last cancel checkpoint before the cache check.
                                                cancelDownload(pluginError);
                                            } else {
                                                // cache file path and file size
                                                mCahceFilePath = desPath
                                                        + mConvertedFile
                                                                .getCacheFileName();
                                                // Size of any existing cache file for the item. A
                                                // negative value means there is none and is treated
                                                // as 0.
                                                long cacheFileSize = 0;
                                                cacheFileSize = Utils
                                                        .getFileSizeInCache(
                                                                mService, mConvertedFile);

                                                // Only a cache file of exactly the expected size
                                                // counts as complete. For example, 400 of 1000 bytes
                                                // resumes the transfer at offset 400.
                                                boolean isCacheFileFullSize = true;
                                                if (cacheFileSize < 0) {
                                                    isCacheFileFullSize = false;
                                                    cacheFileSize = 0;
                                                } else if (cacheFileSize != fileSize) {
                                                    isCacheFileFullSize = false;
                                                }

                                                mConvertedFile.mDownloadedSize = cacheFileSize;
                                                Log.i(TAG, "cache file size: " + cacheFileSize
                                                        + ", correct file size: " + fileSize);

                                                // update download status
                                                updateDBDownloadStart();
                                                // The start broadcast goes out both for a cache hit
                                                // and for a real transfer.
                                                postDownloadStart();

                                                // A complete cache file skips the transfer, but it
                                                // still follows the same steps a finished download
                                                // would.
                                                if (isCacheFileFullSize) {
                                                    Log.i(TAG, "there is cache file, file path = " + mCahceFilePath
                                                            + "size = " + cacheFileSize);

							                    String eventType = "download";
							                    if (mMode == MODE_FOREGROUND) {
							                        // 1: open
							                        if (mArg == 1) {
							                            if (mConvertPdf) {
							                                eventType = "view_as_pdf";
							                            } else {
							                                eventType = "open";
							                            }
							                        // 2: share
							                        } else if (mArg == 2) {
							                            if (mConvertPdf) {
							                                eventType = "share_as_pdf";
							                            } else if (mZipFileInZip) {
							                                eventType = "share_as_zip";
							                            } else {
							                                eventType = "share";
							                            }
							                        }
							                    } else {
							                        if (mConvertPdf) {
							                            eventType = "download_as_pdf";
							                        } else if (mZipFileInZip) {
							                            eventType = "download_as_zip";
							                        } else {
							                            eventType = "download";
							                        }
							                    }

							                    final String fileFormat = Utils.getFileExtension(mDownloadingFile.getPath());
							                    final String driveId = String.valueOf(mDownloadingFile.getDriveId());
							                    ReportEvent reportEvent = new ReportEvent(mCcdiClient);

							                    reportEvent.sendEvent(eventType, new HashMap<String, String>() {
							                        {
							                            put("pathOrig", mDownloadingFile.getPath());
							                            put("pathDest", mDownloadingFile.mOperPath);
							                            put("fileSize", String.valueOf(mDownloadingFile.mDownloadedSize));
							                            put("fileFormat", fileFormat);
							                            put("targetDeviceId", driveId);
							                            if (mDownloadingFile.mThirdPartyApp != null) {
							                                put("share3rdApp", mDownloadingFile.mThirdPartyApp);
							                            }
                                                        // The event is marked as served from the cache.
                                                        put("remark", "from cache");
							                        }
							                    });


                                                    // saveToDestination copies from the physical path,
                                                    // so it must be set first.
                                                    mConvertedFile.setPhysicalPath(mCahceFilePath);

                                                    if (mMode == MODE_BACKGROUND) {
                                                        updateDBDownloadComplete(
                                                                Def.STATUS_UNKNOWN, 0,
                                                                mDownloadingFile, mMode);
                                                        // The row is reset to idle, the file is exported,
                                                        // and the toast shows the export result.
                                                        toastDownloadResult(saveToDestination(
                                                                1,
                                                                mConvertedFile), mConvertedFile.getDisplayName());
                                                        pushCompleteNotification(mDownloadingFile.mDBId,
                                                                mConvertedFile.getDisplayName(),
                                                                mCahceFilePath);
                                                    }
                                                    // deleteFakeFileItem only removes fake zip rows, so
                                                    // calling it for an ordinary file row changes
                                                    // nothing.
                                                    deleteFakeFileItem(mDownloadingFile.mDriveId, mDownloadingFile.mDBId);
                                                    postDownloadComplete(
                                                            Def.STATUS_UNKNOWN, 0, mMode,
                                                            mDownloadingFile);

                                                    // Added in both modes, but only the foreground
                                                    // finish broadcast reads the list.
                                                    mConvertedFileList.add(mConvertedFile);
                                                    if (mMode == MODE_FOREGROUND) {
                                                        foregroundDownloadNext(
                                                                downloadResult,
                                                                pluginError);
                                                    } else {
                                                        backgroundDownloadNext();
                                                    }
                                                } else {
                                                    // The export path is checked for space only in
                                                    // background mode and only when one is set.
                                                    String downloadPath = mConvertedFile.mOperPath;
                                                    boolean isSAFDocument = false;

                                                    if (downloadPath != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                        isSAFDocument = DocumentsContract.isDocumentUri(mService, Uri.parse(downloadPath));
                                                    }

                                                    if (mMode == MODE_BACKGROUND && downloadPath != null) {
                                                        long desFreeSpace = -1;
                                                        if (isSAFDocument) {
                                                            File desFolder = getFileFromSAFUri(Uri.parse(downloadPath));

                                                            if (desFolder != null) {
                                                                desFreeSpace = Sys.getSDFreeSpace(desFolder.getAbsolutePath());
                                                            }
                                                        } else {
                                                            desFreeSpace = Sys.getSDFreeSpace(downloadPath);
                                                        }


                                                        Log.i(TAG, "destination free space : " + desFreeSpace
                                                                + ", file size : " + fileSize);

                                                        // check destination free space.
                                                        if (desFreeSpace >= 0 && desFreeSpace < fileSize - cacheFileSize) {
                                                            Log.e(TAG, "destination free space is not enough !!");

                                                            updateDBDownloadComplete(Def.STATUS_FAILED_FULL_STORAGE,
                                                                    0, mDownloadingFile, mMode);
                                                            toastDownloadResult(
                                                                    5,
                                                                    mConvertedFile.getDisplayName());
                                                            postDownloadComplete(Def.STATUS_FAILED_FULL_STORAGE, 0,
                                                                    mMode, mDownloadingFile);

                                                            pushFailedNotification(Def.STATUS_FAILED_FULL_STORAGE,
                                                                    mDownloadingFile.mDriveId,
                                                                    mDownloadingFile.mDBId,
                                                                    mDownloadingFile.getDisplayName(),
                                                                    mDownloadingFile.mRequestId,
                                                                    isZip,
                                                                    convertToPDF,
                                                                    mDownloadingFile.mZipPassword,
                                                                    mDownloadingFile.mOperPath);
                                                            backgroundDownloadNext();
                                                            return;
                                                        }
                                                    }

                                                    // Before a fresh download, the cache folder is
                                                    // cleared when adding this file would exceed
                                                    // Def.cacheMaxSize.
                                                    if (cacheFileSize == 0) {
                                                        // if cache size > 100M, clear cache
                                                        if (Utils.getFolderSize(desPath) + fileSize > Def.cacheMaxSize) {
                                                            Utils.deleteFolder(desPath);
                                                        }
                                                    }

                                                    // Free space on the device's default storage,
                                                    // checked for the cache in both modes.
                                                    long freeSpace = Sys.getSDFreeSpace();
                                                    // if free space is not enough, return
                                                    if (freeSpace < fileSize - cacheFileSize) {
                                                        Log.e(TAG, "free space is not enough !!");

                                                        if (mMode == MODE_FOREGROUND) {
                                                            downloadResult = Def.RESPONSE_CONTENT_NO_SPACE;
                                                            mForegroundRetryFileList
                                                                    .add(mDownloadingFile);
                                                            foregroundDownloadNext(downloadResult,
                                                                    pluginError);
                                                        } else {
                                                            // push notification and pop out toast
                                                            updateDBDownloadComplete(
                                                                    Def.STATUS_FAILED_FULL_STORAGE,
                                                                    0, mDownloadingFile,
                                                                    mMode);
                                                            toastDownloadResult(
                                                                    5,
                                                                    mConvertedFile.getDisplayName());
                                                            postDownloadComplete(Def.STATUS_FAILED_FULL_STORAGE,
                                                                    0, mMode, mDownloadingFile);
                                                            pushFailedNotification(Def.STATUS_FAILED_FULL_STORAGE,
							                                                   mDownloadingFile.mDriveId,
							                                                   mDownloadingFile.mDBId,
							                                                   mDownloadingFile.getDisplayName(),
                                                                               mDownloadingFile.mRequestId,
                                                                               isZip,
                                                                               convertToPDF,
                                                                               mDownloadingFile.mZipPassword,
                                                                               mDownloadingFile.mOperPath);
							                                backgroundDownloadNext();
                                                        }

                                                    }
                                                    // Check whether current download is
                                                    // canceled
                                                    else if (isInterrupted()) {
                                                        cancelDownload(pluginError);
                                                    } else {
                                                        // The remote path is sent without its leading slash.
                                                        String filePath = mConvertedFile.getPath();
                                                        if (filePath.startsWith("/")) {
                                                            filePath = filePath.substring(1);
                                                        }
                                                        // Creates the cache subfolder the file will be
                                                        // written into.
                                                        String destPath = desPath
                                                                + mConvertedFile
                                                                .getCacheFileDir();
                                                        File destDir = new File(destPath);

                                                        if (destDir != null && !destDir.exists()) {
                                                            destDir.mkdirs();
                                                        }

                                                        // Picks the listener for this mode. It was created
                                                        // when the thread was started.
                                                        DownloadProgressListener progressListener = null;
                                                        if (mMode == MODE_FOREGROUND
                                                                && mForegroundProgressListener != null) {
                                                            progressListener = mForegroundProgressListener;
                                                        } else if (mMode == MODE_BACKGROUND
                                                                && mBackgroundProgressListener != null) {
                                                            progressListener = mBackgroundProgressListener;
                                                        }

                                                        if (progressListener == null) {
                                                            Log.e(TAG, "progressListener is null!");
                                                            if (mMode == MODE_FOREGROUND) {
                                                                downloadResult = 0;
                                                                mForegroundRetryFileList
                                                                        .add(mDownloadingFile);
                                                                foregroundDownloadNext(
                                                                        downloadResult,
                                                                        pluginError);
                                                            } else {
                                                                // push notification and pop out
                                                                // toast
                                                                updateDBDownloadComplete(
                                                                        Def.STATUS_FAILED,
                                                                        0, mDownloadingFile,
                                                                        mMode);
                                                                toastDownloadResult(0,
                                                                        mConvertedFile.getDisplayName());
                                                                postDownloadComplete(
                                                                        Def.STATUS_FAILED,
                                                                        0, mMode, mDownloadingFile);
                                                                pushFailedNotification(Def.STATUS_FAILED,
									                                   mDownloadingFile.mDriveId,
									                                   mDownloadingFile.mDBId,
									                                   mDownloadingFile.getDisplayName(),
                                                                                       mDownloadingFile.mRequestId,
                                                                                       isZip,
                                                                                       convertToPDF,
                                                                                       mDownloadingFile.mZipPassword,
                                                                                       mDownloadingFile.mOperPath);
							                                    backgroundDownloadNext();
                                                            }
                                                        } else {
                                                            // Zip, PDF and in-zip results on a syncbox drive are
                                                            // downloaded from the drive that getSyncboxDriveId
                                                            // returns. If that call fails, the item's own drive
                                                            // id is used.
                                                            long deviceId = mConvertedFile.mDriveId;
                                                            // CloudBox
                                                            if ((isZip || convertToPDF || isInZip)
                                                                    && Utils.getDriveTypeById(getApplicationContext(),
                                                                    mDownloadingFile.mDriveId) == Def.TYPE_DEVICE_SYNCBOX) {
                                                                // Uses the drive from getSyncboxDriveId for these
                                                                // results. If the call fails, deviceId keeps the
                                                                // item's own drive.
                                                                Log.i(TAG, "launch remote execution in abBox, using PC drive id to download results.");
                                                                // need to get drive id of PC
                                                                try {
                                                                    deviceId = mRemoteFileAccess.getSyncboxDriveId();
                                                                } catch (Exception e) {
                                                                    Log.e(TAG, "getSyncboxDriveId error: " + e.getMessage());
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                            // Sets the listener up before the transfer so its
                                                            // callbacks see this item, offset and cache path.
                                                            progressListener.setProgressListenerInfo(mMode, mDownloadingFile, mConvertedFile, mCahceFilePath, cacheFileSize);
                                                            try {
                                                                // Resumes at cacheFileSize, so the SDK appends to
                                                                // the partial file.
                                                                String requestId = mRemoteFileAccess.downloadAsync(
                                                                        deviceId,
                                                                        mCahceFilePath,
                                                                        filePath,
                                                                        cacheFileSize /*offset*/,
                                                                        progressListener);
                                                                // Marks the listener busy, so the start methods will
                                                                // not launch another thread until onFinish.
                                                                progressListener.setRequestId(requestId);
                                                            } catch (AcerCloudException e) {
                                                                e.printStackTrace();
                                                                if (mMode == MODE_FOREGROUND) {
                                                                    downloadResult = 0;
                                                                    mForegroundRetryFileList
                                                                            .add(mDownloadingFile);
                                                                    foregroundDownloadNext(
                                                                            downloadResult,
                                                                            pluginError);
                                                                } else {
                                                                    // push notification and pop
                                                                    // out toast
                                                                    updateDBDownloadComplete(
                                                                            Def.STATUS_FAILED,
                                                                            0, mDownloadingFile,
                                                                            mMode);
                                                                    toastDownloadResult(0,
                                                                            mConvertedFile.getDisplayName());
                                                                    postDownloadComplete(
                                                                            Def.STATUS_FAILED,
                                                                            0, mMode,
                                                                            mDownloadingFile);
                                                                    pushFailedNotification(Def.STATUS_FAILED,
											                               mDownloadingFile.mDriveId,
											                               mDownloadingFile.mDBId,
											                               mDownloadingFile.getDisplayName(),
                                                                                           mDownloadingFile.mRequestId,
                                                                                           isZip,
                                                                                           convertToPDF,
                                                                                           mDownloadingFile.mZipPassword,
                                                                                           mDownloadingFile.mOperPath);
                                                                backgroundDownloadNext();
                                                                }
                                                                return;
                                                            }

                                                            // The thread ends here, and the listener's onFinish
                                                            // moves the queue on.
                                                            Log.i(TAG, "finish download thread");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        // 3: standby
                        } else if (mDownloadingFile.mDeviceStatus == 3) {
                            Log.i(TAG, "storage node standby");

                            // Starts a wake-up only if none is running. The mode comes back in
                            // arg2 of the handler's success or timeout message.
                            if (!mIoac.isTimerStarted()) {
                                mIoac.startWakeUpTask(mDownloadingFile.mDriveId,
                                        5, mMode, null);
                                Log.i(TAG, "IOAC start wake up, driveId = "
                                        + mDownloadingFile.mDriveId);
                            }
                        } else {
                            // Any other device status drops the item. In foreground the whole
                            // batch ends with result 0.
                            if (mMode == MODE_FOREGROUND) {
                                clearDownloadQueue(mMode);
                                downloadResult = 0;
                                postForegroundDownloadFinish(downloadResult,
                                        pluginError);
                            } else {
                                getItemFromDownloadQueue();
                                backgroundDownloadNext();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the background queue after a restart. It reads every drive from drive_cache,
     * collects rows matching the operation and status filter, and puts rows that were running
     * first.
     */
    private class QueryDownloadingItemThread extends Thread {

        @Override
        public void run() {
            Cursor cursor = null;

            try {
                Uri driveCacheUri = Uri.withAppendedPath(
                        Def.CACHEDB_CONTENT_URI, "drive_cache");
                ContentResolver resolver = mService.getContentResolver();
                cursor = resolver.query(driveCacheUri,
                        Def.DriveCacheProjection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Only rows whose operation column is 2 or 3 and whose status column is 2 or 4
                    // are picked up again.
                    String selection = "(operation=2 OR operation=3) AND (status=2 OR status=4)";

                    ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
                    do {
                        long driveId = cursor
                                .getLong(Def.DriveCacheColumn.DRIVE_ID_IDX.ordinal());

                        ArrayList<FileInfo> fileListForEachDevice = queryFileInfoFromHistoryTable(driveId,
                                selection);
                        if (fileListForEachDevice != null) {
                            for (FileInfo fileInfo : fileListForEachDevice) {
                                // items that were downloading go first
                                if (fileInfo.mOperStatus == Def.STATUS_RUNNING) {
                                    // Running items go to the front of the list, in reverse order
                                    // of discovery, and the others keep their order.
                                    fileList.add(0, fileInfo);
                                } else {
                                    fileList.add(fileInfo);
                                }
                            }
                        }

                    } while (cursor.moveToNext());

                    Log.i(TAG, fileList.size()
                            + " paused file queried from DB, add to queue");
                    synchronized (mBackGroundDownloadQueueLock) {
                        // Appended to whatever was already queued, under the background lock.
                        mBackGroundDownloadQueue.addAll(fileList);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "query downloading item from DB error !!");
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The thread start goes through mHandler, so it runs on the handler's thread, not on
            // this one.
            if (mBackGroundDownloadQueue.size() > 0) {

                Message msg = mHandler.obtainMessage(MESSAGE_DOWNLOAD_RESUME);
                mHandler.sendMessage(msg);
            } else {
                stopService();
            }
        }
    }
}

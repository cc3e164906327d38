/*
 * Runs a background upload queue that sends local files to remote drives, keeping each request
 * both in an in-memory queue and in the upload_queue table behind Def.CACHEDB_CONTENT_URI. Start
 * commands carry an EXTRA_ACTION code that adds, cancels, cancels all or resumes items; they are
 * held back until both SDK clients report ready, then replayed. startUpload keeps at most one
 * UploadThread alive; it polls one item, picks a free remote file name and hands the item to
 * uploadAsync, after which UploadProgressListener gets the start, progress and finish callbacks,
 * updates rows, broadcasts state and starts the next item. Drive events, media eject and network
 * reconnection mark or resume items by drive or by path. mUploadRemainCount tracks the table's row
 * count so the service stops itself once nothing is left.
 */
package com.galdador.remotefiles.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.httpclient.RemoteFileAccess;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.ReportEvent;
import com.galdador.remotefiles.utility.UploadItem;
import com.galdador.remotefiles.utility.Utils;

import belvolia.protobuf.RpcLayerException;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class UploadService extends Service
{
    /**
     * Values of the EXTRA_ACTION int extra read by onStartCommand; a missing extra reads as
     * ACTION_INVALID, which only tries to stop the service.
     */
    public static final int ACTION_INVALID = -1;
    public static final int ACTION_START_UPLOAD = 0;
    public static final int ACTION_CANCEL_UPLOAD = 1;
    public static final int ACTION_CANCEL_ALL_UPLOAD = 2;
    public static final int ACTION_RESUME_UPLOAD = 3;

    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    // for start upload
    public static final String EXTRA_INITIAL_STATE = "EXTRA_INITIAL_STATE";
    /**
     * addUploadRequest rejects a start request unless EXTRA_PATH_LIST, EXTRA_DEST_PATH, a non-zero
     * EXTRA_DRIVE_ID and EXTRA_DRIVE_NAME are all present and non-empty; the initial state, data
     * source and upload-from extras fall back to defaults.
     */
    public static final String EXTRA_PATH_LIST = "EXTRA_PATH_LIST";
    public static final String EXTRA_DEST_PATH = "EXTRA_DEST_PATH";
    public static final String EXTRA_DRIVE_ID = "EXTRA_DRIVE_ID";
    public static final String EXTRA_DRIVE_NAME = "EXTRA_DRIVE_NAME";
    public static final String EXTRA_DATA_SOURCE = "EXTRA_DATA_SOURCE";
    public static final String EXTRA_UPLOAD_FROM = "EXTRA_UPLOAD_FROM";
    // for cancel upload
    public static final String EXTRA_OBJECT_ID = "EXTRA_OBJECT_ID";

    /**
     * Broadcast actions: ACTION_UPLOAD_START when a transfer begins, ACTION_UPLOAD_PROGRESS with
     * transferred bytes and a percent, and ACTION_UPLOAD_COMPLETE with a boolean result and drive
     * id; each carries the item's local path and object id.
     */
    public static final String ACTION_UPLOAD_START = "ACTION_UPLOAD_START";
    public static final String EXTRA_UPLOAD_FILE_PATH = "EXTRA_UPLOAD_FILE_PATH";
    public static final String EXTRA_UPLOAD_OBJECT_ID = "EXTRA_UPLOAD_OBJECT_ID";

    public static final String ACTION_UPLOAD_PROGRESS = "ACTION_UPLOAD_PROGRESS";
    public static final String EXTRA_UPLOAD_TRANSFERRED_SIZE = "EXTRA_UPLOAD_TRANSFERRED_SIZE";
    public static final String EXTRA_UPLOAD_PERCENT = "EXTRA_UPLOAD_PERCENT";

    public static final String ACTION_UPLOAD_COMPLETE = "ACTION_UPLOAD_COMPLETE";
    public static final String EXTRA_UPLOAD_RESULT = "EXTRA_UPLOAD_RESULT";
    public static final String EXTRA_UPLOAD_DRIVE_ID = "EXTRA_UPLOAD_DRIVE_ID";

    /**
     * Group failure and resume broadcasts, keyed by drive id (EXTRA_UPLOAD_DRIVE_ID) or by ejected
     * mount path (EXTRA_UPLOAD_FILE_PATH); each is sent only when at least one table row changed
     * status.
     */
    public static final String ACTION_UPLOAD_DEVICE_FAIL = "ACTION_UPLOAD_DEVICE_FAIL";
    public static final String EXTRA_UPLOAD_FAIL_STATE = "EXTRA_UPLOAD_FAIL_STATE";
    public static final String ACTION_UPLOAD_LOCAL_PATH_FAIL = "ACTION_UPLOAD_LOCAL_PATH_FAIL";
    public static final String ACTION_UPLOAD_RESUME_DEVICE = "ACTION_UPLOAD_RESUME_DEVICE";
    public static final String ACTION_UPLOAD_RESUME_ALL = "ACTION_UPLOAD_RESUME_ALL";

    public static final String ACTION_UPLOAD_OPEN_UPLOADED_FROM_NOTIFICATION = "ACTION_UPLOAD_OPEN_UPLOADED_FROM_NOTIFICATION";

    /**
     * ACTION_UPLOAD_QUEUE_SIZE carries mUploadRemainCount, the number of rows the service counts
     * in the upload table, not the size of the in-memory queue.
     */
    public static final String EXTRA_UPLOAD_QUEUE_SIZE = "EXTRA_UPLOAD_QUEUE_SIZE";
    public static final String ACTION_UPLOAD_QUEUE_SIZE = "ACTION_UPLOAD_QUEUE_SIZE";

    /**
     * what codes for mHandler messages; arg1 holds the connection or change type and obj the drive
     * id as a boxed Long.
     */
    private static final int MESSAGE_DRIVE_CONNECTION_CHANGED_EVENT = 1;
    private static final int MESSAGE_DRIVE_STATUS_CHANGED_EVENT = 2;

    private static final String TAG = "UploadService";

    public static final String SERVICE_INTENT = "com.galdador.remotefiles.uploadservice";

    /**
     * Sent after rows are bulk-inserted into the upload table, so screens reading that table can
     * reload it.
     */
    public static final String ACTION_UPLOAD_RELOAD = "ACTION_UPLOAD_RELOAD";

    /**
     * Origin of a request, passed in EXTRA_UPLOAD_FROM; onFinish uses it only to pick the event
     * name reported after a successful upload, and an unknown value is reported as internal.
     */
    public static final int UPLOAD_FILE_INTERNAL = 0;
    public static final int UPLOAD_FILE_EXTERNAL = 1;
    public static final int UPLOAD_FILE_SAF = 2;

    /**
     * The progress and finished notifications share this id, so each one replaces the other in the
     * status bar.
     */
    private final int NOTIFICATION_ID = 0;

    /**
     * Set to this only after the sign-in check in onCreate passes; if onCreate stops early it
     * stays null.
     */
    private Service mService = null;

    private CcdiClient mCcdiClient = null;
    private RemoteFileAccess mRemoteFileAccess = null;

    /**
     * Monitor for every add, poll, remove, clear and iteration of mUploadQueue, which both the
     * main thread and the upload thread touch.
     */
    private final Object mUploadQueueLock = new Object();
    /**
     * Items waiting to upload, in FIFO order. The item being prepared or sent is no longer in it,
     * because UploadThread polls it out; duplicate checks therefore also look at the thread's and
     * the listener's current item.
     */
    private Queue<UploadItem> mUploadQueue = null;
    private UploadProgressListener mProgressListener = null;

    /**
     * -1 means not yet loaded; the first handled start command fills it from the table. After
     * that, inserts add the inserted row count and deletes subtract the deleted count. Example: 2
     * rows stored, then a request with 3 paths, 1 of them already stored: the delete makes it 1
     * and the bulk insert makes it 4.
     */
    private int mUploadRemainCount = -1;

    private NotificationManagerCompat mNotificationManager = null;
    private NotificationCompat.Builder mProgressNotifyBuilder = null;
    private NotificationCompat.Builder mCompleteNotifyBuilder = null;

    private MediaChangeReceiver mMediaChangeReceiver = null;
    private NetworkConnStateChangeReceiver mNetworkConnStateChangeReceiver = null;

    /**
     * Start commands that arrive before both SDK init listeners have fired are parked in these
     * fields. Only the latest one is kept, and the listener that fires second replays it through
     * onStartCommand.
     */
    private boolean mCcdiClientReady = false;
    private boolean mRemoteFileAccessReady = false;
    private boolean mStartCommand = false;
    private Intent mStartIntent = null;
    private int mStartFlags = 0;
    private int mStartId = 0;

    /**
     * Binding is not supported; requests come in only as start intents and results go out only as
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        // Without a signed-in account the service stops at once, and the queue, listener and
        // clients stay unset.
        if(!Sys.isSignedInAcerCloud(this)){
            Log.e(TAG, "error: AcerCloud not installed or sign-in");
            stopSelf();
            return;
        }
        mService = this;

        mUploadQueue = new LinkedList<UploadItem>();
        mProgressListener = new UploadProgressListener();
        mNotificationManager = NotificationManagerCompat.from(mService);
        mProgressNotifyBuilder = new NotificationCompat.Builder(mService);
        mCompleteNotifyBuilder = new NotificationCompat.Builder(mService);

        // A CcdiClient failure stops the service, while a RemoteFileAccess failure below is only
        // logged.
        try{
            mCcdiClient = new CcdiClient(this);
            // mOnCcdiClientInitListener fires when init finishes; it sets the ready flag and
            // creates the event queue that delivers drive callbacks.
            mCcdiClient.initSDK(mOnCcdiClientInitListener, false);
        }catch (AcerCloudException e) {
            e.printStackTrace();
            Log.e(TAG, "CcdiClient initial error with exception: " + e.getMessage());
            stopSelf();
        }

        try{
            mRemoteFileAccess = new RemoteFileAccess(this);
            mRemoteFileAccess.initSDK(mRemoteFileAccessInitListener);
        }catch (AcerCloudException e) {
            e.printStackTrace();
            Log.e(TAG, "RemoteFileAccess initial error with exception: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "RemoteFileAccess initial error with exception: " + e.getMessage());
        }

        // Both receivers stay registered until onDestroy, where they are unregistered.
        registerMediaScannerReceiver();
        registerNetworkConnectionChangeReceiver();
    }

    @Override
    public void onDestroy()
    {
        // The event queue made after init is destroyed before the SDK is deinitialised; each
        // failure is only printed so teardown goes on.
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

        if(mRemoteFileAccess != null){
            try {
                mRemoteFileAccess.deinitSDK();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }

        unregisterMediaScannerReceiver();
        unregisterNetworkConnectionChangeReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The system passes a null intent when it restarts a START_STICKY service; the service
        // then stops only if nothing is queued or counted.
        if(intent == null){
            Log.e(TAG, "intent is null, do nothing.");
            stopService();
        }
        else if(mCcdiClientReady == false || mRemoteFileAccessReady == false){
            // Until both SDK clients report ready the intent is stored instead of handled, and
            // START_STICKY is still returned.
            mStartCommand = true;
            mStartIntent = intent;
            mStartFlags = flags;
            mStartId = startId;
        }
        else{
            // Loaded once, on the first handled command, so that later inserts and deletes adjust
            // a known base.
            if(mUploadRemainCount == -1){
                mUploadRemainCount = getUploadCountFromDB();
            }
            int action = intent.getIntExtra(EXTRA_ACTION, ACTION_INVALID);
            Log.i(TAG, "onStartCommand with action: " + action);

            if(action == ACTION_INVALID){
                stopService();
            }
            else if(action == ACTION_START_UPLOAD){
                // Broadcast and start happen only if the request was accepted. A request whose
                // paths were all skipped still counts as accepted.
                if(addUploadRequest(intent)){
                    broadcastQueueSize();
                    startUpload();
                }
            }
            else if(action == ACTION_CANCEL_UPLOAD){
                // startUpload after a cancel lets the next queued item run once nothing is
                // uploading, or stops the service if nothing is left.
                cancelUpload(intent);
                broadcastQueueSize();
                startUpload();
            }
            else if(action == ACTION_CANCEL_ALL_UPLOAD){
                // cancelAllUpload has deleted every row, so the count is forced to 0 and the
                // ongoing notification is removed.
                cancelAllUpload();
                mUploadRemainCount = 0;
                broadcastQueueSize();
                mNotificationManager.cancel(NOTIFICATION_ID);
            }
            else if(action == ACTION_RESUME_UPLOAD){
                // resumeUpload calls startUpload itself, so only the size is broadcast here.
                resumeUpload(intent);
                broadcastQueueSize();
            }
        }
        return START_STICKY;
    }

    /**
     * Stops only when the in-memory queue is empty and the counted rows are zero or fewer. Failed
     * rows stay in the table and in the count, so they keep the service alive.
     */
    private void stopService(){
        if(mUploadQueue.isEmpty() && mUploadRemainCount <= 0){
            stopSelf();
            Log.i(TAG, "stop service");
        }
    }

    /**
     * Handles media eject while rows are counted. It takes the ejected mount path from the
     * intent's data URI and, if that path is non-empty, marks every upload under it through
     * cancelLocalPathUpload.
     */
    private class MediaChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_MEDIA_EJECT) && mUploadRemainCount > 0) {
                    String sdPath = null;
                    Uri uri = intent.getData();
                    if (uri != null) {
                        sdPath = uri.getPath();
                    }

                    Log.i(TAG, "action = " + action + ", sdPath = " + sdPath);

                    if(sdPath != null && sdPath.length() > 0){
                        cancelLocalPathUpload(sdPath);
                    }
                    else{
                        Log.e(TAG, "sdPath error!");
                    }
                }
            }
        }
    }

    /**
     * Resumes all uploads when connectivity goes from disconnected to connected, using the static
     * flag in Utils as the last known state. Example: flag false and now connected triggers
     * resumeAllUpload if rows are counted. Connected to connected, or a drop to disconnected, only
     * updates the flag.
     */
    private class NetworkConnStateChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "network changed");
            if (intent != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkUtility networkUtility = new NetworkUtility(context);
                boolean isNewNetworkConnected = networkUtility.isNetworkConnected();
                if (Utils.isCurrentNetowkConnected == false && isNewNetworkConnected) {
                    if(mUploadRemainCount > 0){
                        resumeAllUpload();
                    }
                }
                Utils.isCurrentNetowkConnected = isNewNetworkConnected;
            }
        }
    }

    private void registerMediaScannerReceiver()
    {
        if (mMediaChangeReceiver == null) {
            mMediaChangeReceiver = new MediaChangeReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            // An IntentFilter without a data scheme matches only intents without data, and eject
            // intents carry a file URI, so this receiver needs the scheme to fire at all.
            filter.addDataScheme("file");
            registerReceiver(mMediaChangeReceiver, filter);
        }
    }

    private void unregisterMediaScannerReceiver()
    {
        if(mMediaChangeReceiver != null){
            unregisterReceiver(mMediaChangeReceiver);
            mMediaChangeReceiver = null;
        }
    }

    private void registerNetworkConnectionChangeReceiver() {
        if(mNetworkConnStateChangeReceiver == null) {
            mNetworkConnStateChangeReceiver = new NetworkConnStateChangeReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mNetworkConnStateChangeReceiver, filter);
        }
    }

    private void unregisterNetworkConnectionChangeReceiver() {
        if(mNetworkConnStateChangeReceiver != null){
            unregisterReceiver(mNetworkConnStateChangeReceiver);
            mNetworkConnStateChangeReceiver = null;
        }
    }

    /**
     * Counts the drive's rows with count(_id); a query failure leaves 0 and so gives false.
     * mHandler uses it to ignore connection events for drives with no stored uploads.
     */
    private boolean isUploading(long driveId){
        int rowCount = 0;

        Uri uri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "upload_queue");
        String[] projection = { "count(_id)" };
        String selection = "device_id="+ driveId;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, projection, selection, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                rowCount = cursor.getInt(0);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return (rowCount > 0);
    }

    /**
     * Builds an item from the current cursor row, using the ordinals of
     * RemoteFilesCloudMediaColumnsIdx as column positions; the callers here query with a null
     * projection to get every column. cur_directory becomes the local path and path the
     * destination, mirroring the columns that addUploadRequest writes.
     */
    private UploadItem getUploadItemFromDB(Cursor cursor)
    {
        UploadItem item = new UploadItem();
        item.mId = cursor.getLong(RemoteFilesCloudMediaColumnsIdx.ID_IDX.ordinal());
        item.mObjectId = cursor.getString(RemoteFilesCloudMediaColumnsIdx.OBJECT_ID_IDX.ordinal());
        item.mTitle = cursor.getString(RemoteFilesCloudMediaColumnsIdx.FILE_NAME_IDX.ordinal());
        item.mLocalPath = cursor.getString(RemoteFilesCloudMediaColumnsIdx.CUR_DIR_IDX.ordinal());
        item.mFileSize = cursor.getLong(RemoteFilesCloudMediaColumnsIdx.SIZE_IDX.ordinal());
        item.mStatus = cursor.getInt(RemoteFilesCloudMediaColumnsIdx.STATUS_IDX.ordinal());
        item.mSource = cursor.getInt(RemoteFilesCloudMediaColumnsIdx.DATA_SOURCE_IDX.ordinal());
        item.mDriveId = cursor.getLong(RemoteFilesCloudMediaColumnsIdx.DEVICE_ID_IDX.ordinal());
        item.mDate = cursor.getLong(RemoteFilesCloudMediaColumnsIdx.DATE_LOCAL_IDX.ordinal());
        item.mDriveName = cursor.getString(RemoteFilesCloudMediaColumnsIdx.DEVICE_NAME_IDX.ordinal());
        item.mDestPath = cursor.getString(RemoteFilesCloudMediaColumnsIdx.OPER_PATH_IDX.ordinal());

        // Transfer progress is not stored in the table, so every reloaded item starts with these
        // reset values.
        item.mPercentage = -1;
        item.mUploadSize = 0;
        return item;
    }

    /**
     * Sets the status column of every row that matches the raw SQL selection. It returns the
     * affected count, which callers use to decide whether to broadcast.
     */
    private int updateItemStatusInDB(String selection, int status)
    {
        Uri uri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "upload_queue");
        ContentValues values = new ContentValues();
        values.put("status", status);

        int row = getContentResolver().update(uri, values, selection, null);
        Log.i(TAG, "updated row number: " + row + ", selection: " + selection);
        return row;
    }

    /**
     * Requeues one stored item by object id. It reads the first matching row, adds the item to the
     * queue unless it is already queued, resets the row to STATUS_PAUSED and calls startUpload. A
     * missing or empty id, a failed query or no matching row does nothing.
     */
    private void resumeUpload(Intent intent)
    {
        String objectId = intent.getStringExtra(EXTRA_OBJECT_ID);
        if(objectId != null && objectId.length() > 0){
            Log.i(TAG, "resumeUpload with objectId: " + objectId);
            Uri uri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "upload_queue");
            // sqlEscapeString wraps the id in single quotes and doubles any quote inside it, so
            // the id is compared as a literal.
            String selection = "object_id = " + DatabaseUtils.sqlEscapeString(objectId);

            UploadItem item = null;
            Cursor cursor = null;
            try{
                cursor = getContentResolver().query(uri, null, selection, null, null);
                if(cursor == null){
                    Log.e(TAG, "Query upload item from uploa queue DB error, selection is " + selection);
                    return;
                }

                if(cursor.moveToFirst()){
                    // Only the first row is used; addUploadRequest deletes rows with the same id
                    // before inserting, so at most one row is expected.
                    item = getUploadItemFromDB(cursor);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }finally{
                if(cursor != null){
                    cursor.close();
                    cursor = null;
                }
            }

            if(item == null){
                Log.e(TAG, "Get upload item from uploa queue DB error");
                return;
            }

            // An item already in the queue is not added twice. Its row is still reset to
            // STATUS_PAUSED.
            if(isInQueue(item.mObjectId)){
                Log.i(TAG, "the request is already in queue, file: " + item.mLocalPath);
            }
            else{
                synchronized (mUploadQueueLock) {
                    mUploadQueue.add(item);
                }
            }

            // back to the scheduled state
            updateItemStatusInDB(selection, Def.STATUS_PAUSED);
            startUpload();
        }
    }

    /**
     * Marks everything under an ejected mount path as STATUS_FAILED_PATH_NOT_FOUND in three
     * places: the item in transfer, which is also cancelled; queued items, which UploadThread
     * later skips; and table rows, found with a LIKE prefix. Example: path /mnt/sd matches a row
     * whose cur_directory is /mnt/sd/a.jpg.
     */
    private void cancelLocalPathUpload(String path)
    {
        // STATUS_FAILED_PATH_NOT_FOUND: stopped because the local storage was removed
        UploadItem currentItem = mProgressListener.getUploadItem();
        // The status is set before the cancel, so onProgress and onFinish see it and end the
        // transfer without a complete broadcast or a STATUS_FAILED row.
        if(currentItem != null && currentItem.mLocalPath.startsWith(path)){
            currentItem.mStatus = Def.STATUS_FAILED_PATH_NOT_FOUND;
            mProgressListener.cancelUpload(currentItem.mObjectId);
        }

        if(mUploadQueue != null && mUploadQueue.size() > 0) {
            synchronized (mUploadQueueLock) {
                for (UploadItem item : mUploadQueue) {
                    if (item.mLocalPath.startsWith(path)) {
                        item.mStatus = Def.STATUS_FAILED_PATH_NOT_FOUND;
                    }
                }
            }
        }

        String selection = "cur_directory LIKE " + DatabaseUtils.sqlEscapeString(path + "%");
        int rowChanged = updateItemStatusInDB(selection, Def.STATUS_FAILED_PATH_NOT_FOUND);
        // Sent only if at least one row changed.
        if(rowChanged > 0){
            Intent intent = new Intent(ACTION_UPLOAD_LOCAL_PATH_FAIL);
            intent.putExtra(EXTRA_UPLOAD_FILE_PATH, path);
            intent.putExtra(EXTRA_UPLOAD_FAIL_STATE, Def.STATUS_FAILED_PATH_NOT_FOUND);
            mService.sendBroadcast(intent);
        }
    }

    /**
     * Flags the thread that is preparing an upload and asks the SDK to cancel any transfer in
     * flight. It then empties the queue and deletes every row with a null selection;
     * removeItemsFromDB subtracts the deleted count before onStartCommand forces the count to 0.
     */
    private void cancelAllUpload(){
        Log.i(TAG, "cancelAllUpload");
        if(mUploadThread != null && mUploadThread.isAlive() && !mUploadThread.isInterrupted()){
            mUploadThread.interrupt();
        }
        mProgressListener.forceCancelUpload();
        synchronized (mUploadQueueLock) {
            mUploadQueue.clear();
        }
        removeItemsFromDB(null);
    }

    /**
     * Cancels one upload by object id. It looks in order at the item the upload thread is
     * preparing, then the item in transfer, then the queue, and stops at the first hit. The table
     * row is deleted in every case, which also lowers mUploadRemainCount.
     */
    private void cancelUpload(Intent intent)
    {
        String objectId = intent.getStringExtra(EXTRA_OBJECT_ID);
        if(objectId != null && objectId.length() > 0){
            Log.i(TAG, "cancelUpload with objectId: " + objectId);
            boolean findItem = false;
            if(mUploadThread != null && mUploadThread.isAlive() && !mUploadThread.isInterrupted()){
                UploadItem uploadItem = mUploadThread.getUploadItem();
                if(uploadItem != null && uploadItem.mObjectId.equals(objectId)){
                    // Interrupting sets the thread's flag. run checks it after creating the
                    // default folder and at each step of the name search, and returns there before
                    // uploadAsync is called.
                    mUploadThread.interrupt();
                    findItem = true;
                }
            }
            if(findItem == false && mProgressListener != null){
                UploadItem uploadItem = mProgressListener.getUploadItem();
                if(uploadItem != null && uploadItem.mObjectId.equals(objectId)){
                    mProgressListener.cancelUpload(objectId);
                    findItem = true;
                }
            }
            if(findItem == false){ // find from queue directly
                synchronized (mUploadQueueLock) {
                    Iterator<UploadItem> iter = mUploadQueue.iterator();
                    while (iter.hasNext()) {
                        UploadItem uploadItem = iter.next();
                        if (uploadItem.mObjectId.equals(objectId)) {
                            // The item is removed by object and the loop breaks right away, so the
                            // iterator is never advanced after the collection changed.
                            mUploadQueue.remove(uploadItem);
                            break;
                        }
                    }
                }
            }
            String selection = "object_id = " + DatabaseUtils.sqlEscapeString(objectId);
            removeItemsFromDB(selection);
        }
    }

    /**
     * Marks a drive's uploads with a failure state (STATUS_FAILED_UNLINK or STATUS_FAILED_OFFLINE
     * in the callers shown) in the item in transfer, the thread's item, the queue and the table.
     * It then broadcasts ACTION_UPLOAD_DEVICE_FAIL if any row changed. Marked items keep their
     * place in the queue and are dropped when polled.
     */
    private void cancelDriveUpload(long driveId, int state)
    {
        UploadItem currentItem = mProgressListener.getUploadItem();
        if(currentItem != null && currentItem.mDriveId == driveId){
            boolean isDriveFailed = false;
            // A drive-unlinked item is never downgraded to offline. Unlink overwrites either
            // state, while offline only overwrites items that are not already offline or unlinked.
            if(currentItem.mStatus == Def.STATUS_FAILED_UNLINK
                    || currentItem.mStatus == Def.STATUS_FAILED_OFFLINE){
                isDriveFailed = true;
            }
            if(state == Def.STATUS_FAILED_UNLINK || isDriveFailed == false){
                currentItem.mStatus = state;
                mProgressListener.cancelUpload(currentItem.mObjectId);
            }
        }

        // The thread's item is handled here only when it is a different object from the listener's
        // item, so one item is not both cancelled and interrupted; the same overwrite rule as
        // above applies.
        if(mUploadThread != null && mUploadThread.isAlive() && !mUploadThread.isInterrupted()){
            UploadItem threadItem = mUploadThread.getUploadItem();
            if(threadItem != null && threadItem != currentItem && threadItem.mDriveId == driveId
                    && (state == Def.STATUS_FAILED_UNLINK || (threadItem.mStatus != Def.STATUS_FAILED_UNLINK && threadItem.mStatus != Def.STATUS_FAILED_OFFLINE))){
                threadItem.mStatus = state;
                mUploadThread.interrupt();
            }
        }

        if(mUploadQueue != null && mUploadQueue.size() > 0) {
            synchronized (mUploadQueueLock) {
                for (UploadItem item : mUploadQueue) {
                    if (item.mDriveId == driveId) {
                        boolean isDriveFailed = false;
                        if(item.mStatus == Def.STATUS_FAILED_UNLINK
                                || item.mStatus == Def.STATUS_FAILED_OFFLINE){
                            isDriveFailed = true;
                        }
                        if(state == Def.STATUS_FAILED_UNLINK || isDriveFailed == false){
                            item.mStatus = state;
                        }
                    }
                }
            }
        }

        // The SQL applies the in-memory overwrite rule using literal status codes: unlink skips
        // rows in one status, offline skips rows in two, and any other state updates every row of
        // the drive.
        String selection = "device_id = " + driveId;
        if(state == Def.STATUS_FAILED_UNLINK){
            selection = "device_id = " + driveId + " AND status <> 18";
        }
        else if(state == Def.STATUS_FAILED_OFFLINE){
            selection = "device_id = " + driveId + " AND status NOT IN (18, 17)";
        }
        int rowChanged = updateItemStatusInDB(selection, state);
        if(rowChanged > 0){
            Intent intent = new Intent(ACTION_UPLOAD_DEVICE_FAIL);
            intent.putExtra(EXTRA_UPLOAD_DRIVE_ID, driveId);
            intent.putExtra(EXTRA_UPLOAD_FAIL_STATE, state);
            mService.sendBroadcast(intent);
        }
    }

    /**
     * Clears a drive's failures by setting its queued items and all its table rows to
     * STATUS_PAUSED, then loads rows that are not yet queued. It broadcasts
     * ACTION_UPLOAD_RESUME_DEVICE if any row changed and restarts the queue.
     */
    private void resumeDriveUpload(long driveId)
    {
        if(mUploadQueue != null && mUploadQueue.size() > 0) {
            synchronized (mUploadQueueLock) {
                for (UploadItem item : mUploadQueue) {
                    if (item.mDriveId == driveId) {
                        item.mStatus = Def.STATUS_PAUSED;
                    }
                }
            }
        }

        String selection = "device_id = " + driveId;
        int rowChanged = updateItemStatusInDB(selection, Def.STATUS_PAUSED);
        // Runs after the status update so the rows read back already carry STATUS_PAUSED.
        addUploadQueueFromDB(selection);
        if(rowChanged > 0){
            Intent intent = new Intent(ACTION_UPLOAD_RESUME_DEVICE);
            intent.putExtra(EXTRA_UPLOAD_DRIVE_ID, driveId);
            mService.sendBroadcast(intent);
        }
        startUpload();
    }

    /**
     * Called when the network reconnects. Every queued item and every row outside the excluded
     * states is reset to STATUS_PAUSED, unqueued rows are loaded, and ACTION_UPLOAD_RESUME_ALL is
     * broadcast if any row changed.
     */
    private void resumeAllUpload()
    {
        if(mUploadQueue != null && mUploadQueue.size() > 0) {
            synchronized (mUploadQueueLock) {
                Iterator<UploadItem> iter = mUploadQueue.iterator();
                while (iter.hasNext()) {
                    iter.next().mStatus = Def.STATUS_PAUSED;
                }
            }
        }

        // Rows in states 16 to 19 keep their status and are not reloaded. Queued items in memory
        // are all set to STATUS_PAUSED.
        String selection = "status NOT IN (16,17,18,19)";

        int rowChanged = updateItemStatusInDB(selection, Def.STATUS_PAUSED);
        addUploadQueueFromDB(selection);
        if(rowChanged > 0){
            Intent intent = new Intent(ACTION_UPLOAD_RESUME_ALL);
            mService.sendBroadcast(intent);
        }
        startUpload();
    }

    /**
     * Appends stored rows that match the selection to the queue, in cursor order. It skips rows
     * already queued, the item in transfer and the item a live thread is preparing. Items are
     * gathered in a local queue and added with one locked addAll; an empty result or a query error
     * adds nothing.
     */
    private void addUploadQueueFromDB(String selection)
    {
        Uri uri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "upload_queue");
        Cursor cursor = null;
        Queue<UploadItem> addedQueue = new LinkedList<UploadItem>();
        try{
            cursor = getContentResolver().query(uri, null, selection, null, null);
            if(cursor == null || cursor.moveToFirst() == false){
                Log.e(TAG, "Query upload item from uploa queue DB error, selection is " + selection);
                return;
            }
            do{
                UploadItem item = getUploadItemFromDB(cursor);
                if(item != null && isInQueue(item.mObjectId) == false){
                    boolean isNeedAdd = true;
                    UploadItem currentItem = mProgressListener.getUploadItem();
                    if(currentItem != null && currentItem.mObjectId.equals(item.mObjectId)){
                        Log.i(TAG, "the request is equal to current uploading item, file: " + item.mLocalPath);
                        isNeedAdd = false;
                    }else if(mUploadThread != null && mUploadThread.isAlive() && !mUploadThread.isInterrupted()){
                        UploadItem currentItemInThread = mUploadThread.getUploadItem();
                        if(currentItemInThread != null && currentItemInThread.mObjectId.equals(item.mObjectId)) {
                            Log.i(TAG, "the request is equal to current currentItemInThread item, file: " + item.mLocalPath);
                            isNeedAdd = false;
                        }
                    }
                    if(isNeedAdd){
                        synchronized (mUploadQueueLock) {
                            addedQueue.add(item);
                        }
                    }
                }
            }while(cursor.moveToNext());
        }catch (Exception e) {
            e.printStackTrace();
            return;
        }finally{
            if(cursor != null){
                cursor.close();
                cursor = null;
            }
        }

        if(addedQueue == null || addedQueue.size() <= 0){
            Log.w(TAG, "resumeDrive no item need added to upload queue from DB");
            return;
        }

        synchronized (mUploadQueueLock) {
            mUploadQueue.addAll(addedQueue);
        }
    }

    private void startUpload()
    {
        // At most one upload runs at a time. A new thread starts only when the listener is idle
        // and no other live, uncancelled thread exists.
        if(mUploadQueue.isEmpty() && mUploadRemainCount <= 0){
            stopService();
        }
        else if(mProgressListener.isUploading() == false){
            // currentThread() == mUploadThread covers calls from inside run, such as after a
            // skipped or failed item: that thread is still alive and would otherwise block its own
            // successor. With an empty queue but rows still counted a thread is still started, and
            // its run finds no item and posts the finished notification.
            if(mUploadThread == null || !mUploadThread.isAlive() || mUploadThread.isInterrupted()
                    || Thread.currentThread() == mUploadThread){
                mUploadThread = new UploadThread();
                mUploadThread.start();
            }
        }
    }

    /**
     * Validates the start intent, then builds an item for each readable file path, writes its row
     * and queues it. Rows are replaced: rows with the same object ids are deleted before each bulk
     * insert. A null path, a null object id, or a path that is not a readable file is skipped.
     */
    private boolean addUploadRequest(Intent intent)
    {
        String destPath = intent.getStringExtra(EXTRA_DEST_PATH);
        if(destPath == null || destPath.length() <= 0){
            Log.e(TAG, "destPath is null!");
            return false;
        }

        long driveId = intent.getLongExtra(EXTRA_DRIVE_ID, 0);
        String driveName = intent.getStringExtra(EXTRA_DRIVE_NAME);
        if(driveId == 0 || driveName == null || driveName.length() <= 0){
            Log.e(TAG, "Drive id or name is null!");
            return false;
        }

        String[] pathes = intent.getStringArrayExtra(EXTRA_PATH_LIST);
        if(pathes == null || pathes.length <= 0){
            Log.e(TAG, "Pathes is null!");
            return false;
        }

        // Items start in STATUS_PAUSED unless the caller gives another initial state.
        int initState = intent.getIntExtra(EXTRA_INITIAL_STATE, Def.STATUS_PAUSED);
        int dataSource = intent.getIntExtra(EXTRA_DATA_SOURCE, 0);
        int uploadFrom = intent.getIntExtra(EXTRA_UPLOAD_FROM, UPLOAD_FILE_INTERNAL);

        final int BATCH_NUMBER = 300;

        ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
        ArrayList<String> objectIdList = new ArrayList<String>();
        for(String path : pathes){
            if (path == null) {
                continue;
            }
            UploadItem item = new UploadItem();
            item.mLocalPath = path;
            // The id is generated from the path and the drive id; when it equals a stored row's
            // id, the delete before the insert replaces that row.
            item.mObjectId = Sys.generateRFContentId(path, driveId);
            if (item.mObjectId == null) {
                Log.w(TAG, "objectId is null with path: " + item.mLocalPath);
                continue;
            }
            File uploadFile = new File(path);
            if (uploadFile == null || uploadFile.isFile() == false || uploadFile.canRead() == false) {
                Log.e(TAG, "uploadFile error!");
                continue;
            }

            item.mDriveId = driveId;
            item.mDestPath = destPath;
            item.mStatus = initState;
            item.mTitle = uploadFile.getName();
            item.mDate = uploadFile.lastModified();
            item.mFileSize = uploadFile.length();
            item.mSource = dataSource;
            item.mDriveName = driveName;
            item.mUploadFrom = uploadFrom;

            ContentValues value = new ContentValues();
            value.put("object_id", item.mObjectId);
            value.put("file_name", item.mTitle);
            value.put("cur_directory", item.mLocalPath);
            value.put("date_local", item.mDate);
            value.put("size", item.mFileSize);
            value.put("device_id", item.mDriveId);
            value.put("status", item.mStatus);
            value.put("path", item.mDestPath);
            value.put("data_source", item.mSource);
            value.put("device_name", item.mDriveName);

            valueList.add(value);
            objectIdList.add(item.mObjectId);

            // Writes go out in batches of 300 plus a final flush. Example: 650 valid paths flush
            // after the 300th and 600th items and once more with 50 after the loop. Each flush
            // deletes before inserting, so the delete lowers mUploadRemainCount and the insert
            // raises it.
            if(valueList.size() >= BATCH_NUMBER){
                String selection = "object_id in ("
                        + buildObjectIdStringFromList(objectIdList) + ")";
                removeItemsFromDB(selection);
                objectIdList.clear();

                if(insertItemsIntoDB(valueList)){
                    valueList.clear();
                    broadcastUploadReload();
                }
            }

            // The table row is always rewritten, but an item already queued or in transfer is not
            // queued again, so the queued copy keeps its earlier fields.
            if(isInQueue(item.mObjectId)){
                Log.i(TAG, "the request is already in queue, file: " + item.mLocalPath);
            }
            else{
                UploadItem currentItem = mProgressListener.getUploadItem();
                if(currentItem != null && currentItem.mObjectId.equals(item.mObjectId)){
                    Log.i(TAG, "the request is equal to current uploading item, file: " + item.mLocalPath);
                }
                else{
                    synchronized (mUploadQueueLock) {
                        mUploadQueue.add(item);
                    }
                }
            }
        }

        // Final flush for the items left after the last full batch.
        String selection = "object_id in ("
                + buildObjectIdStringFromList(objectIdList) + ")";
        removeItemsFromDB(selection);
        objectIdList.clear();
        if(insertItemsIntoDB(valueList)){
            valueList.clear();
            broadcastUploadReload();
        }

        // Returns true even when every path was skipped; only missing intent extras count as
        // rejection.
        return true;
    }

    /**
     * Deletes the matching rows, or all rows for a null selection, and subtracts the deleted count
     * from mUploadRemainCount to keep the counter in step with the table.
     */
    private void removeItemsFromDB(String selection)
    {
        Uri uri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "upload_queue");
        int rows = getContentResolver().delete(uri, selection, null);
        mUploadRemainCount -= rows;
        Log.i(TAG, "delete item number: " + rows);
    }

    /**
     * Bulk-inserts the rows and adds the inserted count to mUploadRemainCount. It returns false
     * only for a null or empty list; a partial insert still returns true and is logged.
     */
    private boolean insertItemsIntoDB(ArrayList<ContentValues> valueList)
    {
        boolean ret = false;
        if(valueList == null){
            Log.e(TAG, "insertItemsIntoDB() error, invalid input para");
            return ret;
        }

        int size = valueList.size();
        if(size <= 0){
            return ret;
        }

        Uri uri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "upload_queue");
        int rows = getContentResolver().bulkInsert(uri, valueList.toArray(new ContentValues[size]));
        mUploadRemainCount += rows;
        ret = true;
        if(rows != size){
            Log.w(TAG, "bulkInsert is not complete, uri: " + uri + ", expected: " + size + ", actual: " + rows);
        }
        else{
            Log.i(TAG, "insert successfully, rows: " + rows);
        }

        return ret;
    }

    private int getUploadCountFromDB()
    {
        return Utils.getUploadQueueSize(mService);
    }

    private void broadcastQueueSize(){
        L.i(TAG, "broadcast upload queue size: " + mUploadRemainCount);
        Intent intent = new Intent(ACTION_UPLOAD_QUEUE_SIZE);
        intent.putExtra(EXTRA_UPLOAD_QUEUE_SIZE, mUploadRemainCount);
        mService.sendBroadcast(intent);
    }

    /**
     * Reports a failure that happens before a transfer starts, such as no-sync mode, a folder
     * error or an uploadAsync error. It sends ACTION_UPLOAD_COMPLETE with result false and marks
     * the row STATUS_FAILED, which keeps it counted. It then posts the finished notification if
     * the queue is empty, or moves to the next item.
     */
    private void broadcastUploadFailed(UploadItem uploadItem){
        Intent intent = new Intent(ACTION_UPLOAD_COMPLETE);
        intent.putExtra(EXTRA_UPLOAD_FILE_PATH, uploadItem.mLocalPath);
        intent.putExtra(EXTRA_UPLOAD_OBJECT_ID, uploadItem.mObjectId);
        intent.putExtra(EXTRA_UPLOAD_RESULT, false);
        intent.putExtra(EXTRA_UPLOAD_DRIVE_ID, uploadItem.mDriveId);
        sendBroadcast(intent);

        String selection = "object_id = '" + uploadItem.mObjectId + "'";
        updateItemStatusInDB(selection, Def.STATUS_FAILED);

        if(mUploadQueue.isEmpty()){
            pushFinishedNotification(0);
            stopService();
        }
        else{
            startUpload();
        }
    }

    private void broadcastUploadReload(){
        Intent intent = new Intent(ACTION_UPLOAD_RELOAD);
        sendBroadcast(intent);
    }

    /**
     * Joins ids as quoted, comma-separated SQL literals for an IN clause. Example: [a, b] gives
     * 'a','b'; an empty list gives an empty string.
     */
    private String buildObjectIdStringFromList(ArrayList<String> objectIdlist){
        int size = objectIdlist.size();
        StringBuilder objectId = new StringBuilder();
        for(int i = 0; i < size; ++i){
            objectId.append("'");
            objectId.append(objectIdlist.get(i));
            objectId.append("'");
            if(i != size-1){
                objectId.append(",");
            }
        }
        return objectId.toString();
    }

    /**
     * Linear scan of the queue under the lock; it does not look at the item being prepared or
     * sent.
     */
    private boolean isInQueue(String objectId){
        boolean ret = false;
        synchronized (mUploadQueueLock) {
            Iterator iter = mUploadQueue.iterator();
            while(iter.hasNext()){
                UploadItem item = (UploadItem)iter.next();
                if(item.mObjectId.equals(objectId)){
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Treats a drive as unlinked only when the drive list was fetched and has no entry with this
     * id. A fetch error or a missing RemoteFileAccess returns false, so no cancel happens.
     * Example: drives 5 and 7 listed, asking for 9 gives true and asking for 7 gives false.
     */
    private boolean isDriveUnlink(long driveId) {
        boolean ret = false;
        if(mRemoteFileAccess != null){
            ArrayList<RemoteFileAccess.DriveInfo> list = new ArrayList<RemoteFileAccess.DriveInfo>();
            try {
                list.addAll(mRemoteFileAccess.getDrives());
            } catch (AcerCloudException e) {
                Log.e(TAG, "mRemoteFileAccess.getDrives error: " + e.getMessage());
                e.printStackTrace();
                return ret;
            }

            ret = true;
            Iterator iter = list.iterator();
            while(iter.hasNext()){
                RemoteFileAccess.DriveInfo info = (RemoteFileAccess.DriveInfo)iter.next();
                if(info.id == driveId){
                    ret = false;
                    break;
                }
            }
        }
        else{
            Log.e(TAG, "mRemoteFileAccess is null!");
        }
        return ret;
    }

    /**
     * Tracks the single transfer in flight. UploadThread calls setUploadItem before uploadAsync
     * and setRequestId with the returned id afterwards, which marks it as uploading, and onFinish
     * clears that state. Callbacks with any other request id are logged and ignored.
     */
    private class UploadProgressListener implements RemoteFileAccess.OnTransferProgressListener
    {
        /**
         * True only between setRequestId and onFinish; getUploadItem returns null outside that
         * window even while mUploadItem is set.
         */
        private boolean mUploading = false;
        private UploadItem mUploadItem = null;
        private String mRequestId = "";
        private long mTotalSize = 0;
        private int mPercent = 0;
        private long mStartTime = 0;

        public void setRequestId(String requestId){
            mUploading = true;
            mRequestId = requestId;
        }

        public void setUploadItem(UploadItem uploadItem){
            mUploadItem = uploadItem;
        }

        public UploadItem getUploadItem(){
            if(mUploading == false){
                return null;
            }
            return mUploadItem;
        }

        public boolean isUploading(){
            return mUploading;
        }

        /**
         * Cancels whatever request is active, whatever its object id; cancelAllUpload uses it. The
         * SDK call runs on a new thread, so this method returns without waiting for it.
         */
        public void forceCancelUpload(){
            if(mUploading == false){
                return;
            }
            if(mRemoteFileAccess == null){
                Log.e(TAG, "cancelUpload error since mRemoteFileAccess is null");
            }
            Log.i(TAG, "forceCancelUpload");
            new Thread(){
                @Override
                public void run(){
                    try {
                        mRemoteFileAccess.cancelAsyncTransferRequest(mRequestId);
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                        Log.e(TAG, "forceCancelUpload error with exception: " + e.getMessage());
                    }
                }
            }.start();
        }

        /**
         * Cancels only if the active item has this object id; the SDK cancel is issued on a new
         * thread so the caller does not wait for it.
         */
        public void cancelUpload(String objectId){
            if(mUploading == false || mUploadItem.mObjectId.equals(objectId) == false){
                return;
            }
            if(mRemoteFileAccess == null){
                Log.e(TAG, "cancelUpload error since mRemoteFileAccess is null");
            }
            Log.i(TAG, "cancelUpload with requestId: " + mRequestId);
            new Thread(){
                @Override
                public void run(){
                    try {
                        mRemoteFileAccess.cancelAsyncTransferRequest(mRequestId);
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                        Log.e(TAG, "cancelUpload error with exception: " + e.getMessage());
                    }
                }
            }.start();
        }

        /**
         * The percent is computed from the total given in onStart and never decreases. Example:
         * total 2000 with 500 transferred gives 25; a later report of 400 gives 20, which is below
         * 25, so 25 is kept. A total of 0 leaves the percent at 0.
         */
        @Override
        public void onProgress(String requestId, long transferredSize){
            if(!TextUtils.equals(requestId, mRequestId)){
                Log.e(TAG, "onProgress request id error, requestId is "
                        + requestId + " but expected is " + mRequestId);
                return;
            }
            // cancelled by drive offline, drive unlink or removed local storage
            if((mUploadItem.mStatus == Def.STATUS_FAILED_UNLINK)
              || (mUploadItem.mStatus == Def.STATUS_FAILED_OFFLINE)
              || (mUploadItem.mStatus == Def.STATUS_FAILED_PATH_NOT_FOUND)){
                Log.i(TAG, "receive onProgress but destination drive is offline or unlink or no path, "
                    + "ignore onProgress");
                return;
            }

            int tmp = 0;
            if(mTotalSize > 0){
                tmp = (int)((100 * transferredSize) / mTotalSize);
            }
            if(tmp > mPercent){
                mPercent = tmp;
            }
            Log.i(TAG, "upload progress with requestId = " + requestId
                      + ", transferredSize = " + transferredSize + ", percent = " + mPercent);
            Intent intent = new Intent(ACTION_UPLOAD_PROGRESS);
            intent.putExtra(EXTRA_UPLOAD_FILE_PATH, mUploadItem.mLocalPath);
            intent.putExtra(EXTRA_UPLOAD_OBJECT_ID, mUploadItem.mObjectId);
            intent.putExtra(EXTRA_UPLOAD_TRANSFERRED_SIZE, transferredSize);
            intent.putExtra(EXTRA_UPLOAD_PERCENT, mPercent);
            sendBroadcast(intent);
            // Every accepted progress callback also refreshes the ongoing notification;
            // setOnlyAlertOnce there keeps the repeated updates silent.
            pushUploadingNotification(mPercent);
        }

        /**
         * Records the total size, resets the percent to 0, announces the start, and notes the time
         * used for the duration reported on success.
         */
        @Override
        public void onStart(String requestId, long totalSize){
            if(!TextUtils.equals(requestId, mRequestId)){
                Log.e(TAG, "onStart request id error, requestId is "
                        + requestId + " but expected is " + mRequestId);
                return;
            }
            Log.i(TAG, "upload start with requestId = " + requestId + ", totalSize = " + totalSize);
            mTotalSize = totalSize;
            mPercent = 0;
            Intent intent = new Intent(ACTION_UPLOAD_START);
            intent.putExtra(EXTRA_UPLOAD_FILE_PATH, mUploadItem.mLocalPath);
            intent.putExtra(EXTRA_UPLOAD_OBJECT_ID, mUploadItem.mObjectId);
            sendBroadcast(intent);
            pushUploadingNotification(mPercent);

            mStartTime = System.currentTimeMillis();
        }

        @Override
        public void onFinish(String requestId, int result){
            if(!TextUtils.equals(requestId, mRequestId)){
                Log.e(TAG, "onFinish request id error, requestId is "
                        + requestId + " but expected is " + mRequestId);
                return;
            }

            Log.i(TAG, "upload finish with requestId = " + requestId + ", result = " + result);
            // The state is cleared first so isUploading is already false when startUpload runs
            // below, which lets the next thread start.
            mRequestId = "";
            mUploading = false;
            mTotalSize = 0;

            // cancelled by drive offline, drive unlink or removed local storage
            if((mUploadItem.mStatus == Def.STATUS_FAILED_UNLINK)
            || (mUploadItem.mStatus == Def.STATUS_FAILED_OFFLINE)
            || (mUploadItem.mStatus == Def.STATUS_FAILED_PATH_NOT_FOUND)){
                Log.i(TAG, "receive onFinish but destination drive is offline or unlink or no path");
                mUploadItem = null;
                if(mUploadQueue.isEmpty()){
                    pushFinishedNotification(0);
                    stopService();
                }
                else{
                    startUpload();
                }
                return;
            }

            boolean isSuccess = false;
            // RequestStatus.CANCEL counts as success here, so a cancelled request also deletes its
            // row and reports the events; any other result marks the row STATUS_FAILED.
            if(result == RemoteFileAccess.RequestStatus.DONE || result == RemoteFileAccess.RequestStatus.CANCEL){
                isSuccess = true;
            }

            Intent intent = new Intent(ACTION_UPLOAD_COMPLETE);
            intent.putExtra(EXTRA_UPLOAD_FILE_PATH, mUploadItem.mLocalPath);
            intent.putExtra(EXTRA_UPLOAD_OBJECT_ID, mUploadItem.mObjectId);
            intent.putExtra(EXTRA_UPLOAD_RESULT, isSuccess);
            intent.putExtra(EXTRA_UPLOAD_DRIVE_ID, mUploadItem.mDriveId);
            sendBroadcast(intent);

            final String selection = "object_id = '" + mUploadItem.mObjectId + "'";

            if(isSuccess){
                String path = mUploadItem.mLocalPath;
                String cachePath = Utils.getCachePathForSAFUpload(UploadService.this.mService);
                // A file under the path from getCachePathForSAFUpload is deleted after a
                // successful upload; local files elsewhere are kept.
                if(cachePath != null && path != null && path.startsWith(cachePath)){
                    Utils.deleteFile(path);
                }
                // On success the row is removed and the remaining count drops. On failure the row
                // stays, marked STATUS_FAILED, so it can be resumed.
                removeItemsFromDB(selection);
                broadcastQueueSize();
                // Seconds since onStart, as a float: 4500 ms gives 4.5. The check skips reporting
                // only when the clock reads earlier than the start.
                float duration = (System.currentTimeMillis() - mStartTime) / 1000F;
                if(duration >= 0) {
                    final String action_event;
                    // The event name depends on where the upload came from; that event and a
                    // generic upload event are sent with the same fields.
                    switch(mUploadItem.mUploadFrom){
                        case UPLOAD_FILE_EXTERNAL:
                            action_event = "upload_from_3rd_app";
                            break;
                        case UPLOAD_FILE_SAF:
                            action_event = "upload_from_saf";
                            break;
                        case UPLOAD_FILE_INTERNAL:
                        default:
                            action_event = "upload_from_local_device";
                            break;
                    }
                    final String filePath = mUploadItem.mLocalPath;
                    final String finalDestPath = mUploadItem.mDestPath;
                    final String fileFormat = Utils.getFileExtension(filePath);
                    final String driveId = String.valueOf(mUploadItem.mDriveId);
                    ReportEvent reportEvent = new ReportEvent(mCcdiClient);
                    reportEvent.sendEvent(action_event, new HashMap<String, String>() {{
                        put("pathOrig", filePath);
                        put("pathDest", finalDestPath);
                        put("fileSize", String.valueOf(mUploadItem.mFileSize));
                        put("fileFormat", fileFormat);
                        put("downloadDuration", String.valueOf(duration));
                        put("targetDeviceId", driveId);
                    }});
                    reportEvent.sendEvent("upload", new HashMap<String, String>() {{
                        put("pathOrig", filePath);
                        put("pathDest", finalDestPath);
                        put("fileSize", String.valueOf(mUploadItem.mFileSize));
                        put("fileFormat", fileFormat);
                        put("downloadDuration", String.valueOf(duration));
                        put("targetDeviceId", driveId);
                    }});
                }
            }else{
                updateItemStatusInDB(selection, Def.STATUS_FAILED);
            }

            // The drive id is kept so the finished notification can open that drive.
            long uploadDriveId = mUploadItem.mDriveId;
            mUploadItem = null;
            if(mUploadQueue.isEmpty()){
                // When the last item finishes with CANCEL, the notification is removed instead of
                // showing a finished message.
                if (result == RemoteFileAccess.RequestStatus.CANCEL) {
                    mNotificationManager.cancel(NOTIFICATION_ID);
                } else {
                    pushFinishedNotification(uploadDriveId);
                }
                stopService();
            }
            else{
                startUpload();
            }
        }
    }

    /**
     * Each instance prepares one upload: it polls the next item, skips it or fails it early where
     * needed, finds a free name on the drive and starts uploadAsync, then ends. The transfer
     * itself goes on through the listener callbacks.
     */
    private class UploadThread extends Thread
    {
        private boolean mIsTerminated = false;
        private UploadItem mUploadItem = null;

        public UploadItem getUploadItem(){
            return mUploadItem;
        }

        /**
         * Sets a private flag as well as the thread interrupt, and isInterrupted reports that
         * flag, so once interrupted the thread stays marked even if its own interrupt status is
         * cleared. startUpload and the cancel paths treat a marked thread as gone.
         */
        public void interrupt(){
            mIsTerminated = true;
            super.interrupt();
        }

        public boolean isInterrupted(){
            return mIsTerminated;
        }

        @Override
        public void run() {
            if(mUploadQueue.isEmpty()){
                pushFinishedNotification(0);
                stopService();
                return;
            }
            mUploadItem = null;
            synchronized (mUploadQueueLock) {
                mUploadItem = mUploadQueue.poll();
            }
            if(mUploadItem == null){
                stopService();
                return;
            }

            // In no-sync mode the polled item fails at once and its row is marked STATUS_FAILED.
            if (Sys.isNoSyncMode(mService, mCcdiClient)) {
                Log.w(TAG, "no_sync mode.");
                broadcastUploadFailed(mUploadItem);
                return;
            }

            // Items marked by a drive or path failure while they were queued are dropped here;
            // their rows keep the failure status for a later resume.
            if((mUploadItem.mStatus == Def.STATUS_FAILED_UNLINK)
              || (mUploadItem.mStatus == Def.STATUS_FAILED_OFFLINE)
              || (mUploadItem.mStatus == Def.STATUS_FAILED_PATH_NOT_FOUND)){
                if(mUploadQueue.isEmpty()){
                    pushFinishedNotification(0);
                    stopService();
                }
                else{
                    startUpload();
                }
                return;
            }

            final String DEFAULT_DEST_PATH = "[USERPROFILE]/Mobile Uploads";
            String destPath = mUploadItem.mDestPath;
            long driveId = mUploadItem.mDriveId;
            // Only the default destination is created on the drive before the upload; any other
            // destination path is used as given.
            if(destPath.equals(DEFAULT_DEST_PATH)){
                try {
                    if(!mRemoteFileAccess.makeDirectory(driveId, DEFAULT_DEST_PATH)){
                        Log.e(TAG, "makeDirectory fail: " + DEFAULT_DEST_PATH);
                        broadcastUploadFailed(mUploadItem);
                        return;
                    }else{
                        Log.i(TAG, "makeDirectory success: " + DEFAULT_DEST_PATH);
                    }
                } catch (AcerCloudNetworkException e) {
                    // HTTP_CONFLICT: the directory already exists
                    if (e.getErrorCode() == HttpURLConnection.HTTP_CONFLICT) {
                        Log.i(TAG, DEFAULT_DEST_PATH + " is existed, do not need to make directory");
                    }else {
                        Log.e(TAG, "makeDirectory fail: " + DEFAULT_DEST_PATH);
                        e.printStackTrace();
                        broadcastUploadFailed(mUploadItem);
                        return;
                    }
                } catch (AcerCloudException e) {
                    Log.e(TAG, "makeDirectory fail: " + DEFAULT_DEST_PATH);
                    e.printStackTrace();
                    broadcastUploadFailed(mUploadItem);
                    return;
                }
            }
            // Checked after the folder call: a cancelled item is dropped, and the notification is
            // removed if nothing else is queued.
            if(this.isInterrupted()){
                if(mUploadQueue.isEmpty()){
                    mNotificationManager.cancel(NOTIFICATION_ID);
                    stopService();
                }
                else{
                    startUpload();
                }
                return;
            }
            // check if file already in drive, modify title
            String destFilePath = null;
            boolean isExist = true;
            String fileNameOri = Utils.getFileName(mUploadItem.mTitle);
            String extension = Utils.getFileExtension(mUploadItem.mTitle);
            String fileName = fileNameOri;
            // The suffix counter starts at 2. Example: with destPath /Docs/, fileNameOri photo and
            // extension jpg, the names tried are /Docs/photo.jpg, then /Docs/photo (2).jpg, then
            // /Docs/photo (3).jpg, until no metadata comes back. No separator is inserted between
            // destPath and the name.
            int i = 2;
            while(isExist){
                Object metadata = null;
                destFilePath = destPath + fileName;
                if(extension != null && extension.length()>0){
                    destFilePath += "." + extension;
                }
                try {
                    metadata = mRemoteFileAccess.readFileMetadata(driveId, destFilePath);
                } catch (AcerCloudException e) {
                    // treated as not existing
                }
                if (metadata != null){
                    fileName = fileNameOri + " (" + i + ")";
                    ++i;
                }
                else{
                    isExist = false;
                }
                if(this.isInterrupted()){
                    if(mUploadQueue.isEmpty()){
                        mNotificationManager.cancel(NOTIFICATION_ID);
                        stopService();
                    }
                    else{
                        startUpload();
                    }
                    return;
                }
            }

            Log.i(TAG, "start uploadAsync driveId: " + driveId +
                    ", destFilePath: " + destFilePath +
                    ", localPath: " + mUploadItem.mLocalPath);
            // The item is handed over before uploadAsync so callbacks can read it; the request id
            // is set only after uploadAsync returns.
            mProgressListener.setUploadItem(mUploadItem);
            try {
                String requestId = mRemoteFileAccess.uploadAsync(driveId, destFilePath,
                        mUploadItem.mLocalPath, mProgressListener);
                mProgressListener.setRequestId(requestId);
            } catch (AcerCloudException e) {
                e.printStackTrace();
                Log.e(TAG, "mRemoteFileAccess.uploadAsync error: " + e.getMessage());
                // broadcastUploadFailed runs on this thread and may call startUpload, which the
                // currentThread check in startUpload allows.
                broadcastUploadFailed(mUploadItem);
            }
        }
    }

    /**
     * The only reference to the upload thread; startUpload replaces it when the old thread has
     * ended, was interrupted, or is the calling thread.
     */
    private UploadThread mUploadThread = null;

    /**
     * Shows the ongoing notification with a bar out of 100 and text such as 45% (3), where 3 is
     * mUploadRemainCount. Tapping it opens the upload queue activity; request code 2 keeps this
     * pending intent apart from the finished one, which uses 0.
     */
    private void pushUploadingNotification(int uploadPrecent) {
        Intent contentIntent = new Intent();
        contentIntent.setClassName("com.galdador.remotefiles", "com.galdador.remotefiles.activity.UploadQueueActivity");
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        PendingIntent pContentIntent = null;
        // On KitKat the pending intent is also built with FLAG_CANCEL_CURRENT, so any existing one
        // is cancelled and a new one is made.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
            pContentIntent = PendingIntent.getActivity(mService, 2, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pContentIntent = PendingIntent.getActivity(mService, 2, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_CANCEL_CURRENT);
        }
        CharSequence notifyText = getText(R.string.uploading_file);
        RemoteViews contentView = new RemoteViews(mService.getPackageName(), R.layout.pin_notification);
        // The dark icon is used on Lollipop and later, the light one on earlier versions.
        contentView.setImageViewResource(R.id.notification_img, (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) ? R.drawable.stat_notify_submit_upload_dark : R.drawable.stat_notify_submit_upload_light);
        contentView.setTextViewText(R.id.notification_msg, notifyText);
        contentView.setTextViewText(R.id.notification_percent, String.valueOf(uploadPrecent) + "% "
                + String.format("(%d)", mUploadRemainCount));

        contentView.setProgressBar(R.id.notification_progress, 100, uploadPrecent, false);
        mProgressNotifyBuilder.setContent(contentView)
                .setTicker(notifyText)
                .setSmallIcon(R.drawable.stat_notify_submit_upload_light)
                .setContentIntent(pContentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        mNotificationManager.notify(NOTIFICATION_ID, mProgressNotifyBuilder.build());
    }

    /**
     * Replaces the progress notification with a dismissable result. It counts as complete only
     * when mUploadRemainCount is 0, and then opens the main activity with the drive id and
     * ACTION_UPLOAD_OPEN_UPLOADED_FROM_NOTIFICATION. Any remaining rows, such as failed ones, give
     * a failure message that opens the upload queue. Nothing is posted when the account is signed
     * out.
     */
    private void pushFinishedNotification(long uploadDriveId)
    {
        if (!Sys.isSignedInAcerCloud(mService)) {
            return;
        }
        boolean isSuccess = false;

        if(mUploadRemainCount == 0){
            isSuccess = true;
        }

        Intent contentIntent = mService.getPackageManager().getLaunchIntentForPackage("com.galdador.remotefiles");
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (isSuccess) {
            contentIntent.setClassName("com.galdador.remotefiles", "com.galdador.remotefiles.activity.MainActivity");
            contentIntent.putExtra(EXTRA_UPLOAD_DRIVE_ID, uploadDriveId);
            contentIntent.setAction(ACTION_UPLOAD_OPEN_UPLOADED_FROM_NOTIFICATION);
        }else {
            contentIntent.setClassName("com.galdador.remotefiles", "com.galdador.remotefiles.activity.UploadQueueActivity");
        }
        PendingIntent pContentIntent = null;
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
            pContentIntent = PendingIntent.getActivity(mService, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pContentIntent = PendingIntent.getActivity(mService, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_CANCEL_CURRENT);
        }

        CharSequence notifyText;
        if(isSuccess){
            notifyText = mService.getText(R.string.notification_message_upload_complete);
        }else{
            notifyText = mService.getText(R.string.notification_message_upload_fail);
        }
        CharSequence contentTitle = mService.getText(R.string.uploading_file);

        CharSequence contentText = notifyText;
        mCompleteNotifyBuilder.setTicker(notifyText)
                .setSmallIcon(R.drawable.stat_notify_submit_upload_light)
                .setAutoCancel(true)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pContentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mCompleteNotifyBuilder.build());
    }

    /**
     * Marks CcdiClient ready whatever the result code, which is only logged, and replays a
     * deferred start command if RemoteFileAccess is also ready. The event queue that feeds drive
     * callbacks to mOnCcdiClientEventCallbackListener is created on a separate thread.
     */
    CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener(){
        @Override
        public void onResult(int result) {
            mCcdiClientReady = true;
            Log.i(TAG, "mOnCcdiClientInitListener get result: " + result);

            if(mCcdiClientReady == true && mRemoteFileAccessReady == true
                    && mStartCommand == true && mStartIntent != null){
                mStartCommand = false;
                onStartCommand(mStartIntent, mStartFlags, mStartId);
            }

            new Thread(){
                @Override
                public void run() {
                    try {
                        mCcdiClient.createEventQueue( mOnCcdiClientEventCallbackListener);
                    } catch (RpcLayerException e) {
                        Log.e(TAG, "mCcdiClient.createEventQueue with error: " + e.toString());
                    } catch (AcerCloudIllegalArgumentException e) {
                        Log.e(TAG, "mCcdiClient.createEventQueue with error: " + e.toString());
                    } catch (AcerCloudIllegalStateException e) {
                        Log.e(TAG, "mCcdiClient.createEventQueue with error: " + e.toString());
                    }
                }
            }.start();
        }
    };

    /**
     * The same readiness step for RemoteFileAccess; whichever listener fires second replays the
     * deferred intent. The result code is only logged.
     */
    CcdiClient.OnSDKInitListener mRemoteFileAccessInitListener = new CcdiClient.OnSDKInitListener(){
        @Override
        public void onResult(int result) {
            mRemoteFileAccessReady = true;
            Log.i(TAG, "mRemoteFileAccessInitListener get result: " + result);

            if(mCcdiClientReady == true && mRemoteFileAccessReady == true
                    && mStartCommand == true && mStartIntent != null){
                mStartCommand = false;
                onStartCommand(mStartIntent, mStartFlags, mStartId);
            }
        }
    };

    /**
     * Only drive connection and drive status events are used; both are forwarded to mHandler as
     * messages with the type in arg1 and the drive id in obj.
     */
    CcdiClient.OnEventCallbackListener mOnCcdiClientEventCallbackListener = new CcdiClient.OnEventCallbackListener()
    {
        @Override
        public void onAppUpgradeStatusChange(String titleId) throws RemoteException {
        }

        @Override
        public void onCloudFilesContentChange() throws RemoteException {
        }

        @Override
        public void onDeviceConnectionChange(long deviceId, int connectionType, int reason)
            throws RemoteException {
        }

        @Override
        public void onDeviceStatusChange(long deviceId, int changeType) throws RemoteException {
        }

        @Override
        public void onDriveConnectionChange(long driveId, int connectionType, int reason)
                throws RemoteException {
            Log.i(TAG, "onDriveConnectionChange with driveId: " + driveId +
                    ", connectionType: " + connectionType);
            // Handing off to mHandler runs the cancel or resume on the handler's looper thread
            // rather than on the callback's thread.
            Message msg = mHandler.obtainMessage(MESSAGE_DRIVE_CONNECTION_CHANGED_EVENT,
                    connectionType , 0, driveId);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onDriveContentChange(long driveId) throws RemoteException {
        }

        @Override
        public void onDriveStatusChange(long driveId, int changeType) throws RemoteException {
            Log.i(TAG, "onDriveStatusChange with driveId: " + driveId +
                    ", changeType: " + changeType);
            Message msg = mHandler.obtainMessage(MESSAGE_DRIVE_STATUS_CHANGED_EVENT,
                    changeType, 0, driveId);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onFindSdkUpdate(int updateBit) throws RemoteException {
        }

        @Override
        public void onReceiveEndpointMessage(String message) throws RemoteException {
        }

        @Override
        public void onRouteTypeChange(long routeId, int routeType) throws RemoteException {
        }

        @Override
        public void onSsoFailed(int error) throws RemoteException {
        }

        @Override
        public void onSyncStatusChange(int feature, int state) throws RemoteException {
        }

        @Override
        public void onUserSessionChange(UserSession session) throws RemoteException {
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * creates the service, which is the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MESSAGE_DRIVE_CONNECTION_CHANGED_EVENT:
                    // msg.obj holds a boxed Long, which the cast unboxes.
                    long driveId = (long)msg.obj;
                    int connectionType = msg.arg1;
                    // Connection events are acted on only for drives that still have rows in the
                    // upload table.
                    if(isUploading(driveId)){
                        // 1: connection prohibited, 2: connection allowed
                        if(connectionType == 1)
                        {
                            cancelDriveUpload(driveId, Def.STATUS_FAILED_OFFLINE);
                        }
                        else if(connectionType == 2)
                        {
                            resumeDriveUpload(driveId);
                        }
                    }
                    break;
                case MESSAGE_DRIVE_STATUS_CHANGED_EVENT:
                    driveId = (long)msg.obj;
                    int changeType = msg.arg1;
                    // 2: drive deleted, 3: drive updated
                    switch (changeType) {
                        case 2:
                            Log.i(TAG, "DELETE, driveId = " + driveId);
                            cancelDriveUpload(driveId, Def.STATUS_FAILED_UNLINK);
                            break;
                        case 3:
                            Log.i(TAG, "UPDATE, driveId = " + driveId);
                            // An update cancels only when the drive list no longer contains the
                            // drive; a failed list fetch leaves the uploads alone.
                            if(isDriveUnlink(driveId)){
                                cancelDriveUpload(driveId, Def.STATUS_FAILED_UNLINK);
                            }
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    };

}

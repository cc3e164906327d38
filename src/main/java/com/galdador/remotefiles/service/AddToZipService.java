/*
 * Runs zip-compression requests for files on a remote drive as a started Android service. Each
 * start intent carries an action, a drive id, and either history-row ids or a request id. A start
 * request reads the selected rows from the drive's history content provider and inserts a
 * placeholder zip row. It then hands the file paths to a remote executable on a worker thread and,
 * from the reply, updates that row, a notification, a toast and a broadcast. Failed requests keep
 * their row and show a notification whose buttons send retry or cancel intents back to this
 * service. Commands that arrive before both SDK clients report ready are held and replayed from
 * the init listeners.
 */
package com.galdador.remotefiles.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.httpclient.RemoteFileAccess;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.Utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class AddToZipService extends Service {
    private static final String TAG = "AddToZipService";
    /**
     * Action string set on the retry and cancel intents built for the failed-task notification;
     * those intents also name this class explicitly.
     */
    public static final String SERVICE_INTENT = "com.galdador.remotefiles.addtozipservice";

    /**
     * Values carried in EXTRA_ACTION; a missing extra yields ACTION_INVALID and stops the service,
     * while a value matching none of these falls through every branch and does nothing.
     * ACTION_CANCEL_FAILED only clears the row and notification, whereas ACTION_CANCEL_ADD_TO_ZIP
     * can also send a cancel request to the remote side.
     */
    public static final int ACTION_INVALID = -1;
    public static final int ACTION_START_ADD_TO_ZIP = 0;
    public static final int ACTION_CANCEL_ADD_TO_ZIP = 1;
    public static final int ACTION_CANCEL_FAILED = 2;
    public static final int ACTION_RETRY_ADD_TO_ZIP = 3;

    /**
     * Intent extra keys: the drive id is a long, the database ids are an int array of
     * history-table _id values, and the zip name is a base name to which .zip is appended when the
     * row is written.
     */
    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    public static final String EXTRA_DRIVE_ID = "EXTRA_DRIVE_ID";
    public static final String EXTRA_DB_IDS_IN_ZIP = "EXTRA_DB_IDS_IN_ZIP";
    public static final String EXTRA_ZIP_NAME = "EXTRA_ZIP_NAME";
    public static final String EXTRA_REQUEST_ID = "EXTRA_REQUEST_ID";
    public static final String EXTRA_ERROR_MESSAGE = "EXTRA_ERROR_MESSAGE";

    /**
     * Broadcast actions sent after a placeholder row is inserted, after success, after failure
     * (with EXTRA_ERROR_MESSAGE and a plug-in error code) and after a failed task is cancelled
     * from its notification.
     */
    public static final String ACTION_ADD_TO_ZIP_BEGIN = "com.galdador.remotefiles.ACTION_ADD_TO_ZIP_BEGIN";
    public static final String ACTION_ADD_TO_ZIP_SUCCESS = "com.galdador.remotefiles.ACTION_ADD_TO_ZIP_SUCCESS";
    public static final String ACTION_ADD_TO_ZIP_FAILED = "com.galdador.remotefiles.ACTION_ADD_TO_ZIP_FAILED";
    public static final String ACTION_ADD_TO_ZIP_CANCEL = "com.galdador.remotefiles.ACTION_ADD_TO_ZIP_CANCEL";

    private Service mService = null;
    private CcdiClient mCcdiClient = null;
    private RemoteFileAccess mRemoteFileAccess = null;
    /**
     * Tasks still running. The list's add and remove are synchronized and its iterator walks a
     * copy, because worker threads remove themselves while other threads loop over it.
     */
    private ArrayList<AddToZipTask> mAddToZipTasks = null;
    private NotificationManagerCompat mNotificationManager = null;

    /**
     * Each flag turns true once the matching SDK init listener fires; onStartCommand processes
     * intents only when both are true.
     */
    private boolean mCcdiClientReady = false;
    private boolean mRemoteFileAccessReady = false;
    /**
     * Holds the most recent start command that arrived before both SDKs were ready; a second early
     * command overwrites the first, so only one is replayed.
     */
    private boolean mStartCommand = false;
    private Intent mStartIntent = null;
    private int mStartFlags = 0;
    private int mStartId = 0;

    /**
     * Both init listeners run the same check, so whichever fires last finds both flags set and
     * replays the held start command. mStartCommand is cleared first so the other listener cannot
     * replay it a second time.
     */
    CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {
            mCcdiClientReady = true;
            Log.i(TAG, "mOnCcdiClientInitListener get result: " + result);
            if(mCcdiClientReady && mRemoteFileAccessReady && mStartCommand && mStartIntent != null) {
                mStartCommand = false;
                onStartCommand(mStartIntent, mStartFlags, mStartId);
            }
        }
    };

    /**
     * Same replay logic as the CcdiClient listener, keyed on the remote-file-access flag.
     */
    CcdiClient.OnSDKInitListener mOnRemoteFileAccessInitListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {
            mRemoteFileAccessReady = true;
            Log.i(TAG, "mRemoteFileAccessInitListener get result: " + result);
            if(mCcdiClientReady && mRemoteFileAccessReady && mStartCommand && mStartIntent != null) {
                mStartCommand = false;
                onStartCommand(mStartIntent, mStartFlags, mStartId);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        // Without a signed-in account nothing is initialized; mAddToZipTasks is still null here,
        // so stopService calls stopSelf at once.
        if (!Sys.isSignedInAcerCloud(this)) {
            String errMsg = "error: AcerCloud not installed or sign-in";
            Log.e(TAG, errMsg);

            stopService();

        } else {
            mService = this;

            try {
                mCcdiClient = new CcdiClient(this);
                mCcdiClient.initSDK(mOnCcdiClientInitListener, false);
            } catch (AcerCloudException e) {
                e.printStackTrace();
                Log.e(TAG, "CcdiClient initial error with exception: " + e.getMessage());
                // Marking the flag ready after a failure keeps start commands from being held
                // forever while waiting for a listener that may never fire.
                mCcdiClientReady = true;
            }

            try {
                mRemoteFileAccess = new RemoteFileAccess(this);
                mRemoteFileAccess.initSDK(mOnRemoteFileAccessInitListener);
            } catch (AcerCloudException e) {
                e.printStackTrace();
                // mRemoteFileAccessReady is set only by its listener, not here, so start commands
                // stay held unless that listener still reports.
                Log.e(TAG, "RemoteFileAccess initial error with exception: " + e.getMessage());
            }

            mAddToZipTasks = new ArrayList<AddToZipTask>() {
                @Override
                public synchronized boolean add(AddToZipTask task) {
                    return super.add(task);
                }

                @Override
                public synchronized boolean remove(Object task) {
                    return super.remove(task);
                }

                @Override
                public synchronized Iterator<AddToZipTask> iterator() {
                    // Returning an iterator over a snapshot lets the for-each loops in
                    // retryAddToZip and CancelAddToZipTask run while a task removes itself,
                    // without a ConcurrentModificationException.
                    return new ArrayList<AddToZipTask>(this).iterator();
                }
            };
            mNotificationManager = NotificationManagerCompat.from(mService);

            super.onCreate();
        }
    }

    @Override
    public void onDestroy() {
        // Only the remote-file-access SDK is deinitialized here.
        if (mRemoteFileAccess != null) {
            try {
                mRemoteFileAccess.deinitSDK();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // After a START_STICKY restart the system may pass a null intent; there is no request to
        // act on, so the service just tries to stop.
        if (intent == null) {
            L.e(TAG, "intent is null, do nothing.");
            stopService();

        } else if (mCcdiClientReady && mRemoteFileAccessReady){

            // A missing drive id reads as -1 and a missing action as ACTION_INVALID; both end the
            // request without work.
            int action = intent.getIntExtra(EXTRA_ACTION, ACTION_INVALID);
            long driveId = intent.getLongExtra(EXTRA_DRIVE_ID, -1);

            if(driveId == -1) {
                Log.e(TAG, "add to zip request driveId == null");
                stopService();

            } else if(action == ACTION_INVALID) {
                stopService();

            } else if(action == ACTION_START_ADD_TO_ZIP) {
                String zipName = intent.getStringExtra(EXTRA_ZIP_NAME);
                if(zipName == null || zipName.length() <= 0) {
                    L.e(TAG, "Add to zip name error!");
                    stopService();

                } else {

                    int[] dbIDs = intent.getIntArrayExtra(EXTRA_DB_IDS_IN_ZIP);
                    if(dbIDs == null || dbIDs.length == 0) {
                        Log.e(TAG, "add to zip request, DB id error");
                        stopService();

                    } else {
                        // A null list means the drive URI was missing, no rows matched, or reading
                        // the cursor failed.
                        ArrayList<FileInfo> fileList = getAddToZipFiles(driveId, dbIDs);
                        if (fileList == null) {
                            L.e(TAG, "getAddToZipFiles null!");
                            stopService();

                        } else {
                            // The task is registered before it starts, so a stopService call made
                            // while handling another request sees it and keeps the service alive.
                            AddToZipTask task = new AddToZipTask(zipName, fileList, driveId, dbIDs);
                            mAddToZipTasks.add(task);
                            task.start();
                        }
                    }
                }

            } else if(action == ACTION_CANCEL_ADD_TO_ZIP || action == ACTION_CANCEL_FAILED) {
                // Cancel requests run on their own thread and are not added to mAddToZipTasks.
                String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
                if(requestId == null || requestId.length() <= 0) {
                    stopService();

                } else {
                    CancelAddToZipTask task = new CancelAddToZipTask(driveId, requestId, action);
                    task.start();
                }

            } else if(action == ACTION_RETRY_ADD_TO_ZIP) {
                String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
                if(requestId == null || requestId.length() <= 0) {
                    stopService();

                } else {
                    retryAddToZip(driveId, requestId);
                }
            }

        } else {
            // The SDKs are not ready yet, so the command is stored for the init listeners to
            // replay.
            mStartCommand = true;
            mStartIntent = intent;
            mStartFlags = flags;
            mStartId = startId;
        }

        // START_STICKY asks the system to recreate the service after it is killed; that restart
        // may call here with a null intent, which is handled above.
        return START_STICKY;
    }

    /**
     * Stops the service only while no task is registered. Every exit path of AddToZipTask.run
     * removes its task before calling this, so the last task to finish ends the service.
     */
    private void stopService() {
        if(mAddToZipTasks == null || mAddToZipTasks.isEmpty()) {
            stopSelf();
            Log.i(TAG, "stop service");
        }
    }

    private void retryAddToZip(long driveId, String requestId) {

        // A retry is refused while a task with the same request id is still registered.
        for(final AddToZipTask task : mAddToZipTasks) {
            if(task.getRequestId().equals(requestId)) {
                Log.e(TAG, "Retry task is still running!");
                return;
            }
        }

        Uri uri = Utils.buildHistoryTableUri(driveId);
        if (uri == null) {
            Log.e(TAG, "add to zip request Uri == null");

        } else {
            // sqlEscapeString wraps the id in single quotes and doubles any quote inside it; for
            // example, 12'3 becomes '12''3'.
            String selection = "request_id=" + DatabaseUtils.sqlEscapeString(requestId);
            ArrayList<FileInfo> retryItem = queryFileInfoFromHistoryTable(driveId, selection);
            if(retryItem != null && retryItem.size() > 0) {
                // The failed row is deleted before the new task starts; the new task inserts its
                // own row under a freshly generated request id.
                getContentResolver().delete(uri, selection, null);

                FileInfo compressingFile = retryItem.get(0);
                String zipName = compressingFile.getDisplayName();
                // addToZipBegin appends .zip again, so the suffix is cut here: photos.zip becomes
                // photos. A name beginning with .zip (index 0) is kept whole.
                int index = zipName.lastIndexOf(".zip");
                if(index > 0) {
                    zipName = zipName.substring(0, index);
                }

                // These are the source row ids that addToZipBegin stored in ids_in_zip and that
                // queryFileInfoFromHistoryTable parsed back with a comma separator.
                int[] dbIDs = compressingFile.mDbIDZipFileInZip;
                ArrayList<FileInfo> fileList = getAddToZipFiles(driveId, dbIDs);
                // Removes the failed notification posted for the old request id; the new task
                // posts its own once it has generated a request id.
                mNotificationManager.cancel(getNotifyId(requestId));

                AddToZipTask task = new AddToZipTask(zipName, fileList, driveId, dbIDs);
                mAddToZipTasks.add(task);
                task.start();

            } else {
                Log.e(TAG, "query from db error while retry add to zip, selection: " + selection);
            }
        }
    }

    /**
     * Builds an IN clause from the ids and delegates the query to queryFileInfoFromHistoryTable.
     * For ids {3, 7, 9}, the selection is _id IN(3, 7, 9).
     */
    private ArrayList<FileInfo> getAddToZipFiles(long driveId, int[] dbIDs) {

        ArrayList<FileInfo> fileList;

        Uri uri = Utils.buildHistoryTableUri(driveId);
        if (uri == null) {
            fileList = null;
            Log.e(TAG, "add to zip request Uri == null");

        } else {
            String selection = "_id IN(";
            for(int i = 0; i < dbIDs.length; i++) {
                if(i == dbIDs.length - 1) {
                    selection += dbIDs[i] + ")";
                } else {
                    selection += dbIDs[i] + ", ";
                }
            }

            fileList = queryFileInfoFromHistoryTable(driveId, selection);
            if(fileList == null) {
                Log.e(TAG, "add to zip request query result error");
                fileList = null;
            }
        }

        return fileList;
    }

    /**
     * Reads one drive's history rows into FileInfo objects. It returns null for a -1 drive id, a
     * null selection, a missing URI, no matching rows, or any exception while reading; otherwise
     * the list is non-empty.
     */
    private ArrayList<FileInfo> queryFileInfoFromHistoryTable(long driveId, String selection) {
        if(driveId == -1 || selection == null) {
            return null;
        }

        ArrayList<FileInfo> fileList;

        Uri uri = Utils.buildHistoryTableUri(driveId);
        if (uri == null) {
            fileList = null;

        } else {
            fileList = new ArrayList<FileInfo>();

            Cursor history = getContentResolver().query(uri, Def.HistoryCacheProjection, selection, null, null);
            if (history != null && history.moveToFirst()) {
                try {
                    do {
                        FileInfo item = new FileInfo();
                        item.mDriveId = driveId;
                        // Column indexes come from the ordinals of Def.HistoryCacheColumn, so they
                        // match the cursor only while that enum lists columns in the same order as
                        // Def.HistoryCacheProjection.
                        item.mDBId = history.getInt(Def.HistoryCacheColumn.ID_IDX.ordinal());

                        String fileName = history.getString(Def.HistoryCacheColumn.DISPLAY_NAME_IDX.ordinal());
                        item.setDisplayName(fileName);
                        String token = history.getString(Def.HistoryCacheColumn.NAME_IDX.ordinal());
                        if (token != null && !TextUtils.isEmpty(token)) {
                            item.setName(token);
                        }

                        item.mDate = history.getLong(Def.HistoryCacheColumn.DATE_REMOTE_IDX.ordinal());
                        item.mSize = history.getLong(Def.HistoryCacheColumn.SIZE_IDX.ordinal());
                        // Connection state is looked up from the drive id for each row, not read
                        // from the table.
                        item.mDeviceStatus = Utils.getDeviceConnectionState(driveId);

                        item.mCurrentDir = history.getString(Def.HistoryCacheColumn.CUR_DIR_IDX.ordinal());
                        item.setType(history.getInt(Def.HistoryCacheColumn.TYPE_IDX.ordinal()));
                        item.setPermission(history.getInt(Def.HistoryCacheColumn.PERMISSION_IDX.ordinal()));
                        item.mOper = history.getInt(Def.HistoryCacheColumn.OPERATION_IDX.ordinal());
                        item.mOperStatus = history.getInt(Def.HistoryCacheColumn.OPER_STATUS_IDX.ordinal());
                        item.mOperPath = history.getString(Def.HistoryCacheColumn.OPER_PATH_IDX.ordinal());

                        // Target path and name are filled only for shortcut entries; for other
                        // types they keep FileInfo's defaults.
                        if (item.isShortCut()) {
                            item.mTargetPath = history.getString(Def.HistoryCacheColumn.TARGET_PATH_IDX.ordinal());
                            item.mTargetName = Utils.getNameFromPath(item.mTargetPath);
                        }

                        // Stored as an integer; only the value 1 counts as encrypted.
                        item.mZipEncryption = (history.getInt(Def.HistoryCacheColumn.ZIP_ENCRYPT_IDX.ordinal()) == 1);
                        item.mZipDir = history.getString(Def.HistoryCacheColumn.ZIP_DIR_IDX.ordinal());
                        item.mZipPassword = history.getString(Def.HistoryCacheColumn.ZIP_PASSWORD_IDX.ordinal());
                        item.mRequestId = history.getString(Def.HistoryCacheColumn.REQUEST_ID_IDX.ordinal());

                        // The comma-separated ids_in_zip value written by addToZipBegin becomes
                        // the array that retryAddToZip uses to rebuild the source list.
                        item.mDbIDZipFileInZip = Utils.stringToIntArray(history.getString(Def.HistoryCacheColumn.IDS_IN_ZIP_IDX.ordinal()), ",");
                        item.mPlugInErrCode = history.getInt(Def.HistoryCacheColumn.ERR_CODE_IDX.ordinal());

                        fileList.add(item);

                    } while (history.moveToNext());

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure discards the partly built list; the finally block closes the
                    // cursor either way.
                    fileList = null;

                } finally {
                    history.close();
                }

            } else {
                fileList = null;
            }
        }

        return fileList;
    }

    /**
     * Turns a request id into a notification id by parsing at most its last 15 characters as a
     * long and reducing it modulo Integer.MAX_VALUE. For example, an id ending in 000001234567890
     * gives 1234567890. Fifteen decimal digits always fit in a long, and the modulo keeps the
     * value within int range. The same id always yields the same number, which is how the cancel
     * and retry paths reach a task's notification. A tail containing non-digits makes
     * Long.parseLong throw NumberFormatException.
     */
    private int getNotifyId(final String requestId) {
        int max = 15;    //use the last 15 digits of the request id as notification id
        int length = requestId.length();
        long notifyId = 0;

        if(requestId != null && length > 0) {
            if(length > max) {
                notifyId = Long.parseLong(requestId.substring(length - max));
            } else {
                notifyId = Long.parseLong(requestId);
            }
        }

        return (int)(notifyId % Integer.MAX_VALUE);
    }

    /**
     * Records the start of a task. It inserts a placeholder row keyed by the request id into the
     * drive's history table, broadcasts ACTION_ADD_TO_ZIP_BEGIN and posts an indeterminate
     * progress notification under notifyId. The row's compressing status and source ids are what
     * retryAddToZip later reads.
     */
    private void addToZipBegin(String zipName, String requestId, String path, long driveId, int notifyId, int[] dbIDs) {
        Uri uri = Utils.buildHistoryTableUri(driveId);
        if (uri == null) {
            Log.e(TAG, "write add to zip task to cache, Uri == null");

        } else {
            Log.i(TAG, "insert with request id is " + requestId);

            // The directory is stored with a leading slash: Documents becomes /Documents, while
            // /Documents is kept as is.
            if(!path.startsWith("/")) {
                path = "/" + path;
            }

            // The row shows the full file name, so photos becomes photos.zip; retryAddToZip strips
            // this same suffix.
            zipName += ".zip";

            ContentResolver cr = mService.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("_id", requestId);
            values.put("display_name", zipName);
            values.put("date_remote", 0);
            values.put("size", 0);
            values.put("cur_directory", path);
            values.put("type", Def.TYPE_ZIP_FILE);
            values.put("permission", Def.PERMISSION_NORMAL);
            values.put("request_id", requestId);
            values.put("operation", Def.OPERATION_ADD_TO_ZIP);
            values.put("status", Def.STATUS_COMPRESSING);
            values.put("ids_in_zip", Utils.intArrayToString(dbIDs));

            // An insert failure is only logged; the broadcast and progress notification still
            // follow.
            try {
                cr.insert(uri, values);
            } catch (Exception e) {
                Log.e(TAG, "insert new added item error!");
                e.printStackTrace();
            }

            Intent intent = new Intent(ACTION_ADD_TO_ZIP_BEGIN);
            sendBroadcast(intent);
            pushProgressNotification(notifyId, zipName);
        }
    }

    /**
     * On success the placeholder row is deleted rather than updated, and a singular or plural
     * toast is shown. The progress notification is then replaced by a completed one under the same
     * notifyId.
     */
    private void addToZipSuccess(boolean multifiles, String requestId, long driveId, int notifyId) {
        Uri uri = Utils.buildHistoryTableUri(driveId);
        if (uri == null) {
            Log.e(TAG, "write add to zip task to cache, Uri == null");

        } else {
            ContentResolver cr = mService.getContentResolver();
            String selection = "request_id='" + requestId + "'";

            try {
                cr.delete(uri, selection, null);

            } catch (Exception e) {
                Log.e(TAG, "delete removed item error! selection = " + selection);
            }

            toastCompressResult( multifiles ? R.string.compress_files_to_zip : R.string.compress_file_to_zip);

            Intent intent = new Intent(ACTION_ADD_TO_ZIP_SUCCESS);
            sendBroadcast(intent);
            pushNotification(notifyId, mService.getString(R.string.compress_completed));
        }
    }

    /**
     * On failure the placeholder row is kept and marked STATUS_FAILED_COMPRESSING with the plug-in
     * error code, so retryAddToZip can find it later by request id. The progress notification is
     * replaced by one with retry and cancel buttons.
     */
    private void addToZipFailed(String errorMessage, final String requestId, long driveId, int notifyId, int plugInErrCode) {
        Log.e(TAG, errorMessage);

        Uri uri = Utils.buildHistoryTableUri(driveId);
        if (uri == null) {
            Log.e(TAG, "write add to zip task to cache, Uri == null");

        } else {
            ContentResolver cr = mService.getContentResolver();
            String selection = "request_id='" + requestId + "'";

            ContentValues values = new ContentValues();
            values.put("status", Def.STATUS_FAILED_COMPRESSING);
            values.put("err_code", plugInErrCode);

            try {
                cr.update(uri, values, selection, null);
            } catch (Exception e) {
                Log.e(TAG, "update item error! selection = " + selection);
            }

            toastCompressResult(R.string.compress_to_zip_failed);

            Intent intent = new Intent(ACTION_ADD_TO_ZIP_FAILED);
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
            // The plug-in error code travels under the literal key EXTRA_PLUGIN_ERROR, which has
            // no constant in this class.
            intent.putExtra("EXTRA_PLUGIN_ERROR", plugInErrCode);
            sendBroadcast(intent);
            pushFailedNotification(driveId, requestId, notifyId, mService.getString(R.string.compress_to_zip_failed));
        }
    }

    private static final int MESSAGE_TOAST_MESSAGE = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, which
     * is the main thread. Worker threads post toasts through it because a Toast must be shown from
     * a looper thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_TOAST_MESSAGE:
                    if (msg.obj != null) {
                        String message = (String) msg.obj;
                        if (message != null) {
                            Toast.makeText(mService, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Resolves the string on the calling thread and passes the text as msg.obj for the handler to
     * show.
     */
    private void toastCompressResult(int stringId) {
        Message msg = mHandler.obtainMessage(MESSAGE_TOAST_MESSAGE, mService.getString(stringId));
        mHandler.sendMessage(msg);
    }

    /**
     * Posts a plain auto-cancelling notification; because it uses the task's notifyId, it replaces
     * that task's progress notification.
     */
    private void pushNotification(int notifyId, String contentText) {
        CharSequence notifyText = mService.getText(R.string.compressing_as_zip);
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(mService);
        notifyBuilder.setContentTitle(notifyText)
                     .setContentText(contentText)
                     .setSmallIcon(R.drawable.ic_add_to_zip_notify)
                     .setTicker(notifyText)
                     .setAutoCancel(true);

        mNotificationManager.notify(notifyId, notifyBuilder.build());
    }

    /**
     * Builds the failed-task notification from a custom layout, hiding the original button,
     * progress bar and percent text. On API 11 and later, retry and cancel buttons send intents
     * carrying the drive and request ids back to this service. The notification is ongoing, so it
     * stays until cancelled through getNotifyId by the cancel or retry path.
     */
    private void pushFailedNotification(long driveId, String requestId, int notifyId, String contentText) {
        RemoteViews contentView = new RemoteViews(mService.getPackageName(), R.layout.notification);
        contentView.setViewVisibility(R.id.btn_original, View.GONE);
        contentView.setViewVisibility(R.id.notification_progress, View.GONE);
        contentView.setViewVisibility(R.id.notification_percent, View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int img;
            // Lollipop and later use the dark icon variants; earlier releases use the other
            // variants.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                img = R.drawable.ic_retry_dark;
            } else {
                img = R.drawable.ic_retry;
            }
            contentView.setImageViewResource(R.id.btn_retry, img);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                img = R.drawable.ic_cancel_dark;
            } else {
                img = R.drawable.ic_cancel;
            }
            contentView.setImageViewResource(R.id.btn_cancel, img);

            Intent intentRetry = new Intent(getApplicationContext(), AddToZipService.class);
            intentRetry.setAction(SERVICE_INTENT);
            intentRetry.putExtra(EXTRA_ACTION, ACTION_RETRY_ADD_TO_ZIP);
            intentRetry.putExtra(EXTRA_DRIVE_ID, driveId);
            intentRetry.putExtra(EXTRA_REQUEST_ID, requestId);
            // Extras do not make PendingIntents distinct, so each button gets its own request
            // code. Adding notifyId keeps the intents of several failed notifications apart, and
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
            PendingIntent pRetry = PendingIntent.getService(mService, 2131689906 + notifyId, intentRetry, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.btn_retry, pRetry);

            Intent intentCancel = new Intent(getApplicationContext(), AddToZipService.class);
            intentCancel.setAction(SERVICE_INTENT);
            intentCancel.putExtra(EXTRA_ACTION, ACTION_CANCEL_FAILED);
            intentCancel.putExtra(EXTRA_DRIVE_ID, driveId);
            intentCancel.putExtra(EXTRA_REQUEST_ID, requestId);
            PendingIntent pCancel = PendingIntent.getService(mService, 2131689577 + notifyId, intentCancel, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.btn_cancel, pCancel);
        } else {
            contentView.setViewVisibility(R.id.btn_retry, View.GONE);
            contentView.setViewVisibility(R.id.btn_cancel, View.GONE);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contentView.setImageViewResource(R.id.notification_img, R.drawable.stat_notify_available_offline_dark);
        } else {
            contentView.setImageViewResource(R.id.notification_img, R.drawable.stat_notify_available_offline_light);
        }

        CharSequence notifyText = mService.getText(R.string.compressing_as_zip);
        contentView.setTextViewText(R.id.notification_title, notifyText);
        contentView.setTextViewText(R.id.notification_text, contentText);

        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(mService);
        // setOnlyAlertOnce stops the alert from repeating when the same notify id is posted again,
        // and setOngoing keeps the user from swiping the notification away.
        notifyBuilder.setContent(contentView)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_add_to_zip_notify)
                .setTicker(notifyText)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        mNotificationManager.notify(notifyId, notifyBuilder.build());
    }

    /**
     * With indeterminate set to true, setProgress ignores the 100, 100 values and shows a moving
     * bar.
     */
    private void pushProgressNotification(int notifyId, String contentText) {
        NotificationCompat.Builder notify = new NotificationCompat.Builder(mService);
        notify.setSmallIcon(R.drawable.stat_notify_available_offline_light);
        notify.setAutoCancel(true);

        CharSequence notifyText = mService.getText(R.string.compressing_as_zip);
        notify.setContentTitle(notifyText);
        notify.setContentText(contentText);
        notify.setProgress(100, 100, true);
        mNotificationManager.notify(notifyId, notify.build());
    }

    /**
     * Handles both cancel actions on its own thread, first deleting the history row for the
     * request id. For ACTION_CANCEL_FAILED it then clears the failed notification and broadcasts
     * ACTION_ADD_TO_ZIP_CANCEL. Otherwise, if a task with that request id is registered, it sends
     * a cancel request to the remote ZipBridge executable.
     */
    class CancelAddToZipTask extends Thread {
        private boolean mIsTerminated = false;
        private long mDriveId = 0;
        private String mRequestId = "";
        private int mCancelAction = ACTION_CANCEL_ADD_TO_ZIP;

        public CancelAddToZipTask(long driveId, String requestId, int cancelAction) {
            mDriveId = driveId;
            mRequestId = requestId;
            mCancelAction = cancelAction;
        }

        /**
         * interrupt also sets mIsTerminated, and isInterrupted reports that flag instead of the
         * thread's own interrupt status.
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
            Log.i(TAG, "Start cancel zip with request id is " + mRequestId);
            Uri uri = Utils.buildHistoryTableUri(mDriveId);
            if (uri == null) {
                Log.e(TAG, "write add to zip task to cache, Uri == null");

            } else {
                ContentResolver cr = mService.getContentResolver();
                String selection = "request_id=" + DatabaseUtils.sqlEscapeString(mRequestId);
                try {
                    cr.delete(uri, selection, null);

                } catch (Exception e) {
                    Log.e(TAG, "delete removed item error! selection = " + selection);
                }

                if (mCancelAction == ACTION_CANCEL_FAILED) {
                    mNotificationManager.cancel(getNotifyId(mRequestId));
                    Intent intent = new Intent(ACTION_ADD_TO_ZIP_CANCEL);
                    sendBroadcast(intent);
                    Log.i(TAG, "cancel form notification with request id = " + mRequestId);

                } else {
                    // A plain cancel acts remotely only on a task still registered; if none
                    // matches, the notification is cleared and nothing is sent.
                    boolean failedTask = false;
                    for (final AddToZipTask task : mAddToZipTasks) {
                        if (task.getRequestId().equals(mRequestId)) {
                            failedTask = true;
                            break;
                        }
                    }

                    if (!failedTask) {
                        mNotificationManager.cancel(getNotifyId(mRequestId));
                        Log.i(TAG, "no such add to zip task with request id = " + mRequestId);
                        return;
                    }

                    // The cancel message is the request id, then cancel, then empty fields; for
                    // example, 42>>cancel>>>>>>>>. It is URL-encoded like the compress request.
                    String request = mRequestId + ">>" + "cancel" + ">>>>>>>>";
                    Log.i(TAG, "Cancel zip request = " + request);

                    try {
                        mRemoteFileAccess.getDrives();
                        mRemoteFileAccess.launchRemoteExecutable(mDriveId,
                                "ZipBridge",
                                "ZipBridge",
                                "0",
                                URLEncoder.encode(request));

                    } catch (AcerCloudException e) {
                        // A failed cancel request is only logged; the row is already deleted at
                        // this point.
                        String message = (e != null ? e.getMessage() : "");
                        message = (message != null ? message : "");

                        Log.e(TAG, "error: Cancel add to zip launchRemoteExecutable error: " + message);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs one compress request. It generates a request id, inserts the placeholder row and
     * progress notification, and builds a |-separated list of source paths. It then sends that
     * list to the remote ZipBridge executable and maps the reply to success, failure or
     * cancellation.
     */
    class AddToZipTask extends Thread {
        private boolean mIsTerminated = false;
        private ArrayList<FileInfo> mFileList = null;
        private String mZipName = "";
        private long mDriveId = 0;
        private String mRequestId = "";
        private int mNotifyId = 0;
        private int[] mDbIDs = null;

        public AddToZipTask(String zipName, ArrayList<FileInfo> fileList, long driveId, int[] dbIDs) {
            mFileList = fileList;
            mZipName = zipName;
            mDriveId = driveId;
            mDbIDs = dbIDs;
        }

        /**
         * Empty until run generates the id, so lookups by request id in retryAddToZip and
         * CancelAddToZipTask do not match a task that has not reached that step.
         */
        public String getRequestId() {
            return mRequestId;
        }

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
            // A null or empty file list ends the task before any row or notification is created.
            if(mFileList == null || mFileList.size() <= 0) {
                mAddToZipTasks.remove(this);
                stopService();

                return;
            }

            FileInfo firstItem = mFileList.get(0);
            try {
                // The request id is generated from the CcdiClient device id and fixes the notify
                // id used by every later notification of this task.
                mRequestId = Utils.generateRequestID(mCcdiClient.getDeviceId());
                mNotifyId = getNotifyId(mRequestId);

            } catch (AcerCloudException e) {
                e.printStackTrace();
                int plugInErrCode = Utils.makeErrorCode(e.getMessage());
                addToZipFailed("Generate request id failed", mRequestId, mDriveId, mNotifyId, plugInErrCode);
                mAddToZipTasks.remove(this);
                stopService();
                return;
            }

            // The first file's directory becomes the zip's cur_directory.
            addToZipBegin(mZipName, mRequestId, firstItem.mCurrentDir, mDriveId, mNotifyId, mDbIDs);

            if (mRemoteFileAccess == null) {
                int plugInErrCode = Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS, Def.ERROR_CODE_PLUGIN_EXCEPTION);
                addToZipFailed("RemoteFileAccess is null!!", mRequestId, mDriveId, mNotifyId, plugInErrCode);
                mAddToZipTasks.remove(this);
                stopService();
                return;
            }

            // An interrupted task exits here without reporting success or failure.
            if (isInterrupted()) {
                Log.i(TAG, "AddToZipTask interrupted!");
                mAddToZipTasks.remove(this);
                stopService();
                return;
            }

            String totalFilePath = "";

            // For a syncbox drive, paths are built from the directory's metadata path. Example:
            // "C:\Users\me" becomes "C\Users\me", then "C/Users/me", then "Computer/C/Users/me/",
            // and each file name is appended.
            if(Utils.getDriveTypeById(getApplicationContext(), firstItem.mDriveId) == Def.TYPE_DEVICE_SYNCBOX) {
                try {
                    String synboxPath = mRemoteFileAccess.readDirectoryMetadata(firstItem.mDriveId, firstItem.mCurrentDir);
                    synboxPath = synboxPath.replace(":","");
                    synboxPath = synboxPath.replace("\\", "/");
                    synboxPath = "Computer/" + synboxPath + "/";

                    for(final FileInfo file : mFileList) {
                        String filePath = synboxPath + file.getName();
                        totalFilePath += "|" + filePath;
                    }

                } catch (AcerCloudException e) {
                    // A metadata read failure ends the task with only a log entry.
                    Log.e(TAG, "read syncbox file path error: " + e.getMessage());
                    e.printStackTrace();
                    mAddToZipTasks.remove(this);
                    stopService();
                    return;
                }

            } else {
                // Other drive types use each file's own path with one leading slash removed:
                // /Docs/a.txt becomes Docs/a.txt, while a bare / is kept.
                for(final FileInfo file : mFileList) {
                    String filePath = file.getPath();
                    if(filePath.startsWith("/") && filePath.length() > 1) {
                        filePath = filePath.substring(1);
                    }
                    totalFilePath += "|" + filePath;
                }
            }

            // Every path was prefixed with |, so dropping the first one leaves a joined list:
            // |Docs/a.txt|Docs/b.txt becomes Docs/a.txt|Docs/b.txt.
            totalFilePath = totalFilePath.substring("|".length());

            // For request id 42 and zip name photos, the request is
            // 42>>normaltozip>>>>Docs/a.txt|Docs/b.txt>>photos>>. The zip name is sent without
            // .zip.
            String request = mRequestId + ">>"
                            + "normaltozip" + ">>>>"
                            + totalFilePath + ">>"
                            + mZipName + ">>";

            Log.i(TAG, "Add to zip request = " + request);
            String response;
            try {
                // The request is URL-encoded and the reply URL-decoded with the platform default
                // encoding. launchRemoteExecutable returns the reply itself, so this worker thread
                // waits for it.
                mRemoteFileAccess.getDrives();
                response = mRemoteFileAccess.launchRemoteExecutable(mDriveId,
                        "ZipBridge",
                        "ZipBridge",
                        "0",
                        URLEncoder.encode(request));

                response = URLDecoder.decode(response);

            } catch (AcerCloudNetworkException e) {
                // Network errors supply their own error code, combined with ERROR_CODE_FROM_CCD;
                // other SDK errors get a code built from the exception message.
                int plugInErrCode = Utils.makeErrorCode(Def.ERROR_CODE_FROM_CCD, e.getErrorCode());
                addToZipFailed("Add to zip launchRemoteExecutable error: " + e.getMessage(), mRequestId, mDriveId, mNotifyId, plugInErrCode);
                mAddToZipTasks.remove(this);
                stopService();
                return;

            } catch (AcerCloudException e) {
                String message = (e != null ? e.getMessage() : "");
                message = (message != null ? message : "");

                int plugInErrCode = Utils.makeErrorCode(message);
                addToZipFailed("Add to zip launchRemoteExecutable error: " + message, mRequestId, mDriveId, mNotifyId, plugInErrCode);
                mAddToZipTasks.remove(this);
                stopService();
                return;
            }

            Log.i(TAG, "Add to zip response = " + response);

            if (isInterrupted()) {
                Log.i(TAG, "AddToZipTask interrupted!");
                mAddToZipTasks.remove(this);
                stopService();
            } else {
                // The reply is split on >>, with field 0 echoing the request id, field 1 a status
                // and field 2 a detail. For example, 42>>03>>5 is a failure with plug-in code 5,
                // 42>>02>>x is a success and 42>>04>>x is a cancellation. Fewer than three fields,
                // a different request id, or any other status all count as failures.
                String[] responses = response.split(">>");
                if (responses.length < 3) {
                    int plugInErrCode = Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS, Def.ERROR_CODE_PLUGIN_EXCEPTION);
                    addToZipFailed("Add to zip get uncomplete data", mRequestId, mDriveId, mNotifyId, plugInErrCode);
                    mAddToZipTasks.remove(this);
                    stopService();

                } else if (!responses[0].equals(mRequestId)) {
                    int plugInErrCode = Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS, Def.ERROR_CODE_PLUGIN_EXCEPTION);
                    addToZipFailed("Add to zip with different request ids.", mRequestId, mDriveId, mNotifyId, plugInErrCode);
                    mAddToZipTasks.remove(this);
                    stopService();

                } else {
                    // Status 04 is treated as a cancellation: a toast is shown and the progress
                    // notification removed, with no row update or broadcast here.
                    if (responses[1].equals("04")) {
                        Log.i(TAG, "Cancel add to zip");
                        int stringId;
                        if (mFileList.size() > 1) {
                            stringId = R.string.cancel_compress_files_to_zip;
                        } else {
                            stringId = R.string.cancel_compress_file_to_zip;
                        }
                        toastCompressResult(stringId);
                        mNotificationManager.cancel(getNotifyId(mRequestId));
                        mAddToZipTasks.remove(this);
                        stopService();

                    } else if (responses[1].equals("03")) {
                        // Field 2 is parsed with Integer.parseInt, which throws
                        // NumberFormatException if it is not an integer.
                        int plugInErrCode = Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS, Integer.parseInt(responses[2]));
                        addToZipFailed("Add to zip failed with error code: " + responses[2], mRequestId, mDriveId, mNotifyId, plugInErrCode);
                        mAddToZipTasks.remove(this);
                        stopService();

                    } else if (responses[1].equals("02")) {
                        // An interrupt that arrives while waiting for the reply takes precedence
                        // over a successful reply.
                        if (isInterrupted()) {
                            Log.i(TAG, "AddToZipTask interrupted!");
                            mAddToZipTasks.remove(this);
                            stopService();

                        } else {
                            addToZipSuccess(mFileList.size() > 1, mRequestId, mDriveId, mNotifyId);
                            mAddToZipTasks.remove(this);
                            stopService();
                        }

                    } else {
                        // Any other status value maps to plug-in error 1.
                        int plugInErrCode = Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS, 1);
                        addToZipFailed("Add to zip get wrong data", mRequestId, mDriveId, mNotifyId, plugInErrCode);
                        mAddToZipTasks.remove(this);
                        stopService();
                    }
                }
            }
        }
    }
}

/*
 * Runs an Android started service that takes share requests from intents, queues them and works on
 * one at a time: it creates a share entry through FileShare, then uploads the local file, or for a
 * remote-drive item first downloads it through RemoteFileAccess and uploads the downloaded copy.
 * Intents that arrive before both SDK init listeners report success are held and replayed by
 * whichever listener finishes last. The in-flight item passes from the CreateShareFileThread to
 * the download and upload listeners. Each stage drops its reference when done and calls shareNext
 * unless a later stage has taken the item. shareNext starts the next queued item, or stops the
 * service once nothing is queued or in flight. Each status change is written to the share_queue
 * table keyed by file_hash and announced by broadcast.
 */
package com.galdador.remotefiles.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.RemoteFileAccess;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.FileShare;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.ReportEvent;
import com.galdador.remotefiles.utility.ShareItem;
import com.galdador.remotefiles.utility.Utils;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

public class ShareService extends Service {
    private static final String TAG = ShareService.class.getSimpleName();

    /**
     * Prefix shared by every broadcast action and extra key below, so all of them live under one
     * namespace.
     */
    private static final String BASE_HEADER = "com.galdador.remotefiles.service.ShareService.";
    /**
     * Sent when startShare polls an item and starts its CreateShareFileThread.
     */
    public static final String BROADCAST_SHARE_START = BASE_HEADER
            + "BROADCAST_SHARE_START";
    /**
     * Sent after the share entry exists and STATUS_CREATED is saved; it also carries
     * EXTRA_REDIRECT_URL.
     */
    public static final String BROADCAST_SHARE_CREATED = BASE_HEADER
            + "BROADCAST_SHARE_CREATED";
    /**
     * Sent by handleCreateFailed, with EXTRA_SHARE_RESULT holding STATUS_NO_CONNECTION,
     * STATUS_NO_SPACE or STATUS_FAILED.
     */
    public static final String BROADCAST_SHARE_CREATE_FAILED = BASE_HEADER
            + "BROADCAST_SHARE_CREATE_FAILED";
    /**
     * Sent from the upload listener's onStart, together with EXTRA_REDIRECT_URL.
     */
    public static final String BROADCAST_UPLOAD_SHARE_START = BASE_HEADER
            + "BROADCAST_UPLOAD_SHARE_START";
    public static final String BROADCAST_UPLOAD_SHARE_PROGRESS = BASE_HEADER
            + "BROADCAST_UPLOAD_SHARE_PROGRESS";
    /**
     * Sent when an upload ends, and also when uploadAsync throws; EXTRA_SHARE_RESULT holds the
     * final status.
     */
    public static final String BROADCAST_UOLOAD_SHARE_FINISH = BASE_HEADER
            + "BROADCAST_UOLOAD_SHARE_FINISH";
    /**
     * The three download broadcasts mirror the upload ones and are used only for items with a
     * nonzero remote drive id.
     */
    public static final String BROADCAST_DOWNLOAD_REMOTE_START = BASE_HEADER
            + "BROADCAST_DOWLOAD_REMOTE_START";
    public static final String BROADCAST_DOWNLOAD_REMOTE_PROGRESS = BASE_HEADER
            + "BROADCAST_DOWLOAD_REMOTE_PROGRESS";
    public static final String BROADCAST_DOWNLOAD_REMOTE_FINISH = BASE_HEADER
            + "BROADCAST_DOWLOAD_REMOTE_FINISH";
    /**
     * Sent only by stopService, right before stopSelf.
     */
    public static final String BROADCAST_SHARE_END = BASE_HEADER
            + "BROADCAST_SHARE_END";

    /**
     * Action codes read from EXTRA_ACTION; a missing extra yields ACTION_INVALID, which makes
     * onStartCommand try to stop the service.
     */
    public static final int ACTION_INVALID = -1;
    public static final int ACTION_SHARE_FILE = 0;
    public static final int ACTION_CANCEL_SHARE = 1;
	public static final int ACTION_RETRY_SHARE = 2;

    /**
     * Extra keys serve both incoming start intents and outgoing broadcasts; getBroadcastIntent
     * always fills hash, drive id, file id, name and size.
     */
    public static final String EXTRA_ACTION = BASE_HEADER + "EXTRA_ACTION";
    /**
     * The file hash identifies an item in the queue, the database and every broadcast; zero means
     * "not given" and is rejected.
     */
    public static final String EXTRA_FILE_HASH = BASE_HEADER + "EXTRA_FILE_HASH";
    /**
     * A nonzero drive id together with a remote path marks an item whose source is downloaded
     * first.
     */
    public static final String EXTRA_REMOTE_DRIVE_ID = BASE_HEADER + "EXTRA_REMOTE_DRIVE_ID";
    public static final String EXTRA_FILE_ID = BASE_HEADER + "EXTRA_FILE_ID";
    public static final String EXTRA_FILE_NAME = BASE_HEADER + "EXTRA_FILE_NAME";
    public static final String EXTRA_LOCAL_PATH = BASE_HEADER + "EXTRA_LOCAL_PATH";
    public static final String EXTRA_REMOTE_PATH = BASE_HEADER + "EXTRA_REMOTE_PATH";
    public static final String EXTRA_TOTAL_SIZE = BASE_HEADER + "EXTRA_TOTAL_SIZE";
    public static final String EXTRA_SHARE_RESULT = BASE_HEADER + "EXTRA_SHARE_RESULT";
    public static final String EXTRA_DOWNLOAD_REMOTE_RESULT = BASE_HEADER + "EXTRA_DOWNLOAD_REMOTE_RESULT";
    public static final String EXTRA_TRANSFERRED_SIZE = BASE_HEADER + "EXTRA_TRANSFERRED_SIZE";
    public static final String EXTRA_REDIRECT_URL = BASE_HEADER + "EXTRA_REDIRECT_URL";

    /**
     * Same object as this, kept so the inner listener and thread classes can reach the service.
     */
    private Service mService = null;
    private CcdiClient mCcdiClient = null;
    private RemoteFileAccess mRemoteFileAccess = null;
    /**
     * Obtained only after the CCDI SDK init succeeds; it stays null otherwise, which keeps every
     * start command deferred.
     */
    private FileShare mFileShare = null;
    /**
     * Set only by the RemoteFileAccess init listener; intents are handled only once this is true
     * and mFileShare is non-null.
     */
    private boolean mRemoteFileAccessReady = false;
    /**
     * Guards mShareQueue; startShare and shareNext additionally synchronize on the service
     * instance itself.
     */
    private Object mQueueLock = null;
    /**
     * FIFO of items waiting to start; the in-flight item has already been polled and is no longer
     * in it.
     */
    private Queue<ShareItem> mShareQueue = null;
    /**
     * Hash of the item being processed, zero when none; used to reject a repeated share and to
     * spot a cancel of the current item.
     */
    private int mSharingFileHash = 0;
    /**
     * Request id of the latest async transfer; both listeners ignore callbacks whose id differs
     * from it.
     */
    private String mRequestId = "";
    private CreateShareFileThread mCreateShareFileThread = null;
    /**
     * One upload and one download listener are reused for every transfer; a non-null shareItem
     * field on either means that transfer is in flight.
     */
    private UploadProgressListener mUploadProgressListener = null;
    private DownloadProgressListener mDownloadProgressListener = null;

    /**
     * The last start command received before the SDKs were ready; only the most recent one is
     * kept, since a later call overwrites these fields.
     */
    private boolean mStartCommand = false;
    private Intent mStartIntent = null;
    private int mStartFlags = 0;
    private int mStartId = 0;

    /**
     * The service is only started, never bound, so binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mService = this;

        mQueueLock = new Object();
        mShareQueue = new LinkedList<ShareItem>();

        mDownloadProgressListener = new DownloadProgressListener();
        mUploadProgressListener = new UploadProgressListener();

        // Both SDK inits complete asynchronously and report to the two listeners below;
        // onStartCommand defers work until both have succeeded.
        try {
            mCcdiClient = new CcdiClient(mService);
            mCcdiClient.initSDK(mOnCcdiClientInitListener, false);

            mRemoteFileAccess = new RemoteFileAccess(mService);
            mRemoteFileAccess.initSDK(mOnRemoteFileAccessInitListener);
        } catch (AcerCloudException e) {
            e.printStackTrace();
            Log.e(TAG, "CcdiClient initial error with exception: " + e.getMessage());
            // Without working SDK clients nothing can be shared, so the service stops itself.
            stopSelf();
        }

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Null checks cover an onCreate that threw before creating a client; a deinit failure is
        // only logged.
        if (mCcdiClient != null) {
            try {
                mCcdiClient.deInitSDK();
            } catch (AcerCloudIllegalStateException e) {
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

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent; stopService then stops only if nothing is
        // queued or in flight.
        if (intent == null) {
            L.e(TAG, "intent is null, do nothing.");
            stopService();
        } else if (mFileShare == null || !mRemoteFileAccessReady) {
            mStartCommand = true;
            mStartIntent = intent;
            mStartFlags = flags;
            mStartId = startId;
        } else {
            int action = intent.getIntExtra(EXTRA_ACTION, ACTION_INVALID);
            Log.i(TAG, "onStartCommand with action: " + action);

            // An invalid action stops the service only when there is no work; otherwise it is
            // ignored.
            if (action == ACTION_INVALID) {
                stopService();
            } else if (action == ACTION_SHARE_FILE) {
                // startShare runs only for a newly accepted item; rejected or duplicate requests
                // change nothing.
                if (addShareItemToQueue(intent)) {
                    startShare();
                }
            } else if (action == ACTION_CANCEL_SHARE) {
                // Cancel needs a nonzero hash; the file id is optional and, when present, also
                // deletes the created share entry.
                int fileHash = intent.getIntExtra(EXTRA_FILE_HASH, 0);
                String fileId = intent.getStringExtra(EXTRA_FILE_ID);
                if (fileHash != 0) {
                    cancelShare(fileId, fileHash);
                }
            } else if (action == ACTION_RETRY_SHARE) {
                // Retry reloads the item from the database by hash, so it works for items no
                // longer in memory.
                int fileHash = intent.getIntExtra(EXTRA_FILE_HASH, 0);
                if (fileHash != 0) {
                    retryShare(fileHash);
                }
            }

        }

        // START_STICKY asks the system to recreate the service after it is killed, which can lead
        // to the null-intent branch above.
        return START_STICKY;
    }

    /**
     * On success, fetches FileShare and replays a deferred command if RemoteFileAccess is already
     * ready; any nonzero result leaves mFileShare null and the command deferred.
     */
    CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener() {
        public void onResult(int result) {
            Log.i(TAG, "mOnCcdiClientInitListener get result: " + result);

            if (result == 0) {
                try {
                    mFileShare = mCcdiClient.getFileShare();
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }

                // mStartCommand is cleared before replaying so the other listener will not replay
                // the same intent again.
                if (mFileShare != null && mRemoteFileAccessReady && mStartCommand && mStartIntent != null) {
                    mStartCommand = false;
                    onStartCommand(mStartIntent, mStartFlags, mStartId);
                }
            }
        }
    };

    /**
     * Counterpart of the CCDI listener: marks RemoteFileAccess ready and replays a deferred
     * command only if mFileShare is already set.
     */
    CcdiClient.OnSDKInitListener mOnRemoteFileAccessInitListener = new CcdiClient.OnSDKInitListener() {
        public void onResult(int result) {
            Log.i(TAG, "mOnRemoteFileAccessInitListener get result: " + result);

            if (result == 0) {
                mRemoteFileAccessReady = true;

                if (mFileShare != null && mStartCommand && mStartIntent != null) {
                    mStartCommand = false;
                    onStartCommand(mStartIntent, mStartFlags, mStartId);
                }
            }
        }
    };

    /**
     * Stops only when the queue is empty and isSharingFile reports no stage in flight; otherwise
     * it does nothing and the running work later reaches here through shareNext.
     */
    private void stopService() {
        synchronized (mQueueLock) {
            if ((mShareQueue == null || mShareQueue.size() <= 0) && !isSharingFile()) {
                sendBroadcast(new Intent(BROADCAST_SHARE_END));
                stopSelf();
                Log.i(TAG, "stop service");
            }
        }
    }

    /**
     * Loads the newest database row for the hash, resets it to STATUS_WAIT, saves it, queues it
     * and starts sharing; a missing row is only logged.
     */
    private void retryShare(int fileHash) {
        L.i(TAG, "retry share file with fileHash: " + fileHash);
        ShareItem shareItem = getShareItemFromDbByFileHash(fileHash);

        if (shareItem == null) {
            L.e(TAG, "can not get shard file from DB");
        } else {
            // Only items whose isFailed() is true send a report event; the event name depends on
            // whether the last failure was a lost connection.
            if (shareItem.isFailed()) {
                String action;
                // STATUS_NO_CONNECTION is the value set when no network was connected, so it
                // picks its own event name.
                if (shareItem.status == ShareItem.STATUS_NO_CONNECTION) {
                    action = "fs_nonetwork_refresh";
                } else {
                    action = "fs_uploadfail_refresh";
                }
                new ReportEvent(mCcdiClient).sendEvent(action, null);
            }

            // The fileId read from the database is kept, so the creation thread reuses an already
            // created share instead of creating another one.
            shareItem.status = ShareItem.STATUS_WAIT;
            updateDatabaseByFileHash(shareItem);

            synchronized (mQueueLock) {
                mShareQueue.add(shareItem);
            }

            startShare();
        }
    }

    /**
     * Deletes the database row first, then stops the current item's active stage if the hash
     * matches, or else removes the item from the pending queue.
     */
    private void cancelShare(String fileId, int fileHash) {
        L.i(TAG, "cancel share file with fileHash: " + fileHash);

        boolean cancelCurrent = false;

        // Delete from share queue
        Uri uri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI,
                "share_queue");
        ContentResolver cr = mService.getContentResolver();
        String selection = "file_hash=" + fileHash;
        cr.delete(uri, selection, null);

        // Only the in-flight item has a running stage to stop; a queued item just needs to leave
        // the queue.
        if (fileHash == mSharingFileHash) {
            // Remove the current sharing file
            if (mCreateShareFileThread != null && mCreateShareFileThread.isAlive()) {
                mCreateShareFileThread.interrupt();
                cancelCurrent = true;
            }

            // Cancelling the download leads to its onFinish with CANCEL, which deletes the partial
            // local file and calls shareNext.
            if (mDownloadProgressListener != null && mDownloadProgressListener.shareItem != null) {
                try {
                    mRemoteFileAccess.cancelAsyncTransferRequest(mDownloadProgressListener.shareItem.requestId);
                    cancelCurrent = true;
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }
            }

            // Cancelling the upload leads to its onFinish with CANCEL, which saves STATUS_CANCEL
            // and calls shareNext.
            if (mUploadProgressListener != null && mUploadProgressListener.shareItem != null) {
                try {
                    mFileShare.cancelAsyncTransferRequest(mUploadProgressListener.shareItem.requestId);
                    cancelCurrent = true;
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }
            }
        }

        // For a current item the stage callbacks call shareNext, which stops the service if
        // needed; only a queue removal decides it here.
        boolean stopService = false;

        if (!cancelCurrent) {
            // Remove from queue
            synchronized (mQueueLock) {
                for (ShareItem queueFile : mShareQueue) {
                    if (queueFile.fileHash == fileHash) {
                        // The loop breaks right after remove, so the iterator is never advanced
                        // after the queue was changed.
                        mShareQueue.remove(queueFile);
                        break;
                    }
                }

                if (mShareQueue != null && mShareQueue.isEmpty()) {
                    stopService = true;
                }
            }
        }

        // Runs for both queued and current items whenever the caller supplied a file id.
        if (!TextUtils.isEmpty(fileId)) {
            deleteCreatedSharedFile(fileId);
        }

        new ReportEvent(mCcdiClient).sendEvent("fs_upload_cancel", null);

        if (stopService) {
            stopService();
        }
    }

    /**
     * The delete call runs on a new thread so the caller does not wait on the network; a failure
     * is only logged.
     */
    private void deleteCreatedSharedFile(final String fileId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    mFileShare.delete(fileId);
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns true only when the intent passes every check, the item is queued and its database
     * row is inserted. Checks in order: name present, hash nonzero, hash not the current item,
     * hash not already queued, and a source given.
     */
    private boolean addShareItemToQueue(Intent intent) {
        boolean isAdded = false;

        if (intent != null && mShareQueue != null) {
            // check file name
            String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            if (fileName == null) {
                L.e(TAG, "share a file without name!");
            } else {
                // check file hash
                int fileHash = intent.getIntExtra(EXTRA_FILE_HASH, 0);
                if (fileHash == 0) {
                    L.e(TAG, "share a file without hash code!");
                } else if (fileHash == mSharingFileHash) {
                    // The file is being processed
                    L.w(TAG, "share the same file with current sharing file");
                } else {
                    // check duplicated
                    boolean duplicated = false;
                    synchronized (mQueueLock) {
                        for (ShareItem queueFile : mShareQueue) {
                            if (queueFile.fileHash == fileHash) {
                                duplicated = true;
                                break;
                            }
                        }
                    }
                    if (duplicated) {
                        L.w(TAG, "share a duplicated file");
                    } else {
                        // check source
                        String localPath = intent.getStringExtra(EXTRA_LOCAL_PATH);
                        long remoteDriveId = intent.getLongExtra(EXTRA_REMOTE_DRIVE_ID, 0);
                        String remotePath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                        // A source is either a local path or a nonzero drive id with a remote
                        // path. Example: no local path, drive id 7 and remote path "/a.pdf" is
                        // accepted; no local path and drive id 0 is rejected.
                        if (localPath == null && (remoteDriveId == 0 || remotePath == null)) {
                            L.e(TAG, "share a file without source path!");
                        } else {
                            // check total size
                            long totlaSize = intent.getLongExtra(EXTRA_TOTAL_SIZE, 0);

                            // create ShareItem
                            ShareItem shareItem = new ShareItem();
                            shareItem.fileName = fileName;
                            shareItem.fileHash = fileHash;
                            shareItem.localPath = localPath;
                            shareItem.remoteDriveId = remoteDriveId;
                            shareItem.remotePath = remotePath;
                            shareItem.totalSize = totlaSize;
                            // Seconds since the epoch as a string; after creation it is replaced
                            // by the create time returned with the share info.
                            shareItem.createTime = String.valueOf(System.currentTimeMillis() / 1000);
                            shareItem.status = ShareItem.STATUS_WAIT;

                            // The item is queued before the insert; the database row is then
                            // created with STATUS_WAIT and later updated by hash.
                            synchronized (mQueueLock) {
                                mShareQueue.add(shareItem);
                            }

                            // Add to database
                            ContentValues values = getContentValueFromItem(shareItem);
                            Uri uri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI,
                                    "share_queue");
                            ContentResolver cr = mService.getContentResolver();
                            cr.insert(uri, values);

                            isAdded = true;
                        }
                    }
                }
            }
        }

        return isAdded;
    }

    /**
     * Synchronized on the service so two callers cannot both poll and start a creation thread. An
     * empty queue tries to stop, a busy stage waits for its own shareNext, otherwise the head item
     * starts.
     */
    private synchronized void startShare() {
        if (mShareQueue != null && mShareQueue.isEmpty()) {
            stopService();
        } else if (isSharingFile()) {
            // Is sharing a file
        } else if (mCreateShareFileThread == null || !mCreateShareFileThread.isAlive() || mCreateShareFileThread.shareItem == null) {
            ShareItem shareItem = null;

            synchronized (mQueueLock) {
                // poll can still return null if the queue was emptied under mQueueLock after the
                // check above, for example by cancelShare; shareNext then re-enters and takes the
                // empty-queue branch.
                shareItem = mShareQueue.poll();
            }

            if (shareItem == null) {
                shareNext();
            } else {
                // Set before the thread starts, so a repeated ACTION_SHARE_FILE for the same hash
                // is rejected while it is processed.
                mSharingFileHash = shareItem.fileHash;

                Intent intent = getBroadcastIntent(BROADCAST_SHARE_START, shareItem);
                sendBroadcast(intent);

                L.i(TAG, "share file: " + shareItem.fileName);

                mCreateShareFileThread = new CreateShareFileThread(shareItem);
                mCreateShareFileThread.start();
            }
        }
    }

    private synchronized void shareNext() {
        // Zero is the "nothing sharing" value. Clearing it lets the finished file's hash be queued
        // again. It is kept while a file is still in flight.
        if (!isSharingFile()) {
            mSharingFileHash = 0;
        }

        startShare();
    }

    /**
     * Reports work in flight if any stage holds an item. The creation thread counts only while
     * alive with an item, and it clears its item before calling shareNext, so it does not block
     * the next start.
     */
    private boolean isSharingFile() {
        if (mCreateShareFileThread != null && mCreateShareFileThread.isAlive() && mCreateShareFileThread.shareItem != null) {
            L.i(TAG, "There is a creating file.");
        } else if (mUploadProgressListener != null && mUploadProgressListener.shareItem != null) {
            L.i(TAG, "There is a uploading file.");
        } else if (mDownloadProgressListener != null && mDownloadProgressListener.shareItem != null) {
            L.i(TAG, "There is a downloading file.");
        } else {
            return false;
        }

        return true;
    }

    /**
     * The listener gets the item before uploadAsync so its callbacks find it, and mRequestId is
     * set so they pass the id filter. On failure the item is saved as STATUS_FAILED and released;
     * the caller then calls shareNext.
     */
    private void uploadSharingFile(ShareItem shareItem) {
        mUploadProgressListener.shareItem = shareItem;

        try {
            mRequestId = mFileShare.uploadAsync(shareItem.fileId, shareItem.fileName, shareItem.localPath, mUploadProgressListener);
            shareItem.requestId = mRequestId;
        } catch (AcerCloudException e) {
            e.printStackTrace();
            shareItem.status = ShareItem.STATUS_FAILED;
            updateDatabaseByFileHash(shareItem);

            Intent intent = getBroadcastIntent(BROADCAST_UOLOAD_SHARE_FINISH, shareItem);
            intent.putExtra(EXTRA_SHARE_RESULT, shareItem.status);
            sendBroadcast(intent);

            // Release reference
            mUploadProgressListener.shareItem = null;
        }
    }

    /**
     * Prepares a clean local target and starts the download. On failure the item is saved as
     * STATUS_FAILED and released; the creation thread's shareNext then moves on.
     */
    private void downloadRemoteFile(ShareItem shareItem) {
        mDownloadProgressListener.shareItem = shareItem;

        try {
            // One leading slash is stripped, e.g. "/docs/a.pdf" becomes "docs/a.pdf".
            if (shareItem.remotePath.startsWith("/")) {
                shareItem.remotePath = shareItem.remotePath.substring(1);
            }

            // Create local directory
            File outDir = new File(Utils.getDirFromPath(shareItem.localPath));
            // Missing parent directories are created so the download has somewhere to write.
            if (outDir != null && !outDir.exists()) {
                outDir.mkdirs();
            }
            // Delete if already exist
            File file = new File(shareItem.localPath);
            // An existing file at the target path is removed so the download starts from an empty
            // file.
            if (file != null && file.exists()) {
                file.delete();
            }

            mRequestId = mRemoteFileAccess.downloadAsync(shareItem.remoteDriveId, shareItem.localPath, shareItem.remotePath, 0, mDownloadProgressListener);
            shareItem.requestId = mRequestId;
        } catch (AcerCloudException e) {
            e.printStackTrace();
            shareItem.status = ShareItem.STATUS_FAILED;
            updateDatabaseByFileHash(shareItem);

            Intent intent = getBroadcastIntent(BROADCAST_DOWNLOAD_REMOTE_FINISH, shareItem);
            intent.putExtra(EXTRA_DOWNLOAD_REMOTE_RESULT, shareItem.status);
            sendBroadcast(intent);

            // Release reference
            mDownloadProgressListener.shareItem = null;
        }
    }

    /**
     * Receives every upload callback but acts only on those whose request id equals mRequestId;
     * shareItem is the item being uploaded.
     */
    private class UploadProgressListener implements FileShare.OnTransferProgressListener {
        ShareItem shareItem = null;

        @Override
        public void onProgress(String requestId, long transferredSize) {
            L.i(TAG, "Upload requestId: " + requestId + ", transferredSize: " + transferredSize);
            if (TextUtils.equals(requestId, mRequestId)) {
                shareItem.transferredSize = transferredSize;
                Intent intent = getBroadcastIntent(BROADCAST_UPLOAD_SHARE_PROGRESS, shareItem);
                intent.putExtra(EXTRA_TRANSFERRED_SIZE, shareItem.transferredSize);
                mService.sendBroadcast(intent);
            }
        }

        @Override
        public void onStart(String requestId, long totalSize) {
            L.i(TAG, "Upload requestId: " + requestId + ", totalSize: " + totalSize);
            if (TextUtils.equals(requestId, mRequestId)) {
                shareItem.requestId = requestId;

                // A size mismatch is only logged; the upload goes on with the size already stored.
                if (shareItem.totalSize != totalSize) {
                    L.e(TAG, "sharing file with wrong size!");
                }

                // Saved as STATUS_UPLOAD, and the upload-start broadcast carries the redirect URL
                // copied at creation.
                shareItem.status = ShareItem.STATUS_UPLOAD;
                updateDatabaseByFileHash(shareItem);

                Intent intent = getBroadcastIntent(BROADCAST_UPLOAD_SHARE_START, shareItem);
                intent.putExtra(EXTRA_REDIRECT_URL, shareItem.redirectUrl);
                mService.sendBroadcast(intent);
            }
        }

        @Override
        public void onFinish(String requestId, int result) {
            L.i(TAG, "Upload requestId: " + requestId + ", result: " + result);
            if (TextUtils.equals(requestId, mRequestId)) {
                // DONE maps to STATUS_SUCCESS and CANCEL to STATUS_CANCEL. ERROR becomes
                // STATUS_NO_CONNECTION if no network is connected now, otherwise STATUS_FAILED.
                // Any other result returns early with no status change, broadcast or shareNext,
                // and the listener keeps its item.
                if (result == RemoteFileAccess.RequestStatus.DONE) {
                    shareItem.status = ShareItem.STATUS_SUCCESS;
                } else if (result == RemoteFileAccess.RequestStatus.CANCEL) {
                    shareItem.status = ShareItem.STATUS_CANCEL;
                } else if (result == RemoteFileAccess.RequestStatus.ERROR) {
                    // TODO: how to catch network error?
                    NetworkUtility networkUtility = new NetworkUtility(mService);
                    shareItem.status = networkUtility.isNetworkConnected() ? ShareItem.STATUS_FAILED : ShareItem.STATUS_NO_CONNECTION;
                } else {
                    L.e(TAG, "Receive wrong result: " + result);
                    return;
                }

                updateDatabaseByFileHash(shareItem);

                Intent intent = getBroadcastIntent(BROADCAST_UOLOAD_SHARE_FINISH, shareItem);
                intent.putExtra(EXTRA_SHARE_RESULT, shareItem.status);
                mService.sendBroadcast(intent);

                // Release reference
                shareItem = null;

                // The upload is the last stage, so the item is released and shareNext clears the
                // current hash and starts the next queued item.
                shareNext();
            }
        }
    }

    /**
     * Receives download callbacks for remote-drive items, filtered by mRequestId like the upload
     * listener; DONE hands the item on to the upload stage.
     */
    private class DownloadProgressListener implements RemoteFileAccess.OnTransferProgressListener {
        ShareItem shareItem = null;

        @Override
        public void onProgress(String requestId, long transferredSize) {
            L.i(TAG, "Download requestId: " + requestId + ", transferredSize: " + transferredSize);
            if (TextUtils.equals(requestId, mRequestId)) {
                // Progress only updates the in-memory item and broadcasts it; it is not written to
                // the database.
                shareItem.transferredSize = transferredSize;
                Intent intent = getBroadcastIntent(BROADCAST_DOWNLOAD_REMOTE_PROGRESS, shareItem);
                intent.putExtra(EXTRA_TRANSFERRED_SIZE, shareItem.transferredSize);
                mService.sendBroadcast(intent);
            }
        }

        @Override
        public void onStart(String requestId, long totalSize) {
            L.i(TAG, "Download requestId: " + requestId + ", totalSize: " + totalSize);
            if (TextUtils.equals(requestId, mRequestId)) {
                shareItem.requestId = requestId;

                if (shareItem.totalSize != totalSize) {
                    L.e(TAG, "Download file with wrong size!");
                }

                // Saved as STATUS_DOWNLOAD, the state the item keeps until the upload's onStart
                // moves it on.
                shareItem.status = ShareItem.STATUS_DOWNLOAD;
                updateDatabaseByFileHash(shareItem);

                Intent intent = getBroadcastIntent(BROADCAST_DOWNLOAD_REMOTE_START, shareItem);
                mService.sendBroadcast(intent);
            }
        }

        @Override
        public void onFinish(String requestId, int result) {
            L.i(TAG, "Download requestId: " + requestId + ", result: " + result);
            if (TextUtils.equals(requestId, mRequestId)) {
                if (result == RemoteFileAccess.RequestStatus.CANCEL) {
                    shareItem.status = ShareItem.STATUS_CANCEL;
                } else if (result == RemoteFileAccess.RequestStatus.ERROR) {
                    // TODO: how to catch network error?
                    NetworkUtility networkUtility = new NetworkUtility(mService);
                    shareItem.status = networkUtility.isNetworkConnected() ? ShareItem.STATUS_FAILED : ShareItem.STATUS_NO_CONNECTION;
                } else if (result == RemoteFileAccess.RequestStatus.DONE) {
                    // upload after downloaded
                } else {
                    L.e(TAG, "Receive wrong result: " + result);
                    return;
                }

                // A finished download is handed to the upload path and the item stays at
                // STATUS_DOWNLOAD until the upload's onStart. mRequestId then holds the upload
                // request, so later callbacks for the download no longer match.
                if (result == RemoteFileAccess.RequestStatus.DONE) {
                    uploadSharingFile(shareItem);
                } else {
                    // Delete local file
                    File file = new File(shareItem.localPath);
                    if (file.exists()) {
                        file.delete();
                    }

                    // Only ERROR writes the new status to the database here. ERROR and CANCEL
                    // both delete the partly downloaded local copy.
                    if (result == RemoteFileAccess.RequestStatus.ERROR) {
                        updateDatabaseByFileHash(shareItem);
                    }
                }

                // Sent for every handled result. For DONE the status carried is whatever
                // uploadSharingFile left, such as STATUS_FAILED if uploadAsync threw.
                Intent intent = getBroadcastIntent(BROADCAST_DOWNLOAD_REMOTE_FINISH, shareItem);
                intent.putExtra(EXTRA_DOWNLOAD_REMOTE_RESULT, shareItem.status);
                mService.sendBroadcast(intent);

                // Release reference
                shareItem = null;

                // DONE skips shareNext while the upload holds the item, because its onFinish
                // calls shareNext.
                if (result != RemoteFileAccess.RequestStatus.DONE || mUploadProgressListener.shareItem == null) {
                    shareNext();
                }
            }
        }
    }

    /**
     * Runs the creation stage off the main thread: network check, free-space check for remote
     * items, share creation, cancel check, then the start of the download or upload.
     */
    private class CreateShareFileThread extends Thread {
        /**
         * Set only by interrupt(); it is the flag that run() consults through isInterrupted.
         */
        private boolean isTerminated = false;
        ShareItem shareItem = null;

        public CreateShareFileThread(ShareItem shareItem) {
            this.shareItem = shareItem;
        }

        /**
         * Records the cancel in the thread's own flag before the normal interrupt.
         */
        @Override
        public void interrupt() {
            isTerminated = true;
            super.interrupt();
        }

        /**
         * Reads only the own flag, so the thread's interrupt status is not what decides whether
         * run() discards the created share.
         */
        @Override
        public boolean isInterrupted() {
            return isTerminated;
        }

        public void run() {
            super.run();

            try {
                // check network
                NetworkUtility networkUtility = new NetworkUtility(mService);
                // Without a network the item fails at once as STATUS_NO_CONNECTION and no share is
                // created.
                if (!networkUtility.isNetworkConnected()) {
                    L.e(TAG, "no network connection");
                    shareItem.status = ShareItem.STATUS_NO_CONNECTION;
                    handleCreateFailed();
                } else {
                    // check local space before downloading a remote file
                    if (shareItem.remoteDriveId != 0) {
                        String dir = Utils.getDirFromPath(shareItem.localPath);
                        File file = new File(dir);
                        // If the target directory does not exist yet, a trailing slash is trimmed
                        // and getDirFromPath is applied again, so the parent path is measured
                        // instead.
                        if (!file.exists()) {
                            if (dir.endsWith("/")) {
                                dir = dir.substring(0, dir.length() - 1);
                            }
                            dir = Utils.getDirFromPath(dir);
                        }
                        long freeSpace = Sys.getSDFreeSpace(dir);
                        // A negative free-space value skips the check. Example: totalSize
                        // 5,000,000 with 3,000,000 free gives STATUS_NO_SPACE; -1 free lets the
                        // item go on.
                        if (freeSpace >= 0 && freeSpace < shareItem.totalSize) {
                            L.e(TAG, "not enough space");
                            shareItem.status = ShareItem.STATUS_NO_SPACE;
                            handleCreateFailed();
                            return;
                        }
                    }

                    // create share file unless retrying an already created one
                    if (TextUtils.isEmpty(shareItem.fileId)) {
                        FileShare.FileShareInfo shareInfo = mFileShare.create(shareItem.fileName);
                        // A null result from create counts as STATUS_FAILED without an exception.
                        if (shareInfo == null) {
                            shareItem.status = ShareItem.STATUS_FAILED;
                            handleCreateFailed();
                            return;
                        }
                        // The server data fills the item, including fileSize as transferredSize
                        // and the server's create time.
                        copyShareFileInfo(shareItem, shareInfo);
                    }

                    L.i(TAG, "share file created: " + shareItem.fileId);

                    // A cancel is checked here once, after creation, so the new share is removed
                    // and the next item starts.
                    if (isInterrupted()) {
                        // delete this file
                        deleteCreatedSharedFile(shareItem.fileId);

                        // release reference
                        shareItem = null;

                        shareNext();
                    } else {
                        shareItem.status = ShareItem.STATUS_CREATED;
                        updateDatabaseByFileHash(shareItem);

                        Intent intent = getBroadcastIntent(BROADCAST_SHARE_CREATED, shareItem);
                        intent.putExtra(EXTRA_REDIRECT_URL, shareItem.redirectUrl);
                        mService.sendBroadcast(intent);

                        // A zero drive id means a local source that is uploaded directly;
                        // otherwise the remote file is downloaded first and uploaded from its
                        // onFinish.
                        if (shareItem.remoteDriveId == 0) {
                            uploadSharingFile(shareItem);
                        } else {
                            L.i(TAG, "share remote file: " + shareItem.fileName);
                            downloadRemoteFile(shareItem);
                        }

                        // The transfer listener holds the item now; shareNext only advances when
                        // the transfer did not start.
                        shareItem = null;

                        shareNext();
                    }
                }
            } catch (AcerCloudException e) {
                // Any SDK failure during creation ends with STATUS_FAILED, and a share created
                // before the failure is deleted.
                e.printStackTrace();
                // A fileId is present only if creation succeeded before the failure or the item
                // came in with one from retry.
                shareItem.status = ShareItem.STATUS_FAILED;
                if (!TextUtils.isEmpty(shareItem.fileId)) {
                    // try to delete this file
                    deleteCreatedSharedFile(shareItem.fileId);
                }
                handleCreateFailed();
            }
        }

        /**
         * Copies the server fields onto the item; it returns without change if either argument is
         * null.
         */
        private void copyShareFileInfo(ShareItem shareItem, FileShare.FileShareInfo shareInfo) {
            if (shareItem == null || shareInfo == null) {
                return;
            }

            shareItem.fileId = shareInfo.fileId;
            shareItem.transferredSize = shareInfo.fileSize;
            shareItem.createTime = shareInfo.createTime;
            shareItem.expireTime = shareInfo.expireTime;
            shareItem.url = shareInfo.url;
            shareItem.previewUrl = shareInfo.previewUrl;
            shareItem.redirectUrl = shareInfo.redirectUrl;
        }

        /**
         * Needs a non-null shareItem whose status the caller has already set. Saves it, broadcasts
         * the failure with that status, releases the item and starts the next one.
         */
        private void handleCreateFailed() {
            updateDatabaseByFileHash(shareItem);

            Intent intent = getBroadcastIntent(BROADCAST_SHARE_CREATE_FAILED,
                    shareItem);
            intent.putExtra(EXTRA_SHARE_RESULT, shareItem.status);
            sendBroadcast(intent);

            // release reference
            shareItem = null;

            // start next
            shareNext();
        }
    }

    /**
     * Overwrites every column of the row matching the hash with the in-memory item, so any field
     * left empty in memory is written as empty.
     */
    private void updateDatabaseByFileHash(ShareItem shareItem) {
        Uri uri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI,
                "share_queue");
        ContentResolver cr = mService.getContentResolver();
        String selection = "file_hash=" + shareItem.fileHash;
        cr.update(uri, getContentValueFromItem(shareItem), selection, null);
    }

    /**
     * Holds the extras common to all broadcasts; callers add result, transferred size or redirect
     * URL themselves.
     */
    private Intent getBroadcastIntent(String action, ShareItem shareItem) {
        Intent intent = new Intent(action);

        intent.putExtra(EXTRA_FILE_HASH, shareItem.fileHash);
        intent.putExtra(EXTRA_REMOTE_DRIVE_ID, shareItem.remoteDriveId);
        intent.putExtra(EXTRA_FILE_ID, shareItem.fileId);
        intent.putExtra(EXTRA_FILE_NAME, shareItem.fileName);
        intent.putExtra(EXTRA_TOTAL_SIZE, shareItem.totalSize);

        return intent;
    }

    /**
     * Maps the item onto share_queue columns, with remoteDriveId stored as device_id; these
     * columns must stay in line with those read in getShareItemFromDbByFileHash.
     */
    private ContentValues getContentValueFromItem(ShareItem shareItem) {
        ContentValues values = new ContentValues();

        values.put("file_id", shareItem.fileId);
        values.put("request_id", shareItem.requestId);
        values.put("file_name", shareItem.fileName);
        values.put("create_time", shareItem.createTime);
        values.put("expire_time", shareItem.expireTime);
        values.put("size", shareItem.totalSize);
        values.put("url", shareItem.url);
        values.put("preview_url", shareItem.previewUrl);
        values.put("redirect_url", shareItem.redirectUrl);
        values.put("file_hash", shareItem.fileHash);
        values.put("device_id", shareItem.remoteDriveId);
        values.put("local_path", shareItem.localPath);
        values.put("remote_path", shareItem.remotePath);
        values.put("status", shareItem.status);

        return values;
    }

    /**
     * Returns the newest row for the hash, or null if there is none or the query gives no cursor.
     * "limit 1" rides on the sort-order argument so only one row comes back.
     */
    private ShareItem getShareItemFromDbByFileHash(int fileHash) {
        ShareItem shareItem = null;

        Uri uri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI,
                "share_queue");
        ContentResolver cr = mService.getContentResolver();
        String selection = "file_hash=" + fileHash;
        Cursor cursor = cr.query(uri, Def.ShareQueueProjection, selection, null, "create_time DESC limit 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                shareItem = new ShareItem();

                // Columns are read by each enum constant's ordinal, so the order of
                // Def.ShareQueueColumn must match Def.ShareQueueProjection.
                shareItem.fileId = cursor.getString(Def.ShareQueueColumn.COL_FILE_ID_IDX.ordinal());
                shareItem.requestId = cursor.getString(Def.ShareQueueColumn.COL_REQUEST_ID_IDX.ordinal());
                shareItem.fileName = cursor.getString(Def.ShareQueueColumn.COL_FILE_NAME_IDX.ordinal());
                shareItem.createTime = cursor.getString(Def.ShareQueueColumn.COL_CREATE_TIME_IDX.ordinal());
                shareItem.expireTime = cursor.getString(Def.ShareQueueColumn.COL_EXPIRE_TIME_IDX.ordinal());
                shareItem.totalSize = cursor.getLong(Def.ShareQueueColumn.COL_SIZE_IDX.ordinal());
                shareItem.url = cursor.getString(Def.ShareQueueColumn.COL_URL_IDX.ordinal());
                shareItem.previewUrl = cursor.getString(Def.ShareQueueColumn.COL_PREVIEW_URL_IDX.ordinal());
                shareItem.redirectUrl = cursor.getString(Def.ShareQueueColumn.COL_REDIRECT_URL_IDX.ordinal());
                shareItem.fileHash = cursor.getInt(Def.ShareQueueColumn.COL_FILE_HASH_IDX.ordinal());
                shareItem.remoteDriveId = cursor.getLong(Def.ShareQueueColumn.COL_DEVICE_ID_IDX.ordinal());
                shareItem.localPath = cursor.getString(Def.ShareQueueColumn.COL_LOCAL_PATH_IDX.ordinal());
                shareItem.remotePath = cursor.getString(Def.ShareQueueColumn.COL_REMOTE_PATH_IDX.ordinal());
                shareItem.status = cursor.getInt(Def.ShareQueueColumn.COL_STATUS_IDX.ordinal());
            }

            // The cursor is closed whether or not a row was found.
            cursor.close();
        }

        return shareItem;
    }
}

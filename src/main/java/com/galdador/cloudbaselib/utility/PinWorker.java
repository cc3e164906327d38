/*
 * Pins cloud media items for offline use by downloading their files into a local root folder, and
 * also unpins them and moves or recovers those files when storage changes. startCommand turns each
 * intent action into a request on one of several deques and starts the matching worker thread.
 * Each worker drains its queue and then posts message 153 to the handler. Pin work feeds row ids
 * into mDownloadQueue, which a single DownloadThread reads over HTTP through the proxy agent port.
 * Status, path and size go to the media table through CloudPinDBManager, and progress goes out as
 * broadcasts and one notification keyed by the app type.
 */
package com.galdador.cloudbaselib.utility;

import android.app.Notification;
import android.app.NotificationManager;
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
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import com.galdador.ccd.debug.L;
import com.galdador.ccd.serviceclient.CcdiClient;
import com.galdador.ccd.util.NetworkUtility;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.service.CloudMediaSyncService;
import com.galdador.cloudbaselib.service.CloudService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Work can happen only after the constructor has run with a cloud PC id other than -1. With -1 the
 * database manager, notifications, network utility and receiver stay unset, and startCommand
 * returns at once.
 */
public class PinWorker implements CloudService.CloudServiceImpl {
	private static final String TAG = "CloudService@PinWorker";
	private CloudService mService;
	private CcdiClient mCcdiClient;
    private NetworkUtility mNetworkUtility;
    private Notification mProgressNotify;
    private Notification mCompleteNotify;
    private Notification mStorageUnavailableNotify;
    private NotificationManager mNotificationManager;
    private CloudPinDBManager mCloudPinDBManager;
    private CancelAllThread mCancelAllThread = null;
    private ResumingPinThread mResumingPinThread = null;
    private DownloadThread mDownloadThread = null;
    private PinCollectionThread mPinCollectionThread = null;
    private UnpinCollectionThread mUnpinCollectionThread = null;
    private PinItemThread mPinItemThread = null;
    private UnpinItemThread mUnpinItemThread = null;
    private GetDownloadSizeThread mGetDownloadSizeThread = null;
    private CorrectDownloadFilesPathThread mCorrectDownloadFilesPathThread = null;
    private MoveDownloadedFilesThread mMoveDownloadedFilesThread = null;
    private RecoverDownloadedFilesThread mRecoverDownloadedFilesThread = null;
    private PinManager mPinManager = null;
    /**
     * Ids waiting for DownloadThread, locked on the deque itself. mIdHash mirrors which ids are
     * queued, and addIdToQueue, cancelDownload and clearQueue change the two together with
     * mDownloadTotalCount.
     */
    private Deque<Long> mDownloadQueue = new LinkedList<Long>();
    private Deque<PinCollectionRequest> mPinCollectionTaskQueue = new LinkedList<PinCollectionRequest>();
    private Deque<PinCollectionRequest> mUnpinCollectionTaskQueue = new LinkedList<PinCollectionRequest>();
    /**
     * Each entry is one batch of media-table row ids, from one intent or from one expanded
     * collection, handled as a unit by PinItemThread or UnpinItemThread.
     */
    private Deque<long[]> mPinTaskQueue = new LinkedList<long[]>();
    private Deque<long[]> mUnpinTaskQueue = new LinkedList<long[]>();
    /**
     * Used as a set of queued ids; the values are always null. DownloadThread removes an id only
     * after downloadFile returns, so the item being transferred still counts as queued for
     * isInDownloadQueue and is not queued twice.
     */
    private HashMap<Long, Void> mIdHash = null;
    private int mAppType;
    private String mDownloadActionStart;
    private String mDownloadActionComplete;
    private String mDownloadActionProgress;
    private String mDownloadActionCheckIsDownloading;
    private String mDownloadActionGetIsPausedByUser;
    private String mDownloadActionGetQueueSize;
    private String mMovefileActionStart;
    private String mMovefileActionComplete;
    private String mMovefileActionProgress;
    private Handler mHandler;
    private String mRootPath = null;
    private String mInternalRootPath = null;
    private String mExternalRootPath = null;
    private long mCloudPCId;
    private String mCloudPCIdHex;
    /**
     * The total minus the completed count is the pending number sent by
     * broadcastQueueSizeIfNeeded, and the progress notification shows both as (complete/total).
     * clearQueue resets both to 0.
     */
    private int mDownloadTotalCount = 0;
    private int mDownloadCompleteCount = 0;
    /**
     * Set by checkDownloadStorageAvailable and by the eject receiver. While it is true, the
     * download loop pauses everything, and setupTheDownloadResultByReason stores status 4 instead
     * of 16.
     */
    private boolean mRootPathUnavailable = false;
    private MountPointChangingReceiver mMountPointChangingReceiver = null;
    private SharedPreferences mPrefs;
    /**
     * The last pending count that was broadcast, so broadcastQueueSizeIfNeeded sends only changes.
     */
    private int mLastDownloadSize = 0;
    public static final String PIN_TEMP_DIR = "pin_temp/";
    /**
     * Minimum milliseconds between progress notifications and progress broadcasts in the write
     * loop, which keeps updates to about five per second.
     */
    private static final int UPDATE_TIME = 200;
    /**
     * Upper bound on GET attempts in getHttpEntityFromUrl. Only a 416 answer whose partial file
     * was deleted leads to a second attempt.
     */
    private static final int RETRY_COUNT = 2;

	/**
	 * Downloads queued ids one at a time, resuming partial files with an HTTP Range request.
	 * isInterrupted reports only the flag set by interrupt(), so the loop's stop check does not
	 * depend on the thread's own interrupt status, which blocking calls can clear.
	 */
	private class DownloadThread extends Thread {
        private boolean mIsInterrupted = false;
        private long mDownloadingId;
        /**
         * Set from other threads by cancelDownload and cancelAllDownload. The write loop checks it
         * after every chunk, and it makes setupTheDownloadResultByReason delete the partial file
         * instead of storing a status.
         */
        private boolean mDownloadingIdCanceled = false;
        private AndroidHttpClient mClient = null;
        /**
         * Guards mClient, which is created for each download and can be shut down from another
         * thread through stopHttpClient.
         */
        private Object mClientLocker = new Object();

        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        /**
         * Called by pausedAllDownload. Shutting down the connection manager closes its open
         * connections, so a blocked request or stream read ends with an exception that
         * downloadFile's catch blocks pass to setupTheDownloadResultByReason.
         */
        public void stopHttpClient() {
            synchronized (mClientLocker) {
                if (null == mClient) {
                    return;
                }

                mClient.getConnectionManager().shutdown();
                mClient.close();
                mClient = null;
            }
        }

        /**
         * Each pass runs in order: stop on interrupt; stop and clear the queue when the network is
         * gone; finish when the queue is empty; otherwise take one id. If storage is unavailable
         * before a file, the method pauses everything, shows the storage notification and returns
         * without posting message 153.
         */
        @Override
        public void run() {
            super.run();
            L.i(TAG, "DownloadThread begin");
            long id = -1;
            // Clears a notification left from an earlier run and broadcasts the current pending
            // count before the first file.
            closeNotification();
            while (true) {
                if (isInterrupted()) {
                    break;
                }
                
                if (!mNetworkUtility.isNetworkConnected()) {
                    L.i(TAG, "Network connections are lost, stop download process now.");
                    closeNotification();
                    clearQueue();
                    break;
                }
                
                // Size is read without the lock; ids added after this check are picked up by the
                // next thread that startDownloadThread starts.
                if (mDownloadQueue.size() <= 0) {
                    L.i(TAG, "DownloadThread: DownloadThread is empty, Thread end");
                    closeNotification();
                    // The finished notification appears only when at least one file completed in
                    // this run and the run did not end through a user pause, a cancel or missing
                    // storage.
                    if (mDownloadCompleteCount > 0) {
                        L.i(TAG, "DownloadThread: success count > 0, push finished notification.");
                        if (!getManuallyPause() && !mDownloadingIdCanceled && !mRootPathUnavailable) {
                            pushFinishedNotification();
                        }
                    }
                    break;
                }
                // Taken under the deque's monitor because pin, unpin and cancel threads change it
                // at the same time. An empty poll becomes -1, and the pass does nothing.
                synchronized (mDownloadQueue) {
                    Long polledId = mDownloadQueue.poll();
                    id = polledId == null ? -1 : polledId;
                }
                if (id != -1) {
                    mDownloadingId = id;
                    mDownloadingIdCanceled = false;
                    PinHandleItem dbitem = mCloudPinDBManager.getItem(id);
                    if (dbitem == null) {
                        continue;
                    }
                    // Only rows still at status 4 are fetched, so a row unpinned to 33 or finished
                    // since it was queued is skipped.
                    if (dbitem.status == 4) {
                        if (!mDownloadingIdCanceled) {
                            // The storage location is read again before every file, so a root
                            // changed by a move or path correction applies to the next download.
                            initPinRootPath(null);
                            checkDownloadStorageAvailable();
                            if (!mRootPathUnavailable) {
                                downloadFile(dbitem);
                                synchronized (mIdHash) {
                                    mIdHash.remove(id);
                                }                                
                            } else {
                                Log.w(TAG, "DownloadThread.run() mRootPathUnavailable is true, pause all download.");
                                pausedAllDownload();
                                pushStorageUnavailableNotification();
                                return;
                            }                            
                        }
                    }
                }
            }
            // Posts message 153 to the handler after 50 ms, as every worker thread does when it
            // finishes.
            mHandler.sendEmptyMessageDelayed(153, 50);
            L.i(TAG, "DownloadThread end");
        }

        /**
         * Does nothing for ids not in mIdHash, so a repeated cancel changes nothing. For the id
         * being transferred, the flag stops the write loop at the next chunk and deletes its
         * partial file.
         */
        public void cancelDownload(long id) {
            synchronized (mIdHash) {
                if (mIdHash.containsKey(id)) {
                    mIdHash.remove(id);
                    synchronized (mDownloadQueue) {
                        mDownloadTotalCount--;
                        mDownloadQueue.remove(id);
                    }

                    if (id == mDownloadingId) {
                        mDownloadingIdCanceled = true;
                    }
                }
            }
        }

        /**
         * Empties the queue and the counters, and flags the current transfer as canceled so its
         * partial file is deleted instead of kept.
         */
        public void cancelAllDownload() {
            clearQueue();
            mDownloadingIdCanceled = true;
        }

        /**
         * The URL is built from the hex cloud PC id, the proxy agent port, the Base64 object id
         * and the file extension. The local path is the root plus object id and extension, so a
         * partial file from an earlier attempt is found again. The final status is 8 only for a
         * non-empty file whose downloadedSize reaches totalSize without a cancel; every other
         * outcome goes through setupTheDownloadResultByReason.
         */
        private void downloadFile(PinHandleItem item) {
            if (Sys.isNoSyncMode(mService)) {
                L.w(TAG, "skip download: " + item.id + ", because current power mode is no_sync");
                return;
            }

            long startPos = 0;
            final int proxyAgentPort = mCcdiClient.getProxyAgentPort();
            // NO_WRAP keeps the encoded id on one line, because a line break inside the URL would
            // split it.
            String objectId = Base64.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP);
            item.url = CloudMediaManager.getContentUrl(mCloudPCIdHex, proxyAgentPort, objectId, item.getFileExt());
            item.localCopyPath = genLocalCopyPath(item);
            mCloudPinDBManager.updateItem(item, CloudPinDBManager.UPDATE_LOCAL_COPY_PATH);

            File file = new File(item.localCopyPath);
            // A non-empty file at the target path is an earlier partial download, and its length
            // is the resume offset. For example, 300000 bytes on disk makes the request send
            // bytes=300000-.
            if (file.exists() && file.length() > 0) {
                startPos = file.length();
            }
            Log.i(TAG, "downloadFile : starting to download file = " + item.url);

            PowerManager.WakeLock wakeLock = null;
            try {

                // totalSize comes from the row's file_size. A file already that long is not
                // fetched again; downloadedSize is set to its length, so the size checks below
                // pass and the item becomes 8.
                if (startPos < item.totalSize) {
                    PowerManager pm = (PowerManager) mService.getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mService.getApplicationInfo().packageName);
                    // The partial wake lock is taken only when bytes will be fetched and is
                    // released in the outer finally, whichever path ends the method.
                    wakeLock.acquire();
                    synchronized (mClientLocker) {
                        mClient = AndroidHttpClient.newInstance("Android");
                    }
                    Log.i(TAG, "downloadFile : got the new instance of AndroidHttpClient.");
                    try {
                        HttpEntity entity = getHttpEntityFromUrl(item.url, file, startPos);
                        if (entity == null) {
                            item.status = 16;
                            mCloudPinDBManager.updateItem(item, CloudPinDBManager.UPDATE_STATUS);
                            broadcastDownloadComplete(item.id, item.status);
                        } else {
                            // The length is read again because getHttpEntityFromUrl deletes the
                            // partial file on a 200 or a handled 416. Writing then restarts at 0
                            // in truncate mode.
                            startPos = file.length();
                            startToWriteDataFromHttpBuffer(entity, item, startPos, item.localCopyPath);
                        }
                    } finally {
                        synchronized (mClientLocker) {
                            mClient.getConnectionManager().closeIdleConnections(0L, TimeUnit.SECONDS);
                            mClient.close();
                            mClient = null;
                        }
                    }
                } else {
                    L.i(TAG,
                            "The file size of the existed pin file is complete, the item status will be set to successful directly. item.objectId: "
                                    + item.objectId + ", startPos: " + startPos + ", item.totalSize: " + item.totalSize);
                    item.downloadedSize = startPos;
                }
                // 16 is the default; only the branch where every check passes raises it to 8.
                item.status = 16;

                if (!checkFileIsValid(item.localCopyPath)) {
                    Log.e(TAG,
                            "Downloading complete without error, but the size of the downloaded file is zero.");
                    setupTheDownloadResultByReason(item);
                } else if (item.downloadedSize < item.totalSize) {
                    Log.e(TAG,
                            "Downloading complete without error, but the size of the downloaded file is not matched.");
                    setupTheDownloadResultByReason(item);
                } else {

                    item.status = 8;
                    // The completed count rises before the cancel check, and the notification
                    // shows it against the total.
                    ++mDownloadCompleteCount;
                    if (mDownloadingIdCanceled) {
                        setupTheDownloadResultByReason(item);
                    } else {
                        mCloudPinDBManager.updateItem(item, CloudPinDBManager.UPDATE_STATUS);
                        // For app type 2 the item's collection is synced again, so the collection
                        // table reflects the new download.
                        if (mAppType == 2) {
                            ArrayList<String> colIdList = new ArrayList<String>();
                            colIdList.add(item.collectionId);
                            CloudMediaManager.syncCollectionTable(mService, mCloudPCId, mAppType, colIdList);
                        }
                        broadcastDownloadComplete(item.id, item.status);
                        Log.i(TAG, "downloadedSize = " + item.downloadedSize + ", totalSize = " + item.totalSize);
                        Log.i(TAG, "downloadFile : download complete! url = " + item.url + ", status = " + item.status);
                    }

                }
            } catch (MalformedURLException e1) {
                Log.w(TAG, "MalformedURLException : " + e1.getMessage());
                setupTheDownloadResultByReason(item);
                e1.printStackTrace();
            } catch (SocketTimeoutException e2) {
                Log.w(TAG, "SocketTimeoutException : " + e2.getMessage());
                e2.printStackTrace();
                setupTheDownloadResultByReason(item);
            } catch (IOException e3) {
                Log.w(TAG, "IOException : " + e3.getMessage());
                e3.printStackTrace();
                setupTheDownloadResultByReason(item);
            } catch (Exception e4) {
                Log.w(TAG, "Exception : " + e4.getMessage());
                e4.printStackTrace();
                setupTheDownloadResultByReason(item);
            } finally {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        }

        /**
         * A canceled item only loses its partial file; nothing is written to the row or broadcast.
         * Otherwise the row becomes 4 when the network changed or is gone, the user paused, or
         * storage is missing, and 16 when none of these holds. If the update touched no row, the
         * total is lowered so the pending count leaves the item out.
         */
        private void setupTheDownloadResultByReason(PinHandleItem item) {
            if (mDownloadingIdCanceled) {
                deleteExistedFile(item.localCopyPath);
            } else {
                if (mService.isNetworkStateChanged() || !mNetworkUtility.isNetworkConnected()) {
                    L.i(TAG, "Downloading is interrupted by network disconnecting");
                    item.status = 4;
                } else {
                    if (getManuallyPause()) {
                        L.i(TAG, "Downloading is interrupted by user paused.");
                        item.status = 4;
                    } else {
                        if (mRootPathUnavailable) {
                            L.i(TAG, "mRootPathUnavailable is true, set the download item to paused.");
                            item.status = 4;
                        } else {
                            item.status = 16;
                        }
                    }
                }
                if (mCloudPinDBManager.updateItem(item, CloudPinDBManager.UPDATE_STATUS) <= 0) {
                    if (mDownloadTotalCount > 0) {
                        mDownloadTotalCount--;
                    }
                }
                broadcastDownloadComplete(item.id, item.status);
            }
        }

        /**
         * Sends up to RETRY_COUNT GETs with 40-second connect and read timeouts and an 8192-byte
         * socket buffer. It returns the entity on 200 or 206. It returns null for a null URL, any
         * other status, or a 416 whose partial file cannot be deleted. For example, a 416 for
         * bytes=5000- deletes the file and retries once with no Range header.
         */
        private HttpEntity getHttpEntityFromUrl(String url, File existedFile, long startPos) throws IOException {
            HttpEntity entity = null;
            if (url != null) {
                HttpGet getRequest = null;
                HttpResponse response = null;
                int retryCount = RETRY_COUNT;

                // Every branch of the body returns except the 416 branch after a deletion, which
                // sets startPos to 0 and continues.
                while (retryCount-- > 0) {
                    getRequest = new HttpGet(url);
                    Log.i(TAG, "downloadFile : got the new instance of HttpGet, startPos = " + startPos + ", url = " + url);

                    if (startPos > 0) {
                        getRequest.setHeader("Range", "bytes=" + startPos + "-");
                        L.i(TAG, "getRequest.getHeaders(Range) = " + getRequest.getHeaders("Range"));
                    }

                    HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 40 * 1000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 40 * 1000);

                    getRequest.setParams(httpParameters);

                    response = mClient.execute(getRequest);
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                        // A 200 carries the whole file, so the partial one goes and the write starts at 0.
                        if (statusCode == HttpStatus.SC_OK && startPos > 0) existedFile.delete();
                        return response.getEntity();
                    }
                    if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                        L.w(TAG,
                                "Error while retrieving file, will delete the existed file and try to download it again. statusCode = "
                                        + statusCode);
                        if (existedFile.exists() && existedFile.delete()) {
                            startPos = 0;
                            continue;
                        }
                        L.e(TAG,
                                "The existed file can't be delete, mark the item is failed. filePath: "
                                        + existedFile.getAbsolutePath());
                        return entity;
                    }
                    Log.w(TAG, "downloadFile() Error while retrieving file. statusCode = " + statusCode);
                    return entity;
                }

            } else {
                L.w(TAG, "url is null, can't get HttpEntity");
                return entity;
            }

            return response.getEntity();
        }

        /**
         * totalSize is the body length plus startPos, because a 206 carries only the rest. For
         * example, 700000 bytes after 300000 on disk gives 1000000. Status 2 and the size are
         * saved before streaming. If the item is already canceled or paused, nothing is read, and
         * downloadedSize stays short so downloadFile treats the item as incomplete.
         */
        private void startToWriteDataFromHttpBuffer(HttpEntity entity, PinHandleItem item, long startPos,
                String targetPath) throws IllegalStateException, IOException {
            L.i(TAG, "startPos: " + startPos + ", targetPath: " + targetPath);
            item.status = 2;
            item.totalSize = (entity.getContentLength() + startPos);
            if (!mDownloadingIdCanceled && !getManuallyPause()) {
                mCloudPinDBManager.updateItem(item, CloudPinDBManager.UPDATE_TOTAL_SIZE | CloudPinDBManager.UPDATE_STATUS);
                BufferedInputStream in = new BufferedInputStream(entity.getContent());
                // Appends only when resuming, so the new bytes follow the existing ones. With
                // startPos 0 an existing file is truncated.
                OutputStream fileOutput = new FileOutputStream(targetPath, startPos > 0);
                BufferedOutputStream bout = new BufferedOutputStream(fileOutput, 1024);
                try {
                    broadcastDownloadStart(item.id);
                    byte data[] = new byte[1024];
                    int x = 0;
                    item.downloadedSize = startPos;
                    long currentTime = System.currentTimeMillis();
                    while ((x = in.read(data, 0, 1024)) >= 0) {
                        bout.write(data, 0, x);
                        item.downloadedSize += x;

                        // The cancel flag is checked after every chunk of up to 1024 bytes, so a
                        // cancel stops quickly and the partial file is deleted.
                        if (mDownloadingIdCanceled) {
                            L.w(TAG, "downloading is canceled, canceled id = " + item.id);
                            bout.close();
                            deleteExistedFile(item.localCopyPath);
                            break;
                        }

                        // A user pause is seen only at the throttled interval. The bytes already
                        // written stay on disk, so a later resume continues from their length.
                        if (System.currentTimeMillis() - currentTime > UPDATE_TIME) {
                            if (getManuallyPause()) {
                                L.w(TAG, "Current downloading is paused by user.");
                                break;
                            }
                            pushDownloadingNotification(item);
                            broadcastDownloadProgress(item.id, item.downloadedSize, item.totalSize);
                            currentTime = System.currentTimeMillis();
                        }
                    }
                    // Only a fully read stream that was not canceled updates the notification.
                    if (x < 0 && !mDownloadingIdCanceled) {
                        pushDownloadingNotification(item);
                    }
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
        }

        /**
         * A missing or zero-length file counts as invalid.
         */
        private boolean checkFileIsValid(String path) {
            File file = new File(path);
            return (file.exists() && file.length() > 0);
        }
    }

    /**
     * On a media eject, a current root path that starts with the ejected mount path marks storage
     * unavailable, so the download loop pauses at its next file. Running move and recover threads
     * are told the path so they can stop early.
     */
    private class MountPointChangingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Log.i(TAG, intent.getAction());
                if (Intent.ACTION_MEDIA_EJECT.equalsIgnoreCase(intent.getAction())) {
                    // The data URI carries the mount point's path, which is why
                    // registerMountPointChangingReceiver adds the file scheme to the filter.
                    String mountedPoint = intent.getData().getPath();
                    if (mRootPath.startsWith(mountedPoint)) {
                        Log.w(TAG, "MountPointChangingReceiver.onReceive() mRootPath is ejected, mRootPathUnavailable set to true");
                        mRootPathUnavailable = true;
                    }
                    if (mMoveDownloadedFilesThread != null && mMoveDownloadedFilesThread.isAlive()) {
                        mMoveDownloadedFilesThread.hasMediaWasRemoved(mountedPoint);
                    }
                    if (mRecoverDownloadedFilesThread != null && mRecoverDownloadedFilesThread.isAlive()) {
                        mRecoverDownloadedFilesThread.hasMediaWasRemoved(mountedPoint);
                    }
                }
            }
        }
    }

    /**
     * Queries and updates the media table for one cloud PC through the content resolver. The
     * UPDATE_* values are bits that updateItem callers combine with OR. UPDATE_ALL, being 0, is
     * checked as its own case and not as a bit.
     */
    private class CloudPinDBManager {
        public static final int UPDATE_ALL = 0;
        public static final int UPDATE_TOTAL_SIZE = 2;
        public static final int UPDATE_LOCAL_COPY_PATH = 4;
        public static final int UPDATE_STATUS = 8;
        private long mCloudPCId;
        private Uri mPsnUri;
        /**
         * Highest download_order among download rows. setItemsToPined counts up from it, so newly
         * pinned items sort after existing ones when getToResumeIdList orders by download_order.
         */
        private int mLatestOrder = 0;
        private ContentResolver mResolver;

        public CloudPinDBManager(ContentResolver resolver, long cloudPCId) {
            mCloudPCId = cloudPCId;
            mPsnUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
            mResolver = resolver;
        }

        /**
         * Reads max(download_order) over direction 1 rows. The constructor calls it once, and
         * setItemsToPined keeps the value current afterwards.
         */
        public void updateLatestOrder() {
            Cursor cursor = mResolver.query(mPsnUri, new String[] { "max(download_order) as latest_order" },
                    "direction=1", null, null);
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
         * For app type 0 the matching column depends on the collection type: 3 uses genre, 2 uses
         * artist, anything else uses collection_id_ref. Only rows at status 33 change, so items
         * already pinned, downloading or done keep their state.
         */
        public void updateStatusByCollectionIdList(PinCollectionRequest request, int status) {
            String whereIp;
            if (mAppType == 0) {
                if (request.collectionType == 3) {
                    whereIp = genWhereInString("genre", request.collectionList);
                } else if (request.collectionType == 2) {
                    whereIp = genWhereInString("artist", request.collectionList);
                } else {
                    whereIp = genWhereInString("collection_id_ref", request.collectionList);
                }
            } else {
                whereIp = genWhereInString("collection_id_ref", request.collectionList);
            }
            ContentValues values = new ContentValues();
            values.put("status", status);
            mResolver.update(mPsnUri, values, whereIp + " AND status = 33", null);
        }

        /**
         * Loads every row regardless of direction or status, with the fields that recovery needs
         * to match files by object id.
         */
        public ArrayList<PinHandleItem> getAllItemsForRecoverProcess() {
            ArrayList<PinHandleItem> result = new ArrayList<PinHandleItem>();
            Cursor cursor = mResolver.query(
                    mPsnUri,
                    new String[] { "_id", "object_id", "collection_id_ref",
                            "file_size", "local_copy_path", "direction",
                            "status" }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            PinHandleItem item = new PinHandleItem();
                            item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                            item.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
                            item.collectionId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
                            item.totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
                            item.localCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
                            item.direction = cursor.getInt(cursor.getColumnIndexOrThrow("direction"));
                            item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                            result.add(item);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * Results follow the order of the requested ids, not the cursor order, because a
         * LinkedHashMap is filled with the ids first and then filled in from the cursor. For
         * example, ids {7, 3, 9} with no row 9 give [item7, item3, null]; callers skip the nulls.
         * Duplicate ids collapse into one entry, and if no row matches, the list is empty.
         */
        public ArrayList<PinHandleItem> getItems(long[] ids) {
            ArrayList<PinHandleItem> result = new ArrayList<PinHandleItem>();
            if (ids == null) {
                return result;
            }
            LinkedHashMap<Long, PinHandleItem> tempHash = new LinkedHashMap<Long, PinHandleItem>();
            for (int i = 0; i < ids.length; i++) {
                tempHash.put(ids[i], null);
            }

            String whereIn = ids == null ? null : genWhereInLong("_id", ids);
            Cursor cursor = mResolver.query(mPsnUri, new String[] { "_id", "object_id",
                    "local_copy_path", "file_format", "status", "direction" }, whereIn,
                    null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            PinHandleItem item = new PinHandleItem();
                            item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                            item.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
                            item.localCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
                            item.parseFileExt(cursor);
                            item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                            item.direction = cursor.getInt(cursor.getColumnIndexOrThrow("direction"));
                            tempHash.put(item.id, item);
                        } while (cursor.moveToNext());
                        if (tempHash.size() > 0) {
                            Iterator<PinHandleItem> it = tempHash.values().iterator();
                            PinHandleItem tmp = null;
                            while (it.hasNext()) {
                                tmp = it.next();
                                result.add(tmp);
                                tmp = null;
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
         * Returns null for ids of 0 or below and for a missing row. file_size becomes totalSize,
         * the expected length that downloadFile checks against.
         */
        public PinHandleItem getItem(long id) {
            PinHandleItem item = null;
            if (id > 0) {
                String whereIn = "_id = " + id;
                String[] projection = new String[] {
                        "collection_id_ref", "object_id",
                        "status", "local_copy_path",
                        "file_size", "file_format" };
                Cursor cursor = mResolver.query(mPsnUri, projection, whereIn, null, null);

                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            item = new PinHandleItem();
                            item.id = id;
                            item.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
                            item.collectionId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
                            item.localCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
                            item.totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
                            item.parseFileExt(cursor);
                            item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return item;
        }

        /**
         * Returns the matching ids in the given order, or null when nothing matches. Callers treat
         * null and an empty array alike.
         */
        public long[] getItems(String cid, String whereIn, String order) {
            String[] projection = new String[] { "_id" };
            long[] result = null;
            Cursor cursor = mResolver.query(mPsnUri, projection, whereIn, null, order);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = new long[cursor.getCount()];
                        int i = 0;
                        do {
                            result[i++] = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        public ArrayList<Long> getToResumeIdList() {
            // With no live download thread and an empty queue, no transfer can be running, so rows
            // left at 2 by an interrupted run are set back to 4 first.
            if ((mDownloadThread == null || !mDownloadThread.isAlive()) && mDownloadQueue.isEmpty()) {
                // There is no download task on the queue.
                ContentValues values = new ContentValues();
                values.put("status", 4);
                mResolver.update(mPsnUri, values, "status = 2", null);
            }
            ArrayList<Long> idList = new ArrayList<Long>();
            String[] projection = new String[] { "_id" };
            // Download rows (direction 1) in status 4 or 2.
            String selection = "direction = 1 AND (status = 4 OR status = 2)";

            // Ordering by download_order resumes items in the order they were pinned. addIdToQueue
            // skips ids that are already queued.
            Cursor cursor = mResolver.query(mPsnUri, projection, selection, null, "download_order");

            parseIdToList(cursor, idList);
            return idList;
        }

        /**
         * A null root gives an empty list. Quotes in the root are doubled before the prefix LIKE,
         * and unpinned rows (33) are left out.
         */
        public ArrayList<PinHandleItem> getItemsWhoseFileInRootPath(String rootPath) {
            ArrayList<PinHandleItem> result = new ArrayList<PinHandleItem>();
            if (rootPath == null) {
                return result;
            }
            String selection = "status <> 33 AND local_copy_path LIKE '" + rootPath.replace("'", "''") + "%'";
            Cursor cursor = mResolver.query(mPsnUri,
                    new String[] { "_id", "object_id", "local_copy_path",
                            "file_format", "status" }, selection,
                    null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            PinHandleItem item = new PinHandleItem();
                            item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                            item.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
                            item.localCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
                            item.parseFileExt(cursor);
                            item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                            result.add(item);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * Closes the cursor when done. A null cursor leaves the list unchanged.
         */
        private void parseIdToList(Cursor cursor, ArrayList<Long> idList) {
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            PinHandleItem item = new PinHandleItem();
                            item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                            idList.add(item.id);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * Does nothing for a null or empty list; otherwise sets one status on all listed ids in a
         * single update.
         */
        private void updateIdListToStatus(ArrayList<Long> idList, int status) {
            if (idList != null && idList.size() > 0) {
                ContentValues values = new ContentValues();
                values.put("status", status);

                String where = genWhereInLong("_id", idList);
                mResolver.update(mPsnUri, values, where, null);
            }
        }

        /**
         * Moves failed download rows (16) back to 4, so the resume pass that follows retries them.
         */
        public void updateFailedItemToPaused() {
            ContentValues values = new ContentValues();
            values.put("status", 4);
            String selection = "direction = 1 AND status = 16";

            mResolver.update(mPsnUri, values, selection, null);
        }

        /**
         * Resets the rows to direction 1, status 4, total_size -1 and no path, then gives each a
         * download_order one above the last. For example, with mLatestOrder 10, ids [5, 6] get 11
         * and 12. If the batch fails, the first update still stands.
         */
        public void setItemsToPined(ArrayList<Long> idList) {
            if (idList != null && idList.size() > 0) {
                ContentValues values = new ContentValues();
                values.put("direction", 1); // Download
                values.put("status", 4);
                values.put("total_size", -1);
                values.putNull("local_copy_path");

                String whereIn = genWhereInLong("_id", idList);
                mResolver.update(mPsnUri, values, whereIn, null);

                // Update download order
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                for (Long id : idList) {
                    ops.add(ContentProviderOperation.newUpdate(mPsnUri)
                            .withSelection("_id = " + id, null)
                            .withValue("download_order", ++mLatestOrder).build());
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

        /**
         * The map is used as a set of collection ids.
         */
        private void addCollectionIdToList(String collectionId, HashMap<String, Object> collectionList) {
            if (!collectionList.containsKey(collectionId)) {
                collectionList.put(collectionId, null);
            }
        }

        /**
         * Rows with direction 2 are excluded, and the files of the others are deleted.
         */
        public void setItemsToUnpined(long[] idList) {
            if (idList != null && idList.length > 0) {
                String whereIn = "direction <> 2";
                whereIn += " AND " + genWhereInLong("_id", idList);
                setPinedItemsToUnpined(whereIn, true);
            }
        }

        /**
         * Matches every row that is not direction 2, not yet unpinned (33) and not completed (8).
         * Each pinned item without a finished file is unpinned and its partial file deleted.
         */
        public void setUnsuccessPinedItemsToUnpined() {
            String whereIn = "direction <> 2"
                    + " AND status <> 33"
                    + " AND status <> 8";
            setPinedItemsToUnpined(whereIn, true);
        }

        /**
         * Collects the collection ids of the matching rows, plus artist and genre for app type 0,
         * and can delete their files. It then sets direction 0, status 33 and a null path. It
         * returns 1 when any row changed, or when the app type 2 collection sync returns 1, and 2
         * otherwise. The collected ids go to the pin manager as unpin requests.
         */
        private int setPinedItemsToUnpined(String whereIn, boolean deletePinedFile) {
            String[] projection;
            if (mAppType == 0) {
                projection = new String[] { "collection_id_ref", "artist",
                        "genre", "local_copy_path" };
            } else {
                projection = new String[] { "collection_id_ref", "local_copy_path" };
            }

            HashMap<String, Object> collectionList = new HashMap<String, Object>();
            Cursor cursor = mResolver.query(mPsnUri, projection, whereIn, null,
                    "e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8");
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // The index follows the projection order: collection id first, then
                            // artist and genre only for app type 0, then local_copy_path last.
                            int columnIndex = 0;
                            addCollectionIdToList(cursor.getString(columnIndex++), collectionList);
                            if (mAppType == 0) {
                                addCollectionIdToList(cursor.getString(columnIndex++), collectionList);
                                addCollectionIdToList(cursor.getString(columnIndex++), collectionList);
                            }
                            if (deletePinedFile) {
                                deleteExistedFile(cursor.getString(columnIndex++));
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // The cursor is closed only if it is still open.
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            ContentValues values = new ContentValues();
            values.put("direction", 0); // Un-pin
            values.put("status", 33);
            values.putNull("local_copy_path");
            int result = 2;
            if (mResolver.update(mPsnUri, values, whereIn, null) > 0) {
                result = 1;
            }

            if (collectionList.size() > 0) {
                ArrayList<String> collectionIdList = new ArrayList<String>();
                Iterator<String> it = collectionList.keySet().iterator();
                while (it.hasNext()) {
                    collectionIdList.add(it.next());
                }
                if (mAppType == 2) {
                    if (CloudMediaManager.syncCollectionTable(mService, mCloudPCId, 2, collectionIdList) == 1) {
                        result = 1;
                    }
                }
                mPinManager.addAlbumUnpinRequestById(collectionIdList);
            }
            return result;
        }

        /**
         * Returns the number of rows updated, or 0 without running a query when the flags produce
         * no values.
         */
        public int updateItem(PinHandleItem item, int updateFlag) {
            ContentValues values = getUpdateItemContentValues(item, updateFlag);
            return values.size() <= 0 ? 0 : mResolver.update(mPsnUri,
                    values, "_id = " + item.id, null);
        }

        /**
         * Bits add up. For example, UPDATE_LOCAL_COPY_PATH | UPDATE_STATUS (12) writes the path
         * and status, and UPDATE_TOTAL_SIZE alone writes only total_size. A null path is written
         * as SQL NULL.
         */
        public ContentValues getUpdateItemContentValues(PinHandleItem item,
                int updateFlag) {
            ContentValues values = new ContentValues();
            if (updateFlag == UPDATE_ALL) {
                values.put("total_size", item.toString());
                if (item.localCopyPath != null) {
                    values.put("local_copy_path", item.localCopyPath);
                } else {
                    values.putNull("local_copy_path");
                }
                values.put("status", item.status);
            } else {
                if ((updateFlag & UPDATE_LOCAL_COPY_PATH) == UPDATE_LOCAL_COPY_PATH) {
                    if (item.localCopyPath != null) {
                        values.put("local_copy_path", item.localCopyPath);
                    } else {
                        values.putNull("local_copy_path");
                    }
                }
                if ((updateFlag & UPDATE_TOTAL_SIZE) == UPDATE_TOTAL_SIZE) {
                    values.put("total_size", item.totalSize);
                }
                if ((updateFlag & UPDATE_STATUS) == UPDATE_STATUS) {
                    values.put("status", item.status);
                }
            }
            return values;
        }

    } // CloudPinDBManager

    /**
     * Before anything else, clears a user pause and resumes the queue. Each request is then
     * registered with the pin manager, its unpinned rows are moved to 4, and each collection id is
     * expanded into row ids. Those ids are queued as one batch for PinItemThread.
     */
    private class PinCollectionThread extends Thread {
        private boolean mIsInterrupted = false;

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
            L.i(TAG, "PinCollectionThread begin");
            needResumeDownloadBeforeAction();
            PinCollectionRequest request = null;
            while (!isInterrupted()) {
                if (mPinCollectionTaskQueue.size() <= 0) {
                    L.i(TAG, "PinItemThread: mPinCollectionTaskQueue is empty, Thread end");
                    break;
                }
                synchronized (mPinCollectionTaskQueue) {
                    request = mPinCollectionTaskQueue.poll();
                }
                // Null requests and requests without a list are skipped instead of ending the
                // thread.
                if (request == null) {
                    L.e(TAG, "Collection pinning reqeust is null");
                    continue;
                }
                if (request.collectionList == null) {
                    L.e(TAG, "collectionList is null");
                    continue;
                }
                mPinManager.addAlbumPinRequestById(request.collectionList);
                mCloudPinDBManager.updateStatusByCollectionIdList(request, 4);
                for (String cid : request.collectionList) {
                    long[] idList = getItemIdListFromCollectionId(cid, request.collectionType);
                    if (idList != null && idList.length > 0) {
                        synchronized (mPinTaskQueue) {
                            mPinTaskQueue.add(idList);
                        }
                        startPinThread();
                    } else {
                        L.w(TAG, "id list of the collection is empty");
                    }
                }
            }
            mHandler.sendEmptyMessageDelayed(153, 50);
        }
    }

    /**
     * Like the pin side, but it does not resume or change row status. Each collection's row ids go
     * to mUnpinTaskQueue, and UnpinItemThread does the row changes and file deletion.
     */
    private class UnpinCollectionThread extends Thread {
        private boolean mIsInterrupted = false;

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
            L.i(TAG, "UnpinCollectionThread begin");
            PinCollectionRequest request = null;
            while (!isInterrupted()) {
                if (mUnpinCollectionTaskQueue.size() <= 0) {
                    L.i(TAG, "UnpinCollectionThread: mUnpinCollectionTaskQueue is empty, Thread end");
                    break;
                }
                synchronized (mUnpinCollectionTaskQueue) {
                    request = mUnpinCollectionTaskQueue.poll();
                }
                if (request == null) {
                    L.e(TAG, "Collection pinning reqeust is null");
                    continue;
                }
                if (request.collectionList == null) {
                    L.e(TAG, "collectionList is null");
                    continue;
                }
                mPinManager.addAlbumUnpinRequestById(request.collectionList);
                for (String cid : request.collectionList) {
                    long[] idList = getItemIdListFromCollectionId(cid, request.collectionType);
                    if (idList != null && idList.length > 0) {
                        synchronized (mUnpinTaskQueue) {
                            mUnpinTaskQueue.add(idList);
                        }
                        startUnpinThread();
                    } else {
                        L.w(TAG, "id list of the collection is empty");
                    }
                }
            }
            mHandler.sendEmptyMessageDelayed(153, 50);
            L.i(TAG, "UnpinCollectionThread end");
        }
    }

    /**
     * Loads each batch in its given order and skips null rows, direction 2 rows and ids already
     * queued. Rows not at 8 are pinned, and rows at 16, -1 or 33 lose their old file first so the
     * download starts from 0. Rows at 4 or 2 keep their partial file, which downloadFile finds
     * again at the same path. Selected ids are reset in the table, added to the download queue,
     * and the download thread is started.
     */
    private class PinItemThread extends Thread {
        private boolean mIsInterrupted = false;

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
            L.i(TAG, "PinItemThread begin");
            needResumeDownloadBeforeAction();
            long[] pinList = null;
            while (!isInterrupted()) {
                if (mPinTaskQueue.size() <= 0) {
                    L.i(TAG, "PinItemThread: mPinTaskQueue is empty, Thread end");
                    break;
                }
                synchronized (mPinTaskQueue) {
                    pinList = mPinTaskQueue.poll();
                }
                if (pinList != null) {
                    ArrayList<PinHandleItem> itemList = mCloudPinDBManager.getItems(pinList);
                    int size = itemList.size();
                    if (size > 0) {
                        ArrayList<Long> needToPinList = new ArrayList<Long>();
                        PinHandleItem item = null;
                        for (int i = 0; i < size; i++) {
                            item = itemList.get(i);
                            if (item != null && item.direction != 2) {
                                if (!isInDownloadQueue(item.id)) {
                                    if (item.status != 8) {
                                        needToPinList.add(item.id);
                                        if (item.status == 16
                                                || item.status == -1
                                                || item.status == 33) {
                                            deleteExistedFile(item.localCopyPath);
                                            item.localCopyPath = null;
                                        }
                                    } else {
                                        // A completed row whose file still exists needs nothing;
                                        // only a missing file gets it downloaded again.
                                        if (item.localCopyPath != null && new File(item.localCopyPath).exists()) {

                                        } else {
                                            needToPinList.add(item.id);
                                        }
                                    }
                                }
                            }
                        }
                        mCloudPinDBManager.setItemsToPined(needToPinList);
                        size = needToPinList.size();
                        for (int i = 0; i < size; i++) {
                            addIdToQueue(needToPinList.get(i), false);
                        }
                        startDownloadThread();
                    }
                }
            }
            mHandler.sendEmptyMessageDelayed(153, 50);
            L.i(TAG, "PinItemThread end");
        }
    }

    /**
     * Each id in the batch is first dropped from the queue or flagged if it is being transferred,
     * so DownloadThread will not write it again. setItemsToUnpined then deletes the files and
     * marks the rows 33, and the new pending count is broadcast.
     */
    private class UnpinItemThread extends Thread {
        private boolean mIsInterrupted = false;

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
            L.i(TAG, "UnpinItemThread begin");
            long[] unpinList = null;
            while (!isInterrupted()) {
                if (mUnpinTaskQueue.size() <= 0) {
                    L.i(TAG, "UnpinItemThread: mUnpinTaskQueue is empty, Thread end");
                    break;
                }
                synchronized (mUnpinTaskQueue) {
                    unpinList = mUnpinTaskQueue.poll();
                }
                if (unpinList != null) {
                    for (int i = 0; i < unpinList.length; i++) {
                        long id = unpinList[i];
                        if (mDownloadThread == null || !mDownloadThread.isAlive()) {
                            L.i(TAG, "download task is not running");
                        } else {
                            mDownloadThread.cancelDownload(id);
                        }
                    }
                    mCloudPinDBManager.setItemsToUnpined(unpinList);
                    broadcastQueueSizeIfNeeded(mDownloadTotalCount - mDownloadCompleteCount);
                }
            }
            mHandler.sendEmptyMessageDelayed(153, 50);
            L.i(TAG, "UnpinItemThread end");
        }
    }

    /**
     * processResume runs either on this thread or directly on a worker's thread through
     * needResumeDownloadBeforeAction. When ids are queued, the download thread posts message 153
     * on finishing; with nothing to resume, this method posts it itself.
     */
    private class ResumingPinThread extends Thread {
        private boolean mIsInterrupted = false;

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
            processResume();
        }
        
        public void processResume() {
            L.i(TAG, "ResumingPinThread begin");
            mCloudPinDBManager.updateFailedItemToPaused();
            ArrayList<Long> idList = mCloudPinDBManager.getToResumeIdList();
            L.i(TAG,idList.size() + " items will resume download");
            // Failed rows were turned back to 4 just above, so they are queued again along with
            // paused ones.
            if (idList != null && idList.size() > 0) {
                for (Long id : idList) {
                    addIdToQueue(id, false);
                }
                startDownloadThread();
                L.i(TAG, "ResumingPinThread end");
            } else {
                mHandler.sendEmptyMessageDelayed(153, 50);
            }            
        }
    }

    /**
     * Stops the queue and flags the current transfer before the table update, so the file being
     * written is deleted. Every pinned item without a finished file is then unpinned.
     */
    private class CancelAllThread extends Thread {
        private boolean mIsInterrupted = false;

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
            if (mDownloadThread != null && mDownloadThread.isAlive()) {
                mDownloadThread.cancelAllDownload();
            }
            mCloudPinDBManager.setUnsuccessPinedItemsToUnpined();
            mHandler.sendEmptyMessageDelayed(153, 50);
        }

    }

    /**
     * Broadcasts the count from Sys.getTransmissionCount. It follows the in-memory queue size that
     * startCommand action 15 already sent.
     */
    private class GetDownloadSizeThread extends Thread {
        private boolean mIsInterrupted = false;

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
            int count = Sys.getTransmissionCount(mService, 1);
            broadcastGetQueueSize(count);
            mHandler.sendEmptyMessageDelayed(153, 50);
        }

    }

    /**
     * Takes the old root: the saved location, or the root generated for the given unmount point.
     * It resets the storage location to the root under primary external storage, pauses downloads,
     * and unpins rows whose path lies under the old root without deleting their files. It
     * broadcasts a sync result of 1 when rows changed, then starts a resume.
     */
    private class CorrectDownloadFilesPathThread extends Thread {
        private boolean mIsInterrupted = false;
        private String mUnmountedPoint = null;
        
        public CorrectDownloadFilesPathThread(String unmountedPoint) {
            mUnmountedPoint = unmountedPoint;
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
            L.i(TAG, "CorrectDownloadFilesPathThread: begin.");
            String tempRootPath;
            if (mUnmountedPoint == null) {
                tempRootPath = Sys.getDownloadStorageLocation(mService);
            } else {
                tempRootPath = AbstractPinManager.generatePinRootPath(mService, mUnmountedPoint);
            }
            L.i(TAG, "CorrectDownloadFilesPathThread: current RootPath: " + tempRootPath);
            Sys.setDownloadStorageLocation(mService, AbstractPinManager.generatePinRootPath(mService,
                    Environment.getExternalStorageDirectory().getAbsolutePath()));
            // The root is reloaded before pausing, so later downloads go to the reset location.
            initPinRootPath(null);
            pausedAllDownload();
            String whereIn = "status <> 33"
                    + " AND local_copy_path"
                    + " LIKE '" + (tempRootPath == null ? null : tempRootPath.replace("'", "''")) + "%'";
            int result = mCloudPinDBManager.setPinedItemsToUnpined(whereIn, false);
            if (result == 1) {
                Intent intent = new Intent(CloudMediaSyncService.getIntentActionByContentType(mAppType));
                intent.putExtra("com.galdador.mvplib.extra.EXTRA_SYNC_COMPLETE_RESULT", result);
                mService.sendBroadcast(intent);
            }
            startResumeThread(true);
            L.i(TAG, "CorrectDownloadFilesPathThread: end.");
        }

    }

    /**
     * Copies the files of rows under the source root to the destination root. Sources are deleted
     * only after a copy pass that was not interrupted, then the paths are rewritten in one batch
     * and the destination becomes the root. The finally block broadcasts completion and starts a
     * resume on every exit, early returns included.
     */
    private class MoveDownloadedFilesThread extends Thread {

        private boolean mIsInterrupted = false;
        private String mSrcPath;
        private String mDstPath;

        public MoveDownloadedFilesThread(String sourcePath, String destinationPath) {
            mDstPath = destinationPath;
            mSrcPath = sourcePath;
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
        
        /**
         * Stops the copy loop when the removed mount path begins with the destination or source
         * path. The flag is checked before each file.
         */
        public void hasMediaWasRemoved(String unmountedPoint) {
            if (unmountedPoint.indexOf(mDstPath) == 0 || unmountedPoint.indexOf(mSrcPath) == 0) {
                mIsInterrupted = true;
            }
        }

        @Override
        public void run() {
            L.i(TAG, "MoveDownloadedFilesThread: begin.");
            boolean insufficientSpace = false;
            try {                
                // A null source defaults to primary external storage, and a null destination to
                // Sys.getExternalStorageDirectory.
                if (mSrcPath == null) {
                    mSrcPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                if (mDstPath == null) {
                    mDstPath = Sys.getExternalStorageDirectory();
                }
                
                if (mSrcPath == null) {
                    L.e(TAG, "MoveDownloadedFilesThread: source path is null, skip action");
                    return;
                } 
                if (mDstPath == null) {
                    L.e(TAG, "MoveDownloadedFilesThread: destination path is null, skip action");
                    return;
                }
                
                String dstRootPath = PinManager.generatePinRootPath(mService, mDstPath);
                if (dstRootPath == null) {
                    L.e(TAG, "MoveDownloadedFilesThread(): destination root path is null, skip action.");
                    return;
                }
                String srcRootPath = PinManager.generatePinRootPath(mService, mSrcPath);
                if (srcRootPath == null) {
                    L.e(TAG, "MoveDownloadedFilesThread(): source root path is null, skip action.");
                    return;
                }
                if (dstRootPath.equals(srcRootPath)) {
                    L.w(TAG, "Source root path is the same as destination root path, skip moving action.");
                    return;
                }
                
                ArrayList<PinHandleItem> items = mCloudPinDBManager.getItemsWhoseFileInRootPath(srcRootPath);
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                Uri psnUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
                
                ArrayList<PinHandleItem> toMoveItems = new ArrayList<PinHandleItem>();
                for (PinHandleItem item : items) {
                    // The localCopyPath will be null if that item is being pinned.
                    if (item != null && item.localCopyPath != null) {
                        toMoveItems.add(item);
                    }
                }
                L.i(TAG, "MoveDownloadedFilesThread: " + toMoveItems.size() + " items are being updated.");
                if (toMoveItems.size() == 0) {
                    L.i(TAG, "No items will be moved.");
                    return;
                }
                
                // Downloads are paused before copying, so no file is written while it is being
                // moved.
                pausedAllDownload();
                broadcastMovefileStart(toMoveItems.size());
                File dstRootFile = new File(dstRootPath);
                if (!dstRootFile.exists()) {
                    L.i(TAG, "MoveDownloadedFilesThread: destination root path doesn't exist, will create it: " + dstRootPath);
                    dstRootFile.mkdirs();
                }
                int count = 0;
                ArrayList<PinHandleItem> toDeleteItems = new ArrayList<PinHandleItem>();
                for (PinHandleItem item : toMoveItems) {
                    try {
                        if (mIsInterrupted) {
                            break;
                        }
                        File file = new File(item.localCopyPath);
                        StatFs stat = null;
                        String dstPath = dstRootPath.concat(getItemName(item.objectId, item.getFileExt()));
                        long dstFreeSize = dstRootFile.getFreeSpace();
                        // An item is copied when the destination's free space is at least the
                        // source length. For example, 50 MB free and an 80 MB file stops the loop
                        // with insufficientSpace. A source missing on disk still goes to Sys.copy,
                        // and its failure is handled below.
                        if (!file.exists() || dstFreeSize >= file.length()) {
                            try {
                                L.i(TAG, "copy file, item.localCopyPath: " + item.localCopyPath + ", dstPath: " + dstPath);
                                Sys.copy(item.localCopyPath, dstPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                                try {
                                    stat = new StatFs(mDstPath);
                                } catch (IllegalArgumentException e1) {
                                    e1.printStackTrace();
                                }
                                // If StatFs fails or reports no blocks, the destination is treated
                                // as gone and the pass is interrupted. Otherwise only this item is
                                // skipped, and its source and path stay as they were.
                                if (stat == null || stat.getBlockCount() == 0) {
                                    L.w(TAG, "IOException is occurred, statfs() failed, path: " + mDstPath);
                                    mIsInterrupted = true;
                                    break;
                                } else {
                                    L.w(TAG, "IOException is occurred, but target storage is available.");
                                }
                                continue;
                            }
                            toDeleteItems.add(item);
                        } else {
                            insufficientSpace = true;
                            break;
                        }
                    } finally {
                        // The progress count rises for each item visited, including failed copies
                        // and a break on interrupt, but not for the item that ran out of space.
                        if (!insufficientSpace) {
                            broadcastMovefileProgress(++count);
                        }
                    }
                }
                
                // An interrupted pass deletes no source and changes no path or root. Copies
                // already written at the destination remain.
                if (mIsInterrupted) {
                    return;
                }
                
                // Items copied before a space shortfall are still moved. A row's path changes only
                // when its source was deleted, so a failed delete leaves the row on the source
                // copy.
                for (PinHandleItem item : toDeleteItems) {
                    File file = new File(item.localCopyPath);
                    if (file.exists()) {
                        if (file.delete()) {
                            L.w(TAG, "delete success. path: " + item.localCopyPath);
                            item.localCopyPath = dstRootPath.concat(getItemName(item.objectId, item.getFileExt()));
                            ContentValues values = mCloudPinDBManager.getUpdateItemContentValues(
                                    item, CloudPinDBManager.UPDATE_LOCAL_COPY_PATH);
                            if (values.size() > 0) {
                                ops.add(ContentProviderOperation.newUpdate(psnUri)
                                        .withSelection("_id = " + item.id, null)
                                        .withValues(values).build());
                            }
                        } else {
                            Log.w(TAG, "MoveDownloadedFilesThread(): delete file failed, path: " + file.getAbsolutePath());
                        }
                    }
                }
                try {
                    if (ops.size() > 0) {
                        mService.getContentResolver().applyBatch(
                                CloudMediaManager.getCloudMediaProviderAuthority(mService)
                                , ops);
                    }
                } catch (RemoteException e) {
                    L.e(TAG, e.getMessage());
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    L.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
                // Later downloads go to the destination.
                initPinRootPath(dstRootPath);
                
            } finally {
                broadcastMovefileComplete(insufficientSpace);
                // Passes false so the resume is not skipped because of this move thread, which is
                // still alive.
                startResumeThread(false);
                L.i(TAG, "MoveDownloadedFilesThread: end.");
            }
        }

    }
    
    /**
     * Reconciles the media table with the pin folder on a mounted volume. Files are keyed by name
     * without extension, which is the object id used in getItemName. A row whose object id has a
     * file there gets that path and status 8; a row whose recorded file is gone and has no file
     * there is unpinned.
     */
    private class RecoverDownloadedFilesThread extends Thread {
        
        private String mMountedPath;
        private boolean mIsMountedPathEjected = false;
        private boolean mMigratindInternalPinedFiles = false;
        private boolean mIgnoreTraverseTime = false;

        public RecoverDownloadedFilesThread(String mountedPath, boolean migratindInternalPinedFiles, boolean ignoreTraverseTime) {
            mMountedPath = mountedPath;
            mMigratindInternalPinedFiles = migratindInternalPinedFiles;
            mIgnoreTraverseTime = ignoreTraverseTime;
            L.i(TAG, "RecoverDownloadedFilesThread to be started, mMountedPath: " + mMountedPath);
        }

        /**
         * Only an exact, case-insensitive match of the mount path stops the scan.
         */
        public void hasMediaWasRemoved(String path) {
            if (path != null && path.equalsIgnoreCase(mMountedPath)) {
                mIsMountedPathEjected = true;
            }
        }

        @Override
        public void run() {
            try {
                HashMap<String, File> externalDownloadedFiles = new HashMap<String, File>();
                final String rootPath = PinManager.generatePinRootPath(mService, mMountedPath);
                File file = new File(rootPath);
                boolean hasFilesInSDCard = false;
                if (file != null && file.exists() && !file.isFile()) {
                    L.i(TAG, "RecoverDownloadedFilesThread() rootPath exists: " + rootPath);
                    // Unless told to ignore it, the scan is skipped when the folder's modification
                    // time equals the one saved by the last run.
                    if (!mIgnoreTraverseTime) {
                        long lastModifiedTime = Sys.getLastModifiedTimeOfPinPath(mService);
                        if (lastModifiedTime == file.lastModified()) {
                            L.i(TAG, "RecoverDownloadedFilesThread() last modified time is not changed. skip traverse files.");
                            return;
                        }
                    } else {
                        L.i(TAG, "RecoverDownloadedFilesThread() mIgnoreTraverseTime is true, force traversing SD Card");
                    }
                    File[] pathList = file.listFiles();
                    for (File child : pathList) {
                        if (child != null && child.isFile()) {
                            String fileName = child.getName();
                            if (fileName.equals(".nomedia")) {
                                continue;
                            }
                            // Zero-length files are deleted and not matched.
                            if (child.length() == 0) {
                                L.w(TAG, "RecoverDownloadedFilesThread() file size is zero, delete it:" + child.getAbsolutePath());
                                child.delete();
                                continue;                                
                            }
                            // Only the last extension is stripped: "abc.mp3" gives "abc" and
                            // "a.b.mp3" gives "a.b". A name starting with a dot, such as ".x", is
                            // kept whole because the first dot is at index 0.
                            if (fileName.indexOf(".") > 0) {
                                fileName = fileName.substring(0, fileName.lastIndexOf("."));    // remove the file extension
                            }
                            externalDownloadedFiles.put(fileName, child);
                        }
                    }
                    if (externalDownloadedFiles.size() > 0) {
                        hasFilesInSDCard = true;
                    }
                } else {
                    L.i(TAG, "RecoverDownloadedFilesThread() rootPath doesn't exist: " + rootPath);
                }
                int result = 2;
                ArrayList<PinHandleItem> toUpdateItems = new ArrayList<PinHandleItem>();
                ArrayList<PinHandleItem> toUnpinItems = new ArrayList<PinHandleItem>();
                ArrayList<File> toDeletePath = new ArrayList<File>();
                L.i(TAG, "hasFilesInSDCard: " + hasFilesInSDCard + ", externalDownloadedFiles.size(): " + externalDownloadedFiles.size());
                if (!hasFilesInSDCard) {
                    // No pinned files under the root path: unpin the items whose copy was stored there.
                    result = mCloudPinDBManager.setPinedItemsToUnpined("status <> 33"
                            + " AND local_copy_path LIKE '" + rootPath.replace("'", "''") + "%'", false);
                } else {
                    ArrayList<PinHandleItem> cloudItems = mCloudPinDBManager.getAllItemsForRecoverProcess();
                    if (cloudItems != null && cloudItems.size() > 0) {
                        L.i(TAG, "cloud item count: " + cloudItems.size());
                        PinHandleItem item = null;
                        for (Iterator<PinHandleItem> it = cloudItems.iterator(); it.hasNext();) {
                            item = it.next();
                            if (mIsMountedPathEjected) {
                                break;
                            }
                            if (item != null) {
                                // Rows at status 2 are skipped, so an active transfer is not
                                // redirected.
                                if (item.status == 2) {
                                    L.w(TAG, "The item is being downloaded. path: " + item.localCopyPath);
                                } else {
                                    if (externalDownloadedFiles.containsKey(item.objectId)) {
                                        // The file of the item exists under the mounted root path.
                                        File extFile = externalDownloadedFiles.get(item.objectId);
                                        // A recorded path that does not contain the mount path is
                                        // another copy elsewhere. It is deleted after the batch,
                                        // and the row is pointed at the mounted file.
                                        if (!TextUtils.isEmpty(item.localCopyPath) && item.localCopyPath.indexOf(mMountedPath) < 0) {
                                            File localCopyFile = new File(item.localCopyPath);
                                            if (localCopyFile.exists()) {
                                                toDeletePath.add(localCopyFile);
                                            }
                                        }
                                        correctLocalCopyPath(toUpdateItems, item, extFile);
                                    } else {
                                        // Rows with no recorded path are left alone. Only a
                                        // recorded file that no longer exists leads to an unpin.
                                        if (!TextUtils.isEmpty(item.localCopyPath)) {
                                            if (!new File(item.localCopyPath).exists()) {
                                                item.localCopyPath = null;
                                                item.status = 33;
                                                toUnpinItems.add(item);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        L.i(TAG, "cloud media table is empty.");
                    }
                    
                    HashMap<String, Object> collections = null;
                    if (mAppType == 2) {
                        collections = new HashMap<String, Object>();
                    }
                    Uri psnUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    ContentValues values = null;
                    if (toUpdateItems.size() > 0) {
                        // If the volume was ejected during the scan, found paths are not written,
                        // but unpins still are.
                        if (!mIsMountedPathEjected) {
                            for (Iterator<PinHandleItem> it = toUpdateItems.iterator(); it.hasNext();) {
                                PinHandleItem item = it.next();
                                values = mCloudPinDBManager.getUpdateItemContentValues(item,
                                        CloudPinDBManager.UPDATE_LOCAL_COPY_PATH | CloudPinDBManager.UPDATE_STATUS);
                                if (values.size() > 0) {
                                    ops.add(ContentProviderOperation.newUpdate(psnUri)
                                            .withSelection("_id = " + item.id, null)
                                            .withValues(values).build());
                                    // For app type 2 the touched collection ids are gathered so
                                    // those collections are synced again after the batch.
                                    if (collections != null) {
                                        collections.put(item.collectionId, null);
                                    }
                                }
                            }
                            toUpdateItems.clear();
                            result = 1;
                        }
                    }
                    if (toUnpinItems.size() > 0) {
                        for (PinHandleItem unpinItem : toUnpinItems) {
                            values = mCloudPinDBManager.getUpdateItemContentValues(unpinItem,
                                    CloudPinDBManager.UPDATE_LOCAL_COPY_PATH | CloudPinDBManager.UPDATE_STATUS);
                            if (values.size() > 0) {
                                ops.add(ContentProviderOperation.newUpdate(psnUri)
                                        .withSelection("_id = " + unpinItem.id, null)
                                        .withValues(values).build());
                                if (collections != null) {
                                    collections.put(unpinItem.collectionId, null);
                                }
                            }
                        }
                        toUnpinItems.clear();
                        result = 1;
                    }
                    try {
                        if (ops.size() > 0) {
                            mService.getContentResolver().applyBatch(
                                    CloudMediaManager.getCloudMediaProviderAuthority(mService),
                                    ops);
                        }
                        ops.clear();
                    } catch (RemoteException e) {
                        L.e(TAG, e.getMessage());
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        L.e(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                    
                    if (collections != null) {
                        if (collections.size() > 0) {
                            L.i(TAG, collections.size() + " collections will be re-sync.");
                            ArrayList<String> collectionList = new ArrayList<String>();
                            Set<String> collectionSet = collections.keySet();
                            collectionList.addAll(collectionSet);
                            CloudMediaManager.syncCollectionTable(mService, mCloudPCId, mAppType, collectionList);
                        }
                    }
                    // Stale copies are deleted only after the batch attempt.
                    if (toDeletePath.size() > 0) {
                        for (File staleFile : toDeletePath) {
                            staleFile.delete();
                        }
                    }
                }
                // Result 1 means rows changed, and it is sent as the sync-complete extra.
                if (result == 1) {
                    Intent intent = new Intent(CloudMediaSyncService.getIntentActionByContentType(mAppType));
                    intent.putExtra("com.galdador.mvplib.extra.EXTRA_SYNC_COMPLETE_RESULT", result);
                    mService.sendBroadcast(intent);
                }
                // Saves the folder's modification time for the skip check at the start. A missing
                // folder gives 0, as File.lastModified does for missing files.
                Sys.setLastModifiedTimeOfPinPath(mService, file.lastModified());
            } finally {
                L.i(TAG, "RecoverDownloadedFilesThread end, mMigratindInternalPinedFiles: " + mMigratindInternalPinedFiles + ", mIsMountedPathEjected: " + mIsMountedPathEjected);
                // Moving internal files to the mount path happens only when requested and only
                // while the volume is still mounted. Otherwise message 153 is posted here.
                if (mMigratindInternalPinedFiles && !mIsMountedPathEjected) {
                    startMoveDownloadedFilesThread(Environment.getExternalStorageDirectory().getAbsolutePath(), mMountedPath);
                } else {
                    mHandler.sendEmptyMessageDelayed(153, 50);
                }
            }
        }

        /**
         * Points the item at the found file and marks it 8, so the batch writes both the path and
         * the status.
         */
        private void correctLocalCopyPath(ArrayList<PinHandleItem> list,
                PinHandleItem item, File file) {
            item.localCopyPath = file.getAbsolutePath();
            item.status = 8;
            list.add(item);
        }
    }
    
    /**
     * file_format is lower-cased on read. getFileExt returns an empty string for a null format, so
     * such a file name ends with a bare dot.
     */
    private class PinHandleItem extends ImageDLItem {

        public long downloadedSize;
        public long totalSize;
        public String fileExt;

        /**
         * -1 in either size means unknown and gives 0, as does a total of 0. For example, 250 of 1000 bytes gives 25.
         */
        public int calcDownloadPercentage() {
            int percent = 0;
            if (downloadedSize != -1 && totalSize > 0) {
                percent = (int) ((float) downloadedSize / totalSize * 100);
            }
            return percent;
        }

        public void parseFileExt(Cursor cursor) {
            fileExt = cursor.getString(cursor.getColumnIndexOrThrow("file_format"));
            if (fileExt != null) {
                fileExt = fileExt.toLowerCase();
            }
        }

        public String getFileExt() {
            return fileExt == null ? "" : fileExt;
        }
    }

    /**
     * collectionType defaults to 0. startCommand checks it only for pin requests in app type 0,
     * and only the music lookups use it.
     */
    private class PinCollectionRequest {
        public ArrayList<String> collectionList;
        public int collectionType = 0;
    }

    public PinWorker(CloudService service, CcdiClient ccdiClient,
            NetworkUtility networkUtility, int appType, Handler handler,
            long cloudPCId) {
        mService = service;
        mHandler = handler;
        mCloudPCId = cloudPCId;
        mAppType = appType;
        mCcdiClient = ccdiClient;
        mIdHash = new HashMap<Long, Void>();
        // With id -1 only the service, handler, app type, client and mIdHash are set, and
        // startCommand returns early for that id.
        if (mCloudPCId == -1) {
            // there is no cloud PC ID, skip all actions
            return;
        }     
        prepareDownloadAction();
        
        mNetworkUtility = networkUtility;
        mProgressNotify = new Notification();
        mCompleteNotify = new Notification();
        mStorageUnavailableNotify = new Notification();
        // Zero-padded to 16 lower-case hex digits, so 255 gives "00000000000000ff".
        mCloudPCIdHex = String.format("%016x", mCloudPCId);
        mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        mCloudPinDBManager = new CloudPinDBManager(mService.getContentResolver(), mCloudPCId);
        mCloudPinDBManager.updateLatestOrder();
        mPinManager = new PinManager(mService);
        String prefName = mService.getApplicationInfo().packageName + "_preferences_download";
        // MODE_MULTI_PROCESS makes reads see the pause flag even when another process wrote it.
        mPrefs = mService.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        // Storage is checked before the root is created, so a root that cannot be made on
        // removable storage shows up as unavailable.
        checkDownloadStorageAvailable();
        initPinRootPath(null);
        registerMountPointChangingReceiver();
    }

    /**
     * Returns false after a dispatch and for an invalid cloud PC id. Returns true when the network
     * is down for a null intent, or when a request lacks its ids or collection list. A null intent
     * is treated as an automatic resume.
     */
    @Override
    public boolean startCommand(Intent intent) {
        if (mCloudPCId == -1) {
            L.w(TAG, "CloudPC id is invalid, skip this action.");
            return false;
        }
        int action = -1;
        long[] ids = null;
        if (intent == null) {
            // Without an intent, resume downloading if the network is connected.
            if (!mNetworkUtility.isNetworkConnected()) {
                return true;
            }
            action = 3;
        } else {
            action = intent.getIntExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", -1);
            ids = intent.getLongArrayExtra("com.galdador.mvp.extra.DOWNLOAD_IDS");
        }
        L.w(TAG, "action = " + action);
        PinCollectionRequest collectionRequest = null;
        switch (action) {
        // A manual resume clears the stored pause flag first; an automatic resume leaves it, and
        // startResumeThread then returns while it is set.
        case 3: // resume download
            boolean manually = false;
            if (intent != null) {
                manually = intent.getBooleanExtra("com.galdador.mvp.extra.DOWNLOAD_MANUALLY_ACTION", false);
            }
            if (manually) {
                setManuallyPause(false);                
            } 
            startResumeThread(true);
            break;
        case 1: // pin items
            if (ids == null) {
                return true;
            }
            synchronized (mPinTaskQueue) {
                mPinTaskQueue.add(ids);
            }
            startPinThread();
            break;
        case 2: // unpin items
            if (ids == null) {
                return true;
            }
            synchronized (mUnpinTaskQueue) {
                mUnpinTaskQueue.add(ids);
                L.i(TAG, "mUnpinTaskQueue.size() = " + mUnpinTaskQueue.size());
            }
            startUnpinThread();
            break;
        // A manual pause is stored, so later automatic resumes are skipped until a manual resume
        // or a new pin clears it.
        case 8: // pause
            boolean manuallyPause = false;
            if (intent != null) {
                manuallyPause = intent.getBooleanExtra("com.galdador.mvp.extra.DOWNLOAD_MANUALLY_ACTION", false);
            }
            if (manuallyPause) {
                setManuallyPause(true);             
            }
            pausedAllDownload();
            break;
        case 10: // unpin collections
            collectionRequest = new PinCollectionRequest();
            collectionRequest.collectionList = intent.getStringArrayListExtra("com.galdador.mvp.extra.COLLECTIONS");
            if (collectionRequest.collectionList == null) {
                L.e(TAG, "collection id list is null.");
                return true;
            }
            if (collectionRequest.collectionList.size() <= 0) {
                L.w(TAG, "collection id list is empty.");
                return true;
            }
            // Unpin requests take the type without checking it.
            collectionRequest.collectionType = intent.getIntExtra("com.galdador.mvp.extra.COLLECTION_TYPE", 0);
            synchronized (mUnpinCollectionTaskQueue) {
                mUnpinCollectionTaskQueue.add(collectionRequest);
                L.i(TAG, "mUnpinCollectionTaskQueue.size() = " + mUnpinCollectionTaskQueue.size());
            }
            startUnpinCollectionThread();
            break;
        case 9: // pin collections
            collectionRequest = new PinCollectionRequest();
            collectionRequest.collectionList = intent.getStringArrayListExtra("com.galdador.mvp.extra.COLLECTIONS");
            if (collectionRequest.collectionList == null) {
                L.e(TAG, "collection id list is null.");
                return true;
            }
            if (collectionRequest.collectionList.size() <= 0) {
                L.w(TAG, "collection id list is empty.");
                return true;
            }
            // Only app type 0 checks the type. The others keep 0, which the video and photo
            // lookups ignore.
            if (mAppType == 0) {
                collectionRequest.collectionType = intent.getIntExtra("com.galdador.mvp.extra.COLLECTION_TYPE", 0);
                if (!(collectionRequest.collectionType == 3
                        || collectionRequest.collectionType == 1
                        || collectionRequest.collectionType == 2)) {
                    L.e(TAG, "collection type is invalid.");
                    return true;
                }
            }
            
            synchronized (mPinCollectionTaskQueue) {
                mPinCollectionTaskQueue.add(collectionRequest);
            }
            startPinCollectionThread();
            break;
        case 12: // cancel all downloads
            startCancelAllDownloadThread();
            // Reports 0 at once and resets the last broadcast size, so the next count that is not
            // zero is broadcast.
            broadcastGetQueueSize(0);
            mLastDownloadSize = 0;
            break;
        case 13: // check whether downloading
            // Pin threads count as downloading because they feed the queue.
            boolean isDownloading = (mDownloadThread != null && mDownloadThread.isAlive());
            isDownloading |= (mPinCollectionThread != null && mPinCollectionThread.isAlive());
            isDownloading |= (mPinItemThread != null && mPinItemThread.isAlive());
            L.i(TAG, "isDownloading = " + isDownloading);
            broadcastCheckIsDownloading(isDownloading);
            break;
        case 14: // get paused by user
            boolean isPaused = getManuallyPause();
            L.i(TAG, "isManuallyPause = " + isPaused);
            broadcastGetIsPausedByUser(isPaused);
            break;
        case 15: // get queue size
            int size = 0;
            // Sends the in-memory queue size now; GetDownloadSizeThread then broadcasts a count
            // from Sys.
            if (mDownloadQueue != null) {
                synchronized (mDownloadQueue) {
                    size = mDownloadQueue.size();
                }
            }
            broadcastGetQueueSize(size);
            startGetDownloadSizeThread();
            break;
        case 16: // move downloaded files
            String srcPath = intent.getStringExtra("com.galdador.mvp.extra.EXTRA_MOVE_SRC_DOWNLOAD_PATH");
            String dstPath = intent.getStringExtra("com.galdador.mvp.extra.EXTRA_MOVE_DEST_DOWNLOAD_PATH");
            startMoveDownloadedFilesThread(srcPath, dstPath);
            break;
        case 17: // correct download files path
            String unmountPoint = intent.getStringExtra("com.galdador.mvp.extra.EXTRA_MEDIA_MOUNT_POINT");
            startCorrectDownloadFilesPathThread(unmountPoint);
            break;
        case 18: // recover downloaded files
            String mountedPath = intent.getStringExtra("com.galdador.mvp.extra.EXTRA_MEDIA_MOUNT_POINT");
            boolean migratindInternalPinedFiles = intent.getBooleanExtra("com.galdador.mvp.extra.MIGRATING_INTERNAL_PINED_FILES", false);
            boolean ignoreTraverseTime = intent.getBooleanExtra("com.galdador.mvp.extra.IGNORE_TRAVERSE_TIME", false);
            startRecoverDownloadedFilesThread(mountedPath, migratindInternalPinedFiles, ignoreTraverseTime);
            break;
        
        default:
            break;
        }

        return false;
    }
    
    /**
     * commit writes synchronously, so the download thread sees the new value on its next read.
     */
    private void setManuallyPause(boolean value) {
        L.i(TAG, "manuallyPause changes to " + value);
        mPrefs.edit().putBoolean("com.galdador.mvplib.prefs.PREFERENCE_MANUALLY_PAUSE", value).commit();
    }
    
    private boolean getManuallyPause() {
        boolean manuallyPause =  mPrefs.getBoolean("com.galdador.mvplib.prefs.PREFERENCE_MANUALLY_PAUSE", false);
        L.i(TAG, "manuallyPause = " + manuallyPause);
        return manuallyPause;
    }
    
    /**
     * Runs the resume on the calling worker thread, so previously paused items are queued before
     * the new pin batch and a user pause is cleared.
     */
    private void needResumeDownloadBeforeAction() {
        if (getManuallyPause()) {
            setManuallyPause(false);
            if (mResumingPinThread == null || !mResumingPinThread.isAlive()) {
                mResumingPinThread = new ResumingPinThread();
                mResumingPinThread.processResume();
                mResumingPinThread = null;
            }
        }        
    }

    /**
     * Chooses the broadcast action strings by the app type read from the application info, not by
     * mAppType. Any other type leaves them null.
     */
    private void prepareDownloadAction() {
        int appType = Sys.getAcerCloudAppType(mService.getApplicationInfo());
        switch (appType) {
        case 0:
            mDownloadActionStart = "com.galdador.mvp.action.DOWNLOAD_MUSIC_START";
            mDownloadActionComplete = "com.galdador.mvp.action.DOWNLOAD_MUSIC_COMPLETE";
            mDownloadActionProgress = "com.galdador.mvp.action.DOWNLOAD_MUSIC_PROGRESS";
            mDownloadActionCheckIsDownloading = "com.galdador.mvp.action.DOWNLOAD_MUSIC_CHECK_DOWNLOADING";
            mDownloadActionGetIsPausedByUser = "com.galdador.mvp.action.DOWNLOAD_MUSIC_GET_PAUSED_BY_USER";
            mDownloadActionGetQueueSize = "com.galdador.mvp.action.ACTION_DOWNLOAD_MUSIC_GET_QUEUE_SIZE";
            mMovefileActionComplete = "com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_COMPLETE";
            mMovefileActionProgress = "com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_PROGRESS";
            mMovefileActionStart = "com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_START";
            break;
        case 1:
            mDownloadActionStart = "com.galdador.mvp.action.DOWNLOAD_VIDEO_START";
            mDownloadActionComplete = "com.galdador.mvp.action.DOWNLOAD_VIDEO_COMPLETE";
            mDownloadActionProgress = "com.galdador.mvp.action.DOWNLOAD_VIDEO_PROGRESS";
            mDownloadActionCheckIsDownloading = "com.galdador.mvp.action.DOWNLOAD_VIDEO_CHECK_DOWNLOADING";
            mDownloadActionGetIsPausedByUser = "com.galdador.mvp.action.DOWNLOAD_VIDEO_GET_PAUSED_BY_USER";
            mDownloadActionGetQueueSize = "com.galdador.mvp.action.ACTION_DOWNLOAD_VIDEO_GET_QUEUE_SIZE";
            mMovefileActionComplete = "com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_COMPLETE";
            mMovefileActionProgress = "com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_PROGRESS";
            mMovefileActionStart = "com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_START";
            break;
        case 2:
            mDownloadActionStart = "com.galdador.mvp.action.DOWNLOAD_PHOTO_START";
            mDownloadActionComplete = "com.galdador.mvp.action.DOWNLOAD_PHOTO_COMPLETE";
            mDownloadActionProgress = "com.galdador.mvp.action.DOWNLOAD_PHOTO_PROGRESS";
            mDownloadActionCheckIsDownloading = "com.galdador.mvp.action.DOWNLOAD_PHOTO_CHECK_DOWNLOADING";
            mDownloadActionGetIsPausedByUser = "com.galdador.mvp.action.DOWNLOAD_PHOTO_GET_PAUSED_BY_USER";
            mDownloadActionGetQueueSize = "com.galdador.mvp.action.ACTION_DOWNLOAD_PHOTO_GET_QUEUE_SIZE";
            mMovefileActionComplete = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_COMPLETE";
            mMovefileActionProgress = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_PROGRESS";
            mMovefileActionStart = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_START";
            break;

        default:
            break;
        }
    }

    /**
     * Negative ids are ignored and ids already queued are not added again, but the pending count
     * is broadcast either way. With first set, the id goes to the head of the queue; the callers
     * shown pass false.
     */
    private void addIdToQueue(long id, boolean first) {
        if (id >= 0) {
            if (!isInDownloadQueue(id)) {
                synchronized (mIdHash) {
                    mIdHash.put(id, null);
                    synchronized (mDownloadQueue) {
                        ++mDownloadTotalCount;
                        if (first) {
                            mDownloadQueue.addFirst(id);
                        } else {
                            mDownloadQueue.add(id);
                        }
                    }
                }
            }
            broadcastQueueSizeIfNeeded(mDownloadTotalCount - mDownloadCompleteCount);
        }
    }

    /**
     * Only the in-memory queue is cleared, and the rows keep their status. The stopped client
     * makes the current transfer end with an error recorded by setupTheDownloadResultByReason, and
     * a later resume turns failed rows back to 4.
     */
    public void pausedAllDownload() {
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
     * Returns without starting when asked to check for a running move and one is running, when the
     * user paused, or when a resume thread is already alive.
     */
    private void startResumeThread(boolean checkMovingFiles) {
        if (checkMovingFiles && 
                (mMoveDownloadedFilesThread != null && mMoveDownloadedFilesThread.isAlive())) {
            L.i(TAG, "Files are migrating, skip resume process.");
            return;
        }
        if (getManuallyPause()) {
            L.i(TAG, "download is paused by user, skip resuming download.");
            return;
        }
        if (mResumingPinThread == null || !mResumingPinThread.isAlive()) {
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

    /**
     * Each start method keeps one live thread of its kind. For queue-fed kinds, a request arriving
     * while one runs only adds to the queue that the running thread drains.
     */
    private void startPinThread() {
        if (mPinItemThread == null || !mPinItemThread.isAlive()) {
            mPinItemThread = new PinItemThread();
            mPinItemThread.start();
            mService.addThread(mPinItemThread);
        }
    }

    private void startUnpinThread() {
        if (mUnpinItemThread == null || !mUnpinItemThread.isAlive()) {
            mUnpinItemThread = new UnpinItemThread();
            mUnpinItemThread.start();
            mService.addThread(mUnpinItemThread);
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

    /**
     * For one-shot kinds like this one, a request made while an instance runs is dropped and
     * stopService is called.
     */
    private void startGetDownloadSizeThread() {
        if (mGetDownloadSizeThread == null || !mGetDownloadSizeThread.isAlive()) {
            mGetDownloadSizeThread = new GetDownloadSizeThread();
            mGetDownloadSizeThread.start();
            mService.addThread(mGetDownloadSizeThread);
        } else {
            mService.stopService();
        }
    }

    public void startCorrectDownloadFilesPathThread(String unmountPoint) {
        if (mCorrectDownloadFilesPathThread == null || !mCorrectDownloadFilesPathThread.isAlive()) {
            mCorrectDownloadFilesPathThread = new CorrectDownloadFilesPathThread(unmountPoint);
            mCorrectDownloadFilesPathThread.start();
            mService.addThread(mCorrectDownloadFilesPathThread);
        } else {
            mService.stopService();
        }
    }
    
    private void startMoveDownloadedFilesThread(String srcPath, String dstPath) {
        if (mMoveDownloadedFilesThread == null || !mMoveDownloadedFilesThread.isAlive()) {
            mMoveDownloadedFilesThread = new MoveDownloadedFilesThread(srcPath, dstPath);
            mMoveDownloadedFilesThread.start();
            mService.addThread(mMoveDownloadedFilesThread);
        } else {
            L.w(TAG, "MoveDownloadedFilesThread is running, skip action.");
            mService.stopService();
        }
        
    }
    
    private void startRecoverDownloadedFilesThread(String mountedPath, boolean migratindInternalPinedFiles, boolean ignoreTraverseTime) {
        if (mRecoverDownloadedFilesThread == null || !mRecoverDownloadedFilesThread.isAlive()) {
            mRecoverDownloadedFilesThread = new RecoverDownloadedFilesThread(mountedPath, migratindInternalPinedFiles, ignoreTraverseTime);
            mRecoverDownloadedFilesThread.start();
            mService.addThread(mRecoverDownloadedFilesThread);
        } else {
            L.w(TAG, "RecoverDownloadedFilesThread is running, skip action.");
            mService.stopService();
        }
    }

    /**
     * The counters are reset together with the queue, so the pending count starts over at 0.
     */
    public void clearQueue() {
        synchronized (mDownloadQueue) {
            mDownloadCompleteCount = 0;
            mDownloadTotalCount = 0;
            mDownloadQueue.clear();
            mIdHash.clear();
        }
    }

    /**
     * The notification id is the app type, so progress, finished and storage notifications replace
     * one another.
     */
    private void closeNotification() {
        Log.i(TAG, "closeNotification.");
        broadcastQueueSizeIfNeeded(mDownloadTotalCount - mDownloadCompleteCount);
        mNotificationManager.cancel(mAppType);
    }

    /**
     * An unknown app type gives null, and both collection threads skip a null result.
     */
    private long[] getItemIdListFromCollectionId(String collectionId, int type) {
        long[] idList = null;
        switch (mAppType) {
        case 0:
            idList = getMusicItemIdFromCollectionId(collectionId, type);
            break;
        case 1:
            idList = getVideoItemIdFromCollectionId(collectionId);
            break;
        case 2:
            idList = getPhotoItemIdFromCollectionId(collectionId);
            break;

        default:
            break;
        }
        return idList;
    }

    private long[] getPhotoItemIdFromCollectionId(String collectionId) {
        String whereIn = null;
        String order = "date_time ASC" + ", LOWER(title) ASC";
        whereIn = "collection_id_ref = '" + collectionId.replace("'", "''") + "'";
        long[] idList = mCloudPinDBManager.getItems(collectionId, whereIn, order);
        return idList;
    }

    /**
     * Type 2 matches artist and excludes direction 2, ordered by album, collection and track. Type
     * 3 matches genre, and type 1 matches collection_id_ref. Quotes are doubled, so O'Brien
     * becomes 'O''Brien'. Any other type gives null.
     */
    private long[] getMusicItemIdFromCollectionId(String collectionId, int type) {
        String whereIn = null;
        String order;
        long[] idList = null;
        if (type == 3 || type == 1 || type == 2) {
            if (type == 2) {
                whereIn = "direction <> 2";
                whereIn += " AND artist = '" + collectionId.replace("'", "''") + "'";
                order = "lower(album_name), collection_id_ref, track_number"
                        + ", lower(title), _id";
            } else if (type == 3) {
                whereIn = "genre = '" + collectionId.replace("'", "''") + "'";
                order = "track_number, lower(title), _id";
            } else {
                whereIn = "collection_id_ref = '" + collectionId.replace("'", "''") + "'";
                order = "track_number, lower(title), _id";
            }
            idList = mCloudPinDBManager.getItems(collectionId, whereIn, order);
        } else {
            L.e(TAG, "collection type is invalid.");
        }
        return idList;
    }

    private long[] getVideoItemIdFromCollectionId(String collectionId) {
        long[] idList;
        String whereIn = null;
        String order = "lower(title)";
        whereIn = "collection_id_ref = '" + collectionId.replace("'", "''") + "'";
        idList = mCloudPinDBManager.getItems(collectionId, whereIn, order);
        return idList;
    }

    /**
     * Ongoing and not clearable, and it alerts only once. The percent comes from the current item,
     * and the counts come from the queue totals. Tapping it opens the transmission activity of the
     * player package for the app type, with direction 1.
     */
    private void pushDownloadingNotification(PinHandleItem item) {
        String playerPackageName = null;
        switch (mAppType) {
        case 0:
            playerPackageName = "com.galdador.c5music";
            break;
        case 1:
            playerPackageName = "com.galdador.c5video";
            break;
        case 2:
            playerPackageName = "com.galdador.c5photo";
            break;
        default:
            break;
        }

        Intent mNotificationIntent = new Intent();
        mNotificationIntent.setClassName(playerPackageName,
                "com.galdador.cloudmediacorelib.activity.TransmissionFragActivity");
        mNotificationIntent
                .putExtra(
                        "com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION",
                        1);
        mNotificationIntent
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NO_HISTORY);

        PendingIntent mContentIntent = PendingIntent.getActivity(
                mService, 1, mNotificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        int notifyMsgResId = R.string.notification_photo_message_can_be_shared;
        if (mAppType == 1)
            notifyMsgResId = R.string.notification_video_message_can_be_shared;
        if (mAppType == 0)
            notifyMsgResId = R.string.notification_music_message_can_be_shared;

        final CharSequence contentText = mService.getText(notifyMsgResId);
        mProgressNotify.tickerText = contentText;
        mProgressNotify.icon = R.drawable.stat_notify_available_offline;

        final int percent = item.calcDownloadPercentage();
        final RemoteViews contentView = new RemoteViews(
                mService.getPackageName(), R.layout.pin_notification);

        mProgressNotify.setLatestEventInfo(mService, null, null,
                mContentIntent);

        contentView.setTextViewText(R.id.notification_msg, contentText);
        contentView.setTextViewText(R.id.notification_percent, percent + "% "
                + String.format("(%d/%d)", mDownloadCompleteCount, mDownloadTotalCount));
        contentView.setProgressBar(R.id.notification_progress, 100, percent,
                false);

        mProgressNotify.contentView = contentView;
        mProgressNotify.flags |= Notification.FLAG_ONLY_ALERT_ONCE
                | Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(mAppType, mProgressNotify);

        Log.i(TAG,
                "pushDownloadingNotification : downloaded size = "
                        + item.downloadedSize + ", total size = "
                        + item.totalSize);
        broadcastQueueSizeIfNeeded(mDownloadTotalCount - mDownloadCompleteCount);
    }
    
    /**
     * For example, a total of 5 with 2 complete broadcasts 3 once; later calls with 3 send
     * nothing.
     */
    private void broadcastQueueSizeIfNeeded(int queueSize) {
        if (queueSize != mLastDownloadSize) {
            broadcastGetQueueSize(queueSize);
            mLastDownloadSize = queueSize;
        }
    }

    /**
     * Shown only when Sys reports the user signed in and the player app has a launch intent. It
     * clears itself when tapped.
     */
    private void pushFinishedNotification() {
        if (!Sys.isSignedInAcerCloud(mService)) {
            return;
        }
        String playerPackageName = null;

        switch (mAppType) {
        case 0:
            playerPackageName = "com.galdador.c5music";
            break;
        case 1:
            playerPackageName = "com.galdador.c5video";
            break;
        case 2:
            playerPackageName = "com.galdador.c5photo";
            break;
        default:
            break;
        }

        PackageManager pm = mService.getPackageManager();
        Intent mNotificationIntent = pm.getLaunchIntentForPackage(playerPackageName);
        if (mNotificationIntent == null) {
            L.e(TAG, "launch intent is null, can't find " + playerPackageName);
            return;
        }
        mNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent mContentIntent = PendingIntent.getActivity(mService, 0,
                mNotificationIntent, 0);
        int notifyMsgResId = R.string.notification_photo_message_can_be_shared;
        if (mAppType == 1)
            notifyMsgResId = R.string.notification_video_message_can_be_shared;
        if (mAppType == 0)
            notifyMsgResId = R.string.notification_music_message_can_be_shared;

        final CharSequence tickerText = mService
                .getText(R.string.notification_make_available_complete);
        final CharSequence contentText = mService
                .getText(R.string.notification_make_available_complete);
        final CharSequence contentTitle = mService
                .getText(notifyMsgResId);

        mCompleteNotify.tickerText = tickerText;
        mCompleteNotify.icon = R.drawable.stat_notify_available_offline;
        mCompleteNotify.flags |= Notification.FLAG_AUTO_CANCEL;
        mCompleteNotify.setLatestEventInfo(mService, contentTitle, contentText, mContentIntent);
        mNotificationManager.notify(mAppType, mCompleteNotify);
        
        broadcastQueueSizeIfNeeded(mDownloadTotalCount - mDownloadCompleteCount);
    }

    /**
     * Opens this app's launcher. The message names the media kind derived from the package name,
     * and an unknown kind shows no notification.
     */
    private void pushStorageUnavailableNotification() {
        if (Sys.isSignedInAcerCloud(mService)) {
            L.i(TAG);
            String packageName = mService.getApplicationInfo().packageName;
            PackageManager pm = mService.getPackageManager();
            Intent notificationIntent = pm.getLaunchIntentForPackage(packageName);
            if (notificationIntent == null) {
                L.e(TAG, "launch intent is null, can't find " + packageName);                
                return;
            }
            notificationIntent.setPackage(null);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    mService, 0, notificationIntent, 0);
            String tickerText;
            switch (Sys.getAppType(packageName)) {
            case 0:
                tickerText = mService.getString(R.string.notification_message_acer_download_fail, 
                        mService.getString(R.string.wizard_app_music)); 
                break;
            case 1:
                tickerText = mService.getString(R.string.notification_message_acer_download_fail, 
                        mService.getString(R.string.wizard_app_video)); 
                break;
            case 2:
                tickerText = mService.getString(R.string.notification_message_acer_download_fail, 
                        mService.getString(R.string.wizard_app_photo)); 
                break;
            default:
                L.e(TAG, packageName + " is not media app.");
                return;
            }
            
            mStorageUnavailableNotify.tickerText = tickerText;
            mStorageUnavailableNotify.icon = R.drawable.ic_notification_sdissue;
            mStorageUnavailableNotify.flags |= Notification.FLAG_AUTO_CANCEL;
            mStorageUnavailableNotify.setLatestEventInfo(mService, tickerText, 
                    mService.getString(R.string.notificaiton_title_acer_download_fail), contentIntent);
            mNotificationManager.notify(mAppType, mStorageUnavailableNotify);
        }
    }

    private void broadcastDownloadStart(long id) {
        Intent intent = new Intent(mDownloadActionStart);
        intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", id);
        mService.sendBroadcast(intent);
    }

    private void broadcastDownloadComplete(long id, int status) {
        Intent intent = new Intent(mDownloadActionComplete);
        intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", id);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_STATUS", status);
        mService.sendBroadcast(intent);
    }

    /**
     * Sends the bytes done and a percent that is 0 when the total is 0 or less.
     */
    private void broadcastDownloadProgress(long id, long transferredSize, long totalSize) {
        Intent intent = new Intent(mDownloadActionProgress);
        intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", id);
        intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE", transferredSize);
        int tmpTotalSize = 0;
        if (totalSize > 0) {
            // The percent extra runs from 0 to 100. For example, 450 of 1000 bytes gives 45.
            tmpTotalSize = (int) (((float) transferredSize / totalSize) * 100f);
        }
        intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_PERCENT", tmpTotalSize);
        mService.sendBroadcast(intent);
    }

    private void broadcastCheckIsDownloading(boolean isDownloading) {
        Intent intent = new Intent(mDownloadActionCheckIsDownloading);
        intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_RESULT", isDownloading);
        mService.sendBroadcast(intent);
    }

    private void broadcastGetIsPausedByUser(boolean isPausedByUser) {
        Intent intent = new Intent(mDownloadActionGetIsPausedByUser);
        intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_RESULT", isPausedByUser);
        mService.sendBroadcast(intent);
    }

    private void broadcastGetQueueSize(int size) {
        L.i(TAG, "Download queue size: " + size);
        Intent intent = new Intent(mDownloadActionGetQueueSize);
        intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_RESULT", size);
        mService.sendBroadcast(intent);
    }
    
    private void broadcastMovefileStart(int totalSize) {
        Intent intent = new Intent(mMovefileActionStart);
        intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_TOTALITEMS", totalSize);
        mService.sendBroadcast(intent);
    }
    
    private void broadcastMovefileProgress(int count) {
        Intent intent = new Intent(mMovefileActionProgress);
        intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_MOVED_COUNT", count);
        mService.sendBroadcast(intent);
    }
    
    private void broadcastMovefileComplete(boolean insufficientSpace) {
        Intent intent = new Intent(mMovefileActionComplete);
        if (insufficientSpace) {
            intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_INSUFFICIENT_SPACE", insufficientSpace);
        }
        mService.sendBroadcast(intent);
    }

    private boolean isInDownloadQueue(long id) {
        synchronized (mIdHash) {
            return mIdHash.containsKey(id);
        }
    }

    /**
     * For example, ("genre", ["a", "b'c"]) gives "genre in ('a', 'b''c')". An empty list gives
     * "genre in ()".
     */
    private String genWhereInString(String column, ArrayList<String> list) {
        StringBuilder builder = new StringBuilder();
        builder.append(column).append(" in (");
        int size = list.size();
        for (int i = 0; i < size; i++) {
            builder.append("'").append(list.get(i).replace("'", "''"))
                    .append("'");
            if (i != size - 1) {
                builder.append(", ");
            }
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * For example, {1, 2} gives "_id in (1, 2)".
     */
    private String genWhereInLong(String column, long[] list) {
        StringBuilder builder = new StringBuilder();
        builder.append(column).append(" in (");
        for (int i = 0; i < list.length; i++) {
            builder.append(String.valueOf(list[i]));
            if (i != list.length - 1) {
                builder.append(", ");
            }
        }
        builder.append(")");
        return builder.toString();
    }
    
    private String genWhereInLong(String column, ArrayList<Long> list) {
        StringBuilder builder = new StringBuilder();
        builder.append(column).append(" in (");
        int size = list.size();
        for (int i = 0; i < size; i++) {
            builder.append(String.valueOf(list.get(i)));
            if (i != size - 1) {
                builder.append(", ");
            }
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * A null argument reloads the saved storage location. The root is expected to end with a
     * separator, because names are appended to it directly. The directory is created if missing,
     * and an empty .nomedia file inside keeps the media scanner from indexing it. I/O errors are
     * only logged.
     */
    private void initPinRootPath(String rootPath) {
        mRootPath = rootPath == null ? Sys.getDownloadStorageLocation(mService) : rootPath;
        mInternalRootPath = PinManager.getInternalRootPath(mService);
        mExternalRootPath = PinManager.getExternalRootPath(mService);
        try {
            File file = new File(mRootPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            String filePath = mRootPath + ".nomedia";
            file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A path under primary external storage counts as available without a check. Any other path is
     * available only if Sys.mkdirs succeeds for it.
     */
    private void checkDownloadStorageAvailable() {
        // Check the root path is valid or not.
        mRootPathUnavailable = false;
        String rootPinPath = Sys.getDownloadStorageLocation(mService);
        boolean pinPathInExternal = false;
        if (!rootPinPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            pinPathInExternal = true;
        }
        L.i(TAG, "rootPinPath: " + rootPinPath + ", pinPathInExternal: " + pinPathInExternal);
        if (pinPathInExternal) {
            mRootPathUnavailable = !Sys.mkdirs(rootPinPath);
        }        
        if (mRootPathUnavailable) {
            L.i(TAG, "pinPath is invalid, will skip all download. pinPath: " + rootPinPath);
        }
    }

    private String getItemName(String id, String extension) {
        return id + "." + extension;
    }

    /**
     * For example, root "/r/pin/", object id "abc" and extension "mp3" give "/r/pin/abc.mp3".
     */
    private String genLocalCopyPath(PinHandleItem item) {
        return mRootPath + getItemName(item.objectId, item.getFileExt());
    }
    
    /**
     * Deletes only files whose path starts with the internal, external or current root; a path
     * outside them is left in place. Returns true only when a delete happened and succeeded.
     */
    private boolean deleteExistedFile(String path) {
        boolean ret = false;
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                if ((mInternalRootPath != null && file.getPath().indexOf(mInternalRootPath) == 0)
                        || (mExternalRootPath != null && file.getPath().indexOf(mExternalRootPath) == 0)
                        || (mRootPath != null && file.getPath().indexOf(mRootPath) == 0)) {
                    L.i(TAG, "File will be deleted by unpin: " + path);
                    ret = file.delete();
                } 
            }
        }
        return ret;
    }

    /**
     * Unregisters the eject receiver and empties the download, pin-collection and item queues with
     * their counters. Running threads are not stopped here.
     */
    public void destroyQueue() {
        unregisterMountPointChangingReceiver();
        mDownloadCompleteCount = 0;
        mDownloadTotalCount = 0;
        mDownloadQueue.clear();
        mPinCollectionTaskQueue.clear();
        mPinTaskQueue.clear();
        mUnpinTaskQueue.clear();
        mIdHash.clear();
    }


    /**
     * Registers only once. The file scheme is needed because media eject intents carry a file:
     * URI, and a filter without a data scheme does not match intents that carry data.
     */
    private void registerMountPointChangingReceiver() {
        if (mMountPointChangingReceiver == null) {
            mMountPointChangingReceiver = new MountPointChangingReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addDataScheme("file");
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            mService.registerReceiver(mMountPointChangingReceiver, filter);
        }
    }
    
    private void unregisterMountPointChangingReceiver() {
        if (mMountPointChangingReceiver != null) {
            mService.unregisterReceiver(mMountPointChangingReceiver);
            mMountPointChangingReceiver = null;
        }
    }
}

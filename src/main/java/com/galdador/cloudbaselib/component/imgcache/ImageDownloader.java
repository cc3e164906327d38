/*
 * Loads thumbnails for a scrolling grid from several sources (DLNA and cloud URLs, camera-roll
 * files, MediaStore ids and a share service) and caches scaled JPEG copies in a thumbnail
 * database. download() checks a request's identifiers, skips any key already queued, and puts it
 * on a local or cloud list. A decode thread always takes local requests before cloud ones and
 * looks each up in the database, passing hits straight to the callback. Misses go to a fixed
 * thread pool (network sources, when the pool exists) or to a fetch thread, which decodes, scales,
 * saves, rotates and then calls back. Both threads sleep on AwaitableThread signals. finish()
 * clears all queues and stamps a time; work that began before that time is neither saved nor
 * queued for fetching.
 */
package com.galdador.cloudbaselib.component.imgcache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.MediaObjectBuilder;
import com.galdador.aop.httpclient.PrivateFileShareManager;
import com.galdador.aop.httpclient.PrivateFileShareManager.OnTransferProgressListener;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.CcdiClient.LocalHttpInfo;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager.ThumbItem;
import com.galdador.cloudbaselib.httpclient.DatasetAccessHttpClient;
import com.galdador.cloudbaselib.utility.ArrayDequeExt;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageDownloader {

    /**
     * Passed as thumb_only to loadFromDB: true reads the scaled thumbnail tables, false reads the
     * full-size ("origin") tables.
     */
    public final static boolean LOAD_THUMB_ONLY = true;
    public final static boolean LOAD_PICTURE = false;

    /**
     * Number of worker threads in the optional download pool created for app type 2.
     */
    private final static int THREAD_POOL_SIZE = 5;
    /**
     * Default pause in milliseconds after each decode-thread iteration, used by the three-argument
     * constructor.
     */
    private final static int THREAD_SLEEP_TIME = 30;
    /**
     * Buffer size used by copy() when moving an HTTP body to a temp file.
     */
    private final static int IO_BUFFER_SIZE = 16 * 1024;// by default, 16KB
    /**
     * JPEG quality (0 to 100) used when encoding bitmaps for the thumbnail database.
     */
    private final static int COMPRESS_QUILITY = 90;
    // big picture thresh-holding size
    private final static int BIG_PICTURE_THRESHOLD = 20480;
    /**
     * Width limits that pick the first sample size for bodies over BIG_PICTURE_THRESHOLD bytes:
     * wider than 2048 starts at 4, wider than 1024 starts at 2, otherwise 1.
     */
    private final static int LARGE_WIDTH_THRESHOLD = 2048;
    private final static int MIDDLE_WIDTH_THRESHOLD = 1024;

    /**
     * Indices into the two-element Object[] returned by getImageThumbnail and excuteHttpDownload:
     * a Bitmap first, then an Integer orientation in degrees.
     */
    private final static int KEY_BITMAP = 0;
    private final static int KEY_ORIENTATION = 1;

    /**
     * Header names attached to HTTP requests when local HTTP session info is valid.
     */
    private final static String PARAMETER_USER_ID = "x-ac-userId";
    private final static String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
    private final static String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";

    /**
     * Type digit packed into getScaledParam, so photo and video thumbnails of one dbId get
     * different keys.
     */
    private final static long SCALED_PARAM_PHOTO = 1;
    private final static long SCALED_PARAM_VIDEO = 2;

    private static final String TAG = "ImageDownloader";

    // Share container
    private PrivateFileShareManager mPhotoShareManager;

    /**
     * Source ids; each picks a queue, a dedup key, a fetch path and the table a thumbnail is
     * stored in.
     */
    public static final int SOURCE_DLNA = 1;
    public static final int SOURCE_CLOUD = 2;
    public static final int SOURCE_CAMERA_ROLL = 3;
    public static final int SOURCE_MEDIA_STORE = 4;
    public static final int SOURCE_VIDEO_MEDIA_STORE = 5;
    public static final int SOURCE_ACER_SHARE = 6;

    /**
     * Scaling modes for scaleBitmap; the chosen mode is also part of every cache key, so each mode
     * has its own cached copies.
     */
    public static final int THUMB_TYPE_CENTERCROP = 0;
    public static final int THUMB_TYPE_NOCROP = 1;
    public static final int THUMB_TYPE_NOCROP_WITH_BACKGROUND = 2;

    // object to hold intermediate downloading information
    class DownloadRequest {
        /**
         * URL or file path; cloud, share and local-music requests are deduplicated by objectId,
         * and MediaStore requests by dbId.
         */
        public String path;
        public long dbId;
        public String objectId;
        public int source;
        public ImageView imgRef;
        public DownloadCallBack callback;

        /**
         * Only cloud requests are rewritten: the port inside path is swapped for the proxy agent
         * port. With an empty path, no CcdiClient or a port of -1, the path stays unchanged and is
         * downloaded as it is.
         */
        public void replaceCloudProxyAgentPort() {
            if (this.source == SOURCE_CLOUD) {
                if (TextUtils.isEmpty(this.path)) {
                    L.e(TAG, "path is null, skip this action.");
                    return;
                }

                if (null == mCcdiClient) {
                    L.e("The necessary parameter is invalid. CcdiClient = " + String.valueOf(mCcdiClient));
                    return;
                }

                int proxyAgentPort = getProxyAgentPort();
                if (proxyAgentPort == -1) {
                    L.e(TAG, "CCD proxy agent port is invalid.");
                    return;
                }

                this.path = CloudMediaManager.replaceProxyAgentPort(this.path, proxyAgentPort);
            }
        }
    }

    public static abstract class DownloadCallBack {
        /**
         * Grid position of the item; the decode thread compares it with mBoundPos to drop requests
         * that have scrolled out of view.
         */
        protected int position;

        /**
         * Called only with a non-null bitmap, and on the decode, fetch or pool thread that
         * produced it, not on the thread that called download().
         */
        public abstract void run(Bitmap bitmap);
    }

    private final Context mContext;
    private final ContentResolver mResolver;
    /**
     * Guards queue polling, reads of mFinishTime and removals from the dedup maps, so that
     * finish() cannot clear them while a worker is using them.
     */
    private final Object mFinishLock = new Object();
    /**
     * True only while finish() runs; the decode thread skips polling and removeDownloadingMap does
     * nothing during that time.
     */
    private boolean mReadyToFinish = false;

    // thumbnail size
    private int mCacheWidth, mCacheHeight;
    /**
     * One of the THUMB_TYPE_* values; it picks the scaling in scaleBitmap and is part of both
     * database key forms.
     */
    private int mThumbType;
    // proxy agent info
    private int mProxyAgentPort = -1;

    /**
     * When false, scaleBitmap returns null for every input, so no thumbnail would be produced or
     * saved.
     */
    private boolean mThumbOnly = false;

    private ThumbsDBManager mThumbsManager;
    private CcdiClient mCcdiClient;

    // each time a downloadTask is created,
    // it will acquire one thread from threadPool
    private ThreadPoolExecutor mThreadPoll;
    /**
     * Maps a request key to its pool Future so finish() can cancel queued downloads; this map
     * exists only when the pool does.
     */
    private ConcurrentHashMap<String, Future<?>> mQueuedThreadPoolMap;

    // thread to make decoding bitmap
    private AwaitableThread mDecodeThread = null;
    // thread to make fetching image from network
    private AwaitableThread mFetchThread = null;

    // thread completed or not
    private boolean mIsCompleted = false;
    // time of the last finish()
    private long mFinishTime = 0L;

    // queue of non-cloud requests waiting for decoding
    private final Queue<DownloadRequest> mLocalNList = new ArrayDequeExt<DownloadRequest>();
    // queue of cloud requests waiting for decoding
    private final Queue<DownloadRequest> mCloudNList = new ArrayDequeExt<DownloadRequest>();
    // queue of requests waiting to be fetched by the fetch thread
    private final Queue<DownloadRequest> mFetchNQueue = new ConcurrentLinkedQueue<DownloadRequest>();

    // record queued requests by their key
    private final ConcurrentHashMap<String, DownloadRequest> mQueuedNormalItemMap = new ConcurrentHashMap<String, DownloadRequest>();
    /**
     * MediaStore requests are kept apart and keyed by dbId because they carry no objectId and may
     * have no path.
     */
    private final ConcurrentHashMap<Long, DownloadRequest> mQueuedNormalLocalItemMap = new ConcurrentHashMap<Long, DownloadRequest>();

    // record bound position of current GridView
    private int mBoundPos = -1;
    // record scroll direction
    private int mScrollDir = View.FOCUS_DOWN;
    // application type
    private int mAppType = 2;
    // use for have thumbnail folder init
    private boolean mThumbPathInited = false;

    /**
     * Content URI of the cloud media table, resolved once by initPsnUri and reused for orientation
     * reads and writes.
     */
    private Uri mPsnUri = null;

    /**
     * -1 means the cloud PC id has not been read from preferences yet.
     */
    private long mCloudPCId = -1;
    /**
     * Milliseconds the decode thread sleeps after each iteration at minimum priority; 0 turns the
     * pause off.
     */
    private final int mDecodeThreadSleepTime;
    /**
     * Priority the fetch thread is given at start and again each time it wakes from a real wait.
     */
    private final int mFetchThreadPriority;

    private Object mDownloadMutex;

    /**
     * Refreshed from preferences before each header or remote edit that uses it.
     */
    String mUserId = null;

    /**
     * Constructor of <code>ImageDownloader</code>
     */
    public ImageDownloader(Context context, boolean thumb_only, int appType, int threadSleepTime,
            int fetchThreadPriority) {
        // Starting the workers needs the cache size, thumb type, database manager and optional
        // pool to be set first, because the decode thread may poll as soon as it starts.
        Log.d(TAG, "ImageDownloader()" + thumb_only + "INSTANCE created:" + this.toString());
        mContext = context;
        // mThumbOnly is set to LOAD_THUMB_ONLY (true) here, which turns on the scaling branch of
        // scaleBitmap.
        mThumbOnly = LOAD_THUMB_ONLY;
        mResolver = mContext.getContentResolver();
        // Cache size in pixels from 148x100 density-independent units; at density 2.0 this is
        // 296x200. setThumbResolutionSize can change it later.
        mCacheWidth = (int) (148 * Graphic.getDensity(context));
        mCacheHeight = (int) (100 * Graphic.getDensity(context));
        mThumbType = THUMB_TYPE_CENTERCROP;
        // mAppType, which controls key hashing, headers and prefetch, comes from the package name;
        // the appType argument only selects the database manager and decides whether the pool
        // exists.
        mAppType = Sys.getAppType(context.getPackageName());
        mThumbsManager = new ThumbsDBManager(mContext, appType);
        // Only with appType 2 are the pool and its future map created. Without them the decode
        // thread sends every miss, network ones included, to the fetch thread.
        if (appType == 2) {
            mThreadPoll = (ThreadPoolExecutor) Executors.newFixedThreadPool(THREAD_POOL_SIZE);
            mQueuedThreadPoolMap = new ConcurrentHashMap<String, Future<?>>();
        }
        mDownloadMutex = new Object();
        mDecodeThreadSleepTime = threadSleepTime;
        mFetchThreadPriority = fetchThreadPriority;
        // startDecodeThread also starts the fetch thread, so both workers are running when the
        // constructor returns.
        initPhotoShareManager();
        startDecodeThread();
    }

    public ImageDownloader(Context context, boolean thumb_only, int appType) {
        // Uses the default 30 ms decode pause and a minimum-priority fetch thread.
        this(context, thumb_only, appType, THREAD_SLEEP_TIME, Thread.MIN_PRIORITY);

    }

    /**
     * On destroy of application
     */
    @Override
    public void finalize() {
        // Sets mIsCompleted so both worker loops end at their next check, and interrupts them to
        // break out of a wait or sleep. It then clears pending work through finish() and shuts the
        // pool down; any exception is printed and kept inside finalize.
        Log.v(TAG, "finalize() terminates ImageDownloader");

        try {
            mIsCompleted = true;
            if (mDecodeThread != null){
                mDecodeThread.interrupt();
            }
            if (mFetchThread != null){
                mFetchThread.interrupt();
            }

            finish();

            if (mThreadPoll != null) {
                mThreadPoll.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On destroy of Gallery Activity
     */
    public void finish() {
        // Raised before the lock is taken, so the decode thread stops taking requests and
        // isBeforeLatsFinish reports true while the queues are emptied.
        mReadyToFinish = true;

        synchronized (mFinishLock) {
            if (mDecodeThread != null)
            {
                Thread.yield();
            }
            if (mFetchThread != null)
            {
                Thread.yield();
            }
            // Any request whose start time is earlier than this stamp is later refused by
            // isBeforeLatsFinish, so its result is neither saved to the database nor queued for
            // fetching.
            mFinishTime = System.currentTimeMillis();

            mLocalNList.clear();
            mCloudNList.clear();
            mQueuedNormalItemMap.clear();
            mQueuedNormalLocalItemMap.clear();
            mFetchNQueue.clear();
            // Pool tasks are cancelled without interrupting (false), so a download already running
            // is left to finish; purge then drops the cancelled tasks from the executor's queue.
            if (null != mQueuedThreadPoolMap) {
                Collection<Future<?>> mysColl = mQueuedThreadPoolMap.values();
                for (Future<?> it : mysColl) {
                    if (it != null) {
                        it.cancel(false);
                    }
                }

                mQueuedThreadPoolMap.clear();
            }
            if (mThreadPoll != null) {
                mThreadPoll.purge();
            }
        }

        // The cached port is cleared, so the next cloud request asks for the port again through
        // getProxyAgentPort; clearing mBoundPos to -1 turns off scroll cancelling.
        mProxyAgentPort = -1;
        mBoundPos = -1;
        mScrollDir = View.FOCUS_DOWN;
        mReadyToFinish = false;
    }

    /**
     * Setting CcdiClient
     *
     * @param ccdiClient
     */
    public void setCcdiClient(CcdiClient ccdiClient) {
        // Read each time it is needed by getProxyAgentPort, excuteHttpDownload and the orientation
        // methods, so a client set after construction takes effect for later requests.
        mCcdiClient = ccdiClient;
    }

    /**
     * Setting bound position of current GridView
     *
     * @param position
     *            First visible position of GridView
     * @param downOrUp
     *            scroll direction
     */
    public void setBoundPos(int position, int downOrUp) {
        mBoundPos = position;
        mScrollDir = downOrUp;
    }

    /**
     * Init Photo Share Manager
     */
    private void initPhotoShareManager() {
        // Builds the share manager once; if the build throws, the field stays null and
        // ensureShareManagerInited tries again before a share download.
        if (null == mPhotoShareManager) {
            try {
                mPhotoShareManager = new MediaObjectBuilder(mContext).setCcdiClient(mCcdiClient).setTitleId("YOUR_TITLE_ID").buildPhotoShareManager();
                Log.i(TAG, "Init() success");
            } catch (AcerCloudIllegalStateException e) {
                Log.e(TAG, "Init() exception: " + e.getMessage());
                mPhotoShareManager = null;
            }
        }
    }

    /**
     * Add request to General queue
     *
     * @param path
     * @param objectId
     * @param callback
     * @param source
     * @return
     */
    private boolean addRequestToGeneralQueue(String path, String objectId, DownloadCallBack callback, int source) {
        // Cloud, share and local-music requests go to the cloud list keyed by objectId; all others
        // go to the local list keyed by path. These keys must match forceDownload and
        // removeDownloadingMap, or an entry would stay in the map and later requests for that item
        // would be ignored.
        DownloadRequest n = new DownloadRequest();
        n.path = path;
        n.callback = callback;
        n.source = source;
        n.objectId = objectId;

        if (SOURCE_CLOUD == source || SOURCE_ACER_SHARE == source || isLocalMusicRequest(n.source)) {
            mCloudNList.add(n);
            mQueuedNormalItemMap.put(objectId, n);
        } else {
            mLocalNList.add(n);
            mQueuedNormalItemMap.put(path, n);
        }

        return true;
    }

    /**
     * Add request to General queue
     *
     * @param dbId
     * @param callback
     * @param source
     * @return
     */
    private boolean addRequestToGeneralQueue(long dbId, DownloadCallBack callback, int source) {
        // A MediaStore request with only a dbId; the fetch thread will then use MediaStore's own
        // thumbnail.
        DownloadRequest n = new DownloadRequest();
        n.dbId = dbId;
        n.callback = callback;
        n.source = source;

        mLocalNList.add(n);
        mQueuedNormalLocalItemMap.put(dbId, n);

        return true;
    }

    /**
     * Add request to General queue
     *
     * @param path
     * @param dbId
     * @param callback
     * @param source
     * @return
     */
    private boolean addRequestToGeneralQueue(String path, long dbId, DownloadCallBack callback, int source) {
        // A MediaStore request with a file path as well; the fetch thread tries decoding the file
        // before falling back to MediaStore.
        DownloadRequest n = new DownloadRequest();
        n.path = path;
        n.dbId = dbId;
        n.callback = callback;
        n.source = source;

        mLocalNList.add(n);
        mQueuedNormalLocalItemMap.put(dbId, n);

        return true;
    }

    /**
     * Is empty request queue
     *
     * @param isCloud
     * @return true for empty request queue and false for non-empty request queue
     */
    private boolean isEmptyGeneralRequestQueue(boolean isCloud) {
        // Returns true when the chosen list (cloud or local) has no entries.
        return isCloud ? (mCloudNList.size() <= 0 ? true : false) : (mLocalNList.size() <= 0 ? true : false);
    }

    /**
     * For app type 0, camera-roll requests are queued and keyed like cloud requests, by objectId.
     */
    private boolean isLocalMusicRequest(int source) {
        return (mAppType == 0 && source == SOURCE_CAMERA_ROLL);
    }

    /**
     * Get request from general queue
     *
     * @param isCloud
     * @return
     */
    private DownloadRequest getRequestFromGeneralQueue(boolean isCloud) {
        // poll returns null on an empty list; exceptions are swallowed, so a failing poll also
        // yields null and the caller treats it as "nothing to do".
        DownloadRequest NextRequests = null;
        try {
            NextRequests = isCloud ? mCloudNList.poll() : mLocalNList.poll();
        } catch (Exception e) {
        } // eat exception

        return NextRequests;
    }

    /**
     * Define the fetch thread to fetch pictures from network or local files
     *
     * @return Thread
     */
    private Thread startFetchThread() {
        // Returns the existing thread if it was already started, so only one fetch thread runs per
        // instance.
        if (mFetchThread != null) {
            return mFetchThread;
        }

        mFetchThread = new AwaitableThread(new Runnable() {
            @Override
            public void run() {
                // Takes one request per pass: camera roll is decoded from the file, MediaStore
                // sources use the file or MediaStore, and DLNA, cloud or share requests are
                // downloaded because no pool took them.
                while (!mIsCompleted) {
                    long startFetchTime = System.currentTimeMillis();
                    DownloadRequest n = null;

                    if (!mFetchNQueue.isEmpty()) {
                        n = mFetchNQueue.poll();
                    }

                    if (n != null) {
                        Bitmap bitmap;
                        if (n.source == SOURCE_CAMERA_ROLL) {
                            // decode thumbnail from the camera roll file
                            bitmap = decodeThumbFromCRS(n.path, startFetchTime);
                        } else if (n.source == SOURCE_MEDIA_STORE || n.source == SOURCE_VIDEO_MEDIA_STORE) {
                            bitmap = getThumbFromMediaStore(n.path, n.dbId, n.source, startFetchTime);
                        } else {
                            // download from network
                            bitmap = downloadBitmap(n, startFetchTime);
                        }
                        // On failure the callback is not called; the key is removed either way, so
                        // a later download() for the same item can queue it again.
                        if (!completeDownload(bitmap, n)) {
                            Log.v(TAG, " Cancel for FAIL to decode/download. url = " + n.path);
                        }

                        removeDownloadingMap(n);
                    } else {
                        // Empty queue: await returns true only when the thread really slept (await
                        // lowered its priority first), so the priority is restored only in that
                        // case.
                        try {
                            if (mFetchThread.await(mFetchThread)) {
                                mFetchThread.setPriority(mFetchThreadPriority);
                            }
                        } catch (InterruptedException e) {
                            Log.i(TAG, "FetchUQueue interruptted");
                        }
                    }
                } // end while (!mIsCompleted)
            }
        });
        mFetchThread.setPriority(mFetchThreadPriority);
        mFetchThread.start();
        return mFetchThread;
    }

    /**
     * Passed to the queue helpers: true selects the cloud list, !FROM_CLOUD the local list.
     */
    private final boolean FROM_CLOUD = true;

    /**
     * Define the decode thread to control the thread pool and signal the fetch thread to fetch from network
     *
     * @return Thread
     */
    private Thread startDecodeThread() {
        // Returns the existing thread if it was already started; otherwise this also starts the
        // fetch thread below.
        if (mDecodeThread != null) {
            return mDecodeThread;
        }

        mDecodeThread = new AwaitableThread(new Runnable() {
            @Override
            public void run() {
                while (!mIsCompleted) {
                    DownloadRequest n = null;
                    boolean signalFetchThread = false;
                    long startTaskTime = System.currentTimeMillis();

                    // While finish() runs, the loop keeps going without taking any request,
                    // leaving finish() to clear the queues.
                    if (!mReadyToFinish) {
                        // multi-thread protection for mFinishTime
                        synchronized (mFinishLock) {
                            // Local requests always come first: a cloud request is taken only when
                            // the local list is empty.
                            if (!isEmptyGeneralRequestQueue(!FROM_CLOUD)) {
                                n = getRequestFromGeneralQueue(!FROM_CLOUD);
                            } else if (!isEmptyGeneralRequestQueue(FROM_CLOUD)) {
                                n = getRequestFromGeneralQueue(FROM_CLOUD);
                            }
                        }

                        try {
                            if (n != null) {
                                // check if should abort task due to scrolling
                                boolean isToBeCanelTask = false;
                                // Scroll cancelling: when scrolling down, positions above the
                                // bound are dropped; when scrolling up, positions below it. For
                                // example, with bound 40 scrolling down, position 30 is dropped
                                // and 45 is kept. A bound of -1 turns this off, and continue also
                                // skips the pause.
                                if (mBoundPos >= 0 && n.callback != null) {
                                    int pos = n.callback.position;

                                    isToBeCanelTask |= mScrollDir == View.FOCUS_DOWN && pos < mBoundPos;
                                    isToBeCanelTask |= mScrollDir == View.FOCUS_UP && pos > mBoundPos;

                                    if (isToBeCanelTask) {
                                        removeDownloadingMap(n);
                                        continue;
                                    }
                                }

                                Bitmap bitmap;
                                // Looks in the database first; a hit is delivered right here
                                // without any file access or network call.
                                if (n.source == SOURCE_MEDIA_STORE || n.source == SOURCE_VIDEO_MEDIA_STORE) {
                                    // try to load scaled-down bitmap
                                    bitmap = loadScaledLocalThumbFromDB(n.dbId, n.source);
                                } else {
                                    // try to load scaled-down bitmap
                                    bitmap = loadFromDB(n, LOAD_THUMB_ONLY);
                                }

                                // deliver the cached bitmap if there is one
                                if (!completeDownload(bitmap, n)) {
                                    // A request that started before the latest finish() is dropped
                                    // here instead of being fetched.
                                    if (!isBeforeLatsFinish(startTaskTime)) {
                                        // declare required-to-download, signal fetch-thread later
                                        if (mThreadPoll != null
                                                && (n.source == SOURCE_DLNA || n.source == SOURCE_CLOUD || n.source == SOURCE_ACER_SHARE)) {
                                            // start a thread to fetch non-loaded image retrieved from http
                                            DownloadRunnable task = new DownloadRunnable(n);
                                            // The pool is used only for DLNA, cloud and share
                                            // misses, and only when the pool exists. The future is
                                            // stored under the same key DownloadRunnable removes
                                            // when it ends.
                                            Future<?> future = mThreadPoll.submit(task);
                    String requestKey = (n.source == SOURCE_CLOUD || n.source == SOURCE_ACER_SHARE) ? n.objectId : n.path;
                                            if (null != mQueuedThreadPoolMap) {
                                                mQueuedThreadPoolMap.put(requestKey, future);
                                            }
                                        } else {
                                            // Camera-roll and MediaStore misses, and network
                                            // misses when there is no pool, are handed to the
                                            // single fetch thread.
                                            mFetchNQueue.add(n);
                                            signalFetchThread = true;
                                        }
                                    } else {
                                        // mark the task as completed, thus can be retrieved again
                                        removeDownloadingMap(n);
                                    }
                                } // end if downloadAndDisplay
                                else {
                                    // mark the task as completed, thus can be retrieved again
                                    removeDownloadingMap(n);
                                }
                            } // end if (n != null)
                            else {
                                // signal itself to wait, because queue is empty
                                if (mDecodeThread.await(mDecodeThread)) {
                                    // Restores normal priority only after a real wait, since await
                                    // lowered it to minimum before sleeping.
                                    mDecodeThread.setPriority(Thread.NORM_PRIORITY);
                                }
                            } // end if (n == null)

                            // signal after decoding
                            if (signalFetchThread) {
                                // Signalled after the request is queued; if the fetch thread is
                                // not waiting yet, the signal is kept and its next await returns
                                // at once, so the request is not missed.
                                mFetchThread.signal();
                            }

                            // control scroll smoothness
                            if (mDecodeThreadSleepTime > 0) {
                                // Sleeps at minimum priority between requests to leave CPU time
                                // for scrolling; with the default this is 30 ms per request.
                                mDecodeThread.setPriority(Thread.MIN_PRIORITY);
                                Thread.sleep(mDecodeThreadSleepTime);
                                mDecodeThread.setPriority(Thread.NORM_PRIORITY);
                            }
                        } catch (InterruptedException e) {
                            Log.i(TAG, "DecodeThread interruptted");
                        }
                    } // end if (!mReadyToFinish)
                } // end while (!mIsCompleted)
                Log.v(TAG, " run() mDecodeThread is terminated");
            }
        });
        // Cleared before start so both loops run; a finalize that ran earlier would otherwise stop
        // them at once.
        mIsCompleted = false;
        mDecodeThread.start();
        startFetchThread();
        return mDecodeThread;
    }

    /**
     * Complete the decode task
     *
     * @param bitmap
     * @param n
     * @return
     */
    private boolean completeDownload(Bitmap bitmap, DownloadRequest n) {
        // Returns true exactly when the bitmap is non-null; a null callback still counts as
        // delivered. The callback runs on whichever worker calls this.
        if (bitmap != null) {

            if (n.callback != null) {
                n.callback.run(bitmap);
            }

            return true;
        }
        return false;
    }

    /**
     * Is the time before last finish
     *
     * @param startTaksTime
     * @return
     */
    private boolean isBeforeLatsFinish(long startTaksTime) {
        // True while finish() is running, or when the last finish time is later than the start
        // time. Example: a task starts at 1000 and finish() stamps 1500, so 1500 > 1000 and the
        // task is refused. Before the first finish mFinishTime is 0, so nothing is refused.
        if (!mReadyToFinish) {
            synchronized (mFinishLock) {
                if (mFinishTime <= startTaksTime) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Remove downloading hash map
     *
     * @param n
     */
    private void removeDownloadingMap(DownloadRequest n) {
        // Skipped while finishing because finish() clears the maps itself. MediaStore requests are
        // removed by dbId; all others by objectId or path, using the same rule as forceDownload.
        if (!mReadyToFinish) {
            String requestKey;
            boolean fromLocal = (n.source == SOURCE_MEDIA_STORE || n.source == SOURCE_VIDEO_MEDIA_STORE);

            synchronized (mFinishLock) {
                if (fromLocal) {
                    if (null != mQueuedNormalLocalItemMap && mQueuedNormalLocalItemMap.containsKey(n.dbId)) {
                        mQueuedNormalLocalItemMap.remove(n.dbId);
                    }
                } else {
                    requestKey = n.source == SOURCE_CLOUD || n.source == SOURCE_ACER_SHARE || isLocalMusicRequest(n.source) ? n.objectId : n.path;
                    if (null != mQueuedNormalItemMap && mQueuedNormalItemMap.containsKey(requestKey)) {
                        mQueuedNormalItemMap.remove(requestKey);
                    }
                }
            }
        }
    }

    /**
     * Try to retrieve bitmap from cache or network insert into current queue
     *
     * @param path
     * @param objectId
     * @param dbId
     * @param callback
     * @param source
     */
    public void download(String path, String objectId, long dbId, DownloadCallBack callback, int source) {
        // containLocalPath is true when the identifier is missing: dbId < 0 for MediaStore
        // sources, a null path for others. Cloud and share also need a non-empty objectId. For
        // example, MediaStore with dbId 12 and a null path passes and is sent to the dbId-only
        // queue.
        boolean containLocalPath = source == SOURCE_MEDIA_STORE || source == SOURCE_VIDEO_MEDIA_STORE ? dbId < 0 : path == null;
        boolean isDownloadFail = source == SOURCE_CLOUD ? containLocalPath || objectId == null || objectId.equals("") : containLocalPath;

        if (source == SOURCE_ACER_SHARE) {
            isDownloadFail = isDownloadFail || objectId == null || objectId.equals("");
        }

        if (callback == null || isDownloadFail) {
            Log.v(TAG, "download() error, path or callback is null");
            return;
        }

        switch (source) {
        case SOURCE_DLNA:
        case SOURCE_CLOUD:
        case SOURCE_CAMERA_ROLL:
        case SOURCE_ACER_SHARE:
            forceDownload(path, objectId, callback, source);
            break;
        case SOURCE_MEDIA_STORE:
        case SOURCE_VIDEO_MEDIA_STORE:
            // With no path, only the dbId can be used, so MediaStore's own thumbnail is the only
            // source.
            if (path == null || path.equals(""))
                forceDownload(dbId, callback, source);
            else
                forceDownload(path, dbId, callback, source);
            break;
        default:
            break;
        }
    }

    /**
     * Get video/image thumbnail from media store
     *
     * @param dbId
     * @return
     */
    private Bitmap getThumbFromMediaStore(long dbId, int source, long startFetchTime) {
        // Gets MediaStore's mini thumbnail and scales it to the cache size. It is saved before
        // rotation, so the database keeps unrotated pixels and the angle separately;
        // loadScaledLocalThumbFromDB rotates on read.
        Bitmap bitmap = null;
        int orientation = getAngleFromMediaStore(dbId);

        if (source == SOURCE_MEDIA_STORE) {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(mResolver, dbId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } else {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(mResolver, dbId, MediaStore.Video.Thumbnails.MINI_KIND, null);
        }

        bitmap = scaleBitmap(bitmap);
        if (bitmap != null) {
            saveBitmap(dbId, bitmap, orientation, source, startFetchTime);
            if (orientation != 0)
                bitmap = rotateBitmap(bitmap, orientation, true);
        }

        return bitmap;
    }

    /**
     * Get video/image thumbnail from media store
     *
     * @param dbId
     * @return
     */
    private Bitmap getThumbFromMediaStore(String path, long dbId, int source, long startFetchTime) {

        // An empty path falls back to the dbId-only variant.
        Bitmap bitmap = null;
        if (path == null || path.equals("")) {
            return getThumbFromMediaStore(dbId, source, startFetchTime);
        }

        // The angle comes from MediaStore's ORIENTATION column, not from EXIF, even when the file
        // itself is decoded below.
        int orientation = getAngleFromMediaStore(dbId);

        // Images try the file first (embedded EXIF thumbnail or sampled full decode), then
        // MediaStore's mini thumbnail; videos try the file through the metadata retriever, then
        // MediaStore's video thumbnail.
        if (source == SOURCE_MEDIA_STORE) {
            Object[] thumbObject = getImageThumbnail(path);
            if (thumbObject != null) {
                bitmap = (Bitmap) thumbObject[KEY_BITMAP];
            }

            if (bitmap == null) {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(mResolver, dbId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
        } else {
            bitmap = getVideoThumbnail(path);
            if (bitmap == null) {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(mResolver, dbId, MediaStore.Video.Thumbnails.MINI_KIND, null);
            }
        }
        bitmap = scaleBitmap(bitmap);
        if (bitmap == null) {
            return null;
        }
        saveBitmap(dbId, bitmap, orientation, source, startFetchTime);
        if (orientation != 0)
            bitmap = rotateBitmap(bitmap, orientation, true);
        return bitmap;
    }

    /**
     * Largest whole factor that still keeps both sides at or above the cache size. Example:
     * 4000x3000 with a 296x200 cache gives min(13, 15) = 13. Images smaller than the cache give 0,
     * which is raised to 1.
     */
    private int computeSampleSize(int w, int h) {
        int result = Math.min(w / mCacheWidth, h / mCacheHeight);

        if (result <= 1) {
            result = 1;
        }

        return result;
    }

    /**
     * Returns {bitmap, orientation in degrees}, or null when the path is null, the cache size is
     * not positive, or nothing could be decoded.
     */
    private Object[] getImageThumbnail(String imagePath) {
        Bitmap bitmap = null;
        int orientation = 0;

        if (imagePath == null) {
            return null;
        }

        if (mCacheWidth <= 0 || mCacheHeight <= 0) {
            return null;
        }

        String filePath = imagePath;

        if (filePath != null) {
            try {
                ExifInterface exif = new ExifInterface(filePath);

                if (exif != null) {
                    byte[] exifThumbnail = exif.getThumbnail();
                    if (exifThumbnail != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        // A bounds-only pass: no pixels are decoded, only outWidth and outHeight
                        // are filled, to check that the EXIF thumbnail is big enough.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(exifThumbnail, 0, exifThumbnail.length, options);
                        // The embedded thumbnail is used only when both of its sides are at least
                        // the cache size; smaller ones fall through to decoding the full file.
                        if (options.outWidth >= mCacheWidth && options.outHeight >= mCacheHeight) {
                            options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight);
                            options.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeByteArray(exifThumbnail, 0, exifThumbnail.length, options);
                        }
                    }
                    // The EXIF orientation tag is turned into degrees by Sys.getExifAngleMapping;
                    // a missing tag counts as ORIENTATION_NORMAL.
                    orientation = Sys.getExifAngleMapping(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                }

                // Fallback: the same FileDescriptor is used for the bounds pass and then the
                // sampled pixel pass.
                if (bitmap == null) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(filePath);
                        FileDescriptor fd = fis.getFD();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFileDescriptor(fd, null, options);
                        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight);
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (Throwable t) {
                                Log.w(TAG, "close fail", t);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "fail to get image thumbnail", t);
            }
        }

        // A null bitmap gives null even if an orientation was read, so callers test the array
        // before indexing it.
        return (bitmap == null) ? null : new Object[] { bitmap, orientation };
    }

    /**
     * Uses the platform MediaMetadataRetriever through reflection. At or below GINGERBREAD it
     * calls captureFrame; later it prefers the embedded picture and falls back to getFrameAtTime.
     * Any failure is logged and null returned, and release runs in finally.
     */
    public Bitmap getVideoThumbnail(String path) {
        Bitmap bitmap = null;

        if (path == null) {
            return null;
        }

        String filePath = path;

        if (filePath != null) {
            Class<?> classRetriever = null;
            Object objRetriever = null;
            byte[] embeddedPic;

            try {
                classRetriever = Class.forName("android.media.MediaMetadataRetriever");
                objRetriever = classRetriever.newInstance();
                Method method = classRetriever.getMethod("setDataSource", String.class);
                method.invoke(objRetriever, filePath);

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
                    bitmap = (Bitmap) classRetriever.getMethod("captureFrame").invoke(objRetriever);
                } else {
                    embeddedPic = (byte[]) classRetriever.getMethod("getEmbeddedPicture").invoke(objRetriever);

                    if (embeddedPic != null) {
                        bitmap = BitmapFactory.decodeByteArray(embeddedPic, 0, embeddedPic.length);
                    }
                    if (bitmap == null) {
                        bitmap = (Bitmap) classRetriever.getMethod("getFrameAtTime").invoke(objRetriever);
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "fail to get video thumbnail", t);
            } finally {
                if (objRetriever != null) {
                    try {
                        classRetriever.getMethod("release").invoke(objRetriever);
                    } catch (Exception e) {
                        // technically, the Reflection, method or retriever
                        // should never be null here
                        // yet it may exist the case including but not
                        // limited to differences on vendor's build
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Get thumbnail from Camera Roll and save it to the thumbnail DB.
     *
     * @param uri
     * @param startFetchTime
     * @return
     */
    private Bitmap decodeThumbFromCRS(String uri, long startFetchTime) {
        // Produces a result only through getImageThumbnail; the scaled copy is saved under the
        // camera-roll table before it is rotated for display.
        Bitmap bitmap = null;
        String dbKey = uri;

        try {
            // get cached thumbnail
            Object[] thumbObject = getImageThumbnail(uri);
            if (thumbObject != null) {
                bitmap = (Bitmap) thumbObject[KEY_BITMAP];
                int orientation = (Integer) thumbObject[KEY_ORIENTATION];
                bitmap = scaleBitmap(bitmap);

                if (bitmap == null) {
                    return null;
                }
                // C1 keys thumbnails by the hashed cloud key
                if (mAppType == 0) {
                    // For app type 0 the key is the MD5 of the cloud key parsed from the URL, the
                    // same key loadFromDB builds, so the saved row can be found again.
                    dbKey = Sys.md5(Sys.parseCloudKeyFromUrl(uri));
                }
                saveBitmap(dbKey, bitmap, SOURCE_CAMERA_ROLL, orientation, true, startFetchTime);
                if (orientation != 0) {
                    bitmap = rotateBitmap(bitmap, orientation, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Force download image from network
     *
     * @param path
     * @param objectId
     * @param callback
     * @param source
     */
    private void forceDownload(String path, String objectId, DownloadCallBack callback, int source) {
        // Skips requests whose key is already queued, so a second callback for the same item is
        // dropped and only the first one is served. The signal wakes the decode thread or is kept
        // for its next await.
        try {
            String requestKey;

            if (path == null || "".equals(path)) {
                Log.v(TAG, "forceDownload() null URL, identifyBy = " + source);
                return;
            }

            requestKey = source == SOURCE_CLOUD || source == SOURCE_ACER_SHARE || isLocalMusicRequest(source) ? objectId : path;

            if (!mQueuedNormalItemMap.containsKey(requestKey)) {
                addRequestToGeneralQueue(path, objectId, callback, source);
                if (mDecodeThread != null) {
                    mDecodeThread.signal();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same deduplication, keyed by dbId; a negative id is rejected.
     */
    private void forceDownload(long dbId, DownloadCallBack callback, int source) {
        try {
            if (dbId < 0) {
                Log.v(TAG, "forceDownload() invalid dbId, dbId = " + dbId);
                return;
            }

            if (!mQueuedNormalLocalItemMap.containsKey(dbId)) {
                addRequestToGeneralQueue(dbId, callback, source);
                if (mDecodeThread != null) {
                    mDecodeThread.signal();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the dbId variant, but the path is kept so the fetch thread can decode the file
     * first.
     */
    private void forceDownload(String path, long dbId, DownloadCallBack callback, int source) {
        try {
            if (path == null || "".equals(path)) {
                Log.v(TAG, "forceDownload() invalid path, path = null");
                return;
            }
            if (path.equals("")) {
                Log.v(TAG, "forceDownload() invalid path, path is empty");
                return;
            }
            if (dbId < 0) {
                Log.v(TAG, "forceDownload() invalid dbId, dbId = " + dbId);
                return;
            }

            if (!mQueuedNormalLocalItemMap.containsKey(dbId)) {
                addRequestToGeneralQueue(path, dbId, callback, source);
                if (mDecodeThread != null) {
                    mDecodeThread.signal();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting for thumbnail size
     *
     * @param width
     * @param height
     */
    public void setThumbResolutionSize(int width, int height) {
        // Changes both the decode target and every cache key, so thumbnails cached under the old
        // size are no longer found.
        mCacheWidth = width;
        mCacheHeight = height;
    }

    /**
     * Setting for scale type of thumbnail
     *
     * @param type
     */
    public void setThumbCropType(int type) {
        // Changes the scaling and the cache keys; rows stored under another type are not found.
        mThumbType = type;
    }

    public ThumbsDBManager getThumbsDBManager() {
        return mThumbsManager;
    }

    /**
     * Skipped when a finish() came after startFetchTime. The bitmap is stored as JPEG at quality
     * 90. Scaled rows of DLNA, cloud and camera roll are keyed by path plus the size/type string;
     * the share source uses path alone in both branches, so its scaled and full copies share one
     * row.
     */
    public void saveBitmap(String path, Bitmap bitmap, int source, int orientation, boolean scaled, long startFetchTime) {
        if (bitmap == null) {
            return;
        }

        if (isBeforeLatsFinish(startFetchTime)) {
            return;
        }

        final byte[] picture;

        try {
            // encode bitmap to bytes
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(CompressFormat.JPEG, COMPRESS_QUILITY, out);
            picture = out.toByteArray();
            if (null == picture)
                return; // prevent from NullPointerException
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return;
        }

        if (scaled) {
            String dbSubIdentify = getDBSubIdentifyWithThumbSettings();

            switch (source) {
            case SOURCE_DLNA:
                mThumbsManager.insertDlnaThumbnail(path, dbSubIdentify, picture, orientation);
                break;
            case SOURCE_CLOUD:
                mThumbsManager.insertCloudThumbnail(path, dbSubIdentify, picture, orientation);
                break;
            case SOURCE_CAMERA_ROLL:
                mThumbsManager.insertCRSThumbnail(path, dbSubIdentify, picture, orientation);
                break;
            case SOURCE_ACER_SHARE:
                mThumbsManager.insertShareThumbnail(path, picture, orientation);
                break;
            case SOURCE_MEDIA_STORE:
            case SOURCE_VIDEO_MEDIA_STORE:
            default:
                // code never used
                break;
            }
        } else
        { // original image
            switch (source) {
            case SOURCE_DLNA:
                mThumbsManager.insertDlnaOriginThumbnail(path, picture, orientation);
                break;
            case SOURCE_CLOUD:
                mThumbsManager.insertCloudOriginThumbnail(path, picture, orientation);
                break;
            case SOURCE_CAMERA_ROLL:
                break;
            case SOURCE_ACER_SHARE:
                mThumbsManager.insertShareThumbnail(path, picture, orientation);
                break;
            case SOURCE_MEDIA_STORE:
            case SOURCE_VIDEO_MEDIA_STORE:
            default:
                // not used
                break;
            }
        }
    }

    /**
     * Skipped for a negative id, a missing or recycled bitmap, or a request started before the
     * last finish().
     */
    public void saveBitmap(long dbId, Bitmap bitmap, int orientation, int source, long startFetchTime) {
        if (dbId < 0 || bitmap == null || bitmap.isRecycled() || isBeforeLatsFinish(startFetchTime)) {
            return;
        }

        final long param;
        final byte[] picture;

        // The key packs type, thumb type and size; 0 means a non-MediaStore source, which has no
        // row here.
        param = getScaledParam(source);
        if (param == 0) {
            return; // other sources cannot pass the scaled param
        }

        try {
            // encode bitmap to bytes
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(CompressFormat.JPEG, COMPRESS_QUILITY, out);
            picture = out.toByteArray();

            if (null == picture)
                return; // prevent from NullPointerException
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return;
        }

        mThumbsManager.insertLocalThumbnail(dbId, param, picture, orientation);
    }

    /**
     * Returns true when at least one row was deleted; MediaStore and share sources always return
     * false.
     */
    public boolean deleteThumbFromDB(String bitmapPath, int source) {
        boolean result = false;

        switch (source) {
        case SOURCE_DLNA:
            result = mThumbsManager.deleteDlnaThumbnail(bitmapPath) > 0 ? true : false;
            break;
        case SOURCE_CLOUD:
            result = mThumbsManager.deleteCloudthumbnail(bitmapPath) > 0 ? true : false;
            break;
        case SOURCE_CAMERA_ROLL:
            result = mThumbsManager.deleteCRSthumbnail(bitmapPath) > 0 ? true : false;
            break;
        case SOURCE_MEDIA_STORE:
        case SOURCE_VIDEO_MEDIA_STORE:
        default:
            // case branch never used
            break;
        }

        return result;
    }

    /**
     * Removes the local thumbnail rows for this dbId; true when any row was deleted.
     */
    public boolean deleteScaledLocalThumbFromDB(long dbId) {
        return mThumbsManager.deleteLocalThumbnail(dbId) > 0;
    }

    /**
     * Save the picture into internal storage
     *
     * @param path
     *            path to prepare mapping name
     * @param entity
     *            http entity object
     * @return the saved file path, or null if no cache file name could be made
     */
    public String savePNG(String path, HttpEntity entity) {
        // The cache file name comes from Sys.getCacheFilename for the path; null aborts with no
        // file written.
        String filename = Sys.getCacheFilename(path, mThumbOnly);
        if (filename == null) {
            Log.e(TAG, "file " + path + " download fail");
            return null;
        } else {
            File cache_dir = mContext.getCacheDir();

            // pass 1: dummy file without postfix ext
            File dummy = new File(cache_dir, filename + ".jpg.part");
            Log.i(TAG, path + " file save to " + filename + ".jpg");

            FileOutputStream output = null;
            try {
                // Written under a ".jpg.part" name and renamed afterwards, so the ".jpg" name
                // appears only through the rename.
                output = new FileOutputStream(dummy);
                // pass 2: copy to files
                entity.writeTo(output);

                output.flush();
                output.close();
            } catch (IOException e) {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
                dummy.delete();
            }

            dummy.renameTo(new File(cache_dir, filename + ".jpg"));

            // The returned string is the final ".jpg" path inside the app cache directory.
            return cache_dir + "/" + filename + ".jpg";
        }
    }

    private Bitmap loadFromDB(DownloadRequest n, boolean thumb_only) {
        ThumbItem storedBitmap = null;
        // Cloud and share are keyed by objectId, others by path; for app type 0 every non-DLNA
        // source uses the hashed cloud key instead, the same as downloadBitmap and
        // decodeThumbFromCRS.
        String sourceId = n.source == SOURCE_CLOUD || n.source == SOURCE_ACER_SHARE ? n.objectId : n.path;

        if (mAppType == 0 && n.source != SOURCE_DLNA) { // C1 enhancement for generating hash-code path directly by cloud key.
            sourceId = Sys.md5(Sys.parseCloudKeyFromUrl(n.path));
        }

        // Thumbnail tables for DLNA, cloud and camera roll also match the size/type string, so a
        // change of size or crop type misses. For cloud and share, the stored angle is replaced by
        // the request item's angle, even when that is 0.
        if (thumb_only) {
            String dbSubIdentify = getDBSubIdentifyWithThumbSettings();

            switch (n.source) {
            case SOURCE_DLNA:
                storedBitmap = mThumbsManager.getDlnaThumbnails(sourceId, dbSubIdentify);
                break;
            case SOURCE_CLOUD:
                storedBitmap = mThumbsManager.getCloudThumbnail(sourceId, dbSubIdentify);
                if (storedBitmap != null) {
                    int orientation = getAngleFromRequest(n);

                    storedBitmap.setOrientation(orientation);
                }
                break;
            case SOURCE_CAMERA_ROLL:
                storedBitmap = mThumbsManager.getCRSThumbnail(sourceId, dbSubIdentify);
                break;
            case SOURCE_ACER_SHARE:
                storedBitmap = mThumbsManager.getShareThumbnail(sourceId);
                if (storedBitmap != null) {
                    int orientation = getAngleFromRequest(n);

                    storedBitmap.setOrientation(orientation);
                }
                break;
            case SOURCE_MEDIA_STORE:
            case SOURCE_VIDEO_MEDIA_STORE:
            default:
                break;
            }
        } else {
            // Full-size lookups: camera-roll and MediaStore sources have no such table and always
            // give null.
            switch (n.source) {
            case SOURCE_DLNA:
                storedBitmap = mThumbsManager.getDlnaOriginThumbnails(sourceId);
                break;
            case SOURCE_CLOUD:
                storedBitmap = mThumbsManager.getCloudOriginThumbnails(sourceId);
                break;
            case SOURCE_CAMERA_ROLL:
                break;
            case SOURCE_ACER_SHARE:
                storedBitmap = mThumbsManager.getShareThumbnail(sourceId);
                break;
            case SOURCE_MEDIA_STORE:
            case SOURCE_VIDEO_MEDIA_STORE:
            default:
                break;
            }
        }

        // Decoded with purgeable pixels; when an angle is set, the decoded bitmap is rotated and
        // the unrotated one is recycled.
        Bitmap bitmap = null;
        if (storedBitmap != null && storedBitmap.getData() != null) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            makeBmpOptionCommonSetting(opt);
            bitmap = BitmapFactory.decodeByteArray(storedBitmap.getData(), 0, (int) storedBitmap.getDataSize(), opt);
            if (storedBitmap.getOrientation() != 0) {
                bitmap = rotateBitmap(bitmap, storedBitmap.getOrientation(), true);
            }
        }

        return bitmap;
    }

    /**
     * Looks up the row keyed by dbId and getScaledParam, so only thumbnails made with the current
     * size and type are found.
     */
    private Bitmap loadScaledLocalThumbFromDB(long dbId, int localSource) {
        Bitmap bitmap = null;

        long param = getScaledParam(localSource);
        ThumbItem storedBitmap = mThumbsManager.getLocalThumbnail(dbId, param);

        if (storedBitmap != null && storedBitmap.getData() != null) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            makeBmpOptionCommonSetting(opt);
            bitmap = BitmapFactory.decodeByteArray(storedBitmap.getData(), 0, (int) storedBitmap.getDataSize(), opt);
            if (storedBitmap.getOrientation() != 0) {
                bitmap = rotateBitmap(bitmap, storedBitmap.getOrientation(), true);
            }
        }

        return bitmap;
    }

    /**
     * Size/type string used in thumbnail keys; 296x200 with centre crop gives "296x200_0".
     */
    public String getDBSubIdentifyWithThumbSettings() {
        return String.format("%dx%d_%d", mCacheWidth, mCacheHeight, mThumbType);
    }

    /**
     * Get the scaled parameter used to query MediaStore thumbnails in the DB.
     *
     * @param source
     * @return 0 for sources other than MediaStore
     */
    public long getScaledParam(int source) {
        // Packs ((1000 * (10 * type + thumbType) + width) * 1000) + height. Example: photo (1),
        // centre crop (0), 296x200: 10, then 10296, then 10296000, then 10296200. The fields stay
        // apart while width and height are below 1000.
        long param = 0;
        long typeValue = 0;

        if (source == SOURCE_MEDIA_STORE || source == SOURCE_VIDEO_MEDIA_STORE) {
            typeValue = source == SOURCE_MEDIA_STORE ? SCALED_PARAM_PHOTO : SCALED_PARAM_VIDEO;
            param = ((1000l * ((10l * typeValue) + mThumbType) + mCacheWidth) * 1000l) + mCacheHeight;
        }

        return param;
    }

    /**
     * Copies until read returns -1; it does not close either stream, which stays the caller's job.
     */
    public void copy(InputStream src, OutputStream dst) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = src.read(b)) != -1) {
            dst.write(b, 0, read);
        }
    }

    /**
     * Concept illustration for decoding pipe-line
     *
     * @param n
     * @param httpgetStartTime
     * @return Decoded Bitmap
     */
    private Bitmap downloadBitmap(DownloadRequest n, long httpgetStartTime) {
        // Steps: pick the key, try the full-size table (app types other than 2), download if
        // missing, save the full copy (app types other than 2), scale and save the thumbnail, then
        // rotate. Only cloud and share results are rotated here.
        String url = n.path;
        int orientation = 0;

        if (url == null || url.length() <= 0) {
            Log.v(TAG, "downloadBitmap() error. url is null");
            return null;
        }

        Bitmap downloadBitmap = null;

        String sourceId = (SOURCE_CLOUD == n.source || n.source == SOURCE_ACER_SHARE) ? n.objectId : url;
        if (mAppType == 0 && n.source != SOURCE_DLNA) { // C1 enhancement for generating hash-code path directly by cloud key.
            sourceId = Sys.md5(Sys.parseCloudKeyFromUrl(url));
        }

        // load original image for non-C5 apps
        Bitmap fullSizeBitmap = null;
        if (mAppType != 2) {
            fullSizeBitmap = loadFromDB(n, LOAD_PICTURE);

        }

        if (fullSizeBitmap == null) {
            if (n.source == SOURCE_ACER_SHARE) {
                fullSizeBitmap = excuteShareDownload(url, n.objectId);
            } else {
                // The port is rewritten before the request so the URL uses the current proxy agent
                // port; this changes n.path itself.
                n.replaceCloudProxyAgentPort();
                Object[] imageObject = excuteHttpDownload(n.path);
                if (imageObject != null) {
                    fullSizeBitmap = (Bitmap) imageObject[KEY_BITMAP];
                    orientation = (Integer) imageObject[KEY_ORIENTATION];
                }
            }
            if (fullSizeBitmap == null) {
                return null;
            }

            // only non-C5 apps save the original image
            if (mAppType != 2) {
                saveBitmap(sourceId, fullSizeBitmap, n.source, orientation, false, httpgetStartTime);
            }
        }

        // scaleBitmap takes ownership of fullSizeBitmap and recycles it unless it returns the same
        // object.
        downloadBitmap = scaleBitmap(fullSizeBitmap);
        if (downloadBitmap != null) {
            saveBitmap(sourceId, downloadBitmap, n.source, orientation, true, httpgetStartTime);
        }

        if (SOURCE_CLOUD == n.source || SOURCE_ACER_SHARE == n.source) {
            int updateOrientation = getAngleFromRequest(n);

            // The item's angle wins; EXIF orientation from the download is used only when the item
            // gives 0.
            if (updateOrientation == 0) {
                updateOrientation = orientation;
            }

            if (updateOrientation != 0) {
                downloadBitmap = rotateBitmap(downloadBitmap, updateOrientation, true);
            }
        }
        return downloadBitmap;
    }

    /**
     * Returns 0 without a request or callback; otherwise the callback must be an ImageDLCallback
     * or the cast throws ClassCastException. The item's orientation is turned into degrees by
     * Sys.getExifAngleMapping.
     */
    private int getAngleFromRequest(DownloadRequest n) {
        if (null == n || n.callback == null) {
            return 0;
        }

        ImageDLItem itmeDlItem = ((ImageDLCallback) n.callback).getItem();
        if (null == itmeDlItem) {
            return 0;
        }

        int orientation = itmeDlItem.orientation;
        return Sys.getExifAngleMapping(orientation);
    }

    /**
     * Directory under external storage where the share manager writes its downloads; each call
     * checks it.
     */
    private String getShareThumbnailRootPath() {
        String mountPoint = Environment.getExternalStorageDirectory().getAbsolutePath();
        String ret = Sys.includeTrailingPathDelimitor(mountPoint).concat("Android/data/com.galdador.c5photo/cache/share");
        checkThumbnailRootPath(ret);
        return ret;
    }

    /**
     * Creates the directory at most once per instance; mkdir makes only the last part of the path.
     */
    private void checkThumbnailRootPath(String rootPath) {
        if (!mThumbPathInited) {
            File f = new File(rootPath);
            if (!f.exists()) {
                f.mkdir();
            }
            mThumbPathInited = true;
        }
    }

    /**
     * Blocks the calling worker and retries every 500 ms until the manager is built; an interrupt
     * ends the loop, and the manager may then still be null.
     */
    private void ensureShareManagerInited() {
        while (mPhotoShareManager == null) {
            initPhotoShareManager();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Downloads into root/identifyBy and blocks until onFinish. The result code is not checked;
     * success is judged by whether the file exists. The file is decoded as ARGB_8888 and then
     * deleted.
     */
    private Bitmap excuteShareDownload(String url, String identifyBy) {
        Bitmap bmpObject = null;
        ensureShareManagerInited();

        L.i(TAG, "The share url is being downloaded, url = " + url);

        String filePath = String.format("%s/%s", getShareThumbnailRootPath(), identifyBy);
        // A one-element array serves both as a flag the listener can change and as the monitor for
        // waiting.
        final boolean[] done = new boolean[1];

        try {

            mPhotoShareManager.downloadAsync(url, getShareThumbnailRootPath(), identifyBy, new OnTransferProgressListener() {
                @Override
                public void onStart(String key, long totalBytes) {
                }

                @Override
                public void onProgress(String key, long progressBytes) {
                }

                @Override
                public void onFinish(String key, int result) {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }

            });

            // The loop tests the flag before waiting, so an onFinish that fires before this block,
            // or a spurious wakeup, does not block forever.
            synchronized (done) {
                try {
                    while (!done[0]) {
                        done.wait();
                    }
                } catch (InterruptedException e) {
                    L.e(TAG, "downloadAsync(url=" + url + ") wait InterruptedException: " + e.getMessage());
                    return bmpObject;
                }
            }
        } catch (AcerCloudException e) {
            L.e(TAG, "downloadAsync(url=" + url + ") exception: " + e.getMessage());
            return bmpObject;
        }

        File thumbFile = new File(filePath);
        if (thumbFile.exists()) {
            L.e(TAG, "downloadAsync(url=" + url + ") success, filePath=" + filePath);
            Options o = new Options();
            o.inPreferredConfig = Config.ARGB_8888;
            bmpObject = BitmapFactory.decodeFile(filePath, o);
            thumbFile.delete();
        }

        return bmpObject;
    }

    /**
     * Returns {bitmap, orientation in degrees}, or null on a non-200 status, an I/O error, a
     * decode failure or OutOfMemoryError. A new client is made per call and closed in the outer
     * finally.
     */
    private Object[] excuteHttpDownload(String url) {
        L.i(TAG, "The url is being downloaded, url = " + url);

        long start = System.currentTimeMillis();

        HttpClient client = AndroidHttpClient.newInstance("Android");
        HttpGet getRequest = null;

        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
            // 40 s connect and read timeouts with an 8 KiB socket buffer.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 40000);
            HttpConnectionParams.setSoTimeout(httpParameters, 40000);

            getRequest = null;
            getRequest = new HttpGet(url);
            getRequest.setParams(httpParameters);

            // attach the session headers when the local http info is valid
            if (mCcdiClient != null && ((4 == mAppType) || (2 == mAppType))) {
                // Session headers are added only for app types 4 and 2, and only when
                // getLocalHttpInfo returns 0 and the info is valid.
                LocalHttpInfo localHttpInfo = new LocalHttpInfo();
                int ret = mCcdiClient.getLocalHttpInfo(localHttpInfo);
                if (ret == 0 && localHttpInfo.isValid()) {
                    mUserId = String.valueOf(GlobalPreferencesManager.getLong(mContext, "cloud_user_id", AopErrorCodes.ERROR_INVALID_USER_ID));
                    getRequest.setHeader(PARAMETER_USER_ID, String.valueOf(mUserId));
                    getRequest.setHeader(PARAMETER_SESSION_HANDLE, localHttpInfo.sessionHandle);
                    getRequest.setHeader(PARAMETER_SERVICE_TICKET, localHttpInfo.serviceTicket);
                }
            }

            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();

            // Any status other than 200 gives null; the outer finally still closes the client.
            if (statusCode != HttpStatus.SC_OK) {
                Log.w(TAG, "downloadBitmap() Error while retrieving bitmap. url = " + url + " statusCode = " + statusCode);
                return null;
            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                OutputStream outputStream = null;
                Bitmap bitmap = null;
                long httpgetEnd;
                long decodeEnd;
                long imageSize;
                int orientation = 0;
                File tmpFile = null;

                try {

                    inputStream = entity.getContent();

                    // getContentLength() is -1 when the length is unknown, so those responses take
                    // the small-picture branch.
                    imageSize = entity.getContentLength();
                    httpgetEnd = System.currentTimeMillis();

                    // Up to 10 decode attempts, each after an OutOfMemoryError, before giving up.
                    int retryCount = 10;
                    tmpFile = File.createTempFile("imgdl", "", Sys.chooseCacheDir(mContext));
                    // Both sizes are first written to a temp file. Small bodies are decoded from
                    // sample size 1; larger ones get bounds read to pick the starting sample size.
                    if (imageSize <= BIG_PICTURE_THRESHOLD) {// bitmap < 20k
                        // The whole body is copied to the temp file, which is decoded and also
                        // read below for EXIF orientation.
                        outputStream = new FileOutputStream(tmpFile);
                        copy(inputStream, outputStream);
                        outputStream.flush();
                        outputStream.close();
                        outputStream = null;
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        makeBmpOptionCommonSetting(opt);
                        opt.inSampleSize = 1;
                        opt.inScaled = true;
                        opt.inInputShareable = true;

                        // retry with a larger sample size on OutOfMemoryError
                        for (int i = 0; i < retryCount; i++) {
                            try {
                                bitmap = BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), opt);
                            } catch (OutOfMemoryError e) {
                                if (bitmap != null) {
                                    bitmap.recycle();
                                    bitmap = null;
                                }
                            }

                            if (bitmap != null) {
                                break;
                            }

                            // After each failed attempt the sample size grows by one, 1 then 2 and
                            // so on; after 10 failures bitmap stays null.
                            opt.inSampleSize++;
                        }

                    } else {// bitmap >= 20k
                        // save the stream to a temp file before decoding
                        long stime = System.currentTimeMillis();
                        outputStream = new FileOutputStream(tmpFile);
                        copy(inputStream, outputStream);
                        outputStream.flush();
                        outputStream.close();
                        outputStream = null;
                        Log.d(TAG, "downloadBitmap() fetch inputStream cost = " + (System.currentTimeMillis() - stime));

                        // Locks on the static constant TAG, so large decodes in this class run one
                        // at a time across all threads and instances.
                        synchronized (TAG) {
                            BitmapFactory.Options getBound = new BitmapFactory.Options();
                            getBound.inJustDecodeBounds = true;

                            BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), getBound);

                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            makeBmpOptionCommonSetting(opt);
                            opt.inScaled = true;
                            opt.inInputShareable = true;

                            // pick the initial sample size by the picture width
                            if (getBound.outWidth > LARGE_WIDTH_THRESHOLD) {
                                // Example: 3000 pixels wide starts at 4, 1500 at 2, 800 at 1; with
                                // retries, a wide image may go from 4 up to 13.
                                opt.inSampleSize = 4;
                            } else if (getBound.outWidth > MIDDLE_WIDTH_THRESHOLD) {
                                opt.inSampleSize = 2;
                            } else {
                                opt.inSampleSize = 1;
                            }

                            for (int i = 0; i < retryCount; i++) {
                                try {
                                    bitmap = BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), opt);

                                } catch (OutOfMemoryError e) {
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                        bitmap = null;
                                    }
                                }

                                if (bitmap != null) {
                                    break;
                                }

                                opt.inSampleSize++;
                            }
                        }
                    }
                    if (tmpFile != null) {
                        // EXIF is read from the temp file before it is deleted; setting tmpFile to
                        // null keeps the finally block from deleting it again.
                        ExifInterface exif = new ExifInterface(tmpFile.getAbsolutePath());
                        if (exif != null) {
                            orientation = Sys.getExifAngleMapping(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                        }
                        tmpFile.delete();
                        tmpFile = null;
                    }
                    if (bitmap == null) {
                        // The thrown NullPointerException is caught by the catch (Exception)
                        // clause below after the inner finally cleans up, so the request is
                        // aborted and null returned.
                        throw new NullPointerException();
                    }

                    decodeEnd = System.currentTimeMillis();
                    Log.i(TAG, " [PROFILING] downloadBitmap() picture download success, http download cost = " + (httpgetEnd - start) + "ms, total download and decode cost = "
                            + (decodeEnd - start) + "ms, imageSize = " + imageSize);
                    if (imageSize > BIG_PICTURE_THRESHOLD) {
                        // Asks for garbage collection after a large decode.
                        System.gc();
                    }

                    return new Object[] { bitmap, orientation };
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (tmpFile != null) {
                        tmpFile.delete();
                    }
                    // consumeContent releases the body, and idle connections are closed at once.
                    entity.consumeContent();
                    client.getConnectionManager().closeIdleConnections(0, TimeUnit.SECONDS);
                }
            }
        } catch (IOException e) {
            if (getRequest != null) {
                getRequest.abort();
            }
            Log.v(TAG, "downloadBitmap() I/O error while retrieving bitmap from " + url + " : " + e);
        } catch (IllegalStateException e) {
            if (getRequest != null) {
                getRequest.abort();
            }
        } catch (Exception e) {
            if (getRequest != null) {
                getRequest.abort();
            }
            Log.v(TAG, "downloadBitmap() Error while retrieving bitmap from " + url + " : " + e);
        } catch (OutOfMemoryError e) {
            if (getRequest != null) {
                getRequest.abort();
            }
            e.printStackTrace();
        } finally {
            if (client instanceof AndroidHttpClient) {

                ((AndroidHttpClient) client).close();
            }
        }

        return null;
    }

    /**
     * Shared by every database and network decode so pixel memory can be purged under pressure.
     */
    private void makeBmpOptionCommonSetting(BitmapFactory.Options options) {
        options.inPurgeable = true;// lets the system purge the pixel data when memory is low
    }

    /**
     * Returns null when mThumbOnly is false, the source is null, the type is unknown, or memory
     * runs out. It takes ownership of sourceBitmap and recycles it unless it is returned as the
     * result, so callers must not use the source afterwards.
     */
    private Bitmap scaleBitmap(Bitmap sourceBitmap) {
        Bitmap scaledBitmap = null;

        try {
            if (mThumbOnly && sourceBitmap != null) {
                switch (mThumbType) {
                case THUMB_TYPE_CENTERCROP:
                    scaledBitmap = Graphic.createScaledCropBitmapAspectRatio(sourceBitmap, mCacheWidth, mCacheHeight);
                    break;
                case THUMB_TYPE_NOCROP:
                    scaledBitmap = Graphic.createScaledBitmapAspectRatio(sourceBitmap, mCacheWidth, mCacheHeight);
                    break;
                case THUMB_TYPE_NOCROP_WITH_BACKGROUND:
                    Bitmap tmpBitmap = Graphic.createScaledBitmapAspectRatio(sourceBitmap, mCacheWidth, mCacheHeight);
                    scaledBitmap = Graphic.bitmapFillInColorToSquare(tmpBitmap);

                    tmpBitmap.recycle();
                    break;
                default:
                    break;
                }

                /*
                 * According to android reference, when sourceBitmap is immutable but same as bitmap, the sourceBitmap will be reused. Therefore, the sourceBitmap should be recycled by desired. If
                 * scaledBitmap equals to sourceBitmap, means the sourceBitmap is immutable and has been reused. The problem occurred when thumbType is set to THUMB_TYPE_NOCROP_WITH_BACKGROUND.
                 */
                if (scaledBitmap != sourceBitmap && null != sourceBitmap && !sourceBitmap.isRecycled()) {
                    sourceBitmap.recycle();
                    sourceBitmap = null;
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            scaledBitmap = null;
            if (null != sourceBitmap && !sourceBitmap.isRecycled()) {
                sourceBitmap.recycle();
                sourceBitmap = null;
            }
        }

        return scaledBitmap;
    }

    /**
     * Get rotation from Media Store
     *
     * @param dbId
     * @return
     */
    private int getAngleFromMediaStore(long dbId) {
        // Reads ORIENTATION for this _ID from the images table; returns 0 when the cursor is null
        // or has no row.
        final String[] projectionPhotos = { MediaStore.Images.ImageColumns.ORIENTATION };
        final String whereClausePhotos = BaseColumns._ID + " = ?";
        final String[] whereArgsPhotos = { String.valueOf(dbId) };

        int nAngel = 0;
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionPhotos, whereClausePhotos, whereArgsPhotos, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                nAngel = cursor.getInt(index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return nAngel;
    }

    /**
     * Rotates a bitmap by the specified angle.
     *
     * @param bmpOrg
     *            the rotating bitmap
     * @param nAngle
     *            the specified angle
     * @param recycle
     *            whether original bitmap will be recycled
     * @return the rotated bitmap
     */
    private Bitmap rotateBitmap(Bitmap bmpOrg, int nAngle, boolean recycle) {
        // Returns null for a null, recycled or zero-sized input. With recycle true the input is
        // recycled even when creating the rotated copy failed, so callers must use only the
        // returned value.
        if (bmpOrg == null || bmpOrg.isRecycled() || bmpOrg.getWidth() == 0 || bmpOrg.getHeight() == 0) {
            return null;
        }

        int w = bmpOrg.getWidth();
        int h = bmpOrg.getHeight();
        Bitmap resizedBitmap = null;
        Matrix matrix = new Matrix();
        // resize the bitmap
        matrix.postScale(1, 1);
        // rotate the Bitmap
        matrix.postRotate(nAngle);
        boolean recreateError = false;
        // recreateError is true while recreating bitmap fails, and resizedBitmap must be recycled.
        try {
            resizedBitmap = Bitmap.createBitmap(bmpOrg, 0, 0, w, h, matrix, true);
        } catch (Exception e) {
            recreateError = true;
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            recreateError = true;
            e.printStackTrace();
        } finally {
            if (recreateError && resizedBitmap != null && !resizedBitmap.isRecycled()) {
                resizedBitmap.recycle();
                resizedBitmap = null;
            }
        }

        if (recycle) {
            bmpOrg.recycle();
        }

        return resizedBitmap;
    }

    /**
     * Using Cached ProxyAgent Port
     *
     * @return
     */
    private int getProxyAgentPort() {
        // Cached after the first successful call; after an exception it stays -1, so the next call
        // asks again.
        if (mProxyAgentPort == -1 && null != mCcdiClient) {
            try {
                mProxyAgentPort = mCcdiClient.getProxyAgentPort();
            } catch (AcerCloudException e) {
                L.e(TAG, "getProxyAgentPort error: " + e.getMessage());
                e.printStackTrace();
                mProxyAgentPort = -1;
            }
        }

        return mProxyAgentPort;
    }

    /**
     * Only for app type 2. It downloads, scales and saves a cloud thumbnail when no row with data
     * exists. Long.MAX_VALUE as the start time means isBeforeLatsFinish refuses the save only
     * while finish() is running.
     */
    public void prefetchCloudColThumb(String url, String objId) {
        if (null == url || null == objId || mAppType != 2) {
            L.w(TAG, "return prefetchCloudColThumb for bad argument");
            return;
        }

        ThumbItem storedBitmap = null;

        storedBitmap = mThumbsManager.getCloudThumbnail(objId, getDBSubIdentifyWithThumbSettings());

        if (null == storedBitmap || storedBitmap.getDataSize() <= 0) {
            Bitmap downloadBitmap = null;
            int orientation = 0;

            Object[] imageObject = excuteHttpDownload(url);
            if (imageObject != null) {
                downloadBitmap = (Bitmap) imageObject[KEY_BITMAP];
                orientation = (Integer) imageObject[KEY_ORIENTATION];
            }
            if (downloadBitmap != null) {
                downloadBitmap = scaleBitmap(downloadBitmap);
                if (downloadBitmap != null) {
                    saveBitmap(objId, downloadBitmap, SOURCE_CLOUD, orientation, true, Long.MAX_VALUE);
                    // The bitmap is recycled here because a prefetch only fills the database and
                    // delivers nothing.
                    if (!downloadBitmap.isRecycled()) {
                        downloadBitmap.recycle();
                        downloadBitmap = null;
                    }
                }
            }
        }
    }

    /**
     * Returns 0 for app types other than 2; otherwise the count reported by the database manager.
     */
    public int delDupCloudThumb() {
        if (mAppType != 2) {
            L.w(TAG, "return delDupCloudThumb for bad argument");
            return 0;
        }

        return mThumbsManager.deleteDuplicateCloudthumbnail();
    }

    /**
     * True when the update changed something: DLNA and camera roll update the local table, cloud
     * goes through updateCloudThumbOrientation, and other sources return false.
     */
    public boolean updateThumbOrientatioin(String bitmapPath, int orientation, int source) {
        boolean updateResult = false;

        switch (source) {
        case SOURCE_DLNA:
            updateResult = mThumbsManager.updateDlnaOrientation(bitmapPath, orientation) > 0 ? true : false;
            break;
        case SOURCE_CLOUD:
            updateResult = updateCloudThumbOrientation(bitmapPath, orientation);
            break;
        case SOURCE_CAMERA_ROLL:
            updateResult = mThumbsManager.updateCRSOrientation(bitmapPath, orientation) > 0 ? true : false;
            break;
        case SOURCE_MEDIA_STORE:
        case SOURCE_VIDEO_MEDIA_STORE:
        default:
            break;
        }
        return updateResult;
    }

    /**
     * Converts degrees to an EXIF orientation value, updates the local media table (a failure is
     * only logged), then edits the tag remotely. The return value reflects only the remote edit,
     * and is false without a client, a media URI or valid local HTTP info.
     */
    public boolean updateCloudThumbOrientation(String objectId, int orientation) {
        boolean booRet = false;

        initPsnUri();
        int nRet = -1;

        if (mCcdiClient != null && mPsnUri != null) {
            orientation = Sys.getExifOrientationMapping(orientation);
            boolean updated = CloudMediaManager.updatePhotoOrientation(mContext, mPsnUri, mCloudPCId, objectId, orientation);
            if (!updated)
            {
                Log.w(TAG, "update DB orientation fail");
            }
            LocalHttpInfo localHttpInfo = new LocalHttpInfo();
            try {
                nRet = mCcdiClient.getLocalHttpInfo(localHttpInfo);
            } catch (AcerCloudException e) {
                L.e(TAG, "getLocalHttpInfo error: " + e.getMessage());
                e.printStackTrace();
            }

            if (nRet == 0 && localHttpInfo.isValid()) {

                String strCloudId = String.valueOf(mCloudPCId);
                booRet = false;

                mUserId = String.valueOf(GlobalPreferencesManager.getLong(mContext, "cloud_user_id", AopErrorCodes.ERROR_INVALID_USER_ID));
                DatasetAccessHttpClient rfClient = new DatasetAccessHttpClient(localHttpInfo, mUserId, "/media_rf");

                booRet = rfClient.editPhotoOrientationTag(orientation, objectId, strCloudId);
            }
        }

        return booRet;
    }

    /**
     * Updates the stored angle of the MediaStore thumbnail rows for dbId; true when any row
     * changed.
     */
    public boolean updateThumbOrientatioin(long dbId, int orientation) {
        return mThumbsManager.updateLocalOrientation(dbId, orientation) > 0 ? true : false;
    }

    /**
     * Cloud reads an EXIF-style value from the media table and maps it to degrees; DLNA and camera
     * roll read their tables; other sources give 0.
     */
    public int getThumbOrientation(String bitmapPath, int source) {
        int orientation = 0;

        switch (source) {
        case SOURCE_DLNA:
            orientation = mThumbsManager.getDlnaOrientation(bitmapPath);
            break;
        case SOURCE_CLOUD:
            initPsnUri();

            orientation = Sys.getExifAngleMapping(CloudMediaManager.getPhotoOrientation(mContext, mPsnUri, bitmapPath));
            break;
        case SOURCE_CAMERA_ROLL:
            orientation = mThumbsManager.getCRSOrientation(bitmapPath);
            break;
        case SOURCE_MEDIA_STORE:
        case SOURCE_VIDEO_MEDIA_STORE:
        default:
            break;
        }

        return orientation;
    }

    /**
     * Reads the id from preferences only while it is still -1, so a stored value is read once.
     */
    private void initCloudPCId() {
        if (mCloudPCId == -1)
            mCloudPCId = GlobalPreferencesManager.getLong(mContext, "cloud_pc_device_id", -1);
    }

    /**
     * Resolved once; with no PC id, app type 2 uses the default table, and other types leave it
     * null so the next call tries again.
     */
    private void initPsnUri() {
        if (mPsnUri != null)
            return;

        initCloudPCId();

        if (mCloudPCId != -1) {
            mPsnUri = CloudMediaManager.getMediaTableUri(mContext, mCloudPCId);
        } else if (mAppType == 2) {
            mPsnUri = CloudMediaManager.getMediaTableUri(mContext, CloudMediaManager.PsnMediaTable.CATEGORY_ITEM, CloudMediaManager.MY_CLOUDPC_ID, 2);
        }
    }

    // InputStream whose skip() reads a byte when the wrapped stream skips nothing before EOF
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;

            while (totalBytesSkipped < n) {
                // Example: skip(100) on a stream whose skip returns 0 reads one byte and counts it
                // as 1, then asks for the remaining 99; a read of -1 ends the loop early.
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break; // we reached EOF
                    } else {
                        bytesSkipped = 1L; // we read one byte
                    }
                }

                totalBytesSkipped += bytesSkipped;
            }

            return totalBytesSkipped;
        }
    }

    // ~ Inner Classes
    // -----------------------------------------------------------------------------------------------
    private class DownloadRunnable implements Runnable {

        /**
         * The request this task downloads on a pool thread, with the same delivery and cleanup as
         * the fetch thread.
         */
        DownloadRequest mRequest;

        public DownloadRunnable(DownloadRequest n) {
            mRequest = n;
        }

        @Override
        public void run() {
            // Skipped after shutdown, or for sources the pool is not meant to handle.
            if (mIsCompleted || null == mRequest || (mRequest.source != SOURCE_CLOUD && mRequest.source != SOURCE_DLNA && mRequest.source != SOURCE_ACER_SHARE)) {
                return;
            }
            // The start time is taken when the task runs, so only a finish() after this point
            // makes saveBitmap skip the result.
            Bitmap bitmap = downloadBitmap(mRequest, System.currentTimeMillis());
            completeDownload(bitmap, mRequest);
            // Removes the future under the same key the decode thread used, then frees the dedup
            // entry so the item can be requested again.
            String requestKey = ((mRequest.source == SOURCE_CLOUD || mRequest.source == SOURCE_ACER_SHARE) ? mRequest.objectId : mRequest.path);
            if (null != mQueuedThreadPoolMap) {
                mQueuedThreadPoolMap.remove(requestKey);
            }
            removeDownloadingMap(mRequest);
        }

    }

    /**
     * Thread that can wait on its own lock until signaled.
     * A signal sent while the thread is not waiting is kept and consumed by the next await().
     */
    private class AwaitableThread extends Thread {
        /**
         * A private monitor, so waiting does not use the Thread object's own lock.
         */
        private final Object lock = new Object();
        // ~ Instance fields
        // ------------------------------------------------------------------------------------------------
        private boolean mSignal = false;

        public AwaitableThread(Runnable runnable) {
            super(runnable);
        }

        /**
         * Sets the pending flag and wakes one waiter; a signal sent while no one waits stays
         * pending.
         */
        public void signal() throws InterruptedException {
            synchronized (lock) {
                mSignal = true;
                lock.notify();
            }
        }

        /**
         * A pending signal is consumed and false returned with no wait; otherwise the thread's
         * priority is lowered to minimum and it waits, returning true after waking so the caller
         * can restore the priority.
         */
        public boolean await(Thread lockingThread) throws InterruptedException {
            synchronized (lock) {
                if (mSignal) {
                    mSignal = false;
                    return false;
                } else {
                    if (null != lockingThread)
                        lockingThread.setPriority(Thread.MIN_PRIORITY);
                    lock.wait();
                    return true;
                }
            }
        }
    }
}

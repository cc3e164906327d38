/*
 * Downloads shared files over a local HTTP endpoint and passes share management calls (enable,
 * store, share, unshare, delete, query) to a CcdiClient. A download call checks login and then
 * refreshes the user id, session handle, service ticket and base URL through ensureCcdiClient. It
 * then starts a DownloadFileTask as an AsyncTask and returns a numeric request id that is kept in
 * mTransferTaskPool. The task reads those outer fields to build its URL and headers, streams the
 * body into destPath/storeName, and reports start, throttled progress and a final RequestStatus to
 * the caller's listener. Cancelling looks up the task by request id.
 */
package com.galdador.aop.httpclient;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.belvolia.SharedFilesStoredObject;

import belvolia.gvm.pb.CcdiRpc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class PrivateFileShareManager extends AbstractMediaObjectBuilder {
    public final static int FEATURE_SHARED_BY_ME = 81;
    public final static int FEATURE_SHARED_WITH_ME = 82;
    private final static String DOWNLOAD_URL_REG =
        "/share/file\\?feature=|&compId=|&type=";
    /**
     * downloadAsync accepts an item type only if it lies in the range TYPE_REGULAR to
     * TYPE_PREVIEW, so a new type value also needs that bound widened.
     */
    public final static int TYPE_REGULAR = 0;
    public final static int TYPE_PREVIEW = 1;
    private static final String TAG = PrivateFileShareManager.class.getSimpleName();
    /**
     * Used for both the connect timeout and the read timeout, 40,000 ms each.
     */
    private static final int CONNECT_TIMEOUT = 40 * 1000;
    /**
     * The download progress interval, unit MS.
     * Notify download progress every interval period.
     */
    private static final long DOWNLOAD_PROGRESS_INTERVAL = 500;
    /**
     * Read buffer size; cancellation and progress are checked once per block of this many bytes.
     */
    private static final int INPUT_STREAM_BLOCK_SIZE = 4096;
    private static final int SOCKET_BUFFER_SIZE = 8192;
    /**
     * Joined with URL_PREFIX_DOWNLOAD_ITEM to form the "/share/file" path that DOWNLOAD_URL_REG
     * expects when parsing URLs back.
     */
    private static final String NAMESPACE_PHOTOSHARE = "/share";
    private static final String URL_PREFIX_DOWNLOAD_ITEM = "/file";

    private static final String NO_ACCOUNT_EXCEPTION = "No AcerID was found.";
    private static final String PARAMETER_FEATURE = "feature";
    private static final String PARAMETER_COMP_ID = "compId";
    private static final String PARAMETER_ITEM_TYPE = "type";

    /**
     * Header names that addAttributeInHeader sets on each download request.
     */
    private static final String PARAMETER_USER_ID = "x-ac-userId";
    private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
    private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";

    /**
     * Values passed to onFinish. A task starts at WAIT, moves to ACTIVE once the response code is
     * accepted, and ends at DONE, ERROR or CANCEL.
     */
    public static class RequestStatus {
        public final static int UNKNOWN = 1;
        public final static int WAIT = 1;
        public final static int ACTIVE = 2;
        public final static int DONE = 4;
        public final static int ERROR = 8;
        public final static int CANCEL = 16;
    }

    /**
     * AsyncTask delivers these callbacks on the main thread. onStart receives the content length,
     * which is -1 when the response does not give one. onProgress receives a cumulative byte
     * count, and onFinish receives a RequestStatus value.
     */
    public static interface OnTransferProgressListener {
        void onStart(String requestId, long totalSize);

        void onProgress(String requestId, long transferredSize);

        void onFinish(String requestId, int requestStatus);
    }

    /**
     * Maps each request id returned by downloadAsync to its task so that
     * cancelAsyncTransferRequest can find it.
     */
    private HashMap<String, DownloadFileTask> mTransferTaskPool;
    /**
     * Pre-incremented per download, so the first request id is "1".
     */
    private long mDownloadIndex = 0;
    private CcdiClient mCcdiClient = null;
    /**
     * mUserId, mLocalHttpInfo and mBaseUrl are filled by ensureCcdiClient and read later by
     * running tasks on their worker threads.
     */
    private long mUserId;
    private CcdiClient.LocalHttpInfo mLocalHttpInfo;
    private String mBaseUrl;

    /**
     * One download. The worker thread fetches and writes the file, and the main-thread callbacks
     * forward events to mListener.
     */
    private class DownloadFileTask extends
            AsyncTask<String, Long, Integer> {
        private int status;
        /**
         * Both sizes stay -1 until the response is accepted and reading starts.
         */
        private long totalSize = -1;
        private long transferredSize = -1;
        private String mRequestId;
        private int mFeature;
        private String mCompId;
        private int mType;
        private String mDestPath;
        private String mStoreName;
        private OnTransferProgressListener mListener;

        public DownloadFileTask(String requestId, int feature, String compId,
            int type, String destPath, String storeName, OnTransferProgressListener listener) {
            this.mRequestId = requestId;
            this.mFeature = feature;
            this.mCompId = compId;
            this.mType = type;
            this.mDestPath = destPath;
            this.mStoreName = storeName;
            this.mListener = listener;
            this.status = RequestStatus.WAIT;
        }
        @Override
        protected Integer doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            try {
                // Each query value is URL-encoded so that a compId with reserved characters such
                // as & or = cannot break the query string.
                String feature = URLEncoder.encode(String.valueOf(mFeature), "UTF-8");
                String compId = URLEncoder.encode(mCompId, "UTF-8");
                String type = URLEncoder.encode(String.valueOf(mType), "UTF-8");
                StringBuilder url = newRestfulUrl(NAMESPACE_PHOTOSHARE + URL_PREFIX_DOWNLOAD_ITEM +
                    "?" + PARAMETER_FEATURE + "=" + feature + "&" +
                    PARAMETER_COMP_ID + "=" + compId + "&" +
                    PARAMETER_ITEM_TYPE + "=" + type);
                // newRestfulUrl returns null when the user id is invalid or the local HTTP info is
                // missing, so the task ends as ERROR before any connection is made.
                if (url == null) {
                    this.status = RequestStatus.ERROR;
                    return status;
                }
                URL connectUrl = new URL(url.toString());
                urlConnection = (HttpURLConnection) connectUrl
                        .openConnection();
                urlConnection.setRequestMethod("GET");
                // The identity headers and both timeouts must be set before getResponseCode, which
                // sends the request.
                addAttributeInHeader(urlConnection);
                addParameterInRequest(urlConnection);
                // Asks for the whole file from byte 0. A server may answer 206 Partial Content
                // instead of 200, which is why both codes are accepted below.
                urlConnection.setRequestProperty(
                    "Range", "bytes=" + 0 + "-");
                int httpStatus = urlConnection.getResponseCode();
                L.i(TAG, "DownloadTask() Url = " + connectUrl.toString()
                    + ", statusCode =" + httpStatus);
                if (httpStatus != HttpURLConnection.HTTP_OK
                        && httpStatus != HttpURLConnection.HTTP_PARTIAL) {
                    this.status = RequestStatus.ERROR;
                    return status;
                }
                InputStream inputStream = urlConnection.getInputStream();
                // The file is opened in overwrite mode, because the body always starts at byte 0
                // and replaces any bytes already in the file.
                FileOutputStream fileOutputStream = new FileOutputStream(
                    mDestPath + "/" + mStoreName, false);
                // getContentLength returns -1 when the length is unknown, and that value is passed
                // to onStart unchanged.
                this.totalSize = urlConnection.getContentLength();
                this.status = RequestStatus.ACTIVE;
                if (mListener != null) {
                    // The first array element marks the event kind: 0 means start and 1 means
                    // progress. onProgressUpdate dispatches on it.
                    publishProgress(new Long[]{0L, totalSize});
                }
                try {
                    transferredSize = 0;
                    byte[] bytes = new byte[INPUT_STREAM_BLOCK_SIZE];
                    int readInt = 0;
                    long lastProgressTime = System.currentTimeMillis();
                    // read returns -1 at end of stream, which ends the loop. Any positive count is
                    // written and added to transferredSize.
                    while ((readInt = inputStream.read(bytes)) > 0) {
                        // Cancellation is checked once per block of up to INPUT_STREAM_BLOCK_SIZE
                        // bytes, so a cancelled task stops within one read.
                        if (isCancelled()) {
                            this.status = RequestStatus.CANCEL;
                            L.e(TAG,
                                "DownloadTask() thread is interrupted while read buffer, "
                                    + "finish it");
                            return status;
                        }
                        fileOutputStream.write(bytes, 0, readInt);
                        transferredSize += readInt;
                        // Progress is throttled to one update per DOWNLOAD_PROGRESS_INTERVAL. A
                        // 10-second download yields about 20 updates plus the start event and the
                        // final update.
                        if (mListener != null
                                && System.currentTimeMillis() - lastProgressTime >= DOWNLOAD_PROGRESS_INTERVAL) {
                            publishProgress(new Long[]{1L, transferredSize});
                            lastProgressTime = System.currentTimeMillis();
                        }
                    }
                    // Catches a cancel that arrives after the last block was read, so a late
                    // cancel still ends as CANCEL rather than DONE.
                    if (isCancelled()) {
                        this.status = RequestStatus.CANCEL;
                        L.e(TAG, "DownloadTask() thread is interrupted after read buffer, "
                                + "finish it");
                        return status;
                    }
                    if (mListener != null) {
                        // Report the final transferred size.
                        publishProgress(new Long[]{1L, transferredSize});
                    }
                    this.status = RequestStatus.DONE;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.status = RequestStatus.ERROR;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                }
            } catch (IOException e) {
                this.status = RequestStatus.ERROR;
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return status;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            L.i(TAG);
            if (mListener != null) {
                // values[0] == 0 is the start marker, and any other value is a progress update.
                // values[1] carries the size for either event.
                if (values[0] == 0) {
                    mListener.onStart(mRequestId, values[1]);
                } else {
                    mListener.onProgress(mRequestId, values[1]);
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            L.i(TAG);
            if (mListener != null) {
                mListener.onFinish(mRequestId, status);
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            L.i(TAG);
            this.status = RequestStatus.CANCEL;
            if (mListener != null) {
                mListener.onFinish(mRequestId, status);
            }
        }

        @Override
        protected void onCancelled() {
            L.i(TAG);
            this.status = RequestStatus.CANCEL;
            if (mListener != null) {
                mListener.onFinish(mRequestId, status);
            }
        }
    }

    /**
     * The access check runs before any field is set, so a failed check throws and no manager is
     * created.
     */
    public PrivateFileShareManager(CcdiClient ccdiClient, String appId, Context context) throws AcerCloudIllegalStateException{
        checkAccessPermission(ccdiClient, appId, context);
        mCcdiClient = ccdiClient;
        mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
        mTransferTaskPool = new HashMap<String, DownloadFileTask>();
    }

    /**
     * Besides the init check, requires a logged-in account and throws AcerCloudAccountException
     * otherwise.
     */
    private void ensurePermission() throws AcerCloudException {
        ensureInitCompleted();
        if (!mCcdiClient.isLoggedIn()) {
            throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
        }
    }

    /**
     * Only works while the client is bound. It refreshes the user id, local HTTP info and base URL
     * on every call, and returns false (after printing the stack trace) if the client throws,
     * leaving earlier values in place.
     */
    private boolean ensureCcdiClient() {
        boolean ret = false;
        if (mCcdiClient.isBound()) {
            try {
                mUserId = mCcdiClient.getUserId();
                mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
                mBaseUrl = mLocalHttpInfo.urlPrefix;
                L.i(TAG, "user id : " + mUserId + ", ccd user id: "
                        + mCcdiClient.getUserId());
                ret = true;
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Prefixes the namespace with mBaseUrl. Returns null when mUserId equals the invalid-id code,
     * when mLocalHttpInfo is null, or when building the string throws.
     */
    private StringBuilder newRestfulUrl(String namespace) {
        StringBuilder url = null;
        try {
            url = new StringBuilder(mBaseUrl + namespace);
            if (mUserId == AopErrorCodes.ERROR_INVALID_USER_ID
                    || mLocalHttpInfo == null) {
                L.e(TAG,
                        "newRestfulUrl() error, corrupt userId or LocalHttpInfo");
                url = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            url = null;
        }
        return url;
    }

    /**
     * Disables caching and attaches the user id, session handle and service ticket from the last
     * ensureCcdiClient call.
     */
    private void addAttributeInHeader(HttpURLConnection conn) {
        if (conn != null) {
            conn.setUseCaches(false);
            conn.setRequestProperty(PARAMETER_USER_ID, String.valueOf(mUserId));
            conn.setRequestProperty(PARAMETER_SESSION_HANDLE,
                    mLocalHttpInfo.sessionHandle);
            conn.setRequestProperty(PARAMETER_SERVICE_TICKET,
                    mLocalHttpInfo.serviceTicket);
        }
    }

    /**
     * The connect and read timeouts are both CONNECT_TIMEOUT.
     */
    private void addParameterInRequest(HttpURLConnection conn) {
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(CONNECT_TIMEOUT);
    }

    /**
     * Enables or disables the photo-share feature of your account, by setting its status to true or
     * false.
     *
     * @param switcher
     *            - true - photo share feature is enabled; false - photo share feature is disabled.
     * @return Completed ccdi transaction.
     * @throws AcerCloudException
     */
    public int setEnable(boolean switcher) throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClient.updatePhotoSharingSettings(switcher);
    }

    /**
     * filePath is required. The metadata and the preview path are passed to the client as given.
     */
    public SharedFilesStoredObject storeFile(final String filePath,
        final String metadata, final String previewFilePath) throws AcerCloudException {
        ensureInitCompleted();
        if (filePath == null) {
            throw new AcerCloudIllegalStateException(
                "filePath cannot be null");
        }
        return mCcdiClient.sharedFilesStoreFile(filePath, metadata, previewFilePath);
    }

    /**
     * Rejects a negative compId and a null storedName or emails before delegating. The return
     * value is the client's result code.
     */
    public int shareFile(final long compId, final String storedName,
        final String emails) throws AcerCloudException  {
        ensureInitCompleted();
        if (compId < 0) {
            throw new AcerCloudIllegalStateException(
                "compId error");
        }
        if (storedName == null) {
            throw new AcerCloudIllegalStateException(
                "storedName cannot be null");
        }
        if (emails == null) {
            throw new AcerCloudIllegalStateException(
                "email cannot be null");
        }
        return mCcdiClient.sharedFilesShareFile(compId, storedName, emails);
    }

    public int unShareFile(final long compId, final String storedName,
        final String emails)throws AcerCloudException {
        ensureInitCompleted();
        if (compId < 0) {
            throw new AcerCloudIllegalStateException(
                "compId error");
        }
        if (storedName == null) {
            throw new AcerCloudIllegalStateException(
                "storedName cannot be null");
        }
        return mCcdiClient.sharedFilesUnShareFile(compId, storedName, emails);
    }

    public int deleteShareFile(final long compId, final String storedName)
        throws AcerCloudException {
        ensureInitCompleted();
        if (compId < 0) {
            throw new AcerCloudIllegalStateException(
                "compId error");
        }
        if (storedName == null) {
            throw new AcerCloudIllegalStateException(
                "storedName cannot be null");
        }
        return mCcdiClient.sharedFilesDeleteShareFile(compId, storedName);
    }

    /**
     * The where and order strings go to the client unchanged; this class does not parse them.
     */
    public List<CcdiRpc.SharedFilesQueryObject> querySharedByMe(final String where, final String order)
        throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClient.sharedFilesQuerySharedByMe(where, order);
    }

    public List<CcdiRpc.SharedFilesQueryObject> querySharedWithMe(final String where, final String order)
        throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClient.sharedFilesQuerySharedWithMe(where, order);
    }

    /**
     * Takes a download URL, extracts the feature, the decoded compId and the type, and delegates
     * to the field-based overload. The host part of the URL is not used, because the request goes
     * to the current local base URL.
     */
    public String downloadAsync(String url, String destPath,
        String storeName, OnTransferProgressListener listener)
        throws AcerCloudException {
        ensurePermission();
        if (url == null) {
            throw new AcerCloudIllegalStateException(
                "url cannot be null");
        }
        String[] reStrings = url.split(DOWNLOAD_URL_REG);
        if (reStrings == null || reStrings.length < 4) {
            throw new AcerCloudIllegalStateException(
                "url format error");
        }
        String compId;
        try {
            compId = URLDecoder.decode(reStrings[2], "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AcerCloudIllegalStateException(
                "url format error");
        }
        // Non-numeric feature or type text makes Integer.valueOf throw NumberFormatException,
        // which is unchecked.
        int feature = Integer.valueOf(reStrings[1]);
        int type = Integer.valueOf(reStrings[3]);
        return downloadAsync(feature, compId, type, destPath, storeName, listener);
    }

    /**
     * Checks login, refreshes connection info, and validates feature, compId, type and destPath.
     * It then starts a task and returns its request id. storeName is not checked, so a null one
     * yields a file literally named "null".
     */
    public String downloadAsync(final int feature, final String compId,
        final int type, final String destPath, final String storeName,
        OnTransferProgressListener listener) throws AcerCloudException {
        ensurePermission();
        if (!ensureCcdiClient()) {
            throw new AcerCloudIllegalStateException(
                "sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
        }
        if (!(feature == FEATURE_SHARED_BY_ME ||
                    feature == FEATURE_SHARED_WITH_ME)) {
            throw new AcerCloudIllegalStateException(
                "feature not supported");
        }
        if (compId == null) {
            throw new AcerCloudIllegalStateException(
                "compId cannot be null");
        }
        if (type < TYPE_REGULAR || type > TYPE_PREVIEW) {
            throw new AcerCloudIllegalStateException(
                "type not supported");
        }
        if(destPath == null){
            throw new AcerCloudIllegalArgumentException("destPath cannot be null.");
        }
        // The id is assigned on the calling thread, so ids are unique only while downloadAsync is
        // called from a single thread.
        String requestId = String.valueOf(++mDownloadIndex);
        DownloadFileTask task = new DownloadFileTask(requestId, feature, compId,
            type, destPath, storeName, listener);
        // From API 11 on, execute runs tasks one at a time on a serial executor. The thread pool
        // lets several downloads run at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            task.execute("");
        }
        // The task is registered after it starts, but before the id is returned, so any cancel
        // made with a returned id finds the task.
        mTransferTaskPool.put(requestId, task);
        return requestId;
    }

    /**
     * Returns false if the task was already cancelled or if cancel fails. An unknown id throws
     * AcerCloudNetworkException with HTTP 404.
     */
    public boolean cancelAsyncTransferRequest(String requestId)
        throws AcerCloudException {
        ensurePermission();
        if (!ensureCcdiClient()) {
            throw new AcerCloudIllegalStateException(
                "sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
        }
        if(requestId == null){
            throw new AcerCloudIllegalArgumentException("requestId cannot be null.");
        }
        boolean isCanceled = true;
        DownloadFileTask task = mTransferTaskPool.get(requestId);
        if (task == null) {
            throw new AcerCloudNetworkException("requestId does not exist.", HttpURLConnection.HTTP_NOT_FOUND);
        } else if (task.isCancelled()) {
            L.i(TAG, "the task is cancelled or cancelling");
            isCanceled = false;
        } else {
            // cancel(true) interrupts the worker and returns false once the task has already
            // finished. The read loop notices the cancel at its next block.
            isCanceled = task.cancel(true);
        }
        return isCanceled;
    }
}

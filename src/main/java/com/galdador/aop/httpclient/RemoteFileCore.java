/*
 * Wraps a local HTTP service that reaches a user's linked devices. It lists the devices' datasets
 * as drives, and it sends REST calls to list, create, copy, move and delete folders and files,
 * read metadata, run searches, launch remote executables and manage file transfers. Each public
 * operation checks login and then calls ensureCcdiClient, which refreshes the user id, session
 * values and base URL that newRestfulUrl, addAttributeInHeader and the transfer tasks read later.
 * Drive ids are resolved through mDriveIdMapping, which getDrives fills and which the lookup
 * helpers rebuild on demand when it is empty; Syncbox drives are rewritten to a prefixed path on
 * their storage device's dataset first. Downloads run locally as AsyncTask subclasses kept in
 * mTransferTaskPool, while uploads are created on the server and, when a listener is given,
 * followed by a polling task.
 */
package com.galdador.aop.httpclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.exception.AcerCloudParseException;
import com.galdador.aop.httpclient.RemoteFileAccess.DriveInfo;
import com.galdador.aop.httpclient.RemoteFileAccess.FileInfo;
import com.galdador.aop.httpclient.RemoteFileAccess.FileMetadata;
import com.galdador.aop.httpclient.RemoteFileAccess.OnTransferProgressListener;
import com.galdador.aop.httpclient.RemoteFileAccess.RequestInfo;
import com.galdador.aop.httpclient.RemoteFileAccess.RequestStatus;
import com.galdador.aop.httpclient.RemoteFileAccess.SearchResult;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.CcdiClient.LocalHttpInfo;
import com.galdador.aop.serviceclient.CcdiClient.OnSDKInitListener;
import com.galdador.aop.util.AopErrorCodes;

import belvolia.gvm.pb.CcdiRpc.LinkedDeviceInfo;
import belvolia.vplex.pb.VsDirectoryServiceTypes.DatasetDetail;
import belvolia.vplex.pb.VsDirectoryServiceTypes.DatasetType;
import belvolia.vplex.pb.VsDirectoryServiceTypes.UserStorage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API level 11 target is where executeOnExecutor and THREAD_POOL_EXECUTOR, used by the
 * transfer methods, exist. None of the fields are synchronized: the transfer tasks' background
 * threads read mUserId and mLocalHttpInfo while ensureCcdiClient may rewrite them during another
 * call.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class RemoteFileCore {
    /**
     * Path roots for the local service. Only NAMESPACE_REMOTE_EXECUTE is referenced directly here,
     * by launchRemoteExecutable; every other request path starts with mNamespace instead.
     */
    public static class UrlNamespace {
        public static final String NAMESPACE_DOCS = "/clouddoc";
        public static final String NAMESPACE_MEDIA = "/media_rf";
        public static final String NAMESPACE_REMOTE_FILE = "/rf";
        public static final String NAMESPACE_REMOTE_EXECUTE = "/rexe";
    }

    /**
     * Thrown when a drive id resolves to the "-1" placeholder; it is protected so subclasses can
     * raise the same text.
     */
    protected static final String NO_DRIVE_ID_EXCEPTION = "drive id not existed.";

    private static final String NO_ACCOUNT_EXCEPTION = "No AcerID was found.";

    private static final String NOT_INIT_EXCEPTION = "This method must be called after initSDK";

    /**
     * Used as case labels in the status switches: 409 gets the "directory exists" default in
     * makeDirectory and "newpath exists" in fileOperationBase, and 501 gets "function not
     * implemented." in fileOperationBase and createAsyncTransferReqeust.
     */
    public static final int HTTP_PATH_ALREADY_EXISTS = 409;

    public static final int HTTP_FUNCTION_NOT_IMPLEMANTED = 501;

    /**
     * Applied to every request by addParameterInRequest: an 8 * 1024 = 8192-byte socket buffer,
     * and 4 * 10 * 1000 = 40000 ms, that is 40 seconds, used for both the connect timeout and the
     * socket read timeout.
     */
    public static final int SOCKET_BUFFER_SIZE = 8 * 1024;
    public static final int CONNECT_TIMEOUT = 4 * 10 * 1000;

    protected static String TAG;

    protected static final String CLASS_NAME_DATASET = "Storage";

    /**
     * Returned by parseSearchId when the begin reply has no "searchQueueId" text or no colon after
     * it; startSearch passes it back to the caller instead of throwing.
     */
    private static final String INVALID_SEARCH_QUEUE_ID = "-1";

    /**
     * Header names set by addAttributeInHeader on every request, including the download task's
     * GET, from mUserId and mLocalHttpInfo.
     */
    private static final String PARAMETER_USER_ID = "x-ac-userId";

    private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";

    private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";

    /**
     * The directory routes all share "/dir" and the file routes share "/file"; the callers tell
     * them apart only by HTTP method: GET to list or read, PUT to create, DELETE to remove, POST
     * to copy or move.
     */
    private static final String URL_PREFIX_READ_DIRECTORY = "/dir";

    private static final String URL_PREFIX_MAKE_DIRECTORY = "/dir";

    private static final String URL_PREFIX_DELETE_DIRECTORY = "/dir";

    private static final String URL_PREFIX_COPY_DIRECTORY = "/dir";

    private static final String URL_PREFIX_MOVE_DIRECTORY = "/dir";

    private static final String URL_PREFIX_READ_DIRECTORY_METADATA = "/dirmetadata";

    private static final String URL_PREFIX_READ_FILE_METADATA = "/filemetadata";

    private static final String URL_PREFIX_DOWNLOAD_FILE = "/file";

    private static final String URL_PREFIX_DELETE_FILE = "/file";

    private static final String URL_PREFIX_COPY_FILE = "/file";

    private static final String URL_PREFIX_MOVE_FILE = "/file";

    /**
     * One route for all server-side transfers: POST creates, GET lists, GET with an id queries one
     * request, DELETE with an id cancels it.
     */
    private static final String URL_PREFIX_ASYNC_FILE_TRANSFER = "/async";

    private static final String URL_PREFIX_REXE_EXECUTE = "/execute";

    /**
     * Followed by the dataset id and one of the three commands below, giving for example
     * "/search/123/begin".
     */
    private static final String URL_PREFIX_SEARCH_FILE = "/search";

    /**
     * Query keys that readDirectory appends only when the caller passes a usable value: index and
     * max at 1 or more, sortBy when not null.
     */
    private static final String PARAMETER_READDIR_MAX = "max";

    private static final String PARAMETER_READDIR_INDEX = "index";

    private static final String PARAMETER_READDIR_SORTBY = "sortBy";

    /**
     * JSON body keys: path and filepath go into the async transfer body, path also into the search
     * begin body, and the four permission flags into setFilePermission's body.
     */
    private static final String PARAMETER_PATH = "path";

    private static final String PARAMETER_FILEPATH = "filepath";

    private static final String PARAMETER_IS_READONLY = "isReadOnly";

    private static final String PARAMETER_IS_HIDDEN = "isHidden";

    private static final String PARAMETER_IS_SYSTEM = "isSystem";

    private static final String PARAMETER_IS_ARCHIVE = "isArchive";

    /**
     * Names of the query parameter that fileOperationBase sets to the encoded source path; copy
     * methods pass copyFrom and move methods moveFrom.
     */
    private static final String PARAMETER_COPY_FROM = "copyFrom";

    private static final String PARAMETER_MOVE_FROM = "moveFrom";

    private static final String PARAMETER_RECURSIVE = "recursive";

    private static final String PARAMETER_DATASET_ID = "datasetId";

    private static final String PARAMETER_DISABLE_INDEX = "disableIndex";

    private static final String PARAMETER_SEARCH_STRING = "searchString";

    private static final String SEARCH_COMMAND_BEGIN = "begin";

    private static final String SEARCH_COMMAND_GET = "get";

    private static final String SEARCH_COMMAND_END = "end";

    private static final String PARAMETER_OPERATION = "op";

    private Context mContext;

    /**
     * Refreshed by ensureCcdiClient on each public call; sent as the user id header and compared
     * by newRestfulUrl against ERROR_INVALID_USER_ID.
     */
    private long mUserId;

    /**
     * Copied from mLocalHttpInfo.urlPrefix by ensureCcdiClient; newRestfulUrl puts it before every
     * path, so it must be refreshed before any URL is built.
     */
    private String mBaseUrl;

    /**
     * Created empty in the constructor and filled in place by getLocalHttpInfo inside
     * ensureCcdiClient. The same object is reused for every refresh, so a task that reads it later
     * sees the most recent session values.
     */
    private LocalHttpInfo mLocalHttpInfo;

    protected CcdiClient mCcdiClient;

    /**
     * The three lists below are loaded by getDrives in the order devices, storages, datasets, and
     * getRemoteFileDrives and getSyncbox return early while any of them is still null.
     */
    private List<LinkedDeviceInfo> mDeviceInfoList;

    /**
     * Root segment placed before every request path this class builds, except the remote execute
     * path.
     */
    protected String mNamespace;

    private List<UserStorage> mStorageInfoList;

    private ArrayList<DatasetDetail> mDatasetDetailList;

    /**
     * Drive id to dataset. Remote file drives are keyed by the dataset's cluster id, the Syncbox
     * drive by its dataset id. Cleared at the start of getDrives; while it is empty, each lookup
     * helper calls getDrives again.
     */
    private HashMap<Long, DatasetDetail> mDriveIdMapping;
    
    /**
     * The list getDrives returns. It is the same object every time and is cleared at the start of
     * each getDrives call, so a list held by a caller changes with the next refresh.
     */
    protected List<DriveInfo> mDriveInfoList;

    /**
     * Both placeholders are "-1". getDatasetIdByDriveId starts from INVALID_DEVICE_ID while its
     * callers compare the result against INVALID_DATASET_ID, which matches because the two strings
     * are equal.
     */
    private static final String INVALID_DEVICE_ID = "-1";

    private static final String INVALID_DATASET_ID = "-1";
    
    /**
     * Request id to transfer task. downloadAsync adds download tasks and uploadAsync adds upload
     * poll tasks; only UploadFileTask removes its own entry, when it finishes or is cancelled, so
     * download entries stay after they end.
     */
    private HashMap<String, FileTransferTask> mTransferTaskPool;

    /**
     * Starts at DOWNLOAD_STARTING_VALUE (131072). Each download pre-increments it, so issued ids
     * start at 131073.
     */
    private long mDownloadIndex = DOWNLOAD_STARTING_VALUE;
    
    /**
     * Each read from the download stream fills at most 4096 bytes, which are written to the file
     * before the next read.
     */
    private static final int INPUT_STREAM_BLOCK_SIZE = 4 * 1024;
    
    private static final String HTTP_HEADER_CONTENT_TYPE_JSON = "application/json";
    
    /**
     * Format for the Syncbox path prefix: getSyncboxPath turns drive id 42 into "[syncbox:42]".
     */
    private static final String SYNCBOX_PREFIX = "[syncbox:%s]";
    
    /**
     * Minimum gap in milliseconds between timed progress events during a download; a final event
     * follows the read loop when the download was not cancelled.
     */
    private static final long DOWNLOAD_PROGRESS_INTERVAL = 500;
    
    /**
     * 128 * 1024 = 131072 = 2^17, a single set bit. The status and cancel methods AND an id with
     * it: 131073 & 131072 gives 131072, so that id may be local, while 57 & 131072 gives 0 and
     * goes to the server.
     */
    private static final long DOWNLOAD_STARTING_VALUE = 128 * 1024;
    
    /**
     * Sleep in milliseconds between status polls in UploadFileTask, so a tracked upload sends one
     * status request per second.
     */
    private static final long UPLOAD_PROGRESS_INTERVAL = 1000;
    
    /**
     * Error codes that a search reply carries in its "err" field, each paired with the fixed
     * message getSearchErrorMessage puts in its place; codes not listed here leave the caller's
     * default text.
     */
    private static final String RF_SEARCH_ERR_NOT_IMPLEMENTED_CODE = "-14530";
    private static final String RF_SEARCH_ERR_NOT_IMPLEMENTED_MESSAGE = "Initially, there will be no implementation for the orbe.";
    private static final String RF_SEARCH_ERR_DATASETID_DOES_NOT_EXIST_CODE = "-14532";
    private static final String RF_SEARCH_ERR_DATASETID_DOES_NOT_EXIST_MESSAGE = "The datasetId provided does not exist.";
    private static final String RF_SEARCH_ERR_FOLDER_ACCESS_DENIED_CODE = "-14534";
    private static final String RF_SEARCH_ERR_FOLDER_ACCESS_DENIED_MESSAGE = "Access denied by remote file module.";
    private static final String RF_SEARCH_ERR_FOLDER_NO_PERMISSION_CODE = "-14535";
    private static final String RF_SEARCH_ERR_FOLDER_NO_PERMISSION_MESSAGE = "Access to <path> denied by the target device OS.";
    private static final String RF_SEARCH_ERR_PATH_DOES_NOT_EXIST_CODE = "-14533";
    private static final String RF_SEARCH_ERR_PATH_DOES_NOT_EXIST_MESSAGE = "The <path> in the request does not exist in target device.";
    private static final String RF_SEARCH_ERR_MAX_ONGOING_SEARCHES_CODE = "-14536";
    private static final String RF_SEARCH_ERR_MAX_ONGOING_SEARCHES_MESSAGE = "Too many searches ongoing to satisfy this request. Wait and try again.";
    private static final String RF_SEARCH_ERR_SEARCH_QUEUE_ID_INVALID_CODE = "-14537";
    private static final String RF_SEARCH_ERR_SEARCH_QUEUE_ID_INVALID_MESSAGE = "The searchQueueId provided is not recognized.";
    private static final String RF_SEARCH_ERR_START_INDEX_JUMPED_FORWARDS_CODE = "-14539";
    private static final String RF_SEARCH_ERR_START_INDEX_JUMPED_FORWARDS_MESSAGE = "The startIndex provided skips over entries never returned. (likely App bug).";
    private static final String RF_SEARCH_ERR_START_INDEX_JUMPED_BACKWARDS_CODE = "-14538";
    private static final String RF_SEARCH_ERR_START_INDEX_JUMPED_BACKWARDS_MESSAGE = "The startIndex provided was less than a startIndex previously received.";
    
    public static final int HTTP_REQUEST_ERROR_NOT_INIT = -1;

    public static final int HTTP_REQUEST_ERROR_IO_EXCEPTION = -101;

    public static final int HTTP_REQUEST_ERROR_EXCEPTION = -102;

    public static final int HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION = -103;

    public static final int HTTP_REQUEST_JSON_EXCEPTION = -104;

    /**
     * Sets up the service client and empty drive tables but fetches nothing. User id, session
     * values and base URL stay unset until a public call passes ensureCcdiClient, which needs
     * initSDK to have bound the client.
     */
    public RemoteFileCore(Context context, String appKey) {
        mContext = context;

        mLocalHttpInfo = new LocalHttpInfo();

        mCcdiClient = new CcdiClient(mContext, appKey);
        mDriveInfoList = new ArrayList<DriveInfo>();
        mDriveIdMapping = new HashMap<Long, DatasetDetail>();
        mTransferTaskPool = new HashMap<String, FileTransferTask>();
    }

    /**
     * Each public call checks login first and then ensureCcdiClient, so until this has bound the
     * client every operation fails with the not-initialized exception, unless the login check has
     * already failed.
     */
    public void initSDK(OnSDKInitListener listener)
            throws AcerCloudIllegalArgumentException,
            AcerCloudIllegalStateException {
        mCcdiClient.initSDK(listener, false);
    }

    /**
     * Only the client's deInitSDK is called; the cached drive tables, session fields and task pool
     * keep their contents.
     */
    public void deinitSDK() throws AcerCloudIllegalStateException {
        mCcdiClient.deInitSDK();
    }

    /**
     * Clears both drive tables before any check, so a failed refresh leaves them empty and the
     * next lookup tries again. SDK exceptions are logged and rethrown as they are, and any other
     * exception is wrapped in the base type with its message.
     */
    public List<DriveInfo> getDrives() throws AcerCloudException {

        mDriveIdMapping.clear();
        mDriveInfoList.clear();

        if (!isSignedInAcerCloud()) {
            throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
        }

        if (!ensureCcdiClient()) {
            throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
        }

        try {
            // Order matters: getRemoteFileDrives and getSyncbox read all three lists, and remote
            // file drives are added before the Syncbox drive, so they come first in the returned
            // list.
            getDeviceInfoList();
            getStorageInfoList();
            getDatasetInfoList();

            getRemoteFileDrives();
            getSyncbox();
        } catch (AcerCloudException e) {
            L.e(TAG, "AcerCloudException, e = " + e);
            throw e;
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }

        return mDriveInfoList;
    }

    /**
     * A dataset counts as Syncbox only with the SYNCBOX type and at least one archive storage
     * device, because getSyncbox and getSyncboxStorageId read getArchiveStorageDeviceId(0); a null
     * dataset gives false.
     */
    private boolean isSyncboxDataset(DatasetDetail dataset) {
        return dataset != null
                && dataset.getDatasetType() == DatasetType.SYNCBOX
                && dataset.getArchiveStorageDeviceIdCount() > 0;
    }

    /**
     * Builds the tables on first use. If getDrives throws, the id is treated as not Syncbox and
     * the caller goes on to the plain dataset lookup, which finds the tables empty again and makes
     * one more getDrives attempt.
     */
    private boolean isSyncboxByDriveId(long driveId) {
        if (mDriveIdMapping.isEmpty()) {
            L.i(TAG,
                    "Drive Id Mapping doesn't exist when check Syncbox, will create it.");
            try {
                getDrives();
            } catch (AcerCloudException e) {
                e.printStackTrace();
                return false;
            }
        }

        DatasetDetail dataset = mDriveIdMapping.get(driveId);
        return isSyncboxDataset(dataset);
    }

    /**
     * Prefixes the path with the marker for that drive id: "docs/a.txt" on drive 42 gives
     * "[syncbox:42]/docs/a.txt", and an empty path gives "[syncbox:42]/". A null path or drive id
     * -1 yields null, which the caller's later argument check or encoding step turns into an
     * exception.
     */
    private String getSyncboxPath(String path, long syncboxDriveId) {
        if (path != null && syncboxDriveId != -1) {
            String remotePath = null;
            remotePath = String.format(SYNCBOX_PREFIX, syncboxDriveId);
            remotePath += "/" + path;
            return remotePath;
        }

        return null;
    }

    /**
     * Maps a Syncbox drive to its first archive storage device id, or -1 when the drive is
     * unknown. Callers then resolve that id through mDriveIdMapping, where getRemoteFileDrives
     * keyed the storage device's datasets by cluster id, so the request goes to a dataset of that
     * device with the prefixed path.
     */
    private long getSyncboxStorageId(long driveId) {
        DatasetDetail dataset = mDriveIdMapping.get(driveId);
        return dataset == null ? -1 : dataset.getArchiveStorageDeviceId(0);
    }

    /**
     * For every storage with remote file access enabled, adds one drive per dataset whose cluster
     * id equals the storage's cluster id, skipping the dataset named "Music". addDriveToMapping
     * sets each drive id to that cluster id, so datasets of one device share an id and the mapping
     * keeps the last one put.
     */
    private void getRemoteFileDrives() throws AcerCloudException {

        if (mDatasetDetailList == null || mStorageInfoList == null
                || mDeviceInfoList == null) {
            return;
        }

        DriveInfo driveInfo;
        for (UserStorage storage : mStorageInfoList) {
            if (storage.getFeatureRemoteFileAccessEnabled()) {
                String musicName = "Music";
                long driveId = storage.getStorageClusterId();
                for (DatasetDetail dataset : mDatasetDetailList) {
                    long datasetId = dataset.getClusterId();
                    String datasetName = dataset.getDatasetName();
                    if (driveId == datasetId && !datasetName.equals(musicName)) {
                        LinkedDeviceInfo deviceInfo = getDeviceInfoByUserStorage(storage);

                        // add to drive list
                        driveInfo = new DriveInfo();
                        driveInfo.parseRemoteFile(dataset, deviceInfo);
                        mDriveInfoList.add(driveInfo);
                        addDriveToMapping(driveInfo, dataset);
                    }
                }
            }
        }
    }

    /**
     * Adds at most one Syncbox drive. For each Syncbox dataset it looks for a "Device Storage"
     * dataset whose cluster id equals the Syncbox's first archive storage device, then for the
     * storage entry with that cluster id. Finding that storage ends the whole search even when its
     * remote file access is disabled, in which case nothing is added. The added drive is keyed by
     * dataset id, and its name, class name and OS version from parseRemoteFile are overwritten.
     */
    private void getSyncbox() throws AcerCloudException {

        if (mDatasetDetailList == null || mStorageInfoList == null
                || mDeviceInfoList == null) {
            return;
        }

        DriveInfo driveInfo;
        String syncBox = "Syncbox";
        String deviceStorage = "Device Storage";
        syncboxLoop: for (DatasetDetail dataset : mDatasetDetailList) {

            // Check Syncbox
            if (isSyncboxDataset(dataset)) {

                // Find assigned Device Storage
                deviceStorageLoop: for (DatasetDetail storageDataset : mDatasetDetailList) {
                    if (storageDataset.getDatasetName().equals(deviceStorage)
                            && dataset.getArchiveStorageDeviceId(0) == storageDataset
                                    .getClusterId()) {

                        // Check assigned Device Storage
                        for (UserStorage storage : mStorageInfoList) {
                            if (storage.getStorageClusterId() == storageDataset
                                    .getClusterId()) {
                                if (storage
                                        .getFeatureRemoteFileAccessEnabled()) {
                                    LinkedDeviceInfo deviceInfo = getDeviceInfoByUserStorage(storage);

                                    // add Syncbox into to drive list
                                    driveInfo = new DriveInfo();
                                    driveInfo.parseRemoteFile(dataset,
                                            deviceInfo);
                                    driveInfo.name = syncBox;
                                    driveInfo.className = syncBox;
                                    driveInfo.osVersion = "";
                                    driveInfo.id = dataset.getDatasetId();
                                    mDriveInfoList.add(driveInfo);
                                    mDriveIdMapping.put(driveInfo.id, dataset);
                                }
                                break syncboxLoop;
                            }
                        }

                        // No storage entry matched this Device Storage dataset, so the search
                        // moves on to the next Syncbox dataset.
                        break deviceStorageLoop;
                    }
                }

            }
        }
    }

    /**
     * Looks for a dataset named "Internet Clipboard" and, when none exists, asks the client to add
     * one, throwing if the returned id is negative. It then reloads the dataset list and selects
     * the entry whose dataset id equals the added id before adding it as a clipboard drive keyed
     * by its own id.
     */
    private void getInternetClipboardDrives() throws AcerCloudException {

        if (mDatasetDetailList == null || mStorageInfoList == null
                || mDeviceInfoList == null) {
            return;
        }

        DatasetDetail clipboardDataset = null;
        for (DatasetDetail dataset : mDatasetDetailList) {
            L.e(TAG, "dataset.getDatasetName():" + dataset.getDatasetName());
            if (dataset.getDatasetName().equals("Internet Clipboard")) {
                clipboardDataset = dataset;
                break;
            }
        }

        // if internet clipboard dataset not exists, add it
        long datasetId = -1;
        // datasetId stays -1 when the dataset already existed, so the second search below then
        // replaces the first match only if some dataset has id -1.
        if (clipboardDataset == null) {
            datasetId = mCcdiClient.addDataset();
            if (datasetId < 0) {
                throw new AcerCloudException("Dataset cannot be added.");
            }
        }

        // update dataset list
        getDatasetInfoList();

        if (mDatasetDetailList == null) {
            L.e(TAG, "Cannot retrieve dataset list.");
            return;
        }

        // get the internet clipboard dataset
        for (DatasetDetail dataset : mDatasetDetailList) {
            if (dataset.getDatasetId() == datasetId) {
                clipboardDataset = dataset;
                break;
            }
        }

        // add clipboard into to drive list
        DriveInfo driveInfo = new DriveInfo();
        driveInfo.parseInterClipboard(clipboardDataset);
        mDriveInfoList.add(driveInfo);
        mDriveIdMapping.put(driveInfo.id, clipboardDataset);
    }

    /**
     * On AcerCloudException the field keeps its previous value and the failure is rethrown, so
     * getDrives reports it. The other list loaders below behave the same way.
     */
    private void getDeviceInfoList() throws AcerCloudException {
        try {
            // Find Acer online device
            mDeviceInfoList = mCcdiClient.getLinkedDevices(mUserId, true, true);

            // If no Acer online device, then find all device
            if (mDeviceInfoList == null || mDeviceInfoList.size() == 0) {
                mDeviceInfoList = mCcdiClient.getLinkedDevices(mUserId, true,
                        false);
            }
        } catch (AcerCloudException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void getStorageInfoList() throws AcerCloudException {
        try {
            // Find Acer online device storage
            mStorageInfoList = mCcdiClient.listUserStorage(mUserId, true);

            // If no Acer online device storage, then find all device storage
            if (mStorageInfoList == null || mStorageInfoList.size() == 0) {
                mStorageInfoList = mCcdiClient.listUserStorage(mUserId, false);
            }
        } catch (AcerCloudException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void getDatasetInfoList() throws AcerCloudException {
        try {
            mDatasetDetailList = mCcdiClient.listOwnedDataSetsDetail(false);
        } catch (AcerCloudException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Matches a storage to the linked device whose device id equals the storage's cluster id; when
     * none does, null is returned and parseRemoteFile receives it.
     */
    private LinkedDeviceInfo getDeviceInfoByUserStorage(UserStorage currStorage) {
        long clusterId = currStorage.getStorageClusterId();
        for (LinkedDeviceInfo info : mDeviceInfoList) {
            if (info.getDeviceId() == clusterId) {
                return info;
            }
        }
        return null;
    }

    /**
     * Overwrites whatever id parseRemoteFile set with the dataset's cluster id, so remote file
     * drives are addressed by device cluster, and records the dataset under that key.
     */
    private void addDriveToMapping(DriveInfo driveInfo, DatasetDetail dataset) {
        driveInfo.id = dataset.getClusterId();
        mDriveIdMapping.put(driveInfo.id, dataset);
    }

    /**
     * Linear search of the drive list, first match wins. An empty list triggers getDrives; if that
     * fails, or no drive matches, null is returned instead of an exception. Remote file drives of
     * one device share an id, so the first of them is returned.
     */
    protected DriveInfo getDriveInfoByDriveId(long driveId) {
        DriveInfo driveInfo = null;

        // in case getDrives is not executed
        if (mDriveInfoList.isEmpty()) {
            L.i(TAG, "Drive Id Mapping doesn't exist, will create it.");
            try {
                getDrives();
            } catch (AcerCloudException e) {
                e.printStackTrace();
                return driveInfo;
            }
        }

        for (DriveInfo drive : mDriveInfoList) {
            if (drive.id == driveId) {
                driveInfo = drive;
                break;
            }
        }

        return driveInfo;
    }

    /**
     * Returns the dataset id as a decimal string for URL paths and, through Long.valueOf, for the
     * async transfer body. An unknown drive or a failed refresh gives "-1".
     */
    private String getDatasetIdByDriveId(long driveId) {
        String datasetId = INVALID_DEVICE_ID;

        // in case getDrives is not executed
        if (mDriveIdMapping.isEmpty()) {
            L.i(TAG, "Drive Id Mapping doesn't exist, will create it.");
            try {
                getDrives();
            } catch (AcerCloudException e) {
                e.printStackTrace();
                return datasetId;
            }
        }

        DatasetDetail dataset = mDriveIdMapping.get(driveId);
        if (dataset != null) {
            datasetId = String.valueOf(dataset.getDatasetId());
        }

        return datasetId;
    }

    /**
     * Finds the linked device whose id equals the mapped dataset's cluster id, so the result is
     * that cluster id as a decimal string when such a device is listed. An unknown drive, a failed
     * refresh or no matching device gives "-1".
     */
    private String getDeviceIdByDriveId(long driveId) {
        String deviceId = INVALID_DEVICE_ID;
        // in case getDrives is not executed
        if (mDriveIdMapping.isEmpty()) {
            L.i(TAG, "Drive Id Mapping doesn't exist, will create it.");
            try {
                getDrives();
            } catch (AcerCloudException e) {
                e.printStackTrace();
                return deviceId;
            }
        }

        DatasetDetail dataset = mDriveIdMapping.get(driveId);

        if (dataset != null) {
            for (LinkedDeviceInfo de : mDeviceInfoList) {
                if (de != null && de.getDeviceId() == dataset.getClusterId()) {
                    deviceId = String.valueOf(de.getDeviceId());
                }
            }
        }

        return deviceId;
    }

    /**
     * List the properties of the files/folders residing at the specified path.
     * 
     * @param driveId
     * @param readPath
     * @param index sent only if >=1
     * @param max sent only if >=1
     * @param sortBy (can be null)
     */
    public List<FileInfo> readDirectory(long driveId, String readPath,
            long index, long max, String sortBy) throws AcerCloudException {

        // Most public methods share this shape: SDK exceptions pass through untouched,
        // ClientProtocolException is caught before IOException because it is a subclass of it, IO
        // failures become the IO exception type, and anything else, such as a JSONException or
        // NullPointerException, becomes the base exception with the original message.
        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            if (readPath == null) {
                throw new AcerCloudIllegalArgumentException(
                        "readPath cannot be null.");
            }

            // One leading slash is dropped so the encoded path follows the dataset id directly:
            // "/docs" becomes "docs", while "/" alone is kept and is sent encoded as "%2F".
            readPath = removeStartingSlash(readPath);
            StringBuilder sb = new StringBuilder(mNamespace)
                    .append(URL_PREFIX_READ_DIRECTORY).append("/");

            // Syncbox drives are rewritten before the dataset lookup: the path gets the prefix and
            // the drive id becomes the storage device id, which is also the id parseDirectory
            // receives.
            if (isSyncboxByDriveId(driveId)) {
                readPath = getSyncboxPath(readPath, driveId);
                driveId = getSyncboxStorageId(driveId);
            }

            // The dataset id and the encoded path form the last two segments, for example
            // ".../dir/123/docs%2FMy+Files" for "docs/My Files"; URLEncoder turns "/" into "%2F"
            // and spaces into "+", so the whole path travels as one segment.
            String datasetId = getDatasetIdByDriveId(driveId);
            sb.append(datasetId).append("/");
            // An empty path leaves the URL ending at the slash after the dataset id.
            if (readPath != null && readPath.length() > 0) {
                sb.append(URLEncoder.encode(readPath, "UTF-8"));
            }

            StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());
            if (httpRequestEntry == null) {
                L.e(TAG, "can't create http request");
                return null;
            }

            // Each optional parameter starts with "&", so index 2 and max 50 give
            // "?&index=2&max=50", and with none of them the URL ends in a bare "?".
            httpRequestEntry.append("?");

            if (index >= 1) {
                httpRequestEntry.append("&");
                httpRequestEntry.append(PARAMETER_READDIR_INDEX).append("=")
                        .append(URLEncoder.encode(Long.toString(index), "UTF-8"));
            }

            if (max >= 1) {
                httpRequestEntry.append("&");
                httpRequestEntry.append(PARAMETER_READDIR_MAX).append("=")
                        .append(URLEncoder.encode(Long.toString(max), "UTF-8"));
            }

            if (sortBy != null) {
                httpRequestEntry.append("&");
                httpRequestEntry
                        .append(PARAMETER_READDIR_SORTBY)
                        .append("=")
                        .append(URLEncoder.encode(sortBy, "UTF-8"));
            }

            String httpUrl = httpRequestEntry.toString();
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(httpUrl);
            // Identity headers and per-request timeouts are added to every request; a fresh
            // DefaultHttpClient is created for each call here and in the other methods.
            addAttributeInHeader(httpGet);
            addParameterInRequest(httpGet);

            HttpResponse response = httpClient.execute(httpGet);

            // check response
            int statusCode = response.getStatusLine().getStatusCode();
            // The body is read whatever the status, so error replies can supply their errMsg text;
            // 401 always uses the fixed "auth error", unlisted statuses keep "unknown exception.",
            // and the status code travels with the network exception.
            String responseMsg = EntityUtils.toString(response.getEntity(),
                    "UTF-8");
            L.i(TAG, "statusCode = " + statusCode + ", response = "
                    + responseMsg);
            if (statusCode != HttpStatus.SC_OK) {
                String message = "unknown exception.";
                switch (statusCode) {
                    case HttpStatus.SC_BAD_REQUEST:
                        message = getErrorMessage(responseMsg,
                                "other client errors.");
                        break;

                    case HttpStatus.SC_UNAUTHORIZED:
                        message = "auth error";
                        break;

                    case HttpStatus.SC_NOT_FOUND:
                        message = getErrorMessage(responseMsg,
                                "dataset id or path does not exist.");
                        break;

                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        message = getErrorMessage(responseMsg,
                                "other server errors");
                        break;

                    default:
                        break;
                }
                throw new AcerCloudNetworkException(message, statusCode);
            }

            // parseDirectory returns null only for a null body; a body that is not valid JSON
            // yields an empty list rather than a parse error.
            List<FileInfo> result = parseDirectory(driveId, responseMsg);

            if (result == null) {
                throw new AcerCloudParseException("Parse json result failed.");
            }

            return result;

        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, "ClientProtocolException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * Builds one FileInfo per object in the "fileList" array. A missing key or empty array gives
     * an empty list, an entry whose parse throws is logged and skipped, and a JSON error keeps the
     * entries parsed before it, since the list exists before parsing starts.
     */
    private List<FileInfo> parseDirectory(long driveId, String value) {

        List<FileInfo> fileInfoList = null;

        JSONObject jsonObject;
        try {
            if (value != null) {

                fileInfoList = new ArrayList<FileInfo>();

                jsonObject = new JSONObject(value);

                if (jsonObject != null && jsonObject.has("fileList")) {
                    JSONArray jsonFileArray = jsonObject.getJSONArray("fileList");

                    if (jsonFileArray.length() > 0) {

                        JSONObject object = null;

                        for (int i = 0; i < jsonFileArray.length(); i++) {
                            object = jsonFileArray.getJSONObject(i);

                            if (object != null) {
                                FileInfo fileInfo = new FileInfo();

                                try {
                                    // The parser choice depends only on driveId: when this object
                                    // is an InternetClipboardDataset whose
                                    // isInternetClipboard(driveId) is true, every entry of the
                                    // reply goes through parseVcs, otherwise through parse.
                                    if (this instanceof InternetClipboardDataset && ((InternetClipboardDataset) this).isInternetClipboard(driveId)) {
                                        fileInfo.parseVcs(object);
                                    } else {
                                        fileInfo.parse(object);
                                    }
                                } catch (AcerCloudException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                fileInfoList.add(fileInfo);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fileInfoList;
    }

    /**
     * Create the directory at the specified path within a dataset.
     * 
     * @param driveId
     * @param createPath
     */
    public boolean makeDirectory(long driveId, String createPath)
            throws AcerCloudException {
        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            if (createPath == null) {
                throw new AcerCloudIllegalArgumentException(
                        "createPath cannot be null.");
            }

            createPath = removeStartingSlash(createPath);

            if (isSyncboxByDriveId(driveId)) {
                createPath = getSyncboxPath(createPath, driveId);
                driveId = getSyncboxStorageId(driveId);
            }

            String datasetId = getDatasetIdByDriveId(driveId);

            // In this and the other write and metadata operations, an unknown drive is rejected
            // before any URL is built, with the same message as a missing drive id.
            if (INVALID_DATASET_ID.equals(datasetId)) {
                throw new AcerCloudIllegalArgumentException(NO_DRIVE_ID_EXCEPTION);
            }

            // A PUT on "/dir/<datasetId>/<encoded path>"; besides the usual statuses, 409 gets its
            // own default text for an existing directory.
            StringBuilder sb = new StringBuilder(mNamespace)
                    .append(URL_PREFIX_MAKE_DIRECTORY).append("/")
                    .append(datasetId).append("/")
                    .append(URLEncoder.encode(createPath, "UTF-8"));

            StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());

            // The only failure reported by false instead of an exception: newRestfulUrl rejected
            // the user id or session info.
            if (httpRequestEntry == null) {
                L.e(TAG, "can't create http request");
                return false;
            }

            String httpUrl = httpRequestEntry.toString();
            HttpClient httpClient = new DefaultHttpClient();
            HttpPut httpPut = new HttpPut(httpUrl);
            addAttributeInHeader(httpPut);
            addParameterInRequest(httpPut);
            HttpResponse response = httpClient.execute(httpPut);
            // check response
            int statusCode = response.getStatusLine().getStatusCode();
            String responseMsg = EntityUtils.toString(response.getEntity(),
                    "UTF-8");
            L.i(TAG, "httpStatusCode = " + statusCode + ", response = " + responseMsg);
            if (statusCode != HttpStatus.SC_OK) {
                String message = "unknown exception.";
                switch (statusCode) {
                    case HttpStatus.SC_BAD_REQUEST:
                        message = getErrorMessage(responseMsg,
                                "other client errors.");
                        break;

                    case HttpStatus.SC_UNAUTHORIZED:
                        message = "auth error";
                        break;

                    case HttpStatus.SC_NOT_FOUND:
                        message = getErrorMessage(responseMsg,
                                "dataset id does not exist or parent directory of path doesn't exist");
                        break;

                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        message = getErrorMessage(responseMsg,
                                "other server errors");
                        break;

                    case HTTP_PATH_ALREADY_EXISTS:
                        message = getErrorMessage(responseMsg,
                                "directory exists.");
                        break;

                    default:
                        break;
                }

                throw new AcerCloudNetworkException(message, statusCode);
            }

            return true;

        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, "ClientProtocolException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * Remove the directory located at the specified path within a dataset.
     * 
     * @param driveId
     * @param path
     */
    public boolean deleteDirectory(long driveId, String path) throws AcerCloudException {
        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            if (path == null) {
                throw new AcerCloudIllegalArgumentException(
                        "path cannot be null.");
            }

            path = removeStartingSlash(path);

            if (isSyncboxByDriveId(driveId)) {
                path = getSyncboxPath(path, driveId);
                driveId = getSyncboxStorageId(driveId);
            }

            String datasetId = getDatasetIdByDriveId(driveId);

            if (INVALID_DATASET_ID.equals(datasetId)) {
                throw new AcerCloudIllegalArgumentException(NO_DRIVE_ID_EXCEPTION);
            }

            // A DELETE on the same "/dir/<datasetId>/<path>" shape that readDirectory reads and
            // makeDirectory writes, with no query parameters.
            StringBuilder sb = new StringBuilder(mNamespace)
                    .append(URL_PREFIX_DELETE_DIRECTORY).append("/")
                    .append(datasetId).append("/")
                    .append(URLEncoder.encode(path, "UTF-8"));

            StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());
            if (httpRequestEntry == null) {
                L.e(TAG, "can't create http request");
                return false;
            }

            String httpUrl = httpRequestEntry.toString();
            HttpClient httpClient = new DefaultHttpClient();
            HttpDelete httpDelete = new HttpDelete(httpUrl);
            addAttributeInHeader(httpDelete);
            addParameterInRequest(httpDelete);

            HttpResponse response = httpClient.execute(httpDelete);

            // check response
            int statusCode = response.getStatusLine().getStatusCode();
            String responseMsg = EntityUtils.toString(response.getEntity(),
                    "UTF-8");
            L.i(TAG, "httpStatusCode = " + statusCode + ", response = " + responseMsg);

            if (statusCode != HttpStatus.SC_OK) {
                String message = "unknown exception.";
                switch (statusCode) {
                    case HttpStatus.SC_BAD_REQUEST:
                        message = getErrorMessage(responseMsg,
                                "other client errors.");
                        break;

                    case HttpStatus.SC_UNAUTHORIZED:
                        message = "auth error";
                        break;

                    case HttpStatus.SC_NOT_FOUND:
                        message = getErrorMessage(responseMsg,
                                "dataset id or path does not exist.");
                        break;

                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        message = getErrorMessage(responseMsg,
                                "other server errors");
                        break;
                    default:
                        break;
                }

                throw new AcerCloudNetworkException(message, statusCode);
            }

            return true;

        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, "ClientProtocolException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * Create a copy of the directory referenced by copyFrom.
     * 
     * @param driveId
     * @param newPath
     * @param copyFrom
     */
    public boolean copyDirectory(long driveId, String newPath, String copyFrom)
            throws AcerCloudException {
        // Delegates to fileOperationBase with the "/dir" route and the copyFrom parameter; the
        // last argument only labels log lines.
        return fileOperationBase(driveId, newPath, copyFrom, URL_PREFIX_COPY_DIRECTORY, PARAMETER_COPY_FROM, "copyDirectory");
    }

    /**
     * Move the directory referenced by moveFrom to a new path.
     * 
     * @param driveId
     * @param newPath
     * @param moveFrom
     */
    public boolean moveDirectory(long driveId, String newPath, String moveFrom)
            throws AcerCloudException {
        // Same as copyDirectory except that the source goes in the moveFrom parameter.
        return fileOperationBase(driveId, newPath, moveFrom, URL_PREFIX_MOVE_DIRECTORY, PARAMETER_MOVE_FROM, "moveDirectory");
    }

    /**
     * Retrieve the Abs path of the given directory. Only allowed on the Syncbox drive.
     * 
     * @param driveId
     * @param filePath
     */
    public String readDirectoryMetadata(long driveId, String filePath) throws AcerCloudException {

        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            if (filePath == null) {
                throw new AcerCloudIllegalArgumentException("filePath cannot be null.");
            }

            filePath = removeStartingSlash(filePath);

            // Only Syncbox drives are accepted; any other drive fails here, after the slash is
            // stripped and before a URL is built.
            if (!isSyncboxByDriveId(driveId)) {
                throw new AcerCloudIllegalArgumentException("not allow.");
            }

            // The original drive id goes into the prefix and only the lookup uses the storage
            // device id: drive 42 on storage 7 with path "docs" requests "/dirmetadata/<dataset of
            // 7>/%5Bsyncbox%3A42%5D%2Fdocs".
            String syncboxPath = getSyncboxPath(filePath, driveId);
            String datasetId = getDatasetIdByDriveId(getSyncboxStorageId(driveId));

            if (INVALID_DATASET_ID.equals(datasetId)) {
                throw new AcerCloudIllegalArgumentException(NO_DRIVE_ID_EXCEPTION);
            }

            StringBuilder sb = new StringBuilder(mNamespace)
                    .append(URL_PREFIX_READ_DIRECTORY_METADATA).append("/")
                    .append(datasetId).append("/")
                    .append(URLEncoder.encode(syncboxPath, "UTF-8"));

            StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());
            if (httpRequestEntry == null) {
                L.e(TAG, "can't create http request");
                return null;
            }

            String httpUrl = httpRequestEntry.toString();
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(httpUrl);
            addAttributeInHeader(httpGet);
            addParameterInRequest(httpGet);

            HttpResponse response = httpClient.execute(httpGet);

            // check response
            int statusCode = response.getStatusLine().getStatusCode();
            String responseMsg = EntityUtils.toString(response.getEntity(), "UTF-8");
            L.i(TAG, "readDirectoryMetadata() statusCode = " + statusCode + ", response = " + responseMsg);

            if (statusCode != HttpStatus.SC_OK) {
                String message = "unknown exception.";
                switch (statusCode) {
                    case HttpStatus.SC_BAD_REQUEST:
                        message = getErrorMessage(responseMsg, "other client errors.");
                        break;
                    case HttpStatus.SC_UNAUTHORIZED:
                        message = "auth error";
                        break;
                    case HttpStatus.SC_NOT_FOUND:
                        message = getErrorMessage(responseMsg, "dataset id or path does not exist.");
                        break;
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        message = getErrorMessage(responseMsg, "other server errors");
                        break;
                    default:
                        break;
                }

                throw new AcerCloudNetworkException(message, statusCode);
            }

            // The reply must be a JSON object with an "absPath" key; without it the result is null
            // and reported as a parse failure.
            String result = parseDirectoryMetadata(responseMsg);

            if (result == null) {
                throw new AcerCloudParseException("Parse json result failed.");
            }

            return result;

        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, "ClientProtocolException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * Returns the "absPath" value of the reply, or null for a null body, invalid JSON or a missing
     * key.
     */
    private String parseDirectoryMetadata(String value) {

        JSONObject obj;
        String absPath = null;
        try {
            if (value != null) {
                obj = new JSONObject(value);

                if (obj != null && obj.has("absPath")) {
                    absPath = obj.optString("absPath");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            absPath = null;
        }

        return absPath;
    }

    /**
     * Retrieve the metadata of the given file.
     * 
     * @param driveId
     * @param filePath
     */
    public FileMetadata readFileMetadata(long driveId, String filePath) throws AcerCloudException {

        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            if (filePath == null) {
                throw new AcerCloudIllegalArgumentException("filePath cannot be null.");
            }

            filePath = removeStartingSlash(filePath);

            if (isSyncboxByDriveId(driveId)) {
                filePath = getSyncboxPath(filePath, driveId);
                driveId = getSyncboxStorageId(driveId);
            }

            String datasetId = getDatasetIdByDriveId(driveId);

            if (INVALID_DATASET_ID.equals(datasetId)) {
                throw new AcerCloudIllegalArgumentException(NO_DRIVE_ID_EXCEPTION);
            }

            StringBuilder sb = new StringBuilder(mNamespace)
                    .append(URL_PREFIX_READ_FILE_METADATA).append("/")
                    .append(datasetId).append("/")
                    .append(URLEncoder.encode(filePath, "UTF-8"));

            StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());
            if (httpRequestEntry == null) {
                L.e(TAG, "can't create http request");
                return null;
            }

            String httpUrl = httpRequestEntry.toString();
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(httpUrl);
            addAttributeInHeader(httpGet);
            addParameterInRequest(httpGet);

            HttpResponse response = httpClient.execute(httpGet);

            // check response
            int statusCode = response.getStatusLine().getStatusCode();
            String responseMsg = EntityUtils.toString(response.getEntity(),
                    "UTF-8");
            L.i(TAG, "readFileMetadata() statusCode = " + statusCode + ", response = " + responseMsg);

            if (statusCode != HttpStatus.SC_OK) {
                String message = "unknown exception.";
                switch (statusCode) {
                    case HttpStatus.SC_BAD_REQUEST:
                        message = getErrorMessage(responseMsg,
                                "other client errors.");
                        break;

                    case HttpStatus.SC_UNAUTHORIZED:
                        message = "auth error";
                        break;

                    case HttpStatus.SC_NOT_FOUND:
                        message = getErrorMessage(responseMsg,
                                "dataset id or path does not exist.");
                        break;

                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        message = getErrorMessage(responseMsg,
                                "other server errors");
                        break;
                    default:
                        break;
                }

                throw new AcerCloudNetworkException(message, statusCode);
            }

            // For a Syncbox drive driveId now holds the storage device id, so the clipboard check
            // in parseFileMetadata sees the rewritten id.
            FileMetadata result = parseFileMetadata(driveId, responseMsg);

            if (result == null) {
                throw new AcerCloudParseException("Parse json result failed.");
            }

            return result;

        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, "ClientProtocolException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * Returns null for a null body, invalid JSON, or when FileMetadata.parse or parseVcs throws an
     * SDK exception; readFileMetadata reports that null as a parse failure.
     */
    public FileMetadata parseFileMetadata(long driveId, String value) {
        JSONObject obj = null;
        FileMetadata metaInfo = null;
        try {
            if (value != null) {
                metaInfo = new FileMetadata();

                obj = new JSONObject(value);

                if (this instanceof InternetClipboardDataset && ((InternetClipboardDataset) this).isInternetClipboard(driveId)) {
                    metaInfo.parseVcs(obj);
                } else {
                    metaInfo.parse(obj);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            metaInfo = null;
        } catch (AcerCloudException e) {
            e.printStackTrace();
            metaInfo = null;
        }

        return metaInfo;
    }

    public boolean setFilePermission(long driveId, String filePath,
            boolean isReadOnly, boolean isHidden, boolean isSystem,
            boolean isArchive) throws AcerCloudException {
        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            if (filePath == null) {
                throw new AcerCloudIllegalArgumentException(
                        "filePath cannot be null.");
            }

            filePath = removeStartingSlash(filePath);

            if (isSyncboxByDriveId(driveId)) {
                filePath = getSyncboxPath(filePath, driveId);
                driveId = getSyncboxStorageId(driveId);
            }

            String datasetId = getDatasetIdByDriveId(driveId);

            if (INVALID_DATASET_ID.equals(datasetId)) {
                throw new AcerCloudIllegalArgumentException(NO_DRIVE_ID_EXCEPTION);
            }

            // The update is sent to the same "/filemetadata/<datasetId>/<path>" route that
            // readFileMetadata reads, as a PUT with a JSON body.
            StringBuilder sb = new StringBuilder(mNamespace)
                    .append(URL_PREFIX_READ_FILE_METADATA).append("/")
                    .append(datasetId).append("/")
                    .append(URLEncoder.encode(filePath, "UTF-8"));

            StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());
            if (httpRequestEntry == null) {
                L.e(TAG, "can't create http request");
                return false;
            }


            L.i(TAG, "datasetId = " + datasetId + ", filePath =" + filePath
                    + ", isReadOnly =" + isReadOnly + ", isHidden = " + isHidden
                    + ", isSystem = " + isSystem + ", isArchive = " + isArchive);

            String httpUrl = httpRequestEntry.toString();
            HttpClient httpClient = new DefaultHttpClient();
            JSONObject jsonObject = new JSONObject();
            HttpPut httpPut = new HttpPut(httpUrl);
            addAttributeInHeader(httpPut);
            addParameterInRequest(httpPut);

            // All four flags are sent every time, for example
            // {"isReadOnly":true,"isHidden":false,"isSystem":false,"isArchive":false}, so changing
            // one flag requires passing the current values of the other three.
            jsonObject.put(PARAMETER_IS_READONLY, isReadOnly);
            jsonObject.put(PARAMETER_IS_HIDDEN, isHidden);
            jsonObject.put(PARAMETER_IS_SYSTEM, isSystem);
            jsonObject.put(PARAMETER_IS_ARCHIVE, isArchive);

            String message = jsonObject.toString();

            StringEntity entity = new StringEntity(message, "UTF-8");
            httpPut.setEntity(entity);
            httpPut.setHeader("Accept", HTTP_HEADER_CONTENT_TYPE_JSON);
            httpPut.setHeader("Content-Type", HTTP_HEADER_CONTENT_TYPE_JSON);

            HttpResponse response = httpClient.execute(httpPut);
            // check response
            int statusCode = response.getStatusLine().getStatusCode();
            String responseMsg = EntityUtils.toString(response.getEntity(),
                    "UTF-8");
            L.i(TAG, "httpStatusCode = " + statusCode + ", response = " + responseMsg);
            if (statusCode != HttpStatus.SC_OK) {
                String errMessage = "unknown exception.";
                switch (statusCode) {
                    case HttpStatus.SC_BAD_REQUEST:
                        errMessage = getErrorMessage(responseMsg,
                                "other client errors.");
                        break;

                    case HttpStatus.SC_UNAUTHORIZED:
                        errMessage = "auth error";
                        break;

                    case HttpStatus.SC_NOT_FOUND:
                        errMessage = getErrorMessage(responseMsg,
                                "dataset id or path does not exist");
                        break;

                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        errMessage = getErrorMessage(responseMsg,
                                "other server errors");
                        break;
                    default:
                        break;
                }

                throw new AcerCloudNetworkException(errMessage, statusCode);
            }

        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, "ClientProtocalException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }

        // Every non-200 status throws inside the try, so reaching this return means the server
        // answered 200.
        return true;
    }

    /**
     * Builds the full GET URL without sending anything; the download task adds headers itself when
     * it runs. The single catch wraps every failure, including the typed account, state and
     * argument exceptions, into the base type, and a null from newRestfulUrl surfaces as a
     * NullPointerException wrapped the same way.
     */
    private String getFileDownloadUrl(long driveId, String filePath) throws AcerCloudException {

        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            if (filePath == null) {
                throw new AcerCloudIllegalArgumentException("sourcePath cannot be null.");
            }

            filePath = removeStartingSlash(filePath);

            if (isSyncboxByDriveId(driveId)) {
                filePath = getSyncboxPath(filePath, driveId);
                driveId = getSyncboxStorageId(driveId);
            }

            String datasetId = getDatasetIdByDriveId(driveId);

            if (INVALID_DATASET_ID.equals(datasetId)) {
                throw new AcerCloudIllegalArgumentException(NO_DRIVE_ID_EXCEPTION);
            }
            StringBuilder sb = new StringBuilder(mNamespace)
                    .append(URL_PREFIX_DOWNLOAD_FILE).append("/")
                    .append(datasetId).append("/")
                    .append(URLEncoder.encode(filePath, "UTF-8"));

            StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());
            return httpRequestEntry.toString();
        } catch (Exception e) {
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * Download a file from a source path to a destination path using a
     * different thread.
     * 
     * @param driveId
     * @param targetPath local file the data is appended to
     * @param sourcePath remote file path
     * @param startPos beginning position of file if not start from beginning
     * @param listener
     * @return request/task id
     */
    public String downloadAsync(long driveId, String targetPath,
            String sourcePath, long startPos,
            OnTransferProgressListener listener) throws AcerCloudException {

        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            if (targetPath == null) {
                throw new AcerCloudIllegalArgumentException("destPath cannot be null.");
            }

            // The URL is resolved here on the calling thread, so drive lookups and any getDrives
            // refresh happen before the task starts; only the transfer runs on the pool thread,
            // and a null sourcePath is rejected inside getFileDownloadUrl.
            String downloadUrl = getFileDownloadUrl(driveId, sourcePath);
            // Pre-increment from DOWNLOAD_STARTING_VALUE, so the first download id is "131073" and
            // the next "131074". These ids never come from the server and are known only to this
            // object's task pool.
            String requestId = String.valueOf(++mDownloadIndex);
            DownloadFileTask task = new DownloadFileTask(requestId, targetPath, downloadUrl, startPos, listener);
            // Downloads run on the shared thread pool executor, so several can proceed at once;
            // the empty-string argument is ignored by doInBackground.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            mTransferTaskPool.put(requestId, task);
            return requestId;
        } catch (Exception e) {
            // Any failure, whatever its type, reaches the caller as the base exception, so a login
            // problem and an argument error differ only in message.
            throw new AcerCloudException(e.getMessage());
        }
    }
    
    /**
     * Delete the file located at the specified path within the dataset.
     * 
     * @param driveId the drive id
     * @param path path of delete file
     * @return true if delete successfully, false if the request cannot be created
     * @throws AcerCloudException throw exception
     */
    public boolean deleteFile(long driveId, String path) throws AcerCloudException {

        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            if (path == null) {
                throw new AcerCloudIllegalArgumentException("path cannot be null.");
            }

            path = removeStartingSlash(path);

            if (isSyncboxByDriveId(driveId)) {
                path = getSyncboxPath(path, driveId);
                driveId = getSyncboxStorageId(driveId);
            }

            String datasetId = getDatasetIdByDriveId(driveId);

            if (INVALID_DATASET_ID.equals(datasetId)) {
                throw new AcerCloudIllegalArgumentException(NO_DRIVE_ID_EXCEPTION);
            }

            // A DELETE on "/file/<datasetId>/<path>", the same route shape the download URL uses;
            // a 404 gets the "file does not exist" default.
            StringBuilder sb = new StringBuilder(mNamespace)
                    .append(URL_PREFIX_DELETE_FILE).append("/")
                    .append(datasetId).append("/")
                    .append(URLEncoder.encode(path, "UTF-8"));

            StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());
            if (httpRequestEntry == null) {
                L.e(TAG, "can't create http request");
                return false;
            }

            String httpUrl = httpRequestEntry.toString();
            HttpClient httpClient = new DefaultHttpClient();
            HttpDelete httpDelete = new HttpDelete(httpUrl);
            addAttributeInHeader(httpDelete);
            addParameterInRequest(httpDelete);

            HttpResponse response = httpClient.execute(httpDelete);

            int statusCode = response.getStatusLine().getStatusCode();
            String responseMsg = EntityUtils.toString(response.getEntity(),
                    "UTF-8");
            L.i(TAG, "httpStatusCode = " + statusCode + ", response = " + responseMsg);

            if (statusCode != HttpStatus.SC_OK) {
                String errMessage = "unknown exception.";
                switch (statusCode) {
                    case HttpStatus.SC_BAD_REQUEST:
                        errMessage = getErrorMessage(responseMsg,
                                "other client errors.");
                        break;

                    case HttpStatus.SC_UNAUTHORIZED:
                        errMessage = "auth error";
                        break;

                    case HttpStatus.SC_NOT_FOUND:
                        errMessage = getErrorMessage(responseMsg,
                                "file does not exist");
                        break;

                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        errMessage = getErrorMessage(responseMsg,
                                "other server errors");
                        break;

                    default:
                        break;
                }

                throw new AcerCloudNetworkException(errMessage, statusCode);
            }

            return true;
        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, "ClientProtocalException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * Create a copy of the file referenced by copyFrom.
     * 
     * @param driveId
     * @param newPath
     * @param copyFrom
     * @return boolean indicating copy success or failure
     * @throws AcerCloudException throw exception
     */
    public boolean copyFile(long driveId, String newPath, String copyFrom) throws AcerCloudException {
        // Delegates to fileOperationBase with the "/file" route and copyFrom; the name only labels
        // log lines.
        return fileOperationBase(driveId, newPath, copyFrom, URL_PREFIX_COPY_FILE, PARAMETER_COPY_FROM, "copyFile");
    }

    /**
     * Move the file referenced by moveFrom to a new path.
     * 
     * @param driveId 
     * @param newPath
     * @param moveFrom source path of the file to move
     * @return boolean indicating move success or failure
     * @throws AcerCloudException throw exception
     */
    public boolean moveFile(long driveId, String newPath, String moveFrom) throws AcerCloudException {
        // Same as copyFile except that the source goes in the moveFrom parameter.
        return fileOperationBase(driveId, newPath, moveFrom, URL_PREFIX_MOVE_FILE, PARAMETER_MOVE_FROM, "moveFile");
    }

    /**
     * Upload a file from a source path to a destination path using a different thread
     * 
     * @param driveId 
     * @param destPath 
     * @param sourcePath
     * @param listener Observes the status(progress/start/finish) of the file transfer
     * @return request/task id
     * @throws AcerCloudException throw exception
     */
    public String uploadAsync(long driveId, String destPath, String sourcePath,
            OnTransferProgressListener listener) throws AcerCloudException {

        // Only the destination loses its leading slash; the source path goes into the "filepath"
        // field as given, so an absolute source path stays absolute.
        destPath = removeStartingSlash(destPath);
        // The server assigns the id: the whole reply body is returned as the request id, and
        // checkSyncTransferRequestStatus later parses it with Long.valueOf, so polling works only
        // when the body is a bare decimal number.
        String requestId = createAsyncTransferReqeust(driveId, "upload", destPath, sourcePath);

        // Without a listener no local task exists and progress is available only by calling
        // checkSyncTransferRequestStatus. With one, the task is pooled before it starts, so
        // cancelAsyncTransferRequest can find it at once.
        if (listener != null) {
            UploadFileTask task = new UploadFileTask(requestId, destPath, sourcePath, listener);
            mTransferTaskPool.put(requestId, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        return requestId;
    }

    /**
     * Creates a server-side transfer and returns the raw reply body. A null destPath survives the
     * Syncbox rewrite as null and is then rejected by the argument check below.
     */
    private String createAsyncTransferReqeust(long driveId, String operation,
            String destPath, String sourcePath) throws AcerCloudException {
        try {

            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            if (isSyncboxByDriveId(driveId)) {
                destPath = getSyncboxPath(destPath, driveId);
                driveId = getSyncboxStorageId(driveId);
            }

            String datasetId = getDatasetIdByDriveId(driveId);

            if (INVALID_DATASET_ID.equals(datasetId)) {
                throw new AcerCloudIllegalArgumentException(NO_DRIVE_ID_EXCEPTION);
            }

            if (operation == null || destPath == null || sourcePath == null) {
                throw new AcerCloudIllegalArgumentException("paramater cannot be null.");
            }

            StringBuilder sb = new StringBuilder(mNamespace)
                    .append(URL_PREFIX_ASYNC_FILE_TRANSFER);

            StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());

            if (httpRequestEntry == null) {
                L.e(TAG, "can't create http request");
                return null;
            }

            L.i(TAG, "datasetId = " + datasetId + ", destPath =" + destPath
                    + ", sourcePath =" + sourcePath);

            String httpUrl = httpRequestEntry.toString();
            HttpClient httpClient = new DefaultHttpClient();
            JSONObject jsonObject = new JSONObject();
            HttpPost httpPost = new HttpPost(httpUrl);
            addAttributeInHeader(httpPost);
            addParameterInRequest(httpPost);

            // The body names dataset, operation and both paths, for example
            // {"datasetId":123,"op":"upload","path":"docs/a.txt","filepath":"/tmp/a.txt"};
            // Long.valueOf turns the string id back into a JSON number.
            jsonObject.put(PARAMETER_DATASET_ID, Long.valueOf(datasetId));
            jsonObject.put(PARAMETER_OPERATION, operation);
            jsonObject.put(PARAMETER_PATH, destPath);
            jsonObject.put(PARAMETER_FILEPATH, sourcePath);

            String message = jsonObject.toString();
            L.i(TAG, "message: " + message);
            StringEntity entity = new StringEntity(message, "UTF-8");

            httpPost.setEntity(entity);
            httpPost.setHeader("Accept", HTTP_HEADER_CONTENT_TYPE_JSON);
            httpPost.setHeader("Content-Type", HTTP_HEADER_CONTENT_TYPE_JSON);

            HttpResponse response = httpClient.execute(httpPost);

            // check response
            int statusCode = response.getStatusLine().getStatusCode();
            String responseMsg = EntityUtils.toString(response.getEntity(),
                    "UTF-8");
            L.i(TAG, "httpStatusCode = " + statusCode + ", response = " + responseMsg);

            if (statusCode != HttpStatus.SC_OK) {
                String errorMessage = "unknown exception.";
                switch (statusCode) {
                    case HttpStatus.SC_BAD_REQUEST:
                        errorMessage = getErrorMessage(responseMsg, "other client errors.");
                        break;

                    case HttpStatus.SC_UNAUTHORIZED:
                        errorMessage = "auth error";
                        break;

                    case HttpStatus.SC_NOT_FOUND:
                        errorMessage = getErrorMessage(responseMsg, "dataset id or destPath or sourcePath does not exist.");
                        break;

                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        errorMessage = getErrorMessage(responseMsg, "other server errors");
                        break;

                    // 501 gets its own default text here, as it does in fileOperationBase.
                    case HTTP_FUNCTION_NOT_IMPLEMANTED:
                        errorMessage = getErrorMessage(responseMsg, "function not implemented.");
                        break;

                    default:
                        break;
                }

                throw new AcerCloudNetworkException(errorMessage, statusCode);
            }

            if (responseMsg == null) {
                throw new AcerCloudParseException("Parse json result failed.");
            }

            return responseMsg;

        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, "ClientProtocalException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * List all currently pending file transfer requests: local download tasks
     * followed by the requests reported by the server.
     * 
     * @return list of RequestInfo object 
     * @throws AcerCloudException throw exception
     */
    public List<RequestInfo> listAsyncTransferRequest() throws AcerCloudException {

        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            ArrayList<RequestInfo> result = new ArrayList<RequestInfo>();

            // Local entries come first and include only download tasks; upload poll tasks are left
            // out. Finished downloads stay in the pool, so they are listed too. The server's
            // entries are appended after them.
            if (mTransferTaskPool != null && mTransferTaskPool.size() > 0) {
                Collection<FileTransferTask> tasks = mTransferTaskPool.values();
                for (FileTransferTask task : tasks) {
                    if(task.operation == FileTransferTask.OPERATION_DOWNLOAD) {
                        RequestInfo info = new RequestInfo();
                        fillRequestInfoByTask(info, task);
                        result.add(info);
                    }
                }
            }

            StringBuilder sb = new StringBuilder(mNamespace)
                    .append(URL_PREFIX_ASYNC_FILE_TRANSFER);

            StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());

            // If the URL cannot be built, null is returned and the local entries gathered above
            // are dropped.
            if (httpRequestEntry == null) {
                L.e(TAG, "can't create http request");
                return null;
            }

            String httpUrl = httpRequestEntry.toString();
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(httpUrl);
            addAttributeInHeader(httpGet);
            addParameterInRequest(httpGet);

            HttpResponse response = httpClient.execute(httpGet);

            // check response
            int statusCode = response.getStatusLine().getStatusCode();
            String responseMsg = EntityUtils.toString(response.getEntity(),
                    "UTF-8");
            L.i(TAG, "httpStatusCode = " + statusCode + ", response = " + responseMsg);

            if (statusCode != HttpStatus.SC_OK) {
                String message = "unknown exception.";
                switch (statusCode) {
                    case HttpStatus.SC_BAD_REQUEST:
                        message = getErrorMessage(responseMsg, "other client errors.");
                        break;

                    case HttpStatus.SC_UNAUTHORIZED:
                        message = "auth error";
                        break;

                    case HttpStatus.SC_NOT_FOUND:
                        message = getErrorMessage(responseMsg, "request id does not exist.");
                        break;

                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        message = getErrorMessage(responseMsg, "other server errors");
                        break;
                    default:
                        break;
                }

                throw new AcerCloudNetworkException(message, statusCode);
            }

            // Parse problems do not throw here; parseAyncRequestList logs them and keeps whatever
            // it has added.
            parseAyncRequestList(responseMsg, result);

            return result;

        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, "ClientProtocalException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * Requires a "requestList" array; without it getJSONArray throws, the error is logged, and the
     * list keeps only the entries already added.
     */
    private void parseAyncRequestList(String value, ArrayList<RequestInfo> result) {
        try {
            JSONObject obj = new JSONObject(value);

            JSONArray array = obj.getJSONArray("requestList");
            if (array.length() > 0) {
                JSONObject file = null;
                for (int i = 0; i < array.length(); i++) {
                    file = array.getJSONObject(i);
                    if (file != null) {
                        RequestInfo info = new RequestInfo();
                        info.parse(file);
                        result.add(info);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Query the status of a current pending file transfer request.
     * 
     * @param requestId
     * @return status of the request
     * @throws AcerCloudException throw exception
     */
    public RequestStatus checkSyncTransferRequestStatus(String requestId) throws AcerCloudException {

        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            if (requestId == null) {
                throw new AcerCloudIllegalArgumentException("requestId shouldn't be null.");
            }

            // Request ids must be decimal numbers; a non-numeric id throws NumberFormatException
            // here, which the last catch reports as AcerCloudException. Local download ids start
            // at DOWNLOAD_STARTING_VALUE + 1, so they carry the DOWNLOAD_STARTING_VALUE bit tested
            // next. Ids with that bit that belong to a local download task are answered from the
            // task pool without a network call, and every other id goes to the server.
            long tmpId = Long.valueOf(requestId);
            RequestStatus info = null;
            
            // local download ids carry the DOWNLOAD_STARTING_VALUE bit
            if ((tmpId & DOWNLOAD_STARTING_VALUE) == DOWNLOAD_STARTING_VALUE && isLocalDownloadTask(requestId)) {
                FileTransferTask task = mTransferTaskPool.get(requestId);
                if(task == null) {
                    throw new AcerCloudNetworkException("requestId does not exist.", HttpStatus.SC_NOT_FOUND);
                }
                
                // Local answers copy the task's live fields, so totalSize and transferredSize read
                // -1 until the download has received its response.
                info = new RequestStatus();
                fillRequestStatusByTask(info, task);
            }  else {
                // Server ids are URL-encoded into "/async/<id>", so id "57" is queried at
                // "/async/57".
                StringBuilder sb = new StringBuilder(mNamespace)
                        .append(URL_PREFIX_ASYNC_FILE_TRANSFER).append("/")
                        .append(URLEncoder.encode(requestId, "UTF-8"));
    
                StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());
    
                if (httpRequestEntry == null) {
                    L.e(TAG, "can't create http request");
                    return null;
                }
    
                String httpUrl = httpRequestEntry.toString();
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(httpUrl);
                addAttributeInHeader(httpGet);
                addParameterInRequest(httpGet);
    
                HttpResponse response = httpClient.execute(httpGet);
    
                // check response
                int statusCode = response.getStatusLine().getStatusCode();
                String responseMsg = EntityUtils.toString(response.getEntity(),
                        "UTF-8");
                L.i(TAG, "statusCode = " + statusCode + ", response = " + responseMsg);
    
                if (statusCode != HttpStatus.SC_OK) {
                    String errorMessage = "unknown exception.";
                    switch (statusCode) {
                        case HttpStatus.SC_BAD_REQUEST:
                            errorMessage = getErrorMessage(responseMsg,
                                    "other client errors.");
                            break;
    
                        case HttpStatus.SC_UNAUTHORIZED:
                            errorMessage = "auth error";
                            break;
    
                        case HttpStatus.SC_NOT_FOUND:
                            errorMessage = getErrorMessage(responseMsg,
                                    "dataset id or destPath or sourcePath does not exist.");
                            break;
    
                        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                            errorMessage = getErrorMessage(responseMsg,
                                    "other server errors");
                            break;
                        default:
                            break;
                    }
    
                    throw new AcerCloudNetworkException(errorMessage, statusCode);
                }
    
                // A null body or invalid JSON gives null, which becomes a parse exception;
                // otherwise the fields come from RequestStatus.parse.
                info = parseAsyncRequestStatus(responseMsg);
    
                if (info == null) {
                    throw new AcerCloudParseException("Parse json result failed.");
                }
            }
                        
            return info;

        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, "ClientProtocalException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * Removes exactly one leading slash: "/a/b" gives "a/b" and "//a" gives "/a", while null, ""
     * and "/" come back unchanged.
     */
    private String removeStartingSlash(String path) {
        // if path start with forward slash character (/), remove it
        if (TextUtils.isEmpty(path) || "/".equals(path)) {
            return path;
        }

        if (path.startsWith("/")) {
            // remove forward slash
            return path.substring(1);
        }

        return path;
    }

    /**
     * True only for a pool entry created by downloadAsync; upload poll tasks share the pool but
     * carry OPERATION_UPLOAD.
     */
    private boolean isLocalDownloadTask(String requestId) {
        FileTransferTask task = mTransferTaskPool.get(requestId);
        return task != null && task.operation == FileTransferTask.OPERATION_DOWNLOAD;
    }

    /**
     * Copies the task's current values without synchronization while the background thread may
     * still be updating them.
     */
    private void fillRequestStatusByTask(RequestStatus info, FileTransferTask task) {
        info.id = task.requestId;
        info.status = task.status;
        info.totalSize = task.totalSize;
        info.transferredSize = task.transferredSize;
    }

    /**
     * For a local download the reported path is the local target file, not the remote source, and
     * the operation text is fixed to "download".
     */
    private void fillRequestInfoByTask(RequestInfo info, FileTransferTask task) {
        info.id = task.requestId;
        info.operation = "download";
        info.path = task.targetPath;
    }

    private RequestStatus parseAsyncRequestStatus(String value) {
        JSONObject obj;
        RequestStatus info = null;
        try {
            if (value != null) {
                info = new RequestStatus();
                obj = new JSONObject(value);
                info.parse(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            info = null;
        }

        return info;
    }

    /**
     * Cancel the asynchronous transfer operation associated with a request id.
     * 
     * @param requestId
     * @return boolean indicating the result of the cancellation operation
     * @throws AcerCloudException throw exception
     */
    public boolean cancelAsyncTransferRequest(String requestId) throws AcerCloudException {

        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            if (requestId == null) {
                throw new AcerCloudIllegalArgumentException("requestId cannot be null.");
            }

            // Same split as in checkSyncTransferRequestStatus. An id with the DOWNLOAD_STARTING_VALUE
            // bit set that belongs to a local download task is cancelled only locally and the
            // server is never told. Any other id goes to the server
            // first, and the local upload poll task is stopped only after the server accepts.
            long tmpId = Long.valueOf(requestId);
            boolean isSuccess = false;
            if ((tmpId & DOWNLOAD_STARTING_VALUE) == DOWNLOAD_STARTING_VALUE && isLocalDownloadTask(requestId)) {
                
                FileTransferTask task = mTransferTaskPool.get(requestId);
                
                // Only local download tasks reach this branch.
                if(task == null || task.operation != FileTransferTask.OPERATION_DOWNLOAD) {
                    throw new AcerCloudNetworkException("requestId does not exist.", HttpStatus.SC_NOT_FOUND);
                }
                
                // A task already cancelled or cancelling gives false without a second cancel call.
                if (task.isCancelled()) {
                    L.i(TAG, "the task is cancelled or cancelling");
                } else {
                    // cancel(true) also interrupts the download thread; the read loop checks
                    // isCancelled between blocks, so the file keeps the bytes written up to that
                    // point.
                    isSuccess = task.cancel(true);
                }
                
            } else {
                StringBuilder sb = new StringBuilder(mNamespace)
                        .append(URL_PREFIX_ASYNC_FILE_TRANSFER).append("/")
                        .append(URLEncoder.encode(requestId, "UTF-8"));
    
                StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());
    
                if (httpRequestEntry == null) {
                    L.e(TAG, "can't create http request");
                    return false;
                }
    
                String httpUrl = httpRequestEntry.toString();
                HttpClient httpClient = new DefaultHttpClient();
                HttpDelete httpDelete = new HttpDelete(httpUrl);
                addAttributeInHeader(httpDelete);
                addParameterInRequest(httpDelete);
    
                HttpResponse response = httpClient.execute(httpDelete);
    
                // check response
                int statusCode = response.getStatusLine().getStatusCode();
                String responseMsg = EntityUtils.toString(response.getEntity(),
                        "UTF-8");
                L.i(TAG, "httpStatusCode = " + statusCode + ", response = " + responseMsg);
    
                if (statusCode != HttpStatus.SC_OK) {
                    String errorMessage = "unknown exception.";
                    switch (statusCode) {
                        case HttpStatus.SC_BAD_REQUEST:
                            errorMessage = getErrorMessage(responseMsg,
                                    "other client errors.");
                            break;
    
                        case HttpStatus.SC_UNAUTHORIZED:
                            errorMessage = "auth error";
                            break;
    
                        case HttpStatus.SC_NOT_FOUND:
                            errorMessage = getErrorMessage(responseMsg,
                                    "dataset id or destPath or sourcePath does not exist.");
                            break;
    
                        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                            errorMessage = getErrorMessage(responseMsg,
                                    "other server errors");
                            break;
    
                        default:
                            break;
                    }
                    throw new AcerCloudNetworkException(errorMessage, statusCode);
                } else {
                    // After the server accepts, the matching upload poll task, if any, is
                    // cancelled too; if it was already cancelling, false is returned even though
                    // the server call succeeded.
                    FileTransferTask task = mTransferTaskPool.get(requestId);
                    if (task != null && task.operation == FileTransferTask.OPERATION_UPLOAD) {
                        if (task.isCancelled()) {
                            L.i(TAG, "the task is cancelled or cancelling");
                            return false;
                        }
                        task.cancel(true);
                    }
                    isSuccess = true;
                }
            }

            return isSuccess;
        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, "ClientProtocalException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * Common state for local download tasks and upload polling tasks. status takes the
     * RequestStatus values listed below. A totalSize or transferredSize of -1 means not known yet.
     * Progress values are pairs: index 0 is 0 for the start event and 1 for a progress event, and
     * index 1 is the size.
     */
    private class FileTransferTask extends AsyncTask<String, Long, Integer> {
        public static final int OPERATION_DOWNLOAD = 1;
        public static final int OPERATION_UPLOAD = 2;

        public String requestId;

        public String sourcePath;

        public String targetPath;

        public long totalSize = -1;

        public long transferredSize = -1;

        // WAIT pending, ACTIVE in progress, DONE finished, ERROR error, CANCEL cancelled
        public int status;
        
        public int operation;
        
        /**
         * Byte offset for a resumed download; upload tasks leave it at 0.
         */
        public long mStartPos;

        public OnTransferProgressListener mListener;

        /**
         * Both subclasses override this, so this body never does the work.
         */
        @Override
        protected Integer doInBackground(String... params) {
            return null;
        }

        /**
         * Progress arrives as a pair: a first element of 0 calls onStart with the total size, any
         * other value calls onProgress with the transferred size.
         */
        @Override
        protected void onProgressUpdate(Long... values) {
            L.i(TAG);
            if (mListener != null) {
                if (values[0] == 0) {
                    mListener.onStart(requestId, values[1]);
                } else {
                    mListener.onProgress(requestId, values[1]);
                }
            }

        }

        /**
         * Reports the status field rather than the returned value; both subclasses return that
         * same field, so the two agree.
         */
        @Override
        protected void onPostExecute(Integer result) {
            L.i(TAG);
            if (mListener != null) {
                mListener.onFinish(requestId, status);
            }
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, and this
         * override does not call super, so the listener gets one onFinish, always with CANCEL,
         * whatever status doInBackground had set.
         */
        @Override
        protected void onCancelled(Integer result) {
            L.i(TAG);
            status = RequestStatus.CANCEL;
            if (mListener != null) {
                mListener.onFinish(requestId, status);
            }
        }

        /**
         * The Integer version above does not chain to this one, so a cancelled task reports once
         * even though both variants notify the listener.
         */
        @Override
        protected void onCancelled() {
            L.i(TAG);
            status = RequestStatus.CANCEL;
            if (mListener != null) {
                mListener.onFinish(requestId, status);
            }
        }
    }

    /**
     * Streams one HTTP GET into the target file, optionally resuming at mStartPos, and reports
     * start, timed progress and finish to the listener. Its pool entry stays after it ends, so its
     * final status can still be read by id.
     */
    private class DownloadFileTask extends FileTransferTask {
        /**
         * sourcePath holds the complete download URL rather than a remote file path, and the
         * status is WAIT until the response arrives.
         */
        public DownloadFileTask(String requestId, String targetPath,
                String downloadUrl, long startPos,
                OnTransferProgressListener listener) {
            mListener = listener;
            sourcePath = downloadUrl;
            this.targetPath = targetPath;
            this.requestId = requestId;
            status = RequestStatus.WAIT;
            mStartPos = startPos;
            operation = OPERATION_DOWNLOAD;
        }

        @Override
        protected Integer doInBackground(String... params) {

            long startingTime = 0;
            long readResult = 0;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(sourcePath);
                // Resume: the request asks only for bytes from mStartPos on, and a 206 reply is
                // appended to the target below. So the local file must already hold exactly
                // mStartPos bytes for the result to be correct.
                if(mStartPos > 0) {
                    httpGet.setHeader("Range", "bytes=" + mStartPos + "-");
                }
                // Identity headers are read from the shared fields when the task runs, not when
                // downloadAsync was called.
                addAttributeInHeader(httpGet);
                addParameterInRequest(httpGet);
                HttpResponse response = httpClient.execute(httpGet);
                // check response
                int statusCode = response.getStatusLine().getStatusCode();
                L.i(TAG, "DownloadTask() mDownloadUrl = " + sourcePath + ", statusCode =" + statusCode);

                if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                    // Any other status ends the task with status ERROR without opening or touching
                    // the target file.
                    status = RequestStatus.ERROR;
                    return status;
                }

                InputStream in = response.getEntity().getContent();
                // A 206 reply is appended after the bytes already in the file; a 200 reply carries
                // the whole file and replaces it.
                FileOutputStream out;
                try {
                    out = new FileOutputStream(targetPath, statusCode == HttpStatus.SC_PARTIAL_CONTENT);
                } catch (IOException e) {
                    in.close();
                    throw e;
                }

                // For a 206 reply this is the length of the remaining part: resuming a 5000-byte
                // file at 1000 gives 4000, and transferredSize also counts from 0. An unknown
                // length gives -1.
                totalSize = response.getEntity().getContentLength();

                status = RequestStatus.ACTIVE;

                if (mListener != null) {
                    // The start event goes out before any byte is read and carries that total
                    // size.
                    publishProgress(new Long[] { 0L, totalSize });
                }

                try {
                    transferredSize = 0;
                    byte[] buffer = new byte[INPUT_STREAM_BLOCK_SIZE];

                    // read input stream data and write to file
                    startingTime = System.currentTimeMillis();
                    // read returns -1 at end of stream; a 0-byte read also ends the loop.
                    while ((readResult = in.read(buffer)) > 0) {
                        if (isCancelled()) {
                            status = RequestStatus.CANCEL;
                            L.e(TAG, "DownloadTask() thread is interrupted while read buffer, finish it");
                            return status;
                        }
                        
                        out.write(buffer, 0, (int) readResult);
                        transferredSize += readResult;
        
                        // Progress is throttled by time, at most one timed event per 500 ms, and
                        // the timer restarts after each event.
                        if (mListener != null
                                && (System.currentTimeMillis() - startingTime) >= DOWNLOAD_PROGRESS_INTERVAL) {
                            // publish progress
                            publishProgress(new Long[] { 1L, transferredSize });
        
                            // reset starting time
                            startingTime = System.currentTimeMillis();
                        }
                    }
                    
                    // A cancel that lands after the last read still ends with CANCEL and skips the
                    // final progress event and DONE.
                    if(isCancelled()) {
                        status = RequestStatus.CANCEL;
                        L.e(TAG, "DownloadTask() thread is interrupted after read buffer, finish it");
                        return status;
                    }

                    if (mListener != null) {
                        publishProgress(new Long[] { 1L, transferredSize });
                    }

                    status = RequestStatus.DONE;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read or write failure marks the task as ERROR. The streams are still
                    // closed, and bytes already written stay in the file.
                    status = RequestStatus.ERROR;
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    
                    if (out != null) {
                        out.close();
                    }
                }
            } catch (ClientProtocolException e) {
                // Failures in the request, in opening the file, or in closing the streams end here
                // with status ERROR.
                status = RequestStatus.ERROR;
                e.printStackTrace();
            } catch (IOException e) {
                status = RequestStatus.ERROR;
                e.printStackTrace();
            }

            return status;
        }
    }
    
    /**
     * Tracks a server-side upload by polling its status once per second until it leaves WAIT and
     * ACTIVE, relaying start and progress to the listener, and removes its own pool entry when it
     * finishes or is cancelled.
     */
    private class UploadFileTask extends FileTransferTask {

        /**
         * targetPath is the remote destination and sourcePath the source given to uploadAsync;
         * this task only watches the request and moves no bytes itself.
         */
        public UploadFileTask(String requestId, String targetPath,
                String sourcePath, OnTransferProgressListener listener) {
            mListener = listener;
            this.sourcePath = sourcePath;
            this.targetPath = targetPath;
            this.requestId = requestId;
            status = RequestStatus.WAIT;
            operation = OPERATION_UPLOAD;
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // poll while the request is in progress or pending
                while(status == RequestStatus.ACTIVE || status == RequestStatus.WAIT) {
                    
                    if (isCancelled()) {
                        status = RequestStatus.CANCEL;
                        L.e(TAG, "DownloadTask() thread is interrupted while read buffer, finish it");
                        return status;
                    }
                    
                    // check every UPLOAD_PROGRESS_INTERVAL ms
                    try {
                        // cancel(true) interrupts this sleep; the exception is only logged, so one
                        // more status request is made before the isCancelled check at the top of
                        // the loop ends the task.
                        Thread.sleep(UPLOAD_PROGRESS_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
    
                    // do checking by RESTFul call
                    RequestStatus reqStatus = checkSyncTransferRequestStatus(requestId);
                    // The status call runs on the background thread, so the blocking HTTP request
                    // is allowed. If it throws, the loop ends through the outer catch, which sets
                    // status ERROR to be returned and passed to onFinish. totalSize is refreshed
                    // on every poll, before the start event below reads it. onStart fires only on
                    // the WAIT-to-ACTIVE transition, so a request that goes straight from pending
                    // to finished never reports onStart.
                    totalSize = reqStatus.totalSize;
                    
                    // report start when the request leaves the pending state
                    if(reqStatus.status == RequestStatus.ACTIVE && status == RequestStatus.WAIT && mListener != null) {
                        publishProgress(new Long[] { 0L, totalSize });
                    }
                    
                    transferredSize = reqStatus.transferredSize;
                    // The server status replaces the local one, and any value other than WAIT or
                    // ACTIVE, such as DONE, ERROR or CANCEL, ends the loop.
                    status = reqStatus.status;
                    
                    if(status == RequestStatus.ACTIVE) {
                        if (mListener != null) {
                            publishProgress(new Long[] { 1L, transferredSize });
                        }
                    } else if(status == RequestStatus.WAIT) {
                        // do nothing
                    } else {
                        // got other status, finish doInBackground
                        break;
                    }
                }
                
                // After a normal loop exit one last event carries the final transferred size,
                // whatever the final status; the exception path skips it.
                if (mListener != null) {
                    publishProgress(new Long[] { 1L, transferredSize });
                }
            } catch (AcerCloudException e) {
                e.printStackTrace();
                status = RequestStatus.ERROR;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // super runs first, so the listener's onFinish happens while the task is still pooled;
            // only then is the id removed.
            super.onPostExecute(result);
            mTransferTaskPool.remove(requestId);
        }

        @Override
        protected void onCancelled(Integer result) {
            super.onCancelled(result);
            mTransferTaskPool.remove(requestId);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mTransferTaskPool.remove(requestId);
        }
    }

    /**
     * Initiate a search request for a particular dataset. Use the returned
     * searchQueueId to retrieve search results.
     * 
     * @param driveId
     * @param pathForSearch
     * @param searchString
     * @param disableIndex
     * @param recursive
     * @return searchId if request succeeded, "-1" if it cannot be parsed
     */
    public String startSearch(long driveId, String pathForSearch,
            String searchString, boolean disableIndex, boolean recursive)
            throws AcerCloudException {

        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            if (pathForSearch == null) {
                throw new AcerCloudIllegalArgumentException(
                        "path cannot be null.");
            }

            pathForSearch = removeStartingSlash(pathForSearch);

            if (searchString == null) {
                throw new AcerCloudIllegalArgumentException(
                        "searchString cannot be null.");
            }

            // The search path gets the Syncbox prefix like other paths, and the drive id becomes
            // the storage id so the search runs in that device's dataset.
            if (isSyncboxByDriveId(driveId)) {
                pathForSearch = getSyncboxPath(pathForSearch, driveId);
                driveId = getSyncboxStorageId(driveId);
            }

            StringBuilder sb = new StringBuilder(mNamespace)
                    .append(URL_PREFIX_SEARCH_FILE).append("/");

            String datasetId = getDatasetIdByDriveId(driveId);

            if (INVALID_DATASET_ID.equals(datasetId)) {
                throw new AcerCloudIllegalArgumentException(NO_DRIVE_ID_EXCEPTION);
            }

            // The begin URL is "/search/<datasetId>/begin" and the parameters go in a JSON body,
            // for example
            // {"path":"docs","searchString":"report","disableIndex":false,"recursive":true}.
            sb.append(datasetId).append("/").append(SEARCH_COMMAND_BEGIN);

            StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());

            // A null from newRestfulUrl fails here with a NullPointerException, which the last
            // catch wraps as the base exception.
            String httpUrl = httpRequestEntry.toString();
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(httpUrl);
            addAttributeInHeader(httpPost);
            addParameterInRequest(httpPost);

            JSONObject jsonObject = new JSONObject();

            jsonObject.put(PARAMETER_PATH, pathForSearch);
            jsonObject.put(PARAMETER_SEARCH_STRING, searchString);
            jsonObject.put(PARAMETER_DISABLE_INDEX, disableIndex);
            jsonObject.put(PARAMETER_RECURSIVE, recursive);

            String message = jsonObject.toString();

            StringEntity entity = new StringEntity(message, "UTF-8");

            httpPost.setEntity(entity);
            httpPost.setHeader("Accept", HTTP_HEADER_CONTENT_TYPE_JSON);
            httpPost.setHeader("Content-Type", HTTP_HEADER_CONTENT_TYPE_JSON);
            HttpResponse response = httpClient.execute(httpPost);

            int statusCode = response.getStatusLine().getStatusCode();
            String responseMsg = EntityUtils.toString(
                    response.getEntity(), "UTF-8");
            L.i(TAG, "statusCode = " + statusCode + ", response = "
                    + responseMsg);

            // Only 200 is parsed. Error bodies are translated through the search error codes
            // rather than errMsg, and 404 has no case of its own, so it keeps "unknown
            // exception.".
            if (statusCode == HttpStatus.SC_OK) {
                return parseSearchId(responseMsg);
            } else {
                String errMessage = "unknown exception.";
                switch (statusCode) {
                    case HttpStatus.SC_BAD_REQUEST:
                        errMessage = getSearchErrorMessage(responseMsg,
                                "other client errors.");
                        break;

                    case HttpStatus.SC_UNAUTHORIZED:
                        errMessage = "auth error";
                        break;

                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        errMessage = getSearchErrorMessage(responseMsg,
                                "other server errors");
                        break;
                    default:
                        break;
                }

                throw new AcerCloudNetworkException(errMessage, statusCode);
            }
        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, "ClientProtocolException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * Extracts the id by text position, not JSON parsing: it takes everything after the first
     * colon following "searchQueueId" up to the last character. {"searchQueueId":42} gives "42"; a
     * space after the colon, quotes around a string value, or any later field stay in the result.
     */
    private String parseSearchId(String value) {
        String searchId = INVALID_SEARCH_QUEUE_ID;
        if (value != null) {
            int pos = value.indexOf("searchQueueId");
            if (pos >= 0) {
                pos = value.indexOf(":", pos);
                if(pos >= 0) {
                    searchId = value.substring(pos + 1, value.length() - 1);
                }
            }

        }

        return searchId;
    }

    /**
     * List search results page by page.
     * 
     * @param driveId
     * @param searchId
     * @param startIndex
     * @param maxPageSize
     */
    public SearchResult getSearchResult(long driveId, String searchId,
            int startIndex, int maxPageSize) throws AcerCloudException {
        
        L.i(TAG, "driveId: " + driveId + ", searchId: " + searchId 
                + ", startIndex: " + startIndex + ", maxPageSize: " + maxPageSize);

        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            StringBuilder sb = new StringBuilder(mNamespace)
                    .append(URL_PREFIX_SEARCH_FILE).append("/");

            // Only the drive id is rewritten for Syncbox; no path is sent when fetching results.
            if (isSyncboxByDriveId(driveId)) {
                driveId = getSyncboxStorageId(driveId);
            }

            String datasetId = getDatasetIdByDriveId(driveId);
            if (INVALID_DATASET_ID.equals(datasetId)) {
                throw new AcerCloudIllegalArgumentException(NO_DRIVE_ID_EXCEPTION);
            }

            sb.append(datasetId).append("/").append(SEARCH_COMMAND_GET);

            StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());
            // The query repeats the dataset id and carries the queue id, start index and page size
            // unencoded, for example
            // "?datasetid=123&searchQueueId=42&startIndex=0&maxPageSize=50"; the request is a POST
            // without a body.
            httpRequestEntry.append("?");
            httpRequestEntry.append("datasetid").append("=")
                    .append(datasetId);

            httpRequestEntry.append("&");
            httpRequestEntry.append("searchQueueId").append("=")
                    .append(searchId);

            httpRequestEntry.append("&");
            httpRequestEntry.append("startIndex").append("=").append(startIndex);

            httpRequestEntry.append("&");
            httpRequestEntry.append("maxPageSize").append("=")
                    .append(maxPageSize);

            String httpUrl = httpRequestEntry.toString();
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(httpUrl);
            addAttributeInHeader(httpPost);
            addParameterInRequest(httpPost);

            HttpResponse response = httpClient.execute(httpPost);

            int statusCode = response.getStatusLine().getStatusCode();
            String responseMsg = EntityUtils.toString(
                    response.getEntity(), "UTF-8");
            L.i(TAG, "statusCode = " + statusCode + ", response = "
                    + responseMsg);

            if (statusCode == HttpStatus.SC_OK) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(responseMsg);
                } catch (JSONException e) {
                    // replace backslashes before parsing the json
                    responseMsg = responseMsg.replace("\\", "%20");
                    // Only a body that does not parse as sent gets every backslash turned into
                    // "%20" before the second attempt.
                    obj = new JSONObject(responseMsg);
                }
                
                // Getting here means one of the two parses succeeded; a second failure throws a
                // JSONException to the final catch, which reports it as the base exception.
                SearchResult result = new SearchResult();
                result.parse(obj);
                return result;
            } else {
                String message = "unknown exception.";
                switch (statusCode) {
                    case HttpStatus.SC_BAD_REQUEST:
                        message = getSearchErrorMessage(responseMsg,
                                "other client errors.");
                        break;

                    case HttpStatus.SC_UNAUTHORIZED:
                        message = "auth error";
                        break;

                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        message = getSearchErrorMessage(responseMsg,
                                "other server errors");
                        break;
                    default:
                        break;
                }

                throw new AcerCloudNetworkException(message, statusCode);
            }
        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, "ClientProtocolException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * Indicate that the following search results are no longer needed.
     * 
     * @param driveId
     * @param searchId
     */
    public boolean cancelSearch(long driveId, String searchId) throws AcerCloudException {

        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            StringBuilder sb = new StringBuilder(mNamespace)
                    .append(URL_PREFIX_SEARCH_FILE).append("/");

            if (isSyncboxByDriveId(driveId)) {
                driveId = getSyncboxStorageId(driveId);
            }

            String datasetIdForSearch = getDatasetIdByDriveId(driveId);
            if (INVALID_DATASET_ID.equals(datasetIdForSearch)) {
                throw new AcerCloudIllegalArgumentException(NO_DRIVE_ID_EXCEPTION);
            }

            // The end command is a POST to "/search/<datasetId>/end?searchQueueId=<id>" without a
            // body; 200 returns true and every other status throws, so false is never returned.
            sb.append(datasetIdForSearch).append("/").append(SEARCH_COMMAND_END);
            StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());

            httpRequestEntry.append("?");
            httpRequestEntry.append("searchQueueId").append("=")
                    .append(searchId);

            String httpUrl = httpRequestEntry.toString();
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(httpUrl);
            addAttributeInHeader(httpPost);
            addParameterInRequest(httpPost);

            HttpResponse response = httpClient.execute(httpPost);

            int statusCode = response.getStatusLine().getStatusCode();
            String responseMsg = EntityUtils.toString(
                    response.getEntity(), "UTF-8");
            L.i(TAG, "statusCode = " + statusCode + ", response = "
                    + responseMsg);

            if (statusCode == HttpStatus.SC_OK) {
                return true;
            }

            String message = "unknown exception.";
            switch (statusCode) {
                case HttpStatus.SC_BAD_REQUEST:
                    message = getSearchErrorMessage(responseMsg,
                            "other client errors.");
                    break;

                case HttpStatus.SC_UNAUTHORIZED:
                    message = "auth error";
                    break;

                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    message = getSearchErrorMessage(responseMsg,
                            "other server errors");
                    break;
                default:
                    break;
            }

            throw new AcerCloudNetworkException(message, statusCode);
        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, "ClientProtocolException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * Shared by copy and move for both files and directories, and always sent as a POST. The URL
     * path carries newPath, and the query parameter named by parameter carries operateSourcePath.
     * For example, source "a/b.txt", new path "c/d.txt" and copyFrom give a URL ending in
     * "/c%2Fd.txt?copyFrom=a%2Fb.txt". On a Syncbox drive both paths get the prefix.
     */
    private boolean fileOperationBase(long driveId, String newPath, String operateSourcePath,
            String urlPrefix, String parameter, String functionName) throws AcerCloudException {
        try {

            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            if (operateSourcePath == null) {
                throw new AcerCloudIllegalArgumentException(
                        "source cannot be null.");
            }
            
            // Both paths lose one leading slash before the Syncbox check, so the prefix is joined
            // to relative paths.
            operateSourcePath = removeStartingSlash(operateSourcePath);

            if (newPath == null) {
                throw new AcerCloudIllegalArgumentException(
                        "target cannot be null.");
            }

            newPath = removeStartingSlash(newPath);

            if (isSyncboxByDriveId(driveId)) {
                operateSourcePath = getSyncboxPath(operateSourcePath, driveId);
                newPath = getSyncboxPath(newPath, driveId);
                driveId = getSyncboxStorageId(driveId);
            }

            String datasetId = getDatasetIdByDriveId(driveId);

            if (INVALID_DATASET_ID.equals(datasetId)) {
                throw new AcerCloudIllegalArgumentException(NO_DRIVE_ID_EXCEPTION);
            }

            StringBuilder sb = new StringBuilder(mNamespace)
                    .append(urlPrefix).append("/").append(datasetId).append("/")
                    .append(URLEncoder.encode(newPath, "UTF-8"));

            StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());

            if (httpRequestEntry == null) {
                L.e(TAG, functionName + "() can't create http request");
                return false;
            }

            httpRequestEntry.append("?");
            httpRequestEntry.append(parameter).append("=").append(URLEncoder.encode(operateSourcePath, "UTF-8"));

            String httpUrl = httpRequestEntry.toString();

            HttpClient httpClient = new DefaultHttpClient();
            HttpRequestBase httpRequest = new HttpPost(httpUrl);
            addAttributeInHeader(httpRequest);
            addParameterInRequest(httpRequest);
            HttpResponse response = httpClient.execute(httpRequest);

            int statusCode = response.getStatusLine().getStatusCode();
            String responseMsg = EntityUtils.toString(response.getEntity(),
                    "UTF-8");
            L.i(TAG, functionName + "() mHttpStatusCode = " + statusCode + ", response = " + responseMsg);

            if (statusCode == HttpStatus.SC_OK) {
                return true;
            }

            String message = "unknown exception.";
            switch (statusCode) {
                case HttpStatus.SC_BAD_REQUEST:
                    message = getErrorMessage(responseMsg, "other client errors.");
                    break;
                // Unlike the other methods, a 401 here can also take its text from errMsg.
                case HttpStatus.SC_UNAUTHORIZED:
                    message = getErrorMessage(responseMsg, "auth error");
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    message = getErrorMessage(responseMsg, "dataset id or path does not exist.");
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    message = getErrorMessage(responseMsg, "other server errors.");
                    break;
                case HTTP_PATH_ALREADY_EXISTS:
                    message = getErrorMessage(responseMsg, "newpath exists");
                    break;
                case HTTP_FUNCTION_NOT_IMPLEMANTED:
                    message = getErrorMessage(responseMsg, "function not implemented.");
                    break;
                default:
                    break;
            }

            throw new AcerCloudNetworkException(message, statusCode);
        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, functionName + "() ClientProtocalException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, functionName + "() IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, functionName + "() Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * Launch a remote executable on the device of the given drive.
     *
     * @param driveId the drive id of device
     * @param executableName name of executable
     * @param appKey app key
     * @param minimumVersion version of the app that can handle the request
     * @param parameters data content sent to the app
     */
    public String launchRemoteExecutable(long driveId, String executableName, String appKey,
            String minimumVersion, String parameters) throws AcerCloudException {

        try {
            if (!isSignedInAcerCloud()) {
                throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
            }

            if (!ensureCcdiClient()) {
                throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
            }

            if (executableName == null) {
                throw new AcerCloudIllegalArgumentException("executableName cannot be null.");
            }

            if (appKey == null) {
                throw new AcerCloudIllegalArgumentException("appKey cannot be null.");
            }

            if (minimumVersion == null) {
                throw new AcerCloudIllegalArgumentException("minimumVersion cannot be null.");
            }

            if (isSyncboxByDriveId(driveId)) {
                driveId = getSyncboxStorageId(driveId);
            }

            // Remote execution targets a device, so the drive resolves to the linked device id
            // instead of a dataset id; for a Syncbox drive that is the storage device.
            String deviceId = getDeviceIdByDriveId(driveId);

            if (INVALID_DEVICE_ID.equals(deviceId)) {
                throw new AcerCloudIllegalArgumentException(NO_DRIVE_ID_EXCEPTION);
            }

            // Uses the remote execute namespace instead of mNamespace. The path is
            // "/rexe/execute/<deviceId>/<executableName>/<appKey>/<minimumVersion>", with the name
            // and version URL-encoded and the app key appended unencoded.
            StringBuilder sb = new StringBuilder(UrlNamespace.NAMESPACE_REMOTE_EXECUTE)
                    .append(URL_PREFIX_REXE_EXECUTE).append("/").append(deviceId).append("/")
                    .append(URLEncoder.encode(executableName, "UTF-8")).append("/").append(appKey).append("/")
                    .append(URLEncoder.encode(minimumVersion, "UTF-8"));

            StringBuilder httpRequestEntry = newRestfulUrl(sb.toString());

            String httpUrl = httpRequestEntry.toString();
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(httpUrl);
            addAttributeInHeader(httpPost);
            addParameterInRequest(httpPost);

            // parameters is sent verbatim as a text/plain body; a null value makes StringEntity
            // throw, which ends up wrapped as the base exception.
            StringEntity entity = new StringEntity(parameters, "UTF-8");
            httpPost.setEntity(entity);
            httpPost.setHeader("Accept", "text/plain");
            httpPost.setHeader("Content-Type", "text/plain");

            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            String responseMsg = EntityUtils.toString(response.getEntity(), "UTF-8");

            L.i(TAG, "mHttpStatusCode = " + statusCode + ", response = " + responseMsg);
            // On 200 the reply body is returned unchanged; 412 has its own default text about the
            // minimum version.
            if (statusCode == HttpStatus.SC_OK) {
                return responseMsg;
            }

            String message = "unknown exception.";
            switch (statusCode) {
                case HttpStatus.SC_BAD_REQUEST:
                    message = getErrorMessage(responseMsg, "other client errors.");
                    break;
                case HttpStatus.SC_UNAUTHORIZED:
                    message = getErrorMessage(responseMsg, "app key is wrong.");
                    break;

                case HttpStatus.SC_NOT_FOUND:
                    message = getErrorMessage(responseMsg, "executable name cannot be found.");
                    break;

                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    message = getErrorMessage(responseMsg, "other server errors.");
                    break;

                case HttpStatus.SC_PRECONDITION_FAILED:
                    message = getErrorMessage(responseMsg, "minimum version requirement cannot be met");
                    break;

                default:
                    break;
            }

            throw new AcerCloudNetworkException(message, statusCode);

        } catch (AcerCloudException e) {
            throw e;
        } catch (ClientProtocolException e) {
            L.e(TAG, "ClientProtocalException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        }
    }

    /**
     * Takes "errMsg" from a JSON error body, so {"errMsg":"path not found"} yields "path not
     * found"; a non-JSON body, or one without that key, keeps the caller's default text.
     */
    private String getErrorMessage(String msg, String defaultValue) {
        String errMsg = defaultValue;
        try {
            JSONObject obj = new JSONObject(msg);
            errMsg = obj.getString("errMsg");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errMsg;
    }

    /**
     * Search replies carry a code in "err" instead of text. getString also accepts a numeric
     * value, turning -14536 into "-14536" before the comparisons; an unknown code, a missing key
     * or a non-JSON body keeps the default.
     */
    private String getSearchErrorMessage(String msg, String defaultValue) {
        String errMsg = defaultValue;
        try {
            JSONObject obj = new JSONObject(msg);
            String errorCode = obj.getString("err");
            
            if(RF_SEARCH_ERR_DATASETID_DOES_NOT_EXIST_CODE.equals(errorCode)) {
                errMsg = RF_SEARCH_ERR_DATASETID_DOES_NOT_EXIST_MESSAGE;
            } else if(RF_SEARCH_ERR_FOLDER_ACCESS_DENIED_CODE.equals(errorCode)) {
                errMsg = RF_SEARCH_ERR_FOLDER_ACCESS_DENIED_MESSAGE;
            } else if(RF_SEARCH_ERR_FOLDER_NO_PERMISSION_CODE.equals(errorCode)) {
                errMsg = RF_SEARCH_ERR_FOLDER_NO_PERMISSION_MESSAGE;
            } else if(RF_SEARCH_ERR_MAX_ONGOING_SEARCHES_CODE.equals(errorCode)) {
                errMsg = RF_SEARCH_ERR_MAX_ONGOING_SEARCHES_MESSAGE;
            } else if(RF_SEARCH_ERR_NOT_IMPLEMENTED_CODE.equals(errorCode)) {
                errMsg = RF_SEARCH_ERR_NOT_IMPLEMENTED_MESSAGE;
            } else if(RF_SEARCH_ERR_PATH_DOES_NOT_EXIST_CODE.equals(errorCode)) {
                errMsg = RF_SEARCH_ERR_PATH_DOES_NOT_EXIST_MESSAGE;
            } else if(RF_SEARCH_ERR_SEARCH_QUEUE_ID_INVALID_CODE.equals(errorCode)) {
                errMsg = RF_SEARCH_ERR_SEARCH_QUEUE_ID_INVALID_MESSAGE;
            } else if(RF_SEARCH_ERR_START_INDEX_JUMPED_BACKWARDS_CODE.equals(errorCode)) {
                errMsg = RF_SEARCH_ERR_START_INDEX_JUMPED_BACKWARDS_MESSAGE;
            } else if(RF_SEARCH_ERR_START_INDEX_JUMPED_FORWARDS_CODE.equals(errorCode)) {
                errMsg = RF_SEARCH_ERR_START_INDEX_JUMPED_FORWARDS_MESSAGE;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errMsg;
    }

    /**
     * A failure while asking the client counts as not signed in, so callers throw the no-account
     * exception instead of the client's error.
     */
    private boolean isSignedInAcerCloud() {
        boolean result = false;
        try {
            result = mCcdiClient.isLoggedIn();
        } catch (AcerCloudException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Concatenates mBaseUrl, set by ensureCcdiClient, with the path, so ensureCcdiClient has to
     * run first. Returns null when the user id is ERROR_INVALID_USER_ID or mLocalHttpInfo is null.
     */
    private StringBuilder newRestfulUrl(String path) {
        
        StringBuilder url = null;
        try {
            url = new StringBuilder(mBaseUrl + path);
            if(mUserId == AopErrorCodes.ERROR_INVALID_USER_ID || mLocalHttpInfo == null) {
                L.e(TAG, "newRestfulUrl() error, corrupt userId or LocalHttpInfo");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            url = null;
        }

        return url;
    }

    /**
     * Sets the three identity headers from the values ensureCcdiClient last stored; session handle
     * and service ticket come straight from mLocalHttpInfo.
     */
    private void addAttributeInHeader(HttpRequestBase request) {
        if (request != null) {
            request.setHeader(PARAMETER_USER_ID, String.valueOf(mUserId));
            request.setHeader(PARAMETER_SESSION_HANDLE, mLocalHttpInfo.sessionHandle);
            request.setHeader(PARAMETER_SERVICE_TICKET, mLocalHttpInfo.serviceTicket);
        }
    }

    /**
     * Each request gets its own parameter set, attached to the request rather than to the client,
     * holding the 8 KB buffer and the 40-second connect and read timeouts.
     */
    private void addParameterInRequest(HttpRequestBase request) {
        if (request != null) {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the buffer size
            HttpConnectionParams.setSocketBufferSize(httpParameters,
                    SOCKET_BUFFER_SIZE);
            // Set the connection timeout
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    CONNECT_TIMEOUT);
            // Set the socket timeout
            HttpConnectionParams
                    .setSoTimeout(httpParameters, CONNECT_TIMEOUT);
            
            // Set the http parameters
            request.setParams(httpParameters);
        }
    }

    /**
     * Refreshes mUserId, mLocalHttpInfo and mBaseUrl on every call, so a new login or session is
     * picked up by the next operation. Returns false when the client is not bound or a read
     * throws; fields updated before the throw keep their new values. The log line asks for the
     * user id a second time.
     */
    private boolean ensureCcdiClient() {
        boolean result = false;

        if (mCcdiClient.isBound()) {
            try {
                mUserId = mCcdiClient.getUserId();
                mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
                mBaseUrl = mLocalHttpInfo.urlPrefix;
                L.i(TAG, "user id : " + mUserId + ", ccd user id: " + mCcdiClient.getUserId());
                result = true;
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Help function to get Syncbox DriveId
     * @return -1 if syncbox drive id was not found, otherwise return Syncbox Drive Id
     */
    public long getSyncboxDriveId() {
        long id = -1;
        // An empty map triggers the same lazy refresh as the other lookups; if it fails, -1 is
        // returned.
        if (mDriveIdMapping.isEmpty()) {
            L.i(TAG, "Drive Id Mapping doesn't exist when check Syncbox, will create it.");
            try {
                getDrives();
            } catch (AcerCloudException e) {
                e.printStackTrace();
                return id;
            }
        }
        
        // The value is the first archive storage device id of the first Syncbox dataset met in the
        // map, the same value getSyncboxStorageId returns; getSyncbox keys the drive itself by
        // dataset id. HashMap iteration has no fixed order.
        Collection<DatasetDetail> datasetList = mDriveIdMapping.values();
        for(DatasetDetail dataset : datasetList) {
            if(isSyncboxDataset(dataset)) {
                id = dataset.getArchiveStorageDeviceId(0);
                break;
            }
        }
        
        return id;
    }
    
}

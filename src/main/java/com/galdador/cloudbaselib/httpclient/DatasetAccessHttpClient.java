package com.galdador.cloudbaselib.httpclient;

import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.CcdSdkDefines;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;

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
import org.json.JSONObject;

/**
 * Each call and each download of one instance writes the same mHttpStatusCode. A
 * getHttpResponseCode call right after a method therefore shows that method's outcome only when no
 * other call or running download of the same instance finished in between.
 */
public class DatasetAccessHttpClient {
    /**
     * Negative codes mark failures that have no HTTP status, which keeps them apart from the real
     * statuses stored in the same field. The field starts at -1 and keeps that value until the
     * first request or failure sets it.
     */
    public static final int HTTP_REQUEST_ERROR_NOT_INIT = -1;
    public static final int HTTP_REQUEST_ERROR_IO_EXCEPTION = -101;
    public static final int HTTP_REQUEST_ERROR_EXCEPTION = -102;
    public static final int HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION = -103;
    public static final int HTTP_REQUEST_JSON_EXCEPTION = -104;
    /**
     * 409 is the HTTP Conflict status; makeDirectory counts it as success alongside 200.
     */
    public static final int HTTP_PATH_ALREADY_EXISTS = 409;

    /**
     * checkExistence uses this fixed prefix in place of mNamespace and appends the API name
     * straight after it, giving /rf/json/checkexistence.
     */
    public static final String URL_SUFFIX_REMOTE_FILE = "/rf/json/";

    /**
     * Values for the sortBy query parameter of readDirectory. A null sortBy leaves the parameter
     * out, so the server's own order applies.
     */
    public static final String READDIR_SORT_BY_TIME = "time";
    public static final String READDIR_SORT_BY_SIZE = "size";
    public static final String READDIR_SORT_BY_ALPHABETICAL = "alpha";

    /**
     * Values for the filetype argument of the media tag methods. Each value picks the media type
     * word written into the request body, and photo also picks the photo route segment.
     */
    public static final String FILE_TYPE_MUSIC = "music";
    public static final String FILE_TYPE_PHOTO = "photo";
    public static final String FILE_TYPE_VIDEO = "video";

    private static final String PARAMETER_PATH = "path";
    /**
     * Header names for the user id and for the session handle and service ticket taken from
     * LocalHttpInfo; addAttributeInHeader sets all three on each request it is given.
     */
    private static final String PARAMETER_USER_ID = "x-ac-userId";
    private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
    private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";

    private static final String PARAMETER_READDIR_SORTBY = "sortBy";
    private static final String PARAMETER_READDIR_INDEX = "index";
    private static final String PARAMETER_READDIR_MAX = "max";

    private static final String PARAMETER_FILTER = "Filter";

    /**
     * JSON keys for the upload body that uploadAsync posts to the async route.
     */
    private static final String PARAMETER_OPERATION = "op";
    private static final String PARAMETER_DATASET_ID = "datasetId";
    private static final String PARAMETER_FILEPATH = "filepath";
    private static final String PARAMETER_MOVE_FROM = "moveFrom";

    /**
     * JSON keys for the four attribute flags that setFilePermission sends.
     */
    private static final String PARAMETER_IS_READONLY = "isReadOnly";
    private static final String PARAMETER_IS_HIDDEN = "isHidden";
    private static final String PARAMETER_IS_SYSTEM = "isSystem";
    private static final String PARAMETER_IS_ARCHIVE = "isArchive";

    /**
     * Option names for the plain text body posted to the tag editing route. Each name is followed
     * by a space and then its value.
     */
    private static final String PARAMETER_TAGEDIT_COMMAND = "--command";
    private static final String PARAMETER_TAGEDIT_MEDIATYPE = "--mediatype";
    private static final String PARAMETER_TAGEDIT_OBJECTID = "--objectid";
    private static final String PARAMETER_TAGEDIT_DESTINATION = "--destination";
    private static final String PARAMETER_TAGEDIT_ORIENTATION = "--orientation";

    /**
     * Command words placed after --command in the tag editing body.
     */
    private static final String VALUE_OPERATION_DELETE = "delete";
    private static final String VALUE_OPERATION_UPLOAD = "upload";
    private static final String VALUE_OPERATION_DELETE_FROM_VIRTUAL_ALBUM = "delete_from_virtual_album";
    private static final String VALUE_OPERATION_METADATA_EDIT = "metadata_edit";


    /**
     * Tag routes are built from this prefix, the device id, the executable suffix, a type segment
     * and /0. For device D1 the photo route is /rexe/execute/D1/TagEdit.exe/photo/0.
     */
    private static final String URL_PREFIX_EDIT_MEDIA_FILE_TAG = "/rexe/execute/";
    private static final String URL_PREFIX_EDIT_MEDIA_FILE_TAG_EXECUTABLE = "/TagEdit.exe";

    private static final String URL_PREFIX_LIST_DATASET = "/dataset";
    private static final String URL_PREFIX_LIST_DEVICE = "/device";
    private static final String URL_PREFIX_DELETE_FILE = "/file";
    /**
     * Reading, making, moving and deleting directories all use the same /dir path, and the HTTP
     * method (GET, PUT, POST or DELETE) selects the operation.
     */
    private static final String URL_PREFIX_DELETE_DIRECTORY = "/dir";
    private static final String URL_PREFIX_ASYNC_FILE_TRANSFER = "/async";
    private static final String URL_PREFIX_MAKE_DIRECTORY = "/dir";
    private static final String URL_PREFIX_MOVE_DIRECTORY = "/dir";

    private static final String URL_PREFIX_DOWNLOAD_FILE = "/file";
    private static final String URL_PREFIX_READ_FILE_METADATA = "/filemetadata";
    private static final String URL_PREFIX_READ_DIRECTORY = "/dir";

    public static final String API_CHECKEXISTENCE = "checkexistence";
    public static final String API_EDITMEDIAFILETAG = "editmediafiletag";

    private static final String HTTP_HEADER_CONTENT_TYPE_JSON = "application/json";

    /**
     * Size in bytes of the buffer that DownloadTask reads the body into. Each progress callback
     * therefore follows a block of at most this size.
     */
    private static final int INPUT_STREAM_BLOCK_SIZE = 4096;
    private static final String TAG = "DatasetAccessHttpClient";
    /**
     * DownloadTask threads read these listeners when they call back, so setting one also affects
     * downloads that are already running. A null listener is skipped.
     */
    private OnProgressUpdateListener mOnProgressUpdateListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;

    /**
     * Supplies the session handle and service ticket, which are read again at each request. The
     * URL prefix is read from it only once, by the constructor.
     */
    private CcdiClient.LocalHttpInfo mLocalHttpInfo;
    private String mBaseUrl;
    private String mUserId;
    /**
     * Route prefix placed before the device, dataset, dir, file, filemetadata and async routes. It
     * defaults to the remote file namespace.
     */
    private String mNamespace = UrlNamespace.NAMESPACE_REMOTE_FILE;

    /**
     * Holds the outcome of the latest call or download step of this instance: an HTTP status or
     * one of the negative HTTP_REQUEST_* codes. A call that stops before sending, for example
     * because newRestfulUrl returned null or an argument was null, leaves the previous value in
     * place.
     */
    private int mHttpStatusCode = HTTP_REQUEST_ERROR_NOT_INIT;
    /**
     * Class-wide registry of running downloads keyed by task id. It is shared by all instances and
     * is only touched while holding the DatasetAccessHttpClient class lock. downloadAsync adds
     * entries, and cancelDownload or the finishing task removes them.
     */
    private static HashMap<Long, DownloadTask> sDlTaskMap = new HashMap<Long, DownloadTask>();
    /**
     * Last id handed out. It is kept so that each new id is greater than every earlier one, even
     * when the clock has not moved on.
     */
    private static long sLastTaskId = 0;

    /**
     * Constructor
     *
     * @param localHttpInfo Local HTTP URL info, which includes sessionHandle, serviceTicket and urlPrefix
     * @param userId User id sent with each request
     * @param namespace URL namespace; if null or empty, UrlNamespace.NAMESPACE_REMOTE_FILE is used
     */
    public DatasetAccessHttpClient(CcdiClient.LocalHttpInfo localHttpInfo, String userId, String namespace) {
        // The prefix is copied here, so a later change to localHttpInfo.urlPrefix does not change
        // this instance's URLs. The session handle and ticket, by contrast, are read from
        // localHttpInfo at each request.
        mLocalHttpInfo = localHttpInfo;
        mUserId = userId;
        mBaseUrl = mLocalHttpInfo.urlPrefix;

        // A null or empty namespace keeps the default /rf.
        if (namespace != null && namespace.length() > 0) {
            mNamespace = namespace;
        }
    }

    /**
     * Fetches the device list with a GET on the namespace plus /device, for example base +
     * /rf/device. The body is returned only for a 200 status. Any other status returns null, while
     * mHttpStatusCode keeps the real status.
     */
    public String retrieveDevices() {
        String response = null;
        int statusCode = -1;
        try {
            StringBuilder httpUrl = newRestfulUrl(mNamespace + URL_PREFIX_LIST_DEVICE);
            if (httpUrl == null) {
                L.e(TAG, "ownedDatasets() can't create http request");
            } else {
                // Each call builds a fresh DefaultHttpClient, so separate requests share no client
                // state.
                HttpClient client = new DefaultHttpClient();
                HttpRequestBase httpRequest = new HttpGet(httpUrl.toString());
                addAttributeInHeader(httpRequest);
                addParameterInRequest(httpRequest);

                HttpResponse resp = client.execute(httpRequest);
                statusCode = resp.getStatusLine().getStatusCode();
                mHttpStatusCode = statusCode;
                // EntityUtils.toString reads and consumes the whole body. If that read fails, the
                // IOException handler replaces the stored status with
                // HTTP_REQUEST_ERROR_EXCEPTION.
                response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                L.i(TAG, "retrieveDevices() statusCode = " + statusCode + ", response = " + response);
                if (statusCode != HttpStatus.SC_OK) {
                    response = null;
                }
            }
        } catch (ClientProtocolException e) {
            L.e(TAG, "retrieveDevices() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException e) {
            L.e(TAG, "retrieveDevices() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
        }
        return response;
    }

    /**
     * Lists datasets with a GET on the namespace plus /dataset, with the device type added as the
     * Filter value. The body is returned on 200 and null otherwise, and ownedDatasetsParser turns
     * it into DatasetItem objects.
     */
    public String ownedDatasets(String deviceType) {
        String response = null;
        int statusCode = -1;
        try {
            StringBuilder httpUrl = newRestfulUrl(mNamespace + URL_PREFIX_LIST_DATASET);
            if (httpUrl == null) {
                L.e(TAG, "ownedDatasets() can't create http request");
            } else {
                httpUrl.append("&");
                // URLEncoder turns spaces into plus signs and escapes other reserved characters,
                // so a value such as a b is sent as a+b.
                httpUrl.append(PARAMETER_FILTER).append("=").append(URLEncoder.encode(deviceType, "UTF-8"));

                HttpClient client = new DefaultHttpClient();
                HttpRequestBase httpRequest = new HttpGet(httpUrl.toString());
                addAttributeInHeader(httpRequest);
                addParameterInRequest(httpRequest);

                HttpResponse resp = client.execute(httpRequest);
                statusCode = resp.getStatusLine().getStatusCode();
                mHttpStatusCode = statusCode;
                response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                L.i(TAG, "ownedDatasets() statusCode = " + statusCode + ", response = " + response);
                if (statusCode != HttpStatus.SC_OK) {
                    response = null;
                }
            }
        } catch (ClientProtocolException e) {
            L.e(TAG, "ownedDatasets() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException e) {
            L.e(TAG, "ownedDatasets() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
        }
        return response;
    }

    /**
     * Copies the type and name of each entry in the datasetList JSON array into a DatasetItem; the
     * other item fields keep their defaults. The result is null for an empty array, a missing
     * array, an entry that lacks either key, or text that isn't JSON. For
     * {"datasetList":[{"type":"FS","name":"Docs"}]} the result is one item with type FS and name
     * Docs.
     */
    public static DatasetItem[] ownedDatasetsParser(String response) {
        DatasetItem result[] = null;
        try {
            JSONObject jObject = new JSONObject(response);
            JSONArray datasets = jObject.getJSONArray(DatasetItem.TAG_DATASETOWNEDLIST);
            if (datasets != null && datasets.length() > 0) {
                result = new DatasetItem[datasets.length()];

                for (int i = 0; i < datasets.length(); i++) {
                    JSONObject datasetObj = datasets.getJSONObject(i);
                    result[i] = new DatasetItem();
                    result[i].datasetType = datasetObj.getString(DatasetItem.TAG_DATASETTYPE);
                    result[i].datasetName = datasetObj.getString(DatasetItem.TAG_DATASETNAME);
                    L.d(TAG, "ownedDatasetsParser() result[" + i + "] datasetType = " + result[i].datasetType
                            + " , datasetName = " + result[i].datasetName + " , datasetId = " + result[i].datasetId);
                }
            }
        } catch (Exception e) {
            L.e(TAG, "Error : " + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Joins mBaseUrl and the given route into a builder that callers extend with query text. It
     * returns null when the user id or LocalHttpInfo is missing. Each caller treats null as a URL
     * that could not be built and sends nothing.
     */
    private StringBuilder newRestfulUrl(String postfix) {
        StringBuilder result = null;
        try {
            result = new StringBuilder(mBaseUrl + postfix);
            if (mUserId == null || mLocalHttpInfo == null) {
                L.e(TAG, "newRestfulUrl() error, corrupt userId or LocalHttpInfo");
                result = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Writes the user id, session handle and service ticket into the x-ac-* headers. setHeader
     * replaces any earlier value with the same name, so calling this twice still leaves one copy
     * of each header.
     */
    private void addAttributeInHeader(HttpRequestBase httpRequest) {
        if (httpRequest != null) {
            httpRequest.setHeader(PARAMETER_USER_ID, mUserId);
            httpRequest.setHeader(PARAMETER_SESSION_HANDLE, mLocalHttpInfo.sessionHandle);
            httpRequest.setHeader(PARAMETER_SERVICE_TICKET, mLocalHttpInfo.serviceTicket);
        }
    }

    /**
     * Gives the request its own parameter set: an 8192-byte socket buffer, and a limit of 40000 ms
     * (40 s) both for connecting and for waiting on data. setParams replaces any parameters the
     * request already had.
     */
    private void addParameterInRequest(HttpRequestBase httpRequest) {
        if (httpRequest != null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setSocketBufferSize(params, 8192);
            HttpConnectionParams.setConnectionTimeout(params, 40000);
            HttpConnectionParams.setSoTimeout(params, 40000);
            httpRequest.setParams(params);
        }
    }

    /**
     * Get file and directory list from dataset.
     *
     * @param datasetId Target datasetId
     * @param readPath Target directory path. If "", root path
     * @param index Get start file index, start from 1
     * @param max Get max file count
     * @param sortBy sort according constant READDIR_SORT_BY_*
     * @return Response body in JSON format. If the request failed, return null
     */
    public String readDirectory(String datasetId, String readPath, long index, long max, String sortBy) {
        String response = null;
        int statusCode = -1;
        try {
            // The path is encoded as a single segment, so its slashes become %2F. For dataset 7
            // and path a/b the route is /rf/dir/7/a%2Fb. A null or empty path keeps only the
            // trailing slash, /rf/dir/7/, which addresses the dataset root.
            String url;
            if (readPath != null && readPath.length() > 0) {
                url = mNamespace + URL_PREFIX_READ_DIRECTORY + "/" + datasetId + "/"
                        + URLEncoder.encode(readPath, "UTF-8");
            } else {
                url = mNamespace + URL_PREFIX_READ_DIRECTORY + "/" + datasetId + "/";
            }
            StringBuilder httpUrl = newRestfulUrl(url);
            if (httpUrl == null) {
                L.e(TAG, "readDirectory() can't create http request");
            } else {
                // Each optional parameter brings its own & separator. An index or max below 1 is
                // left out, and so is a null sortBy. With index 1, max 50 and sortBy time, the
                // query is ?&index=1&max=50&sortBy=time.
                httpUrl.append("?");

                if (index >= 1) {
                    httpUrl.append("&");
                    httpUrl.append(PARAMETER_READDIR_INDEX).append("=")
                            .append(URLEncoder.encode(Long.toString(index), "UTF-8"));
                }

                if (max >= 1) {
                    httpUrl.append("&");
                    httpUrl.append(PARAMETER_READDIR_MAX).append("=")
                            .append(URLEncoder.encode(Long.toString(max), "UTF-8"));
                }

                if (sortBy != null) {
                    httpUrl.append("&");
                    httpUrl.append(PARAMETER_READDIR_SORTBY).append("=").append(URLEncoder.encode(sortBy, "UTF-8"));
                }

                HttpClient client = new DefaultHttpClient();
                HttpRequestBase httpRequest = new HttpGet(httpUrl.toString());
                addAttributeInHeader(httpRequest);
                addParameterInRequest(httpRequest);

                HttpResponse resp = client.execute(httpRequest);
                statusCode = resp.getStatusLine().getStatusCode();
                mHttpStatusCode = statusCode;
                // Unlike most methods in this class, this one returns the body whatever the
                // status. Callers must check getHttpResponseCode to tell an error body from a
                // listing.
                response = EntityUtils.toString(resp.getEntity(), "UTF-8");

                L.i(TAG, "readDirectory() statusCode = " + statusCode + ", response = " + response);
            }
        } catch (ClientProtocolException e) {
            L.e(TAG, "readDirectory() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
            response = null;
        } catch (IOException e) {
            L.e(TAG, "readDirectory() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
            response = null;
        }
        return response;
    }

    /**
     * Check whether the path exist.
     *
     * @param datasetId Target datasetId
     * @param path Target check path
     * @return true, the path exist; false, the path not exist.
     */
    @Deprecated
    public boolean checkExistence(String datasetId, String path) {
        boolean result = false;
        int statusCode = -1;
        try {
            // This route takes the credentials as query parameters named userId, sessionHandle and
            // serviceTicket rather than the x-ac-* headers. The request also skips
            // addParameterInRequest, so the client's own default timeouts apply.
            final String PARA_SESSION_HANDLE = "sessionHandle";
            final String PARA_SERVICE_TICKET = "serviceTicket";
            final String PARA_USER_ID = "userId";
            StringBuilder httpUrl = newRestfulUrl(URL_SUFFIX_REMOTE_FILE + API_CHECKEXISTENCE);
            if (httpUrl == null) {
                L.e(TAG, "checkExistence() can't create http request");
            } else {
                // For user u, dataset 7 and path a/b, the query is
                // ?userId=u&sessionHandle=...&serviceTicket=...&datasetId=7&path=a%2Fb, with every
                // value URL-encoded.
                httpUrl.append("?");
                httpUrl.append(PARA_USER_ID).append("=").append(URLEncoder.encode(mUserId, "UTF-8"));
                httpUrl.append("&");
                httpUrl.append(PARA_SESSION_HANDLE).append("=")
                        .append(URLEncoder.encode(mLocalHttpInfo.sessionHandle, "UTF-8"));
                httpUrl.append("&");
                httpUrl.append(PARA_SERVICE_TICKET).append("=")
                        .append(URLEncoder.encode(mLocalHttpInfo.serviceTicket, "UTF-8"));

                httpUrl.append("&");
                httpUrl.append(PARAMETER_DATASET_ID).append("=").append(URLEncoder.encode(datasetId, "UTF-8"));
                httpUrl.append("&");
                httpUrl.append(PARAMETER_PATH).append("=").append(URLEncoder.encode(path, "UTF-8"));

                HttpClient client = new DefaultHttpClient();
                HttpRequestBase httpRequest = new HttpGet(httpUrl.toString());
                HttpResponse resp = client.execute(httpRequest);
                statusCode = resp.getStatusLine().getStatusCode();
                mHttpStatusCode = statusCode;
                String response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                L.i(TAG, "readDirectory() statusCode = " + statusCode + ", response = " + response);
                // The code removes the text fileDirExistence: and passes the rest to
                // Boolean.valueOf, which gives true only for the word true in any letter case. So
                // fileDirExistence: true gives true, while any other text, including a trailing
                // space, gives false. A non-200 status forces false whatever the body says.
                response = response.replace("fileDirExistence: ", "");
                result = Boolean.valueOf(response);
                if (statusCode != HttpStatus.SC_OK) {
                    result = false;
                }
            }
        } catch (ClientProtocolException e) {
            L.e(TAG, "checkExistence() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
            result = false;
        } catch (IOException e) {
            L.e(TAG, "checkExistence() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
            result = false;
        }
        return result;
    }

    /**
     * Sends a file download on a client the caller supplies and returns the raw response with its
     * body unread. It returns null when the client is null, the URL can't be built or anything
     * throws. The status is neither checked nor stored in mHttpStatusCode. A positive pos asks for
     * the rest of the file from that byte: pos 500 sends Range: bytes=500-.
     */
    public HttpResponse downloadFile(HttpClient client, String datasetId, String sourcePath, long pos) {
        HttpResponse resp = null;
        try {
            if (client != null) {
                StringBuilder httpUrl = newRestfulUrl(mNamespace + URL_PREFIX_DOWNLOAD_FILE + "/" + datasetId + "/"
                        + URLEncoder.encode(sourcePath, "UTF-8"));
                if (httpUrl == null) {
                    L.e(TAG, "downloadAsync() can't create http request");
                } else {
                    HttpRequestBase httpRequest = new HttpGet(httpUrl.toString());
                    if (pos > 0) {
                        httpRequest.setHeader("Range", "bytes=" + pos + "-");
                    }
                    addAttributeInHeader(httpRequest);
                    addParameterInRequest(httpRequest);
                    resp = client.execute(httpRequest);
                }
            }
        } catch (Exception e) {
            L.e(TAG, "downloadFile() Exception, e = " + e);
        }
        return resp;
    }

    /**
     * Starts a background download and returns its task id. It returns -1 when the URL can't be
     * built or the setup throws. The GET goes to the namespace plus /file/{datasetId}/{encoded
     * sourcePath}, and the outcome is reported only through the listeners. pos resumes from that
     * byte offset, as in downloadFile.
     */
    public long downloadAsync(String datasetId, String downloadPath, String downloadFileName, String sourcePath,
            long pos) {
        long downloadTaskId = -1;
        try {
            StringBuilder httpUrl = newRestfulUrl(mNamespace + URL_PREFIX_DOWNLOAD_FILE + "/" + datasetId + "/"
                    + URLEncoder.encode(sourcePath, "UTF-8"));
            if (httpUrl == null) {
                L.e(TAG, "downloadAsync() can't create http request");
            } else {
                String fileName = null;
                // With no name given, the local file takes the last segment of sourcePath. For
                // music/a.mp3, lastIndexOf returns 5 and the name is a.mp3; a path with no slash
                // gives -1, and the whole path is used.
                if (downloadFileName == null || downloadFileName.length() <= 0) {
                    long fileNameStartByte = sourcePath.lastIndexOf('/');
                    if (sourcePath != null) {
                        fileName = sourcePath.substring((int) (fileNameStartByte + 1));
                    }
                } else {
                    fileName = downloadFileName;
                }
                // The task id is the current time in milliseconds, raised above the last id handed
                // out so that every id is distinct.
                DownloadTask task;
                synchronized (DatasetAccessHttpClient.class) {
                    // Two calls in the same millisecond still get different ids. If the clock
                    // reads 1000 both times, the first id is 1000 and the second is max(1000,
                    // 1001) = 1001.
                    downloadTaskId = Math.max(System.currentTimeMillis(), sLastTaskId + 1);
                    sLastTaskId = downloadTaskId;

                    // The task is registered before it starts. That way a task that finishes
                    // quickly still finds its own entry to remove, and cancelDownload can find the
                    // task from the moment its id exists.
                    task = new DownloadTask(httpUrl.toString(), downloadPath, fileName, pos, downloadTaskId);
                    if (sDlTaskMap == null) {
                        sDlTaskMap = new HashMap<Long, DownloadTask>();
                    }
                    sDlTaskMap.put(downloadTaskId, task);
                }
                // run() executes on the new thread, and the id is returned to the caller without
                // waiting for the transfer.
                task.start();
            }
        } catch (Exception e) {
            L.e(TAG, "readDirectory() Exception, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
            downloadTaskId = -1;
        }
        return downloadTaskId;
    }

    /**
     * Stops a download started by downloadAsync: it sets the task's flag, interrupts the thread
     * and removes the map entry. It returns false for an unknown id, which includes a task that
     * has already finished and removed itself. The copy loop checks the flag once per block, so at
     * most about one more block may be written after the cancel.
     */
    public boolean cancelDownload(long taskId) {

        boolean bCancel = false;
        synchronized (DatasetAccessHttpClient.class) {
            if (sDlTaskMap == null || sDlTaskMap.size() <= 0) {
                L.e(TAG, "cancelDownload() error, no running download task");
            } else if (!sDlTaskMap.containsKey(taskId)) {
                L.e(TAG, "cancelDownload() error, can't find match download task");
            } else {
                DownloadTask task = sDlTaskMap.get(taskId);
                if (task != null) {
                    task.interrupt();
                }
                sDlTaskMap.remove(taskId);
                bCancel = true;
            }
        }
        return bCancel;
    }

    /**
     * Not implemented.
     */
    @Deprecated
    public void search() {
    }

    /**
     * Make a new directory in server.
     *
     * @param datasetId Target datasetId
     * @param createPath Dir to be made
     * @return true, made successfully or already exists; false, failed to make directory in the device.
     */
    public boolean makeDirectory(String datasetId, String createPath) {
        boolean result = false;
        int statusCode = -1;
        try {
            StringBuilder httpUrl = newRestfulUrl(mNamespace + URL_PREFIX_MAKE_DIRECTORY + "/" + datasetId + "/"
                    + URLEncoder.encode(createPath, "UTF-8"));
            if (httpUrl == null) {
                L.e(TAG, "makeDirectory() can't create http request");
            } else {
                HttpClient client = new DefaultHttpClient();
                // A PUT on the namespace plus /dir/{datasetId}/{encoded path} creates the
                // directory. Any status other than 200 or 409 gives false.
                HttpRequestBase httpRequest = new HttpPut(httpUrl.toString());
                addAttributeInHeader(httpRequest);
                addParameterInRequest(httpRequest);

                HttpResponse resp = client.execute(httpRequest);
                statusCode = resp.getStatusLine().getStatusCode();
                mHttpStatusCode = statusCode;
                String response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                L.i(TAG, "makeDirectory() mHttpStatusCode = " + mHttpStatusCode + ", response = " + response);
                // The status is tested, not the body, so the response text only reaches the log.
                if (statusCode == HttpStatus.SC_OK || statusCode == HTTP_PATH_ALREADY_EXISTS) {
                    result = true;
                }
            }
        } catch (ClientProtocolException e) {
            L.e(TAG, "readDirectory() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException e) {
            L.e(TAG, "readDirectory() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
        }
        return result;
    }

    /**
     * Delete a directory.
     *
     * @param datasetId Target datasetId
     * @param path Directory path on this device
     * @return true, deleted directory from server; false, failed to delete directory.
     */
    public boolean deleteDirectory(String datasetId, String path) {
        boolean result = false;
        int statusCode = -1;
        try {
            StringBuilder httpUrl = newRestfulUrl(mNamespace + URL_PREFIX_DELETE_DIRECTORY + "/" + datasetId + "/"
                    + URLEncoder.encode(path, "UTF-8"));
            if (httpUrl == null) {
                L.e(TAG, "deleteDirectory() can't create http request");
            } else {
                HttpClient client = new DefaultHttpClient();
                // A DELETE on the shared /dir route removes the directory, and only a 200 status
                // gives true. The last handler also turns unchecked errors, such as a null path
                // reaching URLEncoder.encode, into false with HTTP_REQUEST_ERROR_EXCEPTION.
                HttpRequestBase httpRequest = new HttpDelete(httpUrl.toString());
                addAttributeInHeader(httpRequest);
                addParameterInRequest(httpRequest);

                HttpResponse resp = client.execute(httpRequest);
                statusCode = resp.getStatusLine().getStatusCode();
                mHttpStatusCode = statusCode;
                String response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                L.i(TAG, "deleteDirectory() mHttpStatusCode = " + mHttpStatusCode + ", response = " + response);
                if (statusCode == HttpStatus.SC_OK) {
                    result = true;
                }
            }
        } catch (IOException e) {
            L.e(TAG, "deleteDirectory() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
        } catch (Exception e) {
            L.e(TAG, "deleteDirectory() Exception, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
        }
        return result;
    }

    /**
     * Not implemented.
     */
    public void copyDirectory() {
    }

    /**
     * move directory or rename name in the same directory.
     *
     * @param datasetId Target datasetId
     * @param newPath New file path on this device.
     * @param moveFrom Original file path on this device.
     * @return true, file moved successfully to new path; false, move to new path failed.
     */
    public boolean moveDirectory(String datasetId, String newPath, String moveFrom) {
        boolean result = false;
        int statusCode = -1;
        try {
            // All three arguments are checked for null first. A missing one returns false without
            // sending a request and without changing mHttpStatusCode.
            if (moveFrom == null || datasetId == null || newPath == null) {
                L.e(TAG, "moveDirectory() error, invalid input parameter.");
            } else {
                StringBuilder httpUrl = newRestfulUrl(mNamespace + URL_PREFIX_MOVE_DIRECTORY + "/" + datasetId + "/"
                        + URLEncoder.encode(newPath, "UTF-8"));
                if (httpUrl == null) {
                    L.e(TAG, "moveDirectory() can't create http request");
                } else {
                    // The request is a POST to the destination, with the source in the moveFrom
                    // query. Moving a/x to b/x in dataset 7 posts to
                    // /rf/dir/7/b%2Fx?moveFrom=a%2Fx.
                    httpUrl.append("?");
                    httpUrl.append(PARAMETER_MOVE_FROM).append("=").append(URLEncoder.encode(moveFrom, "UTF-8"));

                    HttpClient client = new DefaultHttpClient();
                    HttpRequestBase httpRequest = new HttpPost(httpUrl.toString());
                    addAttributeInHeader(httpRequest);
                    addParameterInRequest(httpRequest);

                    HttpResponse resp = client.execute(httpRequest);
                    statusCode = resp.getStatusLine().getStatusCode();
                    mHttpStatusCode = statusCode;
                    String response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                    L.i(TAG, "moveDirectory() mHttpStatusCode = " + mHttpStatusCode + ", response = " + response);
                    if (statusCode == HttpStatus.SC_OK) {
                        result = true;
                    }
                }
            }
        } catch (IOException e) {
            L.e(TAG, "moveDirectory() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
        } catch (Exception e) {
            L.e(TAG, "moveDirectory() Exception, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
        }
        return result;
    }

    /**
     * delete a file.
     *
     * @param datasetId Target datasetId
     * @param path File path and name on this device
     * @return true, deleted file from server; false, failed to delete file.
     */
    public boolean deleteFile(String datasetId, String path) {
        boolean result = false;
        int statusCode = -1;
        try {
            StringBuilder httpUrl = newRestfulUrl(mNamespace + URL_PREFIX_DELETE_FILE + "/" + datasetId + "/"
                    + URLEncoder.encode(path, "UTF-8"));
            if (httpUrl == null) {
                L.e(TAG, "deleteFile() can't create http request");
            } else {
                HttpClient client = new DefaultHttpClient();
                // A DELETE on the namespace plus /file/{datasetId}/{encoded path} removes the
                // file, and only a 200 status gives true.
                HttpRequestBase httpRequest = new HttpDelete(httpUrl.toString());
                addAttributeInHeader(httpRequest);
                addParameterInRequest(httpRequest);

                HttpResponse resp = client.execute(httpRequest);
                statusCode = resp.getStatusLine().getStatusCode();
                mHttpStatusCode = statusCode;
                String response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                L.i(TAG, "deleteFile() mHttpStatusCode = " + mHttpStatusCode + ", response = " + response);
                if (statusCode == HttpStatus.SC_OK) {
                    result = true;
                }
            }
        } catch (IOException e) {
            L.e(TAG, "deleteFile() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
        } catch (Exception e) {
            L.e(TAG, "deleteFile() Exception, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
        }
        return result;
    }

    /**
     * move file or rename name in the same directory.
     *
     * @param datasetId Target datasetId
     * @param newPath New file path on this device.
     * @param moveFrom Original file path on this device.
     * @return true, file moved successfully to new path; false, move to new path failed.
     */
    public boolean moveFile(String datasetId, String newPath, String moveFrom) {
        boolean result = false;
        int statusCode = -1;
        try {
            if (moveFrom == null || datasetId == null || newPath == null) {
                L.e(TAG, "moveFile() error, invalid input parameter.");
            } else {
                // The request is built the same way as in moveDirectory: a POST on the /dir route
                // to the destination, with moveFrom in the query.
                StringBuilder httpUrl = newRestfulUrl(mNamespace + URL_PREFIX_MOVE_DIRECTORY + "/" + datasetId + "/"
                        + URLEncoder.encode(newPath, "UTF-8"));
                if (httpUrl == null) {
                    L.e(TAG, "moveFile() can't create http request");
                } else {
                    httpUrl.append("?");
                    httpUrl.append(PARAMETER_MOVE_FROM).append("=").append(URLEncoder.encode(moveFrom, "UTF-8"));

                    HttpClient client = new DefaultHttpClient();
                    HttpRequestBase httpRequest = new HttpPost(httpUrl.toString());
                    addAttributeInHeader(httpRequest);
                    addParameterInRequest(httpRequest);

                    HttpResponse resp = client.execute(httpRequest);
                    statusCode = resp.getStatusLine().getStatusCode();
                    mHttpStatusCode = statusCode;
                    String response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                    L.i(TAG, "moveFile() mHttpStatusCode = " + mHttpStatusCode + ", response = " + response);
                    if (statusCode == HttpStatus.SC_OK) {
                        result = true;
                    }
                }
            }
        } catch (IOException e) {
            L.e(TAG, "moveFile() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
        } catch (Exception e) {
            L.e(TAG, "moveFile() Exception, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
        }
        return result;
    }

    /**
     * Not implemented.
     *
     * @param datasetId Target datasetId
     * @param path original path and name
     */
    @Deprecated
    public void rename(String datasetId, String path) {
    }

    /**
     * Upload local directory or file to remote location
     *
     * @param datasetId Target datasetId
     * @param destPath target path into remote device
     * @param sourcePath original file path and name
     * @return Response body, or null if the request failed
     */
    public String uploadAsync(long datasetId, String destPath, String sourcePath) {
        // Queues a server-side upload by POSTing JSON to the namespace plus /async. For dataset 7,
        // destPath a and sourcePath b, the body holds datasetId 7 as a number, op upload, path a
        // and filepath b. The body is returned on 200 and null otherwise.
        String response = null;
        int statusCode = -1;
        try {
            StringBuilder httpUrl = newRestfulUrl(mNamespace + URL_PREFIX_ASYNC_FILE_TRANSFER);
            if (httpUrl == null) {
                L.e(TAG, "uploadAsync() can't create http request");
            } else {
                L.i(TAG, "uploadAsync() datasetId = " + datasetId + ", destPath =" + destPath + ", sourcePath ="
                        + sourcePath);

                HttpClient client = new DefaultHttpClient();
                JSONObject jObj = new JSONObject();
                HttpPost httpRequest = new HttpPost(httpUrl.toString());
                addAttributeInHeader(httpRequest);
                addParameterInRequest(httpRequest);
                // JSONObject.put declares JSONException. Such an error reaches the final Exception
                // handler, which stores HTTP_REQUEST_ERROR_EXCEPTION.
                jObj.put(PARAMETER_DATASET_ID, datasetId);
                jObj.put(PARAMETER_OPERATION, VALUE_OPERATION_UPLOAD);
                jObj.put(PARAMETER_PATH, destPath);
                jObj.put(PARAMETER_FILEPATH, sourcePath);
                String content = jObj.toString();

                httpRequest.setEntity(new StringEntity(content, "UTF-8"));
                // The Accept and Content-Type headers both declare JSON for this request.
                httpRequest.setHeader("Accept", HTTP_HEADER_CONTENT_TYPE_JSON);
                httpRequest.setHeader("Content-Type", HTTP_HEADER_CONTENT_TYPE_JSON);

                HttpResponse resp = client.execute(httpRequest);
                statusCode = resp.getStatusLine().getStatusCode();
                mHttpStatusCode = statusCode;
                response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                L.i(TAG, "uploadAsync() mHttpStatusCode = " + mHttpStatusCode + ", response = " + response);
                if (mHttpStatusCode != HttpStatus.SC_OK) {
                    response = null;
                }
            }
        } catch (ClientProtocolException e) {
            L.e(TAG, "uploadAsync() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
            response = null;
        } catch (IOException e) {
            L.e(TAG, "uploadAsync() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
            response = null;
        } catch (Exception e) {
            L.e(TAG, "uploadAsync() Exception, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
            response = null;
        }
        return response;
    }

    /**
     * Cancel the transfer request.
     *
     * @param handle Request handle
     * @return true, success; false, failed.
     */
    public boolean cancelAsyncTransferRequest(String handle) {
        boolean result = false;
        int statusCode = -1;
        try {
            // A DELETE on the namespace plus /async/{encoded handle} cancels the transfer. The
            // handle is encoded as one segment, and only a 200 status gives true.
            StringBuilder httpUrl = newRestfulUrl(mNamespace + URL_PREFIX_ASYNC_FILE_TRANSFER + "/"
                    + URLEncoder.encode(handle, "UTF-8"));
            if (httpUrl == null) {
                L.e(TAG, "cancelAsyncTransferRequest() can't create http request");
            } else {
                HttpClient client = new DefaultHttpClient();
                HttpRequestBase httpRequest = new HttpDelete(httpUrl.toString());
                addAttributeInHeader(httpRequest);
                addParameterInRequest(httpRequest);

                HttpResponse resp = client.execute(httpRequest);
                statusCode = resp.getStatusLine().getStatusCode();
                mHttpStatusCode = statusCode;
                String response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                L.i(TAG, "cancelAsyncTransferRequest() mHttpStatusCode = " + mHttpStatusCode + ", response = "
                        + response);
                if (statusCode == HttpStatus.SC_OK) {
                    result = true;
                }
            }
        } catch (IOException e) {
            L.e(TAG, "cancelAsyncTransferRequest() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
        } catch (Exception e) {
            L.e(TAG, "cancelAsyncTransferRequest() Exception, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
        }
        return result;
    }

    /**
     * List (active) transfer request.
     *
     * @return Remote transfer list in JSON format. If failed, return null
     */
    public String listAsyncTransferRequest() {
        String response = null;
        int statusCode = -1;
        try {
            // A GET on the namespace plus /async with no query. The body is returned on 200 and
            // null otherwise.
            StringBuilder httpUrl = newRestfulUrl(mNamespace + URL_PREFIX_ASYNC_FILE_TRANSFER);
            if (httpUrl == null) {
                L.e(TAG, "listAsyncTransferRequest() can't create http request");
            } else {
                HttpClient client = new DefaultHttpClient();
                HttpRequestBase httpRequest = new HttpGet(httpUrl.toString());
                addAttributeInHeader(httpRequest);
                addParameterInRequest(httpRequest);

                HttpResponse resp = client.execute(httpRequest);
                statusCode = resp.getStatusLine().getStatusCode();
                mHttpStatusCode = statusCode;
                response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                L.i(TAG, "listAsyncTransferRequest() mHttpStatusCode = " + mHttpStatusCode + ", response = "
                        + response);
                if (mHttpStatusCode != HttpStatus.SC_OK) {
                    response = null;
                }
            }
        } catch (ClientProtocolException e) {
            L.e(TAG, "listAsyncTransferRequest() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
            response = null;
        } catch (IOException e) {
            L.e(TAG, "listAsyncTransferRequest() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
            response = null;
        }
        return response;
    }

    /**
     * Get progress of a transfer.
     *
     * @return Transfer progress in JSON format. If failed, return null
     */
    public String getAsyncProgress(String handle) {
        String response = null;
        int statusCode = -1;
        try {
            // A GET on the namespace plus /async/{encoded handle}. getAsyncProgressParser reads
            // the body this returns.
            StringBuilder httpUrl = newRestfulUrl(mNamespace + URL_PREFIX_ASYNC_FILE_TRANSFER + "/"
                    + URLEncoder.encode(handle, "UTF-8"));
            if (httpUrl == null) {
                L.e(TAG, "getAsyncProgress() can't create http request");
            } else {
                HttpClient client = new DefaultHttpClient();
                HttpRequestBase httpRequest = new HttpGet(httpUrl.toString());
                addAttributeInHeader(httpRequest);
                addParameterInRequest(httpRequest);

                HttpResponse resp = client.execute(httpRequest);
                statusCode = resp.getStatusLine().getStatusCode();
                mHttpStatusCode = statusCode;
                response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                L.i(TAG, "getAsyncProgress() statusCode = " + statusCode + ", response = " + response);
                if (statusCode != HttpStatus.SC_OK) {
                    response = null;
                }
            }
        } catch (ClientProtocolException e) {
            L.e(TAG, "getAsyncProgress() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
            response = null;
        } catch (IOException e) {
            L.e(TAG, "getAsyncProgress() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
            response = null;
        }
        return response;
    }

    /**
     * Reads the id, status, totalSize and xferedSize keys into an AsyncTransferProgress. Each key
     * is optional, and a missing key leaves its field at the default (null or 0). Text that isn't
     * a JSON object, or a value of the wrong type, gives null. For
     * {"id":"h1","status":"active","totalSize":100,"xferedSize":40} the result has reqId h1,
     * status 2, size 100 and transfered 40.
     */
    public static AsyncTransferProgress getAsyncProgressParser(String response) {
        AsyncTransferProgress result = null;
        L.i(TAG, "getAsyncProgressParser() responseString = " + response);
        try {
            JSONObject jObject = new JSONObject(response);
            result = new AsyncTransferProgress();

            if (jObject.has(AsyncTransferProgress.TAG_ID)) {
                result.reqId = jObject.getString(AsyncTransferProgress.TAG_ID);
            }

            if (jObject.has(AsyncTransferProgress.TAG_STATUS)) {
                // getAsyncTransferStatus is called on the object just created, because the method
                // is an instance method.
                result.status = result.getAsyncTransferStatus(jObject.getString(AsyncTransferProgress.TAG_STATUS));
            }

            if (jObject.has(AsyncTransferProgress.TAG_SIZE)) {
                result.size = jObject.getLong(AsyncTransferProgress.TAG_SIZE);
            }

            if (jObject.has(AsyncTransferProgress.TAG_TRANSFERED)) {
                result.transfered = jObject.getLong(AsyncTransferProgress.TAG_TRANSFERED);
            }

            L.d(TAG, "getAsyncProgressParser() id = " + result.reqId + ", result size = " + result.size
                    + ", transfered = " + result.transfered + ", status = " + result.status);

        } catch (Exception e) {
            L.e(TAG, "Error : " + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Returns whatever value the latest call or download step of this instance left in
     * mHttpStatusCode.
     */
    public int getHttpResponseCode() {
        return mHttpStatusCode;
    }

    /**
     * Snapshot of one async transfer, built by getAsyncProgressParser. The TAG_* strings are the
     * JSON keys it reads, and the TRANSFER_STATUS_* strings are the status words it recognises.
     */
    public static class AsyncTransferProgress {
        public static final String TAG_ID = "id";
        public static final String TAG_STATUS = "status";
        public static final String TAG_SIZE = "totalSize";
        public static final String TAG_TRANSFERED = "xferedSize";

        public static final String TRANSFER_STATUS_WAIT = "wait";
        public static final String TRANSFER_STATUS_ACTIVE = "active";
        public static final String TRANSFER_STATUS_DONE = "done";
        public static final String TRANSFER_STATUS_ERROR = "error";

        public String reqId = null;
        /**
         * Holds the number from getAsyncTransferStatus, or 0 when the reply had no status key.
         */
        public int status;
        public long size = 0;
        public long transfered = 0;

        // Maps the server status text to a numeric status; unknown or null maps to waiting (4)
        private int getAsyncTransferStatus(String tag) {
            int result = 4;
            if (tag == null) {
                L.e(TAG, "getAsyncTransferStatus() invalid null status");
            } else {
                // Matching ignores letter case, so ACTIVE and active both give 2. The wait branch
                // gives the same 4 as the default.
                if (tag.equalsIgnoreCase(TRANSFER_STATUS_WAIT)) {
                    result = 4;
                } else if (tag.equalsIgnoreCase(TRANSFER_STATUS_ACTIVE)) {
                    result = 2;
                } else if (tag.equalsIgnoreCase(TRANSFER_STATUS_DONE)) {
                    result = 8;
                } else if (tag.equalsIgnoreCase(TRANSFER_STATUS_ERROR)) {
                    result = 16;
                }
            }
            return result;
        }

        public static final String TAG_SEPARATOR = "; ";
    }

    /**
     * Delete media files
     */
    public boolean deleteMediaFiles(String objectIds[], String psnDeviceId, String filetype) {
        // Deletes each id through deleteMediaFile and keeps going after a failure. It returns true
        // only when every deletion succeeded, and false for a null or empty array. mHttpStatusCode
        // is left holding the result of the last request that was actually sent.
        boolean result = false;
        if (objectIds != null && objectIds.length > 0) {
            result = true;
            for (String objectId : objectIds) {
                if (!deleteMediaFile(objectId, psnDeviceId, filetype)) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Removes an object from a collection through the tag editing route rather than a namespace
     * route; any null argument returns false without a request. For object 42, collection c1 and
     * filetype music, the body --command delete_from_virtual_album --objectid 42 --destination c1
     * --mediatype Music is posted to a route ending /TagEdit.exe/media/0.
     */
    public boolean removeMediaFileFromAlbum(String objectId, String collectionId, String psnDeviceId, String filetype) {
        boolean result = false;
        int statusCode = -1;
        if (objectId == null || collectionId == null || psnDeviceId == null || filetype == null) {
            L.e(TAG, "error, invalide input parameter");
        } else {
            try {
                String mediaType = null;
                String restApiType = "media";
                // Only photo switches the route segment to photo. Music and video keep the media
                // segment and differ only in the media type word.
                if (filetype.equals(FILE_TYPE_MUSIC)) {
                    mediaType = "Music";
                } else if (filetype.equals(FILE_TYPE_PHOTO)) {
                    mediaType = "Photo";
                    restApiType = "photo";
                } else if (filetype.equals(FILE_TYPE_VIDEO)) {
                    mediaType = "Video";
                }

                // The tag route starts directly after mBaseUrl, with no namespace, and the device
                // id is inserted without encoding.
                StringBuilder url = newRestfulUrl(DatasetAccessHttpClient.URL_PREFIX_EDIT_MEDIA_FILE_TAG + psnDeviceId
                        + DatasetAccessHttpClient.URL_PREFIX_EDIT_MEDIA_FILE_TAG_EXECUTABLE + "/" + restApiType + "/0");
                if (url == null) {
                    L.e(TAG, "can't create http request");
                } else {
                    HttpClient client = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(url.toString());
                    addAttributeInHeader(httpPost);
                    addParameterInRequest(httpPost);

                    // send post request
                    StringBuilder para = new StringBuilder();
                    para.append(DatasetAccessHttpClient.PARAMETER_TAGEDIT_COMMAND).append(" ")
                            .append(DatasetAccessHttpClient.VALUE_OPERATION_DELETE_FROM_VIRTUAL_ALBUM).append(" ");
                    para.append(DatasetAccessHttpClient.PARAMETER_TAGEDIT_OBJECTID).append(" ").append(objectId)
                            .append(" ");
                    para.append(DatasetAccessHttpClient.PARAMETER_TAGEDIT_DESTINATION).append(" ")
                            .append(collectionId).append(" ");
                    para.append(DatasetAccessHttpClient.PARAMETER_TAGEDIT_MEDIATYPE).append(" ").append(mediaType);

                    // The option text is sent as a UTF-8 body, and the reply is expected to be a
                    // numeric code, which is checked below.
                    httpPost.setEntity(new StringEntity(para.toString(), "UTF-8"));
                    httpPost.setHeader("Accept", HTTP_HEADER_CONTENT_TYPE_JSON);
                    httpPost.setHeader("Content-Type", HTTP_HEADER_CONTENT_TYPE_JSON);

                    HttpResponse resp = client.execute(httpPost);
                    statusCode = resp.getStatusLine().getStatusCode();
                    mHttpStatusCode = statusCode;
                    String response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                    L.i(TAG, "statusCode = " + statusCode + ", response = " + response);
                    if ((statusCode == HttpStatus.SC_OK) && (response != null) && !response.isEmpty()) {
                        // Surrounding whitespace is ignored; a non-numeric body gives false, as
                        // does a numeric body other than 0.
                        int rspCode = Integer.valueOf(response.trim());
                        if (rspCode == 0) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                }
            } catch (ClientProtocolException e) {
                L.e(TAG, "deleteMediaFile() ClientProtocolException, e = " + e);
                mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
                result = false;
            } catch (IOException e) {
                L.e(TAG, "deleteMediaFile() IOException, e = " + e);
                mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
                result = false;
            } catch (NumberFormatException e) {
                L.e(TAG, "removeMediaFileFromAlbum() NumberFormatException, e = " + e);
                result = false;
            }
        }
        return result;
    }

    /**
     * Delete media file
     */
    public boolean deleteMediaFile(String objectId, String psnDeviceId, String filetype) {
        boolean result = false;
        int statusCode = -1;
        // Any null argument returns false without sending a request or changing mHttpStatusCode.
        if (objectId == null || psnDeviceId == null || filetype == null) {
            L.e(TAG, "deleteMediaFile() error, invalide input parameter");
        } else {
            try {
                String mediaType = null;
                String restApiType = "media";
                if (filetype.equals(FILE_TYPE_MUSIC)) {
                    mediaType = "Music";
                } else if (filetype.equals(FILE_TYPE_PHOTO)) {
                    mediaType = "Photo";
                    restApiType = "photo";
                } else if (filetype.equals(FILE_TYPE_VIDEO)) {
                    mediaType = "Video";
                }

                StringBuilder url = newRestfulUrl(DatasetAccessHttpClient.URL_PREFIX_EDIT_MEDIA_FILE_TAG + psnDeviceId
                        + DatasetAccessHttpClient.URL_PREFIX_EDIT_MEDIA_FILE_TAG_EXECUTABLE + "/" + restApiType + "/0");
                if (url == null) {
                    L.e(TAG, "deleteMediaFile() can't create http request");
                } else {
                    HttpClient client = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(url.toString());
                    addAttributeInHeader(httpPost);
                    addParameterInRequest(httpPost);

                    // send post request
                    StringBuilder para = new StringBuilder();
                    // For object 42 and filetype photo, the body is --command delete --mediatype
                    // Photo --objectid 42, posted to the route ending /TagEdit.exe/photo/0.
                    para.append(DatasetAccessHttpClient.PARAMETER_TAGEDIT_COMMAND).append(" ")
                            .append(DatasetAccessHttpClient.VALUE_OPERATION_DELETE).append(" ");
                    para.append(DatasetAccessHttpClient.PARAMETER_TAGEDIT_MEDIATYPE).append(" ").append(mediaType)
                            .append(" ");
                    para.append(DatasetAccessHttpClient.PARAMETER_TAGEDIT_OBJECTID).append(" ").append(objectId);

                    httpPost.setEntity(new StringEntity(para.toString(), "UTF-8"));
                    httpPost.setHeader("Accept", HTTP_HEADER_CONTENT_TYPE_JSON);
                    httpPost.setHeader("Content-Type", HTTP_HEADER_CONTENT_TYPE_JSON);

                    HttpResponse resp = client.execute(httpPost);
                    statusCode = resp.getStatusLine().getStatusCode();
                    mHttpStatusCode = statusCode;
                    String response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                    L.i(TAG, "deleteMediaFile() statusCode = " + statusCode + ", response = " + response);
                    if ((statusCode == HttpStatus.SC_OK) && (response != null) && !response.isEmpty()) {
                        // Only a 200 response with body "0" (surrounding whitespace ignored)
                        // counts as success; a non-numeric body gives false.
                        int rspCode = Integer.valueOf(response.trim());
                        if (rspCode == 0) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                }
            } catch (ClientProtocolException e) {
                L.e(TAG, "deleteMediaFile() ClientProtocolException, e = " + e);
                mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
                result = false;
            } catch (IOException e) {
                L.e(TAG, "deleteMediaFile() IOException, e = " + e);
                mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
                result = false;
            } catch (NumberFormatException e) {
                L.e(TAG, "deleteMediaFile() NumberFormatException, e = " + e);
                result = false;
            }
        }
        return result;
    }

    /**
     * Sets a photo's orientation value through the tag editing route, always using the photo
     * segment and the Photo media type. The value is written in decimal, so 6 for object 42 gives
     * --command metadata_edit --mediatype Photo --objectid 42 --orientation 6. Success requires a
     * 200 reply whose trimmed body parses to 0.
     */
    public boolean editPhotoOrientationTag(int orientationTag, String objectId, String psnDeviceId) {
        boolean result = false;
        int statusCode = -1;
        if (objectId == null || psnDeviceId == null) {
            L.e(TAG, "editPhotoOrientationTag() error, invalide input parameter");
        } else {
            try {
                StringBuilder url = newRestfulUrl(URL_PREFIX_EDIT_MEDIA_FILE_TAG + psnDeviceId
                        + URL_PREFIX_EDIT_MEDIA_FILE_TAG_EXECUTABLE + "/photo/0");
                if (url == null) {
                    L.e(TAG, "editPhotoOrientationTag() can't create http request");
                } else {
                    HttpClient client = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(url.toString());
                    addAttributeInHeader(httpPost);
                    addParameterInRequest(httpPost);

                    StringBuilder para = new StringBuilder();
                    para.append(DatasetAccessHttpClient.PARAMETER_TAGEDIT_COMMAND).append(" ")
                            .append(DatasetAccessHttpClient.VALUE_OPERATION_METADATA_EDIT).append(" ");
                    para.append(DatasetAccessHttpClient.PARAMETER_TAGEDIT_MEDIATYPE).append(" ").append("Photo")
                            .append(" ");
                    para.append(DatasetAccessHttpClient.PARAMETER_TAGEDIT_OBJECTID).append(" ").append(objectId)
                            .append(" ");
                    para.append(DatasetAccessHttpClient.PARAMETER_TAGEDIT_ORIENTATION).append(" ")
                            .append(String.valueOf(orientationTag));

                    httpPost.setEntity(new StringEntity(para.toString(), "UTF-8"));
                    httpPost.setHeader("Accept", HTTP_HEADER_CONTENT_TYPE_JSON);
                    httpPost.setHeader("Content-Type", HTTP_HEADER_CONTENT_TYPE_JSON);

                    HttpResponse resp = client.execute(httpPost);
                    statusCode = resp.getStatusLine().getStatusCode();
                    mHttpStatusCode = statusCode;
                    String response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                    L.i(TAG, "editPhotoOrientationTag() statusCode = " + statusCode + ", response = " + response);
                    if ((statusCode == HttpStatus.SC_OK) && (response != null) && !response.isEmpty()) {
                        // For a non-numeric body, Integer.valueOf throws NumberFormatException,
                        // and the last handler turns that into false.
                        int rspCode = Integer.valueOf(response.trim());
                        if (rspCode == 0) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                }
            } catch (ClientProtocolException e) {
                L.e(TAG, "deleteMediaFile() ClientProtocolException, e = " + e);
                mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
                result = false;
            } catch (IOException e) {
                L.e(TAG, "editPhotoOrientationTag() IOException, e = " + e);
                mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
                result = false;
            } catch (NumberFormatException e) {
                L.e(TAG, "editPhotoOrientationTag() NumberFormatException, e = " + e);
                result = false;
            }
        }
        return result;
    }

    /**
     * A GET on the namespace plus /filemetadata/{datasetId}/{encoded filePath}. The body is
     * returned on 200 and null otherwise. A null argument returns null without sending a request.
     */
    public String readFileMetadata(String datasetId, String filePath) {
        String response = null;
        int statusCode = -1;
        try {
            if (datasetId == null || filePath == null) {
                L.e(TAG, "readFileMetadata() error, invalid input parameter");
            } else {
                StringBuilder httpUrl = newRestfulUrl(mNamespace + URL_PREFIX_READ_FILE_METADATA + "/" + datasetId
                        + "/" + URLEncoder.encode(filePath, "UTF-8"));
                if (httpUrl == null) {
                    L.e(TAG, "readFileMetadata() can't create http request");
                } else {
                    HttpClient client = new DefaultHttpClient();
                    HttpRequestBase httpRequest = new HttpGet(httpUrl.toString());
                    addAttributeInHeader(httpRequest);
                    addParameterInRequest(httpRequest);

                    HttpResponse resp = client.execute(httpRequest);
                    statusCode = resp.getStatusLine().getStatusCode();
                    mHttpStatusCode = statusCode;
                    response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                    L.i(TAG, "readFileMetadata() statusCode = " + statusCode + ", response = " + response);
                    if (statusCode != HttpStatus.SC_OK) {
                        response = null;
                    }
                }
            }
        } catch (ClientProtocolException e) {
            L.e(TAG, "readFileMetadata() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
            response = null;
        } catch (IOException e) {
            L.e(TAG, "readFileMetadata() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
            response = null;
        }
        return response;
    }

    /**
     * Sets four attribute flags with a PUT of JSON to the same /filemetadata route that
     * readFileMetadata reads. All four flags are sent on every call: a file that is read-only and
     * nothing else sends isReadOnly true and the other three false. Only a 200 status gives true.
     */
    public boolean setFilePermission(String datasetId, String filePath, boolean isReadOnly, boolean isHidden,
            boolean isSystem, boolean isArchive) {
        boolean result = false;
        int statusCode = -1;
        try {
            if (datasetId == null || filePath == null) {
                L.e(TAG, "setFilePermission() error, invalid input parameter");
            } else {
                StringBuilder httpUrl = newRestfulUrl(mNamespace + URL_PREFIX_READ_FILE_METADATA + "/" + datasetId
                        + "/" + URLEncoder.encode(filePath, "UTF-8"));

                if (httpUrl == null) {
                    L.e(TAG, "setFilePermission() can't create http request");
                } else {
                    L.i(TAG, "setFilePermission() datasetId = " + datasetId + ", filePath =" + filePath
                            + ", isReadOnly =" + isReadOnly + ", isHidden = " + isHidden + ", isSystem = " + isSystem
                            + ", isArchive = " + isArchive);

                    HttpClient client = new DefaultHttpClient();
                    JSONObject jObj = new JSONObject();
                    HttpPut httpRequest = new HttpPut(httpUrl.toString());
                    addAttributeInHeader(httpRequest);
                    addParameterInRequest(httpRequest);
                    jObj.put(PARAMETER_IS_READONLY, isReadOnly);
                    jObj.put(PARAMETER_IS_HIDDEN, isHidden);
                    jObj.put(PARAMETER_IS_SYSTEM, isSystem);
                    jObj.put(PARAMETER_IS_ARCHIVE, isArchive);
                    String content = jObj.toString();

                    httpRequest.setEntity(new StringEntity(content, "UTF-8"));
                    httpRequest.setHeader("Accept", HTTP_HEADER_CONTENT_TYPE_JSON);
                    httpRequest.setHeader("Content-Type", HTTP_HEADER_CONTENT_TYPE_JSON);

                    HttpResponse resp = client.execute(httpRequest);
                    statusCode = resp.getStatusLine().getStatusCode();
                    mHttpStatusCode = statusCode;
                    String response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                    L.i(TAG, "setFilePermission() mHttpStatusCode = " + mHttpStatusCode + ", response = " + response);
                    if (statusCode == HttpStatus.SC_OK) {
                        result = true;
                    }
                }
            }
        } catch (ClientProtocolException e) {
            L.e(TAG, "setFilePermission() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException e) {
            L.e(TAG, "setFilePermission() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
        } catch (Exception e) {
            L.e(TAG, "setFilePermission() Exception, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
        }
        return result;
    }

    /**
     * These listeners apply to every download this instance starts, including downloads already
     * running. Passing null switches the callback off.
     */
    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener l) {
        mOnProgressUpdateListener = l;
    }

    /**
     * Plain holder for one dataset entry. ownedDatasetsParser fills in datasetType and datasetName
     * from the keys named by TAG_DATASETTYPE and TAG_DATASETNAME.
     */
    public static class DatasetItem {
        public static final String TAG_DATASETOWNEDLIST = "datasetList";
        public static final String TAG_DATASETTYPE = "type";
        public static final String TAG_DATASETNAME = "name";
        public static final String TAG_DATASETID = "datasetId";
        public static final String TAG_CONTENTTYPE = "contentType";
        public static final String TAG_CLUSTERID = "clusterId";
        public static final String TAG_DEVICEID = "Id";

        public static final String DATASET_TYPE_FS = "FS";

        public String datasetType;
        public String datasetName;
        public long datasetId;
        public String contentType;
        public long clusterId;
        public long deviceId;

        /**
         * Builds a new object field by field without calling Object.clone, so the class doesn't
         * need Cloneable. The String references are shared and the long values are copied.
         */
        public DatasetItem clone() {
            DatasetItem result = new DatasetItem();
            result.datasetType = this.datasetType;
            result.datasetName = this.datasetName;
            result.datasetId = this.datasetId;
            result.contentType = this.contentType;
            result.clusterId = this.clusterId;
            result.deviceId = this.deviceId;
            return result;
        }
    }

    /**
     * Values for the constructor's namespace argument. The chosen value is placed before the
     * device, dataset, dir, file, filemetadata and async routes.
     */
    public static class UrlNamespace {
        public static final String NAMESPACE_REMOTE_FILE = "/rf";
        public static final String NAMESPACE_MEDIA = "/media_rf";
    }

    /**
     * Called on the download thread once the body has been written and the task was not cancelled.
     * filePath is the download directory joined with the file name, and totalBytes counts only the
     * bytes written by that run.
     */
    public interface OnCompletionListener {
        public void onCompletion(DatasetAccessHttpClient client, String filePath, long totalBytes);
    }

    /**
     * errorCode is an HTTP status other than 200 or 206, HTTP_REQUEST_ERROR_IO_EXCEPTION for a
     * failed read or write during the copy, or HTTP_REQUEST_ERROR_EXCEPTION for any other failure.
     * It is called on the download thread.
     */
    public interface OnErrorListener {
        public void onError(DatasetAccessHttpClient client, int errorCode);
    }

    /**
     * existBytes is the running total written since this run began and does not include a resume
     * offset. With a start offset of 1000, the first 4096-byte block reports 4096.
     */
    public interface OnProgressUpdateListener {
        public void onProgressUpdate(DatasetAccessHttpClient client, long existBytes);
    }

    /**
     * Background thread that performs one full or ranged GET and streams the body into a local
     * file. As an inner class it uses the owning instance's headers, parameters, listeners and
     * mHttpStatusCode.
     */
    private class DownloadTask extends Thread {
        private long mDownloadStartPos = 0;
        private long mTaskId = 0;
        /**
         * Cancellation flag. It is volatile so that the read loop sees a value set by
         * cancelDownload on another thread.
         */
        private volatile boolean mIsInterrupted = false;
        private String mDownloadUrl;
        private String mDownloadPath;
        private String mDownloadFileName;

        public DownloadTask(String url, String path, String downloadFileName, long pos, long taskId) {
            mDownloadUrl = url;
            mDownloadPath = path;
            mDownloadFileName = downloadFileName;
            mDownloadStartPos = pos;
            mTaskId = taskId;
        }

        /**
         * The flag is set before the thread is interrupted, so the copy loop sees the cancel even
         * when no blocking call reacts to the interrupt.
         */
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        /**
         * Reports only the flag. The result therefore doesn't depend on the thread's interrupt
         * status, which an InterruptedException clears.
         */
        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        /**
         * Removes this task's entry while holding the class lock. The entry may already be gone
         * because cancelDownload removed it, and the containsKey check allows for that.
         */
        private void removeFromTaskMap() {
            synchronized (DatasetAccessHttpClient.class) {
                if (sDlTaskMap != null) {
                    if (sDlTaskMap.containsKey(mTaskId)) {
                        sDlTaskMap.remove(mTaskId);
                    }
                }
            }
        }

        public void run() {
            try {
                HttpClient client = new DefaultHttpClient();
                HttpRequestBase httpRequest = new HttpGet(mDownloadUrl);
                // A positive start offset sends Range: bytes=N-, asking the server for the rest of
                // the file; an offset of 1000 sends bytes=1000-.
                if (mDownloadStartPos > 0) {
                    httpRequest.setHeader("Range", "bytes=" + mDownloadStartPos + "-");
                }
                addAttributeInHeader(httpRequest);
                addParameterInRequest(httpRequest);

                HttpResponse resp = client.execute(httpRequest);
                // The status is stored on the owning instance, so getHttpResponseCode can show
                // this download's status in place of the status of the latest synchronous call.
                mHttpStatusCode = resp.getStatusLine().getStatusCode();
                L.i(TAG, "DownloadTask() mDownloadUrl = " + mDownloadUrl + ", mHttpStatusCode =" + mHttpStatusCode);
                // 200 and 206 are both copied: a 206 body is written at the current end of the
                // target file, a 200 body replaces its contents.
                if (mHttpStatusCode == HttpStatus.SC_OK || mHttpStatusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                    InputStream is = resp.getEntity().getContent();

                    // A null or empty directory falls back to a default download directory defined
                    // in CcdSdkDefines.
                    if (mDownloadPath == null || mDownloadPath.length() == 0) {
                        mDownloadPath = CcdSdkDefines.ACER_DOWNLOAD_PATH;
                    }
                    // The directory and the name are joined with no separator, so the directory
                    // must end with one: dir/ and a.mp3 give dir/a.mp3.
                    final String fullpath = mDownloadPath + mDownloadFileName;
                    // Append to the file only for a 206 reply so that ranged downloads resume it
                    FileOutputStream fos = null;
                    try {
                        // Opening the file, for example in a missing directory, can throw outside
                        // the inner catch. That failure runs the finally block and then reaches
                        // the outer handler, which reports HTTP_REQUEST_ERROR_EXCEPTION rather
                        // than the IO code.
                        fos = new FileOutputStream(fullpath,
                                resp.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT);
                        long nTotal = 0;
                        try {
                            byte[] buffer = new byte[INPUT_STREAM_BLOCK_SIZE];
                            int nread = 0;
                            // read returns -1 at the end of the stream, which ends the loop. The
                            // flag is checked before each write, so a cancel stops the copy within
                            // one block.
                            while ((nread = is.read(buffer)) > 0) {
                                if (isInterrupted()) {
                                    L.e(TAG, "DownloadTask() thread is interrupted while read buffer, finish it");
                                    // Returning here still runs the finally block, which removes
                                    // the entry and closes both streams. No completion or error
                                    // callback is sent.
                                    return;
                                }

                                fos.write(buffer, 0, nread);
                                nTotal += nread;
                                // The callback runs on this thread after each written block, so a
                                // slow listener slows the transfer.
                                if (mOnProgressUpdateListener != null) {
                                    mOnProgressUpdateListener.onProgressUpdate(DatasetAccessHttpClient.this, nTotal);
                                }
                            }

                            // A cancel that arrives after the last block skips the completion
                            // callback.
                            if (isInterrupted()) {
                                L.e(TAG, "DownloadTask() thread is interrupted after read buffer, finish it");
                            } else {
                                if (mOnCompletionListener != null) {
                                    mOnCompletionListener.onCompletion(DatasetAccessHttpClient.this, fullpath, nTotal);
                                }
                            }
                        } catch (IOException e) {
                            // Read and write failures inside the copy loop are the only place in
                            // this class that stores HTTP_REQUEST_ERROR_IO_EXCEPTION.
                            e.printStackTrace();
                            mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
                            if (mOnErrorListener != null) {
                                mOnErrorListener.onError(DatasetAccessHttpClient.this, mHttpStatusCode);
                            }
                        }
                    } finally {
                        // This is reached only after a 200 or 206 response; any other status
                        // removes the entry below. On an exception before this point, the entry
                        // stays in the map until cancelDownload removes it.
                        removeFromTaskMap();

                        if (is != null) {
                            is.close();
                        }

                        if (fos != null) {
                            fos.close();
                        }
                    }
                } else {
                    // For any other status, the entry is removed first. The body is then consumed
                    // so the connection can be released, and the status goes to the error
                    // listener.
                    removeFromTaskMap();
                    if (resp.getEntity() != null) {
                        resp.getEntity().consumeContent();
                    }
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(DatasetAccessHttpClient.this, mHttpStatusCode);
                    }
                }
            } catch (Exception e) {
                L.e(TAG, e.getMessage());
                mHttpStatusCode = HTTP_REQUEST_ERROR_EXCEPTION;
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(DatasetAccessHttpClient.this, mHttpStatusCode);
                }
            }
        }
    }
}

/*
 * Wraps a document-storage REST service reached through the local HTTP endpoint described by
 * LocalHttpInfo. Each request method builds a URL from the stored base prefix plus an operation
 * path via newRestfulUrl, adds identity headers via addAttributeInHeader, runs a single request on
 * a fresh DefaultHttpClient and then shuts that client down. Results come back as a response body,
 * a Location header value or a boolean, where null or false means failure. The HTTP status, or a
 * negative error code, is kept in mHttpStatusCode for getHttpResponseCode to read afterwards, so
 * that value belongs to whichever call finished last on this instance. downloadDoc is the
 * exception: it runs on a client the caller supplies, returns the raw HttpResponse and leaves the
 * stored status untouched.
 */
package com.galdador.aop.httpclient;

import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDocsHttpClient {
    private static final String TAG = "CloudDocsHttpClient";

    /**
     * These negative values sit outside the range of HTTP status codes, so a caller reading
     * getHttpResponseCode can tell a transport or local failure apart from any status the server
     * sent.
     */
    public static final int HTTP_REQUEST_ERROR_NOT_INIT = -1;
    public static final int HTTP_REQUEST_ERROR_IO_EXCEPTION = -101;
    public static final int HTTP_REQUEST_ERROR_EXCEPTION = -102;
    public static final int HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION = -103;

    /**
     * Several prefixes share one path, and the operation is chosen by the HTTP method instead: GET
     * on /clouddoc/file/ downloads, POST moves and DELETE deletes. For /clouddoc/async/, GET with
     * an id reads status, POST with no suffix creates and POST with an id cancels.
     */
    private static final String URL_PREFIX_GET_DOC_LIST           = "/clouddoc/dir/";
    private static final String URL_PREFIX_GET_DOC_METADATA       = "/clouddoc/filemetadata/";
    private static final String URL_PREFIX_GET_DOWNLOAD_DOC       = "/clouddoc/file/";
    private static final String URL_PREFIX_MOVE_DOC               = "/clouddoc/file/";
    private static final String URL_PREFIX_DELETE_DOC             = "/clouddoc/file/";
    private static final String URL_PREFIX_LIST_ASYNC_UPLOAD      = "/clouddoc/async";
    private static final String URL_PREFIX_CHECK_ASYNC_UPLOAD_STATUS = "/clouddoc/async/";
    private static final String URL_PREFIX_CREATE_ASYNC_UPLOAD    = "/clouddoc/async/";
    private static final String URL_PREFIX_CANCEL_ASYNC_UPLOAD    = "/clouddoc/async/";

    /**
     * Header names that addAttributeInHeader sets on a request, carrying the user id and the two
     * values taken from LocalHttpInfo.
     */
    private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";
    private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
    private static final String PARAMETER_USER_ID        = "x-ac-userId";

    private static final String PARAMETER_INDEX            = "index";
    private static final String PARAMETER_MAX              = "max";
    private static final String PARAMETER_SORTBY           = "sortBy";

    /**
     * Each name is used either as a URL query parameter (move, delete, metadata, download) or as a
     * key in the JSON body that uploadDocAsync posts.
     */
    private static final String PARAMETER_COMPID           = "compId";
    private static final String PARAMETER_REVISION         = "revision";
    private static final String PARAMETER_LAST_CHANGED     = "lastChanged";
    private static final String PARAMETER_NAME             = "name";
    private static final String PARAMETER_CONTENT_PATH     = "contentPath";
    private static final String PARAMETER_PREVIEW_PATH     = "previewPath";
    private static final String PARAMETER_BASE_REVISION    = "baseRevision";
    private static final String PARAMETER_MOVE_FROM        = "moveFrom";

    /**
     * Used as both the connect timeout and the socket read timeout, in milliseconds. Only
     * getDocList and downloadDoc apply these parameters; the other calls run with the library
     * defaults.
     */
    public static final int CONNECT_TIMEOUT = 60000; // 60s
    public static final int SOCKET_BUFFER_SIZE = 8192; // 8KB

    /**
     * Set once in the constructor and read again on every request, so the same base URL and
     * identity go out with every call.
     */
    private CcdiClient.LocalHttpInfo mLocalHttpInfo;
    private String mBaseUrl;
    private String mUserId;
    /**
     * Holds the outcome of the most recent request: an HTTP status, or one of the negative codes
     * when an exception ended the call. It stays HTTP_REQUEST_ERROR_NOT_INIT until the first
     * request finishes. A call that builds no URL leaves the previous value in place.
     */
    private int mHttpStatusCode = HTTP_REQUEST_ERROR_NOT_INIT;

    /**
     * urlPrefix is read immediately, so a null localHttpInfo throws NullPointerException here
     * rather than reaching the later null check in newRestfulUrl.
     */
    public CloudDocsHttpClient(CcdiClient.LocalHttpInfo localHttpInfo, String userId) {
        mLocalHttpInfo = localHttpInfo;
        mUserId = userId;
        mBaseUrl = mLocalHttpInfo.urlPrefix;
    }

    /**
     * Returns the body of a 200 response, otherwise null. All three arguments are URL-encoded and
     * required: a null would make encode throw, and only ClientProtocolException and IOException
     * are caught. For example, index "0", max "20" and sortType "name" give base +
     * "/clouddoc/dir/?index=0&max=20&sortBy=name".
     */
    public String getDocList(String index, String max, String sortType) {
        String responseStr = null;
        HttpClient client = null;
        try {
            StringBuilder url = newRestfulUrl(URL_PREFIX_GET_DOC_LIST);
            if (url == null) {
                Log.e(TAG, "getDocList() can't create http request");
            } else {
                url.append("?");
                url.append(PARAMETER_INDEX).append("=").append(URLEncoder.encode(index, "UTF-8"));
                url.append("&");
                url.append(PARAMETER_MAX).append("=").append(URLEncoder.encode(max, "UTF-8"));
                url.append("&");
                url.append(PARAMETER_SORTBY).append("=").append(URLEncoder.encode(sortType, "UTF-8"));
                String urlStr = url.toString();
                client = new DefaultHttpClient();
                HttpRequestBase method = new HttpGet(urlStr);
                addAttributeInHeader(method);

                // setup http client parameters
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setSocketBufferSize(httpParameters, SOCKET_BUFFER_SIZE);
                HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParameters, CONNECT_TIMEOUT);
                method.setParams(httpParameters);

                HttpResponse res = client.execute(method);
                // The status is stored before the body is read, so an IOException while reading
                // the entity overwrites it with HTTP_REQUEST_ERROR_IO_EXCEPTION.
                mHttpStatusCode = res.getStatusLine().getStatusCode();
                // The body is always read, even on failure, so that it can be logged; it is
                // discarded afterwards unless the status is 200.
                responseStr = EntityUtils.toString(res.getEntity(), "UTF-8");
                Log.i(TAG, "getDocList() statusCode = " + mHttpStatusCode + ", response = " + responseStr);
                // Only exactly 200 counts as success here; a 204 or 206, for example, still
                // returns null, although the status stays readable.
                if (mHttpStatusCode != HttpStatus.SC_OK) {
                    responseStr = null;
                }
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "getDocList() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException e) {
            Log.e(TAG, "getDocList() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
        } finally {
            if (client != null) {
                // Shutting down the connection manager releases this call's connection. Because
                // each call creates its own client, no connection is reused between calls.
                client.getConnectionManager().shutdown();
            }
        }

        return responseStr;
    }

    /**
     * sourcePath is appended to the path without encoding, so it must already be in URL form;
     * compId is required and revision is optional. For example, "a/b.txt", "5" and null give base
     * + "/clouddoc/filemetadata/a/b.txt?compId=5".
     */
    public String getDocMetadata(String sourcePath, String compId, String revision) {
        String responseStr = null;
        HttpClient client = null;
        try {
            StringBuilder url = newRestfulUrl(URL_PREFIX_GET_DOC_METADATA + sourcePath);
            if (url == null) {
                Log.e(TAG, "getDocMetadata() can't create http request");
            } else {
                url.append("?");
                url.append(PARAMETER_COMPID).append("=").append(URLEncoder.encode(compId, "UTF-8"));
                if (revision != null) {
                    url.append("&");
                    url.append(PARAMETER_REVISION).append("=").append(URLEncoder.encode(revision, "UTF-8"));
                }
                String urlStr = url.toString();
                client = new DefaultHttpClient();
                HttpRequestBase method = new HttpGet(urlStr);
                addAttributeInHeader(method);

                // No timeout parameters are set on this request, so the client's defaults apply.
                HttpResponse res = client.execute(method);
                mHttpStatusCode = res.getStatusLine().getStatusCode();
                responseStr = EntityUtils.toString(res.getEntity(), "UTF-8");
                Log.i(TAG, "getDocMetadata() statusCode = " + mHttpStatusCode + ", response = " + responseStr);
                if (mHttpStatusCode != HttpStatus.SC_OK) {
                    responseStr = null;
                }
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "getDocMetadata() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException e) {
            Log.e(TAG, "getDocMetadata() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return responseStr;
    }

    public boolean downloadDocAsync(int compId, int revision, long rangeFirstBytePos, long rangeLastBytePos, int requestSeqNum) {
        return true;
    }

    /**
     * The caller owns the client: it is neither created nor shut down here, and the caller must
     * consume the returned entity. The result is null when client is null, when no URL can be
     * built or when any exception occurs. The status is not checked and mHttpStatusCode is not
     * updated, so the caller must inspect the response itself.
     */
    public HttpResponse downloadDoc(HttpClient client, String path,
            String compId, String revision, long byteNumBegin) {
        HttpResponse response = null;
        if (client != null) {
            try {
                StringBuilder url = newRestfulUrl(URL_PREFIX_GET_DOWNLOAD_DOC + path);
                if (url == null) {
                    L.e(TAG, "downloadAsync() can't create http request");
                } else {
                    // The "?" goes on whichever parameter comes first. With compId null and
                    // revision "3" the query is "?revision=3"; with both null, no query is added.
                    if (compId != null) {
                        url.append("?");
                        url.append(PARAMETER_COMPID).append("=").append(URLEncoder.encode(compId, "UTF-8"));
                    }
                    if (revision != null) {
                        url.append(compId != null ? "&" : "?");
                        url.append(PARAMETER_REVISION).append("=").append(URLEncoder.encode(revision, "UTF-8"));
                    }
                    Log.e(TAG, "download url = " + url);

                    HttpRequestBase method = new HttpGet(url.toString());
                    // A positive offset asks for the rest of the file starting at that byte. For
                    // example, 1024 sends "bytes=1024-", which is how a partial download can be
                    // resumed; 0 or a negative value requests the whole file.
                    if(byteNumBegin > 0) {
                        method.setHeader("Range", "bytes=" + byteNumBegin + "-");
                    }
                    addAttributeInHeader(method);

                    // setup http client parameters
                    HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setSocketBufferSize(httpParameters, SOCKET_BUFFER_SIZE);
                    HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT);
                    HttpConnectionParams.setSoTimeout(httpParameters, CONNECT_TIMEOUT);
                    method.setParams(httpParameters);

                    response = client.execute(method);
                }
            } catch (Exception e) {
                L.e(TAG, "downloadFile() Exception, e = " + e);
            }
        }

        return response;
    }

    public boolean downloadThumbnailAsync(int compId, int revision) {
        return true;
    }

    /**
     * POSTs a JSON description of the upload and returns the Location header of a 201 response,
     * otherwise null. compId and baseRevision may be null and are then left out. lastChanged must
     * be a numeric string: parseLong throws NumberFormatException on null or bad text, and that
     * exception is not caught. For example, compId "7" and lastChanged "1000" are sent as the JSON
     * numbers 7 and 1000.
     */
    public String uploadDocAsync(String name, String contentPath, String compId, String baseRevision, String lastChanged) {
        String locStr = null;
        HttpClient client = null;
        try {
            StringBuilder url = newRestfulUrl(URL_PREFIX_CREATE_ASYNC_UPLOAD);
            if (url == null) {
                Log.e(TAG, "uploadDocAsync() can't create http request");
            } else {
                String urlStr = url.toString();
                client = new DefaultHttpClient();
                HttpRequestBase method = new HttpPost(urlStr);
                addAttributeInHeader(method);
                JSONObject params = new JSONObject();
                params.put(PARAMETER_NAME, name);
                params.put(PARAMETER_CONTENT_PATH, contentPath);
                params.put(PARAMETER_PREVIEW_PATH, "");
                if (compId != null) {
                    params.put(PARAMETER_COMPID, Long.parseLong(compId));
                }
                if (baseRevision != null) {
                    params.put(PARAMETER_BASE_REVISION, Long.parseLong(baseRevision));
                }
                params.put(PARAMETER_LAST_CHANGED, Long.parseLong(lastChanged));
                StringEntity postEntity = new StringEntity(params.toString(), "UTF-8");
                ((HttpPost) method).setEntity(postEntity);

                HttpResponse res = client.execute(method);
                mHttpStatusCode = res.getStatusLine().getStatusCode();
                String responseStr = EntityUtils.toString(res.getEntity(), "UTF-8");
                // Together with the check below, only a 201 response leaves a location to return;
                // for any other status locStr ends up null.
                if (mHttpStatusCode != HttpStatus.SC_NOT_FOUND) {
                    Header header = res.getFirstHeader("Location");
                    if (header != null) {
                        locStr = header.getValue();
                    }
                }
                Log.i(TAG, "uploadDocAsync() statusCode = " + mHttpStatusCode + ", response = " + responseStr);
                if (mHttpStatusCode != HttpStatus.SC_CREATED) {
                    locStr = null;
                }
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "uploadDocAsync() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException e) {
            Log.e(TAG, "uploadDocAsync() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
        } catch (JSONException e) {
            Log.e(TAG, "uploadDocAsync() JSONException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return locStr;
    }

    /**
     * The destination goes in the path, unencoded, and the source goes in the encoded moveFrom
     * query parameter; the POST has no body. For example, "a/x.txt" moved to "b/x.txt" with compId
     * "9" gives ".../clouddoc/file/b/x.txt?moveFrom=a%2Fx.txt&compId=9".
     */
    public String moveDoc(String oldPath, String newPath, String compId, String revision) {
        String responseStr = null;
        HttpClient client = null;
        try {
            StringBuilder url = newRestfulUrl(URL_PREFIX_MOVE_DOC + newPath);
            if (url == null) {
                Log.e(TAG, "moveDoc() can't create http request");
            } else {
                url.append("?");
                url.append(PARAMETER_MOVE_FROM).append("=").append(URLEncoder.encode(oldPath, "UTF-8"));
                url.append("&");
                url.append(PARAMETER_COMPID).append("=").append(URLEncoder.encode(compId, "UTF-8"));
                if (revision != null) {
                    url.append("&");
                    url.append(PARAMETER_REVISION).append("=").append(URLEncoder.encode(revision, "UTF-8"));
                }
                String urlStr = url.toString();
                client = new DefaultHttpClient();
                HttpRequestBase method = new HttpPost(urlStr);
                addAttributeInHeader(method);

                HttpResponse res = client.execute(method);
                mHttpStatusCode = res.getStatusLine().getStatusCode();
                responseStr = EntityUtils.toString(res.getEntity(), "UTF-8");
                Log.i(TAG, "moveDoc() statusCode = " + mHttpStatusCode + ", response = " + responseStr);
                if (mHttpStatusCode != HttpStatus.SC_OK) {
                    responseStr = null;
                }
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "moveDoc() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException e) {
            Log.e(TAG, "moveDoc() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return responseStr;
    }

    /**
     * Builds the same query as getDocMetadata, with compId required and revision optional, but on
     * the file path and with DELETE. The body is returned only on 200.
     */
    public String deleteDoc(String sourcePath, String compId, String revision) {
        String responseStr = null;
        HttpClient client = null;
        try {
            StringBuilder url = newRestfulUrl(URL_PREFIX_DELETE_DOC + sourcePath);
            if (url == null) {
                Log.e(TAG, "deleteDoc() can't create http request");
            } else {
                url.append("?");
                url.append(PARAMETER_COMPID).append("=").append(URLEncoder.encode(compId, "UTF-8"));
                if (revision != null) {
                    url.append("&");
                    url.append(PARAMETER_REVISION).append("=").append(URLEncoder.encode(revision, "UTF-8"));
                }
                String urlStr = url.toString();
                client = new DefaultHttpClient();
                HttpRequestBase method = new HttpDelete(urlStr);
                addAttributeInHeader(method);

                HttpResponse res = client.execute(method);
                mHttpStatusCode = res.getStatusLine().getStatusCode();
                responseStr = EntityUtils.toString(res.getEntity(), "UTF-8");
                Log.i(TAG, "deleteDoc() statusCode = " + mHttpStatusCode + ", response = " + responseStr);
                if (mHttpStatusCode != HttpStatus.SC_OK) {
                    responseStr = null;
                }
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "deleteDoc() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException e) {
            Log.e(TAG, "deleteDoc() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return responseStr;
    }

    /**
     * Sent with no parameters and without a trailing slash on the path; returns the body of a 200
     * response, otherwise null.
     */
    public String listAsyncUpload() {
        String responseStr = null;
        HttpClient client = null;
        try {
            StringBuilder url = newRestfulUrl(URL_PREFIX_LIST_ASYNC_UPLOAD);
            if (url == null) {
                Log.e(TAG, "listAsyncUpload() can't create http request");
            } else {
                String urlStr = url.toString();
                client = new DefaultHttpClient();
                HttpRequestBase method = new HttpGet(urlStr);
                addAttributeInHeader(method);

                HttpResponse res = client.execute(method);
                mHttpStatusCode = res.getStatusLine().getStatusCode();
                responseStr = EntityUtils.toString(res.getEntity(), "UTF-8");
                Log.i(TAG, "listAsyncUpload() statusCode = " + mHttpStatusCode + ", response = " + responseStr);
                if (mHttpStatusCode != HttpStatus.SC_OK) {
                    responseStr = null;
                }
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "listAsyncUpload() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException e) {
            Log.e(TAG, "listAsyncUpload() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return responseStr;
    }

    /**
     * reqId is appended unencoded as the last path segment. For example, "12" requests
     * ".../clouddoc/async/12".
     */
    public String getAsyncUploadStatus(String reqId) {
        String responseStr = null;
        HttpClient client = null;
        try {
            StringBuilder url = newRestfulUrl(URL_PREFIX_CHECK_ASYNC_UPLOAD_STATUS + reqId);
            if (url == null) {
                Log.e(TAG, "getAsyncUploadStatus() can't create http request");
            } else {
                String urlStr = url.toString();
                client = new DefaultHttpClient();
                HttpRequestBase method = new HttpGet(urlStr);
                addAttributeInHeader(method);

                HttpResponse res = client.execute(method);
                mHttpStatusCode = res.getStatusLine().getStatusCode();
                responseStr = EntityUtils.toString(res.getEntity(), "UTF-8");
                Log.i(TAG, "getAsyncUploadStatus() statusCode = " + mHttpStatusCode + ", response = " + responseStr);
                if (mHttpStatusCode != HttpStatus.SC_OK) {
                    responseStr = null;
                }
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "getAsyncUploadStatus() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException e) {
            Log.e(TAG, "getAsyncUploadStatus() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return responseStr;
    }

    /**
     * The int id is turned into text by string concatenation, so 12 becomes
     * ".../clouddoc/async/12". The method returns true only on 200; any other status or a caught
     * exception gives false, with the reason stored in mHttpStatusCode.
     */
    public boolean cancelAsyncUpload(int reqId) {
        boolean ret = false;
        HttpClient client = null;
        try {
            StringBuilder url = newRestfulUrl(URL_PREFIX_CANCEL_ASYNC_UPLOAD + reqId);
            if (url == null) {
                Log.e(TAG, "cancelAsyncUpload() can't create http request");
            } else {
                String urlStr = url.toString();
                client = new DefaultHttpClient();
                HttpRequestBase method = new HttpPost(urlStr);

                HttpResponse res = client.execute(method);
                mHttpStatusCode = res.getStatusLine().getStatusCode();
                String response = EntityUtils.toString(res.getEntity(), "UTF-8");
                Log.i(TAG, "cancelAsyncUpload() statusCode = " + mHttpStatusCode + ", response = " + response);
                if (mHttpStatusCode == HttpStatus.SC_OK) {
                    ret = true;
                }
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "cancelAsyncUpload() ClientProtocolException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException e) {
            Log.e(TAG, "cancelAsyncUpload() IOException, e = " + e);
            mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return ret;
    }

    /**
     * Gives the status or negative error code of the most recent request made by a method other
     * than downloadDoc. Read it straight after the call whose outcome you want, since the next
     * request overwrites it.
     */
    public int getHttpResponseCode() {
        return mHttpStatusCode;
    }

    /**
     * Returns a builder holding base URL plus path, to which callers append their query, or null
     * when the user id or LocalHttpInfo is missing. A null return makes each caller skip the
     * request and leave mHttpStatusCode unchanged.
     */
    private StringBuilder newRestfulUrl(String urlPrefix) {
        StringBuilder urlStr = null;
        try {
            // String concatenation turns a null mBaseUrl into the text "null" rather than
            // throwing, so only the two fields checked below stop the URL from being built.
            urlStr = new StringBuilder(mBaseUrl + urlPrefix);
            if (mUserId == null || mLocalHttpInfo == null) {
                Log.e(TAG, "newRestfulUrl() error, corrupt userId or LocalHttpInfo");
                urlStr = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            urlStr = null;
        }
        return urlStr;
    }

    /**
     * setHeader replaces any earlier header of the same name, so calling this twice on one request
     * does not duplicate the headers. The session and service values are read from LocalHttpInfo
     * at each call, so later changes to that object's fields are picked up.
     */
    private void addAttributeInHeader(HttpRequestBase method) {
        if (method != null) {
            method.setHeader(PARAMETER_USER_ID, mUserId);
            method.setHeader(PARAMETER_SESSION_HANDLE, mLocalHttpInfo.sessionHandle);
            method.setHeader(PARAMETER_SERVICE_TICKET, mLocalHttpInfo.serviceTicket);
        }
    }
}

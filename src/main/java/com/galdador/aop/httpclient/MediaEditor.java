/*
 * Sends a tag-edit command to a cloud PC by POSTing it as JSON to a local REST service that runs a
 * remote executable. execute drives the whole flow: ensurePermission checks SDK init and login,
 * then ensureCcdiClient caches the user id, local HTTP info and base URL from the CcdiClient into
 * fields. newRestfulUrl and addAttributeInHeader then read those fields, so ensureCcdiClient must
 * succeed first. A 200 status returns true; any other status becomes an AcerCloudNetworkException
 * carrying the code, and transport failures are wrapped into AcerCloud exceptions.
 */
package com.galdador.aop.httpclient;

import android.content.Context;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.AopErrorCodes;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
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

/**
 * This class is used for media tag edit.
 */
public class MediaEditor extends AbstractMediaObjectBuilder{
    private static final String TAG = MediaEditor.class.getSimpleName();
    private static final String URL_PREFIX_EDIT_MEDIA_FILE_TAG = "/rexe/execute/";
    private static final String URL_PREFIX_EDIT_MEDIA_FILE_TAG_EXECUTABLE = "/TagEdit.exe";
    /** An string indicating that no AcerId can be found */
    private static final String NO_ACCOUNT_EXCEPTION =
            "No AcerID was found.";
    private static final String HTTP_HEADER_CONTENT_TYPE_JSON = "application/json";
    /**
     * The socket buffer is 8 × 1024 = 8192 bytes; the 40 × 1000 = 40000 ms value below is used as
     * both the connect timeout and the read timeout.
     */
    private static final int SOCKET_BUFFER_SIZE = 8 * 1024;
    private static final int CONNECT_TIMEOUT = 40 * 1000;
    private CcdiClient mCcdiClient = null;
    private CcdiClient.LocalHttpInfo mLocalHttpInfo;

    private static final String PARAMETER_USER_ID = "x-ac-userId";
    private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
    private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";
    /**
     * mUserId and mBaseUrl are copied from the CcdiClient on each successful ensureCcdiClient
     * call; until then mBaseUrl is null.
     */
    private long mUserId;
    private String mBaseUrl;
    /**
     * Access for the title is checked before the client is stored, so a refused permission throws
     * and no instance is returned.
     */
    MediaEditor(CcdiClient ccdiClient, String titleId, Context context) throws AcerCloudIllegalStateException {
        super();
        checkAccessPermission(ccdiClient, titleId, context);
        mCcdiClient = ccdiClient;
        mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
    }

    private void ensurePermission() throws AcerCloudException {
        // check if init sdk completed
        ensureInitCompleted();

        // if user is not logged in
        if (!mCcdiClient.isLoggedIn()) {
            throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
        }
    }

    /**
     * Returns false without touching the fields when the client is not bound. When it is bound, it
     * refreshes the user id, fills mLocalHttpInfo in place and copies its URL prefix; any
     * AcerCloudException from the client is printed and turned into false.
     */
    private boolean ensureCcdiClient() {
        // CcdiClient holds the information to build the restful url
        if (mCcdiClient.isBound()) {
            try {
                mUserId = mCcdiClient.getUserId();
                mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
                mBaseUrl = mLocalHttpInfo.urlPrefix;
                L.i(TAG, "user id : " + mUserId + ", ccd user id: " + mCcdiClient.getUserId());
            } catch (AcerCloudException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Joins the base URL and the path, then discards the result if the cached user id equals the
     * invalid-user error code or no local HTTP info is held. Returns null on either check or on
     * any exception.
     */
    private StringBuilder newRestfulUrl(String restUrl) {
        StringBuilder sbURL = null;

        try {
            sbURL = new StringBuilder(mBaseUrl + restUrl);

            // Error checking
            if (mUserId == AopErrorCodes.ERROR_INVALID_USER_ID || mLocalHttpInfo == null) {
                L.e(TAG,
                        "newRestfulUrl() error, corrupt userId or LocalHttpInfo");
                sbURL = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            sbURL = null;
        }

        return sbURL;
    }

    /**
     * Sets the three identity headers: the user id as a decimal string, then the session handle
     * and service ticket from the last fetched LocalHttpInfo.
     */
    private void addAttributeInHeader(HttpRequestBase request) {
        if (request == null) {
            return;
        }
        request.setHeader(PARAMETER_USER_ID, String.valueOf(this.mUserId));
        request.setHeader(PARAMETER_SESSION_HANDLE, mLocalHttpInfo.sessionHandle);
        request.setHeader(PARAMETER_SERVICE_TICKET, mLocalHttpInfo.serviceTicket);
    }

    private void addParameterInRequest(HttpRequestBase request) {
        if(request == null) {
            return;
        }
        // The parameters are made fresh for each request, so each call gets the 8 KB buffer and
        // 40-second timeouts.
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setSocketBufferSize(httpParameters, SOCKET_BUFFER_SIZE);
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, CONNECT_TIMEOUT);
        request.setParams(httpParameters);
    }

    /**
     * Returns the "errMsg" field of a JSON body. A body that is not JSON, or has no such key,
     * raises JSONException in org.json and leaves the default; for example {"errMsg":"bad path"}
     * yields "bad path", while "<html>" yields the default.
     */
    private String getErrorMessage(String response, String defualtMsg) {
        String message = defualtMsg;
        try {
            JSONObject jsonEncodedResults = new JSONObject(response);
            message = jsonEncodedResults.getString("errMsg");
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return message;
    }

    /**
     * Executes the tag edit command on the specified cloud pc.
     * @param cloudId the cloud pc id.
     * @param appKey a unique {@link String} value to identify request.
     * @param minimumVersion a string indicating minimum version of the executable file.
     * @param command the command sent as JSON.
     */
    public boolean execute(long cloudId, String appKey, String minimumVersion, String command)
        throws AcerCloudException {
        ensurePermission();
        final String errorMsg = "sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned";
        if (!ensureCcdiClient()) {
            throw new AcerCloudIllegalStateException(errorMsg);
        }

        // These argument checks run after the client state check, so with an unbound client a null
        // appKey still reports the state error.
        if (appKey == null) {
            throw new AcerCloudIllegalArgumentException(
                    "appKey cannot be null.");
        }

        if (minimumVersion == null) {
            throw new AcerCloudIllegalArgumentException(
                    "minimumVersion cannot be null.");
        }

        if (command == null) {
            throw new AcerCloudIllegalStateException("command cannot be null");
        }

        HttpClient httpClient = null;
        try {
            HttpResponse httpResponse = null;
            String httpUrl = null;

            // Example: cloudId 42, appKey "k" and minimumVersion "1.0" give base URL +
            // "/rexe/execute/42/TagEdit.exe/k/1.0"; no part is URL-encoded here.
            StringBuilder sbURL = newRestfulUrl(URL_PREFIX_EDIT_MEDIA_FILE_TAG
                    + cloudId + URL_PREFIX_EDIT_MEDIA_FILE_TAG_EXECUTABLE + "/" + appKey
                    + "/" + minimumVersion);
            // A failed URL build returns false instead of throwing.
            if (sbURL == null) {
                L.e(TAG, "can't create http request");
                return false;
            }
            httpUrl = sbURL.toString();
            // A new client is made for each call, and the finally block shuts down its connection
            // manager.
            httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(httpUrl);
            addAttributeInHeader(httpPost);
            addParameterInRequest(httpPost);

            // The command is sent as-is, encoded as UTF-8.
            StringEntity entity = new StringEntity(command, "UTF-8");
            httpPost.setEntity(entity);

            httpPost.setHeader("Accept", HTTP_HEADER_CONTENT_TYPE_JSON);
            httpPost.setHeader("Content-Type", HTTP_HEADER_CONTENT_TYPE_JSON);

            httpResponse = httpClient.execute(httpPost);

            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            // The body is read before the status is judged, so it can be logged and searched for
            // an error message.
            String response = EntityUtils.toString(httpResponse.getEntity(),
                    "UTF-8");
            L.i(TAG, "httpStatusCode = " + httpStatusCode + ", response = " + response);

            if(httpStatusCode != HttpStatus.SC_OK) {
                String message = "unknown exception.";
                // 401 gets a fixed message; 400, 500 and 404 use the server's errMsg with a
                // fallback for each status; any other non-200 status keeps "unknown exception.".
                switch(httpStatusCode) {
                case HttpStatus.SC_UNAUTHORIZED:
                    message = "auth error";
                    break;
                case HttpStatus.SC_BAD_REQUEST:
                    message = getErrorMessage(response, "other client errors.");
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    message = getErrorMessage(response, "other server errors");
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    message = getErrorMessage(response, "dataset id or path does not exist");
                    break;
                }
                throw new AcerCloudNetworkException(message, httpStatusCode);
            }

            return true;

        } catch (AcerCloudException e) {
            // Rethrown unchanged so the network exception above is not wrapped again by the
            // generic Exception handler.
            throw e;
        }
        catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so this handler must come
            // before the IOException one to map it to a plain AcerCloudException.
            L.e(TAG, "ClientProtocalException, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }
}

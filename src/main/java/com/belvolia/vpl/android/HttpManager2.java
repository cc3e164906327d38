package com.belvolia.vpl.android;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The HttpManager2 class performs http/https requests using the Apache HTTP
 * Client implementation.
 */
public class HttpManager2 {
  // For logging.
  private static final String logTag = "HttpManager2";

  // Buffer size to use when reading the response body.
  private static final int DOWNLOAD_BUFFER_SIZE = 4096;

  // Buffer size to use when reading from VPLHttp2_SendCb.
  private static final int READ_BUFFER_SIZE = 16 * 1024;

  // Error codes that get returned to C code.
  public static final int VPL_ERR_CANCELED = -9087;
  public static final int VPL_ERR_FAIL = -9099;
  public static final int VPL_ERR_IN_RECV_CALLBACK = -9613;
  public static final int VPL_ERR_RESPONSE_TRUNCATED = -9612;

  /**
   * Utility class for maintaining the state of an Http request.
   */
  private static class RequestState {
    /**
     * Volatile so that cancel() on another thread sees the request created by setCommonParams and
     * can abort it.
     */
    public volatile HttpUriRequest request;
    public String httpMethod;
    public volatile boolean cancel = false;

    /**
     * The flag is set before aborting, so a request whose object does not exist yet is still seen
     * as canceled by later steps. Returns 0, or a mapped error if abort is unsupported.
     */
    public int cancel() {
      int rv = 0;
      cancel = true;
      try {
        if (request != null)
          request.abort();
      } catch (UnsupportedOperationException e) {
        Log.e(logTag, "cancel exception:", e);
        rv = exceptionToVplexError(e);
      }
      return rv;
    }
  }

  /**
   * Use this class instead of DefaultHttpClient in order to handle SSL
   * connections.
   */
  public static class MyHttpClient extends DefaultHttpClient {
    @Override
    protected ClientConnectionManager createClientConnectionManager() {
      // One thread-safe connection manager backs the shared client, so requests on different
      // threads can run at once over plain http (port 80) or https (port 443).
      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
      return new ThreadSafeClientConnManager(getParams(), registry);
    }
  }

  // Map of active HTTP requests.  Access to this object (and nextRequestHandle,
  // the handle used for the next request) must be synchronized on requests.
  private static Map<Long, RequestState> requests = new HashMap<Long, RequestState>();
  /**
   * Handles start at 1 and only grow, so 0 never names a request.
   */
  private static long nextRequestHandle = 1;

  // Prevents running init() after it has already successfully run.
  private static AtomicBoolean initialized = new AtomicBoolean(false);

  // This class only supports static methods.
  private HttpManager2() {
  }

  /**
   * Initializes this class.  Must be called before the HttpManager2 functions
   * below can be used.
   */
  public static void init() {
    // Locking on the flag serializes concurrent calls. The flag is set only after the client is
    // built, so a failed init can be retried.
    synchronized (initialized) {
      if (!initialized.get()) {
        try {
          mClient = new MyHttpClient();
          initialized.set(true);
        } catch (Exception e) {
          Log.e(logTag, "init failed", e);
        }
      }
    }
  }

  /**
   * Creates and tracks a new Http request.  Returns a handle that can be used
   * with the additional Http request functions below.
   */
  public static long createRequest() {
    long newRequestHandle = 0;
    synchronized (requests) {
      RequestState newRequest = new RequestState();
      newRequestHandle = nextRequestHandle;
      ++nextRequestHandle;
      requests.put(newRequestHandle, newRequest);
    }
    Log.d(logTag, "Created HTTP request " + newRequestHandle);
    return newRequestHandle;
  }

  /**
   * Destroys an Http request previously created using createRequest().
   */
  public static void destroyRequest(long requestHandle) {
    // Remove the request from the list of requests we're tracking.
    RequestState state;
    synchronized (requests) {
      // Removed under the lock first, so later calls with this handle fail with VPL_ERR_FAIL. The
      // abort then runs outside the lock.
      state = requests.remove(requestHandle);
    }

    // Cancel the request, if we can.
    if (state == null) {
      Log.e(logTag, "Request " + requestHandle + " no longer exists.");
    } else {
      state.cancel();
      Log.d(logTag, "Destroyed HTTP request " + requestHandle);
    }
  }

  /**
   * Cancels a pending Http request.
   * 
   * @return Returns 0 on success or VPL_ERR_FAIL if the request does not exist.
   *         C code should always return the result of this call.
   */
  public static int cancel(long requestHandle) {
    RequestState state;
    synchronized (requests) {
      state = requests.get(requestHandle);
    }
    if (state == null) {
      Log.e(logTag, "Request " + requestHandle + " no longer exists.");
      return VPL_ERR_FAIL;
    }

    // Call cancel.
    Log.d(logTag, "Canceling request " + requestHandle);
    // The request stays tracked; only destroyRequest() removes it.
    return state.cancel();
  }

  /**
   * Sets the parameters which are the same for all types of HTTP requests.
   * 
   * @return Returns 0 on success or a negative VPL_ERR on failure.
   *         C code should always return the result of this call, or a mapped
   *         error code.  For convenience, this can be a cancel callback.  In
   *         that case, it will always return VPL_ERR_CANCELED.
   */
  public static int setCommonParams(
      long requestHandle,
      String url,
      String headers,
      String method,
      int timeoutMs)
  {
    // Lookup the request.
    RequestState state;
    synchronized (requests) {
      state = requests.get(requestHandle);
    }
    if (state == null) {
      Log.e(logTag, "Request " + requestHandle + " no longer exists.");
      return VPL_ERR_FAIL;
    }

    try {
      // Set up the HttpUriRequest request object.
      boolean hasEntity = false;
      // A null method throws, and the exception is mapped to VPL_ERR_UNKNOWN below.
      state.httpMethod = method;
      // The comparison is case-sensitive, and any other method becomes a GET. Only POST and PUT
      // can carry a body.
      if (method.equals("POST")) {
        state.request = new HttpPost(url);
        hasEntity = true;
      } else if (method.equals("PUT")) {
        state.request = new HttpPut(url);
        hasEntity = true;
      } else if (method.equals("DELETE")) {
        state.request = new HttpDelete(url);
      } else {
        state.request = new HttpGet(url);
      }
  
      // Add in the headers, skipping Content-Length for POST and PUT.
      if (headers.length() > 0) {
        // Headers are newline-separated. Trailing empty lines are dropped by split, but a blank
        // line in the middle throws and maps to VPL_ERR_UNKNOWN.
        String[] headersArray = headers.split("\n", 0);
        for (int i = 0; i < headersArray.length; ++i) {
          // Splitting at the first colon only keeps colons in values, e.g. "Host: a:80" gives
          // "Host" and "a:80".
          String[] hdr = headersArray[i].split(":", 2);
          if (hdr.length != 2)
            throw new IllegalArgumentException(
                "Invalid header: " + headersArray[i]);
          // The entity supplies the length for POST and PUT; an extra Content-Length header would
          // make the client reject the request.
          if (hasEntity && hdr[0].trim().equals("Content-Length"))
            continue;
          state.request.addHeader(hdr[0].trim(), hdr[1].trim());
        }
      }
      // setHeader replaces any caller-supplied Connection or User-Agent header.
      state.request.setHeader("Connection", "Keep-Alive");
      state.request.setHeader("User-Agent", "vplex-android");
  
      // Set connection and socket time out.
      HttpParams params = state.request.getParams();
      // The same timeout applies to connecting and to each socket read, not to the whole request;
      // 0 means no timeout.
      HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
      HttpConnectionParams.setSoTimeout(params, timeoutMs);
      HttpConnectionParams.setSocketBufferSize(params, 8192);
      state.request.setParams(params);
    } catch (Exception e) {
      // Check if we have been canceled before returning failure.
      int result;
      // An abort from cancel() usually surfaces as an exception, so the flag is checked first to
      // report VPL_ERR_CANCELED rather than a network error.
      if (state.cancel)
        result = VPL_ERR_CANCELED;
      else {
        Log.e(logTag, "connect exception:", e);
        result = exceptionToVplexError(e);
      }
      return result;
    }

    return 0;
  }

  /**
   * Sends HTTP content data to the server from a string.
   * 
   * @return Returns 0 on success or a negative VPL_ERR on failure.
   *       C code should always return the result of this call, or a mapped
   *       error code.  For convenience, this can be a cancel callback.  In
   *       that case, it will always return VPL_ERR_CANCELED.
   */
  public static int sendHttpContentFromString(
      long requestHandle,
      String content)
  {
    // Lookup the request.
    RequestState state;
    synchronized (requests) {
      state = requests.get(requestHandle);
    }
    if (state == null) {
      Log.e(logTag, "Request " + requestHandle + " no longer exists.");
      return VPL_ERR_FAIL;
    }

    try {
      // Send the entity.
      if (state.httpMethod.equals("POST"))
      {
        ((HttpPost)state.request).setEntity(new StringEntity(content, "UTF-8"));
      }
      else if (state.httpMethod.equals("PUT"))
      {
        ((HttpPut)state.request).setEntity(new StringEntity(content, "UTF-8"));
      }
      else
      {
        Log.e(logTag, "Unexpected for " + state.httpMethod);
      }
    } catch (Exception e) {
      // Check if we have been canceled before returning failure.
      int result;
      if (state.cancel)
        result = VPL_ERR_CANCELED;
      else {
        Log.e(logTag, "sendHttpContentFromString exception:", e);
        result = exceptionToVplexError(e);
      }
      return result;
    }

    return 0;
  }

  /**
   * Sends HTTP content data to the server from a file.
   * 
   * @return Returns 0 on success or a negative VPL_ERR on failure.
   *       C code should always return the result of this call, or a mapped
   *       error code.  For convenience, this can be a cancel callback.  In
   *       that case, it will always return VPL_ERR_CANCELED.
   */
  public static int sendHttpContentFromFile(
      long requestHandle,
      long http2ImplPtr,
      String filepath)
  {
    // Lookup the request.
    RequestState state;
    synchronized (requests) {
      state = requests.get(requestHandle);
    }
    if (state == null) {
      Log.e(logTag, "Request " + requestHandle + " no longer exists.");
      return VPL_ERR_FAIL;
    }
  
    try {
      // Get the size of the file and the file input stream.
      File file = new File(filepath);
      // length() is 0 for a missing file. The FileInputStream constructor then throws, which maps
      // to VPL_ERR_IO.
      long totalSize = file.length();
  
      // Send the entity.
      InputStreamEntityWithProgress reqEntity =
          new InputStreamEntityWithProgress(new FileInputStream(file), totalSize, http2ImplPtr);
      if (state.httpMethod.equals("POST"))
      {
        ((HttpPost)state.request).setEntity(reqEntity);
      }
      else if (state.httpMethod.equals("PUT"))
      {
        ((HttpPut)state.request).setEntity(reqEntity);
      }
      else
      {
        Log.e(logTag, "Unexpected for " + state.httpMethod);
      }
    } catch (Exception e) {
      // Check if we have been canceled before returning failure.
      int result;
      if (state.cancel)
        result = VPL_ERR_CANCELED;
      else {
        Log.e(logTag, "sendHttpContentFromFile exception:", e);
        result = exceptionToVplexError(e);
      }
      return result;
    }

    return 0;
  }

  /**
   * Sends Http content to the server from a callback.
   * 
   * @return Returns 0 on success or a negative VPL_ERR on failure.
   *       C code should always return the result of this call, or a mapped
   *       error code.  For convenience, this can be a cancel callback.  In
   *       that case, it will always return VPL_ERR_CANCELED.
   */
  public static int sendHttpContentFromCallback(
      long requestHandle,
      long http2ImplPtr,
      long sendCallbackPtr,
      long sendSize)
  {
    // Lookup the request.
    RequestState state;
    synchronized (requests) {
      state = requests.get(requestHandle);
    }
    if (state == null) {
      Log.e(logTag, "Request " + requestHandle + " no longer exists.");
      return VPL_ERR_FAIL;
    }

    try {
      // Read the send data, transfer it to an input stream.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The whole body is buffered in memory before the entity is set. With sendSize 0 the loop is
      // skipped and an empty body is sent.
      byte[] tmp = new byte[READ_BUFFER_SIZE];
      long i = sendSize;
      while (i > 0) {
        int bytesRead = HttpManager2.callCSendCallback(sendCallbackPtr,
            http2ImplPtr, tmp);
        // Each callback must return between 1 and the bytes still owed. For example, with sendSize
        // 20000 the calls could return 16384 and then 3616.
        if (bytesRead <= 0 || bytesRead > i) {
          Log.e(logTag,
              "The VPLHttp2_SendCb callback returned " + bytesRead + ", remaining=" + i);
          return VPL_ERR_FAIL;
        }
        out.write(tmp, 0, bytesRead);
        i -= bytesRead;
        if (state.cancel) {
          Log.d(logTag, "Http request canceled.");
          return VPL_ERR_CANCELED;
        }
      }
      ByteArrayInputStream in = new ByteArrayInputStream(
          out.toByteArray());
      InputStreamEntityWithProgress requestEntity =
          new InputStreamEntityWithProgress(in, sendSize, http2ImplPtr);

      // Send the entity.
      if (state.httpMethod.equals("POST"))
      {
        ((HttpPost)state.request).setEntity(requestEntity);
      }
      else if (state.httpMethod.equals("PUT"))
      {
        ((HttpPut)state.request).setEntity(requestEntity);
      }
      else
      {
        Log.e(logTag, "Unexpected for " + state.httpMethod);
      }
    } catch (Exception e) {
      // Check if we have been canceled before returning failure.
      int result;
      if (state.cancel)
        result = VPL_ERR_CANCELED;
      else {
        Log.e(logTag, "sendHttpContentFromCallback exception:", e);
        result = exceptionToVplexError(e);
      }
      return result;
    }

    return 0;
  }

  /**
   * Initiates an Http request and receives the response.  This function can
   * take a long time to run because it sits waiting for the server's headers
   * to become available.
   * 
   * @return Returns the Http response code on success or a negative VPL_ERR on
   *       failure.  C code should always return the result of this call, or a
   *       mapped error code.  For convenience, this can be a cancel callback.
   *       In that case, it will always return VPL_ERR_CANCELED.
   */
  public static int connectAndRecvResponse(
      long requestHandle,
      final long http2ImplPtr,
      final long recvCbPtr)
  {
    // Lookup the request.
    RequestState state;
    synchronized (requests) {
      state = requests.get(requestHandle);
    }
    if (state == null) {
      Log.e(logTag, "Request " + requestHandle + " no longer exists.");
      return VPL_ERR_FAIL;
    }

    try {
      // Create response handler.
      ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
        // Runs inside execute(). Status and headers reach C before any body bytes, and this return
        // value becomes the result of execute().
        public Integer handleResponse(HttpResponse response) throws IOException {
          Log.d(logTag, "Handling response");
  
          // Send status code to C code.
          int responseCode = response.getStatusLine().getStatusCode();
          callCResponseStatusCallback(http2ImplPtr, responseCode);
  
          // Send response headers to C code.
          Header[] headers = response.getAllHeaders();
          // Each header becomes "Name: value\n". getBytes() uses the platform default charset.
          String responseHeaders = new String();
          for (int i = 0; i < headers.length; ++i) {
            responseHeaders += headers[i].getName();
            responseHeaders += ": ";
            responseHeaders += headers[i].getValue();
            responseHeaders += "\n";
          }
          byte[] res = responseHeaders.getBytes();
          callCResponseHeadersCallback(http2ImplPtr, res);
  
          // Extract the body.
          HttpEntity entity = response.getEntity();
          if (entity != null) {

            // Track download progress against the content length.
            long dlTotal = entity.getContentLength();
            long dlProgress = 0;
  
            // Get content stream.
            InputStream in = entity.getContent();
            if (in != null) {
              try {
  
                // Set up to read in chunks.
                byte[] tmp = new byte[DOWNLOAD_BUFFER_SIZE];
  
                // Start reading chunks.
                int bytesRead;
                do {

                  // Read another chunk of data.
                  bytesRead = in.read(tmp);
                  
                  // Check for end of stream.
                  if (bytesRead == -1)
                    break;
  
                  // Pass data to C via recvCallback; fail if it did not
                  // consume the whole chunk.
                  int bytesProcessed = callCRecvCallback(recvCbPtr, http2ImplPtr, tmp, bytesRead);
                  // The C side must take the whole chunk; any shortfall aborts the download.
                  if (bytesProcessed != bytesRead) {
                    Log.w(logTag, "Recv callback returned " + bytesProcessed
                        + ", expected " + bytesRead);
                    return VPL_ERR_IN_RECV_CALLBACK;
                  }

                  // Update the progress.
                  dlProgress += bytesRead;
                  // Only download progress is reported; the upload figures are always 0.
                  callCProgressCallback(http2ImplPtr, dlTotal, dlProgress, 0, 0);
                  if (state.cancel) {
                    Log.d(logTag, "Http request canceled.");
                    return VPL_ERR_CANCELED;
                  }
                } while (true);
              } finally {
                in.close();
              }
            }
            
            // Check for truncated response.
            if (dlTotal >= 0 && dlTotal != dlProgress) {
              Log.w(logTag, "Http response appears to have been truncated.");
              return VPL_ERR_RESPONSE_TRUNCATED;
            }
          }
  
          // Return the response code.
          return responseCode;
        }
      };
  
      // Check the socket timeout.
      int tempTimeout = HttpConnectionParams.getSoTimeout(state.request.getParams());
  
      // Check for cancel before executing the request.
      if (state.cancel) {
        Log.d(logTag, "Http request canceled.");
        return VPL_ERR_CANCELED;
      }

      // Perform the request.
      Log.d(logTag, "Executing HTTP request, timeout="+tempTimeout);
      // Returns the HTTP status, or a negative error produced inside the handler.
      int result = mClient.execute(state.request, responseHandler);
      Log.d(logTag, "HTTP response: " + result);
      return result;
    } catch (Exception e) {
      // Check if we have been canceled before returning failure.
      int result;
      if (state.cancel)
        result = VPL_ERR_CANCELED;
      else {
        Log.e(logTag, "recvHttpResponse exception:", e);
        result = exceptionToVplexError(e);
      }
      return result;
    }
  }

  /**
   * Set only by init(). Before that it is null, and connectAndRecvResponse fails with
   * VPL_ERR_UNKNOWN.
   */
  private static MyHttpClient mClient;

  /**
   * Callback and status methods.
   */

  private static native int callCResponseStatusCallback(long http2ImplPtr, int response);

  private static native int callCResponseHeadersCallback(long http2ImplPtr, byte[] response);

  private static native int callCSendCallback(long sendCallbackPtr, long http2ImplPtr,
      byte[] buffer);

  /**
   * bufferLen is the count of valid bytes in buffer, which may be fewer than its length.
   */
  private static native int callCRecvCallback(long recvCbPtr, long http2ImplPtr,
      byte[] buffer, long bufferLen);

  public static native int callCProgressCallback(long http2ImplPtr, long dlTotal, long dlProgress,
      long dnTotal, long dnProgress);

  public static int exceptionToVplexError(Throwable e) {
  
    // Convert the exception to a VPLError_XXX value
    try {
      // Rethrowing lets the catch clauses sort by type, so their order matters.
      // SSLPeerUnverifiedException must precede SSLException, and both SSLException and
      // HttpHostConnectException must precede IOException, since each is a subclass of the one
      // after it.
      throw e;
    } catch (java.lang.IllegalStateException ise) {
      return -9090; // VPL_ERR_NETWORKCLOSED
    } catch (UnknownHostException uhe) {
      return -9032; // VPL_ERR_DNS_LOOKUP_FAIL
    } catch (SSLPeerUnverifiedException spue) {
      return -9611; // VPL_ERR_HOSTNAME_VERIFICATION_MISMATCH
    } catch (SSLException sse) {
      return -9610; // VPL_ERR_SSL_ERROR
    } catch (HttpHostConnectException hhce) {
      return  -9039; // VPL_ERR_CONNECTION_REFUSED
    } catch (IOException ioe) {
      return -9003; // VPL_ERR_IO
    } catch (Throwable t) {
      return -9601; // VPL_ERR_UNKNOWN
    }
  }
}

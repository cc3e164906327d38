/*
 * Gives an app access to a picture stream through a bound local service client. Camera-roll sync
 * settings and album or item queries are forwarded straight to CcdiClient. Deleting, querying and
 * downloading single items instead go over HTTP to a local REST endpoint. Most public calls first
 * run ensurePermission, and the HTTP paths then call ensureCcdiClient, which refreshes the user
 * id, session data and base URL that newRestfulUrl and addAttributeInHeader later read from shared
 * fields. Downloads run as DownloadFileTask instances on the AsyncTask thread pool, keyed by an
 * increasing order id in mTransferTaskPool so cancelAsyncTransferRequest can find them. Their
 * progress and completion reach the caller through OnTransferProgressListener on the main thread.
 */
package com.galdador.aop.httpclient;

import android.content.Context;
import android.os.AsyncTask;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.AopErrorCodes;

import belvolia.gvm.pb.CcdiRpc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PcsManager extends AbstractMediaObjectBuilder{
    private static final String TAG = PcsManager.class.getSimpleName();

    /**
	 * progress message that notify start transfer
	 */
	private static final long COM_ACER_PCS_TRANSFER_START = 0L;
	
	/**
	 * progress message that notify transfer progress
	 */
	private static final long COM_ACER_PCS_TRANSFER_PROGRESS = 1L;
	
	/**
	 * minimal interval in milliseconds between two progress notifications
	 */
	private static final long DOWNLOAD_PROGRESS_INTERVAL = 500;
	
	/**
	 * namespace of picstream urls.
	 */
	private static final String NAMESPACE_PICSTREAM = "/picstream";
	
	/**
	 * prefix of download Item url.
	 */
	private static final String URL_PREFIX_DOWNLOAD_ITEM = "/file";
	
	/**
	 * prefix of query Item url.
	 */
	private static final String URL_PREFIX_QUERY_ITEM = "/fileinfo";
	
    /**
     * prefix of delete url.
     */
    private static final String URL_PREFIX_DELETE_ITEM = "/file";
    
    /**
     * Query parameter names added by the URL builders below; their values are URL-encoded as UTF-8
     * wherever the URLs are built.
     */
    private static final String PARAMETER_COMP_ID = "compId";
    private static final String PARAMETER_ALBUM_NAME = "albumname";
    private static final String PARAMETER_ITEM_TYPE = "type";
    
    /**
     * key value pair for the user id in HTTP header.
     */
    private static final String PARAMETER_USER_ID = "x-ac-userId";
    
    /**
     * key value pair for the session handle in HTTP header.
     */
    private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
    
    /**
     * key value pair for the service ticket in HTTP header.
     */
    private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";
    

    /**
     * splits a download url into title, compId and type.
     */
    private static final String DOWNLOAD_URL_REG = "/picstream/file/|\\?compId=|&type=";

    
    /**
     * message thrown when no AcerID is logged in
     */
    private static final String NO_ACCOUNT_EXCEPTION = "No AcerID was found.";
    
    /**
     * Used for both the connect timeout and the socket read timeout, 40,000 ms each. The block
     * size is how many bytes each download read asks for, and the socket buffer size goes into the
     * per-request parameters.
     */
    private static final int CONNECT_TIMEOUT = 40 * 1000;
    private static final int INPUT_STREAM_BLOCK_SIZE = 1024 * 4;
    private static final int SOCKET_BUFFER_SIZE = 1024 * 8;
    
    /**
     * These are the only type values accepted by downloadAsync and getItemInfo.
     */
    public static final int TYPE_FULL_RES = 0;
    public static final int TYPE_LOW_RES = 1;
    public static final int TYPE_THUMBNAIL = 2;
  
    /**
     * Called on the main thread by the download task. onStart fires once the response is accepted,
     * onProgress fires at most every 500 ms plus once at the end, and onFinish fires once with a
     * RequestStatus value; early failures reach onFinish without any onStart.
     */
    public static interface OnTransferProgressListener{
        /**
         * callback for query file started;
         * @param orderId by previous returned transfer id.
         * @param totalSize returns total size of the file.
         */
        public void onStart(String orderId, long totalSize);
        
        /**
         * callback for progress
         * @param orderId by previous returned transfer id.
         * @param progress
         */
        public void onProgress(String orderId, long progress);
        
        /**
         * callback for task finish
         * @param orderId by previous returned transfer id.
         * @param status
         */
        public void onFinish(String orderId, int status);
    }
    
    /**
     * WAIT through CANCEL are distinct bits (1, 2, 4, 8, 16). A download task starts at WAIT,
     * moves to ACTIVE once the response body is about to be read, and ends at DONE, ERROR or
     * CANCEL.
     */
    public static class RequestStatus {
        public static final int UNKNOWN = 1;
        public static final int WAIT = 1;
        public static final int ACTIVE = 1 << 1;
        public static final int DONE = 1 << 2;
        public static final int ERROR = 1 << 3;
        public static final int CANCEL = 1<< 4;
    }
    
    /**
     * Holds one entry of the PhotoList array returned by getItemInfo; its fields stay at Java
     * defaults until parse is called.
     */
    public static class FileInfo {
        public String name;
        public long originDeviceId;
        public String identifier;
        public String title;
        public String albumName;
        public long dateTime;
        public long fileSize;
        public String fullResUrl;
        public String lowResUrl;
        public String thumbnailUrl;
        
        public String toString() {
        	StringBuffer buffer = new StringBuffer();
        	buffer.append("name: "+name+", ");
        	buffer.append("originDeviceId: "+originDeviceId+", ");
        	buffer.append("identifier: "+identifier+", ");
        	buffer.append("title: "+title+", ");
        	buffer.append("albumName: "+albumName+", ");
        	buffer.append("dateTime: "+dateTime+", ");
        	buffer.append("fileSize: "+fileSize+", ");
        	buffer.append("fullResUrl: "+fullResUrl+", ");
        	buffer.append("lowResUrl: "+lowResUrl+", ");
        	buffer.append("thumbnailUrl: "+thumbnailUrl);
        	return buffer.toString();
        }

        /**
         * Missing keys become an empty string or 0 through optString and optLong rather than
         * throwing, and a null item leaves every field untouched. JSON keys differ from field
         * names, for example originDevice fills originDeviceId and thumb_url fills thumbnailUrl.
         */
        public void parse(JSONObject item) {
            if (item != null) {
            	name = item.optString("name");
            	originDeviceId = item.optLong("originDevice");
            	identifier = item.optString("identifier");
            	title = item.optString("title");
            	albumName = item.optString("albumname");
            	dateTime = item.optLong("date_time");
            	fileSize = item.optLong("file_size");
            	fullResUrl = item.optString("full_res_url");
            	lowResUrl = item.optString("low_res_url");
            	thumbnailUrl = item.optString("thumb_url");
            }
        }
    }
    
    /**
     * Incremented before use, so the first download gets order id 1, the next 2, and so on; ids
     * are not reused within one instance.
     */
    private long mDownloadIndex=0l;
    
    /**
     * Filled by ensureCcdiClient. newRestfulUrl prepends mBaseUrl, and the request headers carry
     * mUserId and the session fields of mLocalHttpInfo, so these only hold usable values after a
     * successful ensureCcdiClient.
     */
    private String mBaseUrl;
    private long mUserId;
    private CcdiClient.LocalHttpInfo mLocalHttpInfo;
    private CcdiClient mCcdiClient=null;
    /**
     * Maps each order id to its running task so cancelAsyncTransferRequest can look it up;
     * downloadAsync adds the entries.
     */
    private HashMap<String, DownloadFileTask> mTransferTaskPool;

    /**
     * Package-private. The inherited access check runs first, so a rejected caller gets the
     * exception before any field is set; mLocalHttpInfo starts empty and is handed to the client
     * later by ensureCcdiClient.
     */
    PcsManager(CcdiClient client, String titleId, Context context)throws AcerCloudIllegalStateException{
    	super();
        checkAccessPermission(client, titleId, context);
        mCcdiClient = client;
		mLocalHttpInfo = new CcdiClient.LocalHttpInfo();

        mTransferTaskPool = new HashMap<String, DownloadFileTask>();
    }
    
    /**
     * Guard at the top of most public methods. The inherited init check runs first, then a client
     * that reports no login raises the account exception with NO_ACCOUNT_EXCEPTION.
     */
    private void ensurePermission() throws AcerCloudException{
        ensureInitCompleted();
        if (!mCcdiClient.isLoggedIn()) {
			throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
        }
    }

    /**
     * add camera roll upload folders.
     * @return 0 where success, other error occurs.
     * @throws AcerCloudException
     */
    public int addUploadDirs() throws AcerCloudException{
    	// Pass-through: the return code comes straight from the client once the login check
    	// passes.
    	ensurePermission();
        return mCcdiClient.addCameraRollUploadDirs();
    }
    
    /**
     * remove camera roll upload folders.
     * @return 0 where success, other error occurs.
     * @throws AcerCloudException
     */
    public int removeUploadDirs(List<String> dirs) throws AcerCloudException{
    	ensurePermission();
        return mCcdiClient.removeCameraRollUploadDirs(dirs);
    }
    
    /**
     * deleteAfterDownload is passed to the client unchanged as an int. Like the other directory
     * setters here, this method only adds the login check in front of the client call.
     */
    public int addDownloadFullResDir(String fullResDir, int deleteAfterDownload) throws AcerCloudException{
    	ensurePermission();
        return mCcdiClient.addCameraRollDownloadFullResDir(fullResDir, deleteAfterDownload);
    }
    
    /**
     * 
     * @param fullResDir
     * @return 0 where success, other error occurs.
     * @throws AcerCloudException
     */
    public int removeDownloadFullResDir(String fullResDir) throws AcerCloudException{
    	ensurePermission();
        return mCcdiClient.removeCameraRollDownloadFullResDir(fullResDir);
    }

    public int addDownloadLowResDir(String lowResDir, int deleteAfterDownload) throws AcerCloudException{
    	ensurePermission();
        return mCcdiClient.addCameraRollDownloadLowResDir(lowResDir, deleteAfterDownload);
    }
    
    /**
     * 
     * @param lowResDir
     * @return 0 where success, other error occurs.
     * @throws AcerCloudException
     */
    public int removeDownloadLowResDir(String lowResDir) throws AcerCloudException{
    	ensurePermission();
        return mCcdiClient.removeCameraRollDownloadLowResDir(lowResDir);
    }
    
    public int addDownloadThumbnailDir(String thumbnailDir, int deleteAfterDownload) throws AcerCloudException{
    	ensurePermission();
        return mCcdiClient.addCameraRollDownloadThumbnailDir(thumbnailDir, deleteAfterDownload);
    }
    
    /**
     * 
     * @param thumbnailDir
     * @return 0 where success, other error occurs.
     * @throws AcerCloudException
     */
    public int removeDownloadThumbnailDir(String thumbnailDir) throws AcerCloudException{
    	ensurePermission();
        return mCcdiClient.removeCameraRollDownloadThumbnailDir(thumbnailDir);
    }
    
    /**
     * 
     * @return return camera roll upload ( i.e. image sync ) is enabled or not.
     * @throws AcerCloudException
     */
    public boolean isUploadEnabled() throws AcerCloudException{
    	ensurePermission();
        return mCcdiClient.isCameraRollUploadEnabled();
    }
    
    
    /**
     * 
     * @return current upload directories for camera roll.
     * @throws AcerCloudException
     */
	public List<String> getUploadDirs() throws AcerCloudException {
		ensurePermission();
		return mCcdiClient.getCameraRollUploadDirs();
	}

	public List<String> getLowResDownloadDirs() throws AcerCloudException {
		ensureInitCompleted();
        return mCcdiClient.getCameraRollLowResDownloadDirs();
	}

	public List<String> getFullResDownloadDirs() throws AcerCloudException {
		ensurePermission();
        return mCcdiClient.getCameraRollFullResDownloadDirs();
	}
	
    public List<String> getThumbnailDownloadDirs() throws AcerCloudException {
    	ensurePermission();
        return mCcdiClient.getCameraRollThumbnailDownloadDirs();
	}
   
    /**
     * 
     * @param upload flag indicating whether camera roll upload is enabled or not.
     * @return 0 where success, other error occurs.
     * @throws AcerCloudException
     */
    public int setUpload(boolean upload) throws AcerCloudException{
    	ensurePermission();
        return mCcdiClient.setCameraRollUpload(upload);
    }
    
    /**
	 * Get remaining count of file to be uploaded
	 * 
	 * @return remaining count in uploading queue
	 */
    public int getUploadingFilesCount() throws AcerCloudException{
    	ensurePermission();
        return mCcdiClient.getPicstreamUploadingFilesCount();
    }
    
    /**
     * selection and sort are handed to the service as given; nothing is parsed or escaped here.
     */
    public List<CcdiRpc.PicStreamQueryObject> queryItem(String selection, String sort) throws AcerCloudException{
    	ensurePermission();
        return mCcdiClient.queryPicStreamItem(selection, sort);
    }

    public List<CcdiRpc.PicStreamAlbumFields> queryAlbum(String selection,String sort) throws AcerCloudException{
        ensurePermission();
        return mCcdiClient.queryPicStreamAlbum(selection,sort);
    }
    
    /**
     * Sends an HTTP DELETE for one full-resolution item and returns true only on 200. Any other
     * status raises a network exception carrying that code, and a URL that can't be built returns
     * false.
     */
    public boolean deleteFullResItem(String title, String compId) throws AcerCloudException{
        StringBuilder url;

		ensurePermission();
		// ensureCcdiClient has to run before newRestfulUrl, because it refreshes the base URL,
		// user id and session data that the request is built from.
		if(!ensureCcdiClient())
			throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
		if(title==null)
			throw new AcerCloudIllegalStateException("title cannot be null");
		if(compId==null)
			throw new AcerCloudIllegalStateException("compId cannot be null");

        try{
			// Example: title a b.png and compId X give /picstream/file/a+b.png?compId=X, since
			// URLEncoder turns spaces into plus signs.
			url = newRestfulUrl(NAMESPACE_PICSTREAM + URL_PREFIX_DELETE_ITEM + "/" + URLEncoder.encode(title, "UTF-8") + "?" + PARAMETER_COMP_ID + "=" + URLEncoder.encode(compId, "UTF-8"));
			
			if(url==null){
				L.e(TAG, "can't create http request");
				return false;
			}
			else{
			    String targetUrl = url.toString();

				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
				HttpRequestBase request = new HttpDelete(targetUrl);
				addAttributeInHeader(request);
				addParameterInRequest(request);
				
				// The finally below shuts the connection manager down on every way out, including
				// the return and each throw in the switch.
				HttpResponse response = httpClient.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();

				L.i(TAG, "deleteFullResItem() Url = "+targetUrl+", statusCode ="+statusCode);

				switch(statusCode){
    			case HttpStatus.SC_OK:	
    				return true;

    			//	errors due to client request
    			case HttpStatus.SC_BAD_REQUEST:
    				throw new AcerCloudNetworkException("other errors due to client request",statusCode);
    			//	no such file
                case HttpStatus.SC_NOT_FOUND:
                    throw new AcerCloudNetworkException("no such file", HttpStatus.SC_NOT_FOUND);
    			// auth error
                case HttpStatus.SC_UNAUTHORIZED:
    				throw new AcerCloudNetworkException("auth error",HttpStatus.SC_UNAUTHORIZED);
    			// error on server side
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
    				throw new AcerCloudNetworkException("failed due to error on server side",HttpStatus.SC_INTERNAL_SERVER_ERROR);
    			default:
    				throw new AcerCloudNetworkException("unknown exception.",statusCode);
				}
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
        }
        catch(AcerCloudException e){
			throw e;
		}
        catch(ClientProtocolException e){
			L.e(TAG, "ClientProtocalException, e = " + e);
        	throw new AcerCloudException(e.getMessage());
        }
        catch(IOException e){
			L.e(TAG, "IOException, e = " + e);
        	throw new AcerCloudIOException(e.getMessage());
        }
        catch(Exception e){
			L.e(TAG, "Exception, e = " + e);
        	throw new AcerCloudException(e.getMessage());
        }
    }
    
    /*
     * ex: http://localhost:33803/picstream/file/asus_logo.png?compId=fba4b2169a6e962938e82e029d6c8170&type=1
     */
    public String downloadAsync(String url, String filePath, OnTransferProgressListener listener) throws AcerCloudException {
		String []info;
		
		ensurePermission();
		
		if(url == null)
			throw new AcerCloudIllegalStateException("url cannot be null");

		info = url.split(DOWNLOAD_URL_REG);
		if(info==null||info.length<4)
			throw new AcerCloudIllegalStateException("url format error");

		String title;
		try {
			// URLDecoder turns a+b.png back into a b.png; the download task encodes the title
			// again when it builds its request.
			title = URLDecoder.decode(info[1], "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AcerCloudException(e.getMessage());
		}

		// A type that isn't a number makes Integer.valueOf throw NumberFormatException, which this
		// method doesn't catch. The remaining argument checks happen in the overload.
		return downloadAsync(title, info[2], Integer.valueOf(info[3]).intValue(), filePath, listener);
	}
    
    public String downloadAsync(String title, String compId, int type, String filePath, OnTransferProgressListener listener) throws AcerCloudException{
    	DownloadFileTask task;
    	
    	ensurePermission();
		if(!ensureCcdiClient())
			throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
		if(title==null)
			throw new AcerCloudIllegalStateException("title cannot be null");
		if(compId==null)
			throw new AcerCloudIllegalStateException("compId cannot be null");
		// Only 0, 1 and 2 pass, that is TYPE_FULL_RES through TYPE_THUMBNAIL.
		if (type<TYPE_FULL_RES||type>TYPE_THUMBNAIL) 
			throw new AcerCloudIllegalStateException("type not supported");
		if(filePath==null)
			throw new AcerCloudIllegalArgumentException("destPath cannot be null.");
		
    	// The id is returned to the caller and passed to every listener callback for this
    	// download.
    	String orderId = String.valueOf(++mDownloadIndex);
    	
		task = new DownloadFileTask(orderId, title, compId, type, filePath, listener);
		// executeOnExecutor with the thread pool lets several downloads run at once instead of
		// queuing on the default serial executor. doInBackground ignores the empty string
		// argument.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		mTransferTaskPool.put(orderId, task);
   
		return orderId;
    }
    
    public boolean cancelAsyncTransferRequest(String taskId) throws AcerCloudException{
    	boolean result = false;
    	ensurePermission();
		if(!ensureCcdiClient())
			throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
		if(taskId==null)
			throw new AcerCloudIllegalArgumentException("requestId cannot be null.");
		
		// An unknown id raises a network exception with 404, and a task already cancelled returns
		// false. Otherwise cancel(true) interrupts the worker, and it returns false if the task
		// had already completed.
		DownloadFileTask task = mTransferTaskPool.get(taskId);
		if(task==null)
			throw new AcerCloudNetworkException("requestId does not exist.", HttpStatus.SC_NOT_FOUND);
		else if(task.isCancelled()){
			L.i(TAG, "the task is cancelled or cancelling");
			result = false;
		}
		else{
			result = task.cancel(true);
		}
		return result;
    }
    
    public List<FileInfo> getItemInfo(String title, String albumName, int type) throws AcerCloudException {
    	StringBuilder url;
    	HttpResponse response;
    	int statusCode;
    	String strResult;
    	
    	// Stays null when the URL can't be built; on 200 it becomes a list, which may be empty.
    	List<FileInfo> itemInfoList = null;
    	ensurePermission();
    	if(!ensureCcdiClient())
			throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
		if(title==null)
			throw new AcerCloudIllegalStateException("title cannot be null");
		else if(albumName==null)
			throw new AcerCloudIllegalStateException("album name cannot be null");
		else if(type<TYPE_FULL_RES||type>TYPE_THUMBNAIL)
			throw new AcerCloudIllegalStateException("type not supported");
		
        try{
			// Example: title a b.png, album Trip and type 2 give
			// /picstream/fileinfo/a+b.png?albumname=Trip&type=2.
			url = newRestfulUrl(NAMESPACE_PICSTREAM + URL_PREFIX_QUERY_ITEM + "/" 
					+ URLEncoder.encode(title, "UTF-8") + "?" + PARAMETER_ALBUM_NAME + "=" + URLEncoder.encode(albumName, "UTF-8") + "&" + PARAMETER_ITEM_TYPE + "=" + URLEncoder.encode(String.valueOf(type), "UTF-8"));
			if(url==null){
				L.e(TAG, "can't create http request");
				return null;
			}
			else{
			    String targetUrl = url.toString();

			    DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
				HttpRequestBase request = new HttpGet(targetUrl);
				addAttributeInHeader(request);
				addParameterInRequest(request);
				
				response = httpClient.execute(request);
				statusCode = response.getStatusLine().getStatusCode();
				// The body is read into a string before the status switch, so it is consumed and
				// logged for error responses too.
				strResult = EntityUtils.toString(response.getEntity(), "UTF-8");

				L.i(TAG, "getItemInfo() Url = "+targetUrl+", statusCode ="+statusCode+", response = "+strResult);

				switch(statusCode){
    			case HttpStatus.SC_OK:
    	
    				itemInfoList = new ArrayList<FileInfo>();
    				try{
    		            // A body without a PhotoList array, or malformed JSON, is only logged. The
    		            // method then returns the items parsed before the failure, which may be
    		            // none.
    		            JSONObject obj = new JSONObject(strResult);
    		            JSONArray array = obj.getJSONArray("PhotoList");
    		            if (array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								if(item!=null){
									FileInfo info = new FileInfo();
									info.parse(item);
									itemInfoList.add(info);
								}
							}
						}
    		        } catch (JSONException e) {
						L.e(TAG, "JSONException, e = " + e);
    		        }
    				break;
    			
    			//	errors due to client request
        		case HttpStatus.SC_BAD_REQUEST:
        			throw new AcerCloudNetworkException("other errors due to client request",statusCode);
        		//	no such file
                case HttpStatus.SC_NOT_FOUND:
                    throw new AcerCloudNetworkException("no such file", HttpStatus.SC_NOT_FOUND);
        		// auth error
                case HttpStatus.SC_UNAUTHORIZED:
        			throw new AcerCloudNetworkException("auth error",HttpStatus.SC_UNAUTHORIZED);
        		// error on server side
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
        			throw new AcerCloudNetworkException("failed due to error on server side",HttpStatus.SC_INTERNAL_SERVER_ERROR);
        		default:
        			throw new AcerCloudNetworkException("unknown exception.",statusCode);
    			}
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
        catch(AcerCloudException e){
			throw e;
		}
        catch(ClientProtocolException e){
			L.e(TAG, "ClientProtocalException, e = " + e);
        	throw new AcerCloudException(e.getMessage());
        }
        catch(IOException e){
			L.e(TAG, "IOException, e = " + e);
        	throw new AcerCloudIOException(e.getMessage());
        }
        catch(Exception e){
			L.e(TAG, "Exception, e = " + e);
        	throw new AcerCloudException(e.getMessage());
        }
        
        return itemInfoList;
    }

    /**
     * Deprecated, always throws.
     * @param enable true means enable, false means disable
     * @throws AcerCloudException
     */
    @Deprecated
    public int updatePicStreamGlobalDeleteState(boolean enable) throws AcerCloudException{
        throw new AcerCloudIllegalStateException("API is deprecated");
    }
    
    /**
     * Prepends mBaseUrl to the given path and query. It returns null when mUserId equals the
     * invalid-user-id code or mLocalHttpInfo is null, and each caller treats null as a build
     * failure by returning false, null or ERROR.
     */
    private StringBuilder newRestfulUrl(String urlAction){
	    StringBuilder url = null;

	    try {
			url = new StringBuilder(mBaseUrl + urlAction);				
			if(mUserId==AopErrorCodes.ERROR_INVALID_USER_ID||mLocalHttpInfo==null){
				L.e(TAG, "newRestfulUrl() error, corrupt userId or LocalHttpInfo");
				url = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			url = null;
		}
		return url;
    }

    /**
     * Sends the user id, plus the session handle and service ticket from mLocalHttpInfo, as custom
     * headers; the values are whatever ensureCcdiClient last stored.
     */
    private void addAttributeInHeader(HttpRequestBase httpRequest) {
		if (httpRequest != null) {
			httpRequest.setHeader(PARAMETER_USER_ID, String.valueOf(mUserId));
			httpRequest.setHeader(PARAMETER_SESSION_HANDLE, mLocalHttpInfo.sessionHandle);
			httpRequest.setHeader(PARAMETER_SERVICE_TICKET, mLocalHttpInfo.serviceTicket);
		}
	}

	/**
	 * Per-request parameters: an 8 KB socket buffer, and 40 s both for connecting and for waiting
	 * on reads.
	 */
	private void addParameterInRequest(HttpRequestBase httpRequest) {
		if (httpRequest != null) {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setSocketBufferSize(httpParameters, SOCKET_BUFFER_SIZE);
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, CONNECT_TIMEOUT);
			httpRequest.setParams(httpParameters);
		}
	}
	
	/**
	 * Compares canonical paths, which resolve .. and symbolic links, and adds a trailing separator
	 * so that /data/pics doesn't accept /data/pics2/a.jpg. Example: folder /data/pics and title
	 * ../a.jpg give /data/a.jpg, which fails the prefix test.
	 */
	private static boolean isInsideFolder(File folder, File target) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!folderPath.endsWith(File.separator))
			folderPath = folderPath + File.separator;
		return targetPath.startsWith(folderPath);
	}

	/**
	 * Returns false without touching the fields when the client isn't bound. It also returns false
	 * when either service call throws, in which case mUserId may already be updated. The existing
	 * mLocalHttpInfo object is passed for the client to fill, and its urlPrefix becomes the base
	 * URL.
	 */
	private boolean ensureCcdiClient(){
		if(mCcdiClient.isBound()){
			try {
				mUserId = mCcdiClient.getUserId();
				mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
				mBaseUrl = mLocalHttpInfo.urlPrefix;
				L.i(TAG, "user id : " + mUserId + ", ccd user id: " + mCcdiClient.getUserId());
			}
			catch (AcerCloudException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Runs one download off the main thread. doInBackground does the HTTP GET and writes the file,
	 * sending (kind, value) pairs through publishProgress that onProgressUpdate turns into
	 * listener calls on the main thread. The status field records the outcome, and onFinish
	 * reports that field.
	 */
	private class DownloadFileTask extends AsyncTask<String, Long, Integer> {
		private String mTitle;
		private String mCompId;
		private int mType;
		private String mDestPath;
		
		private String mRequestId;
		private OnTransferProgressListener mListener;
		/**
		 * Both stay -1 until the response is accepted. totalSize then holds the entity's content
		 * length, which is negative when the server sends none.
		 */
		private long totalSize =-1;
		private long transferredSize =-1;
		private int status;
		
		public DownloadFileTask(String orderId, String title, String compId, int type, String destPath, OnTransferProgressListener listener){
			mRequestId = orderId;
			mTitle = title;
			mCompId = compId;
			mType = type;
			mDestPath = destPath;
			mListener = listener;
			status = RequestStatus.WAIT;
		}

		@Override
		protected Integer doInBackground(String... params) {
			DefaultHttpClient httpClient = null;
			try {
				// The file path is the title appended to mDestPath, so the containment check below
				// rejects titles with .. or separators that would land outside that folder.
				File destFile = new File(mDestPath + "/" + mTitle);
				if (!isInsideFolder(new File(mDestPath + "/"), destFile)) {
					L.e(TAG, "DownloadTask() destination is outside of the target folder");
					status = RequestStatus.ERROR;
					return status;
				}

			    String encodedTitle = URLEncoder.encode(mTitle, "UTF-8");
			    String encodedCompId = URLEncoder.encode(mCompId, "UTF-8");
			    String encodedType = URLEncoder.encode(String.valueOf(mType), "UTF-8");

				// Same shape as the delete URL plus the type parameter, for example
				// /picstream/file/a+b.png?compId=X&type=0.
				StringBuilder url = newRestfulUrl(NAMESPACE_PICSTREAM + URL_PREFIX_DOWNLOAD_ITEM + "/" + encodedTitle + "?" + PARAMETER_COMP_ID + "=" + encodedCompId + "&" + PARAMETER_ITEM_TYPE + "=" + encodedType);
				if (url == null) {
					status = RequestStatus.ERROR;
					return status;
				}

				httpClient = new DefaultHttpClient();
				HttpRequestBase request = new HttpGet(url.toString());
				addAttributeInHeader(request);
				addParameterInRequest(request);
				
				HttpResponse response = httpClient.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();

				L.i(TAG, "DownloadTask() Url = "+url.toString()+", statusCode ="+statusCode);

				// Only 200 and 206 go on to the copy; any other code ends the task with ERROR
				// without calling onStart.
				switch(statusCode){
				case HttpStatus.SC_OK:
				case HttpStatus.SC_PARTIAL_CONTENT:
				    break;
				case HttpStatus.SC_BAD_REQUEST:
				case HttpStatus.SC_NOT_FOUND:
				case HttpStatus.SC_UNAUTHORIZED:
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				default:
					status = RequestStatus.ERROR;
					return status;
				}

				int read = 0;
				InputStream in = response.getEntity().getContent();
				/*
				 * open file, replacing any earlier content
				 */
                FileOutputStream out;
                // If opening the file fails, the response stream is closed here, because the inner
                // finally that would close it hasn't been entered yet.
                try {
                    out = new FileOutputStream(destFile, false);
                } catch (IOException e) {
                    in.close();
                    throw e;
                }
                totalSize = response.getEntity().getContentLength();
                status = RequestStatus.ACTIVE;
                // The START message carries the content length; onProgressUpdate tells the two
                // kinds apart by the first value.
                if(mListener!=null)
                	publishProgress(COM_ACER_PCS_TRANSFER_START, totalSize);
                
				byte[] bytes = new byte[INPUT_STREAM_BLOCK_SIZE];
				try {
					transferredSize =0;
					long startingTime=System.currentTimeMillis();
					
					// read returns -1 at end of stream. Cancellation is checked once per 4 KB
					// block, so cancel(true) stops the copy at the next block. Progress is
					// throttled: with a read every 100 ms, updates go out near 500 ms, 1000 ms and
					// so on, each carrying the running byte count.
					while ((read = in.read(bytes)) > 0) {
						if (this.isCancelled()) {
							status = RequestStatus.CANCEL;
							L.e(TAG, "DownloadTask() thread is interrupted while read buffer, finish it");
							return status;
						}
						out.write(bytes, 0, read);
						transferredSize += read;
						if(mListener!=null && 
							(System.currentTimeMillis()-startingTime>=DOWNLOAD_PROGRESS_INTERVAL)){
							publishProgress(COM_ACER_PCS_TRANSFER_PROGRESS, transferredSize);
							startingTime=System.currentTimeMillis();
						}
					}
					
					// The final progress with the full count is sent only when the task is not
					// cancelled, so the listener sees the end total even if the last interval was
					// shorter than 500 ms.
					if (this.isCancelled()) {
						status = RequestStatus.CANCEL;
						L.e(TAG, "DownloadTask() thread is interrupted after read buffer, finish it");
						return status;
					}
					else{
						if(mListener!=null)
							publishProgress(COM_ACER_PCS_TRANSFER_PROGRESS, transferredSize);
						status = RequestStatus.DONE;
					}
					
				} catch (IOException e) {
					status = RequestStatus.ERROR;
					e.printStackTrace();
				} finally {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				}
			} catch (ClientProtocolException e) {
				status = RequestStatus.ERROR;
				e.printStackTrace();
			} catch (IOException e) {
				status = RequestStatus.ERROR;
				e.printStackTrace();
			} finally {
				if (httpClient != null)
					httpClient.getConnectionManager().shutdown();
			}
			return status;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			L.i(TAG);
			if(mListener!=null){
				if(values[0]==COM_ACER_PCS_TRANSFER_START)
					mListener.onStart(mRequestId, values[1]);
				else
					mListener.onProgress(mRequestId, values[1]);
			}
			
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread with the value from doInBackground. The listener gets the
			// status field, which holds that same value.
			L.i(TAG);
			if(mListener!=null){
				mListener.onFinish(mRequestId, status);
			}
		}

		@Override
		protected void onCancelled(Integer result) {
			L.i(TAG);
			status = RequestStatus.CANCEL;
			if(mListener!=null)
				mListener.onFinish(mRequestId, status);
		}

		@Override
		protected void onCancelled() {
			L.i(TAG);
			status = RequestStatus.CANCEL;
			if(mListener!=null)
				mListener.onFinish(mRequestId, status);
		}
	}

}

/*
 * Uploads a local file to a media server dataset, and pauses such an upload, by sending REST
 * requests to a local HTTP service whose address and credentials come from the CcdiClient. Each
 * public operation runs the same checks in a fixed order: signed in, client ready, dataset
 * resolved, and server version new enough. Later checks read state that earlier ones fill: user
 * and device ids, base URL, session data and dataset cluster id. The destination path is built
 * under a fixed upload root from the user id, device id, media folder and the caller's relative
 * path. Progress listeners are registered with the client separately, and deInit drops the current
 * one.
 */
package com.galdador.aop.serviceclient;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.belvolia.Utils;
import com.belvolia.android_services.IRFTransferCallback;

import belvolia.gvm.pb.CcdiRpc;
import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MediaFileAccess {
	private static final String TAG = MediaFileAccess.class.getSimpleName();

	private static final String NAMESPACE_LOCALAPPDATA = "[LOCALAPPDATA]";
	private static final String NAMESPACE_PROJECT_NAME = "[LOCALAPPDATA]/clear.fi";
	/**
	 * Root of every destination path; upload and pauseUpload both prefix it, so a pause addresses
	 * the same remote file as the upload it stops.
	 */
	private static final String MEDIAFILE_DEST_PATH = "[LOCALAPPDATA]/clear.fi/Upload";
	private static final String MEDIA_PATH_PHOTO = "Photo";
	private static final String MEDIA_PATH_MUSIC = "Music";
	private static final String MEDIA_PATH_VIDEO = "Video";

	private CcdiClient mCcdiClient = null;
	private Context mContext = null;

	/**
	 * Zero means not fetched yet; ensureCcdiClient and the version check fill it from the client
	 * only while it is still zero.
	 */
	private long mUserId = 0;
	private String mLocalDeviceId = null;
	/**
	 * Stays zero until ensureCloudDatasetId finds a match; once set, it is reused and no further
	 * lookup happens for this object.
	 */
	private long mCloudPCDatasetId = 0;
	/**
	 * Set together with the dataset id; the version check uses it to pick the linked device whose
	 * build info is read.
	 */
	private long mCloudPCDatasetClusterId = 0;

	/**
	 * One instance reused for the object's lifetime and refilled by getLocalHttpInfo on every
	 * ensureCcdiClient call; it supplies the base URL, session handle and service ticket.
	 */
	private CcdiClient.LocalHttpInfo mLocalHttpInfo;
	private String mBaseUrl;

	private static final String PARAMETER_USER_ID = "x-ac-userId";
	private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
	private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";

	private static final String NAMESPACE_MEDIA_RF = "/media_rf/file/";
	private static final String NAMESPACE_MAKE_DIR = "/media_rf/dir/";
	private static final String NAMESPACE_ACTION_PAUSE = "/pause";
	/**
	 * Followed directly by "yes" or "no" from the isResume flag of upload.
	 */
	private static final String NAMESPACE_ACTION_RESUME = "/resume=";

	private OnProgressCallbackListener mCallback = null;
	private static final int CONNECT_TIMEOUT = 60000;

	private static final String HTTP_HEADER_CONTENT_TYPE_JSON = "application/json";

	/**
	 * Becomes true only after a successful version check and is never reset, so later calls skip
	 * the linked-device query.
	 */
	private boolean mIsCloudPCSupportResumePause = false;

	/**
	 * Validates all three arguments before storing anything, so a failed construction leaves no
	 * partly set object.
	 */
	MediaFileAccess(CcdiClient ccdiClient, String titleId, Context context) throws AcerCloudIllegalStateException {
		if (context == null) {
			L.e(TAG, "invalid null context");
			throw new AcerCloudIllegalStateException("invalid parameter");
		}

		if (ccdiClient == null || !ccdiClient.isBound()) {
			throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
		}

		if (titleId == null  ||  titleId.length() <= 0) {
			throw new AcerCloudIllegalStateException("invalid application Title ID");
		}

		mCcdiClient = ccdiClient;
		mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
		mContext = context;
	}

	/**
	 * Unregisters any previous listener first, so at most one listener set through this object is
	 * registered with the client at a time.
	 */
	public void registerTransferProgressCallback(OnProgressCallbackListener callback) {
		if (mCallback != null) {
			mCcdiClient.unregisterMediaFileTransferCallback(mCallback);
		}
		mCallback = callback;
		mCcdiClient.registerMediaFileTransferCallback(mCallback);
	}

	public void unregisterTransferProgressCallback() {
		if(mCallback != null) {
			mCcdiClient.unregisterMediaFileTransferCallback(mCallback);
		}
		mCallback = null;
	}

	/**
	 * Creates each ancestor folder of the destination with a PUT per level, then POSTs the upload
	 * request. Returns true only when the server answers HTTP 200; a non-200 status becomes a
	 * network exception carrying the response body, and an IOException becomes an IO exception.
	 */
	public boolean upload (int mediaType, String destPath, String sourcePath, boolean isResume) throws AcerCloudException {
		if (!isSignedInAcerCloud()) {
			throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
		}

		if (!ensureCcdiClient()) {
			throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
		}

		if (!ensureCloudDatasetId()) {
			throw new AcerCloudIllegalStateException(NO_CLOUDPC_EXCEPTION);
		}

		if (!ensureMediaServerSupportResumePauseOperations()) {
			throw new AcerCloudNetworkException (MEDIA_SERVER_NOT_SUPPORT_OPERATION, HttpURLConnection.HTTP_INTERNAL_ERROR);
		}

		// Valid types are MEDIA_TYPE_PHOTO to MEDIA_TYPE_VIDEO. This check runs before getMediaPath,
		// whose default case yields an empty segment.
		if (mediaType < MEDIA_TYPE_PHOTO || mediaType > MEDIA_TYPE_VIDEO) {
			throw new AcerCloudIllegalStateException(MEDIA_TYPE_EXCEPTION);
		}

		if (TextUtils.isEmpty(destPath)) {
			throw new AcerCloudIllegalArgumentException ("destPath cannot be empty.");
		}
		if (TextUtils.isEmpty(sourcePath)) {
			throw new AcerCloudIllegalArgumentException ("sourcePath cannot be empty.");
		}

		String destFullPath = "";
		// For user 42, device "abc", MEDIA_TYPE_PHOTO and destPath "a/b.jpg" this gives
		// "[LOCALAPPDATA]/clear.fi/Upload/42/abc/Photo/a/b.jpg".
		destFullPath = MEDIAFILE_DEST_PATH + "/" + mUserId + "/" + mLocalDeviceId + "/" + getMediaPath(mediaType) + "/" + destPath;
		//put it and its ancestral directory to cloud
		String []paths = destFullPath.split("/");
		String tmpFolderPath = NAMESPACE_LOCALAPPDATA;
		// Starts at 1 because index 0 is the namespace already in tmpFolderPath, and stops before
		// the last element, the file name. With the example path, the PUTs go to ".../clear.fi",
		// ".../Upload", ".../42", ".../abc", ".../Photo" and ".../a", each longer by one segment.
		for(int i = 1; i < paths.length -1; i++) {
			tmpFolderPath += "/" + paths[i];
			try {
				StringBuilder restfulCommand = newRestfulUrl(NAMESPACE_MAKE_DIR + mCloudPCDatasetId + "/" + URLEncoder.encode(tmpFolderPath, "UTF-8"));
				String urlString = restfulCommand.toString();

				L.i(TAG, restfulCommand.toString());
				URL url = new URL(urlString);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("PUT");
				con.setDoOutput(true);
				con.setDoInput(true);
				addAttributeInHeader(con);
				addParameterInRequest(con);

				int httpStatusCode = con.getResponseCode();
				String response = Utils.getResponseString(con);

				L.i(TAG, "httpStatusCode = " + httpStatusCode + ", response = " + response);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		//End of making dir
		try {
			// The whole destination path is URL-encoded as one segment, so its slashes travel
			// encoded.
			StringBuilder restfulCommand = newRestfulUrl(NAMESPACE_MEDIA_RF + mCloudPCDatasetId + "/" + URLEncoder.encode(destFullPath, "UTF-8") + NAMESPACE_ACTION_RESUME+(isResume?"yes":"no"));
			L.i(TAG, restfulCommand.toString());
			URL url = new URL(restfulCommand.toString());
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			addAttributeInHeader(con);
			addParameterInRequest(con);

			// The local source file is passed as a request header rather than as a request body.
			con.setRequestProperty("LocalFilePath", sourcePath);
			con.setRequestProperty("Accept", HTTP_HEADER_CONTENT_TYPE_JSON);
			con.setRequestProperty("Content-Type", HTTP_HEADER_CONTENT_TYPE_JSON);

			int statusCode = con.getResponseCode();
			String response = Utils.getResponseString(con);
			L.i(TAG, "statusCode = " + statusCode + ", response = " + response);

			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new AcerCloudNetworkException (response, statusCode);
			}

		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException (e.getMessage());
		}

		return true;
	}

	/**
	 * Runs the same checks as upload in the same order and rebuilds the identical destination
	 * path, then POSTs the pause action for it. The result and exceptions follow the same rules as
	 * upload.
	 */
	public boolean pauseUpload(int mediaType, String destPath, String sourcePath) throws AcerCloudException {
		if (!isSignedInAcerCloud()) {
			throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
		}

		if (!ensureCcdiClient()) {
			throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
		}

		if (!ensureCloudDatasetId()) {
			throw new AcerCloudIllegalStateException(NO_CLOUDPC_EXCEPTION);
		}

		if (!ensureMediaServerSupportResumePauseOperations()) {
			throw new AcerCloudNetworkException (MEDIA_SERVER_NOT_SUPPORT_OPERATION, HttpURLConnection.HTTP_INTERNAL_ERROR);
		}

		if (mediaType < MEDIA_TYPE_PHOTO || mediaType > MEDIA_TYPE_VIDEO) {
			throw new AcerCloudIllegalStateException(MEDIA_TYPE_EXCEPTION);
		}

		if (TextUtils.isEmpty(destPath)) {
			throw new AcerCloudIllegalArgumentException ("destPath cannot be empty.");
		}
		if (TextUtils.isEmpty(sourcePath)) {
			throw new AcerCloudIllegalArgumentException ("sourcePath cannot be empty.");
		}

		String destFullPath = "";
		destFullPath = MEDIAFILE_DEST_PATH + "/" + mUserId + "/" + mLocalDeviceId + "/" + getMediaPath(mediaType) + "/" + destPath;

		try {
			StringBuilder restfulCommand = newRestfulUrl(NAMESPACE_MEDIA_RF + mCloudPCDatasetId + "/" + URLEncoder.encode(destFullPath, "UTF-8") +
											NAMESPACE_ACTION_PAUSE);
			L.i(TAG, restfulCommand.toString());
			URL url = new URL(restfulCommand.toString());
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			addAttributeInHeader(con);
			addParameterInRequest(con);

			con.setRequestProperty("Accept", HTTP_HEADER_CONTENT_TYPE_JSON);
			con.setRequestProperty("Content-Type", HTTP_HEADER_CONTENT_TYPE_JSON);

			int statusCode = con.getResponseCode();
			String response = Utils.getResponseString(con);

			L.i(TAG, "statusCode = " + statusCode + ", response = " + response);

			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new AcerCloudNetworkException (response, statusCode);
			}

		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException (e.getMessage());
		}

		return true;
	}

	/**
	 * A failure while querying the login state is logged and reported as not signed in.
	 */
	private boolean isSignedInAcerCloud()  {
		boolean signedIn = false;
		try {
			signedIn = mCcdiClient.isLoggedIn();
		} catch (AcerCloudException e) {
			e.printStackTrace();
		}
		return signedIn;
	}

	/**
	 * Returns true only when the client is bound and every query succeeds. User and device ids are
	 * fetched only once, but the local HTTP info and base URL are refreshed on each call.
	 */
	private boolean ensureCcdiClient() {
		boolean valid = false;

		if (mCcdiClient.isBound()) {
			try {
				if (mUserId == 0)
					mUserId = mCcdiClient.getUserId();

				if (mLocalDeviceId == null)
					mLocalDeviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

				// Must run before any request is built, because newRestfulUrl reads mBaseUrl and
				// addAttributeInHeader reads the session handle and ticket set here.
				mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
				mBaseUrl = mLocalHttpInfo.urlPrefix;
				L.i(TAG, "user id : " + mUserId + ", ccd user id: "+mCcdiClient.getUserId());

				valid = true;
			}  catch (AcerCloudException e) {
				e.printStackTrace();
			}
		}

		return valid;
	}

	/**
	 * Picks the dataset whose cluster matches the device id stored in preferences. Both must sit
	 * on a storage with the media server feature enabled, and the dataset must not be the one
	 * named "Music". With no stored device id, the default 0 doesn't match a nonzero cluster, so
	 * the result is false.
	 */
	private boolean ensureCloudDatasetId() {

		if (!mCcdiClient.isBound())
			return false;

		if (mCloudPCDatasetId != 0)
			return true;

		try {

			long selectedCloudPCDeviceId = GlobalPreferencesManager.getLong(mContext, "cloud_pc_device_id", 0);

			List<VsDirectoryServiceTypes.UserStorage> userStorages = mCcdiClient.listUserStorage(mCcdiClient.getUserId(), true);
			ArrayList<VsDirectoryServiceTypes.DatasetDetail> datasets = mCcdiClient.listOwnedDataSetsDetail(true);

			String musicDatasetName = "Music";
			if (userStorages != null && datasets != null) {
				for (VsDirectoryServiceTypes.UserStorage userStorage : userStorages) {

					if (!userStorage.getFeatureMediaServerEnabled())
						continue;

					for (VsDirectoryServiceTypes.DatasetDetail dataset : datasets) {
						long datasetClusterId = dataset.getClusterId();
						String datasetName = dataset.getDatasetName();
						if (userStorage.getStorageClusterId() == datasetClusterId) {
							//Skip the dataset with the filtered name.
							if (datasetName.equals(musicDatasetName))
								continue;

							if (selectedCloudPCDeviceId == datasetClusterId) {
								mCloudPCDatasetClusterId = datasetClusterId;
								mCloudPCDatasetId = dataset.getDatasetId();
								return true;
							}
						}
					}
				}
			}


		} catch (AcerCloudException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Must run after ensureCloudDatasetId, since it returns false while the cluster id is still
	 * zero. It reads the build info of the linked device with that id and requires a version of at
	 * least 4.2.8 in its first colon-separated field.
	 */
	private boolean ensureMediaServerSupportResumePauseOperations() {
		if (mIsCloudPCSupportResumePause)
			return true;

		if (mCloudPCDatasetClusterId == 0)
			return false;

		try {

			if (mUserId == 0)
				mUserId = mCcdiClient.getUserId();

			// get build info of cloud pc
			List<CcdiRpc.LinkedDeviceInfo> linkedDevices = mCcdiClient.getLinkedDevices(mUserId, true, true);
			String cloudPCBuildInfo = null;
			for (CcdiRpc.LinkedDeviceInfo linkedDevice : linkedDevices) {
				if (linkedDevice.getDeviceId() == mCloudPCDatasetClusterId) {
					cloudPCBuildInfo = linkedDevice.getBuildInfo();
					break;
				}
			}

			if (TextUtils.isEmpty(cloudPCBuildInfo))
				return false;



			//Minimum media server version is 4.2.8
			int []verArray = new int[]{4, 2, 8};

			// For "4.3.1:x", the first field splits into 4, 3, 1: the 4 equals the minimum, and 3
			// > 2 ends the loop as supported. "4.2.7" fails at 7 < 8, and "4.2" fails because the
			// third part is missing.
			String[] tmpStrs = cloudPCBuildInfo.split(":");
			if( tmpStrs.length > 0) {
				L.i(TAG, "Media server CCD version: "+tmpStrs[0]);
				String []versions = tmpStrs[0].split("\\.");
				for (int i = 0; i < verArray.length; i++) {
					if (i >= versions.length || TextUtils.isEmpty(versions[i])) {
						return false;
					}
					int version = Integer.valueOf(versions[i]);
					if (version > verArray[i]) {
						break;
					}
					if (version < verArray[i]) {
						return false;
					}
				}
			}
		} catch (AcerCloudException e) {
			e.printStackTrace();
			return false;
		}

		// The assignment caches the positive result and also yields true as the return value.
		return mIsCloudPCSupportResumePause = true;
	}

	/**
	 * Returns null when the user id equals the invalid-id code or the local HTTP info is missing,
	 * and also when building the string throws.
	 */
	private StringBuilder newRestfulUrl(String path){
		try{
			StringBuilder restfulCommand = new StringBuilder(mBaseUrl + path);
			if (mUserId == AopErrorCodes.ERROR_INVALID_USER_ID || mLocalHttpInfo == null) {
				L.e(TAG, "newRestfulUrl() error, corrupt userId or LocalHttpInfo");
				restfulCommand = null;
			}

			return restfulCommand;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps the three media types to their folder names; any other value gives an empty string.
	 */
	private String getMediaPath(int mediaType){
		String type = "";
		switch (mediaType) {
		case MEDIA_TYPE_PHOTO:
			type = MEDIA_PATH_PHOTO;
			break;

		case MEDIA_TYPE_MUSIC:
			type = MEDIA_PATH_MUSIC;
			break;

		case MEDIA_TYPE_VIDEO:
			type = MEDIA_PATH_VIDEO;
			break;

		default:
			break;
		}

		return type;
	}

	/**
	 * Caching is disabled, and the three headers carry the user id plus the session handle and
	 * service ticket last loaded by ensureCcdiClient.
	 */
	private void addAttributeInHeader(HttpURLConnection con){
		if (con == null)
			return;

		con.setUseCaches(false);
		con.setRequestProperty(PARAMETER_USER_ID, String.valueOf(mUserId));
		con.setRequestProperty(PARAMETER_SESSION_HANDLE, mLocalHttpInfo.sessionHandle);
		con.setRequestProperty(PARAMETER_SERVICE_TICKET, mLocalHttpInfo.serviceTicket);
	}

	private void addParameterInRequest(HttpURLConnection con) {
		// Both timeouts are 60000 ms, so a stalled connect or read fails after 60 seconds with an
		// IOException, which callers turn into an IO exception.
		con.setConnectTimeout(CONNECT_TIMEOUT);
		con.setReadTimeout(CONNECT_TIMEOUT);
	}

	/**
	 * Package-private teardown with the same effect as unregisterTransferProgressCallback.
	 */
	void deInit() {
		if(mCallback != null) {
			mCcdiClient.unregisterMediaFileTransferCallback(mCallback);
		}
		mCallback = null;
	}

	/**
	 * Callers extend this binder stub to receive transfer events; instances are what the register
	 * and unregister methods pass to the client.
	 */
	public static abstract class OnProgressCallbackListener extends IRFTransferCallback.Stub {
	}

	/**
	 * The three values are consecutive, which is what the range checks in upload and pauseUpload
	 * rely on.
	 */
	public static final int MEDIA_TYPE_PHOTO = 1;
	public static final int MEDIA_TYPE_MUSIC = 2;
	public static final int MEDIA_TYPE_VIDEO = 3;
	public static final String MEDIA_TYPE_EXCEPTION = "Media type error.";
	public static final String NO_ACCOUNT_EXCEPTION = "No AcerID was found.";
	public static final String NO_CLOUDPC_EXCEPTION = "Media server not found.";
	public static final String MEDIA_SERVER_NOT_SUPPORT_OPERATION = "Media server does not support this operation";
	public static final String NOT_INIT_EXCEPTION = "This method must be called after initSDK";


}

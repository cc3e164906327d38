package com.galdador.aop.httpclient;

import android.content.Context;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.CcdSdkDefines;

import belvolia.gvm.pb.CcdiRpc;
import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facade that picks a request core from the title ID when it is built, then checks the validity
 * flags and hands each public call to that core.
 */
public class RemoteFileAccess {
	private static final String TAG = "RemoteFileAccess";
	private static final int CORE_INVALID_TITLE_ID = -1;
	private static final int CORE_INVALID_VENDOR_ID = -2;
	private static final int CORE_INVALID_INSTANCE = -3;
	private static final int CORE_REMOTEFILE_DATASET = 1;
	private static final int CORE_INTERNET_CLIPBOARD_DATASET = 2;
	/**
	 * Premium IDs are checked before freemium IDs, so an ID listed in both arrays gets the premium
	 * core.
	 */
	private static final String[] sRfaPremiumTitleIds = { "000000060200000A", "000000060200000B" };
	private static final String[] sRfaFreemiumTitleIds = { "0000000602000008", "000000060200000C", "000000060200000D" };
	/**
	 * Parsed timestamps are multiplied by this, e.g. 90 seconds becomes 90000 milliseconds.
	 */
	private static final long MS_UNIT = 1000;   // seconds to milliseconds

	/** Transfer callback interface which returns transfer result to application. */
	public interface OnTransferProgressListener {
		/**
		 * Transfer callback when transfer starts.
		 *
		 * @param path File path for which the transfer starts.
		 * @param totalSize Total size of upload/download.
		 */
		public void onStart(String path, long totalSize);
		/**
		 * Transfer callback when transfer is progressing.
		 *
		 * @param path File path for which the transfer is progressing.
		 * @param transferredBytes Transferred size of upload/download.
		 */
		public void onProgress(String path, long transferredBytes);
		/**
		 * Request callback when request is done.
		 *
		 * @param path File path for which the request is done.
		 * @param result Transfer result.
		 */
		public void onFinish(String path, int result);
	}

	// Base class for JSON parser
	private static abstract class AbstractInfo {
		/**
		 * Implementations ignore a null object and leave their fields unchanged.
		 */
		public abstract void parse(JSONObject info);
	}

	// File/folder information object.
	public static class FileInfo extends AbstractInfo {
		public String name;
		public String displayName; // file/folder display name
		public String type;
		public String driveType; // drive type
		public long lastChanged;
		public long size;
		public boolean isReadOnly;
		public boolean isHidden;
		public boolean isSystem;
		public boolean isArchive;
		public boolean isAllowed;
		public String targetPath; // shortcut target path
		public String targetType; // shortcut target type
		public FileInfo() {
			// do nothing
		}

		@Override
		public String toString() {
			return "name: " + name
					+ ", displayName: " + displayName
					+ ", type: " + type
					+ ", driveType: " + driveType
					+ ", lastChanged: " + lastChanged
					+ ", size: " + size
					+ ", isReadOnly: " + isReadOnly
					+ ", isHidden: " + isHidden
					+ ", isSystem: " + isSystem
					+ ", isArchive: " + isArchive
					+ ", isAllowed: " + isAllowed
					+ ", targetPath: " + targetPath
					+ ", targetType: " + targetType;
		}

		/**
		 * Missing keys become "", 0 or false through the opt getters, so a missing lastChanged
		 * gives 0.
		 */
		@Override
		public void parse(JSONObject fileInfo) {
			if (fileInfo != null) {
				name = fileInfo.optString("name");
				displayName = fileInfo.optString("displayName");
				// An empty or missing display name falls back to the raw name.
				if (TextUtils.isEmpty(displayName)) {
					displayName = name;
				}
				type = fileInfo.optString("type");
				driveType = fileInfo.optString("driveType");
				lastChanged = fileInfo.optLong("lastChanged") * MS_UNIT;
				size = fileInfo.optLong("size");
				isReadOnly = fileInfo.optBoolean("isReadOnly");
				isHidden = fileInfo.optBoolean("isHidden");
				isSystem = fileInfo.optBoolean("isSystem");
				isArchive = fileInfo.optBoolean("isArchive");
				isAllowed = fileInfo.optBoolean("isAllowed");
				// These two keys use underscores, unlike the camel-case keys above.
				targetPath = fileInfo.optString("target_path");
				targetType = fileInfo.optString("target_type");
			}
		}

		/**
		 * Display name always equals name here, the attribute flags are forced false and the
		 * target fields are cleared.
		 */
		public void parseVcs(JSONObject fileInfo) {
			if (fileInfo != null) {
				name = fileInfo.optString("name");
				displayName = name;
				type = fileInfo.optString("type");
				// Without a latestRevision object lastChanged is 0. getJSONObject throws when
				// latestRevision is present but not an object; the exception is only printed and
				// size keeps its previous value.
				lastChanged = 0;
				try {
					JSONObject rev = null;
					if (fileInfo.has("latestRevision")) {
						rev = fileInfo.getJSONObject("latestRevision");
						lastChanged = rev.optLong("lastChanged") * MS_UNIT;
						size = rev.optLong("size");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				isReadOnly = false;
				isHidden = false;
				isSystem = false;
				isArchive = false;
				isAllowed = false;
				targetPath = null;
				targetType = null;
			}
		}
	}

	/**
	 * File/folder permission or metadata information object.
	 */
	public static class FileMetadata extends AbstractInfo {
		public String name;
		public long size;
		public long lastChanged;
		public boolean isReadOnly;
		public boolean isHidden;
		public boolean isSystem;
		public boolean isArchive;
		public FileMetadata() {
			// do nothing
		}

		@Override
		public String toString() {
			return "name: " + name
					+ ", size: " + size
					+ ", lastChanged: " + lastChanged
					+ ", isReadOnly: " + isReadOnly
					+ ", isHidden: " + isHidden
					+ ", isSystem: " + isSystem
					+ ", isArchive: " + isArchive;
		}

		@Override
		public void parse(JSONObject fileMetadata) {
			if (fileMetadata != null) {
				name = fileMetadata.optString("name");
				size = fileMetadata.optLong("size");
				lastChanged = fileMetadata.optLong("lastChanged") * MS_UNIT;
				isReadOnly = fileMetadata.optBoolean("isReadOnly");
				isHidden = fileMetadata.optBoolean("isHidden");
				isSystem = fileMetadata.optBoolean("isSystem");
				isArchive = fileMetadata.optBoolean("isArchive");
			}
		}

		/**
		 * Only the first entry of revisionList is read. A missing or empty list resets lastChanged
		 * and size to 0, while a null first entry leaves both unchanged.
		 */
		public void parseVcs(JSONObject versionMeta) {
			if (versionMeta != null) {
				name = versionMeta.optString("name");
				isReadOnly = false;
				isHidden = false;
				isSystem = false;
				isArchive = false;
				JSONArray array = versionMeta.optJSONArray("revisionList");
				if (array != null && array.length() > 0) {
					JSONObject revision = array.optJSONObject(0);
					if (revision != null) {
						lastChanged = revision.optLong("lastChanged") * MS_UNIT;
						size = revision.optLong("size");
					}
				} else {
					lastChanged = 0;
					size = 0;
				}
			}
		}
	}

	/**
	 * Asynchronous transfer request information object.
	 */
	public static class RequestInfo extends AbstractInfo {
		public String id;
		public long driveId;
		public String operation;
		public String path;
		public RequestInfo() {
			// do nothing
		}

		@Override
		public String toString() {
			return "id: " + id
					+ ", driveId: " + driveId
					+ ", operation: " + operation
					+ ", path: " + path;
		}

		/**
		 * driveId is not touched by parse and keeps whatever the caller set, 0 by default.
		 */
		@Override
		public void parse(JSONObject requestInfo) {
			if (requestInfo != null) {
				id = requestInfo.optString("id");
				operation = requestInfo.optString("op");
				path = requestInfo.optString("path");
			}
		}
	}

	/** Asynchronous transfer request status information object. */
	public static class RequestStatus extends AbstractInfo {
		public static final int UNKNOWN = 1;
		public static final int WAIT = 1;
		public static final int ACTIVE = 2;
		public static final int DONE = 4;
		public static final int ERROR = 8;
		public static final int CANCEL = 16;
		private static final String JSON_STRING_WAIT = "wait";
		private static final String JSON_STRING_ACTIVE = "active";
		private static final String JSON_STRING_DONE = "done";
		private static final String JSON_STRING_ERROR = "error";
		public String id;
		public int status;
		public long totalSize;
		public long transferredSize;
		public RequestStatus() {
			// do nothing
		}

		@Override
		public String toString() {
			return "id: " + id
					+ ", status: " + status
					+ ", totalSize: " + totalSize
					+ ", transferredSize: " + transferredSize;
		}

		@Override
		public void parse(JSONObject requestStatus) {
			if (requestStatus != null) {
				id = requestStatus.optString("id");
				// Any unrecognised or missing status string maps to WAIT, and CANCEL is never
				// produced here.
				String stat = requestStatus.optString("status");
				if (JSON_STRING_WAIT.equals(stat)) {
					status = RequestStatus.WAIT;
				} else if (JSON_STRING_ACTIVE.equals(stat)) {
					status = RequestStatus.ACTIVE;
				} else if (JSON_STRING_DONE.equals(stat)) {
					status = RequestStatus.DONE;
				} else if (JSON_STRING_ERROR.equals(stat)) {
					status = RequestStatus.ERROR;
				} else {
					status = RequestStatus.WAIT;
				}
				totalSize = requestStatus.optLong("totalSize");
				// The server key for transferred bytes is "xferedSize".
				transferredSize = requestStatus.optLong("xferedSize");
			}
		}
	}

	/** Drive information object. */
	public static class DriveInfo {
		public long id;
		public String name;
		public String className;
		public String osVersion;
		public int status;
		public int lanStatus;

		{
			lanStatus = 4;
		}

		public DriveInfo() {
			// do nothing
		}

		@Override
		public String toString() {
			return "id: " + id
					+ ", name: " + name
					+ ", className: " + className
					+ ", osVersion: " + osVersion
					+ ", status: " + status
					+ ", lanStatus: " + lanStatus;
		}
		/**
		 * id is not set here. lanStatus is replaced only when the LAN connection status carries a
		 * state, otherwise the initializer value stays.
		 */
		void parseRemoteFile(VsDirectoryServiceTypes.DatasetDetail datasetInfo, CcdiRpc.LinkedDeviceInfo deviceInfo) {
			name = deviceInfo.getDeviceName();
			className = deviceInfo.getDeviceClass();
			osVersion = deviceInfo.getOsVersion();
			status = deviceInfo.getConnectionStatus().getState().getNumber();
			if (deviceInfo.getLanConnectionStatus().hasState()) {
				lanStatus = deviceInfo.getLanConnectionStatus().getState().getNumber();
			}
		}

		/**
		 * Clipboard drives take id and name from the dataset, with a fixed class name, an empty OS
		 * version and a constant status.
		 */
		void parseInterClipboard(VsDirectoryServiceTypes.DatasetDetail datasetInfo) {
			id = datasetInfo.getDatasetId();
			name = datasetInfo.getDatasetName();
			className = "Storage";
			osVersion = "";
			status = CcdiRpc.DeviceConnectionState_t.DEVICE_CONNECTION_ONLINE_VALUE;
		}
	}

	/** File/folder search result information object. */
	public static class SearchResult extends AbstractInfo {
		public int numberReturned;
		public boolean searchInProgress;
		public List<SearchFileInfo> results;

		public SearchResult() {
			results = new ArrayList<SearchFileInfo>();
		}

		@Override
		public String toString() {
			String res = "numberReturned: " + numberReturned;
			res += ", searchInProgress: " + searchInProgress;
			res += ", path: [";
			for (SearchFileInfo obj : results) {
				res += obj.toString();
			}
			res += "]";
			return res;
		}

		/**
		 * Reset first so a reused object never keeps entries from an earlier parse. A null input
		 * leaves an empty result.
		 */
		@Override
		public void parse(JSONObject searchResult) {
			numberReturned = 0;
			searchInProgress = false;
			results.clear();
			if (searchResult != null) {
				// numberReturned comes from the server as is and is not recomputed from
				// results.size().
				numberReturned = searchResult.optInt("numberReturned");
				searchInProgress = searchResult.optBoolean("searchInProgress");
				try {
					// A missing searchResults array, or an entry that is not an object, throws.
					// The exception is printed and the entries parsed so far are kept.
					JSONArray array = searchResult.getJSONArray("searchResults");
					int len = array.length();
					if (len > 0) {
						for (int i = 0; i < len; ++ i) {
							JSONObject info = array.getJSONObject(i);
							if (info != null) {
								SearchFileInfo fileInfo = new SearchFileInfo();
								fileInfo.parse(info);
								results.add(fileInfo);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** File/folder information object. */
	public static class SearchFileInfo extends AbstractInfo {
		public String path;
		public String type;
		public long lastChanged;
		public long size;
		public boolean isReadOnly;
		public boolean isHidden;
		public boolean isSystem;
		public boolean isArchive;
		public boolean isAllowed;

		public SearchFileInfo() {
			// do nothing
		}

		@Override
		public String toString() {
			return "path: " + path
					+ ", type: " + type
					+ ", lastChanged: " + lastChanged
					+ ", size: " + size
					+ ", isReadOnly: " + isReadOnly
					+ ", isHidden: " + isHidden
					+ ", isSystem: " + isSystem
					+ ", isArchive: " + isArchive
					+ ", isAllowed: " + isAllowed;
		}

		@Override
		public void parse(JSONObject fileInfo) {
			if (fileInfo != null) {
				path = fileInfo.optString("path");
				type = fileInfo.optString("type");
				lastChanged = fileInfo.optLong("lastChanged") * MS_UNIT;
				size = fileInfo.optLong("size");
				isReadOnly = fileInfo.optBoolean("isReadOnly");
				isHidden = fileInfo.optBoolean("isHidden");
				isSystem = fileInfo.optBoolean("isSystem");
				isArchive = fileInfo.optBoolean("isArchive");
				isAllowed = fileInfo.optBoolean("isAllowed");
			}
		}
	}

	/** Device information object. */
	private static class DeviceInfo extends AbstractInfo {
		public String className;
		public String id;
		public String name;
		public boolean isAcer;
		public boolean isPsn;
		public String osVersion;

		@Override
		public String toString() {
			return "className: " + className
					+ ", deviceId: " + id
					+ ", name: " + name
					+ ", isAcer: " + isAcer
					+ ", isPsn: " + isPsn
					+ ", osVersion: " + osVersion;
		}

		@Override
		public void parse(JSONObject deviceInfo) {
			if (deviceInfo != null) {
				className = deviceInfo.optString("deviceClass");
				id = deviceInfo.optString("deviceId");
				name = deviceInfo.optString("deviceName");
				isAcer = deviceInfo.optBoolean("isAcer");
				isPsn = deviceInfo.optBoolean("isPsn");
				osVersion = deviceInfo.optString("osVersion");
			}
		}
	}

	private static class DatasetInfo extends AbstractInfo {
		public String id;
		public String name;
		public String type;
		public String clusterId;

		@Override
		public String toString() {
			return "deviceId: " + id
					+ ", name: " + name
					+ ", type: " + type
					+ ", clusterId: " + clusterId;
		}

		@Override
		public void parse(JSONObject datasetInfo) {
			if (datasetInfo != null) {
				id = datasetInfo.optString("datasetId");
				name = datasetInfo.optString("datasetName");
				type = datasetInfo.optString("datasetType");
				clusterId = datasetInfo.optString("clusterId");
			}
		}
	}

	private RemoteFileCore mAPICore;
	/**
	 * Both flags start true and are cleared only by construction failure or an init result of
	 * SDK_INIT_INVALID_TITLE_ID. Once either is false, every public call throws.
	 */
	private boolean mIsValidTitleId = true;
	private boolean mIsValidVendorId = true;
	private CcdiClient.OnSDKInitListener mClientInitListener = null;
	private int mSdkInitResult = 0;

	/**
	 * For the remote files app, whose title ID is the first freemium one.
	 */
	public RemoteFileAccess(Context context) throws AcerCloudIllegalStateException {
		this(context, sRfaFreemiumTitleIds[0]);
	}

	/**
	 * Throws for a null title ID, a null context, or a title ID found in neither list, so a
	 * returned instance always has a non-null core.
	 */
	public RemoteFileAccess(Context context, String titleId) throws AcerCloudIllegalStateException {
		if (null == titleId) {
			mIsValidTitleId = false;
			AcerCloudIllegalStateException e = new AcerCloudIllegalStateException("invalid application Title ID");
			throw e;
		}

		// Premium IDs map to the internet clipboard core and freemium IDs to the remote file core.
		int apiCore = getDatasetCore(context, titleId);

		if (CORE_REMOTEFILE_DATASET == apiCore) {
			mAPICore = new RemoteFileDataset(context, titleId);
		} else if (CORE_INTERNET_CLIPBOARD_DATASET == apiCore) {
			mAPICore = new InternetClipboardDataset(context, titleId);
		} else if (CORE_INVALID_TITLE_ID == apiCore) {
			mIsValidTitleId = false;
			AcerCloudIllegalStateException e = new AcerCloudIllegalStateException("invalid application Title ID");
			throw e;
		} else if (CORE_INVALID_VENDOR_ID == apiCore) {
			mIsValidVendorId = false;
			AcerCloudIllegalStateException e = new AcerCloudIllegalStateException("invalid application Vendor ID");
			throw e;
		} else {  // CORE_INVALID_INSTANCE
			mIsValidTitleId = false;
			mIsValidVendorId = false;
			AcerCloudIllegalStateException e = new AcerCloudIllegalStateException("invalid parameter");
			throw e;
		}
	}

	// Get the corresponding dataset requests manager.
	private int getDatasetCore(Context context, String titleId) {
		// Returned unchanged when the context is non-null but the title ID matches no list entry.
		int apiCore = CORE_INVALID_TITLE_ID;

		if (null != context) {
			for (String sID : sRfaPremiumTitleIds) {
				// titleId is non-null here because the constructor rejects null first.
				if (sID != null && sID.length() > 0 && sID.equals(titleId)) {
					L.i(TAG, "valid title id with premium privilege");
					apiCore = CORE_INTERNET_CLIPBOARD_DATASET;
					return apiCore;
				}
			}

			for (String sID : sRfaFreemiumTitleIds) {
				if (sID != null && sID.length() > 0 && sID.equals(titleId)) {
					L.i(TAG, "valid title id with freemium privilege");
					apiCore = CORE_REMOTEFILE_DATASET;
					return apiCore;
				}
			}
		} else {
			L.e(TAG, "invalid application context");
			apiCore = CORE_INVALID_INSTANCE;
		}

		return apiCore;
	}

	// Check if the initial parameters are valid
	private void ensureInitCompleted() throws AcerCloudIllegalStateException {

		// The title check comes first, so when both flags are false the title ID message is the
		// one thrown.
		if (!mIsValidTitleId) {
			throw new AcerCloudIllegalStateException("invalid application Title ID");
		}

		if (!mIsValidVendorId) {
			throw new AcerCloudIllegalStateException("invalid application Vendor ID");
		}
	}

	/**
	 * Initialize library.
	 *
	 * @param listener Listener to receive the result of initialization.
	 * @throws AcerCloudIllegalArgumentException
	 * @throws AcerCloudIllegalStateException
	 */
	public void initSDK(final CcdiClient.OnSDKInitListener listener)
			throws AcerCloudIllegalArgumentException, AcerCloudIllegalStateException {
		L.i(TAG, "SDK version: " + CcdSdkDefines.getSdkVersion());

		ensureInitCompleted();

		// Each call replaces the stored listener, so only the listener from the latest initSDK
		// call gets the result.
		mClientInitListener = listener;

		mAPICore.initSDK(new CcdiClient.OnSDKInitListener() {
			@Override
			public void onResult(int result) {
				// mSdkInitResult is written from whatever thread the core uses to deliver the
				// callback.
				mSdkInitResult = result;
				if (mSdkInitResult == AopErrorCodes.SdkInitResult.SDK_INIT_INVALID_TITLE_ID) {
					mIsValidTitleId = false;
				}

				// The caller's listener is told even when the result marks the title ID invalid.
				if (mClientInitListener != null) {
					mClientInitListener.onResult(result);
				}
			}
		});
	}

	/**
	 * Guarded like every other call, so after an init result of SDK_INIT_INVALID_TITLE_ID this
	 * throws instead of deinitialising.
	 */
	public void deinitSDK() throws AcerCloudIllegalStateException {
		ensureInitCompleted();

		mAPICore.deinitSDK();
	}

	/**
	 * Get drives which the application data can be accessed with.
	 * @return DriveInfo list.
	 * @throws AcerCloudException
	 */
	public List<DriveInfo> getDrives() throws AcerCloudException {
		// The core cannot be null past ensureInitCompleted, because construction either sets it or
		// throws.
		ensureInitCompleted();
		return mAPICore.getDrives();
	}

	/**
	 * Read directory data from given path.
	 *
	 * @param driveId Drive ID on which file(s) will be read.
	 * @param readPath Directory path from which file(s) will be read.
	 * @param index Index of the first entry to be read.
	 * @param max Maximum count of entries to be read.
	 * @param sortBy Sort order of the entries.
	 * @return FileInfo list</br>
	 * @throws AcerCloudException
	 */
	public List<FileInfo> readDirectory(long driveId,
			String readPath,
			long index,
			long max,
			String sortBy) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.readDirectory(driveId, readPath, index, max, sortBy);
	}

	/**
	 * Make new directory on given path.
	 *
	 * @param driveId Drive ID on which directory will be created.
	 * @param createPath Path on which new directory will be created.
	 * @return true:succeed, false: failed.
	 * @throws AcerCloudException
	 */
	public boolean makeDirectory(long driveId, String createPath) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.makeDirectory(driveId, createPath);
	}

	/**
	 * Delete specified directory.
	 *
	 * @param driveId Drive ID on which directory will be deleted.
	 * @param path Path of the directory which will be deleted.
	 * @return true:succeed, false: failed.
	 * @throws AcerCloudException
	 */
	public boolean deleteDirectory(long driveId, String path) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.deleteDirectory(driveId, path);
	}

	/**
	 * Move specified directory.
	 *
	 * @param driveId Drive ID from which directory will be moved.
	 * @param newPath Destination directory path to which the specified directory will be moved.
	 * @param moveFrom Source directory path which will be moved.
	 * @return true:succeed, false: failed.
	 * @throws AcerCloudException
	 */
	public boolean moveDirectory(long driveId, String newPath, String moveFrom) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.moveDirectory(driveId, newPath, moveFrom);
	}

	/**
	 * Read all entries metadata on directory of given path.
	 *
	 * @param driveId Drive ID on which directory metadata will be read.
	 * @param filePath Directory path from which metadata will be read.
	 * @return metadata as JSON string.
	 * @throws AcerCloudException
	 */
	public String readDirectoryMetadata(long driveId, String filePath) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.readDirectoryMetadata(driveId, filePath);
	}

	/**
	 * Read metadata(such as file size, last changed timestamp, file permission, etc) of specified file.
	 *
	 * @param driveId Drive ID on which file metadata will be read.
	 * @param filePath Path on which the specified file will be read.
	 * @return FileMetadata
	 * @throws AcerCloudException
	 */
	public FileMetadata readFileMetadata(long driveId, String filePath) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.readFileMetadata(driveId, filePath);
	}

	/**
	 * Set one or more of metadata(such as Read-Only, Hidden, System, Archive, etc) of specified file.
	 *
	 * @param driveId Drive ID on which file permission will be set.
	 * @param filePath Path on which the specified file will be set.
	 * @param isReadOnly Set true to enable "Read-Only" option.
	 * @param isHidden Set true to enable "Hidden" option.
	 * @param isSystem Set true to enable "System" option.
	 * @param isArchive Set true to enable "Archive" option.
	 * @return true: succeed, false: failed.
	 * @throws AcerCloudException
	 */
	public boolean setFilePermission(long driveId,
			String filePath,
			boolean isReadOnly,
			boolean isHidden,
			boolean isSystem,
			boolean isArchive) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.setFilePermission(driveId, filePath, isReadOnly, isHidden, isSystem, isArchive);
	}

	/**
	 * Delete specified file.
	 *
	 * @param driveId Drive ID on which the specified file will be deleted.
	 * @param path File path which will be deleted.
	 * @return true: succeed, false: failed.
	 * @throws AcerCloudException
	 */
	public boolean deleteFile(long driveId, String path) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.deleteFile(driveId, path);
	}

	/**
	 * Copy specified file.
	 *
	 * @param driveId Drive ID on which the specified file will be copied.
	 * @param newPath Destination file path.
	 * @param copyFrom Source file path which will be copied.
	 * @return true: succeed, false: failed.
	 * @throws AcerCloudException
	 */
	public boolean copyFile(long driveId, String newPath, String copyFrom) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.copyFile(driveId, newPath, copyFrom);
	}

	/**
	 * Move specified file.
	 *
	 * @param driveId Drive ID on which specified file will be moved.
	 * @param newPath Destination file path.
	 * @param moveFrom Source file path which will be moved.
	 * @return true: succeed, false: failed.
	 * @throws AcerCloudException
	 */
	public boolean moveFile(long driveId, String newPath, String moveFrom) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.moveFile(driveId, newPath, moveFrom);
	}

	/**
	 * Asynchronously download specified file to given local path.
	 *
	 * @param driveId Drive ID on which the specified file will be read.
	 * @param destPath Local path to which the specified file will be downloaded.
	 * @param sourcePath File path from which the specified file will be downloaded.
	 * @param startPos Position from which the download starts.
	 * @param listener Transfer status callback listener.
	 * @return Asynchronous transfer request ID string.
	 * @throws AcerCloudException
	 */
	public String downloadAsync(long driveId,
			String destPath,
			String sourcePath,
			long startPos,
			OnTransferProgressListener listener) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.downloadAsync(driveId, destPath, sourcePath, startPos, listener);
	}

	/**
	 * Asynchronously upload specified file from local path.
	 *
	 * @param driveId Drive ID on which the specified file will be uploaded.
	 * @param destPath File path to which the specified file will be uploaded.
	 * @param sourcePath Local path which will be uploaded.
	 * @param listener Transfer status callback listener.
	 * @return Asynchronous transfer request ID string.
	 * @throws AcerCloudException
	 */
	public String uploadAsync(long driveId,
			String destPath,
			String sourcePath,
			OnTransferProgressListener listener) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.uploadAsync(driveId, destPath, sourcePath, listener);
	}

	/**
	 * List current pending asynchronous transfer request.
	 *
	 * @return RequestInfo list which contains pending asynchronous transfer request information.
	 * @throws AcerCloudException
	 */
	public List<RequestInfo> listAsyncTransferRequest() throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.listAsyncTransferRequest();
	}

	/**
	 * Query specified asynchronous transfer request status.
	 *
	 * @param requestId Request ID which will be queried.
	 * @return RequestStatus contains request information.
	 * @throws AcerCloudException
	 */
	public RequestStatus checkSyncTransferRequestStatus(String requestId) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.checkSyncTransferRequestStatus(requestId);
	}

	/**
	 * Cancel specified asynchronous transfer request.
	 *
	 * @param requestId Request ID which will be cancelled.
	 * @return true: succeed, false: failed.
	 * @throws AcerCloudException
	 */
	public boolean cancelAsyncTransferRequest(String requestId) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.cancelAsyncTransferRequest(requestId);
	}

	/**
	 * Start asynchronous file/folder search by specified condition.
	 *
	 * @param driveId Drive ID on which the file/folder will be searched.
	 * @param path Path on which the file/folder will be searched.
	 * @param searchString Searching condition.
	 * @param disableIndex If it's set true, search will not use the index.
	 * @param recursive If it's set true, search will search including sub-folders.
	 * @return Search process ID string.
	 * @throws AcerCloudException
	 */
	public String startSearch(long driveId, String path, String searchString, boolean disableIndex, boolean recursive) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.startSearch(driveId, path, searchString, disableIndex, recursive);
	}

	/**
	 * Retrieve asynchronous file/folder search result.
	 *
	 * @param driveId Drive ID to query result.
	 * @param searchId Asynchronous search process ID.
	 * @param startIndex The start index of the first search result.
	 * @param maxPageSize The maximum number of search results to retrieve.
	 * @return SearchResult which contains file/folder information.
	 * @throws AcerCloudException
	 */
	public SearchResult getSearchResult(long driveId, String searchId, int startIndex, int maxPageSize) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.getSearchResult(driveId, searchId, startIndex, maxPageSize);
	}

	/**
	 * Cancel asynchronous search process.
	 *
	 * @param driveId Drive ID to query result.
	 * @param searchId Asynchronous search process ID.
	 * @return true: succeed, false: failed.
	 * @throws AcerCloudException
	 */
	public boolean cancelSearch(long driveId, String searchId) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.cancelSearch(driveId, searchId);
	}

	/**
	 * Launch executable file path on remote linked device.
	 *
	 * @param driveId Drive ID on which the executable file will be launched.
	 * @param executableName Executable file path.
	 * @param appKey Software key of the application.
	 * @param minimumVersion Minimum version string of the application.
	 * @param parameters Launching parameters for the specified application.
	 * @return Launch result string.
	 * @throws AcerCloudException
	 */
	public String launchRemoteExecutable(long driveId, String executableName, String appKey, String minimumVersion, String parameters) throws AcerCloudException {
		ensureInitCompleted();
		return mAPICore.launchRemoteExecutable(driveId, executableName, appKey, minimumVersion, parameters);
	}

	/**
	 * Get Sync Box drive ID.
	 *
	 * @return drive ID.
	 * @throws AcerCloudIllegalStateException
	 */
	public long getSyncboxDriveId() throws AcerCloudIllegalStateException {
		// Only the flag check can throw here, so unlike the other calls this declares just the
		// state exception.
		ensureInitCompleted();
		return mAPICore.getSyncboxDriveId();
	}
}

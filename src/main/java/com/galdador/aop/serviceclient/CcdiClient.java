package com.galdador.aop.serviceclient;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.belvolia.android_services.ICcdiServiceCallback;
import com.belvolia.android_services.IRFTransferCallback;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.belvolia.SharedFilesStoredObject;

import belvolia.cloud.media_metadata.pb.MediaMetadata;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.RpcLayerException;
import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localccd.LocalCcd;

/**
 * Client of the local cloud daemon (CCD). initSDK binds to the daemon and reports the result later
 * on the main thread; every other call needs that binding and throws
 * AcerCloudIllegalStateException without it. Daemon errors come back as AcerCloudException carrying
 * the daemon's error code.
 */
public class CcdiClient {
    private static final String TAG = "CcdiClient";
    private static final String NOT_INIT_EXCEPTION = "This method must be called after initSDK";
    private static final int ERROR_STORAGE_PERMISSION_DENIED = -8;

    public static class LocalHttpInfo {
        public String urlPrefix;
        public String sessionHandle;
        public String serviceTicket;

        public boolean isValid() {
            return !isEmpty(urlPrefix) && !isEmpty(sessionHandle) && !isEmpty(serviceTicket);
        }
    }

    public interface OnSDKInitListener {
        void onResult(int result);
    }

    /** Daemon events; override the ones of interest. */
    public static abstract class OnEventCallbackListener extends ICcdiServiceCallback.Stub {
        public void onCloudFilesContentChange() throws RemoteException {}
        public void onDriveContentChange(long guid) throws RemoteException {}
        public void onSyncStatusChange(int feature, int status) throws RemoteException {}
        public void onDriveStatusChange(long guid, int connectionstatus) throws RemoteException {}
        public void onDriveConnectionChange(long guid, int optslowconnect, int optdisconnect) throws RemoteException {}
        public void onDeviceStatusChange(long guid, int connectionstatus) throws RemoteException {}
        public void onDeviceConnectionChange(long guid, int optslowconnect, int optdisconnect) throws RemoteException {}
        public void onUserSessionChange(UserSession session) throws RemoteException {}
        public void onFindSdkUpdate(int status) throws RemoteException {}
        public void onAppUpgradeStatusChange(String titleid) throws RemoteException {}
        public void onSsoFailed(int failedCode) throws RemoteException {}
        public void onReceiveEndpointMessage(String sender) throws RemoteException {}
        public void onRouteTypeChange(long guid, int route) throws RemoteException {}
    }

    public static class HttpBaseResponse {
        public int errCode;
        public int httpResponseCode;
        public String httpResponse;
    }

    private final Context mContext;
    private final String mTitleId;
    private volatile LocalCcd mDaemon;
    private final List<ICcdiServiceCallback> mEventListeners = new CopyOnWriteArrayList<ICcdiServiceCallback>();

    public CcdiClient(Context context) {
        this(context, null);
    }

    /** @param titleId the application's title id, 16 hex digits */
    public CcdiClient(Context context, String titleId) {
        mContext = context;
        mTitleId = titleId;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @param checkStorage also require the storage permission (result ERROR_STORAGE_PERMISSION_DENIED without it)
     */
    public void initSDK(final OnSDKInitListener listener, final boolean checkStorage)
            throws AcerCloudIllegalArgumentException, AcerCloudIllegalStateException {
        if (listener == null || mContext == null) {
            throw new AcerCloudIllegalArgumentException("invalid parameter");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int result = AopErrorCodes.SdkInitResult.SDK_INIT_OK;
                if (mTitleId != null && !mTitleId.matches("[0-9a-fA-F]{16}")) {
                    result = AopErrorCodes.SdkInitResult.SDK_INIT_INVALID_TITLE_ID;
                } else if (checkStorage && mContext.checkCallingOrSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    result = ERROR_STORAGE_PERMISSION_DENIED;
                } else {
                    try {
                        mDaemon = LocalCcd.get(mContext);
                    } catch (Exception e) {
                        L.e(TAG, "daemon not reachable: " + e);
                        result = AopErrorCodes.SdkInitResult.SDK_INIT_CONNECTION_TIMEOUT;
                    }
                }
                listener.onResult(result);
            }
        });
    }

    public void deInitSDK() throws AcerCloudIllegalStateException {
        LocalCcd daemon = daemon();
        for (ICcdiServiceCallback l : mEventListeners) {
            daemon.removeListener(l);
        }
        mEventListeners.clear();
        mDaemon = null;
    }

    public boolean isBound() {
        return mDaemon != null;
    }

    private LocalCcd daemon() throws AcerCloudIllegalStateException {
        LocalCcd daemon = mDaemon;
        if (daemon == null) {
            throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
        }
        return daemon;
    }

    private interface DaemonCall<T> {
        T run(LocalCcd daemon) throws Exception;
    }

    /** Runs a daemon call once bound, turning its failure into an AcerCloudException. */
    private <T> T call(DaemonCall<T> c) throws AcerCloudException {
        LocalCcd daemon = daemon();
        try {
            return c.run(daemon);
        } catch (LocalCcd.Failure e) {
            throw new AcerCloudException(e.getMessage(), e.code);
        } catch (Exception e) {
            throw new AcerCloudException(String.valueOf(e));
        }
    }

    public boolean isLoggedIn() throws AcerCloudException {
        return daemon().isLoggedIn();
    }

    public long getUserId() throws AcerCloudException {
        return call(d -> d.userId());
    }

    public long getDeviceId() throws AcerCloudException {
        return daemon().deviceId();
    }

    public String getUserName() throws AcerCloudException {
        return call(d -> d.userName());
    }

    public int login(String email, String password, boolean eulaAgree, boolean relogin) throws AcerCloudException {
        if (isEmpty(email) || isEmpty(password)) {
            throw new AcerCloudIllegalArgumentException("invalid parameter");
        }
        int result = daemon().login(email, password, eulaAgree);
        if (result == 0) {
            // The global preferences' readers (settings, media library) take the cloud user and PC from here.
            long userId = getUserId();
            GlobalPreferencesManager.putLong(mContext, GlobalPreferencesManager.PREFERENCE_CLOUD_PC_USER_ID, userId);
            List<VsDirectoryServiceTypes.UserStorage> pcs = listUserStorage(userId, false);
            if (pcs.size() == 1) {
                GlobalPreferencesManager.putLong(mContext, GlobalPreferencesManager.PREFERENCE_CLOUD_PC_DEVICE_ID,
                        pcs.get(0).getStorageClusterId());
            }
        }
        return result;
    }

    public HttpBaseResponse createAccount(String firstName, String lastName, String email, String password,
            String region, String language) throws AcerCloudException {
        if (isEmpty(email) || isEmpty(password)) {
            throw new AcerCloudIllegalArgumentException("invalid parameter");
        }
        HttpBaseResponse response = new HttpBaseResponse();
        response.httpResponse = daemon().createAccount(firstName, lastName, email, password);
        response.httpResponseCode = HttpURLConnection.HTTP_OK;
        return response;
    }

    public int resendActivationMail(String email) throws AcerCloudException {
        return daemon().resendActivationMail(email);
    }

    /** Base URL ("scheme://host[:port]") of the cloud infrastructure. */
    public String getInfraDomainName(boolean secure) throws AcerCloudException {
        return daemon().urlPrefix();
    }

    public DataAccessService getDataAccessService() throws AcerCloudIllegalStateException {
        return new DataAccessService(daemon());
    }

    public FileShare getFileShare() throws AcerCloudException {
        return new FileShare(daemon());
    }

    /** Fills info with the daemon's local HTTP service; 0 on success. */
    public int getLocalHttpInfo(LocalHttpInfo info) throws AcerCloudException {
        if (info == null) {
            throw new AcerCloudIllegalArgumentException("invalid parameter");
        }
        LocalCcd daemon = daemon();
        if (!daemon.isLoggedIn()) {
            return AopErrorCodes.Account.CCD_ERROR_NOT_SIGNED_IN;
        }
        info.urlPrefix = daemon.urlPrefix();
        info.sessionHandle = daemon.sessionHandle();
        info.serviceTicket = daemon.serviceTicket();
        return 0;
    }

    public int getProxyAgentPort() throws AcerCloudException {
        return daemon().port();
    }

    /** @param ownBrandOnly only the maker's devices */
    public List<CcdiRpc.LinkedDeviceInfo> getLinkedDevices(final long userId, boolean onlyUseCache,
            final boolean ownBrandOnly) throws AcerCloudException {
        return call(d -> d.linkedDevices(userId, ownBrandOnly, false));
    }

    public List<CcdiRpc.LinkedDeviceInfo> getMediaServers(final long userId, boolean onlyUseCache)
            throws AcerCloudException {
        return call(d -> d.linkedDevices(userId, false, true));
    }

    public List<VsDirectoryServiceTypes.UserStorage> listUserStorage(final long userId, final boolean ownBrandOnly)
            throws AcerCloudException {
        return call(d -> d.userStorage(userId, ownBrandOnly));
    }

    public ArrayList<VsDirectoryServiceTypes.DatasetDetail> listOwnedDataSetsDetail(boolean onlyUseCache)
            throws AcerCloudException {
        return call(d -> d.datasets());
    }

    /** Creates the internet clipboard dataset; its id, or a negative error code. */
    public long addDataset() {
        try {
            return daemon().addClipboardDataset();
        } catch (LocalCcd.Failure e) {
            return e.code;
        } catch (AcerCloudIllegalStateException e) {
            return -1;
        }
    }

    /** 2 when a cloud PC is linked, 1 when none. */
    public int getPersonalCloudState(long deviceId) throws AcerCloudException {
        return daemon().linkedPcCount() > 0 ? 2 : 1;
    }

    /** Wakes a PC in standby; its connection event follows when it is up. */
    public void remoteWakeup(final long userId, final long deviceId) throws AcerCloudException {
        call(d -> {
            d.wakeUp(userId, deviceId);
            return null;
        });
    }

    public void createEventQueue(OnEventCallbackListener listener)
            throws RpcLayerException, AcerCloudIllegalArgumentException, AcerCloudIllegalStateException {
        if (listener == null) {
            throw new AcerCloudIllegalArgumentException("invalid parameter");
        }
        LocalCcd daemon = daemon();
        if (!daemon.isRunning()) {
            throw new RpcLayerException("daemon stopped");
        }
        if (mEventListeners.add(listener)) {
            daemon.addListener(listener);
        }
    }

    public void destroyEvevtQueue(OnEventCallbackListener listener)
            throws RpcLayerException, AcerCloudIllegalArgumentException, AcerCloudIllegalStateException {
        LocalCcd daemon = daemon();
        if (listener == null || !mEventListeners.remove(listener)) {
            throw new AcerCloudIllegalArgumentException("event queue not created");
        }
        daemon.removeListener(listener);
    }

    // Media transfers are not served by the daemon stand-in yet, so nothing reports progress.
    public void registerMediaFileTransferCallback(IRFTransferCallback callback) {
    }

    public void unregisterMediaFileTransferCallback(IRFTransferCallback callback) {
    }

    // Camera roll: the folders the daemon uploads from and downloads the photo stream to; 0 = done.

    public int addCameraRollUploadDirs() throws AcerCloudException {
        return call(d -> d.addCameraRollDir("upload",
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").getPath()));
    }

    public int removeCameraRollUploadDirs(List<String> dirs) throws AcerCloudException {
        return call(d -> d.removeCameraRollDirs("upload", dirs));
    }

    public int addCameraRollDownloadFullResDir(String dir, int deleteAfterDownload) throws AcerCloudException {
        return call(d -> d.addCameraRollDir("fullRes", dir));
    }

    public int removeCameraRollDownloadFullResDir(String dir) throws AcerCloudException {
        return call(d -> d.removeCameraRollDirs("fullRes", Collections.singletonList(dir)));
    }

    public int addCameraRollDownloadLowResDir(String dir, int deleteAfterDownload) throws AcerCloudException {
        return call(d -> d.addCameraRollDir("lowRes", dir));
    }

    public int removeCameraRollDownloadLowResDir(String dir) throws AcerCloudException {
        return call(d -> d.removeCameraRollDirs("lowRes", Collections.singletonList(dir)));
    }

    public int addCameraRollDownloadThumbnailDir(String dir, int deleteAfterDownload) throws AcerCloudException {
        return call(d -> d.addCameraRollDir("thumbnail", dir));
    }

    public int removeCameraRollDownloadThumbnailDir(String dir) throws AcerCloudException {
        return call(d -> d.removeCameraRollDirs("thumbnail", Collections.singletonList(dir)));
    }

    public List<String> getCameraRollUploadDirs() throws AcerCloudException {
        return call(d -> d.cameraRollDirs("upload"));
    }

    public List<String> getCameraRollFullResDownloadDirs() throws AcerCloudException {
        return call(d -> d.cameraRollDirs("fullRes"));
    }

    public List<String> getCameraRollLowResDownloadDirs() throws AcerCloudException {
        return call(d -> d.cameraRollDirs("lowRes"));
    }

    public List<String> getCameraRollThumbnailDownloadDirs() throws AcerCloudException {
        return call(d -> d.cameraRollDirs("thumbnail"));
    }

    public boolean isCameraRollUploadEnabled() throws AcerCloudException {
        return call(d -> d.cameraRollUploadEnabled());
    }

    public int setCameraRollUpload(boolean enable) throws AcerCloudException {
        return call(d -> d.setCameraRollUpload(enable));
    }

    // Media catalogue, photo stream and photo sharing of the daemon.

    public int getPicstreamUploadingFilesCount() throws AcerCloudException {
        return call(d -> d.<Integer>notServed("photo stream"));
    }

    public List<CcdiRpc.PicStreamQueryObject> queryPicStreamItem(String selection, String sort) throws AcerCloudException {
        return call(d -> d.picStream());
    }

    public List<CcdiRpc.PicStreamAlbumFields> queryPicStreamAlbum(String selection, String sort) throws AcerCloudException {
        return call(d -> d.<List<CcdiRpc.PicStreamAlbumFields>>notServed("photo stream"));
    }

    /** @param contentType 1 music tracks, 2 music albums, 3 photos, 4 videos, 7 photo albums */
    public List<MediaMetadata.MCAMetadataQueryObject> getRawMetaData(final long cloudPcId, String s1, String s2,
            final int contentType) throws AcerCloudException {
        return call(d -> d.media(cloudPcId, contentType));
    }

    public int updatePhotoSharingSettings(boolean enable) throws AcerCloudException {
        return call(d -> d.<Integer>notServed("photo sharing"));
    }

    public SharedFilesStoredObject sharedFilesStoreFile(String path, String metadata, String previewPath)
            throws AcerCloudException {
        return call(d -> d.<SharedFilesStoredObject>notServed("photo sharing"));
    }

    public int sharedFilesShareFile(long compId, String storedName, String emails) throws AcerCloudException {
        return call(d -> d.<Integer>notServed("photo sharing"));
    }

    public int sharedFilesUnShareFile(long compId, String storedName, String emails) throws AcerCloudException {
        return call(d -> d.<Integer>notServed("photo sharing"));
    }

    public int sharedFilesDeleteShareFile(long compId, String storedName) throws AcerCloudException {
        return call(d -> d.<Integer>notServed("photo sharing"));
    }

    public List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuerySharedByMe(String where, String order)
            throws AcerCloudException {
        return call(d -> d.<List<CcdiRpc.SharedFilesQueryObject>>notServed("photo sharing"));
    }

    public List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuerySharedWithMe(String where, String order)
            throws AcerCloudException {
        return call(d -> d.<List<CcdiRpc.SharedFilesQueryObject>>notServed("photo sharing"));
    }
}

package com.galdador.aop.serviceclient;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudNetworkException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import localccd.LocalCcd;

/**
 * Shared links of the signed-in user, kept by the daemon's share service; obtained from
 * CcdiClient.getFileShare(). Transfers run in the background and report through
 * OnTransferProgressListener with the request id that started them.
 */
public class FileShare {
    public static class FileShareInfo {
        public String fileId;
        public String fileName;
        public long fileSize;
        /** epoch seconds, decimal */
        public String createTime;
        public String expireTime;
        public String url;
        public String previewUrl;
        public String redirectUrl;
    }

    /** status in onFinish: 4 done, 8 error, 16 cancelled */
    public interface OnTransferProgressListener {
        void onStart(String requestId, long totalSize);
        void onProgress(String requestId, long transferredBytes);
        void onFinish(String requestId, int status);
    }

    private final LocalCcd mDaemon;

    FileShare(LocalCcd daemon) {
        mDaemon = daemon;
    }

    private static FileShareInfo toInfo(JSONObject share) {
        FileShareInfo info = new FileShareInfo();
        info.fileId = share.optString("fileId");
        info.fileName = share.optString("fileName");
        info.fileSize = share.optLong("fileSize");
        info.createTime = share.optString("createTime");
        info.expireTime = share.optString("expireTime");
        info.url = share.optString("url");
        info.previewUrl = share.optString("previewUrl");
        info.redirectUrl = share.optString("redirectUrl");
        return info;
    }

    private static AcerCloudException failed(LocalCcd.Failure e) {
        return new AcerCloudNetworkException(e.getMessage(), e.code);
    }

    /** A new, empty share; null when it can't be made. */
    public FileShareInfo create(String fileName) throws AcerCloudException {
        try {
            return toInfo(mDaemon.shareCreate(fileName));
        } catch (LocalCcd.Failure e) {
            throw failed(e);
        }
    }

    public void delete(String fileId) throws AcerCloudException {
        try {
            mDaemon.shareDelete(fileId);
        } catch (LocalCcd.Failure e) {
            throw failed(e);
        }
    }

    public List<FileShareInfo> list() throws AcerCloudException {
        List<FileShareInfo> list = new ArrayList<FileShareInfo>();
        try {
            for (JSONObject share : mDaemon.shares()) {
                list.add(toInfo(share));
            }
        } catch (LocalCcd.Failure e) {
            throw failed(e);
        }
        return list;
    }

    public FileShareInfo readFileMetadata(String fileId) throws AcerCloudException {
        try {
            return toInfo(mDaemon.share(fileId));
        } catch (LocalCcd.Failure e) {
            throw failed(e);
        }
    }

    /** Uploads a local file as the content of a share; returns the request id. */
    public String uploadAsync(String fileId, String fileName, String localPath, OnTransferProgressListener listener)
            throws AcerCloudException {
        return transfer(fileId, localPath, true, listener);
    }

    /** Downloads a share's content to destPath; returns the request id. */
    public String downloadAsync(String fileId, String destPath, OnTransferProgressListener listener)
            throws AcerCloudException {
        return transfer(fileId, destPath, false, listener);
    }

    private String transfer(String fileId, String localPath, boolean upload, final OnTransferProgressListener listener)
            throws AcerCloudException {
        try {
            return mDaemon.shareTransfer(fileId, localPath, upload, new LocalCcd.Progress() {
                public void onStart(String id, long total) {
                    listener.onStart(id, total);
                }

                public void onProgress(String id, long done) {
                    listener.onProgress(id, done);
                }

                public void onFinish(String id, int status) {
                    listener.onFinish(id, status);
                }
            });
        } catch (LocalCcd.Failure e) {
            throw failed(e);
        }
    }

    public boolean cancelAsyncTransferRequest(String requestId) throws AcerCloudException {
        return mDaemon.cancelShareTransfer(requestId);
    }
}

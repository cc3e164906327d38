/*
 * Refuses a fixed set of drive operations (move, copy, file permissions, search and remote launch)
 * when the target drive is the Internet Clipboard, and passes them to the superclass otherwise.
 * Each overridden method first calls checkUnsupportedFeature, which asks isInternetClipboard to
 * look up the drive's info by id and compare its class name and name. On a match an illegal-state
 * exception is thrown; on no match the call goes to the superclass with its arguments unchanged.
 * Operations not overridden here are not guarded.
 */
package com.galdador.aop.httpclient;

import android.content.Context;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;

class InternetClipboardDataset extends com.galdador.aop.httpclient.RemoteFileCore {
    private static final String FEATURE_NOT_SUPPORTED = "The feature is not supported for InternetClipboard.";
    /**
     * Runs the superclass setup with the context and title id, then replaces the log tag and sets
     * the request namespace to "/rf".
     */
    public InternetClipboardDataset(Context context, String titleId) {
        super(context, titleId);
        TAG = RemoteFileDataset.class.getSimpleName();
        mNamespace = "/rf"; // default name space
    }

    /**
     * Every override below follows the same two steps: the guard runs first, so a clipboard drive
     * is rejected before any superclass work starts.
     */
    @Override
    public boolean moveDirectory(long driveId, String newPath, String moveFrom) throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.moveDirectory(driveId, newPath, moveFrom);
    }
    @Override
    public boolean moveFile(long driveId, String newPath, String moveFrom) throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.moveFile(driveId, newPath, moveFrom);
    }
    @Override
    public boolean copyFile(long driveId, String newPath, String copyFrom) throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.copyFile(driveId, newPath, copyFrom);
    }
    @Override
    public boolean copyDirectory(long driveId, String newPath, String copyFrom) throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.copyDirectory(driveId, newPath, copyFrom);
    }
    @Override
    public boolean setFilePermission(long driveId, String filePath, boolean isReadOnly,
            boolean isHidden, boolean isSystem, boolean isArchive) throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.setFilePermission(driveId, filePath, isReadOnly, isHidden, isSystem, isArchive);
    }
    @Override
    public String startSearch(long driveId, String path, String searchString, boolean disableIndex, boolean recursive) throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.startSearch(driveId, path, searchString, disableIndex, recursive);
    }
    @Override
    public com.galdador.aop.httpclient.RemoteFileAccess.SearchResult getSearchResult(long driveId, String searchId, int startIndex,
            int maxPageSize) throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.getSearchResult(driveId, searchId, startIndex, maxPageSize);
    }
    @Override
    public boolean cancelSearch(long driveId, String searchId)
            throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.cancelSearch(driveId, searchId);
    }
    @Override
    public String launchRemoteExecutable(long driveId, String executableName, String appKey, String minimumVersion, String parameters)
            throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.launchRemoteExecutable(driveId, executableName, appKey, minimumVersion, parameters);
    }

    /**
     * For any other existing drive this returns silently; for an unknown drive id the lookup in
     * isInternetClipboard throws an illegal-argument error first.
     */
    private void checkUnsupportedFeature(long driveId) throws AcerCloudException{
        if(isInternetClipboard(driveId)) {
            throw new AcerCloudIllegalStateException(FEATURE_NOT_SUPPORTED);
        }
    }
    /**
     * Looks the drive up on every call, so each guarded operation costs one drive-info lookup
     * before its real work. A drive counts as the clipboard only when the class name is exactly
     * "Storage" and the name is exactly "Internet Clipboard"; the match is case-sensitive, so
     * "storage" gives false.
     */
    public boolean isInternetClipboard(long driveId) throws AcerCloudException{
        com.galdador.aop.httpclient.RemoteFileAccess.DriveInfo info = getDriveInfoByDriveId(driveId);
        if(info == null) {
            throw new AcerCloudIllegalArgumentException("drive id not existed.");
        }
        return "Storage".equals(info.className) && "Internet Clipboard".equals(info.name);
    }
}

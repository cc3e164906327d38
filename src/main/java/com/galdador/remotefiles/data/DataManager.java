/*
 * Abstract base for a file data source. Subclasses supply querying, delete, rename, move,
 * make-directory and path checks, while this class keeps the loaded file list and the navigation
 * stack they share. The current directory's title, type, category and device are all read from
 * that stack. SortingTask sorts mFileList on its own thread with mCurrentSortingType and then
 * hands the same list to a DataListener. generateDestPath builds a candidate destination path and
 * passes it to the subclass findPathExist, which answers through a Handler.
 */
package com.galdador.remotefiles.data;

import android.content.Context;
import android.os.Handler;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.utility.ListComparator;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.Utils;

import java.util.ArrayList;
import java.util.Collections;

public abstract class DataManager {
    /**
     * Sorted in place by sortFileListByType, and that same list object is what SortingTask passes
     * to the listener.
     */
    protected ArrayList<FileInfo> mFileList = new ArrayList<>();
    protected int mCurrentSortingType = Def.SORTING_TYPE_DEFAULT_VALUE;
    /**
     * Navigation stack: index 0 is the root, index 1 is the device when its category is
     * TYPE_DEVICE_ROOT, and the last entry is the current directory.
     */
    protected ArrayList<FileInfo> mDirPathList = new ArrayList<>();
    protected Context mContext = null;
    /**
     * Built with the initial sort type. sortFileListByType resets its value before each sort, so
     * later changes to mCurrentSortingType still take effect.
     */
    private ListComparator mListCmp = new ListComparator(mCurrentSortingType);

    public DataManager(Context context) {
        mContext = context;
    }

    public static interface onMakeDirectoryListener {
        public void onComplete(int error, String folderName);
    }

    public static interface onDeleteListener {
        public void onProgress(int errorCode, int status);

        public void onComplete(FileInfo fileItem, int status, boolean reQuery,
                int errorCode);
    }

    public static interface onMoveListener {
        public void onProgress(int errorCode, int status);

        public void onComplete(FileInfo fileItem, int status, boolean reQuery,
                int errorCode);
    }
    public abstract void queryFileList(FileInfo fileInfo, int queryType,
            DataListener listener, boolean forceQuery);
    public abstract FileInfo getRootFileItem();
    /**
     * Operations returning a Thread report progress and completion through the listener passed in.
     */
    public abstract Thread deleteFile(FileInfo fileItem, onDeleteListener listener);
    public abstract Thread deleteDirectory(FileInfo fileItem, onDeleteListener dListener);
    public abstract void deleteFileInfo(FileInfo fileItem, onDeleteListener dListener);
    public abstract Thread renameFile(FileInfo fileItem, String dstName, onMoveListener listener);
    public abstract Thread renameDirectory(FileInfo fileItem, String dstName, onMoveListener listener);
    public abstract void makeDirectory(String folderName, onMakeDirectoryListener listener);
    public abstract Thread moveFile(FileInfo fileItem, String dstPath, onMoveListener listener);
    public abstract Thread moveDirectory(FileInfo fileItem, String dstPath, onMoveListener listener);
    /**
     * generateDestPath calls this with a path that has no leading slash, TYPE_FILE or TYPE_FOLDER,
     * and the source's drive id; the answer goes to the Handler.
     */
    public abstract void findPathExist(String path, int type, long driveId, Handler handler);
    /**
     * The base class reports a device as always active.
     */
    public boolean hasActiveDevice() {
        return true;
    }
    public FileInfo getCurrentDevice() {
        // The device is always the second path entry; null when the stack has under two entries or
        // that entry is not category TYPE_DEVICE_ROOT.
        if (mDirPathList != null && mDirPathList.size() >= 2) {
            FileInfo devic = mDirPathList.get(1);
            if (devic != null && devic.getCategoryType() == Def.TYPE_DEVICE_ROOT)
                return devic;
        }

        return null;
    }

    /**
     * Joins the entries after the root, each prefixed with a backslash, e.g. [root, A, B] gives
     * "\A\B". TYPE_FAVORITE_UPLOAD and TYPE_SHARED_HISTORY show localized names instead of the
     * display name. A stack holding only the root yields its name with no backslash, and an empty
     * stack yields "".
     */
    public String getCurrentDirPath() {
        String dirPath = "";
        if (mDirPathList != null) {
            int dataSize = mDirPathList.size();
            if (dataSize > 1) {
                for (int i = 1; i < dataSize; ++i) {
                    FileInfo item = mDirPathList.get(i);
                    if (item.getType() == Def.TYPE_FAVORITE_UPLOAD)
                        dirPath = dirPath + "\\"
                                + mContext.getString(R.string.mobile_uploads);
                    else if (item.getType() == Def.TYPE_SHARED_HISTORY)
                        dirPath = dirPath + "\\"
                                + mContext.getString(R.string.shared_history);
                    else
                        dirPath = dirPath + "\\" + item.getDisplayName();
                }
            } else if (dataSize == 1) {
                FileInfo item = mDirPathList.get(0);
                if (item.getType() == Def.TYPE_FAVORITE_UPLOAD)
                    dirPath = mContext
                            .getString(R.string.mobile_uploads);
                else if (item.getType() == Def.TYPE_SHARED_HISTORY)
                    dirPath = mContext
                            .getString(R.string.shared_history);
                else
                    dirPath = item.getDisplayName();
            }
        }

        return dirPath;
    }

    /**
     * Uses the top entry with the same localized names as getCurrentDirPath. It yields null when
     * the stack is empty.
     */
    public String getCurrentDirTitle() {
        String dirTitle = null;
        int dataSize = mDirPathList.size();
        if (dataSize > 0) {
            FileInfo item = mDirPathList.get(dataSize - 1);
            if (item.getType() == Def.TYPE_FAVORITE_UPLOAD)
                dirTitle = mContext
                        .getString(R.string.mobile_uploads);
            else if (item.getType() == Def.TYPE_SHARED_HISTORY)
                dirTitle = mContext
                        .getString(R.string.shared_history);
            else
                dirTitle = item.getDisplayName();
        }

        return dirTitle;
    }

    public int getCurrentDirType() {
        // TYPE_UNKNOWN when the stack is empty or null.
        int dirType = Def.TYPE_UNKNOWN;
        if (mDirPathList != null && mDirPathList.size() > 0) {
            int dataSize = mDirPathList.size();
            FileInfo file = mDirPathList.get(dataSize - 1);
            dirType = file.getType();
        }

        return dirType;
    }

    /**
     * Category of the top entry. For example, a TYPE_FOLDER_SHORTCUT directory gives TYPE_FOLDER.
     */
    public int getCurrentDirCategoryType() {
        int dirType = Def.TYPE_UNKNOWN;
        if (mDirPathList != null && mDirPathList.size() > 0) {
            int dataSize = mDirPathList.size();
            FileInfo file = mDirPathList.get(dataSize - 1);
            dirType = file.getCategoryType();
        }

        return dirType;
    }

    /**
     * Returns the stack's top entry itself, or null when the stack is empty.
     */
    public FileInfo getCurrentDirItem() {
        FileInfo fileItem = null;
        if (mDirPathList != null && mDirPathList.size() > 0) {
            int dataSize = mDirPathList.size();
            fileItem = mDirPathList.get(dataSize - 1);
        }

        return fileItem;
    }

    /**
     * Drops everything above the root and keeps the same root object, e.g. [root, A, B] becomes
     * [root]. An empty stack stays empty.
     */
    public void clearDirItem() {
        if (mDirPathList != null && mDirPathList.size() > 0) {
            FileInfo rootFile = mDirPathList.get(0);
            mDirPathList.clear();
            mDirPathList.add(rootFile);
        }
    }

    /**
     * Returns the live stack, so any change a caller makes alters this manager's navigation state.
     */
    public ArrayList<FileInfo> getDirPathList() {
        return mDirPathList;
    }

    /**
     * The comparator must get the current sort value before Collections.sort, or the list is
     * ordered by a stale type.
     */
    protected void sortFileListByType() {
        mListCmp.setSortTypeValue(mCurrentSortingType);
        Collections.sort(mFileList, mListCmp);
    }

    /**
     * An inner class, so run works on the enclosing manager's mFileList and sort type. The
     * listener is called on this worker thread, not on the thread that created the task.
     */
    class SortingTask extends Thread {
        private DataListener mDataListener = null;
        public SortingTask(DataListener listener) {
            mDataListener = listener;
        }

        public void run() {
            super.run();
            sortFileListByType();
            if (mDataListener != null)
                mDataListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_NORMAL);
        }
    }

    /**
     * Returns without calling findPathExist if any argument is null.
     */
    public void generateDestPath(FileInfo sourceItemFileInfo,
            FileInfo destInfo, Handler handler) {
        if (sourceItemFileInfo == null || destInfo == null || handler == null)
            return;

        String fromDir = sourceItemFileInfo.getPath();
        // Shortcuts use their own location rather than getPath, which for folder and file
        // shortcuts resolves to the target path.
        if (sourceItemFileInfo.isShortCut())
            fromDir = sourceItemFileInfo.mCurrentDir + "/"
                    + sourceItemFileInfo.getName();

        int fType = Def.TYPE_FOLDER;
        // Anything Utils.isTypeFile rejects is checked as a folder.
        if (Utils.isTypeFile(sourceItemFileInfo)) {
            fType = Def.TYPE_FILE;
        }

        String fromDirName = Utils.getNameFromPath(fromDir);

        String toDir = destInfo.getPath();

        // Strips one leading slash. For a destination with a null mCurrentDir, getPath gives "/",
        // toDir becomes "", and a source "a.txt" yields "/a.txt". For "/backup" it yields
        // "backup/a.txt".
        if (toDir.startsWith("/"))
            toDir = toDir.substring(1);

        findPathExist(toDir + "/" + fromDirName, fType, sourceItemFileInfo.mDriveId, handler);
    }

    /**
     * Does nothing in the base class.
     */
    public void setCcdiClient(CcdiClient ccdiClient) {
    }
}

/*
 * Serves the remote file browser. It reads the device list, directory, desktop and zip listings
 * and search results from a remote file service, and runs delete, move, rename and make-directory
 * requests, each on its own worker thread that reports back through a listener or a Handler.
 * queryFileList moves the breadcrumb in mDirPathList and makes its last entry mCurrentDirItem, and
 * startQuery then picks the reader thread by that entry's type. Readers share mFileList, which
 * comes from DataManager along with the breadcrumb and sort state: they load rows from a per-drive
 * history table through a ContentResolver and report them as cache, then read pages from the
 * server, merge pending operation values and rewrite the table. setRemoteFileAccess and
 * setCcdiClient are expected to be called before any task runs; several tasks test for null and
 * report an error code instead.
 */
package com.galdador.remotefiles.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.httpclient.RemoteFileAccess;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.frag.RemoteFilesFrag;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.ListComparator;
import com.galdador.remotefiles.utility.ResponseParser;
import com.galdador.remotefiles.utility.Utils;

import org.apache.http.HttpStatus;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extends DataManager, which supplies mFileList, mDirPathList, mCurrentSortingType and the helpers
 * getCurrentDevice, getCurrentDirItem, clearDirItem and the no-argument sortFileListByType used
 * below. Most results arrive on a worker thread. queryFileList's unchanged-path case and
 * makeDirectory's missing-directory case call the listener on the caller's thread instead.
 */
public class RemoteDataManager extends DataManager {
    private static final String TAG = "RemoteDataManager";
    /**
     * Used for ContentResolver access to the cache tables, for string resources and for the
     * network helper. It is never reassigned after construction.
     */
    private Context mContext = null;
    /**
     * Set only through setRemoteFileAccess, and every remote call below goes through it. MoveTask
     * and DeleteTask use it without a null test, so it must be set before they start.
     */
    private RemoteFileAccess mRemoteFileAccess = null;
    /**
     * Holds whichever reader startQuery or readDeviceList last started (device list, directory or
     * desktop). A new query can therefore interrupt the old one through this single handle.
     */
    private Thread mReadDeviceInfoTask = null;
    /**
     * Handle for the current enterDirList check. A new call interrupts the previous check before
     * replacing it.
     */
    private Thread mEnterDirTask = null;
    /**
     * Handle for the running search. startSearch, cancelSearch and reset interrupt it, and that
     * interrupt also cancels the search on the server.
     */
    private Thread mSearchTask = null;
    /**
     * Zip reader handle, kept apart from mReadDeviceInfoTask so cancelReadZipFile can stop it
     * alone. queryFileList cancels it at the start of every query.
     */
    private Thread mReadZipFileTask = null;

    /**
     * Last breadcrumb entry, set by queryFileList, backToPreviousDir and backToRootDir. It is null
     * until the first query and after reset. makeDirectory and the readers' sort-key choice read
     * it, and queryHistoryCache takes its drive id for device status, so the readers expect it to
     * be non-null.
     */
    private FileInfo mCurrentDirItem;
    /**
     * Client used for the no-sync-mode test and for the device id in zip requests. Set by
     * setCcdiClient.
     */
    private CcdiClient mCcdiClient;
    /**
     * Last known device list, replaced by ReadDeviceListTask while it holds this list's monitor.
     * When fetching drives fails, the server path falls back to it with every device marked
     * disconnected.
     */
    private ArrayList<FileInfo> mDeviceList = new ArrayList<FileInfo>();

    /**
     * Last error text from a failing remote call. The directory and desktop readers reset it to
     * null before paging, and getErrorMessage exposes it to the UI.
     */
    private String errorMessage = null;
    /**
     * Handle for findPathExist, replaced on each call after the previous task is interrupted.
     * reset does not touch it.
     */
    private Thread mFindPathExistTask = null;

    /**
     * Reports connectivity and walled-garden state for the cache-versus-server choices made in the
     * readers.
     */
    private NetworkUtility mNetworkUtility;
    /**
     * Builds a manager with no remote access and no client set. setRemoteFileAccess and
     * setCcdiClient must follow before any query.
     */
    public RemoteDataManager(Context context) {
        super(context);
        mContext = context;
        mNetworkUtility = new NetworkUtility(context);
    }

    /**
     * Stops the four worker threads that can touch shared lists (reader, enter-directory, search,
     * zip), then empties every list and the current entry. interrupt only sets each task's flag,
     * and for SearchTask also cancels on the server. A task already inside a remote call finishes
     * that call, and most tasks test the flag after each remote step.
     */
    public void reset() {
        if (mReadDeviceInfoTask != null && mReadDeviceInfoTask.isAlive()) {
            mReadDeviceInfoTask.interrupt();
        }
        if (mEnterDirTask != null && mEnterDirTask.isAlive()) {
            mEnterDirTask.interrupt();
        }
        if (mSearchTask != null && mSearchTask.isAlive()) {
            mSearchTask.interrupt();
        }
        if (mReadZipFileTask != null && mReadZipFileTask.isAlive()) {
            mReadZipFileTask.interrupt();
        }

        mDeviceList.clear();
        errorMessage = null;
        mFileList.clear();
        mDirPathList.clear();
        mCurrentDirItem = null;
    }

    /*
     * called when back button pressed or back to the previous dir
     */
    public void backToPreviousDir() {
        // Drops the last breadcrumb entry and makes the new last one current. The list needs at
        // least two entries: [Devices, PC] becomes [Devices] with Devices current, while a
        // single-entry list makes the second call ask for index -1.
        mDirPathList.remove((mDirPathList.size() - 1));
        mCurrentDirItem = mDirPathList.get(mDirPathList.size() - 1);
    }

    /*
     * back to the root directory and clear directory list
     */
    public void backToRootDir() {
        // After clearDirItem, the first remaining breadcrumb entry, if any, becomes current. With
        // an empty list, mCurrentDirItem keeps its previous value.
        clearDirItem();
        if (mDirPathList != null && mDirPathList.size() > 0) {
            mCurrentDirItem = mDirPathList.get(0);
        }
    }

    /**
     * Moves the breadcrumb to queryItem and starts the matching reader, unless the same directory
     * is asked for again without isForceQuery. A repeated query only reports or re-sorts what
     * mFileList already holds.
     */
    @Override
    public void queryFileList(FileInfo queryItem, int sortingType, DataListener queryListener, boolean isForceQuery) {
        // Any running zip read is stopped first, even when the path is unchanged, so a pending zip
        // read does not keep running after the user moves on.
        cancelReadZipFile();
        // "Same directory" means the same drive id, the same type and equal path strings. A
        // different sort type alone does not count as a change.
        if (!isForceQuery && mCurrentDirItem != null && queryItem.mDriveId == mCurrentDirItem.mDriveId && queryItem.getType() == mCurrentDirItem.getType() && queryItem.getPath().equals(mCurrentDirItem.getPath())) {
            Log.i(TAG, "query path is not changed, no need to query, path =" + mCurrentDirItem.getPath());
            if (mCurrentSortingType == sortingType) {
                // A reader thread that is still alive reports on its own. NOCHANGE is therefore
                // sent only when no reader is running, and only when there is a listener.
                if ((mReadDeviceInfoTask == null || !mReadDeviceInfoTask.isAlive())
                        && queryListener != null) {
                    queryListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_NOCHANGE);
                }
            } else {
                // sorting type changed, sort the current list again
                mCurrentSortingType = sortingType;
                SortingTask sortTask = new SortingTask(queryListener);
                sortTask.start();
                Log.i(TAG, "sorting type is changed, start sorting");
            }
        } else {
            // The requested sort type is stored before the reader starts, because
            // ReadDirectoryTask and ReadDesktopDirectoryTask read mCurrentSortingType to pick the
            // server sort key.
            mCurrentSortingType = sortingType;
            int tmpsize = mDirPathList.size();
            // Going back to a crumb already in the list truncates everything after it. Example:
            // [Devices, PC, Docs, Work] queried with Docs becomes [Devices, PC, Docs]. contains
            // and indexOf rely on FileInfo.equals.
            if (mDirPathList.contains(queryItem)) {
                int tmpIndex = mDirPathList.indexOf(queryItem);
                for (int i = tmpsize - 1; i > tmpIndex; i--) {
                    mDirPathList.remove(i);
                }
            } else if (tmpsize >= 2
                    && queryItem.getCategoryType() == Def.TYPE_DEVICE_ROOT) {
                // Jumping from a deeper path to an entry whose category is TYPE_DEVICE_ROOT keeps
                // only the root at index 0 and adds queryItem, unless queryItem is itself
                // TYPE_DEVICE_ROOT, which leaves just [root]. Example: [Devices, PC, Docs] with a
                // notebook device entry gives [Devices, Notebook].
                FileInfo deviceItem = mDirPathList.get(0);
                mDirPathList.clear();
                mDirPathList.add(deviceItem);
                if (queryItem.getType() != Def.TYPE_DEVICE_ROOT) {
                    mDirPathList.add(queryItem);
                }
            } else {
                // Anything else is a step deeper, so queryItem is appended. Example: [Devices, PC]
                // plus Docs gives [Devices, PC, Docs].
                mDirPathList.add(queryItem);
            }
            tmpsize = mDirPathList.size();
            // The new current entry is always the last breadcrumb element, and startQuery reads it
            // to pick the task.
            mCurrentDirItem = mDirPathList.get(tmpsize - 1);
            startQuery(queryListener);
        }
    }

    @Override
    public void deleteFileInfo(FileInfo item, onDeleteListener dataListener) {
        // Starts a file delete (not a directory delete) and drops the thread handle. A null item
        // does nothing, and the listener is not called.
        if (item != null) {
            DeleteTask deleteTask = new DeleteTask(item, dataListener, false);
            deleteTask.start();
        }
    }

    @Override
    public void makeDirectory(String dirName, onMakeDirectoryListener makeDirListener) {
        // With no current directory, the listener hears RESPONSE_CONTENT_UNKNOWN at once on the
        // caller's thread. makeDirListener must not be null here.
        if (mCurrentDirItem == null) {
            makeDirListener.onComplete(Def.RESPONSE_CONTENT_UNKNOWN, dirName);
            return;
        }
        MakeDirectoryTask makeTask = new MakeDirectoryTask(dirName,
                makeDirListener);
        makeTask.start();
    }

    /**
     * Returns the started thread so callers can track or wait on it. A null item returns null with
     * no listener call.
     */
    @Override
    public Thread deleteFile(FileInfo deleteItem, onDeleteListener dataListener) {
        if (deleteItem == null) {
            return null;
        }

        DeleteTask deleteTask = new DeleteTask(deleteItem, dataListener, false);
        deleteTask.start();
        return deleteTask;
    }

    /**
     * Same as deleteFile, but the task calls the directory delete. Its report carries
     * ARG_TYPE_DIRECTORY unless the call failed with a conflict.
     */
    @Override
    public Thread deleteDirectory(FileInfo deleteItem, onDeleteListener dataListener) {
        if (deleteItem == null) {
            return null;
        }

        DeleteTask deleteTask = new DeleteTask(deleteItem, dataListener, true);
        deleteTask.start();
        return deleteTask;
    }

    /**
     * Moves one file to toPath on a worker thread, passing toPath to the server as given. A null
     * item or path returns null with no listener call.
     */
    @Override
    public Thread moveFile(FileInfo moveItem, String toPath, onMoveListener moveListener) {
        if (moveItem == null || toPath == null) {
            return null;
        }

        MoveTask moveTask = new MoveTask(moveItem, toPath, moveListener, false);
        moveTask.start();
        return moveTask;
    }

    /**
     * Directory variant of moveFile. The task calls the directory move and labels the result
     * ARG_TYPE_DIRECTORY.
     */
    @Override
    public Thread moveDirectory(FileInfo moveItem, String toPath, onMoveListener moveListener) {
        if (moveItem == null || toPath == null) {
            return null;
        }

        MoveTask moveTask = new MoveTask(moveItem, toPath, moveListener, true);
        moveTask.start();
        return moveTask;
    }

    /**
     * A rename uses the same server move call as moveFile. setToRenameType only changes the arg
     * reported to the listener, to ARG_FILE_OPER_RENAME.
     */
    @Override
    public Thread renameFile(FileInfo moveItem, String toPath, onMoveListener moveListener) {
        if (moveItem == null || toPath == null) {
            return null;
        }

        MoveTask moveTask = new MoveTask(moveItem, toPath, moveListener, false);
        moveTask.setToRenameType();
        moveTask.start();
        return moveTask;
    }


    /**
     * Directory rename: the directory move call plus the rename label, which takes precedence over
     * the directory label in MoveTask.
     */
    @Override
    public Thread renameDirectory(FileInfo moveItem, String toPath, onMoveListener moveListener) {
        if (moveItem == null || toPath == null) {
            return null;
        }

        MoveTask moveTask = new MoveTask(moveItem, toPath, moveListener, true);
        moveTask.setToRenameType();
        moveTask.start();
        return moveTask;
    }

    /**
     * One move or rename request. It is constructed on the caller's thread, makes a single remote
     * call in run, and then calls the listener once, on success or failure.
     */
    class MoveTask extends Thread {
        private FileInfo mFile;
        private String mNewPath;
        private onMoveListener mOnMoveListener;
        private boolean mIsDirectory = true;
        /**
         * Only mParam[0] is reported. It ends as 1 after a successful file move and stays 0 for
         * directories and failures.
         */
        private int[] mParam = {0,1};
        private boolean mIsRenameType = false;
        /**
         * Starts at Integer.MAX_VALUE, so the conflict test after the call is false unless the
         * network exception stored a real code.
         */
        private int mErrorCode = Integer.MAX_VALUE;
        /**
         * Message of a non-network library failure, kept on the task.
         */
        private String mErrorMessage = null;

        MoveTask(FileInfo file, String newPath, onMoveListener moveListener, boolean isDirectory) {
            mFile = file;
            mNewPath = newPath;
            mOnMoveListener = moveListener;
            mIsDirectory = isDirectory;
        }


        /**
         * Must be called before start. It only changes the arg sent to the listener, not the
         * remote call.
         */
        public void setToRenameType(){
            mIsRenameType = true;
        }

        @Override
        public void run() {
            boolean result = false;
            // Source path relative to the drive: parent directory plus display name, with the
            // first character cut. Example: mCurrentDir "/Docs" and name "a.txt" give
            // "/Docs/a.txt", then "Docs/a.txt".
            String frompath = mFile.mCurrentDir + "/" + mFile.getDisplayName();
            frompath = frompath.substring(1);
            String targetPath = mNewPath;

            try {
                if (mIsDirectory) {
                    // The argument order is drive id, then target path, then source path.
                    result = mRemoteFileAccess.moveDirectory(mFile.mDriveId,
                            targetPath, frompath);
                } else {
                    result = mRemoteFileAccess.moveFile(mFile.mDriveId,
                            targetPath, frompath);
                    // Counted only for files, so a successful directory move still reports 0 in
                    // the last argument.
                    if(result) mParam[0]++;
                }
            } catch (AcerCloudNetworkException e){
                // Network failures keep their code for the conflict test below, and result stays
                // false.
                mErrorCode = e.getErrorCode();
                if(e.getErrorCode() == HttpStatus.SC_CONFLICT){
                }
                e.printStackTrace();
            } catch (AcerCloudException e1) {
                // Other library failures leave mErrorCode at its sentinel. They are reported with
                // the normal file, rename or directory arg and result false.
                mErrorMessage = e1.getMessage();
                e1.printStackTrace();
            }

            int arg = RemoteFilesFrag.ARG_TYPE_FILE;
            // A failed call with SC_CONFLICT takes precedence over the rename and directory labels.
            // A successful call never reports that arg.
            if(!result  && mErrorCode == HttpStatus.SC_CONFLICT){
                arg = RemoteFilesFrag.ARG_FILE_OPER_NETWORK_TIMEOUT;
            }else if (mIsRenameType) {
                arg = RemoteFilesFrag.ARG_FILE_OPER_RENAME;
            } else if (mIsDirectory) {
                arg = RemoteFilesFrag.ARG_TYPE_DIRECTORY;
            }

            // There is no null test here, unlike in DeleteTask, so callers must pass a listener.
            mOnMoveListener.onComplete(mFile, arg , result, mParam[0]);
        }
    }


    /**
     * Resets the breadcrumb to just the device-list root. mCurrentDirItem is left as it was.
     */
    public void enterDeviceList(){
        mDirPathList.clear();
        FileInfo deviceRoot = getRootFileItem();
        mDirPathList.add(deviceRoot);
    }

    /**
     * Only one search runs at a time. The previous one is interrupted, which also cancels it on
     * the server from this thread, before a new SearchTask starts.
     */
    public void startSearch(long driveId, String keyword, ArrayList<String> pathList, Handler handler){
        if (mSearchTask != null && mSearchTask.isAlive()) {
            mSearchTask.interrupt();
        }
        mSearchTask = new SearchTask(driveId, keyword, pathList, handler);
        mSearchTask.start();
    }

    /**
     * Stops the running search. Its interrupt makes a blocking server cancel call on the calling
     * thread before flagging the task.
     */
    public void cancelSearch(){
        if (mSearchTask != null && mSearchTask.isAlive()) {
            mSearchTask.interrupt();
        }
    }

    /**
     * Validates and installs a full breadcrumb on a worker thread, and the Handler gets
     * MESSAGE_ENTER_DIRECTORY_COMPLETE or _FAILED. A newer call interrupts the older check, so the
     * older one stops at its next flag test.
     */
    public void enterDirList(ArrayList<FileInfo> pathList, Handler handler){
        if (mEnterDirTask !=null && mEnterDirTask.isAlive() ){
            mEnterDirTask.interrupt();
        }
        mEnterDirTask = new EnterDirTask(pathList, handler);
        mEnterDirTask.start();
    }

    /**
     * Starts a search for the first free name near filePath. The result arrives as
     * MESSAGE_FIND_PATH_EXIST_COMPLETE on handler unless the task is interrupted first.
     */
    @Override
    public void findPathExist(String filePath, int fileType, long driveId, Handler handler) {
        if (mFindPathExistTask !=null && mFindPathExistTask.isAlive() ){
            mFindPathExistTask.interrupt();
        }
        mFindPathExistTask = new FindPathExistTask(filePath, fileType, driveId, handler);
        mFindPathExistTask.start();
    }

    /**
     * Runs a server-side search over each path in pathList in turn, polls results page by page,
     * and posts the growing result list to mHandler: MESSAGE_GET_SEARCH_RESULT per page,
     * MESSAGE_GET_SEARCH_RESULT_COMPLETE when done, MESSAGE_GET_SEARCH_RESULT_FAILED with the
     * exception message on failure.
     */
    class SearchTask extends Thread {
        /**
         * Flag behind the isInterrupted override. run tests it between remote steps instead of the
         * thread's own interrupt status.
         */
        private boolean mIsTerminated = false;
        private long mDriveId = 0;
        private String mKeyword = "";
        private ArrayList<String> mPathList = null;
        private Handler mHandler = null;
        /**
         * Offset of the next result page for the current path. It is reset to 0 for each path and
         * advanced by the size of each page.
         */
        private int mResultIdx = 0;
        /**
         * Server id of the search in progress, overwritten for each path. It keeps its initial
         * value until the first startSearch returns, and interrupt passes whatever it holds to
         * cancelSearch.
         */
        private String mSearchId = "";
        /**
         * Every result found so far, across all pages and paths. Each posted message carries a
         * copy of it.
         */
        private ArrayList<FileInfo> mSearchFileList = null;
        public SearchTask(long driveId, String keyword, ArrayList<String> pathList, Handler handler){
            mDriveId = driveId;
            mKeyword = keyword;
            mPathList = pathList;
            mHandler = handler;
            mSearchFileList = new ArrayList<FileInfo>();
        }
        @Override
        public void interrupt() {
            // The flag is set before the server cancel, so run stops at its next check even if the
            // cancel call fails or takes long.
            mIsTerminated = true;
            try {
                boolean isCanceled = mRemoteFileAccess.cancelSearch(mDriveId, mSearchId);
                Log.i(TAG, "cancel search : " + isCanceled);
            } catch (AcerCloudException e) {
                Log.e(TAG, "cancel search error: " + e.getMessage());
            }
            // Also sets the real interrupt status, so a Thread.sleep in run() throws
            // InterruptedException and run() then posts MESSAGE_GET_SEARCH_RESULT_FAILED.
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {

            return mIsTerminated;
        }

        /**
         * Maps the server's type string to the FileInfo type. Names with extension "zip" get the
         * zip variants (TYPE_ZIP_SHORTCUT, TYPE_ZIP_FILE). Any other type string yields
         * TYPE_UNKNOWN. All comparisons are exact.
         */
        private int getTypeFromString(String name, String type){
            if (type.equals("shortcut")) {
                if (Utils.getFileExtension(name).equals("zip")) {
                    return Def.TYPE_ZIP_SHORTCUT;
                }
                return Def.TYPE_FOLDER_SHORTCUT;
            }else if(type.equals("dir")) {
                return Def.TYPE_FOLDER;
            }else if(type.equals("file")) {
                if (Utils.getFileExtension(name).equals("zip")) {
                    return Def.TYPE_ZIP_FILE;
                }
                return Def.TYPE_FILE;
            }
            return Def.TYPE_UNKNOWN;
        }

        /**
         * Writes one page of search results into the drive's history table so the entries can be
         * reopened from cache. Rows already present with the same date are left alone, rows with a
         * different date are deleted and inserted again, and new ids are inserted.
         */
        private void updateSearchResultToHistoryDB(ArrayList<FileInfo> fileList){
            String cacheIDSelection = null;

            // Example: files with ids 11 and 12 plus one folder give the selection "_id IN
            // (11,12)".
            for (FileInfo item : fileList){
                // Folder entries are left out of the lookup selection. They never match a row,
                // so they always stay in addList and are always inserted.
                if (item.getType() != Def.TYPE_FOLDER){
                    if (cacheIDSelection == null)
                        cacheIDSelection = "_id IN (" + item.mDBId;
                    else
                        cacheIDSelection += "," + item.mDBId;
                }
            }

            // With no non-folder item, the selection is closed with an empty id list. The query
            // still runs, and every item stays in addList.
            if (cacheIDSelection == null)
                cacheIDSelection = "_id IN (";
            cacheIDSelection += ")";
            ContentResolver cr = mContext.getContentResolver();
            Uri uri = Utils.buildHistoryTableUri(mDriveId);
            // A null cursor ends the method, so nothing is written for this page.
            Cursor cursor = cr.query(uri, Def.HistoryCacheProjection, cacheIDSelection, null, null);

            if (cursor == null) {
                Log.e(TAG, "updateHistoryDB, query cache cursor == null");
                return;
            }

            // Starts as every item of the page. Items whose stored row has the same date are
            // removed below, leaving only new or changed ones to insert.
            ArrayList<FileInfo> addList = new ArrayList<>(fileList);
            String tmpSelection = null;
            if (cursor.moveToFirst()) {
                do {
                    for (FileInfo item : fileList){
                        if (item.mDBId == cursor.getInt(Def.HistoryCacheColumn.ID_IDX.ordinal())){
                            // Different date: the old row joins the delete selection and the item
                            // stays in addList, so it is replaced by a fresh row.
                            if (item.mDate != cursor.getLong(Def.HistoryCacheColumn.DATE_REMOTE_IDX.ordinal())){
                                if (tmpSelection == null)
                                    tmpSelection = "_id IN (" + item.mDBId;
                                else
                                    tmpSelection = tmpSelection + "," + item.mDBId;
                            }else{
                                addList.remove(item);
                            }
                        }
                    }
                } while (cursor.moveToNext());
                if (tmpSelection != null) {
                    tmpSelection += ")";
                    // Deletes run before the inserts, so the reinserted rows do not meet old rows
                    // with the same id.
                    cr.delete(uri, tmpSelection, null);
                }
            }

            cursor.close();

            if (addList.size() > 0) {
                ContentValues[] cmv = new ContentValues[addList.size()];
                int itemIdx = 0;
                // Taken from the first item's mCurrentDir and written to every row of this page.
                int tmpDirHash = -1;
                for (FileInfo item : addList) {
                    cmv[itemIdx] = new ContentValues();

                    // The row id equals item.hashCode(), the same value run stored in mDBId, so
                    // later lookups by id match.
                    cmv[itemIdx].put("_id", item.hashCode());
                    cmv[itemIdx].put("display_name", item.getDisplayName());
                    cmv[itemIdx].put("name", item.getName());
                    cmv[itemIdx].put("date_remote", item.mDate);
                    cmv[itemIdx].put("size", item.mSize);
                    cmv[itemIdx].put("cur_directory", item.mCurrentDir);
                    if (tmpDirHash == -1) {
                        tmpDirHash = item.mCurrentDir.hashCode();
                    }
                    cmv[itemIdx].put("cur_directory_hash", tmpDirHash);
                    cmv[itemIdx].put("type", item.getType());
                    cmv[itemIdx].put("permission", item.getPermission());
                    if (item.isShortCut()) {
                        cmv[itemIdx].put("target_path", item.mTargetPath);
                    }
                    cmv[itemIdx].put("zip_encrypt", item.mZipEncryption ? 1 : 0);
                    cmv[itemIdx].put("zip_dir", item.mZipDir);
                    cmv[itemIdx].put("zip_password", item.mZipPassword);
                    cmv[itemIdx].put("request_id", item.mRequestId);
                    cmv[itemIdx].put("ids_in_zip", item.getIdsInZipString());

                    cmv[itemIdx].put("err_code", item.mPlugInErrCode);
                    itemIdx++;
                }

                try {
                    // Insert errors are logged and swallowed, and the search continues with the
                    // next page.
                    cr.bulkInsert(uri, cmv);
                } catch (Exception e) {
                    Log.e(TAG, "insert new added item error!");
                    e.printStackTrace();
                }
            }

        }

        /**
         * For each path: start a search, wait 500 ms, then fetch pages of up to MAX_SEARCH_COUNT
         * results from mResultIdx, posting the accumulated list after each page. Stops when the
         * server reports the search is no longer in progress. After all paths, sends
         * MESSAGE_GET_SEARCH_RESULT_COMPLETE and cancels the last search id.
         */
        @Override
        public void run() {
            // An empty or null keyword returns without sending any message, so the handler never
            // receives a completion or failure message for this search.
            if (mKeyword == null || mKeyword.length() <= 0) {
                return;
            }

            try {
                Log.i(TAG, "start search : \"" + mKeyword + "\"");
                // Paths are searched one after another with the same keyword, and their results
                // accumulate in mSearchFileList.
                for (String path : mPathList)
                {
                    Log.i(TAG, "start search path: \"" + path + "\"");
                    mResultIdx = 0;
                    // The keyword is wrapped in wildcards, so "rep" becomes "*rep*".
                    mSearchId = mRemoteFileAccess.startSearch(mDriveId,
                            path, "*" + mKeyword + "*", false, true);
                    Thread.sleep(500); // delay 500ms to query result after getting search ID
                    if (isInterrupted())
                    {
                        // This break leaves the path loop. MESSAGE_GET_SEARCH_RESULT_COMPLETE is
                        // still sent and the cancel below still runs.
                        break;
                    }

                    // Buffer for one page, cleared before each page so only that page goes to the
                    // history table.
                    ArrayList<FileInfo> resultList = new ArrayList<>();
                    while (true) {
                        if (isInterrupted())
                        {
                            break;
                        }

                        // Pages are requested from mResultIdx, with at most Def.MAX_SEARCH_COUNT
                        // entries each.
                        RemoteFileAccess.SearchResult result = mRemoteFileAccess
                                .getSearchResult(mDriveId, mSearchId,
                                        mResultIdx, Def.MAX_SEARCH_COUNT);
                        List<RemoteFileAccess.SearchFileInfo> searchFileList = result.results;
                        resultList.clear();

                        for (int i = 0; i < searchFileList.size(); i++) {
                            RemoteFileAccess.SearchFileInfo searchFile = searchFileList.get(i);
                            Log.i(TAG, "search result path: " + searchFile.path);
                            FileInfo file = new FileInfo();
                            String name = Utils.getNameFromPath(searchFile.path);
                            file.setName(name);
                            file.setDisplayName(name);
                            // lastChanged is divided by 1000 here, while convertFileListFromAOP
                            // stores lastChanged unchanged.
                            file.mDate = searchFile.lastChanged / 1000;
                            file.mSize = searchFile.size;
                            file.mDriveId = mDriveId;
                            file.mCurrentDir = Utils.getDirFromAbsolutePath(searchFile.path);
                            file.setType(getTypeFromString(file.getDisplayName(), searchFile.type));
                            file.setPermission(searchFile.isReadOnly, searchFile.isHidden, searchFile.isSystem, searchFile.isArchive);
                            // mDBId doubles as the history row id written by
                            // updateSearchResultToHistoryDB.
                            file.mDBId = file.hashCode();
                            resultList.add(file);
                        }

                        // mSearchFileList collects results across pages and paths. A copy of it is
                        // posted every time, so later pages do not change a list the receiver
                        // already holds.
                        mSearchFileList.addAll(resultList);
                        // Example: pages of 50 and 30 entries make the requests start at offsets
                        // 0, 50 and then 80.
                        mResultIdx += searchFileList.size();
                        updateSearchResultToHistoryDB(resultList);
                        Message msg = mHandler.obtainMessage(Def.MESSAGE_GET_SEARCH_RESULT, new ArrayList<FileInfo>(mSearchFileList));
                        mHandler.sendMessage(msg);
                        // One-second pause between polls. If the thread is interrupted while
                        // sleeping, control jumps to the InterruptedException handler.
                        Thread.sleep(1000);
                        // The final page, the one with searchInProgress false, is still stored and
                        // posted before the loop ends.
                        if (!result.searchInProgress) {
                            break;
                        }
                    }
                }

                mHandler.sendEmptyMessage(Def.MESSAGE_GET_SEARCH_RESULT_COMPLETE);
                boolean isCanceled = mRemoteFileAccess.cancelSearch(mDriveId, mSearchId);
                Log.i(TAG, "cancel search : " + isCanceled);
            } catch (AcerCloudException e) {
                Message msg = mHandler.obtainMessage(Def.MESSAGE_GET_SEARCH_RESULT_FAILED,
                        e.getMessage());
                mHandler.sendMessage(msg);
            } catch (InterruptedException e) {
                Message msg = mHandler.obtainMessage(Def.MESSAGE_GET_SEARCH_RESULT_FAILED, e.getMessage());
                mHandler.sendMessage(msg);
            }
        }
    }
    /*------------------------------------------------------------------*/
    private void startQuery(DataListener queryListener) {
        // Interrupts the previous directory, desktop or device-list reader before starting the
        // next, so an older reader stops at its next flag check instead of reporting old data.
        if (mReadDeviceInfoTask != null && mReadDeviceInfoTask.isAlive()) {
            mReadDeviceInfoTask.interrupt();
        }
        // Dispatches on the current breadcrumb entry's type. A type not listed starts nothing, and
        // the listener is never called.
        switch (mCurrentDirItem.getType()) {
            case Def.TYPE_DEVICE_ROOT:
                // The device root is the device list, read from the drive cache only.
                readDeviceList(queryListener, mFileList, true);
                break;
            case Def.TYPE_DEVICE_DESKTOP:
            case Def.TYPE_DEVICE_NOTEBOOK:
            case Def.TYPE_DEVICE_CLOUDNODE:
            case Def.TYPE_DEVICE_SYNCBOX:
            case Def.TYPE_DEVICE_IOTSTORAGE:
            case Def.TYPE_FAVORITE_UPLOAD:
            case Def.TYPE_LIBRARY_DOCUMENTS:
            case Def.TYPE_LIBRARY_MUSIC:
            case Def.TYPE_LIBRARY_PICTURES:
            case Def.TYPE_LIBRARY_VIDEOS:
            case Def.TYPE_LIBRARY_DEFAULT:
            case Def.TYPE_DRIVE:
            case Def.TYPE_DRIVE_CDROM:
            case Def.TYPE_DRIVE_REMOVALE:
            case Def.TYPE_FOLDER:
            case Def.TYPE_FOLDER_SHORTCUT: // shortcut folder, get the target
                // All of these types list a real directory path through ReadDirectoryTask, which
                // also adds virtual entries at a device's first layer.
                mReadDeviceInfoTask = new ReadDirectoryTask(mCurrentDirItem,
                        queryListener);
                mReadDeviceInfoTask.start();
                break;
            case Def.TYPE_FAVORITE_DESKTOP:
                // The desktop entry merges two server folders, a private one and a public one, so
                // it needs its own reader.
                mReadDeviceInfoTask = new ReadDesktopDirectoryTask(mCurrentDirItem, queryListener);
                mReadDeviceInfoTask.start();
                break;
            case Def.TYPE_ZIP_FILE:
            case Def.TYPE_ZIP_SHORTCUT:
            case Def.TYPE_ZIP_IN_ZIP:
            case Def.TYPE_FOLDER_IN_ZIP:
                // Zip types use mReadZipFileTask, which queryFileList cancels separately through
                // cancelReadZipFile.
                mReadZipFileTask = new ReadZipFileTask(mCurrentDirItem, queryListener);
                mReadZipFileTask.start();
                break;
            default:
                break;
        }
    }

    /*
     * reads the device list, from the drive cache or from the server
     */
    public void readDeviceList(DataListener queryListener,
            ArrayList<FileInfo> deviceListInfo, boolean isReadCache) {
        // Starts a device-list read. Unlike startQuery, this does not interrupt a running reader;
        // the handle just moves to the new task. With isReadCache true, the task does not use
        // deviceListInfo.
        mReadDeviceInfoTask = new ReadDeviceListTask(queryListener, deviceListInfo, isReadCache);
        mReadDeviceInfoTask.start();
    }

    /**
     * Reads the device list either from the drive_cache table only, or from the server. In the
     * server case it also rewrites drive_cache to match.
     */
    class ReadDeviceListTask extends Thread {
        boolean mIsTerminated = false;
        ArrayList<FileInfo> mDeviceListInfo = null;
        DataListener listener;
        /**
         * true: report the cached drives and return. false: fetch from the server and update the
         * cache.
         */
        boolean mReadCache = false;
        public ReadDeviceListTask(DataListener dataListener, ArrayList<FileInfo> fileList, boolean readCache) {
            this.listener = dataListener;
            mDeviceListInfo = fileList;
            mReadCache = readCache;
        }

        @Override
        public void interrupt() {
            // Sets the flag that run checks after its early steps. The thread's own interrupt
            // status is set as well.
            mIsTerminated = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsTerminated;
        }


        /**
         * Cache mode reports once from drive_cache and returns, and reports nothing when there are
         * no cache rows. Server mode fetches drives under the mDeviceList lock and reports, then
         * diffs the server list against the cached one and applies deletes, updates and inserts to
         * drive_cache.
         */
        @Override
        public void run() {
            boolean hasCache = false;
            Log.i(TAG, "ReadDeviceListTask start running with mReadCache: "+ mReadCache);

            // query the cache first
            ArrayList<RemoteFileAccess.DriveInfo> cacheDrives = new ArrayList<RemoteFileAccess.DriveInfo>();
            // Read in both modes, because server mode needs the cached rows later to work out
            // which drives were added, removed or changed.
            hasCache = queryCacheDrives(cacheDrives); // get the cached drive list
            Log.i(TAG, "Has drive cache: " + hasCache);

            // read cache data only
            if(mReadCache){
                // Without cached drives, cache mode returns without calling the listener.
                if (hasCache) {
                    // Connection states are rebuilt from scratch by insertDriveInfoToFileList
                    // below.
                    Utils.clearDeviceConnectionStateList();
                    ArrayList<FileInfo> cacheDeviceListInfo = new ArrayList<FileInfo>();
                    Log.i(TAG, "insert cached drive info to list");
                    insertDriveInfoToFileList(cacheDeviceListInfo, cacheDrives);
                    if (listener != null) {
                        // Having a cache is not enough. The network state picks the result: online
                        // and not walled-garden gives the sorted list with RESPONSE_CONTENT_NORMAL.
                        // Otherwise every device is marked status 1 and
                        // RESPONSE_CONTENT_LIMITED_NETWORK is reported.
                        if (mNetworkUtility.isNetworkConnected() &&
                                !mNetworkUtility.isWalledGardenConnection()) {
                            if (cacheDeviceListInfo.size() > 0) {
                                synchronized (mFileList) {
                                    sortFileListByType(cacheDeviceListInfo);
                                }
                                listener.onQueryComplete(cacheDeviceListInfo, Def.RESPONSE_CONTENT_NORMAL);
                            }else listener.onQueryComplete(cacheDeviceListInfo, Def.RESPONSE_CONTENT_NORMAL);
                        }else { // network or WalledGarden issue, set the disconnection state to device
                            for (FileInfo item: cacheDeviceListInfo) {
                                item.mDeviceStatus = 1;
                                Utils.updateDeviceConnectionState(false,item.mDriveId,item.mDeviceStatus);
                            }
                            listener.onQueryComplete(cacheDeviceListInfo, Def.RESPONSE_CONTENT_LIMITED_NETWORK);
                        }
                        // mDeviceList is refreshed from the cache copy only when a listener was
                        // given.
                        synchronized (mDeviceList) {
                            mDeviceList.clear();
                            mDeviceList.addAll(cacheDeviceListInfo);
                        }
                    }
                }
                return;
            }else{ // read from the server
                // Server mode needs both RemoteFileAccess and an output list. Otherwise it reports
                // a null list with RESPONSE_CONTENT_NORMAL.
                if (mRemoteFileAccess == null || mDeviceListInfo == null) {
                    if (listener != null) {
                        listener.onQueryComplete(null, Def.RESPONSE_CONTENT_NORMAL);
                    }
                    return;
                }

                if (isInterrupted()) {
                    return;
                }
            }

            /* query current devices from server and compare with the cached devices*/
            boolean isGetDrivesError = false;
            boolean isWalledGardenConnection = false;
            // The whole fetch, report and cache update hold the mDeviceList monitor, so a
            // cache-mode task copying into mDeviceList waits while a server read runs.
            synchronized (mDeviceList) {
                ArrayList<RemoteFileAccess.DriveInfo> drives = new ArrayList<RemoteFileAccess.DriveInfo>();
                try {
                    drives.addAll(mRemoteFileAccess.getDrives());
                } catch (AcerCloudIOException e) {
                    Log.e(TAG, "RemoteFileAccess get drives error: " + e.getMessage());
                    // Any I/O failure takes the offline branch below.
                    isGetDrivesError = true;

                    // walled garden connection (Wi-Fi without internet)
                    if(e.getErrorCode() == AopErrorCodes.Network.VPL_ERR_IO) {
                        isWalledGardenConnection = true;
                        Log.e(TAG, "RemoteFileAccess get drives is walledGarden: " + e.getMessage());
                    }
                } catch (AcerCloudException e) {
                    Log.e(TAG, "RemoteFileAccess get drives error: " + e.getMessage());
                    isGetDrivesError = true;
                }

                if (isGetDrivesError) {
                    // Offline: every known device is marked status 1, the last good list is copied
                    // out, and the browsed device in the breadcrumb also gets status 1.
                    if(mDeviceList != null){ // offline mode, set the device status to disconnected
                        for ( FileInfo item : mDeviceList){
                            item.mDeviceStatus = 1;
                            Utils.updateDeviceConnectionState(true, item.mDriveId, item.mDeviceStatus);
                        }
                        mDeviceListInfo.clear();
                        mDeviceListInfo.addAll(mDeviceList);

                        FileInfo currentDevice = getCurrentDevice();
                        if (currentDevice != null){ // set the current device to disconnection state
                            currentDevice.mDeviceStatus = 1;
                            // Writes breadcrumb slot 1, the entry after the root, so the
                            // breadcrumb must hold at least two entries whenever a current device
                            // exists.
                            mDirPathList.set(1, currentDevice);
                        }
                    }
                }else{ // get the new device list successfully
                    Log.i(TAG, "insert current drive info to list");
                    // Success: the output list and the connection states are rebuilt from the
                    // server drives.
                    mDeviceListInfo.clear();
                    Utils.clearDeviceConnectionStateList();
                    insertDriveInfoToFileList(mDeviceListInfo, drives);
                    if (isInterrupted()) {
                        return;
                    }

                    FileInfo currentDevice = getCurrentDevice();
                    if (currentDevice != null) { // sync the status of the device currently browsed
                        boolean isInCurrentDevice = false;
                        FileInfo tmpDevice = null;
                        for (FileInfo item : mDeviceListInfo) {
                            // The browsed device is found by hashCode, and only a status change is
                            // copied back into breadcrumb slot 1.
                            if (item.hashCode() == currentDevice.hashCode()) {
                                isInCurrentDevice = true;
                                tmpDevice = item;
                                break;
                            }
                        }
                        if (isInCurrentDevice) {
                            if (currentDevice.mDeviceStatus != tmpDevice.mDeviceStatus) {
                                currentDevice.mDeviceStatus = tmpDevice.mDeviceStatus;
                                mDirPathList.set(1, currentDevice);
                            }
                        }

                    }

                    // mDeviceList becomes the server list, which is the fallback for the next
                    // failed fetch.
                    if(mDeviceListInfo != null && mDeviceList != null){
                        mDeviceList.clear();
                        mDeviceList.addAll(mDeviceListInfo);
                    }
                }

                if (listener != null) {
                    // RESPONSE_CONTENT_LIMITED_NETWORK is used only when the list is empty during
                    // a walled-garden failure. Otherwise the sorted list is reported with
                    // RESPONSE_CONTENT_NORMAL, even when it is the offline copy.
                    if (mDeviceListInfo.size() == 0 && isWalledGardenConnection) {
                        // device list is 0 and it is walledGarden now
                        listener.onQueryComplete(mDeviceListInfo, Def.RESPONSE_CONTENT_LIMITED_NETWORK);
                    } else {
                        sortFileListByType(mDeviceListInfo);
                        listener.onQueryComplete(mDeviceListInfo, Def.RESPONSE_CONTENT_NORMAL);
                        // for GA
                        long deviceCount = mDeviceListInfo.size();
                        // An analytics event with the device count is sent only for non-empty
                        // lists.
                        if(deviceCount > 0) {
                            AnalyticsUtil.getInstance().sendEvent("device_query", "count", deviceCount);
                        }
                    }
                }

                // got the new device list successfully, update the cache data
                if(!isGetDrivesError) {
                    ArrayList<RemoteFileAccess.DriveInfo> deletedDrives = new ArrayList<RemoteFileAccess.DriveInfo>();
                    ArrayList<RemoteFileAccess.DriveInfo> modifiedDrives = new ArrayList<RemoteFileAccess.DriveInfo>();
                    ArrayList<RemoteFileAccess.DriveInfo> addedDrives = new ArrayList<RemoteFileAccess.DriveInfo>();

                    for (RemoteFileAccess.DriveInfo cacheDrive : cacheDrives) {
                        boolean inList = false;
                        for (RemoteFileAccess.DriveInfo drive : drives) {
                            if (drive.id == cacheDrive.id) {
                                inList = true;
                                if(drive.status != cacheDrive.status){ // update the device status
                                    modifiedDrives.add(drive);
                                }
                                break;
                            }
                        }

                        if (!inList) {
                            deletedDrives.add(cacheDrive);
                        }
                    }

                    for (RemoteFileAccess.DriveInfo drive : drives) {
                        boolean inCache = false;
                        for (RemoteFileAccess.DriveInfo cacheDrive : cacheDrives) {
                            if (drive.id == cacheDrive.id) {
                                inCache = true;
                            }
                        }
                        if (!inCache) {
                            addedDrives.add(drive);
                        }
                    }

                    // drive_cache is a table of the cache content provider. Failures of each
                    // statement are logged and ignored.
                    Uri uri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "drive_cache");
                    ContentResolver cr = mContext.getContentResolver();
                    if (!deletedDrives.isEmpty()) { // delete removed drive
                        // Example: deleted ids 1 and 5 build "_id in (1,5,"; the trailing comma is
                        // cut and ")" closes it, giving "_id in (1,5)".
                        String selection = "_id in (";
                        for (RemoteFileAccess.DriveInfo drive : deletedDrives) {
                            selection += drive.id + ",";
                        }
                        selection = selection.substring(0, selection.length() - 1);
                        selection += ")";

                        try {
                            cr.delete(uri, selection, null);
                        } catch (Exception e) {
                            Log.e(TAG, "Delete drive cache error!");
                            e.printStackTrace();
                        }
                    }

                    if (!modifiedDrives.isEmpty()) { // update modified drive status
                        for (RemoteFileAccess.DriveInfo drive : modifiedDrives) {
                            // One update per changed drive, rewriting name, class, OS version and
                            // status.
                            String selection = "_id=" + drive.id;
                            ContentValues values = new ContentValues();
                            values.put("_id", drive.id);
                            values.put("device_name", drive.name);
                            values.put("class_name", drive.className);
                            values.put("os_version", drive.osVersion);
                            values.put("status", drive.status);

                            try {
                                cr.update(uri, values, selection, null);
                            } catch (Exception e) {
                                Log.e(TAG, "Insert drive cache error!");
                                e.printStackTrace();
                            }
                        }
                    }

                    if (!addedDrives.isEmpty()) { // insert added drive
                        // New drives are written in one bulkInsert.
                        ContentValues[] cmv = new ContentValues[addedDrives.size()];
                        int index = 0;
                        for (RemoteFileAccess.DriveInfo drive : addedDrives) {
                            cmv[index] = new ContentValues();
                            cmv[index].put("_id", drive.id);
                            cmv[index].put("device_name", drive.name);
                            cmv[index].put("class_name", drive.className);
                            cmv[index].put("os_version", drive.osVersion);
                            cmv[index].put("status", drive.status);
                            index++;
                        }

                        try {
                            cr.bulkInsert(uri, cmv);
                        } catch (Exception e) {
                            Log.e(TAG, "Insert drive cache error!");
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Fills drives from drive_cache and returns true only when there was at least one row and
         * every row was read. On a read error, the rows before it stay in drives but the result is
         * false. An empty table also returns false.
         */
        private boolean queryCacheDrives(ArrayList<RemoteFileAccess.DriveInfo> drives){
            boolean result = false;
            drives.clear();
            Uri uri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "drive_cache");

            Cursor cursor = mContext.getContentResolver().query(uri,
                    Def.DriveCacheProjection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                boolean isOK = true;
                try {
                    do {
                        try {
                            RemoteFileAccess.DriveInfo drive = new RemoteFileAccess.DriveInfo();
                            drive.id = cursor
                                    .getLong(Def.DriveCacheColumn.DRIVE_ID_IDX
                                            .ordinal());
                            drive.name = cursor
                                    .getString(Def.DriveCacheColumn.DRIVE_NAME_IDX
                                            .ordinal());
                            drive.className = cursor
                                    .getString(Def.DriveCacheColumn.CLASS_NAME_IDX
                                            .ordinal());
                            drive.osVersion = cursor
                                    .getString(Def.DriveCacheColumn.OS_VERSION_IDX
                                            .ordinal());
                            drive.status = cursor
                                    .getInt(Def.DriveCacheColumn.STATUS_IDX
                                            .ordinal());
                            drives.add(drive);
                        } catch (Exception ee) {
                            isOK = false;
                            ee.printStackTrace();
                            break;
                        }
                    } while (cursor.moveToNext());
                } finally {
                    // The cursor is closed in finally, so a read error does not leave it open.
                    cursor.close();
                }
                result = isOK;
            } else if (cursor != null) {
                cursor.close();
            }
            return result;
        }

        /**
         * Converts each drive into a FileInfo and records its connection state. Class "Syncbox"
         * always gets the name "abBox" and TYPE_DEVICE_SYNCBOX. drive.className must not be null
         * because equals is called on it.
         */
        private void insertDriveInfoToFileList(ArrayList<FileInfo> fileList,
                ArrayList<RemoteFileAccess.DriveInfo> drives) {
            for (RemoteFileAccess.DriveInfo drive : drives) {
                Log.i(TAG, "insertDriveInfoToFileList, drive name: " + drive.name
                        + ", class name: " + drive.className + ", id:" + drive.id
                        + ", status = " + drive.status);
                FileInfo file = null;
                if (drive.className.equals("Syncbox")) {
                    file = new FileInfo("abBox", null, 0, 0, Def.TYPE_DEVICE_SYNCBOX);
                } else {
                    file = new FileInfo(drive.name, null, 0, 0,
                            Utils.getDriveTypeByClass(drive.className));
                }
                file.mDriveId = drive.id;
                file.mDeviceStatus = drive.status;
                fileList.add(file);
                // The connection state recorded here is what the directory readers later test with
                // Utils.getDeviceConnectionState.
                Utils.updateDeviceConnectionState(true, file.mDriveId, file.mDeviceStatus);
            }
        }

    }


    /**
     * Finds the first free path by trying fileName + " (n)" for n = 1, 2, ... and posts it with
     * MESSAGE_FIND_PATH_EXIST_COMPLETE. Example: with fileName "dir/report" and ext "txt",
     * TYPE_FILE tries "dir/report (1).txt", then "dir/report (2).txt".
     */
    private class FindPathExistTask extends Thread {
        /**
         * Starts as the requested path and is rewritten with each candidate. Its final value is
         * what gets posted.
         */
        private String mFilePath = null;
        private int mFileType = Def.TYPE_UNKNOWN;
        private long mDriveId = -1;
        private Handler mHandler;

        private FindPathExistTask(String filePath, int fileType, long driveId, Handler handler) {
            mFilePath = filePath;
            mFileType = fileType;
            mDriveId = driveId;
            mHandler = handler;
        }

        @Override
        public void interrupt() {
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return super.isInterrupted();
        }

        @Override
        public void run() {
            // Thread.run with no Runnable target does nothing, and the search follows.
            super.run();
            int idx = 1;
            // The base name and the extension are taken once from the original path, so every
            // candidate numbers the original name rather than the previous candidate.
            String fileName = Utils.getDirFromPath(mFilePath) + Utils.getFileName(mFilePath);
            String ext = Utils.getFileExtension(mFilePath);
            boolean exists = false;
            do {
                // The first pass tests the original path. If it is free, it is posted unchanged.
                exists = isPathExist(mFilePath, mFileType, mDriveId);
                if (!exists) {
                    break;
                }
                // Folders get no extension. Other types keep the extension when there is one.
                if (mFileType == Def.TYPE_FOLDER){
                    mFilePath = fileName + " (" + idx + ")";
                } else if(mFileType == Def.TYPE_FILE )
                {   mFilePath = fileName + " (" + idx + ")." + ext;
                } else {
                    mFilePath = TextUtils.isEmpty(ext) ? fileName + " (" + idx + ")"
                            : fileName + " (" + idx + ")." + ext;
                }
                idx++;
            } while (exists && !isInterrupted());


            Message msg = mHandler.obtainMessage(Def.MESSAGE_FIND_PATH_EXIST_COMPLETE,
                    mFilePath);
            // An interrupt during the loop suppresses the message, so the handler hears nothing
            // for a cancelled lookup.
            if (msg != null && !isInterrupted()) {
                mHandler.sendMessage(msg);
            }
        }

        /**
         * For TYPE_DEVICE_SYNCBOX the test is whether readDirectoryMetadata returns a non-empty
         * string. Otherwise readFileMetadata must return non-hidden metadata. Any exception counts
         * as "does not exist", so a failed lookup reports the name as free.
         */
        private boolean isPathExist(String path, int fileType, long driveId) {
            if (fileType == Def.TYPE_DEVICE_SYNCBOX) {
                try {
                    path = mRemoteFileAccess.readDirectoryMetadata(driveId, path);
                } catch (AcerCloudException e) {
                    Log.e(TAG, "read syncbox file path error: " + e.getMessage());
                    return false;
                }

                if (path == null || path.length() <= 0) {
                    return false;
                }

            } else {
                if (path == null || path.length() <= 0) {
                    return false;
                }

                // The leading slash is removed unless the path is just "/". Example: "/Docs/a.txt"
                // is looked up as "Docs/a.txt".
                if (path.startsWith("/") && path.length() > 1) {
                    path = path.substring(1);
                }

                RemoteFileAccess.FileMetadata meta = null;
                try {
                    meta = mRemoteFileAccess.readFileMetadata(driveId, path);
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }


                // Hidden entries count as free, so a hidden file's name can be offered as the new
                // path.
                if (meta == null || meta.isHidden) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Checks a whole breadcrumb before installing it in mDirPathList: the syncbox device must
     * still exist and the last entry must exist. Sends MESSAGE_ENTER_DIRECTORY_FAILED on failure
     * and MESSAGE_ENTER_DIRECTORY_COMPLETE on success. When interrupted it returns without a
     * message.
     */
    class EnterDirTask extends Thread{
        /**
         * Flag behind the isInterrupted override, tested between the remote checks in run.
         */
        private boolean mIsTerminated = false;
        /**
         * Candidate breadcrumb. Index 1 decides the device checks, and the last entry is the
         * directory whose existence is tested.
         */
        private ArrayList<FileInfo> mDirList = null;
        private Handler mHandler;

        public EnterDirTask(ArrayList<FileInfo> dirList, Handler handler){
            mDirList = dirList;
            mHandler = handler;
        }

        @Override
        public void interrupt() {
            mIsTerminated = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {

            return mIsTerminated;
        }

        /**
         * Tests only the last entry of mDirList. mDirList must hold at least two entries here,
         * since index 1 decides between the syncbox and metadata checks.
         */
        private boolean isPathExist(){
            FileInfo tmpItem = mDirList.get(mDirList.size() -1);
            String path;
            if ( mDirList.get(1).getType() == Def.TYPE_DEVICE_SYNCBOX) {
                try {
                    // For a syncbox device, the unstripped path goes to readDirectoryMetadata, and
                    // any exception counts as missing.
                    path = mRemoteFileAccess.readDirectoryMetadata(tmpItem.mDriveId, tmpItem.getPath());
                } catch (AcerCloudException e) {
                    Log.e(TAG, "read syncbox file path error: " + e.getMessage());
                    return false;
                }

                if (path == null || path.length() <= 0) {
                    return false;
                }

            } else {
                path = tmpItem.getPath();
                if (path == null || path.length() <= 0) {
                    return false;
                }

                // As in FindPathExistTask, the leading slash is dropped unless the path is "/".
                if (path.startsWith("/") && path.length() > 1) {
                    path = path.substring(1);
                }

                RemoteFileAccess.FileMetadata meta = null;
                try {
                    meta = mRemoteFileAccess.readFileMetadata(tmpItem.mDriveId, path);
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }


                if (meta == null || meta.isHidden) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Returns true only when the device at index 1 is TYPE_DEVICE_SYNCBOX, the drive list was
         * fetched non-empty, and no drive has class "Syncbox". A failed or empty fetch is treated
         * as "syncbox still exists".
         */
        private boolean enterNonExistSynbox(){
            // A list shorter than two entries, or missing remote access, leaves nothing to test,
            // so the answer is false.
            if (mDirList.size() < 2 || mRemoteFileAccess == null){
                return false;
            }

            FileInfo device = mDirList.get(1);
            if (device != null && device.getType() == Def.TYPE_DEVICE_SYNCBOX){
                ArrayList<RemoteFileAccess.DriveInfo> drives = new ArrayList<RemoteFileAccess.DriveInfo>();
                try {
                    drives.addAll(mRemoteFileAccess.getDrives());
                } catch (AcerCloudException e) {
                    Log.e(TAG, "RemoteFileAccess get drives error: " + e.getMessage());
                }

                if (drives.size() > 0){
                    boolean isExistSyncbox = false;
                    for (RemoteFileAccess.DriveInfo drive : drives){
                        if (drive.className.equals("Syncbox")) {
                            isExistSyncbox = true;
                            break;
                        }
                    }

                    if (!isExistSyncbox){
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public void run() {

            // An empty or null list returns with no message.
            if (mDirList == null || mDirList.size() <= 0){
                return;
            }

            // Missing remote access is reported as a failure, unlike an interrupt, which returns
            // silently.
            if (mRemoteFileAccess == null) {
                Log.e(TAG, "RemoteFileAccess error !!");
                mHandler.sendEmptyMessage(Def.MESSAGE_ENTER_DIRECTORY_FAILED);
                return;
            }

            if ( isInterrupted() ){
                Log.i(TAG, "EnterDirTask interrupted!");
                return;
            }

            /*check that the syncbox being entered still exists*/
            if (enterNonExistSynbox() ){
                Log.w(TAG, "Entered syncbox but syncbox is not exist !!");
                mHandler.sendEmptyMessage(Def.MESSAGE_ENTER_DIRECTORY_FAILED);
                return;
            }

            if ( isInterrupted() ){
                Log.i(TAG, "EnterDirTask interrupted!");
                return;
            }

            if ( !isPathExist() ){
                Log.w(TAG, "Entered dir is not exist !!");
                mHandler.sendEmptyMessage(Def.MESSAGE_ENTER_DIRECTORY_FAILED);
                return;
            }

            if ( isInterrupted() ){
                Log.i(TAG, "EnterDirTask interrupted!");
                return;
            }

            // The shared breadcrumb is replaced wholesale only after every check passes.
            // mCurrentDirItem is not updated here.
            mDirPathList.clear();
            mDirPathList.addAll(mDirList);
            FileInfo curDir = getCurrentDirItem();
            // Device status comes from the shared connection state. If the current entry disagrees
            // with it, every breadcrumb entry takes the new value.
            int deviceStatus = Utils.getDeviceConnectionState(curDir.mDriveId);
            if(curDir != null && curDir.mDeviceStatus != deviceStatus){
                for(FileInfo file : mDirPathList){
                    file.mDeviceStatus = deviceStatus;
                }
            }
            mHandler.sendEmptyMessage(Def.MESSAGE_ENTER_DIRECTORY_COMPLETE);
        }
    }

    /**
     * Deletes one file or directory on the server, clears its history rows, and reports to the
     * listener once.
     */
    class DeleteTask extends Thread {
        private boolean mIsDirectory = true;
        FileInfo deleteItem;
        onDeleteListener mListener = null;
        /**
         * Only mParam[0] is reported: 1 after a successful file delete, otherwise 0.
         */
        private int[] mParam = {0,1};
        private int mErrorCode = Integer.MAX_VALUE;
        public DeleteTask(FileInfo item, onDeleteListener dataListener, boolean isDirectory) {
            deleteItem = item;
            mListener = dataListener;
            mIsDirectory = isDirectory;
        }

        @Override
        public void run() {
            boolean result = false;
            // Same path rule as MoveTask: parent directory plus display name, with the first
            // character cut. Example: "/Docs" and "a.txt" give "Docs/a.txt".
            String path = deleteItem.mCurrentDir + "/"
                    + deleteItem.getDisplayName();
            path = path.substring(1);
            try {
                if (mIsDirectory) {
                    result = mRemoteFileAccess.deleteDirectory(
                            deleteItem.mDriveId, path);
                    mIsDirectory = true;
                } else {
                    result = mRemoteFileAccess.deleteFile(deleteItem.mDriveId,
                            path);
                    mIsDirectory = false;
                    if(result) mParam[0]++;
                }
            } catch (AcerCloudNetworkException e){
                mErrorCode = e.getErrorCode();
                if(e.getErrorCode() == HttpStatus.SC_CONFLICT){
                }
                e.printStackTrace();
            } catch (AcerCloudException e1) {
                e1.printStackTrace();
            }

            // History rows are removed whether or not the server call succeeded, so a failed
            // delete also drops the item from the cache until the next read.
            deleteHistoryCacheByFileInfo(deleteItem);
            int arg = RemoteFilesFrag.ARG_TYPE_FILE;
            // An SC_CONFLICT failure is reported with the network-timeout arg, checked before the
            // directory label.
            if(!result  && mErrorCode == HttpStatus.SC_CONFLICT){
                arg = RemoteFilesFrag.ARG_FILE_OPER_NETWORK_TIMEOUT;
            }else if (mIsDirectory) {
                arg = RemoteFilesFrag.ARG_TYPE_DIRECTORY;
            }
            // The listener is optional here.
            if (mListener != null) {
                mListener.onComplete(deleteItem, arg, result, mParam[0]);
            }
        }
    }

    /*
     * Make directory Thread
     */
    class MakeDirectoryTask extends Thread {
        /**
         * Name of the new folder, appended to the current directory's path in run.
         */
        String directoryName = null;
        onMakeDirectoryListener mListener = null;

        public MakeDirectoryTask(String dirName,
                onMakeDirectoryListener makeDirListener) {
            mListener = makeDirListener;
            directoryName = dirName;
        }

        @Override
        public void run() {
            // Without a listener nothing is done at all, not even the server call.
            if (mListener == null) {
                return;
            }

            int result = Def.RESPONSE_CONTENT_UNKNOWN;
            if (mRemoteFileAccess == null || mCurrentDirItem == null
                    || directoryName == null) {
                mListener.onComplete(result, directoryName);
                return;
            }

            // Example: current path "/Docs" and name "New" give "/Docs/New", then "Docs/New".
            String path = mCurrentDirItem.getPath() + "/" + directoryName;
            if (path.startsWith("/")) {
                path = path.substring(1);
            }

            // check and create mobile upload directory if needed
            if (path.startsWith("[USERPROFILE]/Mobile Uploads")) {
                try {
                    boolean mobileUploadExist = mRemoteFileAccess.makeDirectory(
                            mCurrentDirItem.mDriveId,
                            "[USERPROFILE]/Mobile Uploads");
                    if (!mobileUploadExist) {
                        Log.e(TAG, "makeDirectory fail: [USERPROFILE]/Mobile Uploads");
                        mListener.onComplete(result, directoryName);
                        return;
                    }
                    Log.i(TAG, "makeDirectory success: [USERPROFILE]/Mobile Uploads");
                } catch (AcerCloudNetworkException e) {
                    if (e.getErrorCode() == HttpStatus.SC_CONFLICT) {
                        Log.i(TAG,
                                "[USERPROFILE]/Mobile Uploads is existed, do not need to make directory");
                    }
                } catch (AcerCloudException e) {
                    Log.e(TAG, "makeDirectory fail: [USERPROFILE]/Mobile Uploads");
                    e.printStackTrace();
                    mListener.onComplete(result, directoryName);
                    return;
                }
            }

            try {
                boolean isSuccess = mRemoteFileAccess.makeDirectory(
                        mCurrentDirItem.mDriveId, path);
                if (isSuccess) {
                    // A null metadata result leaves result at RESPONSE_CONTENT_UNKNOWN even though
                    // the server created the directory.
                    RemoteFileAccess.FileMetadata meta = mRemoteFileAccess.readFileMetadata(
                            mCurrentDirItem.mDriveId, path);
                    if (meta != null) {
                        FileInfo item = new FileInfo();
                        item.setName(meta.name);
                        item.setDisplayName(meta.name);
                        item.mSize = meta.size;
                        item.setPermission(meta.isReadOnly, meta.isHidden,
                                meta.isSystem, meta.isArchive);
                        item.setType(Def.TYPE_FOLDER);
                        item.mCurrentDir = mCurrentDirItem.getPath();
                        item.mDriveId = mCurrentDirItem.mDriveId;
                        item.mDBId = item.hashCode();
                        // The new folder entry is appended to mDirPathList, the breadcrumb list,
                        // and not to mFileList.
                        mDirPathList.add(item);
                        result = Def.RESPONSE_CONTENT_NORMAL;
                    }
                } else {
                    result = Def.RESPONSE_CONTENT_UNKNOWN;
                }
            } catch (AcerCloudNetworkException e) {
                e.printStackTrace();

                errorMessage = e.getMessage();
                int errorCode = e.getErrorCode();
                Log.e(TAG, "makeDirectory error, error code : " + errorCode
                        + ", message : " + errorMessage);
                // 400 and 401 map to RESPONSE_CONTENT_ACCESS_DISABLE, and every other code to
                // RESPONSE_CONTENT_UNKNOWN.
                switch (errorCode) {
                case HttpStatus.SC_BAD_REQUEST:
                case HttpStatus.SC_UNAUTHORIZED:
                    result = Def.RESPONSE_CONTENT_ACCESS_DISABLE;
                    break;
                default:
                    result = Def.RESPONSE_CONTENT_UNKNOWN;
                    break;
                }
            } catch (AcerCloudException e1) {
                result = Def.RESPONSE_CONTENT_UNKNOWN;
                e1.printStackTrace();
            }

            // Once a listener exists, it is called exactly once on every path through run.
            mListener.onComplete(result, directoryName);
        }
    }

    /**
     * Lists the desktop entry by merging the private "Desktop" and "Public_Desktop" folders.
     * Cached rows of both come first, then the first page of each, then further pages until both
     * run out, with each page merged into mFileList and reported.
     */
    class ReadDesktopDirectoryTask extends Thread {
        private FileInfo mFile = null;
        private DataListener mListener = null;
        private boolean mIsTerminated = false;
        private boolean mHasPrivateDesktopCache = false;
        private boolean mHasPublicDesktopCache = false;
        private boolean mHasCache = false;
        /**
         * First page size. A full first page of 100 entries means more may follow.
         */
        private long mReadFirstThreshold = 100L;
        /**
         * Page size for the later requests.
         */
        private long mReadRestThreshold = 1000L;
        /**
         * Last result of each folder's read. Both must be RESPONSE_CONTENT_NORMAL for reading to
         * go on.
         */
        private int readPrivateResult = Def.RESPONSE_CONTENT_UNKNOWN;
        private int readPublicResult = Def.RESPONSE_CONTENT_UNKNOWN;

        public ReadDesktopDirectoryTask(FileInfo file,
                DataListener listener) {
            mFile = file;
            mListener = listener;
        }

        @Override
        public void interrupt() {
            mIsTerminated = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsTerminated;
        }

        @Override
        public void run() {
            // Missing clients end the read with RESPONSE_CONTENT_UNKNOWN and whatever mFileList
            // already holds.
            if (mCcdiClient == null || mRemoteFileAccess == null) {
                Log.e(TAG, "mCcdiClient or mRemoteFileAccess error!");
                if (mListener != null) {
                    mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_UNKNOWN);
                }
                return;
            }
            /*************************************************************************************/
            // get cache data first, no matter if the network or sync mode is on or not
            ArrayList<FileInfo> privateCacheFileList = new ArrayList<FileInfo>();
            ArrayList<FileInfo> publicCacheFileList = new ArrayList<FileInfo>();
            synchronized (mFileList) {
                // Cached rows of both desktops are merged. If either has cache, they are shown
                // with RESPONSE_CONTENT_CACHE before any network call.
                mFileList.clear();
                // query private desktop cache
                mHasPrivateDesktopCache = queryHistoryCache(
                        privateCacheFileList, mFile.mDriveId, "Desktop", mFile.getType());
                if (mHasPrivateDesktopCache){
                    mFileList.addAll(privateCacheFileList);
                }

                // query public desktop cache
                mHasPublicDesktopCache = queryHistoryCache(
                        publicCacheFileList, mFile.mDriveId, "Public_Desktop", mFile.getType());
                if (mHasPublicDesktopCache){
                    mFileList.addAll(publicCacheFileList);
                }

                mHasCache = mHasPrivateDesktopCache | mHasPublicDesktopCache;

                if (isInterrupted()) {
                    Log.i(TAG, "Read Desktop Cache interrupted!");
                    return;
                }

                // Without a cache, the list is emptied so the server pages start clean.
                if (mHasCache) {
                    sortFileListByType();
                    if (mListener != null) {
                        mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_CACHE);
                    }
                }else{
                    mFileList.clear();
                }
            }

            // Offline, no-sync mode or a device state other than 2 ends the read here.
            // queryCompressingFileFromDB appends pending rows. The listener hears
            // RESPONSE_CONTENT_UNKNOWN only when no cache was shown, so a cached listing stays on
            // screen.
            if (!mNetworkUtility.isNetworkConnected()
                    || Sys.isNoSyncMode(mContext, mCcdiClient)
                    || Utils.getDeviceConnectionState(mFile.mDriveId) != 2) {
                Log.e(TAG, "network, sync mode, device status error!");
                ArrayList<String> pathList = new ArrayList<String>();
                pathList.add("Desktop");
                pathList.add("Public_Desktop");
                queryCompressingFileFromDB(pathList, mFile.mDriveId);
                // do not clear the mFileList when get error if it have cache
                if(!mHasCache && mListener !=null){
                    mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_UNKNOWN);
                }
                return;
            }

            /*************************************************************************************/
            long index = 1;
            /***************
             * 1> read the first page of the private desktop
             * 2> read the first page of the public desktop
             * 3> read the rest pages of both desktops
             ***********************/
            errorMessage = null;

            // The server sort key is "time" for sort type 34, "size" for 36, and "alpha"
            // otherwise. TYPE_DEVICE_ROOT-category directories are always read "alpha". The
            // category comes from mCurrentDirItem, not mFile.
            String sortBy = "alpha";
            if (mCurrentDirItem.getCategoryType() != Def.TYPE_DEVICE_ROOT) {
                if (mCurrentSortingType == 34) {
                    sortBy = "time";
                } else if (mCurrentSortingType == 36) {
                    sortBy = "size";
                }
            }
            // 1> read from private desktop with index 1 and the first threshold
            ArrayList<FileInfo> privateFileList = new ArrayList<FileInfo>();
            // Server indexes start at 1, so this asks for entries 1 to 100 of the private desktop.
            readPrivateResult = readDirectoryAndHandleException(privateFileList, mFile, "Desktop", index, mReadFirstThreshold, sortBy);
            if (isInterrupted()) {
                Log.i(TAG, "Read Desktop interrupted!");
                return;
            }

            // 2> read from public desktop with index 1 and the first threshold
            ArrayList<FileInfo> publicFileList = new ArrayList<FileInfo>();
            readPublicResult = readDirectoryAndHandleException(publicFileList, mFile,
                    "Public_Desktop", index,
                    mReadFirstThreshold, sortBy);
            if (isInterrupted())
            {
                Log.i(TAG, "Read Desktop interrupted!");
                return;
            }

            // Both first reads must return RESPONSE_CONTENT_NORMAL. Otherwise the public result
            // wins when it is not RESPONSE_CONTENT_UNKNOWN. Example: private 3 and public 0 report
            // 3; private 0 and public 4 report 4.
            if(readPrivateResult !=  Def.RESPONSE_CONTENT_NORMAL || readPublicResult != Def.RESPONSE_CONTENT_NORMAL ){
                // On failure the list is emptied, pending compress rows of both folders are
                // appended, and the combined code is reported.
                mFileList.clear();
                if(mListener != null){
                    ArrayList<String> pathList = new ArrayList<String>();
                    pathList.add("Desktop");
                    pathList.add("Public_Desktop");
                    queryCompressingFileFromDB(pathList, mFile.mDriveId);
                    int result = readPrivateResult;
                    if (readPublicResult != Def.RESPONSE_CONTENT_UNKNOWN)
                        result = readPublicResult;
                    mListener.onQueryComplete(mFileList, result);
                }
                return;
            }

            boolean isRestPrivateDesktop = false;
            boolean isRestPublicDesktop = false;
            // Running totals of every page per folder. These, not just the last page, are what the
            // cache update receives.
            ArrayList<FileInfo> privateAllFileList = new ArrayList<FileInfo>(privateFileList);
            ArrayList<FileInfo> publicAllFileList = new ArrayList<FileInfo>(publicFileList);
            // first time to insert all files to list with operation value
            synchronized (mFileList) {
                mFileList.clear();
                if (privateFileList != null) {
                    // Example: 100 private entries set isRestPrivateDesktop, while 40 public
                    // entries do not, so only the private folder is read again.
                    if (privateFileList.size() >= mReadFirstThreshold) {
                        isRestPrivateDesktop = true; // more files may remain in the private desktop
                    }

                    insertExtraValuesToFileList(privateFileList,
                            "Desktop", mFile.mDriveId);
                    // Pending operation values from cached rows are copied onto the fresh entries
                    // before they are shown.
                    insertOperationValueFromCacheList(privateCacheFileList, privateFileList);
                }

                if (publicFileList != null) {
                    if (publicFileList.size() >= mReadFirstThreshold) {
                        isRestPublicDesktop = true; // more files may remain in the public desktop
                    }
                    insertExtraValuesToFileList(publicFileList, "Public_Desktop",
                            mFile.mDriveId);
                    insertOperationValueFromCacheList(publicCacheFileList, publicFileList);
                }

                if (isInterrupted()) {
                    Log.i(TAG, "http read desktop interrupted!");
                    return;
                }

                // A folder finished in one page has its cache rewritten now. A folder with more
                // pages waits for its final page.
                if (!isRestPrivateDesktop) { // update cache when reading is finished
                    updateHistoryCache(privateCacheFileList, privateFileList,
                            mFile.mDriveId, "Desktop", mFile.getType());
                }
                if (!isRestPublicDesktop) { // update cache when reading is finished
                    updateHistoryCache(publicCacheFileList, publicFileList,
                            mFile.mDriveId, "Public_Desktop", mFile.getType());
                }

                onParseFileListComplete((mHasCache), (isRestPrivateDesktop | isRestPublicDesktop), mListener);
            }

            // 3> read the rest of the files
            if (isRestPrivateDesktop | isRestPublicDesktop) {
                // The next range starts at entry 101.
                index += mReadFirstThreshold;
                do {
                    if (isRestPrivateDesktop) {
                        privateFileList.clear();
                        readPrivateResult = readDirectoryAndHandleException(privateFileList, mFile, "Desktop", index, mReadRestThreshold, sortBy);
                        if (isInterrupted()) {
                            Log.i(TAG, "Read Desktop interrupted!");
                            return;
                        }
                    }
                    if (isRestPublicDesktop) {
                        publicFileList.clear();
                        readPublicResult = readDirectoryAndHandleException(publicFileList, mFile,
                                "Public_Desktop", index, mReadRestThreshold, sortBy);
                        if (isInterrupted()) {
                            Log.i(TAG, "read Public Desktop[" + index + " - "
                                    + (index + mReadRestThreshold - 1) + "] interrupted!");
                            return;
                        }
                    }

                    if (readPrivateResult != Def.RESPONSE_CONTENT_NORMAL
                            || readPublicResult != Def.RESPONSE_CONTENT_NORMAL) {
                        mFileList.clear();
                        if (mListener != null) {
                            ArrayList<String> pathList = new ArrayList<String>();
                            pathList.add("Desktop");
                            pathList.add("Public_Desktop");
                            queryCompressingFileFromDB(pathList, mFile.mDriveId);
                            int result = readPrivateResult;
                            if (readPublicResult != Def.RESPONSE_CONTENT_UNKNOWN) {
                                result = readPublicResult;
                            }
                            mListener.onQueryComplete(mFileList, result);
                        }
                        return;
                    }

                    if (isRestPrivateDesktop) {
                        if (privateFileList != null) {
                            // A later page with fewer than mReadFirstThreshold entries marks the
                            // folder finished.
                            if (privateFileList.size() < mReadFirstThreshold) {
                                isRestPrivateDesktop = false;
                            }
                            synchronized (mFileList) {
                                insertExtraValuesToFileList(privateFileList,
                                        "Desktop", mFile.mDriveId);
                                insertOperationValueFromCacheList(privateCacheFileList, privateFileList);
                            }
                        }
                        // privateAllFileList holds every page read so far, and that list is what
                        // updateHistoryCache receives.
                        privateAllFileList.addAll(privateFileList);
                        if (!isRestPrivateDesktop) { // update cache when reading is finished
                            updateHistoryCache(privateCacheFileList, privateAllFileList,
                                    mFile.mDriveId, "Desktop", mFile.getType());
                        }
                    }

                    if (isRestPublicDesktop) {
                        if (publicFileList != null) {
                            if (publicFileList.size() < mReadFirstThreshold) {
                                isRestPublicDesktop = false;
                            }
                            synchronized (mFileList) {
                                insertExtraValuesToFileList(publicFileList,
                                        "Public_Desktop", mFile.mDriveId);
                                insertOperationValueFromCacheList(publicCacheFileList, publicFileList);
                            }
                        }
                        publicAllFileList.addAll(publicFileList);
                        if (!isRestPublicDesktop) { // update cache when reading is finished
                            updateHistoryCache(publicCacheFileList, publicAllFileList,
                                    mFile.mDriveId, "Public_Desktop", mFile.getType());
                        }
                    }

                    // Both folders share one index, which moves by 1000 while either still has
                    // pages: 101, 1101, 2101.
                    if (isRestPrivateDesktop | isRestPublicDesktop) {
                        index += mReadRestThreshold;
                    }

                    if (isInterrupted()) {
                        Log.i(TAG, "read Desktop[" + index + " - "
                                + (index + mReadRestThreshold - 1) + "] interrupted!");
                        return;
                    }

                    synchronized (mFileList) {
                        // Each later page is reported as RESPONSE_CONTENT_NORMAL, unless a cache
                        // was shown and this is the last page.
                        onParseFileListComplete((mHasCache),
                                (isRestPrivateDesktop | isRestPublicDesktop), mListener);
                    }

                } while (isRestPrivateDesktop | isRestPublicDesktop);
            }

            ArrayList<String> pathList = new ArrayList<String>();
            pathList.add("Desktop");
            pathList.add("Public_Desktop");
            // The final list gains pending compress rows and is reported once more, sorted, with
            // RESPONSE_CONTENT_NORMAL. This also covers the cached case that
            // onParseFileListComplete left unreported.
            queryCompressingFileFromDB(pathList, mFile.mDriveId);

            if (mListener != null) {
                sortFileListByType();
                mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_NORMAL);
            }
        }
    }

    /**
     * Reads a normal directory, a shortcut folder (TYPE_FOLDER_SHORTCUT), or a device's first
     * layer. The first layer gains virtual entries: Mobile Uploads, Desktop as
     * TYPE_FAVORITE_DESKTOP, Libraries children as TYPE_LIBRARY_DOCUMENTS to TYPE_LIBRARY_DEFAULT,
     * Computer children as TYPE_DRIVE.
     */
    class ReadDirectoryTask extends Thread {
        private FileInfo mFile = null;
        private DataListener mListener = null;
        private boolean mIsTerminated = false;
        /**
         * Directory path without its leading slash, as used for the server and history-table
         * calls; "/" stays as it is.
         */
        private String mReadPath = null;
        private boolean mHasCache = false;
        private long mReadFirstThreshold = 100L;
        private long mReadRestThreshold = 1000L;
        /**
         * Last read result. It is also overwritten by the Libraries and Computer reads at a device
         * first layer.
         */
        private int readResult = Def.RESPONSE_CONTENT_UNKNOWN;

        public ReadDirectoryTask(FileInfo file, DataListener listener) {
            mFile = file;
            mListener = listener;
            mReadPath = mFile.getPath();
            if (mReadPath.length() > 1 && mReadPath.startsWith("/")) {
                mReadPath = mReadPath.substring(1);
            }
        }

        @Override
        public void interrupt() {
            mIsTerminated = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsTerminated;
        }

        @Override
        public void run() {
            // query the cache first
            ArrayList<FileInfo> cacheFileList = new ArrayList<FileInfo>();
            synchronized (mFileList) {
                // Cached rows are loaded straight into mFileList. queryHistoryCache clears the
                // list only when rows exist.
                mHasCache = queryHistoryCache(mFileList, mFile.mDriveId, mReadPath, mFile.getType());

                if (isInterrupted()) {
                    Log.i(TAG, "Read Cache interrupted!");
                    return;
                }

                if (mHasCache) {
                    /*
                     * keep a copy of the cached list so its operation values
                     * can be merged into the newly read data
                     */
                    cacheFileList.addAll(mFileList);

                    sortFileListByType();
                    if (mListener != null) {
                        mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_CACHE);
                    }
                }else{
                    mFileList.clear();
                }
            }

            // Missing clients report RESPONSE_CONTENT_NORMAL only when nothing cached is shown. A
            // shown cache stays on screen without a new report.
            if (mCcdiClient == null || mRemoteFileAccess == null) {
                Log.e(TAG, "mCcdiClient or mRemoteFileAccess error!");
                if (mListener != null ) {
                    if(mFileList == null || mFileList.isEmpty()) // do not clear the mFileList when get the cache data
                        mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_NORMAL);
                }
                return;
            }

            // query shortcut directory
            if (mFile.getType() == Def.TYPE_FOLDER_SHORTCUT){
                // A shortcut with no stored target is reported as RESPONSE_CONTENT_SHORTCUT_ERROR.
                // mListener is called without a null test on these shortcut paths, so it must be
                // set.
                if (mFile.mTargetPath == null) {                // data error, read fail
                    Log.e(TAG, "shortcut folder target data error!");
                    synchronized (mFileList) {
                        mFileList.clear();
                    }
                    mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_SHORTCUT_ERROR);
                    return;
                }

                RemoteFileAccess.FileMetadata meta = null;
                try {
                    // Only the target's metadata is checked here. The listing below is still read
                    // from mReadPath.
                    meta = mRemoteFileAccess.readFileMetadata(mFile.mDriveId, mFile.mTargetPath);
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                    Log.e(TAG, "readFileMetadata failed path: " + mFile.mTargetPath + ", e: " + e.getMessage());
                    synchronized (mFileList) {
                        mFileList.clear();
                    }
                    mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_UNKNOWN);
                    return;
                }

                if (meta != null && meta.isHidden && mListener != null) {
                    Log.e(TAG, "shortcut target is hidden, path = " + mReadPath);
                    synchronized (mFileList) {
                        mFileList.clear();
                    }
                    mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_HIDDEN);
                    return;
                }
            }

            // Offline handling matches the desktop reader: pending rows are appended, and
            // RESPONSE_CONTENT_UNKNOWN is reported only when no cache was shown.
            if (!mNetworkUtility.isNetworkConnected()
                    || Sys.isNoSyncMode(mContext, mCcdiClient)
                    || Utils.getDeviceConnectionState(mFile.mDriveId) != 2) {
                Log.e(TAG, "network, sync mode, device status error!");
                ArrayList<String> pathList = new ArrayList<String>();
                pathList.add(mReadPath);
                queryCompressingFileFromDB(pathList, mFile.mDriveId);

                // do not clear the mFileList when get error if it have cache
                if (!mHasCache && mListener != null) {
                    mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_UNKNOWN);
                }
                return;
            }

            if (isInterrupted()) {
                Log.i(TAG, "Read Directory interrupted!");
                return;
            }

            long index = 1;
            errorMessage = null;
            String sortBy = "alpha";
            // The sort key is chosen the same way as in ReadDesktopDirectoryTask.
            if (mCurrentDirItem.getCategoryType() != Def.TYPE_DEVICE_ROOT) {
                if (mCurrentSortingType == 34) {
                    sortBy = "time";
                } else if (mCurrentSortingType == 36) {
                    sortBy = "size";
                }
            }

            ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
            // Entries 1 to 100 are read first.
            readResult = readDirectoryAndHandleException(
                    fileList, mFile, mReadPath, index,
                    mReadFirstThreshold, sortBy);

            // A failed first page keeps whatever cache mFileList holds, adds pending compress
            // rows, and reports the error code.
            if (readResult != Def.RESPONSE_CONTENT_NORMAL) {
                if (mListener != null) {
                    ArrayList<String> pathList = new ArrayList<String>();
                    pathList.add(mReadPath);
                    queryCompressingFileFromDB(pathList, mFile.mDriveId);
                    mListener.onQueryComplete(mFileList, readResult);
                }
                return;
            }

            if (isInterrupted()) {
                Log.i(TAG, "Read Directory interrupted!");
                return;
            }

            boolean isResetReading = false;
            // first time to insert all files to list with operation value
            synchronized (mFileList) {
                // Example: exactly 100 entries set isResetReading, so entries from 101 onward are
                // read after this page is shown.
                if (fileList.size() >= mReadFirstThreshold) { // more files may remain in the directory
                    isResetReading = true;
                }
                mFileList.clear();
                // insertExtraValuesToFileList appends to mFileList as well as filling in the
                // directory, drive and id fields.
                insertExtraValuesToFileList(fileList, mFile.getPath(),
                        mFile.mDriveId);
                insertOperationValueFromCacheList(cacheFileList, fileList);

                // Device first layer (category TYPE_DEVICE_ROOT). TYPE_DEVICE_CLOUDNODE keeps its
                // listing but retypes a "Mobile Uploads" folder to TYPE_FAVORITE_UPLOAD, or adds a
                // virtual one at "/". TYPE_DEVICE_DESKTOP, TYPE_DEVICE_NOTEBOOK and
                // TYPE_DEVICE_WINDOWSRT are rebuilt: only the virtual upload folder, Desktop, and
                // the children of Libraries and Computer are kept.
                if (mFile.getCategoryType() == Def.TYPE_DEVICE_ROOT) {
                    // Status 4 leaves the added entries' status as they were built. Any other
                    // status is copied onto them.
                    int deviceStatus = Utils.getDeviceConnectionState(mFile.mDriveId);
                    if (mFile.getType() == Def.TYPE_DEVICE_CLOUDNODE) {
                        boolean isExistMobileUpload = false;
                        for (FileInfo item : mFileList) {
                            if (item != null) {
                                if (item.getType() == Def.TYPE_FOLDER) {
                                    if (item.getDisplayName().equals(
                                            "Mobile Uploads")) {
                                        isExistMobileUpload = true;
                                        item.setType(Def.TYPE_FAVORITE_UPLOAD);
                                        break;
                                    }
                                }
                            }
                        }

                        if (!isExistMobileUpload) {
                            // There is no real upload folder in the listing, so a virtual one
                            // rooted at "/" is added.
                            FileInfo item = getUploadFileItem("/", mFile.mDriveId);
                            if (deviceStatus != 4) {
                                item.mDeviceStatus = deviceStatus;
                            }
                            mFileList.add(item);
                        }
                    } else if (mFile.getType() == Def.TYPE_DEVICE_DESKTOP
                            || mFile.getType() == Def.TYPE_DEVICE_NOTEBOOK
                            || mFile.getType() == Def.TYPE_DEVICE_WINDOWSRT) {
                        // The raw listing is kept in tmplist and mFileList is rebuilt from it.
                        // Entries other than Desktop, Libraries and Computer are left out.
                        int sz = mFileList.size();
                        ArrayList<FileInfo> tmplist = new ArrayList<FileInfo>();
                        tmplist.addAll(mFileList);
                        mFileList.clear();
                        FileInfo item = getUploadFileItem(
                                "/[USERPROFILE]", mFile.mDriveId);
                        if(deviceStatus != 4){
                            item.mDeviceStatus = deviceStatus;
                        }
                        mFileList.add(item);
                        for (int i = 0; i < sz; i++) {
                            FileInfo libdriveitem = tmplist.get(i);
                            if (libdriveitem.getName().equalsIgnoreCase(
                                    "Desktop")) {
                                libdriveitem.setType(Def.TYPE_FAVORITE_DESKTOP);
                                mFileList.add(libdriveitem);
                            } else if (libdriveitem.getDisplayName().equals(
                                    "Libraries")) {

                                long tmpTime = System.currentTimeMillis();
                                fileList.clear();
                                // Libraries and Computer are each read in one call with index 0,
                                // threshold 0 and "alpha" order, reusing fileList as the buffer.
                                readResult = readDirectoryAndHandleException(
                                                fileList,mFile,
                                                "Libraries", 0, 0, "alpha");
                                Log.i(TAG, "read Libraries: "
                                        + (System.currentTimeMillis() - tmpTime) + "ms");
                                if (isInterrupted()) {
                                    Log.i(TAG, "read Libraries interrupted!");
                                    return;
                                }
                                if (fileList != null) {

                                    for (int j = 0; j < fileList.size();
                                            j++) {
                                        FileInfo fileitem = fileList
                                                .get(j);
                                        // Children are placed under "/Libraries" and typed by
                                        // name, ignoring case. Unknown names get
                                        // TYPE_LIBRARY_DEFAULT.
                                        fileitem.mCurrentDir = "/Libraries";
                                        fileitem.mDriveId = mFile.mDriveId;
                                        if (fileitem.getName().equalsIgnoreCase(
                                                "Documents")) {
                                            fileitem.setType(Def.TYPE_LIBRARY_DOCUMENTS);
                                        } else if (fileitem.getName()
                                                .equalsIgnoreCase("Music")) {
                                            fileitem.setType(Def.TYPE_LIBRARY_MUSIC);
                                        } else if (fileitem.getName()
                                                .equalsIgnoreCase("Pictures")) {
                                            fileitem.setType(Def.TYPE_LIBRARY_PICTURES);
                                        } else if (fileitem.getName()
                                                .equalsIgnoreCase("Videos")) {
                                            fileitem.setType(Def.TYPE_LIBRARY_VIDEOS);
                                        } else {
                                            fileitem.setType(Def.TYPE_LIBRARY_DEFAULT);
                                        }

                                        if (deviceStatus != 4) {
                                            fileitem.mDeviceStatus = deviceStatus;
                                        }

                                        mFileList.add(fileitem);
                                    }
                                }
                            } else if (libdriveitem.getDisplayName().equals(
                                    "Computer")) {
                                long tmpTime = System.currentTimeMillis();
                                fileList.clear();
                                readResult = readDirectoryAndHandleException(
                                                fileList, mFile,
                                                "Computer", 0, 0, "alpha");
                                Log.i(TAG, "read Computer: "
                                        + (System.currentTimeMillis() - tmpTime) + "ms");
                                if (isInterrupted())
                                {
                                    Log.i(TAG, "read Computer interrupted!");
                                    return;
                                }
                                if (fileList != null) {
                                    for (int j = 0; j < fileList.size();
                                            j++) {
                                        FileInfo fileitem = fileList
                                                .get(j);
                                        fileitem.mCurrentDir = "/Computer";
                                        fileitem.mDriveId = mFile.mDriveId;
                                        // Computer children are retyped TYPE_DRIVE unless their
                                        // category is TYPE_DRIVE_ROOT.
                                        if (fileitem.getCategoryType() != Def.TYPE_DRIVE_ROOT) {
                                            fileitem.setType(Def.TYPE_DRIVE);
                                        }

                                        if(deviceStatus != 4){
                                            fileitem.mDeviceStatus = deviceStatus;
                                        }
                                        mFileList.add(fileitem);
                                    }
                                }
                            }
                        }
                    }
                } else if (mFile.getType() == Def.TYPE_FAVORITE_UPLOAD) {
                    // The upload folder gets an extra "Shared History" entry of
                    // TYPE_SHARED_HISTORY.
                    FileInfo item = new FileInfo("Shared History", "/", 0, 0,
                            Def.TYPE_SHARED_HISTORY);
                    mFileList.add(item);
                }

                if (isInterrupted()) {
                    Log.i(TAG, "http read directory interrupted!");
                    return;
                }

                // Reports the first page, unless a cache was shown and the listing is already
                // complete.
                onParseFileListComplete(mHasCache, isResetReading, mListener);
            }

            // With a cache and more pages, the rewrite waits for the last page. Without a cache,
            // it happens now and again after the remaining pages.
            if (!mHasCache || !isResetReading) {
                updateHistoryCache(cacheFileList, mFileList, mFile.mDriveId,
                        mReadPath, mFile.getType());
            }

            if (isResetReading) {
                // The index moves to 101.
                index += mReadFirstThreshold;
                do {
                    fileList.clear();
                    readResult = readDirectoryAndHandleException(
                            fileList, mFile, mReadPath,
                            index, mReadRestThreshold, sortBy);
                    if (readResult != Def.RESPONSE_CONTENT_NORMAL) {
                        if (mListener != null) {
                            ArrayList<String> pathList = new ArrayList<String>();
                            pathList.add(mReadPath);
                            queryCompressingFileFromDB(pathList, mFile.mDriveId);
                            mListener.onQueryComplete(mFileList, readResult);
                        }
                        return;
                    }

                    if (isInterrupted()) {
                        Log.i(TAG, "read directory[" + index + " - "
                                + (index + mReadRestThreshold - 1)
                                + "] interrupted!");
                        return;
                    }

                    // Example: a page from 101 that returns 1000 entries moves the index to 1101.
                    // One that returns 250 ends the loop.
                    if (fileList.size() < mReadRestThreshold) {
                        isResetReading = false;
                    } else {
                        index += mReadRestThreshold;
                    }
                    synchronized (mFileList) {
                        insertExtraValuesToFileList(fileList, mFile.getPath(),
                                mFile.mDriveId);
                        insertOperationValueFromCacheList(cacheFileList, fileList);
                        onParseFileListComplete(mHasCache, isResetReading,
                                mListener);
                    }

                    if (isInterrupted()) {
                        Log.i(TAG, "read directory[" + index + " - "
                                + (index + mReadRestThreshold - 1) + "] interrupted!");
                        return;
                    }
                } while (isResetReading);

                // The full listing is written to the cache once all pages are in.
                updateHistoryCache(cacheFileList, mFileList, mFile.mDriveId,
                        mReadPath, mFile.getType());
            }

            ArrayList<String> pathList = new ArrayList<String>();
            pathList.add(mReadPath);
            queryCompressingFileFromDB(pathList, mFile.mDriveId);
            if (mListener != null) {
                synchronized (mFileList) {
                    sortFileListByType();
                }
                // Final report after pending compress rows are added. It is sent even when earlier
                // pages were already reported.
                mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_NORMAL);
            }
        }
    }

    /**
     * Lists a zip archive, or a folder inside one, by running a remote executable on the device
     * with a text request and parsing its ">>" separated reply.
     */
    class ReadZipFileTask extends Thread {
        private FileInfo mFile = null;
        private DataListener mListener = null;
        private boolean mIsTerminated = false;
        private boolean mHasCache = false;
        private String mReadPath = null;

        public ReadZipFileTask(FileInfo file, DataListener listener) {
            mFile = file;
            mListener = listener;
            mReadPath = mFile.getPath();
            // Cuts the first character whenever the path is longer than one character. Example:
            // "/Docs/a.zip" becomes "Docs/a.zip".
            if (mReadPath.length() > 1) {
                mReadPath = mReadPath.substring(1);
            }
        }

        @Override
        public void interrupt() {
            mIsTerminated = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsTerminated;
        }

        @Override
        public void run() {
            // Each zip browse sends an analytics event naming the path.
            AnalyticsUtil.getInstance().sendEvent("browse_zip", "path_" + mReadPath, 0L);
            // query the cache first
            ArrayList<FileInfo> zipFileCacheList = new ArrayList<FileInfo>();

            synchronized (mFileList) {
                mFileList.clear();
                // Cached rows go only to zipFileCacheList, which is used later to restore pending
                // operation values; mFileList starts empty.
                queryHistoryCache(zipFileCacheList, mFile.mDriveId, mReadPath, mFile.getType());
            }

            /* network, sync mode and device connection status check */
            if (mNetworkUtility.isNetworkConnected()
                    && !Sys.isNoSyncMode(mContext, mCcdiClient)
                    && Utils.getDeviceConnectionState(mFile.mDriveId) == 2) {
                if (isInterrupted()) {
                    Log.i(TAG, "Read zip file  interrupted!");
                    return;
                }

                if (mRemoteFileAccess == null) {
                    errorMessage = "RemoteFilesAccess error!";
                    Log.e(TAG, errorMessage);
                    if (mListener != null) {
                        mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_READ_ZIP_FAILED);
                    }
                    return;
                }

                if (isInterrupted()) {
                    Log.i(TAG, "Read zip file  interrupted!");
                    return;
                }

                String requestID = null;
                try {
                    // If the device id cannot be read, requestID stays null and the request
                    // carries the text "null". The response check below then fails with
                    // RESPONSE_CONTENT_READ_ZIP_FAILED.
                    requestID = Utils.generateRequestID(mCcdiClient.getDeviceId());
                } catch (AcerCloudException e1) {
                    e1.printStackTrace();
                }
                // mZipDir holds the stored zip location. An empty one is derived below.
                String currentDir = mFile.mZipDir;
                // With no stored zip dir, a syncbox device (TYPE_DEVICE_SYNCBOX) resolves the real
                // path. Example: "C:\Users\x" becomes "/Computer/C/Users/x", then the file name is
                // appended. Other devices use the file's own path.
                if (currentDir == null || currentDir.length() <= 0)
                {
                    FileInfo currentDevice = getCurrentDevice();
                    // getCurrentDevice must return an entry here, since its type picks the syncbox
                    // branch.
                    if (currentDevice.getType() == Def.TYPE_DEVICE_SYNCBOX)
                    {// syncbox to abs path
                        try
                        {
                            String baseDir = mRemoteFileAccess.readDirectoryMetadata(mFile.mDriveId, mFile.mCurrentDir);
                            baseDir = "/Computer/" + baseDir.replace(":", "").replace("\\", "/");
                            currentDir = baseDir + "/" + mFile.getName();
                        }catch (AcerCloudException e)
                        {
                            Log.e(TAG, "read syncbox file path error: " + e.getMessage());
                            if (mListener != null) {
                                mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_READ_ZIP_FAILED);
                            }
                            return;
                        }
                    }else
                        currentDir = mFile.getPath(); // set current as parent
                }

                // The leading slash is removed for the request.
                if (currentDir.startsWith("/")) {
                    currentDir = currentDir.substring(1);
                }

                String zipName = "";
                // Only TYPE_ZIP_IN_ZIP and TYPE_FOLDER_IN_ZIP send a zip name. For other types the
                // zip is identified by currentDir alone.
                if (mFile.getType() == Def.TYPE_FOLDER_IN_ZIP || mFile.getType() == Def.TYPE_ZIP_IN_ZIP)
                    zipName = mFile.getName();

                // Request layout, joined by ">>": request id, "list", zip dir, zip name, an empty
                // field, then the decrypted password. Example with id R1, dir Docs/a.zip and no
                // inner name: "R1>>list>>Docs/a.zip>>>>>>" followed by the password. The log line
                // below leaves the password out.
                String request = requestID + ">>list>>" + currentDir + ">>" + zipName + ">>>>" + Utils.decryptPassword(mFile.mZipPassword);
                Log.i(TAG, "Read zip file request = " + requestID + ">>list>>" + currentDir + ">>" + zipName);
                String response = null;
                try {
                    response = mRemoteFileAccess.launchRemoteExecutable(
                            mFile.mDriveId, "ZipBridge", "ZipBridge", "0",
                            URLEncoder.encode(request));
                    if (response != null) {
                        response = URLDecoder.decode(response);
                    }
                } catch (AcerCloudNetworkException e) {
                    int errorCode = e.getErrorCode();
                    // A resource id of 0 means there is no mapped message, so the raw exception
                    // text is kept instead.
                    int resourceId = Utils.parseErrorCodeByCCDError(errorCode);
                    if (resourceId == 0)
                    {
                        errorMessage = "Read zip file launchRemoteExecutable error: "+ e.getMessage();
                    }else {
                        errorMessage = mContext.getString(resourceId);
                    }
                    // mListener must be non-null on these failure paths, since it is called
                    // without a test.
                    mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_READ_ZIP_FAILED);
                    Log.e(TAG, "errorMessage:" + errorMessage + ", errorCode:" + errorCode);
                    return;
                } catch (AcerCloudException e) {
                    String message = e != null ? e.getMessage() : "";
                    if (message == null) {
                        message = "";
                    }

                    // The exception message is turned into an error code, which is used to look up
                    // a localized message.
                    int errorCode = Utils.makeErrorCode(message);
                    int resourceId = Utils.parseErrorCodeByCCDError(errorCode);
                    if (resourceId == 0)
                        errorMessage = "Read zip file launchRemoteExecutable error: " + message;
                    else
                        errorMessage = mContext.getString(resourceId);
                    mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_READ_ZIP_FAILED);

                    Log.e(TAG, errorMessage);
                    return;
                }


                Log.i(TAG, "Read zip file response = " + response);
                if (isInterrupted()) {
                    Log.i(TAG, "Read zip file  interrupted!");
                    return;
                }

                if (response == null) {
                    errorMessage = "Read zip file get null response!";
                    Log.e(TAG, errorMessage);
                    mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_READ_ZIP_FAILED);
                    return;
                }

                // A response with fewer than three ">>" fields counts as incomplete and is
                // reported as RESPONSE_CONTENT_READ_ZIP_FAILED.
                String[] parseString = response.split(">>");
                if (parseString.length < 3) {
                    errorMessage = "Read zip file get uncomplete data";
                    Log.e(TAG, errorMessage);
                    mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_READ_ZIP_FAILED);
                    return;
                }

                // A reply that echoes another request id is rejected.
                if (!parseString[0].equals(requestID)) {
                    Log.e(TAG, "Read zip file with different request ids.");
                    mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_READ_ZIP_FAILED);
                    return;
                }

                if (parseString[1].equals("03")) {
                    // Field 2 is parsed as an integer and combined with the extract error base to
                    // pick the message resource.
                    int resultCode = Utils.makeErrorCode(Def.ERROR_CODE_FROM_ZIP_PLUGIN_EXTRACT, Integer.parseInt(parseString[2]));
                    int resourceId = Utils.parseErrorCodeByZIPPlugin(resultCode, false, false);
                    errorMessage = mContext.getString(resourceId);
                    Log.e(TAG, errorMessage);

                    // Error field "02" reports RESPONSE_CONTENT_ZIP_PASSWORD_ERROR. Every other
                    // error code reports RESPONSE_CONTENT_READ_ZIP_FAILED.
                    if (parseString[2].equals("02")) {
                        mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR);
                    } else {
                        mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_READ_ZIP_FAILED);
                    }
                    return;
                }

                // Any status other than "01" or "03" is treated as bad data.
                if (!parseString[1].equals("01")) {
                    errorMessage = "Read zip file get wrong data";
                    Log.e(TAG, errorMessage);
                    mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_READ_ZIP_FAILED);
                    return;
                }

                if (isInterrupted()) {
                    Log.i(TAG, "Read zip file  interrupted!");
                    return;
                }
                String responseZipFileList =  parseString[2];
                ArrayList<FileInfo> zipFileList = null;
                if (responseZipFileList != null) {
                    // The payload is parsed into FileInfo entries. A null result leaves mFileList
                    // empty.
                    zipFileList = ResponseParser.readZipFile(responseZipFileList);
                }

                synchronized (mFileList) {
                    mFileList.clear();
                    if (zipFileList != null) {
                        insertExtraValuesToFileList(zipFileList, mFile.getPath(),
                                mFile.mDriveId);
                        insertOperationValueFromCacheList(zipFileCacheList, zipFileList);
                    }

                    if (isInterrupted()) {
                        Log.i(TAG, "Read zip file  interrupted!");
                        return;
                    }

                    sortFileListByType();
                }

                // For zip types, updateHistoryCache rewrites every matched row.
                updateHistoryCache(zipFileCacheList, zipFileList, mFile.mDriveId, mReadPath, mFile.getType());
                if (mListener != null) {
                    mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_NORMAL);
                }

                // Placeholder rows with operation 5 stored for this zip path are then appended
                // and, if any exist, reported again.
                getFackFileItem(mFile, mListener, mReadPath, "5");
            } else {
                errorMessage = "Read zip file network, sync mode, device status error!";
                Log.e(TAG, errorMessage);
                // do not clear the mFileList when get error if it have cache
                if (!mHasCache && mListener != null) {
                    mListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_READ_ZIP_FAILED);
                }
            }
        }
    }


    /**
     * Builds a placeholder entry for a zip being created. It is a clone of rootItem renamed
     * "<name>.zip", placed in toPath with TYPE_FAKE_FILE_IN_ZIP, the given operation and a new
     * request id. toPath gets a leading slash if it lacks one.
     */
    public FileInfo createFackFileItem(FileInfo rootItem, String toPath, int operation, String operPath) {
        Log.i(TAG, "insert with request id is " + rootItem.mRequestId);

        // Example: "Docs" becomes "/Docs", which is used as both mCurrentDir and mZipDir.
        if (!toPath.startsWith("/"))
            toPath = "/" + toPath;
        FileInfo insertItem = null;
        try {
            insertItem = (FileInfo) rootItem.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        String fileTitle = Utils.getFileName(insertItem.getPath());
        // The id is the current time reduced modulo Integer.MAX_VALUE, so it fits in an int.
        insertItem.mDBId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE); // just use the current time as
                                                                      // file id
        insertItem.mRequestId = Utils.generateRequestID(insertItem.mDriveId);
        insertItem.mOper = operation;
        insertItem.mOperPath = operPath;

        // The display name gets ".zip" appended to the title, while the name keeps the bare title.
        insertItem.setDisplayName(fileTitle + ".zip");
        insertItem.setName(fileTitle);
        insertItem.mCurrentDir = toPath;
        insertItem.mZipDir = toPath;
        insertItem.setType(Def.TYPE_FAKE_FILE_IN_ZIP);
        insertItem.refreshThumbnailResId();
        insertItem.setPermission(Def.PERMISSION_NORMAL);

        return insertItem;
    }

    /**
     * Appends history rows with the given operation and zip_dir to mFileList, then re-sorts and
     * reports RESPONSE_CONTENT_NORMAL. When no row matches, nothing is reported.
     */
    public void getFackFileItem(FileInfo item, DataListener dataListener, String readPath, String op) {

        // A null table Uri for the drive ends the lookup silently.
        Uri uri = Utils.buildHistoryTableUri(item.mDriveId);
        if (uri == null ){
            return;
        }

        if (readPath.startsWith("/") && readPath.length() > 1)
            readPath = readPath.substring(1);
        ContentResolver cr = mContext.getContentResolver();
        // Example: op "5" and readPath "Docs/a.zip" give "operation=5 AND zip_dir='Docs/a.zip'".
        // op is inlined unquoted, so it must be numeric text.
        String selection = "operation=" + op + " AND zip_dir=" + quoteSql(readPath);
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, Def.HistoryCacheProjection, selection, null, null);
            if (cursor == null) {
                return;
            }

            if (cursor.moveToFirst()) {
                // Rows are appended to mFileList after whatever the caller already put there.
                synchronized (mFileList) {
                    do {
                        FileInfo tempItem = new FileInfo();
                        tempItem.mDriveId = item.mDriveId;
                        String display = cursor
                                .getString(Def.HistoryCacheColumn.DISPLAY_NAME_IDX
                                        .ordinal());
                        tempItem.setDisplayName(display);

                        String name = cursor
                                .getString(Def.HistoryCacheColumn.NAME_IDX
                                        .ordinal());
                        if (name != null) {
                            if (!TextUtils.isEmpty(name))
                                tempItem.setName(name);
                        }
                        tempItem.mDBId = cursor
                                .getInt(Def.HistoryCacheColumn.ID_IDX
                                        .ordinal());
                        tempItem.mCurrentDir = cursor
                                .getString(Def.HistoryCacheColumn.CUR_DIR_IDX
                                        .ordinal());
                        tempItem.setType(cursor
                                .getInt(Def.HistoryCacheColumn.TYPE_IDX
                                        .ordinal()));
                        tempItem.mOper = cursor
                                .getInt(Def.HistoryCacheColumn.OPERATION_IDX
                                        .ordinal());
                        tempItem.mOperStatus = cursor
                                .getInt(Def.HistoryCacheColumn.OPER_STATUS_IDX
                                        .ordinal());
                        tempItem.mOperPath = cursor
                                .getString(Def.HistoryCacheColumn.OPER_PATH_IDX
                                        .ordinal());
                        tempItem.mRequestId = cursor
                                .getString(Def.HistoryCacheColumn.REQUEST_ID_IDX
                                        .ordinal());

                        tempItem.mZipDir = cursor
                                .getString(Def.HistoryCacheColumn.ZIP_DIR_IDX
                                        .ordinal());

                        tempItem.mDbIDZipFileInZip = Utils
                                .stringToIntArray(
                                        cursor.getString(Def.HistoryCacheColumn.IDS_IN_ZIP_IDX
                                                        .ordinal()),
                                        ",");
                        tempItem.mPlugInErrCode = cursor.getInt(Def.HistoryCacheColumn.ERR_CODE_IDX
                                .ordinal());
                        mFileList.add(tempItem);

                    } while (cursor.moveToNext());

                    if (dataListener != null) {
                        synchronized (mFileList) {
                            sortFileListByType();
                        }
                        dataListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_NORMAL);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds a fresh root entry on each call, named from a string resource and with no directory.
     */
    @Override
    public FileInfo getRootFileItem() {
        // TYPE_DEVICE_ROOT, which startQuery treats as the device list.
        return new FileInfo(mContext.getString(R.string.separator_devices), null, 0, 0, Def.TYPE_DEVICE_ROOT);
    }


    /**
     * Virtual "Mobile Uploads" folder of TYPE_FAVORITE_UPLOAD in dirStr. startQuery reads that
     * type with ReadDirectoryTask.
     */
    public FileInfo getUploadFileItem(String dirStr,long driveId){
        FileInfo item = new FileInfo("Mobile Uploads", dirStr, 0, 0,
                Def.TYPE_FAVORITE_UPLOAD);
        item.mDriveId = driveId;
        return item;
    }

    /**
     * Must be called before queries. The tasks read this field when they run, not when they are
     * created.
     */
    public void setRemoteFileAccess(RemoteFileAccess remoteFileAccess) {
        mRemoteFileAccess = remoteFileAccess;
    }

    /**
     * Same timing as setRemoteFileAccess. The readers read mCcdiClient when they run, for the
     * no-sync-mode test and the zip request id.
     */
    @Override
    public void setCcdiClient(CcdiClient client) {
        mCcdiClient = client;
    }

    /**
     * Last error text set by any worker thread; may be null.
     */
    public String getErrorMessage(){
       return errorMessage;
    }

    /**
     * Interrupts only a zip read that is still running; a finished task is left as it is.
     */
    public void cancelReadZipFile(){
        if (mReadZipFileTask != null && mReadZipFileTask.isAlive())
            mReadZipFileTask.interrupt();
    }

    // quotes a value for use as an SQL string literal
    private static String quoteSql(String value) {
        // Example: "it's" becomes "'it''s'", and a null value becomes the literal 'null' through
        // String.valueOf.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Appends history rows with operation 4 in the given directories to mFileList and sorts them,
     * and the caller reports the list. dirList needs at least one entry, because the trailing
     * comma is cut with length - 1.
     */
    private void queryCompressingFileFromDB(ArrayList<String> dirList, long driveID)
    {
        Uri uri = Utils.buildHistoryTableUri(driveID);
        if (uri == null ){
            return;
        }
        String dirString = "";
        for (String dirItem: dirList)
        {
            if (!dirItem.startsWith("/"))
            {
                dirItem = "/" + dirItem;
            }
            dirString = dirString + quoteSql(dirItem) + ",";
        }
        // Example: ["Desktop", "Public_Desktop"] gives "('/Desktop','/Public_Desktop')".
        dirString = "(" + dirString .substring(0, dirString.length() - 1) + ")";
        ContentResolver cr = mContext.getContentResolver();

        String selection = "operation=4 AND cur_directory in " + dirString;
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, Def.HistoryCacheProjection, selection, null, null);
            if (cursor == null) {
                return;
            }

            if (cursor.moveToFirst()) {
                synchronized (mFileList) {
                    do {
                        FileInfo tempItem = new FileInfo();
                        String display = cursor
                                .getString(Def.HistoryCacheColumn.DISPLAY_NAME_IDX
                                        .ordinal());
                        tempItem.setDisplayName(display);

                        String name = cursor
                                .getString(Def.HistoryCacheColumn.NAME_IDX
                                        .ordinal());
                        if (name != null) {
                            if (!TextUtils.isEmpty(name))
                                tempItem.setName(name);
                        }
                        tempItem.mDriveId = driveID;
                        tempItem.mCurrentDir = cursor
                                .getString(Def.HistoryCacheColumn.CUR_DIR_IDX
                                        .ordinal());
                        tempItem.setType(cursor
                                .getInt(Def.HistoryCacheColumn.TYPE_IDX
                                        .ordinal()));
                        tempItem.mOper = cursor
                                .getInt(Def.HistoryCacheColumn.OPERATION_IDX
                                        .ordinal());
                        tempItem.mOperStatus = cursor
                                .getInt(Def.HistoryCacheColumn.OPER_STATUS_IDX
                                        .ordinal());
                        tempItem.mOperPath = cursor
                                .getString(Def.HistoryCacheColumn.OPER_PATH_IDX
                                        .ordinal());
                        tempItem.mRequestId = cursor
                                .getString(Def.HistoryCacheColumn.REQUEST_ID_IDX
                                        .ordinal());
                        tempItem.mDbIDZipFileInZip = Utils
                                .stringToIntArray(
                                        cursor.getString(Def.HistoryCacheColumn.IDS_IN_ZIP_IDX
                                                        .ordinal()),
                                        ",");
                        tempItem.mPlugInErrCode = cursor
                                .getInt(Def.HistoryCacheColumn.ERR_CODE_IDX
                                        .ordinal());
                        mFileList.add(tempItem);
                    } while (cursor.moveToNext());
                    sortFileListByType();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads cached rows for one directory into fileList and returns true when at least one row was
     * read. With no rows, fileList is left as it was and false is returned. An error during the
     * read returns false with fileList partly refilled.
     */
    private boolean queryHistoryCache(ArrayList<FileInfo> fileList,
            long driveId, String path, int readType) {
        if (mContext == null || fileList == null) {
            return false;
        }

        String curDir = path;
        if (curDir != null && curDir.length() > 0
                && !curDir.startsWith("/")) {
            curDir = "/" + curDir;
        }

        String selection = null;
        // A null or empty path leaves selection null, which selects every row of the drive's
        // table.
        if (path != null && path.length() > 0) {
            // The device root ("/", except TYPE_DEVICE_SYNCBOX): TYPE_DEVICE_CLOUDNODE and
            // TYPE_DEVICE_IOTSTORAGE match on cur_directory, and the others take every row with
            // type 20 to 99. path is inlined, but it can only be "/" here.
            if (path.equals("/") && readType != Def.TYPE_DEVICE_SYNCBOX) {
                if (readType != Def.TYPE_DEVICE_CLOUDNODE && readType != Def.TYPE_DEVICE_IOTSTORAGE) {
                    selection = "(type>=20 AND type<100)";
                } else {
                    selection = "(cur_directory='" + path + "')";
                }
            } else {
                // Rows are matched by the hash of the slash-prefixed path: "Docs" looks up the
                // hash of "/Docs".
                int pathHashCode = curDir.hashCode();
                selection = "cur_directory_hash='"
                        + pathHashCode
                        + "' AND (type>=100 AND type<=901) OR type=5";
            }
        }

        Uri uri = Utils.buildHistoryTableUri(driveId);
        if (uri == null){
            Log.e(TAG, "query history cache Uri == null");
            return false;
        }

        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = null;
        boolean result = false;
        try {
            cursor = cr.query(uri, Def.HistoryCacheProjection, selection,
                    null, null);
            if (cursor == null) {
                Log.e(TAG, "queryHistoryCache, cursor == null");
                return false;
            }
            if (cursor.moveToFirst()) {
                Log.i(TAG, "queryHistoryCache, cursor.getCount() == "
                        + cursor.getCount());
                result = true;
                // Network state and device status are read once for all rows, and the device
                // status comes from mCurrentDirItem's drive.
                boolean networkStatus = mNetworkUtility.isNetworkConnected();
                int deviceStatus = Utils.getDeviceConnectionState(mCurrentDirItem.mDriveId);
                fileList.clear();
                do {
                    FileInfo tempItem = new FileInfo();
                    tempItem.mDriveId = driveId;
                    tempItem.mDBId = cursor
                            .getInt(Def.HistoryCacheColumn.ID_IDX.ordinal());

                    String display = cursor
                            .getString(Def.HistoryCacheColumn.DISPLAY_NAME_IDX
                                    .ordinal());
                    tempItem.setDisplayName(display);

                    String name = cursor
                            .getString(Def.HistoryCacheColumn.NAME_IDX
                                    .ordinal());
                    if (name != null) {
                        if (!TextUtils.isEmpty(name))
                            tempItem.setName(name);
                    }

                    tempItem.mDate = cursor
                            .getLong(Def.HistoryCacheColumn.DATE_REMOTE_IDX
                                    .ordinal());
                    tempItem.mSize = cursor
                            .getLong(Def.HistoryCacheColumn.SIZE_IDX
                                    .ordinal());
                    tempItem.mCurrentDir = cursor
                            .getString(Def.HistoryCacheColumn.CUR_DIR_IDX
                                    .ordinal());
                    tempItem.setType(cursor
                            .getInt(Def.HistoryCacheColumn.TYPE_IDX
                                    .ordinal()));
                    tempItem.setPermission(cursor
                            .getInt(Def.HistoryCacheColumn.PERMISSION_IDX
                                    .ordinal()));
                    if (tempItem.isShortCut()) {
                        tempItem.mTargetPath = cursor
                                .getString(Def.HistoryCacheColumn.TARGET_PATH_IDX
                                        .ordinal());
                        tempItem.mTargetName = Utils
                                .getNameFromPath(tempItem.mTargetPath);
                    }
                    tempItem.mOper = cursor
                            .getInt(Def.HistoryCacheColumn.OPERATION_IDX
                                    .ordinal());
                    tempItem.mOperStatus = cursor
                            .getInt(Def.HistoryCacheColumn.OPER_STATUS_IDX
                                    .ordinal());

                    // For STATUS_RUNNING the downloaded size is measured from the local cache file,
                    // and a negative result is clamped to 0.
                    if (tempItem.mOperStatus == Def.STATUS_RUNNING) {
                        // take the downloaded size from the file in the local cache
                        long fileSize = Utils.getFileSizeInCache(mContext,tempItem);
                        if(fileSize < 0){
                            fileSize = 0;
                        }
                        tempItem.mDownloadedSize = fileSize;
                    }
                    tempItem.mOperPath = cursor
                            .getString(Def.HistoryCacheColumn.OPER_PATH_IDX
                                    .ordinal());
                    // Offline forces status 1. Online, status 4 leaves the row's default, and any
                    // other status is copied.
                    if (!networkStatus){
                        tempItem.mDeviceStatus = 1;
                    }else if(deviceStatus != 4) {
                        tempItem.mDeviceStatus = deviceStatus;
                    }

                    tempItem.mZipEncryption = cursor
                            .getInt(Def.HistoryCacheColumn.ZIP_ENCRYPT_IDX
                                    .ordinal()) == 1;
                    tempItem.mZipDir = cursor
                            .getString(Def.HistoryCacheColumn.ZIP_DIR_IDX
                                    .ordinal());
                    tempItem.mZipPassword = cursor
                            .getString(Def.HistoryCacheColumn.ZIP_PASSWORD_IDX
                                    .ordinal());
                    tempItem.mRequestId = cursor
                            .getString(Def.HistoryCacheColumn.REQUEST_ID_IDX
                                    .ordinal());
                    tempItem.mDbIDZipFileInZip = Utils
                            .stringToIntArray(
                                    cursor.getString(Def.HistoryCacheColumn.IDS_IN_ZIP_IDX
                                                    .ordinal()),
                                    ",");
                    tempItem.mPlugInErrCode = cursor
                            .getInt(Def.HistoryCacheColumn.ERR_CODE_IDX
                                    .ordinal());
                    fileList.add(tempItem);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Brings a directory's history rows in line with a fresh listing. Removed entries lose their
     * rows, and removed folders also lose every row below them; changed entries are deleted and
     * reinserted, and new entries are inserted. Matched entries are removed from
     * fileListCurrentCache, so callers see that list shrink.
     */
    private void updateHistoryCache(
            ArrayList<FileInfo> fileListCurrentCache,
            ArrayList<FileInfo> fileListSource, long driveID,
            String dir, int readType) {
        if (mContext == null || fileListCurrentCache == null
                || fileListSource == null) {
            Log.e(TAG, "update history cache, data error!");
            return;
        }

        if (dir == null || dir.length() == 0) {
            Log.e(TAG, "update history cache, path error!");
            return;
        }

        Uri uri = Utils.buildHistoryTableUri(driveID);
        if (uri == null){
            Log.e(TAG, "update history cache, Uri == null");
            return;
        }

        long startTime = System.currentTimeMillis();

        boolean isZipDir = false;
        // Zip types TYPE_ZIP to TYPE_FAKE_FILE_IN_ZIP always rewrite matched rows, and their
        // deletes are limited by id only.
        if (readType >= Def.TYPE_ZIP
                && readType <= Def.TYPE_FAKE_FILE_IN_ZIP) {
            isZipDir = true;
        }

        String selection = null;
        if (!dir.startsWith("/"))
            dir = "/" + dir;
        // At the device root, except TYPE_DEVICE_CLOUDNODE, TYPE_DEVICE_IOTSTORAGE and
        // TYPE_DEVICE_SYNCBOX, the scope is the rows with type 20 to 99, mirroring
        // queryHistoryCache.
        if (dir.equals("/") && (readType != Def.TYPE_DEVICE_CLOUDNODE)
                && (readType != Def.TYPE_DEVICE_IOTSTORAGE) && (readType != Def.TYPE_DEVICE_SYNCBOX)) {
            selection = "(type>=20 AND type<100)";
        } else {
            if (!isZipDir) {
                selection = "cur_directory=" + quoteSql(dir);
            }

        }

        ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
        ArrayList<FileInfo> fileListForSizeChanged = new ArrayList<FileInfo>();
        fileList.addAll(fileListSource);
        // Example: cache {A dated 1, B, folder F} and new {A dated 2, B, C}. A is deleted and
        // reinserted, B is untouched, F's row and all rows under F's path are deleted, and C is
        // inserted.
        for (int idxCurrent = fileListCurrentCache.size() - 1; idxCurrent >= 0; idxCurrent--) {
            FileInfo itemCurrent = fileListCurrentCache.get(idxCurrent);
            for (int idxNew = fileList.size() - 1; idxNew >= 0; idxNew--) {
                FileInfo itemNew = fileList.get(idxNew);

                if (itemCurrent.hashCode() == itemNew.hashCode()) {
                    fileListCurrentCache.remove(idxCurrent);

                    // In zip mode, matched rows are always rewritten, even when the dates are
                    // equal.
                    if (itemCurrent.mDate == itemNew.mDate && !isZipDir) {
                        fileList.remove(idxNew);
                    } else { // modification date changed, update
                        fileListForSizeChanged.add(itemCurrent);
                    }

                    break; // scan new node to remove equal old item
                }
            }
        }

        String tmpDeleteIdSelection = null;
        String tmpDeleteFolderSelection = null;
        for (FileInfo cacheItem : fileListCurrentCache) {
            if (tmpDeleteIdSelection == null) {
                tmpDeleteIdSelection = "_id IN (" + cacheItem.mDBId;
            } else {
                tmpDeleteIdSelection = tmpDeleteIdSelection + ","
                        + cacheItem.mDBId;
            }

            if (cacheItem.getType() == Def.TYPE_FOLDER) {
                if (tmpDeleteFolderSelection == null) {
                    tmpDeleteFolderSelection = "cur_directory="
                            + quoteSql(cacheItem.getPath())
                            + " OR cur_directory LIKE "
                            + quoteSql(cacheItem.getPath() + "/%"); // delete the parent directory or its
                                     // subdirectories
                } else {
                    tmpDeleteFolderSelection = tmpDeleteFolderSelection
                            + " OR cur_directory="
                            + quoteSql(cacheItem.getPath())
                            + " OR cur_directory LIKE "
                            + quoteSql(cacheItem.getPath() + "/%"); // delete the parent directory or its
                                     // subdirectories
                }
            }
        }

        ContentResolver cr = mContext.getContentResolver();
        // Subtree rows of removed folders are deleted first, matched by exact directory and by
        // path prefix.
        if (tmpDeleteFolderSelection != null) {
            try {
                cr.delete(uri, tmpDeleteFolderSelection, null);
            } catch (Exception e) {
                Log.e(TAG, "delete removed sub-folder error! selection = "
                        + tmpDeleteFolderSelection);
                e.printStackTrace();
            }
        }

        for (FileInfo cacheItem : fileListForSizeChanged) {
            if (tmpDeleteIdSelection == null) {
                tmpDeleteIdSelection = "_id IN (" + cacheItem.mDBId;
            } else {
                tmpDeleteIdSelection = tmpDeleteIdSelection + ","
                        + cacheItem.mDBId;
            }
        }

        if (tmpDeleteIdSelection != null) {
            tmpDeleteIdSelection += ")";
            String selmerge = null;
            if (!isZipDir) {
                // Outside zip mode the id list is scoped by the directory selection. Example:
                // "cur_directory='/Docs' AND _id IN (7,9)".
                selmerge = selection + " AND " + tmpDeleteIdSelection;
            } else {
                selmerge = tmpDeleteIdSelection;
            }

            try {
                cr.delete(uri, selmerge, null);
            } catch (Exception e) {
                Log.e(TAG, "delete removed item error! selection = "
                        + selmerge);
                e.printStackTrace();
            }
        }

        if (fileList.size() > 0) {
            ContentValues[] cmv = new ContentValues[fileList.size()];
            int index = 0;
            int curHashcode = -1;
            for (FileInfo newNode : fileList) {
                cmv[index] = new ContentValues();

                int hashC = newNode.hashCode();
                cmv[index].put("_id", hashC);
                cmv[index].put("display_name", newNode.getDisplayName());
                cmv[index].put("name", newNode.getName());
                cmv[index].put("date_remote", newNode.mDate);
                cmv[index].put("size", newNode.mSize);
                cmv[index].put("cur_directory", newNode.mCurrentDir);
                // cur_directory_hash is taken from the first new entry and reused for every row of
                // this insert.
                if (curHashcode == -1)
                    curHashcode = newNode.mCurrentDir.hashCode();
                cmv[index].put("cur_directory_hash", curHashcode);
                cmv[index].put("type", newNode.getType());
                cmv[index].put("permission", newNode.getPermission());
                if (newNode.isShortCut()) {
                    cmv[index].put("target_path", newNode.mTargetPath);
                }
                cmv[index].put("zip_encrypt", newNode.mZipEncryption ? 1 : 0);
                cmv[index].put("zip_dir", newNode.mZipDir);
                cmv[index].put("zip_password", newNode.mZipPassword);
                cmv[index].put("request_id", newNode.mRequestId);
                cmv[index].put("ids_in_zip", newNode.getIdsInZipString());
                index++;
            }
            try {
                cr.bulkInsert(uri, cmv);
            } catch (Exception e) {
                Log.e(TAG, "insert new added item error!");
                e.printStackTrace();
            }
        }
        long endTime = System.currentTimeMillis();
        Log.i(TAG, "update history DB: " + (endTime - startTime) + " ms");
    }

    /**
     * Deletes every cached row in a desktop folder and below it; readDirectoryAndHandleException
     * calls this on a 404. Example: "Desktop" gives "(cur_directory='/Desktop' OR cur_directory
     * LIKE '/Desktop/%')".
     */
    private void deleteDesktopHistoryCache(String storageName, long driveId) {
        if (mContext == null || storageName == null) {
            return;
        }

        if (!storageName.startsWith("/"))
            storageName = "/" + storageName;
        String tmpSelection = "(cur_directory=" + quoteSql(storageName)
                + " OR cur_directory LIKE " + quoteSql(storageName + "/%") + ")";
        Uri uri = Utils.buildHistoryTableUri(driveId);
        ContentResolver cr = mContext.getContentResolver();
        try {
            cr.delete(uri, tmpSelection, null);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * TYPE_UNKNOWN and TYPE_DEVICE_ROOT-category items are skipped. A TYPE_FILE item deletes
     * only its own row. Other items delete their own row (except the TYPE_LIBRARY_ROOT category)
     * plus every row at or below their path.
     */
    private void deleteHistoryCacheByFileInfo(FileInfo targetFile) {
        if (mContext == null || targetFile == null || targetFile.getType() == Def.TYPE_UNKNOWN
                || targetFile.getCategoryType() == Def.TYPE_DEVICE_ROOT) {
            return;
        }

        String tmpSelection = null;

        // Example for a folder at "/Docs": "(_id=" plus the item's hashCode, then " OR
        // cur_directory='/Docs' OR cur_directory LIKE '/Docs/%')".
        if (targetFile.getType() == Def.TYPE_FILE)
        {
            tmpSelection = "_id=" + targetFile.hashCode();
        }else
        {
            tmpSelection =  "(";
            if (targetFile.getCategoryType() != Def.TYPE_LIBRARY_ROOT)
            {
                tmpSelection += "_id=" + targetFile.hashCode() + " OR ";
            }

            tmpSelection += "cur_directory=" + quoteSql(targetFile.getPath())
                    + " OR cur_directory LIKE " + quoteSql(targetFile.getPath() + "/%") + ")";

        }
        Uri uri = Utils.buildHistoryTableUri(targetFile.mDriveId);

        ContentResolver cr = mContext.getContentResolver();
        try {
            cr.delete(uri, tmpSelection, null);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Converts server entries to FileInfo. name and displayName stand in for each other when one
     * is null. A drive entry is retyped TYPE_DRIVE, TYPE_DRIVE_REMOVALE or TYPE_DRIVE_CDROM, and
     * an entry with any other non-empty driveType is dropped. aopFile.type must not be null.
     */
    private ArrayList<FileInfo> convertFileListFromAOP(
            List<RemoteFileAccess.FileInfo> fileList) {
        // The type is set from type, then from a shortcut's target type, then from driveType, and
        // each later step can override the earlier ones.
        ArrayList<FileInfo> resultFileList = new ArrayList<FileInfo>();
        for (RemoteFileAccess.FileInfo aopFile : fileList) {
            FileInfo newFile = new FileInfo();
            if (aopFile.name != null && aopFile.displayName != null) {
                newFile.setName(aopFile.name);
                newFile.setDisplayName(aopFile.displayName);
            } else if (aopFile.name != null) {
                newFile.setName(aopFile.name);
                newFile.setDisplayName(aopFile.name);
            } else if (aopFile.displayName != null) {
                newFile.setName(aopFile.displayName);
                newFile.setDisplayName(aopFile.displayName);
            }

            String type = aopFile.type;
            if (type.equals("dir")) {
                newFile.setType(Def.TYPE_FOLDER);
            } else if (type.equals("file")) {
                if (Utils.getFileExtension(aopFile.name).equals("zip")){
                    newFile.setType(Def.TYPE_ZIP_FILE);
                }else {
                    newFile.setType(Def.TYPE_FILE);
                }
            } else if (type.equals("shortcut")) {
                // TYPE_UNKNOWN_SHORTCUT stays when the shortcut's targetType is neither "dir" nor
                // "file".
                newFile.setType(Def.TYPE_UNKNOWN_SHORTCUT);

                String targetType = aopFile.targetType;
                if (targetType.equals("dir")) {
                    newFile.setType(Def.TYPE_FOLDER_SHORTCUT);
                } else if (targetType.equals("file")) {
                    if (Utils.getFileExtension(aopFile.name).equals("zip")){
                        newFile.setType(Def.TYPE_ZIP_SHORTCUT);
                    }else {
                        newFile.setType(Def.TYPE_FILE_SHORTCUT);
                    }
                }

                newFile.mTargetPath = aopFile.targetPath;
                newFile.mTargetName = Utils.getNameFromPath(newFile.mTargetPath);
            }

            String driveType = aopFile.driveType;
            // A drive type overrides any type set above.
            if (driveType != null && driveType.length() > 0) {
                if (driveType.equals("DRIVE_FIXED")) {
                    newFile.setType(Def.TYPE_DRIVE);
                } else if (driveType.equals("DRIVE_REMOVABLE")) {
                    newFile.setType(Def.TYPE_DRIVE_REMOVALE);
                } else if (driveType.equals("DRIVE_CDROM")) {
                    newFile.setType(Def.TYPE_DRIVE_CDROM);
                } else {
                    continue;
                }
            }

            // lastChanged and size are copied unchanged.
            newFile.mDate = aopFile.lastChanged;
            newFile.mSize = aopFile.size;

            newFile.setPermission(aopFile.isReadOnly, aopFile.isHidden,
                    aopFile.isSystem, aopFile.isArchive);
            resultFileList.add(newFile);
        }

        return resultFileList;
    }


    /**
     * Appends one page to fileInfolist without clearing it. Returns RESPONSE_CONTENT_NORMAL on
     * success and RESPONSE_CONTENT_UNKNOWN on errors. A 400 with "Remote File Access Disabled"
     * returns RESPONSE_CONTENT_ACCESS_DISABLE. A 404 returns RESPONSE_CONTENT_NOT_FOUND and clears
     * stale cache rows, except the TYPE_LIBRARY_ROOT category, which returns
     * RESPONSE_CONTENT_NORMAL with nothing added.
     */
    private int readDirectoryAndHandleException(ArrayList<FileInfo> fileInfolist,
            FileInfo file, String path, long index, long threshold, String sortType) {
        // Calls the server for entries index to index + threshold - 1 in sortType order. Example:
        // index 101 and threshold 1000 are logged as the range [101 - 1100].
        Log.i(TAG, "ReadDirectory path = " + path);
        int result = Def.RESPONSE_CONTENT_NORMAL;
        try {
            long time = System.currentTimeMillis();

            List<RemoteFileAccess.FileInfo> fileList = mRemoteFileAccess.readDirectory(
                    file.mDriveId, path, index, threshold, sortType);

            time = System.currentTimeMillis()-time;
            Log.i(TAG,"ReadDirectory[" + index + " - " + (index + threshold - 1) + "]: " + time + "ms");

            if (fileList == null) {
                result = Def.RESPONSE_CONTENT_UNKNOWN;
                Log.e(TAG, "mRemoteFileAccess.readDirectory get null.");
                return result;
            }

            fileInfolist.addAll(convertFileListFromAOP(fileList));
        } catch (AcerCloudNetworkException e) {
            e.printStackTrace();

            result = Def.RESPONSE_CONTENT_UNKNOWN;
            errorMessage = e.getMessage();
            int errorCode = e.getErrorCode();
            Log.e(TAG, "ReadDirectory error, error code : " + errorCode
                    + ", message : " + errorMessage);

            switch (errorCode) {
            case HttpStatus.SC_BAD_REQUEST:
                if (errorMessage != null
                        && errorMessage.equals("Remote File Access Disabled")) {
                    result = Def.RESPONSE_CONTENT_ACCESS_DISABLE;
                }
                break;
            case HttpStatus.SC_NOT_FOUND:
                result = Def.RESPONSE_CONTENT_NOT_FOUND;
                // The desktop folders are cleared by folder path. Other paths are cleared through
                // the file entry itself.
                if (path.equals("Desktop") || path.equals("Public_Desktop")) {
                    deleteDesktopHistoryCache(path, file.mDriveId);
                } else {
                    deleteHistoryCacheByFileInfo(file);
                }

                if (file.getCategoryType() == Def.TYPE_LIBRARY_ROOT) {
                    result = Def.RESPONSE_CONTENT_NORMAL;
                }
                break;
            default:
                break;
            }
        } catch (AcerCloudException e1) {
            e1.printStackTrace();

            result = Def.RESPONSE_CONTENT_UNKNOWN;
            errorMessage = e1.getMessage();
            Log.e(TAG, "ReadDirectory with AcerCloudException error, message : "
                    + errorMessage);
        }

        return result;
    }

    /**
     * Stamps each fresh entry with its directory, drive, status and id, and appends it to
     * mFileList; the callers hold the mFileList lock. A path without a leading slash gets one, so
     * "Docs" becomes "/Docs".
     */
    private void insertExtraValuesToFileList(ArrayList<FileInfo> files,
            String path, long driveID) {
        if (files == null || path == null) {
            return;
        }

        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        int deviceStatus = Utils.getDeviceConnectionState(driveID);
        for (int i = 0; i < files.size(); i++) {
            FileInfo aopFile = files.get(i);
            aopFile.mCurrentDir = path;
            aopFile.mDriveId = driveID;
            if(deviceStatus != 4){
                aopFile.mDeviceStatus = deviceStatus;
            }
            // The id equals hashCode(), the same value updateHistoryCache writes as _id, so cached
            // and fresh entries can be matched.
            aopFile.mDBId = aopFile.hashCode();
            mFileList.add(aopFile);
        }
    }

    /**
     * Copies pending operation fields from cached entries onto fresh entries with the same
     * hashCode(). Cached entries with OPERATION_NONE are skipped, and only the first match is
     * updated.
     */
    private void insertOperationValueFromCacheList(
            ArrayList<FileInfo> currentCacheList, ArrayList<FileInfo> sourceFileList) {
        // A null or empty list on either side means there is nothing to copy. The work grows with
        // the product of the two list sizes.
        if (currentCacheList == null || currentCacheList.size() == 0
                || sourceFileList == null || sourceFileList.size() == 0) {
            return;
        }

        for (FileInfo itemCurrent : currentCacheList) {
            if (itemCurrent.mOper == Def.OPERATION_NONE){  // if operation is none skip it
                continue;
            }

            for (FileInfo itemNew: sourceFileList) {
                if (itemCurrent.hashCode() == itemNew.hashCode()){
                    itemNew.mOper = itemCurrent.mOper;
                    itemNew.mOperHandle = itemCurrent.mOperHandle;
                    itemNew.mOperStatus = itemCurrent.mOperStatus;
                    itemNew.mOperPath = itemCurrent.mOperPath;
                    itemNew.mDownloadedSize = itemCurrent.mDownloadedSize;
                    itemNew.mPlugInErrCode = itemCurrent.mPlugInErrCode;
                    break;
                }
            }
        }
    }

    /**
     * Sorts mFileList, then reports RESPONSE_CONTENT_NORMAL for every page except the final one
     * when a cache was already shown. In that case the caller sends the closing report itself.
     */
    private void onParseFileListComplete(boolean hasCache,
            boolean isResetReading, DataListener queryListener) {
        // Example: hasCache true with isResetReading false skips the report, while hasCache false
        // reports every page, including the last.
        boolean compositeFileList = false;
        if (hasCache && !isResetReading) {
            compositeFileList = false;
        } else {
            compositeFileList = true;
        }

        sortFileListByType();

        if (!isResetReading) {
            Log.i(TAG, "ReadDirectory parse complete and finish reading");
        } else {
            Log.i(TAG, "ReadDirectory parse complete");
        }

        if (compositeFileList && queryListener != null) {
            queryListener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_NORMAL);
        }
    }

    /**
     * Sorts a list other than mFileList with the default sorting type. A null list is left alone.
     */
    private void sortFileListByType(ArrayList<FileInfo> fileList) {
        if (fileList != null) {
            Collections.sort(fileList, new ListComparator(Def.SORTING_TYPE_DEFAULT_VALUE));
        }
    }

    /**
     *
     * @return to check if current folder is uploadable
     */
    public boolean isUploadable(){
        // Example: for a directory whose category is TYPE_DEVICE_ROOT, a desktop device's first
        // layer is not uploadable but a syncbox first layer is. Directories in the library or zip
        // category, and a TYPE_DRIVE_CDROM directory, never are.
        int dirCategory = getCurrentDirCategoryType();
        int dirType = getCurrentDirType();
        return (dirCategory != Def.TYPE_DEVICE_ROOT || dirType == Def.TYPE_DEVICE_SYNCBOX || dirType == Def.TYPE_DEVICE_IOTSTORAGE)
                && (dirCategory != Def.TYPE_LIBRARY_ROOT)
                && (dirCategory != Def.TYPE_ZIP)
                && (dirType != Def.TYPE_DRIVE_CDROM);
    }

    /**
     * @return true when the current directory is the first layer of a device
     */
    public boolean isAtDeviceFirstLayer(){
        // True for TYPE_DEVICE_ROOT-category directories except TYPE_DEVICE_SYNCBOX.
        boolean result = false;
        int dirCategory = getCurrentDirCategoryType();
        int dirType = getCurrentDirType();
        if (dirCategory == Def.TYPE_DEVICE_ROOT && dirType != Def.TYPE_DEVICE_SYNCBOX){
            result = true;
        }
        return result;
    }


}

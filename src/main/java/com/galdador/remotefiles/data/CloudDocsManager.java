/*
 * Keeps a local content-provider cache of cloud document metadata in step with the cloud service,
 * and runs searches, conflict lookups, downloads and deletions on background threads. Each public
 * request starts a Thread subclass that does the provider or HTTP work and reports back only by
 * posting DocsDef.MSG messages to the Handler given at construction. The cache-reload and
 * cloud-sync tasks share mCachedDocsList and lock on it, so they never change it at the same time,
 * while searches fill their own mSearchedDocsList under a separate lock. Every task that talks to
 * the cloud first asks the CcdiClient for local HTTP info and the user id, and gives up with an
 * error message when that info is not valid. A Thread field holds the most recently started task
 * of each kind, so later calls can test isAlive or interrupt it.
 */
package com.galdador.remotefiles.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.httpclient.CloudDocsHttpClient;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.utility.DocsDef;
import com.galdador.remotefiles.utility.DocsFileMetadataStruct;
import com.galdador.remotefiles.utility.DocsResponseParser;
import com.galdador.remotefiles.utility.DocsUtils;
import com.galdador.remotefiles.utility.FragItemObj.DocsFileStruct;
import com.galdador.remotefiles.utility.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Each task overrides interrupt and isInterrupted with its own flag, so cancelling only sets that
 * flag and the work stops at the next point where run checks it.
 */
public class CloudDocsManager {
    private static final String   LOG_TAG                           = "CloudDocsManager";
    /**
     * Sits between localHttpInfo.urlPrefix and the encoded fullPath when DownloadFileTask builds
     * its download URL.
     */
    private static final String   URL_PREFIX_GET_DOWNLOAD_DOC       = "/clouddoc/file/";

    /**
     * Query parameter names appended to the download URL after the encoded path.
     */
    private static final String   PARAMETER_REVISION                = "revision";
    private static final String   PARAMETER_COMPID                  = "compId";
    /**
     * Request header names; DownloadFileTask fills them with the user id and the session handle
     * and service ticket from the local HTTP info.
     */
    private static final String   PARAMETER_USER_ID                 = "x-ac-userId";
    private static final String   PARAMETER_SESSION_HANDLE          = "x-ac-sessionHandle";
    private static final String   PARAMETER_SERVICE_TICKET          = "x-ac-serviceTicket";

    /**
     * The single provider table that every insert, update, delete and query in this class targets;
     * rows are matched by their comp_id column.
     */
    private static final Uri      mUri                              = Uri.parse("content://com.galdador.remotefiles.provider.DocsCacheProvider/docs");

    private Context               mContext                          = null;
    /**
     * Receives every result; the tasks call sendMessage on it without a null check, and only the
     * offline branch of getDocsList tests it for null.
     */
    private Handler               mHandler                          = null;
    private CcdiClient            mCcdiClient                       = null;
    /**
     * Built from the context in the constructor and used to decide between a cloud request and an
     * immediate NETWORK_ERROR reply, and to pick the error status after a failure.
     */
    private NetworkUtility        mNetworkUtility                   = null;

    /**
     * These six fields each hold the thread most recently started for that kind of work and are
     * replaced on every start; the public methods read them to skip or cancel a task that is still
     * running.
     */
    private Thread                mQueryDocsCachingTask;
    private Thread                mQueryDocsCloudingTask;
    private Thread                mQueryDocsConflictingTask;
    private Thread                mQueryDocsSearchingTask;
    private Thread                mDownloadFileTask;
    private Thread                mDeleteFileTask;

    /**
     * Set by getDocsList and read when the caching and searching tasks run, where
     * SORTING_TYPE_NAME selects "title ASC" and every other value selects "last_changed DESC".
     */
    private int                   mCurrentSortingType               = DocsDef.SORTING_TYPE_DATE;

    /**
     * Shared by the caching and cloud tasks, which both synchronize on this object before clearing
     * or changing it; handlers receive copies of it, never the list itself.
     */
    private ArrayList<DocsFileStruct> mCachedDocsList               = null;
    /**
     * Filled only by QueryDocsSearchingTask under a lock on this object; the
     * SEARCH_TITLE_COMPLETED message carries this same list object, which the next search clears
     * and refills.
     */
    private ArrayList<DocsFileStruct> mSearchedDocsList             = null;

    /**
     * Only stores collaborators and creates the two empty lists; no thread starts until a public
     * method is called.
     */
    public CloudDocsManager(Context cur_context, CcdiClient cur_ccdiClient, Handler cur_handler) {
        mCcdiClient = cur_ccdiClient;
        mContext = cur_context;
        mHandler = cur_handler;
        mQueryDocsCachingTask = null;
        mQueryDocsCloudingTask = null;
        mQueryDocsConflictingTask = null;
        mQueryDocsSearchingTask = null;
        mDownloadFileTask = null;
        mCurrentSortingType = DocsDef.SORTING_TYPE_DATE;
        mCachedDocsList = new ArrayList<DocsFileStruct>();
        mSearchedDocsList = new ArrayList<DocsFileStruct>();
        mNetworkUtility = new NetworkUtility(mContext);
    }

    /**
     * Swaps the client used by tasks that start later; QueryDocsCloudingTask reads mCcdiClient
     * inside run, while QueryDocsConflictingTask reads it in its constructor.
     */
    public void setCcdiClient(CcdiClient ccdiClient) {
        mCcdiClient = ccdiClient;
    }

    /**
     * Writes each field of one entry to the log at debug level, except num_of_revision, which goes
     * out at error level.
     */
    private void printDocsInfo(DocsFileStruct item) {
        Log.d(LOG_TAG, "comp_id = " + item.compId);
        Log.d(LOG_TAG, "category = " + item.category);
        Log.d(LOG_TAG, "type = ");
        Log.d(LOG_TAG, "name = " + item.fullPath);
        Log.d(LOG_TAG, "path = " + item.path);
        Log.d(LOG_TAG, "title = " + item.title);
        Log.d(LOG_TAG, "extension = " + item.extension);
        Log.e(LOG_TAG, "num_of_revision = " + item.numOfRevisions);
        Log.d(LOG_TAG, "revision = " + item.latestRevisionNum);
        Log.d(LOG_TAG, "size = " + item.size);
        Log.d(LOG_TAG, "preview_uri = " + item.thumbnailUri);
        Log.d(LOG_TAG, "origin_device = " + item.deviceId);
        Log.d(LOG_TAG, "origin_device_name = " + item.deviceName);
        Log.d(LOG_TAG, "update_device = " + item.latestRevisionUpdateDeviceID);
        Log.d(LOG_TAG, "datetime = " + item.dateTime);
        Log.d(LOG_TAG, "last_changed = " + item.lastChangedTime);
    }

    /**
     * This helper and the three after it each build a fresh thread, store it in its field and
     * start it; none of them checks for a running task, so the public callers make that check
     * first.
     */
    private void getConflictListFromCloud(String comp_id, String name) {
        mQueryDocsConflictingTask = new QueryDocsConflictingTask(comp_id, name);
        mQueryDocsConflictingTask.start();
    }

    private void getDocsListFromCache() {
        mQueryDocsCachingTask = new QueryDocsCachingTask();
        mQueryDocsCachingTask.start();
    }

    private void getDocsListFromCloud() {
        mQueryDocsCloudingTask = new QueryDocsCloudingTask();
        mQueryDocsCloudingTask.start();
    }

    private void getSearchListFromCache(int document_category, String search_string) {
        mQueryDocsSearchingTask = new QueryDocsSearchingTask(document_category, search_string);
        mQueryDocsSearchingTask.start();
    }

    /**
     * Only sets the task's flag and interrupts the thread; the download loop checks the flag
     * between blocks, so the running task stops after its current read returns and then reports
     * CANCEL.
     */
    public void cancelDownload() {
        if (mDownloadFileTask != null) {
            if (mDownloadFileTask.isAlive()) {
                mDownloadFileTask.interrupt();
            }
        }
    }

    /**
     * A null or empty list starts nothing and posts no message; a second call while a delete is
     * running starts another thread and overwrites mDeleteFileTask.
     */
    public void deleteFiles(ArrayList<DocsFileStruct> file_list) {
        if (file_list != null && file_list.size() != 0) {
            mDeleteFileTask = new DeleteFileTask(file_list);
            mDeleteFileTask.start();
        }
    }

    /**
     * Cancels any running download before replacing mDownloadFileTask, so at most one download
     * stays tracked; the old thread keeps going until it next checks its flag. A null file is
     * ignored.
     */
    public void downloadFile(DocsFileStruct file, int from) {
        if (file != null) {
            cancelDownload();
            mDownloadFileTask = new DownloadFileTask(file, from);
            mDownloadFileTask.start();
        }
    }

    /**
     * Without force_refresh the cached list is reloaded first and a cloud sync starts only if none
     * is running; with force_refresh the cache read is skipped and any running sync is cancelled
     * and replaced. Either way mCurrentSortingType is set first so the caching task sorts by the
     * new order.
     */
    public void getDocsList(int sort_type, boolean force_refresh) {
        mCurrentSortingType = sort_type;

        boolean is_connected = false;
        boolean is_sync = false;

        // A cache task that has already passed its single start check still finishes and posts
        // QUERY_CACHE_COMPLETED, because the flag is not checked again inside its synchronized
        // block.
        if (mQueryDocsCachingTask != null && mQueryDocsCachingTask.isAlive()) {
            mQueryDocsCachingTask.interrupt();
        }

        if (force_refresh == false) {
            getDocsListFromCache();
        }

        // is_sync is only logged; it does not change which tasks start.
        is_sync = !Sys.isNoSyncMode(mContext, mCcdiClient);
        Log.e(LOG_TAG, "isPowerModeSync = " + is_sync);

        is_connected = mNetworkUtility.isNetworkConnected();

        if (is_connected) {
            if (force_refresh == false) {
                // A sync that is still running is left to finish instead of being restarted, so
                // repeated non-forced calls do not stack cloud requests.
                if (mQueryDocsCloudingTask == null || mQueryDocsCloudingTask.isAlive() == false) {
                    getDocsListFromCloud();
                }
            } else {
                // The replacement thread blocks on mCachedDocsList until the old task leaves its
                // synchronized block, so the two never edit the list at once.
                if (mQueryDocsCloudingTask != null && mQueryDocsCloudingTask.isAlive()) {
                    mQueryDocsCloudingTask.interrupt();
                }
                getDocsListFromCloud();
            }
        } else {
            if (mHandler != null) {
                // When offline, QUERY_CLOUD_COMPLETED goes out with arg1 0, arg2 NETWORK_ERROR and
                // no list.
                mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.QUERY_CLOUD_COMPLETED, 0, DocsDef.QueryCloudListStatus.NETWORK_ERROR, null));
            }
        }
    }

    /**
     * A request made while an earlier conflict lookup is alive is dropped, not queued; the path
     * argument becomes the task's name used for the metadata request.
     */
    public void getConflictList(String comp_id, String path) {
        if (mQueryDocsConflictingTask == null || mQueryDocsConflictingTask.isAlive() != true) {
            getConflictListFromCloud(comp_id, path);
        }
    }

    /**
     * search_string must not be null, since isEmpty is called on it; an empty string or a request
     * made while a search is still alive starts nothing.
     */
    public void getSearchList(int document_category, String search_string) {
        if (search_string.isEmpty() != true) {
            if (mQueryDocsSearchingTask == null || mQueryDocsSearchingTask.isAlive() != true) {
                // change special character if exists in search string for SQL
                // query
                search_string = Sys.replaceSqlSpecialChar(search_string);
                getSearchListFromCache(document_category, search_string);
            }
        }
    }

    /**
     * Fetches the document list from the cloud and brings mCachedDocsList and the provider in line
     * with it. Removed documents lose their row and cache folder, new ones are inserted, and
     * changed ones are rewritten. Posts UPDATE_INFO_PANEL with a status string for each kind of
     * change, then QUERY_CLOUD_COMPLETED with the list.
     */
    private class QueryDocsCloudingTask extends Thread {
        /**
         * Set only by the overridden interrupt, so the isInterrupted checks in run depend on
         * whether interrupt was called on this object, not on the thread's interrupt status.
         */
        private boolean                mIsInterrupted  = false;
        private CcdiClient.LocalHttpInfo mLocalHttpInfo = null;
        private int                    mCode           = AopErrorCodes.AOP_SUCCESS;
        /**
         * Stays 0 when getUserId throws and is passed as a string to the HTTP client and the
         * response parser.
         */
        private long                   mUserId         = 0;
        /**
         * Taken from the outer context when the task object is constructed, on the thread that
         * calls getDocsList.
         */
        private ContentResolver        mContentResolver = mContext.getContentResolver();
        private CloudDocsHttpClient    mCloudDocsHttpClient = null;

        /**
         * Called with the lock on mCachedDocsList held. prepareContentValue also fills category,
         * path, title and extension on each entry before it is appended to mCachedDocsList, and
         * all rows go to the provider in one bulkInsert.
         */
        private void addToDb(ArrayList<DocsFileStruct> toBeAddedList) {
            int index = 0;
            ContentValues[] contentValues = new ContentValues[toBeAddedList.size()];

            for (DocsFileStruct docs : toBeAddedList) {
                contentValues[index] = prepareContentValue(docs);
                mCachedDocsList.add(docs);
                index++;
            }

            mContentResolver.bulkInsert(mUri, contentValues);
        }

        /**
         * Runs "rm -r" on the entry's download folder only when that path is an existing
         * directory; exec returns without waiting for the process, so the folder may still exist
         * when this method returns, and a failure to start the process is only printed.
         */
        private void delCacheFolder(DocsFileStruct docs) {
            String path = DocsUtils.getFileDownloadPath(mContext, docs);
            File folder = new File(path);

            if (folder != null && folder.isDirectory()) {
                String[] cmd = { "rm", "-r", path };
                Runtime runtime = Runtime.getRuntime();
                try {
                    runtime.exec(cmd);
                } catch (IOException iex) {
                    iex.printStackTrace();
                }
            }
        }

        /**
         * Splits fullPath at its last '/' and last '.'. Example: "/work/report.docx" gives path
         * "/work", title "report", extension "docx" and CATEGORY_DOCUMENT. fullPath must have a
         * '/' and, after it, a '.' followed by at least one character, or two when the extension
         * starts with 'p'. Otherwise substring or charAt throws.
         */
        private ContentValues prepareContentValue(DocsFileStruct docs) {
            int category = DocsDef.DOCS.CATEGORY_UNKNOWN;
            int dot = docs.fullPath.lastIndexOf('.');
            int slash = docs.fullPath.lastIndexOf('/');
            String path = docs.fullPath.substring(0, slash);
            String title = docs.fullPath.substring(slash + 1, dot);
            String extension = docs.fullPath.substring(dot + 1);

            // The category depends on the extension's first letter, ignoring case: 'd' gives a
            // document, 'x' a spreadsheet, "pd..." a PDF, any other 'p' a presentation, and
            // anything else stays CATEGORY_UNKNOWN.
            switch (extension.charAt(0)) {
            case 'd':
            case 'D':
                category = DocsDef.DOCS.CATEGORY_DOCUMENT;
                break;
            case 'x':
            case 'X':
                category = DocsDef.DOCS.CATEGORY_SPREADSHEET;
                break;
            case 'p':
            case 'P':
                switch (extension.charAt(1)) {
                case 'd':
                case 'D':
                    category = DocsDef.DOCS.CATEGORY_PDF;
                    break;
                default:
                    // any other extension starting with "p"
                    category = DocsDef.DOCS.CATEGORY_PRESENTATION;
                    break;
                }
                break;
            default:
                break;
            }

            // The parsed parts are written back into the entry so the in-memory object matches the
            // row built below.
            docs.category = category;
            docs.extension = extension;
            docs.path = path;
            docs.title = title;

            // lastChangedTime is taken as milliseconds; the formatted "yyyy-MM-dd HH:mm" text uses
            // the device's default time zone and is stored alongside the raw value.
            Date lastChanged_datetime = new Date(docs.lastChangedTime);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            ContentValues contentValues = new ContentValues();
            contentValues.put("comp_id", docs.compId);
            contentValues.put("category", category);
            contentValues.put("type", "file");
            contentValues.put("name", docs.fullPath);
            contentValues.put("path", path);
            contentValues.put("title", title);
            contentValues.put("extension", extension);
            contentValues.put("num_of_revision", docs.numOfRevisions);
            contentValues.put("revision", docs.latestRevisionNum);
            contentValues.put("size", docs.size);
            contentValues.put("preview_uri", docs.thumbnailUri);
            contentValues.put("download_url", docs.downloadUrl);
            // Every inserted or rewritten row starts as not downloaded, which matches the cloud
            // task deleting the old cache folder and clearing isDownloaded on each updated entry.
            contentValues.put("is_downloaded", false);
            // The device ids are stored as Long values in the row.
            contentValues.put("origin_device", Long.valueOf(docs.deviceId));
            contentValues.put("origin_device_name", docs.deviceName);
            contentValues.put("update_device", Long.valueOf(docs.latestRevisionUpdateDeviceID));
            contentValues.put("datetime", dateFormat.format(lastChanged_datetime));
            contentValues.put("last_changed", docs.lastChangedTime);

            return contentValues;
        }

        public QueryDocsCloudingTask() {
        }

        /**
         * The flag is set before super.interrupt, so a check in run that follows the interrupt
         * sees it.
         */
        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        @Override
        public void run() {
            // The whole sync below happens under the lock on mCachedDocsList, so a caching task
            // started at the same time waits for it or runs before it.
            super.run();
            if (!isInterrupted()) {
                synchronized (mCachedDocsList) {
                    // A fresh LocalHttpInfo is filled on each run, so session data is never reused
                    // from an earlier sync.
                    mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
                    try {
                        mCode = mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
                    } catch (AcerCloudException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        mUserId = mCcdiClient.getUserId();
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    }

                    // mCode stays AOP_SUCCESS when getLocalHttpInfo throws, so in that case only
                    // isValid decides whether the request goes ahead.
                    if (mCode == AopErrorCodes.AOP_SUCCESS && mLocalHttpInfo.isValid() == true) {
                        // If the network dropped since getDocsList checked it, the task ends here
                        // without posting any message.
                        boolean is_connected = mNetworkUtility.isNetworkConnected();

                        if (is_connected) {
                            mCloudDocsHttpClient = new CloudDocsHttpClient(mLocalHttpInfo, String.valueOf(mUserId));
                            // The response body comes back as a string; a null result takes the
                            // error branch below, which reads the HTTP client's response code.
                            String url_response = mCloudDocsHttpClient.getDocList("0", "0", "time");

                            // A task cancelled while the request was in flight posts nothing,
                            // leaving the replacement task to report.
                            if (!isInterrupted()) {
                                if (url_response != null) {
                                    ArrayList<DocsFileStruct> docsList = new ArrayList<DocsFileStruct>();
                                    DocsResponseParser docResponseParser = new DocsResponseParser();
                                    // The parser fills docsList and returns how many entries it
                                    // found; only a positive count leads to provider changes.
                                    int numOfFiles = docResponseParser.getDocumentList(mCcdiClient, mUserId, url_response, docsList);
                                    Log.i(LOG_TAG, "numOfFiles = " + numOfFiles);
                                    if (!isInterrupted()) {
                                        if (numOfFiles > 0) {
                                            // With a non-empty cache the two lists are compared;
                                            // with an empty one the whole cloud list is inserted
                                            // as new.
                                            if (mCachedDocsList.size() > 0) {
                                                Log.i(LOG_TAG, "numOfmCachedDocsList = " + mCachedDocsList.size());

                                                // These three set operations rely on
                                                // DocsFileStruct.equals to match cached and cloud
                                                // entries. Example: cached {A, B} and cloud {B, C}
                                                // give removed {A}, added {C} and update candidates
                                                // {B}.
                                                List<DocsFileStruct> toBeRemovedList = new ArrayList<DocsFileStruct>(mCachedDocsList);
                                                toBeRemovedList.removeAll(docsList);

                                                List<DocsFileStruct> toBeAddedList = new ArrayList<DocsFileStruct>(docsList);
                                                toBeAddedList.removeAll(mCachedDocsList);

                                                List<DocsFileStruct> toBeUpdatedList = new ArrayList<DocsFileStruct>(mCachedDocsList);
                                                toBeUpdatedList.retainAll(docsList);

                                                // Candidates whose comp id, revision count, latest
                                                // revision and full path all match the cloud entry
                                                // are dropped. After remove(index) the later entries
                                                // shift left, so --index makes the loop look at the
                                                // same slot again: in [B, D] with B unchanged, B
                                                // goes, index drops to -1, and the next pass checks
                                                // D at 0.
                                                for (int index = 0; index < toBeUpdatedList.size(); ++index) {
                                                    // retainAll kept only entries equal to some cloud
                                                    // entry, so indexOf always finds one here.
                                                    int idx = docsList.indexOf(toBeUpdatedList.get(index));
                                                    DocsFileStruct docs = docsList.get(idx);
                                                    DocsFileStruct docs_old = toBeUpdatedList.get(index);

                                                    if (docs_old.compId.equals(docs.compId) == true && docs_old.numOfRevisions == docs.numOfRevisions && docs_old.latestRevisionNum == docs.latestRevisionNum && docs_old.fullPath.equals(docs.fullPath) == true) {
                                                        toBeUpdatedList.remove(index);
                                                        --index;
                                                    }
                                                }

                                                Log.d(LOG_TAG, "To be removed = " + toBeRemovedList.size());
                                                Log.d(LOG_TAG, "To be added   = " + toBeAddedList.size());
                                                Log.d(LOG_TAG, "To be updated = " + toBeUpdatedList.size());

                                                if (toBeRemovedList.size() > 0) {

                                                    // Each removed entry loses its cache folder, its
                                                    // provider row by comp_id, and its place in
                                                    // mCachedDocsList.
                                                    for (DocsFileStruct removedDocs : toBeRemovedList) {
                                                        delCacheFolder(removedDocs);
                                                        mContentResolver.delete(mUri, "comp_id = ?", new String[] { removedDocs.compId });
                                                        mCachedDocsList.remove(removedDocs);
                                                    }

                                                    // The items_removed string is formatted with the
                                                    // number of entries removed.
                                                    String newEvent = mContext.getString(R.string.items_removed, toBeRemovedList.size());
                                                    mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.UPDATE_INFO_PANEL, newEvent));
                                                }

                                                if (toBeAddedList.size() > 0) {
                                                    // The cast holds because toBeAddedList was created
                                                    // as an ArrayList.
                                                    addToDb((ArrayList<DocsFileStruct>) toBeAddedList);

                                                    mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.UPDATE_INFO_PANEL, mContext.getString(R.string.new_updates)));
                                                }

                                                if (toBeUpdatedList.size() > 0) {
                                                    int idx;
                                                    for (DocsFileStruct updatedDoc : toBeUpdatedList) {
                                                        // The cloud version is the one written;
                                                        // prepareContentValue fills its derived fields and
                                                        // the row with the same comp_id is rewritten.
                                                        DocsFileStruct doc = docsList.get(docsList.indexOf(updatedDoc));
                                                        ContentValues values = prepareContentValue(doc);
                                                        mContentResolver.update(mUri, values, "comp_id = ?", new String[] { doc.compId });

                                                        // Every updated document comes from
                                                        // mCachedDocsList, so lastIndexOf finds it.
                                                        idx = mCachedDocsList.lastIndexOf(doc);
                                                        // The cached entry is changed in place, so it keeps
                                                        // its position in mCachedDocsList.
                                                        DocsFileStruct cachedDocsFile = mCachedDocsList.get(idx);

                                                        // The folder path is computed from the cached entry
                                                        // before its fields are overwritten with the cloud
                                                        // values.
                                                        delCacheFolder(cachedDocsFile);

                                                        cachedDocsFile.title = doc.title;
                                                        cachedDocsFile.fullPath = doc.fullPath;
                                                        cachedDocsFile.numOfRevisions = doc.numOfRevisions;
                                                        cachedDocsFile.latestRevisionNum = doc.latestRevisionNum;
                                                        cachedDocsFile.size = doc.size;
                                                        cachedDocsFile.thumbnailUri = doc.thumbnailUri;
                                                        cachedDocsFile.downloadUrl = doc.downloadUrl;
                                                        cachedDocsFile.isDownloaded = false;
                                                        cachedDocsFile.latestRevisionUpdateDeviceID = doc.latestRevisionUpdateDeviceID;
                                                        // dateTime takes the formatted text that
                                                        // prepareContentValue put into the row, so the list
                                                        // and the provider show the same value.
                                                        cachedDocsFile.dateTime = values.getAsString("datetime");
                                                        cachedDocsFile.lastChangedTime = doc.lastChangedTime;
                                                    }

                                                    mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.UPDATE_INFO_PANEL, mContext.getString(R.string.new_updates)));
                                                }
                                            } else {
                                                // addToDb both inserts the rows and appends the
                                                // entries, filling mCachedDocsList from empty.
                                                addToDb(docsList);

                                                mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.UPDATE_INFO_PANEL, mContext.getString(R.string.new_updates)));
                                            }

                                            // The handler receives a copy, so later caching and
                                            // cloud tasks can clear and refill the list.
                                            mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.QUERY_CLOUD_COMPLETED, new ArrayList<DocsFileStruct>(mCachedDocsList)));
                                        } else {
                                            Log.w(LOG_TAG, "Could NOT find any data from cloud.");
                                            // Only the in-memory list is cleared here; no provider
                                            // rows are deleted in this branch.
                                            mCachedDocsList.clear();
                                            mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.QUERY_CLOUD_COMPLETED, new ArrayList<DocsFileStruct>(mCachedDocsList)));
                                        }
                                    }
                                } else {
                                    // A null response sends QUERY_CLOUD_COMPLETED with arg2
                                    // UNKNOWN_ERROR, or NETWORK_LIMITED for a walled garden
                                    // connection. HTTP_REQUEST_ERROR_IO_EXCEPTION also sends
                                    // SOCKET_TIMEOUT.
                                    Log.e(LOG_TAG, "An error occurred, code = " + mCloudDocsHttpClient.getHttpResponseCode());
                                    int connectInfoStatus = DocsDef.QueryCloudListStatus.UNKNOWN_ERROR;
                                    if (mNetworkUtility.isWalledGardenConnection()) {
                                        connectInfoStatus = DocsDef.QueryCloudListStatus.NETWORK_LIMITED;
                                    }
                                    mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.QUERY_CLOUD_COMPLETED, 0, connectInfoStatus, null));
                                    if(CloudDocsHttpClient.HTTP_REQUEST_ERROR_IO_EXCEPTION == mCloudDocsHttpClient.getHttpResponseCode())
                                    {
                                        mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.SOCKET_TIMEOUT));
                                    }
                                }
                            }
                        }
                    } else {
                        // Invalid local HTTP info sends LOCAL_HTTP_INFO_ERROR.
                        Log.w(LOG_TAG, "QueryDocsCloudingTask http info eror, code = " + mCode);
                        mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.LOCAL_HTTP_INFO_ERROR));
                    }
                }
            } else {
                Log.w(LOG_TAG, "The QueryDocCloudingTask is interrupted!");
            }
        }
    }

    /**
     * Reloads mCachedDocsList from the provider in the current sort order and posts it as
     * QUERY_CACHE_COMPLETED, even when empty.
     */
    private class QueryDocsCachingTask extends Thread {
        /**
         * "*" returns every column; the loop below looks each one up by name, so column order does
         * not matter.
         */
        private final String[] PROJECTION = new String[] { "*" };

        /**
         * Set only by the overridden interrupt; run checks it once, before taking the lock.
         */
        private boolean        mIsInterrupted;

        public QueryDocsCachingTask() {
            mIsInterrupted = false;
        }

        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        @Override
        public void run() {
            super.run();
            if (!isInterrupted()) {
                // Shares the lock with QueryDocsCloudingTask, so a reload never sees a sync half
                // done.
                synchronized (mCachedDocsList) {
                    String sort_by;

                    // SORTING_TYPE_NAME orders by title A to Z; any other value puts the most
                    // recently changed first.
                    if (DocsDef.SORTING_TYPE_NAME == mCurrentSortingType) {
                        sort_by = "title ASC";
                    } else {
                        sort_by = "last_changed DESC";
                    }

                    ContentResolver contentResolver = mContext.getContentResolver();
                    Cursor cursor = contentResolver.query(mUri, PROJECTION, null, null, sort_by);
                    // The list is cleared even when the cursor is null or empty, so those cases
                    // post an empty list.
                    mCachedDocsList.clear();

                    if (cursor != null && cursor.getCount() > 0) {
                        // The do-while is sound because getCount was checked to be above zero, so
                        // moveToFirst lands on a row.
                        cursor.moveToFirst();
                        do {
                            DocsFileStruct item = new DocsFileStruct();
                            item.category = cursor.getInt(cursor.getColumnIndex("category"));
                            item.compId = cursor.getString(cursor.getColumnIndex("comp_id"));
                            item.extension = cursor.getString(cursor.getColumnIndex("extension"));
                            item.path = cursor.getString(cursor.getColumnIndex("path"));
                            item.thumbnailUri = cursor.getString(cursor.getColumnIndex("preview_uri"));
                            item.title = cursor.getString(cursor.getColumnIndex("title"));
                            item.size = cursor.getInt(cursor.getColumnIndex("size"));
                            item.numOfRevisions = cursor.getInt(cursor.getColumnIndex("num_of_revision"));
                            item.downloadUrl = cursor.getString(cursor.getColumnIndex("download_url"));
                            item.fullPath = cursor.getString(cursor.getColumnIndex("name"));
                            item.dateTime = cursor.getString(cursor.getColumnIndex("datetime"));
                            item.deviceName = cursor.getString(cursor.getColumnIndex("origin_device_name"));
                            item.lastChangedTime = cursor.getLong(cursor.getColumnIndex("last_changed"));
                            item.deviceId = cursor.getInt(cursor.getColumnIndex("origin_device"));
                            item.latestRevisionNum = cursor.getInt(cursor.getColumnIndex("revision"));
                            item.latestRevisionUpdateDeviceID = cursor.getInt(cursor.getColumnIndex("update_device"));
                            // Only a stored 1 counts as downloaded; addToDb writes false and
                            // DownloadFileTask writes 1 after a finished download.
                            int download_value = cursor.getInt(cursor.getColumnIndex("is_downloaded"));

                            if (download_value == 1) {
                                item.isDownloaded = true;
                            } else {
                                item.isDownloaded = false;
                            }

                            // download_path is filled in only by DownloadFileTask's update after a
                            // successful rename.
                            item.downloadPath = cursor.getString(cursor.getColumnIndex("download_path"));
                            mCachedDocsList.add(item);
                        } while (cursor.moveToNext());
                    } else {
                        Log.w(LOG_TAG, "Could NOT find any data in database.");
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    // The handler gets a copy taken while the lock is still held, so later clears
                    // of mCachedDocsList do not change what it received.
                    mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.QUERY_CACHE_COMPLETED, new ArrayList<DocsFileStruct>(mCachedDocsList)));
                }
            } else {
                Log.w(LOG_TAG, "The QueryDocCachingTask is interrupted!");
            }
        }
    }

    /**
     * Searches the provider for titles containing the search text within one category and posts
     * the results as SEARCH_TITLE_COMPLETED.
     */
    private class QueryDocsSearchingTask extends Thread {
        /**
         * "*" returns every column, read by name in the loop as in the caching task.
         */
        private final String[] PROJECTION = new String[] { "*" };

        private boolean        mIsInterrupted;
        private String         mSearchString;
        private int            mDocumentCategory;

        public QueryDocsSearchingTask(int document_category, String search_string) {
            mDocumentCategory = document_category;
            // The text is wrapped for a LIKE match anywhere in the title. Example: "rep" becomes
            // "%rep%", which matches "report" and "Q1 rep".
            mSearchString = "%" + search_string + "%";
            mIsInterrupted = false;
        }

        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        @Override
        public void run() {
            super.run();

            if (!isInterrupted()) {
                // Locks mSearchedDocsList rather than mCachedDocsList, so a search can run
                // alongside a reload or a sync.
                synchronized (mSearchedDocsList) {
                    // In SQL this reads ESCAPE '\', so a % or _ preceded by a backslash in the
                    // search text matches that character itself instead of acting as a wildcard.
                    String selectionLimit = "category = ? AND title LIKE ? ESCAPE '\\'";
                    // The category travels as a bound string argument next to the LIKE pattern.
                    String[] selectionArgs = new String[] { String.valueOf(mDocumentCategory), mSearchString };
                    String sort_by;

                    // Same order rule as the caching task, read from mCurrentSortingType when the
                    // search runs.
                    if (DocsDef.SORTING_TYPE_NAME == mCurrentSortingType) {
                        sort_by = "title ASC";
                    } else {
                        sort_by = "last_changed DESC";
                    }

                    ContentResolver contentResolver = mContext.getContentResolver();
                    Cursor cursor = contentResolver.query(mUri, PROJECTION, selectionLimit, selectionArgs, sort_by);
                    // Cleared after the query, so a null cursor or no match posts an empty list.
                    mSearchedDocsList.clear();

                    if (cursor != null && cursor.getCount() > 0) {

                        cursor.moveToFirst();
                        do {
                            DocsFileStruct item = new DocsFileStruct();
                            item.category = cursor.getInt(cursor.getColumnIndex("category"));
                            item.compId = cursor.getString(cursor.getColumnIndex("comp_id"));
                            item.extension = cursor.getString(cursor.getColumnIndex("extension"));
                            item.path = cursor.getString(cursor.getColumnIndex("path"));
                            item.thumbnailUri = cursor.getString(cursor.getColumnIndex("preview_uri"));
                            item.title = cursor.getString(cursor.getColumnIndex("title"));
                            item.size = cursor.getInt(cursor.getColumnIndex("size"));
                            item.numOfRevisions = cursor.getInt(cursor.getColumnIndex("num_of_revision"));
                            item.downloadUrl = cursor.getString(cursor.getColumnIndex("download_url"));
                            item.fullPath = cursor.getString(cursor.getColumnIndex("name"));
                            item.dateTime = cursor.getString(cursor.getColumnIndex("datetime"));
                            item.deviceName = cursor.getString(cursor.getColumnIndex("origin_device_name"));
                            item.lastChangedTime = cursor.getLong(cursor.getColumnIndex("last_changed"));
                            item.deviceId = cursor.getInt(cursor.getColumnIndex("origin_device"));
                            item.latestRevisionNum = cursor.getInt(cursor.getColumnIndex("revision"));
                            item.latestRevisionUpdateDeviceID = cursor.getInt(cursor.getColumnIndex("update_device"));
                            int download_value = cursor.getInt(cursor.getColumnIndex("is_downloaded"));

                            if (download_value == 1) {
                                item.isDownloaded = true;
                            } else {
                                item.isDownloaded = false;
                            }

                            item.downloadPath = cursor.getString(cursor.getColumnIndex("download_path"));
                            mSearchedDocsList.add(item);

                        } while (cursor.moveToNext());
                    } else {
                        Log.w(LOG_TAG, "Could NOT find any data in database.");
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    // The message carries mSearchedDocsList itself rather than a copy.
                    mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.SEARCH_TITLE_COMPLETED, mSearchedDocsList));
                }
            } else {
                Log.w(LOG_TAG, "The QueryDocCachingTask is interrupted!");
            }
        }
    }

    /**
     * Fetches metadata for one document by path and comp id and posts it as
     * QUERY_CONFLICT_COMPLETED.
     */
    private class QueryDocsConflictingTask extends Thread {
        /**
         * Set only by the overridden interrupt and checked once at the start of run.
         */
        private boolean                mIsInterrupted  = false;
        private String mCompId           = null;
        private String mName             = null;
        private CcdiClient.LocalHttpInfo mLocalHttpInfo = null;
        private int                    mCode           = AopErrorCodes.AOP_SUCCESS;
        private long                   mUserId         = 0;

        /**
         * Local HTTP info and the user id are fetched here on the calling thread, not in run; a
         * thrown exception only prints and leaves mCode at AOP_SUCCESS and mUserId at 0.
         */
        public QueryDocsConflictingTask(String comp_id, String name) {
            mCompId = comp_id;
            mName = name;
            mIsInterrupted = false;
            mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
            try {
                mCode = mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }

            try {
                mUserId = mCcdiClient.getUserId();
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        @Override
        public void run() {
            super.run();
            if (!isInterrupted()) {
                DocsFileMetadataStruct docs = null;
                // This starts as a value other than HTTP_OK, so QUERY_CONFLICT_COMPLETED is sent
                // only when the metadata request returns HTTP_OK. Every other outcome sends
                // nothing.
                int statusCode = 400;

                if (mCode == AopErrorCodes.AOP_SUCCESS && mLocalHttpInfo.isValid() == true) {
                    String url_response;
                    String fixEncodeName = null;
                    // Each path segment is encoded separately so the slashes survive. Example:
                    // "/work/my file.docx" splits into "", "work" and "my file.docx", builds
                    // "/work/my%20file.docx/", and the trailing slash is then cut off.
                    String[] path_slices = mName.split("/");

                    CloudDocsHttpClient cloudDocsHttpClient = new CloudDocsHttpClient(mLocalHttpInfo, String.valueOf(mUserId));

                    try {
                        String tmpStr;

                        for (String slice : path_slices) {
                            tmpStr = slice;
                            if (fixEncodeName == null) {
                                // URLEncoder uses form encoding, which turns a space into '+';
                                // replacing '+' with %20 gives path encoding, and a literal '+' in
                                // a name was already encoded as %2B, so it is untouched.
                                fixEncodeName = URLEncoder.encode(tmpStr, "UTF-8").replace("+", "%20") + "/";
                            } else {
                                fixEncodeName = fixEncodeName + URLEncoder.encode(tmpStr, "UTF-8").replace("+", "%20") + "/";
                            }
                        }
                        if (fixEncodeName.endsWith("/")) {
                            // remove the last "/" character
                            fixEncodeName = fixEncodeName.substring(0, fixEncodeName.length() - 1);
                            Log.i(LOG_TAG, "Final encode name: " + fixEncodeName);
                        }
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "encode name fail " + ex.getMessage());
                    }

                    // The request goes out even when encoding failed, with whatever fixEncodeName
                    // held at that point.
                    url_response = cloudDocsHttpClient.getDocMetadata(fixEncodeName, mCompId, null);
                    if (url_response != null) {
                        // The response code is read only for a non-null response; otherwise
                        // statusCode keeps its starting value and nothing is posted.
                        statusCode = cloudDocsHttpClient.getHttpResponseCode();
                        docs = DocsResponseParser.getMetadataOfDocument(mCcdiClient, mUserId, url_response);
                    }
                } else {
                    Log.w(LOG_TAG, "");
                }

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    // The parsed metadata is tagged with the requested comp id and the unencoded
                    // name before it is posted.
                    docs.compId = mCompId;
                    docs.fullPath = mName;
                    mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.QUERY_CONFLICT_COMPLETED, docs));
                }
            }
        }
    }

    /**
     * Downloads one document into its download folder, resuming from a partial .cache file. Every
     * result goes out as DOWNLOAD_COMPLETED, with arg1 the DownloadStatus code and arg2 the
     * caller's "from" value; progress goes out as DOWNLOAD_PROGRESS.
     */
    private class DownloadFileTask extends Thread {
        /**
         * Size of the read buffer; each read can add at most this many bytes before progress is
         * recomputed.
         */
        private static final int INPUT_STREAM_BLOCK_SIZE = 4096;

        /**
         * Starts false by Java default; set by the overridden interrupt, which cancelDownload
         * calls.
         */
        private boolean          mIsInterrupted;
        private DocsFileStruct   mFile                   = null;
        /**
         * The caller's "from" value, echoed as arg2 in every DOWNLOAD_COMPLETED and
         * DOWNLOAD_PROGRESS message.
         */
        private int              mArg                    = 0;

        public DownloadFileTask(DocsFileStruct file, int arg) {
            mFile = file;
            mArg = arg;
        }

        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        @Override
        public void run() {
            super.run();

            String actual_path = null;
            File download_folder = null;
            HttpURLConnection urlConnection = null;
            int percent = 0;
            CcdiClient.LocalHttpInfo localHttpInfo = new CcdiClient.LocalHttpInfo();

            actual_path = DocsUtils.getFileDownloadPath(mContext, mFile);
            // A missing download path is reported as PATH_ERROR.
            if (actual_path == null) {
                Log.e(LOG_TAG, "DownloadFileTask end with PATH_ERROR");
                mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.DOWNLOAD_COMPLETED, DocsDef.DownloadStatus.PATH_ERROR, mArg, null));
                return;
            }
            download_folder = new File(actual_path);
            // Creates the whole folder chain when it does not exist yet, so the cache file can be
            // opened below.
            if (download_folder != null && !download_folder.exists()) {
                download_folder.mkdirs();
            }
            // Partial data goes to "<full name>.cache" in the download folder and is renamed to
            // the real name only once progress reaches 100.
            final File download_cache_file = new File(actual_path + "/" + mFile.getFullName() + ".cache");

            // The length of an existing cache file is the resume offset. Example: 300,000 of
            // 1,000,000 bytes cached gives a Range of "bytes=300000-", and the first block read
            // lifts progress to 30 percent.
            long fileLength = 0;
            if (download_cache_file != null) {
                if (download_cache_file.isFile()) {
                    fileLength = download_cache_file.length();
                }
            }

            // Seeded with the bytes already on disk so progress counts them.
            mFile.downloadedSize = fileLength;

            // The default download folder is the one measured, and possibly deleted as a whole, by
            // the size check below.
            String folder_path = Utils.getDefaultDownloadPath(mContext);

            // This check runs only when nothing has been downloaded yet. Example: 95 MiB already in
            // the folder plus a 10 MiB file exceeds the 100 MiB cacheMaxSize, and the whole
            // default download folder is deleted.
            if (fileLength == 0) {
                // clear folder if the cache exceed limit after download file
                if (DocsUtils.getFolderSize(folder_path) + mFile.size > DocsDef.cacheMaxSize) {
                    DocsUtils.deleteFolder(folder_path);
                }
            }

            // Only the bytes still missing need to fit. A shortfall reports SPACE_NOT_ENOUGH.
            if (Sys.getSDFreeSpace() < ((mFile.size - fileLength))) {
                Log.e(LOG_TAG, "free space is not enough !!");
                mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.DOWNLOAD_COMPLETED, DocsDef.DownloadStatus.SPACE_NOT_ENOUGH, mArg, null));
            } else {
                // code stays AOP_SUCCESS if getLocalHttpInfo throws, so then only isValid decides
                // whether the download goes ahead.
                int code = AopErrorCodes.AOP_SUCCESS;

                try {
                    code = mCcdiClient.getLocalHttpInfo(localHttpInfo);
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }

                long userId = 0;

                try {
                    userId = mCcdiClient.getUserId();
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }

                if (code == AopErrorCodes.AOP_SUCCESS && localHttpInfo.isValid() == true) {
                    // A download cancelled before this point ends with no DOWNLOAD_COMPLETED
                    // message.
                    if (!isInterrupted()) {
                        try {

                            String compId = mFile.compId;
                            String revision = String.valueOf(mFile.latestRevisionNum);
                            long position = fileLength;

                            // The URL is urlPrefix, then "/clouddoc/file/", then the full path
                            // encoded by DocsUtils.encodeUTF8String.
                            StringBuilder sbUrl = new StringBuilder(localHttpInfo.urlPrefix + URL_PREFIX_GET_DOWNLOAD_DOC + DocsUtils.encodeUTF8String(mFile.fullPath));

                            // The comp id starts the query string and is form-encoded as UTF-8.
                            if (compId != null) {
                                sbUrl.append("?");
                                sbUrl.append(PARAMETER_COMPID).append("=").append(URLEncoder.encode(compId, "UTF-8"));
                            }

                            // The revision is the decimal text of latestRevisionNum.
                            if (revision != null) {
                                sbUrl.append("&");
                                sbUrl.append(PARAMETER_REVISION).append("=").append(URLEncoder.encode(revision, "UTF-8"));
                            }

                            Log.i(LOG_TAG, "download sbUrl = " + sbUrl);

                            URL url = new URL(sbUrl.toString());
                            urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setRequestMethod("GET");
                            urlConnection.setUseCaches(false);
                            // The user id and the session handle and service ticket from the local
                            // HTTP info go out as request headers.
                            urlConnection.setRequestProperty(PARAMETER_USER_ID, String.valueOf(userId));
                            urlConnection.setRequestProperty(PARAMETER_SESSION_HANDLE, localHttpInfo.sessionHandle);
                            urlConnection.setRequestProperty(PARAMETER_SERVICE_TICKET, localHttpInfo.serviceTicket);
                            // The Range header is sent only when resuming, and is open-ended from
                            // the offset so the server returns the rest of the file.
                            if (position > 0) {
                                urlConnection.setRequestProperty("Range", new StringBuilder().append("bytes=").append(position).append("-").toString());
                            }

                            // set timeout to avoid stuck
                            urlConnection.setConnectTimeout(60 * 1000);
                            urlConnection.setReadTimeout(60 * 1000);

                            // getResponseCode sends the request and blocks until headers arrive or
                            // a timeout fires.
                            int httpStatusCode = urlConnection.getResponseCode();
                            Log.i(LOG_TAG, "httpStatusCode =" + httpStatusCode);

                            // A download cancelled while waiting for the response returns with no
                            // DOWNLOAD_COMPLETED message; the finally below still disconnects.
                            if (isInterrupted()) {
                                return;
                            }

                            // Any status other than HTTP_OK or HTTP_PARTIAL reports
                            // HTTP_RESPONSE_ERROR.
                            if (httpStatusCode != HttpURLConnection.HTTP_OK && httpStatusCode != HttpURLConnection.HTTP_PARTIAL) {
                                Log.e(LOG_TAG, "DownloadFileTask end with HTTP_RESPONSE_ERROR, httpStatusCode = " + httpStatusCode);
                                mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.DOWNLOAD_COMPLETED, DocsDef.DownloadStatus.HTTP_RESPONSE_ERROR, mArg, null));
                                return;
                            }

                            // A second check between the status test and opening the streams; it
                            // also returns without posting a message.
                            if (isInterrupted()) {
                                return;
                            }

                            InputStream inputStream = urlConnection.getInputStream();
                            // Opened in append mode on a 206 so new bytes follow the partial data
                            // already in the cache file. A 200 carries the whole file, so the
                            // cache file is overwritten and progress restarts from zero.
                            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                                mFile.downloadedSize = 0;
                            }
                            FileOutputStream fileOutputStream = new FileOutputStream(download_cache_file, httpStatusCode == HttpURLConnection.HTTP_PARTIAL);

                            long total = 0;
                            byte[] buffer = new byte[INPUT_STREAM_BLOCK_SIZE];
                            int len = 0;

                            try {
                                // Reads until the stream ends; each block is written, counted and
                                // turned into progress only while the task has not been cancelled.
                                while ((len = inputStream.read(buffer)) > 0) {
                                    if (!isInterrupted()) {
                                        fileOutputStream.write(buffer, 0, len);
                                        total += len;
                                        mFile.downloadedSize += len;
                                        // If the server sends more bytes than size, downloadedSize
                                        // is held at size so progress never passes 100.
                                        if (mFile.downloadedSize > mFile.size) {
                                            mFile.downloadedSize = mFile.size;
                                        }

                                        // Example: size 1,000,000 with 12,345 bytes downloaded
                                        // gives 1. A size of 0 makes this division throw, and the
                                        // outer catch then reports EXCEPTION.
                                        int tempPercent = (int) ((mFile.downloadedSize * 100) / mFile.size);
                                        // A message goes out only when the whole-number percent
                                        // rises, so one download posts at most 100 progress
                                        // messages.
                                        if (tempPercent > percent) {
                                            percent = tempPercent;
                                            mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.DOWNLOAD_PROGRESS, percent, mArg, mFile));
                                        }
                                    } else {
                                        Log.w(LOG_TAG, "current download is interrupted while reading buffer");
                                        break;
                                    }
                                }

                                // The file counts as complete only when this run read at least one
                                // byte and progress reached 100. Example: 999,999 of 1,000,000
                                // bytes gives 99, and the cache file keeps its .cache name.
                                if (total > 0 && percent == 100) {

                                    final File original_file = new File(actual_path + "/" + mFile.getFullName());

                                    // When renameTo returns false, neither mFile nor the provider
                                    // row changes.
                                    if (download_cache_file.renameTo(original_file)) {
                                        mFile.isDownloaded = true;
                                        mFile.downloadPath = original_file.getPath();

                                        ContentValues cv = new ContentValues();

                                        cv.put("is_downloaded", 1);
                                        cv.put("download_path", mFile.downloadPath);
                                        // The row records the path, the downloaded flag as 1 and
                                        // the final file's modification time, matched by comp_id.
                                        cv.put("download_file_time", original_file.lastModified());
                                        mContext.getContentResolver().update(mUri, cv, "comp_id = ?", new String[] { mFile.compId });
                                    }
                                }

                                // CANCEL reports a cancel; otherwise SUCCESS carries mFile.
                                if (isInterrupted()) {
                                    Log.w(LOG_TAG, "current download is canceled!");
                                    mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.DOWNLOAD_COMPLETED, DocsDef.DownloadStatus.CANCEL, mArg, null));
                                } else {
                                    mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.DOWNLOAD_COMPLETED, DocsDef.DownloadStatus.SUCCESS, mArg, mFile));
                                }
                            } catch (IOException e) {
                                Log.e(LOG_TAG, "IOException happened !!");
                                e.printStackTrace();

                                // With the network down: CANCEL if cancelled, IO_EXCEPTION
                                // otherwise. With the network up: CANCEL if cancelled, EXCEPTION
                                // otherwise.
                                if (!mNetworkUtility.isNetworkConnected()) {
                                    if (isInterrupted()) {
                                        mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.DOWNLOAD_COMPLETED, DocsDef.DownloadStatus.CANCEL, mArg, null));
                                    } else {
                                        mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.DOWNLOAD_COMPLETED, DocsDef.DownloadStatus.IO_EXCEPTION, mArg, null));
                                    }
                                } else if (isInterrupted()) {
                                    mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.DOWNLOAD_COMPLETED, DocsDef.DownloadStatus.CANCEL, mArg, null));
                                } else {
                                    mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.DOWNLOAD_COMPLETED, DocsDef.DownloadStatus.EXCEPTION, mArg, null));
                                }
                            } finally {
                                // Both streams are closed on every path through the read loop; an
                                // IOException from close goes to the outer catch.
                                if (inputStream != null) {
                                    inputStream.close();
                                }

                                if (fileOutputStream != null) {
                                    fileOutputStream.close();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Exception happened !!");
                            e.printStackTrace();
                            mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.DOWNLOAD_COMPLETED, DocsDef.DownloadStatus.EXCEPTION, mArg, null));
                        } finally {
                            // Runs on every exit from the try, including the early returns after a
                            // cancel or an HTTP error.
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                } else {
                    // Invalid local HTTP info is reported as DownloadStatus.LOCAL_HTTP_INFO_ERROR.
                    Log.e(LOG_TAG, "DownloadFileTask end with LOCAL_HTTP_INFO_ERROR, code = " + code);
                    mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.DOWNLOAD_COMPLETED, DocsDef.DownloadStatus.LOCAL_HTTP_INFO_ERROR, mArg, null));
                }
            }
        }
    }

    /**
     * Deletes documents on the cloud one by one and stops at the first failure. Only those deleted
     * there are removed from the provider and have their cached files deleted. DELETE_COMPLETED
     * carries the deleted list, possibly empty, or null when local HTTP info is invalid.
     */
    private class DeleteFileTask extends Thread {
        /**
         * Holds the caller's list as passed; entries are read in order and only those deleted on
         * the cloud are collected.
         */
        private ArrayList<DocsFileStruct> mFileList = null;

        public DeleteFileTask(ArrayList<DocsFileStruct> file_list) {
            mFileList = file_list;
        }

        @Override
        public void run() {
            super.run();
            // A null list ends the task with no message; deleteFiles never starts one with null or
            // empty input.
            if (mFileList != null) {
                CcdiClient.LocalHttpInfo localHttpInfo = new CcdiClient.LocalHttpInfo();
                int code = AopErrorCodes.AOP_SUCCESS;
                long userId = 0;

                try {
                    code = mCcdiClient.getLocalHttpInfo(localHttpInfo);
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }

                try {
                    userId = mCcdiClient.getUserId();
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }

                if (code == AopErrorCodes.AOP_SUCCESS && localHttpInfo.isValid() == true) {
                    CloudDocsHttpClient cloudDocsHttpClient = null;
                    ArrayList<DocsFileStruct> deletedFileList = new ArrayList<DocsFileStruct>();
                    cloudDocsHttpClient = new CloudDocsHttpClient(localHttpInfo, String.valueOf(userId));
                    String selectionLimit = null;
                    ArrayList<String> selectionArgs = new ArrayList<String>();

                    for (DocsFileStruct file : mFileList) {
                        // The path is encoded with DocsUtils.encodeUTF8String, the same helper the
                        // download URL uses.
                        String url_response = cloudDocsHttpClient.deleteDoc(DocsUtils.encodeUTF8String(file.fullPath), file.compId, null);
                        if (url_response != null) {
                            deletedFileList.add(file);

                            // One placeholder is added per deleted file. Example: two deleted
                            // files give "comp_id = ? OR comp_id = ?" with their two comp ids as
                            // arguments.
                            if (selectionLimit == null) {
                                selectionLimit = "comp_id = ?";
                            } else {
                                selectionLimit = selectionLimit + " OR comp_id = ?";
                            }
                            selectionArgs.add(file.compId);

                            // The local cached file goes as soon as the cloud deletion succeeds,
                            // before the provider rows are removed.
                            DocsUtils.deleteCacheFile(mContext, file);
                        }else {
                            // HTTP_REQUEST_ERROR_IO_EXCEPTION sends SOCKET_TIMEOUT before the loop
                            // stops.
                            if(CloudDocsHttpClient.HTTP_REQUEST_ERROR_IO_EXCEPTION == cloudDocsHttpClient.getHttpResponseCode())
                            {
                                mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.SOCKET_TIMEOUT));
                            }
                            // A failure stops the loop, so the files after it are not tried and
                            // are absent from the deleted list.
                            break;
                        }
                    }

                    // All provider rows go in one delete; when no file was deleted on the cloud
                    // there is no selection and the provider is left alone.
                    if (selectionLimit != null) {
                        mContext.getContentResolver().delete(mUri, selectionLimit, selectionArgs.toArray(new String[selectionArgs.size()]));
                    }

                    // The posted list can be shorter than the request, so the receiver can tell
                    // which files were deleted; mCachedDocsList is not changed here.
                    mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.DELETE_COMPLETED, deletedFileList));
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.DELETE_COMPLETED, null));
                }
            }
        }
    }
}

/*
 * Records each download as a row in the host app's download content provider, then asks that app's
 * own DownloadService, through an Intent limited to its package, to act on the row's id. The
 * constructor fixes both the provider Uri and the service action from the app type, and every
 * other method uses these two values. Enqueueing inserts rows as paused with unknown sizes (-1),
 * reads back the new id and starts the service. Queries return cursors over the stored progress
 * columns. A staging list lets callers collect requests and submit them in one bulk insert, but
 * only clearQueue creates that list, so it must run first.
 */
package com.galdador.cloudbaselib.component.downloader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galdador.cloudbaselib.utility.DownloadDefines;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores download rows in the app's download provider and drives its DownloadService through
 * DOWNLOAD_ACTION codes: start, cancel by id, sdcard removed (fail all), start with request data,
 * task parameters, and 11 for cancelDownload.
 */
public class DownloadManager {
    /**
     * Column names of the provider table. The enqueue methods write all of them except _id, and
     * the query methods read all except _id and _can_resume.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DESTINATION_PATH = "_target";
    public static final String COLUMN_DOWNLOAD_URL = "_url";
    public static final String COLUMN_TOTAL_SIZE = "_total_size";
    public static final String COLUMN_DOWNLOADED_SIZE = "_downloaded_size";
    public static final String COLUMN_STATUS = "_status";
    public static final String COLUMN_CAN_RESUME = "_can_resume";

    private Context mContext;
    private ContentResolver mContentResolver;
    /**
     * Null until clearQueue creates it.
     */
    private List<DownloadRequest> mQueue;
    private Uri mContentUri;
    private String mServiceIntent = "";

    public DownloadManager(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();

        // app type: 0 = music, 1 = video, 2 = photo
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        // An app type other than 0, 1 or 2 leaves mContentUri null and mServiceIntent empty.
        switch (appType) {
            case 0:
                mContentUri = DownloadDefines.MUSIC_DM_CONTENT_URI;
                mServiceIntent = "com.galdador.c5music.DownloadService";
                break;
            case 1:
                mContentUri = DownloadDefines.VIDEO_DM_CONTENT_URI;
                mServiceIntent = "com.galdador.c5video.DownloadService";
                break;
            case 2:
                mContentUri = DownloadDefines.PHOTO_DM_CONTENT_URI;
                mServiceIntent = "com.galdador.c5photo.DownloadService";
                break;
        }
    }

    /**
     * Returns -1 and starts no service for a null or invalid request, or when the insert returns
     * no Uri. Otherwise the new id is the last path segment of the inserted row's Uri, so .../42
     * gives 42, and that id is sent to the service with ACTION_NEW_DOWNLOAD.
     */
    public long enqueue(DownloadRequest request) {
        long downloadId = -1;

        if (request != null && request.isValidRequest()) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_DOWNLOAD_URL, request.getDownloadUrl());
            values.put(COLUMN_DESTINATION_PATH, request.getDestinationPath());
            // New rows start with both sizes at -1 and status STATUS_PAUSED, whatever the request
            // holds.
            values.put(COLUMN_TOTAL_SIZE, -1);
            values.put(COLUMN_DOWNLOADED_SIZE, -1);
            values.put(COLUMN_STATUS, DownloadDefines.STATUS_PAUSED);
            values.put(COLUMN_CAN_RESUME, 1);

            Uri rawUri = mContentResolver.insert(mContentUri, values);
            if (rawUri != null) {
                // Long.parseLong throws NumberFormatException if the returned Uri's last segment
                // is not a number.
                downloadId = Long.parseLong(rawUri.getLastPathSegment());
                startDownloadWithId(downloadId);
            }
        }

        return downloadId;
    }
    
    /**
     * Unlike the single-request enqueue, this does not set _can_resume, and it starts the service
     * with ACTION_NEW_DOWNLOAD_HANDLEBY_SERVICE plus the request fields instead of
     * ACTION_NEW_DOWNLOAD.
     */
    public long enqueue(DownloadRequest request, String taskId) {
        long downloadId = -1;
        
        if (request != null && request.isValidRequest()) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_DOWNLOAD_URL, request.getDownloadUrl());
            values.put(COLUMN_DESTINATION_PATH, request.getDestinationPath());
            values.put(COLUMN_TOTAL_SIZE, -1);
            values.put(COLUMN_DOWNLOADED_SIZE, -1);
            values.put(COLUMN_STATUS, DownloadDefines.STATUS_PAUSED);

            Uri rawUri = mContentResolver.insert(mContentUri, values);
            if (rawUri != null) {
                downloadId = Long.parseLong(rawUri.getLastPathSegment());
                // The request's path, url, task id, action and http flag go in the Intent together
                // with the new id.
                startDownloadWithIntent(request, downloadId);
            }
        }
        
        return downloadId;
    }

    /**
     * A null entry in reqList keeps a null slot in the values array, so index i always matches
     * reqList; only non-null requests get an id and are sent to the service. Returns the
     * provider's bulkInsert count, or -1 for a null list.
     */
    public long enqueue(List<DownloadRequest> reqList) {
        ContentValues[] values;
        long count = -1;

        if (reqList != null) {
            int listSize = reqList.size();
            values = new ContentValues[listSize];

            DownloadRequest request;
            for (int i = 0; i < listSize; i++) {
                request = reqList.get(i);

                if (request == null) {
                    values[i] = null;
                } else {
                    values[i] = new ContentValues();

                    values[i].put(COLUMN_DOWNLOAD_URL, request.getDownloadUrl());
                    values[i].put(COLUMN_DESTINATION_PATH, request.getDestinationPath());
                    values[i].put(COLUMN_TOTAL_SIZE, -1);
                    values[i].put(COLUMN_DOWNLOADED_SIZE, -1);
                    values[i].put(COLUMN_CAN_RESUME, 1);
                    values[i].put(COLUMN_STATUS, DownloadDefines.STATUS_PAUSED);
                }
            }

            // Each new id is then read from the same ContentValues object under _id. This method
            // never puts that key, so the provider's bulkInsert has to store it there.
            count = mContentResolver.bulkInsert(mContentUri, values);

            ArrayList<Long> idList = new ArrayList<Long>();
            for (int i = 0; i < listSize; i++) {
                if (values[i] != null) {
                    request = reqList.get(i);
                    if (request != null) {
                    	// setId writes the id onto the caller's own request object, so the list
                    	// returned by executeQueue carries the ids.
                    	request.setId(values[i].getAsLong(COLUMN_ID));
                        idList.add(request.getId());
                    }
                }
            }

            // An empty id list sends no Intent.
            startDownloadWithIds(idList);
        }

        return count;
    }
    
    /**
     * Only stages the request; nothing is inserted until executeQueue runs.
     */
    public void enqueueNonExecutive(DownloadRequest request){
        mQueue.add(request);
    }
    
    /**
     * Submits the whole staged list through the bulk enqueue and returns that same list with ids
     * set. The list is not cleared, so calling this again inserts the same requests again.
     */
    public List<DownloadRequest> executeQueue(){
        enqueue(mQueue);
        
        return mQueue;
    }

    /**
     * Sends action code 11 with no id extra.
     */
    public void cancelDownload() {
        Intent intent = new Intent(mServiceIntent);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 11);

        mContext.startService(intent);
    }

    /**
     * A single id goes under DOWNLOAD_ID. The array form below uses DOWNLOAD_IDS instead and sends
     * nothing for a null or empty array.
     */
    public void cancel(long id) {
        Intent intent = new Intent(mServiceIntent);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_CANCEL_DOWNLOAD);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ID", id);
        mContext.startService(intent);
    }

    public void cancel(long[] ids) {
        if (ids != null && ids.length > 0) {
            Intent intent = new Intent(mServiceIntent);
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_CANCEL_DOWNLOAD);
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_IDS", ids);
            mContext.startService(intent);
        }
    }

    /**
     * Selects by _id with a bound argument. The projection leaves out _id, so the cursor holds the
     * five listed columns in that order.
     */
    public Cursor query(long id) {
        String[] projection = new String[] {
                DownloadManager.COLUMN_DOWNLOAD_URL,
                DownloadManager.COLUMN_DESTINATION_PATH,
                DownloadManager.COLUMN_TOTAL_SIZE,
                DownloadManager.COLUMN_DOWNLOADED_SIZE,
                DownloadManager.COLUMN_STATUS
        };
        
        String selection = DownloadManager.COLUMN_ID + " = ?";
        String[] selectionArgs = new String[] {
                Long.toString(id)
        };

        // No sort order is passed, so rows come back in whatever order the provider returns.
        return mContentResolver.query(mContentUri, projection, selection,
                selectionArgs, null);
    }

    public Cursor query(long[] ids) {
        String[] projection = new String[] {
                DownloadManager.COLUMN_DOWNLOAD_URL,
                DownloadManager.COLUMN_DESTINATION_PATH,
                DownloadManager.COLUMN_TOTAL_SIZE,
                DownloadManager.COLUMN_DOWNLOADED_SIZE,
                DownloadManager.COLUMN_STATUS
        };

        // For ids {5, 9} the selection is "(_id = ? OR _id = ? )" with arguments {"5", "9"}. ids
        // must be non-null, because both helpers read its length.
        String selection = getSelectionForIds(ids);
        String[] selectionArgs = getSelectionArgsForIds(ids);

        return mContentResolver.query(mContentUri, projection, selection,
                selectionArgs, null);
    }
    
    public Cursor query(int[] states) {
        String[] projection = new String[] {
                DownloadManager.COLUMN_DOWNLOAD_URL,
                DownloadManager.COLUMN_DESTINATION_PATH,
                DownloadManager.COLUMN_TOTAL_SIZE,
                DownloadManager.COLUMN_DOWNLOADED_SIZE,
                DownloadManager.COLUMN_STATUS
        };

        // For two states a and b the selection is "(_status = ? OR _status = ? )", with the two
        // state values as string arguments.
        String selection = getSelectionForStates(states);
        String[] selectionArgs = getSelectionArgsForStates(states);

        return mContentResolver.query(mContentUri, projection, selection,
                selectionArgs, null);
    }

    /**
     * Asks the service, with ACTION_FAILED_ALL_DOWNLOAD and no ids, to fail all downloads.
     */
    public void actionSdcardRemoved() {
        Intent intent = new Intent(mServiceIntent);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_FAILED_ALL_DOWNLOAD);
        mContext.startService(intent);
    }

    /**
     * Creates the list the first time it is called and empties it on every call; it must run
     * before enqueueNonExecutive or executeQueue.
     */
    public void clearQueue() {
        if (mQueue == null) {
            mQueue = new ArrayList<DownloadRequest>();
        }
        mQueue.clear();
    }

    /**
     * Joins one "_id = ? " term per id with OR inside parentheses. The placeholders line up by
     * index with the arguments from getSelectionArgsForIds.
     */
    private static String getSelectionForIds(long[] ids) {
        StringBuilder selection = new StringBuilder();
        selection.append("(");
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                selection.append("OR ");
            }
            selection.append(DownloadManager.COLUMN_ID);
            selection.append(" = ? ");
        }
        selection.append(")");
        return selection.toString();
    }

    private static String[] getSelectionArgsForIds(long[] ids) {
        String[] selectionArgs = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            selectionArgs[i] = Long.toString(ids[i]);
        }
        return selectionArgs;
    }
    
    private static String getSelectionForStates(int[] states) {
        StringBuilder selection = new StringBuilder();
        selection.append("(");
        for (int i = 0; i < states.length; i++) {
            if (i > 0) {
                selection.append("OR ");
            }
            selection.append(DownloadManager.COLUMN_STATUS);
            selection.append(" = ? ");
        }
        selection.append(")");
        return selection.toString();
    }
    
    /**
     * Same as the id form but formats ints, to match _status values.
     */
    private static String[] getSelectionArgsForStates(int[] ids) {
        String[] selectionArgs = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            selectionArgs[i] = Integer.toString(ids[i]);
        }
        return selectionArgs;
    }

    private void startDownloadWithId(long downloadId) {
        Intent intent = new Intent(mServiceIntent);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_NEW_DOWNLOAD);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ID", downloadId);

        mContext.startService(intent);
    }

    /**
     * Copies the Long list into a long[], because the Intent carries a primitive array under
     * DOWNLOAD_IDS.
     */
    private void startDownloadWithIds(ArrayList<Long> downloadIds) {
        if (downloadIds != null && downloadIds.size() > 0) {
            int len = downloadIds.size();
            long[] ids = new long[len];
            for (int i = 0; i < len; i++) {
                ids[i] = downloadIds.get(i);
            }

            Intent intent = new Intent(mServiceIntent);
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_NEW_DOWNLOAD);
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_IDS", ids);

            mContext.startService(intent);
        }
    }
    
    private void startDownloadWithIntent(DownloadRequest request, long id){
        Intent intent = new Intent(mServiceIntent);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_NEW_DOWNLOAD_HANDLEBY_SERVICE);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ID", id);
        // add(index, value) on an empty list works here only because the indices are added in
        // order 0 to 4, each equal to the list size at that moment. Reordering these lines would
        // throw IndexOutOfBoundsException.
        ArrayList<String> reqData = new ArrayList<String>();
        reqData.add(DownloadRequest.DOWNLOAD_REQUEST_PATH, request.mPath);
        reqData.add(DownloadRequest.DOWNLOAD_REQUEST_URL, request.mUrl);
        reqData.add(DownloadRequest.DOWNLOAD_REQUEST_TASK_ID, request.mTaskID);
        // The numeric action and the boolean flag are sent as strings, for example "0" and "true".
        reqData.add(DownloadRequest.DOWNLOAD_REQUEST_ACTION, String.valueOf(request.mTaskAction));
        reqData.add(DownloadRequest.DOWNLOAD_REQUEST_IS_HTTP, String.valueOf(request.isHttpDownload));
        intent.putStringArrayListExtra("com.galdador.mvp.extra.DOWNLOAD_REQ_DATA", reqData);
        
        mContext.startService(intent);
    }
    
    /**
     * Sends task-wide counts to the service under separate extras; needDownloadCount goes under
     * DOWNLOAD_HTTP_COUNT and appType under DOWNLOAD_APPTYPPE.
     */
    public void setParamToDownloadService(String taskID, int taskItems, int needDownloadCount, int appType){
        Intent intent = new Intent(mServiceIntent);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_SET_PARAM_TO_SERVICE);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_TASKID", taskID);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_TASKITEMS", taskItems);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_HTTP_COUNT", needDownloadCount);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_APPTYPPE", appType);
        mContext.startService(intent);
    }
    
    /**
     * The DOWNLOAD_REQUEST_* constants are positions in the string list sent with
     * ACTION_NEW_DOWNLOAD_HANDLEBY_SERVICE, not action codes.
     */
    public static class DownloadRequest {
        public static final int DOWNLOAD_REQUEST_PATH = 0;
        public static final int DOWNLOAD_REQUEST_URL = 1;
        public static final int DOWNLOAD_REQUEST_TASK_ID = 2;
        public static final int DOWNLOAD_REQUEST_ACTION = 3;
        public static final int DOWNLOAD_REQUEST_IS_HTTP = 4;
        public static final int DEFAULT_ACTION = 0;
        
        private String mPath = null;
        private String mUrl = null;
        private String mTaskID = null;
        private int mTaskAction = DEFAULT_ACTION;
        /**
         * ~0 sets every bit, so all flags are on by default.
         */
        private int mAllowedNetworkTypes = ~0;
        private long id;
        /**
         * Defaults to true and is sent as a string in the handle-by-service Intent.
         */
        public boolean isHttpDownload = true;
        public long mDownloadID;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }
        
        /**
         * Setters that return this can be chained, as in new
         * DownloadRequest().setDestinationPath(p).setDownloadUrl(u); the task id and task action
         * setters return void and cannot be chained.
         */
        public DownloadRequest setDestinationPath(String targetPath) {
            mPath = targetPath;
            return this;
        }

        public DownloadRequest setDownloadUrl(String url) {
            mUrl = url;
            return this;
        }
        
        public void setDownloadTaskID(String taskID){
            mTaskID = taskID;
        }
        
        public void setTaskAction(int taskAction){
            mTaskAction = taskAction;
        }
        
        public String getDestinationPath() {
            return mPath;
        }

        public String getDownloadUrl() {
            return mUrl;
        }
        
        public String getDownloadTaskID(){
            return mTaskID;
        }
        
        public int getTaskAction(){
            return mTaskAction;
        }

        public DownloadRequest setAllowedNetworkTypes(int flags) {
            mAllowedNetworkTypes = flags;
            return this;
        }

        /**
         * Only null is rejected, so an empty path or url still counts as valid.
         */
        public boolean isValidRequest() {
            return mPath != null && mUrl != null;
        }
    }
}

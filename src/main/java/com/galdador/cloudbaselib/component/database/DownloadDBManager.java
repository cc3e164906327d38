/*
 * Keeps download records in a content provider and turns its rows into DownloadDBItem objects. The
 * constructor picks the provider URI once, by app type. Each query asks for the same six columns,
 * reads every row through getItemByCursor and closes the cursor in a finally block.
 * getNotDownloadedItems and setAllRunningToFailed then write status changes back through
 * updateItem one row at a time, but only after the cursor is closed. Deletes go by a where clause,
 * by a single id, or by an id list that is split into batches of at most 500 bound arguments.
 */
package com.galdador.cloudbaselib.component.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galdador.cloudbaselib.utility.DownloadDefines;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;
import java.util.List;

/**
 * DB API for downloading items
 *
 */
public class DownloadDBManager
{
    private Context mContext;

    /**
     * Set by the constructor, then used by every query, update and delete in this class.
     */
    private Uri             mContentUri;
    private ContentResolver mContentResolver;

    /**
     * Masks for updateItem. UPDATE_ALL is zero, so it cannot be OR-ed with the others and is
     * tested by equality. The other three are single bits that may be combined, e.g.
     * UPDATE_TOTAL_SIZE | UPDATE_STATUS = 10 writes _total_size and _status.
     */
    public static final int UPDATE_ALL             = 0;
    public static final int UPDATE_TOTAL_SIZE      = 2;
    public static final int UPDATE_DOWNLOADED_SIZE = 4;
    public static final int UPDATE_STATUS          = 8;

    public DownloadDBManager(Context context)
    {
        // The context is used only here, to reach the resolver and the application info.
        mContext = context;

        mContentResolver = mContext.getContentResolver();
        
        // 0: music, 1: video, 2: photo
        switch (Sys.getAcerCloudAppType(mContext.getApplicationInfo())) {
            case 0:
                mContentUri = DownloadDefines.MUSIC_DM_CONTENT_URI;
                break;
            case 1:
                mContentUri = DownloadDefines.VIDEO_DM_CONTENT_URI;
                break;
            case 2:
                mContentUri = DownloadDefines.PHOTO_DM_CONTENT_URI;
                break;
        }
    }
    
    /**
     * Get the specified item by ID
     * @param downloadId downloadId
     * @return the item, or null if not found
     */
    public DownloadDBItem getItemById(long downloadId) {
        // Stays null unless the query returns a cursor with at least one row.
        DownloadDBItem item = null;
        
        String[] projection = new String[] {
                "_id",
                "_url",
                "_target",
                "_total_size",
                "_downloaded_size",
                "_status"
        };
        
        // The id is bound as an argument rather than written into the clause. Only the first
        // matching row is read.
        String selection = "_id = ?";
        String[] selectionArgs = new String[] { 
                Long.toString(downloadId)         
        };

        Cursor cursor = mContentResolver.query(mContentUri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    item = getItemByCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        
        return item;
    }
    
    /**
     * Returns every row whose _status equals status, in the order the provider gives them. The
     * list is empty, never null, when nothing matches or the query returns no cursor.
     */
    public ArrayList<DownloadDBItem> getItemByStatus(int status){
        
        ArrayList<DownloadDBItem> items = new ArrayList<DownloadDBItem>();
        
        String[] projection = new String[] {
                "_id",
                "_url",
                "_target",
                "_total_size",
                "_downloaded_size",
                "_status"
        };
        
        // The status is passed as its decimal string, e.g. 3 becomes "3", and bound to the single
        // placeholder.
        String selection = "_status = ? ";
        String[] selectionArgs = new String[] { 
                Integer.toString(status)         
        };
        Cursor cursor = mContentResolver.query(mContentUri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        DownloadDBItem item = getItemByCursor(cursor);
                        if (item != null) {
                            items.add(item);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        
        return items;
    }

    /**
     * Get the downloads which is not downloaded completed
     * @return the items
     */
    public ArrayList<DownloadDBItem> getNotDownloadedItems() {
        // Returned even when the query yields no cursor, so callers always get a list.
        ArrayList<DownloadDBItem> items = new ArrayList<DownloadDBItem>();

        String[] projection = new String[] {
                "_id",
                "_url",
                "_target",
                "_total_size",
                "_downloaded_size",
                "_status"
        };
        /* retrieve the downloads which can resume;
         * 1st check status is paused or running;
         * 2nd check can resume 
         */
        String selection = "(_status = ? OR _status = ? ) AND _can_resume = 1";
        // STATUS_PAUSED and STATUS_RUNNING fill the two placeholders in order. Only rows with
        // _can_resume = 1 qualify.
        String[] selectionArgs = new String[] { 
                Integer.toString(DownloadDefines.STATUS_PAUSED), 
                Integer.toString(DownloadDefines.STATUS_RUNNING) 
        };

        // Rows are copied into items before any update is issued, so updateItem never runs while
        // this cursor is open.
        Cursor cursor = mContentResolver.query(mContentUri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        DownloadDBItem item = getItemByCursor(cursor);
                        if (item != null) {
                            items.add(item);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        // change the status of the items from running to paused
        for (DownloadDBItem item : items) {
            // Running rows are written back as paused, one update per row. The returned items
            // already carry the new value, so callers see STATUS_PAUSED for all of them.
            if (item.status == DownloadDefines.STATUS_RUNNING) {
                item.status = DownloadDefines.STATUS_PAUSED;
                updateItem(item, UPDATE_STATUS);
            }
        }

        // Holds both paused and formerly running items, all now carrying STATUS_PAUSED.
        return items;
    }

    /**
     * Moves every running or paused row to failed, whatever its _can_resume value. Rows are
     * collected first and updated only after the cursor is closed.
     */
    public void setAllRunningToFailed() {
        ArrayList<DownloadDBItem> items = new ArrayList<DownloadDBItem>();

        // Same projection as the other queries, because getItemByCursor looks up all six columns
        // by name.
        String[] projection = new String[] {
                "_id",
                "_url",
                "_target",
                "_total_size",
                "_downloaded_size",
                "_status"
        };
        /* retrieve the downloads whose status is paused or running */
        String selection = "_status = ? OR _status = ?";
        String[] selectionArgs = new String[] {
                Integer.toString(DownloadDefines.STATUS_PAUSED),
                Integer.toString(DownloadDefines.STATUS_RUNNING)
        };

        Cursor cursor = mContentResolver.query(mContentUri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        DownloadDBItem item = getItemByCursor(cursor);
                        if (item != null) {
                            items.add(item);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closing here comes before the update loop, so the status writes run against the
                // provider with no cursor left open.
                cursor.close();
            }
        }

        // reset the status of all tasks
        for (DownloadDBItem item : items) {
            // The selection already limits rows to these two statuses, so every collected item
            // passes this test.
            if ((item.status == DownloadDefines.STATUS_RUNNING)
                    || (item.status == DownloadDefines.STATUS_PAUSED)) {
                // item status change to failed
                item.status = DownloadDefines.STATUS_FAILED;

                // Only _status is written; sizes keep the values stored in the row.
                updateItem(item, UPDATE_STATUS);
            }
        }
    }
    
    /**
     * Reads one row at the cursor's current position. Columns are looked up by name, so the
     * projection order does not matter, but all six names must be present in it.
     */
    private DownloadDBItem getItemByCursor(Cursor cursor) {
        
        DownloadDBItem item = new DownloadDBItem();
        int index = -1;

        index = cursor.getColumnIndex("_id");
        item.id = cursor.getInt(index);

        index = cursor.getColumnIndex("_url");
        item.url = cursor.getString(index);
        
        index = cursor.getColumnIndex("_target");
        // The _target column is stored in the path field.
        item.path = cursor.getString(index);

        index = cursor.getColumnIndex("_total_size");
        item.totalSize = cursor.getLong(index);
        
        index = cursor.getColumnIndex("_downloaded_size");
        item.downloadedSize = cursor.getLong(index);
        
        index = cursor.getColumnIndex("_status");
        item.status = cursor.getInt(index);
        
        return item;
    }

    /**
     * Delete nonresumable downloads from provider
     */
    public void deleteUnnecessaryDownloads() {
        // remove nonresumable items
        String where = "_can_resume = 0";
        // The selection is passed with a null argument array because the clause has no
        // placeholders.
        mContentResolver.delete(mContentUri, where, null);
    }

    /**
     * 
     * @param id downloadID
     * @return if delete success return true; otherwise return false
     */
    public boolean deleteItemById(long id){
        
        String[] selectionArgs;
        String selection;
        int deleteCount;
        selectionArgs = new String[] { Long.toString(id) };
        selection = "_id = ?";

        // The id is bound as its decimal string to the single placeholder.
        deleteCount = mContentResolver.delete(mContentUri, selection, selectionArgs);

        // Exactly one deleted row counts as success. Zero rows, e.g. an unknown id, returns false.
        return (deleteCount == 1);
    }
    
    /**
     * delete all items by input id array
     * @param idArray the ids to delete
     * @return the number of deleted rows
     */
    public int deleteItemById(ArrayList<Long> idArray){
        
        int deleteCount = 0;
        // A null or empty list skips all work and returns 0.
        if (idArray != null && idArray.size() > 0) {
            
            List<Long> ids;
            int index = 0;
            int countInBuff;
            int countInBuffDefault = 500;
            int size = idArray.size();
            ids = idArray;
            // Up to 500 ids go out in one call; longer lists are cut into windows of 500. Example
            // with 1203 ids: index 0 takes 0..499, index 500 takes 500..999, and index 1000
            // computes last 1499, clamps it to 1202 and sets countInBuff to 203, so index reaches
            // 1203 and the loop ends.
            if (size > countInBuffDefault) {
                do {
                    // get 500 objects and delete them
                    countInBuff = countInBuffDefault;
                    int last = index + countInBuff - 1;
                    if (last > size - 1) {
                        last = size - 1;
                        countInBuff = last - index + 1;
                    }

                    // subList is a view backed by idArray, so the caller's list must not change
                    // size while the batches run.
                    List<Long> bufFiles = ids.subList(index, last + 1);
                    // Adds the row count the provider reports for this batch.
                    deleteCount += deleteItemByArray(bufFiles);
                    index += countInBuff;
                } while (index < size);
            } else {
                deleteCount += deleteItemByArray(ids);
            }

        }
        return deleteCount;
    }
    
    /**
     * Builds one placeholder per id and binds the ids as strings, so the argument count always
     * matches the clause.
     */
    private int deleteItemByArray(List<Long> bufList) {
        String[] whereArgs;
        String where;
        whereArgs = preventNullLong(bufList);
        where = getSelectionForIds(bufList.size());
        return mContentResolver.delete(mContentUri, where, whereArgs);
    }
    
    private String[] preventNullLong(List<Long> objectIds) {
        int size = objectIds.size();
        String[] where = new String[size];

        // A null entry is bound as "-1" instead of null, so each placeholder still gets one
        // string.
        for (int i = 0; i < size; i++) {
            Long m = objectIds.get(i);
            where[i] = null == m ? "-1" : m.toString();
        }

        return where;
    }
    
    /**
     * Builds a clause with one placeholder per id, e.g. size 3 gives "(_id = ? OR _id = ? OR _id =
     * ? )". Size 0 would give "()", but both callers pass non-empty lists.
     */
    private static String getSelectionForIds(int size) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("(");
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                whereClause.append("OR ");
            }
            whereClause.append("_id");
            whereClause.append(" = ? ");
        }
        whereClause.append(")");
        return whereClause.toString();
    }
    
    /**
     * Writes the chosen columns of item to the row whose _id equals item.id. url and path are
     * never written.
     */
    public void updateItem(DownloadDBItem item, int updateMask){
        ContentValues values = new ContentValues();
        
        // UPDATE_ALL writes all three mutable columns without looking at any bits.
        if (updateMask == UPDATE_ALL) {
            values.put("_total_size", item.totalSize);
            values.put("_downloaded_size", item.downloadedSize);
            values.put("_status", item.status);
        } else {
            if ((updateMask & UPDATE_TOTAL_SIZE) == UPDATE_TOTAL_SIZE) {
                values.put("_total_size", item.totalSize);
            }
            if ((updateMask & UPDATE_DOWNLOADED_SIZE) == UPDATE_DOWNLOADED_SIZE) {
                values.put("_downloaded_size", item.downloadedSize);
            }
            if ((updateMask & UPDATE_STATUS) == UPDATE_STATUS) {
                values.put("_status", item.status);
            }
        }
        
        // A mask with none of the three bits set, such as 1, leaves values empty, so no update is
        // sent.
        if (values.size() > 0) {
            String selection = "_id = ?";
            String[] selectionArgs = new String[] { Long.toString(item.id) };
            
            mContentResolver.update(mContentUri, values, selection, selectionArgs);
        }
    }
    
    /**
     * Holds one provider row. Fields are public and filled straight from the cursor by
     * getItemByCursor.
     */
    public static class DownloadDBItem {
        public long id;
        public String url;
        public String path;
        public long totalSize;
        public long downloadedSize;
        public int status;
    }
}

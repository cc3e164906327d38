/*
 * Tracks and changes the pinned state of media items and albums, either by reading and writing
 * content-provider tables or by starting a cloud service with an action code and a list of ids.
 * Album lookups and album pin changes branch on the inherited mAppType: type 2 uses a media table
 * whose URI comes from CloudMediaManager and the inherited mCloudPCId, and every other type uses
 * the DBPinAlbum table. Item lookups query the inherited mPsnUri and write direction, local path
 * and status back onto the ImageDLItem objects passed in, so callers read results from those
 * objects rather than from a return value. Selections are built as IN clauses by two private
 * helpers. The class also keeps a single in-memory reference to an item that callers can set, read
 * and clear.
 */
package com.galdador.cloudbaselib.utility;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galdador.ccd.debug.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class PinManager extends AbstractPinManager {
    /**
     * Only set, read and cleared by the four accessors at the end of the class; it is plain memory
     * state, not stored in any table, and starts as null.
     */
    private ImageDLItem mDownloadingItem = null;

    public PinManager (Context context) {
        super(context);
    }

    /**
     * Builds a quoted IN clause for text keys, skipping null entries, so the result can be passed
     * as a selection with no selection arguments. For example, column "_object_id" with values
     * ["a", null, "o'b"] gives "_object_id in ('a', 'o''b')". An empty or all-null list gives
     * "_object_id in ()", so every caller checks for a non-empty list first.
     */
    private String genWhereInString (String columnName, ArrayList<String> values) {
        StringBuilder whereIds = new StringBuilder();
        whereIds.append(columnName);
        whereIds.append(" in (");
        int size = values.size();
        // Tracks whether a value has been written yet, so the separator goes before each value
        // except the first one actually written; skipped nulls therefore leave no stray comma.
        boolean first = true;
        for (int i = 0; i < size ; ++i) {
            if (values.get(i) != null) {
                if (!first) {
                    whereIds.append(", ");
                }
                first = false;
                whereIds.append("'");
                // Replace ' with '' to escape quotes inside the SQL literal
                whereIds.append(values.get(i).replace("'", "''"));
                whereIds.append("'");
            }
        }
        whereIds.append(")");

        return whereIds.toString();
    }

    /**
     * Builds an unquoted IN clause from numeric ids; for example, "_id" with {5, 9} gives "_id in
     * (5, 9)". Every element is written, and the separator is added after each one except the
     * last.
     */
    private String genWhereInLong (String columnName, Long[] values) {
        StringBuilder whereIds = new StringBuilder();
        whereIds.append(columnName);
        whereIds.append(" in (");
        int size = values.length;
        for (int i = 0; i < size ; ++i) {
            whereIds.append(String.valueOf(values[i]));

            if (i != size - 1) {
                whereIds.append(", ");
            }
        }

        whereIds.append(")");

        return whereIds.toString();
    }
    
    @Override
    public ArrayList<ImageDLItem> getUnsuccessPinItem() {
        ArrayList<ImageDLItem> itemList = new ArrayList<ImageDLItem>();
        return itemList;
    }

    /**
     * Wraps the single id in a list and uses the batch lookup, so both paths share one query. A
     * null id, a null result (no media table URI in mode 2) or a result of any length other than
     * one gives false.
     */
    public boolean getAlbumPinStatusById (String objectId) {
        boolean result = false;
        if (objectId != null) {
            ArrayList<String> idList = new ArrayList<String>();
            idList.add(objectId);
            Boolean[] statuses = getAlbumPinStatusById(idList);
            if (statuses != null && statuses.length == 1) {
                result = statuses[0];
            }
        }

        return result;
    }

    /**
     * Returns one Boolean per distinct id, in order of first appearance, with true for a pinned
     * album. The LinkedHashMap both keeps that order and removes duplicates, so ["a", "b", "a"]
     * yields two values, for "a" then "b". Ids with no matching row stay false; a null or empty
     * list returns null.
     */
    public Boolean[] getAlbumPinStatusById (ArrayList<String> objectList) {
        Boolean[] statuses = null;
        if (objectList != null && objectList.size() > 0) {
            final int size = objectList.size();

            LinkedHashMap<String, Boolean> itemHash = new LinkedHashMap<String, Boolean>();
            for (int i=0; i< size; i++) {
                String id = objectList.get(i);
                itemHash.put(id, false);
            }

            boolean isPhoto = false;
            String selColumn;
            Uri uri;
            String projection[];
            // Mode 2 reads the media table, where a row only counts as pinned if its status column
            // is 8. In every other mode the mere presence of a row in DBPinAlbum means pinned, so
            // only the id column is projected.
            if (mAppType == 2) {
                isPhoto = true;
                selColumn = "collection_id_ref";
                // Runs before mCloudPCId is read on the next line, so the table URI is built from
                // the value this call leaves in place.
                updateCloudPCIdInformations(mContext);
                uri = CloudMediaManager.getMediaTableUri(mContext, 1, mCloudPCId, mAppType);

                // With no media table URI there is nothing to query; the method returns null
                // instead of an all-false array.
                if (uri == null) {
                    return null;
                }

                projection = new String[] {
                        "collection_id_ref",
                        "status"
                };

            } else {
                selColumn = "_object_id";
                uri = DBPinAlbum.URI;
                // Only query object_id, we don't need file path in response cursor
                projection = new String[] {
                        "_object_id"
                };
            }

            String selection = genWhereInString(selColumn, objectList);
            Cursor cursor = mContentResolver.query(
                    uri,
                    projection,
                    selection,
                    null,
                    null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String objectId = cursor.getString(cursor.getColumnIndexOrThrow(
                                    isPhoto? "collection_id_ref" : "_object_id"));
                            if (objectId != null) {
                                // Rows whose id was not asked for are ignored, so the table cannot
                                // add keys and the result length always matches the number of
                                // distinct requested ids.
                                if (itemHash.containsKey(objectId)) {
                                    boolean pin = isPhoto? (cursor.getInt(cursor.getColumnIndexOrThrow(
                                            "status")) == 8) : true;
                                    itemHash.put(objectId, pin);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }

            // The values come out in insertion order, which lines the array up with the first
            // occurrence of each id in objectList.
            statuses = itemHash.values().toArray(new Boolean [itemHash.size()]);

        }
        return statuses;
    }

    /**
     * Fills in each item's status from the album tables, matched by collectionId: in mode 2 the
     * raw status from the media table row, otherwise 8 when DBPinAlbum has a row. Items are not
     * null-checked, so every element must be non-null.
     */
    public void getAlbumPinStatus (ArrayList<? extends ImageDLItem> itemList) {
        if (itemList != null && itemList.size() > 0) {
            ArrayList<String> objectIdList = new ArrayList<String>();
            LinkedHashMap<String, ImageDLItem> itemHash = new LinkedHashMap<String, ImageDLItem>();
            final int size = itemList.size();
            for (int i=0; i< size; i++) {
                ImageDLItem item = itemList.get(i);
                // Every item starts as 33, so an item with no matching row keeps 33 afterwards. In
                // mode 2 with no table URI the method returns after this loop, leaving every item
                // at 33.
                item.status = 33;
                // If two items share a collectionId, the later one replaces the earlier in the
                // map, so only the later item is updated from the cursor and the earlier one stays
                // at 33.
                itemHash.put(item.collectionId, item); // skip objectId check
                objectIdList.add(item.collectionId);
            }

            boolean isPhoto = false;
            Uri uri;
            String selColumn;
            String [] projection;
            if (mAppType == 2) {
                isPhoto = true;
                selColumn = "collection_id_ref";
                updateCloudPCIdInformations(mContext);
                uri = CloudMediaManager.getMediaTableUri(mContext, 1, mCloudPCId, mAppType);

                if (uri == null) {
                    return;
                }

                projection = new String []{
                        "collection_id_ref",
                        "status"
                };
            } else {
                selColumn = "_object_id";
                uri = DBPinAlbum.URI;
                projection = new String []{
                        "_object_id"
                };
            }

            String whereCause = genWhereInString(selColumn, objectIdList);
            Cursor cursor = mContentResolver.query(uri, projection, whereCause, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String objectId = cursor.getString(cursor.getColumnIndexOrThrow(
                                    isPhoto? "collection_id_ref" : "_object_id"));
                            if (objectId != null) {
                                ImageDLItem item = itemHash.get(objectId);
                                if (item != null) {
                                    // if it is image object, check db status.
                                    // otherwise, set as PIN.
                                    item.status = isPhoto?
                                            cursor.getInt(cursor.getColumnIndexOrThrow("status")) :
                                                8;
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }

            // Empties the temporary lists only; the items keep the statuses written above.
            objectIdList.clear();
            itemHash.clear();
        }
    }

    /**
     * Runs the batch lookup on a one-item list and reports true only when the resulting status is
     * 8. The item itself is also updated, so its status stays readable after the call.
     */
    public boolean getAlbumPinStatus (ImageDLItem item) {
        boolean result = false;
        if (item != null) {
            ArrayList<ImageDLItem> temp = new ArrayList<ImageDLItem>();
            temp.add(item);
            getAlbumPinStatus(temp);

            if (item.status == 8) {
                result = true;
            }
        }
        return result;
    }


    /**
     * Updates each non-null item with direction, local copy path and status from the mPsnUri
     * table, querying by each item's id but matching result rows back to items by object_id. If
     * mPsnUri is null after the refresh, the method logs and returns before touching any item, so
     * earlier statuses stay as they were.
     */
    public void checkItemPinStatus (List<? extends ImageDLItem> itemList) {
        if (itemList != null && itemList.size() > 0) {
            updateCloudPCIdInformations(mContext);

            if (mPsnUri == null) {
                L.w("AbstractPinManager", "PSN doesn't exist, skip checkItemPinStatus()");
                return;
            }

            HashMap<String, ImageDLItem> tempHash = new HashMap<String, ImageDLItem>();
            ArrayList<Long> photoList = new ArrayList<Long>();

            for (ImageDLItem item : itemList) {
                if (item != null) {
                    // The reset happens only after the mPsnUri check has passed, so items whose
                    // rows are missing end at 33, while a missing table leaves them untouched.
                    item.status = 33; // init as UNPIN
                    // Items are keyed by objectId while the query selects by id, so a row only
                    // updates an item when both the item's id and its objectId match that row.
                    tempHash.put(item.objectId, item);
                    photoList.add(item.id);
                }
            }

            // Reached when every element was null; this stops an empty "in ()" query from being
            // sent.
            if (photoList.size() == 0) {
                return;
            }

            String selection = genWhereInLong("_id",
                    photoList.toArray(new Long[photoList.size()]));

            Cursor cursor = mContentResolver.query(
                    mPsnUri,
                    new String[] {
                        "object_id",
                        "direction",
                        "local_copy_path",
                        "status"
                    },
                    selection,
                    null,
                    null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String objectId = cursor.getString(cursor.getColumnIndexOrThrow(
                                    "object_id"));

                            // Rows whose object_id is not among the requested items are skipped.
                            if (tempHash.containsKey(objectId)) {
                                ImageDLItem item = tempHash.get(objectId);
                                if (item != null) {
                                    item.direction = cursor.getInt(cursor.getColumnIndexOrThrow("direction"));
                                    item.localCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
                                    item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Wraps a single non-null item so it goes through the same query and update path as a list.
     */
    public void checkItemPinStatus (ImageDLItem item) {
        if (item != null) {
            ArrayList<ImageDLItem> temp = new ArrayList<ImageDLItem>();
            temp.add(item);
            checkItemPinStatus(temp);
        }
    }

    /**
     * Like the id-based lookup, but selects rows by object_id and also copies the row's _id into
     * item.id, so it can be used to fill in ids for items known only by objectId. Duplicate
     * objectIds collapse in the map, so only the last such item is updated.
     */
    public void checkItemPinStatusByObjectId (List<? extends ImageDLItem> itemList) {
        if (itemList != null && itemList.size() > 0) {
            updateCloudPCIdInformations(mContext);

            if (mPsnUri == null) {
                L.w("AbstractPinManager", "PSN doesn't exist, skip checkItemPinStatusByObjectId()");
                return;
            }

            HashMap<String, ImageDLItem> tempHash = new HashMap<String, ImageDLItem>();
            ArrayList<String> photoList = new ArrayList<String>();

            for (ImageDLItem item : itemList) {
                if (item != null) {
                    item.status = 33; // init as UNPIN
                    tempHash.put(item.objectId, item);
                    photoList.add(item.objectId);
                }
            }

            if (photoList.size() == 0) {
                return;
            }

            // Text keys go through the quoting helper; null objectIds were already skipped because
            // null items never reach the list.
            String selection = genWhereInString("object_id", photoList);

            Cursor cursor = mContentResolver.query(
                    mPsnUri,
                    new String[] {
                        "_id",
                        "object_id",
                        "direction",
                        "local_copy_path",
                        "status"
                    },
                    selection,
                    null,
                    null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String objectId = cursor.getString(cursor.getColumnIndexOrThrow(
                                    "object_id"));

                            if (tempHash.containsKey(objectId)) {
                                ImageDLItem item = tempHash.get(objectId);
                                if (item != null) {
                                    // The _id column is projected only in this variant because it
                                    // is written back here.
                                    item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                                    item.direction = cursor.getInt(cursor.getColumnIndexOrThrow("direction"));
                                    item.localCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
                                    item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Single-item entry point that reuses the list version, so the null-table check and the status
     * reset apply unchanged.
     */
    public void checkItemPinStatusByObjectId (ImageDLItem item) {
        if (item != null) {
            ArrayList<ImageDLItem> temp = new ArrayList<ImageDLItem>();
            temp.add(item);
            checkItemPinStatusByObjectId(temp);
        }
    }

    /**
     * Wraps one non-null item and forwards it to the list version.
     */
    public void addItemPinRequest (ImageDLItem item) {
        if (item != null) {
            ArrayList<ImageDLItem> list = new ArrayList<ImageDLItem>();
            list.add(item);
            addItemPinRequest(list);
        }
    }

    @Override
    public void addItemPinRequest (ArrayList<? extends ImageDLItem> itemList) {
        if (itemList != null && itemList.size() > 0) {

            final int size = itemList.size();
            ArrayList<Long> photoList = new ArrayList<Long>();
            for (int i=0; i< size; i++) {
                ImageDLItem item = itemList.get(i);
                item.status = 4;
                photoList.add(item.id);
            }

            // The ids are copied into a primitive array because the intent extra is written as
            // long[].
            final int photoSize = photoList.size();
            long [] ids = new long[photoSize];
            for (int i=0; i< photoSize; i++) {
                ids[i] = photoList.get(i);
            }

            // Since the outer check already requires at least one item, this is always true here;
            // with an empty array no intent would be sent.
            if (ids.length > 0) {
                Intent intent = new Intent(mServiceIntent);
                intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 1);
                intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_IDS", ids);
                mContext.startService(intent);
            }
        } else {
            L.e("AbstractPinManager", "itemList is null, skip downloading");
        }
    }

    @Override
    public void addItemUnpinRequest (ArrayList<? extends ImageDLItem> itemList) {
        if (itemList != null && itemList.size() > 0) {

            final int size = itemList.size();
            ArrayList<Long> photoList = new ArrayList<Long>();
            for (int i=0; i< size; i++) {
                ImageDLItem item = itemList.get(i);
                item.status = 33;
                photoList.add(item.id);
            }

            final int photoSize = photoList.size();
            long [] ids = new long[photoSize];
            for (int i=0; i< photoSize; i++) {
                ids[i] = photoList.get(i);
            }

            if (ids.length > 0) {
                Intent intent = new Intent(mServiceIntent);
                intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 2);
                intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_IDS", ids);
                mContext.startService(intent);
            }
        } else {
            L.e("AbstractPinManager", "itemList is null, skip unpin item");
        }
    }

    /**
     * Sends action 2 for one id directly, without a list or any status change, since no item
     * object is involved.
     */
    public void addItemUnpinRequest (long id) {
        long[] ids = {id};
        Intent intent = new Intent(mServiceIntent);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 2);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_IDS", ids);
        mContext.startService(intent);
    }

    /**
     * Same as the unpin request above, except the service intent action is picked from appType: 0,
     * 1 and 2 map to the three fixed action strings, and any other value falls back to
     * mServiceIntent. For example, appType 2 sends action 2 to the photo cloud service string even
     * when mAppType is different.
     */
    public void addItemUnpinRequest (ArrayList<? extends ImageDLItem> itemList, int appType) {
        if (itemList != null && itemList.size() > 0) {

            final int size = itemList.size();
            ArrayList<Long> photoList = new ArrayList<Long>();
            for (int i=0; i< size; i++) {
                ImageDLItem item = itemList.get(i);
                item.status = 33;
                photoList.add(item.id);
            }

            final int photoSize = photoList.size();
            long [] ids = new long[photoSize];
            for (int i=0; i< photoSize; i++) {
                ids[i] = photoList.get(i);
            }

            if (ids.length > 0) {
                String intentString = null;
                switch (appType) {
                    case 0:
                        intentString = "com.galdador.c5music.cloudservice";
                        break;
                    case 1:
                        intentString = "com.galdador.c5video.cloudservice";
                        break;
                    case 2:
                        intentString = "com.galdador.c5photo.cloudservice";
                        break;
                    default:
                        intentString = mServiceIntent;
                }

                Intent intent = new Intent(intentString);
                intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 2);
                intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_IDS", ids);
                mContext.startService(intent);
            }
        } else {
            L.e("AbstractPinManager", "itemList is null, skip unpin item");
        }
    }

    /**
     * Sets status 33 before forwarding; the list version sets it again, so the result is the same
     * either way.
     */
    public void addItemUnpinRequest (ImageDLItem item) {
        if (item != null) {
            item.status = 33;
            ArrayList<ImageDLItem> list = new ArrayList<ImageDLItem>();
            list.add(item);
            addItemUnpinRequest(list);
        }
    }

    /**
     * Wraps one non-null item and forwards it to the list version.
     */
    public void addAlbumPinRequest (ImageDLItem item) {
        if (item != null) {
            ArrayList<ImageDLItem> list = new ArrayList<ImageDLItem>();
            list.add(item);
            addAlbumPinRequest(list);
        }
    }

    /**
     * Pins albums by collectionId. Mode 2 hands the non-null ids to CloudMediaManager with true;
     * other modes insert one DBPinAlbum row per non-null item.
     */
    public void addAlbumPinRequest (ArrayList<? extends ImageDLItem> itemList) {
        if (itemList != null && itemList.size() > 0) {

            final int size = itemList.size();
            if (mAppType == 2) {
                // Create collection id list for photo collections
                ArrayList<String> idList = new ArrayList<String>();

                for (int i=0; i < size; i++) {
                    ImageDLItem item = itemList.get(i);
                    if (item != null && item.collectionId != null) {
                        idList.add(item.collectionId);
                    }
                }

                // Pin photo collections
                updateCloudPCIdInformations(mContext);
                CloudMediaManager.setCollectionStatus(mContext, mCloudPCId, idList, true);
            } else {
                ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();

                for (int i=0; i< size; i++) {
                    ImageDLItem item = itemList.get(i);
                    if (item != null) {
                        ContentValues cv = new ContentValues();
                        cv.put("_object_id", item.collectionId);
                        cvList.add(cv);

                        // Inserts in batches of 300 to keep each bulkInsert bounded; for 650 items
                        // this gives batches of 300, 300 and then 50 from the flush after the
                        // loop.
                        if (cvList.size() >= 300) {
                            mContentResolver.bulkInsert(
                                    DBPinAlbum.URI,
                                    cvList.toArray(new ContentValues[cvList.size()])
                                    );
                            cvList.clear();
                        }
                    }
                }

                // Flushes the remainder below 300; skipped when the count was an exact multiple of
                // 300, since the loop already cleared the list.
                if (cvList.size() > 0) {
                    mContentResolver.bulkInsert(
                            DBPinAlbum.URI,
                            cvList.toArray(new ContentValues[cvList.size()])
                            );
                    cvList.clear();
                }
            }
        }
    }

    /**
     * Wraps one non-null id and forwards it to the list version.
     */
    public void addAlbumPinRequestById (String objectId) {
        if (objectId != null) {
            ArrayList<String> list = new ArrayList<String>();
            list.add(objectId);
            addAlbumPinRequestById(list);
        }
    }

    /**
     * Pins albums given only their ids. In mode 2 the list is passed to CloudMediaManager
     * unfiltered; in other modes null ids are skipped and rows are inserted into DBPinAlbum.
     */
    public void addAlbumPinRequestById (ArrayList<String> objectIdList) {
        if (objectIdList != null && objectIdList.size() > 0) {

            if (mAppType == 2) {
                updateCloudPCIdInformations(mContext);
                CloudMediaManager.setCollectionStatus(mContext, mCloudPCId, objectIdList, true);
            } else {
                ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();

                for (String objectId:objectIdList) {
                    if (objectId != null) {
                        ContentValues cv = new ContentValues();
                        cv.put("_object_id", objectId);
                        cvList.add(cv);

                        // The flush runs once a batch goes past 300, so each full batch holds 301
                        // rows; for 700 ids the inserts are 301, 301 and then 98.
                        if (cvList.size() > 300) {
                            mContentResolver.bulkInsert(
                                    DBPinAlbum.URI,
                                    cvList.toArray(new ContentValues[cvList.size()])
                                    );
                            cvList.clear();
                        }
                    }
                }

                if (cvList.size() > 0) {
                    mContentResolver.bulkInsert(
                            DBPinAlbum.URI,
                            cvList.toArray(new ContentValues[cvList.size()])
                            );
                    cvList.clear();
                }
            }
        }
    }

    /**
     * Wraps one non-null collection id and forwards it with the same type.
     */
    public void pinCollection (String cid, int type) {
        if (cid != null) {
            ArrayList<String> cidList = new ArrayList<String>();
            cidList.add(cid);
            pinCollection(cidList, type);
        }
    }

    /**
     * Sends action 9 with the collection id list and the caller's type; no table is written and no
     * item status changes here.
     */
    public void pinCollection (ArrayList<String> cidList, int type) {
        if (cidList != null && cidList.size() > 0) {
            Intent intent = new Intent(mServiceIntent);
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 9);
            intent.putExtra("com.galdador.mvp.extra.COLLECTIONS", cidList);
            intent.putExtra("com.galdador.mvp.extra.COLLECTION_TYPE", type);
            mContext.startService(intent);
        }
    }

    /**
     * Wraps one non-null collection id and forwards it with the same type.
     */
    public void unpinCollection (String cid, int type) {
        if (cid != null) {
            ArrayList<String> cidList = new ArrayList<String>();
            cidList.add(cid);
            unpinCollection(cidList, type);
        }
    }

    /**
     * Sends action 10 with the collection id list and type, otherwise matching pinCollection.
     */
    public void unpinCollection (ArrayList<String> cidList, int type) {
        if (cidList != null && cidList.size() > 0) {
            Intent intent = new Intent(mServiceIntent);
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 10);
            intent.putExtra("com.galdador.mvp.extra.COLLECTIONS", cidList);
            intent.putExtra("com.galdador.mvp.extra.COLLECTION_TYPE", type);
            mContext.startService(intent);
        }
    }

    /**
     * Wraps one non-null item and forwards it to the list version.
     */
    public void addAlbumUnpinRequest (ImageDLItem item) {
        if (item != null) {
            ArrayList<ImageDLItem> list = new ArrayList<ImageDLItem>();
            list.add(item);
            addAlbumUnpinRequest(list);
        }
    }

    /**
     * Unpins albums by collectionId: each non-null item is set to 33, then mode 2 calls
     * CloudMediaManager with false and other modes delete the matching DBPinAlbum rows. Null items
     * are skipped, and null collectionIds are dropped later by the IN-clause helper.
     */
    public void addAlbumUnpinRequest (ArrayList<? extends ImageDLItem> itemList) {
        if (itemList != null) {
            final int size = itemList.size();
            if (size > 0) {
                ArrayList<String> objectIdList = new ArrayList<String>();

                for (int i=0; i < size; i++) {
                    ImageDLItem item = itemList.get(i);
                    if (item != null) {
                        item.status = 33;
                        objectIdList.add(item.collectionId);
                    }
                }

                if (mAppType == 2) {
                    updateCloudPCIdInformations(mContext);
                    CloudMediaManager.setCollectionStatus(mContext, mCloudPCId, objectIdList, false);
                } else {
                    // The IN clause carries quoted literals, so no selection arguments are passed.
                    String whereCause = genWhereInString("_object_id", objectIdList);
                    mContentResolver.delete(DBPinAlbum.URI, whereCause, null);
                }
            }
        }
    }

    /**
     * For one id, mode 2 builds a one-item list for CloudMediaManager, while other modes delete
     * with a bound "?" argument instead of a built IN clause.
     */
    public void addAlbumUnpinRequestById (String objectId) {
        if (objectId != null) {
            if (mAppType == 2) {
                ArrayList<String> objectIdList = new ArrayList<String>();
                objectIdList.add(objectId);
                updateCloudPCIdInformations(mContext);
                CloudMediaManager.setCollectionStatus(mContext, mCloudPCId, objectIdList, false);
            } else {
                String selection = "_object_id = ?";
                mContentResolver.delete(DBPinAlbum.URI, selection, new String[] { objectId });
            }
        }
    }

    /**
     * List form of the id-based unpin; the same mode split applies, and no item status is touched
     * because only ids are given.
     */
    public void addAlbumUnpinRequestById (ArrayList<String> objectIdList) {
        if (objectIdList != null && objectIdList.size() > 0) {
            if (mAppType == 2) {
                updateCloudPCIdInformations(mContext);
                CloudMediaManager.setCollectionStatus(mContext, mCloudPCId, objectIdList, false);
            } else {
                String whereCause = genWhereInString("_object_id", objectIdList);
                mContentResolver.delete(DBPinAlbum.URI, whereCause, null);
            }
        }
    }

    /**
     * Left empty; callers may call it without effect.
     */
    public void removeUnseccessfulData () {
        // Do nothing now
    }

    /**
     * Sends action 3 with the manual flag always true.
     */
    public void resumeAllDownload () {
        Intent intent = new Intent(mServiceIntent);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 3);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_MANUALLY_ACTION", true);
        mContext.startService(intent);
    }

    /**
     * Sends action 8 and passes the caller's flag under the same manual-action key that resume
     * uses.
     */
    public void pauseAllDownload (boolean manualFlag) {
        Intent intent = new Intent(mServiceIntent);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 8);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_MANUALLY_ACTION", manualFlag);
        mContext.startService(intent);
    }

    /**
     * Sends action 12 with no other extras.
     */
    public void cancelAllDownload () {
        Intent intent = new Intent(mServiceIntent);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 12);
        mContext.startService(intent);
    }

    /**
     * Only sends action 13; despite the name, the method returns nothing and reads no result
     * itself.
     */
    public void checkIsDownloading() {
        Intent intent = new Intent(mServiceIntent);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 13);
        mContext.startService(intent);
    }

    /**
     * Only sends action 14 and returns nothing.
     */
    public void getIsPausedByUser() {
        Intent intent = new Intent(mServiceIntent);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 14);
        mContext.startService(intent);
    }

    /**
     * Only sends action 15 and returns nothing.
     */
    public void getQueueSize() {
        Intent intent = new Intent(mServiceIntent);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 15);
        mContext.startService(intent);
    }

    /**
     * Returns the stored item or null; the reference is returned as stored.
     */
    public ImageDLItem getDownloadingItem() {
        return mDownloadingItem;
    }

    public void setDownloadingItem(ImageDLItem item) {
        mDownloadingItem = item;
    }

    /**
     * Resets the stored reference so isDownloadingItemAssigned reports false afterwards.
     */
    public void clearDownloadingItem() {
        if (mDownloadingItem != null) {
            mDownloadingItem = null;
        }
    }

    /**
     * True whenever setDownloadingItem last received a non-null item and clearDownloadingItem has
     * not run since.
     */
    public boolean isDownloadingItemAssigned() {
        return mDownloadingItem != null;
    }
}

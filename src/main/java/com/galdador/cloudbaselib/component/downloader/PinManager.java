/*
 * Turns pin, unpin and status requests for single items and for albums (collections) into
 * content-provider reads and writes or into intents for a download service. Status checks query a
 * per-PC media table when mAppType is 2 and the DBPinAlbum table otherwise, or the PSN table for
 * single items, and write what they find back into the caller's ImageDLItem objects in place. Item
 * pins, unpins, collection pins and bulk commands go to the service as startService intents that
 * carry an action extra, and they return before the service acts. Methods that read mCloudPCId or
 * mPsnUri call updateCloudPCIdInformations first. One downloading item can also be held for cloud
 * use.
 */
package com.galdador.cloudbaselib.component.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.DownloadDefines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Uses mContext, mContentResolver, mAppType, mCloudPCId, mPsnUri and mServiceIntent from
 * AbstractPinManager. mServiceIntent is used as an intent action string.
 */
public class PinManager extends AbstractPinManager {

    // for cloud
    private ImageDLItem mDownloadingItem;

    /**
     * Hands the context to AbstractPinManager. The inherited fields listed on the class are used
     * here but not set in this class.
     */
    public PinManager(Context context) {
        super(context);
    }

    // builds "columnName in ('a', 'b', ...)", skipping null values
    private String genWhereInString(String columnName, ArrayList<String> values) {
        // The result goes straight into SQL selections, so every value is wrapped in single
        // quotes. Example: column "_object_id" with values ["a", null, "o'b"] gives "_object_id in
        // ('a', 'o''b')".
        StringBuilder whereIds = new StringBuilder();
        whereIds.append(columnName);
        whereIds.append(" in (");
        final int size = values.size();
        // first puts ", " only between values that are actually written. Because of this, a
        // skipped null leaves no leading or doubled comma.
        boolean first = true;
        for (int index = 0; index < size; index++) {
            if (values.get(index) != null) {
                if (!first) {
                    whereIds.append(", ");
                }
                whereIds.append("'");
                // Doubling each single quote keeps an ID that contains an apostrophe inside its
                // literal and stops it from ending the string early.
                whereIds.append(values.get(index).replace("'", "''"));// escape
                                                                      // the
                                                                      // keyword
                whereIds.append("'");
                first = false;
            }
        }

        whereIds.append(")");
        return whereIds.toString();
    }

    /**
     * Builds an unquoted numeric IN clause. The comma depends on the index, so no trailing comma
     * is written. Example: column "_id" with values [3, 7] gives "_id in (3, 7)".
     */
    private String genWhereInLong(String columnName, Long[] values) {
        StringBuilder whereIds = new StringBuilder();
        whereIds.append(columnName);
        whereIds.append(" in (");
        final int size = values.length;
        for (int index = 0; index < size; index++) {
            // String.valueOf is given a Long object here, so the element is converted as an object
            // rather than unboxed.
            whereIds.append(String.valueOf(values[index]));
            if (index != size - 1) {
                whereIds.append(", ");
            }
        }

        whereIds.append(")");
        return whereIds.toString();
    }

    @Override
    public ArrayList<ImageDLItem> getUnsuccessPinItem() {
        // unsuccessful download items are not tracked, always empty
        return new ArrayList<ImageDLItem>();
    }

    /**
     * Check if the object ID of collectionId is in pinned collection or not.
     * 
     * @param collectionId
     *            : collection object ID that you want to check
     * @return true: This collection is pinned. false: This collection is NOT
     *         pinned.
     */
    public boolean getAlbumPinStatusById(String collectionId) {
        // Starts at false, so a null ID, or a null array from the list overload, reports "not
        // pinned" rather than throwing.
        boolean isPinned = false;
        if (collectionId != null) {
            ArrayList<String> idList = new ArrayList<String>();
            idList.add(collectionId);

            // Wraps the single ID in a list so the list overload does the query. The single and
            // multi-ID lookups therefore share one code path.
            Boolean[] statusArray = getAlbumPinStatusById(idList);
            // A one-element, non-null request always yields exactly one entry. The length check
            // only guards indexing into that array.
            if (statusArray != null && statusArray.length == 1) {
                isPinned = statusArray[0];
            }
        }
        return isPinned;
    }

    /**
     * Check if the object IDs of collectionIdList are in pinned collection or
     * not.
     * 
     * @param collectionIdList
     *            : list of collection IDs that you want to check
     * @return null if collectionIdList is null or empty, or if the media table
     *         is not available; otherwise the pin status of each distinct ID,
     *         in the order of collectionIdList.
     */
    public Boolean[] getAlbumPinStatusById(ArrayList<String> collectionIdList) {
        // Stays null when the list is null or empty. The caller must tell this null apart from an
        // array of all false.
        Boolean[] boolArray = null;
        if (collectionIdList != null && collectionIdList.size() > 0) {
            int length = collectionIdList.size();

            // The map keeps the first-seen order of IDs, and repeated IDs collapse into one entry.
            // Example: ["x", "y", "x"] gives two entries in the order x, y. Every entry starts at
            // false and is set only when a matching row is read. A null ID also gets its own false
            // entry, because genWhereInString leaves nulls out of the query.
            LinkedHashMap<String, Boolean> itemHash = new LinkedHashMap<String, Boolean>();
            for (int i = 0; i < length; i++) {
                final String objectId = collectionIdList.get(i);
                itemHash.put(objectId, false);
            }

            // mAppType 2 selects the media-table lookup, where the row's status decides the
            // result. Every other value uses DBPinAlbum, where the presence of a row alone
            // decides.
            final boolean isPhotoApp = mAppType == 2;
            final String collectionItemID;
            final Uri targetUri;
            final String[] projection;
            final String selection;

            if (isPhotoApp) {
                collectionItemID = "collection_id_ref";

                // Refreshes the PC ID before mCloudPCId is passed on. If the refresh ran
                // afterwards, the media table lookup could use a stale value.
                updateCloudPCIdInformations(mContext);
                targetUri = CloudMediaManager.getMediaTableUri(
                        mContext, CloudMediaManager.PsnMediaTable.CATEGORY_ALBUM, mCloudPCId, mAppType);
                // Returns null at once instead of an all-false array, so a caller can see that the
                // table could not be found.
                if (targetUri == null) {
                    return null;
                }

                final String[] tmpMap = {
                        "collection_id_ref",
                        "status"
                };
                projection = tmpMap;
            } else {
                // In the DBPinAlbum table the album ID is stored in _object_id, so only that
                // column needs to be read back.
                collectionItemID = "_object_id";
                targetUri = DBPinAlbum.URI;

                final String[] tmpMap = {
                        "_object_id"
                };
                projection = tmpMap;
            }

            // Uses the caller's list, not the de-duplicated keys, so a repeated ID simply appears
            // twice in the IN list.
            selection = genWhereInString(collectionItemID, collectionIdList);

            // mark those objects id which in db.
            Cursor c = mContentResolver.query(targetUri,
                    projection,
                    selection, null, null);
            // A null cursor skips the loop, and every ID keeps its default false.
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            final String objectId = c
                                    .getString(c
                                            .getColumnIndexOrThrow(collectionItemID));

                            // Only IDs that were asked for are updated. The containsKey check
                            // keeps the map from gaining extra entries, which would change the
                            // length of the returned array.
                            if (objectId != null && itemHash.containsKey(objectId)) {
                                if (isPhotoApp) {
                                    final int status = c
                                            .getInt(c
                                                    .getColumnIndexOrThrow("status"));
                                    // In the photo app a matched row counts as pinned only when
                                    // its status is STATUS_SUCCESS. If several rows share an ID,
                                    // the last row read decides.
                                    itemHash.put(objectId, status == DownloadDefines.STATUS_SUCCESS);
                                } else
                                    itemHash.put(objectId, true);
                            }
                        } while (c.moveToNext());

                    }
                } finally {
                    c.close();
                }
            }
            // values keep the insertion order of the given IDs
            boolArray = itemHash.values().toArray(new Boolean[itemHash.size()]);
        }

        // Holds the value of every distinct requested ID, including a false slot for a null ID.
        return boolArray;
    }

    /**
     * Check if collection items in collectionItems are in pinned collection or
     * not. It only modifies the value of item.status for each item.
     * 
     * @param collectionItems
     *            : item with collectionId that is the value you want to check
     *            whether pinned or not. it will modify the value of item.status
     *            for each item.
     */
    public void getAlbumPinStatus(ArrayList<? extends ImageDLItem> collectionItems) {
        // A null or empty list leaves everything as it is. Otherwise every item is reset before
        // the query, so a stale status cannot survive.
        if (collectionItems != null && collectionItems.size() > 0) {
            ArrayList<String> objectIds = new ArrayList<String>();
            // Maps each collectionId back to its item, so query rows can be matched to the
            // caller's objects.
            LinkedHashMap<String, ImageDLItem> itemHash = new LinkedHashMap<String, ImageDLItem>();

            final int size = collectionItems.size();
            for (int i = 0; i < size; i++) {
                ImageDLItem item = collectionItems.get(i);
                // Every item starts at STATUS_NONE and is overwritten only if the query finds it.
                // The early return when the media table is unavailable leaves all of them there.
                item.status = DownloadDefines.STATUS_NONE;
                // Items are keyed by collectionId, so when two items share one, only the last gets
                // the query result and the earlier ones keep STATUS_NONE.
                itemHash.put(item.collectionId, item);
                // The ID list keeps duplicates and nulls. Nulls are dropped when the IN clause is
                // built, so items without a collectionId stay at STATUS_NONE.
                objectIds.add(item.collectionId);
            }

            // Picks the same two lookup paths as getAlbumPinStatusById, but here the per-row
            // status is stored on the item instead of being reduced to a boolean.
            final boolean isPhotoApp = mAppType == 2;
            String collectionItemID;
            Uri targetUri;
            String[] projection;

            if (isPhotoApp) {
                collectionItemID = "collection_id_ref";

                // The refresh must come before mCloudPCId is read to build the URI.
                updateCloudPCIdInformations(mContext);
                targetUri = CloudMediaManager.getMediaTableUri(
                        mContext, CloudMediaManager.PsnMediaTable.CATEGORY_ALBUM, mCloudPCId, mAppType);
                if (targetUri == null) {
                    return;
                }

                String[] tmpMap = {
                        "collection_id_ref",
                        "status"
                };
                projection = tmpMap;
            } else {
                collectionItemID = "_object_id";
                targetUri = DBPinAlbum.URI;

                String[] tmpMap = {
                        "_object_id"
                };
                projection = tmpMap;
            }

            // Builds the selection from objectIds, so this list and the map must be filled from
            // the same items.
            String selection = genWhereInString(collectionItemID, objectIds);
            Cursor c = mContentResolver.query(targetUri, projection, selection, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            // A null ID in a row, or one that no item asked for, is skipped, and
                            // the query still continues with the next row.
                            String objectId = c.getString(c.getColumnIndexOrThrow(collectionItemID));
                            if (objectId != null) {
                                ImageDLItem item = itemHash.get(objectId);
                                if (item != null) {
                                    if (isPhotoApp) {
                                        // The raw row status is copied, so the item holds whatever
                                        // the media table holds, not just STATUS_SUCCESS or
                                        // STATUS_NONE.
                                        item.status = c
                                                .getInt(c
                                                        .getColumnIndexOrThrow("status"));
                                    } else {
                                        // a row in the pin album table means pinned
                                        item.status = DownloadDefines.STATUS_SUCCESS;
                                    }
                                }
                            }

                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }
            // Empties only the temporary ID list and map. The caller's list and items are not
            // changed beyond their status fields.
            objectIds.clear();
            itemHash.clear();
        }
    }

    /**
     * Check if the collection of collectionItem is in pinned collection or not.
     * And it only modify the value of collectionItem.status for collectionItem.
     * 
     * @param collectionItem
     *            : the collectionItem has collectionId that is the value you
     *            want to check whether pinned or not. and it will modify the
     *            value of collectionItem.status
     * @return true: This collection is pinned. false: This collection is NOT
     *         pinned.
     */
    public boolean getAlbumPinStatus(ImageDLItem collectionItem) {
        // Returns false for a null item without touching anything. Otherwise the item's status
        // field is changed as a side effect.
        boolean isPinned = false;
        if (collectionItem != null) {
            ArrayList<ImageDLItem> collectionList = new ArrayList<ImageDLItem>();
            collectionList.add(collectionItem);
            getAlbumPinStatus(collectionList);
            // Pinned only when the list overload set exactly STATUS_SUCCESS. A missing row or
            // missing media table leaves STATUS_NONE, so this returns false.
            isPinned = (collectionItem.status == DownloadDefines.STATUS_SUCCESS);
        }
        return isPinned;
    }

    /**
     * Looks up rows in the PSN table by each item's numeric id (_id), but matches rows back to
     * items by object_id. An item is therefore updated only when its id and objectId point to the
     * same row. Matched items get direction, localCopyPath and status. Unmatched items are left at
     * STATUS_NONE.
     */
    public void checkItemPinStatus(List<? extends ImageDLItem> items) {

        if (items == null || items.size() <= 0) {
            return;
        }

        // to make sure psn existed.
        updateCloudPCIdInformations(mContext);
        // Checked after the refresh call, so the test sees whatever that call leaves in mPsnUri.
        // If it is null, the method logs a warning and returns before any item status is reset.
        if (mPsnUri == null) {
            L.w("AbstractPinManager",
                    "PSN doesn't exist, skip checkItemPinStatus()");
            return;
        }

        // Keyed by objectId. When two items share an objectId, only the last one can receive row
        // data, and the other stays at STATUS_NONE.
        HashMap<String, ImageDLItem> tempHash = new HashMap<String, ImageDLItem>();
        ArrayList<Long> checkingIds = new ArrayList<Long>();

        // prepare source
        for (ImageDLItem item : items) {
            // initialize status to "to be deleted" and do query in
            // following code.
            if (item != null) {
                item.status = DownloadDefines.STATUS_NONE;
                tempHash.put(item.objectId, item);
                // The query filters by numeric id, while the map above is keyed by objectId. Both
                // fields of the item take part in one lookup.
                checkingIds.add(item.id);
            }
        }

        // do check
        if (checkingIds.size() != 0) {
            // Example: items with ids 12 and 40 give the selection "_id in (12, 40)".
            final String selection = genWhereInLong("_id",
                    checkingIds.toArray(new Long[checkingIds.size()]));
            // _id is not read back here, because the query already filtered on it and the items
            // already hold it.
            final Cursor cur = mContentResolver
                    .query(mPsnUri,
                            new String[] { "object_id",
                                    "direction",
                                    "local_copy_path",
                                    "status" },
                            selection,
                            null,
                            null);
            if (cur != null) {
                try {
                    if (cur.moveToFirst()) {
                        do {
                            final String objectId = cur.getString(cur
                                    .getColumnIndexOrThrow("object_id"));
                            // A row whose object_id is null or maps to no item is ignored, and the
                            // loop still reads the remaining rows.
                            final ImageDLItem item = tempHash.get(objectId);
                            if (item != null) {
                                item.direction = cur
                                        .getInt(cur
                                                .getColumnIndexOrThrow("direction"));
                                item.localCopyPath = cur
                                        .getString(cur
                                                .getColumnIndexOrThrow("local_copy_path"));
                                item.status = cur
                                        .getInt(cur
                                                .getColumnIndexOrThrow("status"));
                            }
                        } while (cur.moveToNext());
                    }
                } finally {
                    cur.close();
                }
            }
        }
    }

    /**
     * A null item is ignored. Otherwise the item is checked through the list overload, which
     * writes its fields in place.
     */
    public void checkItemPinStatus(ImageDLItem item) {
        if (item != null) {
            ArrayList<ImageDLItem> itemList = new ArrayList<ImageDLItem>();
            itemList.add(item);
            checkItemPinStatus(itemList);
        }
    }

    /**
     * @param items
     *            : only objectId needs to assign correctly in your ImageDLItem.
     */
    public void checkItemPinStatusByObjectId(List<? extends ImageDLItem> items) {
        // Works like checkItemPinStatus, but filters on object_id instead of _id, and also fills
        // item.id from the matched row.
        if (items == null || items.size() <= 0) {
            return;
        }

        // to make sure psn existed.
        updateCloudPCIdInformations(mContext);
        if (mPsnUri == null) {
            L.w("AbstractPinManager",
                    "PSN doesn't exist, skip checkItemPinStatusByObjectId()");
            return;
        }

        // When two items share an objectId, the later one replaces the earlier one here, so the
        // earlier item keeps STATUS_NONE.
        HashMap<String, ImageDLItem> tempHash = new HashMap<String, ImageDLItem>();
        ArrayList<String> checkingIds = new ArrayList<String>();

        // prepare source
        for (ImageDLItem item : items) {
            // initialize status to "to be deleted" and do query in
            // following code.
            if (item != null) {
                item.status = DownloadDefines.STATUS_NONE;

                tempHash.put(item.objectId, item);
                // A null objectId is still added here, but it is dropped from the IN clause, so it
                // can never match a row.
                checkingIds.add(item.objectId);
            }
        }

        // do check
        if (checkingIds.size() != 0) {
            // Null objectIds are left out of the IN list, so items with no objectId stay at
            // STATUS_NONE.
            final String selection = genWhereInString("object_id",
                    checkingIds);
            // _id is in the projection because the caller may know only the objectId, and the
            // row's _id is copied into item.id.
            final Cursor cur = mContentResolver
                    .query(mPsnUri,
                            new String[] { "_id",
                                    "object_id",
                                    "direction",
                                    "local_copy_path",
                                    "status" },
                            selection,
                            null,
                            null);
            if (cur != null) {
                try {
                    if (cur.moveToFirst()) {
                        do {
                            final String objectId = cur.getString(cur
                                    .getColumnIndexOrThrow("object_id"));
                            final ImageDLItem item = tempHash.get(objectId);
                            if (item != null) {
                                // item.id is overwritten with the row's _id. Later id-based calls,
                                // such as the unpin requests, can then use it.
                                item.id = cur.getLong(cur
                                        .getColumnIndexOrThrow("_id"));
                                item.direction = cur
                                        .getInt(cur
                                                .getColumnIndexOrThrow("direction"));
                                item.localCopyPath = cur
                                        .getString(cur
                                                .getColumnIndexOrThrow("local_copy_path"));
                                item.status = cur
                                        .getInt(cur
                                                .getColumnIndexOrThrow("status"));
                            }
                        } while (cur.moveToNext());
                    }
                } finally {
                    cur.close();
                }
            }
        }
    }

    /**
     * A null item is ignored. Otherwise the item is passed as a one-element list to the object-ID
     * lookup.
     */
    public void checkItemPinStatusByObjectId(ImageDLItem item) {
        if (item != null) {
            ArrayList<ImageDLItem> itemList = new ArrayList<ImageDLItem>();
            itemList.add(item);
            checkItemPinStatusByObjectId(itemList);
        }
    }

    // ----------------------------------------------------------------------------
    // methods to add/remove/pin download item
    // ----------------------------------------------------------------------------
    public void addItemPinRequest(ImageDLItem item) {
        // A null item is ignored. Otherwise it is sent as a one-element list.
        if (item != null) {
            ArrayList<ImageDLItem> itemList = new ArrayList<ImageDLItem>();
            itemList.add(item);
            addItemPinRequest(itemList);
        }
    }

    /**
     * A null or empty list is logged as an error and nothing is sent. Otherwise every item is
     * marked STATUS_PAUSED, and their ids go to the service in one intent.
     */
    public void addPriorityItemPinRequest(ArrayList<? extends ImageDLItem> items) {
        if (items == null || items.size() <= 0) {
            L.e("AbstractPinManager", "itemList is null, skip downloading");
            return;
        }

        final int size = items.size();
        ArrayList<Long> ids = new ArrayList<Long>();
        // Keeps the order of the caller's list, so the ids in the extra follow that order.
        for (int i = 0; i < size; i++) {
            ImageDLItem item = items.get(i);
            // STATUS_PAUSED is set locally before the request is sent, so callers see it at once.
            item.status = DownloadDefines.STATUS_PAUSED;
            ids.add(item.id);
        }

        final int length = ids.size();
        // Copies the boxed ids into a primitive long[] so that the long-array putExtra overload is
        // used.
        long[] pinList = new long[length];
        for (int index = 0; index < length; index++) {
            pinList[index] = ids.get(index);
        }
        if (pinList.length > 0) {
            // Copies mServiceIntent's action into a new intent and limits it to this app's
            // package. Android rejects startService with an implicit intent on recent platform
            // versions, and setPackage makes the intent explicit.
            Intent intent = new Intent(mServiceIntent);
            intent.setPackage(mContext.getPackageName());
            // ACTION_PRIORITY_NEW_DOWNLOAD marks a priority pin; addItemPinRequest is the same
            // except that it sends ACTION_NEW_DOWNLOAD.
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_PRIORITY_NEW_DOWNLOAD);
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_IDS", pinList);
            // startService returns as soon as the intent is delivered. The download itself and any
            // later status change happen in the service.
            mContext.startService(intent);
        }
    }

    /**
     * Same steps as addPriorityItemPinRequest: check the list, mark each item STATUS_PAUSED,
     * collect the ids, send one intent. It differs only in the action constant sent.
     */
    @Override
    public void addItemPinRequest(ArrayList<? extends ImageDLItem> items) {
        // ensure the itemList is valid.
        if (items == null || items.size() <= 0) {
            L.e("AbstractPinManager", "itemList is null, skip downloading");
            return;
        }

        final int size = items.size();
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < size; i++) {
            ImageDLItem item = items.get(i);
            // Sets the status before the intent goes out, so callers that read the item right
            // after this call see STATUS_PAUSED.
            item.status = DownloadDefines.STATUS_PAUSED;
            ids.add(item.id);
        }

        final int length = ids.size();
        long[] pinList = new long[length];
        for (int index = 0; index < length; index++) {
            pinList[index] = ids.get(index);
        }
        if (pinList.length > 0) {
            Intent intent = new Intent(mServiceIntent);
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_NEW_DOWNLOAD);
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_IDS", pinList);
            mContext.startService(intent);
        }
    }

    /**
     * API for unpin multiple items
     * 
     * @param items
     *            items whose ids are sent to the download service
     */
    @Override
    public void addItemUnpinRequest(ArrayList<? extends ImageDLItem> items) {
        // ensure the itemList is valid.
        if (items == null || items.size() <= 0) {
            L.e("AbstractPinManager", "itemList is null, skip unpin item");
            return;
        }

        // Step 1: collect the ids of the items
        final int size = items.size();
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < size; i++) {
            ImageDLItem item = items.get(i);
            // Items are shown as unpinned at once. The service's cancel runs later, on its own.
            item.status = DownloadDefines.STATUS_NONE;
            ids.add(item.id);
        }

        // Step2: send the unpin request
        final int length = ids.size();
        long[] pinList = new long[length];
        for (int index = 0; index < length; index++) {
            pinList[index] = ids.get(index);
        }
        if (pinList.length > 0) {
            Intent intent = new Intent(mServiceIntent);
            intent.setPackage(mContext.getPackageName());
            // ACTION_CANCEL_DOWNLOAD together with the ids is the unpin request. No database row
            // is changed here.
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_CANCEL_DOWNLOAD);
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_IDS", pinList);
            mContext.startService(intent);
        }
    }

    /**
     * API for unpin single item
     * 
     * @param id
     *            id of the item to unpin
     */
    public void addItemUnpinRequest(long id) {
        // Skips all validation and changes no item status. Only the single id is sent with
        // ACTION_CANCEL_DOWNLOAD.
        long[] pinList = new long[]{
                id
        };

        Intent intent = new Intent(mServiceIntent);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_CANCEL_DOWNLOAD);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_IDS",
                pinList);
        mContext.startService(intent);
    }

    /* force send unpin message to target download service */
    public void addItemUnpinRequest(ArrayList<? extends ImageDLItem> items, int targetAppType) {
        // Same steps as addItemUnpinRequest, but the intent can be sent to a service in another
        // package, chosen by targetAppType.
        if (items == null || items.size() <= 0) {
            L.e("AbstractPinManager", "itemList is null, skip unpin item");
            return;
        }

        final int size = items.size();
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < size; i++) {
            ImageDLItem item = items.get(i);
            item.status = DownloadDefines.STATUS_NONE;
            ids.add(item.id);
        }

        final int length = ids.size();
        long[] pinList = new long[length];
        for (int index = 0; index < length; index++) {
            pinList[index] = ids.get(index);
        }
        if (pinList.length > 0) {
            String service = "";
            String packageName = "";
            // Types 0, 1 and 2 each map to a fixed service action and package. Any other value
            // falls back to this app's own service and package.
            switch (targetAppType) {
            case 0:
                service = "com.galdador.c5music.cloudservice";
                packageName = "com.galdador.c5music";
                break;
            case 1:
                service = "com.galdador.c5video.cloudservice";
                packageName = "com.galdador.c5video";
                break;
            case 2:
                service = "com.galdador.c5photo.cloudservice";
                packageName = "com.galdador.c5photo";
                break;
            default:
                // The fallback builds the same intent as the two-argument unpin.
                service = mServiceIntent;
                packageName = mContext.getPackageName();
                break;
            }
            // The intent is built with the chosen action and package rather than from
            // mServiceIntent. Both must match the receiving app's service declaration, or
            // startService finds no service.
            Intent intent = new Intent(service);
            intent.setPackage(packageName);
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_CANCEL_DOWNLOAD);
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_IDS", pinList);
            mContext.startService(intent);
        }
    }

    /**
     * A null item is ignored. Otherwise the item is sent as a one-element list.
     */
    public void addItemUnpinRequest(ImageDLItem item) {
        if (item != null) {
            // The list overload also sets STATUS_NONE on this item before sending, so the item
            // ends in the same state either way.
            item.status = DownloadDefines.STATUS_NONE;
            ArrayList<ImageDLItem> itemList = new ArrayList<ImageDLItem>();
            itemList.add(item);
            addItemUnpinRequest(itemList);
        }
    }

    // ----------------------------------------------------------------------------
    // methods to add/remove/pin album
    // ----------------------------------------------------------------------------
    public void addAlbumPinRequest(ImageDLItem collectionItem) {
        // A null item is ignored. Otherwise it is sent as a one-element list.
        if (collectionItem != null) {
            ArrayList<ImageDLItem> collectionList = new ArrayList<ImageDLItem>();
            collectionList.add(collectionItem);
            addAlbumPinRequest(collectionList);
        }
    }

    /**
     * API for pin multiple album
     */
    public void addAlbumPinRequest(ArrayList<? extends ImageDLItem> collectionItems) {
        // This is a local pin: when mAppType is 2 it updates collection status through
        // CloudMediaManager, and otherwise it inserts rows into DBPinAlbum. No service intent is
        // sent, and item status fields are not changed.
        if (collectionItems != null && collectionItems.size() > 0) {
            final int size = collectionItems.size();
            final boolean isPhotoApp = mAppType == 2;
            if (isPhotoApp) {
                ArrayList<String> collectionIdList = new ArrayList<String>();
                for (int i = 0; i < size; i++) {
                    ImageDLItem item = collectionItems.get(i);
                    // Items with no collectionId are left out, so setCollectionStatus receives
                    // only non-null IDs.
                    if (item != null && item.collectionId != null)
                        collectionIdList.add(item.collectionId);
                }

                updateCloudPCIdInformations(mContext);
                // The refresh comes first because setCollectionStatus is given mCloudPCId.
                CloudMediaManager.setCollectionStatus(mContext, mCloudPCId, collectionIdList, true);
            } else {
                // One ContentValues is built per non-null item. _object_id is the only column
                // written.
                ArrayList<ContentValues> records = new ArrayList<ContentValues>();
                for (int i = 0; i < size; i++) {
                    ImageDLItem item = collectionItems.get(i);
                    if (item != null) {
                        ContentValues value = new ContentValues();
                        value.put("_object_id", item.collectionId);
                        records.add(value);

                        // Flushes once 300 rows are buffered, which caps the size of each
                        // bulkInsert. Example: 650 items give inserts of 300, 300 and 50.
                        if (records.size() >= 300) {
                            mContentResolver.bulkInsert(DBPinAlbum.URI,
                                    records.toArray(new ContentValues[records.size()]));
                            records.clear();
                        }
                    }
                }

                // Writes what is left after the last full batch.
                if (records.size() > 0) {
                    mContentResolver.bulkInsert(DBPinAlbum.URI,
                            records.toArray(new ContentValues[records.size()]));
                    records.clear();
                }
            }
        }
    }

    /**
     * @param collectionId
     *            collection object ID
     */
    public void addAlbumPinRequestById(String collectionId) {
        // A null ID is ignored. Otherwise it is sent as a one-element list.
        if (collectionId != null) {
            ArrayList<String> collectionIdList = new ArrayList<String>();
            collectionIdList.add(collectionId);

            addAlbumPinRequestById(collectionIdList);
        }
    }

    /**
     * @param collectionIdList
     *            collection object IDs
     */
    public void addAlbumPinRequestById(ArrayList<String> collectionIdList) {
        // Same two paths as addAlbumPinRequest, but the IDs come straight from the caller. In the
        // mAppType 2 branch they are passed on without removing nulls.
        if (collectionIdList != null && collectionIdList.size() > 0) {
            final boolean isPhotoApp = mAppType == 2;
            if (isPhotoApp) {
                updateCloudPCIdInformations(mContext);
                CloudMediaManager.setCollectionStatus(mContext, mCloudPCId, collectionIdList, true);
            } else {
                ArrayList<ContentValues> records = new ArrayList<ContentValues>();
                for (String objectId : collectionIdList) {
                    if (objectId != null) {
                        ContentValues value = new ContentValues();
                        value.put("_object_id", objectId);
                        records.add(value);

                        // Because the test is strictly greater than, a batch is flushed at 301
                        // rows. Example: 650 IDs give inserts of 301, 301 and 48.
                        if (records.size() > 300) {
                            mContentResolver.bulkInsert(DBPinAlbum.URI,
                                    records.toArray(new ContentValues[records.size()]));
                            records.clear();
                        }
                    }
                }

                // Writes what is left after the last full batch.
                if (records.size() > 0) {
                    mContentResolver.bulkInsert(DBPinAlbum.URI,
                            records.toArray(new ContentValues[records.size()]));
                    records.clear();
                }
            }
        }
    }

    /**
     * @param collectionId
     *            collection object id
     * */
    public void pinCollection(String collectionId, int type) {
        // A null ID is ignored. Otherwise it is sent as a one-element list.
        if (collectionId != null) {
            ArrayList<String> collectionIdList = new ArrayList<String>();
            collectionIdList.add(collectionId);

            pinCollection(collectionIdList, type);
        }
    }

    /**
     * Non-blocking API
     * 
     * @param collectionIdList
     *            collection object ids
     * */
    public void pinCollection(ArrayList<String> collectionIdList, int type) {
        // Nothing is written locally. The whole list and type go to the service in one intent.
        if (collectionIdList != null && collectionIdList.size() > 0) {
            Intent intent = new Intent(mServiceIntent);
            intent.setPackage(mContext.getPackageName());
            // Sends the IDs and type in one intent as ACTION_NEW_COLLECTIONS_DOWNLOAD.
            // unpinCollection sends ACTION_CANCEL_COLLECTIONS_DOWNLOAD with the same extras.
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_NEW_COLLECTIONS_DOWNLOAD);
            // Intent has no putExtra overload for ArrayList<String>, so this resolves to the
            // Serializable overload. The receiver has to read it as a Serializable extra.
            intent.putExtra("com.galdador.mvp.extra.COLLECTIONS", collectionIdList);
            // type is passed through as is. How it is read is up to the receiving service.
            intent.putExtra("com.galdador.mvp.extra.COLLECTION_TYPE", type);
            mContext.startService(intent);
        }
    }

    /**
     * @param collectionId
     *            collection object id
     * */
    public void unpinCollection(String collectionId, int type) {
        // A null ID is ignored. Otherwise it is sent as a one-element list.
        if (collectionId != null) {
            ArrayList<String> collectionIdList = new ArrayList<String>();
            collectionIdList.add(collectionId);

            unpinCollection(collectionIdList, type);
        }
    }

    /**
     * Non-blocking API
     * 
     * @param collectionIdList
     *            collection object ids
     * */
    public void unpinCollection(ArrayList<String> collectionIdList, int type) {
        // Mirror of pinCollection. Only the service is told, and nothing is deleted locally.
        if (collectionIdList != null && collectionIdList.size() > 0) {
            Intent intent = new Intent(mServiceIntent);
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_CANCEL_COLLECTIONS_DOWNLOAD);
            intent.putExtra("com.galdador.mvp.extra.COLLECTIONS", collectionIdList);
            intent.putExtra("com.galdador.mvp.extra.COLLECTION_TYPE", type);
            mContext.startService(intent);
        }
    }

    /**
     * A null item is ignored. Otherwise it is sent as a one-element list.
     */
    public void addAlbumUnpinRequest(ImageDLItem collectionItem) {
        if (collectionItem != null) {
            ArrayList<ImageDLItem> collectionList = new ArrayList<ImageDLItem>();
            collectionList.add(collectionItem);
            addAlbumUnpinRequest(collectionList);
        }
    }

    /**
     * API for unpin multiple album
     */
    public void addAlbumUnpinRequest(ArrayList<? extends ImageDLItem> collectionItems) {
        // Local unpin. Matching items are marked STATUS_NONE, and their albums are cleared through
        // setCollectionStatus, or their DBPinAlbum rows are deleted. No intent is sent.
        if (collectionItems != null) {
            final int size = collectionItems.size();
            if (size > 0) {
                ArrayList<String> objectIds = new ArrayList<String>();
                for (int i = 0; i < size; i++) {
                    ImageDLItem item = collectionItems.get(i);
                    if (item != null) {
                        // Null items are skipped, but a null collectionId is still added to the
                        // list. It is dropped from the SQL IN clause in the DBPinAlbum branch.
                        item.status = DownloadDefines.STATUS_NONE;
                        objectIds.add(item.collectionId);
                    }
                }

                final boolean isPhotoApp = mAppType == 2;
                if (isPhotoApp) {
                    updateCloudPCIdInformations(mContext);
                    CloudMediaManager.setCollectionStatus(mContext, mCloudPCId, objectIds, false);
                } else {
                    // One delete removes every matching row. Example: IDs ["a", "b"] give
                    // "_object_id in ('a', 'b')".
                    String whereCause = genWhereInString("_object_id", objectIds);
                    mContentResolver.delete(DBPinAlbum.URI, whereCause, null);
                }
            }
        }
    }

    /**
     * @param collectionId
     *            collection object ID
     */
    public void addAlbumUnpinRequestById(String collectionId) {
        // Handles one ID without building an IN clause in the DBPinAlbum branch.
        if (collectionId != null) {
            final boolean isPhotoApp = mAppType == 2;
            if (isPhotoApp) {
                ArrayList<String> collectionIdList = new ArrayList<String>();
                collectionIdList.add(collectionId);
                updateCloudPCIdInformations(mContext);
                CloudMediaManager.setCollectionStatus(mContext, mCloudPCId, collectionIdList, false);
            } else {
                // Escapes single quotes the same way genWhereInString does. Example: o'b gives
                // "_object_id = 'o''b'".
                String whereCause = "_object_id = '" + collectionId.replace("'", "''") + "'";
                mContentResolver.delete(DBPinAlbum.URI, whereCause, null);
            }
        }
    }

    /**
     * @param collectionIdList
     *            collection object IDs
     */
    public void addAlbumUnpinRequestById(ArrayList<String> collectionIdList) {
        // Unlike the ImageDLItem overload, this one has no items to update, so only the stored pin
        // state changes.
        if (collectionIdList != null && collectionIdList.size() > 0) {
            final boolean isPhotoApp = mAppType == 2;
            if (isPhotoApp) {
                updateCloudPCIdInformations(mContext);
                CloudMediaManager.setCollectionStatus(mContext, mCloudPCId, collectionIdList, false);
            } else {
                String whereCause = genWhereInString("_object_id", collectionIdList);
                mContentResolver.delete(DBPinAlbum.URI, whereCause, null);
            }
        }
    }

    // non-blocking
    public void removeCache() {
        // Sends ACTION_REMOVE_CACHE and returns at once. The order of setPackage and putExtra does
        // not affect the intent that is sent.
        Intent intent = new Intent(mServiceIntent);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_REMOVE_CACHE);
        intent.setPackage(mContext.getPackageName());
        mContext.startService(intent);
    }

    // no-op
    public void removeUnseccessfulData() {
    }

    /**
     * DOWNLOAD_MANUALLY_ACTION is always true here, while pauseAllDownload passes its argument
     * through.
     */
    public void resumeAllDownload() {
        Intent intent = new Intent(mServiceIntent);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_RESUME_ALL_DOWNLOAD);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_MANUALLY_ACTION", true);
        mContext.startService(intent);
    }

    /**
     * pausedByUser travels as DOWNLOAD_MANUALLY_ACTION, so the service can tell a user pause apart
     * from any other pause.
     */
    public void pauseAllDownload(boolean pausedByUser) {
        Intent intent = new Intent(mServiceIntent);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION",
                DownloadDefines.ACTION_PAUSE_ALL_DOWNLOAD);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_MANUALLY_ACTION",
                pausedByUser);
        mContext.startService(intent);
    }

    /**
     * Carries only the action extra and no ids, unlike the per-item cancel requests.
     */
    public void cancelAllDownload() {
        Intent intent = new Intent(mServiceIntent);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION",
                DownloadDefines.ACTION_CANCEL_ALL_DOWNLOAD);
        mContext.startService(intent);
    }

    // non-blocking
    public void checkIsDownloading() {
        // Only sends ACTION_CHECK_IS_DOWNLOADING; the answer does not come back through this
        // call.
        Intent intent = new Intent(mServiceIntent);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_CHECK_IS_DOWNLOADING);
        mContext.startService(intent);
    }

    // non-blocking
    public void unpinedAllDownloadedFile() {
        // Sends only the action, and returns before the service has changed any pin state.
        Intent intent = new Intent(mServiceIntent);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_UNPINED_DOWNLOADED_FILES);
        mContext.startService(intent);
    }

    // non-blocking
    public void getIsPausedByUser() {
        // Despite the get prefix, this returns nothing; it only sends
        // ACTION_GET_IS_PAUSED_BY_USER to the service.
        Intent intent = new Intent(mServiceIntent);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_GET_IS_PAUSED_BY_USER);
        mContext.startService(intent);
    }

    // non-blocking
    public void getQueueSize() {
        // Despite the get prefix, this returns nothing; it only sends
        // ACITON_GET_DOWNLOAD_QUEUE_SIZE to the service.
        Intent intent = new Intent(mServiceIntent);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACITON_GET_DOWNLOAD_QUEUE_SIZE);
        mContext.startService(intent);
    }

    // --------------------------------------------------------------------
    // For cloud
    public ImageDLItem getDownloadingItem() {
        // Returns the single item stored by setDownloadingItem, which is null until one is set or
        // after clearDownloadingItem.
        return mDownloadingItem;
    }

    /**
     * Replaces any item already held. Only one downloading item is kept per PinManager instance.
     */
    public void setDownloadingItem(ImageDLItem item) {
        mDownloadingItem = item;
    }

    /**
     * After this call isDownloadingItemAssigned returns false and getDownloadingItem returns null.
     */
    public void clearDownloadingItem() {
        if (mDownloadingItem != null) {
            mDownloadingItem = null;
        }
    }

    /**
     * Only tests the reference. It does not query the service or the database.
     */
    public boolean isDownloadingItemAssigned() {
        return (mDownloadingItem != null);
    }

}

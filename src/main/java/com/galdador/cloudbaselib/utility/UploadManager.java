/*
 * Drives a background upload service purely through Intents. Each public command reads the app
 * type from Sys and gets an Intent from createBaseIntentWithoutExtra, whose action depends on that
 * type and which is limited to this app's package. It adds command-specific extras and hands the
 * Intent to startService. Start requests go through createBaseIntent for the shared requester,
 * cloud PC and flag extras, while control commands send an integer command code plus any target.
 * The instance also caches the cloud PC device id from global preferences and its media table Uri,
 * which checkItemUploadStatus queries to fill in an item's direction, local path and status.
 */
package com.galdador.cloudbaselib.utility;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galdador.ccd.debug.L;
import com.galdador.ccd.util.GlobalPreferencesManager;

public class UploadManager {
    private static final String TAG = "UploadManager";
    /**
     * Used for preference reads, service starts, the package name and the content resolver.
     */
    private Context mContext;
    /**
     * Media table Uri for mCloudPCId; stays null until a differing id is read, and
     * checkItemUploadStatus stops early while it is null.
     */
    private Uri mPsnUri = null;
    /**
     * Starts at -1, the same value as the preference default, so if no id is stored at
     * construction the comparison in updateCloudPCIdInfomations fails and mPsnUri stays null.
     */
    private long mCloudPCId = -1;
    /**
     * Only stored and handed back here; no method of this class sends it to the service.
     */
    private ImageDLItem mCurrentUploadingItem;

    public UploadManager(Context context) {
        mContext = context;
        // Loads the stored id, and the table Uri if the id differs from -1, before any query can
        // run.
        updateCloudPCIdInfomations();
    }

    public void setUploadingItem(ImageDLItem item) {
        mCurrentUploadingItem = item;
    }

    public ImageDLItem getUploadingItem() {
        return mCurrentUploadingItem;
    }

    public void clearUploadingItem() {
        mCurrentUploadingItem = null;
    }

    /**
     * Recomputes the Uri only when the stored id changed: going from -1 to a stored 5 fetches the
     * table Uri for 5, and a later call still reading 5 does nothing more.
     */
    public void updateCloudPCIdInfomations() {
        long newCloudPCId = GlobalPreferencesManager.getLong(mContext, "cloud_pc_device_id", -1);
        if (mCloudPCId != newCloudPCId) {
            mCloudPCId = newCloudPCId;
            mPsnUri = CloudMediaManager.getMediaTableUri(mContext, mCloudPCId);
        }
    }

    /**
     * idList must not be null, because its length is logged before anything else. The media store
     * Uri sent is the external video one for app type 1 and the external audio one otherwise.
     */
    public void startUploadService(int requester, long cloudPcId, long[] idList, boolean broadcastProgress, boolean showNotification) {
        // The app type picks both the service action and, below, the media store Uri sent with the
        // ids.
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        Intent intent = createBaseIntent(requester, cloudPcId, appType, broadcastProgress, showNotification);
        L.i(TAG, "idList size: " + idList.length);

        if (intent != null) {
            intent.putExtra("com.galdador.mvplib.EXTRA_MEDIA_STORE_URI", (appType == 1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).toString());
            intent.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_ID_LIST", idList);

            L.i(TAG, "psn id: " + cloudPcId);
            // Starts the service resolved from the package-scoped action, with the id list and
            // media Uri added.
            mContext.startService(intent);
        } else {
            // Reached only when the app type maps to no service action; the other overloads skip
            // this case silently.
            L.e(TAG, "intent is null.");
        }
    }

    /**
     * Sends file paths in place of media ids and adds no media store Uri; nothing is sent when the
     * app type is unmapped.
     */
    public void startUploadService(int requester, long cloudPcId, String[] pathList, boolean broadcastProgress, boolean showNotification) {
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        Intent intent = createBaseIntent(requester, cloudPcId, appType, broadcastProgress, showNotification);

        if (intent != null) {
            intent.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_PATH_LIST", pathList);

            L.i(TAG, "psn id: " + cloudPcId);
            mContext.startService(intent);
        }
    }
    
    public void startUploadService(int requester, long cloudPcId, String destDirPath, String[] pathList, boolean broadcastProgress, boolean showNotification) {
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        Intent intent = createBaseIntent(requester, cloudPcId, appType, broadcastProgress, showNotification);

        if (intent != null) {
            // The destination extra is left out entirely when null, so the service sees it as
            // absent rather than as a null value.
            if(destDirPath!= null)
            {
                intent.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_DEST_PATH", destDirPath);
            }
            intent.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_PATH_LIST", pathList);

            L.i(TAG, "psn id: " + cloudPcId);
            mContext.startService(intent);
        }
    }

    /**
     * Same as the destination overload, plus the data source code and device name, which are
     * always added even when the name is null.
     */
    public void startUploadService(int requester, long cloudPcId, String destDirPath, String[] pathList, boolean broadcastProgress, boolean showNotification, int requestFrom, String selfDeviceName) {
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        Intent intent = createBaseIntent(requester, cloudPcId, appType, broadcastProgress, showNotification);

        if (intent != null) {
            if(destDirPath!= null)
            {
                intent.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_DEST_PATH", destDirPath);
            }
            intent.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_PATH_LIST", pathList);
            intent.putExtra("com.galdador.remotefiles.EXTRA_UPLOAD_FILE_DATA_SOURCE", requestFrom);
            intent.putExtra("com.galdador.remotefiles.EXTRA_UPLOAD_FILE_DEVICE_NAME", selfDeviceName);

            L.i(TAG, "psn id: " + cloudPcId);
            mContext.startService(intent);
        }
    }

    /**
     * Control commands carry no requester, cloud PC id or flags; the service is told what to do
     * only by the integer command extra, here 1.
     */
    public void cancelAllUpload() {
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        Intent intent = createBaseIntentWithoutExtra(appType);

        if (intent != null) {
            intent.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", 1);
            L.i(TAG, "cancel all upload");
            mContext.startService(intent);
        }
    }

    public void uploadItem(ImageDLItem uploadItem) {
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        // Uses the bare Intent, so unlike the start overloads no app type, requester or cloud PC
        // id travels with it.
        Intent intent = createBaseIntentWithoutExtra(appType);

        if (intent != null) {
            // Wraps the single id in a one-element array so the service reads the same id-list
            // extra as a batch start.
            long[] idList = new long[1];
            idList[0] = uploadItem.id;

            intent.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_ID_LIST", idList);
            // Command 7 with progress broadcast and notification forced on, whatever the original
            // request used.
            intent.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", 7);
            intent.putExtra("com.galdador.mvplib.EXTRA_BROADCAST_PROGRESS", true);
            intent.putExtra("com.galdador.mvplib.EXTRA_SHOW_NOTIFICATION", true);

            L.i(TAG, "resume upload item id: " + uploadItem.id);
            mContext.startService(intent);
        }
    }

    public void cancelUploadItem(ImageDLItem uploadItem) {
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        Intent intent = createBaseIntentWithoutExtra(appType);
        if (intent != null) {
            long[] idList = new long[1];
            idList[0] = uploadItem.id;

            // Same one-element id list as uploadItem, but with command 2 and no progress or
            // notification flags.
            intent.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_ID_LIST", idList);
            intent.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", 2);
            L.i(TAG, "cancel upload item id: " + uploadItem.id);
            mContext.startService(intent);
        }
    }

    public void cancelDeviceUpload(long psnId, int failState) {
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        // Sent only for app type 3; for every other type the call returns without sending or
        // logging anything.
        if(appType == 3)
        {
            Intent intent = createBaseIntentWithoutExtra(appType);
            if (intent != null) {
                intent.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", 6);
                intent.putExtra("com.galdador.mvplib.EXTRA_PSN_ID", psnId);
                intent.putExtra("com.galdador.remotefiles.EXTRA_UPLOAD_FILE_FAIL_STATE", failState);

                L.i(TAG, "cancel device upload, deviceId = " + psnId + ", state = " + failState);
                mContext.startService(intent);
            }
        }
    }

    public void cancelLocalPathUpload(String localPath) {
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        // Same app type 3 guard as cancelDeviceUpload; command 8 targets one local file path.
        if(appType == 3)
        {
            Intent intent = createBaseIntentWithoutExtra(appType);
            if (intent != null) {
                intent.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", 8);
                intent.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_FILE_PATH", localPath);

                L.i(TAG, "cancel path upload, path = " + localPath);
                mContext.startService(intent);
            }
        }
    }

    public void pauseAllUpload() {
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        Intent intent = createBaseIntentWithoutExtra(appType);

        if (intent != null) {
            // Command 3 carries no target, so it applies to the whole queue.
            intent.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", 3);
            L.i(TAG, "pause all upload");
            mContext.startService(intent);
        }
    }

    public void resumeAllUpload() {
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        Intent intent = createBaseIntentWithoutExtra(appType);

        if (intent != null) {
            intent.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", 4);
            // Resume uses a fixed requester of 2 and forces progress broadcast and notification
            // on, but sends no cloud PC id.
            intent.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_REQUESTER", 2);
            intent.putExtra("com.galdador.mvplib.EXTRA_BROADCAST_PROGRESS", true);
            intent.putExtra("com.galdador.mvplib.EXTRA_SHOW_NOTIFICATION", true);

            L.i(TAG, "resume all upload");
            mContext.startService(intent);
        }
    }

    /**
     * Returns nothing; it only sends command 5 to the service.
     */
    public void getQueueSize() {
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        Intent intent = createBaseIntentWithoutExtra(appType);

        if (intent != null) {
            intent.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", 5);
            mContext.startService(intent);
        }
    }

    public void checkItemUploadStatus(ImageDLItem item) {
        // A null item ends the call, while a null objectId is logged but does not stop the query.
        if(item == null) {
            L.e(TAG, "item is null!");
            return;

        } else if(item.objectId == null) {
            L.e(TAG, "item.objectId is null!");
        }

        // Refreshes the id first so the query reads the table for the currently stored cloud PC.
        updateCloudPCIdInfomations();
        if (mPsnUri == null) {
            L.e(TAG, "cloud PC table uri is null!");
            return;
        }

        final String[] projection = {
                "direction",
                "local_copy_path",
                "status",
        };

        // The object id is passed as a bound argument, not pasted into the selection text.
        String selection = "object_id = ?";
        String[] selectionArgs = { String.valueOf(item.objectId) };

        Cursor cursor = mContext.getContentResolver().query(
                mPsnUri, projection, selection, selectionArgs, null);

        try {
            // Each matching row overwrites the item's fields, so with several rows the last one
            // wins; with no rows the item keeps its old values.
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    item.direction = cursor.getInt(cursor.getColumnIndexOrThrow("direction"));
                    item.localCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
                    item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                } while(cursor.moveToNext());
            }
        } finally {
            // Runs even when getColumnIndexOrThrow throws for a missing column, so the cursor is
            // still closed.
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * create intent with data extra
     */
    private Intent createBaseIntent(int requester, long cloudPCId, int appType, boolean broadcastProgress, boolean showNotification) {
        Intent intent = createBaseIntentWithoutExtra(appType);
        // Passes the null on for an unmapped app type so every caller can skip startService.
        if (intent == null) {
            return null;
        }
        // These five extras are added only on start requests, never on control commands.
        intent.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_APP_TYPE", appType);
        intent.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_REQUESTER", requester);
        intent.putExtra("com.galdador.mvplib.EXTRA_PSN_ID", cloudPCId);
        intent.putExtra("com.galdador.mvplib.EXTRA_BROADCAST_PROGRESS", broadcastProgress);
        intent.putExtra("com.galdador.mvplib.EXTRA_SHOW_NOTIFICATION", showNotification);

        return intent;
    }

    /**
     * Maps app types 0 to 3 to a service action and returns null for anything else. The Intent
     * carries the action and this app's package, with no component set.
     */
    private Intent createBaseIntentWithoutExtra(int appType) {
        String actionName;
        switch (appType) {
            case 0:
                actionName = "com.galdador.c5music.cloudservice";
                break;
            case 1:
                actionName = "com.galdador.c5video.cloudservice";
                break;
            case 2:
                actionName = "com.galdador.c5photo.cloudservice";
                break;
            case 3:
                actionName = "com.galdador.remotefiles.cloudservice";
                break;
            default:
                L.e(TAG, "invalid app type!");
                return null;
        }

        Intent intent = new Intent(actionName);
        // Restricting the Intent to this app's own package means the action resolves only to a
        // service inside this app.
        intent.setPackage(mContext.getPackageName());
        return intent;
    }
}

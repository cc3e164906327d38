/*
 * Sends upload commands (start, cancel, pause, resume, queue-size query) to an upload service as
 * Android service intents, and reads an item's upload state back from a media table. Every command
 * except cancelDeviceUpload gets its intent from createBaseIntentWithoutExtra, which picks the
 * action from the app type returned by Sys. Only app types 0 and 1 map to an action, so for any
 * other type those commands send nothing. The media-table URI depends on a device id stored in
 * global preferences. It is cached in mPsnUri and refreshed by updateCloudPCIdInfomations before
 * each status lookup.
 */
package com.galdador.cloudbaselib.component.uploader;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.Sys;

public class UploadManager {
	
	private static final String TAG = "UploadManager";
	/**
	 * Kept only in memory by the setter, getter and clear method; no service intent built here
	 * carries it.
	 */
	private ImageDLItem mCurrentUploadingItem;
	/**
	 * Media-table URI for mCloudPCId; it stays null until a stored device id differs from the
	 * starting -1.
	 */
	private Uri mPsnUri = null;
	private long mCloudPCId = -1;
	private Context mContext;
	
	public UploadManager(Context context) {
		mContext = context;
		// Called here so mPsnUri is ready before the first status query when a device id is
		// already stored.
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
	 * Re-reads the stored device id and rebuilds the URI only when the id changed. For example, a
	 * stored id of 7 against a cached -1 recomputes the URI for 7, while a stored -1 (the default)
	 * leaves both fields as they were, so mPsnUri stays null.
	 */
	public void updateCloudPCIdInfomations() 
	{
		long psnId = GlobalPreferencesManager.getLong(mContext, 
		                                        "cloud_pc_device_id", 
		                                        -1);
		if (mCloudPCId != psnId) {
			mCloudPCId = psnId;
			mPsnUri = CloudMediaManager.getMediaTableUri(mContext, mCloudPCId);
		}
	}
	
	/**
	 * Starts an upload of media-store rows given by id, passing the requester, device id and
	 * progress/notification flags through createBaseIntent.
	 */
	public void startUploadService(int requester, long cloudPCDeviceId, long[] idList, 
			boolean broadcastProgress, boolean showNotification)
	{
		int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
		Intent i = createBaseIntent(requester, cloudPCDeviceId, appType, broadcastProgress, 
		        showNotification);
		L.i(TAG, "idList size: "+ idList.length);
		if (i != null) {
			i.setPackage(mContext.getPackageName());
			// App type 1 gets the video store URI and any other type gets the audio one; since
			// only types 0 and 1 yield an intent, type 0 ends up with audio.
			i.putExtra("com.galdador.mvplib.EXTRA_MEDIA_STORE_URI", 
			        (appType == 1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
			                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).toString());
			i.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_ID_LIST", idList);
			L.i(TAG, "psn id: "+ cloudPCDeviceId);
			mContext.startService(i);
		} else {
			L.e(TAG, "intent is null.");
		}
		
	}
	
    /**
     * Starts the service with no id list, always pointing it at the audio media store.
     */
    public void startUploadService(int requester, long cloudPCDeviceId,
            boolean broadcastProgress, boolean showNotification)
    {
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        Intent i = createBaseIntent(requester, cloudPCDeviceId, appType, broadcastProgress,
                showNotification);
        if (i != null) {
            i.setPackage(mContext.getPackageName());
            i.putExtra("com.galdador.mvplib.EXTRA_MEDIA_STORE_URI",
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
            L.i(TAG, "psn id: "+ cloudPCDeviceId);
            mContext.startService(i);
        } else {
            L.e(TAG, "intent is null.");
        }
    }
	
	/**
	 * Uploads by file path instead of by media-store id, so no media-store URI extra is added.
	 */
	public void startUploadService(int requester, long cloudPCDeviceId, String[] path, 
			boolean broadcastProgress, boolean showNotification)
	{
		int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
		Intent i = createBaseIntent(requester, cloudPCDeviceId, appType, broadcastProgress,
		        showNotification);
		if (i != null) {
			i.setPackage(mContext.getPackageName());
			i.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_PATH_LIST", path);
			L.i(TAG, "psn id: "+ cloudPCDeviceId);
			mContext.startService(i);
		}
	}
	
	/**
	 * Control commands carry only the command name, not the requester, device id or flags that
	 * createBaseIntent adds.
	 */
	public void cancelAllUpload()
	{
		int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
		Intent i = createBaseIntentWithoutExtra(appType);
		if (i != null) {
			i.setPackage(mContext.getPackageName());
			i.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", 
		    		Uploader.COMMAND_CANCEL_ALL);
			L.i(TAG, "cancel all upload");
			mContext.startService(i);
		}
	}
	
	public void cancelUploadItem(ImageDLItem item)
	{
		int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
		Intent i = createBaseIntentWithoutExtra(appType);
		if (i != null) {
			i.setPackage(mContext.getPackageName());
			// Wraps the single id in an array so the cancel command uses the same id-list extra as
			// a start request.
			long idList[] = new long[1];
			idList[0] = item.id;
			i.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_ID_LIST", idList);
		    i.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", 
		    		Uploader.COMMAND_CANCEL_ITEM);
		    L.i(TAG, "cancel upload item id: "+ item.id);
		    mContext.startService(i);
		}
	}
	
	/**
	 * Acts only for app type 3: the remote-files cloud service fails the uploads to the device
	 * with failState.
	 */
	public void cancelDeviceUpload(long psnId, int failState)
	{
		// The intent is built by hand because createBaseIntentWithoutExtra returns null for app
		// type 3.
		if (Sys.getAcerCloudAppType(mContext.getApplicationInfo()) == 3) {
			Intent i = new Intent("com.galdador.remotefiles.cloudservice");
			i.setPackage(mContext.getPackageName());
			i.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", Uploader.COMMAND_CANCEL_DEVICE);
			i.putExtra("com.galdador.mvplib.EXTRA_PSN_ID", psnId);
			i.putExtra("com.galdador.remotefiles.EXTRA_UPLOAD_FILE_FAIL_STATE", failState);
			L.i(TAG, "cancel device upload, deviceId = " + psnId + ", state = " + failState);
			mContext.startService(i);
		}
	}
	
	public void pauseAllUpload()
	{
		int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
		Intent i = createBaseIntentWithoutExtra(appType);
		if (i != null) {
			i.setPackage(mContext.getPackageName());
			i.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", 
		    		Uploader.COMMAND_PAUSE_ALL);
			L.i(TAG, "pause all upload");
			mContext.startService(i);
		}
	}
	
	/**
	 * The preference is checked before any intent is built, so a true value means no command is
	 * sent at all.
	 */
	public void resumeAllUpload()
	{
	    // If the user has stopped the upload, do not resume it.
	    boolean userStopUpload = PreferencesManager.getBoolean(mContext.getApplicationContext(), "com.galdador.acermvplib.PREFERENCE_UPLOAD_RESUME", false);
	    if (userStopUpload) {
	        L.i(TAG, "uploading is paused by user, won't resume upload.");
	        return;
	    }
	    
		int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
		Intent i = createBaseIntentWithoutExtra(appType);
		if (i != null) {
			i.setPackage(mContext.getPackageName());
			i.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", 
		    		Uploader.COMMAND_RESUME_ALL);
			// Resume always uses REQUEST_BY_NETWORK and turns progress broadcasts and notifications
			// on, whatever the original upload used.
			i.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_REQUESTER", Uploader.REQUEST_BY_NETWORK);
			i.putExtra("com.galdador.mvplib.EXTRA_BROADCAST_PROGRESS", true);
			i.putExtra("com.galdador.mvplib.EXTRA_SHOW_NOTIFICATION", true);
			L.i(TAG, "resume all upload");
			mContext.startService(i);
		}
	}

    /**
     * Returns nothing; this only sends the query command. Unlike the other commands, it keeps the
     * package set by createBaseIntentWithoutExtra.
     */
    public void getQueueSize()
	{
		int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
		Intent i = createBaseIntentWithoutExtra(appType);
		if (i != null) {
			i.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", 
		    		Uploader.COMMAND_GET_UPLOAD_QUEUE_SIZE);		
			mContext.startService(i);
		}
	}
	
	/**
	 * Fills the item's direction, local copy path and status from the media-table row whose
	 * object_id matches the item.
	 */
	public void checkItemUploadStatus(ImageDLItem item)
	{
		if (item == null) {
			L.e(TAG, "item is null!");
			return;
		}
		
		if (item.objectId == null) {
			L.e(TAG, "item.objectId is null!");
		}
		
		// Refreshed first so that a device id changed in preferences since construction is queried
		// against the right table.
		updateCloudPCIdInfomations();
		
		String[] projection = {
				"direction",
				"local_copy_path",
				"status"
				};
		
		if (mPsnUri == null) {
			L.e(TAG, "media table uri is null!");
			return;
		}
		
		String selection = "object_id = ?"; 
		String[] selectionArgs = { String.valueOf(item.objectId) };
		Cursor c = mContext.getContentResolver().query(mPsnUri, 
				projection, selection, selectionArgs, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					// Each matching row overwrites the same fields, so the last row wins; with no
					// match the item is left unchanged.
					do {
						item.direction = c.getInt(c.getColumnIndexOrThrow("direction"));
						item.localCopyPath = c.getString(c.getColumnIndexOrThrow("local_copy_path"));
						item.status = c.getInt(c.getColumnIndexOrThrow("status"));
					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}
		}
	}
	
	/**
	 * Adds the app type, requester, device id and the two flags to the base intent, or returns
	 * null when the app type has no action.
	 */
	private Intent createBaseIntent(int requester, long psnId, int appType, 
			boolean broadcastProgress, boolean showNotification) {
		Intent intent;
		intent = createBaseIntentWithoutExtra(appType);
		if (intent == null) {
			return null;
		}
		intent.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_APP_TYPE", appType);
		intent.putExtra("com.galdador.mvplib.EXTRA_UPLOAD_REQUESTER", requester);
		intent.putExtra("com.galdador.mvplib.EXTRA_PSN_ID", psnId);
		intent.putExtra("com.galdador.mvplib.EXTRA_BROADCAST_PROGRESS", broadcastProgress);
		intent.putExtra("com.galdador.mvplib.EXTRA_SHOW_NOTIFICATION", showNotification);
		return intent;
	}
	
	/**
	 * Maps app type 0 and 1 to their service action and package and returns null for any other
	 * type. Every caller except getQueueSize then replaces this package with the calling app's
	 * own.
	 */
	private Intent createBaseIntentWithoutExtra(int appType) {
		Intent intent;
		String action;
		String packageName;
		switch (appType) {
		case 0:
			action = "com.galdador.c5music.cloudservice";
			packageName = "com.galdador.c5music";
			break;
		case 1:
			action = "com.galdador.c5video.cloudservice";
			packageName = "com.galdador.c5video";
			break;
		default:
			L.e(TAG, "invalid app type!");
			return null;
		}
		
		intent = new Intent(action);
		intent.setPackage(packageName);
		return intent;
	}
}

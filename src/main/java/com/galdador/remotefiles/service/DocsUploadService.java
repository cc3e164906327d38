/*
 * Uploads a locally edited document back to the cloud when a file-changed intent arrives, working
 * on the IntentService's single worker thread. onCreate starts asynchronous SDK initialization,
 * and its listener sets a ready flag and notifies under the service's monitor. onHandleIntent
 * blocks on that monitor until the flag is set. It then normalizes the path, finds the cached
 * document row by download path, and skips files unchanged since download. Finally it sends an
 * async upload with the row's id and revision and logs the request id on HTTP 201.
 */
package com.galdador.remotefiles.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.CloudDocsHttpClient;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.remotefiles.utility.DocsResponseParser;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class DocsUploadService extends IntentService {

	private final static String TAG = "DocsUploadService";

	/**
	 * IO, Network and Http Related Declarations
	 */
	public CcdiClient mCcdiClient = null;

	/**
	 * Preferences Declarations
	 */
	private SharedPreferences mSharedPreferences = null;

	/**
	 * Guarded by the service's monitor; written by the init listener and read in the wait loop of
	 * onHandleIntent.
	 */
	private boolean mCcdiClientReady = false;

	/**
	 * Overrides & Implement Section.
	 */
	public DocsUploadService() {
		super("DocsUploadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Context context = getApplicationContext();
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		try {
			mCcdiClient = new CcdiClient(DocsUploadService.this);
			// initSDK reports completion later through mOnCcdiClientInitListener rather than on
			// return.
			mCcdiClient.initSDK(mOnCcdiClientInitListener, false);
		} catch (AcerCloudException e) {
			e.printStackTrace();
			Log.e(TAG, "CcdiClient initial error with exception: "
					+ e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		// deInitSDK is called only when the constructor succeeded in onCreate.
		if (mCcdiClient != null) {
			try {
				mCcdiClient.deInitSDK();
			} catch (AcerCloudIllegalStateException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	/**
	 * Implement Section.
	 */
	CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener() {

		@Override
		public void onResult(int resultCode) {
			Log.i(TAG, "mOnCcdiClientInitListener get result: " + resultCode);
			// Intents that came first wait for this in onHandleIntent, on the service's thread.
			synchronized (DocsUploadService.this) {
				mCcdiClientReady = true;
				DocsUploadService.this.notifyAll();
			}
		}
	};

	@Override
	protected void onHandleIntent(Intent intent) {
		// The default is true, so sync-back is allowed unless the preference is explicitly false.
		if (mSharedPreferences.getBoolean("preference_sync_docs_edit",true) == false){
			Log.i(TAG, "Not allow to syncback");
			return;
		}

		synchronized (this) {
			// The loop rechecks the flag after each wake to cover spurious wakeups; an interrupt
			// drops this intent.
			while (mCcdiClientReady == false) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		String action = intent.getAction();
		Log.i(TAG, "Get action: " + action);
		String type = intent.getExtras().getString(
				"com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_TYPE");
		Log.i(TAG, "Get change type: " + type);

		String filePath = intent.getExtras().getString(
				"com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_PATH");
		Log.w(TAG, "Get change path: " + filePath);

		int stringMove = filePath.indexOf("//");
		if (stringMove != -1) {
			filePath = filePath.substring(stringMove + 2, filePath.length());
			Log.w(TAG, "filePath modified: " + filePath);
		}

		File file = new File(filePath);
		if (file.exists() == false) {
            Log.w(TAG, "The file doesn't exist");
            return;
        }

		// Rows are matched on the normalized path and sorted oldest last_changed first; only the
		// first row is used.
		Uri uri = Uri.parse("content://com.galdador.remotefiles.provider.DocsCacheProvider/docs");
		String[] projection = new String[] { "*" };
		String selection = "download_path" + " = ?";
		String[] selectionArgs = new String[] { filePath };
		String sortOrder = "last_changed" + " ASC";
		Cursor cursor =  this.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

		if (cursor.getCount() <= 0) {
            Log.w(TAG, "Can not find data in cache");
            return;
        }

		cursor.moveToFirst();

		// Check the file is not cache file.
		long filetime = cursor
				.getLong(cursor
						.getColumnIndex("download_file_time"));
		// A modification time equal to the recorded download time means the file is still the
		// downloaded copy; a stored time of 0 or less skips this check.
		if (filetime > 0 && file != null
				&& file.lastModified() == filetime) {
			Log.i(TAG, "Moved file is downloaded cache file, not modified.");
			return;
		}

		// If either SDK call throws, userId and code keep their default of 0 and the upload
		// proceeds with those values.
		long userId = 0;
		try {
			userId = mCcdiClient.getUserId();
		} catch (AcerCloudException e1) {
			e1.printStackTrace();
		}

		CcdiClient.LocalHttpInfo localDocsInfo = new CcdiClient.LocalHttpInfo();
		int code = 0;
		try {
			code = mCcdiClient.getLocalHttpInfo(localDocsInfo);
		} catch (AcerCloudException e1) {
			e1.printStackTrace();
		}
		CloudDocsHttpClient docsClient = new CloudDocsHttpClient(
				localDocsInfo, String.valueOf(userId));
		Log.i(TAG, "userId = " + userId + ", code = " + code);

		String displayName = cursor.getString(cursor
				.getColumnIndex("name"));
		// encode display name. start
		String encodeName = null;
		try {
			// URLEncoder turns spaces into '+', so they become %20, and encoded slashes are
			// restored, e.g. "My Doc/a b" becomes "My%20Doc/a%20b". If encoding throws, encodeName
			// stays null.
			encodeName = URLEncoder.encode(displayName, "UTF-8");
			encodeName = encodeName.replaceAll("\\+", "%20");
			encodeName = encodeName.replaceAll("%2F", "/");
		} catch (Exception e) {
			Log.w(TAG, "encode name fail " + e.getMessage());
		}
		// encode display name. end
		String compId = cursor.getString(cursor
				.getColumnIndex("comp_id"));
		String revision = String.valueOf(cursor.getInt(cursor
				.getColumnIndex("revision")));
		File tmpFile = new File(filePath);
		// Milliseconds are converted to whole seconds, e.g. 12345678 becomes "12345".
		String lastModified = String.valueOf(tmpFile.lastModified() / 1000);
		Log.i(TAG, "encodeName = " + encodeName + ", compId = " + compId
				+ ", revision = " + revision + ", lastModified = "
				+ lastModified);
		String jsonStr = docsClient.uploadDocAsync(encodeName, filePath,
				compId, revision, lastModified);

		if (jsonStr != null) {
			Log.i(TAG, "Get uploadDocAsync response: " + jsonStr);
			int responseCode = docsClient.getHttpResponseCode();
			// Only HTTP 201 counts as success, and only then is the request id parsed from the
			// JSON; a null response logs nothing.
			if (responseCode == HttpURLConnection.HTTP_CREATED) {
				int reqid = DocsResponseParser.getAsyncUploadRequestId(jsonStr);
				Log.i(TAG, "uploadDocAsync successfully, " + encodeName
						+ ", reqid= " + reqid);
			} else {
				Log.w(TAG, "uploadDocAsync fail: " + encodeName);
			}
		}
	}

}

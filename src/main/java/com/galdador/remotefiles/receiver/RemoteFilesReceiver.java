/*
 * Reacts to four broadcast actions: account changes, logout start, logout finish and connectivity
 * changes. An account change may clear the passcode lock. When no account of the expected type
 * remains, it logs out, marks remote files signed out, cancels queued uploads and deletes the
 * drive cache. Logout start removes the current account unless the reason is user-triggered.
 * Logout finish may broadcast a dialog request and refreshes the document provider roots. A
 * connectivity change resumes downloads when the static Utils.isCurrentNetowkConnected flag moves
 * from false to true.
 */
package com.galdador.remotefiles.receiver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.util.AopIntent;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.service.DownloadService;
import com.galdador.remotefiles.service.UploadService;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.Utils;

public class RemoteFilesReceiver extends BroadcastReceiver {

	private static final String TAG = "RemoteFilesReceiver";

	/**
	 * Assigned at the start of every onReceive and read by processAccountChange and clearCache, so
	 * those helpers work only after that assignment.
	 */
	private Context mContext = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.mContext = context;
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		Log.i(TAG, action);

		if (action == null) {
			Log.e(TAG, "error: action = null, nothing to do");
		} else if (action.equals(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION)) {
			// The lock is cleared only when the user is not signed in and a lock is actually
			// stored.
			if (!Sys.isSignedInAcerCloud(context)) {
				if (Utils.getPasscodeLock(context) != null) {
					Log.i(TAG,
							"receive AccountManager.LOGIN_ACCOUNCHANGED_ACTION");
					Utils.setPasscodeLock(context, null);
				}
			}

			// Runs for every account-change broadcast, signed in or not; it returns early while
			// any account of the type exists.
			processAccountChange(context);
		} else if (action.equals("com.galdador.aop.action.LOGOUT_START")) {
			// A missing reason code falls back to user-triggered, so a broadcast without the extra
			// keeps the account.
			int code = intent.getIntExtra("com.galdador.aop.extra.LOGOUT_REASON_CODE",
					AopIntent.LogoutReasonCodes.LOGOUT_REASON_USER_TRIGGERED);
			switch (code) {
			case AopIntent.LogoutReasonCodes.LOGOUT_REASON_USER_TRIGGERED:
				Log.i(TAG, "receive "
						+ "com.galdador.aop.action.LOGOUT_START"
						+ ", logout reason: "
						+ code
						+ ", logout is triggered by user, won't remove account.");
				break;
			default:
				Log.i(TAG, "receive " + "com.galdador.aop.action.LOGOUT_START"
						+ ", logout reason: " + code
						+ ", account will be removed.");
				Utils.removeCurrentAccount(context);
				break;
			}
		}

		else if (action.equals("com.galdador.aop.action.LOGOUT_FINISH")) {
			Log.i(TAG, "receive com.galdador.aop.action.ACTION_LOGOUT_FINISH");
			String signOutPackageName = intent
					.getStringExtra("com.galdador.aop.extra.LOGOUT_PACKAGE_NAME");
			Log.i(TAG, "ACTION_LOGOUT_FINISH sender: " + signOutPackageName);

			boolean isMe = false;
			// In portal mode the sender is compared with a fixed portal package name instead of
			// this app's own package.
			if (com.galdador.aop.util.belvolia.Utils.isUsePortal(context)) {
				isMe = "com.galdador.ccd".equals(signOutPackageName);
			} else {
				isMe = context.getPackageName().equals(signOutPackageName);
			}

			if (isMe) {
				// Show the logout finish dialog only for our own logout
				Intent logoutIntent = new Intent(
						"com.galdador.cloudbaselib.action.ACTION_SETTING_LOGOUT_FINISH_DIALOG");
				mContext.sendBroadcast(logoutIntent);
			}

			// Reset for every logout-finish broadcast, whichever package sent it.
			Sys.setSignInLater(mContext, false);

			// DocumentsContract needs API 19; notifying the roots URI makes document pickers
			// re-query this provider's roots.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				mContext.getContentResolver().notifyChange(
						DocumentsContract
								.buildRootsUri("com.galdador.remotefiles.provider.remotefilesdocumentprovider"),
						null);
			}

		}

		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if (!Sys.isSignedInAcerCloud(context)) {
				Log.e(TAG, "error: AcerCloud not sign-in");
				return;
			}

			boolean isNetworkOn = new NetworkUtility(context)
					.isNetworkConnected();
			// Only a false-to-true change starts a resume: stored false and now connected starts
			// the service, while stored true and still connected does nothing. Because of the
			// early return above, the stored flag is not updated while signed out.
			if (!Utils.isCurrentNetowkConnected && isNetworkOn) {
				// resume download
				Intent downIntent = new Intent(mContext, DownloadService.class);
				downIntent.setAction("com.galdador.remotefiles.downloadservice");
				downIntent.putExtra("EXTRA_ACTION", DownloadService.ACTION_RESUME_DOWNLOAD);
				context.startService(downIntent);
			}
			Utils.isCurrentNetowkConnected = isNetworkOn;
		}
	}

	private void processAccountChange(Context context) {

		Account[] accs = null;

		accs = AccountManager.get(context).getAccountsByType(
				"com.galdador.accounts.ACERCLOUD");

		// An empty array means no account of this type is left, so cleanup continues.
		if (accs.length > 0) {
			return;
		}

		// Account doesn't exist. Do clean up.
		AccountApi accountApi = new AccountApi(context);
		accountApi.logout();

		Utils.setRemoteFilesSignIn(mContext, false);

		// The cancel request is sent only when the upload queue holds at least one item.
		if (Utils.getUploadQueueSize(context) > 0) {
			Intent intent = new Intent(mContext, UploadService.class);
			intent.setAction("com.galdador.remotefiles.uploadservice");
			intent.putExtra("EXTRA_ACTION", UploadService.ACTION_CANCEL_ALL_UPLOAD);
			context.startService(intent);
		}
		clearCache();
	}

	private void clearCache() {
		ContentResolver resolver = mContext.getContentResolver();
		Uri drivecache = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI,
				"drive_cache");
		try {
			// Null selection deletes every row at this URI; any exception is logged and swallowed,
			// so the account cleanup still completes.
			resolver.delete(drivecache, null, null);
		} catch (Exception e) {
			Log.e(TAG, "Clear drive cache error!");
			e.printStackTrace();
		}
	}
}

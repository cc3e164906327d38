/*
 * Runs the app's software-update flow. It asks an external update service to check for updates,
 * listens for that service's broadcasts and for connectivity changes, and shows critical, optional
 * or not-supported dialogs over the activity. initUpdateChecker must run before broadcasts can
 * arrive, and uninitUpdateChecker unregisters the receiver again. Worker threads query the
 * CcdiClient and post dialog work back through the supplied Handler. The receiver, the posted
 * runnables and the click listeners all share mDialog, mOptDialog and mPsnUpgradeDialog, and
 * isShowing checks on them keep a second dialog of the same kind from stacking.
 */
package com.galdador.cloudbaselib.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.galdador.ccd.debug.L;
import com.galdador.ccd.serviceclient.CcdiClient;
import com.galdador.ccd.util.GlobalPreferencesManager;
import com.galdador.ccd.util.NetworkUtility;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.ui.CheckBoxDialog;

import belvolia.gvm.pb.CcdiRpc;

import java.util.List;

public class UpdateChecker {
	private final static String TAG = "UpdateChecker";

	private Activity mActivity = null;
	private int mAppType;
	private NetworkUtility mNetworkUtility = null;
	private Dialog mDialog = null;
	private SharedPreferences mSharedPreferences = null;
	private BroadcastReceiver mReceiver = null;
	/**
	 * Set to true once an update result (action 401) arrives while the network is connected. Until
	 * then, each connectivity broadcast requests another check.
	 */
	private boolean mIsCheckUpdate = false;
	private CheckBoxDialog mOptDialog = null;
	/**
	 * Upgrade dialog for media servers with an old protocol. It is checked before starting the
	 * protocol thread and again before showing, so repeated checks do not stack dialogs.
	 */
	private Dialog mPsnUpgradeDialog = null;
	/**
	 * Worker threads post their dialog work here instead of touching views themselves. The
	 * receiver also sends message 6200 to it on connectivity changes.
	 */
	private Handler mHandler = null;

	private CcdiClient mCcdiClient = null;

	public UpdateChecker(Activity activity, Handler handler) {
		mActivity = activity;
		// The app type decides which critical-update broadcast sendCriticalUpdateBroadcast sends.
		mAppType = Sys.getAppType(activity.getApplicationInfo().packageName);
		mNetworkUtility = new NetworkUtility(activity);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		mIsCheckUpdate = false;
		mHandler = handler;
	}

	/**
	 * A null client keeps the one stored earlier, so the connectivity receiver's
	 * startCheckUpdate(null, false) reuses it. The service is asked to check only when the network
	 * is connected, and its answer arrives later as a SW_UPDATE broadcast.
	 */
	public void startCheckUpdate(CcdiClient ccdiClient, boolean isSignInS3) {
		if (null != ccdiClient)
			mCcdiClient = ccdiClient;

		if (mNetworkUtility != null && mNetworkUtility.isNetworkConnected()) {
			final Intent serviceIntent = new Intent("com.galdador.ccd.UpdateService");
			// 301 is the request action sent to the service. The receiver handles replies that
			// carry action 401.
			serviceIntent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 301);
			serviceIntent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME",
					mActivity.getApplicationInfo().packageName);
			mActivity.startService(serviceIntent);
		}

		// The protocol check runs only when a client is known and isSignInS3 is true. It is
		// skipped while the upgrade dialog is already on screen.
		if (null != mCcdiClient && isSignInS3) {
			if (mPsnUpgradeDialog == null || !mPsnUpgradeDialog.isShowing())
				new getProtocolVersionThread().start();
		}
	}

	public void initUpdateChecker() {
		// When checkPrefVersion fails, Sys.cleanUpdatePref clears the stored update preferences
		// before the receiver is registered.
		if (!Sys.checkPrefVersion(mActivity, mSharedPreferences)) {
			Sys.cleanUpdatePref(mActivity, mSharedPreferences);
		}

		// The null check prevents a double registration. uninitUpdateChecker resets the field, so
		// a later init registers again.
		if (mReceiver == null) {
			mReceiver = new UpdateBroadcastReceiver();
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction("com.galdador.ccd.ACTION.SW_UPDATE");
			intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mActivity.registerReceiver(mReceiver, intentfilter);
		}
	}

	public void uninitUpdateChecker() {
		if (mReceiver != null) {
			mActivity.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	public void showCriticalDialogIfNeeded() {
		boolean needShowDialog = true;
		if (mDialog != null && mDialog.isShowing())
			needShowDialog = false;

		if (needShowDialog
				&& true == mSharedPreferences.getBoolean("com.galdador.acermvplib.PREFERENCE_CRITICAL_UPDATE", false)) {
		}
	}


	private void showUpdateQuestionDialog() {
		// Sys.setUpdatePref is called with true and null versions before the showing check, so it
		// runs even when another dialog is already up.
		Sys.setUpdatePref(mActivity, mSharedPreferences, true, null, null);

		boolean needShowDialog = true;
		if (mDialog != null && mDialog.isShowing()) {
			needShowDialog = false;
		}

		if (needShowDialog) {

			// The app-specific broadcast goes out only when the question dialog is actually about
			// to be shown.
			sendCriticalUpdateBroadcast();

			// Install launches the update activity, while Exit and the Back key both finish the
			// activity.
			mDialog = Sys.showQuestionDialog(mActivity, R.string.update_dialog_title,
					R.string.update_dialog_subtitle_1, R.string.update_dialog_button_1,
					R.string.update_dialog_button_2, mInstallListener, mExitListener, mKeyListener);
		}
	}

	private void sendCriticalUpdateBroadcast() {

		// Types 0 to 4 each map to one action. Any other type sends nothing.
		switch (mAppType) {
		case 0:
			mActivity.sendBroadcast(new Intent("com.galdador.ccd.MUSIC_CRITICAL_UPDATE"));
			break;
		case 1:
			mActivity.sendBroadcast(new Intent("com.galdador.ccd.VIDEO_CRITICAL_UPDATE"));
			break;
		case 2:
			mActivity.sendBroadcast(new Intent("com.galdador.ccd.PHOTO_CRITICAL_UPDATE"));
			break;
		case 3:
			mActivity.sendBroadcast(new Intent("com.galdador.ccd.REMOTEFILES_CRITICAL_UPDATE"));
			break;
		case 4:
			mActivity.sendBroadcast(new Intent("com.galdador.ccd.DOCS_CRITICAL_UPDATE"));
			break;
		default:
			break;
		}
	}

	private void showNotSupportDialog() {
		boolean needShowDialog = true;
		if (mDialog != null && mDialog.isShowing()) {
			needShowDialog = false;
		}

		if (needShowDialog) {
			mDialog = Sys.showQuestionDialog(mActivity, R.string.dialog_common_title,
					R.string.update_dialog_no_support, android.R.string.ok, mOKListener);
		}
	}

	private View.OnClickListener mInstallListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// mDialog is cleared without calling dismiss before the update activity is started
			// over this one.
			mDialog = null;
			launchInstallActivity();
		}
	};

	private View.OnClickListener mOKListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDialog != null)
				mDialog.dismiss();
			mDialog = null;
		}
	};

	private View.OnClickListener mExitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDialog != null)
				mDialog.dismiss();
			mDialog = null;
			mActivity.finish();
		}
	};

	private DialogInterface.OnKeyListener mKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Back dismisses the dialog and finishes the activity. The method still returns false,
			// so the key event is not marked as consumed.
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				dialog.dismiss();
				mActivity.finish();
			}
			return false;
		}
	};

	/**
	 * Holds the server versions from the broadcast. Both buttons store them with the false flag
	 * when the checkbox is ticked, then dismiss the dialog; install also launches the update
	 * activity.
	 */
	private class OptDialigListener {

		private String mCcdVersion = null;
		private String mAppVersion = null;

		public OptDialigListener(String ccdVersion, String appVersion) {
			mCcdVersion = ccdVersion;
			mAppVersion = appVersion;
		}

		public View.OnClickListener skipListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOptDialog != null) {
					if (mOptDialog.isCheckBoxChecked()) {
						Sys.setUpdatePref(mActivity, mSharedPreferences, false, mCcdVersion,
								mAppVersion);
					}
					mOptDialog.dismiss();
				}
				mOptDialog = null;
			}
		};

		public View.OnClickListener installListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOptDialog != null) {
					if (mOptDialog.isCheckBoxChecked()) {
						Sys.setUpdatePref(mActivity, mSharedPreferences, false, mCcdVersion,
								mAppVersion);
					}
					mOptDialog.dismiss();
				}

				mOptDialog = null;
				launchInstallActivity();
			}
		};
	}

	private void launchInstallActivity() {
		Intent i = new Intent();
		i.setAction("com.galdador.ccd.SOFTWARE_UPDATE_ACTIVITY");
		i.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", mActivity.getApplicationInfo().packageName);
		mActivity.startActivity(i);
	}

	/**
	 * Queries media servers on its own thread and posts the upgrade dialog through mHandler only
	 * if some server reports an old protocol.
	 */
	private class getProtocolVersionThread extends Thread {

		@Override
		public void run() {
			super.run();
			Log.i(TAG, "start getProtocolVersionThread");
			if (mCcdiClient == null || mHandler == null) {
				Log.i(TAG, "end getProtocolVersionThread for ccdiClient or mHandleris null");
				return;
			}

			boolean isUpgrade = checkProtocolVersion();

			if (isUpgrade)
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The showing check is repeated on the handler's thread, because another
						// run may have posted a dialog in the meantime.
						if (mPsnUpgradeDialog == null || !mPsnUpgradeDialog.isShowing()) {
							Log.i(TAG, "pop up upgrade dialog");
							mPsnUpgradeDialog = Sys.showUpgradeCloudPcDialog(mActivity);
						}
					}
				});

			Log.i(TAG, "end getProtocolVersionThread");

		}

		// Returns true if any media server reports a protocol version of 1 or lower
		private boolean checkProtocolVersion() {

			// The default value given to getLong doubles as the marker for "no user id stored",
			// and in that case the check gives up.
			long ret = GlobalPreferencesManager.getLong(mActivity, "cloud_user_id", -32238L);
			if (ret == -32238L) {
				Log.i(TAG, "getProtocolVersion, return for invalid userId");
				return false;
			}

			List<CcdiRpc.LinkedDeviceInfo> devices = null;
			devices = mCcdiClient.getMediaServers(ret, true);
			if (devices == null || devices.size() <= 0) {
				Log.i(TAG, "getProtocolVersion, return for get MediaServers failed ");
				return false;
			}

			// Null entries and null versions are skipped. Any device with a low version ends the
			// scan at once.
			for (CcdiRpc.LinkedDeviceInfo device : devices) {
				if (null == device)
					continue;

				try {
					String protocolVersion = device.getProtocolVersion();
					Log.i(TAG,
							"deviceName = " + device.getDeviceName() + ", protocolVersion = "
									+ protocolVersion);

					if (null == protocolVersion)
						continue;

					// For example, "1" parses to 1 and returns true, "2" moves on to the next
					// device, and "abc" throws; that exception is logged and scanning continues.
					int value = Integer.parseInt(protocolVersion);

					if (value <= 1)
						return true;
				} catch (NumberFormatException e) {
					Log.i(TAG, "getProtocolVersion, parse failed " + device.getDeviceId());
					e.printStackTrace();
				}
			}

			return false;
		}
	}

	/**
	 * Started by the receiver on a critical update when the result is QA or the Play Store is
	 * absent. It decides between the update question and the not-supported dialog.
	 */
	private class checkPersonalCloudStateThread extends Thread {
		@Override
		public void run() {
			Log.i(TAG, "start checkPersonalCloudStateThread");

			if (mCcdiClient == null || mHandler == null) {
				Log.i(TAG, "end getPersonalCloudStateThread for ccdiClient or mHandleris null");
				return;
			}

			// When no user is logged in, the update question is shown without checking the
			// personal cloud state.
			if (!mCcdiClient.isLoggedIn()) {

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showUpdateQuestionDialog();
					}
				});
				Log.i(TAG, "end checkPersonalCloudStateThread for not log in");
				return;
			}

			long deviceId = 0;
			// The device id is cached in global preferences and written only when positive. A zero
			// or negative id ends the thread without showing any dialog.
			if (!GlobalPreferencesManager.hasKey(mActivity, "com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID")) {
				L.w(TAG, "The devices id is not exist in SharedPreferences, do getDeviceId()");
				deviceId = mCcdiClient.getDeviceId();
				if (deviceId > 0) {
					GlobalPreferencesManager.putLong(mActivity,
							"com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID", deviceId);
				}
			} else {
				deviceId = GlobalPreferencesManager.getLong(mActivity,
						"com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID", 0L);
			}

			if (deviceId <= 0) {
				Log.i(TAG, "end checkPersonalCloudStateThread for get device error.");
				return;
			}


			int state = mCcdiClient.getPersonalCloudState(deviceId);
			// State 2 or 3 leads to the update question, and any other state leads to the
			// not-supported dialog.
			if (state == 2 || state == 3) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showUpdateQuestionDialog();
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showNotSupportDialog();
					}
				});
			}
			Log.i(TAG, "end checkPersonalCloudStateThread");
		}
	}

	private class UpdateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (null == intent)
				return;

			if (intent.getAction().equals("com.galdador.ccd.ACTION.SW_UPDATE")) {
				String packageName = intent.getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME");

				// Broadcasts naming another package are ignored. A missing package name is treated
				// as meant for this app.
				if (packageName != null
						&& (!packageName
								.equals(mActivity.getApplicationInfo().packageName))) {
					return;
				}

				int action = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_ACTION", -1);

				Log.e(TAG, "updateAction = " + action);

				switch (action) {
				case 401:
					int errorCode = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_BIT", 0);
					boolean isQA = intent.getBooleanExtra("com.galdador.ccd.extra.UPDATE_IS_QA", false);

					boolean isNetworkConnected = mNetworkUtility.isNetworkConnected();

					// A result received while offline leaves the flag false, so the next
					// connectivity change checks again.
					if (isNetworkConnected)
						mIsCheckUpdate = true;

					switch (errorCode) {
					// This code is passed as the message argument to showQuestionDialog. Any
					// dialog already showing is dismissed first, and OK finishes the activity.
					case -9611:
						if (Sys.isSignedInAcerCloud(mActivity)) {
							if (mDialog != null && mDialog.isShowing())
								mDialog.dismiss();
							mDialog = Sys.showQuestionDialog(mActivity, errorCode, android.R.string.ok,
									mExitListener);
						}
						break;
					case 2: {
						String laestCcdVersion = intent
								.getStringExtra("com.galdador.ccd.extra.UPDATE_LAEST_CCD_VERSION");
						String laestAppVersion = intent
								.getStringExtra("com.galdador.ccd.extra.UPDATE_LAEST_APP_VERSION");

						boolean needShowDialog = true;
						boolean checkVersion = false;
						boolean alreadyPopup = false;

						// The optional dialog is skipped only when the stored preferences match
						// the app version, the stored server versions match the broadcast's, and
						// the optional-popup flag is set. If any one of these fails, for example
						// after a newer server version arrives, it is offered again.
						checkVersion = Sys.checkPrefVersion(mActivity, mSharedPreferences);
						checkVersion = checkVersion
								&& Sys.checkPrefServerVersion(mSharedPreferences, laestCcdVersion,
										laestAppVersion);
						alreadyPopup = mSharedPreferences.getBoolean(
								"com.galdador.acermvplib.PREFERENCE_OPTIONAL_UPDATE", false);
						if (checkVersion && alreadyPopup) {
							break;
						}

						if (mDialog != null && mDialog.isShowing()) {
							needShowDialog = false;
						}

						// The optional dialog is not shown while the critical dialog or another
						// optional dialog is visible.
						if (needShowDialog && mOptDialog != null && mOptDialog.isShowing()) {
							needShowDialog = false;
						}

						if (needShowDialog) {
							Log.i(TAG, "show opt update dialog checkVersion = " + checkVersion
									+ " alreadyPopUp = " + alreadyPopup);
							OptDialigListener optDialigListener = new OptDialigListener(laestCcdVersion,
									laestAppVersion);
							mOptDialog = (CheckBoxDialog) Sys.showOptUpdateDialog(mActivity,
									optDialigListener.installListener, optDialigListener.skipListener);
						}

						break;
					}
					// Code 0 clears the stored update preferences.
					case 0:
						Sys.cleanUpdatePref(mActivity, mSharedPreferences);
						break;
					case 1:
						// With a non-QA result and the Play Store installed, the question is shown
						// at once. Otherwise the personal cloud state is checked first, and only
						// if a client and handler exist.
						if (!isQA && Sys.isPlayStoreInstalled(mActivity))
							showUpdateQuestionDialog();
						else if (mCcdiClient != null && mHandler != null)
							new checkPersonalCloudStateThread().start();
						break;
					default:
						break;
					}

					break;
				default:
					break;
				}
			}
			// This is a separate if rather than an else, so it is checked for every intent,
			// including SW_UPDATE ones.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				if (!mIsCheckUpdate) {
					startCheckUpdate(null, false);
				}
				// Message 6200 tells the handler's owner about every connectivity change, whether
				// or not a new check was requested.
				if (null != mHandler)
					mHandler.sendEmptyMessage(6200);
			}
		}
	}
}

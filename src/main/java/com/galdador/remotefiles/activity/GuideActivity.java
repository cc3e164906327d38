/*
 * Shows a setup guide screen that closes itself when the cloud service reports a newly created
 * drive, or when the user taps the remind-later button. onStart builds a CcdiClient and starts SDK
 * initialisation. On a zero result, the init listener registers the event callback on a new
 * thread. onDriveStatusChange then finishes the activity on a create status. onStop removes the
 * event queue and deinitialises the client, and setupUI rebinds the views whenever the layout is
 * inflated.
 */
package com.galdador.remotefiles.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.activity.PasscodeBaseActivity;
import com.galdador.remotefiles.R;

import belvolia.protobuf.RpcLayerException;

public class GuideActivity extends PasscodeBaseActivity {

	private final String TAG = "GuideActivity";

	/**
	 * Null before the first onStart and after a teardown in onStop that completes. If teardown
	 * throws, the field keeps the old client, and the next onStart then skips creating and
	 * initialising a new one.
	 */
	private CcdiClient mCcdiClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);
		setupUI();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The client is created only while mCcdiClient is null; onStop clears it once it is
		// deinitialised, so a later onStart initialises a new one.
		if (mCcdiClient == null) {
			try {
				mCcdiClient = new CcdiClient(this, "YOUR_APP_TITLE_ID");
				// Initialisation reports through mOnCcdiClientInitListener, so the event queue is
				// only created once that result arrives, not here.
				mCcdiClient.initSDK(mOnCcdiClientInitListener, true);
			} catch (AcerCloudException e) {
				e.printStackTrace();
				Log.e(TAG, "CcdiClient initial error with exception: "
						+ e.getMessage());
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mCcdiClient != null) {
			try {
				// The queue is destroyed before deInitSDK runs. Any of the caught exceptions skips
				// the remaining steps, including clearing the field.
				mCcdiClient
						.destroyEvevtQueue(mOnCcdiClientEventCallbackListener);
				mCcdiClient.deInitSDK();
				mCcdiClient = null;
			} catch (AcerCloudIllegalStateException e) {
				e.printStackTrace();
			} catch (RpcLayerException e) {
				e.printStackTrace();
			} catch (AcerCloudIllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	private void setupUI() {
		// Views are looked up from the layout just set, so this must run after every
		// setContentView call.
		Button btn = (Button) findViewById(R.id.guide_remind_later);
		btn.setOnClickListener(mButtonListener);

		TextView textView = (TextView) findViewById(R.id.guide_text);
		textView.setText(getString(R.string.set_up_cloud_pc_description_1,
				"http://www.vendor.example/files"));
		textView = (TextView) findViewById(R.id.guide_text2);
		// The second description is formatted with the application name taken from resources.
		textView.setText(getString(R.string.set_up_cloud_pc_description_2,
				getString(R.string.app_name)));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both orientations reinflate the same layout and rebind its views, since the old views
		// are replaced. Any other orientation value keeps the current views.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.guide_activity);
			setupUI();
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.guide_activity);
			setupUI();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the menu key so the base class never handles it, while every
		// other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener() {

		@Override
		public void onResult(int result) {
			Log.i(TAG, "mOnCcdiClientInitListener get result: " + result);
			// With any other result no event queue is created, so onDriveStatusChange never fires
			// and only the button can close the screen.
			// onStop clears the field, so the client is taken now; a stopped screen skips this.
			final CcdiClient client = mCcdiClient;
			if (result == 0 && client != null) { // 0 means no error
				// createEventQueue runs on its own thread rather than in this callback. Its
				// failures are only logged and leave no queue registered.
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							client
									.createEventQueue(mOnCcdiClientEventCallbackListener);
						} catch (RpcLayerException e) {
							Log.e(TAG,
									"mCcdiClient.createEventQueue with error: "
											+ e.toString());
						} catch (AcerCloudIllegalArgumentException e) {
							Log.e(TAG,
									"mCcdiClient.createEventQueue with error: "
											+ e.toString());
						} catch (AcerCloudIllegalStateException e) {
							Log.e(TAG,
									"mCcdiClient.createEventQueue with error: "
											+ e.toString());
						}
					}

				};
				t.start();
			}
		}
	};

	/**
	 * Only onDriveStatusChange acts; the other callbacks are empty, so those events are ignored.
	 */
	CcdiClient.OnEventCallbackListener mOnCcdiClientEventCallbackListener = new CcdiClient.OnEventCallbackListener() {

		@Override
		public void onUserSessionChange(UserSession session)
				throws RemoteException {
		}

		@Override
		public void onSyncStatusChange(int direction, int status)
				throws RemoteException {
		}

		@Override
		public void onDriveContentChange(long drvId) throws RemoteException {
		}

		@Override
		public void onDriveStatusChange(long drvId, int status)
				throws RemoteException {
			Log.i(TAG, "onDriveStatusChange with driveId: " + drvId
					+ ", changeType: " + status);
			// Only status 1 finishes the screen; every other status is just logged. For example, a
			// status of 1 for drive 42 logs "CREATE, driveId = 42" and closes the guide.
			switch (status) {
			case 1: // drive created
				Log.i(TAG, "CREATE, driveId = " + drvId);
				finish();
				break;
			}
		}

		@Override
		public void onDriveConnectionChange(long drvId, int status, int disconnect)
				throws RemoteException {
		}

		@Override
		public void onAppUpgradeStatusChange(String titleId)
				throws RemoteException {
		}

		@Override
		public void onFindSdkUpdate(int moduleID) throws RemoteException {
		}

	};

	View.OnClickListener mButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closes the guide immediately without waiting for any drive event.
			finish();
		}
	};
}

/*
 * Listens for a debug broadcast and switches a mode in Utils: when the action matches, the boolean
 * premium_mode extra is logged and passed on as 1 or 0.
 */
package com.galdador.remotefiles.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galdador.remotefiles.utility.Utils;

public class DebugControlReceiver extends BroadcastReceiver {
	private String TAG = "DebugControlReceiver";
	private String INTENT_ACTION = "com.galdador.remotefiles.DebugDump";
	private String EXTRA_PREMIUM_MODE = "premium_mode";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(INTENT_ACTION)) {
				boolean premium = intent.getBooleanExtra(EXTRA_PREMIUM_MODE,
						false);
				Log.i(TAG, "Premium Mode : " + premium);
				// A true extra maps to 1; false or a missing extra (default false) maps to 0.
				Utils.setMode(premium ? 1 : 0);
			}
		}
	}

}

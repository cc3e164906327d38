package com.galdador.cloudbaselib.component.fragment;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

// utility interface for fragment
public interface FragUtils {
	// attach fragment info
	Long attachFragInfo(FragmentActivity fa, Handler handler);
	/**
	 * Counterpart of attachFragInfo, and it also returns a Long.
	 */
	Long detachFragInfo(FragmentActivity fa, Handler handler);
	// handle SDCARD status change when fragment is running
	void sdcardStatusChanged(String message);
}

/*
 * Asks a yes-or-no question and, on the positive answer, turns mobile network syncing on in both
 * the stored setting and the service, then dismisses; the negative answer only dismisses.
 * mActivity is inherited from QuestionDialog.
 */
package com.galdador.remotefiles.utility;

import android.app.Activity;
import android.view.View;

import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;

public class PowerModeNoSyncDialog extends QuestionDialog {
	
	public PowerModeNoSyncDialog(Activity activity) {
		super(activity);
		
		setNegativeButtonClickListener(mNegativeBtnClickListener);
		setPositiveButtonClickListener(mPositiveBtnClickListener);
	}
	
	protected View.OnClickListener mNegativeBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PowerModeNoSyncDialog.this.dismiss();
		}
	};
	
	protected View.OnClickListener mPositiveBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mActivity != null) {
				boolean isEnabled = Sys.getMobileNetworkSyncing(mActivity);
				
				// Checking first avoids setting the value and calling the service again when
				// syncing is already on.
				if (isEnabled == false) {
					Sys.setMobileNetworkSyncing(mActivity, true);
					Sys.doSetupMobileNetworkSyncValueViaService(mActivity, true);
				}
			}
			PowerModeNoSyncDialog.this.dismiss();
		}
	};
}

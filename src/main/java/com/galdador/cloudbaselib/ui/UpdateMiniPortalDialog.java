/*
 * Sets up a question dialog whose negative button dismisses it and finishes the host activity, and
 * whose positive button starts the launch intent of a fixed package and then dismisses. The two
 * listener fields it assigns are inherited from QuestionDialog.
 */
package com.galdador.cloudbaselib.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

public class UpdateMiniPortalDialog extends QuestionDialog {
	
	public UpdateMiniPortalDialog(Activity context) {
        super(context);
        
        mThisNegativeBtnListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
				mActivity.finish();
			}
		};
		
		mThisPositiveBtnListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mActivity != null) {
					// launch to MiniPortal
					Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage("com.galdador.ccd");
					mActivity.startActivity(intent);
					// Clearing mActivity makes any later positive click skip the launch and only
					// dismiss.
					mActivity = null;
				}
				dismiss();
			}
		};
	}
}

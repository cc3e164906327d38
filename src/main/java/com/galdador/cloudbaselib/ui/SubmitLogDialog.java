/*
 * Shows a confirmation dialog whose positive button asks a service to upload a log for the app
 * type given to the constructor. The service is found by the broadcast action also given there;
 * the constructor sets the title, message and click listener, and the listener builds and starts
 * the service intent.
 */
package com.galdador.cloudbaselib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.galdador.cloudbaselib.R;

import java.util.List;

public class SubmitLogDialog extends QuestionDialog{

	private static final String TAG = "SubmitLogDialog";
	
	private Context mContext;
	
	private String mBrocastAction;
	private int mAppType;
	
	public SubmitLogDialog(Activity context, String brocastAction, int appType) {
		super(context);
		mContext = context;
		mBrocastAction = brocastAction;
		mAppType = appType;
		this.setDialogTitle(R.string.submit_dialog_title);
		this.setDialogMessage(R.string.submit_dialog_content);
		this.setPositiveButtonClickListener(mSubmitBtnClick);
		this.setDialogPositiveButtonText(0);
	}
	
	private View.OnClickListener mSubmitBtnClick = new View.OnClickListener(){
		
		@Override
		public void onClick(View view) {
			
			Log.d(TAG, "submit click");
			// A null action only logs; no toast is shown and no service is started.
			if(mBrocastAction == null)
				Log.d(TAG, "submit fail for brocastAction is null");
			else{
				Toast.makeText(mContext, R.string.submit_dialog_sending, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(mBrocastAction);
				intent.putExtra("setAppType", mAppType);
				intent.putExtra("command", "uploadCcdLog");
				// The first service matching the action is targeted by explicit package and class.
				// If none matches, setPackage limits the intent to this app's own package before
				// startService.
				List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
				if(services != null && !services.isEmpty())
					intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
				else
					intent.setPackage(mContext.getPackageName());
				mContext.startService(intent);
			}
		}
	};
}

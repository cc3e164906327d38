/*
 * Shows a modal alert with the device-default light theme, built anew on each show call, with the
 * unlink title, message and one positive button. Because it is not cancelable, back presses and
 * outside taps cannot close it, so that button, with the caller's listener, is its only control.
 */
package com.galdador.cloudbaselib.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.galdador.cloudbaselib.R;

public class UnlinkDialog {
	private AlertDialog alertDialog;
	
    private Context mContext;
    
	public UnlinkDialog(Context context) {
        mContext = context;
    }
	
	public void show(DialogInterface.OnClickListener positiveButtonListener) {
        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light))
    	.setTitle(mContext.getString(R.string.dialog_unlink_title))
    	.setMessage(mContext.getString(R.string.dialog_unlink_message))
    		.setPositiveButton(R.string.dialog_unlink_button_close, positiveButtonListener)
    		.setCancelable(false).create();
    		
    	alertDialog.show();
    }
}

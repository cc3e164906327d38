/*
 * Shows the loading layout as an untitled, non-cancellable dialog in a transparent window anchored
 * top-left, with replaceable wording.
 */
package com.galdador.remotefiles.utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.galdador.remotefiles.R;

public class WaitingDialog extends Dialog {
	Context mContext = null;
	
	public WaitingDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		LayoutParams lParam = getWindow().getAttributes();
		lParam.gravity = Gravity.TOP | Gravity.LEFT;
		setCancelable(false);
		setContentView(R.layout.dialog_loading);
	}
	
	/**
	 * The text view comes from the layout set in the constructor; passing null restores the
	 * default "waiting" wording.
	 */
	public void setDescription(String info){
		TextView loadWording = (TextView)findViewById(R.id.load_wording);
		if (info == null) {
			loadWording.setText(R.string.waiting);
		} else {
			loadWording.setText(info);
		}
	
	}
}

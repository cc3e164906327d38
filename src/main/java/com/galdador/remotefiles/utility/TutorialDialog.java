/*
 * Shows the user-guide layout as an untitled dialog in a transparent window anchored top-left.
 * Because it can't be cancelled with back or an outside touch, the caller's listener on the got-it
 * button is the only control it wires up.
 */
package com.galdador.remotefiles.utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;

public class TutorialDialog extends Dialog {
	Context mContext = null;
	public TutorialDialog(Context context, int theme, View.OnClickListener listener) {
		super(context, theme);
		mContext = context;
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		LayoutParams lParam = getWindow().getAttributes();
		lParam.gravity = Gravity.TOP | Gravity.LEFT;
		setCancelable(false);
		setContentView(R.layout.wizard_user_guide_layout);
		Button wizardGotItButton = (Button)findViewById(R.id.wizard_got_it_btn);
		wizardGotItButton.setOnClickListener(listener);	
		// On tablets the drawer circle, drawer text, right arrow and swipe hint are hidden,
		// leaving the rest of the guide visible.
		if(Sys.isTablet(context)){
	        View wizardDrawerCircleImgView = findViewById(R.id.wizard_drawer_circle_img);
	        wizardDrawerCircleImgView.setVisibility(View.GONE);
	        View wizardDrawerTextView = findViewById(R.id.wizard_drawer_text);
	        wizardDrawerTextView.setVisibility(View.GONE);
	        View wizardRightArrowImgView = findViewById(R.id.wizard_arrow_right_img);
	        wizardRightArrowImgView.setVisibility(View.GONE);
	        View wizaedSwipeDrawerTextView = findViewById(R.id.wizard_swipe_drawer);
	        wizaedSwipeDrawerTextView.setVisibility(View.GONE);
		}
	}

}

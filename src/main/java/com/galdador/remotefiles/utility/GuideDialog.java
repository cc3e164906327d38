/*
 * A guide dialog that stays open on outside touches, showing a clickable HTML link and a checkbox.
 * Pressing OK stores the opposite of the checkbox in default shared preferences under
 * PREFERENCE_SHOW_GUIDE_DIALOG and closes the dialog, so a checked box stores false.
 */
package com.galdador.remotefiles.utility;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galdador.remotefiles.R;

public class GuideDialog extends Dialog {
	Context mContext = null;
	
	public GuideDialog(Context context) {
		super (context, R.style.dialog_noborder);
		mContext = context;
		setCanceledOnTouchOutside(false);
		initial();
	}
	
	private void initial () {
		setContentView(R.layout.guide_dialog);
		TextView link = (TextView) findViewById(R.id.guide_link);
		// Html.fromHtml with LinkMovementMethod makes the anchors in the string resource open when
		// tapped.
		link.setText(Html.fromHtml(mContext.getResources().getString(R.string.guide_link)));
		link.setClickable(true);
		link.setMovementMethod(LinkMovementMethod.getInstance());

		Button btn = (Button) findViewById(R.id.guide_dialog_ok);
		btn.setOnClickListener(mOkButtonListener);
	}
	
	View.OnClickListener mOkButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean checked = ((CheckBox) findViewById(R.id.checkbox)).isChecked();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			// commit() writes synchronously, so the preference is saved before the dialog is
			// dismissed.
			settings.edit().putBoolean("PREFERENCE_SHOW_GUIDE_DIALOG", !checked).commit();
			dismiss();
		}
	};
}

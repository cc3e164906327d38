/*
 * Extends QuestionDialog by showing a checkbox image and its label in the inherited custom view,
 * and keeps the checked state in its own field. A tap on the image or on the area around it flips
 * the flag and swaps the drawable; callers read the result with isCheckBoxChecked.
 */
package com.galdador.cloudbaselib.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.cloudbaselib.R;

public class CheckBoxDialog extends QuestionDialog {
	private View mCheckBoxArea;
	private ImageView mCheckBox;
	private TextView mCheckBoxText;
	private boolean mCheckBoxChecked = false;

	public CheckBoxDialog(Activity activity) {
		super(activity);
		mCheckBoxText = (TextView) mCustomView.findViewById(R.id.dialog_text_check_box);
		mCheckBoxText.setVisibility(View.VISIBLE);
		mCheckBox = (ImageView) mCustomView.findViewById(R.id.dialog_check_box);
		mCheckBox.setVisibility(View.VISIBLE);
		mCheckBox.setOnClickListener(mCheckBoxClickListener);
		mCheckBoxArea = mCustomView.findViewById(R.id.dialog_check_box_area);
		mCheckBoxArea.setOnClickListener(mCheckBoxClickListener);
	}

	/**
	 * Both the image and the surrounding area use this listener, so a tap on either toggles the
	 * state exactly once.
	 */
	protected View.OnClickListener mCheckBoxClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mCheckBoxChecked = !mCheckBoxChecked;
			if (mCheckBox != null) {
				mCheckBox.setImageResource(mCheckBoxChecked ? R.drawable.btn_check_on : R.drawable.btn_check_off);
			}
		}
	};

	public boolean isCheckBoxChecked() {
		return mCheckBoxChecked;
	}

	/**
	 * res is a string resource id; the call is skipped when the label view was not found.
	 */
	public void setCheckBoxTextRes(int res) {
		if (mCheckBoxText != null)
			mCheckBoxText.setText(res);
	}
}

/*
 * Shows a borderless dialog with a title and separator, a progress area of message plus bar, a
 * description message and a single button that dismisses the dialog unless another listener is
 * given. enableProgressBar shows the progress area and hides the description, while
 * enableDescriptionMessage only shows the description and leaves the progress area as it is. Other
 * visibilities come from the layout.
 */
package com.galdador.remotefiles.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.remotefiles.R;

public class OneButtonDialog extends Dialog {

	public OneButtonDialog(Context context) {
		super(context, R.style.dialog_noborder);
		setCanceledOnTouchOutside(false);
				
		initial();
	}
	
	private void initial() {
		setContentView(R.layout.one_button_dialog);
		
		mTitle = (TextView) findViewById(R.id.dialog_text_title);
		mSeperator = findViewById(R.id.title_separater_line);
		
		mProgressArea = findViewById(R.id.dialog_progress_wrapper);
		mProgressMessage = (TextView) findViewById(R.id.dialog_progress_message);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		
		// The bar runs from 0 to 100, so setProgress takes a percentage: 45 fills the bar to 45
		// percent.
		mProgressBar.setProgress(0);
		mProgressBar.setMax(100);
		
		mDescriptionMessage = (TextView) findViewById(R.id.dialog_description_message);
		
		mCancelBtn = (Button) findViewById(R.id.dialog_button_cancel);
		// Default button action is to dismiss the dialog.
		mCancelBtn.setOnClickListener(mCancelOnCancelClickListener);
	}
	
	public void enableProgressBar() {
		mProgressArea.setVisibility(View.VISIBLE);
		mDescriptionMessage.setVisibility(View.GONE);
	}
	
	public void enableDescriptionMessage() {
		mDescriptionMessage.setVisibility(View.VISIBLE);
	}
	
	public void setTitleVisibility(int visibility) {
		mTitle.setVisibility(visibility);
		// The separator follows the title, so hiding the title also removes the line under it.
		mSeperator.setVisibility(visibility);
	}
	
	@Override
	public void setTitle(int titleId) {
		mTitle.setText(titleId);
	}
	
	public void setTitle(String title) {
		mTitle.setText(title);
	}
	
	public void setProgressMessage(String message) { mProgressMessage.setText(message); }
	
	public void setProgress(int value) { mProgressBar.setProgress(value); }
	
	public void setButtonInfo(int btnTextResourceID) {
		mCancelBtn.setText(btnTextResourceID);
	}
	
	public void setButtonInfo(int btnTextResourceID, View.OnClickListener onClickListener) {
		mCancelBtn.setText(btnTextResourceID);
		// This replaces the default dismiss listener, so the given listener must dismiss the
		// dialog itself if it should close.
		mCancelBtn.setOnClickListener(onClickListener);
	}

	public void setDescriptionMessage(CharSequence message) {
		mDescriptionMessage.setText(message);
	}
	
	public void setDescriptionMessage(int messageResId) {
		mDescriptionMessage.setText(messageResId);
	}
	
	private TextView mTitle;
	private View mSeperator;
	
	private View mProgressArea;
	private TextView mProgressMessage;
	private ProgressBar mProgressBar;
	
	private TextView mDescriptionMessage;
	
	private Button mCancelBtn;
	
	private View.OnClickListener mCancelOnCancelClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			OneButtonDialog.this.dismiss();
		}
	};
}

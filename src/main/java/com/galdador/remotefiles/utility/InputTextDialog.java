/*
 * Shows a borderless, non-cancel-on-outside-touch dialog for entering one line of text, with a
 * title, an optional postfix label, a warning line and positive and negative buttons. The
 * constructor inflates the layout and attaches a text watcher that, on every change, enables the
 * positive button only when the trimmed text is non-empty, differs from the stored default and
 * does not start with the forbidden prefix. Callers configure it through the setters and read the
 * result with getEditText, usually from their positive-button listener.
 */
package com.galdador.remotefiles.utility;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.remotefiles.R;

public class InputTextDialog extends Dialog {

	public InputTextDialog(Context context) {
		super(context, R.style.dialog_noborder);
		setCanceledOnTouchOutside(false);
		
		initial();
	}
	
	private void initial() {
		setContentView(R.layout.input_text_dialog);
		
		mTitle = (TextView) findViewById(R.id.dialog_text_title);
		mPostfix = (TextView) findViewById(R.id.dialog_edit_postfix);
		mWarning = (TextView) findViewById(R.id.dialog_warinig_text);
		
		mEditText = (EditText) findViewById(R.id.dialog_edit_text);
		// mTextWatcher is a field initializer, so it is already assigned when the constructor body
		// calls initial().
		mEditText.addTextChangedListener(mTextWatcher);
		
		mPositiveBtn = (Button) findViewById(R.id.dialog_button_positive);
		// The positive button starts disabled and stays so until the watcher accepts some text.
		setButtonEnable(mPositiveBtn, false);
		mNegativeBtn = (Button) findViewById(R.id.dialog_button_negative);
	}
	
	@Override
	public void setTitle(int titleId) {
		mTitle.setText(titleId);
	}
	
	public void setTitle(String title) {
		mTitle.setText(title);
	}
	
	public void setPostfix(String postfix) {
		if (postfix != null && postfix.length() > 0) {
			mPostfix.setText(postfix);
			mPostfix.setVisibility(View.VISIBLE);
		} else {
			mPostfix.setVisibility(View.GONE);
		}
	}
	
	public void setPositiveBtn(String btnText, View.OnClickListener onClickListener) {
		mPositiveBtn.setText(btnText);
		mPositiveBtn.setOnClickListener(onClickListener);
	}
	
	public void setNegativeBtn(String btnText, View.OnClickListener onClickListener) {
		mNegativeBtn.setText(btnText);
		mNegativeBtn.setOnClickListener(onClickListener);
	}
	
	public void setEditText(String editText, boolean checkDefault) {
		// Without checkDefault the default is empty, so any non-blank initial text enables the
		// positive button at once. With it, the unchanged initial text keeps the button disabled
		// until edited.
		if (checkDefault) {
			mDefaultEditText = editText;
		}else {
			mDefaultEditText = "";
		}
		
		// setText fires the watcher, so the button state is recomputed here against the default
		// stored above.
		mEditText.setText(editText);
		mEditText.selectAll();
	}
	
	public String getEditText() {
		return mEditText.getText().toString();
	}
	
	public void setWarningVisibility(boolean visible) {
		mWarning.setVisibility((visible) ? View.VISIBLE : View.GONE);
	}
	
	public void setWarningText(CharSequence text) {
		mWarning.setText(text);
	}
	
	public void setPasswordType() {
		mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}
	
	/**
	 * Only stores the prefix; the button state is not re-evaluated until the next text change.
	 */
	public void setForbidPrefix(String forbidPrefix) {
		mForbidPrefix = forbidPrefix;
	}
	
	private void setButtonEnable(Button button, boolean enable) {
		if (button != null) { button.setEnabled(enable); }
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The default is compared with the trimmed text, but the prefix with the untrimmed
			// text. With prefix "." the input ".a" disables the button, while " .a" enables it.
			if (s != null && s.toString().trim().length() > 0 && !s.toString().trim().equals(mDefaultEditText)
					&& (mForbidPrefix == null || mForbidPrefix.length() <= 0 || !s.toString().startsWith(mForbidPrefix))) {
					setButtonEnable(mPositiveBtn, true);
			} else {
				setButtonEnable(mPositiveBtn, false);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	private TextView mTitle;
	private TextView mWarning;
	private TextView mPostfix;
	
	private EditText mEditText;
	private String mDefaultEditText = "";
	private String mForbidPrefix = null;
	
	private Button mPositiveBtn;
	private Button mNegativeBtn;
}

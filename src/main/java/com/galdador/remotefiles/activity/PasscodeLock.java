/*
 * Runs a four-slot numeric keypad screen that checks, sets, clears or changes the app's stored
 * passcode, picking the task from the "open_mode" intent extra (0 enter, 1 set, 2 unlock, 3
 * change). Each digit press goes into one of two four-slot arrays, which getCurrentEditPasscode
 * chooses from the mode and the current edit stage. When every slot is filled, the number listener
 * either compares the entry with the stored code or compares the two arrays, then saves through
 * Utils.setPasscodeLock, broadcasts the result and finishes. onStart must bind the keypad views
 * before onResume redraws the slots, and the entry state survives recreation through the
 * saved-instance bundle. A sign-out link removes the first account and closes the screen once a
 * logout broadcast arrives.
 */
package com.galdador.remotefiles.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.utility.Utils;

import java.io.IOException;

public class PasscodeLock extends ActionBarActivity {

	/**
	 * First account returned by Sys.getAcerCloudAccounts, or null if there is none; it is the
	 * account that removeCurrentAccount removes.
	 */
	private Account mAccount = null;
	private Account[] mAccountList;

	private TextView mPasscodeTitle = null;
	/**
	 * Each slot holds one digit string taken from a key's tag, or null while empty; the four slots
	 * joined in order form the code. In set mode it holds the first entry, and in change mode it
	 * holds the old code and then the new one.
	 */
	private String[] mEditPasscode = new String[]{ null, null, null, null};
	/**
	 * Second entry of a new code, compared slot by slot with mEditPasscode by
	 * isEditPasscodeCorrect.
	 */
	private String[] mConfirmEditPasscode = new String[]{ null, null, null, null};
	/**
	 * Failed attempts in enter or unlock mode; from 5 onward the forget-passcode hint is shown,
	 * and the count is kept across recreation.
	 */
	private int mIncorrectPasswordCount = 0;
	/**
	 * Index 0..3 of the slot that receives the next digit; it is drawn with the focused image.
	 */
	private int mCurrentEditPos = 0;

	private ImageView[] mNumBtns = new ImageView[10];
	private ImageView[] mPasscodeEditor = new ImageView[4];
	
	private final int[] mNumBtnRes = new int[]{
			R.id.keyboard_0, R.id.keyboard_1, R.id.keyboard_2, R.id.keyboard_3, R.id.keyboard_4, 
			R.id.keyboard_5, R.id.keyboard_6, R.id.keyboard_7, R.id.keyboard_8, R.id.keyboard_9
	};
	
	private final int[] mPasscodeEditorRes = new int[] {
			R.id.password_button1, R.id.password_button2, R.id.password_button3, R.id.password_button4
	};
	private ImageView mDelBtn = null;
	
	private int mMode = 0; /// 0: Enter passcode, 1: Set passcode, 2: Unlock passcode, 3: Change passcode
	/**
	 * Stage inside the set and change flows. Set mode uses only OLD (first entry) and NEW
	 * (re-entry); change mode goes OLD, then NEW, then NEW_CONFIRM.
	 */
	private final int PASS_EDIT_TYPE_OLD = 0;
	private final int PASS_EDIT_TYPE_NEW = 1;
	private final int PASS_EDIT_TYPE_NEW_CONFIRM = 2;
	private int mEditPassType = PASS_EDIT_TYPE_OLD;
	
	private final String KEY_EDIT_PASSCODE_ARRAY = "key_edit_passcode_array";
	private final String KEY_CONFIRM_PASSCODE_ARRAY = "key_confirm_passcode_array";
	private final String KEY_CURRENT_EDIT_POS = "key_current_edit_pos";
	private final String KEY_MODE = "key_mode";
	private final String KEY_EDIT_PASSCODE_TYPE = "key_edit_passcode_type";
	private final String KEY_INCORRECT_PASSWORD_COUNT = "key_incorrect_passcode_count";
	
	/**
	 * Stored code read once in onCreate; null when no passcode is set, and then isPasscodeCorrect
	 * always fails.
	 */
	private String mCode = null;
	private Dialog mLogOutDialog = null;
	private LogoutReceiver mLogoutReceiver = null;
	/**
	 * Attached to the sign-out link in onCreate; it starts the confirm-and-remove-account flow.
	 */
	private View.OnClickListener mTextViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			removeCurrentAccount();
		}
	};
	/**
	 * Handles a digit key. It stores the key's tag in the current slot, shows that slot as filled,
	 * and either moves focus on or, once all four slots are filled, runs the step for the current
	 * mode and stage.
	 */
	View.OnClickListener mNumBtnOnClickListener = new View.OnClickListener() {
		@Override 
		public void onClick(View view) {
			if (view == null || view.getTag() == null) return;

			String[] editPasscode = getCurrentEditPasscode();
			if (editPasscode == null) return;
			
			// Tags are set in onStart to String.valueOf(index), so pressing key 7 stores "7".
			editPasscode[mCurrentEditPos] = (String)view.getTag();
			mPasscodeEditor[mCurrentEditPos].setImageResource(R.drawable.psw_p);

			// The entry counts as complete only if no slot is null, whatever order the slots were
			// filled in.
			boolean isFinish = true;
			for (String s : editPasscode) {
				if (s == null ) {
					isFinish = false;
					break;
				}
			}
			if (isFinish == false) {
				// The modulo keeps the index in 0..3, so a press on slot 3 while an earlier slot
				// is still empty wraps focus to slot 0; the new focused slot is cleared so that
				// the next press overwrites it.
				mCurrentEditPos = (mCurrentEditPos + 1 ) % mPasscodeEditorRes.length;
				mPasscodeEditor[mCurrentEditPos].setImageResource(R.drawable.psw_f);
				editPasscode[mCurrentEditPos] = null;
			} else  {
				switch(mMode) {
				case 0: // Enter passcode;
				case 2: // Unlock passcode;
					if (isPasscodeCorrect()) {
						// In unlock mode a correct entry also clears the stored passcode by saving
						// null.
						if (mMode == 2) {
							Utils.setPasscodeLock(PasscodeLock.this, null);
						}
						sendResultBroadcast(true);
						finish();
					} else {
						showErrorDialog(R.string.passcode_error_title, R.string.passcode_error_description, null);
						mIncorrectPasswordCount ++;
						if (mIncorrectPasswordCount >= 5) {
							findViewById(R.id.forget_password_hint).setVisibility(View.VISIBLE);
						}
						for (int i = 0; i < editPasscode.length; ++i) {
							editPasscode[i] = null;
						}
						resetPasscodeEditor();
					}
					break;
				case 1: // Set passcode;
					// The first entry of a new code is complete. Moving to NEW makes
					// getCurrentEditPasscode route further digits into mConfirmEditPasscode, while
					// mEditPasscode keeps the first entry.
					if (mEditPassType == PASS_EDIT_TYPE_OLD) {
						mEditPassType = PASS_EDIT_TYPE_NEW;
						resetPasscodeEditor();
					} else {
						if (isEditPasscodeCorrect()) {
							// Joins the digits in slot order, for example "1","2","3","4" gives
							// "1234".
							String code = "";
							for (int i = 0; i < mEditPasscode.length; ++i) {
								code += mEditPasscode[i];
							}
							Utils.setPasscodeLock(PasscodeLock.this, code);
							Toast.makeText(PasscodeLock.this, R.string.passcode_set_message, Toast.LENGTH_LONG ).show();
							sendResultBroadcast(true);
							finish();
						} else {
							showErrorDialog(R.string.passcode_notmatch_title, R.string.passcode_notmatch_description, null);
							// A mismatch restarts from the first entry, with both arrays emptied.
							mEditPassType = PASS_EDIT_TYPE_OLD;
							for (int i = 0; i < mEditPasscode.length; ++i) {
								mEditPasscode[i] = null;
								mConfirmEditPasscode[i] = null;
							}
							resetPasscodeEditor();
						}
					}
					break;
				case 3: // Change passcode;
					// The old code is checked against mCode. The array is cleared whether or not
					// it matches, because mEditPasscode is reused for the new code in the NEW
					// stage.
					if (mEditPassType == PASS_EDIT_TYPE_OLD) {
						if (isPasscodeCorrect()) {
							mEditPassType = PASS_EDIT_TYPE_NEW;
						} else {
							showErrorDialog(R.string.passcode_error_title, R.string.passcode_error_description, null);
						}
						for (int i = 0; i < editPasscode.length; ++i) {
							editPasscode[i] = null;
						}
						resetPasscodeEditor();
					} else if (mEditPassType == PASS_EDIT_TYPE_NEW) {
						// The new code now sits in mEditPasscode, and the next four digits go to
						// mConfirmEditPasscode for confirmation.
						mEditPassType = PASS_EDIT_TYPE_NEW_CONFIRM;
						mCurrentEditPos = 0;
						resetPasscodeEditor();
					} else if (mEditPassType == PASS_EDIT_TYPE_NEW_CONFIRM) { 
						if (isEditPasscodeCorrect()) {
							String code = "";
							for (int i = 0; i < mEditPasscode.length; ++i) {
								code += mEditPasscode[i];
							}
							Utils.setPasscodeLock(PasscodeLock.this, code);
							Toast.makeText(PasscodeLock.this, R.string.passcode_change_message, Toast.LENGTH_LONG ).show();
							sendResultBroadcast(true);
							finish();
						} else {
							showErrorDialog(R.string.passcode_notmatch_title, R.string.passcode_notmatch_description, null);
							// A mismatch goes back to entering the new code; the old code is not
							// asked for again.
							mEditPassType = PASS_EDIT_TYPE_NEW;
							for (int i = 0; i < mEditPasscode.length; ++i) {
								mEditPasscode[i] = null;
								mConfirmEditPasscode[i] = null;
							}
							resetPasscodeEditor();
						}
					}
					break;
				}
				// The stage may have changed above, so the prompt text is refreshed.
				setPasscodeTitle();
					
			}
		}
	};
	/**
	 * Steps focus back one slot and clears that slot's digit. At slot 0 it does nothing; for
	 * example, from slot 2 it shows slot 2 empty, focuses slot 1 and removes its digit.
	 */
	View.OnClickListener mDelBtnOnClickListener = new View.OnClickListener() {
		@Override 
		public void onClick(View view) {
			if (view == null) return;
			String[] editPasscode = getCurrentEditPasscode();
			if (editPasscode  == null || mCurrentEditPos <= 0 ) return;
			
			mPasscodeEditor[mCurrentEditPos].setImageResource(R.drawable.psw_n);
			mCurrentEditPos--;
			mPasscodeEditor[mCurrentEditPos].setImageResource(R.drawable.psw_f);
			editPasscode[mCurrentEditPos] = null;
		}
	};
	/**
	 * Moves focus to the tapped slot and clears it, showing the previously focused slot as empty;
	 * slots other than the tapped one keep their digits.
	 */
	View.OnClickListener mPasscodeEditorOnClickListener = new View.OnClickListener() {
		@Override 
		public void onClick(View view) {
			if (view == null) return;
			String[] editPasscode = getCurrentEditPasscode();
			if (editPasscode == null) return;
			
			mPasscodeEditor[mCurrentEditPos].setImageResource(R.drawable.psw_n);
			for(int i = 0; i < mPasscodeEditor.length; i++) {
				if (mPasscodeEditor[i] == view) {
					mCurrentEditPos = i;
					break;
				}
			}
			mPasscodeEditor[mCurrentEditPos].setImageResource(R.drawable.psw_f);
			editPasscode[mCurrentEditPos] = null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Phones in landscape get a separate layout; tablets always use the default one.
		if ( !Sys.isTablet(this) && 
				getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.passcode_lock_phone_land);
		} else {
			setContentView(R.layout.passcode_lock);
		}
		
		findViewById(R.id.forget_password_signout_link).setOnClickListener(mTextViewClickListener);
		
		mCode = Utils.getPasscodeLock(this);

		Intent startIntent = getIntent();
		if (startIntent != null) {
			mMode= startIntent.getIntExtra("open_mode", 0);
			// Any other value falls back to enter mode, so the mode switches elsewhere always
			// match one of their cases.
			if (mMode > 3 || mMode < 0) mMode = 0;
		}
		
		ActionBar actionBar = getSupportActionBar();
		// Enter mode hides the up arrow. Leaving that mode by back broadcasts failure, see
		// onBackPressed.
		if (mMode == 0) {
		    actionBar.setDisplayHomeAsUpEnabled(false);
		} else {
		    actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mAccountList = Sys.getAcerCloudAccounts(this);
		mAccount = (mAccountList != null && mAccountList.length > 0) ? mAccountList[0] : null;

		String str = getString(R.string.sign_out_from_passcode);
		// Wraps the text in underline tags so that the sign-out text reads as a link once
		// Html.fromHtml parses it.
		str = "<u>" + str + "<u>";
		
		CharSequence htmlText = Html.fromHtml(str);
        TextView textView = (TextView) findViewById(R.id.forget_password_signout_link);
        textView.setText(htmlText);
	}
	
	/**
	 * Shows or hides the forget hint from the restored failure count; called from onResume so that
	 * the hint survives recreation.
	 */
	private void setForgetLink() {
		if (mIncorrectPasswordCount >= 5) {
			findViewById(R.id.forget_password_hint).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.forget_password_hint).setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Asks for confirmation, then removes mAccount through AccountManager. Only a true result
	 * shows the waiting dialog; cancellation, I/O or authenticator exceptions leave failed set to
	 * true, and nothing is shown. The screen closes later, when LogoutReceiver gets the
	 * logout-finished broadcast.
	 */
	private void removeCurrentAccount() {
		QuestionDialog dialog = new QuestionDialog(PasscodeLock.this);
		dialog.setPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = v.getContext();
                AccountManager accountManager = AccountManager.get(ctx);
                accountManager.removeAccount(mAccount, new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        boolean failed = true;
                        try {
                            if (future.getResult()) {
                                failed = false;
                            }
                        } catch (OperationCanceledException e) {
                        } catch (IOException e) {
                        } catch (AuthenticatorException e) {
                        }
                        if (!failed) {
                            showLogOutDialog();
                        }
                    }
                }, null);
            }
		});
		String app_name = getString(Sys.getAppTitleResId(3));
		String message = getString(R.string.sign_out_account_message, app_name);
		dialog.setDialogTitle(R.string.sign_out_account_caption);
		dialog.setDialogMessage(message);
		dialog.setDialogPositiveButtonText(R.string.yes);
		dialog.setDialogNegativeButtonText(R.string.no);
		dialog.show();
	}
	/**
	 * Registered in onStart and unregistered in onStop; the null check stops a second registration
	 * of the same receiver.
	 */
	private void registerLogoutReceiver() {
		if (mLogoutReceiver == null) {
			mLogoutReceiver = new LogoutReceiver();
			IntentFilter filter = new IntentFilter();
	        filter.addAction("com.galdador.cloudbaselib.action.ACTION_SETTING_LOGOUT_FINISH_DIALOG");
	        registerReceiver(mLogoutReceiver, filter);
		}
	}
	private void unregisterLogoutReceiver() {
		if (mLogoutReceiver != null) {
			unregisterReceiver(mLogoutReceiver);
			mLogoutReceiver = null;
		}
	}
	/**
	 * Creates the dialog once and reuses it. It cannot be cancelled, so it stays up until
	 * dismissSigningDialog runs on the logout broadcast.
	 */
	private void showLogOutDialog() {
		if (mLogOutDialog == null) {
			mLogOutDialog = new Dialog(this);
			mLogOutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mLogOutDialog.setContentView(R.layout.dialog_waiting);
			mLogOutDialog.setCancelable(false);
		} 
		// Workaround to start the animation.
		mLogOutDialog.findViewById(R.id.progressBar1).post(new Runnable() {
			@Override
			public void run() {
				AnimationDrawable frameAnimation = (AnimationDrawable) ((ImageView) mLogOutDialog
						.findViewById(R.id.progressBar1)).getDrawable();
				// Stopping first lets start run the frame animation again even when it is already
				// running.
				frameAnimation.stop();
				frameAnimation.start();
			}
		});
		
		((TextView) mLogOutDialog.findViewById(R.id.load_wording)).setText(R.string.waiting);
		mLogOutDialog.show();
	}
	private void dismissSigningDialog() {
		if (mLogOutDialog != null && mLogOutDialog.isShowing()) {
			mLogOutDialog.dismiss();
		}
	}
	
	private void setActivityTitle() {
		ActionBar actionBar = getSupportActionBar();
		if (mMode == 0) {
			actionBar.setTitle(R.string.passcode_confirm_title);
		} else {
			actionBar.setTitle(R.string.settings_passcode_title);
		}
	}
	/**
	 * Sets the prompt from mode and stage; the view is looked up again on each call.
	 */
	private void setPasscodeTitle() {
		mPasscodeTitle = (TextView)findViewById(R.id.password_title);
		switch(mMode) {
		case 0: // Enter passcode;
			mPasscodeTitle.setText(R.string.passcode_enter_unlock);
			break;
		case 1: // Set passcode;
			// In set mode, the NEW stage means the user is re-entering the code.
			mPasscodeTitle.setText(mEditPassType == PASS_EDIT_TYPE_NEW ? R.string.passcode_reenter : R.string.passcode_setup);
			break;
		case 2: // Unlock passcode;
			mPasscodeTitle.setText(R.string.passcode_enter);
			break;
		case 3: // Change passcode;
			if (mEditPassType == PASS_EDIT_TYPE_OLD) {
				mPasscodeTitle.setText(R.string.passcode_enter_old);
			} else if (mEditPassType == PASS_EDIT_TYPE_NEW) {
				mPasscodeTitle.setText(R.string.passcode_enter_new);

			} else if (mEditPassType == PASS_EDIT_TYPE_NEW_CONFIRM) {
				mPasscodeTitle.setText(R.string.passcode_reenter_new);
			}
			break;
		}
	}
	
	/**
	 * Binds the keypad and slot views and their listeners before super.onStart, so that
	 * mPasscodeEditor is filled before onResume and the key listeners use it.
	 */
	@Override 
	protected void onStart() {
		for (int i = 0; i < mNumBtnRes.length; ++i ) {
			mNumBtns[i] = (ImageView)findViewById(mNumBtnRes[i]);
			mNumBtns[i].setOnClickListener(mNumBtnOnClickListener);
			mNumBtns[i].setTag(String.valueOf(i));
		}
		for (int i = 0; i < mPasscodeEditorRes.length; ++i ) {
			mPasscodeEditor[i] = (ImageView)findViewById(mPasscodeEditorRes[i]);
		}
		
		mDelBtn =  (ImageView)findViewById(R.id.keyboard_del);
		mDelBtn.setOnClickListener(mDelBtnOnClickListener);
		
		registerLogoutReceiver();
		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		
		unregisterLogoutReceiver();
		
		super.onStop();
	}
	
	/**
	 * Selects the array that receives digits: mConfirmEditPasscode only for set mode in NEW and
	 * for change mode in NEW_CONFIRM, otherwise mEditPasscode. It returns null only for a mode
	 * outside 0..3.
	 */
	private String[] getCurrentEditPasscode() {
		String[] editPasscode = null;
		switch(mMode) {
		case 0: // Enter passcode;
			editPasscode = mEditPasscode;
			break;
		case 1: // Set passcode;
			editPasscode = (mEditPassType == PASS_EDIT_TYPE_NEW) ? mConfirmEditPasscode : mEditPasscode;
			break;
		case 2: // Unlock passcode;
			editPasscode = mEditPasscode;
			break;
		case 3: // Change passcode;
			if (mEditPassType == PASS_EDIT_TYPE_OLD || mEditPassType == PASS_EDIT_TYPE_NEW) {
				editPasscode = mEditPasscode;
			} else if (mEditPassType == PASS_EDIT_TYPE_NEW_CONFIRM) {
				editPasscode = mConfirmEditPasscode;
			}
			break;
		}
		return editPasscode;
	}

	/**
	 * Finishes at once when the user is not signed in. Otherwise it redraws every slot from the
	 * current array: the focused slot is cleared and shown focused, and the others are shown
	 * filled or empty.
	 */
	@Override 
	protected void onResume() {
		super.onResume();
		
		if (!Sys.isSignedInAcerCloud(this)) {
			finish();
			return;
		}
		
		setActivityTitle();
		setPasscodeTitle();
		String[] editPasscode = getCurrentEditPasscode();
		if (editPasscode != null) {
			for (int i = 0; i < editPasscode.length; ++i) {
				if (i == mCurrentEditPos) {
					mPasscodeEditor[i].setImageResource(R.drawable.psw_f);
					editPasscode[i] = null;
				} else if (editPasscode[i] == null){
					mPasscodeEditor[i].setImageResource(R.drawable.psw_n);
				} else {
					mPasscodeEditor[i].setImageResource(R.drawable.psw_p);
				}
			}
		}
		
		setForgetLink();
	}

	/**
	 * Runs between onStart and onResume, so the values restored here are what onResume draws.
	 * Arrays are replaced only if present, and a missing int key gives 0.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String[] tmpArray = savedInstanceState.getStringArray(KEY_EDIT_PASSCODE_ARRAY);
			if (tmpArray != null){
				mEditPasscode = tmpArray;
			}
			tmpArray = savedInstanceState.getStringArray(KEY_CONFIRM_PASSCODE_ARRAY);
			if (tmpArray != null) {
				mConfirmEditPasscode = tmpArray;
			}
			int tmpInt = savedInstanceState.getInt(KEY_CURRENT_EDIT_POS);
			if ( tmpInt != mCurrentEditPos){
				mCurrentEditPos = tmpInt;
			}
			tmpInt = savedInstanceState.getInt(KEY_MODE);
			if ( tmpInt != mMode){
				mMode = tmpInt;
			}
			tmpInt = savedInstanceState.getInt(KEY_EDIT_PASSCODE_TYPE);
			if (tmpInt != mEditPassType) {
				mEditPassType = tmpInt;
			}
			tmpInt = savedInstanceState.getInt(KEY_INCORRECT_PASSWORD_COUNT);
			if (tmpInt != mIncorrectPasswordCount) {
				mIncorrectPasswordCount = tmpInt;
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override 
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putStringArray(KEY_EDIT_PASSCODE_ARRAY, mEditPasscode);
			outState.putStringArray(KEY_CONFIRM_PASSCODE_ARRAY, mConfirmEditPasscode);
			outState.putInt(KEY_CURRENT_EDIT_POS, mCurrentEditPos);
			outState.putInt(KEY_MODE, mMode);
			outState.putInt(KEY_EDIT_PASSCODE_TYPE, mEditPassType);
			outState.putInt(KEY_INCORRECT_PASSWORD_COUNT, mIncorrectPasswordCount);
		}
		super.onSaveInstanceState(outState);
	}

	@Override 
	public void onBackPressed() {
		// Only enter mode reports failure on back; the other modes simply close.
		if (mMode == 0) {
			sendResultBroadcast(false);
		}
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Broadcasts unlocksuccess or unlockfail. On KitKat and later, set and unlock modes also
	 * notify the document provider's roots URI, because those modes add or remove the lock.
	 */
	private void sendResultBroadcast(boolean result) {
		String action = result ? "com.galdador.remotefiles.unlocksuccess" : "com.galdador.remotefiles.unlockfail";
		Intent intent = new Intent(action);
		sendBroadcast(intent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (mMode == 2 || mMode == 1) {
				this.getContentResolver().notifyChange(
					DocumentsContract.buildRootsUri("com.galdador.remotefiles.provider.remotefilesdocumentprovider"),
					null);
			}
		}
	}
	
	/**
	 * Joins the current array into a string and compares it, ignoring case, with mCode. It returns
	 * false when there is no array or no stored code.
	 */
	private boolean isPasscodeCorrect() {
		boolean result = false;
		
		String[] editPasscode = getCurrentEditPasscode();
		if (editPasscode == null || mCode == null) return result;
		
		String enteredCode = "";
		for (int i = 0; i < editPasscode.length; ++i) {
			enteredCode += editPasscode[i];
		}
		if (enteredCode.equalsIgnoreCase(mCode)) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Puts focus back on slot 0 and shows the other slots as empty. Only the images and the
	 * position change; callers clear the array contents where needed.
	 */
	private void resetPasscodeEditor() {
		mCurrentEditPos = 0;
		for(int i = 0; i < mPasscodeEditor.length; i++) {
			if (i == mCurrentEditPos) {
				mPasscodeEditor[i].setImageResource(R.drawable.psw_f);
			} else {
				mPasscodeEditor[i].setImageResource(R.drawable.psw_n);
			}
		}
	}
	
	/**
	 * True only when all four slot pairs are non-null and equal, so a partly filled entry never
	 * matches.
	 */
	private boolean isEditPasscodeCorrect() {
		boolean result = false;
		for(int i= 0; i < mEditPasscode.length; i++) {
			if (mEditPasscode[i] == null || mConfirmEditPasscode[i] == null || !mEditPasscode[i].equals(mConfirmEditPasscode[i])) {
				result = false;
				return result;
			}
		}
		result = true;
		return result;
	}
	/**
	 * Closes the waiting dialog and the screen when the logout-finished action arrives.
	 */
	private class LogoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (action.equals("com.galdador.cloudbaselib.action.ACTION_SETTING_LOGOUT_FINISH_DIALOG")) {
            	dismissSigningDialog();
            	finish();
            }
        }
    }
	/**
	 * Shows a one-button error dialog; callers here pass a null listener for the button.
	 */
	public QuestionDialog showErrorDialog(int titleResId, int messageResId, View.OnClickListener btnListener) {
        QuestionDialog pwdErrorDialog = new QuestionDialog(this, true);
        pwdErrorDialog.setDialogTitle(titleResId);
        pwdErrorDialog.setDialogMessage(messageResId);
        pwdErrorDialog.setDialogPositiveButtonText(R.string.ok);
        pwdErrorDialog.setPositiveButtonClickListener(btnListener);
        pwdErrorDialog.show();

        return pwdErrorDialog;
	}
}

/*
 * Collects a feedback form and hands it to SubmitLogService: a log upload toggle, an optional
 * email and free-text description. onCreateView inflates the form, wires the checkboxes, option
 * rows and submit button to one click listener, and prefills the email from the first device
 * account whose type contains a fixed account type string. Every checkbox change and description
 * edit recomputes the submit button through setSubmitButton. Submission happens only in sync mode,
 * and it then finishes the host activity.
 */
package com.galdador.cloudbaselib.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.service.SubmitLogService;
import com.galdador.cloudbaselib.utility.Sys;

public class FeedbackFragment extends Fragment {

    private static final String LOG_TAG = "FeedbackFragment";
    /**
     * Log upload starts checked, so the submit button is already enabled after setupUI, even with
     * an empty description.
     */
    private boolean mCheckedUploadLog = true;
    private boolean mCheckedEmail = false;
    private ImageView mUploadCheckView;
    private EditText mEmailAddr;
    private EditText mDescription;
    private Button mSubmitButton;
    private ImageView mEmailCheckView;
    private Activity mAttachedActivity;
    private int mAppType;
    private String mAppPackage;

    /**
     * Hides the keyboard for the description field before going back. The host must be a
     * SettingsDashboardActivity, or the cast fails.
     */
    private View.OnClickListener mOnBackActionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager inm = (InputMethodManager)
                    mAttachedActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inm.hideSoftInputFromWindow(mDescription.getWindowToken(), 0);
            ((SettingsDashboardActivity) getActivity()).onBackPressed();
        }
    };

    private View.OnClickListener mControlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int ViewId = v.getId();
            // The checkbox image and its option row flip the same flag, so tapping either one
            // toggles the option.
            if (ViewId == R.id.feedback_log_upload_check || ViewId == R.id.feedback_upload_option) {
                mCheckedUploadLog = !mCheckedUploadLog;
                setCheckBoxes(mUploadCheckView, mCheckedUploadLog);
            } else if (ViewId == R.id.feedback_email_check || ViewId == R.id.feedback_email_option) {
                mCheckedEmail = !mCheckedEmail;
                setCheckBoxes(mEmailCheckView, mCheckedEmail);
            } else if (ViewId == R.id.feedback_right_button) {
                // Outside sync mode a submit tap does nothing, even when the button is enabled.
                if (Sys.isSyncMode(mAttachedActivity)) {
                    boolean launch = false;
                    Intent intent = new Intent(mAttachedActivity, SubmitLogService.class);
                    // Get app's type when feedback fragment is displayed
                    intent.putExtra("setAppType", mAppType);
                    // launch becomes true from either a checked upload or a non-blank description,
                    // matching setSubmitButton. Example: with upload unchecked and a description
                    // of "  ", trimming leaves it empty, launch stays false, and no service
                    // starts.
                    if (true == mCheckedUploadLog) {
                        intent.putExtra("command",
                                    "uploadCcdLog");
                        launch = true;
                    }

                    // The email is added only when its box is checked and the trimmed text is
                    // non-empty. It never sets launch by itself.
                    if (true == mCheckedEmail) {
                        String email = mEmailAddr.getText().toString().trim();
                        if (email.length() > 0)
                            intent.putExtra("email", email);
                    }

                    String description =
                            mDescription.getText().toString().trim();
                    if (description.length() > 0) {
                        intent.putExtra("description", description);
                        launch = true;
                    }

                    // Finishing right after startService closes the feedback screen once the
                    // request is handed off.
                    if (true == launch){
                        mAttachedActivity.startService(intent);
                        mAttachedActivity.finish();
                    }
                }
            }
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setSubmitButton();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Must be set before setupUI, because setCheckBoxes uses the activity to get the input
        // method service.
        mAttachedActivity = getActivity();
        View v = inflater.inflate(R.layout.feedback_fragment, container, false);
        setupUI(v, null, null);

        mAppPackage = mAttachedActivity.getPackageName();
        // Read after setupUI. The value is used only when submit is tapped, so this order does not
        // affect building the form.
        mAppType = Sys.getAppType(mAppPackage);
        Log.d(LOG_TAG, "app package:" + mAppPackage + " type:" + mAppType);

        AccountManager accountMgr = AccountManager.get(mAttachedActivity);
        Account[] accounts = accountMgr.getAccounts();
        // Stops at the first matching account. With no match, the email box keeps the unchecked
        // state set in setupUI and the field stays invisible.
        for (Account acnt:accounts) {
            if (acnt.type.contains("com.galdador.accounts.ACERCLOUD")) {
                mEmailAddr.setText(acnt.name);
                mCheckedEmail = true;
                setCheckBoxes(mEmailCheckView, mCheckedEmail);
                break;
            }
        }
        return v;
    }

    private void setupUI(View ContainerView, String preDescription, String preEmail) {

        // mDescription and mSubmitButton are found before any setCheckBoxes call, because each of
        // those calls ends in setSubmitButton, which reads both.
        mEmailAddr = (EditText) ContainerView.findViewById(R.id.feedback_email);
        mDescription = (EditText) ContainerView.findViewById(R.id.feedback_description);
        // Each edit to the description re-evaluates the submit button through mTextWatcher.
        mDescription.addTextChangedListener(mTextWatcher);
        mSubmitButton = (Button) ContainerView.findViewById(R.id.feedback_right_button);
		mSubmitButton.setOnClickListener(mControlClickListener);
        // Starts disabled; each setCheckBoxes call below recomputes the state from the
        // log upload box and the description.
        mSubmitButton.setEnabled(false);

        mUploadCheckView = (ImageView) ContainerView.findViewById(R.id.feedback_log_upload_check);
        mUploadCheckView.setOnClickListener(mControlClickListener);
        setCheckBoxes(mUploadCheckView, mCheckedUploadLog);

        mEmailCheckView = (ImageView) ContainerView.findViewById(R.id.feedback_email_check);
        mEmailCheckView.setOnClickListener(mControlClickListener);
        setCheckBoxes(mEmailCheckView, mCheckedEmail);

        View v = ContainerView.findViewById(R.id.feedback_upload_option);
        v.setOnClickListener(mControlClickListener);

        v = ContainerView.findViewById(R.id.feedback_email_option);
        v.setOnClickListener(mControlClickListener);

        // onCreateView passes null for both, so neither prefill happens there.
        if (null != preDescription)
            mDescription.setText(preDescription);

        if (null != preEmail)
            mEmailAddr.setText(preEmail);
    }

    private void setCheckBoxes(ImageView checkbox, boolean checked) {
        checkbox.setImageResource(checked ? R.drawable.btn_check_on:
                R.drawable.btn_check_off);;

        int checkViewId = checkbox.getId();
        // Only the email checkbox changes field visibility. INVISIBLE keeps the field's space in
        // the layout, and the soft keyboard is hidden on every toggle, checked or not.
        if (checkViewId == R.id.feedback_email_check) {
            if (null != mEmailAddr)
                mEmailAddr.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            InputMethodManager imm = (InputMethodManager)
                    mAttachedActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(checkbox.getWindowToken(), 0);
        }
        setSubmitButton();
    }

    /**
     * Enabled by a checked log upload box or a non-blank description.
     */
    private void setSubmitButton() {
		boolean enabled = false;
		enabled = mCheckedUploadLog || (mDescription.getText().toString().trim().length() > 0);
        mSubmitButton.setTextColor(enabled ? Color.WHITE : Color.GRAY);
        mSubmitButton.setEnabled(enabled);
        Log.d(LOG_TAG, "setSubmitbutton enabled:" + enabled);
        return;
    }
}

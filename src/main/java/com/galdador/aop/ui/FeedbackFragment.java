/*
 * A feedback form with a description box, an email box and two toggles: one for uploading logs and
 * one for including the email. Each toggle flips its flag, swaps the check image and recomputes
 * whether Submit is enabled; the email toggle also shows or hides the email box. On Submit, the
 * click handler builds an intent for SubmitLogService from the flags and fields, validates the
 * email, and starts the service and finishes the activity only when there is a log upload or a
 * description to send. Meanwhile onCreateView starts SDK initialisation, and a successful result
 * prefills the email and sets mDas, which the Submit path then uses to report an event.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.cloudbaselib.service.SubmitLogService;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.aop.util.AopErrorCodes;

/**
 * Fragment that present feedback interface.
 */
public class FeedbackFragment extends Fragment {
    private static final String LOG_TAG = "FeedbackFragment";
    private Activity mAttachedActivity;
    private Button mSubmitButton;
    private RelativeLayout mBackButton;
    private EditText mEmailAddr;
    private EditText mDescription;
    private ImageView mUploadCheckView;
    /**
     * Both toggles start checked, so Submit is enabled on first display.
     */
    private boolean mCheckedUploadLog = true;
    private ImageView mEmailCheckView;
    private boolean mCheckedEmail = true;

    private CcdiClient mCcdiClient;
    private DataAccessService mDas;
    /**
     * Sent as the "setAppType" extra on every submit.
     */
    private int mAppType = 5;
    /**
     * Only logged in onCreateView.
     */
    private String mAppPackage = "com.galdador.ccd.service";

    /**
     * Shared by both check images, their option rows and the Submit button; the branch is chosen
     * by the clicked view's id.
     */
    private View.OnClickListener mControlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int ViewId = v.getId();
            if (ViewId == R.id.feedback_log_upload_check
                    || ViewId == R.id.feedback_upload_option) {
                // A tap on either the image or its row flips the same flag.
                mCheckedUploadLog = mCheckedUploadLog ? false : true;
                setCheckBoxes(mUploadCheckView, mCheckedUploadLog);
            } else if (ViewId == R.id.feedback_email_check
                    || ViewId == R.id.feedback_email_option) {
                mCheckedEmail = mCheckedEmail ? false : true;
                setCheckBoxes(mEmailCheckView, mCheckedEmail);
            } else if (ViewId == R.id.send_feedback_button) {
                // Submission goes ahead only when InnerUtil.isSyncMode reports true for the
                // activity; otherwise the click does nothing.
                if (!InnerUtil.isSyncMode(mAttachedActivity)) {
                    return;
                }
                // Set by a log upload or a non-empty description; an email on its own does not
                // start the service.
                boolean launch = false;
                Intent intent = new Intent(mAttachedActivity, SubmitLogService.class);
                intent.putExtra("setAppType", mAppType);
                if (true == mCheckedUploadLog) {
                    launch = true;
                    intent.putExtra("command", "uploadCcdLog");
                }

                // Each failed check shows an alert and returns, so nothing is sent and the form
                // stays open for correction.
                if (true == mCheckedEmail) {

                    // Check for email address
                    String email = mEmailAddr.getText().toString().trim();
                    if (email.length() == 0) {
                        L.i(LOG_TAG, "User email was empty");
                        // instruction is given for user to enter email
                        new MessageDialog(mAttachedActivity)
                                .setDialogTitle(android.R.string.dialog_alert_title)
                                .setDialogMessage(R.string.message_email_empty).show();
                        return;
                    }
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        L.i(LOG_TAG, "User email was not valid");
                        new MessageDialog(mAttachedActivity)
                                .setDialogTitle(android.R.string.dialog_alert_title)
                                .setDialogMessage(R.string.message_email_invalid).show();
                        return;
                    }
                    intent.putExtra("email", email);
                }
                String description = mDescription.getText().toString().trim();
                if (description.length() > 0) {
                    intent.putExtra("description", description);
                    launch = true;
                }
                // Reported on every click that passes validation; mDas stays null until SDK init
                // succeeds, in which case the event is skipped.
                if (mDas != null) {
                    mDas.reportEvent("appEventTracking",
                            "feedback_send", null);
                }

                // With upload unchecked and an empty description nothing starts, though
                // setSubmitButton keeps the button disabled in that state.
                if (true == launch) {
                    mAttachedActivity.startService(intent);
                    mAttachedActivity.finish();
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
            // Recomputes Submit after every edit of the description, the only field this watcher
            // is attached to.
            setSubmitButton();
        }
    };

    /**
     * On SDK_INIT_OK, prefills the email with the account user name and reports that the feedback
     * screen opened. Any other result leaves the fields untouched and mDas null.
     */
    private CcdiClient.OnSDKInitListener mOnSdkInitListener = new CcdiClient.OnSDKInitListener() {
        public void onResult(int result) {
            Log.i("FeedbackFragment", "onResult() result = " + result);
            if (result == AopErrorCodes.SdkInitResult.SDK_INIT_OK) {
                String name = null;
                try {
                    // A failure here only skips the prefill; the event report below still runs.
                    name = mCcdiClient.getUserName();
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }
                if (name != null) {
                    mEmailAddr.setText(name);
                }

                try {
                    // The value set here is the one the Submit click later reads.
                    mDas = mCcdiClient.getDataAccessService();
                    if (mDas != null) {
                        mDas.reportEvent("appEventTracking",
                                "feedback", null);
                    }
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Static method to obtain Fragment object instance.
     * 
     * @return the fragment object
     */
    public static Fragment getFragment() {
        return new FeedbackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be assigned before setupUI, because setCheckBoxes uses it to reach the input method
        // service.
        mAttachedActivity = getActivity();
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.aop_feedback_fragment, container, false);

        // setup UI listener and data
        setupUI(v, null, null);
        Log.d(LOG_TAG, "app package " + mAppPackage);
        // A new client is made each time the view is created; the init result arrives through
        // mOnSdkInitListener, and exceptions are only printed, leaving the email blank and mDas
        // null.
        mCcdiClient = new CcdiClient(getActivity());
        try {
            mCcdiClient.initSDK(mOnSdkInitListener, false);
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }

        dumpSdkAndAppVersion();
        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hide the soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses this fragment's view window token so the keyboard opened from these fields is
            // closed.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * Fields are found before setCheckBoxes runs, because it calls setSubmitButton, which reads
     * mDescription and mSubmitButton, and it needs mEmailAddr to set the email box's visibility.
     */
    private void setupUI(View ContainerView, String preDescription, String preEmail) {
        mEmailAddr = (EditText) ContainerView.findViewById(R.id.feedback_email);
        mDescription = (EditText) ContainerView.findViewById(R.id.feedback_description);
        mDescription.addTextChangedListener(mTextWatcher);

        mSubmitButton = (Button) ContainerView.findViewById(R.id.send_feedback_button);
        mSubmitButton.setOnClickListener(mControlClickListener);
        // Submit starts disabled; the setCheckBoxes calls below recompute it.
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

        // Both are null from onCreateView, so nothing is prefilled from here.
        if (preDescription != null) {
            mDescription.setText(preDescription);
        }

        if (preEmail != null) {
            mEmailAddr.setText(preEmail);
        }
    }

    private void setCheckBoxes(ImageView checkbox, boolean checked) {
        // Only the image shows the state; the boolean flags are held by the fragment.
        checkbox.setImageResource(checked ? R.drawable.aop_btn_check_on
                : R.drawable.aop_btn_check_off);

        int checkViewId = checkbox.getId();

        if (checkViewId == R.id.feedback_email_check) {
            if (mEmailAddr != null) {
                // INVISIBLE keeps the box's space in the layout, so the rows below do not move.
                mEmailAddr.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            }

            InputMethodManager imm = (InputMethodManager) mAttachedActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closes any keyboard left open for the email box when that toggle changes.
            imm.hideSoftInputFromWindow(checkbox.getWindowToken(), 0);
        }
        setSubmitButton();
    }

    private void setSubmitButton() {
        boolean enabled = false;

        // A checked log upload box or a description enables it; whitespace alone counts as empty.
        enabled = mCheckedUploadLog || mDescription.getText().toString().trim().length() > 0;
        // The text color changes together with the enabled state, so a disabled button also looks
        // inactive.
        mSubmitButton.setTextColor(enabled ? Color.WHITE : Color.GRAY);
        mSubmitButton.setEnabled(enabled);
        Log.d(LOG_TAG, "setSubmitbutton enabled:" + enabled);
    }

    private void dumpSdkAndAppVersion() {
        try {
            // Logs the app's version name next to a fixed SDK version string; a missing package is
            // only printed.
            String versionName = mAttachedActivity.getPackageManager()
                    .getPackageInfo(mAttachedActivity.getPackageName(), 0).versionName;

            L.i(LOG_TAG, "Portal Version: " + versionName + ", SDK version: 3.10.6.2001");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}

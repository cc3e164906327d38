package com.galdador.remotefiles.utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.remotefiles.R;

/**
 * The progress icon dialog definition.
 */
public class ProgressIconDialog extends Dialog {

    /** type definition */
    private TextView mTitle = null;
    private View mProgressArea = null;
    private TextView mProgressMessage = null;
    private TextView mDescriptionMessage = null;
    private Button mCancelBtn = null;
    private View.OnClickListener mOnClickListener = null;

    /**
     * This is the contructor of ProgressIconDialog.
     * @param context a context.
     */
    public ProgressIconDialog(Context context) {
        // The constructor runs initial() before returning, so every setter below can rely on the
        // views being bound; each view field is null until then.
        super(context, R.style.dialog_noborder);
        setCanceledOnTouchOutside(false);
        initial();
    }

    /**
     * Initial the dialog.
     */
    private void initial() {
        setContentView(R.layout.progress_icon_dialog);

        mTitle = (TextView) findViewById(R.id.dialog_text_title);
        mProgressArea = findViewById(R.id.dialog_progress_wrapper);
        mProgressMessage = (TextView) findViewById(R.id.dialog_progress_message);
        mDescriptionMessage = (TextView) findViewById(R.id.dialog_text_message);
        mCancelBtn = (Button) findViewById(R.id.dialog_button_cancel);
    }

    /**
     * Back dismisses the dialog first. The cancel listener is then called with mCancelBtn as the
     * view, so a handler treats back the same as a tap on cancel.
     */
    public void onBackPressed() {
        super.onBackPressed();

        // Only a listener given to setcancelBtnClickListener reaches here; one passed to
        // setButtonInfo(int, listener) is never called on back.
        if(mOnClickListener!=null) {
            mOnClickListener.onClick(mCancelBtn);
        }
    }

    /**
     * Set the dialog title.
     * @param title the title id
     */
    @Override
    public void setTitle(int title) {
        // This draws the title in the layout's own TextView, not the window title.
        mTitle.setText(title);
    }

    /**
     * Set the dialog title.
     * @param title a string for the dialog title.
     */
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /** 
     * Set the dialog progress message.
     * @param message a dialog message for the progress.
     */
    public void setProgressMessage(String message) {
        mProgressMessage.setText(message);
    }

    /** 
     * Show the progress icon.
     */
    public void setShowProgressIcon() {
        // The drawable of progressBar1 must be an AnimationDrawable, or the cast in run() throws.
        final ImageView progressBar = (ImageView) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);
        // The animation is started in a posted Runnable so it begins after the view is attached;
        // starting it before attachment may not animate.
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                ((AnimationDrawable) progressBar.getDrawable()).start();
            }
        });
    }

    /** 
     * Set the dialog button information.
     * @param resId the button text resource id.
     */
    public void setButtonInfo(int resId) {
        mCancelBtn.setText(resId);
    }
    
    public void setButtonInfo(int resId, final View.OnClickListener onClickListener) {
        mCancelBtn.setText(resId);
        mCancelBtn.setOnClickListener(onClickListener);
    }
    
    /**
     * Set the dialog message.
     * @param message a string for the dialog message.
     */
    public void setDescriptionMessage(String message) {
        mDescriptionMessage.setText(message);
    }

    /**
     * Set the dialog message.
     * @param messageId the message id
     */
    public void setDescriptionMessage(int messageId) {
        mDescriptionMessage.setText(messageId);
    }

    /**
     * Set dialog cancel button click listener
     * @param listener a listener for cancel button
     */
    public void setcancelBtnClickListener(View.OnClickListener listener) {
        // A null listener is ignored, so once a listener is set it cannot be cleared through this
        // method.
        if(listener!=null) {
            mOnClickListener = listener;
            mCancelBtn.setOnClickListener(listener);
        }
    }
}

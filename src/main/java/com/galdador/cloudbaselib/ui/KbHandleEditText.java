/*
 * EditText that can show the soft keyboard on request even before it has focus, and hides the
 * keyboard when focus leaves. showSoftKeyBoard posts the show right away when focused; otherwise
 * it records a pending request and asks for focus, and the focus listener then carries the request
 * out. hideSoftKeyBoard cancels any pending request.
 */
package com.galdador.cloudbaselib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KbHandleEditText extends EditText  {

    /**
     * Set when a show is requested without focus; cleared when focus arrives or a hide is
     * requested.
     */
    private boolean mReqShowKeyBoard = false;
    private InputMethodManager mInm;

    public KbHandleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public KbHandleEditText(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public KbHandleEditText(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // Every constructor runs this, so the focus listener is always installed; setting another
        // focus listener from outside would replace it and disable this handling.
        mInm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.setOnFocusChangeListener(mFocusChangeListener);
    }

    private Runnable mShowKeyBoard = new Runnable()   {
        public void run() {
            if (mInm != null) {
                mInm.showSoftInput(KbHandleEditText.this, 0);
            }
        }
    };

    private Runnable mHideKeyBoard = new Runnable() {
        public void run() {
            if (mInm != null) {
                mInm.hideSoftInputFromWindow(KbHandleEditText.this.getWindowToken(), 0);
            }
        }
    };

    // shows a keyboard requested before focus arrived, hides it when focus leaves
    private OnFocusChangeListener mFocusChangeListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (mReqShowKeyBoard) {
                    mReqShowKeyBoard = false;
                    // The request is consumed before posting, with the same 200 ms delay the
                    // focused path uses.
                    postDelayed(mShowKeyBoard, 200);
                }
            } else {
                // Focus loss hides the keyboard at once, using this view's window token.
                mHideKeyBoard.run();
            }
        }
    };

    public void hideSoftKeyBoard() {
        // Clearing the flag stops a pending show from firing on a later focus gain.
        mReqShowKeyBoard = false;
        post(mHideKeyBoard);
    }

    public void showSoftKeyBoard() {
        if (isFocused()) {
            postDelayed(mShowKeyBoard, 200);
        } else {
            mReqShowKeyBoard = true;
            requestFocus();
        }
    }
}

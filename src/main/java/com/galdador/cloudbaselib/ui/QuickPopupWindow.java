package com.galdador.cloudbaselib.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the anchored popups: owns the PopupWindow; subclasses build the content and place it.
 * A touch outside the popup closes it.
 */
public class QuickPopupWindow {
    protected View mAnchorView;
    protected PopupWindow mWindow;
    protected WindowManager mWindowManager;
    private View mRootView;
    private Drawable mBackground;

    public QuickPopupWindow(View anchor) {
        mAnchorView = anchor;
        mWindow = new PopupWindow(anchor.getContext());
        mWindowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
        onCreate();
    }

    protected void onCreate() {
    }

    protected void onShow() {
    }

    protected void preShow() {
        onShow();
        mWindow.setBackgroundDrawable(mBackground != null ? mBackground : new ColorDrawable(0));
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setContentView(mRootView);
    }

    public void setBackgroundDrawable(Drawable background) {
        mBackground = background;
    }

    public void setContentView(View root) {
        mRootView = root;
        mWindow.setContentView(root);
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    public boolean isShowing() {
        return mWindow.isShowing();
    }
}

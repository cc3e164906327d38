package com.galdador.remotefiles.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galdador.aop.debug.L;
import com.galdador.remotefiles.R;

/**
 * Base for banners inflated into the shared banner_layout_include container. mIsShow tracks
 * whether this banner's root view is visible.
 */
public abstract class Bannerbase {

    private final String TAG = "Bannerbase";

    protected Activity mActivity = null;

    //Control to show close button or not
    protected boolean mIsShowRemindBtn = true;

    private int mBannerLayout;
    private int mBannerLayoutRootResId;

    //Flag of show banner or not
    private boolean mIsShow = false;

    protected View.OnTouchListener mExternalOnTouchListener = null;

    protected View.OnClickListener mCloseBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only hides the view; BannerManager's record of the current banner is left unchanged.
            hide();
        }
    };

    protected View.OnTouchListener mBannerTouchDisableListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Swallows every touch so nothing behind the banner reacts.
            return true;
        }
    };

    public Bannerbase(Context context, int bannerLayout, int bannerLayoutRootResId) {
        // The context must be an Activity, or the cast throws. With a null context the layout ids
        // stay 0.
        mActivity = (Activity)context;
        if(mActivity != null) {
            mBannerLayout = bannerLayout;
            mBannerLayoutRootResId = bannerLayoutRootResId;
        }
    }

    /**
     * Replaces whatever banner is in the shared container with this one. The new view stays hidden
     * unless this banner was already showing.
     */
    protected void loadBannerView() {
        RelativeLayout bannerLayout = (RelativeLayout) mActivity.findViewById(R.id.banner_layout_include);
        bannerLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View bannerView = inflater.inflate(mBannerLayout, null);

        if (bannerView != null) {
            // The inflated view takes the container's width and height.
            bannerLayout.addView(bannerView, new RelativeLayout.LayoutParams(bannerLayout.getLayoutParams().width, bannerLayout.getLayoutParams().height));
            if(!mIsShow) {
                ViewGroup banner = (ViewGroup) mActivity.findViewById(mBannerLayoutRootResId);
                if (banner != null) {
                    banner.setVisibility(View.GONE);
                }
            }
            bannerLayout.bringToFront();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        //Reload content only for portrait or landscape orientation
        if ((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                && mActivity != null) {
            // A hidden banner is not rebuilt; it is inflated again the next time it is shown.
            if(mIsShow) {
                loadBannerView();
                setupUI();
                if(mIsShow) {
                    show();
                }
            }
        }
    }

    protected abstract void setBannerDesctiption(String description);

    protected abstract void setupUI();

    /**
     * mIsShow changes only when the root view is found, so a missing layout leaves isShow false.
     */
    protected void show() {
        ViewGroup banner = (ViewGroup) mActivity.findViewById(mBannerLayoutRootResId);
        if (banner != null) {
            banner.setVisibility(View.VISIBLE);
            banner.bringToFront();
            mIsShow = true;
        }else{
            L.e(TAG,"Not found layout, id:" + mBannerLayoutRootResId);
        }
    }

    protected void hide() {
        ViewGroup banner = (ViewGroup)mActivity.findViewById(mBannerLayoutRootResId);
        if(banner != null) {
            banner.setVisibility(View.GONE);
            mIsShow = false;
        }
    }

    /**
     * After this the container is empty, so showing again needs loadBannerView first.
     */
    protected void closeBanner() {
        hide();
        RelativeLayout bannerLayout = (RelativeLayout) mActivity.findViewById(R.id.banner_layout_include);
        if(bannerLayout!= null) {
            bannerLayout.removeAllViews();
        }
    }

    /**
     * Toggling the visibility of a showing banner forces a new measure of its width and height; a
     * hidden banner is left alone.
     */
    protected void invalidate() {
        //Re-calculate the width & height of banner
        if(mIsShow) {
            hide();
            show();
        }
    }

    public boolean isShow() {
        return mIsShow;
    }

    protected void setExternalOnTouchListener(View.OnTouchListener onTouchListener) {
        mExternalOnTouchListener = onTouchListener;
    }
}

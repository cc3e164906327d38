package com.galdador.remotefiles.utility;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.remotefiles.R;

/**
 * Banner with a title, a description and a left function button, optionally paired with a progress
 * image.
 */
public class BannerSharing extends Bannerbase {

    //Vars of banner
    private String mTitle = "";
    private String mDescription = "";

    //Vars of left-func
    private View mWrapperFunc = null;
    private ImageView mImgFunc = null;
    private ImageView mImgProgress = null;
    private int mFuncResId = 0;
    private View.OnClickListener mOnFuncClickListener = null;

    public BannerSharing(Context context, int bannerLayout, int bannerLayoutRootResId) {
        super(context, bannerLayout, bannerLayoutRootResId);
    }

    public void setTitle(String title) {
        // The value is stored as well as shown, so it survives a reload of the banner view.
        mTitle = title;
        TextView txtTitle = (TextView)mActivity.findViewById(R.id.text_title);
        if(txtTitle != null) {
            txtTitle.setText(mTitle);
        }
    }

    @Override
    public void setBannerDesctiption(String description) {
        mDescription = description;

        TextView txtDescription = (TextView)mActivity.findViewById(R.id.text_description);
        if(txtDescription != null) {
            txtDescription.setText(mDescription);
        }
    }

    @Override
    protected void setupUI() {

        ViewGroup banner = (ViewGroup) mActivity.findViewById(R.id.banner_layout_include);
        if (banner != null) {
            // Clears any touch listener the remind banner put on the shared container.
            banner.setOnTouchListener(null);
        }

        TextView txtTitle = (TextView)mActivity.findViewById(R.id.text_title);
        if(txtTitle != null) {
            txtTitle.setText(mTitle);
            txtTitle.invalidate();
        }

        TextView txtDescription = (TextView)mActivity.findViewById(R.id.text_description);
        if(txtDescription != null) {
            txtDescription.setText(mDescription);
            txtDescription.invalidate();
        }

        //init view of left-func
        mWrapperFunc = mActivity.findViewById(R.id.wrapper_left_func);
        // The click listener is attached only here, so setOnFuncClickListener takes effect at the
        // next setupUI.
        if(mOnFuncClickListener != null) {
            mWrapperFunc.setOnClickListener(mOnFuncClickListener);
        }
        mImgFunc = (ImageView)mActivity.findViewById(R.id.img_left_func);
        mImgProgress = (ImageView)mActivity.findViewById(R.id.img_progress);
        // The views were just looked up again, because a reload replaces them; reapply the stored
        // icon to them.
        setFuncResource();
    }

    /**
     * Before the first setupUI the views are null, so the id is only stored.
     */
    public void setFuncResId(int resId) {
        mFuncResId = resId;
        setFuncResource();
    }

    private void setFuncResource() {
        if(mImgFunc != null && mWrapperFunc != null) {
            // Zero means no function: the icon and the progress image are both hidden.
            if(mFuncResId != 0) {
                // The wrapper's tag carries the current icon res id.
                mWrapperFunc.setTag(mFuncResId);
                mImgFunc.setImageResource(mFuncResId);
                mImgFunc.setVisibility(View.VISIBLE);

                if(mImgProgress != null) {
                    // The progress image is shown only alongside the cancel icon.
                    if(mFuncResId != R.drawable.sel_cancel_btn) {
                        mImgProgress.setVisibility(View.GONE);
                    } else {
                        mImgProgress.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                mImgFunc.setVisibility(View.GONE);
                if(mImgProgress != null) {
                    mImgProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setOnFuncClickListener(View.OnClickListener onFuncClickListener) {
        mOnFuncClickListener = onFuncClickListener;
    }

    /**
     * Does nothing until setupUI has found the progress view.
     */
    public void setProgress(int percentage) {
        if(mImgProgress != null) {
            mImgProgress.setImageResource(Utils.getProgressImage(percentage));
        }
    }
}

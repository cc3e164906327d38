/*
 * Runs a banner that reminds the user to purchase. Its description text and close-button click
 * handler are first only stored, and setupUI later applies them to views looked up in the host
 * activity, so the setters must run before setupUI. Each view lookup is null-checked, so a layout
 * missing one of the ids skips that step without error.
 */
package com.galdador.remotefiles.utility;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdador.remotefiles.R;

public class BannerRemindPurchase extends Bannerbase {

    /**
     * Read only in setupUI; if it is still null there, the close group gets a null click listener.
     */
    private View.OnClickListener mBannerCloseBtnListener = null;

    private String mBannerDescription = null;

    public BannerRemindPurchase(Context context, int bannerLayout, int bannerLayoutRootResId) {
        super(context, bannerLayout, bannerLayoutRootResId);

    }

    // Consumes touches on the banner unless an external listener is set
    private View.OnTouchListener mBannerTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Returning true marks every touch as handled, so it does not pass through to views
            // underneath.
            return true;
        }
    };

    @Override
    protected void setBannerDesctiption(String msg) {
        // The text reaches the screen only on the next setupUI call.
        mBannerDescription = msg;
    }

    @Override
    protected void setupUI() {

        ViewGroup closeBtn = (ViewGroup) mActivity.findViewById(R.id.banner_cancel_group);
        if (null != closeBtn) {
            closeBtn.setOnClickListener(mBannerCloseBtnListener);
        }
        ViewGroup bannerLayout = (ViewGroup) mActivity.findViewById(R.id.banner_layout_include);
        if (null != bannerLayout) {
            // A listener inherited from Bannerbase, when set, replaces the default consumer
            // entirely.
            if (null != mExternalOnTouchListener) {
                bannerLayout.setOnTouchListener(mExternalOnTouchListener);
            } else {
                bannerLayout.setOnTouchListener(mBannerTouchListener);
            }

        }

        if (null != mBannerDescription) {
            setBannerDesctiption(mBannerDescription);
        }

        TextView bannerText = (TextView) mActivity.findViewById(R.id.banner_text);
        if (null != bannerText) {
            // A null description is passed through unchanged when none was set.
            bannerText.setText(mBannerDescription);
            bannerText.invalidate();
        }
    }

    /**
     * Only takes effect if called before setupUI, since the listener is attached there.
     */
    protected void setBannerCloseBtnListener(View.OnClickListener listener) {
        mBannerCloseBtnListener = listener;
    }

}

package com.galdador.remotefiles.utility;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdador.cloudbaselib.activity.ConnectDeviceActivity;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.MainActivity;

/**
 * Sign-in reminder banner; its text is stored by setBannerDesctiption and applied in setupUI.
 */
public class BannerRemind extends Bannerbase {

    private String mBannerDescription = null;

    public BannerRemind(Context context, int bannerLayout, int bannerLayoutRootResId) {
        super(context, bannerLayout, bannerLayoutRootResId);
    }

    @Override
    protected void setBannerDesctiption(String description) {
        mBannerDescription = description;
    }

    @Override
    protected void setupUI() {
        ViewGroup banner = (ViewGroup) mActivity.findViewById(R.id.banner_layout_include);
        if (banner != null) {
            // The shared banner container gets this listener, so taps anywhere on it act as the
            // reminder action.
            banner.setOnTouchListener(mBannerTouchListener);
        }
        if (mBannerDescription != null) {
            setBannerDesctiption(mBannerDescription);
        }

        TextView txtDescription = (TextView) mActivity.findViewById(R.id.banner_text);
        if (txtDescription != null) {
            // A null description leaves the text view empty.
            txtDescription.setText(mBannerDescription);
            txtDescription.invalidate();
        }
    }

    View.OnTouchListener mBannerTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(mActivity != null) {
                // Acting only on ACTION_UP runs the action once per tap. Returning true consumes
                // every event, so views underneath never receive it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The cast below requires the banner to be created with a MainActivity.
                    if(Sys.isSignedInAcerCloud(mActivity)) {
                        Intent intent = new Intent(mActivity, ConnectDeviceActivity.class);
                        mActivity.startActivity(intent);
                    } else {
                        ((MainActivity)mActivity).doSignInAfterSignInLater(1);
                    }
                }
            }
            return true;
        }
    };
}

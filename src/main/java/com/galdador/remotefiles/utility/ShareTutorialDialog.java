/*
 * Shows a full-window tutorial overlay for file sharing, with a title, a description and an OK
 * button, all built in code rather than from a layout. The constructor measures the content at
 * screen width, then places it vertically next to a list item whose top and height the caller
 * passes in. The tip goes below the item in the upper half of the screen and above it otherwise.
 * The dialog cannot be cancelled, so closing it is left to the OK listener.
 */
package com.galdador.remotefiles.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.remotefiles.R;

public class ShareTutorialDialog extends Dialog {

    private Activity mActivity = null;
    private LinearLayout mRootView = null;

    public ShareTutorialDialog(Activity activity, int listPosY, int listHeight,
            View.OnClickListener onOKClickListener) {
        super(activity, R.style.Theme_AppCompat_NoActionBar);

        mActivity = activity;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(
                mActivity.getResources().getColor(R.color.wizard_dialog_background)));

        // Top-left gravity makes the setY offset below count from the top of the window.
        getWindow().getAttributes().gravity = Gravity.TOP | Gravity.LEFT;
        setCancelable(false);

        mRootView = new LinearLayout(mActivity);
        mRootView.setOrientation(LinearLayout.VERTICAL);
        int side = dpToPx(30);
        mRootView.setPadding(side, 0, side, side);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = dpToPx(10);
        params.setMargins(0, margin, 0, margin);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        TextView textTitle = new TextView(mActivity);
        textTitle.setText(R.string.new_feature_tip_title);
        textTitle.setTextColor(Color.WHITE);
        textTitle.setTextSize(18);
        textTitle.setTypeface(Typeface.DEFAULT_BOLD);
        textTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        mRootView.addView(textTitle, params);

        TextView textDescription = new TextView(mActivity);
        textDescription.setText(R.string.share_file_description);
        textDescription.setTextColor(Color.GRAY);
        textDescription.setTextSize(13);
        textDescription.setGravity(Gravity.CENTER_HORIZONTAL);
        mRootView.addView(textDescription, params);

        Button button = new Button(mActivity);
        button.setText(R.string.wizard_got_it);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.sel_btn_drawer);
        button.setOnClickListener(onOKClickListener);
        mRootView.addView(button, params);

        // Measured before the view is attached, because its height is needed to place the tip
        // above the anchor; the width is fixed to the screen width and the height is
        // unconstrained.
        mRootView.measure(View.MeasureSpec.makeMeasureSpec(
                mActivity.getWindowManager().getDefaultDisplay().getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int offset = (int) (25 * Graphic.getDensity(mActivity));
        int rootHeight = mRootView.getMeasuredHeight();
        int screenHeight = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        // The anchor sits offset pixels above the bottom of the list item. Example: listPosY 100,
        // listHeight 200 and density 2 give an offset of 50 and a posY of 250; on a 1920-pixel
        // screen, 250 is in the upper half, so posY becomes 450.
        int posY = listPosY + listHeight - offset;
        if (posY < screenHeight / 2) {
            // Show tool tip under menu button
            posY += listHeight;
        } else {
            // Show tool tip above menu button
            posY -= rootHeight;
        }
        mRootView.setY(posY);
        setContentView(mRootView);
    }

    /**
     * Uses the system display density, while the offset above uses Graphic.getDensity for the
     * activity.
     */
    private int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}

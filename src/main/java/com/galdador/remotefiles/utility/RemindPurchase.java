/*
 * Drives a purchase-reminder panel that lives in the host activity's layout. It can show the
 * panel, optionally sliding it up from the bottom edge, hide it, and set its message and action
 * button. Views are looked up by id on every call, so the setters cache the last description,
 * button title and listener in fields. After onConfigurationChanged reinflates the panel, setupUI
 * reapplies those cached values. The constructor casts the context, so callers must pass an
 * Activity.
 */
package com.galdador.remotefiles.utility;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.remotefiles.R;

/*
 * UI component that reminds the user to purchase
 */
public class RemindPurchase {

	private Activity mActivity;
	private boolean mIsShow = false;
	private boolean mIsShowRemindBtn = true;
	OnClickListener mCloseBtnListener =  new OnClickListener() {
        
        @Override
        public void onClick(View v) { 
            hide();
        }
    };
	
	/**
	 * Returning true consumes every touch on the panel, so touches do not reach views lying behind
	 * it.
	 */
	OnTouchListener mLinearLayoutListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	
	private OnClickListener mRemindPurchaseBtnListener = null;
	private String mRemindPurchaseDescrption = null;
    private String  mRemindPurchaseBtnTitle  = null;
	public RemindPurchase(Context context)
	{
		// A non-Activity context fails on this cast; a null context skips wiring the views.
		mActivity = (Activity) context;
		if (mActivity != null)
		{
			setupUI();
		}
		
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only reacts while the panel is showing, and only for portrait or landscape.
		if ( (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) &&
			 mActivity!=null && mIsShow )
		{
			RelativeLayout layout = (RelativeLayout)mActivity.findViewById(R.id.remind_purchase_include);
			// The old children are discarded and a fresh layout is inflated, sized from the
			// container's own layout params.
			layout.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View remindPuchaseView = inflater.inflate(R.layout.remind_purchase, null);
			layout.addView(remindPuchaseView,
			                new RelativeLayout.LayoutParams(
			                        layout.getLayoutParams().width, layout.getLayoutParams().height));
			layout.bringToFront();
			// The new views have no listeners or text yet, so the cached values are reapplied
			// here.
			setupUI();
			
	        // The hidden-button state has to be reapplied explicitly, because setupUI does not
	        // touch visibility.
	        if (!mIsShowRemindBtn)
	        {
	        	setRemindPurchaseBtn(null, null);
	        }
			
			if(mIsShow)
				show(true);
		}
	}
	
	public void setRemindPurchaseBtn(String title, OnClickListener listener)
	{ 
	    Button actionBtn = (Button) mActivity.findViewById(R.id.remind_btn_action);
	    LinearLayout layoutActionBtn = (LinearLayout) mActivity
	            .findViewById(R.id.layout_remind_btn_action);
	    if (actionBtn != null && layoutActionBtn != null)
	    {   
	        // Passing null for both title and listener is the signal to hide the button row; any
	        // other combination shows it.
	        if (title == null && listener == null)
	        {
	            actionBtn.setVisibility(View.GONE);
	            layoutActionBtn.setVisibility(View.GONE);
	            mIsShowRemindBtn = false;
	        }
	        else 
	        {
	            actionBtn.setVisibility(View.VISIBLE);
	            layoutActionBtn.setVisibility(View.VISIBLE);
	            mIsShowRemindBtn = true;
	            actionBtn.setText(title);
	            mRemindPurchaseBtnTitle = title;
	            // A title with a null listener, such as ("Buy", null), only changes the text; the
	            // previously set listener stays attached and cached.
	            if (listener != null)
	            {
	                actionBtn.setOnClickListener(listener);
	                mRemindPurchaseBtnListener = listener;
	            }
	        }
	    }
	}
	
	public void setRemindPurchaseDesctiption(String desctiption)
	{
		TextView textDescription = (TextView) mActivity.findViewById(R.id.remind_message);
		// The text is cached only when the view exists, so a call made before the layout is
		// present is lost.
		if (textDescription != null)
		{
			textDescription.setText(desctiption);
			mRemindPurchaseDescrption = desctiption;
		}
	}
	
	public void show(boolean showAnimation)
	{
		LinearLayout linearLayout = (LinearLayout) mActivity.findViewById(R.id.remind_purchase_group);
		
		if (linearLayout != null)
		{
			linearLayout.setVisibility(View.VISIBLE);
			mIsShow = true;

			if(showAnimation)
			{
				// The slide starts one screen height below the resting place; with a height of
				// 1920 px, translationY animates from 1920 to 0 over 3000 ms.
				final Display display = mActivity.getWindowManager().getDefaultDisplay();
				int y = 0;
				
				if (android.os.Build.VERSION.SDK_INT >= 13)
				{
					Point size = new Point();
					display.getSize(size);
					y = size.y;
				}
				else 
				{
					y = display.getHeight();
				}
				
				// Below API 11 the panel just becomes visible, without animation.
				if (android.os.Build.VERSION.SDK_INT >= 11)
				{
					ObjectAnimator anim = ObjectAnimator.ofFloat(linearLayout, "translationY", y, 0);
					anim.setDuration(3000);
					anim.start();
				}
			}
		}
	}
	
	public void hide()
	{
		LinearLayout linearLayout = (LinearLayout) mActivity.findViewById(R.id.remind_purchase_group);
		if (linearLayout != null)
		{
			linearLayout.setVisibility(View.GONE);
			mIsShow = false;
		}
	}
	
	/**
	 * Does nothing while hidden; otherwise it replays show, for example to rerun the slide-in.
	 */
	public void invalidate(boolean showAnimation)
	{
		if (mIsShow)
		{
			hide();
			show(showAnimation);
		}
	}
	
	public boolean isShow()
	{
		return mIsShow;
	}
	
	private void setupUI()
	{
		ImageView closeBtn = (ImageView) mActivity.findViewById(R.id.remind_close);
		if(closeBtn != null)
			closeBtn.setOnClickListener(mCloseBtnListener);
		
		LinearLayout linearLayout = (LinearLayout) mActivity.findViewById(R.id.remind_purchase_group);
		if (linearLayout != null)
		{
			linearLayout.setOnTouchListener(mLinearLayoutListener);
		}
		
		Button actionbtn = (Button) mActivity.findViewById(R.id.remind_btn_action);
		// A cached title is restored only together with a cached listener.
		if (mRemindPurchaseBtnListener != null && actionbtn != null)
		{
			actionbtn.setOnClickListener(mRemindPurchaseBtnListener);
			if(mRemindPurchaseBtnTitle != null)
			    actionbtn.setText(mRemindPurchaseBtnTitle);
		}
		if (mRemindPurchaseDescrption != null)
		{
			setRemindPurchaseDesctiption(mRemindPurchaseDescrption);
		}
	}
}

/*
 * Holds the display data, listeners and flags for one entry of a quick-action popup, which reads
 * them back through the getters. Setters only store values, except setTitle(), which also rewrites
 * the title text in the view bound through setView(). Items sort by title ignoring case.
 */
package com.galdador.cloudbaselib.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.galdador.cloudbaselib.R;

public class QuickActionItem implements Comparable<QuickActionItem> {

    private Drawable mIcon;
    private String mTitle;
    private float mTextSize = 18.0f;
    private int mBackgroundColor = -1;
    private int mTitleColor = -1;
    private ColorStateList mTitleColorStateList = null;
    private QuickActionPopupWindow.OnQuickItemClickListener mListener;
    private QuickActionPopupWindow.OnQuickItemCheckBoxClickListener mCheckListener;
    private int mId;
    /**
     * Set by setView(); while null, setTitle() only stores the text.
     */
    private View mView;
    private Object mTag;
    private boolean mChecked = false;
    private boolean mEnable = true;

    public QuickActionItem() {

    }

    public QuickActionItem(Drawable icon) {
        mIcon = icon;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setTitle(String title) {
        mTitle = title;
        if (mView != null) {
            // The bound view may have no title view, in which case only the stored title changes.
            TextView textView = (TextView) mView.findViewById(R.id.quick_action_title);
            if (textView != null)
                textView.setText(mTitle);
        }
    }

    public String getTitle() {
        return mTitle;
    }
    
    public void setTextSize(float textSize) {
        mTextSize = textSize;
    }

    public float  getTextSize() {
        return mTextSize;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }
   
    public int getBackgroundColor() {
        
        return mBackgroundColor;
    }
 
    public void setTitleColor(int color) {
        mTitleColor = color;
    }
    
    public int getTitleColor() {
        
        return mTitleColor;
    }
    
    public void setTitleColorStateList(ColorStateList stateList) {
        mTitleColorStateList = stateList;
    }
    
    public ColorStateList getTitleColorStateList() {
        
        return mTitleColorStateList;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setView(View view) {
        mView = view;
    }

    public void setOnClickListener(QuickActionPopupWindow.OnQuickItemClickListener listener) {
        mListener = listener;
    }

    public void setOnQuickItemCheckBoxClickListener(
            QuickActionPopupWindow.OnQuickItemCheckBoxClickListener listener) {
        mCheckListener = listener;
    }

    public QuickActionPopupWindow.OnQuickItemCheckBoxClickListener getOnQuickItemCheckBoxClickListenerr() {
        return mCheckListener;
    }

    public boolean getChecked() {
        return mChecked;
    }

    /**
     * Returns this so the call can be chained, as in new QuickActionItem().setChecked(true).
     */
    public QuickActionItem setChecked(boolean checked) {
        mChecked = checked;
        return this;
    }

    /**
     * Flips the flag and returns the new state: an unchecked item becomes checked and true is
     * returned.
     */
    public boolean changeCheckedStatus() {
        mChecked = !mChecked;
        return mChecked;
    }

    public QuickActionPopupWindow.OnQuickItemClickListener getListener() {
        return mListener;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }
    
    @Override
    public int compareTo(QuickActionItem another) {
        // Case is ignored, so "apple" sorts before "Banana" and "Music" compares equal to "music".
        return mTitle.compareToIgnoreCase(another.mTitle) ;
    }
    
    public void setEnable(boolean enable) {
        mEnable = enable;
        
    }
    
    public boolean isEnable() {
        
        return mEnable;
    }
}

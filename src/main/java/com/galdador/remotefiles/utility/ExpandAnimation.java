/*
 * Animates a list row open or closed over 300 ms by moving its bottom margin between zero and
 * minus its height. On the first frame it checks whether an expanding view would reach below the
 * list. If it would, the margin steps are skipped, the view jumps to its final state and the list
 * scrolls by the overflow. The constructor installs its own scroll listener on the list, replacing
 * the current one, and that listener zeroes the pending scroll distance.
 */
package com.galdador.remotefiles.utility;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galdador.cloudbaselib.utility.Graphic;

public class ExpandAnimation extends Animation {
    private static final int ANIMATION_TOTAL_TIME = 1000;
    private static final int ANIMATION_DURATION = 300;
    private View mAnimatedView = null;
    private LinearLayout.LayoutParams mViewLayoutParams = null;
    private int mMarginStart = 0;
    private int mMarginEnd = 0;
    private boolean mIsVisibleOri=false;
    private boolean mEnded = false;
    private boolean mIsStopAnim = false;
    private ListView mListView = null;
    private int mScrollDist = 0;
    private boolean mCheckedScroll = false;
    
    /**
     * Zeroing mScrollDist on any scroll-state change stops later frames from repeating
     * smoothScrollBy once scrolling has begun.
     */
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        public void onScrollStateChanged(AbsListView view, int scrollState){
            mScrollDist=0;
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    /** 
     * Initialize the animation 
     * @param animationView The layout we want to change. 
     * @param listView The list containing the layout.
     */

    public ExpandAnimation(View animationView, ListView listView) {
        setDuration(ANIMATION_DURATION);
        mAnimatedView = animationView;
        mListView = listView;
        mViewLayoutParams = (LinearLayout.LayoutParams) mAnimatedView
                .getLayoutParams();
        mIsVisibleOri=(mAnimatedView.getVisibility()==View.VISIBLE);
        mMarginStart = mViewLayoutParams.bottomMargin;
        // A margin of 0 means the view is showing, so it collapses to minus its height; any other
        // margin expands to 0. Example: height 120, margin 0 gives end -120.
        mMarginEnd = (mMarginStart == 0 ? (0 - mAnimatedView.getHeight())
                : 0);
        // Made visible before the first frame so an expansion can be seen; a view that was visible
        // at the start is set GONE when the animation ends.
        mAnimatedView.setVisibility(View.VISIBLE);
        mListView.setOnScrollListener(mOnScrollListener);
    }

    /**
     * Each frame sets bottomMargin = start + (end - start) * t; with start -120, end 0 and t 0.5
     * the margin is -60.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if(!mCheckedScroll){
            mIsStopAnim = isScrollList();
            mCheckedScroll = true;
        }
        if (interpolatedTime < 1.f && !mIsStopAnim) {
            mViewLayoutParams.bottomMargin = mMarginStart
                    + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
            mAnimatedView.requestLayout();
        } else if (!mEnded) {
            mEnded = true;
            mViewLayoutParams.bottomMargin = mMarginEnd;
            mAnimatedView.requestLayout();
            if (mIsVisibleOri) {
                mAnimatedView.setVisibility(View.GONE);
            }
        }       
        if(mIsStopAnim || mEnded){     
            scrollListview();
            mListView.invalidateViews();
        }
    }
    
    /**
     * Only for views that start hidden: measures how far the view's bottom on screen (y + height)
     * passes the list's bottom. The list's bottom is estimated as a 25 dp status bar plus the
     * action bar height plus the list's y and measured height. A positive distance means overflow.
     */
    private boolean isScrollList(){
        boolean isScroll=false;
        if(!mIsVisibleOri){
        	int[] location=new int[2];
        	mAnimatedView.getLocationOnScreen(location);
            int sheightStatus = (int)(25 * Graphic.getDensity(mAnimatedView.getContext())); 
            int sheightAction = Utils.getActionBarHeight(mAnimatedView.getContext());
            int listHeight = (int) (sheightStatus + sheightAction + mListView.getY() + mListView.getMeasuredHeight());
            mScrollDist=location[1] + mAnimatedView.getHeight() - listHeight;
            isScroll=(mScrollDist>0?true:false);
        }
        return isScroll;
    }
    
    private void scrollListview(){
        if(mScrollDist>0)  mListView.smoothScrollBy(mScrollDist, 300);
    }
}

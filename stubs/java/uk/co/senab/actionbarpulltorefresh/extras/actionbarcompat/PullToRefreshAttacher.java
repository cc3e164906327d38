package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import java.util.WeakHashMap;

/**
 * Stand-in for the ActionBar-PullToRefresh library (not served by any registry): only the members
 * the app calls. A downward drag of a registered view that starts at its top starts a refresh;
 * setRefreshComplete() ends it.
 */
public class PullToRefreshAttacher implements View.OnTouchListener {

    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    private static final WeakHashMap<Activity, PullToRefreshAttacher> ATTACHERS = new WeakHashMap<Activity, PullToRefreshAttacher>();

    private final WeakHashMap<View, OnRefreshListener> mViews = new WeakHashMap<View, OnRefreshListener>();
    private final int mTouchSlop;
    private float mDownY = -1;
    private boolean mRefreshing = false;

    private PullToRefreshAttacher(Activity activity) {
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop() * 4;
    }

    public static PullToRefreshAttacher get(Activity activity) {
        PullToRefreshAttacher attacher = ATTACHERS.get(activity);
        if (attacher == null) {
            attacher = new PullToRefreshAttacher(activity);
            ATTACHERS.put(activity, attacher);
        }
        return attacher;
    }

    public void addRefreshableView(View view, OnRefreshListener listener) {
        if (view != null) {
            mViews.put(view, listener);
            view.setOnTouchListener(this);
        }
    }

    public void clearRefreshableViews() {
        for (View view : mViews.keySet()) {
            view.setOnTouchListener(null);
        }
        mViews.clear();
    }

    public void setRefreshComplete() {
        mRefreshing = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = isAtTop(view) ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                OnRefreshListener listener = mViews.get(view);
                if (mDownY >= 0 && !mRefreshing && listener != null && event.getY() - mDownY > mTouchSlop) {
                    mRefreshing = true;
                    mDownY = -1;
                    listener.onRefreshStarted(view);
                }
                break;
            default:
                mDownY = -1;
                break;
        }
        return false;
    }

    private static boolean isAtTop(View view) {
        if (!(view instanceof AbsListView)) return view.getScrollY() == 0;
        AbsListView list = (AbsListView) view;
        return list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
    }
}

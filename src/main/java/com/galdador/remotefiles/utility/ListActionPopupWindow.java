package com.galdador.remotefiles.utility;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galdador.cloudbaselib.ui.QuickPopupWindow;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.remotefiles.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A horizontal row of icon actions placed next to an anchor view. It goes below the anchor when
 * the space under it fits the popup's height, otherwise above it.
 */
public class ListActionPopupWindow extends QuickPopupWindow {

	private static final String TAG = "QuickActionPopupWindow";
	/** Flag: animate window for left-to-right sliding */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	/** Flag: animate window for right-to-left sliding */
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	/** Flag: animate window for center growing */
	public static final int ANIM_GROW_FROM_CENTER = 3;
	/** Flag: animate window for center reflecting */
	public static final int ANIM_REFLECT = 4;
	/** Flag: popup window according to the locations auto */
	public static final int ANIM_AUTO = 5;
	/** Flag: popup window drop down from the top */
	public static final int ANIM_DROP_DOWN = 6;

	/** Custom animation with specified animation style */
	private int mAnimStyle = ANIM_AUTO;

	/** Size of popup window with specified size */
	private int mWidth = ViewGroup.LayoutParams.MATCH_PARENT;

	/** Position to show */
	private int mPos;

	/** Clicked Id */
	private int mClickId = 0;

	/** Track view to hold the action items */
	protected ViewGroup mTrack;

	/** Action item list */
	protected ArrayList<ListActionItem> mActionList = new ArrayList<ListActionItem>();

	/** Context used */
	private final Context mContext;

	/** Inflater used to access the view */
	protected final LayoutInflater mInflater;

	/** Root view of the action list view */
	protected View mRootView;

	/**
	 * Listener for popup window item click.
	 */
	public interface OnListActionItemClickListener {
        /**
         * This is called when a quick action is clicked
         *
         * @param view Clicked action view
         * @param actionId Action id
         * @param pos Position of the ListActionPopupWindow
         */
		public void onClick(View view, int actionId, int pos);
	}

	/**
	 * The view tag is the item's index in mActionList, set by createActionList. Adding or removing
	 * items while the popup is shown makes the tag point at a different item. The listener
	 * receives mPos, the window position, not that index.
	 */
	private View.OnClickListener onItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = (int) v.getTag();
			Log.i(TAG, "item click position = " + pos);
			// The tag must be an Integer; createActionList always sets one on the views it
			// creates.
			if (pos >= 0) {
				OnListActionItemClickListener listener = mActionList.get(pos)
						.getListener();
				if (listener == null) {
					Log.w(TAG,
							"item click listener is null, it may not be assigned.");
				} else {
					listener.onClick(v, mActionList.get(pos).getId(), mPos);
				}
			}
		}
	};

	public ListActionPopupWindow(View anchor) {
		super(anchor);

		mContext = anchor.getContext();
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Get root view
		mRootView = (ViewGroup) mInflater.inflate(
				R.layout.horizontal_popup_window, null);

		setContentView(mRootView);
		// The inflated layout must contain this container, because createActionList adds every
		// item view to it.
		mTrack = (ViewGroup) mRootView.findViewById(R.id.horizontal_action_tracks);
	}

	@Override
	protected void onCreate() {
	}

	@Override
	protected void onShow() {
	}

    /**
     * Set position for the window
     *
     * @param pos specified position of window
     */
	public void setPosition(int pos) {
		mPos = pos;
	}

	public int getPosition() {
		return mPos;
	}

	/**
	 * Set animation style
	 *
	 * @param mAnimStyle
	 *            animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

    /**
     * Add action item
     *
     * @param action {@link ListActionItem} object
     */
	public void addActionItem(ListActionItem action) {
		mActionList.add(action);
	}

	public void removeAllActionItem() {
		// Only the list changes here. The shown views stay until the next show rebuilds them.
		if (mActionList != null && mActionList.size() > 0) {
			mActionList.clear();
		}
	}

    /**
     * Get action item definition
     *
     * @return count of items
     */
	public int getActionItemCount() {
		return mActionList.size();
	}

    /**
     * Get action item at an index
     *
     * @param index index of item (position from callback)
     * @return {@link ListActionItem} action item at the position
     */
	public ListActionItem getActionItem(int index) {
		return mActionList.get(index);
	}

    /**
     * Get action item with ID
     *
     * @return {@link ListActionItem} action item with the specified ID, or null if none
     */
	public ListActionItem getActionItemById(int id) {
		Iterator<ListActionItem> itr = mActionList.iterator();

		ListActionItem item = null;
		// When ids repeat, the first matching item wins.
		while (itr.hasNext()) {
			item = itr.next();
			if (id == item.getId())
				return item;
		}
		return null;
	}

    /**
     * Set background drawable.
     *
     * @param background Background drawable
     */
	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			mRootView.setBackground(background);
		else
			mRootView.setBackgroundDrawable(background);
	}

    /**
     * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
     *
     */
	public void show() {
		// A topOffset of 0 places the popup directly against the anchor's bottom edge when it is
		// shown below.
		show(0, 0, 0);
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	@Override
	protected void preShow() {
		super.preShow();
		mWindow.setWidth(mWidth);
	}

    /**
     * Show popup mWindow
     *
     * @param xOffset unused
     * @param yOffset unused
     * @param topOffset gap in dp between anchor and popup when shown below the anchor
     */
	public void show(int xOffset, int yOffset, int topOffset) {
		preShow();

		int[] location = new int[2];
		int xPos, yPos;
		// Converts dp to pixels, e.g. a topOffset of 8 at density 2.0 gives 16 px.
		int padding_y = (int) (topOffset * Graphic.getDensity(mContext));

		mAnchorView.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ mAnchorView.getWidth(), location[1]
				+ mAnchorView.getHeight());

		// create action list
		createActionList();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				mWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mRootView.setLayoutParams(params);

		mRootView.measure(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = mRootView.getMeasuredHeight();
		int rootWidth = mRootView.getMeasuredWidth();
		int screenWidth = 0;
		int screenHeight = 0;

		Display disp = mWindowManager.getDefaultDisplay();
		if (disp != null) {
			// Display.getSize exists from API 13; older releases only offer the deprecated
			// getWidth/getHeight.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point outSize = new Point();
				disp.getSize(outSize);
				screenWidth = outSize.x;
				screenHeight = outSize.y;
			} else {
				screenWidth = disp.getWidth();
				screenHeight = disp.getHeight();
			}
		}

		// automatically get X coord of popup (top left)
		if ((anchorRect.left + rootWidth) > screenWidth) {
			// This aligns the popup's right edge with the anchor's right edge. Example: anchor
			// left 900, width 100, popup 300, screen 1080. Since 900+300 > 1080, x = 900-(300-100)
			// = 700, giving a right edge of 1000.
			xPos = anchorRect.left - (rootWidth - mAnchorView.getWidth());
		} else {
			if (mAnchorView.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
		}

		int dyBottom = screenHeight - anchorRect.bottom;

		// show above the anchor when there is not enough room below it
		boolean onTop = (dyBottom < rootHeight) ? true : false;

		if (onTop) {
			yPos = anchorRect.top - rootHeight;
		} else {
			yPos = anchorRect.bottom + padding_y;
		}

		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		mWindow.showAtLocation(mAnchorView, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public void getLocationOnScreen(int[] location) {
		mRootView.getLocationOnScreen(location);
	}

    /*
     * get the height of popup
     */
	public int getHeight() {
		// Valid only after a show call has measured the root view; before that it returns 0.
		return mRootView.getMeasuredHeight();
	}

	public void updateWindowForRotation() {
		if (mAnchorView != null && mWindow != null && mWindow.isShowing())
			mWindow.update(mAnchorView, mRootView.getMeasuredWidth(),
					mRootView.getMeasuredHeight());
	}

	/**
	 * The four values form a rectangle in the anchor's own coordinates, moved to screen
	 * coordinates. Example: anchor at (100,200) with (10,20,60,80) gives left 110, top 220, right
	 * 160, bottom 280.
	 */
	private Point showWindowPos(int padding_left, int padding_top,
			int padding_right, int padding_bottom) {
		preShow();

		int[] location = new int[2];
		int xPos, yPos;
		Point windowPos = new Point(0, 0);

		mAnchorView.getLocationOnScreen(location);

		final Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ mAnchorView.getWidth(), location[1]
				+ mAnchorView.getHeight());

		// Move
		anchorRect.left = anchorRect.left + padding_left;
		anchorRect.top = anchorRect.top + padding_top;
		anchorRect.right = anchorRect.left + padding_right - padding_left;
		anchorRect.bottom = anchorRect.top + padding_bottom - padding_top;

		// create action list
		createActionList();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				mWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mRootView.setLayoutParams(params);

		mRootView.measure(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = mRootView.getMeasuredHeight();
		int rootWidth = mRootView.getMeasuredWidth();

		int screenWidth = 0;
		int screenHeight = 0;

		Display disp = mWindowManager.getDefaultDisplay();
		if (disp != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point outSize = new Point();
				disp.getSize(outSize);
				screenWidth = outSize.x;
				screenHeight = outSize.y;
			} else {
				screenWidth = disp.getWidth();
				screenHeight = disp.getHeight();
			}
		}

		// automatically get X coord of popup (top left)
		if ((anchorRect.left + rootWidth) > screenWidth) {
			// Here the popup's right edge is aligned with the sub-rectangle's right edge, not the
			// anchor's.
			xPos = anchorRect.right - rootWidth; // leave the right boundary
		} else {
			if ((anchorRect.right - anchorRect.left) > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
		}

		int dyBottom = screenHeight - anchorRect.bottom;

		// show above the anchor when there is not enough room below it
		boolean onTop = (dyBottom < rootHeight) ? true : false;

		if (onTop) {
			yPos = anchorRect.top - rootHeight;
		} else {
			// Unlike show(int,int,int), no extra gap is added below.
			yPos = anchorRect.bottom;
		}

		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
		windowPos.x = xPos;
		windowPos.y = yPos;
		return windowPos;
	}

	public void show(int padding_left, int padding_top, int padding_right,
			int padding_bottom) {
		Point pos = showWindowPos(padding_left, padding_top, padding_right,
				padding_bottom);

		mWindow.showAtLocation(mAnchorView, Gravity.NO_GRAVITY, pos.x, pos.y);
	}

	public void show(Rect r) {
		// This call builds the views, measures the root and picks the animation. Its returned
		// position is not used; r.left and r.top are used directly as the screen location.
		showWindowPos(r.left, r.top, r.right, r.bottom);

		mWindow.showAtLocation(mAnchorView, Gravity.NO_GRAVITY, r.left, r.top);
	}

	/**
	 * Set animation style
	 *
	 * @param screenWidth
	 *            screen width
	 * @param requestedX
	 *            distance from left edge
	 * @param onTop
	 *            flag to indicate where the popup should be displayed. Set TRUE if
	 *            displayed on top of anchor view and vice versa
	 */
	protected void setAnimationStyle(int screenWidth, int requestedX,
			boolean onTop) {
		int arrowPos = requestedX;

		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
					: R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
					: R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Reflect
					: R.style.Animations_PopDownMenu_Reflect);
			break;

		case ANIM_AUTO:
			// Integer quarters of the screen. With a width of 1080, x ≤ 270 gives left, 271 to 809
			// gives center, and 810 or more gives right.
			if (arrowPos <= screenWidth / 4) {
				mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
						: R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth / 4
					&& arrowPos < 3 * (screenWidth / 4)) {
				mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
						: R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
						: R.style.Animations_PopDownMenu_Right);
			}

			break;
		case ANIM_DROP_DOWN:
			mWindow.setAnimationStyle(R.style.Animations_DropDownDown);
			break;
		}
	}

	/**
	 * Create action list
	 *
	 */
	protected void createActionList() {
		ImageView action = null;
		int i = 0;
		int len = 0;

		len = mActionList != null ? mActionList.size() : 0;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		params.gravity = Gravity.CENTER;

		// Clearing first keeps repeated show calls from adding duplicate views.
		mTrack.removeAllViews();

		for (i = 0; i < len; i++) {
			ListActionItem item = mActionList.get(i);
			if (item != null) {
				action = getActionItem(item.getIcon(), item.getListener());
				// items without an icon have no view
				if (action == null) {
					// Skipped items leave gaps, but each tag keeps the original index i, so clicks
					// still map to the right list entry.
					continue;
				}
				// clickItem finds the view through this id.
				action.setId(item.getId());

				action.setFocusable(true);
				action.setClickable(true);
				action.setTag(i);

				mTrack.addView(action, params);
			}
		}
	}

	public void clickItem(int clickId) {
		mClickId = clickId;

		// The layout's root must be a RelativeLayout for these casts to succeed.
		ViewTreeObserver vto = ((RelativeLayout) mRootView)
				.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				// This runs once, after the next layout pass, so the item views exist when the
				// click is delivered.
				if (mClickId > 0) {
					View clicked = mTrack.findViewById(mClickId);
					if (clicked != null) {
						onItemClickListener.onClick(clicked);
					}
					mClickId = 0;
				}
				// removeOnGlobalLayoutListener exists from API 16; earlier releases only have the
				// deprecated removeGlobalOnLayoutListener.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					((RelativeLayout) mRootView).getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
				} else {
					((RelativeLayout) mRootView).getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

    /**
     * Get action item {@link ImageView}
     *
     * @param icon  {@link Drawable} action item icon
     * @param listener {@link ListActionPopupWindow.OnListActionItemClickListener} action item listener
     *
     * @return  {@link ImageView} action item view, or null if icon is null
     */
	protected ImageView getActionItem(Drawable icon,
			OnListActionItemClickListener listener) {
		ImageView img = new ImageView(mContext);
		if (icon == null) {
			img = null;
		} else {
			img.setImageDrawable(icon);
			// Without a listener the icon is still shown, but tapping it does nothing.
			if (listener != null) {
				img.setOnClickListener(onItemClickListener);
			}
		}
		return img;
	}
}

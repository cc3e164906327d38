/*
 * Builds a popup menu of action items and places it next to an anchor view. Callers add
 * QuickActionItem entries and then call show. Each show rebuilds the row views from mActionList
 * into the track container, measures the root view, and opens the popup on the side of the anchor
 * with more room. If the list does not fit, it caps the scroller's height, then picks an enter
 * animation and places the window. Each row view carries its list index as a tag. The shared click
 * and checkbox listeners use that tag to find the item and report its id along with the value
 * stored by setPosition. The constructor inflates a layout with a title bar and close button, and
 * changeToOptionMenuType swaps in one without them.
 */
package com.galdador.cloudbaselib.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.utility.Graphic;

import java.util.ArrayList;

public class QuickActionPopupWindow extends QuickPopupWindow {
	private static final String TAG = "QuickActionPopupWindow";

	/**
	 * Values for setAnimStyle; setAnimationStyle maps each to an up or down animation resource,
	 * depending on which side of the anchor the popup opens.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;	
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;
	public static final int ANIM_DROP_DOWN = 6;

	private int mAnimStyle = ANIM_AUTO;
	protected final LayoutInflater mInflater;
	protected ViewGroup mTrack;
	protected View mRootView;
	private ScrollView mScroller;
	protected View mTitleView;
	private TextView mTextTitle;
	private ImageView mImageClose;
	/**
	 * Chooses the row builder in createActionList: true builds title-style rows, false builds rows
	 * with an optional checkbox. The constructor sets it to true, and updateWindowForRotation acts
	 * only while it is true.
	 */
	private boolean mIsOptionMenuType = false;
	/**
	 * Set only by setTitleColorList; when true, row text color comes from each item's
	 * ColorStateList instead of its single int color.
	 */
	private boolean mIsTitleColorList = false;
	/**
	 * Caller-supplied value passed back as the pos argument of both listener callbacks; it is not
	 * an index into mActionList.
	 */
	private int mPos;//item position
	/**
	 * Items in display order; an item's index here is the tag put on its row view and the key the
	 * click listeners look it up by.
	 */
	protected ArrayList<QuickActionItem> mActionList = new ArrayList<QuickActionItem>();
	private final Context mContext;

	public QuickActionPopupWindow(View anchor) {
		super(anchor);
		mContext = anchor.getContext();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mIsOptionMenuType = true; 
		mRootView = (ViewGroup) mInflater.inflate(R.layout.quick_action_bar, null);
		mTitleView = mRootView.findViewById(R.id.quick_action_title_wrapper);

		mTextTitle = (TextView) mRootView.findViewById(R.id.quick_action_title);
		// A TextView must be selected for a marquee ellipsize, set through setTitleEllipsize, to
		// scroll.
		mTextTitle.setSelected(true);
		mImageClose = (ImageView) mRootView.findViewById(R.id.quick_action_button_close);

		mImageClose.setOnClickListener(mOnCloseClickListener);	
		setContentView(mRootView);

		mTrack = (ViewGroup) mRootView.findViewById(R.id.quick_action_tracks);
		mScroller = (ScrollView) mRootView.findViewById(R.id.quick_action_scroller);
		// A minimum width of 220 dp converted to pixels, e.g. 440 px at density 2.0.
		mScroller.setMinimumWidth((int)(220 * Graphic.getDensity(mContext)));
	}

	@Override
	protected void onCreate() {
	}

	@Override
	protected void onShow() {
	}

	/**
	 * Replaces the content with a layout that has no title wrapper or close button, so those
	 * fields are nulled. mTrack and mScroller are fetched again because show and createActionList
	 * use them from the new layout. With mTitleView null, show counts the title height as zero.
	 */
	public void changeToOptionMenuType(){
		mRootView = (ViewGroup) mInflater.inflate(R.layout.quick_action_title, null);
		mTextTitle = (TextView) mRootView.findViewById(R.id.quick_action_title);
		mTitleView = null;
		mImageClose = null;

		setContentView(mRootView);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.quick_action_tracks);
		mScroller = (ScrollView) mRootView.findViewById(R.id.quick_action_scroller);
		mScroller.setMinimumWidth((int)(220 * Graphic.getDensity(mContext)));
	}

	/**
	 * Dismiss the popup when the close button is clicked
	 */	
	private View.OnClickListener mOnCloseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};	

	/**
	 * Stores a value reported back to listeners as pos; it does not select an item.
	 */
	public void setPosition(int pos){
		mPos = pos;
	}

	public int getPosition(){
		return mPos;
	}	

	/**
	 * Toggles the title wrapper, its text and the close button together. It needs the layout from
	 * the constructor, since changeToOptionMenuType nulls the wrapper and the close view.
	 */
	public void showTitle(boolean value){
		if(value) {
			mTitleView.setVisibility(View.VISIBLE);
			mTextTitle.setVisibility(View.VISIBLE);
			mImageClose.setVisibility(View.VISIBLE);
		}
		else {
			mTitleView.setVisibility(View.GONE);
			mTextTitle.setVisibility(View.GONE);
			mImageClose.setVisibility(View.GONE);
		}
	}

	/**
	 * Set title.
	 *
	 * @param title The title text.
	 */
	public void setTitle(String title) {
		mTextTitle.setText(title);
	}
	public void setTitleEllipsize(TextUtils.TruncateAt where) {
		mTextTitle.setEllipsize(where);
	}


	/**
	 * Set animation style.
	 *
	 * @param animStyle animation style, default is set to ANIM_AUTO.
	 */
	public void setAnimStyle(int animStyle) {
		this.mAnimStyle = animStyle;
	}

	/**
	 * The item only gets a row when show next runs createActionList; adding to the list does not
	 * touch rows already in mTrack.
	 */
	public void addActionItem(QuickActionItem action) {
		mActionList.add(action);
	}

	/**
	 * Empties only the model; views already in mTrack stay until the next show rebuilds them.
	 */
	public void removeAllActionItem(){
		if(mActionList != null && mActionList.size() > 0){
			mActionList.clear();
		}
	}
	public int getActionItemCount(){
		return mActionList.size();
	}

	public QuickActionItem getActionItem(int index){
		return mActionList.get(index);
	}
	/**
	 * Scans in order and returns the first item whose id matches, or null if none does.
	 */
	public QuickActionItem getActionItemById(int id){
		QuickActionItem actionItem = null;
		for(QuickActionItem item : mActionList){
			if(id == item.getId()){
				actionItem = item;
				break;
			}
		}
		return actionItem;
	}

	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
	 */
	public void show() {
		show(0, 0, 0);
	}

	public void show(int x_offset, int y_offset, int topOffset) {
		preShow();

		int xPos, yPos;

		int[] location = new int[2];	
		// The compound assignment truncates the float product to int, e.g. 10 dp at density 2.75
		// gives 27 px.
		topOffset *= Graphic.getDensity(mContext);

		mAnchorView.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchorView.getWidth(), 
				location[1] + mAnchorView.getHeight());
		// Rows are rebuilt before measuring because the root's size depends on them.
		createActionList();

		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = mRootView.getMeasuredHeight();
		int rootWidth = mRootView.getMeasuredWidth();

		// The title height is later subtracted from the room left for the scroller; it stays 0
		// when there is no title view.
		int rootTitleHeight = 0;
		if(mTitleView!=null){
			rootTitleHeight =  mTitleView.getMeasuredHeight();
		}

		int screenWidth = 0;
		int screenHeight = 0;

		// Screen size comes from getSize on API 13 and later and from getWidth/getHeight before
		// that; if no display is returned, both stay 0.
		Display disp = mWindowManager.getDefaultDisplay();
		if (disp != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point outSize = new Point();
				disp.getSize(outSize);

				screenWidth  = outSize.x;
				screenHeight = outSize.y;
			} else {
				screenWidth  = disp.getWidth();
				screenHeight = disp.getHeight();
			}
		}

		// The status bar height is approximated as 25 dp, e.g. 75 px at density 3.0, so the popup
		// is never placed under it.
		int statusBarHeight = (int)(25 * Graphic.getDensity(mContext));

		// automatically get X coord of popup (top left)
		if ((anchorRect.left + rootWidth) > screenWidth) {
			xPos = anchorRect.left - (rootWidth - mAnchorView.getWidth());
		} else {
			if (mAnchorView.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
		}

		// The room above excludes the status bar and topOffset, and the room below runs to the
		// screen bottom. The popup opens on the larger side, or below on a tie.
		int dyTop        	= anchorRect.top - statusBarHeight - topOffset;
		int dyBottom	= screenHeight - anchorRect.bottom;		

		boolean onTop 	= (dyTop > dyBottom) ? true : false;

		if (onTop) {
			// If the popup is too tall for the room above, it is pinned just under the status bar
			// and the scroller's layout params are capped at dyTop minus the title height so the
			// list scrolls.
			if (rootHeight > dyTop) {
				yPos = statusBarHeight;

				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = dyTop - rootTitleHeight;
			} else {
				yPos = anchorRect.top - rootHeight;
			}       
			// y_offset only shifts a popup that opens above the anchor.
			yPos -= y_offset;
		} else {        
			// Opening below starts topOffset under the anchor, so that offset also comes off the
			// scroller's cap when the content is taller than dyBottom.
			yPos = anchorRect.bottom + topOffset;

			if (rootHeight > dyBottom) {
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = dyBottom - rootTitleHeight - topOffset;
			}
		}

		// The anchor's horizontal center drives the ANIM_AUTO choice.
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		mWindow.showAtLocation(mAnchorView, Gravity.NO_GRAVITY , xPos, yPos);
	}

	/**
	 * Acts only while the window is showing in option-menu mode, and reuses the root's size from
	 * the last measure in show rather than measuring again.
	 */
	public void updateWindowForRotation(){
		if(mAnchorView != null && mWindow != null && mWindow.isShowing()){
			if(mIsOptionMenuType){
				int width = mRootView.getMeasuredWidth();
				int height = mRootView.getMeasuredHeight();
				mWindow.update(mAnchorView, width, height);
			}
		}
	}

	/**
	 * Works like show(int, int, int) but positions against a sub-rectangle of the anchor and
	 * returns the point instead of showing. The arguments are offsets inside the anchor: an anchor
	 * at screen (100, 400) with (10, 20, 60, 50) gives the rect (110, 420)-(160, 450). It ignores
	 * the status bar and title height, and still sets the scroller height and animation as side
	 * effects.
	 */
	private Point showWindowPos(int left, int top, int right, int bottom) {
		preShow();

		int xPos, yPos;
		int[] location = new int[2];
		Point windowPos = new Point(0,0);

		mAnchorView.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchorView.getWidth(), 
				location[1] + mAnchorView.getHeight());

		anchorRect.left += left;
		anchorRect.top += top;
		anchorRect.right = anchorRect.left + (right-left);
		anchorRect.bottom = anchorRect.top + (bottom-top);

		createActionList();

		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		final int rootHeight = mRootView.getMeasuredHeight();
		final int rootWidth = mRootView.getMeasuredWidth();

		int screenWidth = 0;
		int screenHeight = 0;

		Display disp = mWindowManager.getDefaultDisplay();
		if (disp != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point outSize = new Point();
				disp.getSize(outSize);

				screenWidth  = outSize.x;
				screenHeight = outSize.y;
			} else {
				screenWidth  = disp.getWidth();
				screenHeight = disp.getHeight();
			}
		}

		//automatically get X coord of popup (top left)
		if ((anchorRect.left + rootWidth) > screenWidth) {
			// On overflow the popup's right edge meets the sub-rect's right edge; otherwise a
			// wider rect centers it and a narrower one left-aligns it.
			xPos = anchorRect.right- rootWidth;
		} else {
			if ( (anchorRect.right - anchorRect.left) > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
		}

		final int dyTop        	= anchorRect.top;
		final int dyBottom	= screenHeight - anchorRect.bottom;		
		final boolean onTop 	= (dyTop > dyBottom) ? true : false;

		if (onTop) {
			if (rootHeight > dyTop) {
				// A 15 px top margin is used, and the scroller is capped to the room remaining
				// above it.
				yPos = 15;
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = dyTop - yPos;
			} else {
				yPos = anchorRect.top - rootHeight;
			}       
		} else {        
			yPos = anchorRect.bottom;

			if (rootHeight > dyBottom) {
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = dyBottom;
			}
		}

		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		windowPos.x = xPos;
		windowPos.y = yPos;
		return windowPos;
	}

	public void show(int left, int top, int right, int bottom) {
		// Places the window at the point computed by showWindowPos.
		Point pos = showWindowPos(left, top, right, bottom);
		mWindow.showAtLocation(mAnchorView, Gravity.NO_GRAVITY , pos.x, pos.y);
	}

	public void show(Rect pos) {
		// showWindowPos still rebuilds the rows, sizes the scroller and sets the animation, but
		// the window goes to pos.left and pos.top as given.
		showWindowPos(pos.left, pos.top, pos.right, pos.bottom);
		mWindow.showAtLocation(mAnchorView, Gravity.NO_GRAVITY , pos.left, pos.top);
	}

	/**
	 * Set animation style
	 * @param screenWidth screen width
	 * @param requestedX distance from left edge
	 * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view and vice versa
	 */
	protected void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		int arrowPos = requestedX;

		// A value matching no case sets no animation here.
		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;

		case ANIM_AUTO:
			// ANIM_AUTO splits the screen into quarters by the anchor's center. On 1080 px, 270 or
			// less grows from the left, 271 to 809 from the center, and 810 or more from the
			// right.
			if (arrowPos <= screenWidth/4) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4)) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}                   
			break;
		case ANIM_DROP_DOWN:
			// Drop-down uses one animation whichever side the popup opens on.
			mWindow.setAnimationStyle(R.style.Animations_DropDownDown);
			break;
		}
	}

	/**
	 * Create quickaction item list
	 */
	protected void createActionList() {
		View view;
		QuickActionItem item;
		ColorStateList textcolor_list;
		int textcolor;

		int actionListCount = 0;
		// A null list gives a count of zero, so the track is left empty.
		if(mActionList != null) {
			actionListCount = mActionList.size();
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 1);
		params.setMargins(2, 0, 2, 0);
		// Clearing first keeps repeated show calls from stacking duplicate rows.
		mTrack.removeAllViews();

		if (mActionList != null) {
			for (int i = 0; i < actionListCount; i++) {
				item = mActionList.get(i);
				// Null entries are skipped, but i still advances, so every tag equals the item's
				// index in mActionList.
				if(item != null){
					// Option-menu mode builds title rows with no checkbox; the other mode passes
					// the index and checked state so a checkbox can be shown.
					if(mIsOptionMenuType) {
						if(mIsTitleColorList) {
							textcolor_list = item.getTitleColorStateList();
							view = getTitleItem(
									item.getTitle(),
									item.getTextSize(),
									item.getIcon(),
									item.getListener(),
									item.getBackgroundColor(),
									textcolor_list);
						}
						else {
							textcolor = item.getTitleColor();
							view = getTitleItem(
									item.getTitle(),
									item.getTextSize(),
									item.getIcon(),
									item.getListener(),
									item.getBackgroundColor(),
									textcolor);
						}
					}
					else {
						if(mIsTitleColorList) {
							textcolor_list = item.getTitleColorStateList();
							view = getActionItem(
									i,
									item.getTitle(),
									item.getTextSize(),
									item.getIcon(),
									item.getListener(),
									item.getBackgroundColor(),
									textcolor_list,
									item.getChecked(),
									item.getOnQuickItemCheckBoxClickListenerr());
						}
						else {
							textcolor = item.getTitleColor();
							view = getActionItem(
									i,
									item.getTitle(),
									item.getTextSize(),
									item.getIcon(),
									item.getListener(),
									item.getBackgroundColor(),
									textcolor,
									item.getChecked(),
									item.getOnQuickItemCheckBoxClickListenerr());
						}
					}

					view.setFocusable(true);
					view.setClickable(true);
					// The index tag is how onItemClickListener finds the item when the row is
					// clicked.
					view.setTag(i);
					view.setEnabled(item.isEnable());
					// Hands the item the row view built on this pass; each rebuild replaces it.
					item.setView(view);
					mTrack.addView(view);
				}
			}
		}
	}

	/**
	 * A one-way switch; no call here turns it back off.
	 */
	public void setTitleColorList() {
		mIsTitleColorList = true;
	}

	/**
	 * Builds the row through the int-color overload with -1, meaning no text color, then applies
	 * the state list if it is non-null.
	 */
	private View getTitleItem(
			String title,
			float size,
			Drawable icon,
			OnQuickItemClickListener listener,
			int backgroundColor,
			ColorStateList textcolor_list) {
		View v = getTitleItem(title,
				size,
				icon,
				listener,
				backgroundColor,
				-1);
		TextView textView = (TextView) v.findViewById(R.id.quick_action_title);
		if(textcolor_list != null){
			textView.setTextColor(textcolor_list);
		}
		return v;
	}

	/**
	 * -1 means unset for both colors, so opaque white (0xFFFFFFFF, which equals -1) cannot be
	 * applied through this path.
	 */
	protected View getTitleItem(
			String title,
			float size,
			Drawable icon,
			OnQuickItemClickListener listener,
			int backgroundColor,
			int textcolor) {
		LinearLayout container = (LinearLayout) mInflater.inflate(R.layout.quick_action_title_item, null);
		ImageView img = (ImageView) container.findViewById(R.id.quick_action_icon);
		TextView textView = (TextView) container.findViewById(R.id.quick_action_title);

		if (icon != null) {
			img.setImageDrawable(icon);
		} else {
			img.setVisibility(View.GONE);
		}
		if (title != null) {
			textView.setText(title);

			if( size > 0 ) {
				textView.setTextSize(size);
			}
		} else {
			textView.setVisibility(View.GONE);
		}
		if (listener != null) {
			// The shared onItemClickListener is attached, not the item's own listener; it looks
			// the item up at click time by the tag createActionList sets after this returns.
			container.setOnClickListener(onItemClickListener);
		}

		if(backgroundColor != -1){
			container.setBackgroundColor(backgroundColor);
		}
		if(textcolor != -1){
			textView.setTextColor(textcolor);
		}
		return container;
	}

	/**
	 * Mirrors the title-row state-list overload: builds with text color -1, then applies the
	 * ColorStateList if it is non-null.
	 */
	private View getActionItem(
			int pos,
			String title,
			float size,
			Drawable icon,
			OnQuickItemClickListener listener,
			int backgroudColor,
			ColorStateList textcolor_list,
			boolean checked,
			OnQuickItemCheckBoxClickListener checkListener) {
		View v = getActionItem(pos, title, size,
				icon, listener,
				backgroudColor,
				-1,
				checked,
				checkListener);
		TextView textView = (TextView) v.findViewById(R.id.quick_action_title);

		if(textcolor_list != null){
			textView.setTextColor(textcolor_list);
		}
		return v;
	}

	protected View getActionItem(
			int pos,
			String title,
			float size,
			Drawable icon,
			OnQuickItemClickListener listener,
			int backgroudColor,
			int textcolor,
			boolean checked,
			OnQuickItemCheckBoxClickListener checkListener) {
		RelativeLayout container = (RelativeLayout) mInflater.inflate(R.layout.quick_action_bar_item, null);

		ImageView img = (ImageView) container.findViewById(R.id.quick_action_icon);
		TextView textView = (TextView) container.findViewById(R.id.quick_action_title);
		ImageView checkBox = (ImageView) container.findViewById(R.id.quick_action_item_check);

		if (icon != null) {
			img.setImageDrawable(icon);
		} else {
			img.setVisibility(View.GONE);
		}
		if (title != null) {
			textView.setText(title);

			if( size > 0 ) {
				textView.setTextSize(size);
			}
		} else {
			textView.setVisibility(View.GONE);
		}
		if (listener != null) {
			container.setOnClickListener(onItemClickListener);
		}

		if(backgroudColor != -1){
			container.setBackgroundColor(backgroudColor);
		}
		if(textcolor != -1){
			textView.setTextColor(textcolor);
		}

		// The checkbox appears only when a checkbox listener exists. It gets its own index tag
		// because its clicks go to onCheckListener, not the row listener.
		if(checkListener != null){
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setTag(pos);
			checkBox.setOnClickListener(onCheckListener);

			if(checked){
				checkBox.setImageResource(R.drawable.btn_check_on);
			}
			else {
				checkBox.setImageResource(R.drawable.btn_check_off);
			}
		}
		else {
			checkBox.setVisibility(View.GONE);
		}
		return container;
	}

	private View getSeparatorItem() {
		LinearLayout linearlayout = new LinearLayout(mTrack.getContext());
		linearlayout.setBackgroundColor(-9868696);
		return linearlayout;
	}

	/**
	 * Set listener on when item is clicked
	 */	
	private View.OnClickListener onItemClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// Relies on the Integer index tag set in createActionList.
			final int pos =  (Integer) v.getTag();
			Log.i(TAG, "item click position = " + pos );

			if (pos >= 0) {
				OnQuickItemClickListener l = mActionList.get(pos).getListener();

				if( l == null ) {
					Log.w(TAG, "item click listener is null, it may not be assigned.");
				}
				else {
					// Reports the item's id and the caller's mPos, not the row index.
					l.onClick(v, mActionList.get(pos).getId(), mPos);
				}
			}
		}
	};

	private View.OnClickListener onCheckListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// The tag is the index set on the checkbox in getActionItem.
			final int pos =  (Integer) v.getTag();
			Log.i(TAG, "item click position = " + pos );
			boolean checked;
			OnQuickItemCheckBoxClickListener l;
			ImageView imageCheck;

			if (pos >= 0) {
				l = mActionList.get(pos).getOnQuickItemCheckBoxClickListenerr();

				if( l == null ) {
					Log.w(TAG, "item checkbox listener is null, it may not be assigned.");
				}
				else {
					// v is the checkbox itself, and findViewById returns the view itself when its
					// id matches.
					imageCheck = (ImageView) v.findViewById(R.id.quick_action_item_check);
					if(imageCheck != null) {
						// The item's state is toggled before the icon and callback, so the
						// listener receives the new value.
						checked = mActionList.get(pos).changeCheckedStatus();
						if(checked) {
							imageCheck.setImageResource(R.drawable.btn_check_on);
						}
						else {
							imageCheck.setImageResource(R.drawable.btn_check_off);
						}
						l.onClick(v,
								mActionList.get(pos).getId(),
								mPos,
								checked);
					}
				}
			}
		}
	};

	/**
	 * Receives the clicked view, the item's id and the value from setPosition.
	 */
	public interface OnQuickItemClickListener{
		public void onClick(View v, int id, int pos);
	}

	public interface OnQuickItemCheckBoxClickListener{
		public void onClick(View v, int id, int pos, boolean checked);
	}
}

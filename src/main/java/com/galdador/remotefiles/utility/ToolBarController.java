/*
 * Manages an expandable toolbar under a list row. It holds a list of ToolBarItem, builds one
 * clickable LinearLayout per item into a ViewGroup, and forwards clicks to OnToolBarClickListener
 * with the item id and the row position stored in the view's tag. expandToolBar and closeToolBar
 * animate the toolbar view and track only one open row. When there are too many items,
 * moveActionItemToMoreList moves the tail into a list for a dialog and puts a single "more" item
 * in its place. createActionList must run before resetToolBarEnable, which rebuilds into the group
 * remembered from the last build.
 */
package com.galdador.remotefiles.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class ToolBarController {
	
	private Context mContext = null;
	
	private OnToolBarClickListener mListener;

	private ArrayList<ToolBarItem> mToolBarItemList;
	
	private ArrayList<ListDialog.ListDialogItem> mToolBarItemMoreList;
	
	/**
	 * -1 means no toolbar is open; the value is also stamped as the tag of built item views, and
	 * clicks on views tagged negative are ignored.
	 */
	private int mToolBarPos = -1;
	
	private View mToolBarShow = null;
	
	private ViewGroup mToolBarGroup = null;
	
	private int mClickId = 0;
	
	private Animation.AnimationListener mAnimationListener = null;
	
	public ToolBarController(Context context) {
		mContext = context;
		mToolBarItemList = new ArrayList<ToolBarItem>();
		mToolBarItemMoreList = new ArrayList<ListDialog.ListDialogItem>();
	}
	
	public void setExpandToolBarListener(Animation.AnimationListener listener){
		mAnimationListener = listener;
	}
	
	/**
	 * A null view or negative pos leaves the state unchanged; an earlier open toolbar is not
	 * closed, only forgotten.
	 */
	public void expandToolBar(int pos, View view, ListView listView) {
		if (view != null && pos >= 0) {
			ExpandAnimation animation = new ExpandAnimation(view, listView);
			animation.setAnimationListener(mAnimationListener);
			view.startAnimation(animation);

			mToolBarPos = pos;
			mToolBarShow = view;
		} else {
			// do nothing
		}
	}
	
	/**
	 * Runs a new ExpandAnimation on the open view without the expand listener, then forgets the
	 * position and the view.
	 */
	public void closeToolBar(ListView listView) {
		if (mToolBarShow != null && mToolBarPos >= 0) {
			ExpandAnimation animation = new ExpandAnimation(mToolBarShow, listView);
			mToolBarShow.startAnimation(animation);
			mToolBarPos = -1;
			mToolBarShow = null;
		} else {
			// do nothing
		}
	}
	
	public View getToolBarShow(){
		return mToolBarShow;
	}
	
	public void clearToolBarPos() {
		mToolBarPos = -1;
	}
	
	public int getToolBarPos() {
		return mToolBarPos;
	}
	
	/**
	 * Finds the item view by id inside the open toolbar and reports its tag as the position; this
	 * needs a listener already set and a view with that id whose tag is an Integer.
	 */
	public void clickToolBarItem(int id) {
		if (mToolBarPos >= 0 && mToolBarShow != null){
			mClickId = id;
			
			View view = mToolBarShow.findViewById(mClickId);
			mListener.onClick(view, mClickId, (Integer) view.getTag());
		}
		else{
			mClickId = 0;
		}
	}
	
	public ArrayList<ToolBarItem> getToolBarItemList() {
		return mToolBarItemList;
	}
	
	public void addActionItem(ToolBarItem action) {
		mToolBarItemList.add(action);
	}
	
	// Re-enables every item and rebuilds the toolbar views.
	public void resetToolBarEnable() {
		for(ToolBarItem item : mToolBarItemList){
			 item.setEnable(true);
		}
		
		// Rebuilds with the current position, so if no toolbar is open the new views are tagged -1
		// and their clicks are ignored.
		createActionList(mToolBarGroup, mToolBarPos);
	}
	
	public void removeAllActionItem() {
		if(mToolBarItemList != null && mToolBarItemList.size() > 0){
			mToolBarItemList.clear();
		}
	}
	
	/**
	 * With 7 items (indices 0 to 6), 5 < 7, so items 4, 5 and 6 move to the more list; items 0 to
	 * 3 remain and the more item becomes the fifth. With 5 or fewer items nothing moves. The more
	 * item is enabled if any moved item was enabled. Each moved item's tag is cast to String for
	 * the dialog text.
	 */
	public void moveActionItemToMoreList(ToolBarItem toolBarItemMore){
		if (mToolBarItemList != null){
			int listSize = mToolBarItemList.size();
			final int MOVE_TO_MORE_POS = 5;
			if (MOVE_TO_MORE_POS < listSize){
				if (mToolBarItemMoreList != null && mToolBarItemMoreList.size() > 0){
					mToolBarItemMoreList.clear();
				}
				
				boolean isEnabled = false;
				for (int i = MOVE_TO_MORE_POS - 1; i < listSize; i++){
					ToolBarItem toolBarItem = mToolBarItemList.get(i);
					ListDialog.ListDialogItem listItem = new ListDialog.ListDialogItem();
					listItem.icon = null;
					listItem.text = (String)toolBarItem.getTag();
					listItem.iconResId = toolBarItem.getId();
					if (isEnabled == false && toolBarItem.isEnable() == true){
						isEnabled = true;
					}
					
					mToolBarItemMoreList.add(listItem);
				}
				
				// Removes from the end so the indices still to be removed don't shift.
				for (int i = listSize - 1; i >= (MOVE_TO_MORE_POS - 1); i--) {
					mToolBarItemList.remove(i);
				}
				
				mToolBarItemList.trimToSize();
				
				toolBarItemMore.setEnable(isEnabled);
				mToolBarItemList.add(toolBarItemMore);
			}
		}
	}
	
	public ArrayList<ListDialog.ListDialogItem> getToolBarItemMoreList(){
		return mToolBarItemMoreList;
	}
	
	/**
	 * Clears the group and rebuilds every item; equal weights make the items share the width
	 * evenly.
	 */
	public void createActionList(ViewGroup viewGroup, int pos) {
		
		mToolBarGroup = viewGroup;
		
		int listSize = 0;
		if (mToolBarItemList != null) {
			listSize = mToolBarItemList.size();
		}

		LinearLayout.LayoutParams actionParams;

		actionParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		actionParams.weight = 1;
		actionParams.gravity = Gravity.CENTER;

		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		iconParams.weight = 1;
		iconParams.gravity = Gravity.CENTER;

		mToolBarGroup.removeAllViews();

		for (int i = 0; i < listSize; i++) {

			ToolBarItem item = mToolBarItemList.get(i);

			if (item != null) {
				LinearLayout laytAction = new LinearLayout(mContext);
				ImageView img = getActionItem(item.getIcon());
				// The row position travels in the view's tag, so a click can report which row's
				// toolbar was used.
				laytAction.setTag(pos);

				// A disabled view doesn't deliver touch clicks, so disabled items never reach
				// onItemClickListener.
				laytAction.setEnabled(item.isEnable());
				if (item.isEnable()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						laytAction.setAlpha((float) 1.0);
					else
						laytAction.setAlpha(255);

					laytAction.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						laytAction.setAlpha((float) 0.7);
					else
						laytAction.setAlpha(178);
					laytAction.setBackgroundColor(android.graphics.Color.DKGRAY);
				}

				laytAction.setId(item.getId());
				laytAction.setOnClickListener(this.onItemClickListener);

				if (img != null)
					laytAction.addView(img, iconParams);
				mToolBarGroup.addView(laytAction, actionParams);
			}
		}
	}

	public interface OnToolBarClickListener {
		public void onClick(View view, int id, int pos);
	}

	public void setOnClickListener(OnToolBarClickListener listener) {
		mListener = listener;
	}

	/**
	 * Ignores clicks on views built while no toolbar was open, since those views are tagged -1.
	 */
	private View.OnClickListener onItemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			final int pos = (Integer) v.getTag();

			if (pos >= 0)
				mListener.onClick(v, v.getId(), (Integer) v.getTag());
		}
	};

	/**
	 * Returns null for a null icon, so that item gets an empty layout with no image.
	 */
	private ImageView getActionItem(Drawable icon) {
		ImageView img = new ImageView(mContext);

		if (icon == null) {
			img = null;
		} else {
			img.setImageDrawable(icon);
		}

		return img;
	}
}

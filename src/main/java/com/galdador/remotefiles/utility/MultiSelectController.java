/*
 * Tracks whether a list screen is in multi-select mode and how many items are selected, and keeps
 * the multi-select action bar supplied by an ActionBarHandler in step with that count. Entering
 * the mode asks the handler to switch bars, then wires the bar's cancel button, spinner area and
 * title. Each count change refreshes the singular or plural title and enables the action buttons
 * only when at least one item is selected. Tapping the spinner area opens a one-item popup that
 * offers select all or deselect all and forwards the tap to the caller's listener.
 * setActionBarHandler must be called before entering the mode, or no bar is wired.
 */
package com.galdador.remotefiles.utility;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow.OnQuickItemClickListener;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.frag.ActionBarHandler;

import java.util.ArrayList;

public class MultiSelectController {

	public MultiSelectController(Activity activity, OnClickListener cancelClickListener, OnQuickItemClickListener titleMenuClickListener) {
		mActivity = activity;
		mCancelClickListener = cancelClickListener;
		mTitleMenuClickListener = titleMenuClickListener;
	}
	
	private void setMultiSelectTitle() {
		if (mSpinnerTitle != null) {
			// Counts of 0 and 1 both use the singular string; for example 3 gives items_selected
			// formatted with 3.
			if (mSelectedCount > 1) {
				mSpinnerTitle.setText(mActivity.getString(
						R.string.items_selected, mSelectedCount));
			} else {
				mSpinnerTitle.setText(mActivity.getString(
						R.string.item_selected, mSelectedCount));
			}
		}
	}
	
	private void setMultiSelectButtonsEnable(boolean enable) {
		if (mActionBarHandler != null) {
			mActionBarHandler.setMultiSelectButtonsEnable(enable);
		}
	}
	
	private void setMultiSelectButtons() {
		if (mSelectedCount == 0) { 
			setMultiSelectButtonsEnable(false);
		} else {
			setMultiSelectButtonsEnable(true);
		}
	}
	
	private void setupMultiSelectUI() {
		View multiSelectActionBar = null;
		// Without a handler there is no bar view, so nothing below is wired and the title and
		// buttons stay untouched.
		if (mActionBarHandler != null) {
			multiSelectActionBar = mActionBarHandler.getMultiSelectView();
		}
		if (multiSelectActionBar != null) {
			mCancelBtn = multiSelectActionBar.findViewById(R.id.btn_cancel);
			if (mCancelBtn != null) {
				mCancelBtn.setOnClickListener(mCancelClickListener);
			}
			mSpinnerView = multiSelectActionBar.findViewById(R.id.layout_spinner);
			if (mSpinnerView != null) {
				mSpinnerView.setOnClickListener(mMultiSelectTitleClick);
			}
			mSpinnerTitle = (TextView) multiSelectActionBar.findViewById(R.id.spinner_title);
			setMultiSelectTitle();
			setMultiSelectButtons();
		}
	}
	
	private final int MODE_NORMAL = 0;
	private final int MODE_MULTISELECT = 1;
	
	private Activity mActivity = null;
	private int mMode = MODE_NORMAL;
	
	private ActionBarHandler mActionBarHandler = null;
	private int mSelectedCount = 0;
	private int mMaxItemCount = 0;
	
	private View mCancelBtn = null;
	private View mSpinnerView = null;
	private TextView mSpinnerTitle = null;
	
	private OnClickListener mCancelClickListener = null;
	private OnQuickItemClickListener mTitleMenuClickListener = null;
	
	private QuickActionPopupWindow mTitlePopupWindow = null;
	
	public void setActionBarHandler(ActionBarHandler actionbar) {
		mActionBarHandler = actionbar;
	}
	
	public void showTitleOptionItem(View anchorView, QuickActionItem actionItem) {
		mTitlePopupWindow = new QuickActionPopupWindow(anchorView);
		mTitlePopupWindow.setTitleColorList();
		mTitlePopupWindow.setAnimStyle(QuickActionPopupWindow.ANIM_DROP_DOWN);
		mTitlePopupWindow.addActionItem(actionItem);
		mTitlePopupWindow.show();
	}
	
	public void dismissTitleOptionItem() {
		if (mTitlePopupWindow != null) {
			mTitlePopupWindow.dismiss();
		}
	}
	
	public boolean isSelectAll() {
		// With a maximum of 0 and nothing selected this is true, so the popup offers deselect all.
		return (mSelectedCount == mMaxItemCount) ? true : false;
	}
	
	public void updateMultiSelectTitleBar() {
		setMultiSelectTitle();
		setMultiSelectButtons();
	}
	
	public int increaseSelectedCount() {
		// The count is capped at the maximum; at the cap it is returned unchanged and the bar is
		// not refreshed. With a maximum of 5 and 5 selected, the result stays 5.
		if (mSelectedCount < mMaxItemCount) {
			mSelectedCount++;
			setMultiSelectTitle();
			setMultiSelectButtons();
		}
		return mSelectedCount;
	}
	
	public int decreaseSelectedCount() {
		if (mSelectedCount > 0) {
			mSelectedCount--;
			setMultiSelectTitle();
			setMultiSelectButtons();
		}
		return mSelectedCount;
	}
	
	public int getSelectedCount() {	return mSelectedCount; }
	
	/**
	 * No bounds check and no bar refresh here; call updateMultiSelectTitleBar afterwards to show
	 * the new count.
	 */
	public void setSelectedCount(int selectedCount) { mSelectedCount = selectedCount; }
	
	public boolean isMultiSelectMode() { return (mMode == MODE_MULTISELECT) ? true : false; }
	
	public void setMultiSelectMode(boolean bMultiSelect, int maxItemCount, ArrayList<FileInfo> listFileInfo) {
		mMode = bMultiSelect ? MODE_MULTISELECT: MODE_NORMAL;
		// The maximum is stored even when leaving the mode.
		mMaxItemCount = maxItemCount;
		
		if (bMultiSelect) {
			if (mActionBarHandler != null) {
				mActionBarHandler.enterMultiSelect();
			}
			// Entering does not reset the selected count, so a count set beforehand is shown in
			// the new title.
			setupMultiSelectUI();
		} else {
			if (mActionBarHandler != null) {
				mActionBarHandler.leaveMultiSelect();
			}
			// Leaving resets the count but does not refresh the title or buttons.
			mSelectedCount = 0;
		}
	}
	
	/**
	 * Assigned in field initialization before the constructor body runs, so it is non-null
	 * whenever setupMultiSelectUI attaches it.
	 */
	private OnClickListener mMultiSelectTitleClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			QuickActionItem actionItem = new QuickActionItem();
			// The same id is used for the item and its title, so the caller's listener can tell
			// which action was chosen by the item id.
			int id = isSelectAll() ? R.string.deselect_all : R.string.select_all;
			actionItem.setId(id);
			actionItem.setTitle(mActivity.getString(id));
			actionItem.setTitleColorStateList(mActivity.getResources().getColorStateList(R.color.sel_action_bar_list_text));
			actionItem.setTextSize(18);
			actionItem.setOnClickListener(mTitleMenuClickListener);
			
			showTitleOptionItem(v, actionItem);
		}
	};
}

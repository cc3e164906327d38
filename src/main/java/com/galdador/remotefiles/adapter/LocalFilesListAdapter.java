/*
 * Binds FileInfo entries to list or grid rows for a file browser. Each row shows a name, a date
 * and size line, an icon or cached thumbnail, a popup button, an inline action toolbar and a
 * selection check box. Callers set popup, multi-select, read-only handling and whether the current
 * device is internal through the setters. These flags are read on each getView, so changes appear
 * once rows are rebound. The ToolBarController names the position that holds the open toolbar and
 * fills it with actions.
 */
package com.galdador.remotefiles.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.ToolBarController;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalFilesListAdapter  extends BaseAdapter {
	private Context mContext = null;
	private ArrayList<FileInfo> mFileList = null;
	/**
	 * Gives the position of the open toolbar and builds its action views. When it is null, getView
	 * leaves every toolbar as it is.
	 */
	private ToolBarController mToolBarController = null;
	/**
	 * Bitmaps keyed by FileInfo.hashCode(). A missing or null entry falls back to the item's
	 * thumbnail resource.
	 */
	private HashMap<Integer, Bitmap> mThumbnailMap = null;
	private LayoutInflater mInflater = null;
	/**
	 * Set in the constructor; createView reads it for each newly inflated row.
	 */
	private int mLayoutType = Def.ADAPTER_LAYOUT_TYPE_LIST;
	private boolean mIsEnablePopup = false;
	private boolean mIsEnableMultiSelect = false;
	private boolean mIsEnableLeftCheckBox = false;
	private boolean mIsDisableReadOnly = false;
	private boolean mIsCurrentDeviceInternal = false;
	private View.OnClickListener mPopupOnClickListener = null;
	
	public LocalFilesListAdapter(Context context, ArrayList<FileInfo> fileList,
			HashMap<Integer, Bitmap> thumbnailMap, int layout_type, ToolBarController toolBarController) {
		mContext = context;
		mFileList = fileList;
		mThumbnailMap = thumbnailMap;
		mLayoutType = layout_type;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mToolBarController = toolBarController;
	}

	/**
	 * The listener is attached to a popup area only while that area is shown. A null listener
	 * leaves any listener the area already had in place.
	 */
	public void setEnablePopup(boolean isEnable, View.OnClickListener onClickListener) {
		mIsEnablePopup = isEnable;
		mPopupOnClickListener = onClickListener;
	}
	
	/**
	 * Leaves the left check box choice as it was.
	 */
	public void setEnableMultiSelect(boolean isEnable) {
		mIsEnableMultiSelect = isEnable;
	}
	
	/**
	 * A true isEnableLeftCheckBox makes the left box the selection box instead of the right one.
	 */
	public void setEnableMultiSelect(boolean isEnable, boolean isEnableLeftCheckBox) {
		mIsEnableMultiSelect = isEnable;
		mIsEnableLeftCheckBox= isEnableLeftCheckBox;
	}
	
	public void setDisableReadOnly(boolean isDisable) {
		mIsDisableReadOnly = isDisable;
	}
		
	public void setCurrentDeviceIsInternal(boolean isInternal){
		mIsCurrentDeviceInternal = isInternal;
	}
	
	public boolean getCurrentDeviceIsInternal(){
		return mIsCurrentDeviceInternal;
	}
	
	/**
	 * ADAPTER_LAYOUT_TYPE_GRID inflates the grid item; any other value inflates the list item.
	 */
	protected View createView(FileInfo fileInfo) {
		View view = null;
		
		switch(mLayoutType) {
		case Def.ADAPTER_LAYOUT_TYPE_LIST:
			view = mInflater.inflate(R.layout.remote_files_list_item, null);
			break;
		
		case Def.ADAPTER_LAYOUT_TYPE_GRID:
			view = mInflater.inflate(R.layout.remote_files_grid_item, null);
			break;
			
		default:
			view = mInflater.inflate(R.layout.remote_files_list_item, null);			
		}
		
		return view;
	}
	
	@Override
	public int getCount() {
		return (mFileList != null)?mFileList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return (mFileList != null)?mFileList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Starts as convertView, so a position past the list end returns it unchanged.
		View view = convertView;
	
		if (mFileList != null && position < mFileList.size()){
			FileInfo fileInfo = mFileList.get(position);
			ViewTag tag = null;
					
			if (convertView == null){
				tag = new ViewTag();
				view = createView(fileInfo);
				
				tag.name = (TextView)view.findViewById(R.id.title);
				tag.iconArea = view.findViewById(R.id.icon_area);
				tag.icon = (ImageView)view.findViewById(R.id.icon);
				tag.iconShortcut = (ImageView)view.findViewById(R.id.icon_shortcut);
				tag.iconDevDisconnect = (ImageView)view.findViewById(R.id.icon_dev_disconnect);
				tag.description = (TextView)view.findViewById(R.id.description);
				tag.cancel = (ImageView)view.findViewById(R.id.cancel);
				tag.exclamation = (ImageView)view.findViewById(R.id.exclamation);
				tag.leftCheckBox = (CheckBox)view.findViewById(R.id.left_checkBox);
				tag.rightCheckBox = (CheckBox)view.findViewById(R.id.right_checkbox);
				tag.progressView = view.findViewById(R.id.progress_wrapper);
				tag.progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
				tag.progressPercent = (TextView)view.findViewById(R.id.progress_message);
				tag.popupArea = view.findViewById(R.id.popup_area);
				tag.toolBar = (LinearLayout)view.findViewById(R.id.toolbar);
				tag.right_func_area = view.findViewById(R.id.right_func_area);
				view.setTag(tag);
			}
			else{
				view = convertView;
				tag = (ViewTag) view.getTag();
			}	
			
			int type = fileInfo.getCategoryType();
			boolean isNeedDisable = false;	
			// Focus and background are reset on every bind, not only on inflation, so a recycled
			// row starts from the same state.
			view.setFocusable(false);
			view.setBackgroundResource(R.drawable.sel_list_item_backgroud_rf);
			
			// Example: an enabled read-only item is dimmed only after setDisableReadOnly(true),
			// while a disabled item is dimmed either way.
			if (!fileInfo.mItemEnable || (mIsDisableReadOnly && fileInfo.isReadOnly())){
				isNeedDisable = true;
			}
			
			Resources resource = mContext.getResources();
			
			if (tag.name != null){
				tag.name.setText(fileInfo.getDisplayName());
				if (isNeedDisable){
					tag.name.setTextColor(resource.getColor(R.color.disable_text));
				} else {
					tag.name.setTextColor(resource.getColorStateList(R.color.sel_list_item_title));
				}
			}
			
			// Inside this block the progress views are hidden and the description is shown, then
			// hidden again below when there is nothing to show.
			if (tag.description != null && tag.progressView != null) {
				tag.progressView.setVisibility(View.GONE);
				tag.description.setVisibility(View.VISIBLE);

				// Only folders, files and zips show a description, and only when a date string
				// exists. Files also append the size, giving "<date> | <size>".
				if (type == Def.TYPE_FOLDER
						|| type == Def.TYPE_FILE
						|| type == Def.TYPE_ZIP) {
					String dateString = fileInfo.getDateString();
					if (dateString == null) {
						tag.description.setVisibility(View.GONE);
					} else {
						if (type == Def.TYPE_FILE) {
							dateString += " | "
									+ Sys.getSizeString(mContext,
											fileInfo.mSize);
						}
						tag.description.setText(dateString);
					}
				} else {
					tag.description.setVisibility(View.GONE);
				}

				// The color is set only while the description is visible, so a hidden description
				// keeps its previous color.
				if (tag.description.getVisibility() == View.VISIBLE) {
					if (isNeedDisable) {
						tag.description
								.setTextColor(resource
										.getColor(R.color.disable_text));
					} else {
						tag.description
								.setTextColor(resource
										.getColorStateList(R.color.sel_list_item_description));
					}
				}
			}
					
				if (tag.icon != null) {
				// A map entry that is present but null is treated like a missing one.
				int hashCode = fileInfo.hashCode();
				if(mThumbnailMap!=null && mThumbnailMap.containsKey(hashCode) &&
						mThumbnailMap.get(hashCode)!=null){
					tag.icon.setImageBitmap(mThumbnailMap.get(hashCode));
				} else {
					// A resource id of 0 or less clears the image, so a recycled row does not keep
					// the previous item's icon.
					int thumbId = fileInfo.getThumbnailResId();
					if(thumbId>0) {
						tag.icon.setImageResource(fileInfo.getThumbnailResId());
					} else {
						tag.icon.setImageDrawable(null);						
					}
				}
				
				// The icon area and right function area are shown again on each bind, and
				// iconShortcut is hidden on each bind.
				tag.iconArea.setVisibility(View.VISIBLE);
					if(tag.right_func_area !=null){
					tag.right_func_area.setVisibility(View.VISIBLE);
					}
				tag.icon.setVisibility(View.VISIBLE);
				tag.iconShortcut.setVisibility(View.GONE);
				
				if (tag.iconDevDisconnect != null) {
					// The disconnect icon shows only on disabled device rows.
					if (type == Def.TYPE_DEVICE_ROOT && isNeedDisable) {
						tag.iconDevDisconnect.setVisibility(View.VISIBLE);
					} else {
						tag.iconDevDisconnect.setVisibility(View.GONE);
					}
				}
				
				// From Honeycomb, View.setAlpha takes 0 to 1. Earlier, ImageView.setAlpha takes 0
				// to 255, so 127 matches 0.5f.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					tag.icon.setAlpha( (isNeedDisable)? 0.5f: 1.0f);
					tag.iconShortcut.setAlpha( (isNeedDisable)? 0.5f: 1.0f);
				} else {
					tag.icon.setAlpha( (isNeedDisable)? 127: 255);
					tag.iconShortcut.setAlpha( (isNeedDisable)? 127: 255);
				}
			} 

			// Exclamation and cancel are hidden on every bind. The cancel listener is cleared so a
			// recycled row keeps none from its earlier item.
			if(tag.exclamation != null){
				tag.exclamation.setVisibility(View.GONE);
			}
			
			if(tag.cancel != null){
				tag.cancel.setOnClickListener(null);
				tag.cancel.setVisibility(View.GONE);
			}

				if (tag.popupArea != null) {
					// The popup needs popups enabled, an internal device or a file, an enabled
					// row and multi-select off. Its tag holds the row's toolbar so the click
					// listener can reach it.
					if ((mIsCurrentDeviceInternal || type == Def.TYPE_FILE) && mIsEnablePopup) {
						if (!isNeedDisable) {
							if (mIsEnableMultiSelect) {
								tag.popupArea.setVisibility(View.GONE);
							} else {
								tag.popupArea.setVisibility(View.VISIBLE);
								tag.popupArea.setTag(tag.toolBar);
								if (mPopupOnClickListener != null) {
									tag.popupArea.setOnClickListener(mPopupOnClickListener);
								}
							}
						} else {
							tag.popupArea.setVisibility(View.GONE);
						}
				} else {
					tag.popupArea.setVisibility(View.GONE);
				}
			}

			// Only the row at getToolBarPos shows the toolbar, filled by createActionList. Because
			// exclamation was just hidden, this also needs a visible popup area. Other rows get a
			// bottom margin of minus their toolbar height, for example -48 for a 48-pixel toolbar,
			// which collapses the space. A height of 0, as before layout, leaves the margin
			// unchanged.
			if (tag.toolBar != null && mToolBarController != null) {
				int margin = 0;
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)tag.toolBar.getLayoutParams();
					
					if (position == mToolBarController.getToolBarPos()
						&& (tag.popupArea.getVisibility() == View.VISIBLE || tag.exclamation
								.getVisibility() == View.VISIBLE)) {
						mToolBarController.createActionList(tag.toolBar,	position);
						tag.toolBar.setVisibility(View.VISIBLE);
						param.bottomMargin = margin;
					} else {
						margin = -tag.toolBar.getHeight();
						if (margin < 0){
							param.bottomMargin = margin;
						}
						
						tag.toolBar.removeAllViews();
						tag.toolBar.setVisibility(View.GONE);
					}
					// Each bind stores the current position in the toolbar's tag, so a recycled
					// toolbar does not keep an old row's index.
					tag.toolBar.setTag(position);
				}

			// The right box is the default. setEnableMultiSelect with a true second argument
			// switches to the left box, and the box not chosen is not touched here.
			CheckBox selectCheckBox = tag.rightCheckBox;
			if (mIsEnableLeftCheckBox) {
				selectCheckBox = tag.leftCheckBox;
			}
			
			if (selectCheckBox != null) {
				// INVISIBLE still takes up layout space, unlike GONE. Only files and devices show a
				// box and mirror fileInfo.checked.
				if (!mIsEnableMultiSelect || !fileInfo.mItemEnable) {
					selectCheckBox.setVisibility(View.GONE);
				} else if (type == Def.TYPE_FILE
						|| type == Def.TYPE_DEVICE_ROOT) {
					selectCheckBox.setVisibility(View.VISIBLE);
					selectCheckBox.setChecked(fileInfo.checked);
				} else {
					selectCheckBox.setVisibility(View.INVISIBLE);
				}
			}
		}

		return view;
	}
	
	/**
	 * Child views are found once per inflated row. findViewById returns null for any id the
	 * inflated layout lacks, which is why most of them are checked before use.
	 */
	class ViewTag {		
		TextView name;
		View iconArea;
		ImageView icon;
		ImageView iconShortcut;
		ImageView iconDevDisconnect;
		TextView description;
		ImageView cancel;
		ImageView exclamation;
		CheckBox rightCheckBox;
		CheckBox leftCheckBox;
		View progressView;
		ProgressBar progressBar;
		TextView progressPercent;
		View popupArea;
		View right_func_area;
		LinearLayout toolBar;
	}
}

/*
 * Shows a list of FileInfo entries as rows of an Android list or grid, and reflects each entry's
 * kind, pending operation and progress in the row. getView inflates a row through createView only
 * when no recycled view is passed in, and caches its child views in a ViewTag. It then works out
 * whether the row is a separator, the selected row or disabled, and uses those three flags to set
 * text, description or progress bar, icons, action buttons, the inline toolbar and the selection
 * checkbox. Setter methods change mode flags and click listeners that are read on every bind. The
 * toolbar's contents are built by a ToolBarController for the position it reports.
 */
package com.galdador.remotefiles.adapter;

import android.content.Context;
import android.content.res.Resources;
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
import com.galdador.remotefiles.utility.Utils;

import java.util.ArrayList;

/**
 * Binds rows lazily. Every call to getView rewrites each visible part of the row, because the row
 * view may be recycled from another position and would otherwise keep that position's state.
 */
public class RemoteFilesListAdapter extends BaseAdapter
{
	private Context mContext = null;
	private ToolBarController mToolBarController = null;
	/**
	 * Held by reference, not copied, so changes the caller makes to the list show up on the next
	 * bind.
	 */
	private ArrayList<FileInfo> mFileList;
	/**
	 * ADAPTER_LAYOUT_TYPE_GRID selects the grid layout; any other value selects the list layout.
	 */
	private int mLayoutType = Def.ADAPTER_LAYOUT_TYPE_LIST;
	
	/**
	 * Fetched once from the context's system service and reused for every row inflated by
	 * createView.
	 */
	private LayoutInflater mInflater;
	/**
	 * These mode flags and the listeners below are read only inside getView, so a change shows
	 * only when rows are bound again, for example after notifyDataSetChanged.
	 */
	private boolean mIsEnableCancel = false;
    private boolean mIsEnableExclamation = false;
    private boolean mIsEnablePopup = false;
    private boolean mIsEnableMultiSelect = false;
    private boolean mIsEnableSelectedItemBK = false;
    private boolean mIsEnableLeftCheckBox = false;
    private boolean mIsEnableUploadMode = false;
    private boolean mIsDisableReadOnly = false;
    private View.OnClickListener mCancelOnClickListener = null;
    private View.OnClickListener mExclamationOnClickListener = null;
    private View.OnClickListener mPopupOnClickListener = null;
    /**
     * -1 means no row is selected. It counts only while mIsEnableSelectedItemBK is true.
     */
    private int mSelectedPos = -1;
	/**
	 * ADAPTER_REMOTE_FILES_DEVICE_FRAG selects the drawer styling and the device list layout.
	 */
	private int mAdapterIndex = -1;
	/**
	 * Asked, for each non-separator row whose layout has a new-feature tip view, whether that tip
	 * should be shown.
	 */
	private INewFeatureTip mINewFeatureTip = null;
	
	/**
	 * The mode setters below default to off. The layout type and adapter index chosen here fix
	 * which layout createView inflates for the adapter's whole life.
	 */
	public RemoteFilesListAdapter(Context context, ArrayList<FileInfo> list, int layoutType, ToolBarController toolBarController, int adapterIndex, INewFeatureTip cb)
	{
		mContext = context;
		mFileList = list;
		mLayoutType = layoutType;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mToolBarController = toolBarController;
		mAdapterIndex = adapterIndex;
		mINewFeatureTip = cb;
	}

	@Override
	public int getCount()
	{
		// A null list is treated as empty, so the AdapterView asks for no rows.
		return ( mFileList != null ) ? mFileList.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return ( mFileList != null ) ? mFileList.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The id is simply the position, so ids are not stable across insertions or removals.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// For a null list or an out-of-range position, the recycled view is returned untouched.
		if (mFileList != null && position < mFileList.size())
		{
	        FileInfo item = mFileList.get(position);
	        
	        ViewTag tag = null;
	        // Inflation and findViewById run only for a fresh view. A recycled view brings its
	        // cached holder through getTag, which saves the lookups on every scroll.
	        if (convertView == null)
	        {
	        	tag = new ViewTag();
	        	// The layout is chosen once, at inflation. A recycled view keeps whichever layout
	        	// it was inflated with.
	        	convertView = createView(item);
	        	tag.name = (TextView)convertView.findViewById(R.id.title);
	        	tag.iconArea = convertView.findViewById(R.id.icon_area);
	        	tag.icon = (ImageView)convertView.findViewById(R.id.icon);
	            tag.iconShortcut = (ImageView)convertView.findViewById(R.id.icon_shortcut);
	            tag.iconDevDisconnect = (ImageView)convertView.findViewById(R.id.icon_dev_disconnect);
	            tag.description = (TextView)convertView.findViewById(R.id.description);
	            tag.cancel = (ImageView)convertView.findViewById(R.id.cancel);
	            tag.exclamation = (ImageView)convertView.findViewById(R.id.exclamation);
	            tag.new_feature_tip = (ImageView)convertView.findViewById(R.id.new_feature_tip);
	            tag.leftCheckBox = (CheckBox)convertView.findViewById(R.id.left_checkBox);
	            tag.rightCheckBox = (CheckBox)convertView.findViewById(R.id.right_checkbox);
	            tag.progressView = convertView.findViewById(R.id.progress_wrapper);
	            tag.progressBar = (ProgressBar)convertView.findViewById(R.id.progress_bar);
	            tag.progressPercent = (TextView)convertView.findViewById(R.id.progress_message);
	            tag.popupArea = convertView.findViewById(R.id.popup_area);
	            tag.toolBar = (LinearLayout)convertView.findViewById(R.id.toolbar);
	            tag.right_func_area = convertView.findViewById(R.id.right_func_area);
	            tag.itemSeperator = (ImageView)convertView.findViewById(R.id.itemSeperator);
	            convertView.setTag(tag);
	        }
	        else 
	        	tag = (ViewTag) convertView.getTag();
	        
	        // These three flags drive nearly every visual choice below. A separator row is never
	        // selected or disabled, because both are only computed in the non-separator branch.
	        boolean isSeperator = false;
	        boolean isDisable = false;
	        boolean isBackgroundSelected = false;
	        
	        int itemType = item.getCategoryType();
	        
	        // Separator rows are made focusable and other rows are not. They get a flat colour
	        // that depends on whether this adapter serves the device fragment.
	        if (item.isSeparator())
	        {
	        	isSeperator = true;
	        	convertView.setFocusable(true);
	        	if (mAdapterIndex == Def.ADAPTER_REMOTE_FILES_DEVICE_FRAG)
	        		convertView.setBackgroundResource(R.color.seperator_drawer_background);
	        	else
	        		convertView.setBackgroundResource(R.color.seperator_background);
	        }
	        else
	        {
	        	convertView.setFocusable(false);
	        	// Example: with the selected background enabled and mSelectedPos 3, only row 3
	        	// gets the highlight colour. Every other row gets the normal selector drawable.
	        	if (mIsEnableSelectedItemBK && mSelectedPos == position)
	        		isBackgroundSelected = true;
	        	else
	        		isBackgroundSelected = false;
	        	
	        	if (isBackgroundSelected)
	        		convertView.setBackgroundResource(R.color.list_view_item_selected_background_color);
	        	else
	        	{
	        		if (mAdapterIndex == Def.ADAPTER_REMOTE_FILES_DEVICE_FRAG)
			        	convertView.setBackgroundResource(R.drawable.sel_list_item_drawer_background);
			        else
			        	convertView.setBackgroundResource(R.drawable.sel_list_item_backgroud_rf);
	        	}
	        	
	        	// A row is disabled when its item is switched off or being added to a zip, when device
	        	// status 1 appears outside upload mode, when a file appears in upload mode,
	        	// or when read-only items are being disabled and this one is read-only.
	        	if ( !item.mItemEnable || item.mOper == Def.OPERATION_ADD_TO_ZIP
	        			|| (!mIsEnableUploadMode && item.mDeviceStatus == 1)
	        			|| (mIsEnableUploadMode && itemType == Def.TYPE_FILE)
	        			|| (mIsDisableReadOnly && item.isReadOnly()))
	        	{
		        	isDisable = true;
		        }
	        }
	        // The divider image is hidden on separator rows and shown on all others.
	        if (tag.itemSeperator != null)
	        {
	        	if (isSeperator)
	        		tag.itemSeperator.setVisibility(View.GONE);
	        	else
	        		tag.itemSeperator.setVisibility(View.VISIBLE);
	        }
	        Resources resource = mContext.getResources();
	        if (tag.name != null)
	        {
	        	// Two fixed item types show a string resource instead of the item's display name.
	        	if (item.getType() == Def.TYPE_FAVORITE_UPLOAD)
	        	{
	        		tag.name.setText(R.string.mobile_uploads);
	        	}
	        	else if (item.getType() == Def.TYPE_SHARED_HISTORY)
	        	{
	        		tag.name.setText(R.string.shared_history);
	        	}
	        	else
	        	{
	        		tag.name.setText(item.getDisplayName());
	        	}
	        	// The size is reset to 18 every time because device-fragment separators shrink it
	        	// to 13.33, and a recycled view would otherwise keep the smaller size.
	        	tag.name.setTextSize(18.0f);
	        	if (isSeperator)
	        	{
	        		if (mAdapterIndex == Def.ADAPTER_REMOTE_FILES_DEVICE_FRAG)
		        	{
	        			tag.name.setTextColor(resource.getColor(R.color.seperator_drawer_text));
	        			tag.name.setTextSize(13.33f);
		        	}
		        	else
		        		tag.name.setTextColor(resource.getColor(R.color.seperator_text));
	        	}
	        	else
	        	{
	        		// Colour precedence for normal rows: selected rows get white, then disabled
	        		// rows get the disable colour, otherwise a colour state list that follows the
	        		// row's pressed or focused state.
	        		if (isBackgroundSelected)
	        			tag.name.setTextColor(resource.getColor(android.R.color.white));
	        		else if (isDisable)
	        			tag.name.setTextColor(resource.getColor(R.color.disable_text));
	        		else
	        			tag.name.setTextColor(resource.getColorStateList(R.color.sel_list_item_title));
	        	}
	        }
	        // The description text and the progress wrapper share one slot. Each branch below
	        // shows exactly one of them, so both views must exist before either is touched.
	        if (tag.description != null && tag.progressView != null)
	        {
	        	int descriptionId = 0;
	        	// An idle row shows a description chosen by category: a fixed label for shortcut,
	        	// library and drive roots, and the date for folders, files and zips. Any other
	        	// category hides the description.
	        	if (item.mOper == Def.OPERATION_NONE)
	            {
	            	tag.progressView.setVisibility(View.GONE);
	            	if (isSeperator)
    	        		tag.description.setVisibility(View.GONE);
    	        	else
    	        		tag.description.setVisibility(View.VISIBLE);
	            	if (itemType == Def.TYPE_FAVORITE_ROOT)
	        		{
	        			tag.description.setText(R.string.shortcut);
	        		}
	        		else if (itemType == Def.TYPE_LIBRARY_ROOT)
	        		{
	        			tag.description.setText(R.string.library);
	        		}
	        		else if (itemType == Def.TYPE_DRIVE_ROOT)
	        		{
	        			// Drive roots are told apart by their exact type. Any drive type other
	        			// than CD-ROM or removable is labelled as a local drive.
	        			switch (item.getType())
		            	{
		            		case Def.TYPE_DRIVE_CDROM:
		            		{
		            			tag.description.setText(R.string.cd_rom);
		            			break;
		            		}
		            		case Def.TYPE_DRIVE_REMOVALE:
		            		{
		            			tag.description.setText(R.string.removable_drive);
		            			break;
		            		}
		            		default:
		            		{
		            			tag.description.setText(R.string.local_drive);
		            			break;
		            		}
		            	}
	        		}
		            else if (itemType == Def.TYPE_FOLDER || itemType == Def.TYPE_FILE || itemType == Def.TYPE_ZIP)
	                {
	            		String datetime = item.getDateString();
	            		// With no date string, the description is hidden even though it was made
	            		// visible above.
	            		if (datetime == null)
	            		{
	            			tag.description.setVisibility(View.GONE);
	            		}
	            		else
	            		{
	            			// Files and entries inside a zip file also show their
	            			// size after the date.
	            			if (itemType == Def.TYPE_FILE || item.isInZipFile())
	            			{
	            				// The result reads as the date, then " | ", then the size text
	            				// from Sys.getSizeString.
	            				datetime += " | " + Sys.getSizeString(mContext, item.mSize);
	            			}
	            			tag.description.setText(datetime);
	            		}
	                }
	            	else
	        		{
	            		tag.description.setVisibility(View.GONE);
	        		}
	            }
	            else if (item.mOper == Def.OPERATION_ADD_TO_ZIP)
	            {
	            	tag.progressView.setVisibility(View.GONE);
	            	tag.description.setVisibility(View.VISIBLE);
	            	descriptionId = getDescriptionId(item);
	    			tag.description.setText(descriptionId);
	            }
	            else if (item.mOper == Def.OPERATION_DOWNLOAD || item.mOper == Def.OPERATION_DOWNLOAD_PDF || item.mOper == Def.OPERATION_UPLOAD || item.mOper == Def.OPERATION_ZIP_FILE_IN_ZIP)
	            {
            		switch (item.mOperStatus)
					{
		            	case Def.STATUS_RUNNING:
					    {
					    	tag.description.setVisibility(View.GONE);
			            	tag.progressView.setVisibility(View.VISIBLE);
			            	long size = item.mSize;
			            	// File shortcuts and PDF downloads measure progress against mTargetSize
			            	// instead of mSize.
			            	if (item.getType() == Def.TYPE_FILE_SHORTCUT || item.mOper == Def.OPERATION_DOWNLOAD_PDF)
			        		{
			        			size = item.mTargetSize;
			        		}
			            	// A size of zero or less would divide by zero, so the bar falls back
			            	// to 0%.
			            	if (size > 0)
			            	{
				            	// The multiplication uses long arithmetic, and integer division
				            	// truncates. Example: 50 of 200 bytes gives 5000/200 = 25, shown
				            	// as "25%". 1 of 3 gives 33.
				            	int percent = (int)(((long)100*item.mDownloadedSize)/size);
		        				tag.progressBar.setProgress(percent);
		        				tag.progressPercent.setText(percent+"%");
			            	}
			            	else
			            	{
			            		tag.progressBar.setProgress(0);
			            		tag.progressPercent.setText(0+"%");
			            	}
				    		break;
					    }
		            	// Failure statuses share getDescriptionId, which turns the plugin error
		            	// code into a message resource.
		            	case Def.STATUS_FAILED:
		            	case Def.STATUS_FAILED_UNLINK:
			            {
			            	tag.progressView.setVisibility(View.GONE);
			            	tag.description.setVisibility(View.VISIBLE);
			            	descriptionId = getDescriptionId(item);
			            	tag.description.setText(descriptionId);
			            	break;
			            }
		            	// A paused fake zip entry reads as compressing. Any other paused item
		            	// reads as waiting.
		            	case Def.STATUS_PAUSED:
		            	{
		            		tag.progressView.setVisibility(View.GONE);
			            	tag.description.setVisibility(View.VISIBLE);
			            	if (item.getType() == Def.TYPE_FAKE_FILE_IN_ZIP)
			            		descriptionId = R.string.compressing_as_zip;
			            	else
			            		descriptionId = R.string.waiting;
			            	tag.description.setText(descriptionId);
			            	break;
		            	}
		            	case Def.STATUS_FAILED_ZIP_PASSWORD:
		            	case Def.STATUS_FAILED_COMPRESSING:
		            	case Def.STATUS_COMPRESSING:
			            {
			            	tag.progressView.setVisibility(View.GONE);
			            	tag.description.setVisibility(View.VISIBLE);
			            	descriptionId = getDescriptionId(item);
			            	tag.description.setText(descriptionId);
			            	break;
			            }
		            	case Def.STATUS_CONVERTING_PDF:
			            {
			            	tag.progressView.setVisibility(View.GONE);
			            	tag.description.setVisibility(View.VISIBLE);
			            	tag.description.setText(R.string.converting_to_pdf);
			            	break;
			            }
		            	case Def.STATUS_FAILED_CONVERT_PDF:
			            {
			            	tag.progressView.setVisibility(View.GONE);
			            	tag.description.setVisibility(View.VISIBLE);
			            	descriptionId = getDescriptionId(item);
			            	tag.description.setText(descriptionId);
			            	break;
			            }
		            	case Def.STATUS_FAILED_FULL_STORAGE:
			            {
			            	tag.progressView.setVisibility(View.GONE);
			            	tag.description.setVisibility(View.VISIBLE);
			            	descriptionId = getDescriptionId(item);
			            	tag.description.setText(descriptionId);
			            	break;
			            }
					}
				}
	            
	            // Text colour is applied only when the description ended up visible, and disabled
	            // rows get the disable colour.
	            if (tag.description.getVisibility() == View.VISIBLE)
	            {
	            	if (isDisable)
	            		tag.description.setTextColor(resource.getColor(R.color.disable_text));
		        	else
		        		tag.description.setTextColor(resource.getColorStateList(R.color.sel_list_item_description));
	            }
	        }
	        
	        if (tag.icon != null)
	        {
	        	// When the row is selected, a device-specific thumbnail from Utils replaces the
	        	// item's own thumbnail. A result of zero or less falls through to the thumbnail.
	        	int resId = getThumbAreaItemBGResId(isBackgroundSelected, item);
	        	if (resId > 0)
	        		tag.icon.setImageResource(resId);
	        	else if (item.getThumbnailResId() > 0)
	        	{
	        		tag.icon.setImageResource(item.getThumbnailResId());
	        	}
	        	else
	        	{
	        		// Clearing the drawable keeps a recycled view from showing the previous item's
	        		// icon.
	        		tag.icon.setImageDrawable(null);
	        	}
	        	
	        	// Separator rows hide the whole icon area and the right-hand function area.
	        	if (isSeperator)
	        	{
	        		tag.iconArea.setVisibility(View.GONE);
	        		if (tag.right_func_area != null)
	        			tag.right_func_area.setVisibility(View.GONE);
	        		tag.icon.setVisibility(View.GONE);
	        		tag.iconShortcut.setVisibility(View.GONE);
	        	}
	        	else
	        	{
	        		tag.iconArea.setVisibility(View.VISIBLE);
	        		if (tag.right_func_area != null)
	        			tag.right_func_area.setVisibility(View.VISIBLE);
	        		tag.icon.setVisibility(View.VISIBLE);
	        		// Shortcut items get an overlay badge: a folder-specific one for folder
	        		// shortcuts, the generic one otherwise.
	        		if (item.isShortCut())
	                {
	    				tag.iconShortcut.setVisibility(View.VISIBLE);
	    				if (item.getType() == Def.TYPE_FOLDER_SHORTCUT)
	    					tag.iconShortcut.setImageResource(R.drawable.ic_shortcut_folder);
	    				else
	    					tag.iconShortcut.setImageResource(R.drawable.ic_shortcut);
	                }
	    			else
	    			{
	    				tag.iconShortcut.setVisibility(View.GONE);
	    			}
	        		
	        		if (tag.new_feature_tip != null)
	        		{
	        			if (!(item == null) && mINewFeatureTip.isShow(item))
	        				tag.new_feature_tip.setVisibility(View.VISIBLE);
	        			else
	        				tag.new_feature_tip.setVisibility(View.GONE);
	        		}
	        		if (tag.iconDevDisconnect != null)
	        		{
	        			// The disconnect badge appears only on device-root rows that were marked
	        			// disabled above.
	        			if (itemType == Def.TYPE_DEVICE_ROOT && isDisable)
	        				tag.iconDevDisconnect.setVisibility(View.VISIBLE);
	        			else
	        				tag.iconDevDisconnect.setVisibility(View.GONE);
	        		}
	        			
		        	// API 11 and later take a float alpha through View.setAlpha. Older versions
		        	// use ImageView's int overload on a 0 to 255 scale, where 127 is about half.
		        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        	{
			        	tag.icon.setAlpha(isDisable ? 0.5f : 1.0f);
			        	tag.iconShortcut.setAlpha(isDisable ? 0.5f : 1.0f);
		        	}
		        	else
		        	{
			        	tag.icon.setAlpha(isDisable ? 127 : 255);
			        	tag.iconShortcut.setAlpha(isDisable ? 127 : 255);
		        	}
	        	}
	        }
	        
	        // Read by the cancel button logic below, so the cancel and exclamation icons never
	        // show at the same time.
	        boolean showExamation = false;
	        if (tag.exclamation != null)
        	{
        		// The exclamation icon needs the mode switched on, an active operation, and one of
        		// the five failure statuses. STATUS_FAILED_UNLINK is not among them.
        		if (mIsEnableExclamation && item.mOper != Def.OPERATION_NONE &&
        				(item.mOperStatus == Def.STATUS_FAILED 
        					|| item.mOperStatus == Def.STATUS_FAILED_ZIP_PASSWORD
        					|| item.mOperStatus == Def.STATUS_FAILED_FULL_STORAGE
        					|| item.mOperStatus == Def.STATUS_FAILED_CONVERT_PDF
        					|| item.mOperStatus == Def.STATUS_FAILED_COMPRESSING)
        				)
        		{
	        		showExamation = true;
	        		// The icon is tagged with the row's toolbar, so the click listener can reach
	        		// the toolbar and, through the toolbar's tag, the row position.
	        		tag.exclamation.setTag(tag.toolBar);
	            	tag.exclamation.setVisibility(View.VISIBLE);
	            	// Stops the icon from taking the row's pressed state, so it gets its own press
	            	// feedback.
	            	tag.exclamation.setDuplicateParentStateEnabled(false);
	                tag.exclamation.setOnClickListener(mExclamationOnClickListener);
        		}
            	else
            	{
            		tag.exclamation.setVisibility(View.GONE);
            	}
        	}
	        
	        if (tag.cancel != null)
	        {
	        	// The listener is cleared first so a recycled view never keeps a listener from a
	        	// row where cancel no longer applies.
	        	tag.cancel.setOnClickListener(null);
	        	// Cancel is hidden in multi-select mode and whenever the exclamation icon is
	        	// shown.
	        	if (!mIsEnableMultiSelect && !showExamation && mIsEnableCancel)
	        	{
	        		if ( item.mOper == Def.OPERATION_DOWNLOAD || item.mOper == Def.OPERATION_DOWNLOAD_PDF 
		        			|| item.mOper == Def.OPERATION_ADD_TO_ZIP
		        			|| item.getType() == Def.TYPE_FAKE_FILE_IN_ZIP)
		        	{
		        		tag.cancel.setVisibility(View.VISIBLE);
		        		// The position tag lets the shared cancel listener tell which row was
		        		// tapped.
		        		tag.cancel.setTag(position);
		        		if (item.getType() == Def.TYPE_FAKE_FILE_IN_ZIP) // always enable cancel button when compressing as zip
		        			tag.cancel.setEnabled(true);
		        		else
		        		{
			        		// A disabled row gets a disabled cancel button, except when mOper is
			        		// OPERATION_ADD_TO_ZIP, where cancelling stays possible.
			        		if (isDisable && item.mOper != Def.OPERATION_ADD_TO_ZIP)
			        			tag.cancel.setEnabled(false);
			        		else
			        			tag.cancel.setEnabled(true);
		        		}
		        		if (mCancelOnClickListener != null)
		        			tag.cancel.setOnClickListener(mCancelOnClickListener);
		        	}
		        	else
		        	{
		        		tag.cancel.setVisibility(View.GONE);
		        	}
	        	}
	        	else
	        	{
	        		tag.cancel.setVisibility(View.GONE);
	        	}
	        }
	        
	        if (tag.popupArea != null)
	        {
	        	if (item.mOper == Def.OPERATION_NONE 
	        			&& (itemType == Def.TYPE_FILE 
	        			|| item.isInZipFile() || item.getType() == Def.TYPE_FOLDER)
	        			&& mIsEnablePopup && !isDisable && !mIsEnableMultiSelect)
	            {
	        		tag.popupArea.setVisibility(View.VISIBLE);
	        		// As with the exclamation icon, the popup area carries the toolbar so its
	        		// listener can find the row.
	        		tag.popupArea.setTag(tag.toolBar);
	        		if (mPopupOnClickListener != null)
	        			tag.popupArea.setOnClickListener(mPopupOnClickListener);
	            }
	            else
	            {
	            	tag.popupArea.setVisibility(View.GONE);
	            }
	        }
	        
	        // At most one row, the one at the controller's toolbar position, shows an expanded
	        // toolbar. Every other row collapses its toolbar.
	        if (tag.toolBar != null && mToolBarController != null)
            {
    			int newMargin = 0;
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) tag.toolBar.getLayoutParams();
                // The toolbar opens only when that row also shows the popup area or the
                // exclamation icon. Otherwise it stays collapsed even at the controller's
                // position.
                if (position == mToolBarController.getToolBarPos() &&
                		(tag.popupArea.getVisibility() == View.VISIBLE || tag.exclamation.getVisibility() == View.VISIBLE))
                {
                	// The action list is rebuilt on every bind, and collapsed rows remove their
                	// child views, so a recycled view never shows stale actions.
                	mToolBarController.createActionList(tag.toolBar, position);
                	tag.toolBar.setVisibility(View.VISIBLE);
                	// A zero bottom margin undoes the negative margin a collapsed toolbar may have
                	// received earlier.
                	param.bottomMargin = newMargin;
                }
                else
                {
                	// pull the hidden tool bar up by its own height
                	newMargin = -tag.toolBar.getHeight();
                	// getHeight returns 0 before the toolbar is first laid out, and then the
                	// margin is left as it is.
                	if ( newMargin < 0)
                		param.bottomMargin = newMargin;
                	tag.toolBar.removeAllViews();
                	tag.toolBar.setVisibility(View.GONE);
                }
                // The position tag is set whether the toolbar is shown or not, so listeners can
                // always map the toolbar back to its row.
                tag.toolBar.setTag(position);
            }
	        
	        // Only one of the two checkboxes is managed, depending on the left-checkbox setting.
	        // The other keeps whatever state its layout gives it.
	        CheckBox checkBox = tag.rightCheckBox;
	        if (mIsEnableLeftCheckBox)
	        	checkBox = tag.leftCheckBox;
	        if (checkBox != null)
	        {
	        	// Checkboxes apply only in multi-select mode, for idle and enabled items.
	        	if (mIsEnableMultiSelect && item.mOper == Def.OPERATION_NONE && item.mItemEnable)
	        	{
	        		if (itemType == Def.TYPE_FILE 
	        				|| itemType == Def.TYPE_DEVICE_ROOT
	        				|| item.isInZipFile())
	        		{
	        			checkBox.setVisibility(View.VISIBLE);
	        			checkBox.setChecked(item.checked);
	        		}
	        		else
	        		{
	        			// INVISIBLE still takes up space, so folders and other non-selectable rows
	        			// stay aligned with checkable rows.
	        			checkBox.setVisibility(View.INVISIBLE);
	        		}
	        	}
	        	else
	        	{
	        		checkBox.setVisibility(View.GONE);
	        	}
	        }
	        
		}
		// The same view goes back to the AdapterView, which may hand it back later for another
		// position.
		return convertView;
	}
	
	/**
	 * Maps an item's failure or compressing status to a string resource. Returns 0 only for a null
	 * item.
	 */
	private int getDescriptionId(FileInfo item)
	{
		int descriptionId = 0;
		if (item != null)
		{
        	// The packed plugin error code is split by Utils into a source and a value, and the
        	// source decides which parser reads the value.
        	int errorPluginCodeFrom = Utils.getErrorCodeFrom( item.mPlugInErrCode);
			int errorPluginCode = Utils.getErrorCodeValue( item.mPlugInErrCode);
			switch ( item.mOperStatus)
        	{
        		case Def.STATUS_FAILED:
        		{
        				if (errorPluginCodeFrom == Def.ERROR_CODE_FROM_PDF_PLUGIN)
        					descriptionId = Utils.parseErrorCodeByPDFPlugin(errorPluginCode, false);
        				else if (errorPluginCodeFrom == Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS)
        					descriptionId = Utils.parseErrorCodeByZIPPlugin(errorPluginCode, false, true);
        				else if (errorPluginCodeFrom == Def.ERROR_CODE_FROM_ZIP_PLUGIN_EXTRACT)
        					descriptionId = Utils.parseErrorCodeByZIPPlugin(errorPluginCode, false, false);
        				else if (errorPluginCodeFrom == Def.ERROR_CODE_FROM_CCD)
        					descriptionId = Utils.parseErrorCodeByCCDError(errorPluginCode);
        				// If no parser applies or the parser yields 0, a generic message for the
        				// status is used.
        				if (descriptionId == 0)
        					descriptionId = R.string.notification_message_download_fail;
        			break;
        		}
        		case Def.STATUS_FAILED_COMPRESSING :
        		{
        			if (errorPluginCodeFrom == Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS)
        				descriptionId = Utils.parseErrorCodeByZIPPlugin( errorPluginCode , false, true);
        			else if (errorPluginCodeFrom == Def.ERROR_CODE_FROM_CCD)
        				descriptionId = Utils.parseErrorCodeByCCDError( errorPluginCode);
        			if (descriptionId == 0)
        				descriptionId = R.string.compress_to_zip_failed;
        			break;
        		}
        		case Def.STATUS_FAILED_CONVERT_PDF :
        		{
        			if (errorPluginCodeFrom == Def.ERROR_CODE_FROM_PDF_PLUGIN)
        				descriptionId = Utils.parseErrorCodeByPDFPlugin( errorPluginCode , false);
        			else if (errorPluginCodeFrom == Def.ERROR_CODE_FROM_CCD)
        				descriptionId = Utils.parseErrorCodeByCCDError( errorPluginCode);
        			if (descriptionId == 0)
        				descriptionId = R.string.convert_to_pdf_failed;
        			
        			break;
        		}
        		// Password, storage, compressing and unlink statuses map to fixed messages and
        		// ignore the plugin code.
        		case Def.STATUS_FAILED_ZIP_PASSWORD :
        		{
        			descriptionId = R.string.password_error;
        			break;
        		}
        		case Def.STATUS_FAILED_FULL_STORAGE:
        		{
        			descriptionId = R.string.message_no_enough_space;
        			break;
        		}
        		case Def.STATUS_COMPRESSING:
        		{
                	descriptionId = R.string.compressing_as_zip;
                	break;
        		}
        		case Def.STATUS_FAILED_UNLINK:
        		{
        			descriptionId = R.string.upload_file_unlink;
        			break;
        		}
        		// Any status without its own case, including ones getView routes here such as
        		// none, gets the generic download-failure message.
        		default:
        		{
        			descriptionId = R.string.notification_message_download_fail;
        			break;
        		}
        	}
			
		}
		return descriptionId;
	}
	
	/**
	 * ADAPTER_LAYOUT_TYPE_GRID inflates a grid cell. Every other value uses a list row, with the
	 * device layout for ADAPTER_REMOTE_FILES_DEVICE_FRAG. Inflating with a null parent means the
	 * root's layout_* attributes are not applied.
	 */
	protected View createView(FileInfo item)
	{
		View convertView = null;
        // Java matches a switch by value whatever the order of its cases, so listing default first
        // does not shadow the grid case.
        switch (mLayoutType)
        {
			default:
			{
				if (mAdapterIndex == Def.ADAPTER_REMOTE_FILES_DEVICE_FRAG)
					convertView = mInflater.inflate(R.layout.remote_files_device_list_item, null);
				else
					convertView = mInflater.inflate(R.layout.remote_files_list_item, null);
	        	break;
			}
			case Def.ADAPTER_LAYOUT_TYPE_GRID:
			{
	        	convertView = mInflater.inflate(R.layout.remote_files_grid_item, null);
	        	break;
			}
        }
        return convertView;
	}
	
	/**
	 * The popup area shows only for idle files, zip entries and folders on enabled rows outside
	 * multi-select. The listener is attached only when it is not null.
	 */
	public void setEnablePopup(boolean enabled, View.OnClickListener listener)
	{
		mIsEnablePopup = enabled;
		mPopupOnClickListener = listener;
	}
	
	/**
	 * Cancel also needs multi-select off and no exclamation icon. A null listener leaves the
	 * button visible but without a click handler.
	 */
	public void setEnableCancel(boolean enabled, View.OnClickListener listener)
	{
		mIsEnableCancel = enabled;
		mCancelOnClickListener = listener;
	}
	
	/**
	 * Turns the exclamation icon on or off and sets its click listener.
	 */
	public void setEnableExclamation(boolean enabled, View.OnClickListener listener)
	{
		mIsEnableExclamation = enabled;
		mExclamationOnClickListener = listener;
	}
	
	/**
	 * set enable multi select mode. default is disable.
	 * if multi select mode is enable, popup action and cancel button will be hidden. 
	 * @param enabled true to enable multi select mode
	 */
	public void setEnableMultiSelect(boolean enabled)
	{
		mIsEnableMultiSelect = enabled;
	}
	
	/**
	 * Also picks which checkbox is used. The one-argument overload leaves that choice unchanged.
	 */
	public void setEnableMultiSelect(boolean enabled, boolean enableLeftCheckBox)
	{
		mIsEnableMultiSelect = enabled;
		mIsEnableLeftCheckBox = enableLeftCheckBox;
	}
	
	/**
	 * Turns the selected-row highlight on or off. With it off, setSelectedPos still records the
	 * position but changes no row's look.
	 */
	public void setEnableSelectedItemBG(boolean enable)
	{
		mIsEnableSelectedItemBK = enable;
	}
	
	public void setSelectedPos(int pos)
	{
		mSelectedPos = pos;
	}
	
	public int getSelectedPos()
	{
		return mSelectedPos;
	}
	
	/**
	 * Returns null when nothing is selected or the stored position is past the end of the list,
	 * for example after the list shrank.
	 */
	public FileInfo getSelectedItem()
	{
		if (mSelectedPos >= 0 && mSelectedPos < mFileList.size())
			return mFileList.get(mSelectedPos);
		return null;
	}
	
	/**
	 * set enable uploadMode. default is disable.
	 * @param enableUploadMode true to enable upload mode.
	 */
	public void setEnableUploadMode(boolean enableUploadMode)
	{
		mIsEnableUploadMode = enableUploadMode;
	}
	
	/**
	 * When true, items whose isReadOnly returns true are drawn disabled.
	 */
	public void setDisableReadOnly(boolean disableReadOnly)
	{
		mIsDisableReadOnly = disableReadOnly;
	}
	
	/**
	 * Returns -1 for unselected rows, which makes getView fall back to the item's own thumbnail.
	 */
	private int getThumbAreaItemBGResId( boolean isItemSelected, FileInfo item)
	{
		int resid = -1;
		
		if( isItemSelected )
		{
			resid = Utils.getSelectedDeviceResId( item);
		}
		
		return resid;
	}
	
	/**
	 * Holds a row's child views so they are looked up only once. A field is null when the inflated
	 * layout lacks that view, which getView's null checks allow for.
	 */
	class ViewTag
	{
		TextView name;
		View iconArea;
		ImageView icon;
        ImageView iconShortcut;
        ImageView iconDevDisconnect;
        TextView description;
        ImageView cancel;
        ImageView exclamation;
        ImageView new_feature_tip;
        CheckBox leftCheckBox;
        CheckBox rightCheckBox;
        View progressView;
        ProgressBar progressBar;
        TextView progressPercent;
        View popupArea;
        LinearLayout toolBar;
        View right_func_area;
        ImageView itemSeperator;
	}
	/**
	 * Lets the owner decide, for each item, whether the new-feature tip icon is shown.
	 */
	public interface INewFeatureTip
	{
		public boolean isShow(FileInfo fileInfo);
	}
}

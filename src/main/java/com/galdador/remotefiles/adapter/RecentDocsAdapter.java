/*
 * Supplies rows for a list of recent documents. Each DocsFileStruct becomes either a date
 * separator row or a file row with icon, title, a device/time/size line, a revisions marker and an
 * optional toolbar. getView recycles row views through a ViewTag holder stored as the view's tag,
 * so child lookups happen once per inflated row. The list, popup and mask setters only store
 * values that the next getView call reads, and the ToolBarController's position decides which row
 * shows its toolbar.
 */
package com.galdador.remotefiles.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.utility.FragItemObj.DocsFileStruct;
import com.galdador.remotefiles.utility.ToolBarController;
import com.galdador.remotefiles.utility.Utils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RecentDocsAdapter extends BaseAdapter {

	/**
	 * Holds each recycled row's child views; any may be null if the layout lacks that id, which is
	 * why most later uses check for null first.
	 */
	private class ViewTag {
		TextView name;
		ImageView icon;
		TextView description;
		ImageView exclamation;
		View popupArea;
		LinearLayout toolBar;
	}

	// ----- Layout -----
	private Context mContext = null;

	private LayoutInflater mInflater;

	private ArrayList<DocsFileStruct> mDocsList;

	private ToolBarController mToolBarController = null;

	// ----- Popup, Mask and Click event -----
	private boolean mIsEnableMask = false;

	private boolean mIsEnablePopup = false;

	private View.OnClickListener mPopupOnClickListener = null;

	// ===== Constructor =====
	public RecentDocsAdapter(Context context,
			ArrayList<DocsFileStruct> docsList,
			ToolBarController toolBarController) {
		this.mContext = context;
		this.mDocsList = docsList;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mToolBarController = toolBarController;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, giving zero rows.
		return (mDocsList == null ? 0 : mDocsList.size());
	}

	@Override
	public Object getItem(int pos) {
		return (mDocsList == null ? null : mDocsList.get(pos));
	}

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Out-of-range positions return the incoming convertView unchanged, which may be null.
		if (mDocsList == null || position >= mDocsList.size()) {
			return convertView;
		}
		// ----- Get Info Object -----
		DocsFileStruct fileStru = mDocsList.get(position);
		boolean bHasRevisions = false;

		// ----- Get Objects -----
		ViewTag objs;
		if (convertView == null) {
			objs = new ViewTag();
			convertView = mInflater.inflate(R.layout.remote_files_list_item,
					null);
			objs.name = (TextView) convertView.findViewById(R.id.title);
			objs.icon = (ImageView) convertView.findViewById(R.id.icon);
			objs.description = (TextView) convertView
					.findViewById(R.id.description);
			objs.exclamation = (ImageView)convertView.findViewById(R.id.exclamation);
			objs.popupArea = convertView.findViewById(R.id.popup_area);
			objs.toolBar = (LinearLayout) convertView
					.findViewById(R.id.toolbar);
			convertView.setTag(objs);
		} else {
			objs = (ViewTag) convertView.getTag();
		}

		Resources resource = mContext.getResources();
		// Separator rows reuse the file-row layout. Because views are recycled, each branch sets
		// the visibility of every widget it touches, so a row that was a separator shows its icon
		// again when reused for a file.
		if (fileStru.isSeparator) { // separator row
			// ----- Set Common & Name -----
			convertView.setFocusable(true);
			convertView.setBackgroundResource(R.color.seperator_background);

			objs.name.setTextColor(resource.getColor(R.color.dark_text));
			objs.name.setText(fileStru.dateTime);
			objs.icon.setVisibility(View.GONE);
			objs.description.setVisibility(View.GONE);
			objs.exclamation.setVisibility(View.GONE);
			objs.popupArea.setVisibility(View.GONE);
			if (objs.toolBar != null) {
				objs.toolBar.setVisibility(View.GONE);
			}
		} else {
			// ----- Set Common -----
			convertView.setFocusable(false);
			convertView
					.setBackgroundResource(R.drawable.sel_list_item_backgroud_rf);

			// ----- Set Name -----
			if (objs.name != null) {
				if (mIsEnableMask) {
					objs.name.setTextColor(resource.getColor(R.color.disable_text));
				} else {
					objs.name
							.setTextColor(resource.getColorStateList(R.color.sel_list_item_title));
				}
				objs.name.setText(fileStru.title);
			}

			// ----- Set Icon -----
			if (objs.icon != null) {
				objs.icon.setVisibility(View.VISIBLE);
				objs.icon.setImageResource(Utils.getResIdByFileExtension(fileStru.extension));
				// From Honeycomb on, setAlpha takes a float from 0 to 1. Older versions use the
				// int overload from 0 to 255, where 0x7F is about half, matching 0.5f.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					objs.icon.setAlpha(mIsEnableMask?0.5f:1.0f);
				} else {
					objs.icon.setAlpha(mIsEnableMask?0x7F:0xFF);
				}
			}
			
			// ----- Set Description -----
			if (objs.description != null) {
				objs.description.setVisibility(View.VISIBLE);
				// lastChangedTime is read as epoch milliseconds and only hour and minute are
				// shown, giving text like "Tablet | 14:05 | " followed by the size string.
				Date lastChangedDate = new Date(fileStru.lastChangedTime);
				java.text.SimpleDateFormat formatter = new SimpleDateFormat(
						"HH:mm");
				objs.description.setText(fileStru.deviceName + " | "
						+ formatter.format(lastChangedDate) + " | "
						+ Sys.getSizeString(mContext, fileStru.size));
				if (mIsEnableMask) {
					objs.description.setTextColor(resource.getColor(R.color.disable_text));
				} else {
					objs.description
							.setTextColor(resource.getColorStateList(R.color.sel_list_item_description));
				}
			}

			// ----- Set Exclamation Mark -----
			if (1 < fileStru.numOfRevisions) {
				bHasRevisions = true;
			} else {
				bHasRevisions = false;
			}
			// The marker appears only when there are two or more revisions; zero or one hides it.
			if (objs.exclamation != null) {
				if (bHasRevisions) {
					objs.exclamation.setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						objs.exclamation.setAlpha(mIsEnableMask?0.5f:1.0f);
					} else {
						objs.exclamation.setAlpha(mIsEnableMask?0x7F:0xFF);
					}
				} else {
					objs.exclamation.setVisibility(View.GONE);
				}
			}
			
			// ----- Set Tool Bar area -----
			if (objs.popupArea != null) {
				// The popup area is shown only for rows without revisions while popups are enabled
				// and the mask is off. Its tag holds this row's toolbar, so the shared listener
				// can reach the toolbar of the clicked row.
				if (!bHasRevisions && mIsEnablePopup && !mIsEnableMask) {
					objs.popupArea.setVisibility(View.VISIBLE);
					objs.popupArea.setTag(objs.toolBar);
					if (null != mPopupOnClickListener) {
						objs.popupArea.setOnClickListener(mPopupOnClickListener);
					}
				} else {
					objs.popupArea.setVisibility(View.GONE);
				}
			}

			// ----- Set Tool Bar -----
			 if (objs.toolBar != null && objs.popupArea.getVisibility() == View.VISIBLE
					&& mToolBarController != null) {
				 // Only the row at the controller's toolbar position shows its toolbar, with zero
				 // bottom margin. Other rows get a negative margin equal to the toolbar height,
				 // e.g. height 48 gives -48, so it collapses. If the height is still 0, the
				 // previous margin is left in place. The toolbar's tag records its row position.
				 int margin = 0; 
				// Get Layout Params
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) objs.toolBar.getLayoutParams();
				if (position == mToolBarController.getToolBarPos()) {
					objs.toolBar.setVisibility(View.VISIBLE);
					lp.bottomMargin = margin;
				} else {
					// Set Margin
					margin = -objs.toolBar.getHeight();
					if (margin < 0) {
						lp.bottomMargin = margin;
					}
					objs.toolBar.setVisibility(View.GONE);
				}
				// Set Tag
				objs.toolBar.setTag(position);
			} else if (objs.toolBar != null) {
				objs.toolBar.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Neither this setter nor the ones below refresh the list; changes show up only when rows are
	 * next drawn.
	 */
	public void setAdapterList(ArrayList<DocsFileStruct> list) {
		mDocsList = list;
	}
	
	public void setEnablePopup(boolean enabled, View.OnClickListener listener) {
		mIsEnablePopup = enabled;
		mPopupOnClickListener = listener;
	}
	
	/**
	 * While on, the mask greys the text, halves icon alpha and hides the popup area.
	 */
	public void setMask(boolean onOff) {
		mIsEnableMask = onOff;
	}
}

/*
 * Shows an upload or download queue of UploadItem rows, each with a file-type icon, a title, a
 * progress image and a right-hand button. Status and description text are filled only for the
 * upload type. Failed items get the warning button and can open an inline toolbar at the position
 * the ToolBarController names; other items get the cancel button and a closed toolbar. The two
 * click listeners receive different tags: the warning listener gets the row's toolbar, the stop
 * listener the row's position as an Integer.
 */
package com.galdador.remotefiles.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.remotefiles.R;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.ToolBarController;
import com.galdador.remotefiles.utility.UploadItem;
import com.galdador.remotefiles.utility.Utils;

import java.util.ArrayList;

public class QueueAdapter extends BaseAdapter
{
	/**
	 * Type values passed to the constructor. In getView only a comparison with QUEUE_TYPE_UPLOAD
	 * changes behavior.
	 */
	public static int QUEUE_TYPE_UNKNOWN = 0;
	public static int QUEUE_TYPE_UPLOAD = 1;
	public static int QUEUE_TYPE_DOWNLOAD = 2;
	
	private int mType = QUEUE_TYPE_UNKNOWN;
	private Activity mActivity = null;
	private ToolBarController mToolBarController = null;
	private LayoutInflater mLayoutInflater = null;
	private View.OnClickListener mStopBtnClickListener = null;
	private View.OnClickListener mWarningBtnClickListener = null;
	/**
	 * Stored as passed in, and getCount and getView read it directly, so changes appear once the
	 * list view rebinds.
	 */
	private ArrayList<UploadItem> mAdapterList = null;
	
	public QueueAdapter(Activity activity, ArrayList<UploadItem> adapterList, 
			View.OnClickListener stopBtnClickListener, View.OnClickListener warningBtnClickListener, int type, ToolBarController toolBarController)
	{
		mType = type;
		mActivity = activity;
		mLayoutInflater = (LayoutInflater) activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mAdapterList = adapterList;		
		mStopBtnClickListener = stopBtnClickListener;
		mWarningBtnClickListener = warningBtnClickListener;
		mToolBarController = toolBarController;
	}
	
	private class ItemHolder
	{
		private ImageView image;
		private TextView title;
		private TextView status;
		private ImageView progressRight;
		private TextView description;
		private ImageView rightFunc;
		LinearLayout toolBar;
	}
	
	@Override
	public int getCount() 
	{
		return (mAdapterList == null) ? 0 : mAdapterList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		// A null list, or a position at or past the end, returns null instead of throwing.
		return (mAdapterList == null || position >= mAdapterList.size()) ? null : mAdapterList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if(mAdapterList != null && position < mAdapterList.size())
		{
			UploadItem item = mAdapterList.get(position);
			
			// A null entry in the list yields no row view.
			if (item == null)
			{
				return null;
			}
			
			ItemHolder holder = null;
			
			if(convertView == null) 
			{
				convertView = mLayoutInflater.inflate(R.layout.queue_item, null);
				
				holder = new ItemHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.progressRight = (ImageView) convertView.findViewById(R.id.img_right_progress);
				holder.description = (TextView) convertView.findViewById(R.id.description);
				holder.rightFunc = (ImageView) convertView.findViewById(R.id.img_right_func);
				holder.toolBar = (LinearLayout)convertView.findViewById(R.id.toolbar);
				
				convertView.setTag(holder);
			} 
			else
			{
				holder = (ItemHolder) convertView.getTag();
			}
				
			// The icon is chosen from the title's file extension, so titles with the same
			// extension share an icon.
			if (holder.image != null)
			{
				holder.image.setImageResource(Utils.getResIdByFileExtension(Utils.getFileExtension(item.mTitle)));
			}
			
			if (holder.title != null)
			{
				holder.title.setText(item.mTitle);
			}

			if (holder.status != null && mType == QUEUE_TYPE_UPLOAD)
			{				
				holder.status.setText(item.createStatus(mActivity));
			}
			
			if (holder.progressRight != null)
			{
				// The progress image needs a percentage above 0 and STATUS_RUNNING. If getProgressImage
				// returns -1 for that percentage, the image stays hidden.
				if(item.mPercentage > 0 
						&& item.mStatus == Def.STATUS_RUNNING)
				{
					holder.progressRight.setVisibility(View.VISIBLE);
					
					if (Utils.getProgressImage(item.mPercentage) == -1)
					{
						holder.progressRight.setVisibility(View.GONE);
					}
					else
					{
						holder.progressRight.setImageResource(Utils.getProgressImage(item.mPercentage));
					}
				}
				else
				{
					holder.progressRight.setVisibility(View.GONE);
				}
			}
			
			if (holder.description != null && mType == QUEUE_TYPE_UPLOAD)
			{
				holder.description.setText(item.createDescription(mActivity));
			}
			
			if (holder.rightFunc != null)
			{
				// failed states get the warning button, all others the cancel button
				if (item.mStatus == Def.STATUS_FAILED ||
						   item.mStatus == Def.STATUS_FAILED_OFFLINE ||
						   item.mStatus == Def.STATUS_FAILED_UNLINK ||
						   item.mStatus == Def.STATUS_FAILED_FULL_STORAGE || 
						   item.mStatus == Def.STATUS_FAILED_CONVERT_PDF ||
				   item.mStatus == Def.STATUS_FAILED_ZIP_PASSWORD)
				{
					holder.rightFunc.setImageResource(R.drawable.sel_warning_btn);
					holder.rightFunc.setOnClickListener(mWarningBtnClickListener);
					
					if (holder.toolBar != null && mToolBarController != null) {
						int margin = 0;
						// Through this tag the warning listener reaches the row's toolbar rather
						// than a position.
						holder.rightFunc.setTag(holder.toolBar);

						LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.toolBar.getLayoutParams();
						// Only the position named by the controller opens its toolbar. Other rows
						// collapse with a bottom margin of minus the toolbar height, for example
						// -48 for 48 pixels. A height of 0 leaves the margin as it was.
						if (position == mToolBarController.getToolBarPos()) {
							mToolBarController.createActionList(holder.toolBar, position);
							holder.toolBar.setVisibility(View.VISIBLE);
							param.bottomMargin = margin;
						}
						else {
							margin = -holder.toolBar.getHeight();
							
							if (margin < 0) {
								param.bottomMargin = margin;
							}
							
							holder.toolBar.removeAllViews();
							holder.toolBar.setVisibility(View.GONE);
						}
						// The toolbar's tag is updated to the current position on every bind of a
						// failed row.
						holder.toolBar.setTag(position);
					}
				}
				else
				{
					holder.rightFunc.setImageResource(R.drawable.sel_cancel_btn);
					holder.rightFunc.setOnClickListener(mStopBtnClickListener);
					// The stop listener reads the row position from this Integer tag.
					holder.rightFunc.setTag(position);
					
					// Rows that have not failed clear and hide any toolbar a recycled view still
					// holds, without asking the controller.
					if (holder.toolBar != null) {
						holder.toolBar.removeAllViews();
						holder.toolBar.setVisibility(View.GONE);
					}
				}
			}
			
			return convertView;
		}
		
		// A null list or a position past the list end yields no view.
		return null;
	}
}

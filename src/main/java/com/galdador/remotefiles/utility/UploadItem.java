/*
 * Upload record with public fields, plus two methods that turn it into display strings: a size,
 * drive and path description, and a status line chosen from mStatus and mPercentage.
 */
package com.galdador.remotefiles.utility;

import android.content.Context;

import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;

public class UploadItem {
	public long mId = 0;
	public String mObjectId = "";
	public String mTitle = "";
	public String mLocalPath = "";
	public long mFileSize = 0;
	/**
	 * STATUS_NONE matches no case in createStatus, so a new item shows "waiting".
	 */
	public int mStatus = Def.STATUS_NONE;
	public int mSource = 0;
	public long mDriveId = 0;
	public long mDate = 0;
	public String mDriveName = "";
	public String mDestPath = "";
	//upload request Id
	public String mRequestId = "";
	public int mPercentage = -1;
	public long mUploadSize = 0;
	public int mUploadFrom;
	
	public UploadItem() {

	}
	
	/**
	 * A leading known root is stripped from mDestPath. For example, "/Libraries/Documents" matches
	 * "/Libraries", so startIndex is 10 and the result is "/Documents", shown as size + " | " +
	 * mDriveName + "/Documents". A path matching no root is kept whole, with "/" added if missing.
	 */
	public String createDescription(Context context) {
		int startIndex = 0;
		String root[] = { "[USERPROFILE]", "Libraries", "Computer" };
		for (String item : root) {
			String tmp = "/" + item;
			if (mDestPath.startsWith(tmp)) {
				startIndex = item.length() + 1;
				break;
			} else if (mDestPath.startsWith(item)) {
				startIndex = item.length();
				break;
			}
		}
		String result = mDestPath.substring(startIndex);
		if (result.startsWith("/") != true) {
			result = "/" + result;
		}
		return Sys.getSizeString(context, mFileSize) + " | " + mDriveName
				+ result;
	}
	
	public String createStatus(Context context) {
		if(mStatus == Def.STATUS_RUNNING){
			// The default percentage of -1 shows "waiting" until progress arrives; 42 is shown as
			// "42 %".
			if(mPercentage < 0){
				return context.getString(R.string.waiting);
			} else {
				String str = "";
				str += mPercentage;
				str += " %";
				return str;
			}
		} else if(mStatus == Def.STATUS_FAILED){
			return context.getString(R.string.notification_message_upload_fail);
		} else if(mStatus == Def.STATUS_FAILED_OFFLINE){
			return String.format(context.getString(R.string.upload_file_offline), mDriveName);
		} else if (mStatus == Def.STATUS_FAILED_UNLINK){
			return context.getString(R.string.upload_file_unlink);
		} else if (mStatus == Def.STATUS_FAILED_PATH_NOT_FOUND){
			return context.getString(R.string.notificaiton_title_acer_download_fail);
		} else {
			return context.getString(R.string.waiting);
		}
	}
}

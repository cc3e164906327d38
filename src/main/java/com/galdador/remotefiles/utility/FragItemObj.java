/*
 * List-item data for the document screens. The empty base type inherits image-download fields from
 * ImageDLItem, and the serializable record holds one remote document's metadata, download state
 * and list flags such as isChecked and progressPercent. Both equals and hashCode use compId.
 */
package com.galdador.remotefiles.utility;

import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;

import java.io.Serializable;

public class FragItemObj{
    public static class BaseListItem extends ImageDLItem{

	};
	
	public static class DocsFileStruct extends BaseListItem implements Serializable{
		public String fullPath;
		public String dateTime;
		public long deviceId;
		public String deviceName;
		
		public int numOfRevisions;
		public int latestRevisionNum;		
		public long latestRevisionUpdateDeviceID;
		public String downloadUrl;
		public String downloadPath;

		public int  status = 0;
		public int  progressPercent = 0;
		public boolean isSeparator = false;
		public int  category = 0;
		public boolean isDownloaded = false;
		public int size = 0;
		public long lastChangedTime = 0;
		public String compId = null;
		public String extension = null;
		public String formattedDateTime = null;
		public String path = null;
		public String thumbnailUri = null;
		public String title = null;
		public long downloadedSize = 0;
		public boolean isChecked = false;

		public DocsFileStruct() {
			super();
			isSeparator = false;
		}
		
		/**
		 * Casts and compares compId directly, so obj must be a DocsFileStruct and this item's
		 * compId must not be null.
		 */
		public boolean equals(Object obj){
			DocsFileStruct target = (DocsFileStruct) obj;
			return compId.equals(target.compId);
		}

		@Override
		public int hashCode(){
			return compId != null ? compId.hashCode() : 0;
		}

		/**
		 * Joins title and extension, e.g. "report" and "pdf" give "report.pdf"; a null or empty
		 * extension returns the title alone.
		 */
		public String getFullName () {
			String fullName = title;
			if (extension != null && extension.length () > 0) {
				fullName = title + "." + extension;
			}
			return fullName;
		}

		public int getProgressPercentImage() {
	        int resId = -1;
			if (status == 0) {
			}
	        return resId;
		}
	}

}

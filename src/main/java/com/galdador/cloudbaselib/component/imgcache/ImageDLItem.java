/*
 * Holds one media entry's metadata, its thumbnail view and its decoded bitmap, plus static helpers
 * that recycle the bitmaps of items in a list. Once the list is larger than a shared capacity,
 * clearOutBoundBitmap keeps bitmaps only in a window around the visible rows. clearAllBitmap and
 * cleanBitmap recycle bitmaps and drop them outright.
 */
package com.galdador.cloudbaselib.component.imgcache;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageDLItem {

    /**
     * Integer.MIN_VALUE never equals a list index, so no item is spared.
     */
    private static int NO_EXCEPTION_POSITION = Integer.MIN_VALUE;

    public String url;
    public String mimeType;
    public boolean checked;
    public int source;
    public String objectId;
    public long componentId;
    public long id;
    public long localId;
    public String compId;
    public ImageView imageThumbnail;
    public Bitmap bitmap;
    public int orientation;
    public String thumbUrl;
    public String localOriginalPath;
    public String localCopyPath;
    public int percentage = 0;
    public int status;
    //extra
	public String collectionId;
	public int direction;
	
	private static int mTotalThumbCacheCapacity = 150;
	
	/**
	 * Negative sizes are clamped to 0.
	 */
	public static void setTotalThumbCacheCapacity(int totalSize) {
		mTotalThumbCacheCapacity = totalSize;
		if (mTotalThumbCacheCapacity < 0) {
			mTotalThumbCacheCapacity = 0;
		}
	}


    
	public static void clearOutBoundBitmap(int firstVisible, int visibleItemCount, ArrayList<? extends ImageDLItem> list) {
	    clearOutBoundBitmap(NO_EXCEPTION_POSITION, firstVisible, visibleItemCount, list);
	}

	public static void clearOutBoundBitmap(int exPostion, int firstVisible, int visibleItemCount, ArrayList<? extends ImageDLItem> list) {
	    
		if (list == null || list.isEmpty()) {
			return;
		}
		int listSize = list.size();
		// Worked example with capacity 150, 300 items, first visible row 100 and 20 rows visible:
		// overRide is 65, the bounds are 35 and 185, and the span is 151, which is at least 150.
		// Items 0 to 34 and 185 to 299 are therefore cleaned, except exPostion.
		if (listSize > mTotalThumbCacheCapacity) {
			int overRide = (mTotalThumbCacheCapacity - visibleItemCount) / 2;
			int firstOutBound = firstVisible - overRide;
			int secondOutBound = firstVisible + visibleItemCount + overRide;
			if (firstOutBound < 0) {
				firstOutBound = 0;
			}
			if (secondOutBound >= listSize) {
				secondOutBound = listSize;
			}

			int cachedCapacity = secondOutBound - firstOutBound + 1; 
			// If clamping at the list ends shrinks the span below the capacity, nothing is
			// cleaned.
			if (cachedCapacity >= mTotalThumbCacheCapacity) {
			    for (int i = 0; i < firstOutBound; i++) {
                    if (i != exPostion) {
                        cleanBitmap(list.get(i));
                    }
                }
                for (int i = secondOutBound; i < listSize; i++) {
                    if (i != exPostion) {
                        cleanBitmap(list.get(i));
                    }
                }
			}
		}
	}

	public static void clearAllBitmap(ArrayList<? extends ImageDLItem> list) {
		if (list == null) {
			return;
		} else if (list.isEmpty()) {
			return;
		}
		int listSize = list.size();
		for (int i = 0; i < listSize; i++) {
			cleanBitmap(list.get(i));
		}
	}

	public void changeCheckStatus() {
		this.checked = !this.checked;
	}
	
	/**
	 * The field is nulled even when the bitmap was already recycled, so later checks see no
	 * bitmap.
	 */
	public static void cleanBitmap(ImageDLItem item) {
		if (item == null) {
			return;
		}
		if (item.bitmap != null && !item.bitmap.isRecycled()) {
			item.bitmap.recycle();
		}
		item.bitmap = null;
	}
}

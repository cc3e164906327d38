/*
 * Receives one finished image download and passes the bitmap to a Handler as message 3003, with
 * the list position as arg1 and the token's low 32 bits as arg2. A static token set by setToken
 * gates delivery: a callback whose token differs, and which has not been told to ignore it,
 * recycles the bitmap and sends nothing. With setCache(true), bitmaps also go into a static LRU
 * cache that all instances share. Entries are keyed per item and tagged with its orientation, and
 * performCallBackByCache and getBitmapFromCache return an entry only while that orientation still
 * matches.
 */
package com.galdador.cloudbaselib.component.imgcache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import com.galdador.aop.debug.L;

public class ImageDLCallback extends ImageDownloader.DownloadCallBack {

	/**
	 * The first setCache(true) creates this cache and all instances then share it. The static
	 * methods do nothing while it is null.
	 */
	private static LruCache<String, CachedItem> mBitmapCache;
	private ImageDLItem mImageDlItem;
	private boolean mIgnoreToken = false;
	private boolean mUseCache = false;
	public String mThumbHash; //use when not item
	public Bitmap mBitmap;

	/**
	 * Holds the current token, and run discards results from callbacks created under any other
	 * token.
	 */
	private static long mMediaToken = 0;
	private static final String TAG = ImageDLCallback.class.getName();

	private Handler mHandler;
	private long token;

	public ImageDLCallback(ImageDLItem item, int position, long token, Handler handler) {
		this.mImageDlItem = item;
		this.position = position;
		this.mHandler = handler;
		this.token = token;
	}

	public ImageDLCallback(int position, String thumbHash, long token, Handler handler) {
		this.mThumbHash = thumbHash;
		this.position = position;
		this.mHandler = handler;
		this.token = token;
	}
	
	public static void setToken(long t) {
		mMediaToken = t;
	}

	public void setCache(boolean useCache) {
		this.mUseCache = useCache;
		if (mUseCache) {
			if (mBitmapCache == null) {
				// The budget is a quarter of the heap limit in bytes, so a 256 MB maximum gives a
				// 64 MB cache. sizeOf also counts bytes, as row bytes times height, so the two use
				// the same unit.
				final int memClass = (int) Runtime.getRuntime().maxMemory();
				final int cacheSize = memClass / 4;

				mBitmapCache = new LruCache<String, CachedItem>(cacheSize) {

					@Override
					protected int sizeOf(String key, CachedItem value) {
						return value.mBitmap.getRowBytes() * value.mBitmap.getHeight();
					}
				};
			}
		}
	}

	public void setIgnoreToken(boolean ignoreToekn) {
		mIgnoreToken = ignoreToekn;
	}

	public ImageDLItem getItem() {
		return mImageDlItem;
	}

	@Override
	public void run(Bitmap bitmap) {
		ImageDLItem item = null;
		// Without the cache, an item that already holds a live bitmap keeps it, and the new bitmap
		// is recycled with no message sent. Otherwise the bitmap is stored on the item, or in
		// mBitmap when there is no item, and the message carries the item or null.
		if (mMediaToken == token || mIgnoreToken) {
			if (!mUseCache) {
				if (mImageDlItem != null) {
					if (mImageDlItem.bitmap == null || mImageDlItem.bitmap.isRecycled()) {
						mImageDlItem.bitmap = bitmap;
					} else {
						if (bitmap != null) {
							bitmap.recycle();
						}
						return;
					}
					item = mImageDlItem;
				} else {
					mBitmap = bitmap;
				}
				
				Message msg = mHandler.obtainMessage(3003, position, (int) token, item);
				mHandler.sendMessage(msg);

			} else {
				
				// With the cache, the message carries the bitmap itself. addBitmapToCache builds
				// its key from mImageDlItem, so this path needs an item.
				Message msg = mHandler.obtainMessage(3003, position, (int) token, bitmap);
				mHandler.sendMessage(msg);
				if (bitmap != null) {
					addBitmapToCache(mImageDlItem, bitmap);
				}
			}
		} else {
			L.w(TAG, "Time token is not matched, skip download callback. token: " + this.token + ", mMediaToken: "
			        + mMediaToken);
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Items whose source is 9 or 10 are keyed by componentId. Other items use objectId, or compId
	 * when objectId is empty, so objectId must be non-null here.
	 */
	private static String getBitmapKeyByItem(ImageDLItem item) {
		return (item.source == 10 || item.source == 9) ? 
		        String.valueOf(item.componentId) : ((!item.objectId.isEmpty() ? item.objectId : item.compId));
	}

	public void addBitmapToCache(ImageDLItem item, Bitmap bitmap) {
		if (mUseCache && mBitmapCache != null) {
			int orientation = item.orientation;
			CachedItem c = new CachedItem();
			c.orientation = orientation;
			c.mBitmap = bitmap;
			mBitmapCache.put(getBitmapKeyByItem(item), c);
		}
	}

	public static Bitmap getBitmapFromCache(ImageDLItem item) {
		Bitmap bitmap = null;
		if (mBitmapCache != null) {
			CachedItem i = mBitmapCache.get(getBitmapKeyByItem(item));
			if (i != null) {
				if (i.orientation == item.orientation) {
					bitmap = i.mBitmap;
				}
			}
		}
		return bitmap;
	}

	public static void setBitmap(ImageDLItem item, Bitmap bmp) {
		if (mBitmapCache != null) {
			int orientation = item.orientation;
			// Unlike addBitmapToCache, this checks only that the cache exists, not mUseCache.
			CachedItem c = getCacheItemInstance();
			c.orientation = orientation;
			c.mBitmap = bmp;
			mBitmapCache.put(getBitmapKeyByItem(item), c);
		}
	}

	private static CachedItem getCacheItemInstance() {
		// CachedItem is an inner class, so a holder instance is needed to create one from a static context
		ImageDLCallback ic = new ImageDLCallback(null, 0, 0, null);
		return ic.new CachedItem();
	}

	public boolean performCallBackByCache(ImageDLItem item) {
		if (mUseCache && mBitmapCache != null) {
			CachedItem i = mBitmapCache.get(getBitmapKeyByItem(item));
			if (i != null) {
				Bitmap bitmap = i.mBitmap;

				// A cached bitmap stored under a different orientation is removed, and false is
				// returned as for a miss.
				if (i.orientation != item.orientation) {
					mBitmapCache.remove(getBitmapKeyByItem(item));
				} else {
					Message msg = mHandler.obtainMessage(3003, position, (int) token, bitmap);
					mHandler.sendMessage(msg);
					return true;
				}
			}

		}
		return false;
	}

	public static void cleanCache() {
		if (mBitmapCache != null) {
			mBitmapCache.evictAll();
		}
	}

	/**
	 * Paints an opaque rounded rectangle on a transparent ARGB_8888 canvas, then draws the source
	 * with SRC_IN so only the pixels inside the rounded shape remain. If the source is already
	 * recycled, the source itself is returned instead of the new bitmap.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPixelSize) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = roundPixelSize;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		if (!bitmap.isRecycled()) {
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			return output;
		} else {
			return bitmap;
		}
	}

	/**
	 * Pairs a cached bitmap with the orientation it was stored under.
	 */
	public class CachedItem {
		int orientation;
		Bitmap mBitmap;
	}
}

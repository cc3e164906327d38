/*
 * Builds small thumbnails for image and video files on two background threads and passes each
 * bitmap to a listener. createThumbnail starts an AddRequestTask that sorts files by MIME type,
 * skips files already queued or being built, appends the rest to a shared queue, and then starts a
 * CreateThumbnailTask if none is running. That worker drains the queue, looks each path up in the
 * external MediaStore, fetches the micro thumbnail, rotates images by their stored orientation,
 * and calls onCreateComplete on the worker thread. Every queue access holds mRequestQueueLock, and
 * clearThumbnailRequest stops both threads and empties the queue.
 */
package com.galdador.remotefiles.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.galdador.aop.debug.L;
import com.galdador.remotefiles.data.FileInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class ThumbnailManager{
	
	private final String TAG = "ThumbnailManager";
	
	private Context mContext = null;

	private ThumbnailListener mListener = null;
	
	/**
	 * Held for every read or write of mRequestQueue, and for the check-and-start of the worker, so
	 * the adding thread and the worker never see the queue half-changed.
	 */
	private Object mRequestQueueLock = null;
		
	private Queue<ThumbnailRequest> mRequestQueue = null;
	
	private CreateThumbnailTask mCreateThumbnailTask = null;
	
	private AddRequestTask mAddRequestTask = null;
	
	/**
	 * Files that are neither image nor video are skipped before queueing, so UNKNOWN never reaches
	 * the worker.
	 */
	private final int THUMBNAIL_TYPE_UNKNOWN = 0;
	private final int THUMBNAIL_TYPE_IMAGE = 1;
	private final int THUMBNAIL_TYPE_VIDEO = 2;

	public interface ThumbnailListener{
		/**
		 * Runs on the worker thread, not the UI thread; id is the FileInfo hashCode taken when the
		 * request was queued.
		 */
		public void onCreateComplete(int id, Bitmap thumbnail);
	}
	
	public ThumbnailManager(Context context, ThumbnailListener listener){
		mContext = context;
		mListener = listener;
		mRequestQueue = new LinkedList<ThumbnailRequest>();
		mRequestQueueLock = new Object();
	}
	
	/**
	 * The adding thread is stopped before the clear so it cannot refill the queue afterwards; the
	 * worker returns at its next flag check and recycles any bitmap it has just made.
	 */
	public void clearThumbnailRequest() {
		if(mAddRequestTask != null && mAddRequestTask.isAlive()){
			mAddRequestTask.interrupt();
		}
		synchronized(mRequestQueueLock) {
			//clear all
			mRequestQueue.clear();
		}
		
		if(mCreateThumbnailTask != null && mCreateThumbnailTask.isAlive()){
			L.i(TAG, "clearThumbnailRequest");
			mCreateThumbnailTask.interrupt();
		}
	}
	
	private class ThumbnailRequest {
		int id;
		String path;
		int type;
	}
	
	/**
	 * Only one adding thread runs at a time: an earlier one is told to stop, but requests it has
	 * already queued stay in the queue.
	 */
	public void createThumbnail(ArrayList<FileInfo> fileList){
		if(mAddRequestTask != null && mAddRequestTask.isAlive()){
			mAddRequestTask.interrupt();
		}
		
		mAddRequestTask = new AddRequestTask(fileList);
		mAddRequestTask.start();
	}
	
	private class AddRequestTask extends Thread{
		private boolean mIsTerminated = false;
		private ArrayList<FileInfo> mFileList = null;
		
		public AddRequestTask(ArrayList<FileInfo> fileList){
			// Copied so later changes to the caller's list don't reach this thread.
			mFileList = new ArrayList<FileInfo>();
			mFileList.addAll(fileList);
		}
		
		/**
		 * Sets a flag that run checks between steps, because the loop never blocks and would not
		 * otherwise notice the stop; isInterrupted reports this flag instead of the thread's
		 * interrupt status.
		 */
		public void interrupt(){
			mIsTerminated = true;
			super.interrupt();
		}
		
		public boolean isInterrupted(){
			return mIsTerminated;
		}
		
		public void run(){
			for(FileInfo item : mFileList){
				boolean isAddRequest = true;
				
				// The hashCode is the request id for both de-duplication and the listener
				// callback, so two files with equal hashCodes are treated as one request.
				int id = item.hashCode();
				String path = item.getPath();
				int type = THUMBNAIL_TYPE_UNKNOWN;
				
				String mimeType = Utils.getFileMimeType(path);
				if(Utils.isImage(mimeType)){
					type = THUMBNAIL_TYPE_IMAGE;
				}
				else if(Utils.isVideo(mimeType)){
					type = THUMBNAIL_TYPE_VIDEO;
				}
				else{
					continue;
				}
				
				if(this.isInterrupted()){
					L.i(TAG, "Add thumbnail request interrupted!");
					return;
				}
				
				// A file already waiting in the queue is not added twice.
				synchronized(mRequestQueueLock){
					for(ThumbnailRequest request : mRequestQueue){
						if(request.id == id){
							isAddRequest = false;
							break;
						}
					}
				}
				
				// Also skips the file whose thumbnail the worker is building at this moment.
				if(isAddRequest && mCreateThumbnailTask != null && mCreateThumbnailTask.isAlive() && 
						mCreateThumbnailTask.getCurrentId() == id){
					isAddRequest = false;
				}
				
				if(this.isInterrupted()){
					L.i(TAG, "Add thumbnail request interrupted!");
					return;
				}
				
				if(isAddRequest){
					synchronized(mRequestQueueLock){
						// Rechecked after taking the lock, so a stop that came in while this
						// thread waited for the lock prevents the add.
						if(this.isInterrupted()){
							L.i(TAG, "Add thumbnail request interrupted!");
							return;
						}
						ThumbnailRequest request = new ThumbnailRequest();
						request.id = id;
						request.path = path;
						request.type = type;
						
						mRequestQueue.add(request);
					}
				}
				
				if(this.isInterrupted()){
					L.i(TAG, "Add thumbnail request interrupted!");
					return;
				}
			}
			
			if(this.isInterrupted()){
				L.i(TAG, "Add thumbnail request interrupted!");
				return;
			}
			
			// The check and start share the lock with hasMoreRequests: a worker that has just
			// found the queue empty has already marked itself terminated, so a new worker is
			// started instead of relying on one that is about to exit.
			synchronized(mRequestQueueLock){
				if(mCreateThumbnailTask == null || !mCreateThumbnailTask.isAlive() || mCreateThumbnailTask.isInterrupted()){
					mCreateThumbnailTask = new CreateThumbnailTask();
					mCreateThumbnailTask.start();
				}
			}
		}
	}
	
	private class CreateThumbnailTask extends Thread {
		
		private boolean mIsTerminated = false;
		
		/**
		 * Read by the adding thread, but only while the worker is alive, so the value left over
		 * after the worker ends doesn't block a new request.
		 */
		private int mCurrentId = 0;
		
		public void interrupt(){
			mIsTerminated = true;
			super.interrupt();
		}
		
		public boolean isInterrupted(){
			return mIsTerminated;
		}
		
		/**
		 * poll can still return null if the queue was cleared between hasMoreRequests and the
		 * poll, which is why the request is null-checked.
		 */
		public void run() {
			if(hasMoreRequests()){
				do {
					ThumbnailRequest request = null;
					
					synchronized (mRequestQueueLock) {
						request = mRequestQueue.poll();
					}
					
					if(request != null){
						if(this.isInterrupted()){
							L.i(TAG, "Create thumbnail interrupted!");
							return;
						}
						
						mCurrentId = request.id;
						
						Bitmap thumbnail = null;
						if(request.type == THUMBNAIL_TYPE_IMAGE){
							thumbnail = getImageThumbnail(request.path);
						}
						else if(request.type == THUMBNAIL_TYPE_VIDEO){
							thumbnail = getVideoThumbnail(request.path);
						}
						
						// A bitmap that finished after a stop is recycled and not delivered.
						if(this.isInterrupted()){
							L.i(TAG, "Create thumbnail interrupted!");
							if((thumbnail != null) && (!thumbnail.isRecycled())){
								thumbnail.recycle();
								thumbnail = null;
							}							
							return;
							}
						
						if(thumbnail != null){
							mListener.onCreateComplete(mCurrentId, thumbnail);
						}
					}
				} while (hasMoreRequests());
				
				L.i(TAG, "create thumbnail finish!");
			}
		}
		
		public int getCurrentId(){
			return mCurrentId;
		}
		
		/**
		 * Returning false also sets the terminated flag under the lock, which tells AddRequestTask
		 * to start a fresh worker.
		 */
		private boolean hasMoreRequests(){
			synchronized(mRequestQueueLock){
				if(mRequestQueue != null && mRequestQueue.size() > 0){
					return true;
				}
				mIsTerminated = true;
				return false;
			}
		}
		
		/**
		 * Finds the image row whose DATA column equals the path and returns null when no row
		 * matches; ORIENTATION is read in degrees.
		 */
		private Bitmap getImageThumbnail(String path){
			L.i(TAG, "get image thumbnail: " + path);
			
			Bitmap thumbnail = null;
			
			ContentResolver cr = mContext.getContentResolver();
			Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{ Images.ImageColumns._ID, Images.ImageColumns.ORIENTATION },
				Images.ImageColumns.DATA + "=?", new String[] { path }, null
			);
			
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(Images.ImageColumns._ID));
				int rotateAngle = cursor.getInt(cursor.getColumnIndex(Images.ImageColumns.ORIENTATION));
				cursor.close();
				
				thumbnail = Images.Thumbnails.getThumbnail(cr, id, Images.Thumbnails.MICRO_KIND, null);

				// For a stored orientation of 90, the micro thumbnail is redrawn rotated 90
				// degrees, with width and height swapped.
				if(rotateAngle != 0){
					thumbnail = rotateBitmap(thumbnail, rotateAngle);
				}
			} else if (cursor != null) {
				cursor.close();
			}
			return thumbnail;
		}
		
		/**
		 * Same path lookup as for images, but video thumbnails are returned without rotation.
		 */
		private Bitmap getVideoThumbnail(String path){
			L.i(TAG, "get video thumbnail: " + path);
			Bitmap thumbnail = null;
			
			ContentResolver cr  = mContext.getContentResolver();
			
			Cursor cursor = cr.query(Video.Media.EXTERNAL_CONTENT_URI,
				new String[]{ Video.VideoColumns._ID},
				Video.VideoColumns.DATA + "=?", new String[] { path }, null
			);
			
			if(cursor != null && cursor.moveToFirst()){
				int id = cursor.getInt(cursor.getColumnIndex(Video.VideoColumns._ID));				
				cursor.close();
				
				thumbnail = Video.Thumbnails.getThumbnail(cr, id, Video.Thumbnails.MICRO_KIND, null);
			} else if (cursor != null) {
				cursor.close();
			}

			return thumbnail;
		}
		
	    /**
	     * Returns a new rotated copy and recycles the source, so the caller must use only the
	     * result. It returns null for a null, recycled or zero-size source, or when creating the
	     * copy fails, and the worker then delivers nothing for that file.
	     */
	    private Bitmap rotateBitmap(Bitmap bitmap, int orientation){
	    	Bitmap dstBitmap = null;
	    	
	    	if(bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() != 0 && bitmap.getHeight() != 0){
	    		int w = bitmap.getWidth();
	    		int h = bitmap.getHeight();

	    		Matrix matrix = new Matrix();
	    		// A scale of 1 keeps the size unchanged, so only the rotation takes effect.
	    		matrix.postScale((float)1, (float)1);
				matrix.postRotate(orientation);
				
				boolean isExceptionOccurred = false;	    		
				try{
					dstBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);					
				}
				catch(Exception ex){
					isExceptionOccurred = true;
					ex.printStackTrace();
		    	}
				catch(OutOfMemoryError ex){
					isExceptionOccurred = true;
					ex.printStackTrace();
				}
				finally{
					//memory allocation fail
					if(isExceptionOccurred == true && dstBitmap != null && !dstBitmap.isRecycled()){
						dstBitmap.recycle();
						dstBitmap = null;
					}
				}
				
				bitmap.recycle();
				bitmap = null;
	    	}
	    	
			return dstBitmap;
	    }
	}
}

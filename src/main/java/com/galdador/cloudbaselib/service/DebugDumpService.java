/*
 * Copies the app's own data directory, the parent of its files folder, into a destination path
 * given by the start intent, on a background thread, and broadcasts status as it goes.
 * onStartCommand reads the path, an optional array of name substrings and a flag that chooses
 * whether those substrings filter folders or files, then starts a fileDumpThread unless one is
 * still running. The thread first counts the files it will copy with traceFoldersRecursive, then
 * copies with copyRecursive, which turns that count into a percentage after each folder. Both
 * walks return early once onDestroy sets the termination flag, and when run ends the thread posts
 * a delayed message to mHandler that stops the service.
 */
package com.galdador.cloudbaselib.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DebugDumpService extends Service {

	private final String TAG = DebugDumpService.class.getSimpleName();
	public final static int MSG_STOP_SERVICE = 400;
	public final static int STOP_SERVICE_DELAY = 50;
	private final String INTENT_DUMP_EXAM_PATTERN = "dump_exam_pattern";
	private final String INTENT_DUMP_EXAM_FOLDER = "dump_exam_target";  // true: apply the filter to folders instead of files
	private final String INTENT_DUMP_PATH = "dump_path";
	private final String INTENT_DUMP_PROGRESS = "dump_progress";
	private final String INTENT_DUMP_FILE_COUNT = "dump_file_count";
	private final String INTENT_DUMP_PACKAGE = "dump_package";
	private final String INTENT_DUMP_CURRENT_FOLDER = "dump_current_folder";
	private final String INTENT_DUMP_CURRENT_DEPTH = "dump_current_depth";
	private final String INTENT_DUMP_STATUS = "dump_status";
	/**
	 * Action of every status broadcast; each one carries the package name plus status text,
	 * progress or per-folder details.
	 */
	private final String ACTION_FILTER_DUMPSTATUS  = "com.galdador.debug.dumpstatus";

	/**
	 * Only the latest thread is kept; a new one replaces it only when none exists or the previous
	 * one has cleared its running flag.
	 */
	private fileDumpThread mDumpThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");
		int ret;

		// A null intent or one without a path leaves nothing to dump, so the service stops itself
		// and asks not to be restarted.
		if (intent != null && intent.hasExtra(INTENT_DUMP_PATH)) {
			String destpath = intent.getExtras().getString(INTENT_DUMP_PATH);
			String[] extPattern  = intent.getExtras().getStringArray(INTENT_DUMP_EXAM_PATTERN);
			// getBoolean yields false when the extra is absent, so filtering applies to file names
			// by default.
			boolean bExamFolders = intent.getExtras().getBoolean(INTENT_DUMP_EXAM_FOLDER);
			// One status intent is built here and handed to the thread, which changes its extras
			// and rebroadcasts it for every report.
			Intent status = new Intent();
			status.setAction(ACTION_FILTER_DUMPSTATUS);
			status.putExtra(INTENT_DUMP_PACKAGE, getPackageName().toString());
			// A second request while a dump runs gets an "Already Running" broadcast instead of a
			// second copy.
			if (mDumpThread == null || !mDumpThread.isRunning()) {
				Log.i(TAG, "start debug dump to " + destpath);
				filenameFilter filter = null;
				if (extPattern != null) {
					// only names containing one of the patterns pass the filter
					filter = new filenameFilter(extPattern);
				}
				// The source is the parent of getFilesDir, so the files folder and all its sibling
				// folders are walked.
				mDumpThread = new fileDumpThread(getApplication().getFilesDir().getParentFile().getAbsolutePath(), destpath, status);
				mDumpThread.setFilter(filter, bExamFolders);
				mDumpThread.start();
			} else {
				Log.w(TAG, "A dump thread is already running, skip");
				status.putExtra(INTENT_DUMP_STATUS, "Already Running");
				sendBroadcast(status);
			}
			ret = START_STICKY_COMPATIBILITY;
		} else {
			stopSelf();
			ret = START_NOT_STICKY;
		}
		return ret;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate()");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		if (mDumpThread != null) {
			// Only sets a flag; the thread sees it at the next child in either walk and returns
			// the counts it has so far.
			mDumpThread.terminate();
		}
	}

	/**
	 * Matches by substring anywhere in the name, not by suffix, so the pattern ".db" also passes
	 * "a.db-journal".
	 */
	private class filenameFilter {

		private String[] mExtensions;

		public filenameFilter(String[] extPattern) {
			mExtensions = extPattern;
		}

		/**
		 * With no patterns every name passes; with an empty array no name passes, since the loop
		 * never sets the result.
		 */
		public boolean accept(File f) {
			boolean exist = true;
			if (mExtensions != null) {
				exist = false;
				String fn = f.getName();
				for (int i=0;i<mExtensions.length;i++) {
					if (fn.contains(mExtensions[i])) {
						Log.d(TAG, "  matched " + fn);
						exist = true;
						break;
					}
				}
			}
			return exist;
		}

		/**
		 * Joins the patterns with a trailing comma, e.g. {".db", ".xml"} gives ".db,.xml,";
		 * without patterns it returns an empty string.
		 */
		public String getFilterExpression() {
			String xfilter = "";
			if (mExtensions != null) {
				StringBuilder f = new StringBuilder();
				for (int i=0;i<mExtensions.length;i++) {
					f.append(mExtensions[i]+",");
				}
				xfilter = f.toString();
			}
			return xfilter;
		}
	}

	private class fileDumpThread extends Thread {

		private String mSource;
		private String mDestination;
		private Intent mStatusIntent;
		/**
		 * mFileAmount is the total from the counting pass; mFileCopied is the running total across
		 * folders and drives the percentage.
		 */
		private int mFileAmount  = 0;
		private int mFileCopied  = 0;
		private filenameFilter mExtFilters = null;
		private boolean mExamFolders = false;
		/**
		 * Volatile because the service thread calls terminate and isRunning while the dump thread
		 * reads and writes these flags.
		 */
		private volatile boolean mRunning;
		private volatile boolean mTerminated;

		public fileDumpThread(String src, String dest, Intent status) {
			Log.d(TAG, "New fileDumpThread");
			mSource = src;
			mDestination = dest;
			mStatusIntent = status;
			mRunning = false;
			mTerminated = false;
		}

		public boolean isRunning() {
			return mRunning;
		}

		public void terminate() {
			mTerminated = true;
		}

		public void setFilter(filenameFilter filter,boolean bExamFolders) {
			mExtFilters = filter;
			// Folder mode calls accept on mExtFilters without a null check, so it is only enabled
			// when a filter exists.
			mExamFolders = bExamFolders && (filter!=null);  //filter must not be Null
		}

		@Override
		public void run() {
			try {
				int total = 0;
				mRunning = true;
				Log.d(TAG, "<<<< file dump starts");
				mStatusIntent.putExtra(INTENT_DUMP_PROGRESS, 0);
				mStatusIntent.putExtra(INTENT_DUMP_STATUS, "Starts");
				sendBroadcast(mStatusIntent);
				// Removing the text after each broadcast keeps it from reappearing in later
				// broadcasts that reuse this intent.
				mStatusIntent.removeExtra(INTENT_DUMP_STATUS);

				if (mExtFilters != null) {
					mStatusIntent.putExtra(INTENT_DUMP_STATUS, "Using Extension filters: " + mExtFilters.getFilterExpression());
					sendBroadcast(mStatusIntent);
					mStatusIntent.removeExtra(INTENT_DUMP_STATUS);
				}

				mFileCopied  = 0;
				// Counting comes first so copy progress can be a percentage; a result of 0 or -1
				// (source not a folder) skips copying.
				mFileAmount = traceFoldersRecursive(mSource);

				if (mFileAmount > 0) {
					total = copyRecursive(mSource,mDestination,0);
					mStatusIntent.putExtra(INTENT_DUMP_STATUS, "Finish");
				} else {
					// nothing to copy
					mStatusIntent.putExtra(INTENT_DUMP_STATUS, "Empty Source Folder, No file copied");
				}
				mStatusIntent.putExtra(INTENT_DUMP_PROGRESS, 100);
				sendBroadcast(mStatusIntent);
				Log.d(TAG, ">>>> file dump end, total copied:" + total);
				mRunning = false;
			} finally {
				// Runs even if the walk throws, so the service always stops itself 50 ms after the
				// thread ends.
				mHandler.sendEmptyMessageDelayed(MSG_STOP_SERVICE, STOP_SERVICE_DELAY);
			}
		}

		//return number of files to be copied, -1 if src isn't a folder
		public int traceFoldersRecursive(String src) {
			Log.d(TAG, String.format("traceFoldersRecursive src:%s", src));
			int found = 0;
			File srcDir = new File(src);
			if (srcDir.exists() && srcDir.isDirectory()) {

				for (File child:srcDir.listFiles()) {
					// check termination flag
					if (mTerminated) {
						Log.w(TAG, " terminated ");
						return found;
					}

					// In folder mode only subfolders whose names match are entered, while every
					// plain file in a visited folder counts, including those in the root. Example
					// with pattern "cache": root holds a.txt, cache/ with 2 files and other/ with
					// 5, giving 1 + 2 = 3.
					if (mExamFolders) {
						// filter applies to folders, every file inside is counted
						if (child.isDirectory()) {
							if (mExtFilters.accept(child)) {
								found += traceFoldersRecursive(child.getAbsolutePath());
							}
						} else {
							found++;
						}
					} else {
						// no folder to check
						if (child.isDirectory()) {
							found += traceFoldersRecursive(child.getAbsolutePath());
						} else {
							// files match filter should be counted
							if (mExtFilters == null||mExtFilters.accept(child)) {
								found++;
							}
						}
					}
				}
				Log.d(TAG, found + " files found");
			} else {
				Log.w(TAG, "source isn't a folder");
				found = -1;
			}

			return found;
		}

		//return number of files copied, -1 if src isn't a folder
		public int copyRecursive(String src, String dest, int depth) {
			Log.d(TAG, String.format("copyRecursive src:%s dest:%s", src, dest));
			int copied = 0;
			int copiedInSubFolder = 0;
			File srcDir = new File(src);
			if (srcDir.exists() && srcDir.isDirectory()) {
				File destDir = new File(dest);
				// mkdirs creates the root destination with any missing parents; subfolders use
				// mkdir because their parent exists by then.
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				for (File child:srcDir.listFiles()) {
					String new_dest = dest + "/" + child.getName();
					File new_file = new File(new_dest);

					// check termination flag
					if (mTerminated) {
						Log.w(TAG, " terminated ");
						return copied;
					}

					if (mExamFolders) {
						// filter applies to folders, every file inside is copied
						if (child.isDirectory()) {
							if (mExtFilters.accept(child)) {
								// In folder mode a destination subfolder is made only for matching
								// names; in file mode every subfolder is made, so ones with no
								// matching files stay empty.
								new_file.mkdir();
								copiedInSubFolder += copyRecursive(child.getAbsolutePath(),new_file.getAbsolutePath(),depth+1);
							}
						} else {
							if (copyFile(child,new_file)) {
								copied++;
							}
						}
					} else {
						// no folder to check
						if (child.isDirectory()) {
							new_file.mkdir();
							copiedInSubFolder += copyRecursive(child.getAbsolutePath(),new_file.getAbsolutePath(),depth+1);
						} else {
							if (mExtFilters == null|| mExtFilters.accept(child)) {
								if (copyFile(child,new_file)) {
									copied++;
								}
							}
						}
					}
				}
				// sub folders have already added their own files to mFileCopied
				mFileCopied += copied;
				// Per-folder report: depth (0 for the root), folder name, files copied directly in
				// it and overall progress; children report before their parent, so the root
				// reports last.
				mStatusIntent.putExtra(INTENT_DUMP_CURRENT_DEPTH, depth);
				mStatusIntent.putExtra(INTENT_DUMP_CURRENT_FOLDER, srcDir.getName());
				mStatusIntent.putExtra(INTENT_DUMP_FILE_COUNT, copied);
				int progress = 0;
				if (mFileAmount > 0) {
					// Example: 3 of 8 files copied gives (3 / 8.0) * 100 = 37 after truncation;
					// failed copies are not counted.
					progress = (int)((mFileCopied / (float) mFileAmount) * 100);
				}
				mStatusIntent.putExtra(INTENT_DUMP_PROGRESS, progress);
				sendBroadcast(mStatusIntent);
				Log.d(TAG, mFileCopied + " files copied in " + mFileAmount + ", progress " + progress);
				// The returned value includes subfolders, while mFileCopied got only this folder's
				// own files, so nothing is counted twice.
				copied += copiedInSubFolder;
			} else {
				Log.w(TAG, "source isn't a folder");
				copied = -1;
			}

			return copied;
		}

		/**
		 * Copies with a 1 KB buffer, replacing any existing destination file; any exception is
		 * logged and gives false, and finally closes the streams again with errors ignored.
		 */
		public boolean copyFile (File src, File dest) {
			boolean success = false;
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(src);
				out = new FileOutputStream(dest);

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// The loop ends when read returns -1 at end of stream.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
				success = true;

			} catch (Exception e) {
				Log.e(TAG, "copy failed: " + src.getAbsolutePath(), e);
			} finally {
				try { if (in != null) in.close(); } catch (Exception e) {}
				try { if (out != null) out.close(); } catch (Exception e) {}
			}
			return success;
		}
	}

	/**
	 * Built when the service object is created, so stopSelf runs on the looper of that thread
	 * rather than on the dump thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STOP_SERVICE:
				stopSelf();
				break;
			default:
				break;
			}
		}
	};
}

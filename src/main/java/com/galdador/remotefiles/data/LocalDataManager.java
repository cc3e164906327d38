/*
 * Lists local storage for a file browser: the root item, the device's storage volumes and the
 * contents of a folder, with background AsyncTasks handing results to a DataListener. Navigation
 * state lives in the breadcrumb list mDirPathList, the current folder mCurrentDirItem and the
 * cached mFileList with its sort type; a query either answers from that cache, re-sorts it, or
 * starts a QueryTask. Deletes and moves run on their own threads, which report progress and
 * completion through listeners and stop early when interrupted. A separate thread searches for a
 * free "name (n)" path and posts it to a Handler, and mount broadcasts recorded through
 * setDeviceMountState decide which fallback volumes are listed.
 */
package com.galdador.remotefiles.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.frag.LocalFilesFrag;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This is the implementation of DataManager for local storage. It query the file
 * list from local storage, find the local drives, and also delete/move file.
 * 
 */
public class LocalDataManager extends DataManager {
	private final String TAG = "LocalDataManager";
	/**
	 * Path of the last String-based query, compared with the next request to decide whether
	 * mFileList can be reused.
	 */
	protected String mDirPath = "";
	private Context mContext = null;
	/**
	 * Last entry of mDirPathList after a FileInfo query; null until the first such query and again
	 * after reset. makeDirectory and startQuery both read its path.
	 */
	private FileInfo mCurrentDirItem;
	
	/**
	 * Created lazily by setDeviceMountState; while null, getDeviceMountItem returns null and
	 * storage detection relies on the state read from Environment.
	 */
	private ArrayList <DeviceMountStateStruct> mDeviceMountStateList = null;
	/**
	 * Kept so that a new findPathExist call can interrupt a search that is still running.
	 */
	private Thread mFindPathExistTask = null;
	

	/**
	 * Pairs a path taken from a mount intent with that intent's action string.
	 */
	private class DeviceMountStateStruct{
		String intentPath;
		String actionState;
	}
	
	public LocalDataManager(Context context) {
		super(context);
		mContext = context;
	}
	
	/**
	 * Drops recorded mount states and the breadcrumb, file list and current item; mDirPath and
	 * mCurrentSortingType are not touched.
	 */
	public void reset() {
		if(mDeviceMountStateList != null){
			mDeviceMountStateList.clear();
			mDeviceMountStateList = null;	
		}

		mFileList.clear();
		mDirPathList.clear();
		mCurrentDirItem = null;
	}
	
	@Override
	public String getCurrentDirTitle() {
		// The title is the display name of the deepest breadcrumb entry, or null when the list is
		// empty.
		int size = mDirPathList.size();
		if (size > 0)
			return mDirPathList.get(size - 1).getDisplayName();
		else
			return null;
	}

	@Override
	public ArrayList<FileInfo> getDirPathList() {
		// Returns the live list itself, so a caller that changes it changes the navigation state.
		return mDirPathList;
	}
	
	/**
	 * Three outcomes: the same path with the same sort answers at once from mFileList; the same
	 * path with a new sort re-sorts on a SortingTask thread; any other path is recorded and listed
	 * by a QueryTask. This overload leaves mDirPathList as it is.
	 */
	public void queryFileList(String path, int sortingType, DataListener listener) {
		if (mDirPath.equals(path)) {
			if (mCurrentSortingType == sortingType) {
				listener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_NORMAL);
			} else {				
				mCurrentSortingType = sortingType;
				SortingTask sortTask = new SortingTask(listener);
				sortTask.start();
			}

		} else {
			mCurrentSortingType = sortingType;
			mDirPath = path;
			// QueryTask decides what to list from the breadcrumb size, so with exactly one entry
			// it lists storage volumes rather than this path.
			new QueryTask(listener).execute(new String[]{path});
		}
	}
	
	@Override
	public void queryFileList(FileInfo file, int sortingType, DataListener listener, boolean isForce) {
		if (mCurrentDirItem != null && file.getType() == mCurrentDirItem.getType()
						&& file.getPath().equals(mCurrentDirItem.getPath()) && !isForce){
			if (mCurrentSortingType == sortingType) {
				if (listener != null)
					listener.onQueryComplete(mFileList, Def.RESPONSE_CONTENT_NORMAL);
			} else{
				mCurrentSortingType = sortingType;
				SortingTask sortTask = new SortingTask(listener);
				sortTask.start();
			}
		} else {
			mCurrentSortingType = sortingType;
			int size = mDirPathList.size();
			// Keeps the breadcrumb list in step with navigation. Going back to an entry already
			// listed drops everything after it, e.g. [root, storage, A, B] opened at A becomes
			// [root, storage, A]. A new TYPE_LOCAL_DEVICE-category item restarts from the root.
			if(mDirPathList.contains(file)){
				// indexOf uses the same equality as contains, so the first equal entry becomes the
				// cut point.
				int index = mDirPathList.indexOf(file);
				for(int i = size - 1; i > index; i--){
					mDirPathList.remove(i);
				}
			}else{
				if(size >= 2 && file.getCategoryType() == Def.TYPE_LOCAL_DEVICE){
					FileInfo rootFile = mDirPathList.get(0);
					mDirPathList.clear();
					mDirPathList.add(rootFile);
				}
				mDirPathList.add(file);
			}
			// The current item is the last breadcrumb entry, which is either the requested file or
			// the equal entry already listed; startQuery then lists its path.
			size = mDirPathList.size();
			mCurrentDirItem = mDirPathList.get(size - 1);	
			startQuery(listener);
		}
	}

	@Override
	public void makeDirectory(String dirName, onMakeDirectoryListener makeDirListener) {
		// Creates one folder under the current item's path, e.g. "/sdcard/Docs" and "New" give
		// "/sdcard/Docs/New". The listener gets FOLDER_EXIST when a directory is already there,
		// NORMAL after mkdir succeeds, and UNKNOWN otherwise. mkdir creates only the last level,
		// so a name whose parent folders are missing is not created.
		int result = Def.RESPONSE_CONTENT_UNKNOWN;
		// When there is no current folder or no name, a listener gets RESPONSE_CONTENT_UNKNOWN
		// here and the method returns at once.
		if (mCurrentDirItem == null || dirName == null) {
			if (makeDirListener != null) {
				makeDirListener.onComplete(result, dirName);
				return;
			}
		} else {
			String createPath = mCurrentDirItem.getPath() + "/" + dirName;
			File newDir = new File(createPath);
			if (newDir != null) {
				// The result stays RESPONSE_CONTENT_UNKNOWN when mkdir fails.
				if(newDir.isDirectory() && newDir.exists()){
					result = Def.RESPONSE_CONTENT_FOLDER_EXIST;					
				}else{
					if (newDir.mkdir()) {
						String name = newDir.getName();
						long date = newDir.lastModified();
						long size = newDir.length();
						FileInfo file = new FileInfo(name, mCurrentDirItem.getPath(),
								date, size, Def.TYPE_FOLDER);
						// The new folder's entry is appended to mDirPathList.
						mDirPathList.add(file);
						result = Def.RESPONSE_CONTENT_NORMAL;
					}
				}
			}
		}
		if (makeDirListener != null)
			makeDirListener.onComplete(result, dirName);
	}

	@Override
	public Thread deleteFile(FileInfo file, onDeleteListener deleteListener){
		if (file == null)
			return null;
		else {
			Thread deleteTask = new DeleteTask(file, deleteListener, false);
			deleteTask.start();
			return deleteTask;
		}
	}
	
	@Override
	public Thread deleteDirectory(FileInfo file, onDeleteListener deleteListener){
		if (file == null)
			return null;
		else {
			Thread deleteTask = new DeleteTask(file, deleteListener, true);
			deleteTask.start();
			return deleteTask;
		}
	}

	@Override
	public void deleteFileInfo(FileInfo item, onDeleteListener dataListener) {
		//do nothing for local
	}

	@Override
	public Thread moveFile(FileInfo fileFrom, String newPath,
			onMoveListener onMoveListener) {
		if(fileFrom == null || newPath == null){
			return null;
		}else{
			Thread moveTask = new MoveTask(fileFrom, newPath, onMoveListener, false);
			moveTask.start();
			return moveTask;
		}
	}

	@Override
	public Thread moveDirectory(FileInfo fileFrom, String newPath,
			onMoveListener onMoveListener) {
		if(fileFrom == null || newPath == null){
			return null;
		}else{
			Thread moveTask = new MoveTask(fileFrom, newPath, onMoveListener, true);
			moveTask.start();
			return moveTask;
		}
	}
	
	@Override
	public Thread renameFile(FileInfo fileFrom, String newPath,
			onMoveListener onMoveListener) {
		return null;
	}
	
	@Override
	public Thread renameDirectory(FileInfo fileFrom, String newPath,
			onMoveListener onMoveListener) {
		return null;
	}
	
	/**
	 * Deletes a file or folder tree on its own thread. mParam[0] counts deleted files and
	 * mParam[1] stays 1 until interrupt sets it to 0; the recursive loop checks it before each
	 * entry.
	 */
	class DeleteTask extends Thread{
		private FileInfo mFile;
		private onDeleteListener mOnDeleteListener;
		private boolean mIsDirectory = true;
		private int[] mParam = new int[]{0,1};
		
		DeleteTask(FileInfo file, onDeleteListener deleteListener, boolean isDirectory) {
			super();
			mFile = file;
			mOnDeleteListener = deleteListener;
			mIsDirectory = isDirectory;
			
		}
		
		/**
		 * Clearing the flag lets the recursive loop stop at its next entry even though it never
		 * blocks on anything that reacts to the interrupt.
		 */
		@Override
		public void interrupt() {
			mParam[1] = 0;
			super.interrupt();
		}
		
		@Override
		public void run() {
			String dir = mFile.getPath();			
			L.v(TAG,"Start deleteDirectory:" + dir);
			File f = new File(dir);
			boolean result;
			// The total used for progress; a plain file adds one so that deleting the file itself
			// can reach it.
			int fileAmount = Utils.getFolderFileAmount(f);
			if(f.isFile()){
				fileAmount++;
			}
			L.v(TAG,"fileAmount:"+ fileAmount);
			// For a plain file listFiles returns null, so the recursion deletes nothing and
			// returns true.
			result = deleteDirectory(f, fileAmount, mParam);			
			
			// Once the contents are gone the top item is deleted; only a plain file adds to the
			// counter, and a folder's own removal is not counted.
			if(result){
				mOnDeleteListener.onProgress(mParam[0], fileAmount);
				if(f.isFile()){
					if(!f.delete()) {
						L.e(TAG, "Failed to delete " + f);
						result = false;
					} else
						mParam[0] += 1;
				}else if(f.isDirectory()){
					if(!f.delete()) {
						L.e(TAG, "Failed to delete " + f);
						result = false;
					}
				}
				mOnDeleteListener.onProgress(mParam[0], fileAmount);
			}
			
			// Directory deletes always report ARG_LOCAL_DIRECTORY; file deletes report
			// ARG_FILE_OPER_CANCELED when interrupted and ARG_LOCAL_FILE otherwise.
			int arg = LocalFilesFrag.ARG_LOCAL_FILE;
			if (mIsDirectory) {
				arg = LocalFilesFrag.ARG_LOCAL_DIRECTORY;
			}else{
				if(mParam[1] == 0)
					arg = LocalFilesFrag.ARG_FILE_OPER_CANCELED;
			}
			
			mOnDeleteListener.onComplete(mFile, arg, result, mParam[0]);
		}
		
		/**
		 * Depth-first: each subfolder is emptied by recursion and then deleted, and each file is
		 * deleted, counted and reported. A failed delete marks the result false but the loop
		 * continues, while cancellation marks it false and stops. Example: a folder holding a.txt
		 * and sub/b.txt with fileAmount 2 reports (1,2) then (2,2) in listing order, and sub is
		 * removed after b.txt.
		 */
		private boolean deleteDirectory(File dir, int fileAmount, int[] param){
			File[] files = dir.listFiles();
			boolean success = true;
			if(files != null){
				for(File file : files){
					if(param != null && param[1] == 0){
						success = false;
						break;
					}
					if(file.isDirectory()){
						success &= deleteDirectory(file, fileAmount, param);						
						if(!file.delete()) {
							L.e(TAG, "Failed to delete " + file);
							success = false;
						}
					}else if(file.isFile()){
						if(!file.delete()) {
							L.e(TAG, "Failed to delete " + file);
							success = false;
						}else{
							if(mOnDeleteListener != null && param != null){
								param[0] += 1;
								mOnDeleteListener.onProgress(param[0], fileAmount);
							}
						}
					}
				}
			}
			
			return success;
		}
	}
	
	/**
	 * Moves a file or folder tree to mNewPath on its own thread, with the same mParam counting and
	 * cancel flag as DeleteTask. Each file is moved by an external "mv" process; folders are
	 * recreated at the target and each source folder is deleted once emptied.
	 */
	class MoveTask extends Thread{
		private FileInfo mFile;
		private String mNewPath;
		private onMoveListener mOnMoveListener;
		private boolean mIsDirectory = true;
		private int[] mParam = new int[]{0,1};
		MoveTask(FileInfo file, String newPath, onMoveListener moveListener, boolean isDirectory) {
			super();
			mFile = file;
			mNewPath = newPath;
			mOnMoveListener = moveListener;
			mIsDirectory = isDirectory;
		}
		
		@Override
		public void interrupt() {
			mParam[1] = 0;
			super.interrupt();
		}
		
		@Override
		public void run() {
			String dir = mFile.getPath();
			L.v(TAG,"Start moveDirectory:" + dir + ", to:" + mNewPath);
			File f = new File(dir);
			boolean result;
			int fileAmount = Utils.getFolderFileAmount(f);
			if(f.isFile()){
				fileAmount++;
			}
			L.v(TAG,"fileAmount:"+ fileAmount);
			
			if(f.isDirectory()){
				// The target folder is created with its parents and given the source timestamp
				// only when it does not exist yet; an existing target receives the moved contents.
				File targetDir = new File(mNewPath);
				if(!targetDir.exists()){
					targetDir.mkdirs();
					targetDir.setLastModified(f.lastModified());
				}
				result = moveDirectory(f, fileAmount, mParam);
				
				// The source folder is removed only when everything inside it moved.
				if(result && !f.delete()) {
					L.e(TAG, "Failed to move directory " + f);
					result = false;
				}
			}else if(f.isFile()){
				// A single file is moved with one mv straight to mNewPath and counts as one.
				mOnMoveListener.onProgress(mParam[0], fileAmount);
				if(!moveFileTo(f, mNewPath)) {
					L.e(TAG,"Failed to move "+f);
					result = false;
				}else{
					mParam[0] += 1;
					result = true;
				}
				
				mOnMoveListener.onProgress(mParam[0], fileAmount);
			}else
				result = false;
			
			// Same argument mapping as in DeleteTask: directory moves always report
			// ARG_LOCAL_DIRECTORY.
			int arg = LocalFilesFrag.ARG_LOCAL_FILE;
			if (mIsDirectory) {
				arg = LocalFilesFrag.ARG_LOCAL_DIRECTORY;
			}else{
				if(mParam[1] == 0)
					arg = LocalFilesFrag.ARG_FILE_OPER_CANCELED;
			}
			
			mOnMoveListener.onComplete(mFile, arg, result, mParam[0]);
		}

		/**
		 * Every child path is rebuilt relative to the top source folder mFile, not to dir, so
		 * entries found at deeper recursion levels still keep their full relative path under
		 * mNewPath.
		 */
		private boolean moveDirectory(File dir, int fileAmount, int[] param){
			File[] files = dir.listFiles();
			String fromDir = mFile.getPath();
			boolean success = true;
			if(files != null){
				for(File file : files){
					if(param != null && param[1] == 0){
						success = false;
						break;
					}
					if(file.isDirectory()){
						String currPath = file.getPath();
						// Rebuilds the child's path relative to the source folder. With fromDir
						// "/sdcard/A" and child "/sdcard/A/B/c.txt", the last "/" of fromDir is at 7,
						// substring(8) gives "A/B/c.txt", cutting at the first "/" leaves
						// "/B/c.txt", and the target becomes mNewPath + "/B/c.txt".
						int pos = currPath.lastIndexOf("/", new File(fromDir).getPath().length() - 1);
						currPath = currPath.substring(pos + 1);
						pos = currPath.indexOf("/");
						currPath = currPath.substring(pos);
						String targetPath = mNewPath + currPath;
						
						File targetDir = new File(targetPath);
						if(!targetDir.exists()){
							targetDir.mkdirs();
							targetDir.setLastModified(file.lastModified());
						}
						
						// A subfolder is deleted only while success still holds, counting earlier
						// siblings; a failed delete here is logged without changing success.
						success &= moveDirectory(file, fileAmount, param);						
						if(success && !file.delete()) {
							L.e(TAG, "Failed to move directory" + file);
						}
					}else if(file.isFile()){	
						String currPath = file.getPath();
						// Same relative-path rebuild as for folders, giving the file's full target
						// path.
						int pos = currPath.lastIndexOf("/", new File(fromDir).getPath().length() - 1);
						currPath = currPath.substring(pos + 1);
						pos = currPath.indexOf("/");
						currPath = currPath.substring(pos);
						String targetPath = mNewPath + currPath;
						
						if(!moveFileTo(file, targetPath)) {
							L.e(TAG, "Failed to move " + file);
							success = false;
						}
						// The counter advances whether or not mv succeeded, so progress tracks
						// files attempted.
						if(mOnMoveListener == null || param == null)
							continue;
						
						param[0] += 1;
						mOnMoveListener.onProgress(param[0], fileAmount);
					}
				}
			}
			
			return success;
		}
		
		/**
		 * Example: an absolute source with target "sdcard/X/a.txt" runs mv with "/sdcard/X/a.txt".
		 */
		private boolean moveFileTo(File file,String targetPath){
			String to = targetPath;
			//add the string "/" to targetPath to avoid cmd moving failed
			if(file.getAbsolutePath().startsWith("/") && !to.startsWith("/")){
				to = "/" + to;
			}
			String[] cmd = new String[]{"mv", file.getAbsolutePath(), to};
			return do_exec(cmd);
		}
		
		/**
		 * Runs the command, reads its error stream to the end, closes the streams, waits and
		 * destroys the process. Success means the error stream was empty; the exit code is not
		 * read. An IOException from exec leaves the result false, and an interrupted wait restores
		 * the thread's interrupt flag. The array goes to exec as separate arguments, so no shell
		 * splits names that contain spaces.
		 */
		private boolean do_exec(String[] cmd){
			String s = "";
			boolean result = false;
			String cmdStr = "";
			try{
				for(String item : cmd){
					// Built only for the log line.
					cmdStr += item + " ";
				}
				L.v(TAG, "exe cmd:" + cmdStr);
				Process p = Runtime.getRuntime().exec(cmd);
				final BufferedReader in = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				String line = null;
				while((line = in.readLine()) != null){
					s += line;
				}
				in.close();
				p.getInputStream().close();
				p.getOutputStream().close();
				try {
					p.waitFor();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				p.destroy();
				
				if(s.equals("")){
					result = true;
				}else{
					L.v(TAG, "cmd error, result:" + s);
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
			
			return result;
		}
	}
	
	/**
	 * Searches for the first free variant of a path. Only the path is checked for existence; the
	 * type selects the naming pattern, and the drive id is stored but not used by the check.
	 */
	private class FindPathExistTask extends Thread{
		private String mFilePath = null;
		private int mFileType = Def.TYPE_UNKNOWN;
		private long mDriveId = -1;
		// The Handler that uses to notify the result of finding
		private Handler mHandler;
		
		private FindPathExistTask(String filePath, int fileType, long driveId, Handler handler){
			mFilePath = filePath;
			mFileType = fileType;
			mDriveId = driveId;
			mHandler = handler;
		}
		
	    @Override
		public void interrupt() {
			super.interrupt();
		}
	    
		@Override
		public boolean isInterrupted() {
			return super.isInterrupted();
		}
		
		@Override
	    public void run() {
	    	super.run();
			boolean exist;

			String dir = Utils.getDirFromPath(mFilePath);
			String fileNamePrefix = dir + "/" + Utils.getFileName(mFilePath);
			String fileExtension = Utils.getFileExtension(mFilePath);
			int post = 1;
			// Tries "prefix (1)", "prefix (2)", and so on until a path does not exist. Only folders
			// (no extension) and files (extension kept) get a new name.
			do{
				exist = isPathExist(mFilePath, mFileType, mDriveId);
				if(exist){
					if(mFileType == Def.TYPE_FOLDER)
						mFilePath = fileNamePrefix + " (" + post + ")";
					else if(mFileType == Def.TYPE_FILE)
						mFilePath = fileNamePrefix + " (" + post + ")"+"." + fileExtension;
					post++;
				}
			}while(exist && !isInterrupted());
			
			// MESSAGE_FIND_PATH_EXIST_COMPLETE carries the first free path to the caller's handler.
			Message msg = mHandler.obtainMessage(Def.MESSAGE_FIND_PATH_EXIST_COMPLETE, mFilePath);
			// A search interrupted at any point sends nothing, so only the newest search reaches
			// the handler.
			if(msg != null && !isInterrupted())
				mHandler.sendMessage(msg);
	    }
	    
		// Checking the existence of a file path
		//return true if path exist
		private boolean isPathExist(String filePath, int fileType, long driveId){
	        File file = new File(filePath);
	        return file.exists();
		}
	}
	
	@Override
	public void findPathExist(String filePath, int fileType, long driveId, Handler handler){
		if (mFindPathExistTask != null && mFindPathExistTask.isAlive())
			mFindPathExistTask.interrupt();
		
		mFindPathExistTask = new FindPathExistTask(filePath, fileType, driveId, handler);
		mFindPathExistTask.start();	
	}
	
	/**
	 * Builds the volume list: primary external storage first, then mounts from
	 * CcdSdkDefines.getExternalMounts. Only when that gives none, and on KitKat or later, the
	 * directories under ANDROID_STORAGE are scanned. Each entry stores the parent folder as its
	 * path and the folder's own name as its name.
	 */
	private ArrayList<FileInfo> getLocalStorages(){
		ArrayList <FileInfo> storageList = new ArrayList<FileInfo>();
		File storage = Environment.getExternalStorageDirectory();
		if (storage != null && storage.isDirectory()) {
			String display = mContext.getString(R.string.local_internal_storage);
			int type = Def.TYPE_INTERNAL_PHONE;
			if (Sys.isTablet(mContext))
				type = Def.TYPE_INTERNAL_TABLET;
			// Stored under the parent path with the folder's own name, and typed
			// TYPE_INTERNAL_TABLET on tablets, otherwise TYPE_INTERNAL_PHONE.
			FileInfo file = new FileInfo(display, storage.getParent(),
					0, 0, type);
			file.setName(storage.getName());
			storageList.add(file);
		}
		
		HashSet<String> externalMounts = CcdSdkDefines.getExternalMounts(mContext);
		// True when the app is a system privileged app; otherwise external volumes are flagged
		// PERMISSION_READONLY.
		boolean enable = Sys.IsAppInSystemPrivApp(mContext, "com.galdador.remotefiles");		
		if(externalMounts != null && externalMounts.size() > 0){
			int external_sd_card_count = 0;
			int total_SDCard = externalMounts.size();
			Iterator <String> itr = externalMounts.iterator();
			while(itr.hasNext()){
				String currentMountedPath = itr.next();
				
				File tmpStorage = new File(currentMountedPath);
				if (tmpStorage != null && tmpStorage.isDirectory()){
					String display = mContext.getString(R.string.local_external_sd_card);
					// With more than one mount the label gets an index starting at 0. The index
					// also advances for mounts skipped as non-directories, so with two mounts
					// where the first is missing, the second is labelled with 1.
					if(total_SDCard > 1)
						display += " " + external_sd_card_count;
					
		    		FileInfo file = new FileInfo(display, tmpStorage.getParent(),
		    				0, 0, Def.TYPE_DEVICE_EXTERNAL);
		    		file.setName(tmpStorage.getName());
		        	//On KitKat and later, flag the external storage when the app is not a system privileged app
		        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
		        		&& enable == false){
		        		file.setPermission(file.getPermission() | Def.PERMISSION_READONLY);
		        	}
		        	storageList.add(file);
				}
	    		external_sd_card_count++;
			}
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			//get mounted external storage by ourself in KITKAT
			String secondaryStorage = System.getenv("SECONDARY_STORAGE");
			String androidStorage = System.getenv("ANDROID_STORAGE");
			L.i(TAG, "secondaryStorage = " + secondaryStorage + ", androidStorage = " + androidStorage);
			// The scan runs only when SECONDARY_STORAGE is unset or empty and ANDROID_STORAGE is
			// set and non-empty; otherwise only the internal entry is returned.
			if((secondaryStorage != null && secondaryStorage.length() > 0)
				|| androidStorage == null || androidStorage.length() <= 0)
				return storageList;
			
			//filter false recognized external storage
			String externalStorage = System.getenv("EXTERNAL_STORAGE");
			String externalStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
			String usbotgStorage = System.getenv("USBOTG_STORAGE");
			L.i(TAG, "externalStorage = " + externalStorage 
					+ ", externalStorageTarget = " + externalStorageTarget
					+ ", usbotgStorage = " + usbotgStorage);
			
			// Each directory under ANDROID_STORAGE is a candidate. It is dropped when its
			// canonical or absolute path equals EXTERNAL_STORAGE, or its absolute path equals
			// EMULATED_STORAGE_TARGET or USBOTG_STORAGE.
			File [] allStorages = new File(androidStorage).listFiles();
			ArrayList <File> filteredExternalList = new ArrayList<File>(); 
			if(allStorages != null){
				for(File curStorage : allStorages){
					if (curStorage == null || !curStorage.isDirectory())
						continue;					
					//get real path 
					String curRealPath = "";
					try {
						curRealPath = curStorage.getCanonicalPath();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					//filter storage whose real path is the external storage
					if(externalStorage != null && curRealPath != null && curRealPath.equals(externalStorage)){
						continue;
					}
					
					String currPath = curStorage.getAbsolutePath();
					//filter null path
					if(currPath == null || currPath.length() <= 0){
						continue;
					}
					
					//filter external storage
					if(externalStorage != null && currPath.equals(externalStorage))
						continue;
					//filter emulated storage
					if(externalStorageTarget != null && currPath.equals(externalStorageTarget))
						continue;
					//filter otg storage
					if(usbotgStorage != null && currPath.equals(usbotgStorage))
						continue;
					
					File [] subFolder = curStorage.listFiles();
					
					boolean isValidDevice = false;
					
					String dev_state = "";
					// Environment.getExternalStorageState(File) needs API 21; older KitKat devices
					// use getStorageState(File).
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
						dev_state = Environment.getExternalStorageState(curStorage);
					else						
						dev_state = Environment.getStorageState(curStorage);						
					
					L.v(TAG, "DevName:"+curStorage.getName()+", externalStorageState:"+dev_state+",absolutePath:"+currPath);
					
					// A recorded mount broadcast for this path decides on its own, and only
					// ACTION_MEDIA_MOUNTED counts. Without one, a mounted or read-only state is
					// enough, and failing that a writable folder or non-empty listing.
					DeviceMountStateStruct _item = getDeviceMountItem(currPath);
					if(_item != null){
						if (Intent.ACTION_MEDIA_MOUNTED.equals(_item.actionState)) {				            	
							isValidDevice = true;	
						}
					}else if(Environment.MEDIA_MOUNTED.equals(dev_state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(dev_state)){
						isValidDevice = true;						
					}else if(curStorage.canWrite() || (subFolder != null && subFolder.length > 0)){
						isValidDevice = true;
						L.v(TAG, "canWrite:"+curStorage.canWrite()+", length:"+(subFolder != null ? subFolder.length : 0));
					}
					if(isValidDevice)
						filteredExternalList.add(curStorage);
				}

				for(File tmpStorage : filteredExternalList){
		    		// These entries are labelled with the folder's own name instead of the SD card
		    		// string.
		    		FileInfo file = new FileInfo(tmpStorage.getName(), tmpStorage.getParent(),
		    				0, 0, Def.TYPE_DEVICE_EXTERNAL);
		    		file.setName(tmpStorage.getName());
		    		// No version check is needed here because this branch only runs on KitKat or
		    		// later.
		    		if (!enable) 
		        		file.setPermission(file.getPermission() | Def.PERMISSION_READONLY);
		            storageList.add(file);
				}
			}
		}
		
		return storageList;
	}
	
	public void backToRootDir(){
		// After clearDirItem, the first breadcrumb entry becomes current when one exists;
		// otherwise mCurrentDirItem is left unchanged.
		clearDirItem();
		if(mDirPathList != null && mDirPathList.size() > 0)
			mCurrentDirItem = mDirPathList.get(0);
	}

	//Query local storages in background
	private class ReadLocalStorageTask extends AsyncTask <String, Integer, ArrayList<FileInfo>>{
		DataListener mDataListener = null;
		
		public ReadLocalStorageTask(DataListener listener){
			mDataListener = listener;
		}
		
		@Override
		protected ArrayList<FileInfo> doInBackground(String... params) {
			return getLocalStorages();
		}
		
		//Update the result
		@Override
		protected void onPostExecute(ArrayList<FileInfo> result) {
			if (mDataListener != null) {
				mDataListener.onQueryComplete(result, Def.RESPONSE_CONTENT_NORMAL);
			}
		}
	}
	
	private DeviceMountStateStruct getDeviceMountItem(String path){
		if(mDeviceMountStateList == null)
			return null;

		DeviceMountStateStruct item;		
		for(Iterator<DeviceMountStateStruct> itr = mDeviceMountStateList.iterator();itr.hasNext();){
			item = itr.next();
			// Matches when the stored intent path ends with the given path.
			if(item.intentPath.endsWith(path)){
				return item;
			}
		}
		
		return null;
	}
	
	/**
	 * The lookup uses intentPath itself, so a stored record whose path ends with it is overwritten
	 * in place, path included; otherwise a new record is appended.
	 */
	public void setDeviceMountState(String intentPath, String actionState){
		if(mDeviceMountStateList == null){
			mDeviceMountStateList = new ArrayList <DeviceMountStateStruct> ();
		}
		DeviceMountStateStruct item = getDeviceMountItem(intentPath);
		if(item == null){
			item = new DeviceMountStateStruct();
			item.intentPath = intentPath;
			item.actionState = actionState;
			mDeviceMountStateList.add(item);
		}else{
			item.intentPath = intentPath;
			item.actionState = actionState;			
		}
	}
	
	/**
	 * Lists the volumes without touching the breadcrumb or mFileList.
	 */
	public void readLocalStorages(DataListener listener) {
		ReadLocalStorageTask readStorageTask = new ReadLocalStorageTask(listener);
		readStorageTask.execute(new String[]{});
	}
	
    /**
     * Requires mCurrentDirItem to be set, which the FileInfo query does just before calling this.
     */
    private void startQuery(DataListener listener) {
        QueryTask queryTask = new QueryTask(listener);
        queryTask.execute(new String[]{mCurrentDirItem.getPath()});
	}
    
	//Query filelist in background
	private class QueryTask extends AsyncTask <String, Integer, ArrayList<FileInfo>>{
		DataListener mDataListener = null;
		
		public QueryTask(DataListener listener){
			mDataListener = listener;
		}
		
		@Override
		protected ArrayList<FileInfo> doInBackground(String... params) {
			if(mDirPathList.size() == 1){
				mFileList.clear();
				ArrayList <FileInfo> deviceList = getLocalStorages();
				if(deviceList != null && deviceList.size() > 0)
					mFileList.addAll(deviceList);
			}else{
				String path = params[0];
				if(path == null || TextUtils.isEmpty(path)) {
					return null;
				}
				File f = new File(path);
				if (!f.isDirectory()) {
					return null;
				} else {
					mFileList.clear();
					File fNameList[] = f.listFiles();
					if (fNameList != null) {
						for (File item : fNameList) {
							String name = item.getName();
							long date = item.lastModified();
							long size = item.length();
							
							// At the filesystem root only folders are listed.
							if(path.equals("/") && !item.isDirectory()){
								continue;
							}
							if(mDirPathList.size() == 1 && !item.isDirectory()){
								continue;
							}
							int type = Def.TYPE_FILE;
							
							if (item.isDirectory())
								type = Def.TYPE_FOLDER;
							
							FileInfo file = new FileInfo(name, path,
									date, size, type);
							file.setPhysicalPath(item.getPath());
							file.setName(name);
							// Passes whether the entry is readable but not writable, and whether
							// it is hidden.
							file.setPermission(item.canRead() && !item.canWrite(), item.isHidden(), false, false);
							mFileList.add(file);
						}
					}
					// Folder listings are sorted here; the storage list keeps the order from
					// getLocalStorages.
					sortFileListByType();
				}
			}
			return mFileList;
		}
		
		//Update the result
		@Override
		protected void onPostExecute(ArrayList<FileInfo> result) {
			if (mDataListener != null) {
				mDataListener.onQueryComplete(result, Def.RESPONSE_CONTENT_NORMAL);
			}
		}
	}

	@Override
	public FileInfo getRootFileItem() {
		// Builds a new root item with no path on each call. When the breadcrumb holds only one
		// entry, QueryTask lists storage volumes instead of a folder.
		return new FileInfo(mContext.getString(R.string.local_device), null,
				0, 0, Def.TYPE_DEVICE_ROOT);
	}
	
}

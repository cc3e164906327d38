/*
 * Static helpers for cached remote documents. They map a document's full path to a local cache
 * folder, check for and remove cached copies, derive file extensions and MIME types, measure or
 * empty cache folders, and build share targets and simple dialogs. getFileDownloadPath builds the
 * per-user folder that deleteCacheFile probes. hasCacheFile keeps the cache provider's row in step
 * with the disk by clearing the download fields whenever the recorded copy is not a regular file.
 * No method keeps state between calls.
 */
package com.galdador.remotefiles.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;

import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DocsUtils {

	private final static String TAG = "DocsUtils"; 
	
	/**
	 * Returns the name of the last account of this type that AccountManager lists, logging every
	 * name on the way; with no such account the result is the empty string, not null.
	 */
	public static String getAccountName(Context context) {
		String accountName = "";
		AccountManager accountManager = AccountManager.get(context);
		Account[] account = accountManager.getAccountsByType("com.galdador.accounts.ACERCLOUD");
	    for (Account ac : account) {
	    	Log.e(TAG, ac.name);
	    	accountName = ac.name;
	    }

	    return accountName;
	}
	
	/**
	 * Hashes the key's bytes, in the platform default charset, with MD5 and appends each digest
	 * byte through Integer.toHexString, so the text length varies: byte 0x0A adds "a" while 0xAB
	 * adds "ab". Returns "" when MD5 is unavailable.
	 */
	private static String createmd5String(String key) {
		String sRet = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(key.getBytes());
		    byte[] messageDigest = md.digest();
		    StringBuffer hexString = new StringBuffer();
		    for (int i=0; i<messageDigest.length; i++) 
		    	hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
		    sRet = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.e (TAG, "createmd5String()::NoSuchAlgorithmException = " + e.toString());
		}
		return sRet;
	}
	
	/**
	 * Builds basePath + "DOCSave/" + userId + "/" + md5(fullPath), giving each remote path its own
	 * folder under the user's directory. basePath is joined with no separator added, so the result
	 * relies on it already ending in one. Returns null when the context or item is null, or when
	 * the base path or user id is null.
	 */
	public static String getFileDownloadPath (Context context, FragItemObj.DocsFileStruct fileItem) {
		String filePath = null;
		
		if(context == null || fileItem == null) return filePath;		
		
		String basePath = Utils.getDefaultDownloadPath(context);
		if (basePath != null) {
			String docsFolder = "DOCSave";
			String user = Sys.getAcerCloudId(context);
			if(user != null) {
				String md5FileName = createmd5String(fileItem.fullPath);
				if (md5FileName != null) {
					filePath = basePath + docsFolder + "/" + user + "/" + md5FileName;
				}				
			}
		}
		
		return filePath;

	}
	
	/**
	 * Tries MimeTypeMap first; only when that gives an empty result does it fall back to the text
	 * after the last '.', e.g. "/docs/Plan.v2.DOCX" yields "docx". Any extension returned is
	 * lowercased, and a null path gives null.
	 */
	public static String getFileExtension(String fullPath) {
		String extension = null;

		if (fullPath != null) {
			extension = MimeTypeMap.getFileExtensionFromUrl(fullPath);

			// Handle cases where getFileExtensionFromUrl returns the empty string
			// but still return what the user might expect since we
			// know better than the MimeTypeMap in some cases
			if (TextUtils.isEmpty(extension)) {
				int lastDot = fullPath.lastIndexOf('.');
				if(lastDot >= 0) {
					extension = fullPath.substring(lastDot + 1);
				}

				extension = extension.toLowerCase();
			}
		}

		return extension == null ? null : extension.toLowerCase();
	}
	
	/**
	 * Looks the extension up in MimeTypeMap; when there is no entry, a few extensions get fixed
	 * types and any other becomes "application/" + ext, e.g. "foo" gives "application/foo".
	 * Returns null when the path has no extension.
	 */
	public static String getFileMimeType(String fullPath) {
		String mimeType = null;
		String ext = getFileExtension(fullPath);
		if(!TextUtils.isEmpty(ext)) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if(mimeType == null || TextUtils.isEmpty(mimeType)) {
				if(ext.equals("xla")) {
					mimeType = "application/vnd.ms-excel";
				} else if(ext.equals("ppa")) {
					mimeType = "application/vnd.ms-powerpoint";
				} else if(ext.equals("log")) {
					mimeType = "text/plain";
				} else if(ext.equals("7z")) {
					mimeType = "application/x-7z-compressed";
				} else if(ext.equals("exe")) {
					mimeType = "application/octet-stream";
				} else {
					mimeType = "application/" + ext;
				}
			}
		}
		
		return mimeType;
	}

	/**
	 * Builds an ACTION_SEND intent carrying a file Uri for the path, typed through
	 * Utils.getFileMimeType. It returns the activities that can handle it, sorted by display name
	 * and with this app's own activities left out. Returns null, not an empty list, when the
	 * context or path is null.
	 */
	public static ArrayList<ResolveInfo> querySendIntentActivities(Context context, String filePath) {
		ArrayList<ResolveInfo> actInfoList = null;

		if(context != null && filePath != null) {
			actInfoList = new ArrayList<ResolveInfo>();
			String appPkgName = context.getPackageName();
			
			// create Send Intent			
			Intent intent = new Intent(Intent.ACTION_SEND);
			Uri uri = Uri.fromFile(new File(filePath));
			String mimeType = Utils.getFileMimeType(filePath);
			if(mimeType != null) {
				intent.setType(mimeType);
			}
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> tmpList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// Sorting happens before the filter, so the returned list keeps display-name order.
			Collections.sort(tmpList, new ResolveInfo.DisplayNameComparator(pm));
			for (ResolveInfo info : tmpList) {
				if(!info.activityInfo.applicationInfo.packageName.equals(appPkgName)) {
					actInfoList.add(info);
				}
			}
		} else {
			Log.e (TAG, "query action_send intent activity error!!");
		}
		
		return actInfoList;
	}

	/**
	 * Tries two places: the path recorded on the item when it is marked downloaded, then
	 * getFileDownloadPath + "/" + full name. Returns true if either delete succeeds, and false for
	 * a null context or item.
	 */
	public static boolean deleteCacheFile (Context context, FragItemObj.DocsFileStruct fileItem) {
		
		boolean bRet = false;
		
		if (context == null || fileItem == null) return bRet;
		
		if (fileItem.isDownloaded && fileItem.downloadPath != null) {
			File file = new File(fileItem.downloadPath);
			if (file != null && file.exists()) {
				if(file.delete ()) {
					bRet = true;
				}
			}	
		}
	
		String folderPath = DocsUtils.getFileDownloadPath(context, fileItem);
		// try to delete local file directly.
		String filePath = folderPath + "/" + fileItem.getFullName();
		File file = new File(filePath);
		if (file != null && file.exists()) {
			if(file.delete()) {
				bRet = true;
			}
		}
				
		return bRet;
	}

	/**
	 * Returns true only when the item is marked downloaded and its recorded path is a regular
	 * file; otherwise it calls delete on whatever is at that path. When the result is false and
	 * the item holds any download info, it resets is_downloaded, download_path and
	 * download_file_time in the provider row matching comp_id. In every false case except a null
	 * context or item, it also clears the item's own fields, so callers see the item changed.
	 */
	public static boolean hasCacheFile (Context context, FragItemObj.DocsFileStruct fileItem) {
		boolean bRet = false;
		
		if (context == null || fileItem == null) return bRet;
		
		if (fileItem.isDownloaded && fileItem.downloadPath != null) {
			File file = new File(fileItem.downloadPath);
			if (file != null) {
				if(file.isFile()) {
					bRet = true;
				} else {
					// delete this invalid path.
					file.delete();
				}
			}
		}
		
		// file doesn't exist, return false and clear database info.
		if(!bRet) {
			if (fileItem.isDownloaded || fileItem.downloadPath != null) {
				Uri uri = Uri.parse("content://com.galdador.remotefiles.provider.DocsCacheProvider/docs");
				ContentValues cv = new ContentValues();
				cv.put("is_downloaded", 0);
				cv.put("download_path", new String(""));
				cv.put("download_file_time", 0);
				
				ContentResolver cr = context.getContentResolver();
				cr.update(uri, cv, "comp_id=" + fileItem.compId, null);
			}
			
			fileItem.isDownloaded = false;
			fileItem.downloadPath = null;
		}
			
		return bRet;
	}
	
	/**
	 * Adds up file lengths recursively through subfolders; a path that is not a directory gives 0.
	 */
	public static long getFolderSize (String folderPath) {
		long size = 0;
		
		File folder = new File(folderPath);
		if (folder != null && folder.isDirectory()) {
			File[] files = folder.listFiles();
			for(File file : files) {
				if(file == null) continue;
				
				if(file.isFile()) {
					size += file.length();
				} else if(file.isDirectory()) {
					size += getFolderSize(file.getAbsolutePath());
				}
			}
		}
		return size;
	}
	
	/**
	 * Deletes files recursively but leaves every directory in place, folderPath included; a failed
	 * delete is logged, not reported to the caller.
	 */
	public static void deleteFolder (String folderPath) {
		if(folderPath == null) return;
		
		File folder = new File(folderPath);
		if (folder != null && folder.isDirectory()) {
			File[] files = folder.listFiles();
			for(File file : files) {
				if(file == null) continue;
				
				if(file.isFile()) {
					if(!file.delete()) {
						Log.e(TAG, "clear cache error on file: " + file.getName());
					}
				} else if(file.isDirectory()) {
					deleteFolder(file.getAbsolutePath());
				}
			}
		}
	}
	
	public static String encodeUTF8String(String utf8) {
		// URL-encode, using %20 for spaces and keeping "/" unescaped.
		String newStr = null;
		if(utf8 != null) {
			try {
				// Literal plus signs are encoded to %2B first, so only the '+' made from spaces
				// becomes %20: "a+b c/d" gives "a%2Bb%20c/d". A null input returns null.
				newStr = URLEncoder.encode(utf8, "UTF-8").replaceAll("\\+", "%20").replaceAll("%2F", "/");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}					
		}
		return newStr;
	}
	
    /**
     * Replaces all children of the RelativeLayout found by ori_viewID with a freshly inflated
     * layout sized to the container's own layout params, then brings the container to the front.
     * The id must name a RelativeLayout in this activity.
     */
    public static void switchLayout(int ori_viewID, int new_layourID,Activity activity)
    {
         RelativeLayout container = (RelativeLayout)activity.findViewById(ori_viewID);
      
         LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View newView = inflater.inflate(new_layourID, null);
               
         container.removeAllViews();
         container.addView(newView, new RelativeLayout.LayoutParams(container.getLayoutParams().width, container.getLayoutParams().height));
         container.bringToFront();
	}
    
	/**
	 * Shows a OneButtonDialog with the OK label and returns it already showing, so the caller can
	 * dismiss it later.
	 */
	public static OneButtonDialog showOneButtonDialog(Context context, String title, String message, 
			View.OnClickListener okBtnListener, DialogInterface.OnCancelListener cancelListener) {

		OneButtonDialog dialog = new OneButtonDialog(context);
        dialog.setTitle(title);
        dialog.setButtonInfo(R.string.ok, okBtnListener);
        dialog.setOnCancelListener(cancelListener);
        dialog.setDescriptionMessage(message);
        dialog.show();
        
        return dialog;
	}
}

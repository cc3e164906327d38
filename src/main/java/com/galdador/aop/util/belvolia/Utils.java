/*
 * Static helpers with no fields of their own beyond a log tag. They turn numeric result codes into
 * localized message text and dialog title resource ids, and delete file trees depth-first. They
 * store a first-time flag and a user name in the default shared preferences, test strings and ask
 * the media scanner to index a file. They also route account tasks either to the portal service or
 * to local handling, and read an HTTP response body as text. isUsePortal yields the flag that
 * launchBackgroundTask takes as usePortal, and each cache/read pair must use the same preference
 * key.
 */
package com.galdador.aop.util.belvolia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galdador.aop.R;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.GlobalPreferencesManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class Utils {

	private static final String LOG_TAG = "Utils";

    /**
     * Picks one string resource per known code and returns its text. A code matching no case gets
     * the generic text built by defaulatErrorMsg, so every path assigns a message. Because a
     * switch rejects duplicate case labels, adding a literal equal to one of the named
     * AopErrorCodes constants will not compile.
     */
    public static String errorCodeToMessage(int resultCode, Context cnxt) {
        // Only a starting value: every case, and the default, overwrites it before the return.
        String resultMessage = "";

        switch (resultCode) {
        case -14154: resultMessage = cnxt.getString(R.string.cloudError_14154); break;
        case -14153: resultMessage = cnxt.getString(R.string.cloudError_14153); break;
        case -14152: resultMessage = cnxt.getString(R.string.cloudError_14152); break;
        case -14151: resultMessage = cnxt.getString(R.string.cloudError_14151); break;
        case -14150: resultMessage = cnxt.getString(R.string.cloudError_14150); break;
        case AopErrorCodes.Account.CCD_ERROR_NEED_PASSWORD: resultMessage = cnxt.getString(R.string.cloudError_14149); break;
        case -14148: resultMessage = cnxt.getString(R.string.cloudError_14148); break;
        case -14147: resultMessage = cnxt.getString(R.string.cloudError_14147); break;
        case -14146: resultMessage = cnxt.getString(R.string.cloudError_14146); break;
        case -14145: resultMessage = cnxt.getString(R.string.cloudError_14145); break;
        case -14144: resultMessage = cnxt.getString(R.string.cloudError_14144); break;
        case -14143: resultMessage = cnxt.getString(R.string.cloudError_14143); break;
        case AopErrorCodes.CCD_ERROR_ALREADY_INIT: resultMessage = cnxt.getString(R.string.cloudError_14142); break;
        case -14141: resultMessage = cnxt.getString(R.string.cloudError_14141); break;
        case -14140: resultMessage = cnxt.getString(R.string.cloudError_14140); break;
        case -14139: resultMessage = cnxt.getString(R.string.cloudError_14139); break;
        case -14138: resultMessage = cnxt.getString(R.string.cloudError_14138); break;
        case -14137: resultMessage = cnxt.getString(R.string.cloudError_14137); break;
        case -14136: resultMessage = cnxt.getString(R.string.cloudError_14136); break;
        case -14135: resultMessage = cnxt.getString(R.string.cloudError_14135); break;
        case -14134: resultMessage = cnxt.getString(R.string.cloudError_14134); break;
        case -14133: resultMessage = cnxt.getString(R.string.cloudError_14133); break;
        case -14132: resultMessage = cnxt.getString(R.string.cloudError_14132); break;
        case -14131: resultMessage = cnxt.getString(R.string.cloudError_14131); break;
        case -14130: resultMessage = cnxt.getString(R.string.cloudError_14130); break;
        case -14129: resultMessage = cnxt.getString(R.string.cloudError_14129); break;
        case -14128: resultMessage = cnxt.getString(R.string.cloudError_14128); break;
        case -14127: resultMessage = cnxt.getString(R.string.cloudError_14127); break;
        case -14126: resultMessage = cnxt.getString(R.string.cloudError_14126); break;
        case -14125: resultMessage = cnxt.getString(R.string.cloudError_14125); break;
        case -14124: resultMessage = cnxt.getString(R.string.cloudError_14124); break;
        case -14123: resultMessage = cnxt.getString(R.string.cloudError_14123); break;
        case -14122: resultMessage = cnxt.getString(R.string.cloudError_14122); break;
        case -14121: resultMessage = cnxt.getString(R.string.cloudError_14121); break;
        case -14119: resultMessage = cnxt.getString(R.string.cloudError_14119); break;
        case AopErrorCodes.Account.CCD_ERROR_NOT_SIGNED_IN: resultMessage = cnxt.getString(R.string.cloudError_14118); break;
        case AopErrorCodes.Account.CCD_ERROR_SIGNED_IN: resultMessage = cnxt.getString(R.string.cloudError_14117); break;
        case -14116: resultMessage = cnxt.getString(R.string.cloudError_14116); break;
        case -14115: resultMessage = cnxt.getString(R.string.cloudError_14115); break;
        case -14113: resultMessage = cnxt.getString(R.string.cloudError_14113); break;
        case -14112: resultMessage = cnxt.getString(R.string.cloudError_14112); break;
        case -14111: resultMessage = cnxt.getString(R.string.cloudError_14111); break;
        case -14109: resultMessage = cnxt.getString(R.string.cloudError_14109); break;
        case -14108: resultMessage = cnxt.getString(R.string.cloudError_14108); break;
        case -14107: resultMessage = cnxt.getString(R.string.cloudError_14107); break;
        case -14106: resultMessage = cnxt.getString(R.string.cloudError_14106); break;
        case -14105: resultMessage = cnxt.getString(R.string.cloudError_14105); break;
        case -14101: resultMessage = cnxt.getString(R.string.cloudError_14101); break;
        case -14090: resultMessage = cnxt.getString(R.string.cloudError_14090); break;
        case -14052: resultMessage = cnxt.getString(R.string.cloudError_14052); break;
        case -14051: resultMessage = cnxt.getString(R.string.cloudError_14051); break;
        case -14050: resultMessage = cnxt.getString(R.string.cloudError_14050); break;
        case -14049: resultMessage = cnxt.getString(R.string.cloudError_14049); break;
        case AopErrorCodes.CCDI_ERROR_NO_PASSWORD: resultMessage = cnxt.getString(R.string.cloudError_14048); break;
        case -14047: resultMessage = cnxt.getString(R.string.cloudError_14047); break;
        case -14033: resultMessage = cnxt.getString(R.string.cloudError_14033); break;
        case -14031: resultMessage = cnxt.getString(R.string.cloudError_14031); break;
        case -14030: resultMessage = cnxt.getString(R.string.cloudError_14030); break;
        case -14029: resultMessage = cnxt.getString(R.string.cloudError_14029); break;
        case -14028: resultMessage = cnxt.getString(R.string.cloudError_14028); break;
        case -14026: resultMessage = cnxt.getString(R.string.cloudError_14026); break;
        case -14025: resultMessage = cnxt.getString(R.string.cloudError_14025); break;
        case -14024: resultMessage = cnxt.getString(R.string.cloudError_14024); break;
        case -14023: resultMessage = cnxt.getString(R.string.cloudError_14023); break;
        case -14022: resultMessage = cnxt.getString(R.string.cloudError_14022); break;
        case -14021: resultMessage = cnxt.getString(R.string.cloudError_14021); break;
        case -14020: resultMessage = cnxt.getString(R.string.cloudError_14020); break;
        case -14019: resultMessage = cnxt.getString(R.string.cloudError_14019); break;
        case -14018: resultMessage = cnxt.getString(R.string.cloudError_14018); break;
        case -14017: resultMessage = cnxt.getString(R.string.cloudError_14017); break;
        case -14016: resultMessage = cnxt.getString(R.string.cloudError_14016); break;
        case -14012: resultMessage = cnxt.getString(R.string.cloudError_14012); break;
        case -14001: resultMessage = cnxt.getString(R.string.cloudError_14001); break;
        case AopErrorCodes.Network.VPL_ERR_SSL: resultMessage = cnxt.getString(R.string.cloudError_9610); break;
        case AopErrorCodes.Network.VPL_ERR_SSL_DATETIME: resultMessage = cnxt.getString(R.string.cloudError_9611); break;
        case AopErrorCodes.Account.VPL_ERROR_INVALID_LOGIN: resultMessage = cnxt.getString(R.string.cloudError_9607); break;
        // Three connection failures share one message: -9601, connection refused and unreachable
        // all show cloudError_9001.
        case -9601: case AopErrorCodes.Network.VPL_ERR_CONNREFUSED: case AopErrorCodes.Network.VPL_ERR_UNREACH: resultMessage = cnxt.getString(R.string.cloudError_9001); break;
        case AopErrorCodes.Network.VPL_ERR_IO: resultMessage = cnxt.getString(R.string.cloudError_9003); break;
        // A timeout and three server-side account failures share cloudError_5099, so the user sees
        // the same text for each of these four codes.
        case AopErrorCodes.Network.VPL_ERR_TIMEOUT: case AopErrorCodes.Account.IAS_ERROR_INTERNAL_ERROR: case AopErrorCodes.Account.CCD_ERROR_OPS_DEFAULT_ERROR_CODE: case AopErrorCodes.Account.CCD_ERROR_CCDB_DOWN: resultMessage = cnxt.getString(R.string.cloudError_5099); break;
        case AopErrorCodes.Account.CCD_ERROR_SIGNUP_INVALID_EMAIL_PARAMETER: case AopErrorCodes.Account.CCD_ERROR_SIGNUP_INVALID_EMAIL: resultMessage = cnxt.getString(R.string.cloudError_5002); break;
        case AopErrorCodes.Account.CCD_ERROR_TOO_MANY_DEVICES_NON_ACER: resultMessage = cnxt.getString(R.string.cloudError_32240); break;
        case AopErrorCodes.Account.CCD_ERROR_FIRST_DEVICE_NON_ACER: resultMessage = cnxt.getString(R.string.cloudError_32239); break;
        case AopErrorCodes.Account.CCD_ERROR_TOO_MANY_DEVICES: resultMessage = cnxt.getString(R.string.cloudError_32262); break;
        case AopErrorCodes.Account.CCD_ERROR_NOT_ACTIVITED: resultMessage = cnxt.getString(R.string.cloudError_30909); break;
        // A duplicate account in the database and an existing user name both map to
        // cloudError_914.
        case AopErrorCodes.Account.CCD_ERROR_DUPLICATE_ACCOUNT_IN_CCDB: case AopErrorCodes.Account.CCD_ERROR_USERNAME_ALREADY_EXISTS: resultMessage = cnxt.getString(R.string.cloudError_914); break;
        default:
        	resultMessage = defaulatErrorMsg(resultCode, cnxt);
            break;
        }
        return resultMessage;
    }

	/**
	 * Returns a resource id, not text, so the caller resolves it with getString. The SSL date-time
	 * code has its own title, and the two too-many-devices codes share the network-unreachable
	 * title. Every other code, including ones errorCodeToMessage knows, gets the generic device
	 * error title.
	 */
	public static int errorCodeToTitleStringId(int errorCode) {
		int stringId;
		switch (errorCode) {
		case AopErrorCodes.Network.VPL_ERR_SSL_DATETIME:
			stringId = R.string.cloud_ssl_datetime_error_title;
			break;
        case AopErrorCodes.Account.CCD_ERROR_TOO_MANY_DEVICES_NON_ACER:
        case AopErrorCodes.Account.CCD_ERROR_TOO_MANY_DEVICES:
            stringId = R.string.cloud_exception_network_unreachable_title;
            break;
        default:
			stringId = R.string.cloud_device_error_dialog_title;
			break;
		}
		return stringId;
	}

	/**
	 * Walks depth-first, removing children before their parent, because File.delete cannot remove
	 * a non-empty directory. The keyword is matched anywhere in the absolute path, ancestors
	 * included. With keyword "keep", /a/keep/x.txt and /a/keep survive, and deleting /a then fails
	 * quietly because it still holds them.
	 */
	public static void deleteTree(File file, String not_delete_dir_keyword) {
		Log.i(LOG_TAG, "deleteTree : file = " + file.getPath());
		if (file.isDirectory()) {
			File[] filelist = file.listFiles();
			// listFiles returns null for an unreadable directory or on an I/O error; the walk then
			// skips descent and only the delete of the directory itself is tried.
			if (filelist != null) {
				for (File child : file.listFiles()) {
					deleteTree(child , not_delete_dir_keyword);
				}
			}
		}
		// Paths containing the keyword are kept
		if (file.getAbsolutePath().indexOf(not_delete_dir_keyword) == -1)
			file.delete();
	}

	/**
	 * Same depth-first walk without an exclusion; File.delete results are discarded, so a partly
	 * deleted tree goes unreported.
	 */
	public static void deleteTree(File file) {
		Log.i(LOG_TAG, "deleteTree : file = " + file.getPath());
		if (file.isDirectory()) {
			File[] filelist = file.listFiles();
			if (filelist != null) {
				for (File child : file.listFiles()) {
					deleteTree(child);
				}
			}
		}
		// For a directory this only succeeds when every child was removed above.
		file.delete();
	}

	/**
	 * Generic handler for no error code at all, or some unknown error code.
	 * This is only for displaying to user.
	 */
	public static String defaulatErrorMsg(int resultCode, Context context) {
		// The code is passed as both format arguments, so the format string can show it in two
		// places; a format needing a third argument would throw MissingFormatArgumentException.
		return String.format(context.getString(R.string.unknown_error_format), resultCode, resultCode);
    }

	/**
	 * Returns true as soon as any single char of source occurs anywhere in match_chars. For
	 * example, source "a/b" with match_chars "/:" stops at index 1. An empty source returns false,
	 * and a null argument throws.
	 */
	public static boolean containsChars(String source, String match_chars) {
		boolean ret = false;
		String chars = null;
		for (int i = 0; i < source.length(); i++) {
            // Compares one UTF-16 unit at a time, so a character outside the Basic Multilingual
            // Plane is tested as two halves.
            chars = source.charAt(i) + "";
			if (match_chars.contains(chars)) {
				ret = true;
                break;
            }
        }
		return ret;
	}

	public static void broadcastMediaScanIntent(Context context, String fullpath) {
		File file = new File(fullpath);
		String canonicalPath;
		try {
			// The canonical form resolves ".." and symbolic links so the scanner receives the
			// file's real location; if that resolution fails, the path is used as given.
			canonicalPath = file.getCanonicalPath();
		} catch (IOException e) {
			canonicalPath = fullpath;
		}
		Uri uri = Uri.parse("file://" + canonicalPath);
		Log.i(LOG_TAG, "Broadcasting media scan intent: fullpath=" + fullpath + ", uri=" + uri);
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(uri);
		// The broadcast is sent without checking that the file exists.
		context.sendBroadcast(scanIntent);
	}

    public static boolean isFirstTimeUser(Context context) {
        final String KEY = "setting_isFirstTimeUser";

        /* Get settings fields */
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the key was never written, so a fresh install counts as first-time
        // until cacheFirstTimeUser stores false under the same key.
        return settings.getBoolean(KEY, true);
    }

    public static void cacheFirstTimeUser(boolean isFirstTimeUser, Context context) {
        final String KEY = "setting_isFirstTimeUser";

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putBoolean(KEY, isFirstTimeUser);
        // commit writes synchronously and blocks the caller until the value is persisted; its
        // boolean result is ignored.
        settingsEditor.commit();
    }

	/**
	 * Gets the cloud user name that has been saved in the settings.
	 *
	 * @return
	 *         The user name that has been saved in the settings. Otherwise, it
	 *         returns an empty string when the user name hasn't been saved yet.
	 */
	public static String getCachedUserName(Context context) {
		final String SETTING_KEY_USERNAME = "setting_userName";
		/* Get settings fields */
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getString(SETTING_KEY_USERNAME, "");
	}

	/**
	 * The key must match the one getCachedUserName reads, or the cached name is never seen.
	 */
	public static void cacheUserName(String userName, Context context) {
		final String SETTING_KEY_USERNAME = "setting_userName";
		/* Save settings fields */
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor settingsEditor = settings.edit();
		settingsEditor.putString(SETTING_KEY_USERNAME, userName);
		settingsEditor.commit();
	}

    public static boolean isStringEmpty(String str) {
        // Whitespace-only input counts as empty: "   " trims to length 0 and returns true.
        return (str == null || str.trim().length() == 0);
    }

    public static boolean isStringNotEmpty(String str) {
        return !isStringEmpty(str);
    }

	/**
	 * Deletes a file or a directory.
	 * @param path the full path name of the file or directory to be deleted.
	 * @param delete_self whether to delete the path itself; false to delete only the files and subdirectories
	 *        under the path.
	 */
	public static boolean deletePath(File path, boolean delete_self) {
		boolean success = true;
		if (path.isDirectory()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
			   		if (!deletePath(files[i], true)) {
			   			Log.w(LOG_TAG, "Failed to delete " + files[i].getPath());
			   			success = false;
		    		}
		    	}
			}
	   	}
	   	if (delete_self) {
			if (!path.delete())
				success = false;
		}
		return success;
	}

	/** True when the portal app serves the global preferences, so it is the one to ask. */
	public static boolean isUsePortal(Context context) {
		// Inside the com.galdador.ccd package this is always false, so that package never routes
		// to itself. Elsewhere it is true only when an installed provider answers
		// GlobalPreferencesManager.AUTHORITY.
		return !"com.galdador.ccd".equals(context.getPackageName()) && context.getPackageManager()
				.resolveContentProvider(GlobalPreferencesManager.AUTHORITY, 0) != null;
	}

	/**
	 * Runs an account task (bundle_process_type) in the portal's background service, or, without the
	 * portal, here: a logout (162) ends the daemon's session and reports that it finished.
	 */
	public static void launchBackgroundTask(Context context, boolean usePortal, Intent intent) {
		if (usePortal) {
			// setAction and setPackage modify and return the caller's intent, making it an
			// explicit request to that package's service.
			context.startService(intent.setAction("com.galdador.ccd.backgroundservice").setPackage("com.galdador.ccd"));
		} else if (intent.getIntExtra("bundle_process_type", 0) == 162) {
			try {
				localccd.LocalCcd.get(context).logout();
			} catch (IOException e) {
				Log.e(LOG_TAG, "daemon not reachable: " + e);
			}
			// Sent even when the daemon was unreachable, so receivers waiting for the finish are
			// always notified. The package-name extra tells them which app logged out.
			context.sendBroadcast(new Intent("com.galdador.aop.action.LOGOUT_FINISH")
					.putExtra("com.galdador.aop.extra.LOGOUT_PACKAGE_NAME", context.getPackageName()));
		}
	}

	/** The response body, or the error body for an error status. */
	public static String getResponseString(HttpURLConnection connection) throws IOException {
		// getResponseCode sends the request if that has not happened yet. A status of 400 or
		// higher reads the error stream, which can be null when the server sent no body; that case
		// yields an empty string.
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try {
				byte[] buf = new byte[4096];
				// Copies in 4096-byte chunks; the finally below closes the stream even if a read
				// throws, but the connection itself is left open.
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			} finally {
				in.close();
			}
		}
		// Decodes once, after all bytes are gathered, so a multi-byte character split across
		// chunks still decodes correctly. UTF-8 is assumed regardless of any charset the response
		// declares.
		return out.toString("UTF-8");
	}
}

package com.galdador.remotefiles.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.data.FileInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers of the remote files app: device states, paths, types and icons, error codes,
 * preferences and the dialogs the screens show.
 */
public class Utils {
	private static final String TAG = "Utils";
	private static final String ACCOUNT_TYPE = "com.galdador.accounts.ACERCLOUD";

	public static boolean isCurrentNetowkConnected = false;
	public static boolean sNewFeatureTipUpload = false;

	private static int sMode = Def.MODE_NORMAL;
	private static long sLastRequestTime = 0;
	private static final HashMap<Long, Integer> sDeviceStates = new HashMap<Long, Integer>();

	// ---- device connection states: 1 offline, 2 online, 3 asleep, 4 unknown ----

	public static int getDeviceConnectionState(long driveId) {
		synchronized (sDeviceStates) {
			Integer state = sDeviceStates.get(driveId);
			return state == null ? 4 : state;
		}
	}

	/**
	 * Returns true when the stored state changed. An unknown drive is added only with addIfMissing.
	 */
	public static boolean updateDeviceConnectionState(boolean addIfMissing, long driveId, int state) {
		synchronized (sDeviceStates) {
			Integer old = sDeviceStates.get(driveId);
			if ((old == null && !addIfMissing) || (old != null && old == state)) {
				return false;
			}
			sDeviceStates.put(driveId, state);
			return true;
		}
	}

	public static void clearDeviceConnectionStateList() {
		synchronized (sDeviceStates) {
			sDeviceStates.clear();
		}
	}

	public static boolean hasActiveDevice() {
		synchronized (sDeviceStates) {
			return sDeviceStates.containsValue(2);
		}
	}

	// ---- paths, files and names ----

	public static String getFileExtension(String path) {
		return DocsUtils.getFileExtension(path);
	}

	public static String getFileMimeType(String path) {
		return DocsUtils.getFileMimeType(path);
	}

	/** Last path segment, e.g. "/a/b.txt" gives "b.txt". */
	public static String getNameFromPath(String path) {
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	/** Name of the last segment without its extension, e.g. "/a/b.tar.gz" gives "b.tar". */
	public static String getFileName(String path) {
		String name = getNameFromPath(path);
		if (name == null) return null;
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(0, dot) : name;
	}

	/** Parent directory with its trailing "/", e.g. "/a/b.txt" gives "/a/"; "" without a "/". */
	public static String getDirFromPath(String path) {
		return path == null ? null : path.substring(0, path.lastIndexOf('/') + 1);
	}

	/** Parent directory without a trailing "/", "/" for a top-level path. */
	public static String getDirFromAbsolutePath(String path) {
		int idx = path == null ? -1 : path.lastIndexOf('/');
		return idx > 0 ? path.substring(0, idx) : "/";
	}

	/** The download cache, ending in "/", or null while no external storage is there. */
	public static String getDefaultDownloadPath(Context context) {
		File dir = context.getExternalCacheDir();
		return dir == null ? null : dir.getAbsolutePath() + "/";
	}

	public static String getDefaultExternalSavePath() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		return dir == null ? null : dir.getAbsolutePath();
	}

	/** Where shared-in and SAF-picked files are copied before upload; removed after upload. */
	public static String getCachePathForSAFUpload(Context context) {
		File dir = context.getCacheDir();
		return dir == null ? null : dir.getAbsolutePath() + "/SAFUpload";
	}

	public static String getSendIntentFileFullPath(Context context, String mimeType, String name) {
		String dir = getCachePathForSAFUpload(context);
		if (dir == null || !(new File(dir).isDirectory() || new File(dir).mkdirs())) return null;
		if (name == null || name.length() == 0) {
			String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			name = System.currentTimeMillis() + (ext == null ? "" : "." + ext);
		}
		return dir + "/" + getNameFromPath(name);
	}

	public static long getFolderSize(String path) {
		return DocsUtils.getFolderSize(path);
	}

	/** Files and folders below the folder, counted through all levels. */
	public static int getFolderFileAmount(File folder) {
		int amount = 0;
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				amount += 1 + (f.isDirectory() ? getFolderFileAmount(f) : 0);
			}
		}
		return amount;
	}

	public static void deleteFile(String path) {
		if (path != null && !new File(path).delete()) {
			android.util.Log.e(TAG, "delete file error: " + path);
		}
	}

	public static void deleteFolder(String path) {
		DocsUtils.deleteFolder(path);
	}

	/** Size of the item's file in the download cache, -1 when it is not there. */
	public static long getFileSizeInCache(Context context, FileInfo item) {
		String dir = getDefaultDownloadPath(context);
		File file = dir == null ? null : new File(dir + item.getCacheFileName());
		return file != null && file.isFile() ? file.length() : -1;
	}

	/** Records the item's cache file in file_cache, one row per item id. */
	public static void updateCacheFile(Context context, FileInfo item) {
		Uri uri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "file_cache");
		ContentValues values = new ContentValues();
		values.put("_id", item.mDBId);
		values.put("file_name", item.getPhysicalPath());
		values.put("date_remote", item.mDate);
		values.put("date_local", System.currentTimeMillis());
		String[] args = {String.valueOf(item.mDBId)};
		if (context.getContentResolver().update(uri, values, "_id=?", args) <= 0) {
			context.getContentResolver().insert(uri, values);
		}
	}

	// ---- types and icons ----

	public static boolean isTypeFile(FileInfo item) {
		int type = item.getType();
		return (type >= Def.TYPE_FILE && type <= Def.TYPE_UNKNOWN_SHORTCUT)
				|| (type >= Def.TYPE_ZIP && type <= Def.TYPE_FAKE_FILE_IN_ZIP && type != Def.TYPE_FOLDER_IN_ZIP);
	}

	public static boolean isConvertToPDF(String name) {
		String ext = getFileExtension(name);
		return ext != null && ext.matches("docx?|xlsx?|pptx?|rtf|txt|odt|ods|odp");
	}

	public static boolean isImage(String mimeType) {
		return mimeType != null && mimeType.startsWith(Def.MIMETYPE_IMAGE);
	}

	public static boolean isVideo(String mimeType) {
		return mimeType != null && mimeType.startsWith(Def.MIMETYPE_VIDEO);
	}

	public static boolean isAudio(String mimeType) {
		return mimeType != null && mimeType.startsWith(Def.MIMETYPE_AUDIO);
	}

	private static final int[] DEVICE_ICONS = {R.drawable.ic_device_pc, R.drawable.ic_device_pc, R.drawable.ic_device_pc,
			R.drawable.ic_device_pc, R.drawable.ic_device_pc, R.drawable.ic_device_syncbox, R.drawable.ic_device_iotstorage};

	public static int getThumbnailResIdByType(FileInfo item) {
		int type = item.getType();
		switch (item.getCategoryType()) {
			case Def.TYPE_DEVICE_ROOT: return DEVICE_ICONS[type];
			case Def.TYPE_LIBRARY_ROOT: return R.drawable.ic_library;
			case Def.TYPE_DRIVE_ROOT: return R.drawable.ic_drive;
			case Def.TYPE_LOCAL_DEVICE: return type == Def.TYPE_DEVICE_EXTERNAL ? R.drawable.ic_sdcard : R.drawable.ic_local_device;
			case Def.TYPE_OTHER: return R.drawable.ic_sharelink_n;
			default: break;
		}
		switch (type) {
			case Def.TYPE_FOLDER_SHORTCUT: return R.drawable.ic_shortcut_folder;
			case Def.TYPE_FILE_SHORTCUT: case Def.TYPE_UNKNOWN_SHORTCUT: case Def.TYPE_ZIP_SHORTCUT: return R.drawable.ic_shortcut;
			case Def.TYPE_ZIP: case Def.TYPE_ZIP_IN_ZIP: return R.drawable.ic_add_to_zip_n;
			case Def.TYPE_FILE: case Def.TYPE_ZIP_FILE: case Def.TYPE_FILE_IN_ZIP: case Def.TYPE_FAKE_FILE_IN_ZIP:
				return getResIdByFileExtension(getFileExtension(item.getDisplayName()));
			default: return R.drawable.ic_folder;
		}
	}

	public static int getResIdByFileExtension(String ext) {
		if (ext == null) return R.drawable.ic_dt_all_p;
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		if (ext.matches("(?i)docx?|rtf|odt|txt")) return R.drawable.ic_dt_doc_p;
		if (ext.matches("(?i)xlsx?|csv|ods")) return R.drawable.ic_dt_xls_p;
		if (ext.matches("(?i)pptx?|odp")) return R.drawable.ic_dt_ppt_p;
		if (ext.equalsIgnoreCase("pdf")) return R.drawable.ic_dt_pdf_p;
		if (ext.equalsIgnoreCase(Def.ZIP_EXTENSION)) return R.drawable.ic_add_to_zip_n;
		return isImage(mimeType) ? R.drawable.ic_image : isVideo(mimeType) ? R.drawable.ic_video
				: isAudio(mimeType) ? R.drawable.ic_audio : R.drawable.ic_dt_all_p;
	}

	/** The highlighted icon of a device row, -1 for any other row. */
	public static int getSelectedDeviceResId(FileInfo item) {
		return item.getCategoryType() == Def.TYPE_DEVICE_ROOT ? R.drawable.ic_device_p : -1;
	}

	private static final int[] PROGRESS_IMAGES = {R.drawable.ic_progress_25, R.drawable.ic_progress_50,
			R.drawable.ic_progress_75, R.drawable.ic_progress_100};

	/** A quarter-step progress ring for 1..100 percent, -1 outside that range. */
	public static int getProgressImage(int percent) {
		return percent <= 0 || percent > 100 ? -1 : PROGRESS_IMAGES[(percent - 1) / 25];
	}

	public static int getActionBarHeight(Context context) {
		TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
			return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		}
		return 0;
	}

	// ---- drives ----

	public static int getDriveTypeByClass(String className) {
		String[] tokens = {Def.TOKEN_DEVICE_DESKTOP, Def.TOKEN_DEVICE_NOTEBOOK, Def.TOKEN_DEVICE_CLOUDNODE,
				Def.TOKEN_DEVICE_WINDOWSRT, Def.TOKEN_DEVICE_SYNCBOX, Def.TOKEN_DEVICE_IOTSTORAGE};
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].equals(className)) return i + 1;
		}
		return Def.TYPE_DEVICE_DESKTOP;
	}

	/** The drive type from drive_cache, -1 for a drive that is not there. */
	public static int getDriveTypeById(Context context, long driveId) {
		Cursor c = context.getContentResolver().query(Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "drive_cache"),
				new String[] {"class_name"}, "_id=?", new String[] {String.valueOf(driveId)}, null);
		if (c == null) return Def.TYPE_UNKNOWN;
		try {
			return c.moveToFirst() ? getDriveTypeByClass(c.getString(0)) : Def.TYPE_UNKNOWN;
		} finally {
			c.close();
		}
	}

	/** Label of a device type for analytics. */
	public static String getDriveInfo(int type) {
		String[] labels = {"Desktop", "Notebook", "CloudNode", "Windows RT", "Syncbox", "IoTStorage"};
		return type >= 1 && type <= labels.length ? labels[type - 1] : "Unknown";
	}

	// ---- cache provider ----

	public static Uri buildHistoryTableUri(long driveId) {
		return Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "history_cache/" + driveId);
	}

	public static int getUploadQueueSize(Context context) {
		Cursor c = context.getContentResolver().query(Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "upload_queue"),
				new String[] {"_id"}, null, null, null);
		if (c == null) return 0;
		int count = c.getCount();
		c.close();
		return count;
	}

	// ---- error codes: the source (Def.ERROR_CODE_FROM_*) in the high byte, the code in 24 bits ----

	public static int makeErrorCode(int from, int code) {
		return (from << 24) | (code & 0xFFFFFF);
	}

	/** A failed remote launch: the last number in the message is a CCD code, else a plugin exception. */
	public static int makeErrorCode(String message) {
		int code = Def.ERROR_CODE_PLUGIN_EXCEPTION;
		Matcher m = Pattern.compile("-?\\d+").matcher(message == null ? "" : message);
		while (m.find()) {
			try {
				code = Integer.parseInt(m.group());
			} catch (NumberFormatException e) {
				code = Def.ERROR_CODE_PLUGIN_EXCEPTION;
			}
		}
		return makeErrorCode(Def.ERROR_CODE_FROM_CCD, code);
	}

	public static int getErrorCodeFrom(int errorCode) {
		return errorCode >>> 24;
	}

	public static int getErrorCodeValue(int errorCode) {
		return (errorCode << 8) >> 8;
	}

	public static int parseErrorCodeByPDFPlugin(int code, boolean plural) {
		switch (code) {
			case Def.ERROR_CODE_PDF_PLUGIN_FILE_NOT_FOUND: return R.string.file_does_not_exist;
			case Def.ERROR_CODE_PDF_PLUGIN_MSOFFICE_NOT_FOUND: return R.string.pdf_plugin_err_msoffice_not_found;
			case Def.ERROR_CODE_PLUGIN_EXCEPTION: return 0;
			default: return plural ? R.string.convert_files_fail : R.string.convert_file_fail;
		}
	}

	public static int parseErrorCodeByZIPPlugin(int code, boolean plural, boolean compress) {
		switch (code) {
			case Def.ERROR_CODE_ZIP_PLUGIN_PASSWD_ERROR: return R.string.password_error;
			case Def.ERROR_CODE_ZIP_PLUGIN_FILE_NOT_FOUND: return R.string.file_does_not_exist;
			default:
				if (compress) return plural ? R.string.compress_files_fail : R.string.compress_file_fail;
				return plural ? R.string.download_files_fail : R.string.download_file_fail;
		}
	}

	/** A message for a CCD or remote-launch HTTP error (500: the launch timed out), 0 when there is none. */
	public static int parseErrorCodeByCCDError(int code) {
		return code == 500 ? R.string.timeout : 0;
	}

	// ---- misc ----

	/** Digits only: the id followed by a time stamp that never repeats. */
	public static synchronized String generateRequestID(long id) {
		sLastRequestTime = Math.max(sLastRequestTime + 1, System.currentTimeMillis());
		return String.valueOf(id) + sLastRequestTime;
	}

	/** The stored form of a zip password: Base64 of its UTF-8 bytes. */
	public static String encryptPassword(String password) {
		return password == null ? "" : Base64.encodeToString(password.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}

	public static String decryptPassword(String stored) {
		if (stored == null) return "";
		try {
			return new String(Base64.decode(stored, Base64.NO_WRAP), Charset.forName("UTF-8"));
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	public static String serialize(Serializable object) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			oos.close();
			return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	public static Object deserialize(String data) {
		if (data == null || data.length() == 0) return null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static int[] stringToIntArray(String text, String separator) {
		if (text == null || text.length() == 0) return null;
		String[] parts = text.split(Pattern.quote(separator));
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Integer.parseInt(parts[i].trim());
		}
		return values;
	}

	public static String intArrayToString(int[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; values != null && i < values.length; i++) {
			sb.append(i > 0 ? "," : "").append(values[i]);
		}
		return sb.toString();
	}

	/** SEND for one path, SEND_MULTIPLE for more, typed by the files' common MIME type. */
	public static Intent getSendIntent(Context context, String[] paths, boolean fromRemoteCache) {
		if (paths == null || paths.length == 0) return null;
		ArrayList<Uri> uris = new ArrayList<Uri>();
		String type = null;
		for (String path : paths) {
			uris.add(Uri.fromFile(new File(path)));
			String mime = getFileMimeType(path);
			mime = mime == null ? "*/*" : mime;
			if (type == null || type.equals(mime)) {
				type = mime;
			} else {
				String top = type.substring(0, type.indexOf('/') + 1);
				type = mime.startsWith(top) ? top + "*" : "*/*";
			}
		}
		Intent intent = new Intent(paths.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
		intent.setType(type);
		if (paths.length == 1) {
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		if (fromRemoteCache) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		return intent;
	}

	/** The activities taking the intent, by display name, without this app's own. */
	public static ArrayList<ResolveInfo> querySendIntentActivities(Context context, String[] paths, Intent intent) {
		ArrayList<ResolveInfo> result = new ArrayList<ResolveInfo>();
		if (context == null || paths == null || intent == null) return result;
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
		for (ResolveInfo info : list) {
			if (!info.activityInfo.packageName.equals(context.getPackageName())) result.add(info);
		}
		return result;
	}

	public static void copyToClipboard(Activity activity, String text) {
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(text, text));
	}

	/** Premium (1) or normal (0) mode, set from the debug receiver. */
	public static void setMode(int mode) {
		sMode = mode;
	}

	/** A dialog id (> 0) when power mode allows no syncing, else 0. */
	public static int isSyncMode(Activity activity, CcdiClient ccdiClient) {
		return Sys.isNoSyncMode(activity, ccdiClient) ? 1 : 0;
	}

	public static void showSyncModeDialogOrToast(Activity activity, int dialogId) {
		if (dialogId > 0) Sys.showSyncModeDialogOrToast(activity, dialogId, null);
	}

	/** The passcode, or null when the lock is off. */
	public static String getPasscodeLock(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(Sys.PREF_PASSCODE_LOCK, null);
	}

	public static void setPasscodeLock(Context context, String code) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Sys.PREF_PASSCODE_LOCK, code).commit();
	}

	public static boolean isRemoteFilesSignIn(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Def.PREFERENCE_REMOTE_FILES_SIGNED_IN, false);
	}

	public static void setRemoteFilesSignIn(Context context, boolean signedIn) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(Def.PREFERENCE_REMOTE_FILES_SIGNED_IN, signedIn).commit();
	}

	@SuppressWarnings("deprecation")
	public static void removeCurrentAccount(Context context) {
		AccountManager am = AccountManager.get(context);
		for (Account account : am.getAccountsByType(ACCOUNT_TYPE)) {
			am.removeAccount(account, null, null);
		}
	}

	// ---- dialogs ----

	public static Dialog showInputTextDialog(Context context, boolean checkDefault, String title, String text,
			String postfix, String posText, View.OnClickListener posListener, String negText, View.OnClickListener negListener) {
		InputTextDialog dialog = new InputTextDialog(context);
		dialog.setTitle(title);
		dialog.setPostfix(postfix);
		dialog.setPositiveBtn(posText, posListener);
		dialog.setNegativeBtn(negText, negListener);
		dialog.setEditText(text, checkDefault);
		dialog.show();
		return dialog;
	}

	/** As above; a name may not start with forbidPrefix. */
	public static Dialog showInputTextDialog(Context context, boolean checkDefault, String title, String text,
			String postfix, String posText, View.OnClickListener posListener, String negText, View.OnClickListener negListener,
			String forbidPrefix) {
		InputTextDialog dialog = (InputTextDialog) showInputTextDialog(context, checkDefault, title, text, postfix,
				posText, posListener, negText, negListener);
		dialog.setForbidPrefix(forbidPrefix);
		return dialog;
	}

	public static Dialog showInputZipPasswordDialog(Context context, View.OnClickListener okListener,
			View.OnClickListener cancelListener, boolean wrongPassword) {
		InputTextDialog dialog = (InputTextDialog) showInputTextDialog(context, false, context.getString(R.string.zip_password_title),
				"", "", context.getString(R.string.ok), okListener, context.getString(android.R.string.cancel), cancelListener);
		dialog.setPasswordType();
		dialog.setWarningText(context.getString(R.string.password_error));
		dialog.setWarningVisibility(wrongPassword);
		return dialog;
	}

	public static OneButtonDialog showOneButtonDialog(Context context, int titleId, int btnTextId, CharSequence message,
			View.OnClickListener listener) {
		OneButtonDialog dialog = new OneButtonDialog(context);
		if (titleId == -1) {
			dialog.setTitleVisibility(View.GONE);
		} else {
			dialog.setTitle(titleId);
		}
		dialog.enableDescriptionMessage();
		dialog.setDescriptionMessage(message);
		if (listener == null) {
			dialog.setButtonInfo(btnTextId);
		} else {
			dialog.setButtonInfo(btnTextId, listener);
		}
		dialog.show();
		return dialog;
	}

	public static Dialog showErrorDialog(Context context, int titleId, CharSequence message, View.OnClickListener listener) {
		return showOneButtonDialog(context, titleId, android.R.string.cancel, message, listener);
	}

	public static Dialog showExportErrorOneBtnDialog(Context context, int messageId, View.OnClickListener listener) {
		return showOneButtonDialog(context, R.string.export_to_sd_failed, R.string.ok, context.getString(messageId), listener);
	}

	private static ExtraQuestionDialog showExtraQuestionDialog(Context context, boolean threeBtn, String title,
			CharSequence message, int leftTextId, View.OnClickListener left, int rightTextId, View.OnClickListener right) {
		ExtraQuestionDialog dialog = new ExtraQuestionDialog(context, threeBtn);
		dialog.mTitle.setText(title);
		dialog.mTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
		dialog.mMessage.setText(message);
		dialog.setDialogLeftBtnText(leftTextId);
		dialog.setLeftBtnClickListener(left);
		dialog.setDialogRightBtnText(rightTextId);
		dialog.setRightBtnClickListener(right);
		dialog.show();
		return dialog;
	}

	public static Dialog showExportErrorTwoBtnDialog(Context context, int titleId, String message,
			View.OnClickListener cancelListener, View.OnClickListener tryAgainListener) {
		return showExtraQuestionDialog(context, false, context.getString(titleId), message,
				R.string.try_again, tryAgainListener, android.R.string.cancel, cancelListener);
	}

	public static Dialog showExportErrorThreeBtnDialog(Context context, int titleId, String message,
			View.OnClickListener cancelListener, View.OnClickListener tryAgainListener, View.OnClickListener originalListener) {
		ExtraQuestionDialog dialog = showExtraQuestionDialog(context, true, context.getString(titleId), message,
				R.string.try_again, tryAgainListener, android.R.string.cancel, cancelListener);
		dialog.setDialogMiddleBtnText(R.string.share_original);
		dialog.setMiddleBtnClickListener(originalListener);
		return dialog;
	}

	public static Dialog showQuestionDialog(Context context, String title, CharSequence message,
			View.OnClickListener negListener, View.OnClickListener posListener) {
		return showQuestionDialog(context, title, message, 0, 0, negListener, posListener);
	}

	public static Dialog showQuestionDialog(Context context, String title, CharSequence message, int negTextId,
			int posTextId, View.OnClickListener negListener, View.OnClickListener posListener) {
		return showExtraQuestionDialog(context, false, title, message, posTextId, posListener, negTextId, negListener);
	}

	public static Dialog showFileNotFoundDialog(Context context, String file, String device, View.OnClickListener listener) {
		return showOneButtonDialog(context, R.string.file_does_not_exist, R.string.ok,
				context.getString(R.string.file_not_found_message, file, device), listener);
	}

	public static Dialog showUnableViewFileDialog(Context context, String message, View.OnClickListener saveListener,
			View.OnClickListener cancelListener) {
		return showExtraQuestionDialog(context, false, context.getString(R.string.open_file_failed_title), message,
				R.string.menu_download, saveListener, android.R.string.cancel, cancelListener);
	}

	public static Dialog showUnableToConnect(Context context, String message, View.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		OneButtonDialog dialog = showOneButtonDialog(context, R.string.connection_error_title, R.string.ok, message, listener);
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}

	public static Dialog showUploadErrorDialog(Context context, String title, View.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		OneButtonDialog dialog = showOneButtonDialog(context, R.string.upload_invalid_data_title, R.string.ok,
				context.getString(R.string.upload_invalid_data_description), listener);
		dialog.setTitle(title);
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}

	private static OneButtonDialog showProgressOneButtonDialog(Context context, String title, String message,
			int btnTextId, View.OnClickListener cancelListener, DialogInterface.OnCancelListener onCancelListener) {
		OneButtonDialog dialog = new OneButtonDialog(context);
		dialog.setTitle(title);
		dialog.enableProgressBar();
		dialog.setProgressMessage(message);
		dialog.setButtonInfo(btnTextId, cancelListener);
		dialog.setOnCancelListener(onCancelListener);
		dialog.show();
		return dialog;
	}

	public static OneButtonDialog showDownloadDialog(Context context, String title, String message,
			View.OnClickListener cancelListener, DialogInterface.OnCancelListener onCancelListener) {
		return showProgressOneButtonDialog(context, title, message, R.string.download_file_cancel, cancelListener, onCancelListener);
	}

	public static OneButtonDialog showLocalFileOperDialog(Context context, String title, String message,
			View.OnClickListener cancelListener, DialogInterface.OnCancelListener onCancelListener) {
		return showProgressOneButtonDialog(context, title, message, android.R.string.cancel, cancelListener, onCancelListener);
	}

	public static ProgressIconDialog showProgressIconDialog(Context context, View.OnClickListener listener, int titleId,
			String message, boolean cancelable) {
		ProgressIconDialog dialog = new ProgressIconDialog(context);
		dialog.setTitle(titleId);
		dialog.setProgressMessage(message);
		dialog.setShowProgressIcon();
		dialog.setButtonInfo(android.R.string.cancel, listener);
		dialog.setcancelBtnClickListener(listener);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	public static QuestionDialog showUploadOfflineDeviceDialog(Activity activity, String device, String folder,
			View.OnClickListener uploadListener, View.OnClickListener cancelListener) {
		QuestionDialog dialog = new QuestionDialog(activity);
		dialog.setDialogTitle(R.string.upload_file_title);
		dialog.setDialogMessage(activity.getString(R.string.upload_file_offline, device) + "\n" + folder);
		dialog.setDialogPositiveButtonText(R.string.upload_file_upload);
		dialog.setPositiveButtonClickListener(uploadListener);
		dialog.setDialogNegativeButtonText(android.R.string.cancel);
		dialog.setNegativeButtonClickListener(cancelListener);
		dialog.show();
		return dialog;
	}

	private static void showAlertDialog(Activity activity, String title, String message) {
		if (activity == null || activity.isFinishing()) return;
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, null).show();
	}

	public static void showAlertDialog(Activity activity, String message) {
		if (activity == null) return;
		showAlertDialog(activity, activity.getString(R.string.warning), message);
	}

	public static void showAlertDialogWithoutTitle(Activity activity, String message) {
		showAlertDialog(activity, null, message);
	}

	public static void showMakeDirectoryFailedDialog(Context context, String dirName) {
		showOneButtonDialog(context, R.string.make_directory_title, R.string.ok,
				context.getString(R.string.make_directory_failed_message, dirName), null);
	}

	public static void showAccessDeniedDialog(Context context, String dirName) {
		showOneButtonDialog(context, R.string.make_directory_title, R.string.ok,
				context.getString(R.string.access_denied_message, dirName), null);
	}
}

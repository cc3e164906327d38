/*
 * Stores preferences as string key/value rows, either through the content provider at URI when
 * Utils.isUsePortal(context) is true, or in the local SQLite file preferences.db through one
 * shared static DatabaseHelper. The local helper exists only while the SYNC_DATA_UPDATED flag in
 * PreferencesManager is true. getHelper creates or drops the helper on each call, and each local
 * read or write turns a missing helper into the default value or a no-op. Numbers and booleans are
 * written as text through putString and parsed back by the typed getters, with booleans as "1" and
 * "0". NotifyPreferenceDBChangedThread broadcasts a credential request when this app is the best
 * RCS.
 */
package com.galdador.aop.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.R;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.cache.RcsManager;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.belvolia.Utils;

/**
 * Manage preferences for AOP. 
 * 
 *
 */
public class GlobalPreferencesManager {
	/**
	 * Also serves as the lock object in NotifyPreferenceDBChangedThread.run, so the string
	 * constant is both log tag and monitor.
	 */
	public static final String TAG = "GlobalPreferencesManager";
	
	/**
	 * Lazily created by getHelper, and closed and set to null both by getHelper when the sync flag
	 * is off and by removeAllPreferences in local mode.
	 */
	private static DatabaseHelper sHelper;
	
	/**
	 * Whether user preferred portal to save states or get preferred portal information.
	 */
	public static final String PREFERENCE_KEY_USE_PORTAL = "com.galdador.aop.prefs.USE_PORTAL";
	
	public static final String PREFERENCE_SYNC_CAMERAROLL = "preference_sync_cameraroll";
	public static final String PREFERENCE_CLOUD_PC_USER_ID = "cloud_user_id";
	public static final String PREFERENCE_CLOUD_PC_DEVICE_ID = "cloud_pc_device_id";
	
	public static final String PREFERENCE_CLOUD_PC_CONNECTION_STATE = "cloud_pc_device_connection_state";
	
	/**
	 * Background sync data over mobile network
	 **/
	public static final String PREFERENCE_MOBILE_NETWORK_SYNCING = "com.galdador.ccd.prefs.PREFERENCE_MOBILE_NETWORK_SYNCING";
	
    
    /**
     * Checks whether this package is the best RCS and, if so, sends a permission-guarded broadcast
     * carrying its package name and a migrate option.
     */
    private static class NotifyPreferenceDBChangedThread extends Thread {
    	private Context mContext;
    	
    	public NotifyPreferenceDBChangedThread(Context context) {
    		mContext = context;
    	}
    	
    	@Override
    	public void run() {
    		// String constants are interned, so every instance of this thread, and any other code
    		// locking on the same literal, runs this block one at a time.
    		synchronized (TAG) {
    			RcsManager rcsManager = new RcsManager(mContext);
    			if (rcsManager != null && rcsManager.isBestRcs(mContext.getApplicationInfo().packageName)) {
    	    	    String permission = mContext.getString(R.string.aop_data_sync_permission);

    	    	    // An empty permission resource suppresses the broadcast entirely, without
    	    	    // logging.
    	    	    if (!TextUtils.isEmpty(permission)) {
        				Intent intent = new Intent("com.galdador.aop.action.REQUEST_CREDENTIAL");
        				intent.putExtra("com.galdador.aop.extra.EXTRA_RCS_PACKAGE_NAME", mContext.getApplicationInfo().packageName);
        				intent.putExtra("com.galdador.aop.extra.MIGRATE_OPTION", 64);
        			    // Passing the permission limits delivery to receivers that hold it.
        			    mContext.sendBroadcast(intent, permission);
        	    	}
        		} else {
    	    		L.i(TAG, "Application is not best RCS, won't notify changes.");
        		}
    		}
    	}
    }
	
	public static final String AUTHORITY = "com.galdador.ccd.providers.GlobalPreferences";
	/**
	 * Content URI used for all portal-mode queries, inserts, updates and deletes; the selection is
	 * built as key = '<key>' rather than with selection arguments.
	 */
	public static final Uri URI = Uri.parse("content://" + AUTHORITY);
	
	/**
	 * Primary key column; it appears only in the table definition, and no lookup uses it.
	 */
	private static final String KEY_ID = "id";
	public static final String COLUMN_KEY = "key";
	public static final String COLUMN_VALUE = "value";

	public static final String DB_FILE_NAME = "preferences.db";
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing files; onCreate
		 * runs only for a new file.
		 */
		private static final int VERSION = 3;
		
		public static final String TABLE_NAME = "dataset";
		
		private Context mContext;  
		
		public DatabaseHelper(Context context) {
			super(context, DB_FILE_NAME, null, VERSION);
			mContext = context;
		}
		
		@Override 
		public void onCreate(SQLiteDatabase db) {
			// The key column has no unique constraint, so one row per key holds only because
			// putString checks hasKey before inserting.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + 
					KEY_ID + " INTEGER PRIMARY KEY, " +
					COLUMN_KEY + " TEXT, " +
					COLUMN_VALUE + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i (TAG, "onUpgrade() oldVersion = " + oldVersion + ", newVersion = " + newVersion);
            
            // The switch is on newVersion, not oldVersion, so an upgrade from either 1 or 2 to 3
            // takes case 3; no schema change is made there.
            switch (newVersion) {
            	case 3:
            		// Ask the background service of the portal to check the account.
            		if ("com.galdador.ccd".equals(mContext.getPackageName())) {
            			L.i (TAG, "Portal is upgraded to 3.0, check account has necessory informaion.");
            			Intent startAccountDiagnosis = new Intent("com.galdador.ccd.backgroundservice");
            			startAccountDiagnosis.putExtra("bundle_process_type", 176);
            			startAccountDiagnosis.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", "0000000602000001");
            			mContext.startService(startAccountDiagnosis);
            		}
            		
            		break;
            }
		}
	}
	
	/**
	 * All state and methods are static, so instances carry nothing.
	 */
	public GlobalPreferencesManager() {
	}
	
	/**
	 * Returns null unless SYNC_DATA_UPDATED is true. When the flag is off, the cached helper is
	 * closed and dropped. Callers treat null as "no store": reads return the default and
	 * writes do nothing.
	 */
	private static DatabaseHelper getHelper(Context context) {		
		// The flag is reread on every call, so turning it off releases the helper the next time
		// any read or write goes through here.
		if (PreferencesManager.getBoolean(context, "com.galdador.aop.pref.SYNC_DATA_UPDATED", false)) {
			if (sHelper == null) 
				sHelper = new DatabaseHelper(context);
		} else {
			L.w (TAG, "application have received sync data.");
			if (sHelper != null) {
				sHelper.close();
			}
			sHelper = null;
		}
		
		return sHelper;
	}
	
	/**
	 * When no store is reachable the cursor stays null, and getString(Cursor, String) then returns
	 * defaultValue.
	 */
	public static String getString(Context context, String key, String defaultValue) {
		Cursor cursor = null;
		
		if (Utils.isUsePortal(context)) {
			cursor = context.getContentResolver().query(URI, new String[] {COLUMN_VALUE}, COLUMN_KEY + " = '" + key + "'", null, null);
		} else {        
			DatabaseHelper helper = getHelper(context);
			if (helper != null) {
				cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, 
						new String[] {COLUMN_VALUE}, COLUMN_KEY + " = ?", new String[] {String.valueOf(key)}, null, null, null);
			}
		}
		
		return getString(cursor, defaultValue);
	}
	
	/**
	 * Reads column 0 of the first row and always closes a non-null cursor. For example, a missing
	 * row or a stored NULL gives defaultValue, while a stored "abc" gives "abc".
	 */
	public static String getString(Cursor cursor, String defaultValue) {
		String value = defaultValue;
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String string = cursor.getString(0);
					if (string != null) {
						value = string;
					}
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} else {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return value;
	}

	/**
	 * A stored "42" yields 42; a stored "abc" or "" throws NumberFormatException, which is caught,
	 * so defaultValue is returned.
	 */
	public static long getLong(Context context, String key, long defaultValue) {
		Cursor cursor = null;
		
		if (Utils.isUsePortal(context)) {
			cursor = context.getContentResolver().query(URI, new String[] {COLUMN_VALUE}, COLUMN_KEY + " = '" + key + "'", null, null);
		} else {
			DatabaseHelper helper = getHelper(context);
			if (helper != null) {
				cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, 
						new String[] {COLUMN_VALUE}, COLUMN_KEY + " = ?", new String[] {String.valueOf(key)}, null, null, null);
			}
		}
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// This call already closes the cursor, which is why the later close steps
					// check isClosed first.
					String string = getString(cursor, String.valueOf(defaultValue));
					defaultValue = Long.parseLong(string);
				}
			} catch (NumberFormatException e) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			} finally {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		
		return defaultValue;
	}

	/**
	 * Parses the same way as getLong; a value outside int range such as "3000000000" fails to
	 * parse and the default is returned.
	 */
	public static int getInt(Context context, String key, int defaultValue) {
		Cursor cursor = null;
		
		if (Utils.isUsePortal(context)) {
			cursor = context.getContentResolver().query(URI, new String[] {COLUMN_VALUE}, COLUMN_KEY + " = '" + key + "'", null, null);
		} else {
			DatabaseHelper helper = getHelper(context);
			if (helper != null) {
				cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, 
						new String[] {COLUMN_VALUE}, COLUMN_KEY + " = ?", new String[] {String.valueOf(key)}, null, null, null);
			}
		}
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String string = getString(cursor, String.valueOf(defaultValue));
					defaultValue = Integer.parseInt(string);
				}
			} catch (NumberFormatException e) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			} finally {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		
		return defaultValue;
	}

	/**
	 * Any stored text other than "0" counts as true: "1", "true" and even "" all give true. A
	 * missing row gives defaultValue.
	 */
	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		Cursor cursor = null;
		
		if (Utils.isUsePortal(context)) {
			cursor = context.getContentResolver().query(URI, new String[] {COLUMN_VALUE}, COLUMN_KEY + " = '" + key + "'", null, null);
		} else {
			DatabaseHelper helper = getHelper(context);
			if (helper != null) {
				cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, 
						new String[] {COLUMN_VALUE}, COLUMN_KEY + " = ?", new String[] {String.valueOf(key)}, null, null, null);
			}
		}
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// A stored NULL makes getString return the default encoded as "1" or "0", so the
				// result equals defaultValue.
				defaultValue = !getString(cursor, ((defaultValue) ? "1" : "0"))
						.equals("0");
			} else {
				cursor.close();
			}
		}
		
		return defaultValue;
	}

	/**
	 * True when at least one row has the key, even if several duplicate rows exist.
	 */
	public static boolean hasKey(Context context, String key) {
		Cursor cursor = null; 
		
		if (Utils.isUsePortal(context)) {
			cursor = context.getContentResolver().query(URI, new String[] {COLUMN_VALUE}, COLUMN_KEY + " = '" + key + "'", null, null);
		} else {
			DatabaseHelper helper = getHelper(context);
			if (helper != null) {
				cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, 
						new String[] {COLUMN_VALUE}, COLUMN_KEY + " = ?", new String[] {String.valueOf(key)}, null, null, null);
			}
		}
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return true;
				}
			} finally {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		
		return false;
	}

	/**
	 * hasKey chooses between update and insert, and an update rewrites every row with that key. In
	 * local mode with no helper, the value is silently dropped.
	 */
	public static void putString(Context context, String key, String value) throws IllegalArgumentException {
       	ContentValues values = new ContentValues();
       	values.put(COLUMN_KEY, key);
       	values.put(COLUMN_VALUE, value);
       	
       	// Read once here, while hasKey evaluates the same check on its own.
       	boolean usePortal = Utils.isUsePortal(context);
       	
       	if (hasKey(context, key)) {
       		if (usePortal) {
       			context.getContentResolver().update(URI, values, COLUMN_KEY + " = '" + key + "'", null);
       		} else {
       			DatabaseHelper helper = getHelper(context);
       			if (helper != null) {
       				helper.getWritableDatabase().update(DatabaseHelper.TABLE_NAME, values, COLUMN_KEY + " = ?", new String[] {String.valueOf(key)});
       			}
       		}
       	} else {
       		if (usePortal) {
       			context.getContentResolver().insert(URI, values);
       		} else {
       			DatabaseHelper helper = getHelper(context);
       			if (helper != null) {
       				helper.getWritableDatabase().insert(DatabaseHelper.TABLE_NAME, null, values);
       			}
       		}
       	}
	}

	/**
	 * Stores the decimal text, so -5 becomes "-5" and getLong parses it back.
	 */
	public static void putLong(Context context, String key, long value) {
		try {
			putString(context, key, String.valueOf(value));
		} catch (IllegalArgumentException e) {
			L.e(TAG, "putLong for DB failed: " + e.getMessage());
		}
    }
	
	public static void putInt(Context context, String key, int value) {
		try {
			putString(context, key, String.valueOf(value));
		} catch (IllegalArgumentException e) {
			L.e(TAG, "putInt for DB failed: " + e.getMessage());
		}
    }
	
	public static void putBoolean(Context context, String key, boolean value) {
		try {
			// Encodes as "1" or "0", the two forms getBoolean compares against.
			putString(context, key, String.valueOf((value) ? "1" : "0"));
		} catch (IllegalArgumentException e) {
			L.e(TAG, "putBoolean for DB failed: " + e.getMessage());
		}
    }
	
	/**
	 * Returns false without touching the store when context or key is null; returns true only if
	 * at least one row was deleted.
	 */
	public static boolean remove(Context context, String key) {
		boolean removed = false;
		try {
			if (context != null && key != null) {
				int result = -1;
				if (Utils.isUsePortal(context)) {
					result = context.getContentResolver().delete(URI, COLUMN_KEY + " = '" + key + "'", null);
					removed = (result > 0) ? true : false;
				} else {
					DatabaseHelper helper = getHelper(context);
					if (helper != null) {
						result = helper.getWritableDatabase().delete(DatabaseHelper.TABLE_NAME, COLUMN_KEY + " = ?", new String[] {key}); 
						removed = (result > 0) ? true : false;
					}
				}
			}
		} catch (IllegalArgumentException e) {
			L.e(TAG, "remove key " + key + " for DB failed: " + e.getMessage());
		}
		
		return removed;
	}
	
	/**
	 * Deletes every row; in local mode it also closes and drops the helper, so the next call
	 * reopens the file through getHelper.
	 */
	public static void removeAllPreferences(Context context) {
		try {
			if (Utils.isUsePortal(context)) {
				context.getContentResolver().delete(URI, null, null);
			} else {
				DatabaseHelper helper = getHelper(context);
				if (helper != null) {
					helper.getWritableDatabase().delete(DatabaseHelper.TABLE_NAME, null, null);
				}
				
				// Checks sHelper directly, because the delete above may have run on a helper that
				// getHelper has already dropped.
				if (sHelper != null) {
					sHelper.close();
					sHelper = null;
				}
			}
		} catch (IllegalArgumentException e) {
			L.e(TAG, "removeAllPreferences for DB failed: " + e.getMessage());
		}
	}
}

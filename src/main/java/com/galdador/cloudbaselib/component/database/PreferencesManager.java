/*
 * Keeps key/value preferences as string rows in a preferences provider, picked by getUri from the
 * app type (music, video, otherwise photo). Typed getters read through getString and parse the
 * text; typed putters turn values into text and write through putString. Booleans are stored as
 * "1" or "0". putString calls hasKey first, then chooses between an update and an insert, so a key
 * keeps a single row when written through this class.
 */
package com.galdador.cloudbaselib.component.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.utility.Sys;

public class PreferencesManager {
    /**
     * Used as the log tag for the put and remove failures.
     */
    public static final String TAG = PreferencesManager.class.getName();

    public static final String MUSIC_PREFERENCES_AUTHORITY = "com.galdador.c5music.provider" + ".PreferencesProvider";
    public static final Uri MUSIC_URI = Uri.parse("content://" + MUSIC_PREFERENCES_AUTHORITY);

    public static final String VIDEO_PREFERENCES_AUTHORITY = "com.galdador.c5video.provider" + ".PreferencesProvider";
    public static final Uri VIDEO_URI = Uri.parse("content://" + VIDEO_PREFERENCES_AUTHORITY);

    public static final String PHOTO_PREFERENCES_AUTHORITY = "com.galdador.c5photo.provider" + ".PreferencesProvider";
    public static final Uri PHOTO_URI = Uri.parse("content://" + PHOTO_PREFERENCES_AUTHORITY);
    
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_KEY = "key";

    /**
     * Returns defValue when the query gives no cursor or no row, when the stored value is null, or
     * when any exception is thrown. The exception is printed and not rethrown.
     */
    public static String getString(Context context, String key, String defValue) {

        Cursor cursor = null;

        try {
            // Only the value column is asked for, so index 0 is that column.
            cursor = context.getContentResolver().query(getUri(context), new String[] { COLUMN_VALUE }, COLUMN_KEY + " = ?", new String[] { String.valueOf(key) }, null);

            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                return value != null ? value : defValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return defValue;
    }

    /**
     * Every app-type result other than 0 or 1 falls back to the photo provider, so this never
     * returns null.
     */
    private static Uri getUri(Context context) {
        Uri uri = null;
        // 0: music, 1: video, 2: photo
        switch (Sys.getAppType(context.getApplicationInfo().packageName)) {
            case 0:
                uri = MUSIC_URI;
                break;
            case 1:
                uri = VIDEO_URI;
                break;
            case 2:
                uri = PHOTO_URI;
                break;
            default:
                uri = PHOTO_URI;
                break;
        }
        
        return uri;
    }
    
    public static long getLong(Context context, String key, long defValue) {
        // The default goes in as text, so a missing key parses back to defValue. A stored value
        // that does not parse, e.g. "abc", also returns defValue.
        String str = getString(context, key, String.valueOf(defValue));
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            // fall back to defValue
        }
        return defValue;
    }

    public static int getInt(Context context, String key, int defValue) {
        // Same fallback as getLong. A value past the int range, e.g. "3000000000", fails to parse
        // and returns defValue.
        String str = getString(context, key, String.valueOf(defValue));
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            // fall back to defValue
        }
        return defValue;
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // Any stored text other than "0", e.g. "true" or "2", reads as true.
        String str = getString(context, key, defValue ? "1" : "0");
        return !str.equals("0");
    }

    /**
     * True when at least one row has this key. There is no catch block here, so provider
     * exceptions reach the caller; putString's catch covers them on the write path.
     */
    public static boolean hasKey(Context context, String key) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(getUri(context), new String[] { COLUMN_VALUE }, COLUMN_KEY + " = ?", new String[] { String.valueOf(key) }, null);
            if (cursor == null)
                return false;

            if (!cursor.moveToFirst())
                return false;

        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return true;
    }

    public static void putString(Context context, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, key);
        values.put(COLUMN_VALUE, value);
        try {
            // The update runs only when a row exists, so each key keeps one row through this
            // class. The check and the write are two separate provider calls.
            if (hasKey(context, key)) {
                context.getContentResolver().update(getUri(context), values, COLUMN_KEY + " = ?", new String[] { String.valueOf(key) });
            } else {
                context.getContentResolver().insert(getUri(context), values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the decimal text, e.g. 42 becomes "42", which getLong parses back.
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
        String b = value ? "1" : "0";
        try {
            // Writes "1" or "0", the same texts getBoolean compares against.
            putString(context, key, String.valueOf(b));
        } catch (IllegalArgumentException e) {
            L.e(TAG, "putBoolean for DB failed: " + e.getMessage());
        }
    }

    /**
     * Returns true only when the provider reports at least one deleted row. A null context or key
     * returns false with no call made.
     */
    public static boolean remove(Context context, String key) {
        boolean deleteSuc = false;
        if (context != null && key != null) {
            try {
                int deleteRawCont = context.getContentResolver().delete(PreferencesManager.getUri(context), COLUMN_KEY + " = ?", new String[] { key });
                deleteSuc = deleteRawCont > 0;
            } catch (IllegalArgumentException e) {
                L.e(TAG, "remove key " + key + " for DB failed: " + e.getMessage());
            }
        }
        return deleteSuc;
    }

}

/*
 * Stores typed key-value settings as rows of a content provider, keeping every value as a string
 * in the value column matched by the key column. The provider URI is chosen per call by getUri
 * from the calling application's package name, so the same code reads and writes a different store
 * in each of the three host apps. The typed getters and setters go through getString and
 * putString, which encode numbers with String.valueOf and booleans as "1" or "0". putString calls
 * hasKey first to decide between an update and an insert.
 */
package com.galdador.cloudbaselib.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galdador.ccd.debug.L;

public class PreferencesManager {

    public static final String TAG = PreferencesManager.class.getName();

    public static final String MUSIC_PREFERENCES_AUTHORITY =
        "com.galdador.c5music.provider.PreferencesProvider";
    public static final String VIDEO_PREFERENCES_AUTHORITY =
        "com.galdador.c5video.provider.PreferencesProvider";
    public static final String PHOTO_PREFERENCES_AUTHORITY =
        "com.galdador.c5photo.provider.PreferencesProvider";

    public static final Uri MUSIC_URI = Uri.parse("content://" + MUSIC_PREFERENCES_AUTHORITY);
    public static final Uri VIDEO_URI = Uri.parse("content://" + VIDEO_PREFERENCES_AUTHORITY);
    public static final Uri PHOTO_URI = Uri.parse("content://" + PHOTO_PREFERENCES_AUTHORITY);

    public final static String COLUMN_KEY = "key";
    public final static String COLUMN_VALUE = "value";

    /**
     * Returns defValue when no row matches, when the stored value is null, or when the query
     * throws. Exceptions are printed rather than rethrown, and the cursor is closed in every case.
     */
    public static String getString(Context context, String key, String defValue) {

        String value = defValue;

        Cursor c = null;
        try {
            c = context
                .getContentResolver()
                .query(getUri(context), new String[] { COLUMN_VALUE }, COLUMN_KEY + " = ?", new String[] { key },
                    null);
            // A query can return a null cursor, so the null check comes before any cursor access.
            if (c != null) {
                if (c.moveToFirst()) {
                    value = c.getString(0);
                    if (value == null) {
                        value = defValue;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return value;
    }

    /**
     * Maps the app-type code for this package to a provider: 0 selects music, 1 selects video, and
     * any other code falls back to photo.
     */
    private static Uri getUri(Context ctx) {
        Uri uri = PHOTO_URI;

        switch (Sys.getAppType(ctx.getApplicationInfo().packageName)) {
        case 0:
            uri = MUSIC_URI;
            break;
        case 1:
            uri = VIDEO_URI;
            break;
        default:
            uri = PHOTO_URI;
            break;
        }

        return uri;
    }

    /**
     * Parses the stored string. A value that is not a valid long, such as "abc", falls back to
     * defValue instead of throwing. For example, a stored "12" with defValue 5 gives 12.
     */
    public static long getLong(Context context, String key, long defValue) {

        long value = defValue;
        String stringValue = getString(context, key, String.valueOf(defValue));
        try {
            value = Long.parseLong(stringValue);
        } catch (NumberFormatException nfe) {
        }

        return value;
    }

    /**
     * Behaves like getLong but parses an int. A stored value outside the int range, such as
     * "3000000000", is a parse failure and yields defValue.
     */
    public static int getInt(Context context, String key, int defValue) {

        int value = defValue;
        String stringValue = getString(context, key, String.valueOf(defValue));
        try {
            value = Integer.parseInt(stringValue);
        } catch (NumberFormatException nfe) {
        }

        return value;
    }

    /**
     * Any stored string other than "0" reads as true, so a stored "false" returns true. getString
     * never returns null here, because it falls back to the non-null defaultStr.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {

        String defaultStr = defValue ? "1" : "0";
        String stringValue = getString(context, key, defaultStr);
        return (!stringValue.equals("0"));
    }

    /**
     * True only when the query returns a cursor with at least one row. Unlike getString, query
     * exceptions are not caught here and propagate to the caller.
     */
    public static boolean hasKey(Context context, String key) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(getUri(context),
                new String[] { COLUMN_VALUE }, COLUMN_KEY + " = ?", new String[] { key }, null);
            if (c == null) {
                return false;
            } else {
                if (!c.moveToFirst()) {
                    return false;
                }
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return true;
    }

    /**
     * Acts as an upsert: it updates the existing row when hasKey finds the key and inserts a new
     * one otherwise. Failures, including ones thrown inside hasKey, are printed and swallowed, so
     * the caller gets no signal that the write failed.
     */
    public static void putString(Context context, String key, String value) {
        ContentValues initValues = new ContentValues();
        initValues.put(COLUMN_KEY, key);
        initValues.put(COLUMN_VALUE, value);

        try {
            if (hasKey(context, key)) {
                context.getContentResolver().update(getUri(context), initValues, COLUMN_KEY + " = ?", new String[] { key });
            } else {
                context.getContentResolver().insert(getUri(context), initValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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

    /**
     * Writes "1" or "0", which is the encoding getBoolean compares against.
     */
    public static void putBoolean(Context context, String key, boolean value) {

        String stringValue = value ? String.valueOf("1") : String.valueOf("0");
        try {
            putString(context, key, String.valueOf(stringValue));
        } catch (IllegalArgumentException e) {
            L.e(TAG, "putBoolean for DB failed: " + e.getMessage());
        }
    }

    /**
     * Returns false without touching the provider when context or key is null. It returns true
     * only if the delete removed at least one row. Exceptions other than IllegalArgumentException
     * propagate.
     */
    public static boolean remove(Context context, String key) {

        boolean ret = false;

        if (null != context && null != key) {

            try {
                int num = context.getContentResolver().delete(getUri(context),
                    COLUMN_KEY + " = ?", new String[] { key });
                ret = (num > 0);
            } catch (IllegalArgumentException e) {
                L.e(TAG, "remove key " + key + " for DB failed: " + e.getMessage());
            }
        }

        return ret;
    }

}

/*
 * Exposes one SQLite table, docs, to other components through a content provider that answers a
 * single URI. Each operation first matches the URI to code 1, or logs and returns 0 or null. The
 * helper is built in onCreate, and each call then asks it for a readable or writable database.
 * bulkInsert tries a plain insert for each row and, when that throws, updates the row that has the
 * same comp_id.
 */
package com.galdador.remotefiles.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.galdador.remotefiles.utility.DocsDef;

public class DocsCacheProvider extends ContentProvider {
  /**
   * Because comp_id and preview_uri are both UNIQUE, an insert that repeats either value throws in
   * bulkInsert.
   */
  public class DocsCacheDbHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = "DocsCacheDbHelper";
    public DocsCacheDbHelper(Context context) {
      // onUpgrade does nothing, so raising DB_VERSION leaves the existing table as it is.
      this(context, "docs_cache.db", null, DocsDef.CACHE.DB_VERSION);
    }
    public DocsCacheDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
      super(context, name, factory, version);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // Runs only when the database file is first created; the IF NOT EXISTS clause also keeps a
      // second run from failing on an existing table.
      db.execSQL("CREATE TABLE IF NOT EXISTS " + "docs" + "( "
              + "comp_id" + " TEXT UNIQUE NOT NULL, "
              + "category" + " INTEGER DEFAULT 0, "
              + "type" + " TEXT NOT NULL, "
              + "name" + " TEXT NOT NULL, "
              + "path" + " TEXT NOT NULL, "
              + "title" + " TEXT NOT NULL, "
              + "extension" + " TEXT NOT NULL, "
              + "version" + " INTEGER DEFAULT 0, "
              + "num_of_revision" + " INTEGER DEFAULT 0, "
              + "revision" + " INTEGER DEFAULT 0, "
              + "size" + " INTEGER DEFAULT 0, "
              + "preview_uri" + " TEXT UNIQUE NOT NULL, "
              + "download_url" + " TEXT, "
              + "download_path" + " TEXT, "
              + "is_downloaded" + " INTEGER DEFAULT 0, "
              + "download_file_time" + " INTEGER DEFAULT 0, "
              + "origin_device" + " INTEGER, "
              + "origin_device_name" + " TEXT, "
              + "update_device" + " INTEGER, "
              + "datetime" + " TEXT NOT NULL, "
              + "last_changed" + " INTEGER "
              +");");

    }
  }

  private static final String LOG_TAG = "DocsCacheProvider";
  /**
   * Matches only the authority plus the path docs, giving code 1; any other URI, including docs
   * followed by an id, gives NO_MATCH and reaches the default branches.
   */
  private static final UriMatcher mUriMatcher;

  static {
    mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    mUriMatcher.addURI("com.galdador.remotefiles.provider.DocsCacheProvider", "docs", 1);

  }
  /**
   * Assigned in onCreate; every data method reads it, so none may run before onCreate.
   */
  private DocsCacheDbHelper mCacheDbHelper;

  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    // count includes only newly inserted rows, not rows overwritten through update. For example,
    // three values where one comp_id already exists return 2 even though all three are written.
    int count = 0, type = mUriMatcher.match(uri);
    switch (type) {
      case 1:
        for (ContentValues contentValues : values) {
          try{
            // insertOrThrow raises SQLException on a constraint violation, which sends the row to
            // the catch block instead of returning -1.
            if( -1 != mCacheDbHelper.getWritableDatabase().insertOrThrow("docs", null, contentValues)){
              count++;
            }
          }
          catch(SQLException e){
            e.printStackTrace();
            Log.w(LOG_TAG, "INSERT failed: value = " + contentValues);
            // Row already exists: overwrite it by its comp_id
            update(uri,
                    contentValues,
                    "comp_id" + "= ?",
                    new String[] { contentValues.getAsString("comp_id")});
          }
        }
        break;
      default:
        Log.w(LOG_TAG, "Undefined URI");
    }

    return count;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int number=0, type= mUriMatcher.match(uri);

    switch (type) {
      case 1:
        // A null selection deletes every row, and the count of removed rows is returned.
        number = mCacheDbHelper.getWritableDatabase().delete("docs", selection, selectionArgs);
        break;
      default:
        Log.w(LOG_TAG, "Undefined URI");
    }

    return number;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    int type = mUriMatcher.match(uri);
    switch (type) {
      case 1:
        break;
      default:
        Log.w(LOG_TAG, "Undefined URI");
    }



    return null;
  }

  @Override
  public boolean onCreate() {
    // Building the helper does not open the database; that happens on the first
    // getReadableDatabase or getWritableDatabase call.
    mCacheDbHelper = new DocsCacheDbHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Cursor result=null;
    int type = mUriMatcher.match(uri);

    switch (type) {
      case 1:
        // No grouping or having clause is applied; the caller owns the returned cursor and must
        // close it.
        result = mCacheDbHelper.getReadableDatabase().query("docs",
                projection,
                selection,
                selectionArgs,
                null, null,
                sortOrder);
        break;
      default:
        Log.w(LOG_TAG, "Undefined URI");
    }

    // An unmatched URI leaves result null, so callers must check for null before using the cursor.
    return result;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int number=0, type=mUriMatcher.match(uri);
    switch (type) {
      case 1:
        // Returns the number of rows changed, which is 0 when no row matches the selection.
        number = mCacheDbHelper.getWritableDatabase().update("docs", values, selection, selectionArgs);
        break;
      default:
        Log.w(LOG_TAG, "Undefined URI");
    }


    return number;
  }


}

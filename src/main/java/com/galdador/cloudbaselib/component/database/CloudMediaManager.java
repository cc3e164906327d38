/*
 * Keeps the schema, the table registry and the row mapping for per-psn-id cloud media databases of
 * a music, video or photo app, all reached through content providers. Each provider holds
 * psn_media_table, a registry that maps a psn id and a category to the name of a concrete table.
 * getMediaTableUri and getTableUri turn those names into content URIs, and the createTableSql and
 * index helpers build the tables. The item classes move rows between cursors, metadata protobufs
 * and ContentValues. syncCollectionTable rebuilds the photo collection table from aggregated item
 * and relation rows and then adds empty albums from metadata, while the pin helpers reconcile
 * pinned items with download rows and the URL helpers build loopback media-server addresses and
 * change their port.
 */
package com.galdador.cloudbaselib.component.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.MusicCloudMediaTable.MusicCloudMediaColumns;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.PhotoCloudMediaTable.PhotoCloudMediaColumns;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.PhotoCollectionTable.PhotoCollectionColumns;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.PhotoRelationTable.PhotoRelationColumns;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.VideoCloudMediaTable.VideoCloudMediaColumns;
import com.galdador.cloudbaselib.component.downloader.AbstractPinManager;
import com.galdador.cloudbaselib.service.CloudMediaSyncService;
import com.galdador.cloudbaselib.utility.DownloadDefines;
import com.galdador.cloudbaselib.utility.Sys;

import belvolia.cloud.media_metadata.pb.MediaMetadata.ImageItemFields;
import belvolia.cloud.media_metadata.pb.MediaMetadata.MCAMetadataQueryObject;
import belvolia.cloud.media_metadata.pb.MediaMetadata.MusicTrackFields;
import belvolia.cloud.media_metadata.pb.MediaMetadata.VideoItemFields;
import belvolia.gvm.pb.CcdiRpc.PicStreamItemFields;
import belvolia.gvm.pb.CcdiRpc.PicStreamQueryObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CloudMediaManager {
    private static final String TAG = "CloudMediaManager";
    /**
     * getUrl and replaceProxyAgentPort share URL_PREFIX and URL_INFIX. replaceProxyAgentPort uses
     * URL_PREFIX.length(), which is 17 characters, to find where the port starts. Changing the
     * prefix therefore changes which part of an already stored URL is read and replaced as the
     * port.
     */
    private static final String URL_PREFIX = "http://127.0.0.1:";
    private static final String URL_INFIX = "/mm/";

    /**
     * MusicCloudMediaItem.checkNecessaryFiledEmpty puts this name in place of a null or empty
     * album name, album artist, artist or genre. A parsed music item therefore never writes those
     * four columns as empty text.
     */
    private static final String DEFAULT_COLLECTION_NAME = "Others";

    /**
     * Provider authority for each app type. PHOTO_CLOUD_MEDIA_AUTHORITY is also the authority
     * passed to every applyBatch call on collection tables in this class, whatever provider URI
     * the batch operations name.
     */
    public static final String MUSIC_CLOUD_MEDIA_AUTHORITY = "com.galdador.c5music.provider.CloudMediaProvider";
    public static final String VIDEO_CLOUD_MEDIA_AUTHORITY = "com.galdador.c5video.provider.CloudMediaProvider";
    public static final String PHOTO_CLOUD_MEDIA_AUTHORITY = "com.galdador.c5photo.provider.CloudMediaProvider";

    /**
     * Each of these URIs points at psn_media_table, the registry of its provider, and not at a
     * media table. getTableUri builds the URIs of concrete tables by reading a media_table_name
     * from this registry and appending it to the authority.
     */
    public static final Uri MUSIC_CLOUD_MEDIA_CONTENT_URI = Uri.parse("content://" + MUSIC_CLOUD_MEDIA_AUTHORITY + "/" + PsnMediaTable.TABLE_NAME);
    public static final Uri VIDEO_CLOUD_MEDIA_CONTENT_URI = Uri.parse("content://" + VIDEO_CLOUD_MEDIA_AUTHORITY + "/" + PsnMediaTable.TABLE_NAME);
    public static final Uri PHOTO_CLOUD_MEDIA_CONTENT_URI = Uri.parse("content://" + PHOTO_CLOUD_MEDIA_AUTHORITY + "/" + PsnMediaTable.TABLE_NAME);

    /**
     * deleteNoCloudPCMediaDB and cleanUpCloudMediaDB fill in a registry table name and send the
     * result through ContentResolver.query as a raw statement, together with the sort-order marker
     * those methods pass.
     */
    public static final String DROP_MEDIA_TABLE = "DROP TABLE IF EXISTS %s";

    /**
     * Public projections offered to other callers. Both read local_copy_path, together with
     * object_id in one and status in the other. No method in this class uses them.
     */
    public static final String[] PROJECTION_CLOUD_PHOTO_OBJECT_AND_LOCALCOPYPATH = new String[] {CloudMediaColumnsBase.OBJECT_ID, CloudMediaColumnsBase.LOCAL_COPY_PATH };
    public static final String[] PROJECTION_CLOUD_PHOTO_STATUS = new String[] {CloudMediaColumnsBase.STATUS, CloudMediaColumnsBase.LOCAL_COPY_PATH };

    /**
     * Remote-files app type 3 uses one fixed upload_queue URI. getMediaTableUri returns it without
     * a registry lookup and, only for this type, accepts a psn id of -1.
     */
    public static final String REMOTEFILES_CLOUD_MEDIA_AUTHORITY = "com.galdador.remotefiles.provider.CacheProvider";
    public static final Uri REMOTEFILES_CLOUD_MEDIA_CONTENT_URI = Uri.parse("content://" + REMOTEFILES_CLOUD_MEDIA_AUTHORITY + "/"
                                                         + RemoteFilesCloudMediaTable.TABLE_NAME_UPLOAD_QUEUE);

    public static final String ALBUM_ART_EXTENSION = "jpg";

    /**
     * Format template of the collection aggregation query. It takes nine %s arguments in order:
     * seven psn ids, then a WHERE prefix that is either empty or a collection-id IN clause ending
     * in " AND ", then one more psn id in the ORDER BY suffix. For psn id 12 it left-joins
     * photo_album_relation_12 with photo_12 on object_id and groups by collection_id_ref, giving
     * per collection a row count, a video count (media_type 1), a file size sum and one object_id.
     * Because is_deleted = 0 is in the WHERE, relation rows with no matching photo row are
     * dropped.
     */
    private static final String SELECTION_PHOTO_COLLECTION_FROM_ITEM_BASE = "select collection_id_ref, album_name, media_source, object_id, orientation, date_time, count(_id) as count,"
                                                                .concat(" sum(case when media_type = 1 then 1 else 0 end) as video_count,")
                                                                .concat(" sum(file_size) as total_size from (select photo_%s._id, photo_album_relation_%s.collection_id_ref, album_name, media_source, file_size,")
                                                                .concat(" photo_%s.object_id, orientation, date_time, status, media_type from photo_album_relation_%s left join photo_%s")
                                                                .concat(" on photo_album_relation_%s.object_id = photo_%s.object_id where %s")
                                                                .concat("is_deleted = 0 ");
    /**
     * Restricts the inner rows to status 8 before grouping. getPhotoColListFromItemTable reads the
     * rows of this variant into the pin_* fields of PhotoColItem, and the unrestricted variant
     * below fills the plain fields.
     */
    private static final String SELECTION_PHOTO_COLLECTION_FROM_ITEM_HIDE_ONLINE = SELECTION_PHOTO_COLLECTION_FROM_ITEM_BASE
                                                                                    .concat("AND status = 8")
                                                                                    .concat(" order by date_time desc, lower(title) desc, photo_%s.object_id desc) group by collection_id_ref");
    /**
     * Unrestricted form: the inner ordering and the GROUP BY are the same as in the status-8
     * variant, so both passes aggregate the same collections in the same way.
     */
    private static final String SELECTION_PHOTO_COLLECTION_FROM_ITEM = SELECTION_PHOTO_COLLECTION_FROM_ITEM_BASE
                                                                         .concat("order by date_time desc, lower(title) desc, photo_%s.object_id desc) group by collection_id_ref");

    /**
     * Each index name includes the table name through %1$s, so one template gives a different
     * index per table. For example, the object_id template gives ids_obj_photo_12 for table
     * photo_12. IF NOT EXISTS makes a repeated call on the same table do nothing.
     */
    private static final String CREATE_INDEX_ID_SQL = "CREATE INDEX IF NOT EXISTS ids_id_%1$s ON %1$s(_id)";
    private static final String CREATE_INDEX_OBJECTID_SQL = "CREATE INDEX IF NOT EXISTS ids_obj_%1$s ON %1$s(object_id)";
    private static final String CREATE_INDEX_COLLECTIONID_SQL = "CREATE INDEX IF NOT EXISTS ids_coll_%1$s ON %1$s(collection_id_ref)";
    private static final String CREATE_INDEX_STATUS_SQL = "CREATE INDEX IF NOT EXISTS ids_status_%1$s ON %1$s(status)";
    private static final String CREATE_INDEX_COLLECTIONID_STATUS_SQL = "CREATE INDEX IF NOT EXISTS ids_coll_status_%1$s ON %1$s(collection_id_ref, status)";
    private static final String CREATE_INDEX_COLLECTIONID_PINCOUNT_SQL = "CREATE INDEX IF NOT EXISTS ids_coll_pincount_%1$s ON %1$s(collection_id_ref, pin_count)";

    /**
     * The DROP templates use exactly the names the CREATE templates produce. A table's index set
     * can therefore be removed and rebuilt by calling deleteIndexSql and then createIndexSql with
     * the same table name.
     */
    private static final String DELETE_INDEX_ID_SQL = "DROP INDEX IF EXISTS ids_id_%1$s";
    private static final String DELETE_INDEX_OBJECTID_SQL = "DROP INDEX IF EXISTS ids_obj_%1$s";
    private static final String DELETE_INDEX_COLLECTIONID_SQL = "DROP INDEX IF EXISTS ids_coll_%1$s";
    private static final String DELETE_INDEX_STATUS_SQL = "DROP INDEX IF EXISTS ids_status_%1$s";
    private static final String DELETE_INDEX_COLLECTIONID_STATUS_SQL = "DROP INDEX IF EXISTS ids_coll_status_%1$s";
    private static final String DELETE_INDEX_COLLECTIONID_PINCOUNT_SQL = "DROP INDEX IF EXISTS ids_coll_pincount_%1$s";

    /**
     * Column list for the aggregation query. Its names and aliases (count, video_count,
     * total_size) are the ones pareFromItemTable and PhotoColItem read with getColumnIndexOrThrow.
     * They must stay in step with the SELECT templates above, or parsing throws and leaves the
     * collection map partly filled.
     */
    public static final String[] PROJECTION_PHOTO_COLLECTION_FROM_ITEM = new String[] { CollectionColumnsBase.COLLECTION_ID, CloudMediaColumnsBase.ALBUM_NAME,
                                                                                          CollectionColumnsBase.MEDIA_SOURCE, CloudMediaColumnsBase.OBJECT_ID,
                                                                                          PhotoCloudMediaTable.PhotoCloudMediaColumns.ORIENTATION,
                                                                                          CloudMediaColumnsBase.DATE_TIME, "COUNT(_id) as \'count\'",
                                                                                          "SUM(CASE WHEN media_type = 1 THEN 1 ELSE 0 END) as \'video_count\'",
                                                                                          "SUM(file_size) as \'total_size\'" };
    /**
     * Every column parseFromColTable reads must be listed here. Otherwise getColumnIndexOrThrow
     * throws, getPhotoColListFromColTable returns null, and syncCollectionTable reports a failure.
     * direction must be present because compareCollection uses it to keep uploading collections.
     */
    public static final String[] PROJECTION_PHOTO_COLLECTION_FROM_COL = new String[] { PhotoCollectionColumns.CLOUD_PC_ID,
                                                                                        PhotoCollectionColumns.COLLECTION_ID,
                                                                                        PhotoCollectionColumns.TITLE,
                                                                                        CollectionColumnsBase.THUMB_REF,
                                                                                        CollectionColumnsBase.PIN_THUMB_REF,
                                                                                        CollectionColumnsBase.TOTAL_SIZE,
                                                                                        CollectionColumnsBase.PIN_SIZE,
                                                                                        CollectionColumnsBase.COUNT,
                                                                                        CollectionColumnsBase.PIN_COUNT,
                                                                                        CollectionColumnsBase.DATE_TIME,
                                                                                        CollectionColumnsBase.PIN_DATE_TIME,
                                                                                        PhotoCollectionColumns.ORIENTATION,
                                                                                        PhotoCollectionColumns.PIN_ORIENTATION,
                                                                                        PhotoCollectionColumns.VIDEO_COUNT,
                                                                                        PhotoCollectionColumns.PIN_VIDEO_COUNT,
                                                                                        PhotoCollectionColumns.DIRECTION };

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. checkPinItemEmpty treats a pin row as obsolete once the
     * time stamped into it is more than this amount behind the current time.
     */
    private static final long PIN_DATA_DIRTY_TIME = 1000 * 60 * 60 * 24;    //In millisecond
    /**
     * Fixed psn id. getPicStreamIndexUri uses it to look up the picstream table, and
     * deleteNoCloudPCMediaDB uses it through the item table name photo_999999, which getTableName
     * would build for this id.
     */
    public static final long MY_CLOUDPC_ID = 999999;

    /**
     * Values of the direction columns. compareCollection keeps collection rows marked
     * DIRECTION_UPLOAD even when no item aggregates to them, and the empty-album step of
     * syncCollectionTable sets them back to DIRECTION_NONE.
     */
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_DOWNLOAD = 1;
    public static final int DIRECTION_UPLOAD = 2;

    /**
     * getUrl turns URLFLAG_CONTENT into the path segment c and any other flag value into t.
     */
    private static final int URLFLAG_CONTENT = 1;
    private static final int URLFLAG_THUMBNAIL = 2;
    
    /**
     * Chooses the pin item URI from Sys.getAcerCloudAppType. Any type other than 0 or 1, including
     * remote-files type 3, falls back to the photo pin URI, so the result is never null.
     */
    public static Uri getPinItemUri(Context context) {
      Uri uri = null;
      int type = Sys.getAcerCloudAppType(context.getApplicationInfo());
      switch (type) {
          case 0: { // music
              uri = Uri.withAppendedPath(AbstractPinManager.MUSIC_BASE_URI, "DBItem");
              break;
          }
          case 1: { // video
              uri = Uri.withAppendedPath(AbstractPinManager.VIDEO_BASE_URI, "DBItem");
              break;
          }
          case 2: { // photo
              uri = Uri.withAppendedPath(AbstractPinManager.PHOTO_BASE_URI, "DBItem");
              break;
          }
          default: {
              uri = Uri.withAppendedPath(AbstractPinManager.PHOTO_BASE_URI, "DBItem");
              break;
          }
      }
      return uri;
    }
    /**
     * Uses the same type switch as getPinItemUri but returns the download-manager URI. Unknown
     * types also resolve to the photo URI, so pin and download lookups always point at the same
     * media kind.
     */
    public static Uri getDownloadItemUri(Context context) {
        Uri uri = null;
        int type = Sys.getAcerCloudAppType(context.getApplicationInfo());
        switch (type) {
            case 0: { // music
                uri = DownloadDefines.MUSIC_DM_CONTENT_URI;
                break;
            }
            case 1: { // video
                uri = DownloadDefines.VIDEO_DM_CONTENT_URI;
                break;
            }
            case 2: { // photo
                uri = DownloadDefines.PHOTO_DM_CONTENT_URI;
                break;
            }
            default: {
                uri = DownloadDefines.PHOTO_DM_CONTENT_URI;
                break;
            }
        }
        return uri;
    }

    /**
     * This method checks if there are valid cloud media uri in the
     * database
     * @param context A context
     * @return true if the valid uri exists in the db, otherwise false
     */
    public static boolean checkPsnTableExists(Context context, long psnId) {
        // Starts as true, so an invalid psn id and an unsupported app type both report true
        // without running any query.
        boolean result = true;

        if (psnId == -1) {
            L.w(TAG, "psnId is invalid: " + psnId);
            result = true;
        } else {
            ContentResolver cr = context.getContentResolver();
            Uri uri = null;
            String sqlCmd = null;
            // Music and video look up their item table. Photo looks up its collection (album)
            // table and also checks the relation table further down.
            int category = PsnMediaTable.CATEGORY_ITEM; // get item table uri

            int appType = Sys.getAcerCloudAppType(context.getApplicationInfo());
            switch (appType) {
                case 2: // photo
                    category = PsnMediaTable.CATEGORY_ALBUM;
                    uri = PHOTO_CLOUD_MEDIA_CONTENT_URI;
                    break;
                case 1: // video
                    uri = VIDEO_CLOUD_MEDIA_CONTENT_URI;
                    break;
                case 0: // music
                    uri = MUSIC_CLOUD_MEDIA_CONTENT_URI;
                    break;
                default:
                    // Unsupported app
                    L.e(TAG, "invalid application type");
                    return result;
            }
            // The psn id and category are joined into the SQL text as numbers instead of being
            // bound as arguments, and the provider receives the statement as raw SQL.
            sqlCmd = "select "+ PsnMediaTable.PsnMediaTableColumns.MEDIA_TABLE_NAME +" from "+ PsnMediaTable.TABLE_NAME
                      +" where "+ PsnMediaTable.PsnMediaTableColumns.PSN_ID +"="+ psnId +" AND "+ PsnMediaTable.PsnMediaTableColumns.CATEGORY +"="+ category;
            // For photo, one query returns both the album row and the relation row. The loop below
            // tells them apart by their category column.
            if (appType == 2) {
                sqlCmd = "select "+ PsnMediaTable.PsnMediaTableColumns.MEDIA_TABLE_NAME +","+ PsnMediaTable.PsnMediaTableColumns.CATEGORY +" from "+ PsnMediaTable.TABLE_NAME
                         +" where "+ PsnMediaTable.PsnMediaTableColumns.PSN_ID +"="+ psnId +" AND ("+ PsnMediaTable.PsnMediaTableColumns.CATEGORY
                         +"="+ category +" OR "+ PsnMediaTable.PsnMediaTableColumns.CATEGORY +"="+ PsnMediaTable.CATEGORY_RELATION +")";
            }

            // the sort order argument marks the selection as a raw SQL statement for the provider
            Cursor c = cr.query(uri, null, sqlCmd, null, "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752");
            // At least one registry row means the table is registered. A null or empty cursor
            // means it is not, and the photo loop below is then skipped.
            if (c != null && c.moveToFirst()) {
                result = true;
            } else {
                result = false;
            }

            String photoColTableName = null;
            String photoRelationTableName = null;
            if (result && appType == 2) {
                // the psn table exists, look up the collection and relation tables
                do {
                    // The loop starts on the row moveToFirst already selected, and it runs only
                    // when that call succeeded, so c is never null inside it. If a category
                    // appears in several rows, the last one read sets the name.
                    if(c.getInt(c.getColumnIndexOrThrow(PsnMediaTable.PsnMediaTableColumns.CATEGORY))
                                             == PsnMediaTable.CATEGORY_ALBUM) {
                        // it's collection table
                        photoColTableName = c.getString(c.getColumnIndexOrThrow(PsnMediaTable.PsnMediaTableColumns.MEDIA_TABLE_NAME));
                    } else if (c.getInt(c.getColumnIndexOrThrow(PsnMediaTable.PsnMediaTableColumns.CATEGORY))
                                             == PsnMediaTable.CATEGORY_RELATION) {
                        photoRelationTableName = c.getString(c.getColumnIndexOrThrow(PsnMediaTable.PsnMediaTableColumns.MEDIA_TABLE_NAME));
                    }
                } while(c.moveToNext());
            }
            if (c != null) {
                c.close();
            }

            // Only photo reaches this block, because only photo sets photoColTableName. A
            // collection table with rows passes. An empty collection table passes only when the
            // item table is empty as well, so items without collections make the result false.
            if (photoColTableName != null) {
                uri = Uri.parse("content://"+ PHOTO_CLOUD_MEDIA_AUTHORITY +"/"+ photoColTableName)
                           .buildUpon().appendQueryParameter("limit", "1").build();
                c = cr.query(uri, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    result = true;
                } else {
                    result = false;
                }
                if (c != null) {
                    c.close();
                }
                if (!result) {
                    // collection table is empty, check the item table
                    uri = getMediaTableUri(context, PsnMediaTable.CATEGORY_ITEM, psnId, appType);
                    if (uri != null) {
                        // The limit=1 query parameter asks the provider for at most one row, which
                        // is enough to test whether the table is empty. If the item table URI is
                        // null, result stays false from the empty collection check.
                        uri = uri.buildUpon().appendQueryParameter("limit", "1").build();
                        c = cr.query(uri, null, null, null, null);
                        if (c != null && c.moveToFirst()) {
                            // items exist without collections
                            result = false;
                        } else {
                            result = true;
                        }
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }

            // For photo this step decides the final answer, whatever the collection checks above
            // returned. The result is true only when a relation table is registered and its query
            // returns at least one row.
            if (appType == 2) {
                if (photoRelationTableName == null) {
                    result = false;
                } else {
                    uri = Uri.parse("content://"+ PHOTO_CLOUD_MEDIA_AUTHORITY +"/"+ photoRelationTableName)
                            .buildUpon().build();
                    c = cr.query(uri, null, null, null, null);
                    if (c != null && c.getCount() > 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }

        return result;
    }
    
    /**
     * This method gets content uri according to its app type and
     * psn id. The searching is based on querying backend psn media table
     * @param context A context
     * @param psnId psn id
     * @return a valid cloud media uri or null
     */
    public static Uri getMediaTableUri(Context context, long psnId, int appType) {
        // Uses the item category by default. For music and video this is the only category
        // getMediaTableUri resolves.
        return getMediaTableUri(context, PsnMediaTable.CATEGORY_ITEM, psnId, appType);
    }

    public static Uri getMediaTableUri(Context context, int category, long psnId, int appType) {
        Uri uri = null;
        // A psn id of -1 is rejected for every app type except 3, whose URI is fixed. A category
        // other than item is accepted only for photo (type 2). Music or video with another
        // category returns null without any query.
        if (psnId == -1 && appType != 3) {
            L.w(TAG, "psnId is invalid: " + psnId);
        } else if (category == PsnMediaTable.CATEGORY_ITEM || appType == 2) {
            switch (appType) {
                case 2: { // photo
                    uri = getTableUri(context, PHOTO_CLOUD_MEDIA_CONTENT_URI,
                                       PHOTO_CLOUD_MEDIA_AUTHORITY, psnId, category);
                    break;
                }
                case 1: { // video
                    uri = getTableUri(context, VIDEO_CLOUD_MEDIA_CONTENT_URI,
                                       VIDEO_CLOUD_MEDIA_AUTHORITY, psnId, category);
                    break;
                }
                case 0: { // music
                    uri = getTableUri(context, MUSIC_CLOUD_MEDIA_CONTENT_URI,
                                       MUSIC_CLOUD_MEDIA_AUTHORITY, psnId, category);
                    break;
                }
                // Remote files always get the fixed upload_queue URI, whatever psn id or category
                // was passed in.
                case 3:
                    uri = REMOTEFILES_CLOUD_MEDIA_CONTENT_URI;
                    break;
                default: {
                    // Unsupported app
                    L.e(TAG, "invalid application type");
                    break;
                }
            }
        }
        return uri;
    }

    /**
     * This method gets content uri according to its given context and
     * application type. The returned uri is used for CCDI processing
     * @param context A context
     * @return a valid cloud media uri or null
     */
    public static Uri getMediaTableUri(Context context, long psnId) {
        Uri uri = null;
        // With a null context appType becomes -1. The combined check below then returns null
        // before calling anything else.
        int appType = context != null ? Sys.getAcerCloudAppType(context.getApplicationInfo()) : -1;
        if ((psnId == -1 && appType != 3) || context == null) {
            L.w(TAG, "context is null or psnId is invalid: " + psnId);
        } else {
            uri = getMediaTableUri(context, psnId, appType);
        }
        return uri;
    }

    public static Uri getPicStreamIndexUri(Context context) {
        Uri uri=null;
        int appType = context != null ? Sys.getAcerCloudAppType(context.getApplicationInfo()) : -1;
        // Picstream tables exist only for the photo app type. Other types and a null context give
        // null.
        if (appType != 2 || context == null) {
            L.w(TAG, "context is null or app type is not Photo");
        } else {
            // Looks up the picstream category under the fixed MY_CLOUDPC_ID rather than under a
            // psn id passed in by the caller.
            uri=getMediaTableUri(context, PsnMediaTable.CATEGORY_PICSTREAM, MY_CLOUDPC_ID , appType);
        }
        return uri;
    }

    private static Uri getTableUri(Context context, Uri uri, String authority,
                                   long psnId, int category) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, new String[] { PsnMediaTable.PsnMediaTableColumns.MEDIA_TABLE_NAME },
                                 PsnMediaTable.PsnMediaTableColumns.PSN_ID
                                  +" =? AND "+ PsnMediaTable.PsnMediaTableColumns.CATEGORY +"=?",
                                 new String[] { String.valueOf(psnId), String.valueOf(category) }, null);

        String name;
        Uri resultUri = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(PsnMediaTable.PsnMediaTableColumns.MEDIA_TABLE_NAME);
                    name = cursor.getString(index);
                    if (name != null && name.length() != 0) {
                        resultUri = Uri.parse("content://" + authority +"/"+ name);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return resultUri;
    }

    /**
     * Get photo's exif information orientation.
     * @param context A context
     * @param itemUri item uri information of database
     * @param objectId item objectId information of database
     * @return correct degree of rotation when display this photo
     */
    public static int getPhotoOrientation(Context context, Uri itemUri, String objectId) {
        // Returns the orientation column of the first row whose object_id matches.
        // ORIENTATION_NORMAL is returned when the cursor is null or no row matches, so a photo
        // without a row is shown unrotated.
        int result = ExifInterface.ORIENTATION_NORMAL;

        // String.valueOf turns a null objectId into the text "null", so the query then compares
        // object_id with that literal.
        Cursor cursor = context.getContentResolver().query(itemUri, PhotoCloudMediaTable.PROJECTION_ORIENTATION,
                 PhotoCloudMediaColumns.OBJECT_ID +" = ?", new String[] { String.valueOf(objectId) }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
            } finally {
                if(!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Update exif information to photo's orientation column.
     * @param context A context
     * @param itemUri item uri in the database.
     * @param cloudPcId the corresponding cloud pc id of a photo.
     * @param objectId item objectId in the photo table
     * @return if successfully update orientation in both item and collection table.
     */
    public static boolean updatePhotoOrientation(Context context, Uri itemUri, long cloudPcId, String objectId, int exifOri) {
        boolean result = false;

        try {
            ContentValues values = new ContentValues();
            values.put(PhotoCloudMediaColumns.ORIENTATION, exifOri);

            // The item row counts as updated when the provider reports at least one changed row.
            // An IllegalArgumentException from the provider is logged and leaves result false.
            if (context.getContentResolver().update(itemUri, values, PhotoCloudMediaColumns.OBJECT_ID +" = ?",
                                                    new String[] { String.valueOf(objectId) }) > 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (IllegalArgumentException e) {
            L.e(TAG, "updatePhotoOrientation for DB failed: " + e.getMessage());
        }

        // The non-short-circuit & always runs updateColThumbOrientation, even when the item update
        // failed, so collection thumbnails get the new orientation either way. The method returns
        // true only when both steps succeed.
        return (result & updateColThumbOrientation(context, cloudPcId, exifOri, objectId));
    }

    /**
     * Maps the app type to its provider authority. Unknown types fall back to the photo authority,
     * as the pin and download lookups do.
     */
    public static String getCloudMediaProviderAuthority(Context context) {
        String authority = null;
        int appType = Sys.getAcerCloudAppType(context.getApplicationInfo());
        switch (appType) {
            case 2: // photo
                authority = PHOTO_CLOUD_MEDIA_AUTHORITY;
                break;
            case 1: // video
                authority = VIDEO_CLOUD_MEDIA_AUTHORITY;
                break;
            case 0: // music
                authority = MUSIC_CLOUD_MEDIA_AUTHORITY;
                break;
            default: {
                // Unsupported app
                authority = PHOTO_CLOUD_MEDIA_AUTHORITY;
                break;
            }
        }
        return authority;
    }

    /**
     * Common row model for the music, video and photo item tables. Subclasses override
     * parseFromCursor, cloneFromMetadata, the ContentValues getters and needUpdate. The base
     * versions return false or null or do nothing, so a plain BaseCloudMediaItem never produces
     * values to write.
     */
    public static class BaseCloudMediaItem {
        public long id;
        public String objectId;
        public long cloudPCId;
        public String collectionId;
        public int mediaSource;
        public String absolutePath;
        public String title;
        public String albumName;
        public long fileSize;
        public long dateTime;
        public String fileFormat;
        public long dateTimeUpdated;
        public long totalSize;
        public String localCopyPath;
        public int direction = DIRECTION_NONE;
        /**
         * STATUS_NONE matches the DEFAULT 33 of the status column, so an item built here and a row
         * inserted without a status start in the same state.
         */
        public int status = DownloadDefines.STATUS_NONE;
        public boolean traverseBit = false;
        public String localOriginalPath;
        public String hashCode;
        public boolean deleted;
        public boolean localTraverseBit = false;
        /**
         * Reads every base column with getColumnIndexOrThrow, so the cursor must contain all of
         * them or an IllegalArgumentException is thrown. The cursor must already be on the row to
         * read. Any non-zero is_deleted value becomes true.
         */
        protected void parse(Cursor c) {
            id = c.getLong(c.getColumnIndexOrThrow(CloudMediaColumnsBase.ID));
            objectId = c.getString(c.getColumnIndexOrThrow(CloudMediaColumnsBase.OBJECT_ID));
            cloudPCId = c.getLong(c.getColumnIndexOrThrow(CloudMediaColumnsBase.CLOUD_PC_ID));
            collectionId = c.getString(c.getColumnIndexOrThrow(CloudMediaColumnsBase.COLLECTION_ID));
            mediaSource = c.getInt(c.getColumnIndexOrThrow(CloudMediaColumnsBase.MEDIA_SOURCE));
            absolutePath = c.getString(c.getColumnIndexOrThrow(CloudMediaColumnsBase.ABSOLUTE_PATH));
            title = c.getString(c.getColumnIndexOrThrow(CloudMediaColumnsBase.TITLE));
            albumName = c.getString(c.getColumnIndexOrThrow(CloudMediaColumnsBase.ALBUM_NAME));
            fileSize = c.getLong(c.getColumnIndexOrThrow(CloudMediaColumnsBase.FILE_SIZE));
            dateTime = c.getLong(c.getColumnIndexOrThrow(CloudMediaColumnsBase.DATE_TIME));
            fileFormat = c.getString(c.getColumnIndexOrThrow(CloudMediaColumnsBase.FILE_FORMAT));
            dateTimeUpdated = c.getLong(c.getColumnIndexOrThrow(CloudMediaColumnsBase.DATE_TIME_UPDATED));
            totalSize = c.getLong(c.getColumnIndexOrThrow(CloudMediaColumnsBase.TOTAL_SIZE));
            localCopyPath = c.getString(c.getColumnIndexOrThrow(CloudMediaColumnsBase.LOCAL_COPY_PATH));
            direction = c.getInt(c.getColumnIndexOrThrow(CloudMediaColumnsBase.DIRECTION));
            status = c.getInt(c.getColumnIndexOrThrow(CloudMediaColumnsBase.STATUS));
            localOriginalPath = c.getString(c.getColumnIndexOrThrow(CloudMediaColumnsBase.LOCAL_ORIGINAL_PATH));
            hashCode = c.getString(c.getColumnIndexOrThrow(CloudMediaColumnsBase.HASH_CODE));
            deleted = (c.getInt(c.getColumnIndexOrThrow(CloudMediaColumnsBase.IS_DELETED)) == 0 ? false : true);
        }
        /**
         * Default used when a subclass does not override it: it reports that nothing was parsed,
         * so callers that check the result skip the row.
         */
        public boolean parseFromCursor(Cursor c) {
            return false;
        }
        public void cloneFromMetadata(MCAMetadataQueryObject meta, long psnId) {
        }
        public ContentValues getInsertContentValues() {
            return null;
        }
        public ContentValues getUpdateContentValues() {
            return null;
        }
        public boolean needUpdate(MCAMetadataQueryObject obj) {
            return false;
        }
        
        /**
         * Copies the download state of a pin into the item: download direction, total size, target
         * path as local copy, and status. It then sets info.delete on the pin entry to flag it as
         * taken over by this item.
         */
        public void appendPinInfo(ObsoletePinInfo info) {
            direction = DIRECTION_DOWNLOAD;
            totalSize = info.totalSize;
            localCopyPath = info.targetPath;
            status = info.status;
            info.delete = true;
        }
        /**
         * Writes the metadata columns shared by every item type and uses putNull for null strings,
         * so an update also clears values removed from the source. object_id, cloud_pc_id, the
         * local paths, direction and status are left out, so an update built only from this keeps
         * the row's identity and download state.
         */
        public void setupUpdateContentValuesBase(ContentValues values) {
            if(collectionId != null) {
                values.put(CloudMediaColumnsBase.COLLECTION_ID, collectionId);
            } else {
                values.putNull(CloudMediaColumnsBase.COLLECTION_ID);
            }
            values.put(CloudMediaColumnsBase.MEDIA_SOURCE, mediaSource);
            if(absolutePath != null) {
                values.put(CloudMediaColumnsBase.ABSOLUTE_PATH, absolutePath);
            } else {
                values.putNull(CloudMediaColumnsBase.ABSOLUTE_PATH);
            }
            if(title != null) {
                values.put(CloudMediaColumnsBase.TITLE, title);
            } else {
                values.putNull(CloudMediaColumnsBase.TITLE);
            }
            if(albumName != null) {
                values.put(CloudMediaColumnsBase.ALBUM_NAME, albumName);
            } else {
                values.putNull(CloudMediaColumnsBase.ALBUM_NAME);
            }
            values.put(CloudMediaColumnsBase.FILE_SIZE, fileSize);
            values.put(CloudMediaColumnsBase.DATE_TIME, dateTime);
            if(fileFormat != null) {
                values.put(CloudMediaColumnsBase.FILE_FORMAT, fileFormat);
            } else {
                values.putNull(CloudMediaColumnsBase.FILE_FORMAT);
            }
            values.put(CloudMediaColumnsBase.DATE_TIME_UPDATED, dateTimeUpdated);
            values.put(CloudMediaColumnsBase.IS_DELETED, 0);         /* When inject data, if it exists, set deleted to false */
        }
    }
   
    /**
     * Row model for a picstream table. It is filled from a cursor through parse or from a
     * PicStreamQueryObject through cloneFromMetadata, and written back with getInsertContentValues
     * or getUpdateContentValues. It has no cloud PC id field, and its rows are identified by comp
     * id and object id, both UNIQUE in the picstream schema.
     */
    public static class PicstreamCloudMediaItem {
        public long id;
        public String compId;
        public String objeId;
        public String title;
        public String albumName;
        public long fileSize;
        public long dateTime;
        public String fileFormat;
        public String thumbnailPath;
        public String fullResolutionPath;
        public String lowResolutionPath;
        public long dateTimeUpdated;
        public long originalDeviceId;
        public String localCopyPath;
        public int direction = DIRECTION_NONE;
        public int status = DownloadDefines.STATUS_NONE;
        public long date_filter;

        /**
         * Every column is required, as in BaseCloudMediaItem.parse, so a missing one throws
         * IllegalArgumentException. is_deleted and request_id are not read.
         */
        protected void parse(Cursor c) {
            id = c.getLong(c.getColumnIndexOrThrow(PicStreamColumnsBase.ID));
            compId = c.getString(c.getColumnIndexOrThrow(PicStreamColumnsBase.COMP_ID));
            objeId = c.getString(c.getColumnIndexOrThrow(PicStreamColumnsBase.OBJECT_ID));
            title = c.getString(c.getColumnIndexOrThrow(PicStreamColumnsBase.TITLE));
            albumName = c.getString(c.getColumnIndexOrThrow(PicStreamColumnsBase.ALBUM_NAME));
            fileSize = c.getLong(c.getColumnIndexOrThrow(PicStreamColumnsBase.FILE_SIZE));
            dateTime = c.getLong(c.getColumnIndexOrThrow(PicStreamColumnsBase.DATE_TIME));
            fileFormat = c.getString(c.getColumnIndexOrThrow(PicStreamColumnsBase.FILE_FORMAT));
            dateTimeUpdated = c.getLong(c.getColumnIndexOrThrow(PicStreamColumnsBase.DATE_TIME_UPDATED));
            direction = c.getInt(c.getColumnIndexOrThrow(PicStreamColumnsBase.DIRECTION));
            status = c.getInt(c.getColumnIndexOrThrow(PicStreamColumnsBase.STATUS));
            date_filter =c.getLong(c.getColumnIndexOrThrow(PicStreamColumnsBase.DATE_FILTER));
            thumbnailPath = c.getString(c.getColumnIndexOrThrow(PicStreamColumnsBase.THUMBNAIL_URL));
            fullResolutionPath = c.getString(c.getColumnIndexOrThrow(PicStreamColumnsBase.FULL_RESOLUTION_URL));
            lowResolutionPath = c.getString(c.getColumnIndexOrThrow(PicStreamColumnsBase.LOW_RESOLUTION_URL));
            originalDeviceId = c.getLong(c.getColumnIndexOrThrow(PicStreamColumnsBase.ORIGINAL_DEVICE_ID));
            localCopyPath = c.getString(c.getColumnIndexOrThrow(PicStreamColumnsBase.LOCAL_COPY_PATH));
        }
       
        /**
         * Same as the base version except for the total size, which picstream tables do not store.
         */
        public void appendPinInfo(ObsoletePinInfo info) {
            direction = DIRECTION_DOWNLOAD;
            localCopyPath = info.targetPath;
            status = info.status;
            info.delete = true;
        }
       
        public ContentValues getUpdateContentValues() {
            ContentValues values = new ContentValues();
            setupUpdateContentValues(values);
            return values;
        }
        /**
         * Every string column is written, either as a value or as an explicit NULL, so an update
         * replaces all metadata. is_deleted is set back to 0. local_copy_path, direction and
         * status are left out, which keeps the download state of an existing row.
         */
        public void setupUpdateContentValues(ContentValues values) {
            if (compId != null) {
                values.put(PicStreamColumnsBase.COMP_ID, compId);
            } else {
                values.putNull(PicStreamColumnsBase.COMP_ID);
            }
            if (objeId != null) {
                values.put(PicStreamColumnsBase.OBJECT_ID, objeId);
            } else {
                values.putNull(PicStreamColumnsBase.OBJECT_ID);
            }
            if (thumbnailPath != null) {
                values.put(PicStreamColumnsBase.THUMBNAIL_URL, thumbnailPath);
            } else {
                values.putNull(PicStreamColumnsBase.THUMBNAIL_URL);
            }
            if (fullResolutionPath != null) {
                values.put(PicStreamColumnsBase.FULL_RESOLUTION_URL, fullResolutionPath);
            } else {
                values.putNull(PicStreamColumnsBase.FULL_RESOLUTION_URL);
            }
            if (lowResolutionPath != null) {
                values.put(PicStreamColumnsBase.LOW_RESOLUTION_URL, lowResolutionPath);
            } else {
                values.putNull(PicStreamColumnsBase.LOW_RESOLUTION_URL);
            }
            values.put(PicStreamColumnsBase.ORIGINAL_DEVICE_ID, originalDeviceId);
            if (title != null) {
                values.put(PicStreamColumnsBase.TITLE, title);
            } else {
                values.putNull(PicStreamColumnsBase.TITLE);
            }
            if (albumName != null) {
                values.put(PicStreamColumnsBase.ALBUM_NAME, albumName);
            } else {
                values.putNull(PicStreamColumnsBase.ALBUM_NAME);
            }
            values.put(PicStreamColumnsBase.FILE_SIZE, fileSize);
            values.put(PicStreamColumnsBase.DATE_TIME, dateTime);
            if (fileFormat != null) {
                values.put(PicStreamColumnsBase.FILE_FORMAT, fileFormat);
            } else {
                values.putNull(PicStreamColumnsBase.FILE_FORMAT);
            }
            values.put(PicStreamColumnsBase.DATE_TIME_UPDATED, dateTimeUpdated);
            values.put(PicStreamColumnsBase.IS_DELETED, 0);         /* When inject data, if it exists, set deleted to false */
            values.put(PicStreamColumnsBase.DATE_FILTER, date_filter);
            L.i("CloudMediaSyncService", "setupUpdateContentValues():values["+values.getAsString(PicStreamColumnsBase.COMP_ID)+"] size="+values.size());
        }
       
        /**
         * Starts from the update values and adds local_copy_path, direction and status. The
         * CloudMediaColumnsBase names used for these are the same strings as the picstream column
         * names.
         */
        public ContentValues getInsertContentValues() {
            ContentValues values = new ContentValues();
            setupUpdateContentValues(values);
            if (localCopyPath != null) {
                values.put(CloudMediaColumnsBase.LOCAL_COPY_PATH, localCopyPath);
            } else {
                values.putNull(CloudMediaColumnsBase.LOCAL_COPY_PATH);
            }
            values.put(CloudMediaColumnsBase.DIRECTION, direction);
            values.put(CloudMediaColumnsBase.STATUS, status);
            return values;
        }
        
        /**
         * Checks only that the cursor is non-null and non-empty. The caller must already have
         * moved it to the row to read.
         */
        public boolean parseFromCursor(Cursor c) {
            boolean result = false;
            if (c != null && c.getCount() > 0) {
                parse(c);
                result = true;
            }
            return result;
        }
        
        /**
         * Does nothing unless the metadata carries a picstream item, so any query object can be
         * passed in. dateTimeUpdated is copied from the item's date time, the same field
         * needUpdate later compares against.
         */
        public void cloneFromMetadata(PicStreamQueryObject meta ) {
            L.i(TAG, "cloneFromMetadata start:" + meta.getPcdo().hasPicstreamItem());
            if ( meta.getPcdo().hasPicstreamItem() ) {
                compId = meta.getPcdo().getCompId();
                thumbnailPath = meta.getThumbnailUrl();
                fullResolutionPath = meta.getFullResUrl();
                lowResolutionPath = meta.getLowResUrl();
                
                PicStreamItemFields picstreamItem = meta.getPcdo().getPicstreamItem();
                title = picstreamItem.getTitle();
                albumName = picstreamItem.getAlbumName();
                fileSize = picstreamItem.getFileSize();
                dateTime = picstreamItem.getDateTime();
                dateTimeUpdated= picstreamItem.getDateTime();
                originalDeviceId = picstreamItem.getOriDeviceid();
                localCopyPath = picstreamItem.getIdentifier();
                // A non-empty identifier becomes the local copy path and sets STATUS_SUCCESS.
                // Otherwise status keeps its current value, STATUS_NONE for a new item.
                if (localCopyPath != null && !localCopyPath.isEmpty()) {
                    status = DownloadDefines.STATUS_SUCCESS;
                }
                
                Log.i("debug", "getIdentifier="+ picstreamItem.getIdentifier());

                // Takes fileFormat from the title: the text after the last dot, upper-cased, but
                // only when that dot comes after the last slash. For dir/photo.jpg the slash is at
                // 3 and the dot at 9, giving JPG. With no dot, or a dot only before the last
                // slash, the end index becomes the length and fileFormat keeps its previous value.
                // For x. it becomes the empty string.
                int delimiterStartIdx = title.lastIndexOf("/");
                int delimiterEndIdx = title.lastIndexOf(".");
                if(delimiterStartIdx + 1 >= delimiterEndIdx)
                     delimiterEndIdx = title.length();
                if (title.length() > delimiterEndIdx )
                    fileFormat = title.substring(delimiterEndIdx + 1, title.length()).toUpperCase();
                // Integer division drops the last eight digits of dateTime, so 12345678901234
                // gives 123456. PhotoCloudMediaItem computes date_filter in the same way, so both
                // kinds of table can be filtered on matching values.
                date_filter=dateTime/100000000;
            }
        }
        
        /**
         * Asks for an update when the picstream item's date time differs from the stored
         * dateTimeUpdated. It also asks for one when the stored row has no low-resolution URL and
         * the metadata now has a non-empty one, so a URL that arrives late is still written.
         */
        public boolean needUpdate(PicStreamQueryObject obj) {
            boolean ret = false;
            long metaDateTimeUpdated = obj.getPcdo().getPicstreamItem().getDateTime();
            if (dateTimeUpdated != metaDateTimeUpdated) {
                ret = true;
            }

            if ( !ret ) {
                if ((lowResolutionPath == null || lowResolutionPath.isEmpty()) 
                    && obj.hasLowResUrl() && !obj.getLowResUrl().isEmpty() ) {
                   ret = true;
                }
            }
            return ret;
        }

    }
   
    /**
     * Item model for photo tables, which hold both photos and videos. mediaType tells them apart,
     * and the aggregation query counts media_type 1 as video. The extra columns are read in
     * parseFromCursor and written by setupUpdateContentValues, which both the insert path and the
     * update path use.
     */
    public static class PhotoCloudMediaItem extends BaseCloudMediaItem {
        public String thumbnail;
        public String dimensions;
        public int orientation = 0;
        public int mediaType = PhotoCloudMediaTable.MEDIA_TYPE_PHOTO;
        public long date_filter;
        public int special_format_flag = 0;
        public String compId;

        public boolean parseFromCursor(Cursor c) {
            boolean result = false;
            if (c != null && c.getCount() > 0) {
                parse(c);
                thumbnail = c.getString(c.getColumnIndexOrThrow(PhotoCloudMediaColumns.THUMBNAIL));
                dimensions = c.getString(c.getColumnIndexOrThrow(PhotoCloudMediaColumns.DIMENSIONS));
                orientation = c.getInt(c.getColumnIndexOrThrow(PhotoCloudMediaColumns.ORIENTATION));
                date_filter=c.getInt(c.getColumnIndexOrThrow(PhotoCloudMediaColumns.DATE_FILTER));
                special_format_flag=c.getInt(c.getColumnIndexOrThrow(PhotoCloudMediaColumns.SPECIAL_FORMAT_FLAG));
                compId = c.getString(c.getColumnIndex(PhotoCloudMediaColumns.COMP_ID));
                result = true;
            }
            return result;
        }
        
        /**
         * Fills the item only when the metadata carries a photo item, and stores psnId as
         * cloudPCId. An object without a photo item leaves every field unchanged.
         */
        public void cloneFromMetadata(MCAMetadataQueryObject meta, long psnId) {
            if (meta.getCdo().hasPhotoItem()) {
                objectId = meta.getCdo().getObjectId();
                cloudPCId = psnId;
                ImageItemFields imageItem = meta.getCdo().getPhotoItem();
                
                // The image item's album reference replaces the query object's collection id
                // whenever its getter returns non-null. PhotoRelationItem applies the same rule,
                // so the item row and the relation row agree on the collection.
                collectionId = meta.getCollectionId();
                if (imageItem.getAlbumRef() != null) {
                    collectionId = imageItem.getAlbumRef();
                }
                mediaSource = meta.getCdo().getSource().getNumber();
                absolutePath = imageItem.getAbsolutePath();
                title = imageItem.getTitle();
                albumName = imageItem.getAlbumName();
                fileSize = imageItem.getFileSize();
                dateTime = imageItem.getDateTime();
                fileFormat = imageItem.getFileFormat();
                dateTimeUpdated = imageItem.getDateTimeUpdated();
                thumbnail = imageItem.getThumbnail();
                dimensions = imageItem.getDimensions();
                orientation = imageItem.getOrientation();
                date_filter = dateTime / 100000000;
                // A format rejected by Sys.isPhoto, tested with a leading dot such as .JPG for
                // JPG, marks the row as a video. mediaType is never set back to photo here, so a
                // fresh item starts from MEDIA_TYPE_PHOTO.
                if (!Sys.isPhoto("."+ fileFormat)) {
                    mediaType = PhotoCloudMediaTable.MEDIA_TYPE_VIDEO;
                }
                special_format_flag=imageItem.getSpecialFormatFlag();
                compId = imageItem.getCompId();
            }
        }
        
        public ContentValues getUpdateContentValues() {
            ContentValues values = new ContentValues();
            setupUpdateContentValues(values);
            return values;
        }

        /**
         * Insert values add the identity and local-state columns that updates leave alone.
         * object_id and the local paths are put only when non-null, so the table defaults apply
         * otherwise. direction and status come from the item, which is STATUS_NONE for a new one.
         */
        public ContentValues getInsertContentValues() {
            ContentValues values = new ContentValues();
            if (objectId != null) {
                values.put(CloudMediaColumnsBase.OBJECT_ID, objectId);
            }
            values.put(CloudMediaColumnsBase.CLOUD_PC_ID, cloudPCId);
            if (localCopyPath != null) {
                values.put(CloudMediaColumnsBase.LOCAL_COPY_PATH, localCopyPath);
            }
            if (localOriginalPath != null) {
                values.put(CloudMediaColumnsBase.LOCAL_ORIGINAL_PATH, localOriginalPath);
            }
            values.put(CloudMediaColumnsBase.DIRECTION, direction);
            values.put(CloudMediaColumnsBase.STATUS, status);
            setupUpdateContentValues(values);
            return values;
        }
        
        /**
         * compId is put even when null. ContentValues stores a null String as NULL, so a missing
         * comp id clears the column on update.
         */
        private void setupUpdateContentValues(ContentValues values) {
            setupUpdateContentValuesBase(values);
            if (thumbnail != null) {
                values.put(PhotoCloudMediaColumns.THUMBNAIL, thumbnail);
            } else {
                values.putNull(PhotoCloudMediaColumns.THUMBNAIL);
            }
            if (dimensions != null) {
                values.put(PhotoCloudMediaColumns.DIMENSIONS, dimensions);
            } else {
                values.putNull(PhotoCloudMediaColumns.DIMENSIONS);
            }
            values.put(PhotoCloudMediaColumns.ORIENTATION, orientation);
            values.put(PhotoCloudMediaColumns.MEDIA_TYPE, mediaType);
            values.put(PhotoCloudMediaColumns.DATE_FILTER, date_filter);
            values.put(PhotoCloudMediaColumns.SPECIAL_FORMAT_FLAG, special_format_flag);
            values.put(PhotoCloudMediaColumns.COMP_ID, compId);
        }
        
        /**
         * Also returns true when date_filter is 0, so rows stored without a computed date filter
         * are rewritten even when their update time matches.
         */
        public boolean needUpdate(MCAMetadataQueryObject obj) {
            long metaDateTimeUpdated = obj.getCdo().getPhotoItem().getDateTimeUpdated();
            return (dateTimeUpdated != metaDateTimeUpdated || date_filter == 0);
        }
    }
   
    /**
     * Video items add only duration_sec to the base columns, and needUpdate compares only the
     * update time.
     */
    public static class VideoCloudMediaItem extends BaseCloudMediaItem {
        public long durationSec;

        public boolean parseFromCursor(Cursor c) {
            boolean result = false;
            if (c != null && c.getCount() > 0) {
                parse(c);
                durationSec = c.getLong(c.getColumnIndexOrThrow(VideoCloudMediaColumns.DURATION_SEC));
                result = true;
            }
            return result;
        }
        /**
         * There is no album-reference override here, so the collection id always comes from the
         * query object.
         */
        public void cloneFromMetadata(MCAMetadataQueryObject meta, long psnId) {
            if (meta.getCdo().hasVideoItem()) {
                objectId = meta.getCdo().getObjectId();
                cloudPCId = psnId;
                VideoItemFields videoItem = meta.getCdo().getVideoItem();

                collectionId = meta.getCollectionId();
                mediaSource = meta.getCdo().getSource().getNumber();
                absolutePath = videoItem.getAbsolutePath();
                title = videoItem.getTitle();
                albumName = videoItem.getAlbumName();
                fileSize = videoItem.getFileSize();
                dateTime = videoItem.getDateTime();
                fileFormat = videoItem.getFileFormat();
                dateTimeUpdated = videoItem.getDateTimeUpdated();
                durationSec = videoItem.getDurationSec();
            }
        }
        public ContentValues getUpdateContentValues() {
            ContentValues values = new ContentValues();
            setupUpdateContentValues(values);
            return values;
        }
        public ContentValues getInsertContentValues() {
            ContentValues values = new ContentValues();
            if (objectId != null) {
                values.put(CloudMediaColumnsBase.OBJECT_ID, objectId);
            }
            values.put(CloudMediaColumnsBase.CLOUD_PC_ID, cloudPCId);
            if (localCopyPath != null) {
                values.put(CloudMediaColumnsBase.LOCAL_COPY_PATH, localCopyPath);
            }
            values.put(CloudMediaColumnsBase.DIRECTION, direction);
            values.put(CloudMediaColumnsBase.STATUS, status);
            setupUpdateContentValues(values);
            return values;
        }
        private void setupUpdateContentValues(ContentValues values) {
            setupUpdateContentValuesBase(values);
            values.put(VideoCloudMediaColumns.DURATION_SEC, durationSec);
        }
        public boolean needUpdate(MCAMetadataQueryObject obj) {
            long metaDateTimeUpdated = obj.getCdo().getVideoItem().getDateTimeUpdated();
            return (dateTimeUpdated!=metaDateTimeUpdated);
        }
    }

    /**
     * Music items come from two places: cloud metadata through cloneFromMetadata, and the device
     * MediaStore through parseLocalFromCursor, which sets source and mediaSource to 1.
     * needUpdate(MusicCloudMediaItem) handles source values 1 and 2 differently, and localId and
     * localOriginalPath tie a stored row to its MediaStore entry.
     */
    public static class MusicCloudMediaItem extends BaseCloudMediaItem {
        public long localId;
        public int source;
        public String artist;
        public String albumId;
        public String albumArtist;
        public int trackNumber;
        public String genre;
        public long durationSec;
        public String checksum;
        public long length;
        public long lastPlayTime;
        public int playCount;
        public String composer;
        public String disc;
        public String year;
        public String localArtPath;

        /**
         * MediaStore keeps the disc number in the thousands of the track value.
         * parseLocalFromCursor splits it with this offset, so 2005 becomes disc 2, track 5.
         */
        private final static int MEDIA_STORE_DISC_OFFSET = 1000;

        /**
         * Besides the base columns, every music column except local_id, local_art_path and
         * play_order must be in the cursor. Empty name fields are replaced with Others before the
         * method returns.
         */
        public boolean parseFromCursor(Cursor c) {
            boolean result = false;
            if (c != null && c.getCount() > 0) {
                parse(c);
                artist = c.getString(c.getColumnIndexOrThrow(MusicCloudMediaColumns.ARTIST));
                albumId = c.getString(c.getColumnIndexOrThrow(MusicCloudMediaColumns.ALBUM_ID));
                albumArtist = c.getString(c.getColumnIndexOrThrow(MusicCloudMediaColumns.ALBUM_ARTIST));
                trackNumber = c.getInt(c.getColumnIndexOrThrow(MusicCloudMediaColumns.TRACK_NUMBER));
                genre = c.getString(c.getColumnIndexOrThrow(MusicCloudMediaColumns.GENRE));
                durationSec = c.getLong(c.getColumnIndexOrThrow(MusicCloudMediaColumns.DURATION_SEC));
                checksum = c.getString(c.getColumnIndexOrThrow(MusicCloudMediaColumns.CHECKSUM));
                length = c.getInt(c.getColumnIndexOrThrow(MusicCloudMediaColumns.LENGTH));
                lastPlayTime = c.getLong(c.getColumnIndexOrThrow(MusicCloudMediaColumns.LAST_PLAY_TIME));
                playCount = c.getInt(c.getColumnIndexOrThrow(MusicCloudMediaColumns.PLAY_COUNT));
                composer = c.getString(c.getColumnIndexOrThrow(MusicCloudMediaColumns.COMPOSER));
                disc = c.getString(c.getColumnIndexOrThrow(MusicCloudMediaColumns.DISC_NUMBER));
                year = c.getString(c.getColumnIndexOrThrow(MusicCloudMediaColumns.YEAR));
                source = c.getInt(c.getColumnIndexOrThrow(MusicCloudMediaColumns.SOURCE));
                checkNecessaryFiledEmpty();
                result = true;
            }
            return result;
        }
        /**
         * Copies a track from metadata. albumId takes the track's album reference, and empty name
         * fields become Others, so both sources write the same kind of values.
         */
        public void cloneFromMetadata(MCAMetadataQueryObject meta, long psnId) {
            if (meta.getCdo().hasMusicTrack()) {
                objectId = meta.getCdo().getObjectId();
                cloudPCId = psnId;
                MusicTrackFields musicTrack = meta.getCdo().getMusicTrack();

                collectionId = meta.getCollectionId();
                mediaSource = meta.getCdo().getSource().getNumber();
                absolutePath = musicTrack.getAbsolutePath();
                title = musicTrack.getTitle();
                albumName = musicTrack.getAlbumName();
                fileSize = musicTrack.getFileSize();
                dateTime = musicTrack.getDateTime();
                fileFormat = musicTrack.getFileFormat();
                dateTimeUpdated = musicTrack.getDateTimeUpdated();
                artist = musicTrack.getArtist();
                albumId = musicTrack.getAlbumRef();
                albumArtist = musicTrack.getAlbumArtist();
                trackNumber = musicTrack.getTrackNumber();
                genre = musicTrack.getGenre();
                durationSec = musicTrack.getDurationSec();
                checksum = musicTrack.getChecksum();
                length = musicTrack.getLength();
                composer = musicTrack.getComposer();
                disc = musicTrack.getDiskNumber();
                year = musicTrack.getYear();
                checkNecessaryFiledEmpty();
            }
        }
        /**
         * Maps one MediaStore audio row onto an item. The locals absolutePath, objectId and
         * albumId hide fields of the same name, so only the this.-qualified assignments reach the
         * item. The object id is derived from the file path with Sys.generateContentId. genreMap
         * is keyed by the MediaStore id and albumArtMap by the numeric album id, boxed to Long.
         */
        public void parseLocalFromCursor(Cursor c, long psnId, HashMap<Long, String> albumArtMap, 
                                        HashMap<Long, String> genreMap) {
            String absolutePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            String objectId = Sys.generateContentId(absolutePath);
            
            localId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            this.objectId = objectId;
            this.cloudPCId = psnId;
            long albumId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
            this.collectionId = String.valueOf(albumId);
            this.mediaSource = 1;
            this.source = 1;
            this.localOriginalPath = absolutePath;
            this.localCopyPath = absolutePath;
            this.title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
            this.albumName = Sys.preventNullString(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)), "");
            // The size comes from File.length. The MediaStore size is used only if creating or
            // measuring the File throws.
            try {
                this.fileSize = new File(absolutePath).length();
            } catch (Exception e) {
                this.fileSize = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
            }
            // Upper-cased extension from getFileExtension. A path without a dot gives an empty
            // format.
            this.fileFormat = getFileExtension(absolutePath).toUpperCase();
            // DATE_ADDED and DATE_MODIFIED are in seconds, hence the * 1000. Formatting with
            // yyyyMMddHHmmss in the default time zone and parsing the text back gives a 14-digit
            // number whose digit groups are year, month, day, hour, minute and second. dateTime is
            // stored in that form here.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            this.dateTime = Long.parseLong(sdf.format(new Date(c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)) * 1000)));
            this.dateTimeUpdated = Long.parseLong(sdf.format(new Date(c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)) * 1000)));
            this.artist = Sys.preventNullString(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)), "");
            this.albumId = collectionId;
            this.albumArtist = this.artist;
            int trackNum = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
            String disc = "";
            // Only values above 1000 are split: 2005 gives disc "2" and track 5. A value of
            // exactly 1000 stays track 1000 with an empty disc.
            if (trackNum > MEDIA_STORE_DISC_OFFSET) {
                disc = String.valueOf(trackNum / MEDIA_STORE_DISC_OFFSET);
                trackNum = trackNum % MEDIA_STORE_DISC_OFFSET;
            }
            this.trackNumber = trackNum;
            // The genre comes from genreMap by MediaStore id. A missing entry gives null, which
            // checkNecessaryFiledEmpty then turns into Others.
            this.genre = genreMap.get(localId);
            // MediaStore duration is in milliseconds. 215400 becomes 215 seconds, and the
            // remainder is dropped.
            this.durationSec = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)) / 1000;
            this.composer = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER));

            this.disc = disc;
            this.year = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR));
            this.localArtPath = albumArtMap.get(albumId);
            checkNecessaryFiledEmpty();
        }
        public ContentValues getUpdateContentValues() {
            ContentValues values = new ContentValues();
            setupUpdateContentValues(values);
            return values;
        }
        /**
         * Values that refresh only the local side of an existing row after a MediaStore scan.
         * local_id is written only when positive, so 0 never overwrites a stored id.
         */
        public ContentValues getLocalInfoUpdateValues() {
            ContentValues values = new ContentValues();
            if (localId > 0) {
                values.put(MusicCloudMediaColumns.LOCAL_ID, localId);
            }
            if (localOriginalPath != null) {
                values.put(CloudMediaColumnsBase.LOCAL_ORIGINAL_PATH, localOriginalPath);
            } else {
                values.putNull(CloudMediaColumnsBase.LOCAL_ORIGINAL_PATH);
            }
            if (localCopyPath != null) {
                values.put(CloudMediaColumnsBase.LOCAL_COPY_PATH, localCopyPath);
            } else {
                values.putNull(CloudMediaColumnsBase.LOCAL_COPY_PATH);
            }
            values.put(CloudMediaColumnsBase.DIRECTION, direction);
            values.put(CloudMediaColumnsBase.STATUS, status);
            return values;
        }
        /**
         * Insert values add object id, cloud PC id, the local paths, direction and status to the
         * shared columns. local_id is added through setupUpdateContentValues when it is positive.
         */
        public ContentValues getInsertContentValues() {
            ContentValues values = new ContentValues();
            if (objectId != null) {
                values.put(CloudMediaColumnsBase.OBJECT_ID, objectId);
            }
            values.put(CloudMediaColumnsBase.CLOUD_PC_ID, cloudPCId);
            if (localCopyPath != null) {
                values.put(CloudMediaColumnsBase.LOCAL_COPY_PATH, localCopyPath);
            }
            values.put(CloudMediaColumnsBase.DIRECTION, direction);
            values.put(CloudMediaColumnsBase.STATUS, status);
            if (localOriginalPath != null) {
                values.put(CloudMediaColumnsBase.LOCAL_ORIGINAL_PATH, localOriginalPath);
            }
            setupUpdateContentValues(values);
            return values;
        }
        /**
         * Unlike the photo and video versions, this also writes source every time, and local_id
         * whenever it is positive. Cloud metadata updates therefore also set the source column
         * from the item.
         */
        private void setupUpdateContentValues(ContentValues values) {
            setupUpdateContentValuesBase(values);
            if (artist != null) {
                values.put(MusicCloudMediaColumns.ARTIST, artist);
            } else {
                values.putNull(MusicCloudMediaColumns.ARTIST);
            }
            if (albumId != null) {
                values.put(MusicCloudMediaColumns.ALBUM_ID, albumId);
            } else {
                values.putNull(MusicCloudMediaColumns.ALBUM_ID);
            }
            if (albumArtist != null) {
                values.put(MusicCloudMediaColumns.ALBUM_ARTIST, albumArtist);
            } else {
                values.putNull(MusicCloudMediaColumns.ALBUM_ARTIST);
            }
            values.put(MusicCloudMediaColumns.TRACK_NUMBER, trackNumber);
            if (genre != null) {
                values.put(MusicCloudMediaColumns.GENRE, genre);
            } else {
                values.putNull(MusicCloudMediaColumns.GENRE);
            }
            values.put(MusicCloudMediaColumns.DURATION_SEC, durationSec);
            if (checksum != null) {
                values.put(MusicCloudMediaColumns.CHECKSUM, checksum);
            } else {
                values.putNull(MusicCloudMediaColumns.CHECKSUM);
            }
            values.put(MusicCloudMediaColumns.LENGTH, length);
            if (composer != null) {
                values.put(MusicCloudMediaColumns.COMPOSER, composer);
            } else {
                values.putNull(MusicCloudMediaColumns.COMPOSER);
            }
            if (disc != null) {
                values.put(MusicCloudMediaColumns.DISC_NUMBER, disc);
            } else {
                values.putNull(MusicCloudMediaColumns.DISC_NUMBER);
            }
            if (year != null) {
                values.put(MusicCloudMediaColumns.YEAR, year);
            } else {
                values.putNull(MusicCloudMediaColumns.YEAR);
            }
            if (localArtPath != null) {
                values.put(MusicCloudMediaColumns.LOCAL_ART_PATH, localArtPath);
            } else {
                values.putNull(MusicCloudMediaColumns.LOCAL_ART_PATH);
            }
            values.put(MusicCloudMediaColumns.SOURCE, source);
            if (localId > 0) {
                values.put(MusicCloudMediaColumns.LOCAL_ID, localId);
            }
        }
        public boolean needUpdate(MCAMetadataQueryObject obj) {
            long metaDateTimeUpdated = obj.getCdo().getMusicTrack().getDateTimeUpdated();
            return (dateTimeUpdated != metaDateTimeUpdated);
        }
        
        /**
         * Decides whether a locally scanned counterpart should be written over this stored row.
         * For source 2 it does so when the row is not uploading and either has no local id or has
         * a local original path that differs, ignoring case, from localItem's. For source 1 it
         * always does, and for any other source it never does. localItem.localOriginalPath must be
         * non-null when the source-2 branch compares it.
         */
        public boolean needUpdate(MusicCloudMediaItem localItem) {
            boolean ret = false;
            if(source == 2) {
                if(direction != DIRECTION_UPLOAD) {
                    if(localId == 0) {
                        ret = true;
                    } else if(!localItem.localOriginalPath.equalsIgnoreCase(localOriginalPath)) {
                        ret = true;
                    }
                }
            } else if (source == 1) {
                // from local
                ret = true;
            }
            return ret;
        }

        /**
         * albumIdList maps a collection id to a replacement album id. With the map {7: a7} and
         * collectionId 7, albumId becomes a7. With no entry albumId is kept, and if it is still
         * null it falls back to the collection id.
         */
        public void appendAlbumId(HashMap<String, String> albumIdList) {
            String newAlbumId;
            if (collectionId != null) {
                newAlbumId = albumIdList.get(collectionId);
                if (newAlbumId != null) {
                    albumId = newAlbumId;
                }
            }
            if (albumId == null) {
                albumId = collectionId;
            }
        }
        
        /**
         * Replaces a null or empty album name, album artist, artist or genre with Others. Every
         * parse or clone path calls it last, so these four fields are never empty afterwards.
         */
        private void checkNecessaryFiledEmpty() {
            if (this.albumName == null || "".equals(this.albumName)) {
                this.albumName = DEFAULT_COLLECTION_NAME;
            }
            if (this.albumArtist == null || "".equals(this.albumArtist)) {
                this.albumArtist = DEFAULT_COLLECTION_NAME;
            }
            if (this.artist == null || "".equals(this.artist)) {
                this.artist = DEFAULT_COLLECTION_NAME;
            }
            if (this.genre == null || "".equals(this.genre)) {
                this.genre = DEFAULT_COLLECTION_NAME;
            }
        }
    }

    /**
     * Names for the remote-files upload_queue table, whose URI is the fixed
     * REMOTEFILES_CLOUD_MEDIA_CONTENT_URI returned for app type 3.
     */
    public static class RemoteFilesCloudMediaTable {
        public static String TABLE_NAME_UPLOAD_QUEUE = "upload_queue";

        /**
         * The ordinals follow the same order as the twelve column constants below, from _id at 0
         * to device_name at 11.
         */
        public static enum RemoteFilesCloudMediaColumnsIdx {
            ID_IDX,
            OBJECT_ID_IDX,
            FILE_NAME_IDX,
            CUR_DIR_IDX,
            DATE_LOCAL_IDX,
            SIZE_IDX,
            DEVICE_ID_IDX,
            STATUS_IDX,
            OPER_PATH_IDX,
            REQUEST_ID_IDX,
            DATA_SOURCE_IDX,
            DEVICE_NAME_IDX
        }
        public static class RemoteFilesCloudMediaColumns {
            public static final String ID = "_id";
            public static final String OBJECT_ID = "object_id";
            public static final String FILE_NAME = "file_name";
            public static final String CUR_DIR = "cur_directory";
            public static final String DATE_LOCAL = "date_local";
            public static final String SIZE = "size";
            public static final String DEVICE_ID = "device_id";
            public static final String STATUS = "status";
            public static final String OPER_PATH = "path";
            public static final String REQUEST_ID = "request_id";
            public static final String DATA_SOURCE = "data_source";
            public static final String DEVICE_NAME = "device_name";

        }
    }

    /**
     * Column names and schema for picstream tables. Both comp_Id and object_id are UNIQUE. The
     * defaults for direction and status are the same as in the cloud item schema.
     */
    public static class PicStreamColumnsBase {
        public static final String ID = BaseColumns._ID;
        public static final String COMP_ID = "comp_Id";
        public static final String OBJECT_ID = "object_id";
        public static final String TITLE = "title";
        public static final String ALBUM_NAME = "album_name";
        public static final String FILE_SIZE = "file_size";
        public static final String DATE_TIME = "date_time";
        public static final String FILE_FORMAT = "file_format";
        public static final String THUMBNAIL_URL = "thumbnail_url";
        public static final String FULL_RESOLUTION_URL = "full_resolution_url";
        public static final String LOW_RESOLUTION_URL = "low_resolution_url";
        public static final String DATE_TIME_UPDATED = "date_time_updated";
        public static final String ORIGINAL_DEVICE_ID = "original_device_id";
        public static final String LOCAL_COPY_PATH = "local_copy_path";
        public static final String DIRECTION = "direction";
        public static final String STATUS = "status";
        public static final String IS_DELETED = "is_deleted";
        public static final String DATE_FILTER = "date_filter";
        public static final String REQUEST_ID = "request_id";

        /**
         * Picstream schema. is_deleted defaults to 0 and is set to 1 by the soft-delete helpers
         * below. This class builds no indexes for this table.
         */
        public static final String CREATE_PICSTREAM_COLUMN = ID +" INTEGER PRIMARY KEY"
                                                             +", "+ COMP_ID +" TEXT UNIQUE"
                                                             +", "+ OBJECT_ID +" TEXT UNIQUE"
                                                             +", "+ TITLE +" TEXT"
                                                             +", "+ ALBUM_NAME +" TEXT"
                                                             +", "+ FILE_SIZE +" INTEGER"
                                                             +", "+ DATE_TIME +" INTEGER"
                                                             +", "+ FILE_FORMAT +" TEXT"
                                                             +", "+ THUMBNAIL_URL +" TEXT"
                                                             +", "+ FULL_RESOLUTION_URL +" TEXT"
                                                             +", "+ LOW_RESOLUTION_URL +" TEXT"
                                                             +", "+ DATE_TIME_UPDATED +" INTEGER"
                                                             +", "+ ORIGINAL_DEVICE_ID +" INTEGER"
                                                             +","+ LOCAL_COPY_PATH + " TEXT"
                                                             +", "+ DIRECTION + " INTEGER" +" DEFAULT 0"
                                                             +", "+ STATUS + " INTEGER" +" DEFAULT 33"
                                                             +", "+ IS_DELETED + " INTEGER" +" DEFAULT 0"
                                                             +", "+ DATE_FILTER +" TEXT"
                                                             +", "+ REQUEST_ID +" TEXT";
       
        /**
         * Returns an empty string instead of SQL for a null or empty table name, and the other
         * createTableSql methods do the same.
         */
        public static String createTableSql(String tableName) {
            String result = "";
            if (tableName != null && tableName.length() != 0) {
                result = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + CREATE_PICSTREAM_COLUMN +" )";
            }
            return result;
        }
    }
   
    /**
     * Columns shared by the music, video and photo item tables. Each type's createTableSql starts
     * with CREATE_BASE_COLUMN and adds its own columns after it.
     */
    public static class CloudMediaColumnsBase {
        public static final String ID = BaseColumns._ID;
        public static final String OBJECT_ID = "object_id";                     // UNIQUE
        public static final String CLOUD_PC_ID = "cloud_pc_id_ref";             // INTEGER
        public static final String COLLECTION_ID = "collection_id_ref";         // TEXT
        public static final String MEDIA_SOURCE = "media_source";               // INTEGER
        public static final String ABSOLUTE_PATH = "absolute_path";             // TEXT
        public static final String TITLE = "title";                             // TEXT
        public static final String ALBUM_NAME = "album_name";                   // TEXT
        public static final String FILE_SIZE = "file_size";                     // INTEGER
        public static final String DATE_TIME = "date_time";                     // INTEGER
        public static final String FILE_FORMAT = "file_format";                 // TEXT
        public static final String DATE_TIME_UPDATED = "date_time_updated";     // INTEGER
        public static final String TOTAL_SIZE = "total_size";                   // INTEGER
        public static final String LOCAL_COPY_PATH = "local_copy_path";         // TEXT
        public static final String DIRECTION = "direction";                     // INTEGER
        public static final String STATUS = "status";                           // INTEGER
        public static final String LOCAL_ORIGINAL_PATH = "local_original_path"; // TEXT
        public static final String HASH_CODE = "hash_code";                     // TEXT
        public static final String DOWNLOAD_ORDER = "download_order";           // INTEGER
        public static final String IS_DELETED = "is_deleted";                   // INTEGER
        public static final String REQUEST_ID = "request_id";                   // TEXT
        
        /**
         * direction defaults to 0 (DIRECTION_NONE) and status to 33 (STATUS_NONE), the same
         * starting values the item classes use.
         */
        public static final String CREATE_BASE_COLUMN = ID +" INTEGER PRIMARY KEY"+
                                                        ", "+ OBJECT_ID +" TEXT UNIQUE"+        /* To be unique */
                                                        ", "+ CLOUD_PC_ID +" INTEGER"+
                                                        ", "+ COLLECTION_ID +" TEXT"+
                                                        ", "+ MEDIA_SOURCE +" INTEGER"+
                                                        ", "+ ABSOLUTE_PATH +" TEXT"+
                                                        ", "+ TITLE +" TEXT"+
                                                        ", "+ ALBUM_NAME +" TEXT"+
                                                        ", "+ FILE_SIZE +" INTEGER"+
                                                        ", "+ DATE_TIME +" INTEGER"+
                                                        ", "+ FILE_FORMAT +" TEXT"+
                                                        ", "+ DATE_TIME_UPDATED +" INTEGER"+
                                                        ", "+ TOTAL_SIZE +" INTEGER"+
                                                        ", "+ LOCAL_COPY_PATH +" TEXT"+
                                                        ", "+ DIRECTION +" INTEGER"+" DEFAULT 0"+
                                                        ", "+ STATUS +" INTEGER"+" DEFAULT 33"+
                                                        ", "+ LOCAL_ORIGINAL_PATH +" TEXT"+
                                                        ", "+ HASH_CODE +" TEXT"+
                                                        ", "+ DOWNLOAD_ORDER +" INTEGER"+" DEFAULT 0"+
                                                        ", "+ IS_DELETED +" INTEGER"+" DEFAULT 0"+
                                                        ", "+ REQUEST_ID +" TEXT";
        
        /**
         * Creates five indexes on an item table: _id, object_id, collection_id_ref, status and
         * (collection_id_ref, status). The pin_count index is used only for collection tables. A
         * null database or an empty name does nothing.
         */
        public static void createIndexSql(SQLiteDatabase db, String tableName) {
            if(db != null && tableName != null && tableName.length() > 0) {
                db.execSQL(String.format(CREATE_INDEX_ID_SQL, tableName));
                db.execSQL(String.format(CREATE_INDEX_OBJECTID_SQL, tableName));
                db.execSQL(String.format(CREATE_INDEX_COLLECTIONID_SQL, tableName));
                db.execSQL(String.format(CREATE_INDEX_STATUS_SQL, tableName));
                db.execSQL(String.format(CREATE_INDEX_COLLECTIONID_STATUS_SQL, tableName));
            }
        }
        /**
         * Drops the same five indexes by name, so it needs the same table name that was used when
         * they were created.
         */
        public static void deleteIndexSql(SQLiteDatabase db, String tableName) {
            if(db != null && tableName != null && tableName.length() > 0) {
                db.execSQL(String.format(DELETE_INDEX_ID_SQL, tableName));
                db.execSQL(String.format(DELETE_INDEX_OBJECTID_SQL, tableName));
                db.execSQL(String.format(DELETE_INDEX_COLLECTIONID_SQL, tableName));
                db.execSQL(String.format(DELETE_INDEX_STATUS_SQL, tableName));
                db.execSQL(String.format(DELETE_INDEX_COLLECTIONID_STATUS_SQL, tableName));
            }
        }
    }
   
    /**
     * Photo item schema: the base columns plus photo, picstream and local columns. local_id is
     * UNIQUE, but SQLite allows several NULLs in a UNIQUE column, so rows without a local id do
     * not conflict.
     */
    public static class PhotoCloudMediaTable {
        public static final String[] PROJECTION_ORIENTATION = new String[] { PhotoCloudMediaColumns.ORIENTATION };
        public static final int MEDIA_TYPE_PHOTO = 0;
        public static final int MEDIA_TYPE_VIDEO = 1;

        public static class PhotoCloudMediaColumns extends CloudMediaColumnsBase {
            public static final String THUMBNAIL = "thumbnail";
            public static final String DIMENSIONS = "dimensions";
            public static final String ORIENTATION = "orientation";
            public static final String MEDIA_TYPE = "media_type";
            public static final String DATE_FILTER = "date_filter";
            public static final String SPECIAL_FORMAT_FLAG = "special_format_flag";
            public static final String PICSTREAM_TITLE = "picstream_title";

            public static final String COMP_ID = "comp_id"; //Picstream composite id
            public static final String THUMBNAIL_URL = "thumbnail_url"; //Picstream thumbnail url
            public static final String FULL_RESOLUTION_URL = "full_resolution_url"; //Picstream full resolution url
            public static final String LOW_RESOLUTION_URL = "low_resolution_url"; //Picstream low resolution url
            public static final String ORIGINAL_DEVICE_ID = "original_device_id"; //Picstream original device ID
            
            public static final String LOCAL_ID = "local_id";
            public static final String SOURCE = "source";

        }
        /**
         * media_type defaults to MEDIA_TYPE_PHOTO and orientation to 0, so a row inserted without
         * them counts as an unrotated photo in the aggregation query.
         */
        public static String createTableSql(String tableName) {
            String result = "";
            if (tableName != null && tableName.length() != 0) {
                result = "CREATE TABLE IF NOT EXISTS "+ tableName
                                               +" ("+ CloudMediaColumnsBase.CREATE_BASE_COLUMN
                                               +", "+ PhotoCloudMediaColumns.THUMBNAIL +" TEXT"
                                               +", "+ PhotoCloudMediaColumns.DIMENSIONS +" TEXT"
                                               +", "+ PhotoCloudMediaColumns.ORIENTATION +" INTEGER"+" DEFAULT 0"
                                               +", "+ PhotoCloudMediaColumns.MEDIA_TYPE +" INTEGER"+" DEFAULT "+ MEDIA_TYPE_PHOTO
                                               +", "+ PhotoCloudMediaColumns.DATE_FILTER +" INTEGER"
                                               +", "+ PhotoCloudMediaColumns.SPECIAL_FORMAT_FLAG +" INTEGER DEFAULT 0"
                                               +", "+ PhotoCloudMediaColumns.COMP_ID +" TEXT"
                                               +", "+ PhotoCloudMediaColumns.PICSTREAM_TITLE +" TEXT"
                                               +", "+ PhotoCloudMediaColumns.THUMBNAIL_URL +" TEXT"
                                               +", "+ PhotoCloudMediaColumns.FULL_RESOLUTION_URL +" TEXT"
                                               +", "+ PhotoCloudMediaColumns.LOW_RESOLUTION_URL +" TEXT"
                                               +", "+ PhotoCloudMediaColumns.ORIGINAL_DEVICE_ID +" TEXT"
                                               +", "+ PhotoCloudMediaColumns.LOCAL_ID +" INTEGER UNIQUE"
                                               +", "+ PhotoCloudMediaColumns.SOURCE +" INTEGER DEFAULT 0"
                                               +")";
            }
            return result;
        }
    }

    /**
     * Video item schema: the base columns plus duration_sec.
     */
    public static class VideoCloudMediaTable {
        public static class VideoCloudMediaColumns extends CloudMediaColumnsBase {
            public static final String DURATION_SEC = "duration_sec";
        }        
        public static String createTableSql(String tableName) {
            String result = "";
            if (tableName != null && tableName.length() != 0) {
                result = "CREATE TABLE IF NOT EXISTS "+ tableName
                                               +" ("+ CloudMediaColumnsBase.CREATE_BASE_COLUMN
                                               +", "+ VideoCloudMediaColumns.DURATION_SEC +" INTEGER"
                                               +")";
            }
            return result;
        }
    }

    public static class MusicCloudMediaTable {
        /**
         * These index templates have no IF NOT EXISTS, so MusicCloudMediaTable.createIndexSql
         * throws an SQLException if the indexes already exist. It must run only once per table.
         */
        private static final String CREATE_INDEX_ARTIST_SQL = "CREATE INDEX ids_artist_%1$s ON %1$s("+ MusicCloudMediaColumns.ARTIST +")";
        private static final String CREATE_INDEX_GENRE_SQL = "CREATE INDEX ids_genre_%1$s ON %1$s("+ MusicCloudMediaColumns.GENRE +")";
        private static final String CREATE_INDEX_ARTIST_STATUS_SQL = "CREATE INDEX ids_artist_status_%1$s ON %1$s("+ MusicCloudMediaColumns.ARTIST + ", " + CloudMediaColumnsBase.STATUS + ")";
        private static final String CREATE_INDEX_GENRE_STATUS_SQL = "CREATE INDEX ids_genre_status_%1$s ON %1$s("+ MusicCloudMediaColumns.GENRE + ", " + CloudMediaColumnsBase.STATUS + ")";

        public static class MusicCloudMediaColumns extends CloudMediaColumnsBase {
            public static final String ARTIST = "artist";
            public static final String ALBUM_ID = "album_id_ref";
            public static final String ALBUM_ARTIST = "album_artist";
            public static final String TRACK_NUMBER = "track_number";
            public static final String GENRE = "genre";
            public static final String DURATION_SEC = "duration_sec";
            public static final String CHECKSUM = "checksum";
            public static final String LENGTH = "length";
            public static final String LAST_PLAY_TIME = "last_play_time";
            public static final String PLAY_COUNT = "play_count";
            public static final String PLAY_ORDER = "play_order";

            public static final String COMPOSER = "composer";
            public static final String DISC_NUMBER = "disc_number";
            public static final String YEAR = "year";

            public static final String LOCAL_ID = "local_id";
            public static final String SOURCE = "source";
            public static final String LOCAL_ART_PATH = "local_art_path";

        }
       
        /**
         * Music schema. local_id is UNIQUE, which lets only one row link to each MediaStore id.
         * play_order defaults to 0.
         */
        public static String createTableSql(String tableName) {
            String result = "";
            if (tableName != null && tableName.length() != 0) {
                result = "CREATE TABLE IF NOT EXISTS "+ tableName
                                               +" ("+ CloudMediaColumnsBase.CREATE_BASE_COLUMN
                                               +", "+ MusicCloudMediaColumns.ARTIST +" TEXT"
                                               +", "+ MusicCloudMediaColumns.ALBUM_ID +" TEXT"
                                               +", "+ MusicCloudMediaColumns.ALBUM_ARTIST +" TEXT"
                                               +", "+ MusicCloudMediaColumns.TRACK_NUMBER +" INTEGER"
                                               +", "+ MusicCloudMediaColumns.GENRE +" TEXT"
                                               +", "+ MusicCloudMediaColumns.DURATION_SEC +" INTEGER"
                                               +", "+ MusicCloudMediaColumns.CHECKSUM +" TEXT"
                                               +", "+ MusicCloudMediaColumns.LENGTH +" INTEGER"
                                               +", "+ MusicCloudMediaColumns.LAST_PLAY_TIME +" INTEGER"
                                               +", "+ MusicCloudMediaColumns.PLAY_COUNT +" INTEGER"
                                               +", "+ MusicCloudMediaColumns.PLAY_ORDER +" INTEGER"+" DEFAULT 0"
                                               +","+ MusicCloudMediaColumns.COMPOSER +" TEXT"
                                               +", "+ MusicCloudMediaColumns.DISC_NUMBER +" TEXT"
                                               +", "+ MusicCloudMediaColumns.YEAR +" TEXT"
                                               +","+ MusicCloudMediaColumns.LOCAL_ID +" INTEGER UNIQUE"
                                               +", "+ MusicCloudMediaColumns.SOURCE +" INTEGER DEFAULT 0"
                                               +","+ MusicCloudMediaColumns.LOCAL_ART_PATH +" TEXT"
                                               +")";
            }
            return result;
        }
       
        /**
         * Adds only the four music indexes on artist and genre, alone and paired with status. The
         * base item indexes come from CloudMediaColumnsBase.createIndexSql, not from this method.
         */
        public static void createIndexSql(SQLiteDatabase db, String tableName) {
            if(db != null && tableName != null && tableName.length() > 0) {
                db.execSQL(String.format(CREATE_INDEX_ARTIST_SQL, tableName));
                db.execSQL(String.format(CREATE_INDEX_GENRE_SQL, tableName));
                db.execSQL(String.format(CREATE_INDEX_ARTIST_STATUS_SQL, tableName));
                db.execSQL(String.format(CREATE_INDEX_GENRE_STATUS_SQL, tableName));
            }
        }
    }

    /**
     * Many-to-many link between photo object ids and collection ids. The schema has no UNIQUE
     * constraint, so one photo can belong to several collections. The aggregation query joins this
     * table to the item table on object_id.
     */
    public static class PhotoRelationTable {
        public static class PhotoRelationColumns {
            public static final String ID = BaseColumns._ID;
            public static final String OBJECT_ID = "object_id";
            public static final String COLLECTION_ID = "collection_id_ref";
            public static final String CLOUD_PC_ID = "cloud_pc_id_ref";
        }
        public static String createTableSql(String tableName) {
            String result = "";
            if (tableName != null && tableName.length() != 0) {
                result = "CREATE TABLE IF NOT EXISTS "+ tableName
                                               + " (" + PhotoRelationColumns.ID +" INTEGER PRIMARY KEY"
                                               + ", " + PhotoRelationColumns.OBJECT_ID +" TEXT"
                                               + ", " + PhotoRelationColumns.COLLECTION_ID +" TEXT"
                                               + ", " + PhotoRelationColumns.CLOUD_PC_ID +" INTEGER"
                                               + ")";
            }
            return result;
        }
    }
   
    /**
     * Columns shared by collection tables. The date column is named col_date_time here, not
     * date_time as in the item tables. The pin_* columns hold the values aggregated from the
     * status-8 subset of items.
     */
    public static class CollectionColumnsBase {

        public static final String ID = BaseColumns._ID;
        public static final String CLOUD_PC_ID = "cloud_pc_id_ref";
        public static final String COLLECTION_ID = "collection_id_ref";
        public static final String MEDIA_SOURCE = "media_source";
        public static final String TITLE = "title";
        public static final String SORT_TYPE = "sort_type";
        public static final String STATUS = "status";
        public static final String THUMB_REF = "thumb_ref";
        public static final String PIN_THUMB_REF = "pin_thumb_ref";
        public static final String TOTAL_SIZE = "total_size";
        public static final String PIN_SIZE = "pin_size";
        public static final String COUNT = "count";
        public static final String PIN_COUNT = "pin_count";
        public static final String DATE_TIME = "col_date_time";
        public static final String PIN_DATE_TIME = "pin_col_date_time";
       
        /**
         * status defaults to 33, like the item tables, and setCollectionStatus switches it between
         * STATUS_SUCCESS and STATUS_NONE.
         */
        public static final String CREATE_BASE_COLLECTION_COLUMN =
                                ID +" INTEGER PRIMARY KEY"
                                +", "+ CLOUD_PC_ID +" INTEGER"
                                +", "+ COLLECTION_ID +" TEXT"
                                +", "+ MEDIA_SOURCE +" INTEGER"
                                +", "+ TITLE +" TEXT"
                                +", "+ SORT_TYPE +" INTEGER"
                                +", "+ STATUS +" INTEGER"+" DEFAULT 33"
                                +", "+ THUMB_REF +" TEXT"
                                +", "+ PIN_THUMB_REF +" TEXT"
                                +", "+ TOTAL_SIZE +" INTEGER"
                                +", "+ PIN_SIZE +" INTEGER"
                                +", "+ COUNT +" INTEGER"
                                +", "+ PIN_COUNT +" INTEGER"
                                +", "+ DATE_TIME +" INTEGER"
                                +", "+ PIN_DATE_TIME +" INTEGER";
        /**
         * Four collection indexes: _id, collection_id_ref, (collection_id_ref, status) and
         * (collection_id_ref, pin_count). IF NOT EXISTS lets the call be repeated safely.
         */
        public static void createIndexSql(SQLiteDatabase db, String tableName) {
            if(db != null && tableName != null && tableName.length() > 0) {
                db.execSQL(String.format(CREATE_INDEX_ID_SQL, tableName));
                db.execSQL(String.format(CREATE_INDEX_COLLECTIONID_SQL, tableName));
                db.execSQL(String.format(CREATE_INDEX_COLLECTIONID_STATUS_SQL, tableName));
                db.execSQL(String.format(CREATE_INDEX_COLLECTIONID_PINCOUNT_SQL, tableName));
            }
        }
        public static void deleteIndexSql(SQLiteDatabase db, String tableName) {
            if(db != null && tableName != null && tableName.length() > 0) {
                db.execSQL(String.format(DELETE_INDEX_ID_SQL, tableName));
                db.execSQL(String.format(DELETE_INDEX_COLLECTIONID_SQL, tableName));
                db.execSQL(String.format(DELETE_INDEX_COLLECTIONID_STATUS_SQL, tableName));
                db.execSQL(String.format(DELETE_INDEX_COLLECTIONID_PINCOUNT_SQL, tableName));
            }
        }
    }

    /**
     * Photo collection schema: the base collection columns plus orientation and video counts for
     * the full and pinned aggregates, and direction, which compareCollection reads to keep
     * collections that are uploading.
     */
    public static class PhotoCollectionTable {
        public static class PhotoCollectionColumns extends CollectionColumnsBase {
            public static final String ORIENTATION = "orientation";
            public static final String PIN_ORIENTATION = "pin_orientation";
            public static final String VIDEO_COUNT = "video_count";
            public static final String PIN_VIDEO_COUNT = "pin_video_count";
            public static final String DIRECTION = "direction";
        }
       
        public static String createTableSql(String tableName) {
            String result = "";
            if (tableName != null && tableName.length() != 0) {
                result = "CREATE TABLE IF NOT EXISTS "+ tableName
                                               + " (" + PhotoCollectionColumns.CREATE_BASE_COLLECTION_COLUMN
                                               + ", " + PhotoCollectionColumns.ORIENTATION +" INTEGER"+" DEFAULT 0"
                                               + ", " + PhotoCollectionColumns.PIN_ORIENTATION +" INTEGER"+" DEFAULT 0"
                                               + ", " + PhotoCollectionColumns.VIDEO_COUNT +" INTEGER"+" DEFAULT 0"
                                               + ", " + PhotoCollectionColumns.PIN_VIDEO_COUNT +" INTEGER"+" DEFAULT 0"
                                               + ", " + PhotoCollectionColumns.DIRECTION +" INTEGER"+" DEFAULT 0"
                                               + ")";
            }
            return result;
        }
    }

    /**
     * Registry schema and naming. Each registry row links a psn id and a category to a concrete
     * table name.
     */
    public static class PsnMediaTable {
        public static class PsnMediaTableColumns {
            public static final String ID = BaseColumns._ID;
            public static final String PSN_ID = "psn_id";
            public static final String MEDIA_TABLE_NAME = "media_table_name";
            public static final String CATEGORY = "category";
        }
       
        /**
         * Category values stored in the registry: 0 item, 1 album (collection), 2 relation and 3
         * picstream.
         */
        public static final int CATEGORY_ITEM = 0;
        public static final int CATEGORY_ALBUM = 1;
        public static final int CATEGORY_RELATION = 2;
        public static final int CATEGORY_PICSTREAM = 3;
        
        public static final String TABLE_NAME = "psn_media_table";
       
        public static final String COLLECTION_TABLE_PREFIX = "col_";
        public static final String COLLECTION_RELATION_PREFIX = "album_relation_";
        public static final String PICSTREAM_PREFIX = "picstream_";
       
        /**
         * category defaults to CATEGORY_ITEM, so a registry row inserted without a category is
         * resolved as an item table.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "+ TABLE_NAME +" ("+ PsnMediaTableColumns.ID +" INTEGER PRIMARY KEY"
                                                        +", "+ PsnMediaTableColumns.PSN_ID +" INTEGER"
                                                        +", "+ PsnMediaTableColumns.MEDIA_TABLE_NAME +" TEXT"
                                                        +", "+ PsnMediaTableColumns.CATEGORY +" INTEGER"+" DEFAULT "+ CATEGORY_ITEM
                                                        +")";
        /**
         * Builds a table name from an app prefix, a psn id and a category. For prefix photo_ and
         * psn id 12: album gives photo_col_album12, relation gives photo_album_relation_12,
         * picstream gives photo_picstream_12, and item or any unknown category gives photo_12. The
         * aggregation SQL rebuilds the relation and item forms from the psn id alone.
         */
        public static String getTableName(String prefix, String psnId, int category) {
            String name = null;
            switch (category) {
                case PsnMediaTable.CATEGORY_ALBUM:
                    name = prefix + COLLECTION_TABLE_PREFIX +"album";
                    name += psnId;
                    break;
                case PsnMediaTable.CATEGORY_RELATION:
                    name = prefix + COLLECTION_RELATION_PREFIX + psnId;
                    break;
                case PsnMediaTable.CATEGORY_PICSTREAM: 
                    name = prefix + PICSTREAM_PREFIX + psnId;
                    break;                    
                case PsnMediaTable.CATEGORY_ITEM:
                default:
                    name = prefix + psnId;
                    break;
            }
            return name;
        }
    }

    /**
     * Pin and download state of one pinned object. getPinItems fills it, and appendPinInfo copies
     * it into an item and sets delete.
     */
    public static class ObsoletePinInfo {
        public String objectId;
        public long downloadId;
        public long totalSize;
        public String targetPath;
        public boolean delete = false;
        public int status;
    }

    /**
     * Check whether there is any pin item, and remove the downloads of
     * obsolete pin items
     * @param context A context
     * @return true if no pin item exists, otherwise false
     */
    public static boolean checkPinItemEmpty(Context context) {
        // A null cursor counts as empty. The return value is set from the row count before any
        // cleanup below runs, so the cleanup never changes the answer.
        boolean ret = false;
        Uri pinItemUri = getPinItemUri(context);
        Cursor draftCur = context.getContentResolver().query(pinItemUri, new String[] { "_id" },
                                                             null, null, null);
        if (draftCur == null) {
            ret = true;
        } else {
            try {
                ret = draftCur.getCount() <= 0;
            } finally {
                draftCur.close();
            }
            if (!ret) {
                // Ageing happens in two steps. Rows whose _app_type is below 20 are stamped with
                // the current time in ms. Rows stamped more than PIN_DATA_DIRTY_TIME earlier are
                // then selected. A row stamped at time T by one call is picked up only by a later
                // call at T + 86,400,001 ms or more. Rows stamped during this call give a
                // difference of 0 and are skipped.
                long now = System.currentTimeMillis();
                ContentValues dirtyValue = new ContentValues();
                dirtyValue.put("_app_type", now);
                String whereDirtyPin = "_app_type < 20";
                context.getContentResolver().update(pinItemUri, dirtyValue, whereDirtyPin, null);
                Cursor obsoletePinCursor = context.getContentResolver()
                                                           .query(pinItemUri, new String[] { "_download_id" },
                                                            "(" + now + " - _app_type) > " + PIN_DATA_DIRTY_TIME,
                                                            null, null);
                try {
                    if (obsoletePinCursor.moveToFirst()) {
                        // For each obsolete pin, the download row with the matching id is looked
                        // up. Its target file is deleted if it exists, and the download row is
                        // removed. The pin rows themselves stay in place.
                        Uri downloadUri = getDownloadItemUri(context);
                        do {
                            long downloadId = obsoletePinCursor.getLong(
                                                    obsoletePinCursor.getColumnIndexOrThrow("_download_id"));
                            Cursor downloadCur = context.getContentResolver()
                                                         .query(downloadUri, new String[] { "_target" },
                                                                 "_id = " + downloadId, null, null);
                            if (downloadCur != null) {
                                try {
                                    if (downloadCur.moveToFirst()) {
                                        do {
                                            String filePath = downloadCur.getString(downloadCur.getColumnIndexOrThrow("_target"));
                                            if (filePath != null) {
                                                File targetFile = new File(filePath);
                                                if (targetFile.exists()) {
                                                    targetFile.delete();
                                                }
                                            }
                                            // The download row is deleted even when _target is
                                            // null, so a download without a file is still removed.
                                            context.getContentResolver()
                                                       .delete(downloadUri,
                                                                 "_id = " + downloadId, null);
                                        } while (downloadCur.moveToNext());
                                    }
                                } finally {
                                    downloadCur.close();
                                }
                            }
                        } while (obsoletePinCursor.moveToNext());
                    }
                } finally {
                    obsoletePinCursor.close();
                }
            }
        }
        return ret;
    }
   
    /**
     * Builds a map from object id to pin information by pairing each pin row with its download
     * row. Pins without a download row are left out. When pins share an object id, the later one
     * replaces the earlier entry. Several download rows for one id write into the same info
     * object, so the last one wins.
     */
    public static HashMap<String, ObsoletePinInfo> getPinItems(Context context) {
        HashMap<String, ObsoletePinInfo> pinInfoMap = new HashMap<String, ObsoletePinInfo>();
        Uri uri = getPinItemUri(context);
        Uri dmUri = getDownloadItemUri(context);
        // search for pin information
        Cursor pinCursor = context.getContentResolver().query(uri,
               new String[] { "_object_id", "_download_id" }, null, null, null);
        if (pinCursor != null) {
            try {
                if (pinCursor.moveToFirst()) {
                    do {
                        ObsoletePinInfo info = new ObsoletePinInfo();
                        info.objectId = pinCursor.getString(pinCursor.getColumnIndexOrThrow("_object_id"));
                        info.downloadId = pinCursor.getLong(pinCursor.getColumnIndexOrThrow("_download_id"));
                        // The download id is joined into the selection text. Each pin runs its own
                        // download query, so the cost grows with the number of pins.
                        Cursor dmCursor = context.getContentResolver()
                                   .query(dmUri, new String[] { "_total_size", "_target", "_status" },
                                          "_id = " + info.downloadId, null, null);
                        if (dmCursor != null) {
                            try {
                                if (dmCursor.moveToFirst()) {
                                    do {
                                        info.totalSize = dmCursor.getLong(dmCursor.getColumnIndexOrThrow("_total_size"));
                                        info.targetPath = dmCursor.getString(dmCursor.getColumnIndexOrThrow("_target"));
                                        info.status = dmCursor.getInt(dmCursor.getColumnIndexOrThrow("_status"));
                                        pinInfoMap.put(info.objectId, info);
                                    } while (dmCursor.moveToNext());
                                }
                            } finally {
                                dmCursor.close();
                            }
                        }

                    } while (pinCursor.moveToNext());
                }
            } finally {
                pinCursor.close();
            }
        }
        return pinInfoMap;
    }
    
    /**
     * Builds a content URL for the given proxy port. The options segment repeats the object id and
     * adds the extension, so id abc with jpg gives abc.jpg. A port of -1 is logged and gives an
     * empty string.
     */
    public static String getContentUrl(String cloudPCIdHex, int proxyAgentPort, String encodedObjectId, String contentExt) {
        String result = "";
        StringBuilder urlBuilder = new StringBuilder();
        if (proxyAgentPort != -1) {
            urlBuilder.append(encodedObjectId);
            urlBuilder.append(".");
            urlBuilder.append(contentExt);
            String content = getUrl(cloudPCIdHex, encodedObjectId, String.valueOf(proxyAgentPort), URLFLAG_CONTENT, urlBuilder.toString());
            result = content != null ? content : "";
        } else {
            Log.e(TAG, "proxy agent port is invalid");
        }
        return result;
    }
   
    /**
     * Thumbnail URLs carry the collection id Base64-encoded without line breaks (NO_WRAP), then a
     * slash and the file extension. A port of -1 gives an empty string.
     */
    public static String getThumbUrl(String cloudPCIdHex, int proxyAgentPort, String encodedObjectId,
                                      String collectionId, String fileExtension) {
        String result = "";
        if (proxyAgentPort != -1) {
            String base64Cid = Base64.encodeToString(collectionId.getBytes(), Base64.NO_WRAP);
            String thumbnail = getUrl(cloudPCIdHex, encodedObjectId, String.valueOf(proxyAgentPort),
                                                     URLFLAG_THUMBNAIL, base64Cid + "/" + fileExtension);
            result = thumbnail != null ? thumbnail : "";
        } else {
            Log.e(TAG, "proxy agent port is invalid");
        }
        return result;
    }
   /**
    * Joins the loopback prefix, the port, /mm/, the device id hex, c or t, the object id and, when
    * options is non-null, the options as path segments. For port 8080, device 1a2b, the content
    * flag, object abc and options abc.jpg, the text after the prefix is
    * 8080/mm/1a2b/c/abc/abc.jpg.
    */
   private static String getUrl(String deviceIdHex, String base64EncodedObjectId, String port,
                                      int urlFlag, String options) {
        StringBuilder urlBuilder = new StringBuilder();
        String urlType = (urlFlag == URLFLAG_CONTENT) ? "c" : "t";
       
        urlBuilder.append(URL_PREFIX);
        urlBuilder.append(port);
        urlBuilder.append(URL_INFIX);
        urlBuilder.append(deviceIdHex);
        urlBuilder.append("/");
        urlBuilder.append(urlType);
        urlBuilder.append("/");
        urlBuilder.append(base64EncodedObjectId);
        if(options != null) {
            urlBuilder.append("/");
            urlBuilder.append(options);
        }
        return urlBuilder.toString();
    }
    
    /**
     * Rewrites the port of a URL built by getUrl when it differs from proxyAgentPort, and keeps
     * the rest of the URL. Input with a port of -1, a null or empty URL, or a different prefix is
     * logged and returned unchanged.
     */
    public static String replaceProxyAgentPort(String url, int proxyAgentPort) {
        if(proxyAgentPort != -1 && url != null && url.length() > 0 
            && url.startsWith(URL_PREFIX)) {
            // The search for the first slash starts at index 16, the colon that ends the
            // 17-character prefix. For text continuing 8080/mm/... the slash is at 21 and the port
            // text is 8080. A missing slash gives -1, which the check below rejects.
            int slashPosition = url.indexOf("/", URL_PREFIX.length() - 1);
            if(slashPosition >= URL_PREFIX.length()) {
                String port = url.substring(URL_PREFIX.length(), slashPosition);
                // A non-numeric or empty port segment makes Integer.valueOf throw
                // NumberFormatException, and nothing here catches it.
                if(proxyAgentPort != Integer.valueOf(port)) {
                    url = URL_PREFIX + String.valueOf(proxyAgentPort) + url.substring(slashPosition);
                    L.i(TAG, "replace port: " + port + " with new port: " + proxyAgentPort);
                } else {
                    L.i(TAG, "current port: " + port + ", sProxyAgentPort: " + proxyAgentPort);
                }
            } else {
                L.e(TAG, "url: " + url + ", slashPosition: " + slashPosition);
            }
        } else {
            L.e(TAG, "url: " + url + ", sProxyAgentPort: " + proxyAgentPort);
        }
        return url;
    }
    
    /**
     * Removes the item table for the fixed MY_CLOUDPC_ID, photo_999999. The loop stops at the
     * first non-empty registry name. Collection, relation and picstream tables for that id are
     * left alone.
     */
    public static void deleteNoCloudPCMediaDB(Context context) {
        Uri uri = PHOTO_CLOUD_MEDIA_CONTENT_URI;
        String name = null;
        String selection = PsnMediaTable.PsnMediaTableColumns.MEDIA_TABLE_NAME + "='photo_999999'";

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(uri, new String[] { PsnMediaTable.PsnMediaTableColumns.MEDIA_TABLE_NAME },
                selection, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        int index = c.getColumnIndex(PsnMediaTable.PsnMediaTableColumns.MEDIA_TABLE_NAME);
                        name = c.getString(index);
                    } while ((name == null || name.isEmpty()) && c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        if (name != null && !name.isEmpty()) {
            // Registry rows are deleted before the table is dropped. The drop goes through query
            // with the raw-statement sort marker, since ContentResolver has no call for executing
            // SQL.
            cr.delete(uri, selection, null);
            // the sort order argument marks the selection as a raw SQL statement for the provider
            cr.query(uri, null, String.format(DROP_MEDIA_TABLE, name), null, "4aeb5860587c4d67aa45bd0d1d213752f4c08d307f46b84767caa92b81dd6b15");
        }
    }
    
    /**
     * Drops every table registered for the current app type. Names are collected first because the
     * registry rows that hold them are deleted next, and each table is then dropped through a raw
     * query. Unsupported types return without changing anything.
     */
    public static void cleanUpCloudMediaDB(Context context) {
        Uri uri = null;
        ArrayList<String> nameList = new ArrayList<String>();
        int appType = Sys.getAcerCloudAppType(context.getApplicationInfo());
        switch (appType) {
            case 2: // photo
                uri = PHOTO_CLOUD_MEDIA_CONTENT_URI;
                break;
            case 1: // video
                uri = VIDEO_CLOUD_MEDIA_CONTENT_URI;
                break;
            case 0: // music
                uri = MUSIC_CLOUD_MEDIA_CONTENT_URI;
                break;
            default: {// Unsupported app
                L.e(TAG, "invalid application type");
                return;
            }
        }

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(uri, new String[] { PsnMediaTable.PsnMediaTableColumns.MEDIA_TABLE_NAME },
                            null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        int index = c.getColumnIndex(PsnMediaTable.PsnMediaTableColumns.MEDIA_TABLE_NAME);
                        String name = c.getString(index);
                        if (name != null && name.length() != 0) {
                            nameList.add(name);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        // A null selection deletes every registry row of this provider. The drops below use the
        // names collected before this point.
        cr.delete(uri, null, null);
        for (String name : nameList) {
            cr.query(uri, null, String.format(DROP_MEDIA_TABLE, name),
                         null, "4aeb5860587c4d67aa45bd0d1d213752f4c08d307f46b84767caa92b81dd6b15");
        }
        nameList.clear();
    }

    /**
     * MD5 of the title followed by the decimal file size, so a title of song with size 1234 hashes
     * the text song1234.
     */
    public static String generateItemHashCode(String title, long fileSize) {
        String hashWord = title + String.valueOf(fileSize);
        return Sys.md5(hashWord);
    }
    
    /**
     * Returns the text after the last dot of the whole path, not only the file name. song.mp3
     * gives mp3, a path without a dot gives an empty string, and /a.b/song gives b/song.
     */
    private static String getFileExtension(String path) {
        String ext = "";
        int start = path.lastIndexOf(".");
        if(start != -1) {
            ext = path.substring(start + 1);
        }
        return ext;
    }

    /**
     * Builds an unquoted IN clause: _id with [3, 7] gives _id in (3, 7). An empty list gives _id
     * in ().
     */
    private static String genWhereInLong(String fieldStr, ArrayList<Long> fieldIdList) {
        StringBuilder sb = new StringBuilder();
        int idSize = 0;
        sb.append(fieldStr);
        sb.append(" in (");
        idSize = fieldIdList.size();
        for (int i = 0; i < idSize; i++) {
            sb.append(String.valueOf(fieldIdList.get(i)));
            if (i != idSize - 1) {
                sb.append(", ");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Quotes each value and doubles any single quote inside it, so O'Neil becomes 'O''Neil'. Every
     * element must be non-null, because replace is called on it.
     */
    private static String genWhereInString(String fieldStr, ArrayList<String> fieldIdList) {
        StringBuilder sb = new StringBuilder();
        int idSize = 0;
        sb.append(fieldStr);
        sb.append(" in (");
        idSize = fieldIdList.size();
        for (int i = 0; i < idSize; i++) {
            sb.append("'");
            sb.append(fieldIdList.get(i).replace("'", "''"));
            sb.append("'");

            if (i != idSize - 1) {
                sb.append(", ");
            }
        }
        sb.append(")");
        return sb.toString();
    }
    
    /**
     * Soft delete: sets is_deleted to 1 instead of removing the row. The aggregation query skips
     * such rows through its is_deleted = 0 condition. Returns the provider's update count.
     */
    public static int deleteCloudDataById(Context context, long id, Uri uri) {
        String where = CloudMediaColumnsBase.ID +"="+ id;
        ContentValues dirtyValue = new ContentValues();
        dirtyValue.put(CloudMediaColumnsBase.IS_DELETED, 1);
        return context.getContentResolver().update(uri, dirtyValue, where, null);
    }

    public static int deleteCloudDataByIds(Context context, ArrayList<Long> idList, Uri uri) {
        String where = genWhereInLong(CloudMediaColumnsBase.ID, idList);
        ContentValues dirtyValue = new ContentValues();
        dirtyValue.put(CloudMediaColumnsBase.IS_DELETED, 1);
        return context.getContentResolver().update(uri, dirtyValue, where, null);
    }

    /**
     * Removes the rows permanently, unlike the is_deleted variants, and returns the provider's
     * delete count.
     */
    public static int forceDeleteCloudDataByIds(Context context, ArrayList<Long> idList, Uri uri) {
        String where = genWhereInLong(CloudMediaColumnsBase.ID, idList);
        return context.getContentResolver().delete(uri, where, null);
    }

    /**
     * The numeric id goes into the comparison with the TEXT comp_Id column without quotes, while
     * deletePicStreamByCompIds quotes the string ids it receives.
     */
    public static int deletePicStreamByCompId(Context context, long id, Uri uri) {
        String where = PicStreamColumnsBase.COMP_ID+"="+ id;
        ContentValues dirtyValue = new ContentValues();
        dirtyValue.put(CloudMediaColumnsBase.IS_DELETED, 1);
        return context.getContentResolver().update(uri, dirtyValue, where, null);
    }

    public static int deletePicStreamByCompIds(Context context, ArrayList<String> idList, Uri uri) {
        String where = genWhereInString(PicStreamColumnsBase.COMP_ID, idList);
        ContentValues dirtyValue = new ContentValues();
        dirtyValue.put(CloudMediaColumnsBase.IS_DELETED, 1);
        return context.getContentResolver().update(uri, dirtyValue, where, null);
    }

    /**
     * Soft delete of a single row, with the object id bound as an argument rather than inlined.
     * The list variant below inlines quoted ids instead.
     */
    public static int deleteCloudDataByObjectId(Context context, String objectId, Uri uri) {
        String where = CloudMediaColumnsBase.OBJECT_ID +"=?";
        ContentValues dirtyValue = new ContentValues();
        dirtyValue.put(CloudMediaColumnsBase.IS_DELETED, 1);
        return context.getContentResolver().update(uri, dirtyValue, where, new String[] { String.valueOf(objectId) });
    }
    
    public static int forceDeleteCloudDataByObjectId(Context context, String objectId, Uri uri) {
        String where = CloudMediaColumnsBase.OBJECT_ID +"=?";
        return context.getContentResolver().delete(uri, where, new String[] { String.valueOf(objectId) });
    }
    
    public static int deleteCloudDataByObjectIds(Context context, ArrayList<String> objectIdList, Uri uri) {
        String where = genWhereInString(CloudMediaColumnsBase.OBJECT_ID, objectIdList);
        ContentValues dirtyValue = new ContentValues();
        dirtyValue.put(CloudMediaColumnsBase.IS_DELETED, 1);
        return context.getContentResolver().update(uri, dirtyValue, where, null);
    }

    public static int forceDeleteCloudDataByObjectIds(Context context, ArrayList<String> objectIdList, Uri uri) {
        String where = genWhereInString(CloudMediaColumnsBase.OBJECT_ID, objectIdList);
        return context.getContentResolver().delete(uri, where, null);
    }

    /**
     * Row model for a relation table: one link between an object and a collection.
     * cloneFromMetadata uses the same album-reference rule as PhotoCloudMediaItem, so relation and
     * item rows agree on the collection id.
     */
    public static class PhotoRelationItem {
        public long id;
        public String objectId;
        public String collectionId;
        public long cloudPCId;
        public int direction;
        public int checkCollectionExistFlag;
        
        public void parseFromCursor(Cursor cursor) {
            id = cursor.getLong(cursor.getColumnIndexOrThrow(PhotoRelationColumns.ID));
            objectId = cursor.getString(cursor.getColumnIndexOrThrow(PhotoRelationColumns.OBJECT_ID));
            collectionId = cursor.getString(cursor.getColumnIndexOrThrow(PhotoRelationColumns.COLLECTION_ID));
            cloudPCId = cursor.getLong(cursor.getColumnIndexOrThrow(PhotoRelationColumns.CLOUD_PC_ID));
            // direction is not a relation column, so every parsed row is reset to DIRECTION_NONE.
            direction = DIRECTION_NONE;
        }

        public void cloneFromMetadata(MCAMetadataQueryObject meta, long psnId) {
            if (meta.getCdo().hasPhotoItem()) {
                objectId = meta.getCdo().getObjectId();
                collectionId = meta.getCollectionId();
                if (meta.getCdo().getPhotoItem().getAlbumRef() != null) {
                    collectionId = meta.getCdo().getPhotoItem().getAlbumRef();
                }
                cloudPCId = psnId;
            }
        }

        /**
         * Only object id, collection id and cloud PC id are written, matching the relation schema.
         * direction and checkCollectionExistFlag stay in memory.
         */
        public ContentValues getInsertContentValues() {
            ContentValues values = new ContentValues();
            values.put(PhotoRelationColumns.OBJECT_ID, objectId);
            values.put(PhotoRelationColumns.COLLECTION_ID, collectionId);
            values.put(PhotoRelationColumns.CLOUD_PC_ID, cloudPCId);

            return values;
        }
    }

    /**
     * Collection row model. String fields start as empty strings, and parseFromColTable turns null
     * columns into empty strings, so compareCollection can call equals and isEmpty on them without
     * null checks. The plain fields describe all non-deleted items, and the pin_* fields describe
     * the status-8 subset.
     */
    public abstract static class BaseCollectionItem {
        public long id;
        public long cloudPCId;
        public String collectionId = "";
        public int mediaSource;
        public String title = "";
        public int sortType;
        public int status = DownloadDefines.STATUS_NONE;
        public String thumbRef = "";
        public String pinThumbRef = "";
        public long totalSize = 0;
        public long pinSize = 0;
        public int count = 0;
        public int pinCount = 0;
        public long dateTime = 0;
        public long pinDateTime = 0;
        public boolean traverseBit = false;

        /**
         * Needs every base collection column in the cursor. mediaSource, sortType and status are
         * not read, so they keep their defaults in the parsed item.
         */
        public boolean parseFromColTable(Cursor cursor) {
            boolean result = false;
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cloudPCId = cursor.getLong(cursor.getColumnIndexOrThrow(CollectionColumnsBase.CLOUD_PC_ID));
                collectionId = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(CollectionColumnsBase.COLLECTION_ID)), "");
                title = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(CollectionColumnsBase.TITLE)), "");
                dateTime = cursor.getLong(cursor.getColumnIndexOrThrow(CollectionColumnsBase.DATE_TIME));
                pinDateTime = cursor.getLong(cursor.getColumnIndexOrThrow(CollectionColumnsBase.PIN_DATE_TIME));
                totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(CollectionColumnsBase.TOTAL_SIZE));
                count = cursor.getInt(cursor.getColumnIndexOrThrow(CollectionColumnsBase.COUNT));
                pinSize = cursor.getLong(cursor.getColumnIndexOrThrow(CollectionColumnsBase.PIN_SIZE));
                pinCount = cursor.getInt(cursor.getColumnIndexOrThrow(CollectionColumnsBase.PIN_COUNT));
                thumbRef = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(CollectionColumnsBase.THUMB_REF)), "");
                pinThumbRef = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(CollectionColumnsBase.PIN_THUMB_REF)), "");
                result = true;
            }
            return result;
        }

        /**
         * Fills either the plain or the pin_* aggregates from one row of the aggregation query, as
         * chosen by hideOnline. needCommonColumn controls whether the collection id, media source
         * and album name are read. parsePhotoColFromItemTable turns it off when it merges a pin
         * row into an existing entry. The cursor must contain the count and total_size aliases.
         */
        public boolean pareFromItemTable(Cursor cursor, boolean needCommonColumn, boolean hideOnline) {
            boolean parseResult = false;
            if(cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                if(needCommonColumn) {
                    collectionId = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.COLLECTION_ID)), "");
                    mediaSource = cursor.getInt(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.MEDIA_SOURCE));
                    title = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.ALBUM_NAME)), "");
                }
                if (hideOnline) {
                    pinDateTime = cursor.getLong(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.DATE_TIME));
                    pinCount = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                    pinThumbRef = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.OBJECT_ID)), "");
                    pinSize = cursor.getLong(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.TOTAL_SIZE));
                } else {
                    dateTime = cursor.getLong(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.DATE_TIME));
                    count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                    thumbRef = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.OBJECT_ID)), "");
                    totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(CloudMediaColumnsBase.TOTAL_SIZE));
                }
                parseResult = true;
            }
            return parseResult;
        }
        /**
         * Insert values for a new collection row. status, sort_type and direction are not
         * included, so the table defaults apply.
         */
        public ContentValues genContentValues() {
            ContentValues values = new ContentValues();
            values.put(CollectionColumnsBase.CLOUD_PC_ID, cloudPCId);
            values.put(CollectionColumnsBase.COLLECTION_ID, collectionId);
            values.put(CollectionColumnsBase.MEDIA_SOURCE, mediaSource);
            values.put(CollectionColumnsBase.TITLE, title);
            values.put(CollectionColumnsBase.THUMB_REF, thumbRef);
            values.put(CollectionColumnsBase.PIN_THUMB_REF, pinThumbRef);
            values.put(CollectionColumnsBase.TOTAL_SIZE, totalSize);
            values.put(CollectionColumnsBase.PIN_SIZE, pinSize);
            values.put(CollectionColumnsBase.COUNT, count);
            values.put(CollectionColumnsBase.PIN_COUNT, pinCount);
            values.put(CollectionColumnsBase.DATE_TIME, dateTime);
            values.put(CollectionColumnsBase.PIN_DATE_TIME, pinDateTime);
            return values;
        }
        /**
         *
         * @param collection the collection to compare with
         * @return not null means needing updating to DB; null means no change between collections
         */
        public ContentValues compareCollection(BaseCollectionItem collection) {
            // this is the stored collection and the argument is the freshly aggregated one, and
            // the values returned come from the argument. A title is replaced only by a non-empty
            // one. For example, a stored count of 4 against a new count of 5 gives {count: 5}.
            ContentValues cv = null;
            if (collection != null) {
                if (!title.equals(collection.title) && !collection.title.isEmpty()) {
                    if(cv == null) {
                        cv = new ContentValues();
                    }
                    cv.put(CollectionColumnsBase.TITLE, collection.title);
                }
                if (!thumbRef.equals(collection.thumbRef)) {
                    if(cv == null) {
                        cv = new ContentValues();
                    }
                    cv.put(CollectionColumnsBase.THUMB_REF, collection.thumbRef);
                }
                if (!pinThumbRef.equals(collection.pinThumbRef)) {
                    if(cv == null) {
                        cv = new ContentValues();
                    }
                    cv.put(CollectionColumnsBase.PIN_THUMB_REF, collection.pinThumbRef);
                }
                if (totalSize != collection.totalSize) {
                    if(cv == null) {
                        cv = new ContentValues();
                    }
                    cv.put(CollectionColumnsBase.TOTAL_SIZE, collection.totalSize);
                }
                if (pinSize != collection.pinSize) {
                    if(cv == null) {
                        cv = new ContentValues();
                    }
                    cv.put(CollectionColumnsBase.PIN_SIZE, collection.pinSize);
                }
                if (count != collection.count) {
                    if(cv == null) {
                        cv = new ContentValues();
                    }
                    cv.put(CollectionColumnsBase.COUNT, collection.count);
                }
                if (pinCount != collection.pinCount) {
                    if(cv == null) {
                        cv = new ContentValues();
                    }
                    cv.put(CollectionColumnsBase.PIN_COUNT, collection.pinCount);
                }
                if (dateTime != collection.dateTime) {
                    if(cv == null) {
                        cv = new ContentValues();
                    }
                    cv.put(CollectionColumnsBase.DATE_TIME, collection.dateTime);
                }
                if (pinDateTime != collection.pinDateTime) {
                    if(cv == null) {
                        cv = new ContentValues();
                    }
                    cv.put(CollectionColumnsBase.PIN_DATE_TIME, collection.pinDateTime);
                }
            } else {
                L.w(TAG, "The collection to compare is null");
            }
            return cv;
        }
    }
   
    /**
     * Photo collection with orientation, video counts and direction. The pin_* variants hold the
     * status-8 aggregates.
     */
    public static class PhotoColItem extends BaseCollectionItem {
        public int orientation = 0;
        public int pinOrientation = 0;
        public int videoCount = 0;
        public int pinVideoCount = 0;
        public int direction = DIRECTION_NONE;

        /**
         * Reads the photo columns only after the base parse has succeeded, so direction is
         * available for the upload check in compareCollection.
         */
        @Override
        public boolean parseFromColTable(Cursor cursor) {
            boolean result = false;
            if (super.parseFromColTable(cursor)) {
                orientation = cursor.getInt(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.ORIENTATION));
                pinOrientation = cursor.getInt(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.PIN_ORIENTATION));
                videoCount = cursor.getInt(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.VIDEO_COUNT));
                pinVideoCount = cursor.getInt(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.PIN_VIDEO_COUNT));
                direction = cursor.getInt(cursor.getColumnIndexOrThrow(PhotoCollectionColumns.DIRECTION));

                result = true;
            }
            return result;
        }

        /**
         * Adds the orientation and video_count of the aggregated row to the plain or the pin_*
         * fields, using the same hideOnline choice as the base method.
         */
        public boolean pareFromItemTable(Cursor cursor, boolean needCommonColumn, boolean hideOnline) {
            boolean result = false;
            if (super.pareFromItemTable(cursor, needCommonColumn, hideOnline)) {
                if (hideOnline) {
                    pinOrientation = cursor.getInt(cursor.getColumnIndexOrThrow(PhotoCloudMediaColumns.ORIENTATION));
                    pinVideoCount = cursor.getInt(cursor.getColumnIndexOrThrow("video_count"));
                } else {
                    orientation = cursor.getInt(cursor.getColumnIndexOrThrow(PhotoCloudMediaColumns.ORIENTATION));
                    videoCount = cursor.getInt(cursor.getColumnIndexOrThrow("video_count"));
                }
                result = true;
            }
            return result;
        }

        /**
         * Returns null when the argument is not a PhotoColItem, even if base fields differ.
         * direction is not compared, so the sync never overwrites a stored direction through this
         * path.
         */
        public ContentValues compareCollection(BaseCollectionItem collection) {
            ContentValues cv = null;
            if (collection != null && collection instanceof PhotoColItem) {
                cv = super.compareCollection(collection);
                PhotoColItem photoCollection = (PhotoColItem) collection;
                if (orientation != photoCollection.orientation) {
                    if(cv == null) {
                        cv = new ContentValues();
                    }
                    cv.put(PhotoCollectionColumns.ORIENTATION, photoCollection.orientation);
                }
                if (pinOrientation != photoCollection.pinOrientation) {
                    if(cv == null) {
                        cv = new ContentValues();
                    }
                    cv.put(PhotoCollectionColumns.PIN_ORIENTATION, photoCollection.pinOrientation);
                }
                if (videoCount != photoCollection.videoCount) {
                    if(cv == null) {
                        cv = new ContentValues();
                    }
                    cv.put(PhotoCollectionColumns.VIDEO_COUNT, photoCollection.videoCount);
                }
                if (pinVideoCount != photoCollection.pinVideoCount) {
                    if(cv == null) {
                        cv = new ContentValues();
                    }
                    cv.put(PhotoCollectionColumns.PIN_VIDEO_COUNT, photoCollection.pinVideoCount);
                }
            } else {
                L.w(TAG, "The collection to compare is null or not the same type");
            }
            return cv;
        }

        /**
         * direction is not written, so new rows get the column default 0, which is DIRECTION_NONE.
         */
        @Override
        public ContentValues genContentValues() {
            ContentValues values = super.genContentValues();
            values.put(PhotoCollectionColumns.ORIENTATION, orientation);
            values.put(PhotoCollectionColumns.PIN_ORIENTATION, pinOrientation);
            values.put(PhotoCollectionColumns.VIDEO_COUNT, videoCount);
            values.put(PhotoCollectionColumns.PIN_VIDEO_COUNT, pinVideoCount);
            return values;
        }
    }
    
    /**
     * Starts the sync service inside the same package with the collection-sync action. setPackage
     * keeps the implicit action from resolving to another app's service.
     */
    public static void startServiceSyncCollection(Context context) {
        if (context != null) {
            Intent mediaSyncIntent = null;
            mediaSyncIntent = new Intent("com.galdador.c5photo.CLOUDMEDIASYNCSERVICE");
            mediaSyncIntent.setPackage(context.getPackageName());
            mediaSyncIntent.putExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", CloudMediaSyncService.ACTION_SYNC_COLLECTION_DB);
            context.startService(mediaSyncIntent);
        }
    }
    
    /**
     * Overload with a null thumbnail map and null metadata. With null metadata the full version
     * fetches it through ccdiClient, so ccdiClient must be non-null.
     */
    public static int syncCollectionTable(Context context, long cloudPcId, int appType, ArrayList<String> colIdList, CcdiClient ccdiClient) {
        return syncCollectionTable(context, cloudPcId, appType, colIdList, null, ccdiClient);
    }
   
    public static int syncCollectionTable(Context context, long cloudPcId, int appType, ArrayList<String> colIdList, HashMap<String, String> thumbRefHashMap, CcdiClient ccdiClient) {
        return syncCollectionTable(context, cloudPcId, appType, colIdList, thumbRefHashMap, null, ccdiClient);
    }
    
    /**
     * Brings a photo collection table in line with what the item and relation tables imply.
     * compareCollection matches the item-derived map and the stored list by collection id, queues
     * updates and removes matched entries from both. What is left in the stored list is deleted,
     * and what is left in the map is inserted in batches of 300. Albums from metadata that have no
     * row are then inserted with zero counts. Non-photo types and a null context report
     * FAIL_INVALID_DATABASE.
     */
    public static int syncCollectionTable(Context context, long cloudPcId, int appType, 
            ArrayList<String> colIdList, HashMap<String, String> thumbRefHashMap, List<MCAMetadataQueryObject> metaDataList, CcdiClient ccdiClient) {
        int result = CloudMediaSyncService.SYNC_RESULT_FAIL_INVALID_DATABASE;
        long startTime=0;
        L.i(TAG, "syncCollectionTable begin!");
        if (appType == 2 && context != null) {
            startTime = System.currentTimeMillis();
            result = CloudMediaSyncService.SYNC_RESULT_SUCCESS_NO_CHANGE;
            ContentResolver cr = context.getContentResolver();
            Uri itemTableUri = getMediaTableUri(context, PsnMediaTable.CATEGORY_ITEM, cloudPcId, appType);
            Uri collectionTableUri= getMediaTableUri(context, PsnMediaTable.CATEGORY_ALBUM, cloudPcId, appType);

            // colIdList narrows both reads to the given collections, and null means all of them.
            // Either result can be null when a lookup fails.
            HashMap<String, PhotoColItem> itemTableColList = getPhotoColListFromItemTable(cr, itemTableUri, cloudPcId, colIdList);
            ArrayList<BaseCollectionItem> colTableColList = getPhotoColListFromColTable(cr, collectionTableUri, colIdList);
            // Either container being null means a lookup failed; the result is then a failure and
            // nothing is written.
            if (itemTableColList != null && colTableColList != null) {
                long queryTime = System.currentTimeMillis();
                boolean switchFlag = compareCollection(cr, collectionTableUri, itemTableColList, colTableColList, thumbRefHashMap);
                if(switchFlag) {
                    result = CloudMediaSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE;
                }
                long compareTime = System.currentTimeMillis();
                // After compareCollection, only stored collections that have no matching aggregate
                // and are not uploading remain here. All of them are deleted.
                int deleteSize = colTableColList.size();
                if (deleteSize > 0) {
                    result = CloudMediaSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE;
                    deleteCollection(cr, collectionTableUri, colTableColList);
                }
                long deleteTime = System.currentTimeMillis();

                // Entries still in the map have no stored row yet.
                int insertSize = itemTableColList.size();
                if(insertSize > 0) {
                    // When a colIdList is given, collections missing from the table are not
                    // inserted here. A full sync is started through the service and a failure is
                    // returned, after the updates and deletes above have already been applied.
                    if(colIdList != null) {
                        L.i(TAG, "some error happens in collection table that some collections with given collection id are not in collection table");
                        startServiceSyncCollection(context);
                        return CloudMediaSyncService.SYNC_RESULT_FAIL_INVALID_DATABASE;
                    } else {
                        result = CloudMediaSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE;
                        ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();

                        for(BaseCollectionItem collection : itemTableColList.values()) {
                            if(collection != null) {
                                cvList.add(collection.genContentValues());
                                if (thumbRefHashMap != null) {
                                    // Records both thumbnail object ids of each new collection. An
                                    // unset pinThumbRef is an empty string and adds an empty key,
                                    // and later collections replace earlier ones under the same
                                    // key.
                                    thumbRefHashMap.put(collection.thumbRef, collection.collectionId);
                                    thumbRefHashMap.put(collection.pinThumbRef, collection.collectionId);
                                }
                            }
                            // Flushes every 300 rows, so no single bulkInsert carries more. The
                            // final call sends the remainder, and bulkInsertDB only logs when that
                            // list is empty.
                            if(300 <= cvList.size()) {
                                bulkInsertDB(cr, collectionTableUri, cvList);
                                cvList.clear();
                            }
                        }
                        bulkInsertDB(cr, collectionTableUri, cvList);
                    }
                }
                long insertTime = System.currentTimeMillis();

                /*********** for empty album *******************/
                long emptyAlbumST = System.currentTimeMillis();
                if (metaDataList == null) {
                    try {
                        // Fetched only when the caller supplied no metadata. A failure is logged
                        // and skips the empty-album step without changing result.
                        metaDataList = ccdiClient.getRawMetaData(cloudPcId, "", "", 7);
                    } catch (AcerCloudException ae) {
                        L.e(TAG, "getRawMetaData error: " + ae.getMessage());
                        metaDataList = null;
                    }
                }
                if (metaDataList != null && metaDataList.size() > 0) {
                    // 1.get collection info lists
                    ArrayList<BaseCollectionItem> colTableColList2 = getPhotoColListFromColTable(cr,
                            collectionTableUri, null);
                    // The cast holds because getPhotoColListFromColTable adds only PhotoColItem
                    // instances. The map is keyed by collection id so it can be matched against
                    // metadata object ids.
                    HashMap<String, PhotoColItem> colIdAlbumMap = new HashMap<String, PhotoColItem>();
                    for (BaseCollectionItem item : colTableColList2) {
                        colIdAlbumMap.put(item.collectionId, (PhotoColItem) item);
                    }

                    // 2.divide the meta data objects
                    ArrayList<MCAMetadataQueryObject> metaDataList2 = new ArrayList<MCAMetadataQueryObject>();
                    ArrayList<MCAMetadataQueryObject> metaDataList3 = new ArrayList<MCAMetadataQueryObject>();
                    // Each metadata object's object id is treated as a collection id. Unknown ids
                    // go to the insert list. Known ones go to the update list when their album
                    // name differs or their row is marked as uploading.
                    for (MCAMetadataQueryObject obj : metaDataList) {
                        String key = obj.getCdo().getObjectId();
                        if (!colIdAlbumMap.containsKey(key)) {
                            metaDataList2.add(obj);
                        } else {
                            PhotoColItem colItem = colIdAlbumMap.get(key);
                            String newTitle = obj.getCdo().getPhotoAlbum().getAlbumName();
                            if (!TextUtils.equals(colItem.title, newTitle)
                                    || colItem.direction == DIRECTION_UPLOAD) {
                                metaDataList3.add(obj);
                            }
                        }
                    }

                    // 3.insert the albums which are missing in the collection table
                    if (metaDataList2.size() > 0) {
                        ArrayList<ContentValues> cvList2 = new ArrayList<ContentValues>();
                        for (MCAMetadataQueryObject obj : metaDataList2) {
                            // Empty albums start with zero sizes, counts and times. thumb_ref is
                            // left NULL, which parseFromColTable reads back as an empty string.
                            ContentValues values = new ContentValues();
                            values.put(CollectionColumnsBase.CLOUD_PC_ID, cloudPcId);
                            values.put(CollectionColumnsBase.COLLECTION_ID, obj.getCdo().getObjectId());
                            values.put(CollectionColumnsBase.MEDIA_SOURCE, obj.getCdo().getSource().getNumber());
                            values.put(CollectionColumnsBase.TITLE, obj.getCdo().getPhotoAlbum().getAlbumName());
                            values.put(CollectionColumnsBase.TOTAL_SIZE, 0);
                            values.put(CollectionColumnsBase.PIN_SIZE, 0);
                            values.put(CollectionColumnsBase.COUNT, 0);
                            values.put(CollectionColumnsBase.PIN_COUNT, 0);
                            values.put(CollectionColumnsBase.PIN_DATE_TIME, 0);
                            values.put(CollectionColumnsBase.DATE_TIME, 0);

                            cvList2.add(values);
                            if (300 <= cvList2.size()) {
                                bulkInsertDB(cr, collectionTableUri, cvList2);
                                cvList2.clear();
                            }
                        }
                        if (cvList2.size() > 0) {
                            bulkInsertDB(cr, collectionTableUri, cvList2);
                            cvList2.clear();
                        }
                    }

                    // 4.update the albums whose title differs from the meta data object or which are uploading
                    if (metaDataList3.size() > 0) {
                        ArrayList<ContentProviderOperation> ope = new ArrayList<ContentProviderOperation>();
                        for (MCAMetadataQueryObject obj : metaDataList3) {
                            ContentValues values = new ContentValues();
                            values.put(CollectionColumnsBase.TITLE, obj.getCdo().getPhotoAlbum().getAlbumName());
                            // Setting direction back to DIRECTION_NONE clears the uploading mark
                            // once metadata has the album, so later syncs no longer protect the
                            // row from deletion when it has no items.
                            values.put(PhotoCollectionColumns.DIRECTION, DIRECTION_NONE);
                            ope.add(ContentProviderOperation.newUpdate(collectionTableUri)
                                    .withSelection(CollectionColumnsBase.COLLECTION_ID + " = ?",
                                            new String[] { obj.getCdo().getObjectId() })
                                    .withValues(values).build());
                        }
                        // Batch failures are only logged. result was fixed before this step, and
                        // the empty-album work never changes it.
                        try {
                            cr.applyBatch(PHOTO_CLOUD_MEDIA_AUTHORITY, ope);
                        } catch (RemoteException e) {
                            L.e(TAG, e.getMessage());
                            e.printStackTrace();
                        } catch (OperationApplicationException e) {
                            L.e(TAG, e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
                // The logged total time covers only the steps up to the inserts. The empty-album
                // step is reported separately from emptyAlbumST and emptyAlbumET.
                long emptyAlbumET = System.currentTimeMillis();
                /*********** end for empty album ***************/

                L.i(
                    TAG,
                    "collection table sync complete. result: "
                            + result
                            + " total time: "
                            + (insertTime - startTime)
                            + " query time: "
                            + (queryTime - startTime)
                            + " compare time: "
                            + (compareTime - queryTime)
                            + " delete time:"
                            + (deleteTime - compareTime)
                            + " insert time:"
                            + (insertTime - deleteTime)
                            + " insert empty album time:"
                            + (emptyAlbumET - emptyAlbumST));
            } else {
                L.i(TAG, "itemTableColList or colTableColList is null, itemTableColList: "
                + itemTableColList + " colTableColList: " + colTableColList);
                result = CloudMediaSyncService.SYNC_RESULT_FAIL_INVALID_DATABASE;
            }
        } else {
            L.i(TAG, "collection table is only supported on photo");
        }
        return result;
    }
    
    /**
     * Builds the collections the item and relation tables imply for one psn id. Two aggregation
     * queries run in order: all non-deleted items fill the plain fields and create the entries,
     * then the status-8 subset fills the pin_* fields and merges into existing entries. Null is
     * returned only for a null resolver or URI, and a failed or empty query leaves the map empty.
     */
    private static HashMap<String, PhotoColItem> getPhotoColListFromItemTable(ContentResolver cr, Uri itemTableUri, long cloudPcId, ArrayList<String> colIdList) {
        HashMap<String, PhotoColItem> colHashMap = null;
        if (cr == null) {
            L.e(TAG, "ContentResolver is null");
        } else if(itemTableUri == null) {
            L.e(TAG, "uri is null");
        } else {
            String idsSql = "";
            if(colIdList != null && colIdList.size() > 0) {
                if(colIdList.size() <= 0) {
                    L.e(TAG, "colIdList is empty");
                    return null;
                } else {
                    // For psn id 12 and ids [a, b] the prefix is
                    // photo_album_relation_12.collection_id_ref in ('a', 'b') AND, which fills the
                    // %s placed just before is_deleted = 0 in the template.
                    String colField = String.format("%s.%s", PsnMediaTable.getTableName("photo_", String.valueOf(cloudPcId), PsnMediaTable.CATEGORY_RELATION), PhotoRelationColumns.COLLECTION_ID);
                    idsSql = genWhereInString(colField, colIdList);
                    idsSql = idsSql + " AND ";
                }
            }
            colHashMap = new HashMap<String, PhotoColItem>();
            // The nine arguments fill, in order, seven psn ids, the id filter and the psn id of
            // the ORDER BY suffix.
            String colFromItemSql = String.format(SELECTION_PHOTO_COLLECTION_FROM_ITEM,
                                                  String.valueOf(cloudPcId), String.valueOf(cloudPcId),
                                                  String.valueOf(cloudPcId), String.valueOf(cloudPcId),
                                                  String.valueOf(cloudPcId), String.valueOf(cloudPcId),
                                                  String.valueOf(cloudPcId), idsSql, String.valueOf(cloudPcId));
            // the sort order argument marks the selection as a raw SQL statement for the provider
            Cursor itemCursor = cr.query(itemTableUri, PROJECTION_PHOTO_COLLECTION_FROM_ITEM, colFromItemSql, null, "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752");
            parsePhotoColFromItemTable(itemCursor, cloudPcId, colHashMap, false);
            // Must run after the unrestricted pass: its rows only merge into entries when those
            // already exist, so running it first would leave the pin values to be replaced by new
            // entries.
            colFromItemSql = String.format(SELECTION_PHOTO_COLLECTION_FROM_ITEM_HIDE_ONLINE,
                    String.valueOf(cloudPcId), String.valueOf(cloudPcId),
                    String.valueOf(cloudPcId), String.valueOf(cloudPcId),
                    String.valueOf(cloudPcId), String.valueOf(cloudPcId),
                    String.valueOf(cloudPcId), idsSql, String.valueOf(cloudPcId));
            itemCursor = cr.query(itemTableUri, PROJECTION_PHOTO_COLLECTION_FROM_ITEM, colFromItemSql, null, "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752");
            parsePhotoColFromItemTable(itemCursor, cloudPcId, colHashMap, true);
        }
        return colHashMap;
    }

    /**
     * Reads the aggregated rows into colHashMap. In the pin pass an existing entry is updated
     * without reading its id fields again. Otherwise a new PhotoColItem is created with cloudPcId
     * set and stored under its collection id, replacing any earlier entry. Exceptions are logged
     * and swallowed, leaving whatever was parsed so far, and the cursor is always closed.
     */
    private static void parsePhotoColFromItemTable(Cursor itemCursor, long cloudPcId, HashMap<String, PhotoColItem> colHashMap, boolean hideOnLine) {
        try {
            if (itemCursor != null && itemCursor.moveToFirst() && colHashMap != null) {
                do {
                    String collectionId = itemCursor.getString(itemCursor.getColumnIndexOrThrow(PhotoRelationColumns.COLLECTION_ID));
                    if (hideOnLine && colHashMap.containsKey(collectionId)) {
                        colHashMap.get(collectionId).pareFromItemTable(itemCursor, false, hideOnLine);
                    } else {
                        PhotoColItem photoCol = new PhotoColItem();
                        if (photoCol.pareFromItemTable(itemCursor, true, hideOnLine)) {
                            photoCol.cloudPCId = cloudPcId;
                            colHashMap.put(photoCol.collectionId, photoCol);
                        }
                    }
                } while(itemCursor.moveToNext());
            }
        } catch(Exception e) {
            L.e(TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            if(itemCursor != null && !itemCursor.isClosed()) {
                itemCursor.close();
            }
        }
    }

    /**
     * Reads stored collections, all of them when colIdList is null or empty. Returns null when the
     * query or parsing throws, which syncCollectionTable treats as a failure. An empty table gives
     * an empty list.
     */
    private static ArrayList<BaseCollectionItem> getPhotoColListFromColTable(ContentResolver cr, Uri collectionTableUri, ArrayList<String> colIdList) {
        ArrayList<BaseCollectionItem> colList = null;
        if (cr == null) {
            L.e(TAG, "contentResover is null");
        } else if (collectionTableUri == null) {
            L.e(TAG, "uri is null");
        } else {
            String idsSql = null;
            if((colIdList != null && colIdList.size() > 0)) {
                if(colIdList.size() <= 0) {
                    L.e(TAG, "colIdList is empty");
                    return colList;
                } else {
                    idsSql = genWhereInString(PhotoCollectionColumns.COLLECTION_ID, colIdList);
                }
            }

            colList = new ArrayList<BaseCollectionItem>();
            Cursor cursor = null;
            try {
                cursor = cr.query(collectionTableUri, PROJECTION_PHOTO_COLLECTION_FROM_COL , idsSql, null, null);
                if(cursor != null && cursor.moveToFirst()) {
                    do {
                        PhotoColItem photoCol = new PhotoColItem();
                        if(photoCol.parseFromColTable(cursor)) {
                            colList.add(photoCol);
                        }
                    } while(cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                colList = null;
            } finally {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return colList;
    }
    
    /**
     * Matches stored collections against aggregated ones. Iterating from the end lets
     * colTableColList.remove(i) work without shifting entries not yet visited. Each match is
     * removed from both containers, and an update by collection id is queued when
     * compareCollection finds differences. Returns true when any update was queued, even if
     * applyBatch then fails.
     */
    private static boolean compareCollection(ContentResolver cr, Uri collectionTableUri, HashMap<String, ? extends BaseCollectionItem> itemTableColList,
            ArrayList<BaseCollectionItem> colTableColList, HashMap<String, String> thumbRef) {
        boolean changed = false;
        if (cr != null && collectionTableUri != null && itemTableColList != null && colTableColList != null) {
            ArrayList<ContentProviderOperation> colUpdateOperation = new ArrayList<ContentProviderOperation>();
            String idSql = "";

            int colTableColSize = colTableColList.size();
            int itemTableColSize = itemTableColList.size();
            for (int i = colTableColSize - 1; i >= 0; i--) {
                BaseCollectionItem colFromColTable = colTableColList.get(i);
                if (colFromColTable != null && itemTableColList.containsKey(colFromColTable.collectionId)) {
                    BaseCollectionItem colFromItemTable = itemTableColList.remove(colFromColTable.collectionId);
                    colTableColList.remove(i);

                    ContentValues cv = colFromColTable.compareCollection(colFromItemTable);
                    if (cv != null) {
                        idSql = PhotoCollectionColumns.COLLECTION_ID  + " = ?";
                        colUpdateOperation.add(ContentProviderOperation.newUpdate(collectionTableUri)
                                .withSelection(idSql, new String[] { colFromColTable.collectionId }).withValues(cv).build());
                        // Only thumbnail references that actually changed are recorded, keyed by
                        // the new object id, so the caller can map those thumbnails back to their
                        // collection.
                        if (thumbRef != null) {
                            if (cv.containsKey(PhotoCollectionColumns.THUMB_REF)) {
                                thumbRef.put(colFromItemTable.thumbRef, colFromColTable.collectionId);
                            }
                            if (cv.containsKey(PhotoCollectionColumns.PIN_THUMB_REF)) {
                                thumbRef.put(colFromItemTable.pinThumbRef, colFromColTable.collectionId);
                            }
                        }
                    }
                }
            }

            // keep the uploading collections which are not in the item table yet
            for (int i = colTableColList.size() - 1; i >= 0; i--) {
                BaseCollectionItem colFromColTable = colTableColList.get(i);
                if (colFromColTable != null) {
                    long thumbDir = ((PhotoColItem) colFromColTable).direction;
                    // Removing uploading collections from the leftover list is what protects them,
                    // because syncCollectionTable deletes everything that stays in
                    // colTableColList. The cast above relies on the list holding only PhotoColItem
                    // entries.
                    if (thumbDir == DIRECTION_UPLOAD) {
                        colTableColList.remove(i);
                        L.i(TAG, "remove item from colTableColList, title= " + colFromColTable.title);
                    }
                }
            }

            // The update count is taken from the queued operations, not from what applyBatch
            // reports.
            int updateCount = colUpdateOperation.size();
            L.i(TAG, "size of collection from colTable: " + colTableColSize + " from itemTable: " + itemTableColSize + " updateCount: " + updateCount);
            if (updateCount > 0) {
                changed = true;
                try {
                    cr.applyBatch(PHOTO_CLOUD_MEDIA_AUTHORITY, colUpdateOperation);
                } catch (RemoteException e) {
                    L.e(TAG, e.getMessage());
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    L.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            L.e(TAG, "input invalid parameter: ContentResolver = " + cr + "collectionTableUri = " + collectionTableUri + " itemTableColList = "
                    + itemTableColList + " colTableColList = " + colTableColList);
        }

        return changed;
    }

    /**
     * A count from bulkInsert lower than the list size is only logged, and nothing is retried.
     */
    private static void bulkInsertDB(ContentResolver cr, Uri uri, ArrayList<ContentValues> cvList) {
        if(cr != null && uri != null && cvList != null && cvList.size() > 0) {
            int size = cvList.size();
            int numReturn = cr.bulkInsert(uri, cvList.toArray(new ContentValues[size]));
            if(numReturn != size) {
                L.w(TAG, "bulkInsert is not complete, uri: " + uri + ", expected: " + size + ", actual: " + numReturn);
            }
        } else {
            L.i(TAG, "fail to bulk insert for bad parameters");
        }
    }
    
    /**
     * Deletes all the given collections with one IN clause on collection_id_ref.
     */
    private static void deleteCollection(ContentResolver cr, Uri uri, ArrayList<BaseCollectionItem> colList) {
        if(cr != null && uri != null && colList != null && colList.size() > 0) {
            ArrayList<String> colIdList = new ArrayList<String>();
            for(BaseCollectionItem collection : colList) {
                if(colList != null) {
                    colIdList.add(collection.collectionId);
                }
            }
            if(colIdList.size() > 0) {
                String colIdListSql = genWhereInString(CollectionColumnsBase.COLLECTION_ID, colIdList);
                cr.delete(uri, colIdListSql, null);
            }
        } else {
            L.i(TAG, "fail to delete for bad parameters");
        }
    }
    
    /**
     * Passes a new orientation on to collection rows whose thumbnail is targetThumbRef. thumb_ref
     * matches get orientation and pin_thumb_ref matches get pin_orientation, in one batch. Returns
     * true whenever applyBatch completes, even if no row matched. Returns false for null input, a
     * missing collection table or a batch exception.
     */
    private static boolean updateColThumbOrientation(Context context, long cloudPcId, int orientation, String targetThumbRef) {
        L.i(TAG, "updateColThumbOrientation begin");
        long startTime = 0;
        boolean success = false;
        if (context != null && targetThumbRef != null) {
            startTime = System.currentTimeMillis();
            Uri uri = getMediaTableUri(context, PsnMediaTable.CATEGORY_ALBUM, cloudPcId, 2);
            if (uri == null) {
                L.w(TAG, "collection table with cloudPcId is not exist: " + cloudPcId);
            } else {
                ArrayList<ContentProviderOperation> operand = new ArrayList<ContentProviderOperation>();
                operand.add(ContentProviderOperation.newUpdate(uri).withSelection(PhotoCollectionColumns.THUMB_REF + " = ?", new String[] { targetThumbRef })
                        .withValue(PhotoCollectionColumns.ORIENTATION, orientation).build());
                operand.add(ContentProviderOperation.newUpdate(uri).withSelection(PhotoCollectionColumns.PIN_THUMB_REF + " = ?", new String[] { targetThumbRef })
                        .withValue(PhotoCollectionColumns.PIN_ORIENTATION, orientation).build());
                try {
                    context.getContentResolver().applyBatch(PHOTO_CLOUD_MEDIA_AUTHORITY, operand);
                    success = true;
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
                long endTime = System.currentTimeMillis();
                L.i(TAG, "update collection thumb complete, take time: " + (endTime - startTime));
            }
        } else {
            L.w(TAG, "input parameter is null");
        }
        return success;
    }
    
    /**
     * Set collection pin status
     * @param context A context
     * @param cloudPcId cloudPc id
     * @param colIdList collection id list
     * @param isPin pin or unpin
     * @return true if any collection row was updated
     */
    public static boolean setCollectionStatus(Context context, long cloudPcId, ArrayList<String> colIdList, boolean isPin) {
        L.i(TAG, "setCollectionStatus begin");
        long startTime = 0;
        boolean success = false;
        // Collections get STATUS_SUCCESS when pinned and STATUS_NONE otherwise. Nothing is written
        // for a null or empty id list, or when no collection table URI is found.
        if (context != null && colIdList != null && colIdList.size() > 0) {
            startTime = System.currentTimeMillis();
            Uri uri = getMediaTableUri(context, PsnMediaTable.CATEGORY_ALBUM, cloudPcId, 2);
            if (uri == null) {
                L.w(TAG, "collection table with cloudPcId is not exist: " + cloudPcId);
            } else {
                ContentValues cv = new ContentValues();
                cv.put(CloudMediaColumnsBase.STATUS, isPin ? DownloadDefines.STATUS_SUCCESS : DownloadDefines.STATUS_NONE);
                success = context.getContentResolver().update(uri, cv, genWhereInString(CloudMediaColumnsBase.COLLECTION_ID, colIdList), null) > 0;
                long endTime = System.currentTimeMillis();
                L.i(TAG, "update collection thumb status, take time: " + (endTime - startTime));
            }
        } else {
            L.w(TAG, "input parameter is null");
        }
        return success;
    }
    
    /**
     * A local object id is the MD5 of the image path, and isLocalObjectId recomputes it to
     * compare.
     */
    public static String genLocalObjectId(String imagePath) {
        return Sys.md5(imagePath);
    }
    
    /**
     * If it's local objectId
     * @param objectId Object id of an item
     * @param path The corresponding path of an item
     * @return true if it's a local object, otherwise false
     */
    public static boolean isLocalObjectId(String objectId, String path) {
        // objectId must be non-null. The result is true when it equals Sys.md5 of path, the value
        // genLocalObjectId produces for that path.
        return objectId.equals(Sys.md5(path));
    }
}

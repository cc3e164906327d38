/*
 * Serves remote devices and their folders through the Android document-provider interface by
 * taking the raw listings from the base RemoteDocumentProvider and rewriting each cursor before it
 * is returned. Document ids are parsed into MetaInfo (drive id, drive class, device name, path and
 * file details), and that parse decides how a query is answered. The top level becomes a list of
 * devices, and Windows-class device roots are flattened into Desktop, drives, libraries and a
 * Mobile Uploads entry. Other folders are copied with normalized MIME types and flags. Every query
 * first checks the passcode lock in Sys: while it is on, roots collapse to one prompt row and most
 * other calls return null. After the base class finishes writing a file, onWriteFileClose uploads
 * it, going through a temporary ".upload" copy when the target already exists, and createDocument
 * picks a free name before delegating.
 */
package com.galdador.remotefiles.provider;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.httpclient.RemoteFileAccess;
import com.galdador.aop.provider.RemoteDocumentProvider;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.Utils;

import java.io.FileNotFoundException;

/**
 * Reads listings and remote files through the base class and its mRemoteFileAccess, and only
 * reshapes what comes back, adding upload and naming logic on top.
 */
public class RemoteFilesDocumentProvider extends RemoteDocumentProvider {
    private static final String TAG = "RemoteFilesDocumentProvider";
    /**
     * Newline-separated list of wildcard MIME types. The top-level document and each device root
     * are reported with the directory type instead.
     */
    private final String ROOT_MIMETYPE = "application/*\ntext/*\naudio/*\nimage/*\nvideo/*";

    public RemoteFilesDocumentProvider() {
        super();
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        Log.i(TAG, "queryRoots");

        Cursor cursor;
        // The base roots are queried even when locked, because the locked row copies its root id,
        // document id, MIME types, flags and icon from the first base row.
        Cursor tmpCursor = super.queryRoots(projection);

        // When locked, only the first base root is kept, and its title is replaced by the passcode
        // confirmation string. Any further root rows and any columns not copied here are dropped.
        // If the base returns no rows, the result is an empty cursor.
        if (Sys.isPasscodeLockEnable(getContext())) {
            cursor = new MatrixCursor(resolveRootProjection(projection));
            if (tmpCursor != null && tmpCursor.moveToFirst()) {
                MatrixCursor.RowBuilder row = ((MatrixCursor) cursor).newRow();
                int rootIdIndex = tmpCursor.getColumnIndex(Root.COLUMN_ROOT_ID);
                int docIdIndex = tmpCursor.getColumnIndex(Root.COLUMN_DOCUMENT_ID);
                int mimeIndex = tmpCursor.getColumnIndex(Root.COLUMN_MIME_TYPES);
                int flagIndex = tmpCursor.getColumnIndex(Root.COLUMN_FLAGS);
                int iconIndex = tmpCursor.getColumnIndex(Root.COLUMN_ICON);
                row.add(Root.COLUMN_ROOT_ID, tmpCursor.getString(rootIdIndex));
                row.add(Root.COLUMN_DOCUMENT_ID, tmpCursor.getString(docIdIndex));
                row.add(Root.COLUMN_MIME_TYPES, tmpCursor.getString(mimeIndex));
                row.add(Root.COLUMN_FLAGS, tmpCursor.getInt(flagIndex));
                row.add(Root.COLUMN_ICON, tmpCursor.getInt(iconIndex));
                row.add(Root.COLUMN_TITLE, getContext().getString(R.string.passcode_confirm_title));
            }
            // The base cursor is closed only in the locked branch; in the unlocked branch it is
            // returned unchanged, so the caller closes it.
            if (tmpCursor != null) {
                tmpCursor.close();
            }

        }else{
            cursor = tmpCursor;
        }

        return cursor;
    }

    @Override
    protected String getAuthorities() {
        return "com.galdador.remotefiles.provider.remotefilesdocumentprovider";
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId,
                                      String[] projection,
                                      String sortOrder)
            throws FileNotFoundException {
        Cursor cursor = null;

        // While locked, no listing is built and the base is never queried, so callers get null for
        // every folder.
        if (Sys.isPasscodeLockEnable(getContext())) {
            return cursor;
        }

        cursor = new MatrixCursor(resolveDocumentProjection(projection));

        // This parse of the parent id chooses among the branches below: the top level, a device
        // root (path "/"), or a deeper folder.
        MetaInfo metaInfo = new MetaInfo(parentDocumentId);

        Cursor tmpCursor = super.queryChildDocuments(parentDocumentId, projection, sortOrder);
        if (tmpCursor != null && tmpCursor.moveToFirst()) {
            int indexColumnDocumentID = tmpCursor.getColumnIndex(Document.COLUMN_DOCUMENT_ID);
            int indexColumnDocumentMIME = tmpCursor.getColumnIndex(Document.COLUMN_MIME_TYPE);
            int indexColumnDocumentDisplayName = tmpCursor.getColumnIndex(Document.COLUMN_DISPLAY_NAME);
            int indexColumnLastModified = tmpCursor.getColumnIndex(Document.COLUMN_LAST_MODIFIED);
            int indexColumnFlags = tmpCursor.getColumnIndex(Document.COLUMN_FLAGS);
            int indexColumnSize = tmpCursor.getColumnIndex(Document.COLUMN_SIZE);
            // "token" is an extra column in the base cursor that carries a classification string
            // (Desktop, drive kinds, library kinds) used below to pick rows, icons and flags.
            int indexToken = tmpCursor.getColumnIndex("token");

            // At the top level, each base row is a device. Its id is parsed again so that the
            // drive class can choose the device icon.
            if (parentDocumentId.equals("/")) {
                String deviceId;
                FileInfo file = new FileInfo();

                do {
                    MatrixCursor.RowBuilder row = ((MatrixCursor) cursor).newRow();
                    deviceId = tmpCursor.getString(indexColumnDocumentID);

                    metaInfo = new MetaInfo(deviceId);
                    row.add(Document.COLUMN_DOCUMENT_ID, deviceId);
                    row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                    String deviceName = tmpCursor.getString(indexColumnDocumentDisplayName);
                    // Only the device reported as "Syncbox" is renamed and given the create flag;
                    // the other device rows carry no flags column value at all.
                    if (deviceName.equals("Syncbox")) {
                        deviceName = "abBox";
                        row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
                    }
                    row.add(Document.COLUMN_DISPLAY_NAME, deviceName);
                    row.add(Document.COLUMN_LAST_MODIFIED, null);

                    // set device thumbnail resource id
                    file.setType(Utils.getDriveTypeByClass(metaInfo.driveClass));
                    int iconResId = Utils.getThumbnailResIdByType(file);
                    if (iconResId > 0) {
                        row.add(Document.COLUMN_ICON, iconResId);
                    }
                } while (tmpCursor.moveToNext());
            } else if (metaInfo.path.equals("/")) {
                Log.i(TAG, "query device root " + metaInfo.driveClass);
                MatrixCursor.RowBuilder row;
                // For these Windows-style classes, the base top-level entries are not copied as
                // they are. Only three kinds are turned into rows, and every other entry is
                // skipped.
                if (metaInfo.driveClass.equalsIgnoreCase("Desktop") ||
                        metaInfo.driveClass.equalsIgnoreCase("Notebook") ||
                        metaInfo.driveClass.equalsIgnoreCase("Windows RT")) {

                    do {
                        String name = tmpCursor.getString(indexColumnDocumentDisplayName);
                        String token = tmpCursor.getString(indexToken);

                        // The entry whose token is Desktop becomes a single row that points at
                        // "/Desktop" on the same drive, and it supports create.
                        if (token.equalsIgnoreCase("Desktop")) {
                            row = ((MatrixCursor) cursor).newRow();
                            String id = generateDocumentId(metaInfo.deviceName,
                                    metaInfo.driveId,
                                    metaInfo.driveClass,
                                    false,
                                    0,
                                    0,
                                    "/Desktop");
                            row.add(Document.COLUMN_DOCUMENT_ID, id);
                            row.add(Document.COLUMN_DISPLAY_NAME, name);
                            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                            // set desktop folder thumbnail resource id
                            FileInfo file = new FileInfo();
                            file.setType(Def.TYPE_FAVORITE_DESKTOP);
                            int iconResId = Utils.getThumbnailResIdByType(file);
                            if (iconResId > 0) {
                                row.add(Document.COLUMN_ICON, iconResId);
                            }
                            row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
                        } else if (name.equalsIgnoreCase("Computer")) {
                            String id = generateDocumentId(
                                    metaInfo.deviceName,
                                    metaInfo.driveId,
                                    metaInfo.driveClass,
                                    false,
                                    0,
                                    0,
                                    "/Computer");
                            Cursor drivesCursor = super.queryChildDocuments(id, projection, sortOrder);
                            if (drivesCursor != null && drivesCursor.moveToFirst()) {

                                do {
                                    row = ((MatrixCursor) cursor).newRow();
                                    // The column indexes taken from the parent listing are reused
                                    // for this cursor, so this relies on the base returning the
                                    // same column layout for every child query.
                                    row.add(Document.COLUMN_DOCUMENT_ID, drivesCursor.getString(indexColumnDocumentID));
                                    row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                                    row.add(Document.COLUMN_DISPLAY_NAME, drivesCursor.getString(indexColumnDocumentDisplayName));

                                    String driveType = drivesCursor.getString(indexToken);

                                    int iconResId = getDriveResIdByToken(
                                            drivesCursor.getString(indexToken));
                                    if (iconResId > 0) {
                                        row.add(Document.COLUMN_ICON, iconResId);
                                    }
                                    // Only fixed and removable drives accept new files; a CD-ROM
                                    // or any other token gets an icon, if one resolves, but no
                                    // flags.
                                    if (driveType.equals("DRIVE_FIXED") || driveType.equals("DRIVE_REMOVABLE")) {
                                        row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
                                    }
                                } while (drivesCursor.moveToNext());
                            }
                            if (drivesCursor != null) {
                                drivesCursor.close();
                            }
                        } else if (name.equalsIgnoreCase("Libraries")) {
                            String id = generateDocumentId(
                                    metaInfo.deviceName,
                                    metaInfo.driveId,
                                    metaInfo.driveClass,
                                    false,
                                    0,
                                    0,
                                    "/Libraries");
                            Cursor librariesCursor = super.queryChildDocuments(id, projection, sortOrder);
                            if (librariesCursor != null && librariesCursor.moveToFirst()) {

                                do {
                                    row = ((MatrixCursor) cursor).newRow();
                                    row.add(Document.COLUMN_DOCUMENT_ID, librariesCursor.getString(indexColumnDocumentID));
                                    row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                                    row.add(Document.COLUMN_DISPLAY_NAME, librariesCursor.getString(indexColumnDocumentDisplayName));
                                    // set library thumbnail resource id
                                    int iconResId = getLibraryResIdByToken(
                                            librariesCursor.getString(indexToken));
                                    if (iconResId > 0) {
                                        row.add(Document.COLUMN_ICON, iconResId);
                                    }
                                    row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
                                } while (librariesCursor.moveToNext());
                            }
                            if (librariesCursor != null) {
                                librariesCursor.close();
                            }
                        }
                    } while (tmpCursor.moveToNext());

                    // add Mobile Uploads folder
                    row = ((MatrixCursor) cursor).newRow();
                    String id = generateDocumentId(
                            metaInfo.deviceName,
                            metaInfo.driveId,
                            metaInfo.driveClass,
                            false,
                            0,
                            0,
                            "/[USERPROFILE]/Mobile Uploads");
                    row.add(Document.COLUMN_DOCUMENT_ID, id);
                    row.add(Document.COLUMN_DISPLAY_NAME, getContext().getString(R.string.mobile_uploads));
                    row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                    // set mobile uploads folder thumbnail resource id
                    FileInfo file = new FileInfo();
                    file.setType(Def.TYPE_FAVORITE_UPLOAD);
                    int iconResId = Utils.getThumbnailResIdByType(file);
                    if (iconResId > 0) {
                        row.add(Document.COLUMN_ICON, iconResId);
                    }
                    row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
                } else {
                    // Other device classes list their root entries directly and remember whether a
                    // Mobile Uploads folder is already present.
                    boolean findMobileUploadsFolder = false;
                    do {
                        row = ((MatrixCursor) cursor).newRow();
                        String name = tmpCursor.getString(indexColumnDocumentDisplayName);
                        String mime = tmpCursor.getString(indexColumnDocumentMIME);

                        row.add(Document.COLUMN_DOCUMENT_ID, tmpCursor.getString(indexColumnDocumentID));
                        row.add(Document.COLUMN_DISPLAY_NAME, name);
                        row.add(Document.COLUMN_SIZE, tmpCursor.getLong(indexColumnSize));

                        // Directory rows are rewritten to exactly MIME_TYPE_DIR, whatever prefix
                        // the base MIME type carries, and they get no last-modified value.
                        if (mime.endsWith(Document.MIME_TYPE_DIR)) {
                            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);

                            if (!findMobileUploadsFolder && name.equalsIgnoreCase(getContext().getString(R.string.mobile_uploads))) {
                                findMobileUploadsFolder = true;
                            }
                        } else {
                            // File MIME types are derived again from the display name rather than
                            // copied from the base cursor.
                            row.add(Document.COLUMN_MIME_TYPE, Utils.getFileMimeType(name));
                            row.add(Document.COLUMN_LAST_MODIFIED, tmpCursor.getLong(indexColumnLastModified));
                        }
                        // Every row at this level, files included, is given
                        // FLAG_DIR_SUPPORTS_CREATE.
                        row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
                    } while (tmpCursor.moveToNext());

                    // A synthetic Mobile Uploads row is added only when no directory matched the
                    // localized name and the drive class is not Syncbox. For example, a listing
                    // with "Photos" and "Mobile Uploads" (in the current locale) adds nothing.
                    // Unlike the Windows case, this row sets no flags.
                    if (!findMobileUploadsFolder && !metaInfo.driveClass.equalsIgnoreCase("Syncbox")) {
                        // add Mobile Uploads folder

                        row = ((MatrixCursor) cursor).newRow();
                        String id = generateDocumentId(
                                metaInfo.deviceName,
                                metaInfo.driveId,
                                metaInfo.driveClass,
                                false,
                                0,
                                0,
                                "/Mobile Uploads");
                        row.add(Document.COLUMN_DOCUMENT_ID, id);
                        row.add(Document.COLUMN_DISPLAY_NAME, getContext().getString(R.string.mobile_uploads));
                        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                        // set mobile uploads folder thumbnail resource id
                        FileInfo file = new FileInfo();
                        file.setType(Def.TYPE_FAVORITE_UPLOAD);
                        int iconResId = Utils.getThumbnailResIdByType(file);
                        if (iconResId > 0) {
                            row.add(Document.COLUMN_ICON, iconResId);
                        }
                    }
                }
            } else {
                // Below a device root, each child is copied. File MIME types come from the path
                // parsed out of the child's own id, and flags are copied only when the base cursor
                // has a flags column (index -1 otherwise).
                do {
                    MatrixCursor.RowBuilder row = ((MatrixCursor) cursor).newRow();
                    String name = tmpCursor.getString(indexColumnDocumentDisplayName);
                    String mime = tmpCursor.getString(indexColumnDocumentMIME);
                    String id = tmpCursor.getString(indexColumnDocumentID);
                    MetaInfo fileMeta = new MetaInfo(id);

                    row.add(Document.COLUMN_DOCUMENT_ID, id);
                    row.add(Document.COLUMN_DISPLAY_NAME, name);
                    row.add(Document.COLUMN_SIZE, tmpCursor.getLong(indexColumnSize));

                    if (mime.endsWith(Document.MIME_TYPE_DIR)) {
                        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                    } else {
                        row.add(Document.COLUMN_MIME_TYPE, Utils.getFileMimeType(fileMeta.path));
                        row.add(Document.COLUMN_LAST_MODIFIED, tmpCursor.getLong(indexColumnLastModified));
                    }

                    if (indexColumnFlags >= 0) {
                        row.add(Document.COLUMN_FLAGS, tmpCursor.getInt(indexColumnFlags));
                    }
                } while (tmpCursor.moveToNext());

                // Listing "/Desktop" also appends the children of "/Public_Desktop" after the
                // user's own desktop entries. Entries with the same name are not merged, so both
                // can appear.
                if (metaInfo.path.equals("/Desktop")) {
                    Log.i(TAG, "query desktop");
                    String id = generateDocumentId(metaInfo.deviceName,
                            metaInfo.driveId,
                            metaInfo.driveClass,
                            false,
                            0,
                            0,
                            "/Public_Desktop");
                    Cursor desktopFolderCursor = super.queryChildDocuments(id, projection, sortOrder);
                    if (desktopFolderCursor != null && desktopFolderCursor.moveToFirst()) {
                        // The indexes are re-read because this is a separate cursor; the earlier
                        // values belong to the parent listing.
                        indexColumnDocumentID = desktopFolderCursor.getColumnIndex(Document.COLUMN_DOCUMENT_ID);
                        indexColumnDocumentMIME = desktopFolderCursor.getColumnIndex(Document.COLUMN_MIME_TYPE);
                        indexColumnDocumentDisplayName = desktopFolderCursor.getColumnIndex(Document.COLUMN_DISPLAY_NAME);
                        indexColumnLastModified = desktopFolderCursor.getColumnIndex(Document.COLUMN_LAST_MODIFIED);
                        indexColumnSize = desktopFolderCursor.getColumnIndex(Document.COLUMN_SIZE);
                        indexToken = desktopFolderCursor.getColumnIndex("token");
                        indexColumnFlags = desktopFolderCursor.getColumnIndex(Document.COLUMN_FLAGS);

                        do {
                            MatrixCursor.RowBuilder row = ((MatrixCursor) cursor).newRow();
                            String name = desktopFolderCursor.getString(indexColumnDocumentDisplayName);
                            String mime = desktopFolderCursor.getString(indexColumnDocumentMIME);
                            String fileId = desktopFolderCursor.getString(indexColumnDocumentID);
                            MetaInfo fileMeta = new MetaInfo(fileId);

                            row.add(Document.COLUMN_DOCUMENT_ID, desktopFolderCursor.getString(indexColumnDocumentID));
                            row.add(Document.COLUMN_DISPLAY_NAME, name);
                            row.add(Document.COLUMN_SIZE, desktopFolderCursor.getLong(indexColumnSize));

                            if (mime.endsWith(Document.MIME_TYPE_DIR)) {
                                row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                            } else {
                                row.add(Document.COLUMN_MIME_TYPE, Utils.getFileMimeType(fileMeta.path));
                                row.add(Document.COLUMN_LAST_MODIFIED, desktopFolderCursor.getLong(indexColumnLastModified));
                            }

                            if (indexColumnFlags >= 0) {
                                row.add(Document.COLUMN_FLAGS, desktopFolderCursor.getInt(indexColumnFlags));
                            }
                        } while (desktopFolderCursor.moveToNext());
                    }
                    if (desktopFolderCursor != null) {
                        desktopFolderCursor.close();
                    }
                }
            }
        }
        // The base cursor is closed on every path, since all its rows were copied into the
        // MatrixCursor. An empty base listing yields an empty MatrixCursor, not null.
        if (tmpCursor != null) {
            tmpCursor.close();
        }

        return cursor;
    }

    @Override
    protected boolean isSupportCreate(){
        return true;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection)
            throws FileNotFoundException {
        Log.i(TAG, "queryDocument, documentId = " + documentId);

        Cursor cursor = null;

        // The base result only proves that the document exists. If it is null or has no rows, null
        // is returned; otherwise the row is rebuilt from the parsed id and not from the cursor's
        // values.
        Cursor tmpCursor = super.queryDocument(documentId, projection);
        if (tmpCursor != null && tmpCursor.moveToFirst()) {
            cursor = new MatrixCursor(resolveDocumentProjection(projection));
            // The top-level document "/" is answered even while the passcode lock is on, so the
            // provider root itself still resolves.
            if (documentId.equals("/")) {
                MatrixCursor.RowBuilder row = ((MatrixCursor)cursor).newRow();
                row.add(Document.COLUMN_DOCUMENT_ID, documentId);
                row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                row.add(Document.COLUMN_DISPLAY_NAME, "root");
            } else {
                // if isPasscodeLockEnable return null cursor, then provider can not be access
                if (Sys.isPasscodeLockEnable(getContext())) {
                    cursor = null;
                } else {
                    MetaInfo metaInfo = new MetaInfo(documentId);
                    // A Syncbox device is shown as "abBox" here, the same as in the device list.
                    if (metaInfo.driveClass != null && metaInfo.driveClass.equals("Syncbox")) {
                        metaInfo.deviceName = "abBox";
                    }
                    MatrixCursor.RowBuilder row = ((MatrixCursor)cursor).newRow();
                    int lastSlash = metaInfo.path.lastIndexOf("/");
                    String name;
                    String mime;

                    if (metaInfo.path.equals("/")) {
                        name = metaInfo.deviceName;
                        mime = Document.MIME_TYPE_DIR;
                    } else {
                        // The name is the last path segment. For example, the path
                        // "/Desktop/notes.txt" has its last slash at index 8, which gives
                        // "notes.txt".
                        name = metaInfo.path.substring(lastSlash + 1);

                        if (metaInfo.isFile) {
                            String extension = Utils.getFileExtension(name);
                            // MimeTypeMap returns null for an extension it does not know, and that
                            // null is stored in the MIME column as is.
                            mime = MimeTypeMap
                                    .getSingleton()
                                    .getMimeTypeFromExtension(extension);
                        } else {
                            mime = Document.MIME_TYPE_DIR;
                        }
                    }

                    row.add(Document.COLUMN_DOCUMENT_ID, documentId);
                    row.add(Document.COLUMN_MIME_TYPE, mime);
                    row.add(Document.COLUMN_DISPLAY_NAME, name);
                    // Size and last-changed values come from the parsed id and not from a fresh
                    // remote read.
                    row.add(Document.COLUMN_SIZE, metaInfo.size);
                    // Files advertise write support and directories advertise create support; no
                    // other flags are set.
                    if (metaInfo.isFile) {
                        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE);
                    } else {
                        row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
                    }
                    row.add(Document.COLUMN_LAST_MODIFIED, metaInfo.lastChanged);
                }
            }
        }
        if (tmpCursor != null) {
            tmpCursor.close();
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        // if isPasscodeLockEnable return null, then provider can not be access
        if (Sys.isPasscodeLockEnable(getContext())) {
            return null;
        }else{
            return super.openDocument(documentId, mode, signal);
        }
    }

    @Override
    protected void onWriteFileClose(MetaInfo metaInfo) {
        // Nothing is uploaded without remote access or metadata.
        if (mRemoteFileAccess != null && metaInfo != null) {
            RemoteFileAccess.FileMetadata destFileMetaData = null;
            RemoteFileAccess.FileMetadata fileMetaData = null;
            // The upload target starts as the real path and is switched to a temporary path only
            // when a file already exists there.
            String desFilePath = metaInfo.path;

            try {
                // A metadata read that throws leaves the value null, which is treated as "no file
                // at the target".
                destFileMetaData = mRemoteFileAccess.readFileMetadata(
                        metaInfo.driveId,
                        metaInfo.path);
            } catch (AcerCloudException ex) {
                ex.printStackTrace();
            }

            if (destFileMetaData != null) {
                // original file exist, upload to a tmp file first
                Log.i(TAG, "original file exists");
                String tmpExtension = ".upload";
                // For example, the target "/Docs/a.txt" is uploaded as "/Docs/a.txt.upload", so
                // the existing file stays in place until the upload has finished.
                desFilePath = metaInfo.path + tmpExtension;
                try {
                    fileMetaData = mRemoteFileAccess.readFileMetadata(
                            metaInfo.driveId,
                            desFilePath);
                } catch (AcerCloudException ex) {
                    ex.printStackTrace();
                }

                // if tmp file exist, delete it
                if (fileMetaData != null) {
                    try {
                        Log.i(TAG, "tmp file exist, delete it");
                        // A temporary file left from an earlier attempt is removed first. If that
                        // delete throws, the method returns and nothing is uploaded.
                        mRemoteFileAccess.deleteFile(metaInfo.driveId, desFilePath);
                    } catch (AcerCloudException ex) {
                        ex.printStackTrace();
                        Log.e(TAG, "delete tmp file error!");
                        return;
                    }
                }
            }

            try {
                Log.i(TAG, "start to upload file");
                // The local copy at the download path is sent to the chosen remote path, and the
                // returned request id is used for polling.
                String requestId = mRemoteFileAccess.uploadAsync(
                        metaInfo.driveId,
                        desFilePath,
                        metaInfo.getDownloadFilePath(),
                        null);
                // The calling thread blocks here. The loop ends only on DONE or ERROR, or when
                // interrupted.
                RemoteFileAccess.RequestStatus status =
                        mRemoteFileAccess.checkSyncTransferRequestStatus(requestId);

                // poll until the transfer reaches DONE (finished) or ERROR
                while (status.status != RemoteFileAccess.RequestStatus.DONE && status.status != RemoteFileAccess.RequestStatus.ERROR) {
                    // check every 1 sec
                    Thread.sleep(1000);
                    // Status is checked once per second; the sleep can throw InterruptedException,
                    // which ends the method through the catch below.
                    status = mRemoteFileAccess.checkSyncTransferRequestStatus(requestId);
                }

                // Any end status other than DONE, including ERROR, leaves the original file
                // untouched.
                if (status.status != RemoteFileAccess.RequestStatus.DONE) {
                    Log.e(TAG, "upload file error");
                } else {
                    Log.i(TAG, "upload file finish");
                    //rename file, delete original one
                    if (destFileMetaData != null) {
                        Log.i(TAG, "delete original file : " + metaInfo.getName());
                        // The original is deleted before the move. If the delete returns false,
                        // the uploaded data stays under the ".upload" name and the original is
                        // kept.
                        boolean deleteStatus = mRemoteFileAccess.deleteFile(
                                metaInfo.driveId,
                                metaInfo.path);
                        if (!deleteStatus) {
                            Log.e(TAG, "delete file error");
                        } else {
                            Log.i(TAG, "rename tmp file to original file");
                            // moveFile is called with the original path and the temporary path,
                            // and its result only decides which message is logged.
                            boolean renameFileStatus = mRemoteFileAccess.moveFile(
                                    metaInfo.driveId,
                                    metaInfo.path,
                                    desFilePath);
                            if (!renameFileStatus) {
                                Log.e(TAG, "start to rename tmp file to original file");
                            }
                            Log.i(TAG, "rename tmp file finish");
                        }
                    }
                }
            } catch (AcerCloudException ex) {
                // Remote errors and interruption are logged and end the method; nothing is
                // reported back to the caller.
                ex.printStackTrace();
                Log.e(TAG, "AcerCloudException : " + ex.getMessage());
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                Log.e(TAG, "InterruptedException : " + ex.getMessage());
            }
        }
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        String file = null;
        // Without remote access, or while locked, null is returned and no document is created.
        if (mRemoteFileAccess == null) {
            return file;
        }

        // if isPasscodeLockEnable return null, then provider can not be access
        if (Sys.isPasscodeLockEnable(getContext())) {
            return file;
        }

        // The new document's path is parsed from the parent id joined with the requested name; des
        // is the remote path probed for name collisions.
        MetaInfo metaInfo = new MetaInfo(parentDocumentId + "/" + displayName);
        boolean hasFileExist = true;
        String des = metaInfo.path;

        int index = 0;
        int extensionIndex = displayName.lastIndexOf(".");
        String name;
        String extension = "";
        // A dot that is neither the first nor the last character splits the name. "report.pdf"
        // gives "report" and "pdf", while ".bashrc" and "file." are kept whole with no extension.
        if (extensionIndex > 0 && (extensionIndex < displayName.length() - 1)) {
            name = displayName.substring(0, extensionIndex);
            extension = displayName.substring(extensionIndex + 1);
        } else {
            name = displayName;
        }

        // append " (n)" to the name until no file with that name exists
        do {
            try {
                Log.i(TAG, "read meta with index:" + index);
                // If the metadata read does not throw, the name counts as taken. Any
                // AcerCloudException counts as free and ends the loop.
                mRemoteFileAccess.readFileMetadata(metaInfo.driveId, des);
            } catch (AcerCloudException e) {
                Log.e(TAG, "AcerCloudException: " + e.getMessage());
                e.printStackTrace();
                hasFileExist = false;
            }
            Log.i(TAG, "isFileExist:" + hasFileExist);
            if (hasFileExist) {
                index++;
                // The counter starts at 1. If "report.pdf" exists, the name becomes "report
                // (1).pdf", and then "report (2).pdf" if that one exists too.
                displayName = name + " (" + index + ")" + (extension.isEmpty() ? "" : "." + extension);
                // Only the last path segment of des is replaced, so the directory part stays the
                // same between probes.
                des = des.substring(0, des.lastIndexOf("/") + 1) + displayName;
            }
        } while (hasFileExist);

        // The base class gets the final, possibly numbered, display name; des itself is used only
        // for probing.
        return super.createDocument(parentDocumentId, mimeType, displayName);
    }

    private int getDriveResIdByToken(String token) {
        FileInfo driveFile = new FileInfo();

        // Tokens other than these three leave the FileInfo type as a new FileInfo has it before
        // the thumbnail lookup.
        if (token.equals("DRIVE_FIXED")) {
            driveFile.setType(Def.TYPE_DRIVE);
        } else if (token.equals("DRIVE_REMOVABLE")) {
            driveFile.setType(Def.TYPE_DRIVE_REMOVALE);
        } else if (token.equals("DRIVE_CDROM")) {
            driveFile.setType(Def.TYPE_DRIVE_CDROM);
        }

        // Callers add an icon only when the returned id is greater than zero.
        return Utils.getThumbnailResIdByType(driveFile);
    }

    /**
     * Icon for a library row by its token, compared case-insensitively. Any unrecognized library
     * falls back to the generic TYPE_LIBRARY_DEFAULT.
     */
    private int getLibraryResIdByToken(String token) {
        FileInfo folder = new FileInfo();

        // Tokens here are compared without regard to case, while the drive tokens above must match
        // exactly.
        if (token.equalsIgnoreCase("Documents")) {
            folder.setType(Def.TYPE_LIBRARY_DOCUMENTS);
        } else if (token.equalsIgnoreCase("Music")) {
            folder.setType(Def.TYPE_LIBRARY_MUSIC);
        } else if (token.equalsIgnoreCase("Pictures")) {
            folder.setType(Def.TYPE_LIBRARY_PICTURES);
        } else if (token.equalsIgnoreCase("Videos")) {
            folder.setType(Def.TYPE_LIBRARY_VIDEOS);
        } else {
            folder.setType(Def.TYPE_LIBRARY_DEFAULT);
        }

        return Utils.getThumbnailResIdByType(folder);
    }
}

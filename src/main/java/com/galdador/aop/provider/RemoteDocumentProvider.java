package com.galdador.aop.provider;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.httpclient.RemoteFileAccess;

import org.apache.http.HttpStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Documents provider over the linked PCs of RemoteFileAccess. The single root is the document "/",
 * whose children are the drives; each other document id carries its drive and file metadata (see
 * MetaInfo). A document opened for writing is a local copy; onWriteFileClose gets it once closed.
 */
public abstract class RemoteDocumentProvider extends DocumentsProvider {
    private static final String TAG = "RemoteDocumentProvider";
    private static final String[] DEFAULT_ROOT_PROJECTION = { Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_MIME_TYPES, Root.COLUMN_FLAGS, Root.COLUMN_ICON, Root.COLUMN_TITLE };
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = { Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_ICON, "token" };

    protected RemoteFileAccess mRemoteFileAccess;
    private Handler mCloseHandler;

    /** Document id of a drive's file or folder: its fields, then the path, which may hold any text. */
    protected class MetaInfo {
        public String deviceName;
        public long driveId;
        public String driveClass;
        public boolean isFile;
        public long size;
        public long lastChanged;
        public String path = "/";

        public MetaInfo(String documentId) {
            String[] f = documentId.split(":", 7);
            if (f.length == 7) {
                deviceName = Uri.decode(f[0]);
                driveId = Long.parseLong(f[1]);
                driveClass = Uri.decode(f[2]);
                isFile = Boolean.parseBoolean(f[3]);
                size = Long.parseLong(f[4]);
                lastChanged = Long.parseLong(f[5]);
                path = f[6].replace("//", "/");
            }
        }

        public String getName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** Local copy of the document, where it is downloaded to and written. */
        public String getDownloadFilePath() {
            File dir = new File(getContext().getCacheDir(), "documents");
            File file = new File(dir, driveId + path);
            try {
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new SecurityException("path outside documents folder: " + path);
                }
            } catch (IOException e) {
                throw new SecurityException(e.getMessage());
            }
            return file.getPath();
        }
    }

    protected abstract String getAuthorities();

    /** Called on a worker thread once a document opened for writing is closed. */
    protected abstract void onWriteFileClose(MetaInfo metaInfo);

    protected boolean isSupportCreate() {
        return false;
    }

    @Override
    public boolean onCreate() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mCloseHandler = new Handler(thread.getLooper());
        try {
            mRemoteFileAccess = new RemoteFileAccess(getContext());
            mRemoteFileAccess.initSDK(result -> L.i(TAG, "initSDK result " + result));
        } catch (AcerCloudException e) {
            L.e(TAG, "no remote file access: " + e);
            mRemoteFileAccess = null;
        }
        return true;
    }

    protected String generateDocumentId(String deviceName, long driveId, String driveClass, boolean isFile,
            long size, long lastChanged, String path) {
        return Uri.encode(deviceName) + ":" + driveId + ":" + Uri.encode(driveClass) + ":" + isFile + ":" + size
                + ":" + lastChanged + ":" + path;
    }

    protected String[] resolveRootProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
    }

    protected String[] resolveDocumentProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION;
    }

    /** Rows always hold every default column, which subclasses read by name. */
    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(DEFAULT_ROOT_PROJECTION);
        cursor.newRow().add(Root.COLUMN_ROOT_ID, getAuthorities()).add(Root.COLUMN_DOCUMENT_ID, "/")
                .add(Root.COLUMN_FLAGS, isSupportCreate() ? Root.FLAG_SUPPORTS_CREATE : 0)
                .add(Root.COLUMN_ICON, getContext().getApplicationInfo().icon)
                .add(Root.COLUMN_TITLE, getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(DEFAULT_DOCUMENT_PROJECTION);
        if (mRemoteFileAccess == null) {
            throw new FileNotFoundException("no remote file access");
        }
        try {
            if (parentDocumentId.equals("/")) {
                for (RemoteFileAccess.DriveInfo drive : mRemoteFileAccess.getDrives()) {
                    cursor.newRow().add(Document.COLUMN_DOCUMENT_ID,
                            generateDocumentId(drive.name, drive.id, drive.className, false, 0, 0, "/"))
                            .add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR)
                            .add(Document.COLUMN_FLAGS, isSupportCreate() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0)
                            .add(Document.COLUMN_DISPLAY_NAME, drive.name).add("token", drive.name);
                }
                return cursor;
            }
            MetaInfo parent = new MetaInfo(parentDocumentId);
            for (RemoteFileAccess.FileInfo file : mRemoteFileAccess.readDirectory(parent.driveId, parent.path, 0, 0, null)) {
                boolean isFile = !"dir".equals(file.type);
                String path = (parent.path.equals("/") ? "" : parent.path) + "/" + file.name;
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, generateDocumentId(parent.deviceName,
                        parent.driveId, parent.driveClass, isFile, file.size, file.lastChanged, path))
                        .add(Document.COLUMN_MIME_TYPE, isFile ? getMimeType(file.name) : Document.MIME_TYPE_DIR)
                        .add(Document.COLUMN_DISPLAY_NAME, file.displayName)
                        .add(Document.COLUMN_LAST_MODIFIED, file.lastChanged)
                        .add(Document.COLUMN_FLAGS, isFile ? Document.FLAG_SUPPORTS_WRITE
                                : isSupportCreate() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0)
                        .add(Document.COLUMN_SIZE, file.size)
                        .add("token", file.driveType.isEmpty() ? file.name : file.driveType);
            }
        } catch (AcerCloudException e) {
            L.e(TAG, "queryChildDocuments " + parentDocumentId + ": " + e);
            // A folder that does not exist lists empty: subclasses merge optional folders this way.
            if (!(e instanceof AcerCloudNetworkException) || e.getErrorCode() != HttpStatus.SC_NOT_FOUND) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        return cursor;
    }

    /** A row made from the document id alone. */
    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(DEFAULT_DOCUMENT_PROJECTION);
        MetaInfo info = new MetaInfo(documentId);
        String name = documentId.equals("/") || info.path.equals("/") ? info.deviceName : info.getName();
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_MIME_TYPE, info.isFile ? getMimeType(name) : Document.MIME_TYPE_DIR)
                .add(Document.COLUMN_DISPLAY_NAME, name).add(Document.COLUMN_LAST_MODIFIED, info.lastChanged)
                .add(Document.COLUMN_SIZE, info.size);
        return cursor;
    }

    /** The document is downloaded to its local copy first, unless it is opened only to be written afresh. */
    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        if (mRemoteFileAccess == null) {
            throw new FileNotFoundException("no remote file access");
        }
        final MetaInfo info = new MetaInfo(documentId);
        File local = new File(info.getDownloadFilePath());
        local.getParentFile().mkdirs();
        local.delete();
        boolean write = mode.contains("w");
        if ((mode.contains("r") || mode.contains("a")) && !download(info, local, signal) && (!write || info.size > 0)) {
            throw new FileNotFoundException("cannot download " + info.path);
        }
        if (!write) {
            return ParcelFileDescriptor.open(local, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        try {
            return ParcelFileDescriptor.open(local, ParcelFileDescriptor.parseMode(mode), mCloseHandler, e -> {
                if (e == null) {
                    onWriteFileClose(info);
                }
            });
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    private boolean download(MetaInfo info, File local, CancellationSignal signal) {
        try {
            String requestId = mRemoteFileAccess.downloadAsync(info.driveId, local.getPath(), info.path, 0, null);
            RemoteFileAccess.RequestStatus status = mRemoteFileAccess.checkSyncTransferRequestStatus(requestId);
            while (status.status < RemoteFileAccess.RequestStatus.DONE) {
                if (signal != null && signal.isCanceled()) {
                    mRemoteFileAccess.cancelAsyncTransferRequest(requestId);
                }
                Thread.sleep(100);
                status = mRemoteFileAccess.checkSyncTransferRequestStatus(requestId);
            }
            return status.status == RemoteFileAccess.RequestStatus.DONE;
        } catch (AcerCloudException | InterruptedException e) {
            L.e(TAG, "download " + info.path + ": " + e);
            return false;
        }
    }

    /** A folder is made on the drive; a file comes into being when its first write is closed. */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        MetaInfo parent = new MetaInfo(parentDocumentId);
        String path = (parent.path.equals("/") ? "" : parent.path) + "/" + displayName;
        boolean isFile = !Document.MIME_TYPE_DIR.equals(mimeType);
        try {
            if (!isFile && !mRemoteFileAccess.makeDirectory(parent.driveId, path)) {
                throw new FileNotFoundException("cannot create " + path);
            }
        } catch (AcerCloudException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return generateDocumentId(parent.deviceName, parent.driveId, parent.driveClass, isFile, 0, 0, path);
    }

    private static String getMimeType(String name) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }
}

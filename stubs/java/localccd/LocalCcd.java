package localccd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.belvolia.android_services.ICcdiServiceCallback;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.util.AopErrorCodes;

import belvolia.cloud.media_metadata.pb.MediaMetadata;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.vplex.pb.VsDirectoryServiceTypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's local cloud daemon (CCD), which can't be had here. All its state is a
 * data folder (system property localccd.root, default files/ccd of the app), and it serves its
 * local HTTP API on 127.0.0.1 (localccd.port, default 0 = any free port; see LocalHttpServer):
 * <pre>
 * account.json      the account {email, password, userId, firstName, lastName, validated, eulaAgreed}
 * session           present while that account is signed in
 * device_id         this phone's device id
 * pcs/NAME/         one linked PC each, holding its files
 * pcs/NAME.json     optional settings of that PC {deviceId, class, osVersion, buildInfo,
 *                   protocolVersion, state online|standby|offline, ownBrand, remoteFiles, mediaServer}
 * clipboard/        the internet clipboard dataset, once added
 * docs/, shares/, logs/, events.log   cloud documents, file shares, uploaded logs, reported events
 * cameraroll.json   camera-roll folders
 * picstream/        the photo stream's photos
 * faq/DEPT.json     the FAQ service's questions of a department (see com.galdador.stub.FaqServer)
 * </pre>
 * Sign-in, sign-out and a bind while signed in also tell the data-sync stand-in (DataSync).
 */
public final class LocalCcd {

    /** A daemon error with its CCD error code. */
    public static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        public final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    interface Event {
        void send(ICcdiServiceCallback l) throws RemoteException;
    }

    static final int ERR_INVALID_LOGIN = -9607;
    static final int ERR_NOT_SIGNED_IN = -14118;
    static final int ERR_INVALID_USER = -32238;
    static final int ERR_INVALID_DEVICE = -32235;
    static final String CLIPBOARD = "Internet Clipboard";

    private static LocalCcd sInstance;

    final File mRoot;
    private final String mSessionHandle = UUID.randomUUID().toString();
    private final String mServiceTicket = UUID.randomUUID().toString();
    private final List<ICcdiServiceCallback> mListeners = new CopyOnWriteArrayList<ICcdiServiceCallback>();
    private final LocalHttpServer mServer;

    /** The running daemon of the data folder set now; a new one when the setting changed. */
    public static synchronized LocalCcd get(Context context) throws IOException {
        File root = new File(System.getProperty("localccd.root", new File(context.getFilesDir(), "ccd").getPath()));
        if (sInstance == null || !sInstance.mRoot.equals(root) || !sInstance.isRunning()) {
            if (sInstance != null) {
                sInstance.mServer.stop();
            }
            sInstance = new LocalCcd(root, Integer.getInteger("localccd.port", 0));
        }
        DataSync.start(context);
        DataSync.session(sInstance);
        return sInstance;
    }

    private LocalCcd(File root, int port) throws IOException {
        mRoot = root;
        new File(root, "pcs").mkdirs();
        mServer = new LocalHttpServer(this, port);
        mServer.start();
        Thread watcher = new Thread(new Runnable() {
            public void run() {
                watch();
            }
        });
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Reports PCs linked or unlinked (a folder of pcs/ made or removed) and a sign-out. */
    private void watch() {
        Set<Long> known = pcIds();
        boolean signedIn = isLoggedIn();
        while (isRunning()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            final Set<Long> now = pcIds();
            for (final long id : union(known, now)) {
                if (known.contains(id) != now.contains(id)) {
                    fire(new Event() {
                        public void send(ICcdiServiceCallback l) throws RemoteException {
                            l.onDriveStatusChange(id, now.contains(id) ? 1 : 2);
                        }
                    });
                }
            }
            known = now;
            if (signedIn && !isLoggedIn()) {
                fire(new Event() {
                    public void send(ICcdiServiceCallback l) throws RemoteException {
                        l.onUserSessionChange(new UserSession(UserSession.REASON_LOGOUT));
                    }
                });
            }
            signedIn = isLoggedIn();
        }
    }

    private Set<Long> pcIds() {
        Set<Long> ids = new HashSet<Long>();
        for (File pc : pcs()) {
            ids.add(pcId(pc));
        }
        return ids;
    }

    private static Set<Long> union(Set<Long> a, Set<Long> b) {
        Set<Long> all = new HashSet<Long>(a);
        all.addAll(b);
        return all;
    }

    public boolean isRunning() {
        return mServer.isAlive();
    }

    public int port() {
        return mServer.getListeningPort();
    }

    public String urlPrefix() {
        return "http://127.0.0.1:" + port();
    }

    public String sessionHandle() {
        return mSessionHandle;
    }

    public String serviceTicket() {
        return mServiceTicket;
    }

    // ---- account

    JSONObject account() {
        return readJson(new File(mRoot, "account.json"));
    }

    public boolean isLoggedIn() {
        return new File(mRoot, "session").exists() && account().has("userId");
    }

    public long userId() throws Failure {
        if (!isLoggedIn()) {
            throw new Failure(ERR_NOT_SIGNED_IN, "not signed in");
        }
        return account().optLong("userId");
    }

    public String userName() throws Failure {
        userId();
        return account().optString("email");
    }

    private void checkUser(long userId) throws Failure {
        if (userId != userId()) {
            throw new Failure(ERR_INVALID_USER, "invalid user id");
        }
    }

    /** 0, or the CCD error of the sign-in. */
    public int login(String email, String password, boolean eulaAgree) {
        JSONObject account = account();
        if (!email.equalsIgnoreCase(account.optString("email")) || !password.equals(account.optString("password"))) {
            return ERR_INVALID_LOGIN;
        }
        if (!account.optBoolean("validated")) {
            return AopErrorCodes.Account.CCD_ERROR_USER_PENDING_VALIDATION;
        }
        if (!eulaAgree && !account.optBoolean("eulaAgreed")) {
            return -30440; // the licence must be agreed first
        }
        try {
            writeJson(new File(mRoot, "account.json"), account.put("eulaAgreed", true));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        write(new File(mRoot, "session"), String.valueOf(account.optLong("userId")).getBytes());
        DataSync.synced(true);
        fire(new Event() {
            public void send(ICcdiServiceCallback l) throws RemoteException {
                l.onUserSessionChange(new UserSession(UserSession.REASON_LOGIN));
            }
        });
        return 0;
    }

    /** Ends the session; the watcher reports the sign-out. */
    public void logout() {
        new File(mRoot, "session").delete();
        DataSync.synced(false);
    }

    /** The account server's JSON answer {statusCode, emailStatus}. */
    public String createAccount(String firstName, String lastName, String email, String password) {
        JSONObject account = account();
        try {
            if (email.equalsIgnoreCase(account.optString("email"))) {
                return new JSONObject().put("statusCode", AopErrorCodes.Account.CCD_ERROR_USERNAME_ALREADY_EXISTS).toString();
            }
            account = new JSONObject().put("email", email).put("password", password)
                    .put("firstName", firstName).put("lastName", lastName)
                    .put("userId", 1 + new Random().nextInt(Integer.MAX_VALUE)).put("validated", false);
            writeJson(new File(mRoot, "account.json"), account);
            return new JSONObject().put("statusCode", 0).put("emailStatus", 1).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in has no mail: the account counts as validated once the mail is asked for. */
    public int resendActivationMail(String email) {
        JSONObject account = account();
        if (!email.equalsIgnoreCase(account.optString("email"))) {
            return ERR_INVALID_LOGIN;
        }
        try {
            writeJson(new File(mRoot, "account.json"), account.put("validated", true));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }

    /** This phone's device id, made once. */
    public synchronized long deviceId() {
        File file = new File(mRoot, "device_id");
        if (!file.exists()) {
            write(file, String.valueOf(1 + new Random().nextInt(Integer.MAX_VALUE)).getBytes());
        }
        return Long.parseLong(new String(read(file)).trim());
    }

    // ---- linked PCs, storage and datasets

    List<File> pcs() {
        File[] dirs = new File(mRoot, "pcs").listFiles();
        List<File> pcs = new ArrayList<File>();
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    pcs.add(dir);
                }
            }
        }
        return pcs;
    }

    JSONObject pcSettings(File pc) {
        return readJson(new File(pc.getPath() + ".json"));
    }

    long pcId(File pc) {
        return pcSettings(pc).optLong("deviceId", (pc.getName().hashCode() & 0x7fffffffL) + 1);
    }

    static long datasetId(long clusterId) {
        return clusterId * 16 + 1;
    }

    public int linkedPcCount() {
        return pcs().size();
    }

    public List<CcdiRpc.LinkedDeviceInfo> linkedDevices(long userId, boolean ownBrandOnly, boolean mediaServersOnly)
            throws Failure {
        checkUser(userId);
        List<CcdiRpc.LinkedDeviceInfo> devices = new ArrayList<CcdiRpc.LinkedDeviceInfo>();
        for (File pc : pcs()) {
            JSONObject s = pcSettings(pc);
            if ((ownBrandOnly && !s.optBoolean("ownBrand", true)) || (mediaServersOnly && !s.optBoolean("mediaServer"))) {
                continue;
            }
            int state = Arrays.asList("offline", "online", "standby").indexOf(s.optString("state", "online")) + 1;
            devices.add(CcdiRpc.LinkedDeviceInfo.newBuilder().setDeviceId(pcId(pc)).setDeviceName(pc.getName())
                    .setDeviceClass(s.optString("class", "Desktop")).setOsVersion(s.optString("osVersion"))
                    .setBuildInfo(s.optString("buildInfo")).setProtocolVersion(s.optString("protocolVersion", "2"))
                    .setConnectionStatus(CcdiRpc.DeviceConnection.newBuilder()
                            .setState(CcdiRpc.DeviceConnectionState_t.forNumber(Math.max(state, 1))))
                    .build());
        }
        return devices;
    }

    public List<VsDirectoryServiceTypes.UserStorage> userStorage(long userId, boolean ownBrandOnly) throws Failure {
        checkUser(userId);
        List<VsDirectoryServiceTypes.UserStorage> storages = new ArrayList<VsDirectoryServiceTypes.UserStorage>();
        for (File pc : pcs()) {
            JSONObject s = pcSettings(pc);
            if (!ownBrandOnly || s.optBoolean("ownBrand", true)) {
                storages.add(VsDirectoryServiceTypes.UserStorage.newBuilder().setStorageClusterId(pcId(pc))
                        .setFeatureRemoteFileAccessEnabled(s.optBoolean("remoteFiles", true))
                        .setFeatureMediaServerEnabled(s.optBoolean("mediaServer")).build());
            }
        }
        return storages;
    }

    public ArrayList<VsDirectoryServiceTypes.DatasetDetail> datasets() throws Failure {
        userId();
        ArrayList<VsDirectoryServiceTypes.DatasetDetail> datasets = new ArrayList<VsDirectoryServiceTypes.DatasetDetail>();
        for (File pc : pcs()) {
            datasets.add(dataset(pcId(pc), "Device Storage", VsDirectoryServiceTypes.DatasetType.FS));
        }
        if (new File(mRoot, "clipboard").isDirectory()) {
            datasets.add(dataset(deviceId(), CLIPBOARD, VsDirectoryServiceTypes.DatasetType.USER));
        }
        return datasets;
    }

    private static VsDirectoryServiceTypes.DatasetDetail dataset(long clusterId, String name,
            VsDirectoryServiceTypes.DatasetType type) {
        return VsDirectoryServiceTypes.DatasetDetail.newBuilder().setDatasetId(datasetId(clusterId))
                .setDatasetName(name).setDatasetType(type).setClusterId(clusterId).setContentType("").build();
    }

    public long addClipboardDataset() throws Failure {
        userId();
        new File(mRoot, "clipboard").mkdirs();
        return datasetId(deviceId());
    }

    /** The folder of a dataset, or null. */
    File datasetFolder(long datasetId) {
        if (datasetId == datasetId(deviceId())) {
            File clipboard = new File(mRoot, "clipboard");
            return clipboard.isDirectory() ? clipboard : null;
        }
        for (File pc : pcs()) {
            if (datasetId(pcId(pc)) == datasetId) {
                return pc;
            }
        }
        return null;
    }

    /** Wakes a PC in standby; an offline PC does not answer. */
    public void wakeUp(long userId, final long deviceId) throws Failure {
        checkUser(userId);
        for (File pc : pcs()) {
            if (pcId(pc) == deviceId) {
                JSONObject s = pcSettings(pc);
                if ("standby".equals(s.optString("state"))) {
                    try {
                        writeJson(new File(pc.getPath() + ".json"), s.put("state", "online"));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    fire(new Event() {
                        public void send(ICcdiServiceCallback l) throws RemoteException {
                            l.onDriveConnectionChange(deviceId, 2, 0);
                            l.onDeviceConnectionChange(deviceId, 2, 0);
                        }
                    });
                }
                return;
            }
        }
        throw new Failure(ERR_INVALID_DEVICE, "invalid device");
    }

    // ---- events

    public void addListener(ICcdiServiceCallback l) {
        mListeners.add(l);
    }

    public void removeListener(ICcdiServiceCallback l) {
        mListeners.remove(l);
    }

    /** Delivers an event to every listener on a daemon thread, as the binder would. */
    void fire(final Event event) {
        new Thread(new Runnable() {
            public void run() {
                for (ICcdiServiceCallback l : mListeners) {
                    try {
                        event.send(l);
                    } catch (RemoteException e) {
                        mListeners.remove(l);
                    }
                }
            }
        }).start();
    }

    void driveContentChanged(final long clusterId) {
        fire(new Event() {
            public void send(ICcdiServiceCallback l) throws RemoteException {
                l.onDriveContentChange(clusterId);
            }
        });
    }

    // ---- media catalogue of a PC and the photo stream (picstream/), computed from their files

    private static final String[][] MEDIA_TYPES = { null, { "mp3", "m4a", "wma", "flac", "wav" }, null,
            { "jpg", "jpeg", "png", "gif", "bmp" }, { "mp4", "mkv", "avi", "wmv", "mov", "3gp" } };

    private static long dateTime(File file) {
        return Long.parseLong(new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(file.lastModified()));
    }

    private static void mediaFiles(File dir, List<String> extensions, List<File> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                mediaFiles(file, extensions, found);
            } else if (extensions.contains(name.substring(name.lastIndexOf('.') + 1))) {
                found.add(file);
            }
        }
    }

    /**
     * The media files of a PC: 1 music tracks, 3 photos, 4 videos, or one album per folder holding
     * them (2 music, 7 photo albums). Object ids are paths in the PC's folder; a file's collection
     * is its folder.
     */
    public List<MediaMetadata.MCAMetadataQueryObject> media(long pcId, int contentType) throws Failure {
        userId();
        File pc = null;
        for (File dir : pcs()) {
            pc = pcId(dir) == pcId ? dir : pc;
        }
        int kind = contentType == 2 ? 1 : contentType == 7 ? 3 : contentType;
        if (pc == null || kind < 0 || kind >= MEDIA_TYPES.length || MEDIA_TYPES[kind] == null) {
            throw new Failure(pc == null ? ERR_INVALID_DEVICE : HttpURLConnection.HTTP_BAD_REQUEST, "no such media");
        }
        List<File> files = new ArrayList<File>();
        mediaFiles(pc, Arrays.asList(MEDIA_TYPES[kind]), files);
        List<MediaMetadata.MCAMetadataQueryObject> objects = new ArrayList<MediaMetadata.MCAMetadataQueryObject>();
        Set<String> albums = new HashSet<String>();
        for (File file : files) {
            String id = file.getPath().substring(pc.getPath().length() + 1);
            String album = id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : "";
            String title = file.getName(), folder = file.getParentFile().getName();
            String format = title.substring(title.lastIndexOf('.') + 1).toLowerCase();
            MediaMetadata.ContentDirectoryObject.Builder cdo = MediaMetadata.ContentDirectoryObject.newBuilder()
                    .setObjectId(id).setSource(MediaMetadata.MediaSource_t.MEDIA_SOURCE_CLOUD);
            if (kind != contentType) {
                if (!albums.add(album)) {
                    continue;
                }
                cdo.setObjectId(album).setPhotoAlbum(MediaMetadata.PhotoAlbumFields.newBuilder().setAlbumName(folder));
            } else if (kind == 3) {
                cdo.setPhotoItem(MediaMetadata.ImageItemFields.newBuilder().setAbsolutePath(id).setTitle(title)
                        .setAlbumName(folder).setAlbumRef(album).setFileSize(file.length()).setDateTime(dateTime(file))
                        .setDateTimeUpdated(dateTime(file)).setFileFormat(format).setThumbnail(id));
            } else if (kind == 4) {
                cdo.setVideoItem(MediaMetadata.VideoItemFields.newBuilder().setAbsolutePath(id).setTitle(title)
                        .setAlbumName(folder).setFileSize(file.length()).setDateTime(dateTime(file))
                        .setDateTimeUpdated(dateTime(file)).setFileFormat(format));
            } else {
                cdo.setMusicTrack(MediaMetadata.MusicTrackFields.newBuilder().setAbsolutePath(id).setTitle(title)
                        .setAlbumName(folder).setAlbumRef(album).setFileSize(file.length()).setLength(file.length())
                        .setDateTime(dateTime(file)).setDateTimeUpdated(dateTime(file)).setFileFormat(format));
            }
            objects.add(MediaMetadata.MCAMetadataQueryObject.newBuilder().setCdo(cdo).setCollectionId(album).build());
        }
        return objects;
    }

    /** One item per photo in picstream/; its URLs are those of the photo stream service. */
    public List<CcdiRpc.PicStreamQueryObject> picStream() throws Failure {
        userId();
        List<File> files = new ArrayList<File>();
        mediaFiles(new File(mRoot, "picstream"), Arrays.asList(MEDIA_TYPES[3]), files);
        List<CcdiRpc.PicStreamQueryObject> items = new ArrayList<CcdiRpc.PicStreamQueryObject>();
        for (File file : files) {
            String compId = String.valueOf(file.getName().hashCode() & 0x7fffffffL);
            String url = urlPrefix() + "/picstream/file/" + file.getName() + "?compId=" + compId + "&type=";
            items.add(CcdiRpc.PicStreamQueryObject.newBuilder().setFullResUrl(url + 0).setLowResUrl(url + 1)
                    .setThumbnailUrl(url + 2).setPcdo(CcdiRpc.PicStreamContentDirectoryObject.newBuilder().setCompId(compId)
                            .setPicstreamItem(CcdiRpc.PicStreamItemFields.newBuilder().setTitle(file.getName())
                                    .setAlbumName(file.getParentFile().getName()).setFileSize(file.length())
                                    .setDateTime(dateTime(file)).setIdentifier("").setOriDeviceid(deviceId())))
                    .build());
        }
        return items;
    }

    // ---- camera roll folders, kept in cameraroll.json

    public <T> T notServed(String what) throws Failure {
        throw new Failure(HttpURLConnection.HTTP_NOT_IMPLEMENTED, what + " is not served by the stand-in daemon");
    }

    private File cameraRollFile() throws Failure {
        userId();
        return new File(mRoot, "cameraroll.json");
    }

    public synchronized List<String> cameraRollDirs(String kind) throws Failure {
        JSONArray dirs = readJson(cameraRollFile()).optJSONArray(kind);
        List<String> list = new ArrayList<String>();
        for (int i = 0; dirs != null && i < dirs.length(); i++) {
            list.add(dirs.optString(i));
        }
        return list;
    }

    private int setCameraRoll(String key, Object value) throws Failure {
        try {
            writeJson(cameraRollFile(), readJson(cameraRollFile()).put(key, value));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }

    public synchronized int addCameraRollDir(String kind, String dir) throws Failure {
        List<String> dirs = cameraRollDirs(kind);
        if (!dirs.contains(dir)) {
            dirs.add(dir);
        }
        return setCameraRoll(kind, new JSONArray(dirs));
    }

    public synchronized int removeCameraRollDirs(String kind, List<String> remove) throws Failure {
        List<String> dirs = cameraRollDirs(kind);
        dirs.removeAll(remove);
        return setCameraRoll(kind, new JSONArray(dirs));
    }

    public boolean cameraRollUploadEnabled() throws Failure {
        return readJson(cameraRollFile()).optBoolean("uploadEnabled");
    }

    public synchronized int setCameraRollUpload(boolean enable) throws Failure {
        return setCameraRoll("uploadEnabled", enable);
    }

    // ---- usage events and file shares

    public void reportEvent(String category, String event, Map<String, String> params) {
        try (OutputStream out = new FileOutputStream(new File(mRoot, "events.log"), true)) {
            out.write((new JSONObject().put("time", System.currentTimeMillis()).put("category", category)
                    .put("event", event).put("params", params == null ? null : new JSONObject(params)) + "\n").getBytes("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Transfer progress; onFinish status 4 done, 8 error, 16 cancelled. */
    public interface Progress {
        void onStart(String requestId, long totalSize);
        void onProgress(String requestId, long transferred);
        void onFinish(String requestId, int status);
    }

    private final Map<String, Thread> mShareTransfers = new ConcurrentHashMap<String, Thread>();

    private File shareDir(String fileId) throws Failure {
        userId();
        return shareFolder(fileId);
    }

    /** The folder of a share; a link is public, so no sign-in is needed. Expired shares are gone. */
    File shareFolder(String fileId) throws Failure {
        File dir = new File(mRoot, "shares/" + fileId);
        if (fileId == null || fileId.contains("/") || !new File(dir, "share.json").exists() || expired(dir)) {
            throw new Failure(HttpURLConnection.HTTP_NOT_FOUND, "share not found");
        }
        return dir;
    }

    private static boolean expired(File dir) {
        return readJson(new File(dir, "share.json")).optLong("expireTime") < System.currentTimeMillis() / 1000;
    }

    public JSONObject shareCreate(String fileName) throws Failure {
        userId();
        String id = UUID.randomUUID().toString().replace("-", "");
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject share = new JSONObject().put("fileId", id).put("fileName", fileName).put("fileSize", 0)
                    .put("createTime", String.valueOf(now)).put("expireTime", String.valueOf(now + 7 * 24 * 3600))
                    .put("url", urlPrefix() + "/share/" + id).put("previewUrl", "")
                    .put("redirectUrl", urlPrefix() + "/share/" + id + "/open");
            writeJson(new File(mRoot, "shares/" + id + "/share.json"), share);
            return share;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject share(String fileId) throws Failure {
        return readJson(new File(shareDir(fileId), "share.json"));
    }

    public List<JSONObject> shares() throws Failure {
        userId();
        List<JSONObject> shares = new ArrayList<JSONObject>();
        File[] dirs = new File(mRoot, "shares").listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            if (!expired(dir)) {
                shares.add(readJson(new File(dir, "share.json")));
            }
        }
        return shares;
    }

    public void shareDelete(String fileId) throws Failure {
        File dir = shareDir(fileId);
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
    }

    /** Copies a local file into a share (upload) or out of it; returns the request id. */
    public String shareTransfer(String fileId, String localPath, final boolean upload, final Progress progress)
            throws Failure {
        final File dir = shareDir(fileId);
        final File content = new File(dir, "content");
        final File local = new File(localPath);
        if (!(upload ? local : content).isFile()) {
            throw new Failure(HttpURLConnection.HTTP_NOT_FOUND, "file not found");
        }
        final String requestId = UUID.randomUUID().toString();
        final Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            public void run() {
                final File from = upload ? local : content;
                int status = 4;
                main.post(() -> progress.onStart(requestId, from.length()));
                try (InputStream in = new java.io.FileInputStream(from);
                     OutputStream out = new FileOutputStream(upload ? content : local)) {
                    final long done = copy(in, out);
                    main.post(() -> progress.onProgress(requestId, done));
                    if (upload) {
                        writeJson(new File(dir, "share.json"), readJson(new File(dir, "share.json")).put("fileSize", from.length()));
                    }
                } catch (Exception e) {
                    status = 8;
                }
                final int result = mShareTransfers.remove(requestId) == null ? 16 : status;
                main.post(() -> progress.onFinish(requestId, result));
            }
        });
        mShareTransfers.put(requestId, thread);
        // Started from the main loop, so that no callback comes before the caller has the id;
        // callbacks come on the main thread too, as the app's listeners update views.
        main.post(thread::start);
        return requestId;
    }

    public boolean cancelShareTransfer(String requestId) {
        Thread thread = mShareTransfers.remove(requestId);
        if (thread != null) {
            thread.interrupt();
        }
        return thread != null;
    }

    // ---- files

    static JSONObject readJson(File file) {
        try {
            return file.exists() ? new JSONObject(new String(read(file), "UTF-8")) : new JSONObject();
        } catch (Exception e) {
            throw new IllegalStateException(file + ": " + e);
        }
    }

    static void writeJson(File file, JSONObject json) {
        write(file, json.toString().getBytes());
    }

    static byte[] read(File file) {
        try (InputStream in = new java.io.FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(File file, byte[] data) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        for (int n; (n = in.read(buffer)) > 0; total += n) {
            out.write(buffer, 0, n);
        }
        return total;
    }
}

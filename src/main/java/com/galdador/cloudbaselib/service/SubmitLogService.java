/*
 * A started Android service that collects diagnostic logs, zips them into one file and posts the
 * zip as a multipart upload to a server URL obtained from CcdiClient, with a progress notification
 * and a result toast. Each start intent passes through mHandler in a fixed order:
 * MSG_BIND_SERVICE, then MSG_SEND_FEEDBACK_START, where processSendFeedback reads the extras and
 * may start an UploadThread. The thread gathers CCD log folders, a logcat dump and the ANR traces,
 * or a placeholder file, and uploads them. It then posts MSG_SEND_FEEDBACK_FINISH, which shows the
 * toast and schedules MSG_STOP_SERVICE. Upload threads read the app-type fields set on the main
 * thread, and they share mThreads and the single zip path guarded by mZipLock.
 */
package com.galdador.cloudbaselib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.utility.Compressor;
import com.galdador.cloudbaselib.utility.ProgressMultipartEntity;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class SubmitLogService extends Service {

    private static final String TAG = "SubmitLogService";
    /**
     * Consumed only by setupAppType; each settings class name is its package plus
     * CLASS_NAME_TRAIL, e.g. PACKAGE_NAME_VIDEO + ".PrefActivity".
     */
    private static final String FOLDER_NAME_MUSIC = "music/";
    private static final String PACKAGE_NAME_MUSIC = "com.galdador.c5music.activity";
    private static final String CLASS_NAME_TRAIL = ".PrefActivity";
    private static final String APP_NAME_MUSIC = "Acer Music";
    private static final String FOLDER_NAME_VIDEO = "video/";
    private static final String PACKAGE_NAME_VIDEO = "com.galdador.c5video.ui";
    private static final String APP_NAME_VIDEO = "Acer Video";
    private static final String FOLDER_NAME_PHOTO = "photo/";
    private static final String PACKAGE_NAME_PHOTO = "com.galdador.c5photo.activity";
    private static final String APP_NAME_PHOTO = "Acer Photo";
    private static final String FOLDER_NAME_REMOTE_FILES = "remotefiles/";
    private static final String PACKAGE_NAME_REMOTE_FILES = "com.galdador.remotefiles.ui";
    private static final String FOLDER_NAME_DOCS = "docs/";
    private static final String APP_NAME_REMOTE_FILES = "Acer Remote Files";
    private static final String APP_NAME_DOCS = "Acer Docs";

    /**
     * what-codes for mHandler, normally handled in the order bind, feedback start, feedback
     * finish, stop.
     */
    public static final int MSG_STOP_SERVICE                = 400;
    public static final int MSG_BIND_SERVICE                = 401;
    public static final int MSG_SEND_FEEDBACK_START         = 402;
    public static final int MSG_SEND_FEEDBACK_FINISH        = 403;
    /**
     * Milliseconds between a finish or no-op decision and the MSG_STOP_SERVICE check.
     */
    public static final int STOP_SERVICE_DELAY              = 50;

    public static final String START_SUBMIT_LOG_ACTION              = "com.galdador.ccd.service.SubmitLogService";

    public static final String KEYWORD_START_LOAGGING               = "start logging";
    public static final String KEYWORD_STOP_LOAGGING                = "stop logging";
    public static final String KEYWORD_REQUEST_IS_LOGGING           = "request is_logging";
    public static final String KEYWORD_RESPONSE_IS_LOGGING          = "response is_logging";
    public static final String KEYWORD_EVENT                        = "event";
    public static final String KEYWORD_EVENT_SAVELOG_COMPLETED      = "event save log completed";
    public static final String KEYWORD_OPEN_LOGFILE                 = "open log file";

    public static final String CCD_LOG_FILENAME_TEMPLATE            = "cc.%s.log";
    /**
     * "-d" makes logcat dump the current buffer and exit; the traces command copies the ANR traces
     * file through a shell process.
     */
    private static final String GET_LOG_COMM_LOGCAT                 = "logcat -v time -d";
    private static final String GET_LOG_COMM_TRACES                 = "cat /data/anr/traces.txt";
    /**
     * First %s is the service URL from CcdiClient; second is the description already URL-encoded
     * by uploadLogFile, so it is not encoded again here.
     */
    private static final String UPLOAD_URL_BASE_FORMAT              ="%s/ops/json/logUpload?description=%s";

    private static final String DESCRIPTION_FIELD_APP               = "Application:";
    private static final String DESCRIPTION_FIELD_PLATFORM          = "Platform:";
    private static final String DESCRIPTION_FIELD_DESCP             = "Description:";
    private static final String DESCRIPTION_FIELD_DEVICE_NAME       = "Device:";
    /**
     * A complete description line rather than a label; it is always the first line of the uploaded
     * description.
     */
    private static final String DESCRIPTION_FIELD_FILE              ="File:Single Zipped Log";

    /**
     * The zip produced by Compressor is sent under this MIME type.
     */
    private static final String FILE_FORMAT_ZIP                     = "application/x-gzip";

    private static final String NOTIFY_MSG_FORMAT               ="%d%%";

    private static final String HTTP_PARAM_UPLOAD               = "upload";
    private static final String HTTP_PARAM_USER_ID              = "userId";
    private static final String EMAIL_FIELD                     = "&email=";
    private static final String USER_FIELD                      = "&userId=";
    /**
     * Appended after each URLEncoder.encode call rather than inside it, so the newline reaches the
     * server as %0A and not as a double-encoded %250A.
     */
    private static final String NEWLINE_URLCODE                 = "%0A";

    private static final int MAX_PROGRESS_VALUE                 = 100;

    // Delay time for BindService
    private static final long DELAY_TIME = 25;
    /**
     * Result codes carried as a Long in MSG_SEND_FEEDBACK_FINISH; only ERR_UPLOAD_OK gives the
     * success toast, and a failed zip also reports ERR_UPLOAD_FAIL.
     */
    public static final long ERR_UPLOAD_OK              = 500;
    public static final long ERR_GET_USER_ID_FAIL       = 501;
    public static final long ERR_GET_SERVICE_URL_FAIL   = 502;
    public static final long ERR_UPLOAD_FAIL            = 503;
    public static final long ERR_CLOUD_FOLDER_NOT_EXIST = 504;
    
    /**
     * Evaluated once when the class loads, so every path below is fixed for the life of the
     * process.
     */
    public static final String SDCARD_PATH             = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String LOG_FOLDER_PATH         = SDCARD_PATH + "/acerCloud/logs/MVPDebug/";
    public static final String CCD_LOG_FOLDER_PATH     = SDCARD_PATH + "/acerCloud/logs/cc/";
    public static final String CCD_SPECIAL_LOG_FOLDER_PATH = CCD_LOG_FOLDER_PATH + "/special_logs/";
    /**
     * Arguments are app folder, user ID and day; for folder "photo/" and user ID 7 the file is
     * LOG_FOLDER_PATH + "photo/logcat7_" + a yyyyMMdd day + ".log".
     */
    public static final String PATH_LOGCAT             = LOG_FOLDER_PATH + "%slogcat%s_%s.log";
    public static final String PATH_TRACES             = LOG_FOLDER_PATH + "%straces%s_%s.log";

    public static final String LOG_EMPTY_FILENAME      = "logemptyfile.txt";
    public static final String LOG_TEMP_FILENAME       = ".tmp.log";

    public static final SimpleDateFormat LOG_FILE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ssZ");
    /**
     * SimpleDateFormat is not thread-safe and upload threads can run concurrently, so formatLogDay
     * synchronizes on this shared instance.
     */
    public static final SimpleDateFormat CCD_LOG_FILE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    /**
     * Milliseconds that getLogcat spends reading logcat output.
     */
    public static final long RETRIEVE_LOGCAT_TIME = 1500;

    private NotificationManager mNotificationManager = null;
    /**
     * One fixed path used by every upload, so mZipLock serializes zip creation, upload and
     * deletion across threads.
     */
    private final String ZIP_OUTPUT_FILE = LOG_FOLDER_PATH + "AcerCloud_compressedLogs.zip";
    private CcdiClient mCcdiClient = null;
    /**
     * Set by setupAppType on the main thread and read by upload threads for log paths, app info
     * and the notification's tap target; they persist across intents.
     */
    public String mLogFolderName = null;
    public String mPackageName = null;
    public String mClassName = null;
    public String mAppName = "";
    
    /**
     * Every UploadThread this service started; stopService checks it so the service is not stopped
     * while an upload runs.
     */
    private final ArrayList<Thread> mThreads = new ArrayList<Thread>();
    private final Object mZipLock = new Object();

    /**
     * Start-only service: returning null means clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SDK init starts here so the client has a chance to be bound before the delayed
        // MSG_BIND_SERVICE check; failures are only printed.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mCcdiClient = new CcdiClient(this);
        try {
            mCcdiClient.initSDK(mOnSDKInitListener, false);
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // deInitSDK is called only when bound, since the bind may never have completed.
        if (mCcdiClient != null && mCcdiClient.isBound()) {
            try {
                mCcdiClient.deInitSDK();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can redeliver a null intent; there is nothing to process then.
        if (intent == null) {
            Log.e(TAG, "onStartCommand() Intent is null onStartCommand");
            return super.onStartCommand(intent, flags, startId);
        }

        // Processing is deferred by DELAY_TIME ms through the handler rather than done inline,
        // giving the SDK bind started in onCreate time to complete.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_BIND_SERVICE, intent), DELAY_TIME);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Created without a Looper argument during service construction, so it runs on the main
     * thread; upload threads post here, which keeps toasts and stop decisions on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_STOP_SERVICE:
                stopService();
                break;
            case MSG_BIND_SERVICE:
                // Init is retried only when the client is still unbound; the feedback step is
                // scheduled DELAY_TIME ms later either way, carrying the same intent in msg.obj.
                if (!mCcdiClient.isBound()) {
                    try {
                        mCcdiClient.initSDK(mOnSDKInitListener, false);
                    } catch (AcerCloudIllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (AcerCloudIllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                if (mHandler != null) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SEND_FEEDBACK_START,
                            msg.obj), DELAY_TIME);
                }
                break;
            case MSG_SEND_FEEDBACK_START:
                processSendFeedback((Intent) msg.obj);
                break;
            case MSG_SEND_FEEDBACK_FINISH:
                // msg.obj is the boxed result code posted by UploadThread, e.g. ERR_UPLOAD_FAIL
                // (503) selects the failure string.
                long ret = (Long) msg.obj;
                int retStringId = R.string.submit_dialog_fail;
                if (ret == ERR_UPLOAD_OK) {
                    retStringId = R.string.submit_dialog_complete;
                }
                Toast.makeText(SubmitLogService.this, retStringId, Toast.LENGTH_SHORT).show();
                // The stop request goes through the handler so the toast is queued first and the
                // thread-alive check runs STOP_SERVICE_DELAY ms later.
                if (mHandler != null) {
                    mHandler.sendEmptyMessageDelayed(MSG_STOP_SERVICE, STOP_SERVICE_DELAY);
                }
                break;
            default:
                break;
            }
        }
    };

    private void stopService() {
        // stopSelf is skipped while any recorded upload thread is alive.
        if (!hasThreadAlive()) {
            stopSelf();
        }
    }

    private CcdiClient.OnSDKInitListener mOnSDKInitListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {
            Log.v(TAG, "ccdiClient is init, result:" + result);
        }
    };

    /**
     * Guarded because the list is shared state; both this and hasThreadAlive lock mThreads.
     */
    private void addThread(Thread t) {
        synchronized (mThreads) {
            mThreads.add(t);
        }
    }
    
    /**
     * Null entries are tolerated; finished threads stay listed but are reported as not alive.
     */
    private boolean hasThreadAlive() {
        synchronized (mThreads) {
            for (Thread curr : mThreads) {
                if (curr != null && curr.isAlive()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Socket factory whose sockets come from its own TLS SSLContext, not from the KeyStore given
     * to the superclass constructor.
     */
    class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
                KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            // The parent keeps the trust store passed in; the sockets returned below ignore it and
            // use sslContext instead.
            super(truststore);

            // default trust managers verify the server certificate chain
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            // Layered form used when wrapping an already-connected socket; it goes through
            // sslContext's factory like the unconnected form below.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    class MyHttpClient extends DefaultHttpClient {
        public MyHttpClient(HttpParams param) {
            super(param);
        }

        @Override
        protected ClientConnectionManager createClientConnectionManager() {
            // Registers plain http on port 80 and https on port 443 through MySSLSocketFactory;
            // other schemes are not registered.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SslSocketFactoryNoCert(), 443));
            // One connection per manager, which fits because uploadLogFile builds a new client for
            // each upload.
            return new SingleClientConnManager(getParams(), registry);
        }

        private MySSLSocketFactory SslSocketFactoryNoCert() {
            try {
                // Empty key store loaded from nothing (null stream and password) only to satisfy
                // the superclass constructor.
                KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(null, null);
                MySSLSocketFactory sf = new MySSLSocketFactory(trusted);
                // Host names are checked with the browser-compatible verifier from the same
                // library.
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                return sf;
            } catch (Exception e) {
                // AssertionError is an Error, so the catch (Exception) in uploadLogFile does not
                // catch it.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Maps the caller's app type 0–4 to a log subfolder, notification target and display name,
     * then makes sure that subfolder exists under LOG_FOLDER_PATH.
     */
    private void setupAppType(int appType) {
        switch (appType) {
        case 0:
            mLogFolderName = FOLDER_NAME_MUSIC;
            mPackageName = PACKAGE_NAME_MUSIC;
            mClassName = PACKAGE_NAME_MUSIC + CLASS_NAME_TRAIL;
            mAppName = APP_NAME_MUSIC;
            break;
        case 1:
            mLogFolderName = FOLDER_NAME_VIDEO;
            mPackageName = PACKAGE_NAME_VIDEO;
            mClassName = PACKAGE_NAME_VIDEO + CLASS_NAME_TRAIL;
            mAppName = APP_NAME_VIDEO;
            break;
        case 2:
            mLogFolderName = FOLDER_NAME_PHOTO;
            mPackageName = PACKAGE_NAME_PHOTO;
            mClassName = PACKAGE_NAME_PHOTO + CLASS_NAME_TRAIL;
            mAppName = APP_NAME_PHOTO;
            break;
        case 3:
            mLogFolderName = FOLDER_NAME_REMOTE_FILES;
            mPackageName = PACKAGE_NAME_REMOTE_FILES;
            mClassName = PACKAGE_NAME_REMOTE_FILES + CLASS_NAME_TRAIL;
            mAppName = APP_NAME_REMOTE_FILES;
            break;
        case 4:
            mLogFolderName = FOLDER_NAME_DOCS;
            // Unlike the other cases, the target class comes from this library's dashboard
            // activity, not from package + CLASS_NAME_TRAIL.
            mPackageName = "com.docSaveNGo";
            mClassName = SettingsDashboardActivity.class.getName();
            mAppName = APP_NAME_DOCS;
            break;
        default:
            // Unknown types log to LOG_FOLDER_PATH itself and leave the notification without a tap
            // action; mAppName keeps whatever an earlier intent set.
            mLogFolderName = "";
            mPackageName = null;
            mClassName = null;
            break;
        }
        
        // check directory, create one if not exist
        File log_folder = new File(LOG_FOLDER_PATH+mLogFolderName);
        // Created on every call, so getLogcat and getTraces can open files in the subfolder
        // without checking.
        if (!log_folder.exists()){
            log_folder.mkdirs();
        }
    }
    
    /**
     * mLogFolderName, mPackageName, mClassName and mAppName are service-wide. Without a setAppType
     * extra, the values from an earlier intent stay in effect. A "uploadCcdLog" command uploads
     * real logs only when Sys.isAcerCloudInstalled is true. With no command, only a description
     * leads to an upload, with just the placeholder file. In every other case no thread starts and
     * the service is asked to stop.
     */
    private void processSendFeedback(Intent intent) {
        if (intent == null) {
            return;
        }

        String description = null;
        String emailaddr = null;
        int appType = -1;
        if (intent.hasExtra("setAppType")) {
            appType = intent.getIntExtra("setAppType", -1);
            Log.i(TAG, "App type = " + appType);
            setupAppType(appType);
        }
        if (intent.hasExtra("email")) {
            emailaddr = intent.getStringExtra("email");
            Log.i(TAG, "user email = " + emailaddr);
        }
        if (intent.hasExtra("description")) {
            description = intent.getStringExtra("description");
            Log.i(TAG, "description = " + description);
        }

        if (intent.hasExtra("command")) {
            String command = intent.getStringExtra("command");
            if (command.equals("uploadCcdLog")) {
                if (Sys.isAcerCloudInstalled(this)) {
                    uploadCcdLog(false, description, emailaddr);
                    return;
                }
            }
        } else if (description != null) {
            uploadCcdLog(true, description, emailaddr);
            return;
        }
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MSG_STOP_SERVICE, STOP_SERVICE_DELAY);
        }
    }
    
    private void uploadCcdLog(boolean noLogs, String description, String email) {
        // Start and register both happen on the main thread, so a pending MSG_STOP_SERVICE cannot
        // run between them and miss this thread.
        UploadThread uploadjob = new UploadThread(noLogs, description, email);
        uploadjob.start();
        addThread(uploadjob);
        Toast.makeText(this, R.string.submit_dialog_sending, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs one collect-zip-upload pass and reports its result code to mHandler; its fields are set
     * once in the constructor.
     */
    public class UploadThread extends Thread {
        String mDescription = null;
        String mEmailAddr = null;
        boolean mNoLogs = false;
        public UploadThread(boolean noLogs, String description, String email) {
            mNoLogs = noLogs;
            mDescription = description;
            mEmailAddr = email;
        }
        @Override
        public void run() {
            String serviceURL = null;
            long userId = 0;
            boolean isSSL = false;
            try {
                // Step 1. Check login and get user ID
                Log.i(TAG, "Step 1. Get user ID");
                // userId stays 0 when there is no client or getUserId throws; a thrown
                // AcerCloudException skips straight to the catch, so serviceURL stays null.
                if (mCcdiClient != null) {
                    userId = mCcdiClient.getUserId();
                }
                Log.i(TAG, "User ID = " + userId);
                // Step 2. Check login and get service URL
                Log.i(TAG, "Step 2. Get Service URL");
                // A positive user ID requests the SSL service URL; zero or negative IDs request
                // the non-SSL one.
                if (0 < userId) {
                    isSSL = true;
                }
                serviceURL = mCcdiClient.getInfraDomainName(isSSL);
                Log.i(TAG, "Service URL = " + serviceURL);
    
            } catch (AcerCloudException e) {
                Log.e(TAG, "AcerCloudException: " + e.getMessage());
                e.printStackTrace();
            }

            // No service URL means no collection and no upload; the thread reports
            // ERR_GET_SERVICE_URL_FAIL at once.
            if (serviceURL == null && mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SEND_FEEDBACK_FINISH,
                        Long.valueOf(ERR_GET_SERVICE_URL_FAIL)));
            } else {
                Log.i(TAG, "Step 3. Upload CCD Logs");

                // delete old logs first
                clearLogs(LOG_FOLDER_PATH+mLogFolderName, null);

                ArrayList<File> logFileList = new ArrayList<File>();
                boolean doupload = false;
                if (mNoLogs == true) {
                    doupload = getEmptyLog(logFileList);
                } else {
                    // |= does not short-circuit, so all three collectors run even after one
                    // succeeds; one success is enough to upload.
                    doupload |= getCcdLog(logFileList);
                    doupload |= getLogcat(logFileList, userId);
                    doupload |= getTraces(logFileList, userId);
                }
                
                long message = ERR_UPLOAD_FAIL;
                if (doupload) {
                    // The zip path is shared, so only one thread at a time may build, upload and
                    // delete it.
                    synchronized (mZipLock) {
                        Compressor zipmaker = new Compressor();
                        boolean zipOk = zipmaker.zip( logFileList.toArray(new File[logFileList.size()]), ZIP_OUTPUT_FILE);
                        Log.d( TAG, "zipmaker.zip: result = " + zipOk + ". logFileList.size = " + logFileList.size());
                        if (true == zipOk) {
                            ArrayList<File> uploadFiles = new ArrayList<File>();
                            uploadFiles.add(new File(ZIP_OUTPUT_FILE));
                            boolean ok = uploadLogFile(uploadFiles, serviceURL, userId, mDescription, mEmailAddr);
                            if (ok)
                                message = ERR_UPLOAD_OK;
                            else
                                message = ERR_UPLOAD_FAIL;
                            // The description is cleared once used; if the zip fails, message
                            // stays ERR_UPLOAD_FAIL and no request is made.
                            mDescription = "";

                            // The zip is deleted whether the upload succeeded or not.
                            File zipFile = new File(ZIP_OUTPUT_FILE);
                            if (zipFile.exists()) {
                                zipFile.delete();
                            }
                        }
                    }
                } else {
                    // Nothing could be collected, e.g. no CCD files, an empty logcat dump and no
                    // traces file.
                    message = ERR_CLOUD_FOLDER_NOT_EXIST;
                }
                
                if (mNoLogs == false) {
                    // Removes the just-uploaded logcat and traces copies; the placeholder file
                    // used by no-log uploads sits in LOG_FOLDER_PATH itself and is kept for reuse.
                    boolean ret = clearLogs(LOG_FOLDER_PATH+mLogFolderName, null);
                    // To clear old logcat log
                    Log.i(TAG, "Step 4. Clear Old logcat logs. ret = " + ret);
                }
                // The finish message goes out after the closing clearLogs, so the stop check it
                // schedules does not wait on that clean-up.
                if (mHandler != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SEND_FEEDBACK_FINISH, Long.valueOf(message)));
                }
            }
        }
    }

    /**
     * Writes the placeholder file only once and reuses it afterwards; it is always listed unless
     * writing it fails.
     */
    private boolean getEmptyLog(ArrayList<File> logFileList) {
        File emptyFile = new File(LOG_FOLDER_PATH + LOG_EMPTY_FILENAME);
        if (emptyFile.exists() == false) {
            FileWriter fw;
            try {
                fw = new FileWriter(emptyFile);
                String emptycontent = "empty log attached by system";
                fw.write(emptycontent);
                fw.flush();
                fw.close();
            } catch (Exception e) {
                e.printStackTrace();

                return false;
            }
        }
        logFileList.add(emptyFile);
        Log.i(TAG, "attach empty Log ok");

        return true;
    }
    
    /**
     * Both CCD folders are scanned even when the first already produced files.
     */
    private boolean getCcdLog(ArrayList<File> logFileList) {
        boolean uploadCcd = getLogInFolder(logFileList, CCD_LOG_FOLDER_PATH);
        if (uploadCcd)
            Log.i(TAG, "fetch CCD Logs succeed");
        else
            Log.i(TAG, "fetch CCD Logs fail");
        boolean uploadSpecial = getLogInFolder(logFileList, CCD_SPECIAL_LOG_FOLDER_PATH);
        if (uploadSpecial)
            Log.i(TAG, "fetch special CCD Logs succeed");
        else
            Log.i(TAG, "fetch special CCD Logs fail");

        if (uploadCcd || uploadSpecial)
            return true;
        
        return false;
    }
    
    /**
     * Lists only plain files directly in the folder; subdirectories are not descended. Returns
     * false for a missing folder or one with no files.
     */
    private boolean getLogInFolder(ArrayList<File> logFileList, String path) {
        boolean ok = false;
        File folder = new File(path);
        if (folder.exists() && folder.isDirectory()) {
            File logs[] = folder.listFiles();
            if (logs != null) {
                for (File f : logs) {
                    if (f != null && f.exists() && f.isFile()) {
                        logFileList.add(f);
                        ok = true;
                    }
                }
            }
        }
        
        return ok;
    }
    
    private boolean getLogcat(ArrayList<File> logFileList, long userId) {
        // The day in the file name comes from formatLogDay, so two dumps on the same day share a
        // name.
        String logcatPath = String.format(PATH_LOGCAT, mLogFolderName, String.valueOf(userId),
                formatLogDay(new Date()));
        File logcatFile = null;
        boolean succeed = true;
        Process process = null;
        BufferedReader bufferedReader = null;
        FileWriter writer = null;
        try {
            process = Runtime.getRuntime().exec(GET_LOG_COMM_LOGCAT);
            bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            logcatFile = new File(logcatPath);
            // Any earlier file of that name is removed so the append-mode writer starts from an
            // empty file.
            while (logcatFile.exists()) {
                logcatFile.delete();
            }
            writer = new FileWriter(logcatFile, true);
            long startTime = System.currentTimeMillis();
            // Reads for RETRIEVE_LOGCAT_TIME ms measured from here; after the dump ends, readLine
            // returns null and the loop only checks the clock until the window closes.
            while (System.currentTimeMillis() - startTime < RETRIEVE_LOGCAT_TIME) {
                String line = bufferedReader.readLine();
                if (line != null) {
                    line += "\r\n";
                    writer.write(line);
                }
            }

            // Explicit closes inside the try send a close failure to the catch; closeQuietly below
            // covers the paths where an exception came earlier.
            bufferedReader.close();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            succeed = false;
        } finally {
            closeQuietly(writer);
            closeQuietly(bufferedReader);
            if (process != null) {
                process.destroy();
            }
        }
        boolean ok = false;
        // succeed is false whenever exec or reading threw, which also keeps a null logcatFile from
        // being touched; an empty dump is not attached.
        if (succeed && logcatFile.exists() && logcatFile.length() > 0) {
            Log.i(TAG, "fetch Logcat Logs succeed @ " + logcatPath);
            logFileList.add(logcatFile);
            ok = true;
        } else {
            Log.i(TAG, "fetch Logcat Logs failed @ " + logcatPath);
        }
        
        return ok;
    }
    
    /**
     * Copies the ANR traces file through a shell process into the app's log subfolder, line by
     * line, until end of stream.
     */
    private boolean getTraces(ArrayList<File> logFileList, long userId) {
        File tracesFile = null;
        String tracesPath = null;
        Process process = null;
        BufferedReader bufferedReader = null;
        FileWriter writer = null;
        try {
            process = Runtime.getRuntime().exec(GET_LOG_COMM_TRACES);
            bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            tracesPath = String.format(PATH_TRACES, mLogFolderName, String.valueOf(userId),
                    formatLogDay(new Date()));
            tracesFile = new File(tracesPath);
            while (tracesFile.exists()) {
                tracesFile.delete();
            }
            writer = new FileWriter(tracesFile, true);
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                } else {
                    line += "\r\n";
                    writer.write(line);
                }
            }

            bufferedReader.close();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(writer);
            closeQuietly(bufferedReader);
            if (process != null) {
                process.destroy();
            }
        }
        
        boolean ok = false;
        // Unlike getLogcat, an empty traces file still counts as collected, and a read error does
        // not stop it being attached if the file exists.
        if (tracesFile != null && tracesFile.exists()) {
            Log.i(TAG, "fetch Traces Logs succeed @ " + tracesPath);
            logFileList.add(tracesFile);
            ok = true;
        } else {
            Log.i(TAG, "fetch Traces Logs fail @ " + tracesPath);
        }

        return ok;
    }

    /**
     * Locks the shared formatter because upload threads can call this at the same time; the result
     * is a yyyyMMdd day.
     */
    private static String formatLogDay(Date date) {
        synchronized (CCD_LOG_FILE_FORMAT) {
            return CCD_LOG_FILE_FORMAT.format(date);
        }
    }

    /**
     * Close errors are printed and swallowed so cleanup in finally blocks cannot hide the original
     * outcome.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the upload URL from app, device, platform, description, user ID and email, posts the
     * files as multipart parts named "upload", and returns true only for HTTP 200.
     */
    private boolean uploadLogFile(ArrayList<File> fileList, String serverURL, long userId, String Description, String EmailAddr) {
        boolean result;
        // The millisecond clock cast to int gives a per-call notification ID shared by the
        // progress updates and the final cancel.
        int notifyId = (int) System.currentTimeMillis();
        try {
            if (fileList.isEmpty()) {
                Log.e(TAG, "Can't find the log file");
                return false;
            }

            HttpParams param = new BasicHttpParams();
            // The userId HTTP parameter is set only for positive IDs, while the query string below
            // also carries it for an ID of 0.
            if (0 < userId) {
                param.setParameter(HTTP_PARAM_USER_ID, String.valueOf(userId));
            }

            HttpClient httpclient = new MyHttpClient(param);

            String appInfo = mAppName + " " + Sys.getVersionName(getApplicationContext());

            String deviceName = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
            String platformInfo = "Android " + Build.VERSION.RELEASE;

            // Each line is encoded separately and joined with %0A; e.g. the first line
            // "File:Single Zipped Log" becomes "File%3ASingle+Zipped+Log%0A", and a null
            // description leaves just "Description%3A" as the last line.
            String paramDescription = "";
            paramDescription += URLEncoder.encode(DESCRIPTION_FIELD_FILE, "UTF-8") + NEWLINE_URLCODE;
            paramDescription += (URLEncoder.encode(DESCRIPTION_FIELD_APP + " " + appInfo, "UTF-8") + NEWLINE_URLCODE);
            paramDescription += (URLEncoder.encode(DESCRIPTION_FIELD_DEVICE_NAME + " " + deviceName, "UTF-8") + NEWLINE_URLCODE);
            paramDescription += (URLEncoder.encode(DESCRIPTION_FIELD_PLATFORM + " " + platformInfo, "UTF-8") + NEWLINE_URLCODE);
            paramDescription += (URLEncoder.encode(DESCRIPTION_FIELD_DESCP
                            + (Description == null ? "" : Description), "UTF-8"));

            String uploadURL = String.format(UPLOAD_URL_BASE_FORMAT, serverURL,
                            paramDescription);
            
            if (0 <= userId) {
                uploadURL += USER_FIELD + userId;
            }

            if (EmailAddr != null) {
                uploadURL += EMAIL_FIELD + URLEncoder.encode(EmailAddr, "UTF-8");
            }
            
            HttpPost httppost = new HttpPost(uploadURL);
            Log.d(TAG, "+ do post:" + httppost.getURI().toString());

            // ProgressMultipartEntity reports bytes written to mProgressListener with this
            // notifyId, which drives showNotification while the request is sent.
            MultipartEntity multipartEntity = new ProgressMultipartEntity(mProgressListener, notifyId);
            for (File file : fileList) {
                Log.i(TAG, "file length = " + file.length() + "@ " + file.hashCode());
                multipartEntity.addPart(HTTP_PARAM_UPLOAD, new FileBody(file, FILE_FORMAT_ZIP));
            }

            httppost.setEntity(multipartEntity);
            HttpResponse response = httpclient.execute(httppost);

            Log.i(TAG,
                    String.format("Response Code:%d", response.getStatusLine().getStatusCode()));

            // Log the response body.
            InputStream in = response.getEntity().getContent();
            // The response body is read to the end and logged line by line before the status is
            // checked.
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            String s;
            while ((s = r.readLine()) != null) {
                Log.i(TAG, String.format("Response Content:%s", s));
            }

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "uploadFile()", e);
            result = false;
        }

        // Reached on success, failure or exception, removing the no-clear progress notification;
        // the empty-list return above happens before any was shown.
        mNotificationManager.cancel(notifyId);
        return result;
    }

    /**
     * Converts bytes sent into a whole percentage, e.g. 512 of 2048 bytes gives 25.0, shown as
     * "25%"; a zero total or no bytes yet shows 0.
     */
    private ProgressMultipartEntity.ProgressListener mProgressListener = new ProgressMultipartEntity.ProgressListener() {
        @Override
        public void transferred(long num, long totalSize, int notifyId) {
            int percent = 0;
            if (totalSize != 0 && 0 < num) {
                float floatNum = ((float) num / (float) totalSize) * 100;
                percent = (int) floatNum;
            }
            showNotification(notifyId, percent);
        }
    };

    /**
     * Rebuilds and reposts the progress notification under the same ID on every progress callback;
     * Lollipop and later get the dark icon.
     */
    private void showNotification(int notifyId, int percent) {
        int icon = R.drawable.stat_notify_submit_upload_light;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = R.drawable.stat_notify_submit_upload_dark;
        }
        Notification notif = new Notification();

        // Tapping opens the calling app's settings screen only when setupAppType supplied both
        // package and class names.
        if (mPackageName != null && mClassName != null) {
            notif.contentIntent = PendingIntent
                    .getActivity(
                            this,
                            0,
                            new Intent()
                                    .setClassName(mPackageName, mClassName)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
        notif.tickerText = getText(R.string.submit_dialog_title);
        notif.icon = icon;
        RemoteViews contentView = new RemoteViews(getPackageName(),
                R.layout.pin_notification);
        contentView.setImageViewResource(R.id.notification_img, icon);
        contentView.setTextViewText(R.id.notification_msg, getText(R.string.submit_dialog_title));
        contentView.setTextViewText(R.id.notification_percent, String.format(NOTIFY_MSG_FORMAT,
                percent));
        contentView.setProgressBar(R.id.notification_progress, MAX_PROGRESS_VALUE, percent, false);
        notif.contentView = contentView;
        // Alerting only once avoids a ticker or sound on each percentage update, and NO_CLEAR
        // keeps the user from dismissing it before uploadLogFile cancels it.
        notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(notifyId, notif);
    }

    /**
     * Deletes the plain files directly in the folder, skipping names that contain igonreFileName
     * when one is given. Returns false when the folder cannot be listed; otherwise success turns
     * false only if a delete throws.
     */
    private boolean clearLogs(String logFolderPath, String igonreFileName) {
        File log_folder = new File(logFolderPath);
        File[] fileList = log_folder.listFiles();
        boolean success = true;
        if (fileList != null) {
            for (File file : fileList) {
                if (file.exists() && file.isDirectory() == false) {
                    if (igonreFileName != null && file.getName().contains(igonreFileName)) {
                        continue;
                    }

                    try {
                        file.delete();
                    } catch (Exception e) {
                        success = false;
                    }
                }
            }

            return success;
        }
        return false;
    }

}

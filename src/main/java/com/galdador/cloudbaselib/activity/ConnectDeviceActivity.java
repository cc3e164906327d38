/*
 * Guides the user through connecting another device, and closes itself once a drive is created.
 * Two tabs, set up PC and link mobile, swap their content through mTitleClickListener. The texts
 * and QR image are chosen by the app type read in onCreate. onStart builds the UI and, when no
 * client is held, creates a CcdiClient and starts its SDK; a zero init result starts a worker
 * thread that registers the event listener. onStop destroys that queue, shuts the SDK down and
 * clears the field, so the next onStart begins with a fresh client.
 */
package com.galdador.cloudbaselib.activity;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.utility.Sys;

import belvolia.protobuf.RpcLayerException;

public class ConnectDeviceActivity extends ActionBarActivity{
    private final String TAG = ConnectDeviceActivity.class.getSimpleName();

    private final String CLASS_DESKTOP = "Desktop";
    private final String CLASS_NOTEBOOK = "Notebook";
    private final String CLASS_CLOUDNODE = "CloudNode";
    private final String CLASS_WINDOWSRT = "Windows RT";
    private final String CLASS_PHONE = "Phone";
    private final String CLASS_TABLET = "Tablet";

    /**
     * This is -1 until onCreate reads the real type. A type with no matching case leaves the
     * layout's own texts in setupDescriptions.
     */
    private int mAppType = -1;
    /**
     * Holds the id of the selected tab wrapper. 0 matches neither wrapper, so the first selection
     * always applies its changes.
     */
    private int mCurrentResId = 0;

    private CcdiClient mCcdiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device);

        ActionBar actionbar = getSupportActionBar();
        // With home-as-up enabled, the action bar's home button arrives in onOptionsItemSelected
        // as android.R.id.home.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
        mAppType = Sys.getAppType(getPackageName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // setupUI runs on every start and forces the PC tab. If the user left on link mobile,
        // coming back switches to PC. If PC was already selected, the unchanged mCurrentResId
        // makes the forced click do nothing.
        setupUI();
        // onStop clears the field, so each start after a stop builds and inits a new client
        // instead of reusing one whose SDK was shut down.
        if (null == mCcdiClient) {
            try {
                mCcdiClient = new CcdiClient(this);
                // The result comes back through mOnCcdiClientInitListener, which registers for
                // events only when that result is 0.
                mCcdiClient.initSDK(mOnCcdiClientInitListener, true);
            } catch (AcerCloudException e) {
                e.printStackTrace();
                L.e(TAG, "CcdiClient initial error with exception: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != mCcdiClient) {
            try {
                // The queue is destroyed before the SDK is shut down. Each exception is only
                // printed, and the field is cleared whatever happens.
                mCcdiClient.destroyEvevtQueue(mOnCcdiClientEventCallbackListener);
                mCcdiClient.deInitSDK();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            } catch (RpcLayerException e) {
                e.printStackTrace();
            } catch (AcerCloudIllegalArgumentException e) {
                e.printStackTrace();
            }
            // Clearing the field also makes a late init callback see null and skip creating the
            // queue.
            mCcdiClient = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button acts like back. The item then still goes to the superclass, whose
            // return value is passed on.
            case android.R.id.home: {
                onBackPressed();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupUI() {
        // Add underline to text
        TextView textSetUpLater = (TextView)findViewById(R.id.text_set_up_later);
        // The span runs from 0 to the full length, so the whole label is underlined with span
        // flags 0.
        SpannableString content = new SpannableString(textSetUpLater.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textSetUpLater.setText(content);
        textSetUpLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set up later just closes the screen without setting any result.
                finish();
            }
        });

        setupDescriptions();

        View textSetUpPCWrapper = findViewById(R.id.text_setup_pc_wrapper);
        textSetUpPCWrapper.setOnClickListener(mTitleClickListener);
        View textLinkMobileWrapper =findViewById(R.id.text_link_mobile_wrapper);
        textLinkMobileWrapper.setOnClickListener(mTitleClickListener);

        // This selects the PC tab at first display. With mCurrentResId still 0 on the first start,
        // the click counts as a change and applies its updates.
        mTitleClickListener.onClick(textSetUpPCWrapper);
    }

    private void setupDescriptions() {
        TextView textSetUpPCDescription = (TextView)findViewById(R.id.text_set_up_pc_description);
        TextView textSetUpPCDownload = (TextView)findViewById(R.id.text_set_up_pc_download);
        ImageView setUpPCQRCode = (ImageView)findViewById(R.id.image_link_mobile_qr_code);
        TextView textLinkMobileDescription = (TextView)findViewById(R.id.text_link_mobile_description);
        // app types: 0 music, 1 video, 2 photo, 3 files, 4 docs
        switch (mAppType) {
            case 0: {
                textSetUpPCDescription.setText(getString(R.string.set_up_pc_description_music));
                textSetUpPCDownload.setText(getString(R.string.set_up_pc_download_music));
                setUpPCQRCode.setImageResource(R.drawable.qrcode_android_music);
                textLinkMobileDescription.setText(getString(R.string.link_mobile_description, getString(R.string.app_title_acer_music)));
                break;
            }
            case 1: {
                textSetUpPCDescription.setText(getString(R.string.set_up_pc_description_video));
                textSetUpPCDownload.setText(getString(R.string.set_up_pc_download_video));
                setUpPCQRCode.setImageResource(R.drawable.qrcode_android_video);
                // Only the video app adds a second line to the link-mobile text, holding the
                // Android-only note in parentheses.
                textLinkMobileDescription.setText(getString(R.string.link_mobile_description, getString(R.string.app_title_acer_video)) + "\n( " + getString(R.string.android_version_only) + " )");
                break;
            }
            case 2: {
                textSetUpPCDescription.setText(getString(R.string.set_up_pc_description_photo));
                textSetUpPCDownload.setText(getString(R.string.set_up_pc_download_photo));
                setUpPCQRCode.setImageResource(R.drawable.qrcode_android_photo);
                textLinkMobileDescription.setText(getString(R.string.link_mobile_description, getString(R.string.app_title_acer_photo)));
                break;
            }
            case 3: {
                textSetUpPCDescription.setText(getString(R.string.set_up_pc_description_files));
                textSetUpPCDownload.setText(getString(R.string.set_up_pc_download_files));
                setUpPCQRCode.setImageResource(R.drawable.qrcode_android_files);
                textLinkMobileDescription.setText(getString(R.string.link_mobile_description, getString(R.string.app_title_acer_remotefiles)));
                break;
            }
            case 4: {
                textSetUpPCDescription.setText(getString(R.string.set_up_pc_description_docs));
                textSetUpPCDownload.setText(getString(R.string.set_up_pc_download_docs));
                setUpPCQRCode.setImageResource(R.drawable.qrcode_android_docs);
                textLinkMobileDescription.setText(getString(R.string.link_mobile_description, getString(R.string.app_title_acer_docs)));
                break;
            }
            // Any other app type leaves every description, the download text and the QR image as
            // the layout defines them.
            default: {
                break;
            }
        }
    }

    /**
     * Switches between the two tabs. One panel is shown and the other is gone, the selected title
     * takes the pressed colour and its underline shows, and the other underline is hidden but
     * still takes up space.
     */
    View.OnClickListener mTitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int resId= v.getId();
            // Tapping the tab that is already selected does nothing, so the views are looked up
            // only on a real change.
            if (mCurrentResId != resId) {
                mCurrentResId = resId;
                View viewSetUpPC = findViewById(R.id.set_up_pc_wrapper);
                View viewLinkMobile = findViewById(R.id.link_mobile_wrapper);
                TextView textSetUpPC = (TextView)findViewById(R.id.text_setup_pc);
                TextView textLinkMobile = (TextView)findViewById(R.id.text_link_mobile);
                View underlineSetUpPC = findViewById(R.id.text_setup_pc_underline);
                View underlineLinkMobile = findViewById(R.id.text_link_mobile_underline);
                // Only the two wrapper ids change the views. Any other id would still be stored in
                // mCurrentResId but leave both tabs as they were.
                if (resId == R.id.text_setup_pc_wrapper) {
                    viewSetUpPC.setVisibility(View.VISIBLE);
                    viewLinkMobile.setVisibility(View.GONE);
                    textSetUpPC.setTextColor(getResources().getColor(R.color.connect_device_title_press));
                    textLinkMobile.setTextColor(getResources().getColor(R.color.connect_device_title_normal));
                    underlineSetUpPC.setVisibility(View.VISIBLE);
                    underlineLinkMobile.setVisibility(View.INVISIBLE);
                } else if (resId == R.id.text_link_mobile_wrapper) {
                    viewSetUpPC.setVisibility(View.GONE);
                    viewLinkMobile.setVisibility(View.VISIBLE);
                    textSetUpPC.setTextColor(getResources().getColor(R.color.connect_device_title_normal));
                    textLinkMobile.setTextColor(getResources().getColor(R.color.connect_device_title_press));
                    underlineSetUpPC.setVisibility(View.INVISIBLE);
                    underlineLinkMobile.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int resultCode) {
            L.i(TAG, "mOnCcdiClientInitListener get result: " + resultCode);
            // Any nonzero result skips queue creation, so drive events will not be received.
            // onStop clears the field, so the client is taken now; a stopped screen skips this.
            final CcdiClient client = mCcdiClient;
            if(resultCode == 0 && client != null)
            {
                // Just need a worker thread,so create a new one.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The queue is created on this worker thread, not the main thread. The
                            // three exceptions are only logged with no retry, so a failure here
                            // means no drive events until the next start.
                            client.createEventQueue(mOnCcdiClientEventCallbackListener);
                        }
                        catch (RpcLayerException e)
                        {
                            L.e(TAG, "mCcdiClient.createEventQueue with error: " + e.toString());
                        }
                        catch (AcerCloudIllegalArgumentException e)
                        {
                            L.e(TAG, "mCcdiClient.createEventQueue with error: " + e.toString());
                        }
                        catch (AcerCloudIllegalStateException e)
                        {
                            L.e(TAG, "mCcdiClient.createEventQueue with error: " + e.toString());
                        }
                    }
                }.start();
            }
        }
    };

    CcdiClient.OnEventCallbackListener mOnCcdiClientEventCallbackListener = new CcdiClient.OnEventCallbackListener() {
        // Only a create event acts, by closing the screen. Deleted and update are only logged, and
        // any other type is logged on entry and then ignored.
        @Override
        public void onDriveStatusChange(long driveId, int eventType)
                throws RemoteException {
            L.i(TAG, "onDriveStatusChange with driveId: " + driveId + ", changeType: " + eventType);
            // change types: 1 create, 2 deleted, 3 update
            switch (eventType) {
                case 1:
                    L.i(TAG, "CREATE, driveId = " + driveId);
                    finish();
                    break;
                case 2:
                    L.i(TAG, "DELETED, driveId = " + driveId);
                    break;
                case 3:
                    L.i(TAG, "UPDATE, driveId = " + driveId);
                    break;
            }
        }

        // The remaining callbacks are empty bodies that satisfy the interface. Endpoint messages,
        // SSO failures, session, device, sync and update events are all ignored here.
        @Override
        public void onReceiveEndpointMessage(String data)
                throws RemoteException {
        }

        @Override
        public void onSsoFailed(int reason) throws RemoteException {
        }

        @Override
        public void onUserSessionChange(UserSession cookie)
                throws RemoteException {
        }

        @Override
        public void onDeviceStatusChange(long deviceId, int eventType)
                throws RemoteException {
        }

        @Override
        public void onFindSdkUpdate(int responseCode) throws RemoteException {
        }

        @Override
        public void onSyncStatusChange(int cloudDriveFeature, int syncState) throws RemoteException {
        }

        @Override
        public void onDriveContentChange(long driveId) throws RemoteException {
        }

        @Override
        public void onAppUpgradeStatusChange(String appTitleId)
                throws RemoteException {
        }

        @Override
        public void onRouteTypeChange(long mDevId, int mRouteType)
                throws RemoteException {
        }

        @Override
        public void onCloudFilesContentChange() throws RemoteException {
        }

        @Override
        public void onDeviceConnectionChange(long endPointId, int deviceType, int isConnect)
                throws RemoteException {
        }

        // Drive connection changes are ignored as well, so onDriveStatusChange is the only event
        // that affects this screen.
        @Override
        public void onDriveConnectionChange(long driveId, int deviceType, int isConnect)
                throws RemoteException {
        }
    };
}

/*
 * Bridges native code to JmDNS multicast DNS discovery and registration on Android, reporting each
 * outcome through native callbacks that all receive the handle given to the constructor. A caller
 * passes a Context to initJmDNSService, then calls discoverServices, which builds a fully
 * qualified type, attaches a listener while holding a Wi-Fi multicast lock, and registers a
 * receiver for Wi-Fi state; stopServiceDiscovery undoes both. Resolved services are kept in
 * servicelist, locked on every access, so that Wi-Fi loss or an access point change can report
 * each one as lost before discovery is stopped and restarted. registerService tracks one
 * advertised service at a time in Reginfo.
 */
package com.galdador.vpl.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class JmDNSUtilityListener {
    private static final String TAG = JmDNSUtilityListener.class.getSimpleName();
    /**
     * Fully qualified type ending in ".local."; startBonjour and stopBonjour attach and detach the
     * listener under this key, and stopServiceDiscovery reports it back.
     */
    private String mDNSServiceType;
    private int mDNSProtocol;
    private Context Jcontext;
    /**
     * Opaque handle passed as the first argument of every native callback; it stays -1 until the
     * constructor stores the caller's value.
     */
    private long mJniClass = -1;
    private JmDNS jmdns = null;
    /**
     * Created on the first startBonjour and then reused; held while a listener is attached and
     * released in stopBonjour.
     */
    private WifiManager.MulticastLock lock;
    /**
     * Holds the BSSID of the last access point that had an IP address; empty means none seen yet,
     * so the first connection starts discovery without reporting any losses.
     */
    private String prewifiSSID = "";
    /**
     * Kept so the same instance can be removed, which leaves at most one listener attached for
     * mDNSServiceType.
     */
    private ServiceListener listener = null;
    /**
     * The service this object last registered, or null; registerService compares against it to
     * skip re-registering identical info.
     */
    private ServiceInfo Reginfo = null;
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean wifiReceiverRegistered = false;
    /**
     * Value holder sent to native callbacks and stored in servicelist; two instances are equal
     * when name, type, port and host all match.
     */
    public class NsdServiceInfo {
        private int mPort;
        private String mServiceName;
        private String mServiceType;
        private InetAddress mHost;


        // Setter/ getter method
        public int getPort() {
            return mPort;
        };

        public String getServiceName() {
            return mServiceName;
        };

        public String getServiceType() {
            return mServiceType;
        };
        public InetAddress getHost() {
            return mHost;
        };

        public void setServiceName(String serviceName) {
            mServiceName = serviceName;
        };

        public void setServiceType(String serviceType) {
            mServiceType = serviceType;
        };

        public void setPort(int port) {
            mPort = port;
        };

        public void setHost(InetAddress host) {
            mHost = host;
        };

        @Override
        public boolean equals(Object obj) {
            // The host is compared null-safely, but name and type are dereferenced directly, so
            // both must be set; servicelist.contains and the removal loop rely on these four
            // fields.
            return this.mServiceName.equals(((NsdServiceInfo) obj).mServiceName)
                    && this.mServiceType.equals(((NsdServiceInfo) obj).mServiceType)
                    && this.mPort == ((NsdServiceInfo) obj).mPort
                    && (this.mHost == null ? ((NsdServiceInfo) obj).mHost == null
                            : this.mHost.equals(((NsdServiceInfo) obj).mHost));
        }
    }
    /**
     * Touched from JmDNS listener callbacks and from broadcast receivers, so every access in this
     * class synchronizes on the list itself.
     */
    public List<NsdServiceInfo> servicelist = new ArrayList<NsdServiceInfo>();    ;   
    
    /**
     * Temporary receiver for connectivity changes, non-null only while waiting for an IP address
     * after the supplicant completed without one.
     */
    BroadcastReceiver awaitIPAddress = null;
    
    /**
     * Only stores the handle; the JmDNS instance is created later by initJmDNSService or
     * discoverServices.
     */
    public JmDNSUtilityListener(long jniC){
        Log.v(TAG, "****** JmDNS => JmDNSUtilityListener ******");
        mJniClass = jniC;
    }

    /**
     * conobj must be a Context, or the cast throws ClassCastException.
     */
    public void initJmDNSService(Object conobj) {
        Log.v(TAG, "****** JmDNS => InitJmDNSService ******");
            // startBonjour and the receiver registration in discoverServices both depend on this
            // context, so it is stored even if create fails below.
            Jcontext = (Context) conobj;
            // An existing instance is reused.
            if (jmdns == null) {
                try {
                    jmdns = JmDNS.create();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning here skips the StrictMode change, leaving jmdns null so
                    // discoverServices tries to create it again.
                    return;
                }
            }

        // Allow network access on the calling thread
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                // setThreadPolicy affects only the current thread, so other threads keep their own
                // policy.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
    }
    
    /**
     * Must follow initJmDNSService, since Jcontext is used below. If JmDNS still cannot be
     * created, the start failure is reported with the caller's type and nothing else is set up.
     */
    public void discoverServices(String ServiceType, int ProtocolType){    
        Log.v(TAG, "****** JmDNS => discoverServices:ServiceType=" + ServiceType
                                                  + ", ProtocolType=" + ProtocolType + " ******");
            if (jmdns == null) {
                try {
                    jmdns = JmDNS.create();
                } catch (IOException e) {
                    e.printStackTrace();
                    jniOnStartDiscoveryFailed(mJniClass,ServiceType,
                            -65537);
                    return;
                }
            }

        //handle JmDNS ServiceType
            String localstr = ".local.";
            // The match is case-insensitive and anywhere in the string: "_http._tcp" becomes
            // "_http._tcp.local.", while "_http._tcp.LOCAL." is kept unchanged.
            if (ServiceType.toLowerCase().contains(localstr.toLowerCase()))
                mDNSServiceType = ServiceType;
            else
                mDNSServiceType = ServiceType + localstr;

            mDNSProtocol = ProtocolType;
            startBonjour();
            IntentFilter GetWifiSSIDFilter = new IntentFilter();
            GetWifiSSIDFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
            GetWifiSSIDFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            // From here on, Wi-Fi changes can stop and restart discovery without further calls
            // from native code.
            Jcontext.registerReceiver(WifiStateChangedReceiver, GetWifiSSIDFilter);
            wifiReceiverRegistered = true;
            // Started is reported with the caller's unnormalized type, whereas
            // jniOnDiscoveryStopped later receives the normalized mDNSServiceType.
            jniOnDiscoveryStarted(
                    mJniClass,
                    ServiceType);                
    }
    
    /**
     * Builds a JmDNS ServiceInfo with a fixed text field. If jmdns is null nothing is registered
     * and no callback fires; only the log line runs.
     */
    public void registerService(NsdServiceInfo serviceInfo, int Options){
            ServiceInfo info = ServiceInfo.create(serviceInfo.getServiceType(),
                                     serviceInfo.getServiceName(), 
                                                  serviceInfo.getPort(), "CCD jmdns service");

            if (jmdns != null){
                try {
                        // When info equals the current Reginfo, nothing is re-registered and no
                        // callback fires; on the first call Reginfo is null, so equals returns
                        // false and registration proceeds.
                        if (!info.equals(Reginfo)){
                            if (Reginfo != null) {
                                // The previous registration is withdrawn first so only one service
                                // from this object is advertised.
                                jmdns.unregisterService(Reginfo);
                            }
                            jmdns.registerService(info);
                            Reginfo = info;
                        jniOnServiceRegistered(mJniClass, serviceInfo);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException from either unregisterService or registerService is reported
                    // as a registration failure with error code -65537.
                    jniOnRegistrationFailed(mJniClass, serviceInfo, -65537);
                    return;
                }
            }
        Log.v(TAG, "****** JmDNS => registerService: ServiceInfo"  +
                                             serviceInfo.getServiceType()  + "," +
                                             serviceInfo.getServiceName()  + "," +
                                                  serviceInfo.getPort()    + " ******");
    }

    /**
     * Does nothing but log when nothing is registered. The callback gets an NsdServiceInfo rebuilt
     * from Reginfo, and clearing Reginfo afterwards makes a repeated call a no-op.
     */
    public void unregisterService(){
            if (jmdns != null && Reginfo != null) {
                jmdns.unregisterService(Reginfo);
                NsdServiceInfo serviceInfo = new NsdServiceInfo();
                serviceInfo.setServiceName(Reginfo.getName());
                serviceInfo.setServiceType(Reginfo.getType());
                serviceInfo.setPort(Reginfo.getPort());
                serviceInfo.setHost(Reginfo.getInetAddress());
                jniOnServiceUnregistered(mJniClass, serviceInfo);
                Reginfo = null;
        }
        Log.v(TAG,"****** JmDNS => unregisterService ******");
    }

    /**
     * ObjInfo must be an NsdServiceInfo. Any answer reaches native code asynchronously through the
     * listener's serviceResolved, not through this method.
     */
    public void resolveService(Object ObjInfo){
        NsdServiceInfo serviceInfo = (NsdServiceInfo) ObjInfo;
        Log.v(TAG, "****** JmDNS => resolveService ******");
            if (jmdns == null) {
                jniOnResolveFailed(mJniClass, serviceInfo, -65563);
            } else {
                jmdns.requestServiceInfo(serviceInfo.getServiceType(),
                        serviceInfo.getServiceName(), 1);// block 1ms
            }
    }

    /**
     * Detaches the listener and releases the lock before unregistering the receivers, so no later
     * Wi-Fi event restarts discovery. stopBonjour also withdraws any registered service; the JmDNS
     * instance itself stays open for reuse.
     */
    public void stopServiceDiscovery(){

        Log.v(TAG, "****** JmDNS => stopServiceDiscovery ******");
            stopBonjour();
            if (wifiReceiverRegistered) {
                Jcontext.unregisterReceiver(WifiStateChangedReceiver);
                wifiReceiverRegistered = false;
            }
            if (awaitIPAddress != null) {
                Jcontext.unregisterReceiver(awaitIPAddress);
                awaitIPAddress = null;
            }
            // mDNSServiceType is null here if discoverServices never ran.
            jniOnDiscoveryStopped(mJniClass, mDNSServiceType);
    }
    
    /**
     * Callbacks implemented in native code; each takes the handle from mJniClass first, and
     * failures also carry an error code.
     */
    native void jniOnDiscoveryStarted(
                                    long jniClass, 
                                    String serviceType);

    native void jniOonStopDiscoveryFailed(
                                    long jniClass, 
                                    String serviceType, 
                                    int errorCode);

    native void jniOnDiscoveryStopped(
                                    long jniClass, 
                                    String serviceType);
    
    native void jniOnStartDiscoveryFailed(
                                    long jniClass, 
                                    String serviceType, 
                                    int errorCode);    
    
    
    native void jniOnUnregistrationFailed(
                                    long jniClass, 
                                    NsdServiceInfo serviceInfo, 
                                    int errorCode);

    native void jniOnRegistrationFailed(
                                    long jniClass, 
                                    NsdServiceInfo serviceInfo, 
                                    int errorCode);
    
    native void jniOnResolveFailed(
                                    long jniClass, 
                                    NsdServiceInfo serviceInfo, 
                                    int errorCode);    
    
    native void jniOnServiceResolved(
                                    long jniClass, 
                                    NsdServiceInfo serviceInfo);

    native void jniOnServiceLost(
                                    long jniClass, 
                                    NsdServiceInfo serviceInfo);
    
    native void jniOnServiceFound(
                                    long jniClass, 
                                    NsdServiceInfo serviceInfo);
    
    native void jniOnServiceUnregistered(
                                    long jniClass, 
                                    NsdServiceInfo serviceInfo);

    native void jniOnServiceRegistered(
                                    long jniClass, 
                                    NsdServiceInfo serviceInfo);
    
    /**
     * Android Wi-Fi filters multicast packets unless a multicast lock is held, so the lock is
     * taken before JmDNS listens. The receiver calls this on every reconnect, so each step
     * tolerates repeated calls.
     */
    private void startBonjour() {
        Log.v(TAG, "****** JmDNS => startBonjour entry ******");
            WifiManager wifi = (WifiManager) Jcontext.getSystemService(Context.WIFI_SERVICE);
            if (lock == null) {
                lock = wifi.createMulticastLock("jmdns_lock");
            }

            // With reference counting each acquire needs its own release; the isHeld check keeps
            // the count at one, so the single release in stopBonjour frees the lock.
            lock.setReferenceCounted(true);
            if (!lock.isHeld()) {
                lock.acquire();
            }
            try {
                if (jmdns == null) {
                    jmdns = JmDNS.create();
                }
                if (listener != null) {
                    // Without this removal a repeated call would attach a second listener and
                    // deliver every event twice.
                    jmdns.removeServiceListener(mDNSServiceType, listener);
                }
                // The new listener is stored in the same expression so stopBonjour can later
                // remove this exact instance.
                jmdns.addServiceListener(mDNSServiceType, listener = new ServiceListener() {
                        public void serviceResolved(ServiceEvent ev) {
                            Log.v(TAG, "****** JmDNS => serviceResolved: " + ev.getInfo().getQualifiedName()
                                    + "\nip: " + Arrays.toString(ev.getInfo().getInet4Addresses())
                                    + "\nport: " + ev.getInfo().getPort() + " ******");
                            // Builds the same four-field value used by equals; a service already
                            // in the list is not added again.
                            NsdServiceInfo serviceInfo = new NsdServiceInfo();
                            serviceInfo.setServiceName(ev.getName());
                            serviceInfo.setServiceType(ev.getType());
                            serviceInfo.setPort(ev.getInfo().getPort());
                            serviceInfo.setHost(ev.getInfo().getInetAddress());
                            synchronized (servicelist) {
                                if (!servicelist.contains(serviceInfo)) {
                                    Log.v(TAG,"****** JmDNS => serviceResolved: add service to list ******");
                                    servicelist.add(serviceInfo);
                                }
                            }
                            // The callback fires on every resolve, including for services already
                            // in the list.
                            jniOnServiceResolved(
                                mJniClass, 
                                serviceInfo);
                        }
    
                        // Removes the first entry matching all four fields; the lost callback
                        // fires even when no entry matched.
                        public void serviceRemoved(ServiceEvent ev) {
                            Log.v(TAG, "****** JmDNS => ServiceRemove: " + ev.getName() + " ******");
                            NsdServiceInfo serviceInfo = new NsdServiceInfo();
                            serviceInfo.setServiceName(ev.getName());
                            serviceInfo.setServiceType(ev.getType());
                            serviceInfo.setPort(ev.getInfo().getPort());
                            serviceInfo.setHost(ev.getInfo().getInetAddress());
                            synchronized (servicelist) {
                                for (int i = 0; i < servicelist.size(); i++) {
                                    NsdServiceInfo data = servicelist.get(i);
                                    // These checks mirror NsdServiceInfo.equals, including the
                                    // null-safe host comparison.
                                    if (data.getServiceName().equals(ev.getName())
                                            && data.getServiceType().equals(ev.getType())
                                            && data.getPort() == ev.getInfo().getPort()
                                            && (data.getHost() == null ? ev.getInfo().getInetAddress() == null
                                                    : data.getHost().equals(ev.getInfo().getInetAddress()))) {
                                        servicelist.remove(i);
                                        Log.v(TAG,"****** JmDNS => ServiceRemove: remove data from service list ******");
                                        break;
                                    }
                                }
                            }
                            jniOnServiceLost(
                                mJniClass, 
                                serviceInfo);
                            }
    
                        public void serviceAdded(ServiceEvent ev) {
                            Log.v(TAG, "****** JmDNS => ServiceAdd: " + ev.getName() + " ******");
                            // Starts resolution; the full port and address arrive later through
                            // serviceResolved.
                            jmdns.requestServiceInfo(ev.getType(), ev.getName(), 1);// block 1ms
                            NsdServiceInfo svrInfo = new NsdServiceInfo();
                            svrInfo.setServiceName(ev.getName());
                            svrInfo.setServiceType(ev.getType());
                            svrInfo.setPort(ev.getInfo().getPort());
                            svrInfo.setHost(ev.getInfo().getInetAddress());
                            // Reports the service with whatever port and address the add event
                            // carries at this point, before resolution completes.
                            jniOnServiceFound(
                                mJniClass, 
                                svrInfo);
                        }
                    });
            } catch (IOException e) {
                    e.printStackTrace();
                    // If create fails here the multicast lock remains held and no listener is
                    // attached.
                    return;
            }
        Log.v(TAG, "****** JmDNS => startBonjour exit ******");
    }

    /**
     * Detaches the listener, withdraws every service registered on this JmDNS instance and
     * releases the lock, but keeps the instance so startBonjour can reattach.
     */
    private void stopBonjour() {
        Log.v(TAG, "****** JmDNS => stopBonjour entry ******");
        if (jmdns != null) {
                if (listener != null) {
                    jmdns.removeServiceListener(mDNSServiceType, listener);
                    listener = null;
                }
                jmdns.unregisterAllServices();
                // Clearing Reginfo ensures the next registerService call registers again instead
                // of matching the withdrawn service and skipping.
                Reginfo = null;
        }
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        Log.v(TAG, "****** JmDNS => stopBonjour exit: jmdns = " + jmdns + " ******");
    }

    /**
     * Supplicant COMPLETED with an IP address restarts discovery, reporting losses first if the
     * access point changed; COMPLETED without an address waits for connectivity; any other
     * supplicant state cancels that wait. Wi-Fi disabled reports every known service lost and
     * stops discovery.
     */
    private BroadcastReceiver WifiStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("android.net.wifi.supplicant.STATE_CHANGE")){
                if ((SupplicantState)intent.getParcelableExtra("newState") == SupplicantState.COMPLETED){
                    WifiManager myWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
                    if (myWifiInfo == null) return;
                    
                    // getIpAddress returns 0 while no IPv4 address has been assigned.
                    if (myWifiInfo.getIpAddress() != 0) 
                    {
                        // Example: on the first connection prewifiSSID is "", so any BSSID
                        // differs, no loss is reported, and the BSSID is just recorded before
                        // discovery starts.
                        if (!myWifiInfo.getBSSID().equalsIgnoreCase(prewifiSSID)) {
                            // A non-empty previous value means a different access point, so
                            // services from the old network are reported lost and cleared before
                            // the restart.
                            if (prewifiSSID.length() != 0)
                            {
                                Log.v(TAG, "****** JmDNS => WIFI ap changed, remove all service from service list ******");
                                synchronized (servicelist) {
                                    for (int i = 0; i < servicelist.size(); i++) {
                                        NsdServiceInfo data = servicelist.get(i);
                                        jniOnServiceLost(
                                            mJniClass, 
                                            data);
                                    }
                                    servicelist.clear();
                                }
                                stopBonjour();
                            }
                            prewifiSSID = myWifiInfo.getBSSID();
                        }
                        // Runs on every completed-with-address event, even on the same access
                        // point; startBonjour replaces the listener rather than adding another.
                        startBonjour();
                    }               
                        else
                        {
                            // At most one waiting receiver exists, so repeated COMPLETED events
                            // without an address do not stack registrations.
                            if (awaitIPAddress == null)   //request first
                            {   
                                awaitIPAddress = new BroadcastReceiver() {
                                    
                                    // Runs on each connectivity change until an address appears or
                                    // connection info is null, then unregisters itself.
                                    public void onReceive(Context context, Intent intent)
                                    {
                                        WifiManager myWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                        WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
                                        if (myWifiInfo == null) 
                                        {
                                            context.unregisterReceiver(this);
                                            // Clearing the field lets the outer receiver create a
                                            // fresh waiting receiver on the next COMPLETED event.
                                            awaitIPAddress = null;
                                        }
                                        else if (myWifiInfo.getIpAddress() != 0)
                                        {
                                            if (!myWifiInfo.getBSSID().equalsIgnoreCase(prewifiSSID))
                                            {
                                                if (prewifiSSID.length() != 0)
                                                {
                                                    Log.v(TAG, "****** JmDNS => wifi ap changed, remove all service from service list ******");
                                                    synchronized (servicelist) {
                                                        for (int i = 0; i < servicelist.size(); i++) {
                                                            NsdServiceInfo data = servicelist.get(i);
                                                            jniOnServiceLost(
                                                                mJniClass, 
                                                                data);
                                                        }
                                                        servicelist.clear();
                                                    }
                                                    stopBonjour();
                                                }
                                                prewifiSSID = myWifiInfo.getBSSID();
                                            }   
                                            startBonjour();
                                            context.unregisterReceiver(this);
                                            awaitIPAddress = null;
                                        }
                                    }
                                };
                                Log.v(TAG, "****** JmDNS => We register a new receiver for connectivity events ******");
                                // Unregistered by itself, by a later non-COMPLETED supplicant
                                // state, or by stopServiceDiscovery.
                                context.registerReceiver(awaitIPAddress, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                            }
                        }
                    }
                    else
                    {
                    // Any supplicant state other than COMPLETED cancels a pending wait for an
                    // address.
                    Log.v(TAG, "****** JmDNS => wifi connection not complete ******");
                    if (awaitIPAddress != null)
                    {
                        context.unregisterReceiver(awaitIPAddress);
                        awaitIPAddress = null;
                    }
                }
            }
            else if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")){
                // A missing extra yields WIFI_STATE_UNKNOWN, which matches no case and does
                // nothing.
                int wifistate = intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);
                switch (wifistate) {
                case WifiManager.WIFI_STATE_ENABLED:
                    // Enabling Wi-Fi does nothing here; discovery resumes once the supplicant
                    // reports COMPLETED with an address.
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    // The receiver stays registered, so discovery restarts when Wi-Fi comes back;
                    // prewifiSSID is kept, so the same access point restarts without reporting
                    // losses.
                    Log.v(TAG, "****** JmDNS => WIFI STATE DISABLED: Disable jmdns & send remove event ******");
                    synchronized (servicelist) {
                        for (int i = 0; i < servicelist.size(); i++) {
                            NsdServiceInfo data = servicelist.get(i);
                            jniOnServiceLost(
                                mJniClass, 
                                data);
                        }
                        servicelist.clear();
                    }
                    stopBonjour();
                    break;
                }
            }
        }
    };
}

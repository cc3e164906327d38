package com.galdador.aop.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

/**
 * Connectivity checks. A walled-garden connection is one that is up but that the system could not
 * validate (a sign-in page of a hotspot sits in front of the internet).
 */
public class NetworkUtility {

    private final ConnectivityManager mConnectivityManager;

    public NetworkUtility(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWalledGardenConnection() {
        if (!isNetworkConnected() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        Network network = mConnectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : mConnectivityManager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
    }

    /** Opens the Wi-Fi settings so that the user can pick another network. */
    public static void launchPicWifiActivity(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}

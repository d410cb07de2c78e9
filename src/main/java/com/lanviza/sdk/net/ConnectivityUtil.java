/*
 * Static holder of two managers set by init. Every query reads those fields and treats a null
 * manager as no connection.
 */
package com.lanviza.sdk.net;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Network state for the SDK, from the managers LanviZa.initialize hands over. Before init every
 * query answers false.
 */
public class ConnectivityUtil {

    private static ConnectivityManager connectivityManager;

    private static WifiManager wifiManager;

    public static void init(ConnectivityManager connectivity, WifiManager wifi) {
        connectivityManager = connectivity;
        wifiManager = wifi;
    }

    public static ConnectivityManager getConnectivity() {
        return connectivityManager;
    }

    public static boolean isConnected() {
        return isConnected(connectivityManager);
    }

    /**
     * Lets a caller test a manager of its own. A null manager or no active network gives false.
     */
    public static boolean isConnected(ConnectivityManager connectivity) {
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when wifi is on and the active network is a connected wifi network.
     */
    public static boolean isWifiConnected() {
        // Wifi must be switched on and the active network must be a connected wifi one, so a
        // device on mobile data with wifi enabled still gives false.
        if (wifiManager == null || !wifiManager.isWifiEnabled() || connectivityManager == null) {
            return false;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

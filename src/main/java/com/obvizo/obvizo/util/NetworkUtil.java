/*
 * Reports the active connection as one of three string constants, and gives the name of the
 * current Wi-Fi.
 */
package com.obvizo.obvizo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The network the device is on. getNetworkType returns these very constants, so callers may compare
 * with ==.
 */
public class NetworkUtil {

    public static final String NETWORK_NONE = "NETWORK_NONE";
    public static final String NETWORK_WIFI = "NETWORK_WIFI";
    public static final String NETWORK_MOBILE = "NETWORK_MOBILE";

    public static String getNetworkType(Context context) {
        // The application context is used for the system service lookups.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as none.
        if (info == null || !info.isConnected())
            return NETWORK_NONE;
        // Any connected type other than Wi-Fi, mobile data or Ethernet for example, is reported as
        // mobile.
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return NETWORK_WIFI;
        return NETWORK_MOBILE;
    }

    /** The Wi-Fi's name without quotes, or "" when unknown. */
    public static String getWifiName(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // Android returns "<unknown ssid>" when the name is unavailable. That case gives "", just
        // like null does.
        if (ssid == null || "<unknown ssid>".equals(ssid))
            return "";
        // A valid SSID comes wrapped in double quotes, so "\"Home\"" becomes "Home".
        return ssid.replace("\"", "");
    }
}

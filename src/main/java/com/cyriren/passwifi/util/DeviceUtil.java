package com.cyriren.passwifi.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

public class DeviceUtil {
    public static boolean isInternetWifi(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isInternet3G(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network this is false. Only the active network's type counts, so the
        // Wi-Fi and mobile checks are never both true.
        return info != null && info.isConnected() && info.getType() == type;
    }

    public static String getWifiIPLan(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Turns the int IPv4 address from WifiManager into dotted form.
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }
}

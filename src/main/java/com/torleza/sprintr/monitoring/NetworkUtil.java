/*
 * Turns the active network into one of three fixed status strings.
 */
package com.torleza.sprintr.monitoring;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Names the device's current connectivity for NetworkChangeReceiver.
 */
public class NetworkUtil {

    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // No active network, or one not connected, gives the not-connected string; so does a
        // connected network that is neither Wi-Fi nor mobile, which falls through both checks.
        if (active != null && active.isConnected()) {
            if (active.getType() == ConnectivityManager.TYPE_WIFI)
                return "Wifi enabled";
            if (active.getType() == ConnectivityManager.TYPE_MOBILE)
                return "Mobile data enabled";
        }
        return "Not connected to Internet";
    }
}

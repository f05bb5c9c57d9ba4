package com.bytedance.thanos.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/** Network state as the update flow needs it. */
public class NetworkUtils {

    /**
     * True when the active network is connected and unmetered (Wi-Fi or the like): the caller
     * passes the result on as "isWifi" and asks before downloading on mobile data otherwise.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null || cm.getActiveNetwork() == null) {
                return false;
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return caps != null && (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        } catch (Throwable t) {
            return false;
        }
    }
}

package com.beltevik.sdk.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Helper class to check network.
 */
public class NetworkUtils {
    
    /**
     * Check whether the device is connected to Wifi network or not.
     * 
     * @param context Valid context from the Activity or Service
     * @return true if device is connected to Wifi, false otherwise.
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnWifi(Context context) {
        // context must be non-null, because getSystemService is called on it.
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        int sdk = Build.VERSION.SDK_INT;
        // From API 23 (M), the check uses getActiveNetwork and NetworkCapabilities. Older devices
        // fall back to the deprecated NetworkInfo, which is why the deprecation warning is
        // suppressed.
        if (sdk >= Build.VERSION_CODES.M) {
            Network network = connMgr.getActiveNetwork();
            // No active network means no wifi.
            if (network == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities =
                    connMgr.getNetworkCapabilities(network);
            // getNetworkCapabilities can return null, for example when the network is lost between
            // the two calls.
            return networkCapabilities != null
                    && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
    
    /**
     * Check whether the device is connected to Network or not.
     * 
     * @param context Valid context from the activity or service
     * @return true if the device is connected to Network, false otherwise.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities =
                    cm.getNetworkCapabilities(network);
            // Without capabilities, the network is treated as not connected.
            if (networkCapabilities == null) {
                return false;
            } else {
                // Only wifi, cellular and ethernet count here. A network with none of these
                // transports reports false.
                return (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            }
        }
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // On older devices, any connected active network counts, whatever its type.
        return netInfo != null && netInfo.isConnected();
    }
}

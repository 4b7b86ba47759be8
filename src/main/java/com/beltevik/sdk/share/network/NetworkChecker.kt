package com.beltevik.sdk.share.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.util.NetworkUtils
import com.beltevik.sdk.share.exception.NoInternetPermissionSatisfiedException
import com.beltevik.sdk.share.exception.NoNetworkConnectionException

object NetworkChecker {

    /**
     * Checks network availability.
     *
     * @throws NoNetworkConnectionException If no network is connected
     * @throws NoInternetPermissionSatisfiedException If the network state may not be read
     */
    @Throws(NoNetworkConnectionException::class,
            NoInternetPermissionSatisfiedException::class)
    internal fun checkConnected() {
        try {
            // Reading network state can throw SecurityException; it is rethrown as the permission
            // exception.
            if (!NetworkUtils.isNetworkConnected(FyuseSDK.getContext())) {
                throw NoNetworkConnectionException()
            }
        } catch (e: SecurityException) {
            throw NoInternetPermissionSatisfiedException(e.message)
        }
    }

    /**
     * @return 1 if Wi-Fi is connected or connecting, 2 if mobile data is, 0 otherwise.
     *
     * @throws NoInternetPermissionSatisfiedException If the network state may not be read
     */
    @Throws(NoInternetPermissionSatisfiedException::class)
    fun getActiveNetworkType(): Int {
        return try {
            val cm: ConnectivityManager = FyuseSDK.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Wi-Fi is checked first, so it wins when both Wi-Fi and mobile are up.
            val wifi: NetworkInfo? = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            if (wifi != null && wifi.isConnectedOrConnecting) {
                return ConnectivityManager.TYPE_WIFI
            }
            val mobile: NetworkInfo? = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
            if (mobile != null && mobile.isConnectedOrConnecting) {
                // A literal 2 is used because ConnectivityManager.TYPE_MOBILE is 0, which would
                // match the "none" result.
                return 2
            } else {
                0
            }
        } catch (e: SecurityException) {
            // Same mapping as in checkConnected, so callers handle one exception type for missing
            // permission.
            throw NoInternetPermissionSatisfiedException(e.message)
        }

    }
}

/*
 * Opens HTTP connections to a camera at a fixed IP and reads its info endpoint. fetchDeviceInfo
 * gets a connection from openConnection, which builds the URL with buildUrl and binds it to the
 * network picked by resolveNetwork, then parses the JSON reply into a DeviceInfo. The companion's
 * timeout and cached network are shared by every connector, so changing timeoutMillis affects all
 * later requests. createConnector uses a DeviceInfo to choose between two connector types.
 */
package com.beltevik.sdk.ext.carmodeflow.camera.storage

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * Wrapper above [HttpURLConnection] to simplify sending api requests to the theta devices
 * Requires network connection.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class HttpConnector(private val ipAddress: String) {

  fun fetchDeviceInfo(): DeviceInfo {
    val deviceInfo = DeviceInfo()
    // Without a usable network the caller gets a DeviceInfo holding only its empty-string
    // defaults.
    val conn = openConnection(ipAddress, "GET", "/osc/info")
        ?: return deviceInfo
    try {
      conn.connectTimeout = timeoutMillis
      conn.readTimeout = timeoutMillis
      conn.connect()
      val result = conn.inputStream.use { `in` -> StreamUtils.readText(`in`) }

      // Gets values from response.
      val jsonObj = JSONObject(result)
      // Fields are set one at a time, so if a later key is missing the catch returns an object
      // that keeps the earlier values, e.g. a model with an empty version and serial.
      deviceInfo.model = jsonObj.getString("model")
      deviceInfo.deviceVersion = jsonObj.getString("firmwareVersion")
      deviceInfo.serialNumber = jsonObj.getString("serialNumber")
      return deviceInfo
    } catch (ex: Exception) {
      DLog.warn(TAG, "Could not receive theta device info")
      return deviceInfo
    }
  }

  companion object {
    private const val TAG = "HttpConnector"
    private const val TIMEOUT_MS = 3000

    private var currentTimeout = 3000
    /**
     * Used by fetchDeviceInfo as both the connect and the read timeout, in milliseconds.
     */
    var timeoutMillis: Int
        set(timeout) {
            currentTimeout = timeout
        }
        get() = currentTimeout

    /**
     * Network that connections are opened on, resolved by [resolveNetwork].
     */
    private var boundNetwork: Network? = null

    fun createConnector(ip: String, deviceInfo: DeviceInfo?): CameraDevice2 {
      // Case-insensitive substring match, so a model such as "THETA Z1" picks ThetaV2Connector,
      // while a null info or model falls to LegacyConnector.
      return if (deviceInfo?.model?.run {
            contains("theta v", true) ||
                contains("theta z1", true) ||
                contains("theta sc2", true)
          } == true
      ) {
        ThetaV2Connector(ip)
      } else {
        LegacyConnector(ip)
      }
    }

    private fun buildUrl(ip: String, path: String): String {
      if (path.startsWith("http")) {
        return path
      }
      return "http://$ip$path"
    }

    private fun resolveNetwork(): Network? {
      val connManager =
          FyuseSDK.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
              ?: return null
      val preferred = boundNetwork
      // The cached network is reused only while it is still an available, connected Wi-Fi network.
      if (preferred != null) {
        val networkInfo = connManager.getNetworkInfo(preferred)
        if (networkInfo != null && ConnectivityManager.TYPE_WIFI == networkInfo.type && networkInfo.isAvailable && networkInfo.isConnected) {
          return preferred
        }
      }
      val networks = connManager.allNetworks
          ?: return null
      // The first Wi-Fi network found wins; if there is none, the last network in the list is
      // kept.
      for (network in networks) {
        val networkInfo = connManager.getNetworkInfo(network)
        if (networkInfo != null && ConnectivityManager.TYPE_WIFI == networkInfo.type) {
          // assuming this is the correct network to use
          boundNetwork = network
          break
        }
        // falls back to the last network when no wifi network is found
        boundNetwork = network
      }
      if (boundNetwork == null) {
        DLog.error(
            TAG,
            "Could not resolve a suiteable network."
        )
      }
      return boundNetwork
    }

    fun openConnection(ip: String, method: String, path: String): HttpURLConnection? {
      val network: Network? = resolveNetwork()
      if (network != null) {
        var conn: HttpURLConnection? = null
        try {
          conn = network.openConnection(URL(buildUrl(ip, path))) as HttpURLConnection

          conn.setRequestProperty(
              "Content-Type", "application/json;charset=utf-8"
          )
          conn.setRequestProperty("Accept", "application/json")
          conn.doInput = true

          // Only POST sets the method and enables output; any other value leaves the
          // HttpURLConnection default of GET.
          if (method == "POST") {
            conn.setRequestMethod(method)
            conn.doOutput = true
          }
        } catch (ex: MalformedURLException) {
          ex.printStackTrace()
        } catch (ex: IOException) {
          ex.printStackTrace()
        }
        return conn
      }
      return null
    }

  }
}

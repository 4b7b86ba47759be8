package com.beltevik.sdk.ext.carmodeflow.camera.storage

import androidx.annotation.RestrictTo
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection

/**
 * An older THETA (Open Spherical Camera API level 1: THETA S, SC): shooting, options and the live
 * preview run in a session the camera opens (camera.startSession), and a file is named by its URI,
 * fetched with camera.getImage.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class LegacyConnector(ip: String) : ThetaV2Connector(ip) {

    private var sessionId: String? = null

    override val fileKey = "fileUri"
    override val entryKey = "uri"
    override val livePreviewCommand = "camera._getLivePreview"
    override val listCommand = "camera.listImages"
    override val listParameters: JSONObject
        get() = JSONObject().put("entryCount", MAX_ENTRIES).put("includeThumb", false)

    override fun command(name: String, parameters: JSONObject): JSONObject =
        super.command(name, if (name in SESSION_COMMANDS) parameters.put("sessionId", session()) else parameters)

    /** The camera closes an idle session after its timeout: a command refused for it runs again in a new session. */
    override fun execute(name: String, parameters: JSONObject, onProgress: () -> Unit): JSONObject {
        val cached = sessionId != null
        return try {
            super.execute(name, parameters, onProgress)
        } catch (e: IOException) {
            if (!cached || name !in SESSION_COMMANDS || e.message?.contains("invalidSessionId") != true) throw e
            sessionId = null
            super.execute(name, parameters, onProgress)
        }
    }

    private fun session(): String =
        sessionId ?: execute("camera.startSession").getString("sessionId").also { sessionId = it }

    override fun deleteParameters(fileId: String): JSONObject = JSONObject().put("fileUri", fileId)

    override fun openFile(fileId: String, thumb: Boolean): HttpURLConnection = post(
        EXECUTE,
        command("camera.getImage", JSONObject().put("fileUri", fileId).put("_type", if (thumb) "thumb" else "full"))
    )

    companion object {
        private val SESSION_COMMANDS =
            setOf("camera.takePicture", "camera.getOptions", "camera.setOptions", "camera._getLivePreview")
    }
}

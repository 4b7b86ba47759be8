/*
 * This class talks to the camera by HTTP, and every command goes through execute. First command()
 * wraps the name and parameters. Then post() writes the body, and check() turns any reply other
 * than 200 into an IOException. While the reply's state is inProgress, its id is polled again at
 * STATUS. The open members let a subclass change keys, command names and parameters, as
 * LegacyConnector does. Most public methods turn failures into onError calls or fallback values
 * such as null, -1.0 or an empty list, but openStream and downloadFile let IOException escape.
 */
package com.beltevik.sdk.ext.carmodeflow.camera.storage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.carmodeflow.camera.storage.StreamUtils.readBytes
import com.beltevik.sdk.ext.carmodeviewer.model2.ImageSize
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection

/**
 * A THETA that speaks the Open Spherical Camera API level 2 (THETA V, Z1, SC2), at [ip] (host or
 * host:port) over [HttpConnector]'s network. Commands are posted to /osc/commands/execute, one in
 * progress is polled at /osc/commands/status, the battery is read from /osc/state. A file is named
 * by its URL on the camera.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal open class ThetaV2Connector(protected val ip: String) : CameraDevice2 {

    /** The name of a new file in a finished takePicture, and of a file in a listing. */
    protected open val fileKey = "fileUrl"
    /**
     * The key in each listing entry whose value becomes the file id later passed to downloadFile,
     * deleteFile and getThumbnail.
     */
    protected open val entryKey = "fileUrl"
    protected open val livePreviewCommand = "camera.getLivePreview"
    protected open val listCommand = "camera.listFiles"
    /**
     * A getter builds a new object on each read, so a caller that adds to it
     * (LegacyConnector.command puts a sessionId in) does not change later listings; it asks for at
     * most MAX_ENTRIES image entries.
     */
    protected open val listParameters: JSONObject
        get() = JSONObject().put("fileType", "image").put("entryCount", MAX_ENTRIES).put("maxThumbSize", 0)

    /**
     * Example: command("camera.delete", p) yields {"name":"camera.delete","parameters":p}.
     */
    protected open fun command(name: String, parameters: JSONObject): JSONObject =
        JSONObject().put("name", name).put("parameters", parameters)

    /**
     * Deletes a single file, sent as a one-element fileUrls array.
     */
    protected open fun deleteParameters(fileId: String): JSONObject =
        JSONObject().put("fileUrls", JSONArray().put(fileId))

    /** The file (or its thumbnail), ready to be read. */
    protected open fun openFile(fileId: String, thumb: Boolean): HttpURLConnection =
        open("GET", if (thumb) "$fileId?type=thumb" else fileId).also { check(it) }

    /**
     * A null from HttpConnector becomes an IOException, so callers handle a single failure type;
     * the timeout applies both to connecting and to each read.
     */
    protected fun open(method: String, path: String): HttpURLConnection =
        (HttpConnector.openConnection(ip, method, path) ?: throw IOException("No network to the camera")).apply {
            connectTimeout = HttpConnector.timeoutMillis
            readTimeout = HttpConnector.timeoutMillis
        }

    protected fun post(path: String, body: JSONObject): HttpURLConnection {
        val conn = open("POST", path)
        // use closes the output stream before check reads the response code.
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reading the response code waits for the reply; only a 200 connection is returned.
        return conn.also { check(it) }
    }

    private fun check(conn: HttpURLConnection) {
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            // The camera's error body goes into the message; LegacyConnector.execute searches that
            // message for invalidSessionId.
            throw IOException("${conn.responseCode}: ${StreamUtils.readText(conn.errorStream)}")
        }
    }

    /**
     * Reads the whole reply as text and parses it; a reply that is not a JSON object throws
     * JSONException.
     */
    private fun postJson(path: String, body: JSONObject) = JSONObject(StreamUtils.readText(post(path, body).inputStream))

    /** Runs the command until the camera has done it and returns its results. */
    protected open fun execute(name: String, parameters: JSONObject = JSONObject(), onProgress: () -> Unit = {}): JSONObject {
        // The first reply may already be done, or it may be inProgress and carry an id to poll.
        var response = postJson(EXECUTE, command(name, parameters))
        // The loop has no cap on polls; it keeps the calling thread here, sleeping
        // POLL_INTERVAL_MS between checks, until the state changes.
        while (response.optString("state") == "inProgress") {
            // Runs once per inProgress reply, before the wait; takePicture uses it to report that
            // the camera is busy.
            onProgress()
            Thread.sleep(POLL_INTERVAL_MS)
            response = postJson(STATUS, JSONObject().put("id", response.getString("id")))
        }
        // Any state other than done throws, including error or a missing state, with the camera's
        // error object in the message.
        if (response.optString("state") != "done") throw IOException("$name: ${response.optJSONObject("error")}")
        // A command that returns no results yields an empty object, never null.
        return response.optJSONObject("results") ?: JSONObject()
    }

    /**
     * Example: getOptions("fileFormat") posts optionNames ["fileFormat"] and returns only the
     * options object from the results.
     */
    private fun getOptions(vararg names: String): JSONObject =
        execute("camera.getOptions", JSONObject().put("optionNames", JSONArray(names.toList()))).getJSONObject("options")

    override fun takePicture(listener: CaptureCallback) {
        val results = try {
            execute("camera.takePicture") { listener.onStatusChanged(false) }
        } catch (e: Exception) {
            // On failure only onError is called; onFileCaptured, onStatusChanged(true) and
            // onCaptureComplete are skipped.
            return listener.onError(e.toString())
        }
        // A missing or empty file name is reported as null. The listener then sees the file, the
        // ready status and completion, in that order.
        listener.onFileCaptured(results.optString(fileKey).ifEmpty { null })
        listener.onStatusChanged(true)
        listener.onCaptureComplete()
    }

    override fun downloadFile(fileId: String, listener: ProgressListener): ImageData {
        val conn = openFile(fileId, false)
        // contentLengthLong is -1 when the camera sends no length.
        listener.onTotalSizeKnown(conn.contentLengthLong)
        val bytes = conn.inputStream.use { it.readBytes { _, size -> listener.onSizeChanged(size) } }
        // the photo's pose, as the camera writes it into the XMP of the JPEG
        val xmp = String(bytes, 0, minOf(bytes.size, XMP_BYTES), Charsets.ISO_8859_1)
        // Matches both the attribute form GPano:Name="1.5" and the element form <GPano:Name>1.5.
        // Only the first XMP_BYTES are searched, decoded as ISO-8859-1 with one char per byte. A
        // pose that is not found reads as 0.0.
        fun pose(name: String) =
            Regex("GPano:$name(?:=\"|>)\\s*(-?[0-9.]+)").find(xmp)?.groupValues?.get(1)?.toDouble() ?: 0.0
        // The three values are passed in the order ImageData takes them: pitch, roll, heading.
        return ImageData(bytes, pose("PosePitchDegrees"), pose("PoseRollDegrees"), pose("PoseHeadingDegrees"))
    }

    override fun deleteFile(deletedFileId: String, listener: CaptureCallback) {
        try {
            execute("camera.delete", deleteParameters(deletedFileId))
        } catch (e: Exception) {
            return listener.onError(e.toString())
        }
        // Completion is reported only after the camera reports the delete as done.
        listener.onCaptureComplete()
    }

    override fun formatStorage(listener: CaptureCallback): CameraDevice2.StoreResult {
        if (!isConnected()) return CameraDevice2.StoreResult.FAIL_CAMERA_DISCONNECTED
        var result = CameraDevice2.StoreResult.SUCCESS
        // Deletes in rounds. Each round lists up to MAX_ENTRIES files and deletes them, until a
        // listing comes back empty or a delete fails. Example: 250 files take three deleting
        // rounds, then a fourth listing that is empty.
        do {
            val fileIds = try {
                // Entries whose fileId is null are skipped.
                imageInfos(execute(listCommand, listParameters).getJSONArray("entries")).mapNotNull { it.fileId }
            } catch (e: Exception) {
                listener.onError(e.toString())
                // A failed listing stops at once with FAIL_DEVICE_BUSY, even if earlier rounds
                // already deleted files.
                return CameraDevice2.StoreResult.FAIL_DEVICE_BUSY
            }
            fileIds.forEach { fileId ->
                deleteFile(fileId, object : CaptureCallbackAdapter() {
                    override fun onError(errorMessage: String) {
                        result = CameraDevice2.StoreResult.FAIL_DEVICE_BUSY
                        listener.onError(errorMessage)
                    }
                })
            }
        } while (result == CameraDevice2.StoreResult.SUCCESS && fileIds.isNotEmpty())
        // onCaptureComplete is called once, and only when every round succeeded.
        if (result == CameraDevice2.StoreResult.SUCCESS) listener.onCaptureComplete()
        return result
    }

    override fun getImageSize(): ImageSize? = try {
        val format = getOptions("fileFormat").getJSONObject("fileFormat")
        // The camera's width and height must match the end of an ImageSize name; e.g. width 100
        // and height 50 match a constant ending in _100x50. No match, or a failed read, gives
        // null.
        ImageSize.values().firstOrNull { it.name.endsWith("_${format.getInt("width")}x${format.getInt("height")}") }
    } catch (e: Exception) {
        null
    }

    override fun setImageSize(imageSize: ImageSize?) {
        // Width and height are parsed back from the name after its first underscore; a null size
        // does nothing.
        val (width, height) = imageSize?.name?.substringAfter('_')?.split('x') ?: return
        val format = JSONObject().put("type", "jpeg").put("width", width.toInt()).put("height", height.toInt())
        try {
            execute("camera.setOptions", JSONObject().put("options", JSONObject().put("fileFormat", format)))
        } catch (e: Exception) {
            // A failure is only logged; the caller is not told.
            DLog.error(TAG, "Could not set the image size: $e")
        }
    }

    override fun sendCommand(commandId: String?): String? = try {
        // Runs the named command with no parameters and returns its results as JSON text; a null
        // id or any failure gives null.
        commandId?.let { execute(it).toString() }
    } catch (e: Exception) {
        null
    }

    override fun getBatteryLevel(): Double = try {
        // Reads batteryLevel from the camera state; any failure gives -1.0.
        postJson(STATE, JSONObject()).getJSONObject("state").getDouble("batteryLevel")
    } catch (e: Exception) {
        -1.0
    }

    override fun getThumbnail(fileId: String): Bitmap? = try {
        // decodeStream returns null for data it cannot decode, just as a failed request does.
        openFile(fileId, true).inputStream.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        null
    }

    override fun listFiles(): ArrayList<ImageInfo> {
        val entries = try {
            execute(listCommand, listParameters).getJSONArray("entries")
        } catch (e: Exception) {
            // A failed listing gives an empty list, the same as a camera with no files.
            JSONArray()
        }
        return imageInfos(entries)
    }

    private fun imageInfos(entries: JSONArray): ArrayList<ImageInfo> {
        // One ImageInfo per entry, in order; missing fields fall back to "" or 0, and the format
        // is always JPEG.
        return (0 until entries.length()).mapTo(ArrayList()) { i ->
            val entry = entries.getJSONObject(i)
            ImageInfo(
                entry.optString("name"), entry.optString(entryKey), entry.optLong("size"),
                entry.optString("dateTimeZone"), ImageInfo.FORMAT_JPEG, entry.optInt("width"), entry.optInt("height")
            )
        }
    }

    /** The live preview: a motion JPEG that runs until it is closed. */
    override fun openStream(): InputStream? = post(EXECUTE, command(livePreviewCommand, JSONObject())).inputStream

    /**
     * Counts as connected when the camera reports a non-empty model; each call asks the camera
     * again through a new HttpConnector.
     */
    override fun isConnected(): Boolean = getDeviceName().isNotEmpty()

    override fun getStorageInfo(): StorageInfo = try {
        val options = getOptions("remainingPictures", "remainingSpace", "totalSpace")
        // If any of the three options is missing, or the request fails, the default StorageInfo()
        // is returned.
        StorageInfo(options.getInt("remainingPictures"), options.getLong("remainingSpace"), options.getLong("totalSpace"))
    } catch (e: Exception) {
        StorageInfo()
    }

    override fun getDeviceName(): String = HttpConnector(ip).fetchDeviceInfo().model

    companion object {
        private const val TAG = "ThetaV2Connector"
        const val EXECUTE = "/osc/commands/execute"
        const val STATUS = "/osc/commands/status"
        const val STATE = "/osc/state"
        /**
         * The size of a single listing page; formatStorage loops over pages of this size.
         */
        const val MAX_ENTRIES = 100
        private const val POLL_INTERVAL_MS = 250L
        /**
         * How many leading bytes of the JPEG downloadFile searches for the pose.
         */
        private const val XMP_BYTES = 65536
    }
}

/*
 * Tag data travels as a JSON array with one object per tracker; loadFromFile reads a file's text
 * and hands it to fromJson. fromJson accepts either that bare array or an object holding it under
 * "list", builds a Tag2 for each entry and feeds its points through TagRepository.addPoint, which
 * creates trackers on demand. writeRepository emits the array, with writeTrackers writing each
 * tracker's per-frame points. save writes the file form (includeFile true), and toJson writes the
 * compact form by default; sumTimestamps reads the same two input shapes.
 */
package com.beltevik.sdk.viewer.internal.tags.json

import android.util.JsonWriter
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.viewer.internal.tags.model.Tag2
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.StringWriter
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Converts a [TagRepository] to and from its JSON form.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
object TagRepositoryJson {
    @JvmStatic
    fun loadFromFile(jsonFile: File): TagRepository? {
        // Stays null when reading throws; fromJson also returns null for malformed JSON, so
        // callers see one null for both failures.
        var repo: TagRepository? = null

        try {
            // use closes the file stream even when reading or parsing fails.
            jsonFile.inputStream().use { stream ->
                val reader = InputStreamReader(stream, StandardCharsets.UTF_8)
                val rawJson = reader.readText()
                repo = fromJson(rawJson)
            }
        } catch (e: IOException) {
            // Only I/O errors are caught here; JSON errors are logged and handled inside fromJson.
            DLog.error(logTag, "Could not parse data: ${e}.message", e)
        }

        return repo
    }

    @JvmStatic
    private fun audioPathFor(pathToTagFile: String): String {
        val tagFile = File(pathToTagFile)
        // Names longer than five characters keep their base name, so "/t/tag_1.json" gives
        // "/t/tag_1_audio.mp3"; shorter names fall back to the current millisecond count as the
        // base name.
        val fileName = if (tagFile.name.length > 5) tagFile.nameWithoutExtension else "" + System.currentTimeMillis()
        // A fixed locale keeps the result independent of the device's locale settings.
        val audioFileName = String.format(Locale.ENGLISH, audioFileFormat, fileName)
        val audioFile = File(tagFile.parent, audioFileName)
        return audioFile.absolutePath
    }

    @JvmStatic
    @Throws(IOException::class)
    private fun writeTrackers(writer: JsonWriter, trackers: Collection<Tag2DTracker.TagSample>) {
        // Each sample becomes one object, for example frame 12 at (0.5, 0.25) is written as
        // {"F":12,"X":0.5,"Y":0.25}, with the floats widened to double.
        writer.beginArray()

        for (tracker in trackers) {
            writer.beginObject()
            writer.name("F").value(tracker.getFrame().toLong())
            writer.name("X").value(tracker.x.toDouble())
            writer.name("Y").value(tracker.y.toDouble())
            writer.endObject()
        }

        writer.endArray()
    }

    @JvmStatic
    @Throws(IOException::class)
    private fun writeRepository(writer: JsonWriter, repo: TagRepository?, includeFile: Boolean) {
        // A null repository yields an empty array.
        writer.beginArray()

        repo?.trackers?.forEach {
            val tag = it.getTag()
            writer.beginObject()

            writer.name("Type").value(tag.getType().toLong())

            // Category is always written as an array: "feature" becomes "features", "damage"
            // becomes "damages", other values pass through, and null gives an empty array. On
            // reading, fromJson takes the first element, so a round trip turns "feature" into
            // "features".
            when (val category = tag.getCategory()) {
                "feature" -> {
                    writer.name("Category").beginArray().value("features")
                }
                "damage" -> {
                    writer.name("Category").beginArray().value(damageCategory)
                }
                null -> {
                    writer.name("Category").beginArray()
                }
                else -> {
                    writer.name("Category").beginArray().value(category)
                }
            }
            // Closes the Category array opened in every branch above.
            writer.endArray()

            writer.name("Timestamp").value(tag.getTimestamp())
            writer.name("Description").value(tag.getDescription())
            // Writing has a side effect on the model: for any type except 3, an empty Content is
            // replaced by the content file path.
            if (tag.getContent().isNullOrEmpty() && tag.getType() != 3) {
                tag.setContent(tag.getContentFile())
            }

            // The file form written by save keeps both content and file paths and writes nulls as
            // empty strings.
            if (includeFile) {
                writer.name("Content").value(tag.getContent() ?: "")
                writer.name("ContentFile").value(tag.getContentFile() ?: "")
                if (tag.getType() == 5) {
                    writer.name("ContentMedia").value(tag.getContentMedia() ?: "")
                    writer.name("ContentMediaFile").value(tag.getContentMediaFile() ?: "")
                }
                writer.name("CaptureSource").value(tag.getCaptureSource() ?: "")
            } else {
                // The compact form writes one value per slot and falls back to the file path
                // whenever the content is null or empty.
                if (tag.getType() == 5) {
                    // Audio tags: Content holds the media, ContentImage the regular content
                    writer.name("Content").value(if (tag.getContentMedia().isNullOrEmpty()) tag.getContentMediaFile() else tag.getContentMedia())
                    writer.name("ContentImage").value(if (tag.getContent().isNullOrEmpty()) tag.getContentFile() else tag.getContent())
                } else {
                    writer.name("Content").value(if (tag.getContent().isNullOrEmpty()) tag.getContentFile() else tag.getContent())
                }
            }

            // Omitted entirely when the tag has no reference frame.
            tag.getReferenceFrameId()?.let { refFrameId ->
                writer.name("ReferenceFrameID").value(refFrameId.toLong())
            }
            writer.name("Title").value(tag.getTitle() ?: "")
            writer.name("Version").value(2L)

            writer.name("Trackers")
            writeTrackers(writer, it.getPoints())

            writer.endObject()
        }

        writer.endArray()
    }

    @JvmStatic
    fun save(path: String?, repo: TagRepository?) {
        // Missing parent directories are created first so that opening the output stream does not
        // fail on a new folder.
        File(path).parentFile?.mkdirs()
        try {
            // Opening the stream replaces any existing file contents.
            FileOutputStream(path).use { fileOut ->
                val jw = JsonWriter(OutputStreamWriter(fileOut, StandardCharsets.UTF_8))
                // Closing the JsonWriter flushes the output; I/O errors are only logged, so
                // callers cannot tell that the save failed.
                jw.use {
                    writeRepository(jw, repo, true)
                }
            }
        } catch (ex: IOException) {
            DLog.error(logTag, "Could not write file: " + ex.message)
        }
    }

    @JvmStatic
    fun sumTimestamps(jsonString: String?): Long {
        var result: Long = 0
        if (jsonString != null) {
            try {
                // If the text is not an array, it is parsed as an object and its "list" array is
                // used; a failure there surfaces as JSONException below.
                val jsonRoot: JSONArray = try {
                    JSONArray(jsonString)
                } catch (e: Exception) {
                    val jsonObject = JSONObject(jsonString)
                    jsonObject.getJSONArray("list")
                }

                for (i in 0 until jsonRoot.length()) {
                    val tag: JSONObject = jsonRoot.getJSONObject(i)
                    // Entries without a Timestamp add nothing to the sum.
                    if (tag.has("Timestamp")) {
                        result += tag.getLong("Timestamp")
                    }
                }
            } catch (e: JSONException) {
                DLog.warn(logTag, "Could not get session json hash: " + e + ".message", e)
                result = -1
            }
        }
        return result
    }

    @JvmStatic
    fun fromJson(jsonData: String): TagRepository? {
        var repo: TagRepository? = null

        try {
            val jsonRoot: JSONArray = try {
                JSONArray(jsonData)
            } catch (e: Exception) {
                val jsonObject = JSONObject(jsonData)
                jsonObject.getJSONArray("list")
            }

            // Created only after the root array was found, so a root that cannot be read leaves
            // null.
            repo = TagRepository()

            for (i in 0 until jsonRoot.length()) {
                val newTagJson = jsonRoot.getJSONObject(i)

                var type = -1
                // Used when the entry has no Timestamp of its own.
                var timestamp = System.nanoTime()
                var description: String? = null
                var title: String? = null

                // Common metadata
                if (newTagJson.has("Type")) {
                    type = newTagJson.getInt("Type")
                }

                // "Description" takes precedence over "Desc".
                if (newTagJson.has("Description")) {
                    description = newTagJson.getString("Description")
                } else if (newTagJson.has("Desc")) {
                    description = newTagJson.getString("Desc")
                }

                if (newTagJson.has("Title")) {
                    title = newTagJson.getString("Title")
                }

                if (newTagJson.has("Timestamp")) {
                    timestamp = newTagJson.getLong("Timestamp")
                }

                var tag: Tag2 = Tag2(title, type, description, timestamp)

                // Category may be an array, whose first element is used (an empty array gives ""),
                // or a plain string; when the key is absent the damage category is assumed.
                val category: String? = when {
                    newTagJson.has("Category") -> {
                        newTagJson.optJSONArray("Category").let {
                            if (it != null)
                                it.optString(0)
                            else
                                newTagJson.getString("Category")
                        }
                    }
                    else -> damageCategory
                }

                tag.setCategory(category)
                if (newTagJson.has("Content")) {
                    tag.setContent(newTagJson.getString("Content"))
                }
                if (newTagJson.has("ContentImage")) {
                    tag.setContentImage(newTagJson.getString("ContentImage"))
                }
                if (newTagJson.has("CaptureSource")) {
                    tag.setCaptureSource(newTagJson.getString("CaptureSource"))
                }
                if (newTagJson.has("ContentFile")) {
                    val contentFile = newTagJson.getString("ContentFile")
                    tag.setContentFile(contentFile, false)

                    // Audio tags also carry a media file next to the tag file
                    if (tag.getType() == 5) {
                        if (newTagJson.has("ContentMedia")) {
                            tag.setContentMedia(newTagJson.getString("ContentMedia"))
                        }
                        // The media path is always derived from the content file path, for example
                        // "dir/tag_1.json" gives "dir/tag_1_audio.mp3"; a stored ContentMediaFile
                        // value is not read.
                        tag.setContentMediaFile(audioPathFor(contentFile))
                    }
                }
                if (newTagJson.has("ReferenceFrameID")) {
                    tag.setReferenceFrameId(newTagJson.getInt("ReferenceFrameID"))
                }

                // TRACKERS
                val trackersArray = newTagJson.optJSONArray("Trackers")
                // Only addPoint adds trackers, so an entry without any usable tracker data never
                // appears in the returned repository.
                if (trackersArray != null) {
                    // The shape is chosen by the first element: an object means per-frame objects,
                    // anything else means a bare [x, y] pair such as [0.4, 0.6].
                    if (trackersArray.optJSONObject(0) != null) {
                        // Array of tracker objects, one per frame
                        for (trackerIndex in 0 until trackersArray.length()) {
                            val trackerJson = trackersArray.getJSONObject(trackerIndex)
                            val frame = trackerJson.getInt("F")
                            val x = trackerJson.getDouble("X").toFloat()
                            val y = trackerJson.getDouble("Y").toFloat()
                            // The first point for this tag creates its tracker, and each call also
                            // updates lastModifiedNanos.
                            repo.addPoint(tag, frame, x, y)
                        }
                    } else {
                        // Single tracker at frame 0, stored as [x, y]
                        val x = trackersArray.optDouble(0).toFloat()
                        val y = trackersArray.optDouble(1).toFloat()
                        repo.addPoint(tag, 0, x, y)
                    }
                } else {
                    // Single tracker at frame 0, stored as an object
                    val trackerJson = newTagJson.optJSONObject("Trackers")

                    if (trackerJson != null) {
                        val x = trackerJson.getDouble("X").toFloat()
                        val y = trackerJson.getDouble("Y").toFloat()
                        repo.addPoint(tag, 0, x, y)
                    }
                }
            }
        } catch (ex: JSONException) {
            // A single bad entry, such as a tracker missing "F", discards the whole repository.
            DLog.error(logTag, "Parsing data failed", ex)
            repo = null
        }

        return repo
    }

    @JvmOverloads
    fun toJson(repo: TagRepository?, includeFile: Boolean = false): String {
        // Any failure while writing yields an empty string instead of an exception.
        return try {
            StringWriter().use {
                JsonWriter(it).use { jw ->
                    writeRepository(jw, repo, includeFile)
                    it.toString()
                }
            }
        } catch (e: Exception) {
            DLog.error(logTag, "Could not make string from tag repo: " + e + ".message", e)
            ""
        }
    }

    private const val logTag = "T2DP"

    private const val audioFileFormat = "%s_audio.mp3"

    /**
     * Written for the "damage" category and assumed on reading when an entry has no Category.
     */
    private const val damageCategory = "damages"
}

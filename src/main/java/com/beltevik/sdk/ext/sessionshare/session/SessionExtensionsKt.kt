/*
 * Extension helpers on Session resolve relative paths inside the session directory, keep meta
 * lists keyed by key, clean up session folders on the IO dispatcher and pick tags for captures.
 * Helpers with a nullable receiver return null, false or nothing when the session is null. Folder
 * deletion closes the session before removing its directory, and cleanup of a previous session
 * deletes only when the folder is judged empty. The damage-tag helpers chain: getDamageCapture
 * feeds getNewerTagsForDamage, and the type filters narrow that result further.
 */
package com.beltevik.sdk.ext.sessionshare.session

import androidx.annotation.RestrictTo
import androidx.annotation.WorkerThread
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.sessionshare.session.entities.Capture
import com.beltevik.sdk.ext.sessionshare.session.entities.CaptureType
import com.beltevik.sdk.ext.sessionshare.session.entities.Meta
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionMeta
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.sessionshare.util.SessionHelper
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@WorkerThread
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Session?.resolveSessionFile(
    relativePath: String?,
    checkExists: Boolean = true
): File? {
    return if (this == null || relativePath == null) {
        null
    } else {
        // The path is joined to the session directory, so "a.jpg" under directory /x gives
        // /x/a.jpg; with checkExists true a missing file yields null instead.
        val file = File(directory, relativePath)
        if (checkExists) {
            file.takeIf { it.exists() }
        } else {
            file
        }
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
fun String?.ifHttpUrl(): String? {
    return this?.takeIf { it.startsWith("http") }
}


@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun <T : Meta> List<T>.findMetaByKey(key: String): T? {
    return firstOrNull { it.key == key }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun <T : Meta> List<T>.putMeta(meta: T): List<T> {
    // Returns a new list either way: a key already present is replaced in place, keeping its
    // position, so [a=1, b=2] with b=3 gives [a=1, b=3], while c=4 is appended to a copy, giving
    // [a=1, b=2, c=4].
    return if (findMetaByKey(meta.key) != null) {
        map { if (it.key == meta.key) meta else it }
    } else {
        toMutableList().also { it.add(meta) }
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun List<SessionMeta>.findSessionMetaByKey(key: String): SessionMeta? {
    return firstOrNull { it.key == key }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Session.createSessionStore(): TagRepository {
    return getMainCaptureTags().toTrackerCollection(directory)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
suspend fun Session?.deleteSessionFolder(): Boolean = withContext(Dispatchers.IO) {
    if (this@deleteSessionFolder != null) {
        // The session is closed before its directory is removed; the result is that of
        // deleteRecursively, which is false if any file could not be deleted.
        close()
        directory.deleteRecursively()
    } else {
        false
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@WorkerThread
suspend fun Session?.cleanupPreviousSession(): Unit = withContext(Dispatchers.IO) {
    if (this@cleanupPreviousSession != null) {
        // Only a folder that SessionHelper.isEmptySession accepts is deleted; a non-empty previous
        // session is left untouched.
        if (isSessionEmpty()) {
            DLog.debug("Session", "Previous unfinished session: $directory delete the folder to cleanup!")
            deleteSessionFolder()
        }
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
suspend fun Session?.cleanupLeftovers() = withContext(Dispatchers.IO) {
    if (this@cleanupLeftovers == null) return@withContext
    // only logs the files in the session folder that the session does not list
    listOrphanFiles().forEach { file ->
        DLog.debug("SessionExtension", "Found unknown / left over file, cleanup: $file")
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
suspend fun Session.isSessionEmpty() = withContext(Dispatchers.IO) {
    SessionHelper.isEmptySession(directory)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
suspend fun Session.listMissingPaths(): List<String> {
    val paths = listFiles()
    // keep the listed paths whose file does not exist
    return paths.filter { resolveSessionFile(it) == null }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
suspend fun Session.listOrphanFiles(): List<File> {
    val validNames = listFiles()
    // File.listFiles returns null when the directory is missing or cannot be read, and orEmpty
    // turns that into an empty list.
    val unknown = directory.listFiles { _, name -> name !in validNames }
    return unknown?.filterNotNull().orEmpty()
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
fun Session.getDamageCapture(): Capture? {
    return getCapture(CaptureType.EXTERIOR_DAMAGE)
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
suspend fun Session.getCaptureTags(): List<Tag> {
    return interiorCapture?.let { this.loadDeletedTags(it.id) } ?: emptyList()
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
suspend fun Session.getAuxCaptureTags(): List<Tag> {
    return mainCapture?.let { this.loadDeletedTags(it.id) } ?: emptyList()
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
suspend fun Session.getDamageTags(): List<Tag> {
    return getDamageCapture()?.let { this.loadDeletedTags(it.id) } ?: emptyList()
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
suspend fun Session.getNewerTagsForDamage(): List<TagWithData> {
    return getDamageCapture()?.let { capture ->
        // collect tags that belong to the capture AND were updated after session was uploaded
        otherTags.filter {
            // A missing upload time counts as 0, so every tag with a positive update time
            // qualifies; with upload at 1000, a tag updated at 1200 is kept and one at 1000 is
            // not, since the test is strict.
            it.tag.parentKey == capture.id && it.tag.updated > (getUploadedAt() ?: 0L)
        }
    } ?: emptyList()
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
suspend fun Session.getType3Tags(): List<TagWithData> {
    // Filters the result of getNewerTagsForDamage, so only tags of that capture updated after
    // upload are considered.
    return getNewerTagsForDamage().filter { it.tag.type == 3 }
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
suspend fun Session.getType1Tags(): List<TagWithData> {
    return getNewerTagsForDamage().filter { it.tag.type == 1 }
}

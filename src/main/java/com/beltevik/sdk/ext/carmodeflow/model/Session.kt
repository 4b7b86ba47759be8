package com.beltevik.sdk.ext.carmodeflow.model

import androidx.annotation.WorkerThread
import com.beltevik.sdk.ext.carmodeflow.damagetags.displayName
import com.beltevik.sdk.ext.carmodeflow.damagetags.playlist
import com.beltevik.sdk.ext.carmodeflow.damagetags.getStaticPhotosLegacy
import com.beltevik.sdk.ext.carmodeflow.damagetags.getTagsWithFiles
import com.beltevik.sdk.ext.sessionshare.session.resolveSessionFile
import com.beltevik.sdk.ext.utils.safeRunBlocking
import proguard.KeepLib
import com.beltevik.sdk.ext.sessionshare.session.Session as SdkSession

/**
 * Representation of a sessions. This does not represent the entire session and only contains a
 * subset of data.
 */
@WorkerThread
@KeepLib
class Session @Throws(InterruptedException::class) constructor(session: SdkSession) {

    /** Timestamp of when session was created. */
    val created = session.getCreated()

    /** Timestamp of when session was updated. */
    val updated = session.getUpdatedAt()

    /** The configure display name of this session or null if it has not been set. */
    val displayName = session.displayName

    /** Cid of the session. */
    val cid = session.getCid()

    /** Name of the session. */
    val sessionName = session.getSessionName()

    /** Session id that identifies the session. */
    val sessionId = session.getSessionId()

    /** Playlist of the session, or null if there is none. */
    @Suppress("DEPRECATION")
    val playlist = session.playlist

    /** Returns custom metadata. */
    val customMetaData = session.getCustomMetadata()

    /** Name of the session type, or null when it is not set. */
    val type =  session.getType()?.name

    /** Returns a list of exterior captures. */
    val exterior = session.getMainCaptureFile()
        ?.let(::listOf) ?: emptyList()

    /** Returns a list of exterior tags [Tag]. */
    val tags = session.getMainCaptureTags().map { Tag(session, it.tag) }.toList()

    /** Returns a list of interior captures. */
    val interior = session.getInteriorFile()
        ?.let(::listOf) ?: emptyList()

    /** Returns a list of theta tags [Tag]. */
    val thetaTags = session.getInteriorTags().map { Tag(session, it.tag) }.toList()

    /** Returns all tags [Tag] */
    val allTags = session.otherTags.map { Tag(session, it.tag) }.toList()

    @Deprecated("This method will get replaced by the `getStaticTags` functionality")
    @Suppress("DEPRECATION")
    val staticPhotos = session.getStaticPhotosLegacy()

    /** Returns the user definable static photos. */
    val staticTags = session.getTagsWithFiles()

    /** Returns a list of additional photos whose files could be resolved. */
    val additionalPhotos = safeRunBlocking {
        // Every property is read once while the constructor runs. This block runs through
        // safeRunBlocking, which is why the class is @WorkerThread and the constructor declares
        // InterruptedException. Construct it off the main thread.
        session.getUnboundTags().mapNotNull {
            // Tags whose file cannot be resolved are dropped, so this list can be shorter than
            // unboundTags, or empty.
            val file = session.resolveSessionFile(it.tag.file) ?: return@mapNotNull null
            // A missing description or category becomes an empty string rather than null.
            AdditionalPhoto(file, it.tag.description ?: "", it.tag.category ?: "")
        }
    }
}

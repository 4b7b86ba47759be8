/*
 * Stateless helper functions for sessions and their folders, grouped in one object. Several
 * functions turn stored tags into ShareItem lists for sharing, and these share mapToJson for
 * custom metadata and resolveSessionFile for image paths. Other functions work on the folder
 * layout on disk: they detect session folders, find the session directory, and delete unfinished
 * or empty session folders. getSessionFiles collects the local files of tags changed since the
 * last upload. updateSessionRecord copies a legacy FyuseSession into the Room database inside one
 * transaction: first the session row, then its captures, then the tags of each capture.
 */
package com.beltevik.sdk.ext.sessionshare.cache

import android.text.TextUtils
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import androidx.room.withTransaction
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.ext.internal.util.InternalFyuseUtils
import com.beltevik.sdk.common.ext.util.FyuseUtils
import com.beltevik.sdk.common.internal.coroutines.FileUtils
import com.beltevik.sdk.ext.sessionshare.session.cache.FyuseSession
import com.beltevik.sdk.ext.sessionshare.tags.StaticPhotoRegistry
import com.beltevik.sdk.ext.sessionshare.tags.fileKeyValue
import com.beltevik.sdk.ext.sessionshare.tags.readDescription
import com.beltevik.sdk.ext.sessionshare.tags.readTitle
import com.beltevik.sdk.ext.sessionshare.model.IStaticPhoto
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.SessionDao
import com.beltevik.sdk.ext.sessionshare.session.SessionDatabase
import com.beltevik.sdk.ext.sessionshare.session.entities.Capture
import com.beltevik.sdk.ext.sessionshare.session.entities.CaptureType
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionInfo
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionMeta
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionWithData
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagTracker
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.sessionshare.session.customMetaDataMap
import com.beltevik.sdk.ext.sessionshare.session.getDamageCapture
import com.beltevik.sdk.ext.sessionshare.session.tagLocation
import com.beltevik.sdk.ext.sessionshare.session.ifHttpUrl
import com.beltevik.sdk.ext.sessionshare.session.resolveSessionFile
import com.beltevik.sdk.ext.sessionshare.session.toTrackerCollection
import com.beltevik.sdk.share.model.ShareItem
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository
import com.beltevik.sdk.viewer.internal.tags.model.Tag2
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import java.io.File
import java.io.FileFilter

/**
 * Public utility and helper class for the default [SessionCache].
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
object SessionHelper2 {

    // Private static string keys
    //
    const val MIGRATED_KEY = "migrated"
    /**
     * updateSessionRecord writes this key only when the legacy playlist is non-empty. It writes
     * MIGRATED_KEY with the value "true" for every session it migrates.
     */
    const val PLAYLIST_KEY = "playlist"

    // App-ui private static string keys
    //
    const val DEALER_NAME_KEY = "dealerName"
    const val DEALER_ID_KEY = "dealerId"
    const val BRAND_ID_KEY = "brandId"
    const val LOT_ID_KEY = "lotId"
    const val MILEAGE_KEY = "mileage"

    // Session configuration string keys
    //
    const val FEATURE_SET_KEY = "featureSet"
    const val ADD_PHOTO_LOCATION_KEY = "addPhotoLocation"
    const val DAMAGE_TAG_LOCATION_KEY = "damageTagLocation"
    const val UPLOAD_ENV_KEY = "uploadEnv"
    const val UPLOAD_SERVER_KEY = "uploadServer"
    const val MAX_RES_SHARE_KEY = "maxResShare"
    const val DRIVER_SIDE_KEY = "driverSide"
    const val CONFIGURED_STATIC_TAGS_KEY = "configuredStaticTags"
    const val CONFIGURED_DAMAGE_TAGS_KEY = "configuredDamageTags"

    // Group struct string keys
    //
    const val TITLE_KEY = "title"
    const val DESCRIPTION_KEY = "description"
    const val FILE_KEY_KEY = "fileKey"
    const val GUIDE_URL_KEY = "guideUrl"
    const val SKIPABLE_KEY = "skipable"
    const val TWO_D_FLOW_ONLY_KEY = "twoDFlowOnly"
    const val FLIPPABLE_GUIDE_KEY = "flippableGuide"

    // Metadata key prefix
    //
    const val CUSTOM_META_PREFIX = "custom_meta_"

    /**
     * Holds exactly the seven group struct keys. The session configuration keys, the app-ui keys
     * and CUSTOM_META_PREFIX are not in this array.
     */
    @RestrictTo(LIBRARY)
    val reservedKeys = arrayOf(
        TITLE_KEY, DESCRIPTION_KEY, FILE_KEY_KEY, GUIDE_URL_KEY,
        SKIPABLE_KEY, TWO_D_FLOW_ONLY_KEY, FLIPPABLE_GUIDE_KEY,
    )

    /**
     * Returns null when the receiver is null. Otherwise it resolves the file of the first static
     * photo tag whose name equals the item key.
     */
    @Deprecated("Replace with using `StaticTag`")
    @JvmStatic
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun Session?.findStaticPhotoFile(item: IStaticPhoto?): File? =
        this?.let { session ->
            val found = session.getStaticPhotoTags().firstOrNull {
                // When item is null, item?.key is null, so this matches the first tag whose name
                // is also null rather than matching nothing.
                it.tag.name == item?.key
            }
            // No match gives a null name here. That null is still passed to resolveSessionFile, so
            // the result for a miss depends on how resolveSessionFile handles null.
            val sessionFile = found?.tag?.file
            // Does it live in the session folder
            session.resolveSessionFile(sessionFile)
        }

    /**
     * Returns the first non-empty description from two sources, tried in order: the internal id
     * reader, then the EXIF ImageDescription attribute. A null file gives null.
     */
    @JvmStatic
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun File?.readImageDescription(): String? {
        // Safety first
        if (this == null) return null
        // First try the internal reader
        var desc = InternalFyuseUtils.getFyuseId(this)
        // A non-empty id ends the method here, so the EXIF data is read only when the internal
        // reader returns null or an empty string.
        if (!TextUtils.isEmpty(desc)) {
            return desc
        }
        // Then try the public api
        val ei = FyuseUtils.readExifData(this)
        if (ei != null) {
            desc = ei.getAttribute("ImageDescription")
            if (desc != null) {
                // EXIF descriptions that start with "#FYUSE" are dropped, so only other
                // descriptions can be returned from this branch.
                if (desc.startsWith("#FYUSE")) {
                    desc = null
                }
            }
        }
        // Both null and "" come back as null. If the internal reader returned "" and there was no
        // EXIF data, desc is still "" at this point and becomes null.
        return if (TextUtils.isEmpty(desc)) null else desc
    }

    /**
     * Builds a flat JSON object in which every value is written as a string, in the map's
     * iteration order. For example, mapOf("a" to 1, "b" to null) gives {"a":"1","b":"null"}. An
     * empty map gives null instead of "{}".
     */
    @JvmStatic
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun Map<*, *>.mapToJson(): String? {
        if (isEmpty()) return null
        val fi = this.entries.iterator()
        val sb = StringBuilder("{")
        while (fi.hasNext()) {
            val next = fi.next()
            // Keys and values go through toString, so a null key or value becomes the text null
            // inside quotes, not a JSON null.
            sb.appendJsonField(next.key.toString(), next.value.toString())
            // A comma is written only when another entry follows, so the output never ends with a
            // trailing comma.
            if (fi.hasNext()) {
                sb.append(",")
            }
        }
        sb.append("}")
        return sb.toString()
    }

    private fun StringBuilder.appendJsonField(key: String, value: String) {
        append('"')
        append(key.jsonEscaped())
        append("\":\"")
        append(value.jsonEscaped())
        append('"')
    }

    private fun String.jsonEscaped(): String {
        val sb = StringBuilder(length)
        for (c in this) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * Returns the deleted static photo tags first, then the deleted unbound tags. Static items go
     * through the group-key logic of toStaticTagItems, and unbound items carry no location or
     * metadata.
     */
    @JvmStatic
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun Session.getAllTagItems(): List<ShareItem> {
        return mutableListOf<ShareItem>().apply {
            addAll(toStaticTagItems(this@getAllTagItems, getDeletedStaticPhotoTags()))
            addAll(toTagItemsFromTags(this@getAllTagItems, getDeletedUnboundTags()))
        }
    }

    /**
     * Maps each tag to a ShareItem with an empty title. The item carries the tag's location and
     * its custom metadata as JSON. A null list gives an empty list, and a null file name or
     * description becomes "".
     */
    @JvmStatic
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun toTagItems(session: Session, additionalPhotos: List<TagWithData>?): List<ShareItem> {
        if (additionalPhotos != null) {
            // The input is copied first, so the loop runs over a snapshot of the list as it was
            // when passed in.
            val tags = ArrayList<TagWithData>(additionalPhotos.size)
            tags.addAll(additionalPhotos)
            val items = ArrayList<ShareItem>(tags.size)
            tags.forEach { t ->
                // This data is persisted
                val sessionFile = t.tag.file
                // Does it live in the session folder
                var imageFile = session.resolveSessionFile(t.tag.file)
                // Otherwise just leave as null
                items.add(
                    ShareItem(
                        imageFile,
                        sessionFile ?: "",
                        "",
                        t.tag.description ?: "",
                        t.tag.category ?: "",
                        t.tagLocation,
                        t.customMetaDataMap.mapToJson()
                    )
                )
            }
            return items
        } else {
            return listOf()
        }
    }

    /**
     * Works like toTagItems but takes plain Tag rows. Those rows have no location or metadata, so
     * both of those fields are null in every item.
     */
    @JvmStatic
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun toTagItemsFromTags(session: Session, additionalPhotos: List<Tag>?): List<ShareItem> {
        if (additionalPhotos != null) {
            val tags = ArrayList<Tag>(additionalPhotos.size)
            tags.addAll(additionalPhotos)
            val items = ArrayList<ShareItem>(tags.size)
            tags.forEach { t ->
                // This data is persisted
                val sessionFile = t.file
                // Does it live in the session folder
                var imageFile = session.resolveSessionFile(t.file)
                // Otherwise just leave as null
                items.add(
                    ShareItem(
                        imageFile,
                        sessionFile ?: "",
                        "",
                        t.description ?: "",
                        t.category ?: "",
                        null,
                        null
                    )
                )
            }
            return items
        } else {
            return listOf()
        }
    }

    /**
     * Does nothing for a null directory. Otherwise it first calls FyuseSession.deleteUnfinished on
     * the folder. Then it deletes every direct subfolder that isEmptySessionFolder accepts.
     */
    @JvmStatic
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun File?.cleanUpUnfinishedSessions() {
        this?.let { dir ->
            FyuseSession.deleteUnfinished(dir)
            // Clean up session folders that hold nothing but the database
            dir.listFiles(FileFilter { it.isDirectory && it.isEmptySessionFolder() })
                ?.forEach {
                    DLog.debug("Session", "Previous unfinished session: $it delete the folder to cleanup!")
                    // Just wipe it away
                    SessionCache.remove(it)
                    FileUtils.deleteRecursively(it)
                }
        }
    }

    /**
     * Counts as empty when the folder holds only .nomedia, fyuse.fyu.tmp, or files whose name
     * begins with session.db. Any file that begins with that prefix is ignored, not just
     * session.db itself.
     */
    @JvmStatic
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun File.isEmptySessionFolder(): Boolean {
        val files = listFiles(FileFilter { pathname ->
            val name = pathname.name
            !name.startsWith("session.db")
                    && name != ".nomedia" // Our own
                    && name != "fyuse.fyu.tmp" // Our own
        })
        // listFiles returns null when this path is not a directory or cannot be read. That case is
        // reported as empty too, so cleanUpUnfinishedSessions filters on isDirectory first.
        return files == null || files.isEmpty()
    }

    /**
     * Returns the session folder, which is the middle entry of resolveSessionFiles. For example,
     * /x/s/fyuse.fyu gives /x/s, and /x/s itself gives /x/s. A missing or non-session path is
     * returned unchanged.
     */
    @JvmStatic
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun File.getSessionDir(): File {
        val dirs = resolveSessionFiles() ?: return this
        return dirs[1] ?: this
    }

    /**
     * Turns static photo tags into ShareItems, with custom metadata as JSON and no location. A
     * null list gives an empty list. Which of two layouts a tag gets depends on whether its
     * description is a group key.
     */
    @JvmStatic
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun toStaticTagItems(session: Session, staticPhotos: List<TagWithData>?): List<ShareItem> =
        staticPhotos?.let {
            val items = ArrayList<ShareItem>(staticPhotos.size)
            staticPhotos.forEach { tagData ->
                with(tagData.tag) {
                    // Tag uses a "group key" which can be any short string key (i.e. zone_1)
                    var isGroupKey = description?.let { !it.contains(" ") } ?: true
                    // A null description, or one without spaces, counts as a group key. For
                    // example, "zone_1" makes the displayed text the registry group of the tag
                    // name. A description such as "Front left door" is used as it is.
                    var desc = if (isGroupKey) {
                        StaticPhotoRegistry.groupOf(name ?: "")
                    } else {
                        description ?: ""
                    }
                    val customMeta = tagData.customMetaDataMap.mapToJson()
                    // This layout is used only for tags with a spaced description and a readable
                    // title but no file key. It sets tag to the same key as the item, using the
                    // name or, if the name is null, the description.
                    items += if (!isGroupKey && tagData.readTitle != null && tagData.fileKeyValue == null) {
                        // The tag name takes precedence as the item key
                        val key = name ?: desc
                        ShareItem(
                            session.resolveSessionFile(file),
                            key,
                            tagData.readTitle ?: name ?: "",
                            tagData.readDescription ?: description ?: "",
                            category ?: "",
                            null,
                            customMeta
                        ).apply {
                            tag = key
                        }
                    } else {
                        // This is the group-key layout, and also the layout for tags that lack a
                        // title or carry a file key. The tag name becomes the key, desc becomes
                        // the title, and the description is left empty.
                        ShareItem(
                            session.resolveSessionFile(file),
                            name ?: "",
                            desc,
                            "",
                            category ?: "",
                            null,
                            customMeta
                        )
                    }
                }
            }
            items
        } ?: listOf()

    /**
     * Builds the tracker collection relative to the session directory. It also gives blank Tag2
     * labels a fallback value, as described below.
     */
    @JvmStatic
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun buildTagList(session: Session, list: List<TagWithData>): TagRepository {
        val coll = list.toTrackerCollection(session.directory)
        // Stub in the label to the fileKey as a fallback behaviour
        for (tag in coll.tags.mapNotNull { it as? Tag2 }) {
            // The test is true when the content is null or blank, because a null content makes the
            // left side null and null != false. Such tags get their content file as the label.
            if (tag.getContent()?.isBlank() != false) {
                tag.setContent(tag.getContentFile())
            }
        }
        return coll
    }

    /**
     * Accepts three cases: a directory that holds session.db, a file whose parent holds
     * session.db, or any path that FyuseSession.isSession accepts. A null path gives false.
     */
    @JvmStatic
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun File?.isSessionFolder(): Boolean {
        if (this == null) return false
        if (isDirectory && File(this, "session.db").exists()) {
            return true
        } else if (isFile && File(parentFile, "session.db").exists()) { // fyuse.fyu
            return true
        } else if (FyuseSession.isSession(this)) {
            return true
        } else {
            return false
        }
    }

    /**
     * Resolves the parent folder, the session folder and the fyuse file for this path.
     */
    private fun File.resolveSessionFiles(): Array<File?>? {

        val msg = StringBuilder()
        val session: File
        val exterior: File
        val appSession: File?

        if (!exists()) {
            msg.append("The provided path: ").append(this).append(" does not exist.")
            DLog.warn("SessionHelper", msg.toString())
            return null
        } else if (isSessionFolder()) {
            // When a file was given, the session folder is its parent and the file itself is used
            // as the exterior. When a folder was given, the exterior is fyuse.fyu inside that
            // folder, whether or not that file exists.
            if (isFile) {
                session = parentFile
                appSession = session.parentFile
                exterior = this
            } else {
                session = this
                exterior = File(this, "fyuse.fyu")
                appSession = parentFile
            }
            // The order is fixed: index 0 is the folder above the session, index 1 is the session
            // folder and index 2 is the exterior file. getSessionDir depends on index 1.
            return arrayOf(appSession, session, exterior)
        } else {

            msg.append("The provided path: ").append(this).append(" is not a session.")
            DLog.warn("SessionHelper", msg.toString())
        }

        return null
    }

    /**
     * Builds a damage ShareItem whose key and tag are the tag name, or the given tag string when
     * the name is null. The category always ends up containing "damages" in some case. For
     * example, null gives "Damages", "Exterior" gives "Exterior,Damages", and "My damages" is kept
     * unchanged.
     */
    fun toShareTagItem(tag: String, path: File, tagData: TagWithData): ShareItem {
        val key = tagData.tag.name ?: tag
        val category = tagData.tag.category
        return ShareItem(
            path,
            key,
            tagData.readTitle ?: tagData.tag.name ?: "",
            tagData.readDescription ?: tagData.tag.description
            ?: "",
            if (category == null) {
                // Always file it under Damages
                "Damages"
            } else if (!category.contains(
                    "damages",
                    ignoreCase = true
                )
            ) "$category,Damages" else category,
            tagData.tagLocation,
            tagData.customMetaDataMap.mapToJson()
        ).apply {
            this.tag = key
        }
    }

    /**
     * Collects local files for the other tags that were updated after the last upload. When there
     * is no upload time, every tag counts as updated. A null session gives an empty set. The
     * HashSet merges files that more than one tag points to.
     */
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    suspend fun Session?.getSessionFiles(): Set<File> {
        if (this == null) return setOf()
        val lastUploadTime = this.getUploadedAt()
        val fileList = HashSet<File>()
        // Get tags updated since the last upload
        val modelDtos =
            this.otherTags.filter { lastUploadTime == null || it.tag.updated > lastUploadTime }

        // exclude type 1 tags bound to the damage capture
        val modelFrames = modelDtos.filterNot { tagData ->
            var hasConnectedFrame = tagData.tag.type == 1
            // Only type 1 tags can be dropped here. One is dropped when its parentKey equals the
            // damage capture's id, and none are dropped when there is no damage capture.
            if (hasConnectedFrame) {
                val projectedParentKey = tagData.tag.parentKey
                val damageRoot = this.getDamageCapture()
                hasConnectedFrame = damageRoot != null && projectedParentKey == damageRoot.id
            }
            hasConnectedFrame
        }

        // exclude type 3 tags that carry a url
        val modelMeshes = modelFrames.filterNot {
            // A type 3 tag is dropped only when its url is non-blank. Type 3 tags with a null or
            // blank url stay and have their files collected.
            var isRemote = it.tag.type == 3
            if (isRemote) {
                val url = it.tag.url
                if (url.isNullOrBlank()) isRemote = false
            }
            isRemote
        }

        // Unpack all files
        for (model in modelMeshes) {
            // Both the main file and the media file of each tag are resolved. Any that resolve to
            // null are skipped.
            this.resolveSessionFile(model.tag.file)?.let {
                fileList.add(it)
            }

            this.resolveSessionFile(model.tag.mediaFile)?.let {
                fileList.add(it)
            }
        }
        return fileList
    }

    /**
     * Adds a new session entry for the legacy session at this path and migrates its captures and tags.
     */
    @RestrictTo(LIBRARY)
    internal suspend fun File.updateSessionRecord(db: SessionDatabase, sessionDao: SessionDao): Boolean {

        // A null result from FyuseSession.open makes the function return false without writing
        // anything to the database.
        val oldSession = FyuseSession.open(this)

        return if (oldSession != null) {

            // A session that already synced gets uploaded = createdAt. updatedAt is then chosen
            // relative to that stamp, as worked through below.
            val hasAlreadySynced = oldSession.hasFyuseId(null)
            val shouldUpdateTimestamp = hasAlreadySynced && oldSession.isDamaged()

            // Worked example with now = 10000: createdAt is 9000. updatedAt is 7000, which is
            // before the uploaded stamp, unless the session is synced and damaged. In that case it
            // is 10000, after the stamp. getSessionFiles selects tags only when their updated
            // value is later than the upload time.
            val createdAt: Long = System.currentTimeMillis() - 1000L
            val updatedAt: Long = if (shouldUpdateTimestamp) {
                System.currentTimeMillis()
            } else {
                createdAt - 2000L
            }

            // Transaction start
            db.withTransaction {
                // Build session model
                with(oldSession) {
                    val session = SessionInfo(
                        sessionId = groupId,
                        type = SessionType.fromKey(sessionType),
                        uploaded = if (hasAlreadySynced) createdAt else null,
                        converted = true
                    )
                    val meta = mutableListOf<SessionMeta>()

                    val migrated = SessionMeta(
                        key = SessionHelper2.MIGRATED_KEY,
                        value = "true"
                    )
                    meta.add(migrated)

                    // The playlist is stored only when it is non-empty. The migrated flag above is
                    // stored for every session.
                    if (!TextUtils.isEmpty(oldSession.playlist)) {
                        // Keep the playlist
                        meta.add(
                            SessionMeta(
                                key = SessionHelper2.PLAYLIST_KEY,
                                value = oldSession.playlist
                            )
                        )
                    }

                    // Insert the session
                    sessionDao.insert(
                        SessionWithData(
                            session,
                            meta
                        )
                    )

                    // Converts the legacy 2D trackers into tags bound to the given capture
                    fun trackersToTags(trackers: Iterable<Tag2DTracker>?, parentKey: Long): List<TagWithData> {
                        // Builds one TagWithData per tracker. Each point becomes a TagTracker with
                        // its frame converted to Float. The tag is attached to parentKey with the
                        // shared createdAt and updatedAt stamps. A null tracker list gives an
                        // empty list.
                        if (trackers == null) return listOf()
                        val tags = mutableListOf<TagWithData>()
                        for (detailed in trackers) {
                            val coordinates = mutableListOf<TagTracker>()
                            for (track in detailed.getPoints()) {
                                coordinates.add(
                                    TagTracker(
                                        track.getFrame().toFloat(),
                                        track.x,
                                        track.y
                                    )
                                )
                            }
                            val tag2 = detailed.tag()
                            // Fall back to the file name inside the session folder
                            var file = tag2.getContentFile().toFile()
                            // When the content file cannot be resolved directly, the code builds a
                            // path from this legacy folder's absolute path and the content file's
                            // name, and tries again.
                            if (file == null) {
                                file = "${this@updateSessionRecord.absolutePath}/${tag2.getContentFile().toFile(false)?.name}".toFile()
                            }
                            var mediaFile = tag2.getContentMediaFile().toFile()
                            if (mediaFile == null) {
                                mediaFile = "${this@updateSessionRecord.absolutePath}/${tag2.getContentMediaFile().toFile(false)?.name}".toFile()
                            }
                            // Type 2 uses the content label as it is. Type 3 keeps a non-blank
                            // label that does not start with "/", and otherwise only an HTTP URL.
                            // Every other type keeps the content only when it is an HTTP URL.
                            val photoKey = if (tag2.getType() == 2) {
                                tag2.getContent()
                            } else if (tag2.getType() == 3) {
                                val label = tag2.getContent()
                                if (label != null && !label.startsWith("/")) {
                                    tag2.getContent()?.takeIf { it.isNotBlank() }
                                } else {
                                    tag2.getContent().ifHttpUrl()
                                }
                            } else {
                                tag2.getContent().ifHttpUrl()
                            }
                            // Only file names are stored here, not full paths. resolveSessionFile
                            // later resolves these names against the session.
                            val tag = Tag(
                                0L,
                                parentKey,
                                null,
                                tag2.getTitle(),
                                tag2.getCategory(),
                                tag2.getType(),
                                file?.name,
                                photoKey,
                                mediaFile?.name,
                                tag2.getContentMedia().ifHttpUrl(),
                                tag2.getCaptureSource(),
                                tag2.getReferenceFrameId()?.toFloat(),
                                createdAt,
                                updatedAt
                            )
                            tags.add(
                                TagWithData(
                                    tag,
                                    coordinates,
                                    emptyList()
                                )
                            )
                        }
                        return tags
                    }

                    // Add in full capture exterior
                    oldSession.mainFile?.takeIf { it.exists() }?.let { file ->
                        val captureId = sessionDao.insert(
                            Capture(
                                type = CaptureType.EXTERIOR,
                                file = file.name,
                                created = createdAt,
                                updated = updatedAt
                            )
                        )
                        // Exterior tags are inserted only when the main file exists. They are
                        // attached to the id that the capture insert just returned.
                        sessionDao.insert(trackersToTags(oldSession.mainTrackers, captureId))
                    }

                    // Add in the interior capture
                    oldSession.thetaImage?.takeIf { it.exists() }?.let { file ->
                        val captureId = sessionDao.insert(
                            Capture(
                                type = CaptureType.INTERIOR,
                                file = file.name,
                                created = createdAt,
                                updated = updatedAt
                            )
                        )
                        sessionDao.insert(trackersToTags(oldSession.thetaTrackers, captureId))
                    }

                    // Now pivot to the static photos
                    // This handles the group keys
                    val staticDto = Capture(
                        type = CaptureType.STATIC_PHOTO,
                        created = createdAt,
                        updated = updatedAt
                    )
                    // The static photo capture is always inserted, even if the session has no
                    // known photos. Its id becomes the parent of every known photo tag.
                    val staticResult = sessionDao.insert(staticDto)

                    // Known photos keep their key as the tag name. toStaticTagItems later uses
                    // that name for the group lookup.
                    oldSession.knownPhotos?.forEach {
                        sessionDao.insert(
                            TagWithData(
                                Tag(
                                    parentKey = staticResult,
                                    name = it.key,
                                    description = it.description,
                                    category = it.category,
                                    file = it.file.name,
                                    created = createdAt,
                                    updated = updatedAt
                                )
                            )
                        )
                    }

                    // Now insert the single sample chain
                    val sampleDto = Capture(
                        type = CaptureType.UNBOUND,
                        created = createdAt,
                        updated = updatedAt
                    )
                    // The unbound capture is also always inserted, and its id becomes the parent
                    // of the additional photos.
                    val result = sessionDao.insert(sampleDto)

                    // Now bind the unanchored static photos
                    oldSession.additionalPhotos?.toMutableList()?.let { items ->

                        // Sort the list by description
                        items.sortWith(Comparator { first, second ->
                            (first.description ?: "").compareTo(second.description ?: "")
                        })

                        // Tags are inserted in the sorted order, with a null description treated
                        // as "" so those photos come first. The names of these tags stay null.
                        items.forEach {
                            sessionDao.insert(
                                TagWithData(
                                    Tag(
                                        parentKey = result,
                                        description = it.description,
                                        category = it.category,
                                        file = it.file.name,
                                        created = createdAt,
                                        updated = updatedAt
                                    )
                                )
                            )
                        }
                    }

                }
            }


            // True means the legacy session could be opened and the migration block ran.
            // Exceptions from the transaction are not caught here.
            true // success!
        } else {
            false // fail
        }
    }

    /**
     * Does nothing when Session.loadExisting returns null. Otherwise it resets the upload state,
     * and use closes the session afterwards.
     */
    @RestrictTo(LIBRARY_GROUP_PREFIX)
    suspend fun File.importSession() {
        Session.loadExisting(this)?.use { session ->
            session.resetUpload()
        }
    }

    /**
     * Returns the dirty static photo items first, followed by the unbound tag items, which keep
     * their location and metadata.
     */
    suspend fun Session.buildTagItems(): List<ShareItem> {

        val items = mutableListOf<ShareItem>()
        items.addAll(toStaticTagItems(this, loadDirtyStaticPhotoTags()))
        items.addAll(toTagItems(this, loadUnboundTags()))

        return items
    }
}

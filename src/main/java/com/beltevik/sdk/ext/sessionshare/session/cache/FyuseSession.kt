package com.beltevik.sdk.ext.sessionshare.session.cache

import android.text.TextUtils
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.ext.internal.util.InternalFyuseUtils
import com.beltevik.sdk.common.ext.internal.util.ObjectPair
import com.beltevik.sdk.common.ext.util.FyuseUtils
import com.beltevik.sdk.common.ext.util.exif.ExifInterface
import com.beltevik.sdk.common.internal.coroutines.FileUtils
import com.beltevik.sdk.ext.sessionshare.tags.StaticPhotoRegistry
import com.beltevik.sdk.ext.sessionshare.model.IStaticPhoto
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType
import com.beltevik.sdk.share.model.ShareItem
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository
import com.beltevik.sdk.viewer.internal.tags.json.TagRepositoryJson
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import beltevik.vislib.CaptureType2
import java.io.File
import java.io.FileFilter
import java.io.FilenameFilter
import java.io.IOException
import java.io.Serializable

/**
 * This is a helper class for the session directory structure, including every file path and tag repository information.
 *
 * @param currentSession [File] the path to the session directory
 * @param mainFileName [File] the **fyuse.fyu** file inside the [currentSession] directory.
 * @param thetaFile [File] the **THETA.jpg** file inside the [currentSession] directory.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@Deprecated("Please refer to new session only")
class FyuseSession internal constructor(currentSession: File, mainFileName: File?, thetaFile: File?) : Serializable {

    /**
     * groupId, cid, playlist, sessionType and both tag repositories are read once in init.
     * additionalPhotos, knownPhotos and resolvedSessionDir follow the current sessionDir, so
     * reassigning it puts the two out of step.
     */
    var sessionDir: File = currentSession

    var mainFile: File? = null
        private set

    var fyuseId: String? = null

    var thetaImage: File? = null

    var finished = false

    val groupId: String?

    val cid: String?

    val playlist: String?

    var sessionType: String?

    /** @return [List] a list of the additional photos. */
    val additionalPhotos: List<ShareItem>?
        get() = additionalPhotoItems(sessionDir)

    /** @return [List] a list of the [Tag2DTracker] in the **tags.json**. */
    val mainTrackers: Collection<Tag2DTracker>
        get() = tagRepository?.let { sortedTrackers(it) } ?: mutableListOf()

    /** @return [Int] the number of 2D tags in the session. */
    val mainTagCount: Int
        get() = tagRepository?.tags?.size ?: 0

    /** @return [List] a list of the [Tag2DTracker] in the **THETA_tags.json**. */
    val thetaTrackers: Collection<Tag2DTracker>?
        get() = thetaTagRepository?.run { sortedTrackers(this) }

    /** @return [Int] the number of 2D tags in the THETA. */
    val thetaTagCount: Int
        get() = thetaTagRepository?.tags?.size ?: 0

    /** @return [List] a list of the [ShareItem] known photos. */
    val knownPhotos: List<ShareItem>?
        get() = knownPhotoItems(sessionDir)

    /** @return [String] the main tags as json, or an empty string when there are none. */
    val mainTagJson: String
        get() = tagRepository?.let { TagRepositoryJson.toJson(it) }.orEmpty()

    /** @return [String] the THETA tags as json, or an empty string when there are none. */
    val thetaTagJson: String
        get() = thetaTagRepository?.let { TagRepositoryJson.toJson(it) }.orEmpty()

    // region: internal variable
    private var tagRepository: TagRepository? = null
    private var thetaTagRepository: TagRepository? = null
    // endregion

    init {
        // mainFile and fyuseId stay null when the given fyuse file is missing. An empty
        // description also leaves fyuseId null.
        if (mainFileName != null && mainFileName.exists()) {
            mainFile = mainFileName
            val description = readDescription(mainFileName)
            if (!TextUtils.isEmpty(description)) {
                fyuseId = description
            }
        }
        if (thetaFile == null) {
            val defaultTheta = File(sessionDir, THETA_FILE_NAME)
            if (defaultTheta.exists()) {
                thetaImage = defaultTheta
            }
        } else if (thetaFile.exists()) {
            thetaImage = thetaFile
        }
        // Must run after thetaImage is resolved, because thetaTagsFile looks for THETA_tags.json
        // beside that image.
        loadTags()
        // After init the main repository is never null; a missing tags.json leaves an empty one.
        if (tagRepository == null) {
            tagRepository = TagRepository()
        }
        // An empty THETA repository is created only when a THETA path was given. With a null
        // thetaFile and no tags file, thetaTrackers stays null.
        if (thetaTagRepository == null && thetaFile != null) {
            thetaTagRepository = TagRepository()
        }
        groupId = groupIdOf(sessionDir)
        cid = cidOf(sessionDir)
        playlist = playlistOf(sessionDir)
        sessionType = typeOf(sessionDir)
        val recordedFile = mainFile
        // The recording mode is used only when no type_ marker exists and the fyuse file was
        // found. A null or unrecognised mode falls to CAR.
        if (sessionType == null && recordedFile != null) {
            // Turntable and portrait recordings are EC sessions, anything else is a car session.
            val recordingMode = FyuseUtils.getFyuseRecordingMode(recordedFile)
            // Mode names compare case-insensitively. The enum name is stored, not the enum.
            sessionType = (if (!CaptureType2.TURNTABLE.name.equals(recordingMode, ignoreCase = true)
                && !CaptureType2.PORTRAIT.name.equals(recordingMode, ignoreCase = true)) SessionType.CAR
            else SessionType.EC).name
        }
    }

    /** The session directory resolved from [sessionDir], or null when it holds neither a fyuse nor a known photo. */
    val resolvedSessionDir: File?
        get() = resolveSessionDir(sessionDir)

    /** @return [Boolean] true when the session lacks its markers, has legacy or unmarked tags, un-uploaded photos or partial jpg files. */
    fun isDamaged(): Boolean =
        (!hasSessionMarkers(this)
                || hasLegacyTags(this)
                || hasUnuploadedKnownPhotos(this)
                || hasUnuploadedAdditionalPhotos(this)
                || hasJpgWithSuffix(sessionDir))

    /**
     * @param extraFyuseId [String] fyuseId used when the session has none stored.
     * @return [Boolean] return true when a fyuseId or a groupId is known.
     */
    fun hasFyuseId(extraFyuseId: String?): Boolean =
        !(TextUtils.isEmpty(fyuseId ?: extraFyuseId) && TextUtils.isEmpty(groupId))

    // region: internal method
    /** @return [File] the **tags.json** file of the session. */
    private fun mainTagsFile(): File = File(sessionDir, TAGS_FILE_NAME)

    /** @return [File] the **THETA_tags.json** file next to the THETA image, or in the session directory. */
    private fun thetaTagsFile(): File {
        // thetaImage is set only when that file exists. The tags are sought beside an existing
        // image, otherwise in sessionDir.
        return thetaImage?.let { File(it.parent, THETA_TAGS_FILE_NAME) }
            ?: File(sessionDir, THETA_TAGS_FILE_NAME)
    }

    private fun sortedTrackers(repository: TagRepository): Collection<Tag2DTracker> =
        repository.trackers.sortedBy { it.tag().getTimestamp() }

    private fun loadTags() {
        val mainTags = mainTagsFile()
        if (mainTags.exists()) {
            tagRepository = TagRepositoryJson.loadFromFile(mainTags)
        }

        val thetaTags = thetaTagsFile()
        if (thetaTags.exists()) {
            thetaTagRepository = TagRepositoryJson.loadFromFile(thetaTags)
        }
    }
    // endregion

    /** Simple helper class to extract various session attributes and or files from the session base path. */
    companion object {

        private const val SESSION_TAG = "Session"
        /**
         * Separates tag from category in an additional photo's EXIF description.
         */
        private const val DESCRIPTION_SEPARATOR = "###"

        const val TAGS_FILE_NAME = "tags.json"
        const val THETA_FILE_NAME = "THETA.jpg"
        const val THETA_TAGS_FILE_NAME = "THETA_tags.json"
        const val GROUP_ID_PREFIX = "groupId_"

        private const val FYUSE_FILE_NAME = "fyuse.fyu"
        private const val ADDITIONAL_PHOTO_PREFIX = "additional_photo_"
        private const val JPG_EXTENSION = ".jpg"
        private const val CID_PREFIX = "cid_"
        private const val PLAYLIST_PREFIX = "playlist_"
        private const val TYPE_PREFIX = "type_"

        /**
         * "wheel###exterior" gives ("wheel", "exterior"), and "a###b###c" keeps only "a" and "b".
         * Text without the separator, including an empty string, becomes (text, "miscellaneous").
         */
        private fun splitDescription(description: String): ObjectPair<String, String> {
            return description.split(DESCRIPTION_SEPARATOR).run {
                if (size > 1) ObjectPair(this[0], this[1]) else ObjectPair(description, "miscellaneous")
            }
        }

        /** @return [Array] the parent, the session directory and the fyuse file of the [base]. */
        private fun sessionFilesOf(base: File): Array<File>? {
            if (!base.exists()) {
                DLog.warn(SESSION_TAG, "The provided path: $base does not exist.")
                return null
            }

            // Index 1 is always the session directory and index 2 the fyuse path. That path may
            // not exist when the directory was recognised by a photo alone. A fyuse file with no
            // grandparent yields null.
            if (isSession(base)) {
                return when {
                    base.isFile -> base.parentFile?.run {
                        parentFile?.run { arrayOf(this, base.parentFile!!, base) }
                    }
                    else -> base.parentFile?.run {
                        arrayOf(this@run, base, File(base, FYUSE_FILE_NAME))
                    }
                }
            }

            DLog.warn(SESSION_TAG, "The provided path: $base is not a session.")
            return null
        }

        /** @return [File] the first existed photo in the session directory. */
        private fun firstExistingPhoto(baseFile: File): File? {
            // Sorting by fileKey makes the pick independent of registry order.
            return StaticPhotoRegistry.knownPhotos
                .sortedWith(PhotoKeyComparator)
                .map { File(baseFile, it.fileKey.plus(JPG_EXTENSION)) }
                .firstOrNull { it.exists() }
        }

        private fun readDescription(file: File?): String? {
            if (file == null)  return null

            var description: String? = InternalFyuseUtils.getFyuseId(file)
            if (!TextUtils.isEmpty(description)) return description

            // Falls back to the EXIF ImageDescription only when the embedded fyuse id is empty. A
            // value starting with "#FYUSE" is discarded.
            FyuseUtils.readExifData(file)?.let {
                description = it.getAttribute("ImageDescription")
                if (description?.startsWith("#FYUSE") == true) description = null
            }
            // Empty is normalised to null, so callers test only for null.
            return if (TextUtils.isEmpty(description)) null else description
        }

        /**
         * The first match from list() wins, and File.list gives no order, so with several markers
         * of one prefix the chosen value is arbitrary. replace strips every occurrence of the
         * prefix, not only the leading one: "cid_a_cid_b" yields "a_b". Null when the folder can't
         * be listed or has no match.
         */
        private fun valueAfterPrefix(prefix: String, baseFile: File): String? {
            return sequenceOf(if (baseFile.isFile) baseFile.parentFile else baseFile)
                .mapNotNull { parentFolder ->
                    parentFolder?.list(PrefixFilter(prefix))
                        ?.takeIf { it.isNotEmpty() }
                        ?.first()
                        ?.replace(prefix, "")
                }
                .firstOrNull()
        }

        private fun groupIdOf(baseFile: File): String? {
            return valueAfterPrefix(GROUP_ID_PREFIX, baseFile)
        }

        private fun cidOf(baseFile: File): String? {
            return valueAfterPrefix(CID_PREFIX, baseFile)
        }

        private fun playlistOf(baseFile: File): String? {
            return valueAfterPrefix(PLAYLIST_PREFIX, baseFile)
        }

        private fun typeOf(baseFile: File): String? {
            return valueAfterPrefix(TYPE_PREFIX, baseFile)
        }

        private fun listAdditionalPhotos(baseFile: File): List<File>? {
            return (if (baseFile.isFile) baseFile.parentFile else baseFile)
                .listFiles(AdditionalPhotoFilter)
                ?.toList()
        }

        private fun hasExistingPhoto(baseFile: File): Boolean {
            return firstExistingPhoto(baseFile)?.run { true } ?: false
        }

        /**
         * A path that is not a session is returned unchanged rather than null. Null comes only
         * when a recognised session has neither its fyuse file nor a known photo.
         */
        private fun resolveSessionDir(baseFile: File): File? {
            val sessionFiles = sessionFilesOf(baseFile)
            return when {
                sessionFiles != null -> {
                    val sessionDirFile = sessionFiles[1]
                    when {
                        sessionFiles[2].exists() || hasExistingPhoto(sessionDirFile) -> sessionDirFile
                        else -> null
                    }
                }
                else -> baseFile
            }
        }

        private fun hasSessionMarkers(session: FyuseSession) =
            groupIdOf(session.sessionDir) != null ||
                    readDescription(session.resolvedSessionDir?.let { File(it, FYUSE_FILE_NAME) }?.takeIf { it.exists() }) != null

        /**
         * Tag paths that are null or absolute, starting with "/", count as legacy. Absent THETA
         * trackers count as not legacy.
         */
        private fun hasLegacyTags(session: FyuseSession): Boolean {
            return session.mainTrackers
                .map { it.tag().getContentFile() }
                .any { it == null || it.startsWith("/") } ||
                    hasUnmarkedTags(session) ||
                    (session.thetaTrackers
                        ?.map { it.tag().getContentFile() }
                        ?.any { it == null || it.startsWith("/") } ?: false) ||
                    hasUnmarkedThetaTags(session)
        }

        /**
         * An IOException while reading EXIF skips only that photo. The item id is the name without
         * extension: "additional_photo_1.jpg" gives "additional_photo_1". Returns null rather than
         * an empty list when nothing was added.
         */
        private fun additionalPhotoItems(baseFile: File): List<ShareItem>? {
            val frames = mutableListOf<ShareItem>()
            listAdditionalPhotos(baseFile)
                ?.filter { it.exists() }
                ?.forEach {
                    try {
                        val exifInterface = ExifInterface(it.absolutePath)
                        val imageDescription = exifInterface
                            .getAttribute("ImageDescription")
                            ?.let { description -> InternalFyuseUtils.unescapeProperty(description) }
                        val (tag, category) = splitDescription(imageDescription.orEmpty()).let { it.first to it.second }
                        frames.add(ShareItem(it, it.nameWithoutExtension, "", tag, category, null, null))
                    } catch (e: IOException) {
                        DLog.error(SESSION_TAG, "Could not add additional photo: $it")
                    }
                }

            return frames.takeIf { it.isNotEmpty() }
        }

        /**
         * Walks the registry in its own order. The first entry with a given key whose jpg exists
         * wins, and later entries sharing that key are skipped. Returns null, not an empty list,
         * when nothing matched.
         */
        private fun knownPhotoItems(baseFile: File): List<ShareItem>? {
            val keys = HashSet<String>()
            val frames = mutableListOf<ShareItem>()
            StaticPhotoRegistry.knownPhotos.forEach { owner ->
                val key = owner.key
                val source = File(baseFile, owner.fileKey.plus(JPG_EXTENSION))
                if (source.exists() && !keys.contains(key)) {
                    keys.add(key)
                    frames.add(ShareItem(source, key, "", owner.group, owner.categoryKey, null, null))
                }
            }

            return frames.takeIf { it.isNotEmpty() }
        }

        private fun hasJpgWithSuffix(file: File): Boolean {
            return (if (file.isFile) file.parentFile else file)
                ?.listFiles()
                ?.any { it.name.contains(JPG_EXTENSION.plus('-')) }
                ?: false
        }

        /**
         * Deletes the empty session directories inside [baseDir].
         *
         * @param baseDir [File] the base file
         */
        fun deleteUnfinished(baseDir: File) {
            // Recursively removes every subdirectory holding nothing but tags.json and cid_,
            // playlist_ or type_ markers, including fully empty ones. A groupId_ marker, fyuse
            // file or photo keeps the directory.
            baseDir.listFiles(SessionDirFilter)
                ?.forEach {
                    DLog.debug(
                        SESSION_TAG,
                        "Previous unfinished session: $it delete the folder to cleanup!"
                    )
                    FileUtils.deleteRecursively(it)
                }
        }

        /**
         * @param baseDir [File] the base file.
         * @return [Boolean] true when a path holds nothing but the tags file and the cid, playlist and type markers.
         */
        fun isEmptySession(baseDir: File?) =
            baseDir?.listFiles(UnfinishedFileFilter)?.isEmpty() ?: true

        /**
         * @param baseFile [File] the incoming fyuse file.
         * @return [Boolean] true when a path is a session directory or the fyuse file of one.
         */
        fun isSession(baseFile: File?): Boolean {
            // A directory qualifies with both fyuse.fyu and tags.json, or with any known photo
            // alone. A file qualifies only when named fyuse.fyu with tags.json beside it.
            return when {
                baseFile?.isDirectory == true -> {
                    when {
                        File(baseFile, FYUSE_FILE_NAME).exists() && File(baseFile, TAGS_FILE_NAME).exists() -> true
                        else -> hasExistingPhoto(baseFile)
                    }
                }
                baseFile?.isFile == true -> {
                    baseFile.name == FYUSE_FILE_NAME && File(baseFile.parentFile, TAGS_FILE_NAME).exists()
                }
                else -> false
            }
        }

        /**
         * @param baseFile [File] the incoming fyuse file.
         * @return [FyuseSession] you can use the session to do some extra operation.
         */
        fun open(baseFile: File): FyuseSession? {
            val sessionFiles = sessionFilesOf(baseFile)
            return when {
                sessionFiles != null -> {
                    val sessionDirFile = sessionFiles[1]
                    val fyuseFile = sessionFiles[2]
                    // Always passes the THETA.jpg path. The default-THETA branch in init is
                    // therefore never taken here, and a THETA repository exists even without
                    // THETA_tags.json.
                    FyuseSession(sessionDirFile, fyuseFile, File(sessionDirFile, THETA_FILE_NAME))
                }
                else -> null
            }
        }

        private fun hasUnuploaded(groupSnapshots: List<ShareItem>?): Boolean {
            // A null list counts as nothing left to upload.
            return groupSnapshots?.any { !UploadMarker(it.file).isUploaded } ?: false
        }

        /** @return [Boolean] true when a session has un-uploaded additional photo. */
        private fun hasUnuploadedAdditionalPhotos(session: FyuseSession): Boolean {
            return hasUnuploaded(session.additionalPhotos)
        }

        /** @return [Boolean] true when a session has un-uploaded known photo. */
        private fun hasUnuploadedKnownPhotos(session: FyuseSession): Boolean {
            return hasUnuploaded(session.knownPhotos)
        }

        private fun hasUnmarkedTags(session: FyuseSession): Boolean {
            return when {
                // Zero tags return false before any serialisation, and "[]" counts as no tags. The
                // upload marker is looked up on tags.json in sessionDir.
                session.mainTagCount < 1 -> false
                else -> {
                    val tagsJson = session.mainTagJson
                    !TextUtils.isEmpty(tagsJson) && "[]" != tagsJson &&
                            !UploadMarker.isUploaded(File(session.sessionDir, TAGS_FILE_NAME))
                }
            }
        }

        private fun hasUnmarkedThetaTags(session: FyuseSession): Boolean {
            return when {
                session.thetaTagCount < 1 -> false
                else -> {
                    val tagsJson = session.thetaTagJson
                    !TextUtils.isEmpty(tagsJson) && "[]" != tagsJson &&
                            !UploadMarker.isUploaded(File(session.sessionDir, THETA_TAGS_FILE_NAME))
                }
            }
        }

        private object SessionDirFilter : FileFilter {
            override fun accept(pathname: File) = pathname.isDirectory && isEmptySession(pathname)
        }

        private object AdditionalPhotoFilter : FilenameFilter {
            override fun accept(dir: File?, name: String) =
                name.startsWith(ADDITIONAL_PHOTO_PREFIX) && name.endsWith(JPG_EXTENSION)
        }

        private object PhotoKeyComparator : Comparator<IStaticPhoto> {
            override fun compare(o1: IStaticPhoto, o2: IStaticPhoto) =
                (o1.fileKey.compareTo(o2.fileKey))
        }

        /** Accepts every file except the tags file and the cid, playlist and type markers. */
        private object UnfinishedFileFilter : FileFilter {
            override fun accept(pathname: File) = pathname.name.run {
                this != TAGS_FILE_NAME && !startsWith(CID_PREFIX)
                        && !startsWith(PLAYLIST_PREFIX) && !startsWith(TYPE_PREFIX)
            }
        }

        private class PrefixFilter(private val prefix: String) : FilenameFilter {
            override fun accept(dir: File?, name: String) = name.startsWith(prefix)
        }
    }
}

package com.beltevik.sdk.ext.sessionshare.session

import androidx.annotation.GuardedBy
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.withTransaction
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.ext.internal.util.InternalFyuseUtils
import com.beltevik.sdk.common.internal.coroutines.CoroutineErrorHandlers
import com.beltevik.sdk.ext.sessionshare.cache.SessionCache
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.isSessionFolder
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.updateSessionRecord
import com.beltevik.sdk.ext.sessionshare.session.cache.FyuseSession
import com.beltevik.sdk.ext.sessionshare.tags.tagName
import com.beltevik.sdk.ext.sessionshare.session.entities.Capture
import com.beltevik.sdk.ext.sessionshare.session.entities.CaptureType
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionInfo
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionWithData
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import proguard.KeepName
import java.io.File
import java.io.FileFilter
import java.io.Serializable
import java.util.concurrent.atomic.AtomicInteger

/**
 * Reference-counted handle on one session directory and its Room database. Instances are shared
 * through SessionCache, and each create, open or loadExisting result must be released with close.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@WorkerThread
@KeepName
class Session private constructor(
    openFile: File,
    sessionType: SessionType = SessionType.CAR,
    private val mainCaptureType: CaptureType = CaptureType.EXTERIOR
) : Serializable, AutoCloseable {

    /**
     * CACHE_LOCK serialises cache lookups that may construct a Session. CLOSE_LOCK serialises the
     * final close of any instance.
     */
    companion object {
        const val TAGS_FILE_NAME = "tags.json"

        // database name
        const val DATABASE_NAME = "session.db"
        private const val CRS_PREFIX = "crs_"
        const val NOMEDIA_FILE_NAME = ".nomedia"
        const val FYUSE_FILE_NAME = "fyuse.fyu"
        const val FYUSE_TMP_FILE_NAME = "fyuse.fyu.tmp"
        const val THETA_JPG_NAME = "THETA.jpg"
        const val THETA_JSON_NAME = "THETA.json"
        const val THETA_TAGS_JSON_NAME = "THETA_tags.json"
        const val AUDIO_FILE_FORMAT = "%s_audio.mp3"
        const val ADP_PREFIX = "adp_"
        const val SP_PREFIX = "sp_"
        const val JPG_EXTENSION = ".jpg"
        const val RAW_SESSION_URL_KEY = "rawSessionUrl"
        const val SESSION_NAME_KEY = "sessionName"
        const val USER_NAME_KEY = "userName"
        const val VALIDATED_KEY = "validated"
        const val CUSTOM_META_PREFIX = "custom_md_"
        // constants
        private val TAG = Session::class.java.simpleName
        private val CLOSE_LOCK = Any()
        private val CACHE_LOCK = Any()

        /**
         * Creates an empty session in a new sub directory of [base] named `<prefix><timestamp>`.
         *
         * *After performing any updates to a [Session] object call [close] to save changes.*
         *
         * @param base The path where the new session sub directory will be created
         * @param prefix Prefix of the new sub directory name
         * @param type Indicates the type of photos that will be taken during this recording session
         * @return A new session located in a sub folder at [base] or null if the directory could not be created
         * @throws RuntimeException
         */
        @GuardedBy("cacheLock")
        @JvmStatic
        fun create(base: File, prefix: String = CRS_PREFIX, type: SessionType): Session? {
            val sessionDirectory = File(base, prefix + System.currentTimeMillis())
            // An existing directory with the same name is reused rather than rejected.
            if (!sessionDirectory.exists() && !sessionDirectory.mkdirs()) {
                DLog.error(TAG, "Unable to create the recording session directory. Please check the provided path: $sessionDirectory")
                return null
            }
            return synchronized(CACHE_LOCK) {
                val session = Session(sessionDirectory, type)
                SessionCache.put(session.directory, session)
                session
            }
        }

        /**
         * Returns the cached session for the given path if it is still open, otherwise opens
         * (or creates) the session at that path and stores it in the cache.
         *
         * *After performing any updates to a [Session] object call [close] to save changes.*
         *
         * @param file The session directory or a file inside it
         * @param type Session type used when a new session has to be created
         * @return The opened session
         * @throws RuntimeException
         */
        @GuardedBy("cacheLock")
        @JvmStatic
        fun open(file: File, type: SessionType): Session {
            val sessionPath = toSessionDirectory(file)

            // Fast path without the lock, then a second lookup under CACHE_LOCK so two threads
            // opening the same path cannot both build a Session. A cache hit raises openCount
            // through reopenIfOpen, and a new Session starts at 1, so every returned instance
            // needs exactly one close.
            return SessionCache.get(sessionPath)?.let { reopenIfOpen(it) } ?: synchronized(CACHE_LOCK) {
                (SessionCache.get(sessionPath)?.let { reopenIfOpen(it) } ?: Session(sessionPath, type))
                    .also {
                        SessionCache.put(it.directory, it)
                    }
            }
        }

        /**
         * Closes the cached session at the given path, if there is one.
         *
         * @param sessionPath directory of the session (parent of session.db file)
         * @throws Exception propagated from [Session.close]
         */
        @GuardedBy("cacheLock")
        @JvmStatic
        fun releaseAt(sessionPath: File?) {
            // Releases one reference. The database closes only if this was the last one.
            synchronized(CACHE_LOCK) {
                if (sessionPath != null) {
                    val path = toSessionDirectory(sessionPath)
                    SessionCache.get(path)?.close()
                }
            }
        }

        /**
         * Loads an existing session from the given path. If a reference inside the cache could be
         * found and is still open, that instance is returned. A reference is stored until
         * [close] is called. If no reference is found and the path holds a session,
         * a new database connection will be opened. When a session is finished with
         * any of the write operations / modifications, it is mandatory to call [close]
         * to release this reference.
         *
         * @param sessionPath Location of the session to be loaded
         * @return A configured session or null
         */
        @GuardedBy("cacheLock")
        @JvmStatic
        fun loadExisting(sessionPath: File?): Session? {
            // A null path returns null without taking the lock.
            val path = if (sessionPath != null) toSessionDirectory(sessionPath) else null

            return path?.let { foundPath ->
                SessionCache.get(foundPath)?.let { reopenIfOpen(it) }
            } ?: synchronized(CACHE_LOCK) {
                path?.let { foundPath ->
                    (SessionCache.get(foundPath)?.let { reopenIfOpen(it) }
                        ?: if (foundPath.isSessionFolder()) Session(foundPath) else null)
                        ?.also { theSession ->
                            SessionCache.put(theSession.directory, theSession)
                        }
                }
            }
        }

        /**
         * Checks if a session is still open and increases the reference count.
         * When this method returns a session, the caller has to ensure that there
         * will be a call to [close] sooner or later.
         * If the session is not open anymore, [close] will be called internally.
         *
         * @param session Session instance to be checked
         * @return The session object if it is still opened, *null* otherwise
         */
        private fun reopenIfOpen(session: Session): Session? {
            // A stale entry, whose directory is gone or whose database is not open, has its
            // reference released and yields null, so callers fall back to constructing a new
            // Session.
            if (session.directory.exists() && session.openDatabase().isOpen) {
                session.openCount.incrementAndGet()
                return session
            } else {
                session.close()
                return null
            }
        }

        /**
         * Maps a file inside a session directory to that directory.
         * If the given file is a regular file, its parent is returned.
         *
         * @param file Session directory or a file inside it
         * @return the session directory
         */
        private fun toSessionDirectory(file: File): File {
            return if (file.isFile) {
                file.parentFile
            } else {
                file
            }
        }
    }
    /**
     * Set when the session was modified, cleared by [markUploaded].
     */
    private var dirty: Boolean = false
    /**
     * Timestamp of last modification time of this session
     */
    private var lastUpdated: Long = 0
    /**
     * Excluded from serialization. The database is reopened lazily by openDatabase.
     */
    @Transient
    private var database: SessionDatabase? = null
    @Transient
    private var databaseOpened: Boolean = false

    private lateinit var captures: List<Capture>

    private lateinit var tagsWithData: List<TagWithData>
    lateinit var sessionData: SessionWithData

    val directory: File
    private val databaseFile: File

    /**
     * Reference count
     */
    @Transient
    private val openCount = AtomicInteger(1)
    private val transactionDepth = AtomicInteger(0)

    // Constructor
    init {
        // Anything that is not an existing directory, including a missing path, is treated as a
        // file inside the session.
        val sessionPath = if (openFile.isDirectory) {
            openFile
        } else {
            openFile.parentFile ?: throw RuntimeException("Provided file does not describe a session!")
        }
        directory = sessionPath
        databaseFile = File(sessionPath, DATABASE_NAME)
        // The constructor blocks the calling thread on database I/O, which is why the class is
        // marked @WorkerThread.
        runBlocking(Dispatchers.IO + CoroutineErrorHandlers.exceptionHandler) {
            // Checked before the database is opened, because opening it creates session.db and
            // would hide that this is a fresh session.
            val freshSession = !databaseFile.exists()

            val db = openDatabase()
            runInTransaction(db) {
                // only perform the migration if there is no database yet
                if (freshSession) {
                    // An existing directory without a database is migrated into it. A failed
                    // migration throws, which rolls back the transaction and aborts construction.
                    if (FyuseSession.isSession(sessionPath)) {
                        val result = sessionPath.updateSessionRecord(db, dao)
                        if (!result) {
                            throw RuntimeException("Migration was NOT successful")
                        }
                    } else {
                        // add session
                        dao.insert(SessionInfo(type = sessionType))
                    }
                    // hide all images from gallery
                    File(sessionPath, NOMEDIA_FILE_NAME).createNewFile()
                }

                // load the session data from the database
                sessionData = dao.secureGetSessionInfo() ?: run {
                    // A database without a SessionInfo row gets a default one, so sessionData is
                    // always set after construction.
                    DLog.error(TAG, "SessionInfo was null, insert empty instance")
                    // add session to not have to check for null in the getter
                    dao.insert(SessionInfo(type = sessionType))
                    dao.secureGetSessionInfo()
                }
                captures = dao.getAllCaptures()

                // UNBOUND and STATIC_PHOTO captures must always exist, since getUnboundCapture and
                // getStaticPhotoCapture throw without them. The list is read again afterwards
                // because these calls do not refresh captures.
                getCaptureOrCreate(CaptureType.UNBOUND)
                getCaptureOrCreate(CaptureType.STATIC_PHOTO)
                captures = dao.getAllCaptures()

                tagsWithData = dao.getAllTags()

                // Order matters: isDirty(true) stamps lastUpdated with the current time, and the
                // next line replaces it with the stored value.
                isDirty(dao.isDirty() > 0)
                lastUpdated = dao.lastUpdate() ?: 0L
            }
        }
    }

    /**
     * @return amount of live static photo tags
     */
    fun getTagCount(): Int {
        return getStaticPhotoTags().size
    }

    private fun findDeletedUnboundTags(): List<Tag> {
        return tagsWithData.filter { it.tag.parentKey == getUnboundCapture().id && it.tag.deleted }.map { it.tag }
    }

    private fun findDeletedStaticPhotoTags(): List<TagWithData> {
        return tagsWithData.filter { it.tag.parentKey == getStaticPhotoCapture().id && it.tag.deleted }
    }

    /**
     * See: [AutoCloseable.close]
     */
    override fun close() {
        closeIfUnused()
    }

    fun closeIfUnused() {
        // Only the decrement that reaches exactly zero closes the database. Later extra closes
        // drive the count below zero and never match again, so the database is closed at most once
        // per instance.
        if (openCount.decrementAndGet() == 0) {
            synchronized(CLOSE_LOCK) {
                // another reference may have been acquired in the meantime
                if (openCount.get() == 0) {
                    with(database) {
                        if (this != null && isOpen) {
                            transactionDepth.get()?.let { txCount ->
                                if (txCount > 0) {
                                    DLog.e(TAG, "Closing database while in active transaction. ($txCount)")
                                }
                            }
                            close()
                        } else {
                            DLog.warn(TAG, "Calling close on already closed session: $directory")
                        }
                    }
                    // Evicting on the last close makes the next open, create or loadExisting build
                    // a new Session instead of handing out this closed one.
                    SessionCache.remove(directory)
                }
            }
        }
    }

    suspend fun listFiles(): List<String> {
        val databaseFiles = runInTransaction(openDatabase()) {
            dao.getAllFiles()
        }
        val files = mutableListOf<String>()
        files.addAll(databaseFiles)
        resolveSessionFile(THETA_JSON_NAME)?.let { files.add(THETA_JSON_NAME) }
        resolveSessionFile(NOMEDIA_FILE_NAME)?.let { files.add(NOMEDIA_FILE_NAME) }
        // database files of this session
        directory
            .listFiles(FileFilter { it.name.startsWith(DATABASE_NAME) })?.forEach {
                files.add(it.name)
            }
        return files
    }

    fun getStaticPhotoCapture() =
        getCapture(CaptureType.STATIC_PHOTO) ?: throw RuntimeException("Invalid session state (1)")

    fun getStaticPhotoTags(): List<TagWithData> {
        return tagsWithData.filter { it.tag.parentKey == getStaticPhotoCapture().id && it.isLive() }
    }

    fun getAllStaticPhotoTags(): List<TagWithData> {
        return tagsWithData.filter { it.tag.parentKey == getStaticPhotoCapture().id }
    }

    fun getMainCaptureTags(): List<TagWithData> {
        return mainCapture?.let { capture -> tagsWithData.filter { it.tag.parentKey == capture.id && it.isLive() } } ?: emptyList()
    }

    /**
     * @return amount of live main capture tags
     */
    fun getMainCaptureTagCount(): Int {
        return getMainCaptureTags().size
    }

    fun getInteriorFile(): File? {
        return interiorCapture?.file?.let { filename ->
            File(directory, filename)
        }
    }

    fun getInteriorTags(): List<TagWithData> {
        return interiorCapture?.let { capture -> tagsWithData.filter { it.tag.parentKey == capture.id && it.isLive() } } ?: emptyList()
    }

    /**
     * @return amount of live interior tags
     */
    fun getInteriorTagCount(): Int {
        return getInteriorTags().size
    }

    /**
     * Every live tag outside the unbound and static photo captures, including main, interior and
     * damage capture tags.
     */
    val otherTags get() = tagsWithData.filter { it.tag.parentKey != getUnboundCapture().id && it.tag.parentKey != getStaticPhotoCapture().id && it.isLive() }

    /**
     * @return amount of live other tags
     */
    fun getOtherTagCount(): Int {
        return otherTags.size
    }

    fun getType(): SessionType? {
        return sessionData.sessionInfo.type
    }

    /**
     * @return The unbound capture
     * @throws RuntimeException When the session has no unbound capture
     */
    fun getUnboundCapture(): Capture {
        return getCapture(CaptureType.UNBOUND) ?: throw RuntimeException("Invalid session state (2)")
    }

    fun getUnboundTags(): List<TagWithData> {
        return tagsWithData.filter { it.tag.parentKey == getUnboundCapture().id && it.isLive() }
    }

    fun getUnboundTagCount(): Int {
        return getUnboundTags().size
    }

    fun getUpdatedAt(): Long? {
        return sessionData.sessionInfo.updated
    }

    fun getSessionDirectory(): File {
        return directory
    }

    fun getUploadedAt(): Long? {
        return sessionData.sessionInfo.uploaded
    }

    fun getUserName(): String? {
        return sessionData.metaData.findMetaByKey(USER_NAME_KEY)?.value
    }

    fun getValidated(): String? {
        return sessionData.metaData.findMetaByKey(VALIDATED_KEY)?.value
    }

    /**
     * @return true if there are no live tags, no static photo tags, no main capture
     * and no interior capture, otherwise false
     */
    val isEmpty: Boolean get() = tagsWithData.all { !it.isLive() } && getTagCount() <= 0 && mainCapture == null && interiorCapture == null

    fun isDatabaseOpen(): Boolean {
        return database?.isOpen ?: false
    }

    fun isDirty(): Boolean {
        return dirty
    }

    /**
     * Updates the dirty flag. Setting it also refreshes [lastUpdated].
     */
    private fun isDirty(parameter: Boolean) {
        // Only setting the flag refreshes lastUpdated. Clearing it keeps the previous timestamp.
        if (parameter) {
            lastUpdated = System.currentTimeMillis()
        }
        dirty = parameter
    }

    /**
     * @return true if the session is unmodified
     */
    fun isClean(): Boolean {
        return !dirty
    }

    /**
     * @return true if upload information is present, otherwise false
     */
    fun isUploaded(): Boolean {
        // A null or zero upload time counts as not uploaded.
        return sessionData.sessionInfo.uploaded?.let { uploaded -> uploaded > 0 } ?: false
    }

    fun getTagsForCapture(capture: Capture?): List<TagWithData> {
        // Filters on the deleted flag only, unlike getLiveTagsForCapture, which uses isLive.
        return capture?.let { cap ->
            tagsWithData.filter { it.tag.parentKey == cap.id && !it.tag.deleted }
        } ?: emptyList()
    }

    fun getLiveTagsForCapture(capture: Capture): List<TagWithData> {
        return tagsWithData.filter { it.tag.parentKey == capture.id && it.isLive() }
    }

    private fun updateSessionInfo(block: (SessionInfo) -> SessionInfo) {
        // The in-memory copy is replaced first, then written. runBlocking makes every setter that
        // uses this a blocking call.
        val updatedInfo = block(sessionData.sessionInfo)
        sessionData = sessionData.copy(sessionInfo = updatedInfo)
        runBlocking(CoroutineErrorHandlers.exceptionHandler) {
            runWithReference {
                dao.update(updatedInfo)
            }
        }
        isDirty(true)
    }

    suspend fun configureStaticPhotos(configuredStaticPhotos: List<TagWithData>) {
        // Each configured tag takes the first still-unclaimed live tag with the same tagName, and
        // that match is removed from toBeDeleted. Live tags left unmatched are deleted. In the
        // merged metadata, distinctBy keeps the first entry per key, so existing values win:
        // existing {a=1} plus config {a=2, b=3} gives {a=1, b=3}.
        val toBeDeleted = getStaticPhotoTags().toMutableList()
        val toBeUpdated = configuredStaticPhotos.map { config ->
            toBeDeleted.firstOrNull { it.tagName == config.tagName }
                ?.also { toBeDeleted.remove(it) }
                ?.let { existing ->
                    existing.copy(metaData = (existing.metaData + config.metaData).distinctBy { it.key })
                }
                ?: config
        }
        syncStaticImageConfigs(toBeUpdated, toBeDeleted)
    }

    /**
     * Deleted captures are ignored. With several rows of one type, the first in list order wins.
     */
    fun getCapture(type: CaptureType) = captures.firstOrNull { it.type == type && !it.deleted }

    /**
     * Unless refreshCaptures is true, captures is not updated, so a second call for the same type
     * before a refresh inserts another row. The dirty flag is only ever raised here, never
     * cleared.
     */
    suspend fun getCaptureOrCreate(type: CaptureType, dirty: Boolean = false, refreshCaptures: Boolean = false): Capture {
        var item = getCapture(type)
        if (item == null) {
            isDirty(this.dirty || dirty)
            item = Capture(type = type)
            val id = dao.insert(item)
            item = item.copy(id = id)
            if (refreshCaptures) {
                captures = dao.getAllCaptures()
            }
        }
        return item
    }

    fun getCid(): String? {
        return sessionData.sessionInfo.cid
    }

    private suspend fun syncStaticImageConfigs(
        toBeCreated: List<TagWithData>,
        toBeDeleted: List<TagWithData>
    ) {
        val db = openDatabase()
        runInTransaction(db) {
            toBeCreated.forEach {
                dao.createStaticImageConfig(getStaticPhotoCapture().id, it)
            }
            toBeDeleted.forEach {
                dao.delete(it.tag)
            }
            tagsWithData = dao.getAllTags()
        }
    }

    @Deprecated("Only for tests")
    @VisibleForTesting
    fun setUploadedForTests(uploaded: Long?) {
    }

    fun getCreated(): Long? {
        return sessionData.sessionInfo.created
    }

    fun getCustomMetadata(): Map<String, String> {
        // Only keys with the prefix are returned, with the prefix stripped: "custom_md_color"
        // becomes "color". This mirrors setCustomMetadata.
        return sessionData.metaData.filter { it.key.startsWith(CUSTOM_META_PREFIX) }
            .associate { it.key.replaceFirst(CUSTOM_META_PREFIX, "") to it.value.orEmpty() }
    }

    /**
     * Every dao access goes through openDatabase, so it silently reopens a database closed by the
     * last close().
     */
    private val dao: SessionDao get() = openDatabase().sessionDao()

    private fun openDatabase(): SessionDatabase {
        var instance = database
        // A new Room instance is built when there is none or the previous one was closed.
        // databaseOpened only decides whether the reopen is logged.
        if ((instance == null) || !instance.isOpen) {
            instance = Room.databaseBuilder(
                FyuseSDK.getContext(), SessionDatabase::class.java, databaseFile.absolutePath
            )
                .addMigrations(SessionDatabase.MIGRATION_1_2)
                .build()
            database = instance
            if (databaseOpened) {
                DLog.warn(TAG, "Reopened session: $directory")
            }
            databaseOpened = true
        }
        return instance
    }

    fun getDeletedUnboundTags(): List<Tag> {
        return findDeletedUnboundTags()
    }

    fun getDeletedStaticPhotoTags(): List<TagWithData> {
        return findDeletedStaticPhotoTags()
    }

    fun getSessionId(): String? {
        return sessionData.sessionInfo.sessionId
    }

    val interiorCapture get() = getCapture(CaptureType.INTERIOR)

    fun getLastUpdated(): Long =
        lastUpdated

    val mainCapture get() = getCapture(mainCaptureType)

    fun getMainCaptureFile(): File? {
        return mainCapture?.file?.let { filename ->
            File(directory, filename)
        }
    }

    fun getFyuseId(): String? {
        return sessionData.sessionInfo.fyuseId
    }

    fun getRawSessionUrl(): String? =
        sessionData.metaData.findMetaByKey(RAW_SESSION_URL_KEY)?.value

    fun getSessionName(): String? {
        return sessionData.metaData.findMetaByKey(SESSION_NAME_KEY)?.value
    }

    /**
     * Runs [block] inside a database transaction while holding a reference to this session.
     */
    private suspend fun <R> runInTransaction(db: RoomDatabase, block: suspend () -> R): R {
        // Holding an extra reference for the whole transaction keeps a concurrent close() from
        // closing the database under the running block. transactionDepth only feeds the log lines
        // about nesting and closing mid-transaction.
        transactionDepth.get()?.let {
            if (it > 0) {
                DLog.d(TAG, "Transaction started from within a transaction ($it)")
            }
        }
        transactionDepth.incrementAndGet()
        openCount.incrementAndGet()
        try {
            return db.withTransaction(block)
        } finally {
            closeIfUnused()
            transactionDepth.decrementAndGet()
        }
    }

    /**
     * Runs [block] while holding a reference to this session, so the database stays open.
     */
    private suspend fun <R> runWithReference(block: suspend () -> R): R {
        // The extra reference keeps openCount above zero while the block runs, so the database
        // cannot be closed in between.
        openCount.incrementAndGet()
        try {
            return block()
        } finally {
            closeIfUnused()
        }
    }

    /**
     * Reloads session info, captures and tags from the database.
     */
    suspend fun reload() {
        runInTransaction(openDatabase()) {
            sessionData = dao.secureGetSessionInfo()
            captures = dao.getAllCaptures()
            tagsWithData = dao.getAllTags()
            isDirty(dao.isDirty() > 0)
            lastUpdated = dao.lastUpdate() ?: 0L
        }
    }

    /**
     * Removes all entries marked as deleted and stores the current time as update and upload time.
     */
    suspend fun markUploaded() {
        runInTransaction(openDatabase()) {
            // Rows marked deleted are purged before the upload time is stamped, so they are not
            // reported again afterwards.
            dao.deleteAllDeleted()
            tagsWithData = dao.getAllTags()
            val now = System.currentTimeMillis()
            val info = sessionData.sessionInfo.copy(updated = now, uploaded = now)
            sessionData = sessionData.copy(sessionInfo = info)
            dao.update(info)
        }
        // Cleared after the transaction, without touching lastUpdated.
        isDirty(false)
    }

    suspend fun resetUpload() {
        runInTransaction(openDatabase()) {
            dao.resetUploadState()
            // reload opens a nested transaction inside this one, which is logged at debug level.
            reload()
        }
        getMainCaptureFile()?.let { file ->
            InternalFyuseUtils.writeFyuseId(file, "")
        }
    }

    suspend fun saveTagData(id: Long, tagWithData: TagWithData) {
        runInTransaction(openDatabase()) {
            dao.createOrUpdateTag(id, tagWithData)
            tagsWithData = dao.getAllTags()
        }
        isDirty(true)
    }

    suspend fun updateStaticImage(tag: TagWithData, file: String) {
        runInTransaction(openDatabase()) {
            dao.updateStaticImage(getStaticPhotoCapture().id, tag, file)
            tagsWithData = dao.getAllTags()
        }
        isDirty(true)
    }

    suspend fun deleteStaticPhoto(staticPhoto: TagWithData, fully: Boolean = false) {
        runInTransaction(openDatabase()) {
            dao.deleteTag(staticPhoto.tag, fully)
            tagsWithData = dao.getAllTags()
        }
        withContext(Dispatchers.IO) { resolveSessionFile(staticPhoto.tag.file)?.delete() }
        isDirty(true)
    }

    suspend fun deleteInterior(fully: Boolean = false) {
        interiorCapture?.also { capture ->
            deleteCapture(capture, fully) { _, files ->
                files.forEach { it.delete() }
            }
        }
    }

    suspend fun deleteMainCapture(fully: Boolean = false) {
        mainCapture?.also { capture -> deleteCapture(capture, fully) }
    }

    /**
     * Deletes a capture.
     * @param capture The capture that should be deleted
     * @param fully If true, the database entry and the capture file are removed,
     * otherwise the capture is only marked as deleted.
     * @param deleteBlock Optional handler that removes the collected files instead of the default deletion.
     */
    private suspend fun deleteCapture(capture: Capture, fully: Boolean = false, deleteBlock: (suspend (Capture, List<File>) -> Unit)? = null) {
        val filesToDelete = mutableListOf<File>()

        runInTransaction(openDatabase()) {
            if (fully) {
                // Files are only collected here and removed after the transaction commits, so a
                // rolled-back delete never loses the capture file. A soft delete keeps the file.
                capture.file?.let { filesToDelete.add(File(directory, it)) }
                dao.delete(capture)
            } else {
                dao.update(capture.copy(deleted = true))
            }
            captures = dao.getAllCaptures()
            tagsWithData = dao.getAllTags()
        }

        withContext(Dispatchers.IO) {
            if (deleteBlock != null) {
                deleteBlock(capture, filesToDelete)
            } else {
                filesToDelete.forEach { it.delete() }
            }
        }

        isDirty(true)
    }

    suspend fun deleteTag(tag: Tag, purge: Boolean = false) {
        runInTransaction(openDatabase()) {
            dao.deleteTag(tag, purge)
            tagsWithData = dao.getAllTags()
        }
        withContext(Dispatchers.IO) {
            // remove the file once the tag is gone from the session
            if (tagsWithData.none { it.tag.id == tag.id }) {
                File(directory, tag.file).delete()
            }
        }
        isDirty(true)
    }

    suspend fun getDirtyTags(): List<Tag> = runWithReference { dao.getAllDirtyTags() }

    suspend fun loadDirtyStaticPhotoTags(): List<TagWithData> = runWithReference {
        dao.getDirtyTags(getStaticPhotoCapture().id)
    }

    suspend fun loadExteriorTags(): List<TagWithData> {
        val capture = mainCapture ?: return emptyList()
        return getTagsForCapture(capture)
    }

    suspend fun loadInteriorTags(): List<TagWithData> {
        val capture = interiorCapture ?: return emptyList()
        return getTagsForCapture(capture)
    }

    suspend fun loadUnboundTags(): List<TagWithData> {
        val capture = getUnboundCapture()
        return getTagsForCapture(capture)
    }

    suspend fun loadDeletedTags(lastUpdate: Long): List<Tag> = runInTransaction(openDatabase()) {
        dao.getDeletedTags(lastUpdate)
    }

    suspend fun saveExteriorDamageTags(damageTags: List<TagWithData>) {
        runInTransaction(openDatabase()) {
            // refreshCaptures is true so that captures includes the damage capture and later calls
            // reuse it instead of inserting another.
            val damageCapture = getCaptureOrCreate(CaptureType.EXTERIOR_DAMAGE, refreshCaptures = true)
            damageTags.forEach {
                val tag = it.tag.copy(parentKey = damageCapture.id, updated = -1)
                dao.insert(it.copy(tag = tag))
            }
            tagsWithData = dao.getAllTags()
        }
    }

    suspend fun saveMainCapture(file: File, time: Long = System.currentTimeMillis()) {
        // Read before the transaction. A new capture is inserted without an explicit update time.
        val existing = mainCapture
        runInTransaction(openDatabase()) {
            if (existing == null) {
                dao.insert(
                    Capture(
                        type = mainCaptureType,
                        file = file.name
                    )
                )
            } else {
                dao.update(
                    existing.copy(
                        file = file.name,
                        updated = time
                    )
                )
            }
            captures = dao.getAllCaptures()
        }
        isDirty(true)
    }

    suspend fun saveInterior(file: File, time: Long = System.currentTimeMillis()) {
        val existing = interiorCapture
        runInTransaction(openDatabase()) {
            if (existing == null) {
                dao.insert(
                    Capture(
                        type = CaptureType.INTERIOR,
                        file = file.name
                    )
                )
            } else {
                dao.update(
                    existing.copy(
                        file = file.name,
                        updated = time
                    )
                )
            }
            captures = dao.getAllCaptures()
        }
        isDirty(true)
    }

    fun updateMetaData(block: MutableMap<String, String?>.() -> Unit) {
        // The block fills an empty map, so only the keys it puts are passed to updateMetaData.
        // sessionData is then read back from the database rather than patched in memory.
        val values = mutableMapOf<String, String?>().apply(block)
        runBlocking(CoroutineErrorHandlers.exceptionHandler) {
            runWithReference {
                dao.updateSessionMetaData(sessionData.sessionInfo, values)
                sessionData = dao.secureGetSessionInfo()
            }
            isDirty(true)
        }
    }

    fun setCreated(created: Long?) {
        updateSessionInfo { it.copy(created = created ?: it.created) }
    }

    fun setCustomMetadata(value: Map<String, String>) {
        updateMetaData {
            value.forEach { (key, metaValue) -> put(CUSTOM_META_PREFIX + key, metaValue) }
        }
    }

    fun setCid(value: String?) {
        updateSessionInfo { it.copy(cid = value) }
    }

    fun setFyuseId(value: String?) {
        updateSessionInfo { it.copy(fyuseId = value) }
    }

    fun setRawSessionUrl(value: String?) {
        // A null value is stored as an empty string, so the key stays present.
        updateMetaData { put(RAW_SESSION_URL_KEY, value.orEmpty()) }
    }

    fun setSessionId(value: String?) {
        updateSessionInfo { it.copy(sessionId = value) }
    }

    fun setSessionName(value: String?) {
        updateMetaData { put(SESSION_NAME_KEY, value.orEmpty()) }
    }

    fun setType(type: SessionType?) {
        updateSessionInfo { it.copy(type = type) }
    }

    fun setUserName(userName: String?) {
        updateMetaData { put(USER_NAME_KEY, userName.orEmpty()) }
    }

    fun setValidated(value: String?) {
        updateMetaData { put(VALIDATED_KEY, value.orEmpty()) }
    }

    suspend fun updateAttachmentUrls(urls: Map<File, String>) {
        val db = openDatabase()
        runInTransaction(db) {
            urls.forEach {
                dao.updateAttachmentUrl(it.key, it.value)
            }
            tagsWithData = dao.getAllTags()
        }
        isDirty(true)
    }
}

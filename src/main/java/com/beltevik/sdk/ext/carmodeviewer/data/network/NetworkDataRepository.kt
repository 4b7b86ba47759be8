/*
 * Loads a viewing session for an entry id and hands it back through LiveData. It downloads the
 * session JSON, parses its list into a SessionData whose items are grouped by category, then, when
 * the session has a path, sends a HEAD request for it and, if that succeeds, downloads its tags.
 * Each network callback is turned into a suspend function with suspendCancellableCoroutine, and
 * parsing runs on the Default or IO dispatcher. Results are posted from coroutines launched in
 * this repository's scope, so cancel() stops all pending work of one instance. Finished sessions
 * go into an LRU cache of 50 entries held in the companion object, which every instance shares.
 */
package com.beltevik.sdk.ext.carmodeviewer.data.network

import androidx.annotation.RestrictTo
import androidx.collection.LruCache
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.common.internal.coroutines.CoroutineErrorHandlers
import com.beltevik.sdk.common.network.Handle
import com.beltevik.sdk.common.network.NetworkManager
import com.beltevik.sdk.common.network.Response
import com.beltevik.sdk.common.network.ResponseCallback
import com.beltevik.sdk.ext.carmodeviewer.R
import com.beltevik.sdk.ext.carmodeviewer.internal.analytics.ViewingEvent
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.ext.carmodeviewer.model.sumTagCounts
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository
import com.beltevik.sdk.viewer.internal.tags.json.TagRepositoryJson
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

@RestrictTo(RestrictTo.Scope.LIBRARY)
class NetworkDataRepository : CoroutineScope {

    /**
     * A SupervisorJob keeps one failed load from cancelling the other loads running in this scope,
     * and the exception handler takes any uncaught errors.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + CoroutineErrorHandlers.exceptionHandler

    /**
     * A mutable holder. parseSession fills it, and loadSession then sets masterSelected and tags.
     * The cached instance is handed to every later caller with the same id, so a change made to it
     * is seen by all of them.
     */
    class SessionData {
        /**
         * The keys are category titles, plus TYPE_FYUSE for the master item. Each value is a
         * LinkedHashSet, so items keep the order in which they appear in the JSON list.
         */
        var itemsByType: HashMap<String, MutableSet<VdpResult>>? = null

        var rawJson: String? = null
        /**
         * Set to the master entry's uid only when findMasterEntry found a master; otherwise
         * thumbPath is set instead.
         */
        var imagePath: String? = null
        /**
         * Starts as the data path, or the master's path. parseSession replaces it with the master
         * fyuse's base path, and loadSession uses it for the HEAD and tags requests.
         */
        var path: String? = null
        /**
         * True when the JSON list has at least one entry.
         */
        var hasFrames: Boolean = false
        var masterItem: VdpResult? = null
        var thumbPath: String? = null
        /**
         * Filled only when the HEAD check on path succeeds.
         */
        var tags: Collection<Tag2DTracker>? = null
        var masterSelected: Boolean = false
    }

    /**
     * Returns the LiveData right away and posts a value later on the main dispatcher. A null id, a
     * failed download or a failed parse posts null and caches nothing, so the next call for that
     * id tries the network again. After cancel(), calls on this instance post nothing.
     */
    fun loadSession(entryVdpId: String?): LiveData<SessionData> {
        return MutableLiveData<SessionData>().also { liveData ->
            launch {
                if (entryVdpId == null) {
                    liveData.postValue(null)
                    return@launch
                }

                val cached = SESSION_CACHE[entryVdpId]
                if (cached != null) {
                    liveData.postValue(cached)
                    return@launch
                }

                // A session without a path is cached and posted without checking the URL or
                // loading tags.
                val data = fetchSessionJson(entryVdpId)
                if (data == null) {
                    liveData.postValue(null)
                    return@launch
                }

                val fyusePath = data.path
                if (fyusePath == null) {
                    SESSION_CACHE.put(entryVdpId, data)
                    liveData.postValue(data)
                    return@launch
                }

                // The tags are fetched only when the HEAD request says the raw URL exists. A
                // failed check still caches the session, with masterSelected false and tags null.
                val exists = urlExists(fyusePath)
                if (exists) {
                    data.masterSelected = true
                    val tags = fetchTags(fyusePath)
                    data.tags = tags
                }

                SESSION_CACHE.put(entryVdpId, data)
                liveData.postValue(data)
            }
        }
    }

    /**
     * Runs on Default and returns the items grouped by title. If one entry fails to parse, only
     * that entry is skipped and a warning is logged. If findMasterEntry throws, for example on an
     * empty list, the result is an empty map.
     */
    private suspend fun parseItems(
        session: SessionData,
        arrayData: JSONArray
    ): HashMap<String, MutableSet<VdpResult>> = withContext(Dispatchers.Default) {
        val result = HashMap<String, MutableSet<VdpResult>>()

        try {
            val master = findMasterEntry(arrayData)
            val basePath = session.path.orEmpty()
            val size = arrayData.length()

            for (i in 0 until size) {
                try {
                    val entry = arrayData.getJSONObject(i)
                    val item = VdpResult()

                    // The fields are filled from the keys just as the code reads them. Paths from
                    // PATH_KEY and THUMB_KEY are made absolute against the session path using
                    // resolveUrl.
                    item.modelName = entry.getString(FYUSE_UID_KEY)
                    item.fyuseId = entry.getString(TYPE_KEY)
                    item.vdpId = entry.getString(PATH_KEY)
                    item.thumbnailUrl = resolveUrl(basePath, entry.getString(PATH_KEY))
                    item.sourceId = resolveUrl(basePath, entry.getString(THUMB_KEY))
                    val types = entry.getJSONArray(CATEGORY_KEY)
                    // An entry's title is the first element of its category array.
                    item.title = types.getString(0)
                    val desc = entry.getString(DESCRIPTION_KEY)
                    // The text "null" is stored as a Kotlin null.
                    item.fyuseUrl = if (desc == "null") null else desc

                    if (entry.has(ANG_KEY)) {
                        val ang = entry.optJSONObject(ANG_KEY)
                        if (ang != null) {
                            // The optional "ang" object gives a frame index and an x/y point,
                            // which become the item's tracker sample.
                            val frame: Int = ang.getInt("F")
                            val x: Float = ang.getDouble("X").toFloat()
                            val y: Float = ang.getDouble("Y").toFloat()
                            item.tracker = Tag2DTracker.TagSample(frame, x, y)
                        }
                    }
                    // The master fyuse gets its own category
                    if (TYPE_FYUSE == item.fyuseId && master.getString(FYUSE_UID_KEY) == item.modelName) {
                        item.title = TYPE_FYUSE
                    }

                    val title = item.title
                    // A category key is created even when the item's type is not in MEDIA_TYPES,
                    // so a category may map to an empty set.
                    if (title != null && !result.containsKey(title)) {
                        result[title] = LinkedHashSet()
                    }

                    if (item.fyuseId in MEDIA_TYPES) {
                        result[title]?.add(item)
                    }
                } catch (e: Exception) {
                    DLog.warn("NetworkDataRep", "Failed to parse element for index $i for ${session.path}")
                }
            }
        } catch (e: Exception) {
            DLog.warn("NetworkDataRep", "Failed to parse data for ${session.path}")
        }
        result
    }

    /**
     * Returns null when "success" is not 1. If an exception is thrown before the SessionData
     * exists, the result is null; if one is thrown after it exists, the partly filled session is
     * returned. Missing "data" or "list" become empty objects, and findMasterEntry then throws on
     * the empty list.
     */
    private suspend fun parseSession(entryVdpId: String?, json: String): SessionData? {
        var parsed: SessionData? = null
        try {
            val root = JSONObject(json)
            val success = root.optInt("success", 0) == 1

            if (!success) {
                return null
            }

            val data = root.optJSONObject("data") ?: JSONObject()
            val arrayData = data.optJSONArray("list") ?: JSONArray()
            val master = findMasterEntry(arrayData)

            val session = SessionData()
            parsed = session
            session.rawJson = json

            // The isMaster flag is the one findMasterEntry puts on the entry it found. The
            // fallback entry 0 is not flagged that way, and it leads to the 3/4-view thumbnail
            // lookup.
            if (master.optBoolean(IS_MASTER_KEY, false)) {
                session.imagePath = master.getString(FYUSE_UID_KEY)
            } else {
                // Uses the raw data path, which may be empty, because session.path is only
                // assigned on the next line.
                session.thumbPath = resolveThumbPath(arrayData, data.optString(PATH_KEY))
            }
            session.path = if (data.has(PATH_KEY)) data.getString(PATH_KEY) else master.optString(PATH_KEY)
            session.hasFrames = arrayData.length() > 0

            val items = parseItems(session, arrayData)
            session.itemsByType = items

            // The master item is the first element of the insertion-ordered fyuse set. It is only
            // chosen when FyuseSDK.getSdkSupport() is not 0.
            if (items.containsKey(TYPE_FYUSE) && (FyuseSDK.getSdkSupport() != 0)) {
                val fyuse = items[TYPE_FYUSE]?.iterator()?.next()
                if (fyuse != null) {
                    fyuse.motionEnabled = true
                    // Turn the frames path into the base path of the fyuse
                    fyuse.vdpId = fyuse.vdpId?.replaceAfterLast(FRAMES_PATH_SEPARATOR, "")?.replace(FRAMES_PATH_SEPARATOR, "/")
                    if (fyuse.vdpId != null) {
                        session.path = fyuse.vdpId
                    }
                    for (cat in QUICK_CATEGORIES) {
                        // Counts the items in each quick category. For example, 3 damages items
                        // and no features category give damages 3 and features 0.
                        fyuse.tagsCount[cat] = items[cat]?.size ?: 0
                    }
                    session.masterItem = fyuse
                }
            }

            val evtId = entryVdpId ?: ""
            val tags: Int = if (session.masterItem != null) session.masterItem!!.sumTagCounts() else 0
            // The number of category keys minus one; for example, four categories log 3.
            val subItems = items.size - 1
            ViewingEvent.logViewingSession(evtId, tags, subItems)

            return session
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return parsed
    }

    // First fyuse outside the damages category is the master entry
    private fun findMasterEntry(arrayData: JSONArray): JSONObject {
        val size = arrayData.length()
        for (i in 0 until size) {
            val entry = arrayData.getJSONObject(i)
            val type = entry.getString(TYPE_KEY)
            val category = entry.getJSONArray(CATEGORY_KEY).getString(0)
            if (TYPE_FYUSE == type && CATEGORY_DAMAGES != category) {
                entry.put(IS_MASTER_KEY, true)
                return entry
            }
        }
        return arrayData.getJSONObject(0)
    }

    /**
     * Returns the first entry whose uid matches, or null if none does.
     */
    private fun findObjectByUid(arrayData: JSONArray, uid: String): JSONObject? {
        val size = arrayData.length()
        for (i in 0 until size) {
            val entry = arrayData.getJSONObject(i)
            if (uid == entry.getString(FYUSE_UID_KEY)) {
                return entry
            }
        }
        return null
    }

    private fun resolveThumbPath(arrayData: JSONArray, basePath: String): String {
        val viewNames = arrayOf(VIEW_FRONT_DRIVER_34, VIEW_FRONT_PASSENGER_34, VIEW_REAR_DRIVER_34, VIEW_REAR_PASSENGER_34)
        var path = "thumb.jpg"

        for (viewName in viewNames) {
            val obj = findObjectByUid(arrayData, viewName)
            if (obj != null) {
                path = obj.getString(PATH_KEY)
                break
            }
        }
        return resolveUrl(basePath, path)
    }

    /**
     * Every failure, including an unreadable body or a network error, is logged and turned into
     * null. Parsing is launched in this repository's scope, so cancel() also stops a parse that is
     * still running.
     */
    private suspend fun fetchSessionJson(entryVdpId: String): SessionData? = withContext(Dispatchers.IO) {
        try {
            suspendCancellableCoroutine<SessionData?> { continuation ->
                val call: Handle<*>? = NetworkManager.getInstance().stack
                    .doGetRequest(ApiPaths.vdpSessionUrl(entryVdpId), null, object : ResponseCallback<Response<*, *>> {
                        override fun onSuccess(response: Response<*, *>) {
                            val jsonString = try {
                                response.readText()
                            } catch (e: IOException) {
                                continuation.resumeWithException(e)
                                return
                            }

                            launch(Dispatchers.IO) {
                                continuation.resume(parseSession(entryVdpId, jsonString))
                            }
                        }

                        override fun onError(ex: IOException) {
                            continuation.resumeWithException(ex)
                        }
                    })

                // Releases the network handle if the waiting coroutine is cancelled.
                continuation.invokeOnCancellation { call?.release() }
            }
        } catch (e: Exception) {
            DLog.error("NetworkDataRepository", "Could not load session", e)
            null
        }
    }

    private suspend fun urlExists(fyuseRawUrl: String): Boolean = withContext(Dispatchers.IO) {
        suspendCancellableCoroutine { continuation ->
            val call = NetworkManager.getInstance().stack
                .doHeadRequest(ApiPaths.rawFyuseUrl(fyuseRawUrl), null, object : ResponseCallback<Response<*, *>> {
                    override fun onSuccess(response: Response<*, *>) {
                        // Resolves true only when response.available() equals 200. Errors resolve
                        // false instead of throwing.
                        continuation.resume(response.available() == 200)
                    }

                    override fun onError(ex: IOException) {
                        continuation.resume(false)
                    }
                })
            continuation.invokeOnCancellation { call?.release() }
        }
    }

    /**
     * Always resolves to a collection, never throws. Read and network errors are logged and give
     * an empty list.
     */
    private suspend fun fetchTags(fyuseRawUrl: String): Collection<Tag2DTracker> = withContext(Dispatchers.IO) {
        try {
            suspendCancellableCoroutine<Collection<Tag2DTracker>> { continuation ->
                val call: Handle<*>? = NetworkManager.getInstance().stack
                    .doGetRequest(ApiPaths.tagsUrl(fyuseRawUrl), null, object : ResponseCallback<Response<*, *>> {
                        override fun onSuccess(response: Response<*, *>) {
                            val responseString = try {
                                response.readText()
                            } catch (e: IOException) {
                                continuation.resumeWithException(e)
                                return
                            }

                            launch(Dispatchers.IO) {
                                val resumeEmpty = {
                                    ViewingEvent.logThetaTags(0)
                                    continuation.resume(listOf())
                                }
                                try {
                                    var rep: TagRepository? = null
                                    // The body is parsed only when response.available() is below
                                    // 300. Otherwise, or when parsing fails, the result is empty
                                    // and 0 tags are logged.
                                    if (response.available() < 300) {
                                        rep = TagRepositoryJson.fromJson(responseString)
                                    }

                                    if (rep != null) {
                                        ViewingEvent.logThetaTags(rep.tags.size)
                                        continuation.resume(rep.trackers)
                                    } else {
                                        resumeEmpty()
                                    }
                                } catch (e: Exception) {
                                    resumeEmpty()
                                }
                            }
                        }

                        override fun onError(ex: IOException) {
                            continuation.resumeWithException(ex)
                        }
                    })

                continuation.invokeOnCancellation { call?.release() }
            }
        } catch (e: Exception) {
            DLog.error("NetworkDataRepository", "Could not load theta", e)
            listOf()
        }
    }

    /**
     * Cancels the shared job, which stops every coroutine launched by this instance, including
     * parses that were started from network callbacks.
     */
    fun cancel() {
        job.cancel()
    }

    private fun resolveUrl(basePath: String, thumbPath: String): String {
        return if (!thumbPath.startsWith("http")) {
            basePath + thumbPath
        } else {
            thumbPath
        }
    }

    companion object {
        private const val FYUSE_UID_KEY = "uid"
        private const val TYPE_KEY = "type"
        private const val PATH_KEY = "path"
        private const val THUMB_KEY = "thumb"
        private const val CATEGORY_KEY = "category"
        private const val ANG_KEY = "ang"
        private const val DESCRIPTION_KEY = "description"
        private const val IS_MASTER_KEY = "isMaster"

        const val TYPE_FYUSE = "fyuse"
        const val TYPE_IMG = "img"
        const val TYPE_VIDEO = "video"
        const val TYPE_AUDIO = "audio"

        const val CATEGORY_INTERIOR = "interior"
        const val CATEGORY_DAMAGES = "damages"
        const val CATEGORY_FEATURES = "features"
        const val CATEGORY_EXTERIOR = "exterior"
        const val CATEGORY_INTERIOR_DUP = "interior"
        const val CATEGORY_MISC = "misc"

        /**
         * These are uids that resolveThumbPath looks up in order.
         */
        const val VIEW_FRONT_DRIVER_34 = "Front Drivers 34"
        const val VIEW_FRONT_PASSENGER_34 = "Front Passengers 34"
        const val VIEW_REAR_DRIVER_34 = "Rear Drivers 34"
        const val VIEW_REAR_PASSENGER_34 = "Rear Passenger 34"

        /**
         * parseSession uses this to cut a frames path back to the base path of the fyuse.
         */
        private const val FRAMES_PATH_SEPARATOR = "/frames_"

        /**
         * parseSession copies the item count of each of these categories into the master item's
         * tagsCount.
         */
        val QUICK_CATEGORIES = arrayOf(CATEGORY_FEATURES, CATEGORY_DAMAGES)
        val CATEGORY_ICONS = mapOf(
            Pair(CATEGORY_FEATURES, R.drawable.fyu_ico_feature),
            Pair(CATEGORY_DAMAGES, R.drawable.fyu_ico_warning)
        )

        /**
         * Only entries of these types are added to a category set.
         */
        private val MEDIA_TYPES = listOf(TYPE_FYUSE, TYPE_IMG, TYPE_AUDIO, TYPE_VIDEO)

        /**
         * Keyed by entry id. The least recently used session is evicted once more than 50 are
         * stored.
         */
        private val SESSION_CACHE = LruCache<String, SessionData>(50)
    }
}

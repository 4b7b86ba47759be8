package com.beltevik.sdk.ext.carmodeflow.viewmodel

import android.content.Intent
import androidx.annotation.RestrictTo
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.beltevik.sdk.camerax.camera.ImageAspect
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.carmodeflow.damagetags.configAdditionalPhotos
import com.beltevik.sdk.ext.carmodeflow.damagetags.configAllowedModes
import com.beltevik.sdk.ext.carmodeflow.damagetags.configCaptureAspectRatio
import com.beltevik.sdk.ext.carmodeflow.damagetags.configCaptureHighRes
import com.beltevik.sdk.ext.carmodeflow.damagetags.configCarInspection
import com.beltevik.sdk.ext.carmodeflow.damagetags.configFreestyle
import com.beltevik.sdk.ext.carmodeflow.damagetags.configRecordingOnlyFlow
import com.beltevik.sdk.ext.carmodeflow.damagetags.configRequireExteriorPhotos
import com.beltevik.sdk.ext.carmodeflow.damagetags.configSessionNameFlow
import com.beltevik.sdk.ext.carmodeflow.damagetags.configStaticImageFlow
import com.beltevik.sdk.ext.carmodeflow.damagetags.configTaggingFlow
import com.beltevik.sdk.ext.carmodeflow.damagetags.configThetaCapture
import com.beltevik.sdk.ext.carmodeflow.damagetags.dealerId
import com.beltevik.sdk.ext.carmodeflow.damagetags.dealerName
import com.beltevik.sdk.ext.carmodeflow.damagetags.driverSide
import com.beltevik.sdk.ext.carmodeflow.damagetags.lotId
import com.beltevik.sdk.ext.carmodeflow.damagetags.playlist
import com.beltevik.sdk.ext.carmodeflow.internal.model.DriverSide
import com.beltevik.sdk.ext.carmodeflow.internal.model.GuideConfig
import com.beltevik.sdk.ext.carmodeflow.internal.model.SectionLists
import com.beltevik.sdk.ext.carmodeflow.internal.model.Sections
import com.beltevik.sdk.ext.carmodeflow.internal.model.toStaticPhotoConfig
import com.beltevik.sdk.ext.carmodeflow.internal.model.toTagWithData
import com.beltevik.sdk.ext.carmodeflow.internal.model.toTagWithDataFromPhoto
import com.beltevik.sdk.ext.carmodeflow.model.CameraMode
import com.beltevik.sdk.ext.carmodeflow.model.StaticPhoto
import com.beltevik.sdk.ext.carmodeflow.model.StaticPhotoConfig
import com.beltevik.sdk.ext.carmodeflow.model.TagConfig
import com.beltevik.sdk.ext.carmodeflow.model.findMode
import com.beltevik.sdk.ext.carmodeflow.share.CarSessionShare
import com.beltevik.sdk.ext.carmodeviewer.model2.ThetaPhoto
import com.beltevik.sdk.ext.sessionshare.listeners.UploadListener2
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.sessionshare.tags.isNotSkipable
import com.beltevik.sdk.ext.taggingcapture.model.TagType
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * The state of one car capture flow (CarSessionNavActivity): the options the caller put in the
 * intent (see CarSession), and the session they open or create. Every screen of the flow shares
 * the activity's instance (SessionViewModelFactory).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class CarModeFlowViewModel(
    val savedState: SavedStateHandle,
    private val arguments: Intent
) : ViewModel() {

    private fun flag(key: String, default: Boolean = false) = arguments.getBooleanExtra(key, default)

    /** Folder new sessions are created in. */
    val baseDirectory: File = arguments.getStringExtra("EXTRA_BASE_PATH")?.let { File(it) }
        ?: FyuseSDK.getContext().filesDir

    private val openPath: String? = arguments.getStringExtra("EXTRA_OPEN_PATH")

    /** A session opened from EXTRA_OPEN_PATH (saved before), rather than a new one. */
    val isSessionRestored: Boolean = openPath != null

    /** Set once the session was saved (opened saved, or its checklist was shown). */
    var sessionSaved: Boolean = isSessionRestored
    val isSessionSaved: Boolean get() = sessionSaved

    val session: Session by lazy { openOrCreateSession() }
    val hasSession: Boolean get() = sessionDirectory.exists()
    val sessionDirectory: File get() = session.directory

    /** The folder the main capture is recorded into. */
    fun getOpenPath(): File = session.directory

    val isPreviewOnly = flag("EXTRA_PREVIEW_ONLY")
    val isPublishingEnabled = flag("EXTRA_PUBLISHING_ENABLED")
    val isDeleteOnCancel = flag("EXTRA_DELETE_ON_CANCEL")
    val isOverview = flag("EXTRA_OVERVIEW")
    val isAllowSkipValidation = flag("EXTRA_ALLOW_SKIP_FAILED_VALIDATION")
    val isFallbackToFreestyle = flag("EXTRA_FALLBACK_TO_FREESTYLE")
    val isFyuseGuideEnabled = flag("EXTRA_ENABLE_FYUSE_GUIDE")
    val isGuideOnlyOnce = flag("EXTRA_SHOW_FYUSE_GUIDE_ONLY_ONCE")
    val isVolumeButtonCapture = flag("EXTRA_CAPTURE_WITH_VOLUME_BUTTON")
    val isOverheatWarnings = flag("EXTRA_OVERHEAT_WARNINGS")
    val isLowLightExposure = flag("EXTRA_LOW_LIGHT_EXPOSURE_MODE")
    val isExposureLocked = flag("EXTRA_EXPOSURE_LOCK")
    val isForceWideAngle = flag("EXTRA_FORCE_WIDE_ANGLE_CAMERA")
    val isRetakeMainFyuse = flag("EXTRA_RETAKE_MAIN_FYUSE")
    val isFullPermissionSetRequired = flag("EXTRA_REQUIRE_EXTERNAL_STORAGE_PERMISSION")
    val isCameraPermissionRequired: Boolean get() = isFullPermissionSetRequired

    /** Flags a saved session keeps in its own config, so it reopens the way it was captured. */
    val isCarInspection: Boolean get() = session.configCarInspection ?: flag("EXTRA_ENABLE_CAR_INSPECTION")
    val isIntelligentDamageFlow: Boolean get() = isCarInspection
    val isRecordingOnly: Boolean get() = session.configRecordingOnlyFlow ?: flag("EXTRA_RECORDING_ONLY_FLOW")
    val isCaptureHighRes: Boolean get() = session.configCaptureHighRes ?: flag("EXTRA_CAPTURE_HIGH_RES")
    val isSessionNameFlow: Boolean get() = session.configSessionNameFlow ?: flag("EXTRA_SESSION_NAME_FLOW")
    val isTaggingFlow: Boolean get() = session.configTaggingFlow ?: flag("EXTRA_TAGGING_FLOW")
    val isStaticImageFlow: Boolean get() = session.configStaticImageFlow ?: flag("EXTRA_ENABLE_STATIC_IMAGE_FLOW")
    val isExteriorPhotos: Boolean get() = session.configRequireExteriorPhotos ?: flag("EXTRA_REQUIRE_EXTERIOR_PHOTOS")
    val isThetaCapture: Boolean get() = session.configThetaCapture ?: flag("EXTRA_ENABLE_THETA_CAPTURE")
    val isAdditionalPhotos: Boolean get() = session.configAdditionalPhotos ?: flag("EXTRA_ENABLE_ADDITIONAL_PHOTOS_CAPTURE")

    /** A reopened session that already holds captures. */
    val isSessionReady: Boolean get() = isSessionRestored && !session.isEmpty

    /** The checklist's sections (EXTRA_IM_SECTIONS); by default all but the damage photos, which only an inspection asks for. */
    @Suppress("UNCHECKED_CAST")
    internal val sections: Array<Sections> =
        (arguments.getSerializableExtra("EXTRA_IM_SECTIONS") as? Array<Sections>) ?: SectionLists.getSectionsWithoutDamagePhotos()

    val qualityRules: ArrayList<String>? = arguments.getStringArrayListExtra("EXTRA_FYUSE_QUALITY_VALIDATION_RULES")

    val barcodeIntent: Intent? = arguments.getParcelableExtra("EXTRA_BARCODE_SCANNER_INTENT")

    @Suppress("UNCHECKED_CAST")
    private val tagTypes: List<TagType>? = arguments.getSerializableExtra("EXTRA_TAG_TYPE_CHOICES") as? List<TagType>

    /** The tag types offered when adding a tag (CarSession's default list when the caller chose none). */
    fun getTagTypes(): List<TagType> = tagTypes ?: listOf(TagType.FYUSE, TagType.PHOTO, TagType.AUDIO, TagType.VIDEO)

    @Suppress("UNCHECKED_CAST")
    val damageTagTypes: List<TagType> =
        arguments.getSerializableExtra("EXTRA_DAMAGE_TAG_TYPE_CHOICES") as? List<TagType> ?: listOf(TagType.PHOTO)

    /** The capture modes the driver may switch between, in the caller's order. */
    val allowedModes: List<CameraMode> = (
        (arguments.getSerializableExtra("EXTRA_ALLOWED_MODES") as? List<*>)?.map { it.toString() }
            ?: listOf(CameraMode.ManualMode.key, CameraMode.TurntableMode.key, CameraMode.FreestyleMode.key)
        ).mapNotNull { findMode(it) }.ifEmpty { listOf(CameraMode.ManualMode) }

    val allowedModeNames: Array<String>
        get() = allowedModes.map { FyuseSDK.getContext().getString(it.nameResId) }.toTypedArray()

    var currentMode: CameraMode = allowedModes.first()
    val currentModeName: String get() = FyuseSDK.getContext().getString(currentMode.nameResId)

    /** The guide of the screen the checklist opened (null: the capture mode's guide). */
    internal var guideConfig: GuideConfig? = null

    /** Guide keys already started in this flow. */
    val activeSessionIds = mutableSetOf<String>()

    val aspect: ImageAspect by lazy {
        (session.configCaptureAspectRatio ?: arguments.getStringExtra("EXTRA_CAPTURE_ASPECT_RATIO"))
            ?.let { ImageAspect.safeValueOf(it) } ?: ImageAspect.ASPECT_16x9
    }

    val photoResolution: ImageResolution
        get() = ImageResolution.findByAspectAndMinHeight(aspect, if (isCaptureHighRes) 2160 else 1440)
    val fallbackResolution: ImageResolution get() = ImageResolution.findByAspectAndMinHeight(aspect, 1080)
    val defaultResolution: ImageResolution get() = ImageResolution.findByAspectAndMinHeight(aspect, 720)
    fun getHighResolution(): ImageResolution = photoResolution
    fun getLowResolution(): ImageResolution = defaultResolution

    /** Camera ids to prefer; none means the camera's default back camera. */
    val preferredCameras: Array<String> = emptyArray()

    val driverSide: DriverSide get() = DriverSide.parseDriverSide(session.driverSide)

    /** The static photos the session asks for, in order. */
    val tagsWithData: List<TagWithData> get() = session.getStaticPhotoTags()

    /** Static photos are part of this flow. */
    val requiresStaticShot: Boolean get() = tagsWithData.isNotEmpty()

    /** A required static photo is still missing. */
    val hasMatchingSection: Boolean
        get() = tagsWithData.any { it.isNotSkipable() && it.tag.file.isNullOrEmpty() }

    /** The static photo being captured, -1 before the first. */
    var currentIndex: Int = savedState.get<Int>("currentIndex") ?: -1
        set(value) {
            field = value
            savedState.set("currentIndex", value)
        }

    /** The static photo chosen (checklist, review pager): it is retaken instead of the playlist's next one. */
    var currentTag: TagWithData? = null
    var tagOverride: TagWithData?
        get() = currentTag
        set(value) {
            currentTag = value
        }

    fun getTagAt(index: Int): TagWithData? = tagsWithData.getOrNull(index)

    /** The index after the current one, -1 at the end. */
    fun getNextIndex(): Int = (currentIndex + 1).takeIf { it < tagsWithData.size } ?: -1

    /** The first static photo after the current one that has no image yet, else -1. */
    fun findNextTagIndex(): Int {
        val tags = tagsWithData
        return (currentIndex + 1 until tags.size).firstOrNull { tags[it].tag.file.isNullOrEmpty() } ?: -1
    }

    /** The main capture may be skipped: the session holds one, or was captured freestyle. */
    fun canSkipCapture(): Boolean = session.mainCapture != null || session.configFreestyle == true

    fun requiresCameraPermission(): Boolean = isCameraPermissionRequired

    /** The interior (THETA) photo shown by the interior screens. */
    var viewerState: ThetaPhoto? = null

    /** Upload state: -3 failed, -2 ready, -1 started, else the percentage. */
    val statusLiveData = MutableLiveData(-2)
    /** The preview's dialog actions post to the upload state: -1 upload started, -2 cancelled (ready again). */
    val actionLiveData get() = statusLiveData
    var sessionShare: CarSessionShare? = null

    val uploadListener = object : UploadListener2 {
        override fun onProgress(progress: Int) {
            statusLiveData.postValue(progress)
        }

        override fun onSuccess(fyuseId: String) {
            DLog.debug(TAG, "Uploaded $fyuseId")
        }

        override fun onSessionSuccess(sessionId: String?) {
            sessionShare = null
            refresh()
            statusLiveData.postValue(-2)
        }

        override fun onFailure(errorCode: Int, reason: String) {
            DLog.error(TAG, "Upload failed ($errorCode): $reason")
            sessionShare = null
            statusLiveData.postValue(-3)
        }
    }

    /** Reads the session again from its folder (after an upload or an edit). */
    fun refresh(): Session {
        runBlocking { session.reload() }
        return session
    }

    /**
     * The flow's result for the caller (parsed by CarSessionContract): the session folder and what
     * it holds. With validate, an empty session yields no data.
     */
    fun buildResultIntent(validate: Boolean): Intent {
        val result = Intent()
        if (validate && session.isEmpty) return result
        return result
            .putExtra("RESULT_EXTRA_SESSION_PATH", session.directory.absolutePath)
            .putExtra("RESULT_EXTRA_360_CAPTURE", if (session.mainCapture != null) 1 else 0)
            .putExtra("RESULT_EXTRA_TAGS", session.getMainCaptureTagCount())
            .putExtra("RESULT_EXTRA_STATIC_IMAGES", tagsWithData.count { !it.tag.file.isNullOrEmpty() })
            .putExtra("RESULT_EXTRA_ADDITIONAL_PHOTOS", session.getUnboundTagCount())
            .putExtra("RESULT_EXTRA_DAMAGE_TAGS", session.getOtherTagCount())
            .putExtra("RESULT_EXTRA_INTERIOR", if (session.interiorCapture != null) 1 else 0)
            .putExtra("RESULT_EXTRA_INTERIOR_TAGS", session.getInteriorTagCount())
            .putExtra("RESULT_EXTRA_SESSION_UPDATED", session.isUploaded() && session.isClean())
            .putExtra("RESULT_EXTRA_SESSION_DIRTY", session.isDirty())
            .putExtra("RESULT_EXTRA_SESSION_UPLOAD_ID", session.getSessionId())
            .putExtra("RESULT_EXTRA_BARCODE", session.getCid())
            .putExtra("RESULT_EXTRA_URL", session.getRawSessionUrl())
    }

    /**
     * A saved session is opened from EXTRA_OPEN_PATH. A new one is created under the base folder
     * and takes the caller's details, config and static photo list.
     */
    private fun openOrCreateSession(): Session {
        openPath?.let { return Session.open(File(it), SessionType.CAR) }
        baseDirectory.mkdirs()
        val created = Session.create(baseDirectory, type = SessionType.CAR)
            ?: throw IllegalStateException("Can't create a session in $baseDirectory")
        created.apply {
            arguments.getStringExtra("EXTRA_VIN")?.let { setCid(it) }
            arguments.getStringExtra("EXTRA_SESSION_NAME")?.let { setSessionName(it) }
            arguments.getStringExtra("EXTRA_USERNAME")?.let { setUserName(it) }
            arguments.getStringExtra("EXTRA_LOT_ID")?.let { lotId = it }
            arguments.getStringExtra("EXTRA_DEALER_ID")?.let { dealerId = it }
            arguments.getStringExtra("EXTRA_DEALER_NAME")?.let { dealerName = it }
            arguments.getStringExtra("EXTRA_PLAYLIST")?.let { playlist = it }
            arguments.getStringExtra("EXTRA_DRIVER_SIDE")?.let { driverSide = it }
            @Suppress("UNCHECKED_CAST")
            (arguments.getSerializableExtra("EXTRA_CUSTOM_METADATA") as? Array<Pair<String, String>>)
                ?.let { setCustomMetadata(it.toMap()) }
            configCarInspection = flag("EXTRA_ENABLE_CAR_INSPECTION")
            configRecordingOnlyFlow = flag("EXTRA_RECORDING_ONLY_FLOW")
            configCaptureHighRes = flag("EXTRA_CAPTURE_HIGH_RES")
            configCaptureAspectRatio = arguments.getStringExtra("EXTRA_CAPTURE_ASPECT_RATIO")
            configSessionNameFlow = flag("EXTRA_SESSION_NAME_FLOW")
            configTaggingFlow = flag("EXTRA_TAGGING_FLOW")
            configStaticImageFlow = flag("EXTRA_ENABLE_STATIC_IMAGE_FLOW")
            configRequireExteriorPhotos = flag("EXTRA_REQUIRE_EXTERIOR_PHOTOS")
            configThetaCapture = flag("EXTRA_ENABLE_THETA_CAPTURE")
            configAdditionalPhotos = flag("EXTRA_ENABLE_ADDITIONAL_PHOTOS_CAPTURE")
            configAllowedModes = allowedModes.joinToString(",") { it.key }
        }
        val staticPhotos = configuredStaticPhotos()
        @Suppress("UNCHECKED_CAST")
        val damageTags = arguments.getSerializableExtra("EXTRA_DAMAGE_TAG_LIST_CONFIG") as? List<TagConfig>
        runBlocking {
            if (staticPhotos.isNotEmpty()) created.configureStaticPhotos(staticPhotos)
            damageTags?.let { tags -> created.saveExteriorDamageTags(tags.map { it.toTagWithDataFromPhoto() }) }
        }
        return created
    }

    /** The static photo list: the new configuration, else the legacy list, in that order. */
    private fun configuredStaticPhotos(): List<TagWithData> {
        @Suppress("UNCHECKED_CAST")
        (arguments.getSerializableExtra("EXTRA_STATIC_IMAGE_LIST_CONFIG") as? List<StaticPhotoConfig>)?.let { configs ->
            return configs.map { it.toTagWithData() }
        }
        val legacy = arguments.getBundleExtra("EXTRA_STATIC_IMAGES_LIST")
            ?.also { it.classLoader = StaticPhoto::class.java.classLoader }
            ?.getParcelableArrayList<StaticPhoto>("EXTRA_STATIC_IMAGES_LIST")
        return legacy?.map { it.toStaticPhotoConfig().toTagWithData() } ?: emptyList()
    }

    override fun onCleared() {
        super.onCleared()
        sessionShare?.cancelUpload()
    }

    companion object {
        private const val TAG = "CarModeFlowViewModel"

        /** The static photo guide's opacity slider position, kept for the flow's next screens. */
        private var cacheLimit = 80

        @JvmStatic
        fun getCacheLimit(): Int = cacheLimit

        @JvmStatic
        fun setCacheLimit(value: Int) {
            cacheLimit = value
        }
    }
}

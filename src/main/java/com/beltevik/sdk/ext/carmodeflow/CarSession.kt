package com.beltevik.sdk.ext.carmodeflow

import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.isSessionFolder
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.findStaticPhotoFile
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle

import androidx.annotation.RestrictTo
import androidx.annotation.WorkerThread
import androidx.fragment.app.Fragment

import com.beltevik.sdk.camerax.camera.ImageAspect
import com.beltevik.sdk.camerax.utils.CameraSupport
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.ext.internal.util.InternalFyuseUtils
import com.beltevik.sdk.common.ext.util.FyuseUtils
import com.beltevik.sdk.common.internal.device.DeviceCapabilities
import com.beltevik.sdk.common.internal.coroutines.FileUtils
import com.beltevik.sdk.ext.carmodeflow.damagetags.getStaticPhotosLegacy
import com.beltevik.sdk.ext.carmodeflow.damagetags.getTagsWithFiles
import com.beltevik.sdk.ext.carmodeflow.damagetags.playlist
import com.beltevik.sdk.ext.carmodeflow.model.CameraMode
import com.beltevik.sdk.ext.carmodeflow.model.Session
import com.beltevik.sdk.ext.carmodeflow.model.StaticPhoto
import com.beltevik.sdk.ext.carmodeflow.model.StaticPhotoConfig
import com.beltevik.sdk.ext.carmodeflow.model.Tag
import com.beltevik.sdk.ext.sessionshare.model.IStaticPhoto
import com.beltevik.sdk.ext.sessionshare.session.Session as SharedSession
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.sessionshare.share.SessionShare
import com.beltevik.sdk.ext.taggingcapture.model.TagType

import java.io.File
import java.io.Serializable

import proguard.KeepPublic

@KeepPublic
open class CarSession(private val context: Context) {

    private var fragment: Fragment? = null
    private var playlistSelectorEnabled = false
    /**
     * Every builder call writes into this one intent. Later calls with the same extra key
     * overwrite earlier ones, and flags added through addFlags accumulate on it.
     */
    private val baseIntent = Intent(context, CarSessionNavActivity::class.java)
    /**
     * Returns the raw intent without the playlist selector wrapping. Callers that need the
     * selector have to use intent() instead.
     */
    val intent: Intent
        get() = baseIntent

    /**
     * Adds flags to the intent that starts the [CarSession] activity.
     *
     * @param flags are the `Intent` flags to pass along.
     */
    fun addFlags(flags: Int): CarSession {
        // Flags are combined with any already set, never replaced.
        baseIntent.addFlags(flags)
        return this
    }

    /**
     * The fragment stays null, so startForResult relies on the Activity cast.
     */
    private constructor(act: Activity) : this(act as Context)

    /**
     * requireContext throws if the fragment is not attached, so this must be called while it is
     * attached.
     */
    private constructor(fragment: Fragment) : this(fragment.requireContext()) {
        this.fragment = fragment
    }

    /**
     * Builds the intent that is actually launched. When the playlist selector is enabled and no
     * session is being opened, the configured intent is forwarded inside a playlist activity
     * intent, so the selector runs first.
     */
    fun intent(): Intent {
        if (playlistSelectorEnabled) {
            val openPath = baseIntent.getStringExtra("EXTRA_OPEN_PATH")
            if (openPath == null) {
                return Intent(context, CarSessionPlaylistActivity::class.java).apply {
                    putExtra("EXTRA_FORWARD_INTENT", baseIntent)
                }
            } else {
                // Falls through to the configured intent, so an existing session opens directly
                // and the selector setting is ignored.
                DLog.warn(TAG, "Playlist selector not supported, when opening existing session.")
            }
        }
        return baseIntent
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun putExtra(key: String, value: Any): CarSession {
        // Values that are not Serializable are dropped without any log, and the builder is
        // returned unchanged.
        if (value is Serializable) {
            baseIntent.putExtra(key, value)
        }
        return this
    }

    /**
     * Opens the [CarSession] activity.
     */
    fun start() {
        // Launched with whatever intent() returns, so the playlist selector applies here as well.
        // When the context is not an Activity, Android requires FLAG_ACTIVITY_NEW_TASK, which can
        // be supplied through addFlags.
        context.startActivity(intent())
    }

    /**
     * Opens the [CarSession] activity and requests an activity result.
     *
     * @param requestCode is the request code originally supplied to `startActivityForResult(),`
     * allowing you to identify who this result came from.
     */
    fun startForResult(requestCode: Int) {
        // A fragment is preferred so the result is delivered to the fragment. Without one, the
        // context must be an Activity, otherwise this throws. The elvis chain stops at the first
        // branch that runs, so intent() is built only once per call.
        fragment?.startActivityForResult(intent(), requestCode)
            ?: (context as? Activity)?.startActivityForResult(intent(), requestCode)
            ?: throw IllegalStateException("The given context has to be an activity to start for result")
    }

    /**
     * Enables the capture of additional photos.
     *
     * @param additionalPhotoCapture enables the additional capture if `true`.
     */
    fun withAdditionalPhotoCapture(additionalPhotoCapture: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_ENABLE_ADDITIONAL_PHOTOS_CAPTURE", additionalPhotoCapture)
        return this
    }

    /**
     * Allows falling back to freestyle capture.
     *
     * @param fallbackToFreestyle When `true`, falling back to freestyle capture is allowed.
     */
    fun withAllowFallbackToFreestyle(fallbackToFreestyle: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_FALLBACK_TO_FREESTYLE", fallbackToFreestyle)
        return this
    }

    /**
     * When `true`, the user may skip a failed fyuse validation.
     *
     * @param allowSkipFailedFyuseValidation allows the user to skip a failed validation.
     */
    fun withAllowSkipFailedFyuseValidation(allowSkipFailedFyuseValidation: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_ALLOW_SKIP_FAILED_VALIDATION", allowSkipFailedFyuseValidation)
        return this
    }

    /**
     * Only the given [CameraMode]s will be allowed by the user to change to.
     *
     * @param allowedModes is a list of the keys of the allowed modes.
     */
    fun withAllowedModes(allowedModes: List<String>): CarSession {
        // Copied into an ArrayList so the Serializable overload of putExtra applies and later
        // changes to the caller's list are not seen.
        baseIntent.putExtra("EXTRA_ALLOWED_MODES", ArrayList(allowedModes))
        return this
    }

    /**
     * Sets the allowed [CameraMode]s of this CarSession.
     * e.g.
     *
     * `withAllowedModes(CameraMode.Static, CameraMode.Dynamic)`
     *
     * @param modes are the [CameraMode]s you want to allow.
     */
    fun withAllowedModes(vararg modes: CameraMode): CarSession {
        // Only the mode keys are stored, the same form the list overload takes.
        withAllowedModes(ArrayList(modes.map { it.key }))
        return this
    }

    /**
     * Enables barcode scanning during capture.
     *
     * @param barcodeScannerIntent This intent is used to start an activity, when the barcode scanner
     * button is clicked.
     */
    fun withBarcodeScanner(barcodeScannerIntent: Intent?): CarSession {
        // The copy constructor stores a separate intent, so changes the caller makes to it
        // afterwards are not picked up. A null intent removes the scanner.
        baseIntent.putExtra("EXTRA_BARCODE_SCANNER_INTENT", barcodeScannerIntent?.let { Intent(it) })
        return this
    }

    /**
     * Defines the base path of this CarSession.
     *
     * @param basePath is the path where the next session will be created
     */
    fun withBasePath(basePath: File): CarSession {
        withBasePath(basePath.absolutePath)
        return this
    }

    /**
     * Defines the base path of this CarSession.
     *
     * @param basePath is the path where the next session will be created
     */
    fun withBasePath(basePath: String?): CarSession {
        baseIntent.putExtra("EXTRA_BASE_PATH", basePath)
        return this
    }

    /**
     * Sets the aspect ratio for the captured images.
     *
     * @param targetAspect the desired aspect ratio for the captured image
     */
    fun withCaptureAspectRatio(targetAspect: ImageAspect?): CarSession {
        // Stores the enum name, or null when no aspect is given. The reading side must map it back
        // by name.
        baseIntent.putExtra("EXTRA_CAPTURE_ASPECT_RATIO", targetAspect?.name)
        return this
    }

    /**
     * When `true`, CarModeFlow captures high resolution images.
     *
     * @param captureHighRes
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun withCaptureHighRes(captureHighRes: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_CAPTURE_HIGH_RES", captureHighRes)
        return this
    }

    /**
     * When `true`, CarModeFlow is capturable with the volume button.
     *
     * @param captureWithVolumeButton enables volume button capture during CarModeFlow.
     */
    fun withCaptureWithVolumeButton(captureWithVolumeButton: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_CAPTURE_WITH_VOLUME_BUTTON", captureWithVolumeButton)
        return this
    }

    /**
     * Adds up to ten entries of custom meta data; more entries are rejected and nothing is stored.
     *
     * @param metaData is the custom meta data provided as [Pair] of key/value.
     */
    fun withCustomMetaData(vararg metaData: Pair<String, String>): CarSession {
        // Exactly ten entries are still accepted. With eleven or more, this only logs, and
        // whatever metadata a previous call stored stays in place.
        if (metaData.size > 10) {
            DLog.error(TAG, "At this time it is only permitted to store 10 additional meta data entries")
            return this
        }
        // The vararg array is stored as a single Serializable extra.
        baseIntent.putExtra("EXTRA_CUSTOM_METADATA", metaData)
        return this
    }

    /**
     * Sets a custom dealer id.
     *
     * @param dealerId Dealer Id
     */
    fun withDealerId(dealerId: String?): CarSession {
        baseIntent.putExtra("EXTRA_DEALER_ID", dealerId)
        return this
    }

    /**
     * Sets a custom dealer name.
     *
     * @param dealerName Dealer Name
     */
    fun withDealerName(dealerName: String?): CarSession {
        baseIntent.putExtra("EXTRA_DEALER_NAME", dealerName)
        return this
    }

    /**
     * When `true`, deletes the incomplete session, in case the user cancels.
     *
     * @param deleteOnCancel indicates whether the partial result should be stored or discarded.
     */
    fun withDeleteOnCancel(deleteOnCancel: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_DELETE_ON_CANCEL", deleteOnCancel)
        return this
    }

    /**
     * Enables low light capture. Check if the device supports it by calling
     * [checkPhoneLowLightSupport].
     *
     * @param enableLowLightExposureMode Enable / Disable low light exposure capture
     */
    fun withEnableLowLightCaptureMode(enableLowLightExposureMode: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_LOW_LIGHT_EXPOSURE_MODE", enableLowLightExposureMode)
        return this
    }

    /**
     * When `true`, CarModeFlow shows overheat warnings.
     *
     * @param enableOverheatWarnings enables or disables the overheat warnings.
     */
    fun withEnableOverheatWarnings(enableOverheatWarnings: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_OVERHEAT_WARNINGS", enableOverheatWarnings)
        return this
    }

    /**
     * Chooses the offered tag types, adding the photo library when enabled.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun withEnablePhotoPicker(enable: Boolean): CarSession {
        // The photo library option is placed between PHOTO and AUDIO. Apart from that, both lists
        // are identical and keep the same order.
        val tagTypeChoices: List<TagType> = if (enable) {
            listOf(
                TagType.FYUSE,
                TagType.PHOTO,
                TagType.PHOTO_LIBRARY,
                TagType.AUDIO,
                TagType.VIDEO
            )
        } else {
            listOf(
                TagType.FYUSE,
                TagType.PHOTO,
                TagType.AUDIO,
                TagType.VIDEO
            )
        }
        // The cast selects the Serializable overload of putExtra for the list.
        baseIntent.putExtra("EXTRA_TAG_TYPE_CHOICES", tagTypeChoices as? Serializable)
        return this
    }

    /**
     * Enables the interior phase / Theta camera.
     *
     * @param enableThetaCapture
     */
    @Deprecated(
        "Rename to `withInteriorCapture`",
        ReplaceWith("withInteriorCapture(enableThetaCapture)")
    )
    /**
     * Writes the same extra as withInteriorCapture, so the later of the two calls wins.
     */
    fun withEnableThetaCapture(enableThetaCapture: Boolean) = withInteriorCapture(enableThetaCapture)

    /**
     * Enables or disables the exposure lock.
     *
     * @param enableExposureLock enables the exposure lock.
     */
    fun withExposureLock(enableExposureLock: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_EXPOSURE_LOCK", enableExposureLock)
        return this
    }

    /**
     * When `true`, forces the use of the wide-angle camera.
     *
     * @param forceWideAngleCamera forces the wide-angle camera.
     */
    fun withForceWideAngleCamera(forceWideAngleCamera: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_FORCE_WIDE_ANGLE_CAMERA", forceWideAngleCamera)
        return this
    }

    /**
     * Shows the Fyuse guide for easier capturing.
     *
     * @param fyuseCaptureGuide enables the guide for Fyuse capture.
     */
    fun withFyuseCaptureGuide(fyuseCaptureGuide: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_ENABLE_FYUSE_GUIDE", fyuseCaptureGuide)
        return this
    }

    /**
     * Sets the quality validation rules of the fyuse.
     *
     * @param qualityValidationRules is the [ArrayList] of strings representing the validation checks.
     */
    fun withFyuseQualityValidationRules(qualityValidationRules: ArrayList<String>?): CarSession {
        // A null list is stored as a null extra rather than removing an earlier value.
        baseIntent.putStringArrayListExtra("EXTRA_FYUSE_QUALITY_VALIDATION_RULES", qualityValidationRules)
        return this
    }

    /**
     * Sets the quality validation rules of the fyuse.
     *
     * @param qualityValidationRules are the strings representing the validation checks.
     */
    fun withFyuseQualityValidationRules(vararg qualityValidationRules: String): CarSession {
        withFyuseQualityValidationRules(ArrayList(qualityValidationRules.toList()))
        return this
    }

    /**
     * When `true` the interior phase / Theta camera is enabled.
     *
     * @param interiorCapture is `true` if the interior should be included during capture.
     */
    fun withInteriorCapture(interiorCapture: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_ENABLE_THETA_CAPTURE", interiorCapture)
        return this
    }

    /**
     * Sets the Lot ID of the vehicle
     *
     * @param lotId Lot ID of the vehicle
     */
    fun withLotId(lotId: String?): CarSession {
        baseIntent.putExtra("EXTRA_LOT_ID", lotId)
        return this
    }

    /**
     * Provides the location of an existing session to open.
     * The playlist selector is not supported when opening an existing session.
     *
     * @param openPath can be used to open existing sessions within the Carmodeflow.
     */
    fun withOpenPath(openPath: String?): CarSession {
        // A non-null path makes intent() skip the playlist selector.
        baseIntent.putExtra("EXTRA_OPEN_PATH", openPath)
        return this
    }

    /**
     * Adds optional external storage permission.
     *
     * @param requireExternalStoragePermission requires external storage access.
     */
    fun withRequireExternalStoragePermission(requireExternalStoragePermission: Boolean = true): CarSession {
        baseIntent.putExtra(
            "EXTRA_REQUIRE_EXTERNAL_STORAGE_PERMISSION", requireExternalStoragePermission
        )
        return this
    }

    /**
     * Enables the overview screen.
     */
    fun withOverview(): CarSession {
        baseIntent.putExtra("EXTRA_OVERVIEW", true)
        return this
    }

    /**
     * Enables the selection to start a playlist session / guide
     */
    fun withPlaylistSelector(): CarSession {
        // Only the new static photo configuration blocks the selector here. The reverse order is
        // rejected in withStaticImages, which checks the flag.
        if (baseIntent.hasExtra("EXTRA_STATIC_IMAGE_LIST_CONFIG")) {
            throw RuntimeException("Can't use `withPlaylistSelector` if legacy `StaticPhotos` are configured")
        }
        // Only records the choice. The wrapping happens each time intent() is called.
        playlistSelectorEnabled = true
        return this
    }

    /**
     * Enables the preview only mode.
     *
     * @param previewOnly Limits the functionality to a preview
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun withPreviewOnly(previewOnly: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_PREVIEW_ONLY", previewOnly)
        return this
    }

    /**
     * Enables publishing.
     *
     * @param publishing boolean value if you wish to publish the fyuse.
     */
    fun withPublishing(publishing: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_PUBLISHING_ENABLED", publishing)
        return this
    }

    /**
     * This allows the carsession to work in recording only mode
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun withRecordingOnly(recordingOnly: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_RECORDING_ONLY_FLOW", recordingOnly)
        return this
    }

    /**
     * Set a custom id that is used as the session name.
     * The name is trimmed and cut to the configured maximum length.
     *
     * @param sessionName custom session name
     */
    fun withSessionName(sessionName: String?): CarSession {
        val trimmedName = sessionName?.trim()
        baseIntent.putExtra(
            "EXTRA_SESSION_NAME",
            trimmedName?.take(FyuseSDK.getContext().resources.getInteger(R.integer.fyu_custom_field_session_name_length))
        )
        return this
    }

    /**
     * Enables a session naming flow.
     *
     * @param sessionNameFlow Enables the session naming flow for user selection
     */
    fun withSessionNameFlow(sessionNameFlow: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_SESSION_NAME_FLOW", sessionNameFlow)
        return this
    }

    /**
     * When `true`, the Fyuse guide is only shown once.
     *
     * @param showFyuseGuideOnlyOnce shows the guide only once.
     */
    fun withShowFyuseGuideOnlyOnce(showFyuseGuideOnlyOnce: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_SHOW_FYUSE_GUIDE_ONLY_ONCE", showFyuseGuideOnlyOnce)
        return this
    }

    /**
     * This method is deprecated, use [withStaticImages] instead.
     *
     * Adds a list of static images that need to be captured by the user.
     *
     * @param staticImagesList A list of static images used by the guide.
     */
    @Deprecated("Replaced with `withStaticImages`, providing more flexibility to configure custom required static photos")
    fun withStaticImageConfiguration(staticImagesList: ArrayList<StaticPhoto>): CarSession {
        // Rejects the legacy list once the new configuration exists. withStaticImages rejects the
        // opposite order, so at most one of the two is ever stored.
        if (baseIntent.hasExtra("EXTRA_STATIC_IMAGE_LIST_CONFIG")) {
            throw RuntimeException("Can't use `withStaticImageConfiguration` if new `StaticPhotoConfig` is provided")
        }

        // The list is wrapped in a Bundle under the same key as the outer extra. The reading side
        // has to unwrap both levels.
        val bundle = Bundle().also {
            it.putParcelableArrayList("EXTRA_STATIC_IMAGES_LIST", staticImagesList)
        }
        baseIntent.putExtra("EXTRA_STATIC_IMAGES_LIST", bundle)
        return this
    }

    /**
     * Enables the static image flow.
     *
     * @param staticImageFlow
     */
    fun withStaticImageFlow(staticImageFlow: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_ENABLE_STATIC_IMAGE_FLOW", staticImageFlow)
        return this
    }

    /**
     * Sets a list of static image configurations. Each configuration holds information about the image
     * that is required to be captured by the user.
     *
     * @param staticPhotoConfig A list of [StaticPhotoConfig] used by the guide.
     * @apiNote Do not use, if legacy static photos or a playlist selector were configured prior.
     *
     * @apiNote Each [StaticPhotoConfig] provided requires a unique `id`.
     */
    @Throws(IllegalArgumentException::class)
    fun withStaticImages(staticPhotoConfig: ArrayList<StaticPhotoConfig>) = apply {
        // Counts each id, e.g. ids "a", "b", "a" give {a=2, b=1}, and "a" makes this throw. An
        // empty list passes. Both checks run before anything is stored, so a throw leaves the
        // intent unchanged.
        val groupedCounts = staticPhotoConfig
            .groupingBy { it.id }
            .eachCount()
        if (groupedCounts.any { it.value > 1 }) {
            throw IllegalArgumentException("Identifiers of provided static image configurations are required to be unique.")
        }

        // The new configuration cannot be combined with the legacy list or the playlist selector.
        // Together with the checks in withPlaylistSelector and withStaticImageConfiguration, this
        // keeps them mutually exclusive whichever is called first.
        if (baseIntent.hasExtra("EXTRA_STATIC_IMAGES_LIST") || playlistSelectorEnabled) {
            throw IllegalArgumentException("Can't use `withStaticImages` if legacy `StaticPhotos` or a `Playlist` is configured")
        }

        baseIntent.putExtra("EXTRA_STATIC_IMAGE_LIST_CONFIG", staticPhotoConfig)
    }

    /**
     * Creates a [CarSession] with activated tagging flow.
     *
     * @param taggingFlow
     */
    fun withTaggingFlow(taggingFlow: Boolean): CarSession {
        baseIntent.putExtra("EXTRA_TAGGING_FLOW", taggingFlow)
        return this
    }

    /**
     * Sets the user name.
     *
     * @param userName User name
     */
    fun withUserName(userName: String?): CarSession {
        baseIntent.putExtra("EXTRA_USERNAME", userName)
        return this
    }

    /**
     * Sets the VIN number of the vehicle
     *
     * @param vin VIN number of the vehicle
     */
    fun withVIN(vin: String?): CarSession {
        baseIntent.putExtra("EXTRA_VIN", vin)
        return this
    }

    @KeepPublic
    companion object {

        private const val TAG = "CarSession"

        /**
         * Request and check if the back Camera2 API is supported and enabled by the phone
         *
         * @return true if Camera2 API is enabled and supported
         */
        @JvmStatic
        fun checkPhoneFreestyleSupport() = CameraSupport.isBackCamera2Supported

        /**
         * Request and check if the low light capture is supported
         *
         * @return true if low light capture is supported
         */
        @JvmStatic
        fun checkPhoneLowLightSupport() = DeviceCapabilities.getInstance().isLowLightSupported()

        /**
         * Request and check if SessionShare is supported by the phone and the SDK support level matches.
         *
         * @return `true` if supported
         */
        @JvmStatic
        fun checkPhoneSupport() = SessionShare.checkPhoneSupport() && FyuseSDK.getSdkSupport() == 2

        /**
         * Get the cid of the session
         *
         * @param session
         * @return Cid of the session
         */
        @WorkerThread
        @JvmStatic
        fun getCid(session: File) = SharedSession.loadExisting(session)?.use { it.getCid() }

        /**
         * Get main FyuseId of the session
         *
         * @param session CarSession generated by SessionCapture
         * @return String - the main fyuse id
         */
        @JvmStatic
        fun getMainFyuseId(session: File): String = InternalFyuseUtils.getFyuseId(session)

        /**
         * Gets the playlist of the session
         *
         * @return the playlist or null
         */
        @JvmStatic
        fun getPlaylist(session: File) = SharedSession.loadExisting(session)?.use { it.playlist }

        /**
         * Gets the corresponding preview / thumbnail image
         *
         * @param session path, to the session
         * @return [Bitmap] preview
         */
        @WorkerThread
        @JvmStatic
        fun getPreviewThumb(session: File): Bitmap? {
            // Null when no candidate file exists. A thumbnail is decoded only from the file that
            // was found.
            return getPreviewThumbFile(session)?.let { file -> FyuseUtils.getThumbnail(file) }
        }

        /**
         * Gets the file of the preview thumb
         *
         * @param session path, to the session
         * @return [File] of preview image or null
         */
        @WorkerThread
        @JvmStatic
        fun getPreviewThumbFile(session: File): File? {
            // Candidates are tried in order: the main fyuse file, then any file starting with
            // "sp_", then "adp_", then any ".jpg". listFiles returns null when the path is not a
            // readable directory, which yields null. Within one prefix, the file picked depends on
            // listing order, which is not guaranteed.
            return session.run {
                FileUtils.resolveFyuseFile(this).let {
                    if (it.exists()) {
                        // This return leaves getPreviewThumbFile itself, not just the run block.
                        return it
                    }
                }
                listFiles { _, name -> name.startsWith("sp_") }?.firstOrNull()?.let { return@run it }
                listFiles { _, name -> name.startsWith("adp_") }?.firstOrNull()?.let { return@run it }
                listFiles { _, name -> name.endsWith(".jpg") }?.firstOrNull()
            }
        }

        /**
         * [Session] object of CarModeFlow
         *
         * @param session
         * @return [Session] object
         */
        @JvmStatic
        @WorkerThread
        @Throws(InterruptedException::class)
        fun getSession(session: File): Session? {
            // Null when the folder cannot be opened as a session. The shared session is closed
            // once the Session object has been built.
            return SharedSession.loadExisting(session)?.use { Session(it) }
        }

        /**
         * Gets the session id if available
         *
         * @param session Session file
         * @return String
         */
        @WorkerThread
        @JvmStatic
        fun getSessionId(session: File) = SharedSession.loadExisting(session)?.use { it.getSessionId() }

        /**
         * Checks if the given file is actually a CarModeFlow session.
         *
         * @param session Session file
         * @return true if the given session file is a CarModeSession.
         */
        @JvmStatic
        fun isSession(session: File) = session.isSessionFolder()

        /**
         * Checks if the session is a Free style capture
         *
         * @param session Session file
         * @return true if the given session is a CarModeFlow session captured in the free style mode
         */
        @JvmStatic
        fun isFreestyleCapture(session: File) = !FileUtils.resolveFyuseFile(session).exists()

        /**
         * Get the session type
         *
         * @param session Session file
         * @return Session type as String
         */
        @JvmStatic
        fun getType(session: File) =
            SharedSession.loadExisting(session)?.use { it.getType()?.name }

        /**
         * Returns all current static photos defined in the session including the static photo
         * specifications and file.
         *
         * @param sessionFile The path of the session to receive the static photos from.
         * @return A list containing all static photos with their files.
         */
        @Deprecated("This method will get replaced by the `getStaticTags` functionality")
        @WorkerThread
        @JvmStatic
        fun getStaticPhotos(sessionFile: File): List<Pair<IStaticPhoto, File>> =
            SharedSession.loadExisting(sessionFile)?.use { it.getStaticPhotosLegacy() } ?: emptyList()

        /**
         * Returns the file of a specific static photo.
         *
         * @param session The path of the session to receive the static photo from.
         * @param staticPhoto The static photo to look up.
         * @return The file of the static photo or null.
         */
        @Deprecated("This method will get replaced by the `getStaticTags` functionality")
        @WorkerThread
        @JvmStatic
        fun getStaticPhoto(session: File, staticPhoto: IStaticPhoto) =
            SharedSession.loadExisting(session)?.use { it.findStaticPhotoFile(staticPhoto) }

        /**
         * Returns all current static tags defined in the session including the static tag specifications and file.
         *
         * @param sessionFile The path of the session to receive the static tags from.
         * @return A list containing all static tags with their files.
         */
        @WorkerThread
        @JvmStatic
        fun getStaticTags(sessionFile: File): List<Pair<TagWithData, File>> {
            // Folders that cannot be opened give an empty list instead of null.
            return SharedSession.loadExisting(sessionFile)?.use {
                it.getTagsWithFiles()
            } ?: emptyList()
        }

        /**
         * Returns a list containing all tags of the session.
         *
         * @param session the session folder
         * @return list of all tags
         */
        @WorkerThread
        @JvmStatic
        fun getTags(session: File): List<Tag> = SharedSession.loadExisting(session)?.use { carModeFlowSession ->
            carModeFlowSession.getMainCaptureTags().map { Tag(carModeFlowSession, it.tag) }.toList()
        } ?: emptyList()

        /**
         * Returns a list containing all interior tags of the session.
         *
         * @param session the session folder
         * @return list of all interior tags or empty list
         */
        @WorkerThread
        @JvmStatic
        fun getThetaTags(session: File): List<Tag> = SharedSession.loadExisting(session)?.use { carModeFlowSession ->
            carModeFlowSession.getInteriorTags().map { Tag(carModeFlowSession, it.tag) }.toList()
        } ?: emptyList()

        /**
         * Creates a `CarSession`.
         */
        @JvmStatic
        fun init(act: Activity): CarSession = CarSession(act)

        /**
         * Creates a CarSession.
         */
        @JvmStatic
        fun init(ctx: Context): CarSession = CarSession(ctx)

        /**
         * Create Session object from a fragment
         *
         * @param fragment [Fragment]
         * @return [CarSession]
         */
        @JvmStatic
        fun init(fragment: Fragment) = CarSession(fragment)
    }
}

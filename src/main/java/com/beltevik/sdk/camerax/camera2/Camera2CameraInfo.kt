package com.beltevik.sdk.camerax.camera2

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.util.Log
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.SizeF

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.CaptureResolutionPolicy
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.LensFacing
import com.beltevik.sdk.camerax.camera.UseCase
import com.beltevik.sdk.camerax.camera.exceptions.CameraInfoUnavailableException
import com.beltevik.sdk.camerax.internal.utils.MeteringUtils
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.ext.internal.util.OrientationUtils
import com.beltevik.sdk.common.internal.AuthManager

import proguard.KeepLib

/**
 * Wraps one camera's Camera2 characteristics and exposes them through CameraInfo, with defaults
 * for absent keys. Construction validates three required keys and fills the per-use-case
 * resolution tables, so an instance that exists has passed those checks.
 */
@KeepLib
class Camera2CameraInfo(
    override val cameraId: String,
    cameraCharacteristics: CameraCharacteristics
) :
    CameraInfo {
    /**
     * Assigning a new value here does not refresh properties already read through their lazy
     * delegates. It also leaves the resolution tables as they were, because those are filled only
     * once, during construction.
     */
    internal var cameraCharacteristics: CameraCharacteristics = cameraCharacteristics

    /**
     * Pre-seeded with all three use cases so that getValue in loadSupportedResolutions never
     * throws. A use case with no acceptable size keeps an empty inner map rather than losing its
     * key.
     */
    private val _targetResolutions: MutableMap<UseCase, MutableMap<ImageResolution, Size>> = mutableMapOf(
        UseCase.YUV_ENCODER to mutableMapOf(),
        UseCase.YUV to mutableMapOf(), UseCase.JPEG to mutableMapOf<ImageResolution, Size>()
    )
    /**
     * Returns the same backing map as a read-only view, so callers see the entries added during
     * init without any copy.
     */
    override val targetResolutions: Map<UseCase, Map<ImageResolution, Size>>
        get() = _targetResolutions

    /**
     * Filled only for resolutions that found a Tolerant YUV match. The value is the stream's
     * minimum frame duration for that size, which Camera2 reports in nanoseconds.
     */
    override val minFrameDurations: HashMap<ImageResolution, Long> = HashMap<ImageResolution, Long>()

    /**
     * Holds the unfiltered YUV and JPEG output size lists. YUV_ENCODER never gets an entry.
     */
    @get:RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    val rawResolutions: HashMap<UseCase, List<Size>> = HashMap()
    private var cachedNormalizedSensorOrientation: Int? = null

    /**
     * Creates an instance of Camera2CameraInfo.
     *
     * @param cameraManager The Android CameraManager system service.
     * @param cameraId      The camera id of the camera described by this instance.
     */
    @Throws(CameraInfoUnavailableException::class)
    constructor(cameraManager: CameraManager, cameraId: String) : this(
        cameraId,
        loadCameraCharacteristics(cameraManager, cameraId)
    )

    /**
     * Returns true if this object was created from the provided [cameraId].
     *
     * @param other the object to be compared.
     * @return Returns false if [other] is null, or if [other] is not a class against which Camera2CameraInfo objects
     * can be compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Requires the exact runtime class, so only another Camera2CameraInfo can compare equal.
        if (other == null || Camera2CameraInfo::class.java != other.javaClass) {
            return false
        }

        val that = other as Camera2CameraInfo
        // Identity depends on cameraId alone. Two instances holding different characteristics for
        // the same id are equal, which matches hashCode.
        return cameraId == that.cameraId
    }

    override fun hashCode(): Int {
        return cameraId.hashCode()
    }

    /**
     * The key checks run before logging and resolution loading. A missing key throws, so
     * construction fails before any table is filled.
     */
    fun init() {
        checkCharacteristicAvailable(CameraCharacteristics.SENSOR_ORIENTATION, "Sensor orientation")
        checkCharacteristicAvailable(CameraCharacteristics.LENS_FACING, "Lens facing direction")
        checkCharacteristicAvailable(
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
            "Supported hardware level"
        )
        logDeviceInfo()
        loadSupportedResolutions()
    }

    private fun checkCharacteristicAvailable(key: CameraCharacteristics.Key<*>, readableName: String) {
        // The Camera2 lookup returns null when the key is absent, and that case is treated as
        // fatal.
        if (cameraCharacteristics[key] == null) {
            throw CameraInfoUnavailableException(
                "Camera characteristics map is missing value for characteristic: $readableName"
            )
        }
    }

    private fun loadSupportedResolutions() {
        // If the device reports no stream configuration map, rawResolutions and every target map
        // stay empty.
        cameraCharacteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]?.let {
            // Each use case takes the first acceptable size from these lists. The list order
            // produced here therefore decides which size is chosen when several qualify.
            val supportedYuvResolutions = MeteringUtils.toSizeList(it.getOutputSizes(ImageFormat.YUV_420_888))
            val supportedJpegResolutions = MeteringUtils.toSizeList(it.getOutputSizes(ImageFormat.JPEG))
            // Add Yuv and Jpeg capture resolutions
            rawResolutions[UseCase.YUV] = supportedYuvResolutions
            rawResolutions[UseCase.JPEG] = supportedJpegResolutions
            for (imageResolution in ImageResolution.values()) {
                // Targets no taller than TARGET_1920x1080 are always resolved. Taller targets are
                // resolved only when highResAuthorized is true; otherwise they get no entry in any
                // table.
                if (imageResolution.size.height <= ImageResolution.TARGET_1920x1080.size.height || highResAuthorized) {
                    //  YUV images capture resolution
                    supportedYuvResolutions.firstOrNull { size -> CaptureResolutionPolicy.Tolerant.isAcceptable(imageResolution, size) }
                        ?.let { yuvCaptureResolution ->
                            _targetResolutions.getValue(UseCase.YUV)[imageResolution] = yuvCaptureResolution
                            // The frame duration is looked up for the Tolerant YUV pick only. A
                            // resolution matched solely by Strict or by JPEG gets no entry in
                            // minFrameDurations.
                            minFrameDurations[imageResolution] = it.getOutputMinFrameDuration(ImageFormat.YUV_420_888, yuvCaptureResolution)
                        }
                    // The encoder table uses the Strict policy. A resolution can therefore have a
                    // YUV entry but no YUV_ENCODER entry.
                    supportedYuvResolutions.firstOrNull { size -> CaptureResolutionPolicy.Strict.isAcceptable(imageResolution, size) }
                        ?.let { yuvCaptureResolution ->
                            _targetResolutions.getValue(UseCase.YUV_ENCODER)[imageResolution] = yuvCaptureResolution
                        }
                    //  Jpeg capture resolution
                    val supportedCaptureResolutions = supportedJpegResolutions
                    // JPEG uses the Tolerant policy and does not touch minFrameDurations.
                    supportedCaptureResolutions.firstOrNull { size -> CaptureResolutionPolicy.Tolerant.isAcceptable(imageResolution, size) }
                        ?.let { jpegCaptureResolution ->
                            _targetResolutions.getValue(UseCase.JPEG)[imageResolution] = jpegCaptureResolution
                        }
                }
            }
        }
    }

    private fun logDeviceInfo() {
        logDeviceLevel()
    }

    /**
     * Only FRONT and BACK are mapped. Any other reported value, or an absent key, yields
     * UNDEFINED.
     */
    override val lensFacing: LensFacing by lazy {
        cameraCharacteristics[CameraCharacteristics.LENS_FACING]?.let { lensFacing ->
            when (lensFacing) {
                CameraCharacteristics.LENS_FACING_FRONT -> LensFacing.FRONT
                CameraCharacteristics.LENS_FACING_BACK -> LensFacing.BACK
                else -> LensFacing.UNDEFINED
            }
        } ?: LensFacing.UNDEFINED
    }
    /**
     * A missing range falls back to Range(0, 0), and the step falls back to 1/1.
     */
    override val aeCompensationRange: Range<Int> by lazy {
        cameraCharacteristics[CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE] ?: Range(0, 0)
    }

    override val aeCompensationStep: Rational by lazy {
        cameraCharacteristics[CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP] ?: Rational(1, 1)
    }

    override val sensorInfoActiveArraySize: Rect? by lazy {
        cameraCharacteristics[CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE]
    }

    override val maxDigitalZoom: Float by lazy {
        cameraCharacteristics[CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM] ?: 1.0f
    }

    override val flashSupported: Boolean by lazy {
        cameraCharacteristics[CameraCharacteristics.FLASH_INFO_AVAILABLE] ?: false
    }

    override val focalLengths: FloatArray by lazy {
        cameraCharacteristics[CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS] ?: floatArrayOf()
    }

    /**
     * Gives the horizontal and then the vertical angle in degrees as 2·atan(size / (2·focal)),
     * using the first focal length. For example, a 6.4 mm sensor width with a 4.0 mm focal length
     * gives 2·atan(0.8) ≈ 77.3°.
     */
    override val fov: DoubleArray by lazy {
        val physicalSize = cameraCharacteristics[CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE] ?: SizeF(0f, 0f)
        doubleArrayOf(
            Math.toDegrees(
                Math.atan(
                    physicalSize.width / (focalLengths[0] * 2.0)
                ) * 2.0
            ), Math.toDegrees(Math.atan(physicalSize.height / (focalLengths[0] * 2.0)) * 2.0)
        )
    }

    override val cameraSensorOrientation: Int by lazy {
        cameraCharacteristics[CameraCharacteristics.SENSOR_ORIENTATION] ?: 0
    }

    /**
     * Computed once on first read and cached. The final fallback to 0 applies only if the cache is
     * still null.
     */
    override val normalizedCameraSensorOrientation: Int
        get() {
            if (cachedNormalizedSensorOrientation == null) {
                cachedNormalizedSensorOrientation = OrientationUtils.fromAngle(cameraSensorOrientation)
            }
            return cachedNormalizedSensorOrientation ?: 0
        }

    override val sensorSensitivityRange: Range<Int> by lazy {
        cameraCharacteristics[CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE] ?: Range<Int>(
            0,
            0
        )
    }

    override val sensorExposureTimeRange: Range<Long> by lazy {
        cameraCharacteristics[CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE] ?: Range(
            0L,
            0L
        )
    }

    /**
     * Picks the range with the largest lower+upper sum whose upper bound does not exceed
     * maxAllowedFps, and ties keep the earlier range. For [15,30], [30,30] and [30,60] with a cap
     * of 30, the result is [30,30] (sum 60). With a cap of 60 it is [30,60]. If no range
     * qualifies, the result is Range(0, 0).
     */
    override val maxAvailableFPS: Range<Int> by lazy {
        var bestRange = Range(0, 0)
        cameraCharacteristics[CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES]?.forEach {
            if (it.upper + it.lower > bestRange.lower + bestRange.upper) {
                if (it.upper <= maxAllowedFps) {
                    bestRange = it
                }
            }
        }
        bestRange
    }

    override val supportedHardwareLevel: Int by lazy {
        cameraCharacteristics[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL] ?: 0
    }

    override val supportDepthOutput: Boolean by lazy {
        // Each capability flag is true only when the array is present and contains the constant.
        // An absent array gives false.
        cameraCharacteristics[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES]?.any {
            it == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT
        } == true
    }

    override val supportsManualControl: Boolean by lazy {
        cameraCharacteristics[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES]?.any {
            it == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR
        } == true
    }

    /**
     * Needs more than one advertised AF mode, so a camera listing a single mode reports no
     * autofocus.
     */
    override val supportsAutoFocus: Boolean by lazy {
        cameraCharacteristics[CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES]?.let { afModes ->
            afModes.size > 1
        } == true
    }

    override val supportsAWB: Boolean by lazy {
        cameraCharacteristics[CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES]
            ?.any { awbModes ->
                awbModes == CameraCharacteristics.CONTROL_AWB_MODE_AUTO
            } == true
    }

    /**
     * Re-read from the characteristics on every access rather than cached. Below API 28 it is
     * always empty.
     */
    override val physicalCameraIds: Set<String> get() = if (SDK_INT >= Build.VERSION_CODES.P) cameraCharacteristics.physicalCameraIds else emptySet()
    override val isLogicalCamera: Boolean by lazy {
        if (SDK_INT >= Build.VERSION_CODES.P) {
            cameraCharacteristics[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES]
                ?.any { it == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA } == true
        } else {
            false
        }
    }

    // Placed after all properties so the maps and lazy delegates exist before init() uses them
    init {
        // An exception thrown from the key checks propagates out of both constructors, so no
        // partly initialised instance is returned.
        init()
    }

    private fun logDeviceLevel() {
        // Reading supportedHardwareLevel here forces its lazy value during construction, which
        // fixes it to the characteristics present at that moment.
        val levelString = when (val level = supportedHardwareLevel) {
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "INFO_SUPPORTED_HARDWARE_LEVEL_FULL"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "INFO_SUPPORTED_HARDWARE_LEVEL_3"
            else -> "Unknown value: $level"
        }
        Log.i(TAG, "Device Level: $levelString")
    }

    companion object {
        private const val TAG = "Camera2CameraInfo"
        /**
         * Evaluated once, when the companion object initialises. Later changes in AuthManager do
         * not affect resolution filtering.
         */
        private val highResAuthorized = !AuthManager.getInstance().isFeatureDisabled("camera", "4k")

        /**
         * Read once from the SDK config, with a default of false. The flag sets the upper FPS cap
         * used by maxAvailableFPS to 60 when true and 30 otherwise.
         */
        private val maxAllowedFps: Int =
            if (FyuseSDK.getConfig().getBoolean("931f6c33858bfa0378b8ba1f2f5f9c59", false)) {
                60
            } else {
                30
            }

        private fun loadCameraCharacteristics(
            cameraManager: CameraManager,
            cameraId: String
        ): CameraCharacteristics {
            // Only CameraAccessException is wrapped. Other exceptions from
            // getCameraCharacteristics propagate unchanged.
            return try {
                cameraManager.getCameraCharacteristics(cameraId)
            } catch (e: CameraAccessException) {
                throw CameraInfoUnavailableException("Unable to retrieve info for camera $cameraId", e)
            }
        }
    }
}

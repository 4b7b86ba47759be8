package beltevik.vislib

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/**
 * Stand-in for the native recording logic of libvislib_jni (there is no .so): it keeps every
 * frame it is given, counts them, keeps the IMU samples and, when the recording stops, writes them
 * to the fyuse folder's motion.dat ("type timestamp values..." per line), writes its stabilization
 * data (isd_magic.dat, which the processing job reads) empty as it tracks nothing, and reports
 * success with the last gravity sample. It judges nothing: no motion hints, blur or validation results.
 * Registered for every test in robolectric.properties.
 */
@Implements(FyuseRecordingLogic::class)
class RecordingLogicStandIn {
    private var fyuseDir: String? = null
    private var storedFrames = 0
    private val samples = ArrayList<String>()
    private var gravity = doubleArrayOf(0.0, 0.0, 0.0)

    @Implementation
    fun create(
        recordingMode: Int, fyuseDir: String?, keepAllOriginalFrames: Boolean, skipProcessing: Boolean, frontCamera: Boolean,
        enableReverseTrack: Boolean, computeMotionInformation: Boolean, computeBlurScore: Boolean, validatorNames: Array<String>?,
        useGravity: Boolean, useUserAcceleration: Boolean, useMagneticField: Boolean,
    ): Long {
        this.fyuseDir = fyuseDir
        return 1L
    }

    @Implementation
    fun processFrameModel(nativeInstance: Long, frameModel: Long, relocVisual: Boolean) = FyuseRecordingLogic.ProcessFrameResult().apply {
        status = FyuseRecordingLogic.ProcessFrameResult.Status.SUCCESS
        frame_dropping_information = FrameDroppingInformation().apply {
            store_frame = true
            stored_frame_counter = ++storedFrames
            frame_was_valid = true
        }
        validation_results = emptyArray()
        blur_information = BlurInformation()
    }

    @Implementation
    fun processIMU(nativeInstance: Long, type: Int, timestamp: Double, data: DoubleArray) = FyuseRecordingLogic.ProcessIMUResult().apply {
        synchronized(samples) { samples.add("$type $timestamp ${data.joinToString(" ")}") }
        if (type == SensorEvent.Type.GRAVITY.ordinal) gravity = data
        status = FyuseRecordingLogic.ProcessIMUResult.Status.SUCCESS
        rotation_status = RotationStatus()
    }

    @Implementation
    fun stopRecording(nativeInstance: Long) = FyuseRecordingLogic.StopRecordingResult().apply {
        status = try {
            File(fyuseDir, "motion.dat").writeText(synchronized(samples) { samples.joinToString("\n") })
            File(fyuseDir, "isd_magic.dat").writeBytes(ByteArray(0))
            FyuseRecordingLogic.StopRecordingResult.Status.SUCCESS
        } catch (e: Exception) {
            FyuseRecordingLogic.StopRecordingResult.Status.FAILURE_WRITE_TO_MOTION_DATA_FILE
        }
        convexity = Convexity.CONVEX
        gravity_x = gravity.getOrElse(0) { 0.0 }
        gravity_y = gravity.getOrElse(1) { 0.0 }
        blur_score_mode = BlurScoreMode.NONE
    }
}

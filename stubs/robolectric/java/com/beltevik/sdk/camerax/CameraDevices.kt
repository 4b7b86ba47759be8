package com.beltevik.sdk.camerax

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.beltevik.sdk.camerax.camera2.setup
import com.beltevik.sdk.camerax.display.DirectTextureViewDisplay
import com.beltevik.sdk.camerax.usecase.UseCase
import com.beltevik.sdk.common.ext.Size
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraMetadataNative
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.RggbChannelVector
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.SizeF
import android.view.Surface
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowCaptureResult
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.Deflater
import java.util.zip.Inflater
import javax.imageio.ImageIO

/**
 * Stand-in for the camera, its frames, the motion sensors and the H.264 codec (devices): Robolectric's
 * shadows with a back camera and its characteristics, a capture session that draws a frame into every
 * target surface of a request and reports its result with the frame's timestamp, image planes holding
 * the frame's bytes (a JPEG for JPEG readers) and an H.264 encoder and decoder in the codec list that
 * code each frame losslessly (deflate). The camera's shadows are registered for every test
 * (robolectric.properties); [install] sets the camera and codecs up (the start does it too).
 */
object CameraDevices {
    const val FRAME_NS = 33_333_333L
    private var clock = 0L
    /** Timestamps of the frames drawn into each surface, taken in order by the image reader. */
    private val pending = ConcurrentHashMap<Surface, ConcurrentLinkedQueue<Long>>()
    private val sessions = CopyOnWriteArrayList<FrameSession>()
    /** Single captures get lost (no image, no result) while set. */
    @Volatile
    var dropCaptures = false
    /** Capture requests the sessions received (repeating and single), in order. */
    val requests = CopyOnWriteArrayList<CaptureRequest>()

    fun install(context: Context) {
        clock = 0L
        dropCaptures = false
        pending.clear()
        sessions.clear()
        requests.clear()
        val manager = context.getSystemService(CameraManager::class.java)
        shadowOf(manager).addCamera("0", backCamera())
        sensors = context.getSystemService(SensorManager::class.java)
        imu = listOf(
            Sensor.TYPE_ACCELEROMETER to floatArrayOf(0f, 9.81f, 0f), Sensor.TYPE_GYROSCOPE to floatArrayOf(0f, 0.1f, 0f),
            Sensor.TYPE_GRAVITY to floatArrayOf(0f, 9.81f, 0f), Sensor.TYPE_MAGNETIC_FIELD to floatArrayOf(20f, 0f, -40f),
        ).map { (type, values) -> ShadowSensor.newInstance(type).also { shadowOf(sensors).addSensor(it) } to values }
        val levels = intArrayOf(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileBaseline)
            .map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel51 } }.toTypedArray()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.encoder").setIsEncoder(true)
            .setIsHardwareAccelerated(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 3840, 2160)).setIsEncoder(true).setProfileLevels(levels)
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                .build()).build())
        // made by type (video) or by the codec list's name (fyuse); the decoder by type (processing)
        ShadowMediaCodec.addEncoder("video/avc", losslessEncoder)
        ShadowMediaCodec.addEncoder("c2.test.avc.encoder", losslessEncoder)
        ShadowMediaCodec.addDecoder("video/avc", losslessDecoder)
    }

    /** The H.264 codec's coding: each frame deflated on its own (lossless), as small as a coded frame is. */
    private val losslessEncoder = ShadowMediaCodec.CodecConfig(1 shl 22, 1 shl 22) { input, output ->
        if (input.hasRemaining()) Deflater(Deflater.BEST_SPEED).run { setInput(input); finish(); while (!finished() && output.hasRemaining()) deflate(output); end() }
    }
    /**
     * Inflates what losslessEncoder deflated, frame by frame; it cannot read a real H.264 stream,
     * unlike a device's AVC decoder, and the encoder's output is likewise a deflate stream rather
     * than an H.264 bitstream.
     */
    private val losslessDecoder = ShadowMediaCodec.CodecConfig(1 shl 22, 1 shl 22) { input, output ->
        if (input.hasRemaining()) Inflater().run { setInput(input); while (!finished() && !needsInput() && output.hasRemaining()) inflate(output); end() }
    }

    fun backCamera(): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val camera = shadowOf(characteristics)
        camera.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        camera.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR))
        camera.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.2f))
        camera.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(5.6f, 4.2f))
        camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        camera.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(100, 3200))
        camera.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(100_000L, 200_000_000L))
        camera.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        camera.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
        camera.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, android.util.Rational(1, 6))
        camera.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(
            CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
        camera.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO))
        camera.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
        camera.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
        camera.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1)
        camera.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        camera.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams(
            listOf(1920 to 1080, 1280 to 720, 1440 to 1080, 960 to 720, 640 to 480)))
        return characteristics
    }

    /** YUV, JPEG (BLOB) and preview (implementation-defined) outputs at each size, 30 fps. */
    private fun streams(sizes: List<Pair<Int, Int>>): StreamConfigurationMap {
        val formats = intArrayOf(0x23 /* YUV_420_888 */, 0x21 /* BLOB */, 0x22 /* IMPLEMENTATION_DEFINED */)
        val configs = formats.flatMap { f -> sizes.map { (w, h) -> StreamConfiguration(f, w, h, false) } }.toTypedArray()
        val durations = formats.flatMap { f -> sizes.map { (w, h) -> StreamConfigurationDuration(f, w, h, FRAME_NS) } }.toTypedArray()
        val stalls = formats.flatMap { f -> sizes.map { (w, h) -> StreamConfigurationDuration(f, w, h, 0L) } }.toTypedArray()
        return StreamConfigurationMap(configs, durations, stalls, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, false)
    }

    /** A lifecycle the test moves, as an activity's would move. */
    class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.CREATED }
        override fun getLifecycle(): Lifecycle = registry
    }

    /** Binds the use case on a started lifecycle with a 1280x720 preview and waits for the session. */
    fun <S : CameraSource, F : Fabric> start(context: Context, useCase: UseCase<S, F>): Pair<BeltevikCameraX<UseCase<S, F>>, Owner> {
        install(context)
        val owner = Owner()
        val camera = BeltevikCameraX.bind<UseCase<S, F>, S, F>(owner.lifecycle, useCase)
        val display = DirectTextureViewDisplay(TextureView(context), Size(1280, 720))
        display.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)
        camera.setup(display)
        owner.registry.currentState = Lifecycle.State.STARTED
        check(await { sessions.any { it.repeating != null } }) { "no capture session" }
        return camera to owner
    }

    fun openSessions(): List<FrameSession> = sessions.toList()

    private var sensors: SensorManager? = null
    private var imu: List<Pair<Sensor, FloatArray>> = emptyList()

    /**
     * One frame for every open session with a repeating request (as the sensor would, at 30 fps),
     * and a sample of each motion sensor at its time.
     */
    fun frame() {
        sessions.forEach { it.repeating?.let { (requests, callback, handler) -> requests.forEach { r -> it.deliver(r, callback, handler) } } }
        val timestamp = synchronized(CameraDevices) { clock }
        imu.forEach { (sensor, values) ->
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestamp).build(), sensor)
        }
    }

    /** Runs the main looper and waits for the camera threads until [done] holds (or the time is up). */
    fun await(timeoutMs: Long = 20000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    /** The session's requests produce frames and results; single captures produce one each. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    class FrameSession : ShadowCameraCaptureSessionImpl() {
        @RealObject
        lateinit var session: CameraCaptureSessionImpl
        @Volatile
        private var afLocked = false
        @Volatile
        var repeating: Triple<List<CaptureRequest>, CameraCaptureSession.CaptureCallback?, Handler?>? = null

        init {
            sessions.add(this)
        }

        @Implementation
        override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            return setRepeatingBurst(listOf(request), callback, handler)
        }

        @Implementation
        fun setRepeatingBurst(requests: List<CaptureRequest>, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            repeating = Triple(requests, callback, handler)
            CameraDevices.requests.addAll(requests)
            // Every call returns sequence id 1, whereas a real session returns a new sequence id
            // for each request or burst.
            return 1
        }

        @Implementation
        override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            CameraDevices.requests.add(request)
            if (!dropCaptures) deliver(request, callback, handler)
            return 1
        }

        @Implementation
        fun captureBurst(requests: List<CaptureRequest>, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            requests.forEach { capture(it, callback, handler) }
            return 1
        }

        @Implementation
        fun stopRepeating() {
            repeating = null
        }

        /**
         * Empty in this stub: a repeating request stays set and frame() keeps delivering it,
         * whereas the real abortCaptures also clears the repeating request.
         */
        @Implementation
        fun abortCaptures() {}

        @Implementation
        override fun close() {
            repeating = null
            sessions.remove(this)
            super.close()
        }

        /** Frames and results go out in the order of their timestamps, as a sensor's do. */
        fun deliver(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?) = synchronized(CameraDevices) {
            clock += FRAME_NS
            val timestamp = clock
            request.targets.forEach { surface ->
                if (!surface.isValid) return@forEach
                pending.getOrPut(surface) { ConcurrentLinkedQueue() }.add(timestamp)
                try {
                    surface.unlockCanvasAndPost(surface.lockCanvas(null))
                } catch (e: Exception) {
                    pending[surface]?.remove(timestamp)
                }
            }
            callback ?: return@synchronized
            val result = ReflectionHelpers.callConstructor(TotalCaptureResult::class.java,
                ReflectionHelpers.ClassParameter.from(CameraMetadataNative::class.java, CameraMetadataNative()),
                ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 0))
            ReflectionHelpers.setField(CaptureResult::class.java, result, "mRequest", request)
            val values = Shadow.extract<ShadowCaptureResult>(result)
            values.set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            values.set(CaptureResult.SENSOR_EXPOSURE_TIME, 10_000_000L)
            values.set(CaptureResult.SENSOR_SENSITIVITY, 100)
            values.set(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW, 10_000_000L)
            values.set(CaptureResult.LENS_FOCAL_LENGTH, 4.2f)
            values.set(CaptureResult.CONTROL_AF_MODE, request.get(CaptureRequest.CONTROL_AF_MODE) ?: CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            // AF scans on a trigger and stays locked until cancelled
            values.set(CaptureResult.CONTROL_AF_STATE, when (request.get(CaptureRequest.CONTROL_AF_TRIGGER)) {
                CameraMetadata.CONTROL_AF_TRIGGER_START -> CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN.also { afLocked = true }
                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL -> CameraMetadata.CONTROL_AF_STATE_INACTIVE.also { afLocked = false }
                else -> if (afLocked) CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED else CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED
            })
            values.set(CaptureResult.COLOR_CORRECTION_GAINS, request.get(CaptureRequest.COLOR_CORRECTION_GAINS) ?: RggbChannelVector(2f, 1f, 1f, 1.6f))
            values.set(CaptureResult.COLOR_CORRECTION_TRANSFORM, request.get(CaptureRequest.COLOR_CORRECTION_TRANSFORM)
                ?: ColorSpaceTransform(intArrayOf(1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1)))
            // AE and AWB report converged on every result, and exposure time, sensitivity and
            // rolling-shutter skew above are fixed values whatever the request sets, unlike the
            // results of a real camera.
            values.set(CaptureResult.CONTROL_AE_STATE, CameraMetadata.CONTROL_AE_STATE_CONVERGED)
            values.set(CaptureResult.CONTROL_AWB_STATE, CameraMetadata.CONTROL_AWB_STATE_CONVERGED)
            values.set(CaptureResult.FLASH_STATE, CameraMetadata.FLASH_STATE_READY)
            request.get(CaptureRequest.FLASH_MODE)?.let { values.set(CaptureResult.FLASH_MODE, it) }
            request.get(CaptureRequest.SCALER_CROP_REGION)?.let { values.set(CaptureResult.SCALER_CROP_REGION, it) }
            request.get(CaptureRequest.CONTROL_AWB_MODE)?.let { values.set(CaptureResult.CONTROL_AWB_MODE, it) }
            val post = handler ?: Handler(Looper.getMainLooper())
            post.post {
                callback.onCaptureStarted(session, request, timestamp, timestamp / FRAME_NS)
                callback.onCaptureCompleted(session, request, result)
            }
        }
    }

    /** The device keeps the audio restriction it is given. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    class FrameDevice : ShadowCameraDeviceImpl() {
        private var audioRestriction = 0

        @Implementation
        fun setCameraAudioRestriction(mode: Int) {
            audioRestriction = mode
        }

        @Implementation
        fun getCameraAudioRestriction(): Int = audioRestriction
    }

    /** The frames of a video the device's muxer wrote (so far), read with the device's extractor. */
    fun frames(video: File?): Int {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(video?.path ?: return 0)
            extractor.selectTrack(0)
            var count = 0
            while (extractor.sampleTime >= 0) { count++; extractor.advance() }
            count
        } catch (e: java.io.IOException) {
            0
        } finally {
            extractor.release()
        }
    }

    /** Images take the timestamps of the frames drawn into the reader's surface. */
    @Implements(ImageReader::class)
    class FrameReader : ShadowImageReader() {
        @RealObject
        lateinit var reader: ImageReader

        @Implementation
        override fun nativeImageSetup(image: Image): Int {
            val status = super.nativeImageSetup(image)
            pending[reader.surface]?.poll()?.let { ReflectionHelpers.setField(image, "mTimestamp", it) }
            return status
        }
    }

    /** An image's planes: a grey YUV 4:2:0 frame, or one JPEG plane. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage")
    class FrameImage : ShadowImageReader.ShadowSurfaceImage() {
        @RealObject
        lateinit var image: Image
        private var planes: Array<Image.Plane>? = null

        @Implementation
        fun getPlanes(): Array<Image.Plane> = planes ?: make().also { planes = it }

        private fun make(): Array<Image.Plane> {
            val w = image.width
            val h = image.height
            if (image.format == ImageFormat.JPEG) return arrayOf(Plane(w, 1, ByteBuffer.wrap(jpeg(w, h))))
            val y = ByteBuffer.allocateDirect(w * h).apply { while (hasRemaining()) put(0x80.toByte()); rewind() }
            val uv = { ByteBuffer.allocateDirect(w * h / 2 - 1).apply { while (hasRemaining()) put(0x80.toByte()); rewind() } }
            return arrayOf(Plane(w, 1, y), Plane(w, 2, uv()), Plane(w, 2, uv()))
        }
    }

    class Plane(private val row: Int, private val pixel: Int, private val buffer: ByteBuffer) : Image.Plane() {
        override fun getRowStride() = row
        override fun getPixelStride() = pixel
        override fun getBuffer() = buffer
    }

    /**
     * Encodes an all-black image of the given size, so every JPEG capture carries no picture
     * content, unlike a real camera's.
     */
    fun jpeg(w: Int, h: Int): ByteArray {
        val image = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}

package com.beltevik.sdk.processor

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import com.beltevik.sdk.common.ext.internal.FyuseDataManager
import com.beltevik.sdk.common.ext.internal.FyuseFileHelper
import com.beltevik.sdk.common.ext.internal.util.FyuseSetup
import com.beltevik.sdk.share.upload.SlicingProcessor
import beltevik.vislib.FyuseContainerType
import beltevik.vislib.FyuseSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Jobs 1 and 2 of processing and upload, on fyuses written by the SDK's FyuseDataManager. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ProcessingJobsTest.KeyFrameExtractor::class])
class ProcessingJobsTest {

    /** The device's extractor: every sample of a recorded video is a key frame. */
    @Implements(MediaExtractor::class)
    class KeyFrameExtractor : ShadowMediaExtractor() {
        @Implementation
        protected fun getSampleFlags(): Int = MediaCodec.BUFFER_FLAG_KEY_FRAME

        @Implementation
        protected fun getSampleTime(): Long = 0L
    }

    /** A fyuse folder written by FyuseDataManager: metadata, thumbnail, the given files, packed as type. */
    private fun fyuse(name: String, type: FyuseContainerType, files: Map<String, ByteArray>): File {
        val folder = File(RuntimeEnvironment.getApplication().filesDir, name).apply { mkdirs() }
        files.forEach { (file, bytes) -> File(folder, file).writeBytes(bytes) }
        val fyuse = FyuseSetup.create().apply {
            setNumberOfFrames(3)
            setEndFrame(2)
            setCameraSize(FyuseSize(1280, 720))
            setProcessedSize(FyuseSize(1280, 720))
        }
        FyuseDataManager(folder).use { manager ->
            manager.attachFyuse(fyuse)
            manager.saveThumbnail(Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }, fyuse)
            assertTrue(manager.saveAs(type))
        }
        // the device has room for the fyuse's workspace
        ShadowStatFs.registerStats(folder, 1 shl 20, 1 shl 20, 1 shl 20)
        return folder
    }

    /** Collects what a processing listener is told until it completes or fails. */
    private class Events : ProcessedImageListener.ProcessedImageListenerAdapter() {
        val seen = CopyOnWriteArrayList<String>()
        val done = CountDownLatch(1)
        override fun onDataAvailable(item: ProcessItem, manager: FyuseDataManager) { seen += "data" }
        override fun onProcessingStarted(item: ProcessItem, manager: FyuseDataManager) { seen += "started" }
        override fun onImageReady(item: ProcessItem, i: Int, mapped: Int, bitmap: Bitmap?, mat: Matrix?) { seen += "progress" }
        override fun onStateChanged(item: ProcessItem, state: Int) { seen += "slices $state" }
        override fun onFrameIndex(item: ProcessItem, frameIndex: Int) { seen += "slice $frameIndex" }
        override fun onProcessComplete(item: ProcessItem?) { seen += "complete"; done.countDown() }
        override fun onError(item: ProcessItem?, error: ProcessError) { seen += "error ${error.message}"; done.countDown() }
        fun await(): List<String> { assertTrue(seen.toString(), done.await(30, TimeUnit.SECONDS)); return seen.distinct() }
    }

    @Test
    fun prepareForViewingRunsTheProcessingJobAndWritesItsOutput() {
        // a recording: its video, the stabilization data and the motion samples
        val folder = fyuse("recorded", FyuseContainerType.RECORDED, mapOf("fyuse_raw.mp4" to ByteArray(64) { it.toByte() },
            "isd_magic.dat" to ByteArray(16), "motion.dat" to ByteArray(16)))
        val events = Events()

        FyuseProcessor.getInstance().prepareForViewing(folder, events)

        // vislib's job (the stand-in) keeps the three frames; the stabilizer then renders frames with
        // GL and an encoder, which this device lacks, so no frame is stabilized and no image reported
        assertEquals(listOf("data", "complete"), events.await())
        // the job's output (frame offsets, tweening data) is written into the fyuse folder
        assertEquals(12L, File(folder, "offsets.dat").length())
        assertTrue(File(folder, "tween.magic").isFile)
        assertEquals(FyuseContainerType.RECORDED, FyuseFileHelper.getContainerType(folder))
    }

    @Test
    fun prepareForUploadWritesTheSlicesIntoTheFyuseFolder() {
        val video = ByteArray(4000) { (it * 7).toByte() }
        val folder = fyuse("stabilized", FyuseContainerType.SEQ_STABILIZED, mapOf("fyuse_stabilized.mp4" to video))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(folder, "fyuse_stabilized.mp4").absolutePath),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), video)
        val events = Events()

        SlicingProcessor.prepareForUpload(folder, events)

        // one slice of the three frames, cut from the stabilized video: the device's muxer wrote its one sample
        assertEquals(listOf("started", "slices 1", "progress", "slice 0", "complete"), events.await())
        assertEquals(video.size.toLong(), File(folder, "fyuse_h264_slice0.mp4").length())
    }
}

package com.beltevik.sdk.processor

import android.graphics.Bitmap
import android.graphics.Matrix
import com.beltevik.sdk.camerax.CameraDevices
import com.beltevik.sdk.camerax.controls.FyuseCaptureControl
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.model.CaptureEvent.CaptureStatus
import com.beltevik.sdk.camerax.usecase.FyuseUseCase
import com.beltevik.sdk.common.ext.internal.FyuseDataManager
import com.beltevik.sdk.common.ext.internal.FyuseDataSource
import com.beltevik.sdk.common.ext.internal.FyuseFileHelper
import com.beltevik.sdk.common.ext.internal.LocalDataManager
import com.beltevik.sdk.common.internal.DataSource2
import com.beltevik.sdk.share.upload.SlicingProcessor
import com.beltevik.sdk.viewer.FyuseViewer
import com.beltevik.sdk.viewer.ext.localfyuse.target.FyuseFileTarget
import beltevik.vislib.FyuseContainerType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Jobs 1 and 2 of processing and upload, on a capture the SDK recorded (FyuseCaptureControl). */
@RunWith(RobolectricTestRunner::class)
class ProcessingJobsTest {

    /** A capture of the device's camera: recorded into its folder until its video holds 8 frames, then stopped. */
    private fun recorded(): File {
        val app = RuntimeEnvironment.getApplication()
        val (camera, _) = CameraDevices.start(app, FyuseUseCase)
        val control = camera.requireControl<FyuseCaptureControl>()
        val statuses = CopyOnWriteArrayList<CaptureStatus>()
        control.recordingListener = { if (it is CameraRecordingEvent.CaptureEvent) statuses.add(it.event.captureStatus) }
        val folder = File(app.filesDir, "recorded").apply { mkdirs() }
        val video = File(folder, "fyuse_raw.mp4")
        ShadowMediaMetadataRetriever.addFrame(video.absolutePath, 0, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
        control.startCapture(folder)
        assertTrue(CameraDevices.await { CameraDevices.frame(); CameraDevices.frames(video) >= 8 })
        control.stopCapture()
        assertTrue(CameraDevices.await(10000) { CaptureStatus.CAPTURE_COMPLETED in statuses })
        // the device has room for the fyuse's workspace
        ShadowStatFs.registerStats(folder, 1 shl 20, 1 shl 20, 1 shl 20)
        return folder
    }

    /** Collects what a processing listener is told until it completes or fails. */
    private class Events : ProcessedImageListener.ProcessedImageListenerAdapter() {
        val seen = CopyOnWriteArrayList<String>()
        val images = CopyOnWriteArrayList<Bitmap>()
        override fun onDataAvailable(item: ProcessItem, manager: FyuseDataManager) { seen += "data" }
        override fun onProcessingStarted(item: ProcessItem, manager: FyuseDataManager) { seen += "started" }
        override fun onImageReady(item: ProcessItem, i: Int, mapped: Int, bitmap: Bitmap?, mat: Matrix?) {
            seen += "progress"
            bitmap?.let { images += it }
        }
        override fun onStateChanged(item: ProcessItem, state: Int) { seen += "slices $state" }
        override fun onFrameIndex(item: ProcessItem, frameIndex: Int) { seen += "slice" }
        override fun onProcessComplete(item: ProcessItem?) { seen += "complete" }
        override fun onError(item: ProcessItem?, error: ProcessError) { seen += "error ${error.message}" }
        fun await(): List<String> {
            assertTrue(seen.toString(), CameraDevices.await(60000) { seen.any { it == "complete" || it.startsWith("error") } })
            return seen.distinct()
        }
    }

    @Test
    fun prepareForViewingStabilizesARecordedCaptureThatLoadsAgainWithItsFrames() {
        val folder = recorded()
        val events = Events()

        // with preview images: every fifth frame of the stabilized capture reaches the listener
        FyuseProcessor.getInstance().prepareForViewing(folder, events, true)

        // vislib's job (the stand-in) keeps every frame; the stabilizer renders each into the encoder
        assertEquals(listOf("data", "progress", "complete"), events.await())
        assertTrue(events.images.isNotEmpty())
        assertEquals(FyuseContainerType.SEQ_STABILIZED, FyuseFileHelper.getContainerType(folder))
        assertTrue(CameraDevices.frames(File(folder, "fyuse_stabilized.mp4")) >= 8)

        // loaded again, the viewer gets the stabilized video's frames (packed here into a copy)
        val copy = File(folder.parentFile, "copy/fyuse.fyu")
        val packed = CopyOnWriteArrayList<Any>()
        FyuseViewer.with(RuntimeEnvironment.getApplication()).load(folder).into(FyuseFileTarget(copy).apply {
            listener = object : FyuseFileTarget.Listener {
                override fun onFailed(exception: Exception) { packed += exception }
                override fun onSuccess(targetFile: File) { packed += targetFile }
            }
        })
        assertTrue(CameraDevices.await(60000) { packed.isNotEmpty() })
        assertEquals(listOf(copy), packed)
        val frames = FyuseDataSource(copy, LocalDataManager(copy).bundle)
        assertTrue(frames.open(DataSource2.AccessMode.READ_ONLY, DataSource2.LockMode.NONE))
        assertEquals(CameraDevices.frames(File(folder, "fyuse_stabilized.mp4")), frames.frameCount)
    }

    @Test
    fun prepareForUploadSlicesARecordedCapture() {
        val folder = recorded()
        val events = Events()

        // at a lower quality, the slices are encoded again from the stabilized video's frames
        SlicingProcessor.prepareForUpload(folder, events, FyuseQuality.QUALITY_SD)

        // processed, then cut into slices in the fyuse folder
        assertEquals(listOf("started", "slices 1", "progress", "slice", "complete"), events.await())
        assertEquals(CameraDevices.frames(File(folder, "fyuse_stabilized.mp4")), CameraDevices.frames(File(folder, "fyuse_h264_slice0.mp4")))
    }
}

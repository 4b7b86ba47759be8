/*
 * Cuts the stabilized video of an upload into one MP4 file per slice by copying compressed samples
 * from a MediaExtractor into a MediaMuxer, with no decoding. process walks the slices in index
 * order, asks the UploadDataManager for each destination file, calls muxSlice and then reports
 * onSliceDone. muxSlice can move a boundary key frame into the next slice through
 * pendingStartFrame, so slices must be muxed in order on one instance. A slice with no key frame,
 * an exception, or a stop through close ends the run with -1.
 */
package com.beltevik.sdk.share.upload

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.SparseIntArray
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import app.concurrent.pool.ByteBufferPool
import beltevik.vislib.FyuseSlice
import beltevik.vislib.FyuseSliceVec
import java.io.File
import java.nio.ByteBuffer

/**
 *
 * Upload job consuming user-defined slices in [FyuseSlicer] class and returning temporary [File]s
 * containing data ready for upload.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal open class SliceMuxer(
    private val dataManager: UploadDataManager,
    private val slices: FyuseSliceVec,
    private var callback: FyuseSlicer.SliceCallback

) : AbstractUploadJob() {

    companion object {
        private const val TAG = "SLNew"
        const val SLICE_FAILED = 0
        const val SLICE_SUCCESS = 1
    }

    /**
     * Frame total used for progress and for the final length check, taken from the last slice's
     * end. For example, a last end_frame of 89 gives 90, and no slices gives 0.
     */
    private val totalFrames = if (sliceCount > 0) slices[sliceCount - 1].end_frame + 1 else 0

    override suspend fun process(): Int {

        for (index in 0 until sliceCount) {
            // Checked between slices, so close() stops the run before the next slice file is
            // created.
            if (!isRunning()) return -1

            val slice = slices[index]

            val sliceFile = dataManager.createSliceFile(index)
            try {
                // A 0 from muxSlice (no key frame in range) aborts the whole run, and so does any
                // exception from the extractor or muxer.
                if (muxSlice(dataManager.stabilizedFile, sliceFile, slice) == 0) return -1
            } catch (e: Exception) {
                e.printStackTrace()
                return -1
            }

            callback.onSliceDone(index)
        }

        return if (isRunning()) 1 else -1
    }

    private var pendingStartFrame = 0

    /**
     * @param source cache's stabilized video source
     * @param destination slice result in temporary cache directory
     * @param slice information
     * @return 0 if no key frame was found in the slice range, 1 otherwise
     */
    open fun muxSlice(source: File, destination: File, slice: FyuseSlice): Int {
        // A previous slice ended one frame early to hand its closing key frame to this slice. A
        // value of 0 means nothing is pending.
        if (pendingStartFrame > 0) {
            // set the pending start frame
            slice.start_frame = pendingStartFrame
            pendingStartFrame = 0
        }

        // Both bounds are inclusive sample indices, compared with sampleIndex below.
        val startMs = slice.start_frame
        val endMs = slice.end_frame

        val extractor = MediaExtractor()
        extractor.setDataSource(source.absolutePath)
        val trackCount = extractor.trackCount
        val muxer = createMuxer(destination.absolutePath)

        val track = SparseIntArray(trackCount)
        var width = 0
        var height = 0

        // Every track is selected and added to the muxer, so sampleIndex counts the samples of all
        // tracks in extractor order.
        for (i in 0 until trackCount) {
            extractor.selectTrack(i)
            // Extract and configure muxer for the selected track as well.
            val format = extractor.getTrackFormat(i)
            val type = format.getString(MediaFormat.KEY_MIME)
            if (type != null && type.startsWith("video")) {
                width = format.getInteger(MediaFormat.KEY_WIDTH)
                height = format.getInteger(MediaFormat.KEY_HEIGHT)

                // Bitrate scales with pixel count. For 1920x1080 it is 1920*1080*15*0.3 =
                // 9,331,200 for AVC and 6,220,800 for HEVC; the format is then tagged as 15 fps,
                // with a one-second I-frame interval and constant bitrate.
                val bitrate: Int = if (type == MediaFormat.MIMETYPE_VIDEO_HEVC) {
                    estimateHevcBitrate(width, height)
                } else {
                    estimateAvcBitrate(width, height)
                }

                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                format.setFloat(MediaFormat.KEY_FRAME_RATE, 15f)
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
            }
            // Maps the extractor's track index to the muxer's track index, for writeSampleData.
            track.put(i, muxer.addTrack(format))
        }

        // The muxer must start after every addTrack call and before the first writeSampleData.
        muxer.start()

        // Pooled buffer sized width*height from the video track; it goes back to the pool in the
        // finally block.
        val buffer = ByteBufferPool.INSTANCE.acquire(width * height)
        val info = MediaCodec.BufferInfo()

        // eos
        var sawEOS = false

        // key frames seen in the slice range
        var keyFrameCount = 0

        // current sample index
        var sampleIndex = 0

        try {
        // The extractor always starts at the first sample, so samples before startMs are read and
        // skipped. The loop ends after endMs, at end of stream, or when the job stops.
        while (isRunning() && !sawEOS && sampleIndex <= endMs) {
            // read the sample data into the ByteBuffer.
            info.offset = 100
            info.size = extractor.readSampleData(buffer, info.offset)

            // A negative size from readSampleData marks end of stream.
            if (info.size < 0) {
                info.size = 0
                sawEOS = true
            } else {
                info.presentationTimeUs = extractor.sampleTime
                info.flags = extractor.sampleFlags

                val index = extractor.sampleTrackIndex

                if (sampleIndex >= startMs) {
                    val isKeyFrame = (extractor.sampleFlags and MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0

                    // A key frame exactly on the end bound of a slice that is not the last one is
                    // not written. Instead the slice end moves back by one and the next slice
                    // starts at that frame; for example, slice 0..30 with a key frame at 30
                    // becomes 0..29, and the next slice begins at 30.
                    if (isKeyFrame && sampleIndex == endMs && !isLastSlice(slice)) {
                        pendingStartFrame = sampleIndex
                        slice.end_frame = sampleIndex - 1
                    } else {
                        if (isKeyFrame) keyFrameCount ++
                        muxer.writeSampleData(track.get(index), buffer, info)

                        // Progress is reported against the frame total of the whole fyuse, not of
                        // this slice.
                        if (isRunning()) callback.onSliceProgress(sampleIndex, totalFrames)
                    }
                }
                extractor.advance()
                sampleIndex++
            }
        }

        } finally {
            // The pooled buffer, the extractor and the muxer are released even when reading or
            // writing throws.
            releaseBuffer(buffer)
            extractor.release()
            stopAndRelease(muxer)
        }

        if (sawEOS) DLog.d(TAG, "Exit because sawEOS at $sampleIndex")
        if (!isRunning()) DLog.d(TAG, "Exit because not running at $sampleIndex")

        // Only logs: a stream shorter than the slice still returns 1 if a key frame was written.
        if(sampleIndex <= slice.end_frame) {
            DLog.e(TAG, "Sl should be end in ${slice.end_frame}, but is ${sampleIndex - 1}")
        }

        if(totalFrames != sampleIndex) {
            DLog.e(TAG, "Sl should have total of $totalFrames, but has $sampleIndex")
        }

        // Returns 1 when at least one key frame was written; process treats 0 as failure.
        return if (keyFrameCount <= 0) 0 else 1
    }

    /**
     *
     * Creates MP4 muxer from [outputFile] path.
     */
    internal fun createMuxer(outputFile: String) =
        MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

    /**
     * The last slice keeps its closing key frame, since no later slice could take it.
     */
    private fun isLastSlice(slice: FyuseSlice) = slice.index == (sliceCount - 1)

    fun setCallback(callback: FyuseSlicer.SliceCallback) {
        this.callback = callback
    }

    fun getCallback(): FyuseSlicer.SliceCallback = callback

    private val sliceCount get() = slices.size().toInt()

    /**
     * Synchronized on the job, and release runs even if stop throws.
     */
    private fun stopAndRelease(muxer: MediaMuxer) {
        synchronized(this) {
            try {
                muxer.stop()
            } finally {
                muxer.release()
            }
        }
    }

    private fun releaseBuffer(buffer: ByteBuffer) {
        ByteBufferPool.INSTANCE.release(buffer)
    }
}

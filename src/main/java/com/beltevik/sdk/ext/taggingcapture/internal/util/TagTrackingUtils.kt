/*
 * Tracks a tapped point through the frames of a fyuse file and returns where it lands in each
 * frame. It loads the bundle and primes a VisualTaggingWrapper, either from processed data or, for
 * raw captures, from the viewer's cache. It then seeds the wrapper at the chosen frame and
 * normalized position, runs processing and reads back one location per frame in a window around
 * the seed. All of this runs on the IO dispatcher. The result pairs a Tag anchored at the seed
 * frame with its trackers, or is null when raw preparation throws or too few frames track.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.util

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.ext.internal.FyuseFileHelper
import com.beltevik.sdk.common.ext.internal.LocalDataManager
import com.beltevik.sdk.common.internal.coroutines.UdiUtil
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagTracker
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.viewer.FyuseViewer
import com.beltevik.sdk.viewer.Quality
import beltevik.vislib.FyuseContainerType
import beltevik.vislib.VisualTaggingWrapper
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal object TagTrackingUtils {

    private const val TAG = "TrackerTask"

    /**
     * Caps the trackers in one result; it equals twice the 70-frame search radius.
     */
    const val MAX_TAGS = 140

    /**
     * x and y are divided by the camera size, so they must be in that pixel space, and frame must
     * be a valid frame index.
     */
    suspend fun trackTags(fyuseFile: File, frame: Int, x: Float, y: Float): TagWithData? {
        return withContext(Dispatchers.IO) {
            DLog.debug(TAG, "Start querying")
            val fyuseFilePath = fyuseFile.absolutePath
            val containerFyuse = FyuseFileHelper.loadBundle(fyuseFile)
            val fyuse = containerFyuse.fyuse
            // Normalizes the tap to a ratio, e.g. x = 540 with width 1080 gives 0.5.
            val frameWidthRatio = (x * 1.0 / fyuse.cameraSize.width).toFloat()
            val frameHeightRatio = (y * 1.0 / fyuse.cameraSize.height).toFloat()
            val visualTaggingWrapper = VisualTaggingWrapper()
            // For raw containers, data is loaded only when a viewer exists and has a cached path
            // for the udi; otherwise processing runs on an unloaded wrapper.
            if (containerFyuse.containerType == FyuseContainerType.PROCESSED) {
                visualTaggingWrapper.loadData(
                    fyuse,
                    fyuseFilePath,
                    fyuse.cameraSize.width.toInt(),
                    fyuse.cameraSize.height.toInt()
                )
            } else {
                //RAW fyuse
                FyuseViewer.get(FyuseSDK.getContext())?.let { fyuseViewer ->
                    try {
                        val localDataManager = LocalDataManager(File(fyuseFilePath))
                        val bundle = localDataManager.bundle
                        val cachedDataPath =
                            fyuseViewer.getCachedDataPath(
                                UdiUtil.getThirdPart(
                                    bundle.fyuse.udi
                                )
                            )
                        if (cachedDataPath != null) {
                            visualTaggingWrapper.loadDataFromCache(
                                fyuse,
                                fyuseFilePath,
                                cachedDataPath,
                                Quality.HIGH_RES.getWidth(fyuse.cameraSize.width.toInt(), fyuse.cameraSize.height.toInt()),
                                Quality.HIGH_RES.getHeight(fyuse.cameraSize.width.toInt(), fyuse.cameraSize.height.toInt())
                            )
                        }
                    } catch (e: Exception) {
                        // A failure while preparing raw data releases the wrapper and ends the
                        // whole call with null.
                        DLog.warn(TAG, "Failed to prepare fyuse for tag placement")
                        visualTaggingWrapper.release()
                        return@withContext null
                    }
                }
            }

            //trackTag
            val startFrame = max(0, (frame - 70))
            // Window is ±70 frames clamped to [0, frameCount), with the end exclusive: frame 10 of
            // 100 queries frames 0 through 79.
            val endFrame = min(fyuse.frameCount, (frame + 70))
            DLog.debug(
                TAG,
                "Querying tags in-between: $startFrame-$endFrame from total frames: ${fyuse.frameCount}"
            )
            visualTaggingWrapper.setSeed(frame, frameWidthRatio, frameHeightRatio)
            // Matches the 70-frame radius used for the query window.
            visualTaggingWrapper.setFrameLimit(70)
            visualTaggingWrapper.runProcessing()
            val tagTrackers: MutableList<TagTracker> = mutableListOf()
            var validFrames = 0
            for (queryFrame in startFrame until endFrame) {
                val validX = FloatArray(1)
                val validY = FloatArray(1)
                visualTaggingWrapper.queryTagLocationAtIndex(queryFrame, validX, validY)
                var debugLogMessage = ""
                // A negative coordinate marks a frame with no location; such frames are logged and
                // skipped.
                if (validX[0] < 0 || validY[0] < 0) {
                    debugLogMessage = "Tag invalid for frame: $queryFrame"
                } else {
                    validFrames += 1
                    tagTrackers.add(TagTracker(queryFrame.toFloat(), validX[0], validY[0]))
                    debugLogMessage =
                        "TrackTag for: $queryFrame: ${validX[0]}/${validY[0]}"
                }
                DLog.debug(TAG, debugLogMessage)
                // The window spans at most 140 frames, so this break fires only when every frame
                // of a full window tracks.
                if (validFrames == MAX_TAGS) {
                    break
                }
            }
            val tag = Tag(referenceFrame = frame.toFloat())
            // Processing is cancelled and the wrapper released before returning; the wrapper is
            // not reused.
            visualTaggingWrapper.cancelProcessing()
            visualTaggingWrapper.release()
            DLog.debug(TAG, "Querying tags finished")
            // At least 5 tracked frames are required; with 4 valid frames the call returns null.
            if (tagTrackers.size >= 5) {
                TagWithData(tag, tagTrackers)
            } else {
                DLog.error(TAG, "Could not identify any valid tracker frame.")
                null
            }
        }
    }
}

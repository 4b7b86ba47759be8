/*
 * Turns a Fyuse produced by the native library into a Descriptor for local, non-remote content. It
 * chooses an id, copies the capture metadata into a new Magic, and attaches that Magic to the
 * descriptor. ProcessorWrapper.ProcessListener calls this once processing completes and hands the
 * result to FyuseData.updateDescriptor.
 */
package com.beltevik.sdk.viewer.ext.localfyuse.internal

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.internal.Descriptor
import com.beltevik.sdk.common.internal.Magic
import com.beltevik.sdk.common.internal.coroutines.UdiUtil
import beltevik.vislib.Fyuse
import kotlin.jvm.JvmStatic

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object DescriptorBuilder2 {

    @JvmStatic
    fun createDescriptor(filename: String, data: Fyuse): Descriptor {
        val descriptor = Descriptor()

        // The id is the third part of the unique device id when that part is non-null and
        // non-empty; otherwise it is the file name, so a missing id still yields a usable id.
        val udi = UdiUtil.getThirdPart(data.getUniqueDeviceId())
        descriptor.setId(
            if (udi != null && udi.isNotEmpty()) udi else filename,
        )

        val magic = Magic().apply {
            directionX = data.getDirectionX()
            directionY = data.getDirectionY()
            numProcessedFrames = data.getNumProcessedFrames()
            curvature = data.getCurvature()
            thumbnailIndex = data.getThumbnailIndex()
            setFrontCamera(if (data.isFrontCamera()) 1 else 0)
            setAndroid(true)

            stabilizationDataFrameOffset = data.getStabilizationDataFrameOffset()
            globalScale = data.getGlobalScale().toFloat()
            // Exactly one slice is recorded, covering frame 0 up to the raw end frame, whether or
            // not the loop is closed.
            slicesLength = 1
            addSlice(0, data.getEndFrame(), 0)
            // Loop-closed captures take their frame range from the loop-closed values. An end
            // frame of -1 means the last processed frame: with 120 processed frames and -1,
            // endFrame becomes 119.
            startFrame = if (data.isLoopClosed()) data.getLoopClosedStartFrame() else data.getStartFrame()
            val lastFrame = if (data.isLoopClosed()) data.getLoopClosedEndFrame() else data.getEndFrame()
            endFrame = if (lastFrame == -1) (data.getNumProcessedFrames() - 1) else lastFrame
            width = data.getSize().width.toInt()
            height = data.getSize().height.toInt()
            gravityX = data.getGravityX()
            gravityY = data.getGravityY()
            // Alternate rotation wins with mode 2. Otherwise the mode is 0 when exactly one of
            // "gravityX negative" and "front camera" holds. For example, gravityX -1 on the rear
            // camera gives 0, and gravityX -1 on the front camera gives 1.
            rotation_mode = when {
                data.isAlternateRotation() -> {
                    2
                }
                (data.getGravityX() < 0).xor(data.isFrontCamera()) -> {
                    0
                }
                else -> {
                    1
                }
            }
            cameraWidth = data.getCameraSize().width.toInt()
            cameraHeight = data.getCameraSize().height.toInt()
            isLoopClosed = data.isLoopClosed()
            loopClosedEndFrame = data.getLoopClosedEndFrame()
            deviceId = data.getDeviceId()
            uniqueDeviceId = data.getUniqueDeviceId()
        }

       descriptor.apply {
           setRemote(false)
           setMagic(magic)
       }

        return descriptor
    }

}

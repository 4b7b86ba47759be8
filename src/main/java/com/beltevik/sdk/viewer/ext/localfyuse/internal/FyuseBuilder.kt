/*
 * Rebuilds a native Fyuse from a Descriptor's Magic, roughly the reverse of DescriptorBuilder2. It
 * copies direction, frame counts, curvature, thumbnail, camera side, stabilization offset, sizes,
 * loop closure and gravity into an object from FyuseSetup.create().
 */
package com.beltevik.sdk.viewer.ext.localfyuse.internal

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.ext.internal.util.FyuseSetup
import com.beltevik.sdk.common.internal.Descriptor
import beltevik.vislib.Fyuse
import beltevik.vislib.FyuseSize
import kotlin.jvm.JvmStatic

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object FyuseBuilder {

    @JvmStatic
    fun toFyuse(descriptor: Descriptor): Fyuse {
        val fyuse = FyuseSetup.create()
        val magic = descriptor.getMagic()
        fyuse.setDirectionX(magic.getDirectionX())
        fyuse.setDirectionY(magic.getDirectionY())
        fyuse.setNumProcessedFrames(magic.getNumProcessedFrames())
        // The frame count is set from the processed count, so both counts are equal on the result.
        fyuse.setNumFrames(magic.getNumProcessedFrames())
        fyuse.setCurvature(magic.getCurvature())
        fyuse.setThumbnailIndex(magic.getThumbnailIndex())
        fyuse.setFrontCamera(magic.isFromFrontCamera())
        fyuse.setStabilizationDataFrameOffset(magic.getStabilizationDataFrameOffset())
        fyuse.setSize(FyuseSize(magic.getWidth(), magic.getHeight()))
        fyuse.setCameraSize(FyuseSize(magic.getCameraWidth(), magic.getCameraHeight()))
        fyuse.setLoopClosed(magic.isLoopClosed())
        fyuse.setLoopClosedEndFrame(magic.getLoopClosedEndFrame())
        // The start and end frames, slices, global scale, rotation mode and device ids in the
        // Magic are not carried over, so a round trip through DescriptorBuilder2 does not restore
        // them.
        fyuse.setGravityX(magic.getGravityX())
        fyuse.setGravityY(magic.getGravityY())
        return fyuse
    }

}

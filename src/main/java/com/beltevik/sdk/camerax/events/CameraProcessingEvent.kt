package com.beltevik.sdk.camerax.events

import com.beltevik.sdk.common.ext.internal.compute.pipeline.ARPipelineInterface
import proguard.KeepLib

/**
 * Camera processing events, e.g. registration of a new pipeline.
 */
@KeepLib
sealed class CameraProcessingEvent : BaseEvent() {
    /**
     * Timestamp of construction.
     */
    override val timestamp: Long = System.nanoTime()

    /**
     * Carries the pipeline to register; its timestamp is taken when this event is constructed.
     */
    @KeepLib
    class Register(val pipeline: ARPipelineInterface) : CameraProcessingEvent()
}

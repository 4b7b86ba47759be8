package com.beltevik.sdk.camerax.controls

import java.nio.ByteBuffer

import proguard.KeepLib

/**
 * computeListener is a suspend function, so it runs inside a coroutine. If it is null, no compute
 * callback is set.
 */
@KeepLib
interface ComputeControl : Control {
    /**
     * If set to true, flushes produced frames from the internal buffers during [ComputeCameraSource]
     * output processing to compute job.
     */
    var interceptingEnabled : Boolean

    /**
     * Compute listener is a suspendable method which implements the pure compute callback actions
     * from the [ComputeCameraSource] output buffer.
     */
    var computeListener : (suspend (output: ByteBuffer, index: Int, w: Int, h: Int) -> Unit)?
}

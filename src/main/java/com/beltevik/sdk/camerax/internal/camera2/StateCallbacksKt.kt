/*
 * Merges session state callbacks into one: a no-op for none, the sole element for one, otherwise a
 * composite.
 */
package com.beltevik.sdk.camerax.internal.camera2

import android.hardware.camera2.CameraCaptureSession

fun List<CameraCaptureSession.StateCallback>.combine(): CameraCaptureSession.StateCallback =
    when (size) {
        0 -> StateCallbackFactory.createNoOp()
        1 -> this[0]
        else -> StateCallbackFactory.CompositeStateCallback(this)
    }

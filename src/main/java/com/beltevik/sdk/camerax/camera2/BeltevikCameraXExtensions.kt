/*
 * Connects a camera's use case, fabric and source to a display surface. setup uses the display's
 * preview surface at once if there is one, or else waits for the ready callback. Both paths then
 * build a session config from the display, let the caller and the use case adjust it, and report
 * the sensor orientation before fabric and source are set up.
 */
package com.beltevik.sdk.camerax.camera2

import android.view.Surface

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.CameraSource
import com.beltevik.sdk.camerax.Fabric
import com.beltevik.sdk.camerax.BeltevikCameraX
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.display.DirectDisplay
import com.beltevik.sdk.camerax.display.Display
import com.beltevik.sdk.camerax.usecase.UseCase

import proguard.KeepLib

/**
 * Fabric gets the builder's output configs before build(); the source then gets the built session
 * config for the same camera.
 */
fun <U : UseCase<out CameraSource, out Fabric>> BeltevikCameraX<out U>.applySessionConfig(
    cameraInfo: CameraInfo,
    configBuilder: Camera2SessionConfig.Builder
) {
    // The cast is unchecked, and it passes the builder's own set rather than a copy.
    @Suppress("UNCHECKED_CAST")
    fabric.setup(cameraInfo, configBuilder.outputConfigs as MutableSet<OutputConfig>)
    (source as CameraSource).setup(cameraInfo, configBuilder.build())
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
@KeepLib
fun <U : UseCase<out CameraSource, out Fabric>> completeSetupWithSurface(
    cameraX: BeltevikCameraX<out U>,
    display: DirectDisplay,
    surface: Surface,
    init: Surface.() -> CameraInfo = { Camera2Factory.getBackCamera() },
    configureSession: (Camera2SessionConfig.Builder.() -> Unit)? = null
) {
    val configBuilder = Camera2SessionConfig.from(display = display)
    // The caller's changes are applied before the use case adjusts the builder below.
    configureSession?.invoke(configBuilder)
    // init runs with the surface as its receiver; by default it returns the back camera's info.
    with(display) { surface.init() }.also {
        cameraX.useCase?.configureSessionConfig(it, configBuilder)
        display.onCameraOrientationAvailable(it.cameraSensorOrientation)
        cameraX.applySessionConfig(it, configBuilder)
    }
}

@KeepLib
fun <U : UseCase<out CameraSource, out Fabric>> BeltevikCameraX<out U>.setup(
    display: DirectDisplay,
    init: Surface.() -> CameraInfo = { Camera2Factory.getBackCamera() },
    configureSession: (Camera2SessionConfig.Builder.() -> Unit)? = null
) {
    // If previewSurface is null, setup finishes later from the ready listener.
    display.previewSurface?.also {
        completeSetupWithSurface(this, display, it, init, configureSession)
    } ?: run { display.readyListener = object : Display.ReadyListener {
        override fun onDisplayReady(surface: Surface) {
            // this@setup is the BeltevikCameraX; plain this here would be the listener.
            completeSetupWithSurface(this@setup, display, surface, init, configureSession)
        }
    } }
}

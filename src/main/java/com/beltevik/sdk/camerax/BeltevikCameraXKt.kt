/*
 * Extension helpers on BeltevikCameraX that cast its fabric and source to the types the caller
 * expects. For camera use cases, they also hold back camera setup until a display surface exists:
 * the display helper sets a ready listener that builds the camera info and session config from the
 * surface and passes them to the source's setup.
 */
package com.beltevik.sdk.camerax

import android.view.Surface

import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.SessionConfig
import com.beltevik.sdk.camerax.display.Display
import com.beltevik.sdk.camerax.usecase.UseCase

import proguard.KeepLib

@KeepLib
inline fun <S : Source, reified F : Fabric> BeltevikCameraX<out UseCase<S, F>>.getFabric(): F =
    fabric as F

@KeepLib
inline fun <reified S : Source, F : Fabric> BeltevikCameraX<out UseCase<S, F>>.getSource(): S =
    source as S

@KeepLib
fun <U : UseCase<out CameraSource, out Fabric>> BeltevikCameraX<U>.display(
    display: Display,
    infoAndConfig: (surface: Surface) -> Pair<CameraInfo, SessionConfig>
) {
    display.readyListener = object : Display.ReadyListener {
        override fun onDisplayReady(surface: Surface) {
            val (cameraInfo, sessionConfig) = infoAndConfig(surface)
            val cameraSource = source as CameraSource

            // Any exception thrown by setup is replaced with a RuntimeException that carries a
            // fixed message and no cause.
            try {
                cameraSource.setup(cameraInfo, sessionConfig)
            } catch (e: Exception) {
                throw RuntimeException("Only allowed for a usecase with a CameraSource")
            }
        }
    }
}

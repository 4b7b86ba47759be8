/*
 * Possible outcomes of a capture-and-download run: a captured camera file id, a decoded photo, or
 * several non-photo states.
 */
package com.beltevik.sdk.ext.carmodeflow.shoot

import com.beltevik.sdk.ext.carmodeviewer.model2.ThetaPhoto

sealed class ShootResult {
    object PendingResult : ShootResult()
    class CapturedResult(val fileId: String) : ShootResult()
    object ErrorResult : ShootResult()
    object FailureResult : ShootResult()
    class PhotoResult(val photo: ThetaPhoto) : ShootResult()
}

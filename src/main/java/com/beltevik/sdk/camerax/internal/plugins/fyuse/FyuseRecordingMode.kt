/*
 * Each mode wraps a CaptureType2 value, held in recordingMode, which only code inside this module
 * can reassign.
 */
package com.beltevik.sdk.camerax.internal.plugins.fyuse

import beltevik.vislib.CaptureType2
import proguard.KeepPublic

@KeepPublic
enum class FyuseRecordingMode constructor(
    initialMode: CaptureType2
) {
    MANUAL(CaptureType2.MANUAL),
    STAB3D(CaptureType2.STAB3D),
    CARV2(CaptureType2.CARV2),
    PERSONV2(CaptureType2.PERSONV2),
    PORTRAIT(CaptureType2.PORTRAIT),
    TURNTABLE(CaptureType2.TURNTABLE),
    ;

    var recordingMode: CaptureType2 = initialMode
        internal set
}

package com.beltevik.sdk.camerax.model

import proguard.KeepLib

/**
 * The direction the user should move the camera in, or null when none is known.
 */
@KeepLib
class MotionHints(val hint: Hint?) {
    @KeepLib
    enum class Hint { MOTION_UP, MOTION_RIGHT, MOTION_DOWN, MOTION_LEFT }
}

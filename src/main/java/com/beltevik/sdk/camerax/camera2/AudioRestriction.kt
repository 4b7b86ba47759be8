/*
 * Lists three audio restriction levels: none, vibration, and vibration with sound.
 */
package com.beltevik.sdk.camerax.camera2

enum class AudioRestriction {
    AUDIO_RESTRICTION_NONE,
    AUDIO_RESTRICTION_VIBRATION,
    AUDIO_RESTRICTION_VIBRATION_SOUND
}

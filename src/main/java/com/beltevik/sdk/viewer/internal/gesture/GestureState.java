package com.beltevik.sdk.viewer.internal.gesture;

import androidx.annotation.RestrictTo;

/** Phase of a touch gesture: its first move, the moves after it, and its release. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public enum GestureState {
    HAS_STARTED,
    IS_ONGOING,
    HAS_ENDED
}

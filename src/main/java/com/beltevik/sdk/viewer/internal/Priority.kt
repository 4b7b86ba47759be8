/*
 * Four priority levels, whose ordinals run from IMMEDIATE (0) to LOW (3).
 */
package com.beltevik.sdk.viewer.internal

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
enum class Priority {
  IMMEDIATE,
  HIGH,
  NORMAL,
  LOW
}

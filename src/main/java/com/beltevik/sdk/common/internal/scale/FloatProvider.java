/*
 * Provides one float scale value through getScale, leaving its source to each implementation.
 */
package com.beltevik.sdk.common.internal.scale;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface FloatProvider {

    float getScale();

}

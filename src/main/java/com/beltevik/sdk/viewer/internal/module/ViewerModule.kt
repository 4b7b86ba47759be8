package com.beltevik.sdk.viewer.internal.module

import android.content.Context
import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.internal.Registry
import com.beltevik.sdk.viewer.internal.load.engine.Engine

/** A part of the viewer that registers what it can load when the viewer is built. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface ViewerModule {
  fun registerComponents(context: Context, registry: Registry, engine: Engine)
}

package com.beltevik.sdk.viewer.internal

import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.internal.load.model.ModelLoader
import com.beltevik.sdk.viewer.internal.load.model.MultiLoaderFactory

/**
 * What the viewer can load, as its modules register it: a loader per model class, and the
 * processor that prepares local fyuses.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class Registry {
  val loaders = MultiLoaderFactory()
  private var processor: ResourceLoader? = null

  fun <Model, Data> append(modelClass: Class<Model>, dataClass: Class<Data>, factory: ModelLoader<Model, Data>): Registry {
    loaders.append(modelClass, dataClass, factory)
    return this
  }

  fun setProcessor(processor: ResourceLoader?) {
    this.processor = processor
  }

  fun getProcessor(): ResourceLoader? = processor
}

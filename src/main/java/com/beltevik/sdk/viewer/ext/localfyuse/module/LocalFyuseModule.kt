/*
 * Viewer module that wires up local file loading. It appends a loader factory that maps File
 * models to FyuseData, and it installs a wrapped FyuseProcessor singleton as the registry's
 * processor.
 */
package com.beltevik.sdk.viewer.ext.localfyuse.module

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import com.beltevik.sdk.processor.FyuseProcessor
import com.beltevik.sdk.viewer.ext.localfyuse.internal.FileFyuseLoader
import com.beltevik.sdk.viewer.ext.localfyuse.internal.ProcessorWrapper
import com.beltevik.sdk.viewer.internal.Registry
import com.beltevik.sdk.viewer.internal.load.engine.Engine
import com.beltevik.sdk.viewer.internal.load.model.FyuseData
import com.beltevik.sdk.viewer.internal.module.ViewerModule
import java.io.File

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
class LocalFyuseModule : ViewerModule {

  /**
   * Context and engine are received but unused; only the registry is touched.
   */
  override fun registerComponents(context: Context, registry: Registry, engine: Engine) {
    registry.append(File::class.java, FyuseData::class.java, FileFyuseLoader.Factory())
    registry.setProcessor(ProcessorWrapper(FyuseProcessor.getInstance()))
  }

}

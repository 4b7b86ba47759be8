package com.beltevik.sdk.viewer.internal

import androidx.annotation.RestrictTo

import com.beltevik.sdk.common.internal.Parameters
import com.beltevik.sdk.viewer.internal.load.model.FyuseData

import java.io.File

/**
 * Parameters may be null. Results arrive through LoadCallback as per-frame updates, then a single
 * finish or error.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface ResourceLoader {
  /**
   * Set optional parameters for the loader.
   *
   * @param parameters The parameters object.
   */
  fun setParameters(parameters: Parameters?)

  /**
   * Load the resources of a fyuse.
   *
   * @param fyuseData FyuseData model.
   * @param refDir Resource directory.
   * @param loadCallback Result callback.
   */
  fun load(fyuseData: FyuseData, refDir: File, loadCallback: LoadCallback)

  /** Cancel any ongoing activity. */
  fun cancel()

  /** The loader callback. */
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
  interface LoadCallback {

    /** Called when the loading is finished. */
    fun onLoadFinished()

    /**
     * Called when a frame is ready.
     *
     * @param previewFrame The frame resource.
     */
    fun onFrameReady(frameIndex: Int, totalFrames: Int, previewFrame: Any?)

    /** Called in case of any errors. */
    fun onLoadError(errorMessage: String)
  }
}

/*
 * Holds an optional LocalFyuseData and exposes its descriptor, returning null while no data has
 * been set.
 */
package com.beltevik.sdk.viewer.ext.localfyuse.internal.holder

import com.beltevik.sdk.common.internal.Descriptor
import com.beltevik.sdk.viewer.ext.localfyuse.internal.factory.LocalFyuseData

class FyuseDataHolder {

  var data: LocalFyuseData? = null

  fun getDescriptor(): Descriptor? {
    val data = data ?: return null
    return data.descriptor
  }

}

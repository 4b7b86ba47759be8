package com.beltevik.sdk.viewer.internal.load.model

import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.internal.load.Key
import com.beltevik.sdk.viewer.internal.load.data.DataFetcher

/**
 * Turns a model (a File, an id...) into the key and the fetcher that load its data.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface DataLoader<Model, Data> {

  fun buildData(model: Model, isHighRes: Boolean): LoadData<Data>

  fun handles(model: Model): Boolean

  class LoadData<Data>(val key: Key, val fetcher: DataFetcher<Data>)
}

/*
 * Keeps a Tag2 in a ViewModel so that it survives configuration changes of its owner; tag stays
 * null until it is assigned.
 */
package com.beltevik.sdk.ext.taggingviewer.viewmodel

import androidx.annotation.RestrictTo
import androidx.lifecycle.ViewModel
import com.beltevik.sdk.viewer.internal.tags.model.Tag2

@RestrictTo(RestrictTo.Scope.LIBRARY)
class TagViewModel : ViewModel() {

  var tag: Tag2? = null

  override fun onCleared() {
    super.onCleared()
  }
}

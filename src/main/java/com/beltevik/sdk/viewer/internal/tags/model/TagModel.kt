package com.beltevik.sdk.viewer.internal.tags.model

import androidx.annotation.RestrictTo

/**
 * A tag placed on a fyuse: its kind, texts and attached content, as tags.json stores them.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface TagModel {
  fun getType(): Int
  fun getTitle(): String?
  fun getDescription(): String?
  fun getTimestamp(): Long
  fun getCategory(): String?
  fun getContent(): String?
  fun setContent(content: String?)
  fun getContentFile(): String?
  fun getContentMedia(): String?
  fun getContentMediaFile(): String?
  fun getCaptureSource(): String?
  fun getReferenceFrameId(): Int?
}

/*
 * Holds one tag's texts, attached content, visibility and fixed label style. Each change made
 * through most setters records System.nanoTime() in lastModified, so readers can compare
 * timestamps to spot a changed label. The capture source and reference frame setters leave
 * lastModified unchanged, and setContentFile updates it only when asked. The tag is Serializable,
 * but its bitmap is kept out of serialization.
 */
package com.beltevik.sdk.viewer.internal.tags.model

import android.graphics.Bitmap
import android.graphics.Color
import androidx.annotation.RestrictTo
import java.io.Serializable

/**
 * A 2D tag: the texts of [TagModel] plus how its label is drawn over the fyuse.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
open class Tag2(
    private var title: String?,
    private val type: Int,
    private var description: String?,
    private val timestamp: Long,
) : TagModel, Serializable {

  private var category: String? = null
  private var content: String? = null
  private var contentImage: String? = null
  private var contentFile: String? = null
  private var contentMedia: String? = null
  private var contentMediaFile: String? = null
  private var captureSource: String? = null
  private var referenceFrameId: Int? = null
  private var visible = true
  /**
   * Transient, so a deserialized tag has no bitmap and usesBitmap() returns false until setBitmap
   * is called again.
   */
  @Transient private var bitmap: Bitmap? = null
  /**
   * Set at construction. System.nanoTime() values compare only within one process, so a value
   * restored by deserialization does not line up with new ones.
   */
  private var lastModified = System.nanoTime()

  override fun getType() = type
  override fun getTitle() = title
  override fun getDescription() = description
  override fun getTimestamp() = timestamp
  override fun getCategory() = category
  override fun getContent() = content
  override fun getContentFile() = contentFile
  override fun getContentMedia() = contentMedia
  override fun getContentMediaFile() = contentMediaFile
  override fun getCaptureSource() = captureSource
  override fun getReferenceFrameId() = referenceFrameId

  fun setCategory(category: String?) { this.category = category; touch() }
  override fun setContent(content: String?) { this.content = content; touch() }
  fun getContentImage() = contentImage
  fun setContentImage(contentImage: String?) { this.contentImage = contentImage; touch() }
  /**
   * The change updates lastModified only when notify is true; with false, the new file is stored
   * without a timestamp change.
   */
  fun setContentFile(contentFile: String?, notify: Boolean) {
    this.contentFile = contentFile
    if (notify) touch()
  }
  fun setContentMedia(contentMedia: String?) { this.contentMedia = contentMedia; touch() }
  fun setContentMediaFile(contentMediaFile: String?) { this.contentMediaFile = contentMediaFile; touch() }
  /**
   * Unlike the other setters, this one and setReferenceFrameId leave lastModified unchanged.
   */
  fun setCaptureSource(captureSource: String?) { this.captureSource = captureSource }
  fun setReferenceFrameId(referenceFrameId: Int) { this.referenceFrameId = referenceFrameId }

  fun isVisible() = visible
  fun setVisible(visible: Boolean) { this.visible = visible; touch() }
  /** System.nanoTime() of the last change, so labels know when to redraw. */
  fun lastModified() = lastModified
  fun bitmap(): Bitmap? = bitmap
  fun setBitmap(bitmap: Bitmap?) { this.bitmap = bitmap; touch() }
  fun usesBitmap() = bitmap != null
  /**
   * The label style is the same for every tag: size 36, white text on black at 0.6 alpha.
   */
  fun textSize() = 36f
  fun textColor() = Color.WHITE
  fun backgroundColor() = Color.BLACK
  fun backgroundAlpha() = 0.6f

  /** Read by the car session viewer's tag conversion. */
  var damaged = false
  var customUrl: String? = null
  var defaultUrl: String? = null

  private fun touch() {
    lastModified = System.nanoTime()
  }
}

/*
 * Builds an analytics event under the CF_VIEWING key and posts it on the shared EventBus. Each
 * companion logger creates a fresh instance, fills only the fields it knows and posts it.
 * appendParams then writes each non-null field under its short key, so a theta-tag event carries
 * only te and a session event carries si, ta and dp.
 */
package com.beltevik.sdk.ext.carmodeviewer.internal.analytics

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.internal.analytics.AnalyticsEvent
import com.beltevik.sdk.common.internal.events.EventBus

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ViewingEvent : AnalyticsEvent {

  private var sessionId: String? = null
  private var tags: Int? = null
  private var thetaTags: Int? = null
  private var detailPictures: Int? = null

  constructor() : super(KEY_VIEWING, null)
  constructor(key: String) : super(key, null)

  override fun isHighPriority(): Boolean {
    return false
  }

  override fun appendParams(sb: StringBuilder) {
    appendValue(sb, KEY_SESSION_ID, sessionId)
    // Int counts are widened to Long because appendValue only writes String, Boolean, Long and
    // ArrayList values, so an Int would be silently dropped.
    appendValue(sb, KEY_TAGS, tags?.toLong())
    appendValue(sb, KEY_THETA_TAGS, thetaTags?.toLong())
    appendValue(sb, KEY_DETAIL_PICTURES, detailPictures?.toLong())
  }

  companion object {

    private const val KEY_VIEWING = "CF_VIEWING"

    private const val KEY_SESSION_ID = "si"
    private const val KEY_TAGS = "ta"
    private const val KEY_THETA_TAGS = "te"
    private const val KEY_DETAIL_PICTURES = "dp"

    internal fun logThetaTags(thetaTags: Int) {
      val event = ViewingEvent(KEY_VIEWING).apply {
        this.thetaTags = thetaTags
      }
      EventBus.getInstance().post(event)
    }

    fun logViewingSession(sessionId: String, tags: Int, detailPictures: Int) {
      val event = ViewingEvent(KEY_VIEWING).apply {
        this.sessionId = sessionId
        this.tags = tags
        this.detailPictures = detailPictures
      }
      EventBus.getInstance().post(event)
    }
  }

  /**
   * Null values and any type outside these four branches are skipped, so that key is left out of
   * the event entirely.
   */
  private fun appendValue(sb: StringBuilder, key: String, value: Any?) {
    if (value != null) {
      when (value) {
        is String -> {
          appendParam(sb, key, value)
        }
        is Boolean -> {
          appendParam(sb, key, value.toString())
        }
        is Long -> {
          appendParam(sb, key, value)
        }
        is ArrayList<*> -> {
          appendParam(sb, key, value.toString())
        }
      }
    }
  }
}

package com.beltevik.sdk.ext.taggingcapture.ui

/**
 * Provides a constant `true` value.
 */
internal object TrueProvider : () -> Boolean {

  /**
   * Always true, for call sites that take a () -> Boolean.
   */
  override fun invoke(): Boolean = true

  fun isTrue(): Boolean = true
}

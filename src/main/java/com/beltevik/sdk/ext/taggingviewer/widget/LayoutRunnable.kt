package com.beltevik.sdk.ext.taggingviewer.widget

/**
 * Simple runnable taking a function as parameter and executing it in `run`
 */
internal class LayoutRunnable(private val function: () -> Unit) : Runnable {
  /**
   * Wraps a Kotlin lambda so that it can be posted as a Runnable.
   */
  override fun run() {
    function()
  }
}

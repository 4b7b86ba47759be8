/*
 * Adapts a lambda to Runnable; each run() calls it once.
 */
package com.beltevik.sdk.viewer.view

internal class RunnableInvoker(private val action: () -> Unit) : Runnable {
    override fun run() {
        action()
    }
}

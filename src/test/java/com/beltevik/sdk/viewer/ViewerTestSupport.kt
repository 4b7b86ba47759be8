/*
 * Helpers shared by the viewer tests. await polls a condition while running the main looper, and
 * drag and tap send synthetic touch sequences to a view. pdqFrame builds a PDQ-coded grey frame,
 * and put uploads a body to the server at ApiPaths' base URL.
 */
package com.beltevik.sdk.viewer

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.mtnwrw.pdqimg.CompressionService
import org.mtnwrw.pdqimg.PDQBuffer
import org.mtnwrw.pdqimg.PDQImage
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.time.Duration

// Gestures, frames and server data shared by the viewer tests.

internal fun await(condition: () -> Boolean) {
    // Polls for up to 10 s of wall time; each round runs the queued main-looper work, then sleeps
    // 10 ms so background threads can move on.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

internal fun drag(view: View, fromX: Float, toX: Float) {
    val t = SystemClock.uptimeMillis()
    val y = view.height / 2f
    // DOWN, one MOVE and UP, 20 ms apart, all at half the view's height.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0))
}

internal fun tap(view: View, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    // Advances the looper's clock by 500 ms, so callbacks posted with delays of up to that much
    // run after the press.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
}

/** A frame coded as PDQ: one grey level. */
internal fun pdqFrame(level: Int): ByteArray {
    // 4 bytes per pixel: the grey level in three channels and -1 (0xFF) in the fourth.
    val pixels = ByteBuffer.allocateDirect(64 * 48 * 4)
    repeat(64 * 48) { pixels.put(level.toByte()).put(level.toByte()).put(level.toByte()).put(-1) }
    val image = PDQImage.createFromByteBuffer(pixels, 64, 48, 1, null)
    // Room for the raw pixels plus 1024 bytes.
    val out = PDQBuffer.allocateBuffer(64 * 48 * 4 + 1024)
    assertTrue(CompressionService.compressPDQImage(image, CompressionService.quality.QUALITY_HIGH, out))
    val buffer = out.buffer
    return ByteArray(buffer.remaining()).also { buffer.get(it) }
}

internal fun put(address: String, body: ByteArray) {
    val connection = URL(ApiPaths.getBaseUrl() + address).openConnection() as HttpURLConnection
    connection.requestMethod = "PUT"
    connection.doOutput = true
    connection.outputStream.use { it.write(body) }
    // Any status other than 200 fails the calling test.
    assertEquals(200, connection.responseCode)
    connection.disconnect()
}

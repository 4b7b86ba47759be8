package com.beltevik.sdk.ext.carmodeflow.camera.storage

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.max

/**
 * Utility functions for use on streams, similar to the ones in kotlin.io
 */
internal object StreamUtils {
  /**
   * onCopy receives the running total and the size of the last chunk. The loop stops only when
   * read returns -1.
   */
  @Throws(IOException::class) fun InputStream.copyTo(
      out: OutputStream,

      /**
       * Callback method that provides a number to show the progress of the copy.
       */
      onCopy: (Long, Int) -> Any
  ): Long {
    var bytesCopied: Long = 0
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var bytes = read(buffer)
    while (bytes >= 0) {
      out.write(buffer, 0, bytes)
      bytesCopied += bytes.toLong()
      onCopy.invoke(bytesCopied, bytes)
      bytes = read(buffer)
    }
    return bytesCopied
  }

  /**
   * A null stream gives "". The stream is read as UTF-8 and closed afterwards.
   */
  @Throws(IOException::class) fun readText(input: InputStream?): String {
    return if (input != null) {
      input.bufferedReader().use {
        it.readText()
      }
    } else {
      ""
    }
  }

  @Throws(IOException::class) fun InputStream.readBytes(onCopy: (Long, Int) -> Any): ByteArray {
    // available() is only a size hint. The buffer starts at least DEFAULT_BUFFER_SIZE bytes and
    // grows as needed.
    val buffer = ByteArrayOutputStream(
        max(
            DEFAULT_BUFFER_SIZE,
            this.available()
        )
    )
    copyTo(buffer, onCopy)
    return buffer.toByteArray()
  }
}

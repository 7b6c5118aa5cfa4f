/*
 * Cleans shared-file names for display and copies shared content under a size cap.
 */
package com.lanrato.messaging

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal object AndroidShareFile {
  const val maxBytes = 64L * 1024L * 1024L

  private val unsafeNameCharacters = Regex("[\\p{Cc}\\u202A-\\u202E\\u2066-\\u2069]")

  /**
   * Keeps the last segment for either path separator, strips control and bidi embedding or isolate
   * characters, trims, and caps the result at 240 characters, e.g. a/b\c.txt gives c.txt.
   */
  fun displayName(name: String?): String = (name.orEmpty())
    .substringAfterLast('/')
    .substringAfterLast('\\')
    .replace(unsafeNameCharacters, "")
    .trim()
    .take(240)
    .ifEmpty { "shared-file" }

  @Throws(IOException::class)
  fun copy(input: InputStream, output: OutputStream, limit: Long = maxBytes): Long {
    var written = 0L
    val chunk = ByteArray(64 * 1024)
    while (!Thread.currentThread().isInterrupted) {
      val read = input.read(chunk)
      if (read == -1) {
        if (written == 0L) throw IOException("Share is empty")
        return written
      }
      written += read
      // The check runs before writing, so output never gets more than limit bytes; empty input and
      // interruption also throw.
      if (written > limit) throw IOException("Share is too large")
      output.write(chunk, 0, read)
    }
    throw IOException("Share cancelled")
  }
}

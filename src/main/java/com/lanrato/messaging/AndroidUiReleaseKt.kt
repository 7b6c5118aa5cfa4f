/*
 * Holds the size limits and parsing helpers shared by the UI update code, and the download
 * helpers that the APK update shares with it. uiInteger, readBounded and copyUpdateBody reject
 * bad input by throwing InvalidAndroidUpdate.
 */
@file:JvmName("AndroidUiReleaseKt")

package com.lanrato.messaging

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

const val ANDROID_UI_HOST_PROTOCOL = 1

const val ANDROID_UI_MAX_ARCHIVE_BYTES = 64L * 1_048_576L

private const val ANDROID_UI_MAX_MANIFEST_BYTES = 2 * 1_048_576

private const val ANDROID_UI_MAX_TOTAL_BYTES = 256L * 1_048_576L

private const val ANDROID_UI_MAX_RESOURCE_BYTES = 32 * 1_048_576

private const val ANDROID_UI_MAX_RESOURCES = 10_000

internal val SHA256 = Regex("[a-f0-9]{64}")

/**
 * Accepts only Int or Long, so JSON doubles or numeric strings are rejected.
 */
internal fun Any?.uiInteger(): Long = when (this) {
    is Int -> toLong()
    is Long -> this
    else -> throw InvalidAndroidUpdate()
}

/**
 * Truncates, then checks the round trip. For example, 4_294_967_297L becomes 1, and the require
 * fails.
 */
internal fun Long.toIntExact(): Int = toInt().also {
    require(it.toLong() == this)
}

// Reads the whole stream, failing once more than limit bytes arrive.
fun InputStream.readBounded(limit: Int): ByteArray {
    val stream = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) return stream.toByteArray()
        // Checking against the remaining room, rather than adding sizes, means the output never
        // exceeds limit.
        if (read > limit - stream.size()) throw InvalidAndroidUpdate()
        stream.write(buffer, 0, read)
    }
}

/**
 * Copies a body that must be exactly bytes long: a byte past that count, or an early end, throws.
 */
fun InputStream.copyUpdateBody(output: OutputStream, bytes: Long) {
    val buffer = ByteArray(64 * 1024)
    var remaining = bytes
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        if (read > remaining) throw InvalidAndroidUpdate()
        output.write(buffer, 0, read)
        remaining -= read
    }
    if (remaining != 0L) throw InvalidAndroidUpdate()
}

/**
 * Whether the file has exactly this size and this SHA-256, given as lower-case hex.
 */
fun matchesUpdateFile(file: File, bytes: Long, sha256: String): Boolean {
    if (!file.isFile || file.length() != bytes) return false
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) } == sha256
}

/*
 * Describes one signed APK release: its version, the size and SHA-256 of the APK, and an RSA
 * signature over those fields made the way AndroidUiRelease signs its own.
 */
package com.lanrato.messaging

import java.io.File
import java.security.GeneralSecurityException
import java.security.PublicKey
import java.security.Signature
import java.util.Base64

data class AndroidUpdateRelease(
    val versionCode: Long,
    val versionName: String,
    val bytes: Long,
    val sha256: String,
    val signature: String,
) {
    fun isSignedBy(key: PublicKey): Boolean = try {
        Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            // Every field but the signature, each followed by a newline.
            update("CoreFlow Android v1\n$versionCode\n$versionName\n$bytes\n$sha256\n".toByteArray())
            verify(Base64.getDecoder().decode(signature))
        }
    } catch (_: GeneralSecurityException) {
        false
    } catch (_: IllegalArgumentException) {
        false
    }

    fun matchesFile(file: File): Boolean = matchesUpdateFile(file, bytes, sha256)
}

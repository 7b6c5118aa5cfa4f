/*
 * Describes one signed UI release, validated on construction, read from and written to JSON, and
 * verified with an RSA signature. parse raises InvalidAndroidUpdate when a field has the wrong
 * JSON type. A missing key raises JSONException. init raises IllegalArgumentException when a value
 * is out of range. supports and isSignedBy are separate checks, so a caller needs both before
 * treating a release as usable.
 */
package com.lanrato.messaging

import java.security.GeneralSecurityException
import java.security.PublicKey
import java.security.Signature
import java.util.Base64

import org.json.JSONException
import org.json.JSONObject

data class AndroidUiRelease(
    val androidHostProtocol: Int,
    val sequence: Long,
    val minVersionCode: Long,
    val bytes: Long,
    val sha256: String,
    val signature: String,
) {
    init {
        require(androidHostProtocol > 0)
        // The range admits exactly the 13-digit numbers. For example, 999_999_999_999 (12 digits)
        // is rejected.
        require(sequence in 1_000_000_000_000L..9_999_999_999_999L)
        require(minVersionCode > 0)
        require(bytes in 1L..ANDROID_UI_MAX_ARCHIVE_BYTES)
        require(SHA256.matches(sha256))
        require(signature.length in 1..1024)
    }

    /**
     * The hash is in the name, so two releases with different contents never share a filename.
     */
    val filename: String get() = "android-ui-$sequence-$sha256.zip"

    /**
     * A release equal to the bundled sequence is rejected. For example, sequence 5 against bundled
     * 5 gives false.
     */
    fun supports(installedVersion: Long, bundledSequence: Long): Boolean =
        androidHostProtocol == ANDROID_UI_HOST_PROTOCOL &&
            installedVersion >= minVersionCode &&
            sequence > bundledSequence

    fun isSignedBy(key: PublicKey): Boolean = try {
        Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            // Signs every field except the signature, each followed by a newline, so any change to
            // this text or its order invalidates existing signatures.
            update("CoreFlow Android UI v1\n$androidHostProtocol\n$sequence\n$minVersionCode\n$bytes\n$sha256\n".toByteArray())
            // Malformed Base64 throws IllegalArgumentException, which is caught below as false.
            verify(Base64.getDecoder().decode(signature))
        }
    } catch (_: GeneralSecurityException) {
        false
    } catch (_: IllegalArgumentException) {
        false
    }

    fun toJson(): JSONObject = JSONObject()
        .put("androidHostProtocol", androidHostProtocol)
        .put("sequence", sequence)
        .put("minVersionCode", minVersionCode)
        .put("bytes", bytes)
        .put("sha256", sha256)
        .put("signature", signature)

    companion object {
        fun parse(json: JSONObject): AndroidUiRelease = AndroidUiRelease(
            androidHostProtocol = json["androidHostProtocol"].uiInteger().toIntExact(),
            sequence = json["sequence"].uiInteger(),
            minVersionCode = json["minVersionCode"].uiInteger(),
            bytes = json["bytes"].uiInteger(),
            sha256 = json["sha256"] as? String ?: throw InvalidAndroidUpdate(),
            signature = json["signature"] as? String ?: throw InvalidAndroidUpdate(),
        )
    }
}

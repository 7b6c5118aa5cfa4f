/*
 * Builds, seals and checks payloads for inbox message notifications. Envelope.aad joins scope,
 * device, kind and message id into the associated data that seal and open pass to AES-GCM, so a
 * payload only opens under the same four values. destination and validMetaTarget parse an
 * "/inbox?" target and accept it only when its message parameter equals the given id and the
 * kind's account rules hold.
 */
package com.lanrato.messaging

import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object AndroidMessagePayload {
  const val telegram = "TELEGRAM_MESSAGE"
  const val whatsapp = "WHATSAPP_MESSAGE"
  const val messenger = "MESSENGER_MESSAGE"
  const val instagram = "INSTAGRAM_MESSAGE"
  private const val ivSize = 12
  private const val tagSize = 16
  private val base64 = Base64.getUrlEncoder().withoutPadding()
  private val random = SecureRandom()
  private val identifier = Regex("")

  data class Envelope(val kind: String, val messageId: String, val content: String?, val timestamp: Long? = null) {
    // Changing this format changes the associated data, so payloads sealed under the old form
    // would no longer open.
    fun aad(scope: String, deviceId: String) = "[\"$scope\",\"$deviceId\",\"$kind\",\"$messageId\"]"
  }
  data class Destination(val accountId: String, val conversationId: String, val messageId: String)

  fun isMetaNotification(kind: String) = kind == messenger || kind == instagram

  fun destination(kind: String, messageId: String, target: String): Destination? {
    if (!identifier.matches(messageId) || !target.startsWith("/inbox?") ||
      AndroidNotifications.safeTarget(target) == null) return null
    // Values stay percent-encoded because rawQuery is used, and associate keeps the last value
    // when a key repeats.
    val query = URI(target).rawQuery.split(*charArrayOf()).associate { it.substringBefore('=') to it.substringAfter('=') }
    if (query["message"] != messageId || query.containsKey("tool") || query.containsKey("followUp") ||
      query.containsKey("notificationReply")) return null
    val account = query["account"] ?: return null
    // Telegram needs account "all" and WhatsApp a specific account with a "chat" parameter.
    // Messenger and Instagram defer to validMetaTarget, and any other kind gives null.
    val conversation = when (kind) {
      telegram -> query["conversation"]?.takeIf { account == "all" }
      whatsapp -> query["chat"]?.takeIf { account != "all" }
      messenger, instagram -> query["conversation"]?.takeIf { validMetaTarget(messageId, target) }
      else -> null
    } ?: return null
    return Destination(account, conversation, messageId)
  }

  fun validMetaTarget(messageId: String?, target: String): Boolean {
    if (messageId == null || !identifier.matches(messageId) || !target.startsWith("/inbox?") ||
      AndroidNotifications.safeTarget(target) == null) return false
    val query = URI(target).rawQuery.split(*charArrayOf()).associate { it.substringBefore('=') to it.substringAfter('=') }
    // The key set must match exactly, so any extra parameter rejects the target.
    return query.keys == setOf("account", "conversation", "message") &&
      query["account"] != "all" &&
      query["message"] == messageId
  }

  /**
   * A numeric string is taken as epoch milliseconds; otherwise an ISO-8601 instant such as
   * "1970-01-01T00:00:01Z" gives 1000, and anything else gives null.
   */
  fun expiry(value: String): Long? = value.toLongOrNull() ?: runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
  /**
   * A value that is not a string counts as empty, and text left blank after trimming and
   * truncation becomes the fallback.
   */
  fun previewText(value: Any?, maxLength: Int, fallback: String) = ((value as? String) ?: "").trim().take(maxLength).ifBlank { fallback }
  /**
   * Null input, blank input, or more than 4,096 characters after trimming gives null.
   */
  fun replyText(input: CharSequence?): String? = input?.toString()?.trim()?.takeIf { it.isNotEmpty() && it.length <= 4_096 }
  /**
   * 32 random bytes encode to 43 characters, which is the form cipher decodes.
   */
  fun newKey(): String = ByteArray(32).also(random::nextBytes).let(base64::encodeToString)

  // Result is the IV followed by the ciphertext and GCM tag, as unpadded URL-safe Base64.
  fun seal(key: String, aad: String, text: String) = runCatching {
    val iv = ByteArray(ivSize).also(random::nextBytes)
    val cipher = cipher(Cipher.ENCRYPT_MODE, key, iv, aad)
    val ciphertext = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
    base64.encodeToString(iv + ciphertext)
  }.getOrNull()

  fun open(key: String, aad: String, content: String) = runCatching {
    val bytes = Base64.getUrlDecoder().decode(content)
    // Content of 28 bytes or fewer fails here. Open then returns null, as it does for bad Base64,
    // a wrong key, altered bytes or mismatched associated data.
    require(bytes.size > ivSize + tagSize)
    // The IV is the first 12 bytes. doFinal decrypts the rest and checks its trailing tag.
    cipher(Cipher.DECRYPT_MODE, key, bytes.copyOfRange(0, ivSize), aad)
      .doFinal(bytes, ivSize, bytes.size - ivSize).toString(Charsets.UTF_8)
  }.getOrNull()

  private fun cipher(mode: Int, key: String, iv: ByteArray, aad: String) =
    Cipher.getInstance("AES/GCM/NoPadding").apply {
      // The key must decode to exactly 32 bytes for AES-256. Otherwise require throws, and the
      // caller's runCatching turns that into null.
      init(mode, SecretKeySpec(Base64.getUrlDecoder().decode(key).also { require(it.size == 32) }, "AES"),
        GCMParameterSpec(tagSize * 8, iv))
      // Associated data has to be added after init and before doFinal.
      updateAAD(aad.toByteArray(Charsets.UTF_8))
    }
}

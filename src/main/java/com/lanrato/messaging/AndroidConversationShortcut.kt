/*
 * Checks a conversation's scope, kind and identifiers, then turns them into an opaque shortcut
 * key: an HMAC-SHA256 over the fields, keyed with the installation key and encoded as unpadded
 * URL-safe Base64.
 */
package com.lanrato.messaging

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Android conversation shortcut reference.
 *
 * Only validated scopes, the `whatsapp`/`channel` kinds and plain identifiers are accepted by [create].
 * The shortcut key is an HMAC-SHA256 over the fields, keyed with the installation key, so the
 * conversation identifiers do not appear in plaintext in the key.
 */
internal data class AndroidConversationShortcut(
    val scope: String,
    val kind: String,
    val accountId: String,
    val id: String,
) {
    /**
     * Fields accepted by create contain no NUL, so the NUL-joined string is unambiguous: different
     * field tuples give different inputs.
     */
    fun key(installationKey: String): String =
        listOf(scope, kind, accountId, id).joinToString("\u0000").let { value ->
            Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(installationKey.toByteArray(Charsets.UTF_8), "HmacSHA256"))
                Base64.getUrlEncoder().withoutPadding().encodeToString(doFinal(value.toByteArray(Charsets.UTF_8)))
            }
        }

    companion object {
        /**
         * A scope is two segments joined by a single colon, each segment 1 to 128 characters long.
         */
        private val scopePattern = Regex("[A-Za-z0-9_-]{1,128}:[A-Za-z0-9_-]{1,128}")
        private val identifier = Regex("[A-Za-z0-9_-]{1,127}")
        /**
         * The 32-byte HMAC takes 43 unpadded Base64 characters (256 bits / 6, rounded up), so this
         * matches exactly what key returns.
         */
        val keyPattern = Regex("[A-Za-z0-9_-]{43}")

        fun scope(value: String): String? = value.takeIf { scopePattern.matches(value) }

        fun create(scope: String?, kind: String, accountId: String, id: String): AndroidConversationShortcut? =
            if (
                scope?.let(scopePattern::matches) != true ||
                kind !in setOf("whatsapp", "channel") ||
                !identifier.matches(accountId) ||
                !identifier.matches(id)
            ) null
            else AndroidConversationShortcut(scope, kind, accountId, id)
    }
}

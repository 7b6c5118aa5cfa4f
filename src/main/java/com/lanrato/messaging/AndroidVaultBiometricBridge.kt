/*
 * Lets the page loaded in the WebView seal or open a 32-byte key with an AES-GCM key in the
 * Android keystore that only a strong biometric can unlock. receive checks a JSON request,
 * prepareCipher builds the cipher, and the request is stored as the single pending entry while
 * BiometricPrompt runs. The callback takes that entry, runs the cipher and posts the result back
 * through the reply proxy the request came in on. The host must call pageStarted, pageCommitted,
 * setResumed, navigate and detach as the page and activity change, because documentReady, resumed
 * and attached gate every reply.
 */
package com.lanrato.messaging

import android.net.Uri
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import android.webkit.WebView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import java.security.KeyStore
import java.util.Locale
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class AndroidVaultBiometricBridge(
    private val activity: FragmentActivity,
    private val web: WebView
) {
    private val prompt: BiometricPrompt
    /**
     * This is true only where WEB_MESSAGE_LISTENER is supported. detach clears it, after which
     * canReply is false and incoming messages are ignored.
     */
    private var attached = WebViewFeature.isFeatureSupported(
        WebViewFeature.WEB_MESSAGE_LISTENER
    )
    private var resumed = false
    /**
     * This is set only by pageCommitted, when the committed URL equals the WebView's current
     * trusted URL. pageStarted clears it.
     */
    private var documentReady = false
    /**
     * This is the reply proxy from the last status request, and updateForeground posts to it.
     */
    private var foregroundReply: JavaScriptReplyProxy? = null
    /**
     * At most one prompt runs at a time. Both callbacks clear this through takePending before
     * acting, so a late or repeated callback finds null and returns.
     */
    private var pending: Pending? = null

    init {
        prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(code: Int, message: CharSequence) {
                    val current = takePending() ?: return
                    current.operation.input.fill(0)
                    // A cancelled entry gets no reply here, because cancel either answered it
                    // already or was called without notify.
                    if (!current.cancelled && canReply()) {
                        // User dismissals and system cancels are reported as cancelled. Every
                        // other error code is reported as unavailable.
                        val reason = if (
                            code == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                            code == BiometricPrompt.ERROR_USER_CANCELED ||
                            code == BiometricPrompt.ERROR_CANCELED
                        ) "cancelled" else "unavailable"
                        respond(current.reply, current.id, "error", reason)
                    }
                    updateForeground()
                }

                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult
                ) {
                    val current = takePending() ?: return
                    val operation = current.operation
                    try {
                        // These early returns still reach the finally block, so the input is
                        // zeroed and foreground is reposted.
                        if (current.cancelled || !canReply()) return
                        // The page may have navigated or lost focus while the prompt was up. In
                        // that case the result is withheld and cancelled is sent instead.
                        if (!isActiveDocument(current.url)) {
                            respond(current.reply, current.id, "error", "cancelled")
                            return
                        }

                        val cipher = result.cryptoObject?.cipher
                        // Only the exact cipher object this request created is accepted, compared
                        // by identity.
                        if (cipher == null || cipher !== current.cipher) {
                            respond(current.reply, current.id, "error", "unavailable")
                            return
                        }

                        // The slot id is bound as associated data so blobs cannot be swapped between slots.
                        val aad = ("coreflow/offline-vault/biometric/v1/" + operation.slot).toByteArray(Charsets.UTF_8)
                        // The AAD must be given before doFinal. If open gets a different slot than
                        // seal did, the GCM tag check throws AEADBadTagException, which is
                        // reported as invalid.
                        cipher.updateAAD(aad)
                        val output = cipher.doFinal(operation.input)

                        try {
                            val value = if (operation.seal) {
                                // Sealing 32 bytes gives 32 ciphertext bytes plus a 16-byte tag,
                                // 48 in all. With the 12-byte IV that makes 60 bytes, or 80 base64
                                // characters after the prefix. A failed check throws and is
                                // answered as unavailable.
                                check(cipher.iv.size == IV_BYTES && output.size == WRAPPED_BYTES)
                                BLOB_PREFIX + encode(cipher.iv + output)
                            } else {
                                check(output.size == KEY_BYTES)
                                encode(output)
                            }
                            respond(current.reply, current.id, "value", value)
                        } finally {
                            // The raw output is wiped once it has been encoded to a string.
                            output.fill(0)
                        }
                    } catch (e: AEADBadTagException) {
                        // A tag mismatch means the blob was altered, was sealed for another slot,
                        // or was sealed under another key.
                        respond(current.reply, current.id, "error", "invalid")
                    } catch (e: Exception) {
                        respond(current.reply, current.id, "error", "unavailable")
                    } finally {
                        operation.input.fill(0)
                        updateForeground()
                    }
                }
            }
        )

        if (attached) {
            // Messages are accepted only from the main frame of this WebView, only as strings, and
            // only while the page URL is trusted.
            WebViewCompat.addWebMessageListener(
                web,
                BRIDGE,
                setOf("https://dashboard.example")
            ) { view, message, source, isMainFrame, reply ->
                if (
                    attached &&
                    view === web &&
                    isMainFrame &&
                    BundledDashboard.isOrigin(source) &&
                    message.type == WebMessageCompat.TYPE_STRING &&
                    currentTrustedUrl() != null
                ) {
                    // Each message brings its own reply proxy, and every response for that request
                    // goes back through it.
                    receive(message.data, reply)
                }
            }
        }
    }

    /**
     * A new load cancels any prompt without a reply and drops the foreground reply. The next
     * document must send status again to get updates.
     */
    fun pageStarted() {
        documentReady = false
        foregroundReply = null
        cancel()
    }

    fun pageCommitted(url: String) {
        documentReady = currentTrustedUrl() == url
        updateForeground()
    }

    fun setResumed(active: Boolean) {
        resumed = active
        updateForeground()
    }

    fun updateForeground() {
        val reply = foregroundReply ?: return
        // A failed post is swallowed by runCatching.
        if (!canReply() || currentTrustedUrl() == null) return
        val payload = JSONObject()
            .put("kind", "vault-biometric-foreground")
            .put("foreground", isForeground())
        runCatching { reply.postMessage(payload.toString()) }
    }

    /**
     * Navigating to the same URL keeps the prompt open. Any other URL cancels it with a cancelled
     * reply.
     */
    fun navigate(url: String) {
        val current = pending ?: return
        if (url != current.url) {
            cancel(notify = true)
        }
    }

    /**
     * The entry is only marked, not cleared, and it stays in pending until a callback takes it.
     * The flag makes repeated calls do nothing.
     */
    fun cancel(notify: Boolean = false) {
        val current = pending ?: return
        if (current.cancelled) return
        current.cancelled = true
        current.operation.input.fill(0)
        if (notify && canReply()) {
            respond(current.reply, current.id, "error", "cancelled")
        }
        prompt.cancelAuthentication()
    }

    /**
     * Once detached, the bridge never replies again, since attached is never set back to true.
     */
    fun detach() {
        cancel()
        foregroundReply = null
        attached = false
    }

    private fun takePending(): Pending? =
        pending.also { pending = null }

    private fun currentTrustedUrl(): String? =
        web.url?.takeIf { BundledDashboard.isOrigin(Uri.parse(it)) }

    private fun canReply(): Boolean =
        attached && !activity.isDestroyed && !activity.isFinishing

    /**
     * pending must be null, so while a prompt is open the page is told it is not in the
     * foreground, and receive refuses a second request.
     */
    private fun isForeground(): Boolean =
        resumed &&
            documentReady &&
            activity.hasWindowFocus() &&
            web.isShown &&
            !activity.supportFragmentManager.isStateSaved &&
            pending == null

    private fun isActiveDocument(url: String): Boolean =
        canReply() &&
            documentReady &&
            currentTrustedUrl() == url &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
            !activity.supportFragmentManager.isStateSaved

    /**
     * The 512-character cap still fits an open request: an 80-character blob, the prefix and two
     * 36-character UUIDs.
     */
    private fun receive(raw: String?, reply: JavaScriptReplyProxy) {
        if (!canReply() || raw == null || raw.length > 512) return

        val message = runCatching { JSONObject(raw) }.getOrNull() ?: return
        if (message.opt("kind") != "vault-biometric") return

        // A request without a valid UUID id gets no answer, since a reply could not be matched to
        // it.
        val id = (message.opt("id") as? String)?.takeIf { UUID_FORMAT.matches(it) }
            ?: return
        val op = message.opt("op")
        if (op == "cancel") {
            // A cancel is acted on only when its id matches the pending request. Any other id is
            // ignored.
            if (pending?.id == id) cancel(notify = true)
            return
        }

        // Any exception from the biometric check counts as not available.
        val available = runCatching {
            BiometricManager.from(activity).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            ) == BiometricManager.BIOMETRIC_SUCCESS
        }.getOrDefault(false)
        if (op == "status") {
            // A status request registers this proxy for later foreground updates and answers with
            // availability and the current foreground state.
            foregroundReply = reply
            respond(reply, id, "available", available, isForeground = isForeground())
            return
        }

        val trustedUrl = currentTrustedUrl()
        // These checks run before parsing, so a malformed request on an unavailable device is
        // answered unavailable, not invalid.
        if (trustedUrl == null || !isActiveDocument(trustedUrl) || !isForeground() || !available) {
            respond(reply, id, "error", "unavailable")
            return
        }

        val operation = parseOperation(op, message)
        if (operation == null) {
            respond(reply, id, "error", "invalid")
            return
        }

        try {
            val cipher = prepareCipher(operation)
            val titleRes = if (operation.seal) {
                R.string.vault_biometric_enable
            } else {
                R.string.vault_biometric_unlock
            }
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(titleRes))
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                )
                .setNegativeButtonText(
                    activity.getString(R.string.vault_biometric_use_password)
                )
                .build()
            // pending is set before authenticate so the callbacks can find it. updateForeground
            // then reports false, because a prompt is now pending.
            pending = Pending(id, trustedUrl, reply, operation, cipher)
            updateForeground()
            prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
        } catch (e: Exception) {
            // If building the cipher or the prompt fails, the request ends here and its input is
            // zeroed.
            pending = null
            operation.input.fill(0)
            respond(reply, id, "error", "unavailable")
            updateForeground()
        }
    }

    /**
     * The slot is lowercased so both UUID cases give the same AAD. For seal, value must be 44
     * base64 characters decoding to 32 bytes. For open, it must be the prefix plus 80 characters,
     * split into a 12-byte IV and the 48 bytes after it.
     */
    private fun parseOperation(op: Any?, body: JSONObject): Operation? {
        val slot = (body.opt("slot") as? String)
            ?.takeIf { UUID_FORMAT.matches(it) }
            ?.lowercase(Locale.ROOT)
            ?: return null
        val value = body.opt("value") as? String ?: return null
        return when (op) {
            "seal" -> decode(value, KEY_BYTES)?.let { Operation(slot, it) }
            "open" -> {
                if (!value.startsWith(BLOB_PREFIX)) return null
                decode(value.removePrefix(BLOB_PREFIX), IV_BYTES + WRAPPED_BYTES)
                    ?.let { Operation(slot, it.copyOfRange(IV_BYTES, it.size), it.copyOfRange(0, IV_BYTES)) }
            }
            else -> null
        }
    }

    /**
     * Opening needs the existing key, and if it is missing the request ends as unavailable.
     * Sealing reuses the key or creates one. If the key was invalidated, it is deleted and
     * replaced, so blobs sealed earlier can no longer be opened.
     */
    private fun prepareCipher(operation: Operation): Cipher {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        operation.iv?.let { iv ->
            val key = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
                ?: throw IllegalStateException("Biometric vault key unavailable")
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            return cipher
        }

        return try {
            encryptionCipher(keyStore.getKey(KEY_ALIAS, null) as? SecretKey ?: generateKey())
        } catch (e: KeyPermanentlyInvalidatedException) {
            keyStore.deleteEntry(KEY_ALIAS)
            encryptionCipher(generateKey())
        }
    }

    private fun encryptionCipher(key: SecretKey): Cipher =
        Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, key)
        }

    /**
     * This creates a 256-bit AES-GCM key. It requires biometric authentication on every use and is
     * invalidated when a new biometric is enrolled.
     */
    private fun generateKey(): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(KEY_BYTES * 8)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                // A timeout of 0 on newer APIs, and -1 on older ones, means each use needs its own
                // authentication, tied to a CryptoObject.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setUserAuthenticationParameters(
                        0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG
                    )
                } else {
                    @Suppress("DEPRECATION")
                    setUserAuthenticationValidityDurationSeconds(-1)
                }
            }
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }

    private fun decode(value: String, expected: Int): ByteArray? {
        // The length is checked before decoding. For 32 bytes that is (34/3)*4 = 44 characters,
        // and for 60 bytes it is (62/3)*4 = 80.
        if (value.length != ((expected + 2) / 3) * 4) return null
        val bytes = runCatching {
            Base64.decode(value, Base64.NO_WRAP)
        }.getOrNull() ?: return null
        // Only canonical encodings of the expected length are accepted.
        if (bytes.size != expected || encode(bytes) != value) {
            // The rejected bytes are zeroed before being discarded.
            bytes.fill(0)
            return null
        }
        return bytes
    }

    private fun encode(value: ByteArray): String =
        Base64.encodeToString(value, Base64.NO_WRAP)

    /**
     * ok is false only when the field is "error". The value is stored under the field name, for
     * example "value", "error" or "available".
     */
    private fun respond(
        reply: JavaScriptReplyProxy,
        id: String,
        field: String,
        value: Any,
        isForeground: Boolean? = null
    ) {
        reply.postMessage(
            JSONObject()
                .put("kind", "vault-biometric-result")
                .put("id", id)
                .put("ok", field != "error")
                .put(field, value)
                .apply {
                    if (isForeground != null) put("foreground", isForeground)
                }
                .toString()
        )
    }

    private class Operation(
        val slot: String,
        val input: ByteArray,
        val iv: ByteArray? = null
    ) {
        /**
         * An operation is a seal when it has no IV. Only open requests supply one.
         */
        val seal get() = iv == null
    }

    private class Pending(
        val id: String,
        val url: String,
        val reply: JavaScriptReplyProxy,
        val operation: Operation,
        val cipher: Cipher
    ) {
        var cancelled = false
    }

    private companion object {
        const val BRIDGE = "CoreFlowVault"
        const val KEY_ALIAS = "coreflow.offline-vault.biometric.v1"
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val BLOB_PREFIX = "v1:"
        const val KEY_BYTES = 32
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        /**
         * This is 32 + 128/8 = 48 bytes of ciphertext plus tag.
         */
        const val WRAPPED_BYTES = KEY_BYTES + (TAG_BITS / 8)
        /**
         * This is used with matches, so the whole string must be a hyphenated UUID, in either
         * letter case.
         */
        val UUID_FORMAT = Regex(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-" +
                "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
        )
    }
}

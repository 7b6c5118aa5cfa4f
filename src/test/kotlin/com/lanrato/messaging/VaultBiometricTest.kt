/*
 * Drives the vault bridge under Robolectric as a page would: a JSON request goes through
 * WebViewChannel, the main looper runs, a lambda answers Robolectric's biometric prompt, and the
 * looper runs again before the last reply is read. The tests cover a seal and open round trip and
 * the refusals for another slot, a malformed key, cancellation, a paused inbox, another committed
 * page and navigation away.
 */
package com.lanrato.messaging

import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
import android.os.Looper
import android.webkit.WebView
import com.lanrato.messaging.stubs.WebViewChannel
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class VaultBiometricTest {
    private val slot = UUID.randomUUID().toString()
    /**
     * Base64 of the 32 bytes 0..31; dropping one character, as the second test does, gives a value
     * the bridge rejects as invalid.
     */
    private val key = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })
    private val succeed = { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }

    /** Posts a vault request as the page, lets [user] answer the prompt, and returns the bridge's reply. */
    private fun WebView.vault(op: String, slot: String = this@VaultBiometricTest.slot, value: String = key, user: () -> Unit = {}): JSONObject {
        val page = WebViewChannel.Page()
        val request = """{"kind":"vault-biometric","id":"${UUID.randomUUID()}","op":"$op","slot":"$slot","value":"$value"}"""
        WebViewChannel.post(this, "CoreFlowVault", request, page)
        // The first idle lets the bridge take the request and raise the prompt; user() then
        // answers it, and the second idle delivers the reply.
        shadowOf(Looper.getMainLooper()).idle()
        user()
        shadowOf(Looper.getMainLooper()).idle()
        return JSONObject(page.replies.last())
    }

    private fun JSONObject.answer() = optString("error").ifEmpty { getString("value") }

    /**
     * Commits the WebView's own URL as visible; the second test shows requests answered
     * unavailable while another URL is the committed one.
     */
    private fun vaultPage() = focusedInbox().also { (_, web) -> shadowOf(web).webViewClient.onPageCommitVisible(web, web.url) }

    @Test
    fun sealsAndOpensAKeyWithAStrongBiometric() {
        val (_, web) = vaultPage()
        val status = web.vault("status")
        assertTrue(status.getBoolean("available") && status.getBoolean("foreground"))
        val blob = web.vault("seal", user = succeed).answer()
        assertTrue(blob.startsWith("v1:"))
        assertEquals(key, web.vault("open", value = blob, user = succeed).answer())
    }

    @Test
    fun refusesOtherSlotsMalformedValuesAndBackgroundRequests() {
        val (inbox, web) = vaultPage()
        val client = shadowOf(web).webViewClient
        val blob = web.vault("seal", user = succeed).answer()
        // A blob sealed under one slot does not open under a fresh slot, even after a successful
        // prompt.
        assertEquals("invalid", web.vault("open", UUID.randomUUID().toString(), blob, succeed).answer())
        assertEquals("invalid", web.vault("seal", value = key.drop(1)).answer())
        val cancel = { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BIOMETRIC_ERROR_USER_CANCELED, "Cancelled") }
        assertEquals("cancelled", web.vault("seal", user = cancel).answer())

        // With the inbox paused the bridge answers unavailable, with no prompt answer needed.
        inbox.pause()
        assertEquals("unavailable", web.vault("open", value = blob).answer())
        inbox.resume()
        client.onPageCommitVisible(web, "https://dashboard.example/settings/billing")
        assertEquals("unavailable", web.vault("open", value = blob).answer())
        client.onPageCommitVisible(web, web.url)

        // Leaving the page while the prompt is up cancels the request and takes the prompt down,
        // as the null current prompt shows.
        val away = { client.doUpdateVisitedHistory(web, "https://dashboard.example/settings/billing", false) }
        assertEquals("cancelled", web.vault("open", value = blob, user = away).answer())
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }
}

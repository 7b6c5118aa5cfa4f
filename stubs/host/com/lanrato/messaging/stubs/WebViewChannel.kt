/*
 * Stand-in for the System WebView's page message channel, which Robolectric's WebView lacks.
 * ShadowWebViewFeature reports WEB_MESSAGE_LISTENER as supported and ShadowWebViewCompat records
 * each bridge's listener with its allowed-origin rules. WebViewChannel.post plays the page: like
 * the real WebView, it delivers a message only where the page's origin matches one of the bridge's
 * rules, and it collects what the bridge replies.
 */
package com.lanrato.messaging.stubs

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(className = "androidx.webkit.WebViewFeature", isInAndroidSdk = false)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == "WEB_MESSAGE_LISTENER"
    }
}

@Implements(className = "androidx.webkit.WebViewCompat", isInAndroidSdk = false)
class ShadowWebViewCompat {
    companion object {
        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            WebViewChannel.listeners += WebViewChannel.Listener(webView, jsObjectName, allowedOriginRules, listener)
        }

        @JvmStatic
        @Resetter
        fun reset() = WebViewChannel.listeners.clear()
    }
}

object WebViewChannel {
    data class Listener(
        val web: WebView,
        val name: String,
        val rules: Set<String>,
        val listener: WebViewCompat.WebMessageListener,
    )

    /**
     * The page's end of one bridge: every message that the bridge posts back, in order.
     */
    class Page : JavaScriptReplyProxy() {
        val replies = mutableListOf<String>()

        override fun postMessage(message: String) {
            replies += message
        }

        override fun postMessage(message: ByteArray) {
            replies += String(message)
        }
    }

    internal val listeners = mutableListOf<Listener>()

    fun names(web: WebView) = listeners.filter { it.web === web }.map { it.name }

    /**
     * Posts data from a frame of the given origin to the bridge's object in that WebView; returns
     * false, delivering nothing, when no rule of the bridge allows the origin.
     */
    fun post(
        web: WebView,
        name: String,
        data: String,
        page: Page,
        origin: String = "https://dashboard.example",
        mainFrame: Boolean = true,
    ): Boolean {
        val source = Uri.parse(origin)
        val bridge = listeners.lastOrNull { it.web === web && it.name == name } ?: return false
        if (bridge.rules.none { matches(it, source) }) return false
        bridge.listener.onPostMessage(web, WebMessageCompat(data), source, mainFrame, page)
        return true
    }

    /**
     * A rule is scheme://host[:port], matched exactly, with the scheme's default port implied; "*"
     * allows every origin.
     */
    private fun matches(rule: String, origin: Uri): Boolean {
        if (rule == "*") return true
        val allowed = Uri.parse(rule)
        fun Uri.portOrDefault() = if (port != -1) port else if (scheme == "https") 443 else 80
        return allowed.scheme == origin.scheme && allowed.host == origin.host &&
            allowed.portOrDefault() == origin.portOrDefault()
    }
}

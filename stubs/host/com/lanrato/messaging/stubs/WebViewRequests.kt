/*
 * Plays the WebView's side of a request: the WebResourceRequest that it hands to the app's
 * WebViewClient for a URL the page loads.
 */
package com.lanrato.messaging.stubs

import android.net.Uri
import android.webkit.WebResourceRequest

object WebViewRequests {
    fun get(url: String, mainFrame: Boolean = false, method: String = "GET"): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}

package com.lanrato.messaging

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.lanrato.messaging.stubs.WebViewRequests
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds, letting worker threads post their results. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(10)
    }
}

fun Activity.findWebView(): WebView = find(window.decorView) { it is WebView } as WebView

private fun find(view: View, match: (View) -> Boolean): View? {
    if (match(view)) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
    return null
}

/** What the activity's WebViewClient answers for a request of the page. */
fun WebView.serve(url: String, mainFrame: Boolean = true): WebResourceResponse =
    shadowOf(this).webViewClient.shouldInterceptRequest(this, WebViewRequests.get(url, mainFrame))!!

/*
 * Connects a dashboard page in a WebView to the native document-scan activity and hands the
 * resulting PDF back to the page. A web message listener takes start and cancel requests from the
 * inbox page. start launches DocumentScanActivity with a per-scan request code, and
 * onActivityResult replies through the stored proxy with a one-time token. intercept then serves
 * the file for that token. Only one scan can be active at a time, and clear is the single teardown
 * path, run on expiry, on leaving the inbox, on page start and on detach.
 */
package com.lanrato.messaging

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.core.net.toUri
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

internal class AndroidScanBridge(private val activity: Activity) {
    /**
     * Holds one in-flight scan: the id and scope echoed in every reply, the request code used to
     * launch and later finish the scan activity, its cache files and the proxy to answer on.
     */
    private data class Scan(
        val id: String,
        val scope: String,
        val code: Int,
        val files: ScanFiles,
        val reply: JavaScriptReplyProxy
    )

    private data class Access(val token: String, val file: File)

    /**
     * Stays non-null from start until clear, even after a ready result, so a second start reports
     * busy until the token expires or the page leaves.
     */
    private var active: Scan? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Atomic so intercept can take the token with compareAndSet, which lets exactly one request
     * win it.
     */
    private val access = AtomicReference<Access?>(null)
    /**
     * Starts at the top of the range, so the first start wraps to 1600.
     */
    private var lastCode = resultCodes.last
    private val expire = Runnable { clear() }

    fun attach(web: WebView) {
        // The sweep runs before the feature checks, so stale scan caches are removed even on
        // devices where no listener is registered.
        ScanFiles.sweep(activity)
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) return
        // Messages are dropped silently unless they are text from the main frame, come from the
        // dashboard origin, and arrive while the WebView shows the inbox.
        WebViewCompat.addWebMessageListener(
            web,
            "CoreFlowScan",
            setOf("https://dashboard.example")
        ) { _, message, origin, mainFrame, reply ->
            if (!mainFrame || message.type != WebMessageCompat.TYPE_STRING ||
                !BundledDashboard.isOrigin(origin) ||
                !isInbox(web.url)
            ) {
                return@addWebMessageListener
            }
            val text = message.data ?: return@addWebMessageListener
            if (text.length > 1_500) return@addWebMessageListener
            val json = runCatching { JSONObject(text) }.getOrNull() ?: return@addWebMessageListener
            val id = json.optString("id").takeIf(ScanFiles.keyPattern::matches) ?: return@addWebMessageListener
            // The scope must be 1 to 500 characters with no control characters, because it is
            // echoed back in every reply.
            val scope = json.optString("scope")
                .takeIf { it.length in 1..500 && it.none(Char::isISOControl) } ?: return@addWebMessageListener
            when (json.optString("action")) {
                "start" -> start(id, scope, reply)
                "cancel", "discard" -> {
                    // Ends the scan only when both id and scope match the active one; other
                    // actions are ignored.
                    val current = active
                    if (current != null && current.id == id && current.scope == scope) clear()
                }
            }
        }
    }

    private fun start(id: String, scope: String, reply: JavaScriptReplyProxy) {
        val pending = JSONObject().put("id", id).put("scope", scope)
        if (active != null || activity.isFinishing || activity.isDestroyed) {
            send(reply, pending.put("status", "busy")); return
        }
        // Cycles through 1600..1699: after 1699 comes 1600, and otherwise the code steps up by
        // one, e.g. 1600 to 1601.
        lastCode = if (lastCode == resultCodes.last) resultCodes.first else lastCode + 1
        val session = UUID.randomUUID().toString()
        val scan = Scan(id, scope, lastCode, ScanFiles(activity, session), reply)
        // Set before launching, so a failure in the try block can be undone by clear.
        active = scan
        try {
            // mkdirs returns false when the directory already exists as well as on failure, and
            // either case reports unavailable.
            if (!scan.files.job.mkdirs()) error("Cannot open scan cache")
            activity.startActivityForResult(
                Intent(activity, DocumentScanActivity::class.java)
                    .putExtra(ScanFiles.sessionExtra, session),
                scan.code
            )
        } catch (e: Exception) {
            clear(); send(reply, pending.put("status", "unavailable"))
        }
    }

    fun onActivityResult(code: Int, result: Int): Boolean {
        if (code !in resultCodes) return false
        // A code in the range that doesn't match the active scan is still claimed (true) but
        // ignored.
        val current = active?.takeIf { it.code == code } ?: return true
        val response = JSONObject().put("id", current.id).put("scope", current.scope)
        val pdf = current.files.pdf
        if (result != Activity.RESULT_OK) {
            clear(); response.put("status", "cancelled")
        } else if (pdf.length() !in 1L..ScanPdf.maxBytes) {
            clear(); response.put("status", "failed")
        } else {
            val token = UUID.randomUUID().toString()
            // The scan stays active after success, and its files go only when clear runs, at the
            // latest when the 120-second expiry fires.
            access.set(Access(token, pdf))
            handler.postDelayed(expire, lifetime)
            // A US locale keeps the timestamp digits ASCII.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            response.put("status", "ready").put("name", "scan-$stamp.pdf")
                .put("mime", mime).put("size", pdf.length()).put("token", token)
        }
        send(current.reply, response)
        return true
    }

    // Serves the scanned PDF once, only to a subresource request carrying the current token.
    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        val uri = request.url
        // Requests outside the reserved path load normally; inside it, anything but the exact
        // token request gets a 404.
        if (!BundledDashboard.isOrigin(uri) || !uri.encodedPath.orEmpty().startsWith(path)) return null
        val current = access.get()
        // compareAndSet is checked last, so the token is spent only when every other check passes;
        // a repeat request finds null and gets a 404.
        val input = if (!request.isForMainFrame && request.method == "GET" && current != null &&
            uri.encodedPath == path + current.token && uri.encodedQuery == null &&
            access.compareAndSet(current, null)
        ) runCatching { current.file.inputStream() }.getOrNull() else null
        return input?.let {
            WebResourceResponse(mime, null, HttpURLConnection.HTTP_OK, "OK", headers, it)
        } ?: WebResourceResponse(
            "text/plain", "UTF-8", HttpURLConnection.HTTP_NOT_FOUND, "Not Found", headers, null
        )
    }

    private fun isInbox(url: String?): Boolean {
        // Matches /inbox with or without a trailing slash, and rejects it when a tool query
        // parameter is present.
        val value = url?.toUri() ?: return false
        return BundledDashboard.isOrigin(value) &&
            value.path?.trimEnd('/') == "/inbox" &&
            value.getQueryParameter("tool") == null
    }

    fun navigate(url: String) {
        if (!isInbox(url)) clear()
    }

    fun pageStarted() {
        clear()
    }

    fun detach() = clear()

    private fun clear() {
        // Cancels the pending expiry so an old timer can't clear a newer scan.
        handler.removeCallbacks(expire)
        access.set(null)
        val current = active ?: return
        active = null
        // Closes the scan activity, if still open, by the request code it was launched with.
        if (!activity.isDestroyed) activity.finishActivity(current.code)
        current.files.clear()
    }

    private fun send(reply: JavaScriptReplyProxy, response: JSONObject) {
        runCatching { reply.postMessage(response.toString()) }
    }

    private companion object {
        const val path = "/__coreflow_android_scan/"
        const val mime = "application/pdf"
        const val lifetime = 120_000L
        val resultCodes = 1_600..1_699
        /**
         * Sent with both the PDF response and the 404 response.
         */
        val headers = mapOf(
            "Cache-Control" to "no-store",
            "X-Content-Type-Options" to "nosniff",
            "Cross-Origin-Resource-Policy" to "same-origin"
        )
    }
}

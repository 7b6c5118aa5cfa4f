/*
 * Copies a single file shared into the app with ACTION_SEND into a cache temp file on a background
 * thread, then lets the dashboard page in a WebView fetch it. The page talks through a web message
 * listener. Identity messages track which scope is known and unlocked, and inbox requests (status,
 * read, discard, pause) list the share, mint a one-use token, drop the share, or revoke access.
 * intercept serves the file once for the current token. Fields are written on the main thread, and
 * the token sits in an AtomicReference so it can be consumed atomically. clear() resets everything
 * and tells the page to refresh.
 */
package com.lanrato.messaging

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Toast
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference

/**
 * Bridges accepted Android shares into the bundled dashboard's existing inbox.
 * A single staged share is handed out once through an unguessable same-origin path.
 */
class AndroidShareBridge(
    private val activity: Activity,
    private val onWorkspaceBoundary: () -> Unit
) {
    /**
     * Posts staging results and expiry back to the main looper so the bridge's fields are written
     * from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the cache sweep and each staging copy one at a time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Holds at most one token-to-file grant; compareAndSet in intercept makes each grant usable
     * once.
     */
    private val access = AtomicReference<Access?>()
    private val expire = Runnable { clear() }

    /**
     * While false, handleIntent reports failure for every share.
     */
    private var supported = false
    /**
     * Proxy from the latest status request; refresh() posts to it.
     */
    private var reply: JavaScriptReplyProxy? = null
    private var pending: Share? = null
    /**
     * Scope armed by a status request while unlocked; read, discard and pause must match it.
     */
    private var scope: String? = null
    private var knownScope: String? = null
    private var unlockedScope: String? = null
    /**
     * Identifies the in-flight copy; clearing or replacing it tells the posted callback that its
     * result is stale.
     */
    private var stagingId: String? = null
    private var staging: Future<*>? = null

    fun attach(web: WebView) {
        worker.submit {
            // Deletes prefixed cache files older than lifetime, such as files left when the
            // process ended before clear() ran.
            val cutoff = System.currentTimeMillis() - lifetime
            activity.cacheDir.listFiles()
                ?.filter { it.name.startsWith(prefix) && it.lastModified() < cutoff }
                ?.forEach { it.delete() }
        }
        supported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        if (!supported) return
        WebViewCompat.addWebMessageListener(
            web,
            "CoreFlowShare",
            setOf("https://dashboard.example"),
        ) { _, event, source, main, proxy ->
            if (!main || !BundledDashboard.isOrigin(source)) return@addWebMessageListener
            // Payloads longer than 1000 characters are dropped before JSON parsing.
            val data = event.data?.takeIf { it.length <= 1_000 } ?: return@addWebMessageListener
            val message = runCatching { JSONObject(data) }.getOrNull() ?: return@addWebMessageListener
            // A scope failing scopePattern becomes null and is treated as no scope.
            val reportedScope = message.optString("scope").takeIf { scopePattern.matches(it) }
            when (message.optString("action")) {
                "identity" -> {
                    // Resets only when a scope was already known and the new one differs, null
                    // included; the first identity message never resets. Example: known "a" and
                    // reported null resets.
                    val boundaryReset = knownScope?.let { it != reportedScope } == true
                    if (boundaryReset) clear()
                    if (boundaryReset || (reportedScope != null && message.optBoolean("vaultLocked"))) {
                        onWorkspaceBoundary()
                    }
                    knownScope = reportedScope
                    val nextUnlockedScope = reportedScope?.takeIf { message.optBoolean("unlocked") }
                    if (nextUnlockedScope != unlockedScope) {
                        unlockedScope = nextUnlockedScope
                        // Losing the unlock revokes the armed scope and token but keeps the staged
                        // share.
                        if (nextUnlockedScope == null) {
                            scope = null
                            access.set(null)
                        }
                        // Prompts the page to ask for status again.
                        refresh()
                    }
                }
                else -> {
                    // Inbox actions need a valid scope and the WebView currently showing the inbox
                    // page.
                    if (reportedScope == null || !isInbox(web.url)) return@addWebMessageListener
                    // The nonce is echoed so the page can pair reply with request; an invalid
                    // nonce gets no reply at all.
                    val nonce = message.optString("").takeIf { tokenPattern.matches(it) }
                        ?: return@addWebMessageListener
                    val reply = JSONObject().put("", nonce)
                    val shareId = message.optString("shareId")
                    val share = pending
                    when (message.optString("action")) {
                        "status" -> {
                            // Stored even while locked, so later refresh events still reach the
                            // page.
                            this.reply = proxy
                            // Share metadata is revealed only to the unlocked scope, and this is
                            // the only place that arms scope for read and discard.
                            if (unlockedScope == reportedScope) {
                                scope = reportedScope
                                share?.let {
                                    reply.put(
                                        "share",
                                        JSONObject()
                                            .put("", it.id)
                                            .put("name", it.name)
                                            .put("mime", it.mime)
                                            .put("size", it.size),
                                    )
                                }
                            }
                        }
                        "read" -> {
                            // Needs the armed scope, still unlocked, and a shareId equal to the
                            // pending share's id; a new read replaces any unused token.
                            if (scope == reportedScope && unlockedScope == reportedScope && share != null && share.id == shareId) {
                                val token = UUID.randomUUID().toString()
                                access.set(Access(token, share.file))
                                reply.put("token", token)
                            }
                        }
                        "discard" -> {
                            if (scope == reportedScope && unlockedScope == reportedScope && share != null && share.id == shareId) clear()
                        }
                        "pause" -> if (scope == reportedScope) {
                            // Only a pause from the armed scope disarms it and revokes the token.
                            scope = null
                            access.set(null)
                        }
                    }
                    // Replies on every path, so a refused request gets just the nonce back.
                    send(proxy, reply)
                }
            }
        }
    }

    /**
     * Returns false only for non-SEND intents; true means the intent was handled, even when it
     * failed with a toast.
     */
    fun handleIntent(intent: Intent): Boolean {
        if (intent.action != Intent.ACTION_SEND) return false
        // Any earlier share or in-flight copy is dropped before the new one.
        clear()
        val uri = sharedUri(intent)
        // Exceptions from the permission check count as no grant.
        val grant = uri != null && runCatching { canReadGrant(intent, uri) }.getOrDefault(false)
        if (!supported || !grant) {
            failed()
            return true
        }
        val id = UUID.randomUUID().toString()
        val mime = intent.type
        stagingId = id
        staging = worker.submit {
            val share = runCatching { stage(uri, id, mime) }.getOrNull()
            handler.post {
                // If clear() or a newer share ran during the copy, the id no longer matches, so
                // this copy's file is deleted and the result ignored.
                if (stagingId != id) {
                    share?.file?.delete()
                    return@post
                }
                staging = null
                stagingId = null
                pending = share
                // The expiry timer is armed only for a successful copy.
                if (share == null) failed() else handler.postDelayed(expire, lifetime)
                refresh()
            }
        }
        return true
    }

    /**
     * Uses EXTRA_STREAM first, otherwise ClipData only when it has exactly one item; any exception
     * yields null.
     */
    private fun sharedUri(intent: Intent): Uri? = runCatching {
        val stream = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else -> @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        }
        if (stream != null) return@runCatching stream
        return@runCatching intent.clipData
            ?.takeIf { it.itemCount == 1 }
            ?.getItemAt(0)
            ?.uri
    }.getOrNull()

    /**
     * Accepts only content URIs from another authority (the own package name or a dotted
     * sub-authority is refused), carrying the read-grant flag and passing checkUriPermission.
     */
    private fun canReadGrant(intent: Intent, uri: Uri): Boolean {
        val authority = uri.authority ?: return false
        val ownAuthority = activity.packageName
        return uri.scheme == "content" &&
            authority != ownAuthority &&
            !authority.startsWith("$ownAuthority.") &&
            intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0 &&
            activity.checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED
    }

    private fun stage(uri: Uri, id: String, intentMime: String?): Share {
        val resolver = activity.contentResolver
        // A failed or empty name query yields null, which AndroidShareFile.displayName receives.
        val displayName = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }.getOrNull()
        // Prefers the resolver's type over the intent's, skipping null, octet-stream and anything
        // failing mimePattern; if none remain, the type is empty.
        val type = listOf(runCatching { resolver.getType(uri) }.getOrNull(), intentMime)
            .firstOrNull { it != null && it != "application/octet-stream" && mimePattern.matches(it) }
            .orEmpty()
        val file = File.createTempFile(prefix, ".tmp", activity.cacheDir)
        // If opening or copying throws, kept stays false and the partial temp file is deleted; the
        // exception reaches runCatching in handleIntent.
        var kept = false
        try {
            val input = resolver.openInputStream(uri) ?: throw IOException("Unreadable share")
            // The size is the byte count returned by AndroidShareFile.copy.
            val size = input.use { source -> file.outputStream().use { AndroidShareFile.copy(source, it) } }
            val share = Share(id, AndroidShareFile.displayName(displayName), type, size, file)
            kept = true
            return share
        } finally {
            if (!kept) file.delete()
        }
    }

    /**
     * Returns null outside the share path so the WebView loads normally; every dashboard request
     * under filePath is answered here.
     */
    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        if (BundledDashboard.isOrigin(request.url) && request.url.encodedPath.orEmpty().startsWith(filePath)) {
            val grant = access.get()
            // Serves only a subresource GET for exactly filePath plus token with no query;
            // compareAndSet consumes the grant, so a repeat or racing request gets 404.
            if (!request.isForMainFrame && request.method == "GET" && grant != null && request.url.encodedPath == filePath + grant.token && request.url.encodedQuery == null && access.compareAndSet(grant, null)) {
                runCatching { FileInputStream(grant.file) }.getOrNull()?.let {
                    // Sent as octet-stream whatever the share's mime.
                    return WebResourceResponse("application/octet-stream", null, 200, "OK", responseHeaders, it)
                }
            }
            // A wrong token, a consumed grant or a file that will not open all get the same 404.
            return WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", responseHeaders, null)
        }
        return null
    }

    /**
     * Inbox means a dashboard-origin URL whose path is /inbox and that has no tool query
     * parameter.
     */
    private fun isInbox(url: String?) =
        url
            ?.let(Uri::parse)
            ?.takeIf { BundledDashboard.isOrigin(it) }
            ?.path
            ?.trimEnd(*charArrayOf()) == "/inbox" && Uri.parse(url).getQueryParameter("tool") == null

    fun navigate(url: String) {
        // Navigating to the inbox keeps the current state; any other destination disarms it.
        if (isInbox(url)) return
        leaveInbox()
        val uri = Uri.parse(url)
        val path = uri.path?.trimEnd(*charArrayOf())
        // Going to login or registration (other than a local vault re-auth)
        // drops the staged share and the known scopes right away.
        if (knownScope != null && path in setOf("/login", "/register") && uri.getQueryParameter("reauth") != "local-vault") {
            clear()
            knownScope = null
            unlockedScope = null
        }
    }

    fun pageStarted() {
        // A new page load drops the unlock state and the previous reply proxy.
        unlockedScope = null
        leaveInbox()
    }

    /**
     * Forgets the proxy, scope and token, but the staged share stays until cleared or expired.
     */
    private fun leaveInbox() {
        reply = null
        scope = null
        onPause()
    }

    /**
     * Revokes only the token; the armed scope and the share remain.
     */
    fun onPause() = access.set(null)

    fun onResume() = refresh()

    private fun clear() {
        stagingId = null
        // Interrupts the copy, and the cleared stagingId makes a copy that still finishes delete
        // its own file.
        staging?.cancel(true)
        staging = null
        handler.removeCallbacks(expire)
        access.set(null)
        pending?.file?.delete()
        pending = null
        refresh()
    }

    private fun failed() {
        Toast.makeText(activity, R.string.share_attachment_unavailable, Toast.LENGTH_LONG).show()
    }

    /**
     * Does nothing while no proxy is stored.
     */
    private fun refresh() = reply?.let { send(it, JSONObject().put("event", "refresh")) }

    private fun send(reply: JavaScriptReplyProxy, message: JSONObject) {
        // postMessage failures are ignored.
        runCatching { reply.postMessage(message.toString()) }
    }

    fun detach() {
        // pageStarted runs first, dropping the proxy, so clear() sends no refresh.
        pageStarted()
        clear()
        worker.shutdownNow()
    }

    /**
     * id, name, mime and size are the fields sent in the status reply.
     */
    private data class Share(val id: String, val name: String, val mime: String, val size: Long, val file: File)
    private data class Access(val token: String, val file: File)

    private companion object {
        const val prefix = "coreflow-share-"
        const val filePath = "/__coreflow_android_share/"
        /**
         * 15 * 60,000 ms = 900,000 ms, which is fifteen minutes.
         */
        const val lifetime = 15 * 60_000L
        val tokenPattern = Regex("")
        val scopePattern = Regex("")
        val mimePattern = Regex("")
        /**
         * Sent with both the served file and the 404 responses.
         */
        val responseHeaders = mapOf(
            "Cache-Control" to "no-store",
            "X-Content-Type-Options" to "nosniff",
            "Cross-Origin-Resource-Policy" to "same-origin",
        )
    }
}

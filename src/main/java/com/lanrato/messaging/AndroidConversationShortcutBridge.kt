/*
 * Lets the inbox page in a WebView ask for home-screen shortcuts to a conversation, and later
 * receive the conversation that a tapped shortcut opened. The page sends "status" and "pin"
 * messages through a web message listener. A pin seals the target into private preferences under a
 * per-install key, then asks the launcher for a shortcut whose intent carries only that key.
 * handleIntent unseals the route for a still-pinned shortcut and parks it in the launch holder
 * until a matching status collects it. The activity calls attach first, then setResumed,
 * pageStarted, navigate and detach as its state changes.
 */
package com.lanrato.messaging

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.UUID
import org.json.JSONObject

class AndroidConversationShortcutBridge(private val activity: Activity) {
    private companion object {
        const val bridgeName = "CoreFlowConversationShortcuts"
        const val savedKey = "coreflowConversationShortcutKey"
        const val savedExpiry = "coreflowConversationShortcutExpiry"
        const val storageAlias = "coreflow.conversation-shortcut.v1"
        const val scheme = "coreflow-conversation-shortcut"
        /**
         * Fifteen minutes in milliseconds on the elapsed-realtime clock, so a launch opened at
         * elapsed 1,000 ms can be collected until 901,000 ms.
         */
        const val lifetime = 15 * 60 * 1000L
        /**
         * Only lowercase hyphenated UUID text passes as a request id; it is echoed in every reply
         * so the page can match answers.
         */
        val requestId = Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
    }

    private val shortcuts by lazy { activity.getSystemService(ShortcutManager::class.java) }
    private val routes by lazy { activity.getSharedPreferences("conversation-shortcuts", Context.MODE_PRIVATE) }
    private val launch = AndroidConversationShortcutLaunch()
    /**
     * Reply channel from the most recent status message; refresh events go here, and it is cleared
     * whenever a page starts.
     */
    private var page: JavaScriptReplyProxy? = null
    private var attached = false
    private var resumed = false
    /**
     * Scope the page last reported as resolved and unlocked while the activity was resumed.
     */
    private var unlockedScope: String? = null

    val hasPending get() = launch.pending != null

    fun attach(web: WebView) {
        // Runs before the feature check, so existing pinned shortcuts are relabelled even when the
        // listener cannot be added.
        redactPinnedShortcuts()
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        attached = true
        WebViewCompat.addWebMessageListener(
            web,
            bridgeName,
            setOf("https://dashboard.example")
        ) { _, message, source, isMainFrame, reply ->
            if (!attached || !isMainFrame || !BundledDashboard.isOrigin(source) || message.type != WebMessageCompat.TYPE_STRING || !isInbox(web.url?.let(Uri::parse))) return@addWebMessageListener
            // Payloads over 2,000 characters, malformed JSON or a bad id get no reply at all.
            val data = message.data?.takeIf { it.length <= 2_000 } ?: return@addWebMessageListener
            val json = runCatching { JSONObject(data) }.getOrNull() ?: return@addWebMessageListener
            val id = json.optString("id").takeIf(requestId::matches) ?: return@addWebMessageListener
            val initialScope = AndroidConversationShortcut.scope(json.optString("scope"))
            val response = JSONObject().put("id", id)
            when (json.optString("action")) {
                "status" -> {
                    page = reply
                    // Only a JSON boolean true counts; the string "true" leaves the flag false.
                    val scopeResolved = json.opt("resolved") == true
                    val scopeUnlocked = scopeResolved && json.opt("unlocked") == true
                    // Every status overwrites the unlocked scope, so a later status that reports
                    // locked or names another scope revokes pin permission.
                    unlockedScope = initialScope.takeIf { scopeUnlocked && resumed }
                    response.put("supported", supported())
                    val wantsTarget = resumed && json.opt("takeTarget") == true
                    // The pending launch is handed over only when resumed and requested, but a
                    // resolved status with a different scope discards it even when not requested.
                    launch.take(
                        SystemClock.elapsedRealtime(),
                        initialScope,
                        scopeResolved,
                        scopeUnlocked,
                        wantsTarget
                    )?.let { response.put("target", it.toJson()) }
                }
                "pin" -> {
                    // Pinning is only allowed for the scope the page reported as unlocked while in the foreground
                    val result = if (
                        initialScope != null &&
                        initialScope == unlockedScope &&
                        resumed &&
                        activity.hasWindowFocus()
                    ) {
                        // A missing or incomplete target, or one the shortcut model rejects,
                        // answers "unavailable".
                        json.optJSONObject("target")?.let { readTarget(initialScope, it) }
                            ?.let(::pin)
                            ?: "unavailable"
                    } else {
                        "unavailable"
                    }
                    response.put("result", result)
                }
                else -> return@addWebMessageListener
            }
            send(reply, response)
        }
    }

    /**
     * Pausing forgets the unlocked scope; resuming pushes a refresh so the page can report its
     * unlock state again.
     */
    fun setResumed(value: Boolean) {
        resumed = value
        if (value) refresh() else unlockedScope = null
    }

    fun handleIntent(intent: Intent): Boolean {
        val uri = intent.data
        // The shortcut key travels as the URI authority, and the launch counts only when the URI
        // has no path, query or fragment.
        val key = uri?.encodedAuthority
        val launched = intent.action == Intent.ACTION_VIEW &&
            uri?.scheme == scheme &&
            uri.encodedPath.orEmpty().isEmpty() &&
            uri.encodedQuery == null &&
            uri.encodedFragment == null
        // Anything that is not a valid shortcut launch passes null, which drops an earlier
        // uncollected launch.
        launch.open(
            if (attached && launched && key != null) {
                // A fresh launch gets a full lifetime; received at elapsed 5,000 ms, it expires at
                // 905,000 ms.
                load(key, SystemClock.elapsedRealtime() + lifetime)
            } else {
                null
            }
        )
        return hasPending
    }

    /**
     * Only the key and expiry are saved, never the route; restore reads the route again from
     * sealed storage.
     */
    fun save(state: Bundle) {
        launch.pending?.let {
            state.putString(savedKey, it.key)
            state.putLong(savedExpiry, it.expiresAt)
        }
    }

    fun restore(state: Bundle) {
        // The saved expiry is reused as is, so load rejects it once past; a bundle without a key
        // clears the pending launch.
        if (!attached) return
        launch.open(
            state.getString(savedKey)?.let { load(it, state.getLong(savedExpiry)) }
        )
    }

    fun navigate(url: String) {
        // Leaving the inbox drops the reply channel and unlocked scope; moving within the inbox
        // keeps them.
        if (!isInbox(Uri.parse(url))) pageStarted()
    }

    fun pageStarted() {
        unlockedScope = null
        page = null
    }

    /**
     * Returns null when no page has sent a status since the last page start.
     */
    fun refresh() = page?.let { send(it, JSONObject().put("event", "refresh")) }

    fun detach() {
        attached = false
        pageStarted()
    }

    /**
     * Trailing slashes are ignored, so "/inbox/" matches, but any "tool" query parameter
     * disqualifies the URL.
     */
    private fun isInbox(uri: Uri?) =
        uri != null &&
            BundledDashboard.isOrigin(uri) &&
            uri.path?.trimEnd('/') == "/inbox" &&
            uri.getQueryParameter("tool") == null

    /**
     * Any exception from the shortcut service counts as unsupported.
     */
    private fun supported() = runCatching {
        shortcuts?.isRequestPinShortcutSupported == true
    }.getOrDefault(false)

    private fun pin(target: AndroidConversationShortcut): String {
        if (!supported()) return "unsupported"
        return runCatching {
            // The installation key is persisted only together with the first successful route
            // write, so later shortcut keys from this install derive from the same value.
            val installationKey = routes.getString("installationKey", null) ?: UUID.randomUUID()
                .toString()
            val key = target.key(installationKey)
            val pinned = requireNotNull(shortcuts).pinnedShortcuts.any {
                it.id == key && it.isEnabled
            }
            // Pinning again is a no-op only when the shortcut is still pinned and enabled and its
            // stored route decodes to an equal target. Otherwise the route is rewritten and the
            // launcher is asked again.
            if (pinned && storedRoute(key) == target) return "already-pinned"
            val shortcut = shortcut(key)
            val payload = target.toJson().put("scope", target.scope).toString()
            // The route is stored encrypted, bound to the shortcut key
            val sealed = AndroidKeystoreEnvelope.wrap(storageAlias, payload, key)
                ?: return "unavailable"
            // commit writes synchronously and reports failure, so the route exists before the pin
            // request, and a failed write stops it.
            if (!routes.edit().putString("installationKey", installationKey)
                    .putString(key, sealed).commit()
            ) {
                return "unavailable"
            }
            // "requested" means only that the launcher accepted the request; the user can still
            // decline it.
            if (requireNotNull(shortcuts).requestPinShortcut(shortcut, null)) "requested" else "unavailable"
        }.getOrDefault("unavailable")
    }

    private fun shortcut(key: String): ShortcutInfo {
        val label = activity.getString(R.string.conversation_shortcut_label)
        // The explicit intent carries only the key as its authority; no conversation details
        // appear in the shortcut itself.
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.Builder()
                .scheme(scheme)
                .authority(key)
                .build(),
            activity,
            InboxActivity::class.java
        )
        return ShortcutInfo.Builder(activity, key)
            .setShortLabel(label)
            .setLongLabel(label)
            .setIcon(Icon.createWithResource(activity, R.drawable.coreflow))
            .setIntent(intent)
            .build()
    }

    // Relabels known pinned shortcuts whose labels differ from the generic label
    private fun redactPinnedShortcuts() {
        runCatching {
            val manager = shortcuts ?: return
            val label = activity.getString(R.string.conversation_shortcut_label)
            // Only shortcuts with this bridge's key format and a stored route are touched;
            // rebuilding them through shortcut resets both labels and the intent, and any failure
            // is swallowed.
            val legacy = manager.pinnedShortcuts.filter {
                it.isEnabled &&
                    AndroidConversationShortcut.keyPattern.matches(it.id) &&
                    routes.contains(it.id) &&
                    (it.shortLabel.toString() != label || it.longLabel.toString() != label)
            }.map { shortcut(it.id) }
            if (legacy.isNotEmpty()) manager.updateShortcuts(legacy)
        }
    }

    /**
     * Keys that fail the pattern and expired times return null before any storage or service
     * access.
     */
    private fun load(key: String, expiresAt: Long) = if (!(
            AndroidConversationShortcut.keyPattern.matches(key) &&
                expiresAt > SystemClock.elapsedRealtime()
            )
    ) {
        null
    } else {
        runCatching {
            val pinned = shortcuts?.pinnedShortcuts?.any {
                it.id == key && it.isEnabled
            } == true
            // A shortcut the user removed, or one that was disabled, no longer launches even if
            // its route is still stored.
            if (!pinned) null else storedRoute(key)?.let {
                AndroidConversationShortcutLaunch.Pending(key, it, expiresAt)
            }
        }.getOrNull()
    }

    private fun storedRoute(key: String): AndroidConversationShortcut? {
        val sealed = routes.getString(key, null) ?: return null
        val payload = AndroidKeystoreEnvelope.unwrap(storageAlias, sealed, key) ?: return null
        // A route that fails to unseal reads as absent, while malformed JSON throws into the
        // caller's runCatching.
        val json = JSONObject(payload)
        return readTarget(AndroidConversationShortcut.scope(json.optString("scope")), json)
    }

    /**
     * Each field must be a JSON string; a number or null makes the whole target null.
     */
    private fun readTarget(scope: String?, json: JSONObject?) = json?.run {
        AndroidConversationShortcut.create(
            scope,
            opt("kind") as? String ?: return@run null,
            opt("accountId") as? String ?: return@run null,
            opt("id") as? String ?: return@run null
        )
    }

    private fun AndroidConversationShortcut.toJson() =
        JSONObject().put("kind", kind).put("accountId", accountId).put("id", id)

    private fun send(reply: JavaScriptReplyProxy, message: JSONObject) {
        // Posting to a closed page fails silently.
        runCatching { reply.postMessage(message.toString()) }
    }
}

/*
 * Bridges the dashboard page in a WebView to the app's push-notification layer over a web message
 * channel. Every incoming message is filtered by frame, origin, size and request id, then
 * dispatched on its action; each reply echoes the request id and carries either a result or an
 * error code. A "status" message must set the session scope and unlocked flag first, because
 * "token", "confirm", "test" and "settings" are refused unless they name that scope while
 * unlocked. Token refreshes, notification taps and activity resumes are pushed to the page as
 * "refresh" events. The host activity must forward intents, resumes and permission results, and
 * call detach when done.
 */
package com.lanrato.messaging

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.webkit.WebView
import androidx.core.content.edit
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

class AndroidNotificationBridge(private val activity: Activity) {
    /**
     * The reply proxy of the last message that passed every check; refresh events go only here, so
     * none are sent before the page has made a valid request.
     */
    private var page: JavaScriptReplyProxy? = null
    /**
     * A tap read from a launch intent, kept until a status request takes it or the session changes
     * scope.
     */
    private var pendingTap: AndroidNotifications.Tap? = null
    /**
     * Callback of the one outstanding permission prompt; while it is set, a second prompt is
     * refused.
     */
    private var permissionResult: ((Boolean) -> Unit)? = null
    private var sessionScope: String? = null
    private var unlocked = false
    private var detached = false
    /**
     * Kept as one instance so detach can tell whether the shared hook still points at this bridge.
     * It moves onto the UI thread before touching page state.
     */
    private val tokenChanged: () -> Unit = {
        activity.runOnUiThread { refreshPage() }
    }

    fun attach(web: WebView) {
        // Without listener support, attach does nothing: no messages arrive and the token hook
        // stays unset.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        AndroidNotifications.tokenChanged = tokenChanged
        WebViewCompat.addWebMessageListener(
            web,
            "CoreFlowNotifications",
            setOf("https://dashboard.example"),
        ) { _, message, source, isMainFrame, reply ->
            if (detached || !isMainFrame || !BundledDashboard.isOrigin(source)) return@addWebMessageListener
            // Null data or data longer than 2,000 characters is dropped without a reply.
            if (message.data?.length.let { it == null || it > 2_000 }) return@addWebMessageListener
            // Malformed JSON is dropped silently, since no request id is known to reply to.
            val body = runCatching { JSONObject(message.data!!) }.getOrNull() ?: return@addWebMessageListener
            val id = body.optString("id")
            // The id must be exactly 36 characters of lowercase hex digits and hyphens; anything
            // else gets no reply.
            if (!id.matches(requestId)) return@addWebMessageListener
            page = reply
            // An invalid scope becomes null, which every scoped action treats as a mismatch.
            val scope = body.optString("scope").takeIf(AndroidNotifications::validScope)
            when (body.optString("action")) {
                "status" -> {
                    val resolved = body.optBoolean("resolved")
                    // An unresolved page only locks the session when it reports the bound scope or none.
                    if (
                        resolved ||
                        (scope != null && scope != AndroidNotifications.binding(activity)?.scope)
                    ) {
                        // The session stays unlocked only if the page is resolved and says so. For
                        // example, with binding scope "b", an unresolved page reporting "a" calls
                        // updateSession("a", false), which clears the "b" binding and locks the
                        // session.
                        updateSession(scope, resolved && body.optBoolean("unlocked"))
                        if (resolved && scope != null && body.has("previewLocked")) {
                            AndroidNotifications.updatePreviewLock(activity, scope, body.optBoolean("previewLocked"))
                        }
                    } else if (!resolved) {
                        // Locks without calling updateSession, so the binding is kept and no
                        // notifications are dismissed.
                        sessionScope = null
                        unlocked = false
                    }
                    // A binding for a different scope counts as absent, so "enabled" reports false
                    // for it.
                    val binding = AndroidNotifications.binding(activity)?.takeIf { it.scope == scope }
                    val supported = AndroidNotifications.messaging(activity) != null
                    val status = JSONObject()
                        .put("supported", supported)
                        .put("permission", if (supported) permission() else "unsupported")
                        .put("enabled", binding?.active == true)
                    if (
                        body.optBoolean("takeTap") &&
                        resolved &&
                        scope == sessionScope &&
                        unlocked
                    ) {
                        val tap = pendingTap
                        // The tap is consumed even if a later check rejects it, so a stale tap is
                        // never offered twice.
                        pendingTap = null
                        if (
                            tap != null &&
                            binding != null &&
                            binding.active &&
                            tap.scope == sessionScope &&
                            tap.deviceId == binding.deviceId &&
                            AndroidNotifications.tapStillActive(activity, tap)
                        ) {
                            status.put("target", tap.target)
                        }
                    }
                    respond(reply, id, status)
                }
                "token" -> {
                    // Token requests need the reported scope to be the unlocked session scope.
                    if (scope == null || scope != sessionScope || !unlocked) {
                        fail(reply, id, "cancelled")
                    } else if (AndroidNotifications.messaging(activity) == null) {
                        fail(reply, id, "unavailable")
                    } else {
                        val explicit = body.optBoolean("explicit")
                        val binding = AndroidNotifications.binding(activity)
                        // A silent (non-explicit) request only refreshes an already active binding
                        // and never prompts for permission.
                        if (!explicit && binding?.active != true) {
                            fail(reply, id, "cancelled")
                        } else if (explicit) {
                            // The prompt may finish later, so token() checks the session again
                            // when the result arrives.
                            requestPermission { granted -> token(scope, body, binding, reply, id, granted) }
                        } else {
                            token(scope, body, binding, reply, id, AndroidNotifications.permissionAllowed(activity))
                        }
                    }
                }
                "confirm" -> {
                    if (
                        scope == null ||
                        scope != sessionScope ||
                        !unlocked ||
                        !AndroidNotifications.confirm(activity, scope, body.optString("deviceId"))
                    ) fail(reply, id, "cancelled")
                    else {
                        respond(reply, id)
                    }
                }
                "disable" -> {
                    // Disabling only needs a matching scope, not an unlocked session, so a locked
                    // page can still turn notifications off.
                    if (scope == null || scope != sessionScope) {
                        fail(reply, id, "cancelled")
                    } else {
                        pendingTap = null
                        val deviceId = AndroidNotifications.clear(activity, scope)
                        respond(reply, id, JSONObject().put("deviceId", deviceId))
                    }
                }
                "test" -> {
                    if (scope == null || scope != sessionScope || !unlocked) {
                        fail(reply, id, "cancelled")
                    } else {
                        val binding = AndroidNotifications.binding(activity)
                        if (
                            binding == null ||
                            !AndroidNotifications.show(
                                activity, scope, binding.deviceId, "/inbox", "coreflow-device-test",
                                R.string.notification_test, language = body.optString("language"),
                            )
                        ) fail(reply, id, "permission") else respond(reply, id)
                    }
                }
                "settings" -> {
                    if (scope == null || scope != sessionScope || !unlocked) {
                        fail(reply, id, "cancelled")
                    } else {
                        // When the channel is blocked, the user is sent to that channel's page;
                        // otherwise to the app-wide notification page.
                        val action = if (AndroidNotifications.channelBlocked(activity)) {
                            Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                        } else {
                            Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        }
                        val intent = Intent(action).putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        if (action == Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS) {
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, AndroidNotifications.channelId)
                        }
                        // If no activity can handle the intent, the page gets "unavailable"
                        // instead of the exception.
                        runCatching { activity.startActivity(intent) }
                            .onSuccess { respond(reply, id) }
                            .onFailure { fail(reply, id, "unavailable") }
                    }
                }
                else -> fail(reply, id, "unavailable")
            }
        }
    }

    private fun token(
        scope: String,
        body: JSONObject,
        binding: AndroidNotifications.Binding?,
        reply: JavaScriptReplyProxy,
        id: String,
        allowed: Boolean,
    ) {
        if (!allowed) {
            fail(reply, id, "permission")
        } else if (scope != sessionScope || !unlocked || detached) {
            fail(reply, id, "cancelled")
        } else {
            val pending = AndroidNotifications.prepare(activity, scope)
            val task = AndroidNotifications.fetchToken(
                activity, body.optBoolean("rotate") && binding?.active == true,
            )
            if (pending == null || task == null) fail(reply, id, "unavailable")
            else task.addOnCompleteListener { task ->
                val current = AndroidNotifications.binding(activity)
                // If the binding was cleared or re-prepared while the token was fetched, its
                // device id no longer matches and the result is discarded as cancelled.
                if (detached || scope != sessionScope || !unlocked || current?.deviceId != pending.deviceId) {
                    fail(reply, id, "cancelled")
                } else if (!task.isSuccessful) fail(reply, id, "unavailable")
                else respond(
                    reply, id,
                    JSONObject().put("deviceId", pending.deviceId).put("token", task.result).put(
                        "previewKey",
                        AndroidNotifications.previewKey(activity, scope, pending.deviceId),
                    ),
                )
            }
        }
    }

    private fun respond(reply: JavaScriptReplyProxy, id: String, extra: JSONObject = JSONObject()) {
        // Every reply carries the request id so the page can match it to its request.
        send(reply, extra.put("id", id))
    }

    private fun fail(reply: JavaScriptReplyProxy, id: String, code: String) {
        respond(reply, id, JSONObject().put("error", code))
    }

    /**
     * Returns "granted", "default" (a prompt can still be shown) or "denied". "default" needs API
     * 33 or later, the runtime permission not yet granted, and either no earlier prompt recorded
     * or a rationale allowed. Before API 33, notifications that are not allowed read as "denied",
     * since there is no runtime prompt.
     */
    private fun permission(): String = if (AndroidNotifications.permissionAllowed(activity)) {
        "granted"
    } else if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED &&
        (
            !activity.getPreferences(Activity.MODE_PRIVATE)
                .getBoolean("notificationsPermissionAsked", false) ||
                activity.shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS,
                )
        )
    ) "default" else "denied"

    private fun requestPermission(completion: (Boolean) -> Unit) {
        // Creates the channel before checking, so channel state is in place when permissionAllowed
        // is read.
        AndroidNotifications.createChannel(activity)
        val status = permission()
        when (status) {
            "granted" -> completion(true)
            "default" -> {
                if (permissionResult != null) completion(false) else {
                    permissionResult = completion
                    // The asked flag is written before the prompt, so a later refusal without a
                    // rationale reads as "denied" rather than "default".
                    activity.getPreferences(Activity.MODE_PRIVATE).edit {
                        putBoolean("notificationsPermissionAsked", true)
                    }
                    activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), permissionRequest)
                }
            }
            else -> completion(false)
        }
    }

    private fun updateSession(scope: String?, nextUnlocked: Boolean) {
        // A binding for any other scope, including when scope is null, is cleared, so a binding
        // never outlives a change of session scope.
        if (AndroidNotifications.binding(activity)?.let { it.scope != scope } == true) {
            AndroidNotifications.clear(activity)
        }
        if (pendingTap?.scope != scope) pendingTap = null
        // Shown notifications are dismissed only when the session goes from unlocked to locked.
        if (unlocked && !nextUnlocked) AndroidNotifications.dismissNotifications(activity)
        sessionScope = scope
        // A session without a scope is never unlocked.
        unlocked = scope != null && nextUnlocked
    }

    fun handleIntent(intent: Intent) {
        AndroidNotifications.tapFromIntent(activity, intent)?.let {
            pendingTap = it
            // Asks the page to send a status request with takeTap so it can receive the tap
            // target.
            refreshPage()
        }
    }

    fun onResume() {
        refreshPage()
    }

    fun onPermissionResult(requestCode: Int) {
        if (requestCode == permissionRequest)
            // The callback is cleared before it runs, so it fires at most once and may start a new
            // prompt. The grant is read from permissionAllowed, not from the request's result
            // arrays.
            permissionResult?.also { permissionResult = null }?.invoke(
                AndroidNotifications.permissionAllowed(activity),
            )
    }

    private fun refreshPage() {
        page?.let { send(it, JSONObject().put("event", "refresh")) }
    }

    private fun send(reply: JavaScriptReplyProxy, value: JSONObject) {
        // Nothing is sent after detach, and postMessage failures are ignored.
        if (!detached) runCatching { reply.postMessage(value.toString()) }
    }

    fun detach() {
        detached = true
        permissionResult = null
        page = null
        // Clears the shared hook only if it is still this bridge's, so it leaves in place a hook
        // set by a newer bridge.
        if (AndroidNotifications.tokenChanged === tokenChanged) {
            AndroidNotifications.tokenChanged = null
        }
    }

    private companion object {
        const val permissionRequest = 12
        val requestId =
            Regex("[0-9a-f-]{36}")
    }
}

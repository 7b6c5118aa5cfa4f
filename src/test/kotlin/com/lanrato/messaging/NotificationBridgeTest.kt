/*
 * Tests the notifications bridge that the bundled page uses to turn device notifications on and
 * off. NotificationsPage starts InboxActivity from its launcher and plays the page's side: ask
 * posts a JSON request with id, action and scope, drains the main looper, and picks the reply with
 * that id. The working order is status, then token with its permission prompt, then confirm with
 * the returned device id. Requests with the wrong origin, frame, id, size, scope or lock state get
 * no reply or a refusal.
 */
package com.lanrato.messaging

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import com.google.firebase.messaging.FcmServer
import com.lanrato.messaging.stubs.WebViewChannel
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** InboxActivity started from its launcher, and the page's end of its CoreFlowNotifications bridge. */
internal class NotificationsPage {
    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildActivity(InboxActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    val activity: InboxActivity = controller.get()
    /**
     * Shadow of the system notification manager, used to read posted notifications by tag and id.
     */
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    val page = WebViewChannel.Page()

    /** Posts a request from the page, for scope "" unless given, and returns its reply if one came. */
    fun ask(action: String, vararg fields: Pair<String, Any>, id: String = UUID.randomUUID().toString(),
            origin: String = BundledDashboard.origin, mainFrame: Boolean = true): JSONObject? {
        // Extra fields follow the defaults in mapOf, so a later key such as scope replaces the
        // empty default.
        val body = JSONObject(mapOf("id" to id, "action" to action, "scope" to "", *fields)).toString()
        WebViewChannel.post(activity.findWebView(), "CoreFlowNotifications", body, page, origin, mainFrame)
        return reply(id)
    }

    fun reply(id: String): JSONObject? {
        // Replies arrive through the main looper, so it is drained first; a request without a
        // reply yields null.
        shadowOf(Looper.getMainLooper()).idle()
        // lastOrNull keeps the newest reply when an id is reused.
        return page.replies.map(::JSONObject).lastOrNull { it.optString("id") == id }
    }

    fun status(unlocked: Boolean = true, vararg fields: Pair<String, Any>) =
        ask("status", "resolved" to true, "unlocked" to unlocked, *fields)!!

    /** Asks for a token explicitly and answers the permission prompt; returns the token reply. */
    fun token(grant: Boolean): JSONObject {
        val id = UUID.randomUUID().toString()
        // An explicit token request answers only after the permission result, so this first ask
        // must return null.
        assertNull(ask("token", "explicit" to true, id = id))
        // The permission is granted on the application before the result is delivered, so later
        // permission checks agree with it.
        if (grant) shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val prompt = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), prompt.requestedPermissions.toList())
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
            intArrayOf(if (grant) PERMISSION_GRANTED else PERMISSION_DENIED))
        return reply(id)!!
    }

    /** status, token (granted), confirm: an active binding; returns the token reply. */
    fun enable() = status().let { token(grant = true) }.also {
        // confirm names the device id from the token reply; a reply without an error means the
        // binding is now active.
        assertFalse(ask("confirm", "deviceId" to it.getString("deviceId"))!!.has("error"))
    }
}

@RunWith(RobolectricTestRunner::class)
class NotificationBridgeTest {
    @Test
    fun pageTurnsNotificationsOnAndOffThroughInboxActivity() {
        val p = NotificationsPage()
        val status = p.status()
        // Before enabling: supported, permission never asked (default), and not enabled.
        assertEquals(listOf(true, "default", false), listOf(status["supported"], status["permission"], status["enabled"]))
        val token = p.enable()
        val binding = AndroidNotifications.binding(p.app)!!
        assertEquals(binding.deviceId, token.getString("deviceId"))
        assertTrue(binding.active)
        assertTrue(FcmServer.isRegistered(token.getString("token")))
        assertEquals(43, token.getString("previewKey").length)

        assertFalse(p.ask("test")!!.has("error"))
        val shown = p.notifications.getNotification("coreflow-device-test", 0)
        assertEquals(p.app.getString(R.string.notification_test), shown.extras.getString("android.text"))

        assertFalse(p.ask("settings")!!.has("error"))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(p.activity).nextStartedActivity.action)

        // disable answers with the device id it removed; the binding, token registration and every
        // shown notification go with it.
        assertEquals(binding.deviceId, p.ask("disable")!!.getString("deviceId"))
        assertNull(AndroidNotifications.binding(p.app))
        assertFalse(FcmServer.isRegistered(token.getString("token")))
        assertEquals(0, p.notifications.size())
    }

    @Test
    fun requestsItCannotMatchGetNoReplyOrAreRefused() {
        val p = NotificationsPage()
        // Each of these four is dropped with no reply at all: a foreign origin, a subframe, a
        // fixed id of this form instead of a random UUID, and a body padded with 2,000 characters.
        assertNull(p.ask("status", "resolved" to true, origin = "https://other.example"))
        assertNull(p.ask("status", "resolved" to true, mainFrame = false))
        assertNull(p.ask("status", "resolved" to true, id = "request-1"))
        assertNull(p.ask("status", "resolved" to true, "pad" to "x".repeat(2_000)))
        // Not even an error reply came back for those requests.
        assertTrue(p.page.replies.isEmpty())

        // Another scope than the unlocked session's, or the session's scope while locked.
        for (unlocked in listOf(true, false)) {
            // Each status call sets the lock state that the three actions below are then tried
            // against.
            p.status(unlocked)
            for (action in listOf("token", "test", "settings")) {
                val scope = if (unlocked) "other" else ""
                assertEquals("cancelled", p.ask(action, "scope" to scope, "explicit" to true)!!.getString("error"))
            }
        }

        p.status()
        // A denied prompt answers with the permission error and leaves no binding behind.
        assertEquals("permission", p.token(grant = false).getString("error"))
        assertNull(AndroidNotifications.binding(p.app))

        AndroidNotifications.prepare(p.app, "")!!
        p.status(true, "scope" to "other")
        assertNull(AndroidNotifications.binding(p.app))
    }
}

/*
 * Tests how push messages become notifications and return to the page. Each test builds an enabled
 * NotificationsPage, so a binding and registered token exist before push sends data through
 * FcmServer and runs the started service. Message notifications are tagged kind:target and calls
 * by callId. The tests cover labels per kind, call status updates, a tap that reaches the page
 * once, and the pushes and tap intents that are dropped.
 */
package com.lanrato.messaging

import android.app.Notification
import android.content.Intent
import com.google.firebase.messaging.FcmServer
import com.lanrato.messaging.AndroidTelegramCall.Status
import com.lanrato.messaging.stubs.StartedServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    private val p = NotificationsPage()
    /**
     * Properties initialise in order, so notifications are enabled before now is read.
     */
    private val token = p.enable()
    private val now = System.currentTimeMillis()

    /** Pushes a data message for the bound device through the FCM stand-in and lets the service run. */
    private fun push(vararg fields: Pair<String, String>) {
        // Defaults match the binding: default scope, its device id, the inbox target, and an
        // expiry a minute ahead. Fields passed in come later in the map and override them.
        val data = mapOf("scope" to "", "deviceId" to token.getString("deviceId"), "target" to "/inbox",
            "expiresAt" to "${now + 60_000}", *fields)
        assertTrue(FcmServer.send(token.getString("token"), data))
        // Runs the started services so the message is handled before the assertions read
        // notifications.
        StartedServices.run()
    }

    private fun shown(tag: String): Notification? = p.notifications.getNotification(tag, 0)
    private fun text(tag: String) = shown(tag)?.extras?.getString(Notification.EXTRA_TEXT)

    @Test
    fun pushesBecomeNotificationsWithTheirLabels() {
        val labels = mapOf(
            AndroidMessagePayload.telegram to R.string.notification_message,
            AndroidMessagePayload.whatsapp to R.string.notification_message,
            AndroidMessagePayload.messenger to R.string.notification_messenger_message,
            AndroidMessagePayload.instagram to R.string.notification_instagram_message,
            "ASSIGNMENT" to R.string.notification_assignment,
            "REMINDER" to R.string.notification_reminder,
            "CONSULTATION" to R.string.notification_consultation,
        )
        // Every kind shares the target but not the kind, so each one gets its own tag and
        // notification.
        for ((kind, label) in labels) {
            push("kind" to kind, "messageId" to "m1", "timestamp" to "${now - 1_000}")
            assertEquals(kind, p.app.getString(label), text("$kind:/inbox"))
        }
        // The token minted for the page reached the service's onNewToken, which asks the page to refresh.
        assertTrue(p.page.replies.contains("""{"event":"refresh"}"""))

        // A call is tagged by callId, not kind and target, so a later status for the same call
        // replaces its notification.
        push("kind" to "TELEGRAM_CALL", "callId" to "c1", "callStatus" to "incoming")
        val call = shown("telegram-call-c1")!!
        assertEquals(p.app.getString(R.string.notification_call), call.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(p.app.getString(R.string.notification_answer_call), call.actions.single().title)
        push("kind" to "TELEGRAM_CALL", "callId" to "c1", "callStatus" to "missed")
        assertEquals(p.app.getString(R.string.notification_missed_call), text("telegram-call-c1"))
        // A missed call drops the answer action.
        assertNull(shown("telegram-call-c1")!!.actions)
        // Seven message kinds plus one call notification, since the missed status replaced the
        // incoming one.
        assertEquals(8, p.notifications.size())
    }

    @Test
    fun tappedNotificationReachesThePageOnce() {
        push("kind" to "REMINDER")
        // Sending the content intent starts InboxActivity; newIntent then hands that intent to the
        // running activity.
        shown("REMINDER:/inbox")!!.contentIntent.send()
        val tap = shadowOf(p.app).nextStartedActivity
        assertEquals(InboxActivity::class.java.name, tap.component!!.className)
        p.controller.newIntent(tap)
        // takeTap hands the pending tap's target over once and then clears it.
        assertEquals("/inbox", p.status(true, "takeTap" to true).optString("target"))
        assertFalse(p.status(true, "takeTap" to true).has("target"))
    }

    @Test
    fun pushesAndTapsThatDoNotMatchAreDropped() {
        // Wrong scope, wrong device, and an expiry already past are all dropped before any
        // notification is shown.
        push("kind" to "REMINDER", "scope" to "other")
        push("kind" to "REMINDER", "deviceId" to "other")
        push("kind" to "REMINDER", "expiresAt" to "${now - 1}")
        assertEquals(0, p.notifications.size())

        push("kind" to AndroidMessagePayload.telegram, "messageId" to "m2", "timestamp" to "${now - 1_000}")
        push("kind" to AndroidMessagePayload.telegram, "messageId" to "m1", "timestamp" to "${now - 5_000}")
        // The older message pushed second does not move the notification's time back.
        assertEquals(now - 1_000, shown("${AndroidMessagePayload.telegram}:/inbox")!!.`when`)

        // savedIntent is the Intent inside the PendingIntent, with the extras that tapFromIntent
        // checks.
        val tap = shadowOf(shown("${AndroidMessagePayload.telegram}:/inbox")!!.contentIntent).savedIntent
        assertNotNull(AndroidNotifications.tapFromIntent(p.app, tap))
        // Altering the proof or the device id makes tapFromIntent reject the tap.
        for (changed in listOf("proof" to "AAAA", "deviceId" to "other")) {
            assertNull(AndroidNotifications.tapFromIntent(p.app, Intent(tap).putExtra(changed.first, changed.second)))
        }
        assertNull(AndroidNotifications.tapFromIntent(p.app, Intent(tap).putExtra("expiresAt", now - 1)))
        p.ask("disable")
        // After disable, even the untouched tap is refused because no binding remains.
        assertNull(AndroidNotifications.tapFromIntent(p.app, tap))

        // Only an incoming call starts a call; nothing follows a missed or dismissed one.
        assertTrue(Status.INCOMING.canFollow(null) && Status.MISSED.canFollow(Status.INCOMING))
        assertFalse(Status.INCOMING.canFollow(Status.INCOMING) || Status.MISSED.canFollow(Status.DISMISSED))
    }
}

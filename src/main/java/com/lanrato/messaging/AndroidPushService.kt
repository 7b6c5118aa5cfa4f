/*
 * Receives the server's pushes for this device and shows them through AndroidNotifications, which
 * drops any push that is not for the active binding's scope and device id. Every push carries
 * scope, deviceId, kind, target and expiresAt; a message kind adds messageId, the sealed content
 * and its timestamp; a Telegram call adds callId and callStatus. A new FCM token is reported
 * through AndroidNotifications.tokenChanged.
 */
package com.lanrato.messaging

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AndroidPushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val scope = data["scope"] ?: return
        val deviceId = data["deviceId"] ?: return
        val kind = data["kind"] ?: return
        val target = data["target"] ?: return
        val expiry = data["expiresAt"]?.let(AndroidMessagePayload::expiry)
        val language = data["language"]
        when (kind) {
            telegramCall -> {
                val call = AndroidTelegramCall(
                    id = data["callId"] ?: return,
                    status = AndroidTelegramCall.Status.fromWire(data["callStatus"]) ?: return,
                    target = target,
                    expiresAt = expiry ?: return,
                )
                AndroidNotifications.showTelegramCall(this, scope, deviceId, call, language)
            }
            in messageLabels -> AndroidNotifications.show(
                this, scope, deviceId, target, "$kind:$target", messageLabels.getValue(kind), expiry, language,
                AndroidMessagePayload.Envelope(kind, data["messageId"] ?: return, data["content"], data["timestamp"]?.toLongOrNull()),
            )
            in noticeLabels -> AndroidNotifications.show(
                this, scope, deviceId, target, "$kind:$target", noticeLabels.getValue(kind), expiry, language,
            )
        }
    }

    override fun onNewToken(token: String) {
        AndroidNotifications.tokenChanged?.invoke()
    }

    private companion object {
        const val telegramCall = "TELEGRAM_CALL"
        val messageLabels = mapOf(
            AndroidMessagePayload.telegram to R.string.notification_message,
            AndroidMessagePayload.whatsapp to R.string.notification_message,
            AndroidMessagePayload.messenger to R.string.notification_messenger_message,
            AndroidMessagePayload.instagram to R.string.notification_instagram_message,
        )
        val noticeLabels = mapOf(
            "ASSIGNMENT" to R.string.notification_assignment,
            "REMINDER" to R.string.notification_reminder,
            "CONSULTATION" to R.string.notification_consultation,
        )
    }
}

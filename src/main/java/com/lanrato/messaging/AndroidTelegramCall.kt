/*
 * One Telegram call event pushed to the device: the call id, its status, the inbox target it opens
 * and when the event expires. A call's notifications share one tag, so a later status replaces the
 * incoming one, and Status.canFollow keeps the statuses in order: incoming first, then missed or
 * dismissed, each at most once.
 */
package com.lanrato.messaging

internal data class AndroidTelegramCall(
    val id: String,
    val status: Status,
    val target: String,
    val expiresAt: Long,
) {
    val tag: String get() = "telegram-call-$id"

    enum class Status(val wireValue: String) {
        INCOMING("incoming"),
        MISSED("missed"),
        DISMISSED("dismissed");

        /**
         * An incoming call needs no earlier status; missed and dismissed may follow it or stand
         * alone, but nothing follows them.
         */
        fun canFollow(previous: Status?): Boolean = when (this) {
            INCOMING -> previous == null
            MISSED, DISMISSED -> previous == null || previous == INCOMING
        }

        companion object {
            fun fromWire(value: String?): Status? = entries.firstOrNull { it.wireValue == value }
        }
    }

    companion object {
        private val callId = Regex("[A-Za-z0-9_-]{1,128}")

        /**
         * The target that answering this call opens: the call's own safe target, unchanged, so the
         * tap proof made for it still matches.
         */
        fun answerTarget(target: String?, id: String): String? =
            AndroidNotifications.safeTarget(target)?.takeIf { callId.matches(id) }
    }
}

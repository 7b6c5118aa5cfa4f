/*
 * Holds at most one shortcut-opened conversation until the page collects it: open replaces it, and
 * take decides whether to hand it out, keep it or drop it.
 */
package com.lanrato.messaging

internal class AndroidConversationShortcutLaunch {
    data class Pending(
        val key: String,
        val target: AndroidConversationShortcut,
        val expiresAt: Long
    )

    var pending: Pending? = null
        private set

    fun open(value: Pending?) {
        pending = value
    }

    // Drops the pending target once expired or on a scope mismatch; hands it out only when resolved, unlocked and ready
    fun take(
        now: Long,
        scope: String?,
        resolved: Boolean,
        unlocked: Boolean,
        ready: Boolean
    ): AndroidConversationShortcut? {
        val value = pending ?: return null
        // A target for scope "a" checked against resolved scope "b" is dropped, but an unresolved
        // status keeps it for later.
        if (now >= value.expiresAt || (resolved && scope != value.target.scope)) {
            pending = null
            return null
        }
        if (!resolved || !unlocked || !ready) return null
        pending = null
        return value.target
    }
}

/*
 * Tests pinning a conversation as a launcher shortcut from the inbox page over the
 * CoreFlowConversationShortcuts channel, and opening it again. focusedInbox builds an
 * InboxActivity with window focus and its page loaded. ask posts one action with a fresh id and
 * expects exactly one reply. status reports a scope resolved and unlocked and, with takeTarget,
 * takes the target a shortcut launch left; pin returns the result string. A launch target is
 * handed over once, and only to the matching scope within 15 minutes.
 */
package com.lanrato.messaging

import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Bundle
import android.webkit.WebView
import com.lanrato.messaging.stubs.WebViewChannel
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowShortcutManager
import org.robolectric.shadows.ShadowSystemClock

/** Starts InboxActivity (by the intent, from the saved state, if given) with window focus and its inbox page loaded. */
internal fun focusedInbox(state: Bundle? = null, intent: Intent? = null): Pair<ActivityController<InboxActivity>, WebView> {
    val inbox = Robolectric.buildActivity(InboxActivity::class.java, intent)
    (if (state == null) inbox.setup() else inbox.setup(state)).windowFocusChanged(true)
    val web = inbox.get().findWebView()
    idleUntil { web.url != null }
    return inbox to web
}

@RunWith(RobolectricTestRunner::class)
class ConversationShortcutTest {
    private val scope = "acct_1:workspace-1"
    private val target = """{"kind":"whatsapp","accountId":"acct1","id":"chat-7"}"""
    /**
     * Read from the ShortcutManager service, so it sees what pin requested.
     */
    private val launcher get() = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java)!!

    private fun WebView.ask(action: String, body: String): JSONObject {
        val page = WebViewChannel.Page()
        // A new Page per call means single() sees only this action's reply; the id is random each
        // time.
        WebViewChannel.post(this, "CoreFlowConversationShortcuts", """{"id":"${UUID.randomUUID()}","action":"$action",$body}""", page)
        return JSONObject(page.replies.single())
    }

    /** The page reports [scope] resolved and unlocked; returns the target it was handed, if any. */
    private fun WebView.status(scope: String = this@ConversationShortcutTest.scope, take: Boolean = true) =
        ask("status", """"scope":"$scope","resolved":true,"unlocked":true,"takeTarget":$take""").optJSONObject("target")?.toString()

    private fun WebView.pin(scope: String = this@ConversationShortcutTest.scope, target: String = this@ConversationShortcutTest.target) =
        ask("pin", """"scope":"$scope","target":$target""").getString("result")

    @Test
    fun pinsAConversationAndOpensItFromTheShortcut() {
        val web = focusedInbox().second
        // The scope is reported first, since pin checks it against the unlocked scope.
        web.status(take = false)
        assertEquals("requested", web.pin())
        val intent = launcher.pinnedShortcuts.single().intent!!
        assertEquals(InboxActivity::class.java.name, intent.component!!.className)
        // The launcher starts a shortcut in a new task, so a new InboxActivity gets the intent.
        val opened = focusedInbox(intent = intent).second
        assertEquals(target, opened.status())
        // The target comes once: a second status gets none.
        assertNull(opened.status())
    }

    @Test
    fun pinsOnlyTheUnlockedScopeAndDropsStaleLaunches() {
        val (inbox, web) = focusedInbox()
        web.status(take = false)
        // A paused activity answers unavailable to pin.
        inbox.pause()
        assertEquals("unavailable", web.pin())
        inbox.resume()
        web.status(take = false)
        // Another scope or another target kind is refused; pinning the same target twice gives
        // already-pinned.
        assertEquals("unavailable", web.pin(scope = "acct_1:other"))
        assertEquals("unavailable", web.pin(target = target.replace("whatsapp", "sms")))
        assertEquals("requested", web.pin())
        assertEquals("already-pinned", web.pin())
        val intent = launcher.pinnedShortcuts.single().intent!!

        // A launch lasts 15 minutes; a resolved status of another scope drops it.
        inbox.newIntent(intent)
        // One millisecond short of 15 minutes the target still comes; at exactly 15 minutes it is
        // gone.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15).minusMillis(1))
        assertEquals(target, web.status())
        inbox.newIntent(intent)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15))
        assertNull(web.status())

        inbox.newIntent(intent)
        // A resolved status for another scope drops the pending target even without taking it.
        web.status(scope = "acct_1:other", take = false)
        assertNull(web.status())

        inbox.newIntent(intent)
        // A pending launch survives saved instance state into a new activity.
        val state = Bundle().also(inbox::saveInstanceState)
        assertEquals(target, focusedInbox(state).second.status())
        val (opened, openedWeb) = focusedInbox(intent = intent)
        assertEquals(target, openedWeb.status())
        // A recreated activity gets the shortcut intent again, yet the taken target comes only once.
        opened.recreate()
        // After recreate, the repeated shortcut intent hands nothing because its target was
        // already taken.
        assertNull(opened.get().findWebView().also { idleUntil { it.url != null } }.status())

        // The user removed the shortcut.
        ShadowShortcutManager.reset()
        inbox.newIntent(intent)
        assertNull(web.status())
    }
}

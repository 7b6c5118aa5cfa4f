/*
 * Checks that the launcher intent resolves to InboxActivity and that, once started, its WebView
 * goes to the bundled inbox route. The test also checks that the activity's WebViewClient answers
 * that route with a 200 page carrying the UI-ready marker, and that exactly six named JavaScript
 * bridges are registered on the WebView.
 */
package com.lanrato.messaging

import com.lanrato.messaging.stubs.WebViewChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InboxActivityTest {
    @Test
    fun startsFromTheLauncherAndServesTheBundledInbox() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(InboxActivity::class.java.name, launcher.component!!.className)
        val activity = Robolectric.buildActivity(InboxActivity::class.java, launcher).setup().get()
        val web = activity.findWebView()
        // The URL is set asynchronously, so the main looper is run until it appears; asserting
        // earlier would read null.
        idleUntil { web.url != null }
        assertEquals("https://dashboard.example/inbox", web.url)
        val page = web.serve("https://dashboard.example/inbox")
        assertEquals(200, page.statusCode)
        assertTrue(page.data.reader().readText().contains("data-coreflow-ui-ready=\"1\""))
        // Comparing as sets ignores the order of registration but still fails on any missing or
        // extra bridge.
        assertEquals(
            setOf("CoreFlowNotifications", "CoreFlowShare", "CoreFlowScan", "CoreFlowConversationShortcuts", "CoreFlowVault", "CoreFlowReceiptPrint"),
            WebViewChannel.names(web).toSet(),
        )
    }
}

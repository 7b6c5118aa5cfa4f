/*
 * Tests the receipt print bridge. On the billing page, the page posts a receipt document and
 * InboxActivity replies opened once a print job starts, or unavailable. print can tap the WebView
 * and advance the virtual clock first, because a receipt is only accepted shortly after a touch.
 * The first test finishes the print WebView's load by hand, read through reflection, so the job
 * reaches the spooler, then checks that the values are HTML-escaped.
 */
package com.lanrato.messaging

import android.os.Looper
import android.view.MotionEvent
import android.webkit.WebView
import com.lanrato.messaging.stubs.PrintSpooler
import com.lanrato.messaging.stubs.WebViewChannel
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField

@RunWith(RobolectricTestRunner::class)
class ReceiptPrintTest {
    private val id = "01234567-89ab-cdef-0123-456789abcdef"
    private val row = mapOf("label" to "Pro plan", "value" to "100 EGP")
    private lateinit var activity: InboxActivity
    private lateinit var web: WebView

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        activity = Robolectric.buildActivity(InboxActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup().windowFocusChanged(true).get()
        web = activity.findWebView()
        idleUntil { web.url != null }
        web.loadUrl("https://dashboard.example/settings/billing")
    }

    /**
     * Markup characters in the title and issuer let escaping be checked; each change pair
     * overrides or nulls one field.
     */
    private fun receipt(vararg change: Pair<String, Any?>) = JSONObject(
        mapOf(
            "language" to "en", "title" to "<Receipt>", "number" to "R-42", "issuer" to "Tom & Co", "status" to "Paid",
            "merchantTitle" to "Merchant", "merchant" to listOf(row), "detailsTitle" to "Details", "details" to listOf(row),
            "itemLabel" to "Item", "amountLabel" to "Amount", "lines" to listOf(row), "total" to row,
        ) + change,
    )

    /** Taps the page tapAgo ms before (none when null), posts the receipt and returns the replies. */
    private fun print(document: JSONObject, tapAgo: Long? = 0): List<String> {
        tapAgo?.let {
            // A single ACTION_DOWN counts as the user's gesture; the looper then moves tapAgo ms
            // of virtual time.
            web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(it, TimeUnit.MILLISECONDS)
        }
        val page = WebViewChannel.Page()
        WebViewChannel.post(web, "CoreFlowReceiptPrint", JSONObject().put("id", id).put("document", document).toString(), page)
        return page.replies
    }

    private fun reply(status: String) = listOf("""{"id":"$id","status":"$status"}""")

    @Test
    fun aTapThenAReceiptOnTheBillingPageOpensAPrintJob() {
        val replies = print(receipt())
        // receipts and printView are private, so reflection reaches the print WebView whose load
        // must be finished below.
        val document = getField<WebView>(getField(activity, "receipts"), "printView")
        // Finishing the load by hand is what starts the job and sends the opened reply.
        shadowOf(document).webViewClient.onPageFinished(document, "about:blank")
        assertEquals(reply("opened"), replies)
        assertEquals("Acme receipt R-42", PrintSpooler.jobs.single().label)
        val html = shadowOf(document).lastLoadDataWithBaseURL.data
        // The values appear escaped, and the amount sits in a bdi element.
        assertTrue(html.contains("<h1>&lt;Receipt&gt;</h1>") && html.contains("Tom &amp; Co") && html.contains(">100 EGP</bdi>"))
        assertFalse(html.contains("<Receipt>"))
    }

    @Test
    fun refusesWithoutARecentGestureAValidReceiptOrTheBillingPageOrWhilePrinting() {
        // No tap, or a tap 2000 ms ago, is refused; a tap 1999 ms ago is still accepted further
        // down.
        assertEquals(reply("unavailable"), print(receipt(), tapAgo = null))
        assertEquals(reply("unavailable"), print(receipt(), tapAgo = 2000))
        // A missing title or an issuer of 513 characters makes the receipt invalid.
        assertEquals(reply("unavailable"), print(receipt("title" to null)))
        assertEquals(reply("unavailable"), print(receipt("issuer" to "x".repeat(513))))
        // Accepted, but the print page never finishes loading, so no reply comes and the job stays
        // pending.
        assertEquals(emptyList<String>(), print(receipt(), tapAgo = 1999))
        // A second receipt is refused while the first is still printing.
        assertEquals(reply("unavailable"), print(receipt()))
        web.loadUrl("https://dashboard.example/inbox")
        // Off the billing page the request gets no reply at all.
        assertEquals(emptyList<String>(), print(receipt()))
        // The accepted receipt never finished loading and the others were refused, so the spooler
        // has no job.
        assertTrue(PrintSpooler.jobs.isEmpty())
    }
}

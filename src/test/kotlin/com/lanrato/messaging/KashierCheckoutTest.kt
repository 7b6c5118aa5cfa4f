/*
 * Checks the payment checkout panel that InboxActivity opens when the bundled billing page
 * navigates to the provider's checkout host. The panel is the second child of the layout above the
 * inbox WebView and holds a title bar with the host and its own WebView. The tests call the
 * clients' shouldOverrideUrlLoading directly, then check which URLs close the panel, which are
 * blocked with a toast, and that only the billing page opens it.
 */
package com.lanrato.messaging

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.lanrato.messaging.stubs.WebViewRequests
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KashierCheckoutTest {
    private val provider = "https://checkout.kashier.example/pay/ck_1"
    private lateinit var activity: InboxActivity
    private lateinit var web: WebView

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        activity = Robolectric.buildActivity(InboxActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        web = activity.findWebView()
        idleUntil { web.url != null }
    }

    /**
     * Returns true when the client handles the navigation itself and false when the WebView may
     * load the URL.
     */
    private fun navigate(view: WebView, url: String) =
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, WebViewRequests.get(url, mainFrame = true))

    /** The checkout panel over the inbox (its bar, then its WebView), if one is open. */
    private fun panel() = (web.parent.parent as ViewGroup).getChildAt(1) as ViewGroup?

    /** Navigates the inbox from the given bundled page to the provider; returns the checkout WebView opened. */
    private fun open(path: String): WebView? {
        web.loadUrl("https://dashboard.example$path")
        // The inbox stays on its bundled page; the provider opens in the panel instead.
        assertTrue(navigate(web, provider))
        assertEquals("https://dashboard.example$path", web.url)
        return panel()?.getChildAt(1) as WebView?
    }

    @Test
    fun theBillingPageOpensTheCheckoutAndTheWorkspaceReturnShowsTheBundledBillingPage() {
        val checkout = open("/settings/billing")!!
        assertEquals(provider, checkout.url)
        assertEquals("checkout.kashier.example", ((panel()!!.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text)
        // A workspace return carrying the checkout id closes the panel and is moved onto the
        // bundled origin with the same path and query, so the bundled billing page is served.
        assertTrue(navigate(checkout, "https://tenant-portal.example/settings/billing?kashierCheckout=ck_1"))
        assertNull(panel())
        assertEquals("https://dashboard.example/settings/billing?kashierCheckout=ck_1", web.url)
        assertTrue(web.serve(web.url!!).data.reader().readText().contains("<h1>Billing</h1>"))
    }

    @Test
    fun theCheckoutLoadsTheProviderBlocksOtherPagesAndReturnsFromTheApi() {
        val checkout = open("/settings/billing")!!
        // A page on the provider's own host may load inside the checkout WebView.
        assertFalse(navigate(checkout, "https://pay.kashier.example/3ds"))
        // Each URL is intercepted and not loaded while the panel stays open: another host, another
        // scheme, user info or a port all count as leaving the provider.
        for (url in listOf(
            "https://api.tenant-portal.example/api/v1/billing/plans",
            "https://tenant-portal.example/settings/billing",
            "http://checkout.kashier.example/pay",
            "https://user@checkout.kashier.example/pay",
            "https://checkout.kashier.example:8443/pay",
        )) assertTrue(url, navigate(checkout, url) && panel() != null)
        // One toast for each of the five blocked URLs.
        assertEquals(5, ShadowToast.shownToastCount())
        assertEquals(activity.getString(R.string.kashier_checkout_unavailable), ShadowToast.getTextOfLatestToast())
        // Back closes the panel rather than finishing the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(panel())
        val back = "https://api.chat-portal.example/api/v1/billing/kashier/return/onboarding/ck_1"
        // A return through the API path is loaded in the inbox exactly as given, not moved onto
        // the bundled origin.
        assertTrue(navigate(open("/settings/billing")!!, back))
        assertNull(panel())
        assertEquals(back, web.url)
        // Off the billing page no panel opens, although open still asserts the navigation was
        // intercepted.
        assertNull(open("/inbox"))
    }
}

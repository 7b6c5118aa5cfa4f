/*
 * Starts the app in its host: Robolectric launches InboxActivity by the launcher intent, and this
 * prints what the activity shows, the WebView's URL and the page that the app serves for it.
 * README's start command runs it (mvn -Pstart); it is not a test.
 */
package com.lanrato.messaging.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * Under Robolectric, start builds the launcher activity, finds its first WebView depth-first,
 * idles the main looper up to ten seconds until it has a URL, then asks its WebViewClient for that
 * page; main exits 1 on failure.
 */
@RunWith(RobolectricTestRunner::class)
class StartInbox {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        val component = Class.forName(launcher.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(component, launcher).setup().get()
        val web = requireNotNull(webView(activity.window.decorView))
        val end = System.currentTimeMillis() + 10_000
        while (web.url == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val url = requireNotNull(web.url) { "The WebView opened no page" }
        println("Started ${activity.javaClass.name}: ${activity.title}")
        println("WebView URL: $url")
        println("Bridges: ${WebViewChannel.names(web).joinToString()}")
        val page = shadowOf(web).webViewClient.shouldInterceptRequest(web, WebViewRequests.get(url, mainFrame = true))
        println("Served: ${page?.statusCode} ${page?.mimeType} ${page?.responseHeaders}")
        println(page?.data?.reader()?.readText())
    }

    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartInbox::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

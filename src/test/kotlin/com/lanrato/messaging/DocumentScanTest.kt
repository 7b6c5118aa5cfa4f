/*
 * Runs document scanning end to end with native graphics. The page posts start to CoreFlowScan,
 * and InboxActivity starts DocumentScanActivity for a result. The BackCamera stub supplies a
 * picture, the scanner captures the sheet by itself, and the user reviews it and attaches a PDF.
 * Once the result is handed back, the inbox replies to the page with a status and token, and the
 * token serves the PDF once. The second test covers a busy start, a cancel, and a token expiring
 * after 120 seconds.
 */
package com.lanrato.messaging

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.lanrato.messaging.stubs.BackCamera
import com.lanrato.messaging.stubs.WebViewChannel
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Native graphics: the camera's JPEG, the page's warp and its JPEG are real pixels. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentScanTest {
    private val start = """{"action":"start","id":"0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d","scope":"thread 7"}"""
    /**
     * Token URLs are this prefix plus the token from the reply.
     */
    private val tokens = "https://dashboard.example/__coreflow_android_scan/"

    @Test
    fun scansASteadySheetIntoAPdfThatTheInboxPageFetchesOnce() {
        val (inbox, web) = inbox()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The stub camera will deliver the drawn sheet picture.
        BackCamera.picture = sheetPicture(inbox.filesDir)
        val page = WebViewChannel.Page()
        WebViewChannel.post(web, "CoreFlowScan", start, page)
        val started = shadowOf(inbox).nextStartedActivityForResult
        // The scan activity is built from the very intent the inbox started, with window focus.
        val scan = Robolectric.buildActivity(DocumentScanActivity::class.java, started.intent).setup().windowFocusChanged(true).get()
        // The sheet stays in view until the tracker captures it by itself and the page is saved.
        val review = scan.view(R.string.scan_review)
        // Up to 60 seconds of wall time, the main looper idles in 100 ms steps with a short sleep
        // so background work can run, until review shows.
        val end = System.currentTimeMillis() + 60_000
        while (review.visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        // After one capture a text view reads "1 / 12".
        assertTrue(views(scan.window.decorView).any { (it as? TextView)?.text == "1 / 12" })
        review.performClick()
        scan.view(R.string.scan_attach_pdf).performClick()
        idleUntil { scan.isFinishing }
        // The scan's result code is handed back to the inbox by hand, since both activities were
        // built separately.
        shadowOf(inbox).receiveResult(started.intent, shadowOf(scan).resultCode, null)

        val reply = JSONObject(page.replies.single())
        assertEquals("ready", reply.getString("status"))
        val pdf = web.serve(tokens + reply.getString("token"), mainFrame = false).data.readBytes()
        // ISO-8859-1 maps each byte to one char, so string indices below are byte offsets into the
        // PDF.
        val text = String(pdf, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF-") && "/Count 1 " in text)
        // The JPEG is taken between the first "stream\n", seven chars, and the following
        // "\nendstream".
        val jpeg = pdf.copyOfRange(text.indexOf("stream\n") + 7, text.indexOf("\nendstream"))
        val sheet = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // Samples luminance at fractions of the width and height.
        fun luminance(x: Float, y: Float) = Color.luminance(sheet.getPixel((x * sheet.width).toInt(), (y * sheet.height).toInt()))
        // The page is the sheet alone, upright: paper up to its corners, and the printed lines.
        assertTrue(sheet.height > sheet.width)
        // Points 6% in from each corner must be paper, not table.
        assertTrue(listOf(0.06f to 0.06f, 0.94f to 0.06f, 0.94f to 0.94f, 0.06f to 0.94f).all { (x, y) -> luminance(x, y) > 0.7f })
        // Walks the centre column from 5% to 95% of the height, marking dark pixels.
        val ink = (sheet.height / 20 until sheet.height * 19 / 20).map { luminance(0.5f, it / sheet.height.toFloat()) < 0.2f }
        // Each light-to-dark step starts a line, so eight steps match the eight drawn lines.
        assertEquals(8, ink.zipWithNext().count { (above, here) -> here && !above })
        assertEquals(404, web.serve(tokens + reply.getString("token"), mainFrame = false).statusCode)
    }

    @Test
    fun bridgeAnswersBusyThenCancelledAndExpiresItsTokenAfter120Seconds() {
        val (inbox, web) = inbox()
        val page = WebViewChannel.Page()
        WebViewChannel.post(web, "CoreFlowScan", start, page)
        // The second start while the first is open is the only reply so far: busy.
        WebViewChannel.post(web, "CoreFlowScan", start, page)
        assertEquals("busy", JSONObject(page.replies.single()).getString("status"))
        shadowOf(inbox).receiveResult(shadowOf(inbox).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("cancelled", JSONObject(page.replies.last()).getString("status"))

        WebViewChannel.post(web, "CoreFlowScan", start, page)
        val started = shadowOf(inbox).nextStartedActivityForResult.intent
        // A minimal PDF is written where the session's files live, so RESULT_OK yields a token
        // without scanning.
        ScanFiles(inbox, started.getStringExtra(ScanFiles.sessionExtra)!!).pdf.writeBytes("%PDF-1.4\n".toByteArray())
        shadowOf(inbox).receiveResult(started, Activity.RESULT_OK, null)
        val token = JSONObject(page.replies.last()).getString("token")
        // After 120 seconds of idling the token gets 404.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        assertEquals(404, web.serve(tokens + token, mainFrame = false).statusCode)
    }

    private fun inbox(): Pair<InboxActivity, WebView> {
        val inbox = Robolectric.buildActivity(InboxActivity::class.java).setup().get()
        val web = inbox.findWebView()
        idleUntil { web.url != null }
        return inbox to web
    }

    /** The run's picture: a light sheet with eight printed lines, slightly turned, on a darker table. */
    private fun sheetPicture(folder: File): File {
        // A 1600 by 1200 brown table with a turned quadrilateral of near-white paper.
        val bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(92, 64, 44))
        val sheet = Path().apply {
            moveTo(430f, 160f); lineTo(1170f, 200f); lineTo(1130f, 1060f); lineTo(390f, 1020f); close()
        }
        canvas.drawPath(sheet, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(246, 244, 238) })
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(40, 40, 48); strokeWidth = 10f }
        for (line in 0 until 8) canvas.drawLine(520f, 300f + line * 90, 1060f, 330f + line * 90, ink)
        return File(folder, "sheet.jpg").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) } }
    }

    /**
     * First view whose text equals the string resource; it throws if there is none.
     */
    private fun Activity.view(text: Int): View = views(window.decorView).first { (it as? TextView)?.text == getString(text) }

    /**
     * Walks the view tree depth-first, each view before its children.
     */
    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())
}

/*
 * Checks that a file shared to InboxActivity by ACTION_SEND reaches the inbox page over the
 * CoreFlowShare channel, can be read once, and that unreadable shares or mismatched scopes are
 * refused. OtherAppFiles plays the sending app's content provider. Each test calls start, which
 * sets up the activity, announces page start and the identity. It then polls status until the
 * share is staged and asks read for a token that serves the bytes once under tokenPath. message is
 * how the page talks: it posts JSON and returns only a reply that this post produced.
 */
package com.lanrato.messaging

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.WebView
import com.lanrato.messaging.stubs.WebViewChannel
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Plays another app: serves the files it wrote under its own authority, named by their last segment. */
class OtherAppFiles : ContentProvider() {
    /**
     * Returning true marks the provider as ready to serve.
     */
    override fun onCreate() = true
    /**
     * Whatever projection or selection is asked, one row gives only the display name, the URI's
     * last segment.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Every URI reports text/plain.
     */
    override fun getType(uri: Uri) = "text/plain"
    /**
     * Opens the file of that name in filesDir read-only, whatever mode is asked; the sending app
     * and the app under test share that folder here.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.filesDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Writes through the provider do nothing.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0

    companion object {
        /** Writes a file of the given bytes (or, sparse, of the given size) and gives its URI, granting this app read access. */
        fun share(name: String, bytes: ByteArray = ByteArray(0), size: Long = 0, grant: Boolean = true): Uri {
            val app = RuntimeEnvironment.getApplication()
            // Registers the provider under com.example.files on each call.
            Robolectric.setupContentProvider(OtherAppFiles::class.java, "com.example.files")
            // Writes the bytes, then sets the length to the larger of size and their count, so
            // share("big.bin", size = maxBytes + 1) gives a sparse file one byte over the limit.
            RandomAccessFile(File(app.filesDir, name), "rw").use { it.write(bytes); it.setLength(maxOf(size, bytes.size.toLong())) }
            val uri = Uri.parse("content://com.example.files/$name")
            // With grant=false the URI stays unreadable to the app.
            if (grant) app.grantUriPermission(app.packageName, uri, FLAG_GRANT_READ_URI_PERMISSION)
            return uri
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class AndroidShareBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val page = WebViewChannel.Page()
    /**
     * Both are set by start, so every test calls start before anything else.
     */
    private lateinit var controller: ActivityController<InboxActivity>
    private lateinit var web: WebView

    /**
     * The intent grants read by default; flags = 0 sends it without that grant.
     */
    private fun send(uri: Uri, flags: Int = FLAG_GRANT_READ_URI_PERMISSION) =
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri).addFlags(flags)

    private fun start(intent: Intent) {
        // The activity is created with the share intent, so the share arrives at launch rather
        // than through newIntent.
        controller = Robolectric.buildActivity(InboxActivity::class.java, intent).setup()
        web = controller.get().findWebView()
        idleUntil { web.url != null }
        // Page start is reported by hand, then identity binds the page to scope "" before any
        // share is asked for.
        shadowOf(web).webViewClient.onPageStarted(web, web.url, null)
        message("identity")
    }

    /** The page posts an action in scope "" with nonce "" (what the hidden patterns accept); gives the reply, if any. */
    private fun message(action: String, vararg fields: Pair<String, Any>): JSONObject? {
        // Counting replies first lets the method return only replies produced by this post, or
        // null when there are none.
        val before = page.replies.size
        // Later pairs of a Kotlin map plus replace earlier keys, so fields such as "scope"
        // override the defaults.
        val json = JSONObject(mapOf("action" to action, "scope" to "", "" to "", "unlocked" to true) + fields)
        WebViewChannel.post(web, "CoreFlowShare", json.toString(), page)
        return page.replies.drop(before).lastOrNull()?.let(::JSONObject)
    }

    private fun staged(): JSONObject {
        var share: JSONObject? = null
        // Staging may finish later, so status is repeated until its reply carries a share object.
        idleUntil { share = message("status")?.optJSONObject("share"); share != null }
        return share!!
    }

    private fun tokenPath(token: String) = "https://dashboard.example/__coreflow_android_share/$token"

    @Test
    fun sharedFileReachesTheInboxPageAndIsReadOnce() {
        val intent = send(OtherAppFiles.share("report.txt", "hello".toByteArray()))
        // The manifest must route a text/plain ACTION_SEND to InboxActivity.
        assertEquals(InboxActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        start(intent)
        val share = staged()
        assertEquals("report.txt", share.getString("name"))
        // Five bytes, the length of "hello".
        assertEquals(5L, share.getLong("size"))
        val token = message("read", "shareId" to share.getString(""))!!.getString("token")
        assertEquals("hello", web.serve(tokenPath(token), mainFrame = false).data.reader().readText())
        // The second fetch of the same token gets 404, so a token serves its file once.
        assertEquals(404, web.serve(tokenPath(token), mainFrame = false).statusCode)
    }

    @Test
    fun unreadableSharesFailAndAShareStaysWithItsInboxAndScope() {
        start(Intent(Intent.ACTION_MAIN))
        // Counts toasts before delivering the intent, waits for a new one, and checks it is the
        // unavailable message.
        fun unavailable(intent: Intent) {
            val shown = ShadowToast.shownToastCount()
            controller.newIntent(intent)
            idleUntil { ShadowToast.shownToastCount() > shown }
            assertEquals(app.getString(R.string.share_attachment_unavailable), ShadowToast.getTextOfLatestToast())
        }
        // Each of these fails: no grant flag, no URI permission, the app's own capture file, an
        // empty file, and a file one byte over AndroidShareFile.maxBytes.
        unavailable(send(OtherAppFiles.share("no-flag.txt", "x".toByteArray()), flags = 0))
        unavailable(send(OtherAppFiles.share("no-grant.txt", "x".toByteArray(), grant = false)))
        // A readable file of the app's own capture provider (a URI built by hand: FileProvider keeps each root in a static).
        File(app.cacheDir, "attachment-captures/own.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        val ownUri = Uri.parse("content://${app.packageName}.attachment-captures/attachment-captures/own.txt")
        app.grantUriPermission(app.packageName, ownUri, FLAG_GRANT_READ_URI_PERMISSION)
        unavailable(send(ownUri))
        unavailable(send(OtherAppFiles.share("empty.txt")))
        unavailable(send(OtherAppFiles.share("big.bin", size = AndroidShareFile.maxBytes + 1)))

        controller.newIntent(send(OtherAppFiles.share("ok.txt", "ok".toByteArray())))
        val id = staged().getString("")
        // An unknown shareId gets a reply without a token, while the right id under another scope
        // gets no reply at all.
        assertFalse(message("read", "shareId" to "another")!!.has("token"))
        assertNull(message("read", "shareId" to id, "scope" to "another"))
        // Leaving the inbox takes the page's token and its answers.
        val token = message("read", "shareId" to id)!!.getString("token")
        val billing = "https://dashboard.example/settings/billing"
        // Navigating to billing and updating visited history counts as leaving the inbox: the
        // token then gets 404 and status is not answered.
        web.loadUrl(billing)
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, billing, false)
        assertEquals(404, web.serve(tokenPath(token), mainFrame = false).statusCode)
        assertNull(message("status"))
        // Another identity drops the share, and the activity drops what the page chose from the picker.
        web.loadUrl("https://dashboard.example/inbox")
        val picked = mutableListOf<Array<Uri>?>()
        // A chooser is left open, so the identity change below must also answer it with null.
        shadowOf(web).webChromeClient.onShowFileChooser(web, { picked += it }, AndroidAttachmentPickerTest.input("*/*"))
        // Switching to another scope and back drops the staged share.
        message("identity", "scope" to "another")
        message("identity")
        assertFalse(message("status")!!.has("share"))
        assertEquals(listOf(null), picked)
    }
}

/*
 * Receives print requests posted as JSON strings by a trusted page in a WebView, validates them
 * into a Receipt, renders it as static HTML in an offscreen WebView and hands that to the system
 * print service. A request is honoured only if userInteracted recorded a gesture within the
 * previous two seconds, and every request uses up that gesture. The printView field holds the
 * single in-flight print document, so only one print runs at a time; destroy, the failure paths
 * and the adapter's onFinish all clear it. Each reply goes back to the page as JSON with the
 * request id and a status of "opened" or "unavailable".
 */
package com.lanrato.messaging

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray
import org.json.JSONObject

/*
 * Tells whether a URI is the bundled dashboard's billing page: either /settings/billing, or /inbox
 * with exactly one relative "tool" parameter pointing there. Trailing slashes are ignored in both
 * paths.
 */
fun isBundledBillingPage(uri: Uri?) = uri != null &&
    BundledDashboard.isOrigin(uri) &&
    (
        uri.encodedPath?.removeSuffix("/") == "/settings/billing" ||
            (
            uri.encodedPath?.removeSuffix("/") == "/inbox" &&
                uri.getQueryParameters("tool").singleOrNull()?.let(Uri::parse)
                ?.takeIf { it.scheme == null && it.encodedAuthority == null }
                ?.encodedPath?.removeSuffix("/") == "/settings/billing"
            )
        )

/**
 * isActive is called on every page check, so the caller decides which WebView currently counts as
 * live.
 */
internal class AndroidReceiptPrintBridge(
    private val activity: FragmentActivity,
    private val isActive: (WebView) -> Boolean,
) {
    /**
     * Non-null from document creation until release; stale callbacks compare their document
     * against it to detect that it was released or destroyed.
     */
    private var printView: WebView? = null
    /**
     * Stored as elapsedRealtime, which is monotonic, so changing the wall clock cannot stretch the
     * gesture window.
     */
    private var interactionAt: Long? = null

    fun attach(web: WebView) {
        // Where the feature is missing no listener is registered, so the page never receives a
        // reply.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        // The allow-list limits delivery to one origin. Each message is also dropped without a
        // reply unless it comes from the main frame, passes the origin and page checks and carries
        // a string.
        WebViewCompat.addWebMessageListener(
            web,
            "CoreFlowReceiptPrint",
            setOf("https://dashboard.example"),
        ) { view, message, source, isMainFrame, reply ->
            if (
                !isMainFrame ||
                !BundledDashboard.isOrigin(source) ||
                !trustedPage(view) ||
                message.type != WebMessageCompat.TYPE_STRING
            ) return@addWebMessageListener
            val raw = message.data ?: return@addWebMessageListener
            // The size cap is applied before parsing, so strings longer than 16384 chars are
            // dropped without any JSON work.
            if (raw.length > MAX_MESSAGE) return@addWebMessageListener
            val request = raw.toJson() ?: return@addWebMessageListener
            // The id must be exactly 36 lowercase hex digits or hyphens; without a usable id there
            // is nothing to reply to, so the message is dropped silently.
            val id = request.str("id")?.takeIf { REQUEST_ID.matches(it) }
                ?: return@addWebMessageListener
            // A print request is only honoured right after a user gesture on the page.
            val gesture = interactionAt
            // Example: a gesture at 10000 ms and a message at 11500 gives 1500, which is inside
            // the window; a message at 12000 gives 2000, which is rejected because until excludes
            // its end.
            val recent = gesture != null &&
                SystemClock.elapsedRealtime() - gesture in 0L until 2000L
            // The gesture is cleared before the other checks, so a malformed or rejected request
            // still consumes it and cannot be retried on the same gesture.
            interactionAt = null
            val receipt = request.optJSONObject("document")?.receipt()
            // A non-null printView means a print is already in flight, so a second request is
            // refused.
            if (!recent || receipt == null || printView != null || !canPrint(view)) {
                respond(reply, id, "unavailable")
                return@addWebMessageListener
            }
            startPrint(view, receipt, reply, id)
        }
    }

    fun userInteracted(web: WebView) {
        // Interactions on any other page leave the previous timestamp unchanged.
        if (trustedPage(web)) interactionAt = SystemClock.elapsedRealtime()
    }

    /**
     * After this call the next request fails until userInteracted runs again.
     */
    fun clearGesture() {
        interactionAt = null
    }

    /**
     * Nulling printView makes any later onPageFinished for the destroyed document return early.
     */
    fun destroy() {
        clearGesture()
        printView?.destroy()
        printView = null
    }

    /**
     * Re-evaluated at each step because the page can navigate between the message arriving and the
     * print document finishing its load.
     */
    private fun trustedPage(web: WebView) =
        isActive(web) &&
            isBundledBillingPage(web.url?.let { Uri.parse(it) })

    /**
     * Adds visibility and activity-state checks on top of trustedPage: the activity must be
     * resumed, focused and not finishing or destroyed.
     */
    private fun canPrint(web: WebView) =
        trustedPage(web) &&
            web.isShown &&
            activity.hasWindowFocus() &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    private fun startPrint(
        origin: WebView,
        receipt: Receipt,
        reply: JavaScriptReplyProxy,
        id: String,
    ) {
        // Both early exits happen before printView is set, so there is nothing to release.
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PRINTING)) {
            respond(reply, id, "unavailable")
            return
        }
        val printManager = activity.getSystemService(PrintManager::class.java) ?: run {
            respond(reply, id, "unavailable")
            return
        }
        // The document is a separate WebView with scripts, network loads, content access and file
        // access turned off, so it only renders the generated markup.
        val document = WebView(activity)
        printView = document
        document.settings.apply {
            javaScriptEnabled = false
            blockNetworkLoads = true
            allowContentAccess = false
            allowFileAccess = false
        }
        document.webViewClient = object : WebViewClient() {
            // onPageFinished can fire more than once for a load; handled ensures the print job is
            // started at most once.
            private var handled = false
            override fun onPageFinished(view: WebView, url: String) {
                // If printView no longer points to this document, destroy or a release has already
                // run, and the callback does nothing.
                if (handled || printView != document) return
                handled = true
                // If the original page lost focus or navigated away during the load, the print is
                // abandoned instead of opening a dialog over another page.
                if (!canPrint(origin)) {
                    fail(this@AndroidReceiptPrintBridge, origin, reply, id, document)
                    return
                }
                val adapter = document.createPrintDocumentAdapter(
                    "Acme receipt ${receipt.number}",
                )
                val completed = runCatching {
                    printManager.print(
                        "Acme receipt ${receipt.number}",
                        object : PrintDocumentAdapter() {
                            override fun onStart() = adapter.onStart()

                            override fun onLayout(
                                oldAttributes: PrintAttributes,
                                newAttributes: PrintAttributes,
                                cancellationSignal: android.os.CancellationSignal,
                                callback: LayoutResultCallback,
                                extras: Bundle?,
                            ) = adapter.onLayout(
                                oldAttributes,
                                newAttributes,
                                cancellationSignal,
                                callback,
                                extras,
                            )

                            override fun onWrite(
                                pages: Array<out PageRange>,
                                destination: ParcelFileDescriptor,
                                cancellationSignal: android.os.CancellationSignal,
                                callback: WriteResultCallback,
                            ) = adapter.onWrite(
                                pages,
                                destination,
                                cancellationSignal,
                                callback,
                            )

                            // finally releases the document WebView even when the delegated
                            // onFinish throws.
                            override fun onFinish() = try {
                                adapter.onFinish()
                            } finally {
                                release(this@AndroidReceiptPrintBridge, document)
                            }
                        },
                        PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .build(),
                    )
                }.isSuccess
                // "opened" only means the print dialog was requested; the document stays alive
                // until onFinish releases it.
                if (completed) {
                    respond(reply, id, "opened")
                    return
                }
                fail(this@AndroidReceiptPrintBridge, origin, reply, id, document)
            }
        }
        // A load failure releases the document and replies; a successful load continues in
        // onPageFinished.
        runCatching {
            document.loadDataWithBaseURL(
                null,
                receipt.html(),
                "text/html",
                Charsets.UTF_8.name(),
                null,
            )
        }.onFailure { fail(this, origin, reply, id, document) }
    }

    private fun respond(
        reply: JavaScriptReplyProxy,
        id: String,
        status: String,
    ) {
        // Posting failures are swallowed, so a reply to a page that is gone does not throw.
        runCatching { reply.postMessage(JSONObject().put("id", id).put("status", status).toString()) }
    }

    /**
     * Every field holds raw text; html escapes each value as it is inserted.
     */
    private data class Receipt(
        val language: String,
        val title: String,
        val number: String,
        val issuer: String,
        val status: String,
        val merchantTitle: String,
        val merchant: List<Row>,
        val detailsTitle: String,
        val details: List<Row>,
        val itemLabel: String,
        val amountLabel: String,
        val lines: List<Row>,
        val total: Row,
        val refund: Row?,
        val note: String?,
    ) {
        fun html(): String {
            // Only "ar" selects right-to-left. language goes into the lang attribute unescaped,
            // relying on receipt() having limited it to "en" or "ar".
            val rtl = language == "ar"
            // The embedded Content-Security-Policy blocks every load except inline styles. The
            // number is forced left-to-right so its characters keep their order in Arabic layout,
            // the note paragraph is left out when note is null, and the refund row is left out
            // when refund is null.
            return """
            <!doctype html><html lang="${language}" dir="${if (rtl) "rtl" else "ltr"}"><head>
            <meta charset="utf-8"><meta http-equiv="Content-Security-Policy" content="default-src 'none'; style-src 'unsafe-inline'">
            <title>${title.escape()}</title><style>
              @page{size:A4;margin:14mm} body{margin:0;font-family:sans-serif;color:#172721;overflow-wrap:anywhere}
              main{border:1px solid #d9e3df;border-top:5px solid #167655;padding:18px}
              header{display:flex;justify-content:space-between;align-items:flex-start;gap:12px}
              header p,h1,h2,dl,dd{margin:0} header p{color:#167655;font-weight:700}
              h1{font-size:30px;margin:4px 0} h2{font-size:15px;margin-bottom:8px}
              .badge{background:#e7f4ee;color:#1b674b;padding:5px 9px;border-radius:5px;font-weight:700}
              .note{color:#455e53;font-size:14px;margin-top:8px}
              .details{display:grid;grid-template-columns:1fr 1fr;gap:16px;border-block:1px solid #d9e3df;margin:16px 0;padding:13px 0}
              dt{font-size:12px;color:#455e53} dd{font-size:14px;margin-bottom:6px}
              table{width:100%;border-collapse:collapse;font-size:14px}
              td,th{padding:7px 9px;border-bottom:1px solid #d9e3df;text-align:start}
              td:last-child,th:last-child{text-align:end} th,.totals div{background:#edf5f0}
              .totals{margin-top:14px;break-inside:avoid} .totals div{display:flex;justify-content:space-between;padding:7px 9px}
              .totals dt,.totals dd{font-size:14px;font-weight:700;color:#143d2e;margin:0}
              tr{break-inside:avoid}
            </style></head><body><main>
              <header><div><p><bdi>${issuer.escape()}</bdi></p><h1>${title.escape()}</h1><bdi dir="ltr">${number.escape()}</bdi></div>
                <span class="badge">${status.escape()}</span></header>
              ${note?.let { """<p class="note">${it.escape()}</p>""" }.orEmpty()}
              <div class="details">
                <section><h2>${merchantTitle.escape()}</h2><dl>${merchant.joinToString("") { it.field() }}</dl></section>
                <section><h2>${detailsTitle.escape()}</h2><dl>${details.joinToString("") { it.field() }}</dl></section>
              </div>
              <table><thead><tr><th scope="col">${itemLabel.escape()}</th><th scope="col">${amountLabel.escape()}</th></tr></thead><tbody>
                ${lines.joinToString("") { "<tr><td><bdi>${it.label.escape()}</bdi></td><td>${it.content()}</td></tr>" }}
              </tbody></table>
              <dl class="totals">${total.field()}${refund?.field().orEmpty()}</dl>
            </main></body></html>
        """.trimIndent()
        }
    }

    /**
     * ltr true forces left-to-right for the value; otherwise dir="auto" lets the renderer choose
     * from the text.
     */
    private data class Row(val label: String, val value: String, val ltr: Boolean) {
        fun field() = "<div><dt>${label.escape()}</dt><dd>${content()}</dd></div>"
        fun content() = """<bdi dir="${if (ltr) "ltr" else "auto"}">${value.escape()}</bdi>"""
    }

    companion object {
        /**
         * Measured with String.length, which counts UTF-16 chars.
         */
        private const val MAX_MESSAGE = 16 * 1024
        private val REQUEST_ID =
            Regex("[0-9a-f-]{36}")
        /**
         * 1 to 128 letters, digits, underscores or hyphens; the number also appears in the print
         * job name.
         */
        private val RECEIPT_NUMBER =
            Regex("[A-Za-z0-9_-]{1,128}")

        /**
         * The identity check makes release idempotent: after destroy or an earlier release
         * printView no longer matches, so the document is not destroyed twice.
         */
        private fun release(
            bridge: AndroidReceiptPrintBridge,
            document: WebView,
        ) {
            if (bridge.printView != document) return
            bridge.printView = null
            document.destroy()
        }

        private fun fail(
            bridge: AndroidReceiptPrintBridge,
            origin: WebView,
            reply: JavaScriptReplyProxy,
            id: String,
            document: WebView,
        ) {
            release(bridge, document)
            // The unavailable reply is sent only if the origin page is still trusted, so a page
            // that navigated away gets nothing.
            if (bridge.trustedPage(origin)) bridge.respond(reply, id, "unavailable")
        }

        /**
         * A missing field, a wrong type, an over-long string or a failed check on any required
         * field turns the whole result into null through the return inside the arguments. note
         * becomes null when absent or JSON null, but a non-string value rejects the receipt.
         */
        private fun JSONObject.receipt(): Receipt? = Receipt(
            language = str("language")?.takeIf { it == "en" || it == "ar" } ?: return null,
            title = str("title") ?: return null,
            number =
                str("number")
                    ?.takeIf { it.matches(RECEIPT_NUMBER) }
                    ?: return null,
            issuer = str("issuer") ?: return null,
            status = str("status") ?: return null,
            merchantTitle = str("merchantTitle") ?: return null,
            merchant = optJSONArray("merchant")?.rows(5) ?: return null,
            detailsTitle = str("detailsTitle") ?: return null,
            details = optJSONArray("details")?.rows(7) ?: return null,
            itemLabel = str("itemLabel") ?: return null,
            amountLabel = str("amountLabel") ?: return null,
            lines = optJSONArray("lines")?.rows(25) ?: return null,
            total = optJSONObject("total")?.row() ?: return null,
            refund =
                opt("refund").let {
                    // An absent or JSON-null refund means no refund row; any other non-object
                    // value rejects the receipt.
                    if (it == null || it === JSONObject.NULL) {
                        null
                    } else {
                        (it as? JSONObject)?.row() ?: return null
                    }
                },
            note = if (isNull("note")) null else str("note") ?: return null,
        )

        /**
         * Example: a merchant array with 6 entries is over its limit of 5 and gives null, and an
         * empty array fails because the range starts at 1. One invalid element rejects the whole
         * array.
         */
        private fun JSONArray.rows(max: Int): List<Row>? = if (length() !in 1..max) {
            null
        } else {
            (0 until length()).map { optJSONObject(it)?.row() ?: return null }
        }

        /**
         * Only a JSON boolean true sets ltr; the string "true" or a missing key gives false.
         */
        private fun JSONObject.row(): Row? = Row(
            label = str("label") ?: return null,
            value = str("value") ?: return null,
            ltr = opt("ltr") == true,
        )

        /**
         * Non-string values such as numbers are treated as missing, and so are strings longer than
         * 512 chars.
         */
        private fun JSONObject.str(name: String) =
            (opt(name) as? String)?.takeIf { it.length <= 512 }

        /**
         * Malformed JSON, or text whose top level is not an object, yields null.
         */
        private fun String.toJson() = runCatching { JSONObject(this) }.getOrNull()

        /**
         * htmlEncode escapes the angle brackets, ampersand and both quote characters, so values
         * are also safe inside the quoted attributes used here.
         */
        private fun String.escape(): String = TextUtils.htmlEncode(this)
    }
}

/*
 * Serves the dashboard on its bundled origin. A request for a route gets that route's html and a
 * request for a listed file gets its blob, read from the open update archive when there is one and
 * otherwise from assets/coreflow-ui; both carry the manifest's headers, and anything else on the
 * origin is a 404. Requests for other origins are left to the network.
 */
package com.lanrato.messaging

import android.content.res.AssetManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.net.URLConnection
import org.json.JSONObject

internal class BundledDashboard(private val assets: AssetManager) {
    private val bundled by lazy {
        assets.open("$ASSETS/manifest.json").bufferedReader().use { DashboardManifest(JSONObject(it.readText())) }
    }

    /**
     * The archive AndroidUiLaunch opened; null serves the bundled files.
     */
    @Volatile
    var archive: AndroidUiArchive? = null
        set(value) {
            field = value
            manifest = value?.let { DashboardManifest(it.manifest) }
        }

    @Volatile
    private var manifest: DashboardManifest? = null

    fun serve(request: WebResourceRequest): WebResourceResponse? {
        if (!isOrigin(request.url)) return null
        val archive = archive
        val dashboard = manifest ?: bundled
        val path = request.url.encodedPath.orEmpty()
        // A trailing slash names the same route, so "/inbox/" serves "/inbox".
        val route = dashboard.routes.optJSONObject(path) ?: dashboard.routes.optJSONObject(path.trimEnd('/'))
        val url = route?.getString("html") ?: path
        val record = dashboard.files[url]
        if (request.method != "GET" || record == null) {
            return WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), null)
        }
        val revision = record.getString("revision")
        val headers = (listOf(dashboard.headers) + listOfNotNull(route?.optJSONObject("headers")))
            .flatMap { json -> json.keys().asSequence().map { it to json.getString(it) }.toList() }
            .toMap()
        val type = when (record.getString("type")) {
            "html" -> "text/html"
            "rsc", "segment" -> "text/x-component"
            else -> URLConnection.guessContentTypeFromName(url) ?: "application/octet-stream"
        }
        val body = archive?.open(revision) ?: assets.open("$ASSETS/blobs/$revision")
        return WebResourceResponse(type, if (type.startsWith("text/")) "UTF-8" else null, 200, "OK", headers, body)
    }

    companion object {
        const val origin = "https://dashboard.example"
        private const val ASSETS = "coreflow-ui"

        /**
         * Only the exact origin counts: no other scheme, port or user info.
         */
        fun isOrigin(uri: Uri) = uri.scheme == "https" && uri.encodedAuthority == "dashboard.example"
    }
}

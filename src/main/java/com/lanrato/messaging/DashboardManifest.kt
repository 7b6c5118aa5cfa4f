/*
 * Reads a dashboard manifest: its resource records keyed by URL, its routes and the headers sent
 * with every response. AndroidUiArchive checks an update's manifest through it, and
 * BundledDashboard serves pages with it.
 */
package com.lanrato.messaging

import org.json.JSONObject

internal class DashboardManifest(manifest: JSONObject) {
    /**
     * A URL listed twice keeps its last record, so the map is smaller than the resources array.
     */
    val files: Map<String, JSONObject> = manifest.getJSONArray("resources").let { resources ->
        (0 until resources.length()).associate { index ->
            resources.getJSONObject(index).let { it.getString("url") to it }
        }
    }
    val routes: JSONObject = manifest.getJSONObject("routes")
    val headers: JSONObject = manifest.getJSONObject("headers")
}

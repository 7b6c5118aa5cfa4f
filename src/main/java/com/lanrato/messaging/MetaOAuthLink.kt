/*
 * Checks Meta OAuth links going out to Facebook or Instagram and the app links that come back.
 * binding checks an outgoing authorize URL and returns the SHA-256 digest of its state value.
 * destination later requires that same digest in the returning portalapp URL, then rebuilds the
 * URL as a workspace https URL without the binding. trustedSigners and supportsNativeLink read the
 * providers map to decide whether a provider app may open the link natively.
 */
package com.lanrato.messaging

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest

object MetaOAuthLink {
    val providers = mapOf(
        "" to ("com.facebook.katana" to setOf(
            "", "",
            ""
        )),
        "www.instagram.com" to ("com.instagram.android" to setOf(
            "", ""
        ))
    )
    private val facebookOAuthPath = "/dialog/oauth"
    private val instagramOAuthPath = "/oauth/authorize"
    private val instagramActionPath = "/accounts/instagram-action"
    private val callbacks = setOf(
        "https://api.tenant-portal.example/api/v1/meta/oauth/callback",
        "https://api.chat-portal.example/api/v1/meta/oauth/callback"
    )
    private val facebookPath = Regex("""/v[0-9]+\.[0-9]+/dialog/oauth""")
    private val statePattern = Regex("")
    private val sessionPattern = Regex("")
    private val returnPaths = setOf("/accounts", "/onboarding", instagramActionPath)
    private val returnKeys = setOf("binding", "metaOAuth", "metaOAuthSession", "metaOAuthStage", "metaOAuthError")

    fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }

    /**
     * Every digest must be in the host's signer set; an empty digest list or an unknown host gives
     * false.
     */
    fun trustedSigners(host: String?, digests: List<String>): Boolean =
        providers[host]?.second?.let { signers -> digests.isNotEmpty() && digests.all(signers::contains) } ?: false

    fun supportsNativeLink(
        host: String?,
        matchingPaths: List<String>,
        systemSelectsProvider: Boolean,
        appLinksEnabled: Boolean,
        domainApproved: Boolean
    ) = appLinksEnabled && (systemSelectsProvider || domainApproved) && when (host) {
        "" -> matchingPaths.any { it.endsWith(facebookOAuthPath) }
        "www.instagram.com" -> matchingPaths.any { it.endsWith(instagramOAuthPath) }
        else -> false
    }

    // A repeated parameter makes the whole query invalid.
    private fun query(uri: URI): Map<String, String>? {
        val values = LinkedHashMap<String, String>()
        uri.rawQuery.orEmpty().split(*charArrayOf()).forEach { pair ->
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            val value = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            // Keys are decoded before the duplicate check, so a percent-encoded key and its plain
            // spelling count as the same parameter.
            if (values.put(key, value) != null) return null
        }
        return values
    }

    fun binding(url: String): String? = runCatching {
        if (url.length > 8192) return null
        val uri = URI(url)
        val validPath = uri.host != "" || facebookPath.matches(uri.rawPath)
        val validInstagram = uri.host != "www.instagram.com" || uri.rawPath == instagramOAuthPath
        // rawAuthority must equal a providers key exactly, so any port or user info in the
        // authority rejects the URL.
        if (uri.scheme != "https" || uri.rawAuthority !in providers || uri.rawFragment != null || !validPath || !validInstagram) return null
        val values = query(uri) ?: return null
        val redirect = values["redirect_uri"]
        val state = values["state"]
        // redirect_uri must equal one of the callback URLs exactly, and client_id must be one to
        // thirty digits.
        if (values["response_type"] != "code" || redirect == null || redirect !in callbacks || values["client_id"]?.matches(Regex("[0-9]{1,30}")) != true || state == null || !statePattern.matches(state)) return null
        // The digest, not the raw state, becomes the binding that destination later compares
        // against.
        digest(state.toByteArray(Charsets.UTF_8))
    }.getOrNull()

    fun destination(url: String, binding: String?): String? = runCatching {
        if (url.length > 1024 || binding == null) return null
        val uri = URI(url)
        if (uri.scheme != "portalapp" || uri.rawAuthority != "meta" || uri.rawFragment != null || uri.rawPath !in returnPaths) return null
        val values = query(uri) ?: return null
        val instagramAction = uri.rawPath == instagramActionPath
        val names = if (instagramAction) {
            // On the Instagram action path the account parameter is required and is left out of
            // the allowed-key check.
            if (values["account"]?.matches(sessionPattern) != true) return null
            values.keys - "account"
        } else values.keys
        if (values["binding"] != binding || !returnKeys.containsAll(names)) return null
        // success needs exactly binding, metaOAuth and metaOAuthSession. failed needs a known
        // stage and error and no session. cancelled allows only binding and metaOAuth, because
        // both had to be present already.
        when (values["metaOAuth"]) {
            "success" -> if (names != setOf("binding", "metaOAuth", "metaOAuthSession") || values["metaOAuthSession"]?.matches(if (instagramAction) statePattern else sessionPattern) != true) return null
            "failed" -> if (values["metaOAuthSession"] != null || values["metaOAuthStage"] !in setOf("token_exchange", "token_inspection", "asset_discovery") || values["metaOAuthError"] !in setOf("provider", "network", "response")) return null
            "cancelled" -> if (names.size != 2) return null
            else -> return null
        }
        "https://chat-portal.example${uri.rawPath}?${values.filterKeys { it != "binding" }.entries.joinToString("&") { "${it.key}=${it.value}" }}"
    }.getOrNull()
}

/*
 * Decides whether a checkout web view should load, return from or block a URL. Parsing accepts
 * only absolute https URLs that have a host, no user info and port 443 or no port; anything else
 * blocks. Listed API hosts return only on a provider return path, and listed workspace hosts
 * return only on the billing settings page with a kashierCheckout query value. All other hosts
 * load.
 */
package com.lanrato.messaging

import java.net.URI

object KashierCheckoutNavigation {
    private val apiHosts = setOf("api.tenant-portal.example", "api.chat-portal.example")
    private val workspaceHosts = setOf("tenant-portal.example", "chat-portal.example")
    private val providerReturn = Regex("""/api/v1/billing/kashier/return/(billing|onboarding)/[A-Za-z0-9_-]{1,128}""")
    private val checkoutQuery = Regex("""(?:^|&)kashierCheckout=[A-Za-z0-9_-]{1,128}(?:&|$)""")

    enum class Action { LOAD, RETURN, BLOCK }

    private fun parse(url: String): URI? = runCatching { URI(url) }.getOrNull()
        ?.takeIf { it.scheme.equals("https", true) && it.host != null && it.rawUserInfo == null && (it.port == -1 || it.port == 443) }

    private fun URI.host(): String = host.trimEnd(*charArrayOf()).lowercase()

    fun host(url: String): String? = parse(url)?.host()

    fun action(url: String): Action {
        val uri = parse(url) ?: return Action.BLOCK
        val host = uri.host()
        return when (host) {
            in apiHosts -> when {
                // matches must cover the whole raw path, so a trailing slash or an extra segment
                // blocks.
                providerReturn.matches(uri.rawPath) -> Action.RETURN
                else -> Action.BLOCK
            }
            in workspaceHosts -> when {
                uri.rawPath == "/settings/billing" && checkoutQuery.containsMatchIn(uri.rawQuery.orEmpty()) -> Action.RETURN
                else -> Action.BLOCK
            }
            else -> Action.LOAD
        }
    }
}

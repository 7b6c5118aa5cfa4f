/*
 * Tells whether a URI is the bundled dashboard's billing page: either /settings/billing, or /inbox
 * with exactly one relative "tool" parameter pointing there. Trailing slashes are ignored in both
 * paths.
 */
package com.lanrato.messaging

import android.net.Uri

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

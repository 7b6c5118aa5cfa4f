/*
 * Launches a Meta OAuth request and later turns the returning link into an in-app destination,
 * with one SharedPreferences record joining the two calls. launch tries a provider app first,
 * which must match the callback path, pass the domain-verification inputs and have signer digests
 * accepted by MetaOAuthLink. Failing that it tries a Custom Tab in a browser that is not tied to a
 * host, then a plain browser or chooser after a confirmation dialog. Each successful start records
 * the binding and start time, plus the host for native starts. consume relies on that record and
 * clears it on success or expiry.
 */
package com.lanrato.messaging

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Meta OAuth transport that prefers a verified native provider app and
 * falls back to browsers whose HTTPS handler is not tied to a specific host.
 */
class AndroidMetaOAuth(private val activity: Activity) {

    private val pm = activity.packageManager
    /**
     * Holds at most one pending request; each successful launch overwrites the previous binding.
     */
    private val pending: SharedPreferences = activity.getSharedPreferences("meta-oauth", Context.MODE_PRIVATE)
    /**
     * 1,800,000 ms is 30 minutes, used both to skip the native app in launch and to expire the
     * record in consume.
     */
    private val timeoutMs = 1_800_000L

    /** Resolves the verified official app that can claim this exact callback/path. */
    private fun provider(parsed: Uri, view: Intent): Intent? {
        val info = MetaOAuthLink.providers[parsed.host] ?: return null
        val packageName = info.first
        val directApp = Intent(view).setPackage(packageName)
        val path = parsed.path ?: return null
        // True only when the unrestricted view intent resolves straight to the provider package.
        val defaultApp = view.resolveActivity(pm)?.packageName == packageName
        val appAllowed: Boolean
        val domainEnabled: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = activity.getSystemService(DomainVerificationManager::class.java)
            val state = if (manager != null) {
                try {
                    // A missing package or unreadable state yields no provider, so launch falls
                    // through to browsers.
                    manager.getDomainVerificationUserState(packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    return null
                } catch (e: SecurityException) {
                    return null
                }
            } else {
                null
            }
            // Without a recorded state, link handling counts as allowed.
            appAllowed = state?.isLinkHandlingAllowed != false
            // A host absent from the map, or no state at all, gives null, which is neither
            // verified nor selected, so domainEnabled is false.
            domainEnabled = state?.hostToStateMap?.get(parsed.host)
                .let { it == DomainVerificationUserState.DOMAIN_STATE_VERIFIED || it == DomainVerificationUserState.DOMAIN_STATE_SELECTED }
        } else {
            // No per-domain verification state exists before Android 12.
            appAllowed = true
            domainEnabled = false
        }
        // GET_RESOLVED_FILTER is what makes it.filter available; the first activity whose filter
        // gives a combination accepted by supportsNativeLink is chosen.
        val service = pm.queryIntentActivities(directApp, PackageManager.MATCH_DEFAULT_ONLY or PackageManager.GET_RESOLVED_FILTER)
            .firstOrNull {
                val filter = it.filter ?: return@firstOrNull false
                val paths = buildList {
                    for (i in 0 until filter.countDataPaths()) {
                        val p = filter.getDataPath(i)
                        // Only patterns that match the request path are collected, so the list is
                        // empty when the filter declares none covering this callback.
                        if (p.match(path)) p.path?.let(::add)
                    }
                }
                MetaOAuthLink.supportsNativeLink(parsed.host, paths, defaultApp, appAllowed, domainEnabled)
            } ?: return null
        val installedSignatures: Array<Signature> = (try {
            pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        } catch (e: SecurityException) {
            return null
        }) ?: emptyArray()
        val signers = installedSignatures.map { MetaOAuthLink.digest(it.toByteArray()) }
        // The intent is returned only when trustedSigners accepts the digests for this host;
        // otherwise null.
        return directApp.setClassName(packageName, service.activityInfo.name)
            .takeIf { MetaOAuthLink.trustedSigners(parsed.host, signers) }
    }

    /** Browser packages handling plain HTTPS, with the system default first. */
    private fun browserPackages(view: Intent): List<String> {
        // Replacing the request data makes resolution find generic HTTPS handlers rather than apps
        // that claim the Meta host.
        val browser = Intent(view).setData(Uri.parse("https://example.invalid/"))
        val browsers = pm.queryIntentActivities(browser, PackageManager.MATCH_DEFAULT_ONLY or PackageManager.GET_RESOLVED_FILTER)
            .filter { it.filter?.run { countDataAuthorities() == 0 && hasDataScheme("https") } == true }
            .map { it.activityInfo.packageName }
            .distinct()
        // The default is moved to the front only if it passed the filter; a chooser or a
        // host-specific default leaves the queried order.
        val defaultBrowser = browser.resolveActivity(pm)?.packageName?.takeIf { it in browsers }
        return listOfNotNull(defaultBrowser) + browsers.filterNot { it == defaultBrowser }
    }

    /** Custom Tab intent for the first of the given browsers that supports Custom Tabs. */
    private fun customTab(view: Intent, browsers: List<String>): Intent? {
        // Returns null when none of the listed packages supports Custom Tabs, which sends launch
        // to the plain-browser step.
        val packageName = CustomTabsClient.getPackageName(activity, browsers, true) ?: return null
        return CustomTabsIntent.Builder().setShowTitle(true).build().intent
            .apply { `package` = packageName; data = view.data }
    }

    /** Plain browser intent, or a chooser when several browsers are available. */
    private fun browser(view: Intent, browsers: List<String>): Intent? {
        val choices = browsers.map { Intent(view).setPackage(it) }
        // Example: three browsers give a chooser aimed at the first, with the other two as initial
        // intents; one browser is started directly.
        return when (choices.size) {
            0 -> null
            1 -> choices.first()
            else -> Intent.createChooser(choices.first(), null)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, choices.drop(1).toTypedArray())
        }
    }

    private fun start(intent: Intent?): Boolean {
        // A null intent or a refused start returns false, so launch moves to its next fallback.
        if (intent == null) return false
        return try {
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * Opens one Meta OAuth request in the native app, a Custom Tab or a browser
     * chosen by the user. Returns false when the request carries no binding.
     */
    fun launch(uri: Uri): Boolean {
        // Requests without a binding are rejected before any app is opened.
        val binding = MetaOAuthLink.binding(uri.toString()) ?: return false
        val view = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
        val now = System.currentTimeMillis()
        // While a native attempt for this host is still pending, go to the browser instead.
        val active = pending.getString("nativeHost", null) == uri.host &&
            now - pending.getLong("started", 0L) in 0..timeoutMs
        if (!active && start(provider(uri, view))) {
            remember(binding, uri.host)
            return true
        }
        val browsers = browserPackages(view)
        if (start(customTab(view, browsers))) {
            // No host is stored, so a later launch for the same host may try the native app again.
            remember(binding, null)
            return true
        }
        val target = browser(view, browsers)
        if (target == null) {
            showBrowserUnavailable()
        } else {
            // Nothing is recorded until the user confirms and the start succeeds; true is still
            // returned because the dialog handles the request.
            AlertDialog.Builder(activity)
                .setMessage(R.string.meta_open_browser_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.meta_open_browser) { _, _ ->
                    if (start(target)) remember(binding, null) else showBrowserUnavailable()
                }
                .show()
        }
        return true
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so consume
     * sees them immediately.
     */
    private fun remember(binding: String, nativeHost: String?) = pending.edit()
        .putString("binding", binding)
        .putLong("started", System.currentTimeMillis())
        .putString("nativeHost", nativeHost)
        .apply()

    private fun showBrowserUnavailable() {
        Toast.makeText(activity, R.string.meta_browser_unavailable, Toast.LENGTH_LONG).show()
    }

    /** Converts a return intent for a pending request into an in-app destination. */
    fun consume(intent: Intent): String? {
        // Any other action or scheme returns null without touching the record.
        if (intent.action != Intent.ACTION_VIEW ||
            intent.data?.scheme != "portalapp") return null
        val now = System.currentTimeMillis()
        // An expired or never-written start time, which defaults to 0, clears the record and
        // returns null, so later calls find no binding.
        if (now - pending.getLong("started", 0L) !in 0..timeoutMs) return pending.edit().clear().apply().let { null }
        val destination = MetaOAuthLink.destination(intent.dataString ?: return null, pending.getString("binding", null))
        // The record is kept when no destination is produced, so a non-matching link does not
        // cancel the pending request.
        if (destination != null) pending.edit().clear().apply()
        return destination
    }
}

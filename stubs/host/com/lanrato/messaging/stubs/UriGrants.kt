/*
 * Stand-in for the system's URI permission grants, which Robolectric lacks: its activity manager
 * is a null proxy, so checkUriPermission answers 0 (PERMISSION_GRANTED) for every URI. This shadow
 * of ContextImpl keeps the grants instead: grantUriPermission (what the system does for the app
 * that receives a URI sent with a grant flag) adds a package's read/write modes for the URI,
 * revokeUriPermission takes modes off every package, and checkUriPermission answers GRANTED only
 * when a package of the uid holds every mode asked. The rest of ContextImpl is Robolectric's.
 */
package com.lanrato.messaging.stubs

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowContextImpl

@Implements(className = "android.app.ContextImpl")
class ShadowUriGrants : ShadowContextImpl() {
    @Implementation
    fun grantUriPermission(toPackage: String, uri: Uri, modeFlags: Int) {
        grants.merge(toPackage to uri, modeFlags and modes, Int::or)
    }

    @Implementation
    fun revokeUriPermission(uri: Uri, modeFlags: Int) {
        grants.keys.filter { it.second == uri }.forEach { grants[it] = grants.getValue(it) and modeFlags.inv() }
    }

    @Implementation
    fun checkUriPermission(uri: Uri, pid: Int, uid: Int, modeFlags: Int): Int {
        val asked = modeFlags and modes
        val packages = RuntimeEnvironment.getApplication().packageManager.getPackagesForUid(uid).orEmpty()
        return if (packages.any { (grants[it to uri] ?: 0) and asked == asked }) PackageManager.PERMISSION_GRANTED
        else PackageManager.PERMISSION_DENIED
    }

    companion object {
        private const val modes = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        private val grants = mutableMapOf<Pair<String, Uri>, Int>()

        @JvmStatic
        @Resetter
        fun clearGrants() = grants.clear()
    }
}

/*
 * Exercises Android self-update against the UpdateServer stub, which serves a signed APK and its
 * metadata. AndroidUpdateStore checks the server, downloads into a .part file, verifies and stages
 * the release, and restores it later. InboxActivity shows the ready banner and install button for
 * it. forgetUiUpdates runs before the stub starts and after each test.
 */
package com.lanrato.messaging

import android.content.Intent
import android.provider.Settings
import com.lanrato.messaging.stubs.UpdateServer
import com.lanrato.messaging.stubs.UpdateServer.sha256
import java.io.File
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        forgetUiUpdates()
        UpdateServer.start(context)
    }

    @After
    fun stop() = forgetUiUpdates()

    @Test
    fun newerSignedApkIsStagedRestoredAndHandedToTheInstaller() {
        // Version code 2, so the published APK counts as newer.
        val apk = UpdateServer.publishApk(context, 2, "2.0").readBytes()
        val first = Robolectric.buildActivity(InboxActivity::class.java).setup()
        idleUntil { first.get().shown(R.string.android_update_ready) != null }
        // Without permission to install unknown apps, the click opens that settings screen for
        // this package and shows a toast instead.
        first.get().shown(R.string.android_update_install)!!.performClick()
        val settings = shadowOf(first.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${context.packageName}", settings.dataString)
        assertEquals(context.getString(R.string.android_update_permission_required), ShadowToast.getTextOfLatestToast())
        first.pause().stop().destroy()

        // With nothing served any more, the next start finds the staged release again.
        UpdateServer.downloads.listFiles()!!.forEach(File::delete)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val next = Robolectric.buildActivity(InboxActivity::class.java).setup().get()
        idleUntil { next.shown(R.string.android_update_ready) != null }
        next.shown(R.string.android_update_install)!!.performClick()
        val install = shadowOf(next).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets the APK through the android-updates provider, named by its SHA-256,
        // with a read grant.
        assertEquals("content://com.lanrato.messaging.android-updates/android-update/${sha256(apk)}.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun cutDownloadResumesAndAWrongRangeSizeOrHashIsDiscarded() {
        val store = AndroidUpdateStore(context)
        val apk = UpdateServer.publishApk(context, 2, "2.0").readBytes()
        // A .part file holding the first 1000 bytes makes check resume, so the server logs a 206
        // for the bytes from 1000 to the end.
        part(apk).writeBytes(apk.copyOf(1000))
        val release = store.check(null)!!
        assertTrue("206 /downloads/CoreFlow-Android.apk bytes 1000-${apk.size - 1}/${apk.size}" in UpdateServer.served)
        assertNotNull(store.verifiedApk(release))

        // Version 3 is published, and each case below swaps its served body after publishing.
        val served = UpdateServer.publishApk(context, 3, "3.0")
        val next = served.readBytes()
        val flipped = next.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }
        // A longer file gives another Content-Range when resumed and another length when not; a changed byte another hash.
        listOf(next + 0 to 1000, next + 0 to 0, flipped to 1000).forEach { (body, kept) ->
            served.writeBytes(body)
            // The cases are the body with one extra zero byte resumed from 1000 bytes, the same
            // body downloaded from 0, and a body with its last byte changed; each must throw and
            // leave no .part file.
            part(next).writeBytes(next.copyOf(kept))
            assertThrows(InvalidAndroidUpdate::class.java) { store.check(release) }
            assertFalse(part(next).exists())
        }
        // Failed checks leave the earlier staged release restorable.
        assertEquals(release, store.restore())
    }

    @Test
    fun badMetadataOrAnAppNotSignedWithThePinnedKeyChangesNothing() {
        val store = AndroidUpdateStore(context)
        UpdateServer.publishApk(context, 2, "2.0")
        val release = store.check(null)!!
        val json = File(UpdateServer.downloads, "android.json")
        // The served metadata's versionName no longer matches what was staged for this release, so
        // checking again throws.
        json.writeText(JSONObject(json.readText()).put("versionName", "2.1").toString())
        assertThrows(InvalidAndroidUpdate::class.java) { store.check(release) }
        UpdateServer.publishApk(context, 1, "1.0")
        // With only an older version served, check keeps the very release it was given and
        // check(null) finds nothing.
        assertSame(release, store.check(release))
        assertNull(store.check(null))
        assertEquals(release, store.restore())

        // Once the installed app is signed with a fresh certificate, a new store is unsupported
        // and every query answers null.
        UpdateServer.signInstalledApp(context, HeldCertificate.Builder().build().certificate)
        val other = AndroidUpdateStore(context)
        assertFalse(other.isSupported)
        assertNull(other.check(null))
        assertNull(other.verifiedApk(release))
        assertNull(other.restore())
    }

    /**
     * Path of the partial download for that APK under filesDir, named by its SHA-256; the folder
     * is created so tests can write it.
     */
    private fun part(apk: ByteArray) = File(context.filesDir, "coreflow-android-update/${sha256(apk)}.part").apply { parentFile!!.mkdirs() }
}

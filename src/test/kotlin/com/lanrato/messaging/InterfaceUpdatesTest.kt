/*
 * Exercises the web UI update path against a local update server. AndroidUiUpdateStore.check reads
 * a published manifest and stages only a newer release for the supported host protocol.
 * InboxActivity offers the staged release, restarts into it on trial, and keeps it only after the
 * page reports ready. Each test clears the process-wide AndroidUiUpdates instance before and
 * after, so staged state never leaks between tests. File-level helpers build zip archives in the
 * layout AndroidUiArchive opens and find shown views by their text.
 */
package com.lanrato.messaging

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanrato.messaging.stubs.UpdateServer
import com.lanrato.messaging.stubs.UpdateServer.sha256
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Sequence of the UI shipped with the app; a release published with this same sequence is not
 * staged.
 */
private const val BUNDLED = 1765843200000L
/**
 * 100_000 above the bundled sequence, so releases built with it count as newer than the bundled
 * UI.
 */
private const val SEQUENCE = BUNDLED + 100_000L
private const val NEW_PAGE = "<h1>Inbox, new interface</h1>"

@RunWith(RobolectricTestRunner::class)
class InterfaceUpdatesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Cleared before the server starts, so the activity built in each test creates its own
        // AndroidUiUpdates.
        forgetUiUpdates()
        UpdateServer.start(context)
    }

    @After
    fun stop() = forgetUiUpdates()

    @Test
    fun newerReleaseIsOfferedActivatedTrialledAndConfirmed() {
        val controller = trial()
        val web = controller.get().findWebView()
        // The probe asks the page whether it is ready, and the page says so.
        idleUntil { shadowOf(web).lastEvaluatedJavascriptCallback != null }
        // Answering the last evaluated script with true plays the page's ready reply; without it
        // the trial stays open.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // Confirmed, the release is still there after the next start (an open trial would be reverted).
        restarted(controller) { it.recreate() }
        assertServes(controller.get(), NEW_PAGE)
    }

    @Test
    fun trialThatNeverReportsReadyIsRolledBack() {
        val controller = trial()
        // Idling 26 seconds of virtual time with no ready reply lets the trial lapse, so the
        // restart reverts to the bundled page and shows the rollback toast.
        restarted(controller) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26)) }
        assertEquals(context.getString(R.string.android_ui_update_rollback), ShadowToast.getTextOfLatestToast())
        assertServes(controller.get(), "<h1>Inbox</h1>")
    }

    @Test
    fun badlySignedUnsupportedOrOldReleasesAreNotStaged() {
        val store = AndroidUiUpdateStore(context)
        val json = File(UpdateServer.downloads, "android-ui.json")
        UpdateServer.publishUi(archive(SEQUENCE), SEQUENCE)
        // The JSON is rewritten after publishing, so it no longer agrees with what publishUi
        // produced, and check throws instead of skipping.
        json.writeText(JSONObject(json.readText()).put("sequence", SEQUENCE + 1).toString())
        assertThrows(InvalidAndroidUpdate::class.java) { store.check() }
        // A release for host protocol 2 is skipped quietly: check returns and nothing is staged.
        UpdateServer.publishUi(archive(SEQUENCE) { put("androidHostProtocol", 2) }, SEQUENCE, protocol = 2)
        store.check()
        // Equal to the bundled sequence means not newer, so this one is skipped as well.
        UpdateServer.publishUi(archive(BUNDLED), BUNDLED)
        store.check()
        assertNull(store.ready)
        // None of the refused releases caused an archive download; the manifest alone decided.
        assertTrue(UpdateServer.served.none { it.endsWith(".zip") })
        UpdateServer.publishUi(archive(SEQUENCE), SEQUENCE)
        store.check()
        val staged = store.ready!!
        // An older release published after a newer one was staged leaves the staged one in place.
        UpdateServer.publishUi(archive(SEQUENCE - 1), SEQUENCE - 1)
        store.check()
        assertEquals(staged, store.ready)
    }

    @Test
    fun activeArchiveThatNoLongerOpensFallsBackToThePreviousOutOfTrial() {
        val store = AndroidUiUpdateStore(context)
        // Each release is staged, activated, opened and confirmed in turn, so the second ends up
        // active and the first is the previous confirmed one.
        val releases = listOf(SEQUENCE, SEQUENCE + 1).map { sequence ->
            UpdateServer.publishUi(archive(sequence), sequence)
            store.check()
            store.ready!!.also { release ->
                assertTrue(store.activate(release))
                // The archive is opened once between activate and confirm and closed at once so
                // its file is not left open.
                store.openSession()!!.archive.close()
                assertTrue(store.confirm(release))
            }
        }
        // Truncating the active release's file to zero bytes makes it fail to open on the next
        // session.
        File(context.noBackupFilesDir, "coreflow-android-ui/${releases[1].filename}").writeBytes(ByteArray(0))
        // A new store is used, so the fallback is decided from what the first store left behind.
        val session = AndroidUiUpdateStore(context).openSession()!!
        session.archive.close()
        assertEquals(releases[0], session.archive.release)
        // The fallback release had already been confirmed, so it opens outside of a trial.
        assertFalse(session.trial)
    }

    @Test
    fun archiveThatDisagreesWithItsManifestIsRefused() {
        // The release record takes its size and sha256 from the bytes themselves unless a hash is
        // given, so each refusal below comes from the archive's contents.
        fun open(bytes: ByteArray, sha256: String = sha256(bytes)) = AndroidUiArchive.open(
            File(context.cacheDir, "ui.zip").apply { writeBytes(bytes) },
            AndroidUiRelease(1, SEQUENCE, 1, bytes.size.toLong(), sha256, "unchecked"),
        )
        val good = archive(SEQUENCE)
        open(good).close()
        // Each archive differs from the release in one way: builtAt sequence, host protocol, a
        // resource's listed byte count, or an extra entry that no resource lists.
        listOf(
            archive(SEQUENCE + 1),
            archive(SEQUENCE) { put("androidHostProtocol", 2) },
            archive(SEQUENCE) { getJSONArray("resources").getJSONObject(0).put("bytes", 1) },
            archive(SEQUENCE, extra = "blobs/unlisted"),
        ).forEach { bad -> assertThrows(InvalidAndroidUpdate::class.java) { open(bad) } }
        // good + 0 hashes the archive with one zero byte appended, so the expected hash no longer
        // matches the file.
        assertThrows(InvalidAndroidUpdate::class.java) { open(good, sha256(good + 0)) }
    }

    /** Publishes a newer release, takes the offer, and returns once the restarted activity serves it on trial. */
    private fun trial(): ActivityController<InboxActivity> {
        UpdateServer.publishUi(archive(SEQUENCE), SEQUENCE)
        val controller = Robolectric.buildActivity(InboxActivity::class.java).setup()
        val first = controller.get()
        // The banner appears once the running activity's own check has staged the release.
        idleUntil { first.shown(R.string.android_ui_update_ready) != null }
        restarted(controller) {
            // Restart first shows the applying text, and the activity then recreates itself, which
            // restarted waits for.
            first.shown(R.string.android_ui_update_restart)!!.performClick()
            assertNotNull(first.shown(R.string.android_ui_update_applying))
        }
        assertServes(controller.get(), NEW_PAGE)
        return controller
    }

    /**
     * Runs action on the current activity, then waits until the controller holds a different
     * instance whose WebView has a URL. If action never causes a recreation, idleUntil fails after
     * its 10 second timeout.
     */
    private fun restarted(controller: ActivityController<InboxActivity>, action: (Activity) -> Unit) {
        val before = controller.get()
        action(before)
        // Identity comparison, because only a new instance proves the restart happened.
        idleUntil { controller.get() !== before && controller.get().findWebView().url != null }
    }

    private fun assertServes(activity: Activity, text: String) {
        val web = activity.findWebView()
        assertTrue(web.serve(web.url!!).data.reader().readText().contains(text))
    }
}

/** A UI archive as AndroidUiArchive reads it: manifest.json and blobs/<sha256> for an /inbox route. */
private fun archive(sequence: Long, extra: String? = null, change: JSONObject.() -> Unit = {}): ByteArray {
    // The ready marker lets a loaded trial page be recognised as this interface.
    val html = "<html data-coreflow-ui-ready=\"1\"><body>$NEW_PAGE</body></html>".toByteArray()
    val rsc = "0:{\"route\":\"/inbox\"}".toByteArray()
    fun resource(url: String, body: ByteArray, type: String) =
        JSONObject().put("url", url).put("revision", sha256(body)).put("bytes", body.size).put("type", type)
    val manifest = JSONObject().put("androidHostProtocol", 1).put("builtAt", sequence)
        .put("resources", JSONArray().put(resource("/inbox.html", html, "html")).put(resource("/inbox.txt", rsc, "rsc")))
        .put("routes", JSONObject().put("/inbox", JSONObject().put("html", "/inbox.html").put("rsc", "/inbox.txt").put("segments", JSONObject())))
        .put("headers", JSONObject())
        .apply(change)
    // Blob names and resource revisions are both the sha256 of the body, so the manifest and
    // entries agree.
    val entries = listOf("manifest.json" to manifest.toString().toByteArray(), "blobs/${sha256(html)}" to html, "blobs/${sha256(rsc)}" to rsc)
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        (entries + listOfNotNull(extra?.let { it to html })).forEach { (name, bytes) ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
            zip.closeEntry()
        }
    }
    return out.toByteArray()
}

/** AndroidUiUpdates keeps one instance per process, and Robolectric keeps it from test to test: each test starts without it. */
internal fun forgetUiUpdates() {
    // Reflection reaches the static field directly; a null receiver is used because the field is
    // static.
    AndroidUiUpdates::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** The shown view with this text, such as the update banner's text or button. */
internal fun Activity.shown(text: Int): TextView? = views(window.decorView)
    .firstOrNull { it is TextView && it.isShown && it.text.toString() == getString(text) } as TextView?

private fun views(view: View): Sequence<View> = sequenceOf(view) +
    ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

/*
 * Drives the inbox WebView's file input under Robolectric and checks what the page's file-chooser
 * callback receives. choose hands the WebChromeClient a FileChooserParams built by input and
 * collects every callback answer. answer then plays the picker or camera app replying to the
 * activity that was started, and picked packs URIs into a ClipData. A choose needs a following
 * answer or permission result before its list fills. The tests cover document picking, camera
 * capture through the app's own capture provider, and the results and refusals that end as null.
 */
package com.lanrato.messaging

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AndroidAttachmentPickerTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own set-up InboxActivity and
     * WebView.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(InboxActivity::class.java).setup().get()
    private val web: WebView = activity.findWebView()

    /** The page's file input; gives every answer its callback gets. */
    private fun choose(params: FileChooserParams): List<List<Uri>?> {
        // Waits until the WebView has a URL before the chooser is opened.
        idleUntil { web.url != null }
        val answers = mutableListOf<List<Uri>?>()
        // A null answer is kept as a null entry; arrays become lists so assertEquals compares
        // contents rather than identity.
        shadowOf(web).webChromeClient.onShowFileChooser(web, { answers += it?.toList() }, params)
        // The list is live: it is empty now and fills once answer or a permission result reaches
        // the activity.
        return answers
    }

    /** The picker or camera app answers the started activity. */
    private fun answer(result: Int, data: Intent?) =
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, data)

    /**
     * The first URI builds the ClipData and the rest are added as items, so picked(a, b) carries
     * two items; it needs at least one URI.
     */
    private fun picked(vararg uris: Uri) =
        Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }

    @Test
    fun fileInputGetsTheGrantedFilesOrTheCapture() {
        val a = OtherAppFiles.share("a.png", "a".toByteArray())
        val b = OtherAppFiles.share("b.pdf", "b".toByteArray())
        // Two accept types with multiple=true must become one ACTION_OPEN_DOCUMENT carrying both
        // types in EXTRA_MIME_TYPES.
        val several = choose(input("image/png", "application/pdf", multiple = true))
        // peek leaves the intent queued, so answer can still take it as the next started activity.
        val open = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        assertEquals(listOf("image/png", "application/pdf"), open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        answer(RESULT_OK, picked(a, b))
        assertEquals(listOf(listOf(a, b)), several)
        // Without multiple, only a is handed back from the two picked URIs.
        val one = choose(input("image/png", "application/pdf"))
        answer(RESULT_OK, picked(a, b))
        assertEquals(listOf(listOf(a)), one)

        // The camera permission is granted up front so capture starts without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val photo = choose(input("image/*", capture = true))
        val camera = shadowOf(activity).peekNextStartedActivityForResult().intent
        // The camera writes to this URI: it must sit on the app's capture authority, appear in
        // clipData and carry read and write grants.
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val grants = FLAG_GRANT_READ_URI_PERMISSION or FLAG_GRANT_WRITE_URI_PERMISSION
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertEquals("${app.packageName}.attachment-captures", output.authority)
        assertEquals(output, camera.clipData!!.getItemAt(0).uri)
        assertEquals(grants, camera.flags and grants)
        // One byte is written as the camera would, and the camera answers with no data, so the
        // result comes from the output URI alone.
        app.contentResolver.openOutputStream(output)!!.use { it.write(1) }
        answer(RESULT_OK, null)
        assertEquals(listOf(listOf(output)), photo)
        // The capture lives until the next page starts.
        val file = File(app.cacheDir, "attachment-captures/${output.lastPathSegment}")
        assertEquals(1L, file.length())
        shadowOf(web).webViewClient.onPageStarted(web, web.url, null)
        assertFalse(file.exists())
    }

    /**
     * A URI of the app's own capture provider is dropped even with a read grant, an ungranted URI
     * is dropped, and only granted is kept; a cancel or an OK with no data answers null.
     */
    @Test
    fun unusableResultsAndRefusalsAnswerNull() {
        val own = Uri.parse("content://${app.packageName}.attachment-captures/attachment-captures/own.png")
        app.grantUriPermission(app.packageName, own, FLAG_GRANT_READ_URI_PERMISSION)
        val granted = OtherAppFiles.share("a.png", "a".toByteArray())
        val kept = choose(input("image/png", multiple = true))
        answer(RESULT_OK, picked(own, OtherAppFiles.share("b.png", "b".toByteArray(), grant = false), granted))
        assertEquals(listOf(listOf(granted)), kept)
        val cancelled = choose(input("image/png"))
        answer(RESULT_CANCELED, picked(granted))
        val empty = choose(input("image/png"))
        answer(RESULT_OK, null)
        assertEquals(listOf(null, null), cancelled + empty)

        // Video capture without the camera permission asks for it; denying answers null and shows
        // a toast.
        val refused = choose(input("video/*", capture = true))
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(null), refused)
        assertEquals(app.getString(R.string.attachment_camera_permission), ShadowToast.getTextOfLatestToast())

        // With checkActivities on, Robolectric refuses to start an activity nothing resolves, so
        // the picker can't open and the page gets null plus a toast.
        shadowOf(app).checkActivities(true)
        assertEquals(listOf(null), choose(input("image/png")))
        assertEquals(app.getString(R.string.attachment_picker_unavailable), ShadowToast.getTextOfLatestToast())
    }

    companion object {
        /**
         * Title and filename hint are null and createIntent gives an empty Intent, so the intents
         * checked above come from the activity's own choices.
         */
        fun input(vararg types: String, multiple: Boolean = false, capture: Boolean = false) = object : FileChooserParams() {
            override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*types)
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
    }
}

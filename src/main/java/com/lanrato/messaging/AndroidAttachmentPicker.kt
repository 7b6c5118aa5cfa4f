/*
 * Routes a WebView file-chooser request either to the system document picker or to a camera app
 * that writes into a temporary cache file, then answers the page's callback with the chosen URIs
 * or null. show() builds a Request, which is held in active, and launches it. onPermissionResult
 * and onActivityResult later match it by request code. Every path ends in finish(), which clears
 * active, revokes camera grants and deletes any capture file not handed to the page. Capture files
 * that were handed to the page stay in pageFiles until clearPage() deletes them.
 */
package com.lanrato.messaging

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/**
 * Bridges the WebView's file chooser to Android's Storage Access Framework plus
 * the system camera. Picked documents are accepted only when they come from
 * another app and this app holds a read grant for them.
 */
class AndroidAttachmentPicker(
    private val activity: Activity,
    private val inWorkspace: () -> Boolean,
) {
    /**
     * At most one request is pending, and its callback has not yet been answered.
     */
    private var active: Request? = null
    private val captures = File(activity.cacheDir, "attachment-captures")
    private val authority = "${activity.packageName}.attachment-captures"
    /**
     * Capture files already returned to the page, which finish() must keep on disk.
     */
    private val pageFiles = mutableListOf<File>()
    /**
     * Starting at the last code makes the first request use 1700.
     */
    private var lastCode = requestCodes.last

    init {
        // Removes capture files left over from an earlier run of this activity.
        captures.listFiles()?.forEach(File::delete)
    }

    fun show(callback: ValueCallback<Array<Uri>>, params: FileChooserParams) {
        // Keep at most one live callback.
        cancelRequest()
        if (!inWorkspace()) {
            callback.onReceiveValue(null)
            return
        }

        // Splits comma-joined accept values and keeps only MIME-like entries, so "image/png, .pdf"
        // yields ["image/png"].
        val types = params.acceptTypes.flatMap { it.split(',') }
            .map(String::trim)
            .filter { '/' in it }
        val multiple = params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        // Capture applies only when every type shares one family: ["image/png","image/jpeg"] picks
        // PHOTO, while ["image/png","video/mp4"] gives null and falls back to the document picker.
        val capture = if (params.isCaptureEnabled && !multiple && types.isNotEmpty()) {
            Capture.entries.firstOrNull { option ->
                types.all { it.startsWith(option.mimeFamily, ignoreCase = true) }
            }
        } else null
        // Cycles through 1700..1799, wrapping from 1799 back to 1700.
        val code = if (lastCode == requestCodes.last) requestCodes.first else lastCode + 1
        lastCode = code

        val request = Request(code, callback, multiple, capture)
        active = request
        if (capture == null) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = types.singleOrNull() ?: "*/*"
            }
            if (types.size > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
            launch(request, intent)
        } else if (hasCameraPermission()) {
            launchCapture(request, capture)
        } else {
            // The request code doubles as the permission request code so onPermissionResult can
            // match it.
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), code)
        }
    }

    private fun hasCameraPermission(): Boolean =
        activity.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    fun onPermissionResult(code: Int) {
        // Ignores stale codes and requests already launched.
        val request = active?.takeIf { it.code == code && !it.launched } ?: return
        val mode = request.capture ?: return
        if (!inWorkspace()) return finish(request, null)
        when {
            hasCameraPermission() -> launchCapture(request, mode)
            else -> fail(request, R.string.attachment_camera_permission)
        }
    }

    private fun launchCapture(request: Request, mode: Capture) {
        try {
            captures.mkdirs()
            // The temp name gives each capture its own file inside the provider's cache root.
            val output = File.createTempFile("capture-", mode.extension, captures)
            val uri = try {
                FileProvider.getUriForFile(activity, authority, output)
            } catch (error: IllegalArgumentException) {
                output.delete()
                throw error
            }
            // Record the file before launch so finish() can clean it up.
            request.output = Output(output, uri)
            val intent = Intent(mode.action).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // ClipData carries the URI grant; EXTRA_OUTPUT tells the camera where to write.
                clipData = ClipData.newRawUri(
                    activity.getString(R.string.attachment_camera_capture),
                    uri,
                )
                // Grants the camera both read and write access to the output URI, and finish()
                // revokes the same pair.
                addFlags(cameraGrants)
            }
            launch(request, intent)
        } catch (_: IOException) {
            fail(request, R.string.attachment_camera_storage)
        } catch (_: IllegalArgumentException) {
            // FileProvider rejects paths outside its configured cache root.
            fail(request, R.string.attachment_camera_unavailable)
        }
    }

    private fun launch(request: Request, intent: Intent) {
        try {
            activity.startActivityForResult(intent, request.code)
            // Set only after a successful start, because onActivityResult answers only launched
            // requests.
            request.launched = true
        } catch (_: ActivityNotFoundException) {
            launchFailed(request)
        } catch (_: SecurityException) {
            launchFailed(request)
        }
    }

    private fun launchFailed(request: Request) {
        fail(request, if (request.capture == null) {
            R.string.attachment_picker_unavailable
        } else R.string.attachment_camera_unavailable)
    }

    private fun fail(request: Request, message: Int) {
        finish(request, null)
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    fun onActivityResult(code: Int, result: Int, data: Intent?): Boolean {
        if (code !in requestCodes) return false
        // Codes in range are reported as handled even when no request matches, so callers do not
        // process them again.
        val request = active?.takeIf { it.code == code && it.launched } ?: return true
        if (result != Activity.RESULT_OK || !inWorkspace()) {
            finish(request, null)
            return true
        }

        // Prefer a non-empty capture file written through our URI; otherwise
        // accept only results that another app granted us read access to.
        val selected = request.output?.takeIf { it.file.length() > 0L }
            ?.let { pageFiles += it.file; listOf(it.uri) }
            ?: when {
                // An empty capture file falls back to a URI the camera returned, but only if
                // another app granted us read access to it.
                request.capture != null -> {
                    listOfNotNull(data?.data?.takeIf(::hasExternalReadGrant))
                }
                else -> {
                    // Multi-item ClipData takes precedence over the single data URI.
                    val picked = data?.clipData?.let { clip ->
                        (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
                    } ?: listOfNotNull(data?.data)
                    // In single mode only the first granted URI is kept.
                    picked.filter(::hasExternalReadGrant)
                        .let { if (request.multiple) it else it.take(1) }
                }
            }
        // An empty selection is reported as null, the same answer as a cancel.
        finish(request, selected.toTypedArray().takeIf { it.isNotEmpty() })
        return true
    }

    private fun hasExternalReadGrant(uri: Uri): Boolean {
        val uriAuthority = uri.authority ?: return false
        // Compare the host without any userinfo prefix.
        val host = uriAuthority.substringAfter('@')
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return false
        // URIs served by this app's own providers are not external.
        val packageName = activity.packageName
        // The prefix check also covers this app's own capture authority,
        // "<package>.attachment-captures".
        if (host == packageName || host.startsWith("$packageName.")) return false
        // Checks for a read grant held by this process, not a permission this app declares for
        // itself.
        return activity.checkUriPermission(
            uri, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Cancels any pending request, then deletes every capture file returned to the page.
     */
    fun clearPage() {
        cancelRequest()
        pageFiles.forEach(File::delete)
        pageFiles.clear()
    }

    private fun cancelRequest() {
        val request = active ?: return
        // A request that was never launched has no activity to finish.
        if (request.launched && !activity.isDestroyed) {
            // Cancel the running picker or camera before answering the callback.
            activity.finishActivity(request.code)
        }
        finish(request, null)
    }

    /**
     * Every path that answers a callback runs through here, so the callback fires exactly once per
     * request.
     */
    private fun finish(request: Request, files: Array<Uri>?) {
        // Cleared first so that any later call sees no active request.
        active = null
        request.output?.let { output ->
            // Revoke every grant attached to this individual ClipData/result.
            activity.revokeUriPermission(output.uri, cameraGrants)
            // Files handed to the page survive until clearPage() runs.
            if (output.file !in pageFiles) output.file.delete()
        }
        request.callback.onReceiveValue(files)
    }

    private data class Output(val file: File, val uri: Uri)
    /**
     * output is set only for camera launches, and launched becomes true once
     * startActivityForResult succeeds.
     */
    private data class Request(
        val code: Int,
        val callback: ValueCallback<Array<Uri>>,
        val multiple: Boolean,
        val capture: Capture?,
        var output: Output? = null,
        var launched: Boolean = false,
    )
    /**
     * mimeFamily is a prefix that every accepted type must start with, ignoring case.
     */
    private enum class Capture(
        val mimeFamily: String, val action: String, val extension: String,
    ) {
        PHOTO("image/", MediaStore.ACTION_IMAGE_CAPTURE, ".jpg"),
        VIDEO("video/", MediaStore.ACTION_VIDEO_CAPTURE, ".mp4"),
    }

    private companion object {
        const val cameraGrants =
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        /**
         * The range is reserved for this picker, and onActivityResult claims only codes inside it.
         */
        val requestCodes = 1700..1799
    }
}

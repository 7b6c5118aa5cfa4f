/*
 * Runs a UI update's first launches under watch. open asks AndroidUiUpdates for the current
 * archive, and when that session is a trial, a probe polls the WebView on the main thread. The
 * release is confirmed once the page reports ready, or rolled back if 25 seconds pass first. The
 * probe runs only between resume and pause, and close releases the archive.
 */
package com.lanrato.messaging

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import android.widget.Toast

internal class AndroidUiLaunch(
    private val activity: Activity,
    private val web: () -> WebView?,
    private val restart: () -> Unit
) {
    companion object {
        private const val PROBE_INTERVAL = 350L
        private const val STARTUP_TIMEOUT = 25_000L
    }

    private val updates = AndroidUiUpdates.from(activity)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Uptime in milliseconds at which the trial counts as failed. beginProbe resets it, so each
     * resume restarts the 25-second window.
     */
    private var deadline = 0L
    /**
     * Non-null only while a trial release awaits confirmation. It is cleared on confirm, failure
     * or close.
     */
    private var releaseUnderTest: AndroidUiRelease? = null
    private var session: AndroidUiSession? = null
    /**
     * Set when a rollback starts and never cleared here, so later failures trigger no second
     * rollback.
     */
    private var recovering = false
    private var resumed = false
    private val probe = object : Runnable {
        override fun run() {
            val expected = releaseUnderTest ?: return
            if (!resumed || activity.isFinishing || activity.isDestroyed) return
            if (SystemClock.uptimeMillis() >= deadline) {
                failed()
                return
            }
            // The next tick is scheduled before checking, so a missing view or a page still on the
            // start path just waits.
            handler.postDelayed(this, PROBE_INTERVAL)
            web()?.let { view ->
                val url = view.url?.let { Uri.parse(it) }
                if (url == null || !BundledDashboard.isOrigin(url) || url.path == "/__coreflow_android_start") return
                view.evaluateJavascript(
                    "document.documentElement.dataset.coreflowUiReady === '1'"
                ) { result ->
                    if (releaseUnderTest != expected || !resumed || result != "true") return@evaluateJavascript
                    releaseUnderTest = null
                    handler.removeCallbacks(this)
                    updates.confirm(expected)
                }
            }
        }
    }

    fun open(onOpened: (AndroidUiArchive?) -> Unit) {
        updates.open { opened ->
            if (activity.isFinishing || activity.isDestroyed || web() == null) {
                opened?.archive?.close()
                return@open
            }
            session = opened
            // Only trial sessions are probed, and a non-trial session leaves this null.
            releaseUnderTest = opened?.takeIf { it.trial }?.archive?.release
            onOpened(opened?.archive)
            beginProbe()
        }
    }

    fun resume() {
        resumed = true
        beginProbe()
    }

    fun pause() {
        resumed = false
        handler.removeCallbacks(probe)
    }

    fun close() {
        pause()
        session?.archive?.close()
        session = null
        releaseUnderTest = null
    }

    /**
     * With trialOnly it targets the release under trial; otherwise it targets the open session's
     * release. It returns true when a rollback starts or is already running, and false when there
     * is nothing to roll back. After a rollback it restarts; after a failed rollback it restarts
     * only if restartAfterRollbackFailure is set.
     */
    fun failed(trialOnly: Boolean = true, restartAfterRollbackFailure: Boolean = true): Boolean {
        val expected = if (trialOnly) releaseUnderTest else session?.archive?.release
        if (recovering) return true
        if (expected == null) return false
        recovering = true
        handler.removeCallbacks(probe)
        releaseUnderTest = null
        updates.rollBack(expected) { rolledBack ->
            if (activity.isFinishing || activity.isDestroyed) return@rollBack
            Toast.makeText(
                activity,
                if (rolledBack) R.string.android_ui_update_rollback else R.string.android_ui_update_retry,
                Toast.LENGTH_LONG
            ).show()
            if (rolledBack || restartAfterRollbackFailure) restart()
        }
        return true
    }

    private fun beginProbe() {
        // Probing needs both a resumed activity and a pending trial.
        if (!resumed || releaseUnderTest == null) return
        deadline = SystemClock.uptimeMillis() + STARTUP_TIMEOUT
        handler.removeCallbacks(probe)
        handler.post(probe)
    }
}

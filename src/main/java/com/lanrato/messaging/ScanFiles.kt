/*
 * Locates one scan job's scratch directory and its PDF under cacheDir/document-scans/jobs/<key>.
 * It deletes either that job's directory or the whole document-scans tree.
 */
package com.lanrato.messaging

import android.content.Context
import java.io.File

/**
 * Scratch files of one scan job, kept in the app's cache directory.
 */
internal class ScanFiles(context: Context, key: String) {
    val job = File(File(root(context), "jobs"), key)
    val pdf = File(job, "scan.pdf")

    /** Deletes this job's directory and everything in it. */
    fun clear() {
        // A directory that does not exist is not an error.
        job.deleteRecursively()
    }

    companion object {
        /** Root directory of all scan jobs. */
        private fun root(context: Context) = File(context.cacheDir, "document-scans")

        /** Accepted form of a job key: a lowercase UUID. */
        val keyPattern =
            Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

        /** Deletes the scratch files of every job. */
        fun sweep(context: Context) {
            // Anything else under document-scans is removed as well.
            root(context).deleteRecursively()
        }

        /** Name of the extra that carries the scan session's job key. */
        const val sessionExtra = "coreflow-scan-session"
    }
}

/*
 * Stand-in for the system print service (the print spooler behind PrintManager), which Robolectric
 * does not publish. PrintManager.print hands it each job: it creates the job's PrintJobInfo under a
 * new id, keeps it in jobs, and answers with the job and the print dialog's IntentSender, which
 * PrintManager then starts from the activity. HostApplication publishes it for each run.
 */
package com.lanrato.messaging.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.print.IPrintDocumentAdapter
import android.print.IPrintManager
import android.print.PrintAttributes
import android.print.PrintJobId
import android.print.PrintJobInfo
import org.robolectric.shadows.ShadowServiceManager

class PrintSpooler(private val context: Context) : IPrintManager.Default() {
    override fun print(
        printJobName: String,
        adapter: IPrintDocumentAdapter,
        attributes: PrintAttributes?,
        packageName: String,
        appId: Int,
        userId: Int,
    ): Bundle {
        val id = PrintJobId()
        val job = PrintJobInfo().also {
            it.id = id
            it.label = printJobName
            it.appId = appId
            if (attributes != null) it.attributes = attributes
            it.copies = 1
            it.creationTime = System.currentTimeMillis()
            it.state = PrintJobInfo.STATE_CREATED
        }
        jobs += job
        val dialog = Intent("android.print.PRINT_DIALOG", Uri.fromParts("printjob", id.flattenToString(), null))
            .putExtra("android.print.intent.extra.EXTRA_PRINT_JOB", job)
            .putExtra(Intent.EXTRA_PACKAGE_NAME, packageName)
        return Bundle().apply {
            putParcelable("android.print.intent.extra.EXTRA_PRINT_JOB", job)
            putParcelable(
                "android.print.intent.extra.EXTRA_PRINT_DIALOG_INTENT",
                PendingIntent.getActivity(context, 0, dialog, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT).intentSender,
            )
        }
    }

    companion object {
        /**
         * Every job created since the last install, in order.
         */
        val jobs = mutableListOf<PrintJobInfo>()

        /**
         * Publishes a new spooler with no jobs as the device's print service.
         */
        fun install(context: Context) {
            jobs.clear()
            ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager::class.java, PrintSpooler(context))
        }
    }
}

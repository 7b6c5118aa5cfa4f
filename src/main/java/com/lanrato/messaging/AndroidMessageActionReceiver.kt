/*
 * Receives the broadcast of a tapped reply or mark-read button and hands it to
 * AndroidMessageActions, which checks it and queues the job.
 */
package com.lanrato.messaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AndroidMessageActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AndroidMessageActions.receive(context, intent)
    }
}

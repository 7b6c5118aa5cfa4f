/*
 * Stand-in for the Firebase client's messaging service: the app's subclass is started with the
 * MESSAGING_EVENT action, and each start hands it a pushed message or a new token, as the real
 * client does.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        val token = extras?.getString(FcmServer.NEW_TOKEN)
        if (token != null) {
            onNewToken(token)
        } else if (extras != null) {
            onMessageReceived(RemoteMessage(extras.keySet().associateWith { extras.getString(it).orEmpty() }))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION = "com.google.firebase.MESSAGING_EVENT"
    }
}

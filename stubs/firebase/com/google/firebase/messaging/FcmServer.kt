/*
 * Stand-in for the Firebase Cloud Messaging server: it knows the tokens that FirebaseMessaging
 * minted and not yet deleted, and send delivers a data message to the app that holds the token by
 * starting its MESSAGING_EVENT service, as Google Play services would.
 */
package com.google.firebase.messaging

import android.content.Context
import android.content.Intent
import java.util.concurrent.ConcurrentHashMap

object FcmServer {
    internal const val NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    private val tokens = ConcurrentHashMap<String, Context>()

    fun isRegistered(token: String) = tokens.containsKey(token)

    internal fun register(context: Context, token: String) {
        tokens[token] = context.applicationContext
    }

    internal fun unregister(token: String) {
        tokens.remove(token)
    }

    /**
     * False for a token that was never minted or was deleted, as the server answers UNREGISTERED.
     */
    fun send(token: String, data: Map<String, String>): Boolean {
        val context = tokens[token] ?: return false
        deliver(context, data = data)
        return true
    }

    internal fun deliver(context: Context, data: Map<String, String> = emptyMap(), newToken: String? = null) {
        val intent = Intent(FirebaseMessagingService.ACTION).setPackage(context.packageName)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        newToken?.let { intent.putExtra(NEW_TOKEN, it) }
        val service = context.packageManager.queryIntentServices(intent, 0).firstOrNull() ?: return
        context.startService(intent.setClassName(context, service.serviceInfo.name))
    }
}

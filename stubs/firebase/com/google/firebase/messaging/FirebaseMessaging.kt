/*
 * Stand-in for the Firebase client's FirebaseMessaging: mints a random registration token, keeps
 * it until deleteToken, and registers it with FcmServer, the stand-in for the FCM server. A newly
 * minted token reaches the app's messaging service through onNewToken, as with the real client.
 */
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor(private val context: Context) {
    private val preferences = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)

    fun setAutoInitEnabled(enabled: Boolean) {
        preferences.edit().putBoolean("auto_init", enabled).apply()
    }

    val token: Task<String>
        @Synchronized get() {
            preferences.getString("token", null)?.let { return Tasks.forResult(it) }
            val bytes = ByteArray(24).also(SecureRandom()::nextBytes)
            val minted = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
            preferences.edit().putString("token", minted).commit()
            FcmServer.register(context, minted)
            FcmServer.deliver(context, newToken = minted)
            return Tasks.forResult(minted)
        }

    @Synchronized
    fun deleteToken(): Task<Void> {
        preferences.getString("token", null)?.let(FcmServer::unregister)
        preferences.edit().remove("token").commit()
        return Tasks.forResult(null)
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging =
            FirebaseMessaging(FirebaseApp.getInstance().applicationContext)
    }
}

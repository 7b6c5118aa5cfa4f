/*
 * Stand-in for the Firebase client's FirebaseApp, since no machine here has Google Play services
 * or the Firebase servers. As in the real library, FirebaseInitProvider creates the default app at
 * start when the app's google_app_id string is there.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val name: String, val applicationContext: Context) {
    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"

        @Volatile
        private var default: FirebaseApp? = null

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = listOfNotNull(default)

        @JvmStatic
        fun getInstance(): FirebaseApp = default ?: throw IllegalStateException("Default FirebaseApp is not initialized")

        /**
         * A new process starts a new default app; without google_app_id there is none.
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            val resources = context.resources
            val id = resources.getIdentifier("google_app_id", "string", context.packageName)
            default = if (id == 0) null else FirebaseApp(DEFAULT_APP_NAME, context.applicationContext)
            return default
        }
    }
}

/*
 * The application that Robolectric starts in place of the app's default one (robolectric.properties
 * names it): a plain Application that first sets up the device stand-ins that must exist before
 * any of the app's code runs, the keystore, a camera and the print service, and creates the
 * Firebase client's start-up provider from the manifest, as the system does and Robolectric
 * doesn't.
 */
package com.lanrato.messaging.stubs

import android.app.Application
import android.content.pm.PackageManager
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HostApplication : Application() {
    override fun onCreate() {
        AndroidKeyStoreProvider.install()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_PRINTING, true)
        PrintSpooler.install(this)
        super.onCreate()
    }
}

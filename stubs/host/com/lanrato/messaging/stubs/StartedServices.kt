/*
 * Stand-in for the system's part in starting services, which Robolectric only records: run creates
 * each service that was started (by the app or by FcmServer), hands it its intent through
 * onStartCommand, and destroys it once it has stopped itself, as the system would.
 */
package com.lanrato.messaging.stubs

import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object StartedServices {
    fun run() {
        val host = shadowOf(RuntimeEnvironment.getApplication())
        var startId = 0
        while (true) {
            val intent = host.nextStartedService ?: return
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            val service = Robolectric.buildService(type, intent).create().startCommand(0, ++startId)
            if (shadowOf(service.get()).isStoppedBySelf) service.destroy()
        }
    }
}

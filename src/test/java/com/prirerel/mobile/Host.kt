package com.prirerel.mobile

import android.app.Application
import android.app.Service
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays Android's part for the app's services, which Robolectric does not run by itself: a started
 * service is created (once) and gets the start command, and a service that is stopped, or stops
 * itself, is destroyed.
 */
class Host(private val app: Application) {
    val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0

    /** Runs the main looper and the services' starts and stops until nothing more happens. */
    fun settle() {
        val shadowApp = shadowOf(app)
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var changed = false
            while (true) {
                val intent = shadowApp.nextStartedService ?: break
                changed = true
                val name = intent.component!!.className
                val controller = services.getOrPut(name) {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
                }
                controller.withIntent(intent).startCommand(0, ++startId)
            }
            while (true) {
                val intent = shadowApp.nextStoppedService ?: break
                changed = true
                services.remove(intent.component!!.className)?.destroy()
            }
            for ((name, controller) in services.entries.toList()) {
                if (shadowOf(controller.get()).isStoppedBySelf) {
                    changed = true
                    services.remove(name)
                    controller.destroy()
                }
            }
        } while (changed)
    }

    /** Lets ms of time pass on the main thread, with the services' starts and stops. */
    fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50L)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
            settle()
            left -= step
        }
    }
}

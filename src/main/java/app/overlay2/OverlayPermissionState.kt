/*
 * Holds process-wide overlay state: the app context, a weak activity reference, an event sink and
 * the last seen permission results. notifyPermissionChanged reads both permissions and, only when
 * either differs from the stored value, stores them and sends a map through dispatchEvent.
 * dispatchEvent captures the epoch and sink before posting to the main thread. Helpers check
 * notification permission, launch intents with a fallback and log drops without the payload.
 */
package app.overlay2

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import dispatch.EventDispatchTask
import events.EventKinds
import java.lang.ref.WeakReference

object OverlayPermissionState {
    @JvmField
    var appContext: Context? = null
    @JvmField
    var activityRef: WeakReference<Activity>? = null

    @Volatile
    @JvmField
    var eventSink: MethodChannel? = null

    /**
     * Null until the first notifyPermissionChanged call, so that first call always differs and
     * always dispatches.
     */
    var overlayGranted: Boolean? = null
    var notificationsGranted: Boolean? = null

    // Raised each time an engine takes over the sink; a task posted under an older epoch is dropped.
    @Volatile
    @JvmField
    var currentEpoch: Long = 0L

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    val pendingEvents = ArrayList<Any>()

    /** Posts an event to the main thread together with the current epoch and sink. */
    @JvmStatic
    fun dispatchEvent(data: Any?, type: String) {
        // Read the epoch and sink now, on the caller's thread, so the posted task gets the values
        // current at post time even if they change before it runs.
        val snapshotEpoch = currentEpoch
        val sink = eventSink // Capture current sink
        mainHandler.post(EventDispatchTask(sink, snapshotEpoch, type, data))
    }

    @JvmStatic
    fun areNotificationsAllowed(ctx: Context): Boolean {
        return try {
            // Android 13 and later gate notifications behind POST_NOTIFICATIONS, while older
            // versions use the NotificationManager switch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED
            } else {
                (ctx.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager).areNotificationsEnabled()
            }
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * Structured drop log; reports only the reason and event kind, never the payload.
     */
    @JvmStatic
    fun logDroppedEvent(reason: String, eventType: String) {
        val target = if (EventKinds.isEventKindState(eventType)) "state" else "control"
        try {
            Log.i(
                "QyOverlayPlugin",
                "event_dropped reason=$reason kind=$target epoch=$currentEpoch"
            )
        } catch (t: Throwable) {}
    }

    @JvmStatic
    fun startActivitySafely(ctx: Context, intent: Intent) {
        val act = activityRef?.get()
        try {
            if (act != null && !act.isFinishing) {
                act.startActivity(intent)
            } else {
                // Starting from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, otherwise
                // startActivity throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
            }
        } catch (t: Throwable) {
            // Intentional: avoid hard crash if activity can't handle the intent.
        }
    }

    fun notifyPermissionChanged() {
        // Without an app context there is nothing to check, so no event is sent.
        val ctx = appContext ?: return
        val overlayNow = Settings.canDrawOverlays(ctx)
        val notifNow = areNotificationsAllowed(ctx)
        if (overlayNow == overlayGranted && notifNow == notificationsGranted) return
        overlayGranted = overlayNow
        notificationsGranted = notifNow
        dispatchEvent(
            mapOf("overlay" to overlayNow, "notification" to notifNow),
            "onOverlayPermissionChanged"
        )
    }
}

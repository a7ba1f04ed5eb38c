/*
 * Tests the keep-alive service through MainActivity's keepalive channel and through restarts of
 * the kind the system makes. Host turns each start or stop request into a created, started or
 * destroyed service, and running() looks the live instance up in its map. liveState writes the
 * live state as JSON into Flutter's shared preferences. restart builds a fresh service outside
 * Host, sends a null-intent start and reports what followed. The restart outcomes depend on that
 * state, on the overlay permission and on a relaunch window kept in its own preferences file.
 */
package com.prirerel.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class KeepAliveServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host(app)

    /**
     * Null when Host holds no controller for the service, that is, before any start or after it
     * was destroyed.
     */
    private fun running() = host.services[LiveKeepAliveService::class.java.name]?.get() as LiveKeepAliveService?

    /** Saves the live state as Dart does, isLiving with savedAt minutesAgo (local time, fractional seconds). */
    private fun liveState(isLiving: Boolean, minutesAgo: Long) {
        // The time is local with milliseconds and no zone; minutesAgo 121 is 2 h 1 min back, and
        // -10 is ten minutes in the future.
        val savedAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
            .format(Date(System.currentTimeMillis() - minutesAgo * 60_000))
        // commit writes before it returns, so the next restart reads this state.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.local_live_state", """{"isLiving":$isLiving,"savedAt":"$savedAt"}""").commit()
    }

    /** The system restarts the service with a null intent: "stopped", "relaunched" (the app) or "kept". */
    private fun restart(): String {
        // Built apart from Host, so settle never sees it, and each call gets a new instance.
        val service = Robolectric.buildService(LiveKeepAliveService::class.java).create().get()
        // The null intent is what a system restart delivers; startId 1.
        service.onStartCommand(null, 0, 1)
        return when {
            // Stopping itself is checked first, so it wins over any activity that was launched.
            shadowOf(service).isStoppedBySelf -> "stopped"
            // nextStartedActivity takes the intent off the queue, so each restart sees only its
            // own launch.
            shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name -> "relaunched"
            else -> "kept"
        }
    }

    @Test
    fun startRunsInForegroundWithItsNotificationAndStopTearsDown() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(true, activity.call("keepalive", "start", mapOf("title" to "Room 7", "text" to "live now")).value)
        host.settle()
        val service = running()!!
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(LiveKeepAliveService.CHANNEL_ID, notification.channelId)
        assertEquals("Room 7", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("live now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The notification must be marked ongoing.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The latest wake lock in the process must still be held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(service.mediaSession!!.isActive)
        assertEquals(true, activity.call("keepalive", "isForegroundActive").value)
        // An empty string means no start error was recorded.
        assertEquals("", activity.call("keepalive", "lastStartError").value)

        assertEquals(true, activity.call("keepalive", "stop").value)
        host.settle()
        // After stop the service is destroyed, its wake lock is released and no notification is
        // left.
        assertEquals(null, running())
        assertEquals(false, activity.call("keepalive", "isForegroundActive").value)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun defaultTextWithoutArgumentsAndTaskRemovalMarksDismissalUntilTheNextStart() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Overlay permission and a live state saved a minute ago would allow a relaunch, so the
        // stopped result below comes from the removal alone.
        ShadowSettings.setCanDrawOverlays(true)
        liveState(true, 1)
        activity.call("keepalive", "start")
        host.settle()
        val extras = shadowOf(running()!!).lastForegroundNotification.extras
        assertEquals("AI直播运行中", extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("正在直播，请保持应用在前台，勿手动清理", extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Task removal, as when the app is swiped from recents.
        running()!!.onTaskRemoved(null)
        host.settle()
        assertEquals(null, running())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(false, activity.call("keepalive", "isForegroundActive").value)
        assertEquals("stopped", restart())

        // A new start clears the dismissal, and the same live state relaunches again.
        activity.call("keepalive", "start")
        host.settle()
        assertEquals("relaunched", restart())
    }

    @Test
    fun restartRelaunchesOnlyForALiveStateSavedUnderTwoHoursAgo() {
        ShadowSettings.setCanDrawOverlays(true)
        // With no saved state at all, the service stops.
        assertEquals("stopped", restart())
        // Cases are not living, saved in the future, over two hours and just under two hours.
        val cases = listOf(false to 1L, true to -10L, true to 121L, true to 119L)
        assertEquals(
            listOf("stopped", "stopped", "stopped", "relaunched"),
            cases.map { (living, minutesAgo) -> liveState(living, minutesAgo); restart() }
        )
    }

    @Test
    fun relaunchesAtMostThreeTimesInThirtyMinutes() {
        ShadowSettings.setCanDrawOverlays(true)
        liveState(true, 1)
        // The fourth restart in the window is kept running without a relaunch.
        assertEquals(listOf("relaunched", "relaunched", "relaunched", "kept"), (1..4).map { restart() })
        // System.currentTimeMillis is the real clock here: the window is moved 31 minutes back instead.
        val relaunches = app.getSharedPreferences("live_keepalive_relaunch", Context.MODE_PRIVATE)
        // The default of 0 is read only if no window was stored.
        relaunches.edit().putLong("window_start", relaunches.getLong("window_start", 0) - 31 * 60_000).commit()
        assertEquals("relaunched", restart())
    }
}

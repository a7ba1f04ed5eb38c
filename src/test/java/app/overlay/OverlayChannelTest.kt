/*
 * These Robolectric tests exercise the quyou_overlay method channel as Dart uses it. They cover
 * permission queries and settings screens, starting and stopping the overlay service, the
 * showOverlay timeout, moving the task back, minimising, and how updateOverlayData reaches each
 * view. The tests call methods on a MainActivity built for the test instance. They then read back
 * replies, started intents, shown windows and the events sent to Dart, and the services are
 * destroyed afterwards.
 */
package app.overlay

import android.Manifest
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import app.overlay2.LiveControlPanel
import app.overlay2.OverlayConnectionStatus
import app.overlay2.StatusIndicatorView
import com.prirerel.mobile.Host
import com.prirerel.mobile.MainActivity
import com.prirerel.mobile.Reply
import com.prirerel.mobile.call
import com.prirerel.mobile.callLater
import com.prirerel.mobile.findShown
import com.prirerel.mobile.quyou.QyOverlayService
import com.prirerel.mobile.sentToDart
import com.prirerel.mobile.shownViews
import com.prirerel.mobile.shownWindows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class OverlayChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host(app)
    private val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Grants the overlay permission first, because without it showOverlay answers false at once.
     * The 100 ms wait lets the 50 ms poll see the window.
     */
    private fun showOverlay(): Reply {
        ShadowSettings.setCanDrawOverlays(true)
        val reply = activity.callLater("quyou_overlay", "showOverlay")
        host.advance(100)
        return reply
    }

    @After
    fun destroyServices() = host.services.values.forEach { it.destroy() }

    /**
     * single() fails when no panel is shown or when more than one is.
     */
    private fun panel() = shownWindows().flatMap { shownViews(it) }.filterIsInstance<LiveControlPanel>().single()

    /**
     * Gives null when no view with that text is shown.
     */
    private fun shownText(text: String) = (findShown(text) as TextView?)?.text?.toString()

    @Test
    fun permissionsAreAskedOnceThenOpenTheSettings() {
        activity.call("quyou_overlay", "openOverlaySettings")
        val overlaySettings = shadowOf(app).nextStartedActivity
        // The overlay permission screen is opened for this app's package.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.action)
        assertEquals("package:com.prirerel.mobile", overlaySettings.dataString)

        activity.call("quyou_overlay", "openNotificationSettings")
        // The first call asks for the runtime notification permission; the second, with it still
        // not granted, opens the app's notification settings instead.
        assertEquals(20260922, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).nextStartedActivity.action)
        activity.call("quyou_overlay", "openNotificationSettings")
        val notificationSettings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notificationSettings.action)
        assertEquals("com.prirerel.mobile", notificationSettings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        // Both checks read the current grant state: false at first, and true once the shadow
        // grants both permissions.
        assertEquals(false, activity.call("quyou_overlay", "isOverlayPermissionGranted").value)
        assertEquals(false, activity.call("quyou_overlay", "isNotificationPermissionGranted").value)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, activity.call("quyou_overlay", "isOverlayPermissionGranted").value)
        assertEquals(true, activity.call("quyou_overlay", "isNotificationPermissionGranted").value)
    }

    @Test
    fun showOverlayStartsTheServiceAndWindowAndHideOverlayStopsThem() {
        // Without overlay permission, showOverlay answers false and starts no service.
        assertEquals(false, activity.call("quyou_overlay", "showOverlay").value)
        assertNull(shadowOf(app).nextStartedService)

        assertEquals(true, showOverlay().value)
        val service = QyOverlayService.instance!!
        // The service runs in the foreground under its own notification id.
        assertEquals(QyOverlayService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertNotNull(findShown("关闭直播"))
        val diagnostics = activity.call("quyou_overlay", "overlayDiagnostics").value as Map<*, *>
        // While the overlay shows, the diagnostics report the window, the foreground state, the
        // wake lock and the media session as all active.
        assertEquals(true, diagnostics["isShowing"])
        assertEquals(true, diagnostics["foregroundActive"])
        assertEquals(true, diagnostics["wakeLockHeld"])
        assertEquals(true, diagnostics["mediaSessionActive"])

        activity.call("quyou_overlay", "hideOverlay")
        host.settle()
        assertNull(findShown("关闭直播"))
        // hideOverlay removes the window and clears the static instance.
        assertNull(QyOverlayService.instance)
        val after = activity.call("quyou_overlay", "overlayDiagnostics").value as Map<*, *>
        // After hiding, all four diagnostics flags are false.
        assertEquals(listOf(false, false, false, false), listOf("isShowing", "foregroundActive", "wakeLockHeld", "mediaSessionActive").map { after[it] })
    }

    @Test
    fun showOverlayAnswersFalseWhenTheWindowDoesNotShowIn3Seconds() {
        ShadowSettings.setCanDrawOverlays(true)
        val reply = activity.callLater("quyou_overlay", "showOverlay")
        // The system never starts the service here.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2900))
        // The service never starts here. At 2900 ms the reply is still open, and at 3100 ms it is
        // false, so the deadline falls between those two times.
        assertFalse(reply.answered)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertEquals(false, reply.value)
    }

    @Test
    fun theTaskMovesBackOnlyWhileTheOverlayShows() {
        // Moving the app back answers false while no overlay shows.
        assertEquals(false, activity.call("quyou_overlay", "moveAppToBackground").value)
        assertEquals(false, activity.call("quyou_overlay", "minimizeHost").value)
        showOverlay()
        assertEquals(true, activity.call("quyou_overlay", "moveAppToBackground").value)
        assertEquals(true, activity.call("quyou_overlay", "minimizeHost").value)
        activity.finish()
        // Once the activity has finished, moving back answers false again, even though the overlay
        // service was started.
        assertEquals(false, activity.call("quyou_overlay", "moveAppToBackground").value)
    }

    @Test
    fun minimisingBeforeTheWindowShowsIsAppliedWhenItShows() {
        // The minimized flag is set before the overlay exists, and is applied when it shows: only
        // the bubble appears, without the panel.
        activity.call("quyou_overlay", "setOverlayMinimized", true)
        showOverlay()
        val bubble = shownWindows().flatMap { shownViews(it) }.filterIsInstance<StatusIndicatorView>().single()
        assertNull(findShown("关闭直播"))
        activity.call("quyou_overlay", "setOverlayMinimized", false)
        host.settle()
        // Restoring the overlay hides the bubble and brings back the panel.
        assertFalse(bubble.isShown)
        assertNotNull(findShown("关闭直播"))
        // Dart receives three reports, false, true and false, which is one more than the two calls
        // made.
        assertEquals(listOf("onOverlayMinimized=false", "onOverlayMinimized=true", "onOverlayMinimized=false"),
            activity.sentToDart("quyou_overlay").filter { it.startsWith("onOverlayMinimized") })
    }

    @Test
    fun updateOverlayDataIsShownOnThePanelTickerBubbleAndEventList() {
        // Sent before the window shows: kept and shown when it shows.
        activity.call("quyou_overlay", "updateOverlayData", mapOf(
            "elapsedSec" to 3725, "onlineCount" to 12, "totalCount" to "30", "danmakuCount" to 7,
            "replyAnsweredCount" to 4, "balanceHours" to 0.46, "danmakuConnected" to true,
            "pauseToggleAvailable" to true, "paused" to true, "statusText" to "弹幕连接失败",
            "events" to listOf(
                mapOf("kind" to "comment", "eventId" to "e1", "time" to 0, "safeActor" to "小明", "safeText" to "主播好"),
                mapOf("id" to "o1", "timeMs" to 0, "source" to "抖音", "status" to "ok", "text" to "手机13812345678"))))
        // The data sent before showing is kept and applied when the window shows.
        showOverlay()
        val panel = panel()
        // 3725 s gives 01:02:05; the string "30" is shown like the numbers; balanceHours 0.46 is
        // shown rounded to one decimal, 0.5.
        assertEquals(listOf("01:02:05", "12", "30", "7", "4", "0.5"),
            listOf("elapsed", "online", "total", "danmaku", "aiReply", "balance").map { (panel.valueViews[it] as TextView).text.toString() })
        assertEquals(0xFFFFB84D.toInt(), (panel.valueViews["balance"] as TextView).currentTextColor)
        assertEquals(View.VISIBLE, panel.pauseButton.visibility)
        // paused true makes the pause button offer 继续播放.
        assertEquals("继续播放", panel.pauseButton.text.toString())
        assertEquals("弹幕连接失败", panel.statusTicker.text)
        assertEquals(0xFFFF5C5C.toInt(), panel.statusTicker.textPaint.color)
        // This update gives no statusLevel, yet the bubble is at ERROR here.
        assertEquals(OverlayConnectionStatus.ERROR, QyOverlayService.instance!!.bubbleView!!.level)
        // Both event shapes are accepted: actor and text give 小明：主播好, the other gives [source]
        // status text. The phone number 13812345678 is masked to 138****5678.
        assertEquals("小明：主播好\n[抖音] ok 手机138****5678", QyOverlayService.instance!!.messageView!!.text.toString())

        activity.call("quyou_overlay", "updateOverlayData", mapOf("balancePermanent" to true, "statusLevel" to "normal"))
        host.settle()
        // A later partial update changes only the keys it names: balancePermanent shows 永久, online
        // keeps 12, and statusLevel normal turns the bubble NORMAL.
        assertEquals("永久", (panel.valueViews["balance"] as TextView).text.toString())
        assertEquals("12", (panel.valueViews["online"] as TextView).text.toString())
        assertEquals(OverlayConnectionStatus.NORMAL, QyOverlayService.instance!!.bubbleView!!.level)
    }
}

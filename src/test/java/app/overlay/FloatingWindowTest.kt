/*
 * These Robolectric tests drive the floating overlay through the quyou_overlay channel and its
 * views. Each test starts from an overlay already shown by showOverlay, then acts through channel
 * calls, clicks and synthetic touches. It then checks the views, the service's fields and the
 * events sent to Dart. host.settle or host.advance follows each action, so that posted work has
 * run before the checks. After every test the started services are destroyed.
 */
package app.overlay

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import app.overlay2.ArrowIconView
import app.overlay2.LiveControlPanel
import app.overlay2.StatusIndicatorView
import app.overlay2.ToggleSwitch
import com.prirerel.mobile.Host
import com.prirerel.mobile.MainActivity
import com.prirerel.mobile.callLater
import com.prirerel.mobile.call
import com.prirerel.mobile.findShown
import com.prirerel.mobile.quyou.QyOverlayService
import com.prirerel.mobile.sentToDart
import com.prirerel.mobile.shownViews
import com.prirerel.mobile.shownWindows
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * The fixed 411 by 891 dp screen keeps the position checks below exact; the y limits later are
 * computed from 891.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FloatingWindowTest {
    private val host = Host(RuntimeEnvironment.getApplication())
    private lateinit var activity: MainActivity
    private lateinit var service: QyOverlayService

    @Before
    fun showOverlay() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowSettings.setCanDrawOverlays(true)
        activity.callLater("quyou_overlay", "showOverlay")
        // 100 ms gives StartOverlayTask's 50 ms polling time to see the window and answer
        // showOverlay before the instance is read.
        host.advance(100)
        // instance!! makes every test fail at once if the overlay did not come up.
        service = QyOverlayService.instance!!
    }

    /**
     * Destroying the services keeps the static QyOverlayService.instance and its windows from
     * reaching the next test.
     */
    @After
    fun destroyServices() = host.services.values.forEach { it.destroy() }

    /**
     * Sends a partial update; keys left out keep their earlier values, as the second update in
     * OverlayChannelTest shows.
     */
    private fun update(vararg data: Pair<String, Any?>) {
        activity.call("quyou_overlay", "updateOverlayData", mapOf(*data))
        host.settle()
    }

    private fun click(text: String) {
        // performClick returns false when no click listener is set, so the assert also checks that
        // the control is wired.
        assertTrue(findShown(text)!!.performClick())
        host.settle()
    }

    /**
     * Searches the views of all shown windows and takes the first of type T; it throws when none
     * is shown.
     */
    private inline fun <reified T : View> shown(): T = shownWindows().flatMap { shownViews(it) }.filterIsInstance<T>().first()

    private fun counter() = service.interjectWindow!!.counterView!!.text.toString()

    /**
     * The down time and the event time are both now, and the event goes straight to the view
     * rather than through the window system.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun interjectionIsTypedSentAnsweredAndKeptWhenClosed() {
        // While interjecting is unavailable, pressing 插话 only shows the reason as a toast and
        // opens no input window.
        update("interjectAvailable" to false, "interjectUnavailableReason" to "先选插话音色")
        click("插话")
        assertEquals("先选插话音色", ShadowToast.getTextOfLatestToast())
        assertNull(findShown("实时插话输入框"))

        update("interjectAvailable" to true)
        click("插话")
        val input = findShown("实时插话输入框") as EditText
        // A press on the panel's empty padding, then a drag, moves the window.
        val window = service.interjectWindow!!
        val startX = window.layoutParams!!.x
        touch(window.panel!!, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(window.panel!!, MotionEvent.ACTION_MOVE, 35f, 5f)
        touch(window.panel!!, MotionEvent.ACTION_UP, 35f, 5f)
        // Moving from x 5 to x 35 shifts the window's x by exactly 30.
        assertEquals(startX + 30, window.layoutParams!!.x)
        click("发送")
        // Sending an empty draft is refused with a status line after the counter, and it uses up
        // no sequence number: the later request id still ends in _1.
        assertEquals("0/100  请输入1至100字的插话", counter())
        // 120 characters are set, yet the counter reads 100/100, so the field holds at most 100.
        // The earlier status line stays after the counter.
        input.setText("好".repeat(120))
        assertEquals("100/100  请输入1至100字的插话", counter())
        input.setText("大家好")
        click("发送")
        // Request ids are the window's idPrefix, an underscore and a sequence number that starts
        // at 1.
        val id = service.interjectWindow!!.inputState.idPrefix + "_1"
        assertEquals("onOverlayInterject={requestId=$id, text=大家好}", activity.sentToDart("quyou_overlay").last())
        // While the request is pending, the status reads 正在发送… and the send button is disabled.
        assertEquals("3/100  正在发送…", counter())
        assertFalse(findShown("发送")!!.isEnabled)

        // An answer for another id is ignored, because onSendResult acts only on the pending id.
        activity.call("quyou_overlay", "overlayInterjectResult", mapOf("requestId" to "other", "success" to true, "message" to "x"))
        assertEquals("3/100  正在发送…", counter())
        // A failure shows its message but keeps the draft, so the same text can be sent again.
        activity.call("quyou_overlay", "overlayInterjectResult", mapOf("requestId" to id, "success" to false, "message" to "稍后再试"))
        assertEquals("3/100  稍后再试", counter())
        assertEquals("大家好", input.text.toString())

        input.setText("第二条")
        // Cancelling closes the window but keeps the new draft, which reappears when the window is
        // reopened.
        click("取消")
        assertNull(findShown("实时插话输入框"))
        click("插话")
        assertEquals("第二条", (findShown("实时插话输入框") as EditText).text.toString())
        click("发送")
        // The second request gets sequence 2. Its success clears the draft, resets the counter to
        // 0/100 and shows the message.
        activity.call("quyou_overlay", "overlayInterjectResult", mapOf("requestId" to service.interjectWindow!!.inputState.idPrefix + "_2", "success" to true, "message" to "已插播"))
        assertEquals("0/100  已插播", counter())
    }

    @Test
    fun panelControlsReachDart() {
        // Marks pause as available and danmaku as connected before the panel's controls are
        // clicked.
        update("pauseToggleAvailable" to true, "danmakuConnected" to true)
        click("重连弹幕")
        // After the click the reconnect button shows 重连中...
        assertNotNull(findShown("重连中..."))
        click("暂停播放")
        val toggle = shown<ToggleSwitch>()
        // The switch starts on; one click turns it off, both in the view and in the service state.
        toggle.performClick()
        host.settle()
        assertFalse(toggle.checked)
        assertFalse(service.currentState.danmakuEnabled)
        click("关闭直播")
        // Closing the live session clears the service instance and removes the panel, including
        // its 插话 button.
        assertNull(QyOverlayService.instance)
        assertNull(findShown("插话"))
        // Permission and minimized reports are filtered out, so only the control events and the
        // final removal are compared, in order.
        assertEquals(listOf("onOverlayReconnectDanmaku=null", "onOverlayTogglePause=null", "onOverlayToggleDanmaku=false",
            "onOverlayClose=null", "onOverlayRemoved=userClose"), activity.sentToDart("quyou_overlay").filter { "Permission" !in it && "Minimized" !in it })
    }

    @Test
    fun powerIconClosesTheOverlay() {
        // The power icon alone closes the overlay; the last two events sent are the close and the
        // removal with reason userClose.
        shown<ArrowIconView>().performClick()
        host.settle()
        assertNull(QyOverlayService.instance)
        assertEquals(listOf("onOverlayClose=null", "onOverlayRemoved=userClose"), activity.sentToDart("quyou_overlay").takeLast(2))
    }

    @Test
    fun windowDocksRightDragsSnapsAndStaysInTheSafeArea() {
        val params = service.layoutParams!!
        val safe = service.getSafeBounds()
        val width = service.computeSize().first
        // The window starts docked to the right, so x equals the safe area's right edge minus the
        // window width.
        assertEquals(safe.right - width, params.x)
        val root = service.rootLayout!!
        touch(root, MotionEvent.ACTION_DOWN, 300f, 400f)
        touch(root, MotionEvent.ACTION_MOVE, 280f, 400f)
        touch(root, MotionEvent.ACTION_MOVE, 220f, 450f)
        // The finger travels 80 px left in total, but x moves by only 60. Only the motion after
        // the first MOVE, from 280 to 220, is applied.
        assertEquals(safe.right - width - 60, params.x)
        touch(root, MotionEvent.ACTION_UP, 220f, 450f)
        host.advance(300)
        // 300 ms after release the window has moved to the safe area's left edge, and dockedRight
        // is false.
        assertEquals(safe.left, params.x)
        assertFalse(service.dockedRight)

        // Coordinates far off the screen are set by hand; the display change that follows makes
        // the service clamp them again.
        params.x = -500
        params.y = 5000
        ShadowDisplayManager.changeDisplay(0, "w411dp-h891dp")
        host.settle()
        assertEquals(safe.left, params.x)
        // x returns to the left edge, and y lands between (891 * 0.08).toInt() = 71 and (891 *
        // 0.8).toInt() = 712.
        assertTrue(params.y <= (891 * 0.8).toInt() && params.y >= (891 * 0.08).toInt())

        RuntimeEnvironment.setQualifiers("+land")
        // The service is told of the landscape configuration directly, and re-lays the panel with
        // an expanded width of 264.
        service.onConfigurationChanged(service.resources.configuration)
        host.settle()
        assertEquals(264, service.expandedLayout!!.layoutParams.width)
        val landscape = service.getSafeBounds()
        assertTrue(landscape.width() > landscape.height())
        assertEquals(landscape.left, params.x)
        // Either the window fits above the safe bottom, or y was reset to 8% of the safe height.
        assertTrue(params.y + service.computeSize().second <= landscape.bottom || params.y == (landscape.height() * 0.08).toInt())
    }

    @Test
    fun eventListFollowsTheNewestUnlessScrolledUpAndLogsEachEventOnce() {
        // Each event has a distinct id, a time and a text; e3, for example, has time 3000 and text
        // 第3条.
        fun events(n: Int) = (1..n).map { mapOf("kind" to "comment", "eventId" to "e$it", "time" to 1000L * it, "safeText" to "第${it}条") }
        val scroll = shown<ScrollView>()
        // Robolectric draws no frames, so scrolls are made without animation.
        scroll.isSmoothScrollingEnabled = false
        update("events" to events(30))
        val bottom = service.messageView!!.height - scroll.height
        assertTrue(bottom > 0)
        // With 30 lines the list outgrows its scroll view, and following the newest puts scrollY
        // at its maximum: the text height minus the scroll height.
        assertEquals(bottom, scroll.scrollY)

        // Setting scrollPending by hand makes the next scroll count as the user's, so
        // ScrollChangeListener stops following and shows 回到最新.
        service.scrollPending = true
        scroll.scrollTo(0, 0)
        host.settle()
        val returnButton = findShown("回到最新")!!
        update("events" to events(40))
        // While the user reads at the top, new events leave the scroll position at 0.
        assertEquals(0, scroll.scrollY)
        returnButton.performClick()
        host.settle()
        assertFalse(returnButton.isShown)
        // The return button hides itself and scrolls back to the new bottom.
        assertEquals(service.messageView!!.height - scroll.height, scroll.scrollY)

        update("events" to events(40))
        service.messageView!!.viewTreeObserver.dispatchOnDraw()
        service.messageView!!.viewTreeObserver.dispatchOnDraw()
        val logs = ShadowLog.getLogsForTag("QyOverlayService").map { it.msg }
        // 30 events, then 10 new ones, then the same 40 again make 30 + 10 + 0 = 40 receipt lines,
        // one per event id.
        assertEquals(40, logs.count { "native_received_ms" in it && "frame_drawn_ms" !in it })
        val drawn = logs.filter { "frame_drawn_ms" in it }.map { it.substringBefore(' ') }
        assertTrue(drawn.isNotEmpty())
        // The first word of each drawn line names the event. Comparing the list with its distinct
        // copy shows that no event is logged as drawn twice, even over two draw passes.
        assertEquals(drawn.distinct(), drawn)
    }

    @Test
    fun elapsedTimeAdvancesEachSecondWhileTheWindowShows() {
        update("elapsedSec" to 59, "statusLevel" to "normal")
        host.advance(3000)
        val elapsed = shown<LiveControlPanel>().valueViews["elapsed"] as TextView
        // Starting from 59 s, three one-second ticks give 62 s, shown as 00:01:02.
        assertEquals("00:01:02", elapsed.text.toString())
        activity.call("quyou_overlay", "hideOverlay")
        host.advance(3000)
        // After hideOverlay, RefreshTask stops reposting itself, so elapsedSec stays at 62 through
        // three more seconds.
        assertEquals(62L, service.currentState.elapsedSec)
    }
}

/*
 * Drives the overlay channel's updateOverlayData through a launched MainActivity and checks the
 * OverlayData it leaves in QyOverlayService.pendingState. It covers how events are capped,
 * deduplicated and counted, how the status level is chosen, and how absent or mistyped keys
 * behave. It also checks how LiveControlPanel renders the result. The text helpers used along the
 * way (masking, control-character stripping, truncation and number parsing) are tested directly.
 * Tests that send several updates rely on each update starting from the state the previous one
 * left.
 */
package app.overlay

import android.widget.TextView
import app.notify.NumberParser
import app.overlay2.EventKind
import app.overlay2.LiveControlPanel
import app.overlay2.OverlayConnectionStatus
import app.overlay2.OverlayData
import app.overlay2.OverlayEvent
import app.overlay2.QyEventParseStats
import app.prefs.PrefsSupport
import app.text.OverlayText
import com.prirerel.mobile.MainActivity
import com.prirerel.mobile.call
import com.prirerel.mobile.quyou.QyOverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OverlayRulesTest {
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // pendingState is static and outlives a test, so clearing it keeps the previous test's
        // data from leaking into the first update.
        QyOverlayService.pendingState = null
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The state that updateOverlayData leaves pending while no overlay runs. */
    private fun update(data: Any?): OverlayData {
        activity.call("quyou_overlay", "updateOverlayData", data)
        // The !! fails the test with a NullPointerException if the call left no pending state,
        // which happens when no overlay instance takes the data instead.
        return QyOverlayService.pendingState!!
    }

    @Test
    fun eventsKeepTheLast120ParsedOnceEachWithTheirSkipsCounted() {
        // This list has 121 entries in all. Only the last 120 are read, so the first one, with
        // eventId "cut", falls away before parsing.
        val events = arrayListOf<Any?>(mapOf("kind" to "like", "eventId" to "cut"), "not a map")
        events += mapOf("kind" to "gift", "eventId" to "g")
        events += mapOf("kind" to "like", "eventId" to "  ")
        events += mapOf("id" to "o", "timeMs" to "12")
        // Kind is matched after trimming and regardless of case, and a numeric time string is
        // trimmed and parsed, so this entry becomes LIKE at 42.
        events += mapOf("kind" to " Like ", "eventId" to "a", "time" to " 42 ")
        // This entry repeats eventId "a". Only the first entry with an id is kept, so this comment
        // is not among the kept events.
        events += mapOf("kind" to "comment", "eventId" to "a", "time" to 1)
        // An ISO-8601 instant string is also accepted as the time. The safeActor here is only a
        // bell control character and a space, which cleans to nothing.
        events += mapOf("kind" to "enter", "eventId" to "b", "time" to "2024-01-02T03:04:05.678Z", "safeActor" to "\u0007 ")
        // These entries use the alternative keys id and timeMs. Together with "a" and "b" they
        // make the 115 kept events, in input order.
        repeat(113) { events += mapOf("id" to "old$it", "timeMs" to it, "text" to "x") }
        val state = update(mapOf("events" to events))

        // 120 and 115 match the entries read and the events kept.
        assertEquals(QyEventParseStats(120, 115, 1, 1, 1, 1), state.eventStats)
        val first = state.events[0]
        // The entry that comes first in input order keeps the id, since the later "a" would have
        // kind COMMENT.
        assertEquals(listOf<Any?>("a", 42L, EventKind.LIKE), listOf(first.eventId, first.timeMs, first.kind))
        assertEquals(1704164645678L, state.events[1].timeMs)
        // Only the text after the first space is compared. Because safeActor cleans to empty, this
        // part uses a fixed actor label.
        assertEquals("观众 进入直播间", state.events[1].describe().substringAfter(' '))
        // An events value that is not a list yields no events and stats that are zero except for
        // the last field.
        assertEquals(QyEventParseStats(0, 0, 0, 0, 0, 1), update(mapOf("events" to "x")).eventStats)
        assertEquals(emptyList<OverlayEvent>(), update(mapOf("events" to "x")).events)
    }

    @Test
    fun statusLevelComesFromStatusLevelElseFromConnectionAndText() {
        fun level(vararg data: Pair<String, Any?>) = update(mapOf(*data)).statusLevel
        // An exact statusLevel name wins even over a connection flag that would give another
        // level.
        assertEquals(OverlayConnectionStatus.ERROR, level("statusLevel" to "ERROR", "danmakuConnected" to true))
        // " error", with a leading space and in lower case, is not taken as a level. The level
        // therefore falls back to connection and text, and a connected state with ordinary text
        // gives NORMAL.
        assertEquals(OverlayConnectionStatus.NORMAL, level("statusLevel" to " error", "danmakuConnected" to true, "statusText" to "ok"))
        // Without a usable statusLevel, a false connection gives ERROR and a null one gives
        // CONNECTING. Certain status texts override a true connection with ERROR or CONNECTING.
        assertEquals(OverlayConnectionStatus.ERROR, level("danmakuConnected" to false, "statusText" to "ok"))
        assertEquals(OverlayConnectionStatus.ERROR, level("danmakuConnected" to true, "statusText" to "推流异常"))
        assertEquals(OverlayConnectionStatus.CONNECTING, level("danmakuConnected" to null, "statusText" to "ok"))
        assertEquals(OverlayConnectionStatus.CONNECTING, level("danmakuConnected" to true, "statusText" to "正在重连"))
    }

    @Test
    fun absentKeysKeepTheirValueAndWrongTypesReset() {
        // The first update sets four keys. The second sends only totalCount, so these four must
        // survive it.
        update(mapOf("onlineCount" to 5, "elapsedSec" to 9, "statusText" to "直播中", "interjectAvailable" to true))
        // 3.99 is cut toward zero to 3, not rounded.
        val kept = update(mapOf("totalCount" to 3.99))
        assertEquals(listOf<Any?>(5, 9L, "直播中", true, 3), listOf(kept.onlineCount, kept.elapsedSec, kept.statusText, kept.interjectAvailable, kept.totalCount))
        // Each value here has the wrong type for its key, so the key is reset rather than kept.
        // onlineCount becomes null, elapsedSec 0, statusText empty, and interjectAvailable false
        // (the string "true" does not count). The reason becomes a default text, while numeric
        // text for balanceHours parses to 2.5.
        val reset = update(mapOf("onlineCount" to "many", "elapsedSec" to "x", "statusText" to 7, "interjectAvailable" to "true",
            "interjectUnavailableReason" to 1, "balanceHours" to " 2.5 "))
        assertEquals(listOf<Any?>(null, 0L, "", false, "暂不能插话", 2.5),
            listOf(reset.onlineCount, reset.elapsedSec, reset.statusText, reset.interjectAvailable, reset.interjectUnavailableReason, reset.balanceHours))
        // A payload that is not a map changes nothing, so the state equals the previous one.
        assertEquals(reset, update("not a map"))
    }

    @Test
    fun personalDataIsMaskedAndTextIsCleanedAndCut() {
        // An 11-digit phone number keeps its first three and last four digits, and an email keeps
        // the first character of its local part.
        assertEquals("拨打138****5678或a***@mail.com", PrefsSupport.redactSensitive("拨打13812345678或abc@mail.com"))
        // A 12-digit run is not treated as a phone number and stays as it is.
        assertEquals("号码113812345678", PrefsSupport.redactSensitive("号码113812345678"))
        // Newline and NUL are both removed, not replaced by spaces.
        assertEquals("ab", OverlayText.stripControlChars("a\nb\u0000"))
        // Text over 60 characters is cut to 60 and an ellipsis is appended.
        assertEquals("x".repeat(60) + "…", OverlayText.truncate("x".repeat(61), false))
        // Passing true appends the ellipsis even when nothing was cut.
        assertEquals("short…", OverlayText.truncate("short", true))
        // Floats widen to Double and numeric strings are trimmed and parsed. Partial numbers and
        // other types give null.
        assertEquals(listOf(1.5, 2.0, null, null), listOf(NumberParser.parseDouble(1.5f), NumberParser.parseDouble(" 2 "), NumberParser.parseDouble("2x"), NumberParser.parseDouble(true)))
        // The text is a space, a control character and a space, so it is blank after cleaning, and
        // describe gives a fixed label for each kind.
        val reply = OverlayEvent("r", 0, EventKind.REPLY, null, null, " \u0001 ", null, null, false, 24 or 256)
        assertEquals(listOf("AI回复", "话术段状态更新", "报时"), listOf(reply, reply.copyKind(EventKind.SEGMENT), reply.copyKind(EventKind.TIME_REPORT)).map { it.describe() })
    }

    /**
     * Rebuilds the event with another kind, copying every field except the last constructor
     * argument, which it sets to 0.
     */
    private fun OverlayEvent.copyKind(kind: EventKind) = OverlayEvent(eventId, timeMs, kind, source, status, text, stage, safeActor, textTruncated, 0)

    @Test
    fun panelShowsFallbacksAndAnUnknownConnection() {
        val panel = LiveControlPanel(RuntimeEnvironment.getApplication())
        // An empty OverlayData shows the status view's default label and the error view's unknown
        // text.
        panel.bindStats(OverlayData())
        assertEquals("弹幕连接状态", panel.danmakuStatusView.text.toString())
        assertEquals("未知", panel.danmakuErrorView.text.toString())
        fun shown(vararg data: Pair<String, Any?>): List<String> {
            panel.bindStats(update(mapOf(*data)))
            return listOf("elapsed", "danmaku", "aiReply", "balance").map { (panel.valueViews[it] as TextView).text.toString() }
        }
        // 90000 seconds is 25 hours, shown as 25:00:00, so hours do not wrap at 24. The danmaku
        // view shows questionCount 3 in preference to danmakuCount 9, an absent aiReplyCount shows
        // a dash, and 2.04 hours shows as 2.
        assertEquals(listOf("25:00:00", "3", "—", "2"), shown("elapsedSec" to 90000, "questionCount" to 3, "danmakuCount" to 9, "balanceHours" to 2.04))
        // elapsedSec and danmakuCount are absent here and keep their earlier values. With
        // questionCount set to null, the danmaku view falls back to danmakuCount 9, and 2.35 shows
        // with one decimal as 2.4.
        assertEquals(listOf("25:00:00", "9", "5", "2.4"), shown("questionCount" to null, "aiReplyCount" to 5, "balanceHours" to 2.35))
        // No overlay instance was started, which is why each update stays in pendingState.
        assertNull(QyOverlayService.instance)
    }
}

/*
 * Launches MainActivity under Robolectric and drives its platform channels (deeplink, battery,
 * diag, shortcut and quyou_overlay) as Dart would, with system services faked through shadows. The
 * call helpers run the main looper so that answers and messages to Dart are delivered before the
 * assertions, and callAsync polls for answers produced on another thread. Several tests seed
 * shadow state before launching or calling, such as exit records, audio devices, permissions or
 * shortcut support, because the app reads it when asked. The exit tests also check the naming and
 * trace-summary helpers directly.
 */
package com.prirerel.mobile

import android.Manifest
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Debug
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceChannelsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds the activity through its setup lifecycle, with an optional launch intent. Callers
     * keep the controller so they can send new intents or pause and resume.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    /** Like call, for a method that answers later from another thread: runs the main looper until it does. */
    private fun MainActivity.callAsync(channel: String, method: String, arguments: Any?): Reply {
        val reply = callLater(channel, method, arguments)
        // Runs up to 500 rounds of looper idle followed by a 10 ms sleep, about five seconds in
        // all. The reply is returned even if it is still unanswered, so the caller's assertion on
        // its value then fails.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply.answered) break
            Thread.sleep(10)
        }
        return reply
    }

    /**
     * Adds a fake past exit record to the activity manager shadow. Records must exist before the
     * app asks for them.
     */
    private fun addExit(reason: Int, importance: Int, trace: String? = null) =
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(reason).setImportance(importance)
                .setTraceInputStream(trace?.byteInputStream()).build()
        )

    /**
     * Each exit record arrives as a map with keys such as reasonName, importanceName and trace.
     */
    @Suppress("UNCHECKED_CAST")
    private fun MainActivity.exits() = call("diag", "getExitReasons").value as List<Map<String, Any?>>

    @Test
    fun deepLinksWaitForGetInitialLinkThenReachDartInOrder() {
        // The link that launched the activity waits until Dart asks for it with getInitialLink.
        val controller = launch(link("ailive://live?room=7"))
        val activity = controller.get()
        assertEquals("ailive://live?room=7", activity.call("deeplink", "getInitialLink").value)
        // A second call returns null, because the initial link is handed over only once.
        assertNull(activity.call("deeplink", "getInitialLink").value)

        // Once the initial link is taken, new intents go to Dart directly. This one sends its link
        // and then a config link built from the tenant_code extra.
        controller.newIntent(link("ailive://live?room=8").putExtra("tenant_code", "T42"))
        // An https link is not forwarded, so nothing follows the two messages.
        controller.newIntent(link("https://example.com/live"))
        assertEquals(
            listOf("onDeepLink=ailive://live?room=8", "onDeepLink=ailive://config?tenant=T42"),
            activity.sentToDart("deeplink")
        )
    }

    @Test
    fun aTenantCodeReplacesThePendingLinkAndOnlyViewLinksCount() {
        // When the launch intent has a tenant_code, the pending initial link becomes the config
        // link for that tenant instead of the intent's own link.
        val controller = launch(link("ailive://live?room=7").putExtra("tenant_code", "T1"))
        assertEquals("ailive://config?tenant=T1", controller.get().call("deeplink", "getInitialLink").value)
        // An ACTION_SEND intent with an empty tenant code sends nothing, even though its data is
        // an ailive link.
        controller.newIntent(Intent(Intent.ACTION_SEND, Uri.parse("ailive://live?room=9")).putExtra("tenant_code", ""))
        assertEquals(emptyList<String>(), controller.get().sentToDart("deeplink"))
        // An http link at launch gives no initial link.
        assertNull(launch(link("http://example.com/x")).get().call("deeplink", "getInitialLink").value)
    }

    @Test
    fun batteryAnswersTheSystemAndOpensItsScreenForThisPackage() {
        val activity = launch().get()
        // The answer follows the power manager's per-package setting: false by default here, and
        // true once the shadow sets it.
        assertEquals(false, activity.call("battery", "isIgnoringBatteryOptimizations").value)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, activity.call("battery", "isIgnoringBatteryOptimizations").value)

        // The request answers true and starts the system settings screen with a package: URI for
        // this app.
        assertEquals(true, activity.call("battery", "requestIgnoreBatteryOptimizations").value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        assertEquals("package:com.prirerel.mobile", started.dataString)
    }

    @Test
    fun diagnosticsGiveAudioPlaybackNotificationPermissionAndSnapshot() {
        val activity = launch().get()
        val audio = app.getSystemService(AudioManager::class.java)!!
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        // Two built-in speakers and one wired headset are set up. The outputs list shows each type
        // once, joined by a bar, as speaker|wired.
        val types = listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        shadowOf(audio).setOutputDevices(types.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        shadowOf(audio).setActivePlaybackConfigurationsFor(listOf(AudioAttributes.Builder().build(), AudioAttributes.Builder().build()))

        // Mode, volume, maximum volume, outputs and ringer mode come back under short keys, and
        // the in-communication mode appears as in_comm.
        val state = activity.call("diag", "getAudioState").value as Map<*, *>
        assertEquals(listOf("in_comm", 5, 15, "speaker|wired", "vibrate"),
            listOf("audMode", "audVolMusic", "audVolMusicMax", "audOutputs", "audRingerMode").map { state[it] })
        // Two active playback configurations give a count of 2.
        assertEquals(2, activity.call("diag", "getActivePlaybackCount").value)

        // Without the grant, the call answers false and requests POST_NOTIFICATIONS.
        assertEquals(false, activity.call("diag", "ensureNotificationPermission").value)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is granted, the call answers true and makes no new request, which
        // the identity check below confirms.
        assertEquals(true, activity.call("diag", "ensureNotificationPermission").value)
        assertTrue(asked === shadowOf(activity).lastRequestedPermission)

        val snapshot = activity.call("diag", "getSnapshot").value as Map<*, *>
        // The snapshot must have at least these keys. Their values depend on the emulated device
        // and are not checked, apart from the outputs.
        for (key in listOf("availMemMb", "totalMemMb", "winW", "density", "fgsActive", "notifEnabled", "notifChannel", "battOk", "audMode", "sdkInt", "model")) {
            assertTrue(key, snapshot.containsKey(key))
        }
        assertEquals("speaker|wired", snapshot["audOutputs"])
    }

    @Test
    fun exitReasonsAreNamedWithTracesAndTheLastJavaCrashIsGivenOnce() {
        // Records are added before launch, and the expected list shows them in the reverse of the
        // order they were added.
        addExit(ApplicationExitInfo.REASON_LOW_MEMORY, 400)
        // The ANR summary drops the dump header and the Signal Catcher line, so it starts at the
        // "main" thread.
        addExit(ApplicationExitInfo.REASON_ANR, 100, "----- pid 9 -----\n\"Signal Catcher\" daemon\n\"main\" prio=5 tid=1 Blocked\n  at a.B.c(B.java:1)")
        // For a native crash, only the frame lines starting with # are kept, with their leading
        // spaces trimmed. The signal, backtrace: and stack: lines are dropped.
        addExit(ApplicationExitInfo.REASON_CRASH_NATIVE, 230, "signal 6\nbacktrace:\n  #00 pc 0000004f  /libc.so (abort+164)\n  #01 pc 00001234  /libapp.so\nstack:")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // A no-op default handler replaces the runner's for the length of the test and is restored
        // in finally, because the launch installs its own handler here.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        // Clearing the static flag makes this launch run its one-time setup again, which installs
        // the crash-recording handler used below.
        MainActivity.initialized = false
        try {
            val activity = launch().get()
            assertEquals(
                listOf(
                    listOf("CRASH_NATIVE", "PERCEPTIBLE", "#00 pc 0000004f  /libc.so (abort+164)\n#01 pc 00001234  /libapp.so"),
                    listOf("ANR", "FOREGROUND", "\"main\" prio=5 tid=1 Blocked\n  at a.B.c(B.java:1)"),
                    listOf("LOW_MEMORY", "CACHED", null)
                ),
                activity.exits().map { listOf(it["reasonName"], it["importanceName"], it["trace"]) }
            )

            assertNull(activity.call("diag", "getLastJavaCrash").value)
            // Calling the installed handler directly acts as an uncaught exception on this thread.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom 42"))
            // The stored crash holds the exception's class, message and stack trace in the usual
            // printed form.
            val trace = activity.call("diag", "getLastJavaCrash").value as String
            assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom 42\n\tat com.prirerel.mobile.DeviceChannelsTest"))
            // Reading the crash clears it, so a second call returns null.
            assertNull(activity.call("diag", "getLastJavaCrash").value)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun unknownExitCodesAndImportanceBands() {
        // Known reason codes, here 1 and 16, map to their names. Codes without a name become
        // UNKNOWN(n).
        assertEquals(listOf("UNKNOWN(0)", "EXIT_SELF", "PACKAGE_UPDATED", "UNKNOWN(17)"),
            listOf(0, 1, 16, 17).map { MainActivity.exitReasonName(it) })
        val importances = listOf(100, 125, 126, 200, 230, 300, 400, 401)
        // The records are added in reverse order. Since the exit list comes back in the reverse of
        // addition, the names then appear in ascending importance.
        importances.reversed().forEach { addExit(ApplicationExitInfo.REASON_OTHER, it) }
        // An importance takes the name of the smallest standard level at or above it, so 126
        // becomes VISIBLE. Anything above 400 becomes OTHER(n).
        assertEquals(
            listOf("FOREGROUND", "FOREGROUND_SERVICE", "VISIBLE", "VISIBLE", "PERCEPTIBLE", "SERVICE", "CACHED", "OTHER(401)"),
            launch().get().exits().map { it["importanceName"] }
        )
    }

    @Test
    fun summarizeTraceKeepsFortyAnrLinesSixtyNativeFramesAndAtMost2600Characters() {
        val activity = launch().get()
        val anr = (1..50).joinToString("\n") { "line $it" }
        // 50 ANR lines are cut to the first 40.
        assertEquals((1..40).joinToString("\n") { "line $it" }, activity.summarizeTrace(ApplicationExitInfo.REASON_ANR, anr))
        val long = (1..40).joinToString("\n") { "x".repeat(100) }
        // 40 lines of 100 characters plus 39 newlines make 4039 characters, which are cut to 2600.
        assertEquals(2600, activity.summarizeTrace(ApplicationExitInfo.REASON_ANR, long).length)

        // Each frame line has leading spaces and is followed by a line that is not a frame. The
        // zero-padded index and hex pc make frame #59 read pc 0000003b.
        val frames = (0 until 80).joinToString("\n") { "  #%02d pc %08x  /lib.so\n  other".format(it, it) }
        val summary = activity.summarizeTrace(ApplicationExitInfo.REASON_CRASH_NATIVE, frames).lines()
        // Of the 80 frames, the first 60 are kept and trimmed, and the other lines are dropped.
        assertEquals(listOf(60, "#00 pc 00000000  /lib.so", "#59 pc 0000003b  /lib.so"), listOf(summary.size, summary.first(), summary.last()))
        // 60 frames of 86 or more characters each exceed 2600 in total and are cut to exactly
        // 2600. Frames without zero padding still count.
        val wide = (0 until 60).joinToString("\n") { "#$it pc " + "y".repeat(80) }
        assertEquals(2600, activity.summarizeTrace(ApplicationExitInfo.REASON_CRASH_NATIVE, wide).length)
    }

    @Test
    fun memoryStatMbGivesMegabytesAndZeroForAMissingStat() {
        // 4095 is read through the summary.java-heap stat, and 4095 / 1024 truncates to 3.
        val info = Debug.MemoryInfo().apply { dalvikPrivateDirty = 3 * 1024 + 1023 }
        assertEquals(3, MainActivity.memoryStatMb(arrayOf(info), "summary.java-heap"))
        // An unknown stat name gives 0 rather than an error.
        assertEquals(0, MainActivity.memoryStatMb(arrayOf(info), "summary.no-such-stat"))
    }

    @Test
    fun trimMemoryReachesDartWithItsLevel() {
        val activity = launch().get()
        // Each level is forwarded to Dart on the diag channel as onTrimMemory, in call order.
        activity.onTrimMemory(40)
        activity.onTrimMemory(80)
        assertEquals(listOf("onTrimMemory=40", "onTrimMemory=80"), activity.sentToDart("diag"))
    }

    @Test
    fun shortcutsArePinnedWithTheirIconAndTenantAndRemovedById() {
        val activity = launch().get()
        val shortcuts = app.getSystemService(ShortcutManager::class.java)!!
        assertEquals(true, activity.call("shortcut", "isShortcutSupported").value)
        val png = File.createTempFile("icon", ".png").apply { deleteOnExit() }
        // Writes an 8 by 8 PNG so that the shortcut icon can be loaded from a file URI.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        val withIcon = mapOf("id" to "shop1", "name" to "Shop 1", "tenantCode" to "T9", "iconUrl" to png.toURI().toString())
        // createShortcut answers from another thread, so callAsync waits for it.
        assertEquals(true, activity.callAsync("shortcut", "createShortcut", withIcon).value)
        // Without an iconUrl, the shortcut gets a resource icon instead of a bitmap.
        assertEquals(true, activity.callAsync("shortcut", "createShortcut", mapOf("id" to "shop2", "name" to "Shop 2", "tenantCode" to "T10")).value)
        // Each pinned shortcut opens MainActivity with its tenant code in the tenant_code extra.
        assertEquals(
            listOf("shop1 Shop 1 MainActivity T9 ${Icon.TYPE_BITMAP}", "shop2 Shop 2 MainActivity T10 ${Icon.TYPE_RESOURCE}"),
            shortcuts.pinnedShortcuts.sortedBy { it.id }.map {
                "${it.id} ${it.shortLabel} ${it.intent!!.component!!.shortClassName.removePrefix(".")} ${it.intent!!.getStringExtra("tenant_code")} ${it.icon!!.type}"
            }
        )

        // When pinning is unsupported, the check answers false and createShortcut fails with
        // NOT_SUPPORTED. A plain call is enough to see that answer.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false)
        assertEquals(false, activity.call("shortcut", "isShortcutSupported").value)
        assertEquals("NOT_SUPPORTED", activity.call("shortcut", "createShortcut", withIcon).errorCode)

        shortcuts.addDynamicShortcuts(listOf(ShortcutInfo.Builder(app, "promo 1").setShortLabel("p").setIntent(Intent(Intent.ACTION_VIEW)).build()))
        // removeShortcut removes a dynamic shortcut by its id, which may contain a space.
        assertEquals(true, activity.call("shortcut", "removeShortcut", mapOf("id" to "promo 1")).value)
        assertEquals(emptyList<ShortcutInfo>(), shortcuts.dynamicShortcuts)
    }

    @Test
    fun permissionChangesReachTheOverlayChannelOnlyWhenChanged() {
        val controller = launch()
        val activity = controller.get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        // Counted after launch so that messages sent at start are not compared.
        val before = activity.sentToDart("quyou_overlay").size
        // Pausing and resuming with no permission change sends nothing.
        controller.pause().resume()
        assertEquals(before, activity.sentToDart("quyou_overlay").size)

        // Granting the overlay permission and resuming sends one message carrying both permission
        // states.
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().resume()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Both results carry the same grant, and only one message with notification=true follows.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        activity.onRequestPermissionsResult(20260922, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        assertEquals(
            listOf(
                "onOverlayPermissionChanged={overlay=true, notification=false}",
                "onOverlayPermissionChanged={overlay=true, notification=true}"
            ),
            activity.sentToDart("quyou_overlay").drop(before)
        )
        // No channel other than quyou_overlay received messages during the test.
        assertEquals(setOf("com.prirerel.mobile/quyou_overlay"), messenger.sentToDart.map { it.key }.toSet())
    }
}

/*
 * Hosts the Flutter UI and wires native services to it: configureFlutterEngine opens five method
 * channels that all share DeviceMethodHandler, told apart by their list index, plus an overlay
 * channel whose wiring is stored in OverlayPermissionState. Deep links from the launch intent and
 * from new intents reach Dart through deepLinkChannel, or wait in pendingDeepLink while that
 * channel is unset. The first onCreate in a process installs a crash handler that saves the stack
 * trace to a file before chaining to the previous handler. Helpers build audio diagnostics, name
 * exit reasons, and read and shorten native crash or ANR traces, while memory trim levels are
 * forwarded over the diag channel.
 */
package com.prirerel.mobile

import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Debug
import app.bridge.DeviceMethodHandler
import app.overlay.OverlayMethodHandler
import app.overlay2.OverlayPermissionState
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

class MainActivity : FlutterActivity() {

    /**
     * The mode given to DeviceMethodHandler comes from each name's position in the list in
     * configureFlutterEngine, not from this declaration order: deeplink 0, battery 1, keepalive 2,
     * diag 3, shortcut 4.
     */
    val shortcutChannelName = "com.prirerel.mobile/shortcut"
    val deepLinkChannelName = "com.prirerel.mobile/deeplink"
    val batteryChannelName = "com.prirerel.mobile/battery"
    val keepAliveChannelName = "com.prirerel.mobile/keepalive"
    val diagChannelName = "com.prirerel.mobile/diag"

    /**
     * Lives in filesDir, and each uncaught exception overwrites it with the newest stack trace.
     */
    val crashFileName = "last_java_crash.txt"

    // Most bytes read from an exit trace stream.
    val maxTraceBytes = 65536

    // Most characters kept from a summarized trace.
    val maxTraceLength = 2600

    /**
     * Holds the diag channel (mode 3) and stays null until configureFlutterEngine runs, so
     * onTrimMemory sends nothing before then.
     */
    var memoryChannel: MethodChannel? = null

    // Deep link that arrived while deepLinkChannel was not yet set.
    var pendingDeepLink: String? = null
    /**
     * Set to the mode 0 channel in configureFlutterEngine and never cleared afterwards.
     */
    var deepLinkChannel: MethodChannel? = null

    companion object {
        /**
         * Process-wide flag in the companion, so a recreated activity does not wrap the crash
         * handler a second time; volatile so a write becomes visible to other threads.
         */
        @Volatile
        @JvmField
        var initialized: Boolean = false

        // Reads a Debug.MemoryInfo stat (in kB) and returns it in MB, 0 if missing or not a number.
        @JvmStatic
        fun memoryStatMb(infos: Array<Debug.MemoryInfo>, stat: String): Int =
            (infos[0].getMemoryStat(stat)?.toIntOrNull() ?: 0) / 1024

        /**
         * Turns an ApplicationExitInfo reason code into its constant's name; any other code keeps
         * its number, so 99 becomes "UNKNOWN(99)".
         */
        @JvmStatic
        fun exitReasonName(reason: Int): String = when (reason) {
            ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
            ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
            ApplicationExitInfo.REASON_CRASH -> "CRASH"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
            ApplicationExitInfo.REASON_ANR -> "ANR"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
            ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
            ApplicationExitInfo.REASON_OTHER -> "OTHER"
            ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
            ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
            ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
            else -> "UNKNOWN($reason)"
        }
    }

    /**
     * Collects a snapshot of audio state under flat string keys with Boolean, Int or String
     * values. Any throw, including from the service lookup or the cast, ends collection and adds
     * audError with the exception's simple class name, while keys already set stay in the map.
     */
    fun audioDiag(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        try {
            val manager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            map["audMusicActive"] = manager.isMusicActive
            map["audVolMusic"] = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
            map["audVolMusicMax"] = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            map["audMode"] = when (manager.mode) {
                AudioManager.MODE_NORMAL -> "normal"
                AudioManager.MODE_RINGTONE -> "ringtone"
                AudioManager.MODE_IN_CALL -> "in_call"
                AudioManager.MODE_IN_COMMUNICATION -> "in_comm"
                else -> "other(${manager.mode})"
            }
            // A LinkedHashSet drops duplicate labels but keeps first-seen order, so a speaker plus
            // a wired headset and wired headphones gives "speaker|wired"; unmapped types appear as
            // t followed by the type number.
            val outputs = LinkedHashSet<String>()
            for (info in manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                outputs.add(
                    when (info.type) {
                        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
                        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
                        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bt_sco"
                        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bt_a2dp"
                        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
                        else -> "t${info.type}"
                    }
                )
            }
            map["audOutputs"] = outputs.joinToString("|")
            // Only silent and vibrate are told apart; every other ringer mode is reported as
            // "normal".
            map["audRingerMode"] = when (manager.ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> "silent"
                AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
                else -> "normal"
            }
        } catch (e: Throwable) {
            map["audError"] = e.javaClass.simpleName
        }
        return map
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The starting link waits in pendingDeepLink until Dart asks for it with getInitialLink.
        handleIntent(intent)
        // The check runs before super.onCreate and only once per process, so the handler closes
        // over the crash file resolved from the first activity's filesDir.
        if (!initialized) {
            initialized = true
            val crashFile = File(filesDir, crashFileName)
            // The earlier handler is captured so the new one can pass the error on to it after
            // saving the trace.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                try {
                    // A failing write is swallowed so the error still reaches the previous
                    // handler.
                    crashFile.writeText(error.stackTraceToString())
                } catch (t: Throwable) {
                }
                previous?.uncaughtException(thread, error)
            }
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Each call replaces deepLinkChannel and memoryChannel with fresh channels on the given engine
     * and raises OverlayPermissionState.currentEpoch by one.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val names = listOf(deepLinkChannelName, batteryChannelName, keepAliveChannelName, diagChannelName, shortcutChannelName)
        // withIndex gives each channel its mode, so inserting or reordering names shifts the mode
        // that every later channel's handler receives.
        for ((mode, name) in names.withIndex()) {
            val channel = MethodChannel(messenger, name)
            channel.setMethodCallHandler(DeviceMethodHandler(this, mode))
            when (mode) {
                0 -> deepLinkChannel = channel
                3 -> memoryChannel = channel
            }
        }
        val overlayChannel = MethodChannel(messenger, "com.prirerel.mobile/quyou_overlay")
        overlayChannel.setMethodCallHandler(OverlayMethodHandler())
        OverlayPermissionState.appContext = applicationContext
        // The activity is held only through a WeakReference, so OverlayPermissionState does not
        // keep a destroyed activity from being collected.
        OverlayPermissionState.activityRef = WeakReference(this)
        OverlayPermissionState.eventSink = overlayChannel
        OverlayPermissionState.currentEpoch += 1
    }

    /**
     * Forwards two kinds of link: an ACTION_VIEW intent whose data uses the ailive scheme, sent as
     * its full URI text, and a non-empty tenant_code extra, turned into a config link carrying the
     * code as its tenant parameter; a null intent does nothing. Both checks run, so one intent can
     * send two links, but with no channel they share the single pendingDeepLink slot and the
     * tenant link overwrites the view link.
     */
    fun handleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        val action = intent.action
        val data: Uri? = intent.data
        if (Intent.ACTION_VIEW == action && data != null && data.scheme == "ailive") {
            val link = data.toString()
            val channel = deepLinkChannel
            if (channel != null) {
                channel.invokeMethod("onDeepLink", link)
            } else {
                pendingDeepLink = link
            }
        }
        val tenantCode = intent.getStringExtra("tenant_code")
        if (!tenantCode.isNullOrEmpty()) {
            val link = "ailive://config?tenant=$tenantCode"
            val channel = deepLinkChannel
            if (channel != null) {
                channel.invokeMethod("onDeepLink", link)
            } else {
                pendingDeepLink = link
            }
        }
    }

    // Reads the trace of a native crash or ANR exit; null for other reasons or on any failure.
    fun readExitTrace(info: ApplicationExitInfo): String? {
        if (info.reason != ApplicationExitInfo.REASON_CRASH_NATIVE && info.reason != ApplicationExitInfo.REASON_ANR) {
            return null
        }
        return try {
            // A missing trace stream also yields null, and use closes the stream on every path out
            // of the block.
            val stream = info.traceInputStream ?: return null
            stream.use {
                val buffer = ByteArray(maxTraceBytes)
                var total = 0
                // read may return fewer bytes than asked, so the loop keeps filling from offset
                // total until maxTraceBytes are in the buffer or read returns 0 or -1; longer
                // traces are cut at that size.
                while (total < maxTraceBytes) {
                    val read = it.read(buffer, total, maxTraceBytes - total)
                    if (read <= 0) {
                        break
                    }
                    total += read
                }
                // An empty stream gives null rather than an empty summary.
                if (total <= 0) {
                    null
                } else {
                    summarizeTrace(info.reason, String(buffer, 0, total, Charsets.UTF_8))
                }
            }
        } catch (e: Throwable) {
            null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Links arriving at an already running activity go out at once when deepLinkChannel is
        // set.
        handleIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for this request code call notifyPermissionChanged; other codes just reach
        // the superclass.
        if (requestCode == 20260922) {
            OverlayPermissionState.notifyPermissionChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, independent of any permission request result.
        OverlayPermissionState.notifyPermissionChanged()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        try {
            // The level is sent on the diag channel; nothing is sent before configureFlutterEngine
            // sets memoryChannel, and exceptions from the call are ignored.
            memoryChannel?.invokeMethod("onTrimMemory", level)
        } catch (e: Exception) {
        }
    }

    // ANR traces start at the "main" thread entry when present; the result is cut to maxTraceLength.
    @Throws(IOException::class)
    fun summarizeTrace(reason: Int, trace: String): String {
        var text = trace
        if (reason == ApplicationExitInfo.REASON_ANR) {
            val mainIndex = text.indexOf("\"main\"")
            if (mainIndex >= 0) {
                text = text.substring(mainIndex)
            }
            // At most 40 lines are kept from that point before the character cut.
            return text.lineSequence().take(40).joinToString("\n").take(maxTraceLength)
        }
        // Any other reason is treated as a native trace: only frame lines such as "#00 pc 0001234f
        // libc.so" are kept, each up to its line end and at most 60 of them, so a trace with no
        // frame lines gives an empty string, not null.
        val regex = Regex("#\\d+ pc [^\\r\\n]*")
        val matches = regex.findAll(text, 0)
        return matches.map { it.value }.take(60).joinToString("\n").take(maxTraceLength)
    }
}

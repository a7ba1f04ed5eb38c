/*
 * Answers Flutter method-channel calls for device-level features, and the mode fixed at
 * construction decides which set of method names one instance serves. Mode 0 hands out a pending
 * deep link once, 1 checks or requests battery-optimization exemption, 2 starts and stops the
 * keep-alive foreground service, 3 returns diagnostics through handleExtendedCall, and any other
 * value manages home-screen shortcuts. State is shared through the MainActivity instance and
 * through LiveKeepAliveService's static fields. The FGS branch writes those fields when a start is
 * refused, and the snapshot reads them back. Many branches turn exceptions into a plain success
 * value instead of a channel error.
 */
package app.bridge

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.prirerel.mobile.LiveKeepAliveService
import com.prirerel.mobile.MainActivity
import com.prirerel.mobile.R
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 系统/设备级 MethodChannel handler,按 mode 分发。
 */
class DeviceMethodHandler(private val activity: MainActivity, private val mode: Int) : MethodChannel.MethodCallHandler {

    /**
     * Diagnostics for mode 3. Each method name builds its answer from system services and
     * MainActivity helpers, then replies exactly once through result; unknown names get
     * notImplemented.
     */
    private fun handleExtendedCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getAudioState" -> {
                result.success(activity.audioDiag())
            }
            "getActivePlaybackCount" -> {
                // Android 8+：当前正在播放音频的会话数；更低版本按 isMusicActive 取 1/0。
                var n: Int
                try {
                    val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // Two sources are used. On O and later the count is the number of active
                    // playback configurations, so two players sounding at once give 2. Below O
                    // there is only the boolean isMusicActive, which maps to 1 or 0.
                    n = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        am.getActivePlaybackConfigurations().size
                    } else {
                        if (am.isMusicActive) 1 else 0
                    }
                } catch (t: Throwable) {
                    n = -1 // 读取失败返回 -1
                }
                // The -1 from the catch lets the caller tell a failed read apart from a true 0.
                result.success(n)
            }
            "ensureNotificationPermission" -> {
                // 未授予才请求，返回当前是否已授权（Android 13 以下无需运行时通知权限）。
                var granted = true
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The check runs only on TIRAMISU and later; below that, granted stays
                        // true because no runtime grant exists.
                        granted = activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                        if (!granted) {
                            // The request is asynchronous, so the value returned below is the
                            // state before the user answers. The first call on an ungranted device
                            // returns false even if the user then allows it.
                            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 20260821)
                        }
                    }
                } catch (t: Throwable) {
                    granted = false
                }
                // A Throwable anywhere above forces false, so a failed check never reads as
                // granted.
                result.success(granted)
            }
            "getExitReasons" -> {
                // Android 11+ 进程退出原因(OOM/崩溃/被杀等)。
                val out = ArrayList<Map<String, Any?>>()
                // Below R the API does not exist and the caller gets an empty list, not an error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        // A pid of 0 and a maxNum of 0 ask for records of every process of this
                        // package, with no count limit. If anything throws, the records added so
                        // far are still returned.
                        for (info in am.getHistoricalProcessExitReasons(activity.packageName, 0, 0)) {
                            out.add(
                                mapOf(
                                    "ts" to info.timestamp,
                                    "reason" to info.reason,
                                    "reasonName" to MainActivity.exitReasonName(info.reason),
                                    "status" to info.status,
                                    "importance" to info.importance,
                                    // 进程退出时的重要性档位。
                                    "importanceName" to (
                                        when {
                                            // Thresholds are checked from the most important
                                            // bucket down, and each takes every value at or below
                                            // it. Importance 125 fails the 100 test and matches
                                            // FOREGROUND_SERVICE, while a value such as 150 falls
                                            // through to VISIBLE. Anything above CACHED is
                                            // reported with its raw number.
                                            info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "FOREGROUND"
                                            info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "FOREGROUND_SERVICE"
                                            info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "VISIBLE"
                                            info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE -> "PERCEPTIBLE"
                                            info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "SERVICE"
                                            info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED -> "CACHED"
                                            else -> "OTHER(${info.importance})"
                                        }
                                        ),
                                    // 退出时内存(KB)。
                                    "pssKb" to info.pss,
                                    "rssKb" to info.rss,
                                    "processName" to info.processName,
                                    "description" to (info.description ?: ""),
                                    // 崩溃 trace。
                                    "trace" to activity.readExitTrace(info)
                                )
                            )
                        }
                    } catch (t: Throwable) {}
                }
                // The list is built with one map per exit record, in the order the system returned
                // them.
                result.success(out)
            }
            "getLastJavaCrash" -> {
                // 读取上次 Java 崩溃落盘的 trace 后删除文件,无则返回 null。
                var trace: String? = null
                try {
                    // The file lives in the app's private files directory under the name
                    // MainActivity supplies.
                    val f = File(activity.applicationContext.filesDir, activity.crashFileName)
                    if (f.exists()) {
                        trace = f.readText()
                        // Deleting after the read makes the trace one-shot, so a second call
                        // returns null. If readText throws, the file is kept and null is returned.
                        f.delete()
                    }
                } catch (t: Throwable) {}
                result.success(trace)
            }
            "getSnapshot" -> {
                // 当前内存/窗口/FGS/通知/进程/电池优化/音频状态快照。各段独立 try,失败则跳过该段。
                val m = HashMap<String, Any?>()
                try {
                    val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val mi = ActivityManager.MemoryInfo()
                    am.getMemoryInfo(mi)
                    // Byte values are divided by 1048576 with integer division, so 3221225472
                    // bytes becomes 3072 MB and any remainder is dropped.
                    m["availMemMb"] = mi.availMem / (1024 * 1024)
                    m["totalMemMb"] = mi.totalMem / (1024 * 1024)
                    m["lowMemory"] = mi.lowMemory
                    m["thresholdMb"] = mi.threshold / (1024 * 1024)
                    // 本进程 PSS。
                    val pi = am.getProcessMemoryInfo(intArrayOf(android.os.Process.myPid()))
                    if (pi.isNotEmpty()) {
                        // Debug.MemoryInfo reports in KB, so only one division by 1024 is needed.
                        // For example, 153600 KB gives 150, and anything under 1024 KB gives 0.
                        m["selfPssMb"] = pi[0].totalPss / 1024       // 总 PSS(KB→MB)
                        m["selfPrivateDirtyMb"] = pi[0].totalPrivateDirty / 1024   // 私有脏页(KB→MB)
                        // 分类明细(summary.* 统计项):java/native/graphics/code/stack/私有 other/system。
                        m["memJavaMb"] = MainActivity.memoryStatMb(pi, "summary.java-heap")
                        // Each memoryStatMb call reads one named summary statistic from the same
                        // MemoryInfo array.
                        m["memNativeMb"] = MainActivity.memoryStatMb(pi, "summary.native-heap")
                        m["memGraphicsMb"] = MainActivity.memoryStatMb(pi, "summary.graphics")
                        m["memCodeMb"] = MainActivity.memoryStatMb(pi, "summary.code")
                        m["memStackMb"] = MainActivity.memoryStatMb(pi, "summary.stack")
                        m["memOtherMb"] = MainActivity.memoryStatMb(pi, "summary.private-other")   // 私有未分类
                        m["memSystemMb"] = MainActivity.memoryStatMb(pi, "summary.system")         // 系统
                    }
                } catch (t: Throwable) {}
                // If a call inside a block throws, keys already set in that block stay in the map
                // and the rest of that block is skipped.
                try {
                    // 分屏/画中画状态与窗口尺寸。
                    m["multiWindow"] = activity.isInMultiWindowMode
                    m["pip"] = activity.isInPictureInPictureMode
                    // The sizes are in pixels; before the first layout a view reports 0 for both.
                    m["winW"] = activity.window.decorView.width
                    m["winH"] = activity.window.decorView.height
                    // This lets the caller convert the pixel sizes to logical units.
                    m["density"] = activity.resources.displayMetrics.density.toDouble()
                } catch (t: Throwable) {}
                try {
                    // These values are read from LiveKeepAliveService's static fields, the same
                    // ones the mode 2 start branch sets on failure.
                    m["fgsActive"] = LiveKeepAliveService.running
                    m["fgsError"] = LiveKeepAliveService.lastError
                    m["fgsStarts"] = LiveKeepAliveService.startCount
                    m["fgsWakeLock"] = LiveKeepAliveService.wakeLockHeld
                    m["fgsMediaSession"] = LiveKeepAliveService.mediaSessionActive
                    // 通知总开关与保活通知通道状态。
                    m["notifEnabled"] = NotificationManagerCompat.from(activity).areNotificationsEnabled()
                    // Notification channels exist only from O on, so notifChannel is missing from
                    // the map on older devices.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        val ch = nm.getNotificationChannel(LiveKeepAliveService.CHANNEL_ID)
                        // absent=通道没建 / blocked=importance NONE(关了) / ok(importance)。
                        m["notifChannel"] = when {
                            // A null channel means none was ever created with CHANNEL_ID.
                            // IMPORTANCE_NONE means the channel was turned off, and any other
                            // level is shown as its number.
                            ch == null -> "absent"
                            ch.importance == NotificationManager.IMPORTANCE_NONE -> "blocked"
                            else -> "ok(${ch.importance})"
                        }
                    }
                } catch (t: Throwable) {}
                try {
                    // 本 app 各进程 PSS:procMem="进程名后缀=pssMb,..." / procTotalMb=总 PSS / procCount=进程数。
                    val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    // A null from the system is treated as no processes, and only processes with
                    // this app's uid are kept.
                    val procs = am.getRunningAppProcesses()?.filter { it.uid == android.os.Process.myUid() } ?: emptyList()
                    if (procs.isNotEmpty()) {
                        val pids = procs.map { it.pid }.toIntArray()
                        val mems = am.getProcessMemoryInfo(pids)
                        val sb = StringBuilder()
                        var total = 0
                        for (i in procs.indices) {
                            // The guard stops indexing past the returned memory array if it is
                            // shorter than the pid list.
                            if (i >= mems.size) break
                            val pssMb = mems[i].totalPss / 1024     // KB→MB
                            total += pssMb
                            // For a process named like "x:remote" this keeps "remote"; a name with
                            // no colon becomes "main". Two processes at 150 and 40 MB give
                            // "main=150,remote=40", with procTotalMb 190.
                            val short = procs[i].processName.substringAfter(':', "main")   // 无 ':' 的主进程记为 main
                            if (sb.isNotEmpty()) sb.append(",")
                            sb.append(short).append("=").append(pssMb)
                        }
                        m["procMem"] = sb.toString()
                        m["procTotalMb"] = total
                        // The count is the number of matching processes, even when the loop above
                        // stopped early.
                        m["procCount"] = procs.size
                    }
                } catch (t: Throwable) {}
                try {
                    // 是否已豁免电池优化。
                    val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    // Checks only this package's exemption; this is the same value the mode 1
                    // query returns.
                    m["battOk"] = pm.isIgnoringBatteryOptimizations(activity.packageName)
                } catch (t: Throwable) {}
                try {
                    // 音频状态与设备信息。
                    m.putAll(activity.audioDiag())
                    m["sdkInt"] = Build.VERSION.SDK_INT
                    m["manufacturer"] = Build.MANUFACTURER
                    m["model"] = Build.MODEL
                } catch (t: Throwable) {}
                // The snapshot is sent with whatever sections succeeded, and an empty map is
                // possible.
                result.success(m)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * The mode chooses the branch first; inside each branch, call.method picks the action.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (mode) {
            0 -> { // 深链拉取
                if (call.method == "getInitialLink") {
                    // Reading and then clearing makes the link one-shot, so a second call gets
                    // null until the activity stores a new one.
                    result.success(activity.pendingDeepLink)
                    activity.pendingDeepLink = null   // 一次性取用
                } else {
                    result.notImplemented()
                }
            }
            1 -> { // 电池优化豁免
                val ctx = activity
                when (call.method) {
                        "isIgnoringBatteryOptimizations" -> {
                            try {
                                val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                                result.success(pm.isIgnoringBatteryOptimizations(ctx.packageName))
                            } catch (e: Exception) {
                                // A failed check reports true, so a caller that prompts only when
                                // this is false will not prompt.
                                result.success(true)
                            }
                        }
                        "requestIgnoreBatteryOptimizations" -> {
                            // 弹系统"允许忽略电池优化"确认框(REQUEST 需 REQUEST_IGNORE_BATTERY_OPTIMIZATIONS 权限),失败则打开电池优化设置页。
                            try {
                                // The package: URI limits the system dialog to this app.
                                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                                ).apply { data = Uri.parse("package:" + ctx.packageName) }
                                ctx.startActivity(intent)
                                // True means a screen was opened, not that exemption was granted.
                                result.success(true)
                            } catch (e: Exception) {
                                try {
                                    // This fallback opens the general battery-optimization list,
                                    // where the user must find the app.
                                    ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                                    result.success(true)
                                } catch (e2: Exception) {
                                    result.success(false)
                                }
                            }
                        }
                    else -> result.notImplemented()
                }
            }
            // Start and stop are both sent as intents to LiveKeepAliveService, carrying the action
            // strings that name the command.
            2 -> { // 后台保活 FGS
                val ctx = activity
                when (call.method) {
                        "start" -> {
                            try {
                                val title = call.argument<String>("title")
                                val content = call.argument<String>("text")
                                val svc = Intent(ctx, LiveKeepAliveService::class.java)
                                svc.action = "com.prirerel.mobile.keepalive.START"
                                svc.putExtra("title", title)
                                svc.putExtra("text", content)
                                // From O on, a background-capable start must go through
                                // startForegroundService, and the service must then promote itself
                                // to the foreground.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    ctx.startForegroundService(svc)
                                } else {
                                    ctx.startService(svc)
                                }
                                // True only means the start intent was accepted; whether the
                                // service is running is reported by isForegroundActive.
                                result.success(true)
                            } catch (t: Throwable) {
                                // 启动被拒(如 Android 12+ 后台启动抛 ForegroundServiceStartNotAllowedException):记录原因并返回 false
                                LiveKeepAliveService.running = false
                                // The reason is stored as class name, a colon and the message, cut
                                // to 120 characters, so lastStartError can return it later.
                                LiveKeepAliveService.lastError = (t.javaClass.simpleName + ":" + (t.message ?: "")).take(120)
                                result.success(false)
                            }
                        }
                        "stop" -> {
                            try {
                                val svc = Intent(ctx, LiveKeepAliveService::class.java)
                                svc.action = "com.prirerel.mobile.keepalive.STOP"
                                // Stop is delivered as a start command carrying the STOP action,
                                // not as stopService.
                                ctx.startService(svc)
                                result.success(true)
                            } catch (e: Exception) {
                                result.success(false)
                            }
                        }
                        "isForegroundActive" -> result.success(LiveKeepAliveService.running)
                        "lastStartError" -> result.success(LiveKeepAliveService.lastError)   // 上次 start 失败原因
                        else -> result.notImplemented()
                }
            }
            // Every diagnostic method name is handled in the shared extended-call handler.
            3 -> handleExtendedCall(call, result)
            else -> { // 桌面快捷方式
            // Shortcut handling is the fallback for any mode value not listed above.
            when (call.method) {
                "isShortcutSupported" -> result.success(ShortcutManagerCompat.isRequestPinShortcutSupported(activity))
                "createShortcut" -> {
                    // Missing arguments fall back to the id "default", a fixed label and an empty
                    // tenant code.
                    val shortcutId: String = call.argument<String>("id") ?: "default"
                    val name: String = call.argument<String>("name") ?: "AI直播助手"
                    val iconUrl: String? = call.argument<String>("iconUrl")
                    val tenantCode: String = call.argument<String>("tenantCode") ?: ""

                    // This check runs before any work starts, so an unsupported launcher gets an
                    // error and no coroutine is launched.
                    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
                        result.error("NOT_SUPPORTED", "设备不支持添加桌面快捷方式", null)
                        return
                    }

                    // The icon download does network I/O, so the work runs on the IO dispatcher.
                    // Each reply is posted back on Main, because the Flutter channel result must
                    // be answered on the main thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            var iconCompat: IconCompat
                            // The launcher icon resource is used in three cases: an empty URL, a
                            // stream that does not decode to a bitmap, and any exception while
                            // loading.
                            if (!iconUrl.isNullOrEmpty()) {
                                try {
                                    val bitmap = URL(iconUrl).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                                    if (bitmap != null) {
                                        // The downloaded image is scaled to 192 by 192 with
                                        // filtering, whatever its size or aspect ratio.
                                        iconCompat = IconCompat.createWithBitmap(Bitmap.createScaledBitmap(bitmap, 192, 192, true))
                                    } else {
                                        iconCompat = IconCompat.createWithResource(activity, R.mipmap.ic_launcher)
                                    }
                                } catch (e: Exception) {
                                    iconCompat = IconCompat.createWithResource(activity, R.mipmap.ic_launcher)
                                }
                            } else {
                                iconCompat = IconCompat.createWithResource(activity, R.mipmap.ic_launcher)
                            }

                            // Opening the shortcut starts MainActivity with ACTION_VIEW. The
                            // tenant code and from_shortcut extras tell the activity how it was
                            // launched.
                            val shortcutIntent = Intent(activity, MainActivity::class.java).apply {
                                action = Intent.ACTION_VIEW
                                putExtra("tenant_code", tenantCode)
                                putExtra("from_shortcut", true)
                            }

                            val shortcut = ShortcutInfoCompat.Builder(activity, shortcutId)
                                .setShortLabel(name).setLongLabel(name).setIcon(iconCompat)
                                .setIntents(arrayOf(shortcutIntent)).build()

                            // The result is whether the pin request reached the launcher, not
                            // whether the user accepted it. The null callback means no
                            // confirmation is delivered later.
                            val success = ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null)
                            withContext(Dispatchers.Main) {
                                result.success(success)
                            }
                        } catch (e: Exception) {
                            withContext(Dispatchers.Main) {
                                result.error("ERROR", e.message, null)
                            }
                        }
                    }
                }
                "removeShortcut" -> {
                    // The same "default" fallback as createShortcut means a call without an id
                    // targets the default shortcut.
                    val shortcutId: String = call.argument<String>("id") ?: "default"
                    try {
                        // Only dynamic shortcuts with this id are removed; failures are sent to
                        // the caller as an ERROR channel error.
                        ShortcutManagerCompat.removeDynamicShortcuts(activity, listOf(shortcutId))
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("ERROR", e.message, null)
                    }
                }
                else -> result.notImplemented()
            }
        }
        }
    }
}

/*
 * Keeps the app alive during a live session as a foreground service that holds a partial wake
 * lock, an active media session and an ongoing notification. onStartCommand builds these in that
 * order. When it gets the STOP action, it tears them down instead. When the system restarts it
 * with a null intent, it checks a persisted dismissal flag and the saved live state before it may
 * relaunch the launcher activity, and relaunches are limited per 30-minute window. onTaskRemoved
 * and onDestroy release everything, and status is exposed through volatile companion fields.
 */
package com.prirerel.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings

class LiveKeepAliveService : Service() {
  /**
   * Kept across starts and reused while still held, so repeated starts do not acquire extra locks.
   */
  var wakeLock: PowerManager.WakeLock? = null
  var mediaSession: MediaSession? = null

  /**
   * Errors from deactivating or releasing are swallowed, but the field and the companion flag are
   * always cleared, so the next start builds a fresh session.
   */
  fun releaseMediaSession() {
    try {
      mediaSession?.apply {
        isActive = false
        release()
      }
    } catch (t: Throwable) { }
    mediaSession = null
    mediaSessionActive = false
  }

  /**
   * Releases only while held, so repeated calls or a lock that already timed out do nothing more;
   * the state is reset even if release throws.
   */
  fun releaseWakeLock() {
    try {
      if (wakeLock?.isHeld == true) {
        wakeLock?.release()
      }
    } catch (t: Throwable) { }
    wakeLock = null
    wakeLockHeld = false
  }

  // 记录用户是否主动划掉了应用；划掉后不再自动拉回前台。
  fun saveUserDismissed(dismissed: Boolean) {
    // Written asynchronously with apply, and failures are ignored, so the flag can keep its
    // previous value.
    try {
      getSharedPreferences("live_keepalive_relaunch", Context.MODE_PRIVATE)
        .edit().putBoolean("user_dismissed", dismissed).apply()
    } catch (t: Throwable) { }
  }

  // 判断本地持久化的直播状态是否处于直播中，且保存时间在 2 小时以内。
  fun isRecentLiveState(): Boolean {
    val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    // A missing key returns false before any JSON parsing.
    val state = prefs.getString("flutter.local_live_state", null) ?: return false
    return try {
      val json = org.json.JSONObject(state)
      if (!json.optBoolean("isLiving", false)) return false

      var tsStr = json.optString("savedAt", "")
      if (tsStr.isEmpty()) return false

      // No zone is set, so savedAt is read in the device's default zone, and DateFormat.parse
      // ignores any text after the seconds.
      val formatter = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
      val dotIndex = tsStr.indexOf('.')
      // Fractional seconds are cut at the first dot, so a value ending in ".123" parses on its
      // whole seconds.
      if (dotIndex != -1) {
        tsStr = tsStr.substring(0, dotIndex)
      }
      val parsedDate = formatter.parse(tsStr)

      if (parsedDate != null) {
        val nowMs = System.currentTimeMillis()
        val savedMs = parsedDate.time
        val diffMs = nowMs - savedMs
        val twoHoursMs = 2 * 60 * 60 * 1000L
        // A future timestamp (negative diff) or one older than 7,200,000 ms gives false; a value
        // saved 90 minutes ago gives 5,400,000 ms and passes.
        diffMs in 0..twoHoursMs
      } else {
        false
      }
    } catch (t: Throwable) {
      false
    }
  }

  /**
   * 启动前台保活：通知、唤醒锁与媒体会话。
   * 系统重启服务（intent 为空）时，按用户是否划掉及直播状态决定停止或尝试拉回前台。
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Counts every call, including STOP requests and system restarts.
    startCount += 1
    // Tears down without posting a notification, and START_NOT_STICKY keeps the system from
    // restarting the service.
    if (intent?.action == "com.prirerel.mobile.keepalive.STOP") {
      releaseWakeLock()
      releaseMediaSession()
      stopForeground(STOP_FOREGROUND_REMOVE)
      running = false
      stopSelf()
      return START_NOT_STICKY
    }

    // 有意图下发（非系统自动重启），重置「手动关闭」标记。
    if (intent != null) {
      saveUserDismissed(false)
    }

    // Defaults are used when the intent is null on a system restart or lacks these extras.
    val title = intent?.getStringExtra("title") ?: "AI直播运行中"
    val text = intent?.getStringExtra("text") ?: "正在直播，请保持应用在前台，勿手动清理"

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Channels exist only on Android 8.0 and later; one is created only when none exists yet.
      if (manager.getNotificationChannel(CHANNEL_ID) == null) {
        val channel = NotificationChannel(CHANNEL_ID, "直播保活", NotificationManager.IMPORTANCE_LOW)
        channel.setDescription("直播期间保持应用在后台运行的通知")
        manager.createNotificationChannel(channel)
      }
    }
    try {
      val currentWakeLock = wakeLock
      if (currentWakeLock?.isHeld == true) {
        wakeLockHeld = true
      } else {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val newWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ailive:live_keepalive").apply {
          // Not reference counted, so one release frees it however many acquires happened.
          setReferenceCounted(false)
          // The timeout is 12 h (43,200,000 ms); after that the system drops the lock even if the
          // service keeps running.
          acquire(12L * 60L * 60L * 1000L)
        }
        wakeLock = newWakeLock
        wakeLockHeld = newWakeLock.isHeld
      }
    } catch (t: Throwable) {
      // The wake lock is optional: its failure is only recorded and startup continues.
      wakeLockHeld = false
      lastError = "wakelock:${t.javaClass.simpleName}:${t.message ?: ""}".take(120)
    }

    try {
      // An existing session is reused; otherwise a new one is stored in the field before it is
      // configured.
      val session = mediaSession ?: MediaSession(this, "ailive_live_keepalive").apply {
        setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mediaSession = this
      }
      session.setMetadata(
        MediaMetadata.Builder()
          .putString(MediaMetadata.METADATA_KEY_TITLE, title)
          .putString(MediaMetadata.METADATA_KEY_ARTIST, text)
          .build()
      )
      // Reports a playing state with play, pause and stop actions, speed 1f and an unknown
      // position.
      session.setPlaybackState(
        PlaybackState.Builder()
          .setActions(
            PlaybackState.ACTION_PLAY or
              PlaybackState.ACTION_PAUSE or
              PlaybackState.ACTION_STOP or
              PlaybackState.ACTION_PLAY_PAUSE
          )
          .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
          .build()
      )
      session.isActive = true
      mediaSessionActive = true
    } catch (t: Throwable) {
      mediaSessionActive = false
      lastError = "mediasession:${t.javaClass.simpleName}:${t.message ?: ""}".take(120)
    }

    // Null when the package has no launcher activity; the notification then has no tap action.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val pendingIntent =
      launchIntent?.let {
        // PendingIntents need FLAG_IMMUTABLE or FLAG_MUTABLE on Android 12 and later;
        // FLAG_UPDATE_CURRENT refreshes an existing one with request code 0.
        PendingIntent.getActivity(
          this,
          0,
          it,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      }

    // Uses a platform icon when the app's icon resource id is 0.
    val smallIcon = applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_media_play

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Android 8.0 and later build on the keep-alive channel; older versions use the
      // channel-less constructor.
      Notification.Builder(this, CHANNEL_ID)
    } else {
      Notification.Builder(this)
    }
      .setContentTitle(title)
      .setContentText(text)
      .setSmallIcon(smallIcon)
      .setOngoing(true)
      .setCategory(Notification.CATEGORY_SERVICE)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .apply {
        pendingIntent?.let { setContentIntent(it) }
      }

    try {
      // Links the notification to the session token; if that fails, the plain notification is
      // kept.
      mediaSession?.sessionToken?.let {
        builder.setStyle(
          Notification.MediaStyle()
            .setMediaSession(it)
        )
      }
    } catch (t: Throwable) { }

    val notification = builder.build()
    try {
      // Android 10+ 走带类型的前台启动；失败时降级为普通 startForeground 重试。
      run foreground@{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          try {
            startForeground(20260801, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
          } catch (t: Throwable) {
            lastError = "typed:${t.javaClass.simpleName}:${t.message ?: ""}".take(90)
            // If this fallback throws as well, the outer catch runs and overwrites lastError.
            startForeground(20260801, notification)
            lastError = "$lastError|降级重试成功"
            running = true
            // 降级成功时保留 lastError 中的降级记录
            return@foreground
          }
        } else {
          startForeground(20260801, notification)
        }
        // Only the primary path clears lastError, which also wipes any wake lock or media session
        // error recorded above.
        running = true
        lastError = ""
      }
    } catch (t: Throwable) {
      // 前台启动失败：释放资源并停止服务。
      running = false
      lastError = "${t.javaClass.simpleName}:${t.message ?: ""}".take(120)
      // The notification never reached the foreground, so the wake lock and session are dropped to
      // avoid holding them in a background service.
      releaseWakeLock()
      releaseMediaSession()
      stopSelf()
      return START_NOT_STICKY
    }

    // 系统重启服务（intent 为空）时的处理。
    if (intent == null) {
      // 用户手动划掉后不再拉起
      var userDismissed = false
      try {
        // A failed read counts as not dismissed.
        userDismissed = getSharedPreferences("live_keepalive_relaunch", Context.MODE_PRIVATE)
          .getBoolean("user_dismissed", false)
      } catch (t: Throwable) { }

      // 用户已划掉或直播状态已过期：停止服务。
      if (userDismissed || !isRecentLiveState()) {
        releaseWakeLock()
        releaseMediaSession()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        return START_NOT_STICKY
      }

      var localDismissed = false
      try {
        // The flag and the live state are read again here, and both must still allow a relaunch.
        localDismissed = getSharedPreferences("live_keepalive_relaunch", Context.MODE_PRIVATE)
          .getBoolean("user_dismissed", false)
      } catch (t: Throwable) { }

      try {
        // Android 10 and later restrict activity starts from the background unless overlay
        // permission is granted; older versions always try.
        if (!localDismissed && isRecentLiveState() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(this))) {
          val prefs = getSharedPreferences("live_keepalive_relaunch", Context.MODE_PRIVATE)
          val now = System.currentTimeMillis()
          // An unset window start is 0, so the first relaunch always opens a new window.
          val windowStart = prefs.getLong("window_start", 0L)
          val count = prefs.getInt("count", 0)
          // 30 分钟窗口内最多拉起 3 次
          if (now - windowStart > 30 * 60 * 1000L) {
            prefs.edit().putLong("window_start", now).putInt("count", 1).apply()
          } else if (count < 3) {
            prefs.edit().putInt("count", count + 1).apply()
          } else {
            return START_STICKY
          }
          packageManager.getLaunchIntentForPackage(packageName)?.let {
            // A service has no task of its own, so NEW_TASK is required; SINGLE_TOP reuses the
            // activity if it is already on top.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(it)
          }
        }
      } catch (t: Throwable) { }
    }

    // Sticky, so the system may restart the service later with a null intent and enter the restart
    // branch above.
    return START_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // 典型：最近任务划掉应用
    saveUserDismissed(true)
    releaseWakeLock()
    releaseMediaSession()
    stopForeground(STOP_FOREGROUND_REMOVE)
    running = false
    stopSelf()
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    // Both helpers accept already-null fields, so this is fine after STOP or task removal.
    releaseWakeLock()
    releaseMediaSession()
    stopForeground(STOP_FOREGROUND_REMOVE)
    running = false
    super.onDestroy()
  }

  /**
   * Binding is not supported; the service is only started.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    /** 保活通知所在的通知渠道。 */
    const val CHANNEL_ID = "live_keepalive"

    /**
     * Set only after startForeground succeeds; cleared on STOP, on startup failure, on task
     * removal and on destroy.
     */
    @Volatile
    var running: Boolean = false

    /**
     * 最近一次启动过程中的异常信息。
     */
    @Volatile
    var lastError: String = ""

    /**
     * onStartCommand 被调用的次数。
     */
    @Volatile
    var startCount: Int = 0

    /**
     * 唤醒锁是否已持有。
     */
    @Volatile
    var wakeLockHeld: Boolean = false

    /**
     * 媒体会话是否已激活。
     */
    @Volatile
    var mediaSessionActive: Boolean = false
  }
}

/*
 * Runs a foreground service that shows a draggable floating window over other apps through
 * WindowManager, switching between an expanded panel with a scrolling event log and a small status
 * icon. onCreate builds the UI context and window manager. onStartCommand holds a wake lock and an
 * active media session, posts the foreground notification, then either refreshes an existing
 * window or builds and adds a new one. Snapshots arrive through applyState, or wait in the
 * companion's pending fields and are replayed once the window is added. teardownViews, stopOverlay
 * and onDestroy undo this setup.
 */
package com.prirerel.mobile.quyou

import actions.ButtonAction

import android.animation.ValueAnimator
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import callbacks.ServiceCallback
import core.RefreshTask
import latency.FrameLatencyLogger

import java.security.MessageDigest

import kotlin.math.max
import kotlin.math.min

import listeners.ToggleChangeListener

import app.notify.NotificationHelper

import app.overlay2.ClickHandler
import app.overlay2.DisplayChangeListener
import app.overlay2.DragTouchLayout
import app.overlay2.DragTouchListener
import app.overlay2.FrameTimingListener
import app.overlay2.InputPanelAction
import app.overlay2.LiveControlPanel
import app.overlay2.OverlayData
import app.overlay2.OverlayEvent
import app.overlay2.OverlayWindow
import app.overlay2.OverlayPermissionState
import app.overlay2.PendingEvent
import app.overlay2.RoundedOutlineProvider
import overlay.ScrollChangeListener
import app.overlay2.StatusIndicatorView
import app.overlay2.OverlayStyle.dpToPx
import app.overlay2.OverlayStyle.dpToPxFloat

/**
 * 悬浮小窗前台服务：托管 WindowManager 悬浮窗生命周期。
 *
 *  - 展开时显示控制面板 + 事件滚动区；收起时只显示状态图标。
 *  - 运行期间持有唤醒锁与媒体会话保活。
 */
class QyOverlayService : Service() {

    /**
     * Acquired in onStartCommand without reference counting, so one release in stopOverlay or
     * onDestroy frees it; the companion's wakeLockHeld mirrors whether it is held.
     */
    @JvmField var wakeLock: PowerManager.WakeLock? = null
    /**
     * Created on the first start and reused by later starts; its token is attached to the
     * foreground notification when present.
     */
    @JvmField var mediaSession: MediaSession? = null

    /**
     * Taken from uiContext in onCreate and lateinit; if onCreate fails first it stays unset, which
     * is why onStartCommand checks createFailed before touching any view.
     */
    lateinit var wm: WindowManager
    /**
     * Context that every overlay view is built with; it is either a window context or the service
     * itself.
     */
    lateinit var uiContext: Context
    /**
     * Set just before addView and cleared by teardownViews or when addView fails.
     */
    @JvmField var rootLayout: DragTouchLayout? = null
    /**
     * Closed on every minimize or expand and on teardown; applyState refreshes its availability
     * flags.
     */
    @JvmField var interjectWindow: OverlayWindow? = null
    @JvmField var panel: LiveControlPanel? = null

    /** 收起时显示的状态图标。 */
    @JvmField var bubbleView: StatusIndicatorView? = null

    /** 展开面板容器。 */
    @JvmField var expandedLayout: LinearLayout? = null

    /** 底部事件滚动区。 */
    @JvmField var scrollView: ScrollView? = null

    /** 事件流文本。 */
    @JvmField var messageView: TextView? = null

    /** 最近一次展示的事件键顺序。 */
    var lastEventKeys: List<String>? = null

    /** 仅当用户正在跟随底部时自动滚动。 */
    @JvmField var stickToBottom = true
    @JvmField var scrollPending = false

    /**
     * x and y are offsets from the top-left corner because gravity is TOP or START; the position
     * helpers edit them in place and updateLayout pushes them to WindowManager.
     */
    @JvmField var layoutParams: WindowManager.LayoutParams? = null
    /**
     * Chooses which size computeSize reports, so it must be set before any repositioning after a
     * minimize or expand.
     */
    @JvmField var minimized = false
    @JvmField var animator: ValueAnimator? = null
    /**
     * Set when onCreate fails; onStartCommand then stops the service instead of building the
     * window.
     */
    var createFailed = false

    /** 当前展示的事件列表。 */
    @JvmField var events: List<OverlayEvent> = emptyList()

    /** 事件哈希与接收时间记录。 */
    @JvmField val eventCache = FrameLatencyLogger { line -> Log.i("QyOverlayService", line) }

    /**
     * Schedules refreshTask and delivers the display-change callbacks registered in onCreate.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Picks the edge updateLayoutPosition snaps to; the window starts docked right.
     */
    @JvmField var dockedRight = true

    /** 最近一次刷新到的状态。 */
    @JvmField @Volatile var currentState: OverlayData = OverlayData()

    /**
     * Timings are recorded before currentState is replaced, then the interject window, panel,
     * event text and status icon are refreshed in that order; null views are skipped, so before
     * the window exists only the cache and currentState change.
     */
    fun applyState(state: OverlayData, receivedAt: Pair<Long, Long>) {
        cacheEvents(state, receivedAt)
        currentState = state
        interjectWindow?.let {
            it.interjectAvailable = state.interjectAvailable
            it.unavailableReason = state.interjectUnavailableReason
        }
        panel?.bindStats(state)
        updateEvents(state)
        bubbleView?.setLevel(state.statusLevel)
    }

    /**
     * 若事件键集合有变，重新将展示条目拼为文本；
     * 若用户正跟随底部，则滚到最新。集合未变时不重绘。
     */
    fun updateEvents(state: OverlayData) {
        val keys = state.events.map { it.eventId }
        // The lists are compared by event id and order only. A change to `describe()` under the
        // same ids does not redraw the text.
        if (lastEventKeys == keys) return
        // Returning before lastEventKeys is stored means a snapshot that arrives with no views is
        // drawn in full once the views exist.
        val sv = scrollView ?: return
        // Read before the text changes, so a user who scrolled up is not pulled to the bottom by
        // new events.
        val wasAtBottom = stickToBottom
        lastEventKeys = keys
        events = state.events
        messageView?.text = if (events.isEmpty()) {
            "暂无可展示的真实事件"
        } else {
            events.joinToString("\n") { it.describe() }
        }
        if (wasAtBottom) {
            // Posted so the scroll runs after the new text is laid out; scrolling at once would
            // use the old content height.
            sv.post { sv.fullScroll(View.FOCUS_DOWN) }
        }
    }

    /**
     * Posted one second after the window is added, removed by stopOverlay, and cleared with every
     * other message in onDestroy.
     */
    val refreshTask = RefreshTask(11, this)

    /**
     * Registered on mainHandler in onCreate and unregistered in onDestroy.
     */
    val displayListener = DisplayChangeListener(this)

    /**
     * Re-docks to the chosen edge, keeping y, then clamps. Example: safe bounds from 16 to 1064
     * horizontally and a width of 640 give x = 1064 - 640 = 424 docked right, or x = 16 docked
     * left.
     */
    fun updateLayoutPosition() {
        val params = layoutParams ?: return
        val visibleBounds = getSafeBounds()
        val size = computeSize()
        params.x = if (dockedRight) {
            visibleBounds.right - size.first
        } else {
            visibleBounds.left
        }
        clampPosition(params, visibleBounds, size)
        updateLayout()
    }

    /**
     * Installed as the root layout's callback when the window is built.
     */
    val windowCallback = ServiceCallback(28, this)

    fun clampPosition(
        params: WindowManager.LayoutParams,
        visibleBounds: Rect,
        size: Pair<Int, Int>
    ) {
        val minX = visibleBounds.left
        // Taking the max keeps maxX at least minX when the window is wider than the safe area, so
        // coerceIn gets a valid range and pins the window to the left edge instead of throwing.
        val maxX = max(minX, visibleBounds.right - size.first)
        params.x = params.x.coerceIn(minX, maxX)

        val screenH = getScreenSize().second
        // 纵向位置限制在屏幕高度的 8%～80% 之间，且不越出安全区。
        val topMin = max(visibleBounds.top, (screenH * 0.08f).toInt())
        // Example on a 2400 px screen with safe top 100, safe bottom 2300 and window height 704:
        // topMin = max(100, 192) = 192, topMax = max(192, min(1596, 1920)) = 1596, so y stays
        // between 192 and 1596.
        val topMax = max(
            topMin,
            min(visibleBounds.bottom - size.second, (screenH * 0.80f).toInt())
        )
        params.y = params.y.coerceIn(minOf(topMin, topMax), topMax)
    }

    /**
     * Both sizes include the root's 10 dp padding on each side. If dpToPx scales by 2, expanded
     * portrait is (300 + 20) by (332 + 20) dp = 640 by 704 px and minimized is (56 + 20) dp = 152
     * px square.
     */
    fun computeSize(): Pair<Int, Int> {
        val margin = dpToPx(uiContext, 10f) * 2
        return if (minimized) {
            val side = dpToPx(uiContext, 56f) + margin
            Pair(side, side)
        } else {
            val panelW = dpToPx(uiContext, getPanelWidthDp()) + margin
            val panelH = dpToPx(uiContext, 332f) + margin
            Pair(panelW, panelH)
        }
    }

    /**
     * On R and newer the UI context is a window context for the overlay type on the default
     * display; older releases, a missing display or any thrown error fall back to the service
     * itself, with the error kept in lastStatus.
     */
    fun createWindowContext(): Context {
        // Android 11+ 为悬浮窗创建 WindowContext 作为 UI 上下文。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return this
        return try {
            val manager = getSystemService(Context.DISPLAY_SERVICE) as android.hardware.display.DisplayManager
            val display = manager.getDisplay(Display.DEFAULT_DISPLAY) ?: return this
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // S added the overload that takes a display directly; on R the window context has
                // to be made from a display context.
                createWindowContext(
                    display,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    } else {
                        @Suppress("DEPRECATION")
                        WindowManager.LayoutParams.TYPE_PHONE
                    },
                    null
                )
            } else {
                @Suppress("DEPRECATION")
                createDisplayContext(display)
                    .createWindowContext(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        } else {
                            @Suppress("DEPRECATION")
                            WindowManager.LayoutParams.TYPE_PHONE
                        },
                        null
                    )
            }
        } catch (throwable: Throwable) {
            lastStatus = "windowContext:${throwable.javaClass.simpleName}"
            this
        }
    }

    /**
     * Returns early when no window is shown or the state is unchanged, so repeated calls do not
     * dispatch again. The flag and the event change before the view null checks, so they update
     * even if panel or bubble is missing.
     */
    fun setMinimized(value: Boolean) {
        if (!overlayShown) return
        if (minimized == value) return
        interjectWindow?.close()
        minimized = value
        OverlayPermissionState.dispatchEvent(value, "onOverlayMinimized")
        val panel = panel ?: return
        val bubble = bubbleView ?: return

        expandedLayout?.visibility = if (value) View.GONE else View.VISIBLE
        bubble.visibility = if (value) View.VISIBLE else View.GONE

        if (!value) {
            // 恢复展开时重新绑定当前状态。
            panel.bindStats(currentState)
        }

        // Only layout is requested; window x and y are not recomputed here.
        rootLayout?.post { rootLayout?.requestLayout() }
    }

    /**
     * Starts from the full screen, trims system bars and cutout, then insets every edge by 6 dp.
     * Example at density 2 on 1080 by 2400 with insets 0, 80, 0, 48: (0, 80, 1080, 2352) becomes
     * (12, 92, 1068, 2340).
     */
    fun getSafeBounds(): Rect {
        val screenSize = getScreenSize()
        val width = screenSize.first
        val height = screenSize.second
        val safeMargin = dpToPx(uiContext, 6f)
        val safeBounds = Rect(0, 0, width, height)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // If reading the insets throws, the bounds stay at the full screen and only the 6 dp
            // inset applies.
            runCatching {
                val insets = wm.currentWindowMetrics.windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )
                safeBounds.set(
                    insets.left,
                    insets.top,
                    width - insets.right,
                    height - insets.bottom
                )
            }
        } else {
            // Before R the platform status and navigation bar height dimens are read by name; a
            // missing id gives 0, so that edge is not trimmed, and left and right are never
            // trimmed on this path.
            val statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android")
            safeBounds.top = if (statusBarId > 0) resources.getDimensionPixelSize(statusBarId) else 0
            val navigationBarId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            safeBounds.bottom = height - if (navigationBarId > 0) resources.getDimensionPixelSize(navigationBarId) else 0
        }
        safeBounds.inset(safeMargin, safeMargin)
        return safeBounds
    }

    fun getPanelWidthDp(): Float {
        val screen = getScreenSize()
        // 横屏时面板宽 264dp，竖屏 300dp。
        return if (screen.first > screen.second) 264f else 300f
    }

    /** 对带正文的事件按 eventId 计算 SHA-256，首次出现时记录服务端创建时间与本地接收时间。 */
    fun cacheEvents(state: OverlayData, receivedAt: Pair<Long, Long>) {
        for (event in state.events) {
            // Events without a text preview are never timed.
            if (event.textPreview() == null) continue
            // A non-positive time is logged as unknown.
            val serverCreatedMs: Long? = if (event.timeMs > 0L) event.timeMs else null
            val receivedMs = receivedAt.first
            val receivedMonoNs = receivedAt.second
            val digest = MessageDigest.getInstance("SHA-256")
            // Hashing the id gives a 64-character lowercase hex key whatever the id's length.
            val hash = digest.digest(event.eventId.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            val seenHashes = eventCache.seenHashes
            // add returns false for a hash already seen, so each event is logged once although
            // every snapshot repeats it.
            if (seenHashes.add(hash)) {
                // The set is held to 1024 entries and the map to 120 by removing the element each
                // yields first after an insert; which element that is depends on the logger's
                // collection types.
                if (seenHashes.size > 1024) {
                    seenHashes.remove(seenHashes.first())
                }
                val timings = eventCache.pending
                timings[hash] = PendingEvent(serverCreatedMs, receivedMs, receivedMonoNs)
                if (timings.size > 120) {
                    timings.remove(timings.keys.first())
                }
                eventCache.log(
                    "event_hash=$hash server_created_ms=${serverCreatedMs ?: "unknown"}" +
                        " native_received_ms=$receivedMs native_received_mono_ns=$receivedMonoNs"
                )
            }
        }
    }

    /**
     * On R and newer the current window metrics bounds are used; earlier releases read the
     * display's real metrics, which include the system bars.
     */
    fun getScreenSize(): Pair<Int, Int> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.currentWindowMetrics.bounds
            Pair(bounds.width(), bounds.height())
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(metrics)
            Pair(metrics.widthPixels, metrics.heightPixels)
        }
    }

    /**
     * Resizes the expanded panel for the current orientation, then in a posted step re-docks the
     * window and realigns the interject window; it does nothing when no window is shown.
     */
    fun updateWidth() {
        if (!overlayShown) return
        val expandedLayout = expandedLayout ?: return
        val layoutParams = expandedLayout.layoutParams
        layoutParams.width = dpToPx(uiContext, getPanelWidthDp())
        expandedLayout.layoutParams = layoutParams
        rootLayout?.post {
            updateLayoutPosition()
            interjectWindow?.alignWithHost()
        }
    }

    /**
     * Removes the root and drops every view reference so the next start builds a fresh window;
     * lastEventKeys is reset so that window redraws its text. removeView is wrapped because
     * WindowManager throws for a view that is not attached.
     */
    fun teardownViews() {
        interjectWindow?.close()
        interjectWindow = null
        animator?.cancel()
        animator = null
        rootLayout?.let {
            runCatching { wm.removeView(it) }
        }
        rootLayout = null
        panel = null
        bubbleView = null
        layoutParams = null
        expandedLayout = null
        scrollView = null
        messageView = null
        events = emptyList()
        lastEventKeys = null
        stickToBottom = true
        overlayShown = false
    }

    /**
     * Clears queued companion state so a later start does not replay it, cancels the refresh task,
     * removes the window, releases the wake lock and media session, drops the notification and
     * stops the service.
     */
    fun stopOverlay() {
        pendingState = null
        pendingTimestamps = null
        pendingMinimized = null
        mainHandler.removeCallbacks(refreshTask)
        teardownViews()
        runCatching {
            wakeLock?.let { if (it.isHeld) it.release() }
        }
        wakeLock = null
        wakeLockHeld = false
        runCatching {
            mediaSession?.apply {
                isActive = false
                release()
            }
        }
        mediaSession = null
        mediaSessionActive = false
        foregroundStarted = false
        // STOP_FOREGROUND_REMOVE also removes the notification, not only the foreground status.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Rotation and other configuration changes resize the panel through updateWidth.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateWidth()
    }

    override fun onCreate() {
        super.onCreate()
        // Set before anything can fail, so instance is visible even when creation fails; any
        // failure below sets createFailed and records the cause in lastStatus.
        instance = this
        runCatching {
            uiContext = createWindowContext()
            wm = uiContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                runCatching {
                    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The channel is created only when the helper finds none, so an existing
                    // channel is not rebuilt.
                    if (NotificationHelper.getOverlayChannel(manager) == null) {
                        val channel: NotificationChannel = NotificationHelper.createOverlayChannel()
                        NotificationHelper.setOverlayChannelDescription(channel)
                        manager.createNotificationChannel(channel)
                    }
                }
            }
            val displayManager = getSystemService(Context.DISPLAY_SERVICE) as android.hardware.display.DisplayManager
            displayManager.registerDisplayListener(displayListener, mainHandler)
        }.onFailure {
            lastStatus = "onCreate:${it.javaClass.simpleName}:${it.message ?: ""}"
            createFailed = true
        }
    }

    override fun onDestroy() {
        // Drops every pending post on mainHandler, including refreshTask; the rest mirrors
        // stopOverlay, plus unregistering the display listener, and instance is cleared just
        // before super.
        mainHandler.removeCallbacksAndMessages(null)
        // 释放唤醒锁与媒体会话。
        runCatching {
            wakeLock?.let { if (it.isHeld) it.release() }
        }
        wakeLock = null
        wakeLockHeld = false
        runCatching { mediaSession?.apply { isActive = false; release() } }
        mediaSession = null
        mediaSessionActive = false
        runCatching {
            (getSystemService(Context.DISPLAY_SERVICE) as android.hardware.display.DisplayManager)
                .unregisterDisplayListener(displayListener)
        }
        teardownViews()
        instance = null
        foregroundStarted = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Even the hide action calls startForeground first; the platform expects a service started
        // with startForegroundService to do so even when it stops at once.
        if (intent?.action == ACTION_HIDE) {
            startForegroundNotification()
            stopOverlay()
            return START_NOT_STICKY
        }

        // 保活：持有 PARTIAL_WAKE_LOCK 与活动的媒体会话。
        runCatching {
            val held = wakeLock
            // A lock still held from an earlier start is reused; a new one is made only when none
            // exists or the last one lapsed.
            if (held == null || !held.isHeld) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ailive:quyou_overlay")
                wl.setReferenceCounted(false)
                // 12 × 60 × 60 × 1000 = 43,200,000 ms, after which the system drops the lock even
                // without a release.
                wl.acquire(12L * 60L * 60L * 1000L) // 12h
                wakeLock = wl
                wakeLockHeld = wl.isHeld
            } else {
                wakeLockHeld = true
            }
        }.onFailure {
            wakeLockHeld = false
            lastStatus = "wakelock:${it.javaClass.simpleName}:${it.message ?: ""}".take(120)
        }
        runCatching {
            // Later starts reuse the session and only refresh its metadata and playing state.
            val session = mediaSession ?: MediaSession(this, "quyou_overlay_keepalive").apply {
                setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
                mediaSession = this
            }
            session.setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, "趣友AI 直播运行中")
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "AI 主播正在播报")
                    .build()
            )
            session.setPlaybackState(
                PlaybackState.Builder()
                    .setActions(
                        PlaybackState.ACTION_PLAY_PAUSE
                            or PlaybackState.ACTION_PLAY
                            or PlaybackState.ACTION_PAUSE
                            or PlaybackState.ACTION_STOP
                    )
                    .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                    .build()
            )
            session.isActive = true
            mediaSessionActive = true
        }.onFailure {
            mediaSessionActive = false
            lastStatus = "mediasession:${it.javaClass.simpleName}:${it.message ?: ""}".take(120)
        }

        // Runs after the session exists so its token can go into the notification; on success it
        // clears lastStatus, overwriting any wake lock or media session message set above.
        startForegroundNotification()

        // Checked after the foreground call, so startForeground has been made before stopOverlay.
        if (createFailed) {
            stopOverlay()
            return START_NOT_STICKY
        }

        // Window already up: replay a queued snapshot with its saved timestamps, or the current
        // wall and monotonic time, then expand. The event is dispatched again because
        // setMinimized(false) sends nothing if the window was already expanded.
        if (overlayShown) {
            pendingState?.let { state ->
                val timestamps = pendingTimestamps ?: Pair(
                    System.currentTimeMillis(),
                    System.nanoTime()
                )
                applyState(state, timestamps)
                pendingState = null
                pendingTimestamps = null
            }
            setMinimized(false)
            OverlayPermissionState.dispatchEvent(false, "onOverlayMinimized")
            return START_NOT_STICKY
        }

        // Without the overlay permission addView cannot succeed, so the service stops before
        // building views.
        if (!Settings.canDrawOverlays(this)) {
            lastStatus = "no SYSTEM_ALERT_WINDOW permission"
            stopSelf()
            return START_NOT_STICKY
        }

        // NOT_FOCUSABLE leaves keys with the app beneath, NOT_TOUCH_MODAL passes outside touches
        // to it, and TOP or START gravity makes x and y top-left offsets as the position helpers
        // assume.
        val params = WindowManager.LayoutParams().apply {
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_PHONE
            }
            format = PixelFormat.TRANSLUCENT
            this.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            gravity = Gravity.TOP or Gravity.START
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Lets the window reach into a short-edge cutout; on R and newer getSafeBounds
                // keeps it out of the cutout insets.
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        layoutParams = params

        val root = DragTouchLayout(uiContext).apply {
            // 为圆角面板预留透明边距。
            val padding = dpToPx(uiContext, 10f)
            // This padding is the 10 dp margin computeSize adds on each side.
            setPadding(padding, padding, padding, padding)
            clipToPadding = false
            clipChildren = false
        }
        val livePanel = LiveControlPanel(uiContext).apply {
            setOnClose(InputPanelAction(this@QyOverlayService, 0))
            setOnInterject(InputPanelAction(this@QyOverlayService, 1))
            setOnReconnectDanmaku(ButtonAction(2))
            setOnTogglePause(ButtonAction(3))
            setOnMinimize(InputPanelAction(this@QyOverlayService, 2))
            setOnToggleDanmaku(ToggleChangeListener(2, this@QyOverlayService))
        }

        // 收起态的状态图标。
        val bubble = StatusIndicatorView(uiContext).apply {
            setOnClickListener(ClickHandler(1, this@QyOverlayService))
        }

        val messageText = TextView(uiContext).apply {
            setTextColor(0xFFCCCCCC.toInt())
            textSize = 11f
            // Padding here is in raw pixels, not dp.
            setPadding(8, 4, 8, 4)
        }

        val scrollableMessages = ScrollView(uiContext).apply {
            addView(messageText)
        }

        // Hidden at first; a click hides it, resumes following the bottom and scrolls down after
        // layout.
        val returnButton = TextView(uiContext).apply {
            text = "回到最新"
            setTextColor(0xFF00FFFF.toInt())
            visibility = View.GONE
            setOnClickListener {
                visibility = View.GONE
                stickToBottom = true
                scrollableMessages.post { scrollableMessages.fullScroll(View.FOCUS_DOWN) }
            }
        }

        scrollableMessages.setOnTouchListener(DragTouchListener(this))

        scrollableMessages.setOnScrollChangeListener(ScrollChangeListener(this, messageText, scrollableMessages, returnButton))

        val expanded = LinearLayout(uiContext).apply {
            orientation = LinearLayout.VERTICAL
            val radius = dpToPxFloat(uiContext, 28f)
            background = GradientDrawable().apply {
                cornerRadius = radius
                setColor(Color.rgb(23, 33, 44))
            }
            outlineProvider = RoundedOutlineProvider(radius)
            // Clipping to the rounded outline keeps the children inside the 28 dp corners; the
            // background alone would not clip them.
            clipToOutline = true
        }
        // 202 dp panel + 22 dp button + 108 dp log = 332 dp, the height computeSize and the root
        // child use.
        expanded.addView(
            livePanel,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(uiContext, 202f)
            )
        )
        expanded.addView(
            returnButton,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(uiContext, 22f)
            )
        )
        expanded.addView(
            scrollableMessages,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(uiContext, 108f)
            )
        )
        // These references let updateEvents, setMinimized and updateWidth reach the views later.
        this.expandedLayout = expanded
        scrollView = scrollableMessages
        messageView = messageText

        val frameTimingListener = FrameTimingListener(this)
        messageText.viewTreeObserver.addOnDrawListener(frameTimingListener)
        // Expanded panel and icon share the frame; visibility decides which one shows.
        root.addView(
            expanded,
            FrameLayout.LayoutParams(
                dpToPx(uiContext, getPanelWidthDp()),
                dpToPx(uiContext, 332f)
            )
        )
        root.addView(
            bubble,
            FrameLayout.LayoutParams(
                dpToPx(uiContext, 56f),
                dpToPx(uiContext, 56f)
            )
        )
        root.callback = windowCallback

        rootLayout = root
        panel = livePanel
        bubbleView = bubble
        minimized = false
        // Starts expanded; pendingMinimized below may change this.
        bubble.visibility = View.GONE

        // The return inside onFailure leaves onStartCommand itself, since onFailure is inline.
        runCatching {
            wm.addView(root, params)
        }.onFailure {
            lastStatus = "addView:${it.javaClass.simpleName}"
            rootLayout = null
            panel = null
            bubbleView = null
            stopSelf()
            return START_NOT_STICKY
        }
        // Set only after addView succeeds, so setMinimized and updateWidth act only on an attached
        // window.
        overlayShown = true
        OverlayPermissionState.dispatchEvent(false, "onOverlayMinimized")

        // 若状态快照早于视图创建到达，在视图首次创建后重放一次。
        pendingState?.let {
            currentState = it
            val timestamps = pendingTimestamps ?: Pair(
                System.currentTimeMillis(),
                System.nanoTime()
            )
            // Only the cache and currentState change here; the three bind calls below then draw
            // whichever state is current, replayed or not.
            cacheEvents(it, timestamps)
            pendingState = null
            pendingTimestamps = null
        }
        livePanel.bindStats(currentState)
        updateEvents(currentState)
        bubble.setLevel(currentState.statusLevel)

        // 视图就绪后应用挂起的收起状态。
        pendingMinimized?.let {
            pendingMinimized = null
            // Works only now, because setMinimized returns early while overlayShown is false.
            setMinimized(it)
        }

        // Runs after the root is attached; docks the window with computeSize, which reflects any
        // minimize applied above, and asks both children for another layout pass.
        root.post {
            updateLayoutPosition()
            expandedLayout?.let { content ->
                (content.layoutParams as FrameLayout.LayoutParams).let { layout ->
                    content.layoutParams = layout
                    content.requestLayout()
                }
            }
            bubbleView?.let { icon ->
                (icon.layoutParams as FrameLayout.LayoutParams).let {
                    icon.layoutParams = it
                    icon.requestLayout()
                }
            }
        }

        // 1 秒后启动刷新任务。
        mainHandler.removeCallbacks(refreshTask)
        // Removing first keeps at most one pending post of refreshTask when onStartCommand runs
        // again.
        mainHandler.postDelayed(refreshTask, 1_000)
        return START_NOT_STICKY
    }

    /**
     * Swiping the app's task away stops the window and the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        stopOverlay()
        super.onTaskRemoved(rootIntent)
    }

    /** Keeps the current position inside the safe area, as after a display change. */
    fun clampToScreen() {
        val params = layoutParams ?: return
        // Unlike updateLayoutPosition, x is not re-docked; it moves only if it falls outside the
        // new bounds.
        clampPosition(params, getSafeBounds(), computeSize())
        updateLayout()
    }

    /**
     * Does nothing without root or params, and errors from updateViewLayout, such as a detached
     * view, are swallowed.
     */
    fun updateLayout() {
        val root = rootLayout ?: return
        val params = layoutParams ?: return
        runCatching { wm.updateViewLayout(root, params) }
    }

    /**
     * Builds the ongoing notification, which opens the launcher activity when the package has one,
     * and promotes the service. On Q and newer it tries the media playback type first; if that
     * throws, it retries untyped and keeps the error plus a retry note in lastStatus.
     */
    fun startForegroundNotification() {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pending = if (launchIntent != null) {
            PendingIntent.getActivity(this, 1, launchIntent, pendingFlags)
        } else {
            null
        }
        // applicationInfo.icon is 0 when no icon is set, so a platform icon stands in.
        val iconRes = applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_media_play
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createOverlayNotification(this)
        } else {
            Notification.Builder(this)
        }
        builder
            .setContentTitle("趣友AI 悬浮窗运行中")
            .setContentText("直播数据小窗已开启，点按回到 App")
            .setSmallIcon(iconRes)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
        if (pending != null) {
            builder.setContentIntent(pending)
        }
        // 将媒体会话 token 绑定到通知样式（若有）。
        runCatching {
            val token = mediaSession?.sessionToken
            if (token != null) {
                builder.setStyle(Notification.MediaStyle().setMediaSession(token))
            }
        }
        val notification = builder.build()
        // 带类型启动前台服务失败时，降级为普通 startForeground 重试。
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                } catch (throwable: Throwable) {
                    // The typed error, cut to 90 characters, is kept; the early return skips the
                    // clear of lastStatus that follows a typed success.
                    lastStatus = "typed:${throwable.javaClass.simpleName}:${throwable.message.orEmpty()}".take(90)
                    startForeground(NOTIFICATION_ID, notification)
                    lastStatus += "|降级重试成功"
                    foregroundStarted = true
                    return
                }
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            foregroundStarted = true
            lastStatus = ""
        } catch (throwable: Throwable) {
            // Reached when the untyped retry or the pre-Q call throws; the message is cut to 120
            // characters.
            foregroundStarted = false
            lastStatus = "${throwable.javaClass.simpleName}:${throwable.message.orEmpty()}".take(120)
        }
    }

    /**
     * Binding is refused; the companion fields hold the status visible outside the instance.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Volatile makes writes to these fields visible across threads; pendingTimestamps and
     * pendingMinimized are not volatile.
     */
    companion object {
        /**
         * Intent action that makes onStartCommand stop the overlay and the service.
         */
        const val ACTION_HIDE = "com.prirerel.mobile.quyou.action.HIDE"
        const val NOTIFICATION_ID = 20260922

        /**
         * Set in onCreate and cleared in onDestroy.
         */
        @JvmField @Volatile var instance: QyOverlayService? = null
        @JvmField @Volatile var overlayShown = false
        @JvmField @Volatile var foregroundStarted = false
        @JvmField @Volatile var lastStatus: String = ""
        @JvmField @Volatile var wakeLockHeld = false
        @JvmField @Volatile var mediaSessionActive = false
        /**
         * Held until a window exists; onStartCommand replays and clears it and stopOverlay
         * discards it. pendingTimestamps pairs wall-clock milliseconds with monotonic nanoseconds,
         * the order of the currentTimeMillis and nanoTime fallback.
         */
        @JvmField @Volatile var pendingState: OverlayData? = null
        @JvmField var pendingTimestamps: Pair<Long, Long>? = null
        /**
         * Applied once after the window is added, then cleared.
         */
        @JvmField var pendingMinimized: Boolean? = null
    }
}

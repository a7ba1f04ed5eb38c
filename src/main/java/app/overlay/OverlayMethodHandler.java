/*
 * Serves the Flutter method channel for the floating overlay by switching on the call name. Calls
 * open the permission screens, report permission and service state, start or stop the overlay
 * service, move the host task to the back, and push the minimized flag, merged state snapshots and
 * interject replies into the service. Shared state lives in static fields: OverlayPermissionState
 * holds the app context, main handler and activity reference, and QyOverlayService holds the
 * running instance, its flags, last status and pending values. When a service instance exists,
 * updates are posted to its main handler; otherwise they are parked in the pending fields for a
 * later instance.
 */
package app.overlay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import com.prirerel.mobile.quyou.QyOverlayService;

import app.focus.FocusCheck;
import app.notify.NumberParser;
import app.overlay2.EventKind;
import app.overlay2.OverlayConnectionStatus;
import app.overlay2.OverlayController;
import app.overlay2.OverlayData;
import app.overlay2.OverlayEvent;
import app.overlay2.OverlayPermissionState;
import app.overlay2.QyEventParseStats;
import app.overlay2.StartOverlayTask;
import app.prefs.PrefsSupport;
import app.runnable.OverlayRunnable;
import app.runnable.OverlayStateRunnable;

import java.lang.ref.Reference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.RandomAccess;
import java.util.TimeZone;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * 处理 Flutter 方法通道中与悬浮窗相关的调用。
 */
public final class OverlayMethodHandler implements FocusCheck, MethodChannel.MethodCallHandler {

    /**
     * Meets the FocusCheck contract with View.hasFocus, which is true when the view itself or any
     * of its descendants holds focus.
     */
    @Override
    public boolean isViewFocused(View view) {
        return view.hasFocus();
    }

    /**
     * Dispatches one channel call. Each handled branch except showOverlay answers the result
     * before it leaves the switch. showOverlay hands the result to a posted StartOverlayTask when
     * the service start succeeds. Names that match no case fall to notImplemented.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Read up front, but only the showOverlay branch uses it, to post its startup task.
        Handler mainHandler = OverlayPermissionState.mainHandler;
        String method = call.method;
        Object arguments = call.arguments;
        // Without the stored application context nothing here can run. Every call, including an
        // unknown name, is then answered with null instead of reaching the switch.
        Context context = OverlayPermissionState.appContext;
        if (context == null) {
            result.success(null);
            return;
        }

        switch (method) {
                    // Opens the system screen where the user allows this package to draw over
                    // other apps. The answer is null at once and says nothing about what the user
                    // chose there.
                    case "openOverlaySettings": {
                        Intent intent = new Intent(
                                "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                Uri.parse("package:" + context.getPackageName())
                        );
                        OverlayPermissionState.startActivitySafely(context, intent);
                        result.success(null);
                        break;
                    }

                    case "openNotificationSettings": {
                        // The activity comes from a stored Reference. When that Reference is
                        // absent or already cleared, activity stays null and the runtime dialog
                        // path below is skipped.
                        Reference<?> activityRef = OverlayPermissionState.activityRef;
                        Activity activity = activityRef == null ? null : (Activity) activityRef.get();
                        // The runtime notification permission only exists from API 33. The dialog
                        // also needs a live activity, and it is skipped when the permission is
                        // already granted, which leads straight to the settings screen.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                && activity != null
                                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            // A private preferences file remembers whether the permission was ever
                            // requested, so the choice survives restarts.
                            SharedPreferences prefs = context.getSharedPreferences(
                                    "quyou_overlay",
                                    Context.MODE_PRIVATE
                            );
                            boolean shouldShowRationale = activity.shouldShowRequestPermissionRationale(
                                    Manifest.permission.POST_NOTIFICATIONS
                            );
                            // On Android, shouldShowRequestPermissionRationale is false both
                            // before the first request and after a permanent denial, and the
                            // stored flag separates these cases. The dialog is requested when a
                            // rationale is due or when it was never asked. In the remaining case
                            // the user is sent to settings, because a new request would show no
                            // dialog.
                            boolean asked = prefs.getBoolean("asked_post_notifications", false);
                            if (shouldShowRationale || !asked) {
                                // The flag is written before the request, so a later call after a
                                // permanent denial takes the settings route. apply writes
                                // asynchronously and does not block this thread.
                                prefs.edit().putBoolean("asked_post_notifications", true).apply();
                                // If requestPermissions throws, the empty catch swallows the error
                                // and control falls through to opening the settings screen below.
                                try {
                                    // The grant outcome arrives in the activity's permission
                                    // callback, not here. The channel is answered with null as
                                    // soon as the request is made.
                                    activity.requestPermissions(
                                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                            20260922
                                    );
                                    result.success(null);
                                    // Leaving the switch here keeps the settings screen from
                                    // opening on top of the dialog.
                                    break;
                                } catch (Throwable ignored) {
                                }
                            }
                        }

                        Intent intent;
                        // From API 26 there is a per-app notification settings screen selected by
                        // the package extra. Older versions get the general app details page,
                        // addressed by a package URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                        } else {
                            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:" + context.getPackageName()));
                        }
                        OverlayPermissionState.startActivitySafely(context, intent);
                        result.success(null);
                        break;
                    }

                    case "isOverlayPermissionGranted":
                        // Answers a Boolean straight from the system check each time. Nothing is
                        // cached.
                        result.success(Settings.canDrawOverlays(context));
                        break;

                    case "isNotificationPermissionGranted":
                        result.success(OverlayPermissionState.areNotificationsAllowed(context));
                        break;

                    // Without the overlay permission the answer is false at once, and no service
                    // start is attempted.
                    case "showOverlay":
                        if (!Settings.canDrawOverlays(context)) {
                            result.success(false);
                        } else {
                            try {
                                // An explicit intent carries the SHOW action to the overlay
                                // service.
                                Intent intent = new Intent(context, QyOverlayService.class)
                                        .setAction("com.prirerel.mobile.quyou.action.SHOW");
                                // From API 26, startForegroundService is the start call for a
                                // service meant to run in the foreground. The service must then
                                // call startForeground within a short system limit.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    context.startForegroundService(intent);
                                } else {
                                    context.startService(intent);
                                }
                                // The channel answer is deferred. StartOverlayTask receives the
                                // result, the context and a deadline 3000 ms ahead on the uptime
                                // clock, which is the clock Handler timing uses. For example,
                                // uptime 10000 gives a deadline of 13000. This branch never
                                // answers the result itself on the success path.
                                long deadline = SystemClock.uptimeMillis() + 3000L;
                                StartOverlayTask task = new StartOverlayTask(result, deadline, context);
                                mainHandler.post(task);
                            } catch (Throwable t) {
                                // When starting the service throws, the foreground flag is cleared
                                // and a short status is recorded for overlayDiagnostics. The
                                // status is the exception's simple class name, a colon and the
                                // message, capped at 120 characters. A null message leaves just
                                // the name and colon, such as "SecurityException:". The caller
                                // gets false.
                                QyOverlayService.foregroundStarted = false;
                                String raw = t.getClass().getSimpleName() + ":"
                                        + (t.getMessage() == null ? "" : t.getMessage());
                                QyOverlayService.lastStatus = StringsKt.take(raw, 120);
                                result.success(false);
                            }
                        }
                        break;

                    case "overlayDiagnostics":
                        // Builds a snapshot of the service's static flags and both permission
                        // checks, read at call time. lastStartError exposes the same lastStatus
                        // that the showOverlay failure path writes.
                        result.success(MapsKt.mapOf(
                                new Pair<>("isShowing", QyOverlayService.overlayShown),
                                new Pair<>("foregroundActive", QyOverlayService.foregroundStarted),
                                new Pair<>("lastStartError", QyOverlayService.lastStatus),
                                new Pair<>("wakeLockHeld", QyOverlayService.wakeLockHeld),
                                new Pair<>("mediaSessionActive", QyOverlayService.mediaSessionActive),
                                new Pair<>("overlayGranted", Settings.canDrawOverlays(context)),
                                new Pair<>("notificationGranted", OverlayPermissionState.areNotificationsAllowed(context))
                        ));
                        break;

                    case "hideOverlay":
                        // Stopping is delegated to OverlayController. The call answers null
                        // without waiting for the service to go away.
                        OverlayController.stopOverlay(context);
                        result.success(null);
                        break;

                    case "moveAppToBackground": {
                        // Moves the whole host task to the back only while the overlay is shown
                        // and its foreground flag is set, so the host is hidden only while the
                        // overlay stays up. A missing or finishing activity is refused. The checks
                        // short-circuit, so moveTaskToBack runs only when all of them pass. Its
                        // return value is the answer.
                        Reference<?> activityRef = OverlayPermissionState.activityRef;
                        Activity activity = activityRef == null ? null : (Activity) activityRef.get();
                        boolean moved = QyOverlayService.overlayShown
                                && QyOverlayService.foregroundStarted
                                && activity != null
                                && !activity.isFinishing()
                                && activity.moveTaskToBack(true);
                        result.success(moved);
                        break;
                    }

                    case "minimizeHost": {
                        // Same gate as moveAppToBackground, without the isFinishing check. With
                        // nonRoot true, moveTaskToBack moves the task even when this activity is
                        // not its root.
                        Reference<?> activityRef = OverlayPermissionState.activityRef;
                        Activity activity = activityRef == null ? null : (Activity) activityRef.get();
                        boolean minimized = QyOverlayService.overlayShown
                                && QyOverlayService.foregroundStarted
                                && activity != null
                                && activity.moveTaskToBack(true);
                        result.success(minimized);
                        break;
                    }

                    case "setOverlayMinimized": {
                        // Only an argument equal to Boolean.TRUE means minimized. Null, false or
                        // any other type count as false.
                        boolean minimized = Intrinsics.areEqual(arguments, Boolean.TRUE);
                        QyOverlayService service = QyOverlayService.instance;
                        // With no service instance, or with its overlay not shown, the flag is
                        // stored in pendingMinimized instead of being applied. Otherwise it is
                        // posted to the service's own main handler so the change runs on that
                        // thread.
                        if (service == null || !QyOverlayService.overlayShown) {
                            QyOverlayService.pendingMinimized = minimized;
                        } else {
                            service.mainHandler
                                    .post(new OverlayRunnable(service, minimized, 1));
                        }
                        result.success(null);
                        break;
                    }

                    case "updateOverlayData": {
                        // Merges a partial payload over a base state. For each key present in the
                        // map, its value wins even when it is null or of the wrong type. Absent
                        // keys keep the base value. Arguments that are not a map leave data null.
                        Map<?, ?> data = arguments instanceof Map<?, ?> map
                                ? map
                                : null;
                        QyOverlayService service = QyOverlayService.instance;
                        // The base is the live service's currentState, then pendingState, then a
                        // default OverlayData. Updates sent before any service exists therefore
                        // build on each other through pendingState.
                        OverlayData state = service == null ? null : service.currentState;
                        if (state == null) {
                            state = QyOverlayService.pendingState;
                            if (state == null) {
                                state = new OverlayData();
                            }
                        }
                        final OverlayData next;
                        // A payload that is not a map re-sends the base state unchanged. It is
                        // still stamped and delivered below.
                        if (data == null) {
                            next = state;
                        } else {
                            // danmakuConnected has three states: true, false or null. A present
                            // value that is not a Boolean becomes null, which the inference below
                            // treats as connecting unless the text says otherwise.
                            Object connectedValue = data.containsKey("danmakuConnected")
                                    ? data.get("danmakuConnected")
                                    : state.danmakuConnected;
                            Boolean danmakuConnected = connectedValue instanceof Boolean
                                    ? (Boolean) connectedValue
                                    : null;
                            String statusText;
                            // A present statusText that is not a string clears the text to empty
                            // instead of keeping the old one.
                            if (data.containsKey("statusText")) {
                                Object statusTextValue = data.get("statusText");
                                statusText = statusTextValue instanceof String
                                        ? (String) statusTextValue
                                        : null;
                                if (statusText == null) {
                                    statusText = "";
                                }
                            } else {
                                statusText = state.statusText;
                            }
                            // 仅当载荷带有 events 时才替换事件列表，否则沿用当前状态
                            Pair<List<OverlayEvent>, QyEventParseStats> parsedEvents;
                            if (data.containsKey("events")) {
                                Object eventsValue = data.get("events");
                                List<?> events = eventsValue instanceof List<?>
                                        ? (List<?>) eventsValue
                                        : null;
                                // A present events key whose value is not a list clears the event
                                // list. The cleared list is paired with a stats object built from
                                // fixed arguments.
                                if (events == null) {
                                    parsedEvents = new Pair<>(
                                            CollectionsKt.<OverlayEvent>emptyList(),
                                            new QyEventParseStats(1, 31)
                                    );
                                } else {
                                    // 只取最后 120 条
                                    int size = events.size();
                                    List<?> recentEvents;
                                    // The tail is cut before parsing, so every count below refers
                                    // to the kept window, not to the whole payload. For example,
                                    // 150 entries keep indices 30 through 149, and 120 or fewer
                                    // are copied whole.
                                    if (120 >= size) {
                                        recentEvents = CollectionsKt.toList(events);
                                    } else {
                                        ArrayList<Object> tail = new ArrayList<>(120);
                                        // Random-access lists are indexed directly. Other lists
                                        // are walked with one iterator that starts at size minus
                                        // 120, so no positional lookup is repeated.
                                        if (events instanceof RandomAccess) {
                                            for (int index = size - 120; index < size; index++) {
                                                tail.add(events.get(index));
                                            }
                                        } else {
                                            Iterator<?> iterator = events.listIterator(size - 120);
                                            while (iterator.hasNext()) {
                                                tail.add(iterator.next());
                                            }
                                        }
                                        recentEvents = tail;
                                    }
                                    ArrayList<OverlayEvent> parsedList = new ArrayList<>(recentEvents.size());
                                    // Each dropped entry raises exactly one of these four
                                    // counters: not a map, unknown kind, missing id, or missing
                                    // legacy time. Duplicates removed later raise none of them.
                                    int unknownKindCount = 0;
                                    int missingIdCount = 0;
                                    int missingTimeCount = 0;
                                    int invalidEntryCount = 0;
                                    for (Object item : recentEvents) {
                                        Map<?, ?> entry = item instanceof Map<?, ?>
                                                ? (Map<?, ?>) item
                                                : null;
                                        if (entry == null) {
                                            invalidEntryCount++;
                                            continue;
                                        }
                                        // The presence of a kind key selects the newer entry
                                        // format, even when its value is null. Maps without that
                                        // key fall through to the legacy branch further down.
                                        if (entry.containsKey("kind")) {
                                            Object kindValue = entry.get("kind");
                                            String kindText = kindValue instanceof String
                                                    ? (String) kindValue
                                                    : null;
                                            // The kind is trimmed and lowercased with Locale.ROOT,
                                            // so " Like " matches like and locale-specific case
                                            // rules cannot change the letters.
                                            String normalizedKind = kindText == null
                                                    ? null
                                                    : StringsKt.trim(kindText).toString()
                                                            .toLowerCase(Locale.ROOT);
                                            EventKind kind = null;
                                            if (normalizedKind != null) {
                                                switch (normalizedKind) {
                                                    case "like":
                                                        kind = EventKind.LIKE;
                                                        break;
                                                    case "enter":
                                                        kind = EventKind.ENTER;
                                                        break;
                                                    case "reply":
                                                        kind = EventKind.REPLY;
                                                        break;
                                                    case "time_report":
                                                        kind = EventKind.TIME_REPORT;
                                                        break;
                                                    case "comment":
                                                        kind = EventKind.COMMENT;
                                                        break;
                                                    case "segment":
                                                        kind = EventKind.SEGMENT;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            // A non-string, null or unlisted kind drops the entry
                                            // as unknown. There is no fallback to the legacy
                                            // fields.
                                            if (kind == null) {
                                                unknownKindCount++;
                                                continue;
                                            }
                                            Object eventIdValue = entry.get("eventId");
                                            String eventIdText = eventIdValue instanceof String
                                                    ? (String) eventIdValue
                                                    : null;
                                            // The id is cut to 100 characters before the blank
                                            // check. A blank, missing or non-string id drops the
                                            // entry and counts as a missing id.
                                            String eventId = eventIdText == null
                                                    ? null
                                                    : StringsKt.take(eventIdText, 100);
                                            if (eventId != null && StringsKt.isBlank(eventId)) {
                                                eventId = null;
                                            }
                                            if (eventId == null) {
                                                missingIdCount++;
                                                continue;
                                            }
                                            // time 可以是数字、数字字符串或 UTC ISO-8601 字符串
                                            Object timeValue = entry.get("time");
                                            long time;
                                            // Numbers are truncated to long, so a Double of 1.9
                                            // gives 1. A missing time, other type or unparseable
                                            // string leaves 0 instead of dropping the entry.
                                            // Entries in this format therefore never raise
                                            // missingTimeCount.
                                            if (timeValue instanceof Number) {
                                                time = ((Number) timeValue).longValue();
                                            } else {
                                                time = 0L;
                                                if (timeValue instanceof String) {
                                                    String timeText = (String) timeValue;
                                                    // A trimmed numeric string such as " 123 " is taken
                                                    // as the time before any date pattern is tried.
                                                    Long parsedTime = StringsKt.toLongOrNull(
                                                            StringsKt.trim(timeText).toString()
                                                    );
                                                    if (parsedTime == null) {
                                                        String trimmedTime = StringsKt.trim(timeText).toString();
                                                        // The two UTC patterns are tried in order: with
                                                        // milliseconds, then without. The first one that
                                                        // parses wins. Non-lenient parsing rejects
                                                        // out-of-range fields instead of rolling them over.
                                                        String[] patterns = {
                                                                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                                                "yyyy-MM-dd'T'HH:mm:ss'Z'"
                                                        };
                                                        Long parsedDate = null;
                                                        for (String pattern : patterns) {
                                                            try {
                                                                // SimpleDateFormat is not thread-safe, and a fresh
                                                                // instance is built for each attempt. A
                                                                // ParseException on a mismatch is caught, and the
                                                                // next pattern is tried.
                                                                DateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
                                                                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                                format.setLenient(false);
                                                                Date date = format.parse(trimmedTime);
                                                                if (date != null) {
                                                                    parsedDate = date.getTime();
                                                                    break;
                                                                }
                                                            } catch (Throwable ignored) {
                                                            }
                                                        }
                                                        if (parsedDate != null) {
                                                            time = parsedDate;
                                                        }
                                                    } else {
                                                        time = parsedTime;
                                                    }
                                                }
                                            }
                                            // Stage and safeActor stay null when absent or not
                                            // strings. safeText falls back to empty so the event
                                            // always carries text.
                                            Object stageValue = entry.get("stage");
                                            String stage = stageValue instanceof String
                                                    ? (String) stageValue
                                                    : null;
                                            Object actorValue = entry.get("safeActor");
                                            String safeActor = actorValue instanceof String
                                                    ? (String) actorValue
                                                    : null;
                                            Object safeTextValue = entry.get("safeText");
                                            String safeText = safeTextValue instanceof String
                                                    ? (String) safeTextValue
                                                    : null;
                                            if (safeText == null) {
                                                safeText = "";
                                            }
                                            // The text is flagged as truncated only for a
                                            // Boolean.TRUE value. A missing key or any other value
                                            // means false.
                                            boolean textTruncated = Intrinsics.areEqual(
                                                    entry.get("textTruncated"),
                                                    Boolean.TRUE
                                            );
                                            // Events in this format carry kind, text, stage, actor
                                            // and the truncation flag. The source and status slots
                                            // are left null.
                                            parsedList.add(new OverlayEvent(
                                                    eventId,
                                                    time,
                                                    kind,
                                                    null,
                                                    null,
                                                    safeText,
                                                    stage,
                                                    safeActor,
                                                    textTruncated,
                                                    24
                                            ));
                                            // Skips the legacy parsing below once an event in the
                                            // newer format is added.
                                            continue;
                                        }
                                        // 旧格式：id / timeMs / source / status / text
                                        Object idValue = entry.get("id");
                                        String idText = idValue instanceof String
                                                ? (String) idValue
                                                : null;
                                        // Legacy ids follow the same rules as the newer eventId:
                                        // cut to 100 characters, and blank or non-string means
                                        // missing. Both formats feed the same missingIdCount.
                                        String id = idText == null
                                                ? null
                                                : StringsKt.take(idText, 100);
                                        if (id != null && StringsKt.isBlank(id)) {
                                            id = null;
                                        }
                                        if (id == null) {
                                            missingIdCount++;
                                            continue;
                                        }
                                        // Here the time must be a Number. A numeric or ISO string
                                        // is not accepted, unlike in the newer format, and a
                                        // missing or mistyped timeMs drops the entry as missing
                                        // time.
                                        Object timeMsValue = entry.get("timeMs");
                                        Number timeMsNumber = timeMsValue instanceof Number
                                                ? (Number) timeMsValue
                                                : null;
                                        Long timeMs = timeMsNumber == null
                                                ? null
                                                : Long.valueOf(timeMsNumber.longValue());
                                        if (timeMs == null) {
                                            missingTimeCount++;
                                            continue;
                                        }
                                        Object sourceValue = entry.get("source");
                                        String source = sourceValue instanceof String
                                                ? (String) sourceValue
                                                : null;
                                        // Source and status default to 未知 ("unknown") and the text
                                        // defaults to empty before each passes through
                                        // PrefsSupport.redactSensitive.
                                        String sanitizedSource = PrefsSupport.redactSensitive(
                                                source == null ? "未知" : source
                                        );
                                        Object statusValue = entry.get("status");
                                        String status = statusValue instanceof String
                                                ? (String) statusValue
                                                : null;
                                        String sanitizedStatus = PrefsSupport.redactSensitive(
                                                status == null ? "未知" : status
                                        );
                                        Object textValue = entry.get("text");
                                        String text = textValue instanceof String
                                                ? (String) textValue
                                                : null;
                                        String sanitizedText = PrefsSupport.redactSensitive(
                                                text == null ? "" : text
                                        );
                                        // Legacy events get no kind, stage or actor, and their
                                        // truncation flag is always false.
                                        parsedList.add(new OverlayEvent(
                                                id,
                                                timeMs,
                                                null,
                                                sanitizedSource,
                                                sanitizedStatus,
                                                sanitizedText,
                                                null,
                                                null,
                                                false,
                                                448
                                        ));
                                    }
                                    // 按 id 去重，保留首次出现的事件
                                    HashSet<String> seenIds = new HashSet<>();
                                    ArrayList<OverlayEvent> uniqueEvents = new ArrayList<>();
                                    for (OverlayEvent event : parsedList) {
                                        // Set.add returns false for an id already seen, so only
                                        // the first event with each id is kept and the list order
                                        // is preserved. For example, ids a, b, a keep a and b.
                                        if (seenIds.add(event.eventId)) {
                                            uniqueEvents.add(event);
                                        }
                                    }
                                    // The stats record the window size, the number of unique
                                    // events kept and the four drop counters. For example, 150
                                    // entries give a window of 120, and 5 non-maps plus 2
                                    // duplicate ids leave 113 events.
                                    parsedEvents = new Pair<>(
                                            uniqueEvents,
                                            new QyEventParseStats(
                                                    recentEvents.size(),
                                                    uniqueEvents.size(),
                                                    unknownKindCount,
                                                    missingIdCount,
                                                    missingTimeCount,
                                                    invalidEntryCount
                                            )
                                    );
                                }
                            } else {
                                // Null marks a payload with no events key. The merge below then
                                // carries over the base list and stats.
                                parsedEvents = null;
                            }
                            long elapsedSec;
                            // A present elapsedSec that NumberParser cannot read resets to 0.
                            // Fractions are truncated toward zero, so 12.9 gives 12.
                            if (data.containsKey("elapsedSec")) {
                                Double elapsedSecDouble = NumberParser.parseDouble(data.get("elapsedSec"));
                                elapsedSec = elapsedSecDouble == null
                                        ? 0L
                                        : elapsedSecDouble.longValue();
                            } else {
                                elapsedSec = state.elapsedSec;
                            }
                            Integer onlineCount;
                            // Every counter present in the payload becomes null (unknown) when
                            // unreadable, not 0 as elapsedSec does. intValue truncates fractions,
                            // so 3.7 gives 3, and clamps values beyond the int range.
                            if (data.containsKey("onlineCount")) {
                                Double onlineCountDouble = NumberParser.parseDouble(data.get("onlineCount"));
                                onlineCount = onlineCountDouble == null
                                        ? null
                                        : Integer.valueOf(onlineCountDouble.intValue());
                            } else {
                                onlineCount = state.onlineCount;
                            }
                            Integer totalCount;
                            if (data.containsKey("totalCount")) {
                                Double totalCountDouble = NumberParser.parseDouble(data.get("totalCount"));
                                totalCount = totalCountDouble == null
                                        ? null
                                        : Integer.valueOf(totalCountDouble.intValue());
                            } else {
                                totalCount = state.totalCount;
                            }
                            Integer danmakuCount;
                            if (data.containsKey("danmakuCount")) {
                                Double danmakuCountDouble = NumberParser.parseDouble(data.get("danmakuCount"));
                                danmakuCount = danmakuCountDouble == null
                                        ? null
                                        : Integer.valueOf(danmakuCountDouble.intValue());
                            } else {
                                danmakuCount = state.danmakuCount;
                            }
                            Integer aiReplyCount;
                            if (data.containsKey("aiReplyCount")) {
                                Double aiReplyCountDouble = NumberParser.parseDouble(data.get("aiReplyCount"));
                                aiReplyCount = aiReplyCountDouble == null
                                        ? null
                                        : Integer.valueOf(aiReplyCountDouble.intValue());
                            } else {
                                aiReplyCount = state.aiReplyCount;
                            }
                            Integer questionCount;
                            if (data.containsKey("questionCount")) {
                                Double questionCountDouble = NumberParser.parseDouble(data.get("questionCount"));
                                questionCount = questionCountDouble == null
                                        ? null
                                        : Integer.valueOf(questionCountDouble.intValue());
                            } else {
                                questionCount = state.questionCount;
                            }
                            Integer replyAnsweredCount;
                            if (data.containsKey("replyAnsweredCount")) {
                                Double repliedCountDouble = NumberParser.parseDouble(data.get("replyAnsweredCount"));
                                replyAnsweredCount = repliedCountDouble == null
                                        ? null
                                        : Integer.valueOf(repliedCountDouble.intValue());
                            } else {
                                replyAnsweredCount = state.replyAnsweredCount;
                            }
                            Integer replyFreqCappedCount;
                            if (data.containsKey("replyFreqCappedCount")) {
                                Double replyFreqCappedDouble = NumberParser.parseDouble(data.get("replyFreqCappedCount"));
                                replyFreqCappedCount = replyFreqCappedDouble == null
                                        ? null
                                        : Integer.valueOf(replyFreqCappedDouble.intValue());
                            } else {
                                replyFreqCappedCount = state.replyFreqCappedCount;
                            }
                            Integer replyUnservedCount;
                            if (data.containsKey("replyUnservedCount")) {
                                Double replyUnservedDouble = NumberParser.parseDouble(data.get("replyUnservedCount"));
                                replyUnservedCount = replyUnservedDouble == null
                                        ? null
                                        : Integer.valueOf(replyUnservedDouble.intValue());
                            } else {
                                replyUnservedCount = state.replyUnservedCount;
                            }
                            // balanceHours takes whatever NumberParser returns, possibly null, and
                            // is kept as a Double without truncation.
                            Double balanceHours = data.containsKey("balanceHours")
                                    ? NumberParser.parseDouble(data.get("balanceHours"))
                                    : state.balanceHours;
                            // The base boolean is boxed, so one Boolean.TRUE comparison serves
                            // both the payload value and the carried-over value. A present value
                            // that is not true becomes false.
                            Object balancePermanentValue = data.containsKey("balancePermanent")
                                    ? data.get("balancePermanent")
                                    : Boolean.valueOf(state.balancePermanent);
                            boolean balancePermanent = Intrinsics.areEqual(
                                    balancePermanentValue,
                                    Boolean.TRUE
                            );
                            Object pausedValue = data.containsKey("paused")
                                    ? data.get("paused")
                                    : Boolean.valueOf(state.paused);
                            boolean paused = Intrinsics.areEqual(pausedValue, Boolean.TRUE);
                            Object interjectAvailableValue = data.containsKey("interjectAvailable")
                                    ? data.get("interjectAvailable")
                                    : Boolean.valueOf(state.interjectAvailable);
                            boolean interjectAvailable = Intrinsics.areEqual(
                                    interjectAvailableValue,
                                    Boolean.TRUE
                            );
                            String interjectUnavailableReason;
                            // A present string reason is capped at 200 characters. A present null
                            // or non-string value gets the fixed reason 暂不能插话 ("cannot interject
                            // yet") instead of keeping the old one.
                            if (data.containsKey("interjectUnavailableReason")) {
                                Object interjectReasonValue = data.get("interjectUnavailableReason");
                                String interjectReasonText = interjectReasonValue instanceof String
                                        ? (String) interjectReasonValue
                                        : null;
                                if (interjectReasonText != null) {
                                    interjectUnavailableReason = StringsKt.take(
                                            interjectReasonText,
                                            200
                                    );
                                } else {
                                    interjectUnavailableReason = "暂不能插话";
                                }
                            } else {
                                interjectUnavailableReason = state.interjectUnavailableReason;
                            }
                            Object pauseToggleValue = data.containsKey("pauseToggleAvailable")
                                    ? data.get("pauseToggleAvailable")
                                    : Boolean.valueOf(state.pauseToggleAvailable);
                            boolean pauseToggleAvailable = Intrinsics.areEqual(
                                    pauseToggleValue,
                                    Boolean.TRUE
                            );
                            Object danmakuEnabledValue = data.containsKey("danmakuEnabled")
                                    ? data.get("danmakuEnabled")
                                    : Boolean.valueOf(state.danmakuEnabled);
                            boolean danmakuEnabled = Intrinsics.areEqual(
                                    danmakuEnabledValue,
                                    Boolean.TRUE
                            );
                            Object danmakuToggleValue = data.containsKey("danmakuToggleAvailable")
                                    ? data.get("danmakuToggleAvailable")
                                    : Boolean.valueOf(state.danmakuToggleAvailable);
                            boolean danmakuToggleAvailable = Intrinsics.areEqual(
                                    danmakuToggleValue,
                                    Boolean.TRUE
                            );
                            // The base list and stats survive only when the payload had no events
                            // key. Otherwise the freshly parsed pair replaces both.
                            List<OverlayEvent> eventList = parsedEvents == null || parsedEvents.getFirst() == null
                                    ? state.events
                                    : parsedEvents.getFirst();
                            QyEventParseStats eventParseStats = parsedEvents == null || parsedEvents.getSecond() == null
                                    ? state.eventStats
                                    : parsedEvents.getSecond();
                            // Only the stored text is redacted. The keyword checks below still
                            // read the raw statusText.
                            String sanitizedStatusText = PrefsSupport.redactSensitive(statusText);
                            // statusLevel is not carried over from the base state. Every map
                            // payload either names a level or has the level inferred again from
                            // scratch.
                            Object statusLevelValue = data.get("statusLevel");
                            String statusLevelText = statusLevelValue instanceof String
                                    ? (String) statusLevelValue
                                    : null;
                            OverlayConnectionStatus connectionStatus = null;
                            if (statusLevelText != null) {
                                // The level is lowercased but not trimmed, so only the exact words
                                // error, connecting and normal select a status.
                                switch (statusLevelText.toLowerCase(Locale.ROOT)) {
                                    case "error":
                                        connectionStatus = OverlayConnectionStatus.ERROR;
                                        break;
                                    case "connecting":
                                        connectionStatus = OverlayConnectionStatus.CONNECTING;
                                        break;
                                    case "normal":
                                        connectionStatus = OverlayConnectionStatus.NORMAL;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // 未给出有效 statusLevel 时，根据连接状态和状态文字推断
                            if (connectionStatus == null) {
                                // The first match wins. An explicit false gives ERROR. Text
                                // containing 连接失败 ("connection failed") or 异常 ("error") gives
                                // ERROR. A null connection gives CONNECTING. Text with connecting
                                // or reconnecting wording gives CONNECTING. Anything else is
                                // NORMAL. For example, null with 异常 gives ERROR, and true with
                                // 正在连接 ("connecting") gives CONNECTING.
                                if (Intrinsics.areEqual(danmakuConnected, Boolean.FALSE)) {
                                    connectionStatus = OverlayConnectionStatus.ERROR;
                                } else if (StringsKt.contains(statusText, "连接失败", false)
                                        || StringsKt.contains(statusText, "异常", false)) {
                                    connectionStatus = OverlayConnectionStatus.ERROR;
                                } else if (danmakuConnected == null) {
                                    connectionStatus = OverlayConnectionStatus.CONNECTING;
                                } else if (StringsKt.contains(statusText, "连接中", false)
                                        || StringsKt.contains(statusText, "正在连接", false)
                                        || StringsKt.contains(statusText, "重连", false)
                                        || StringsKt.contains(statusText, "连接失败", false)) {
                                    connectionStatus = OverlayConnectionStatus.CONNECTING;
                                } else {
                                    connectionStatus = OverlayConnectionStatus.NORMAL;
                                }
                            }

                            // Assembles the next state from the merged values. The status text
                            // goes in redacted, next to the resolved connection status.
                            next = new OverlayData(
                                    elapsedSec,
                                    eventList,
                                    eventParseStats,
                                    onlineCount,
                                    totalCount,
                                    danmakuCount,
                                    aiReplyCount,
                                    questionCount,
                                    replyAnsweredCount,
                                    replyFreqCappedCount,
                                    replyUnservedCount,
                                    balanceHours,
                                    balancePermanent,
                                    danmakuConnected,
                                    danmakuEnabled,
                                    danmakuToggleAvailable,
                                    paused,
                                    pauseToggleAvailable,
                                    interjectAvailable,
                                    interjectUnavailableReason,
                                    sanitizedStatusText,
                                    connectionStatus
                            );
                        }
                        // The instance is read again at this point. Each update is stamped with
                        // wall-clock milliseconds and System.nanoTime, and nanoTime only serves to
                        // measure intervals within this process.
                        QyOverlayService pendingService = QyOverlayService.instance;
                        Pair<Long, Long> timestamps = new Pair<>(
                                System.currentTimeMillis(),
                                System.nanoTime()
                        );
                        // With no service, the state and stamps overwrite any parked ones, and the
                        // next update uses that pendingState as its base. With a service, an
                        // OverlayStateRunnable carries them to the service's main handler.
                        if (pendingService == null) {
                            QyOverlayService.pendingState = next;
                            QyOverlayService.pendingTimestamps = timestamps;
                        } else {
                            pendingService.mainHandler
                                    .post(new OverlayStateRunnable(
                                            pendingService,
                                            next,
                                            timestamps,
                                            5
                                    ));
                        }
                        result.success(null);
                        break;
                    }

                    case "overlayInterjectResult": {
                        // Forwards the Flutter side's reply to an interject request. Without a
                        // string requestId nothing is forwarded, but the call still answers null.
                        Map<?, ?> data = arguments instanceof Map<?, ?> map
                                ? map
                                : null;
                        Object requestIdValue = data == null
                                ? null
                                : data.get("requestId");
                        String requestId = requestIdValue instanceof String
                                ? (String) requestIdValue
                                : null;
                        if (requestId != null) {
                            // Success counts only for Boolean.TRUE. The message is capped at 500
                            // characters. A missing or non-string message is replaced by the fixed
                            // prompt 发送失败，请重试 ("send failed, please retry"), whatever success
                            // says.
                            boolean success = Intrinsics.areEqual(data.get("success"), Boolean.TRUE);
                            Object messageValue = data.get("message");
                            String message = messageValue instanceof String
                                    ? (String) messageValue
                                    : null;
                            String displayMessage;
                            if (message != null) {
                                displayMessage = StringsKt.take(message, 500);
                            } else {
                                displayMessage = "发送失败，请重试";
                            }
                            OverlayController.postMessage(
                                    requestId,
                                    displayMessage,
                                    success
                            );
                        }
                        result.success(null);
                        break;
                    }

                    default:
                        // The Flutter side receives notImplemented as a MissingPluginException for
                        // any unhandled name.
                        result.notImplemented();
                }
    }
}

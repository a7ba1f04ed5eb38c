/*
 * Builds a floating live-stream control card entirely in code: two rows of three stat cells, a
 * danmaku row holding a toggle or an error text plus a collapse arrow, a scrolling status ticker,
 * and two rows of outlined pill buttons. Apart from the reconnect button's own pending state, user
 * actions only forward to one of six public callback fields, which are read at click time and
 * skipped when null. Data flows the other way through bindStats, which the owner calls with an
 * OverlayData snapshot to refresh stat values, button labels, visibilities and colors. The
 * valueViews map is filled while the stat rows are built and links the statItems keys to the
 * TextViews that bindStats writes.
 */
package app.overlay2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class LiveControlPanel extends LinearLayout {
    /**
     * Each callback is nullable and is read through its getter when the click happens, so it can
     * be assigned or replaced at any time after construction; a null callback turns that click
     * into a no-op.
     */
    public Function0 onClose;
    public Function0 onTogglePause;
    public Function0 onInterject;
    public Function0 onReconnectDanmaku;
    public Function0 onMinimize;
    /**
     * Receives the toggle's new checked state as a Boolean after a user tap; it is not called when
     * bindStats sets the toggle.
     */
    public Function1 onToggleDanmaku;
    public final ToggleSwitch toggle;
    public final TextView danmakuStatusView;
    public final TextView danmakuErrorView;
    public final ScrollingTextView statusTicker;
    public final ArrowIconView powerButton;
    public final TextView pauseButton;
    public final TextView interjectButton;
    public final TextView reconnectButton;
    /**
     * Keys are the first element of each statItems pair, and entries are added only by
     * createStatRow; bindStats null-checks every lookup, so a key whose cell was never built is
     * simply skipped.
     */
    public final HashMap<String, TextView> valueViews;
    /**
     * Six (key, label) pairs in display order; the constructor puts indices 0 to 2 in the first
     * row and 3 to 5 in the second, and the keys must match the ones bindStats looks up.
     */
    public final List statItems;

    public LiveControlPanel(Context ctx) {
        super(ctx);
        this.valueViews = new HashMap<>();
        this.statItems = CollectionsKt.listOf(new Pair[]{
            new Pair("elapsed", "\u5df2\u64ad\u65f6\u957f"),
            new Pair("online", "\u5728\u7ebf\u4eba\u6570"),
            new Pair("total", "\u7d2f\u8ba1\u4eba\u6570"),
            new Pair("danmaku", "\u5f39\u5e55\u95ee\u9898\u6570"),
            new Pair("aiReply", "AI\u56de\u590d\u6570"),
            new Pair("balance", "\u7b97\u529b\u5269\u4f59")
        });
        this.toggle = new ToggleSwitch(ctx);
        TextView statusView = new TextView(ctx);
        statusView.setText("弹幕连接");
        statusView.setTextColor(-4673824);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        statusView.setIncludeFontPadding(false);
        this.danmakuStatusView = statusView;
        TextView errorView = new TextView(ctx);
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        errorView.setIncludeFontPadding(false);
        errorView.setClickable(false);
        errorView.setFocusable(false);
        // Starts hidden; bindStats shows it in place of the toggle while danmaku is not connected.
        errorView.setVisibility(View.GONE);
        this.danmakuErrorView = errorView;
        this.statusTicker = new ScrollingTextView(ctx);
        this.powerButton = new ArrowIconView(ctx, IconType.POWER, -4673824);
        // Kept as a local because nothing outside the constructor touches it; its only job is the
        // minimize click wired below.
        final ArrowIconView collapseButton = new ArrowIconView(ctx, IconType.COLLAPSE, -13903402);
        setOrientation(LinearLayout.VERTICAL);
        float radius = OverlayStyle.dpToPxFloat(ctx, 28.0f);
        int strokeWidth = OverlayStyle.dpToPx(ctx, 1.0f);
        // The outer layer paints a top-to-bottom gradient between the two surface colors and
        // carries the accent stroke.
        GradientDrawable topBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{OverlayStyle.surfaceColor, OverlayStyle.surfaceAltColor});
        topBackground.setShape(GradientDrawable.RECTANGLE);
        topBackground.setCornerRadius(radius);
        topBackground.setStroke(strokeWidth, OverlayStyle.accentColor);
        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        // The second layer is inset by one stroke width (see setLayerInset below), so its radius
        // is reduced by the same amount to keep both rounded borders concentric; it fills nothing
        // and only draws a faint inner outline.
        border.setCornerRadius(radius - strokeWidth);
        border.setColor(Color.TRANSPARENT);
        border.setStroke(strokeWidth, OverlayStyle.outlineColor);
        LayerDrawable background = new LayerDrawable(new GradientDrawable[]{topBackground, border});
        background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        setBackground(background);
        int pad = OverlayStyle.dpToPx(ctx, 12.0f);
        int vPad = OverlayStyle.dpToPx(ctx, 8.0f);
        setPadding(pad, vPad, pad, vPad);
        setElevation(OverlayStyle.dpToPxFloat(ctx, 8.0f));
        // Supplies the outline that the 8dp elevation shadow above is cast from.
        setOutlineProvider(new CardOutlineProvider(ctx));
        // Children stack top to bottom at fixed dp heights: stats 32, gap 3, stats 32, gap 4,
        // danmaku row 26, gap 4, ticker 17, gap 4, pause and interject 30, gap 4, stop and
        // reconnect 30; the bare Views are only spacers. Only this first stat row passes true, so
        // it alone carries the power button.
        addView(createStatRow(ctx, 0, 3, true), fullWidthParams(ctx, 32.0f));
        addView(new View(ctx), fullWidthParams(ctx, 3.0f));
        addView(createStatRow(ctx, 3, 6, false), fullWidthParams(ctx, 32.0f));
        addView(new View(ctx), fullWidthParams(ctx, 4.0f));
        LinearLayout danmakuRow = new LinearLayout(ctx);
        danmakuRow.setOrientation(LinearLayout.HORIZONTAL);
        danmakuRow.setGravity(Gravity.CENTER_VERTICAL);
        danmakuRow.addView(statusView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Fixed 8dp gap between the status label and the toggle.
        danmakuRow.addView(new View(ctx), new LinearLayout.LayoutParams(OverlayStyle.dpToPx(ctx, 8.0f), 1));
        // ToggleSwitch calls this after a tap with its already flipped state; the value is
        // forwarded unchanged, and Unit is returned because the listener is a Kotlin function
        // type.
        this.toggle.setOnToggle(checked -> {
            Function1 booleanCallback = LiveControlPanel.this.getOnToggleDanmaku();
            if (booleanCallback != null) {
                booleanCallback.invoke(checked);
            }
            return Unit.INSTANCE;
        });
        danmakuRow.addView(this.toggle);
        // The toggle and this error text share the slot after the label; bindStats always leaves
        // exactly one of the two visible.
        danmakuRow.addView(errorView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // This weight-1 spacer takes all leftover width, pushing the collapse arrow to the row's
        // right end.
        danmakuRow.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1.0f));
        collapseButton.setOnClickListener(v -> {
            Function0 actionCallback = LiveControlPanel.this.getOnMinimize();
            if (actionCallback != null) {
                actionCallback.invoke();
            }
        });
        danmakuRow.addView(collapseButton);
        addView(danmakuRow, fullWidthParams(ctx, 26.0f));
        addView(new View(ctx), fullWidthParams(ctx, 4.0f));
        FrameLayout tickerContainer = new FrameLayout(ctx);
        GradientDrawable tickerBackground = new GradientDrawable();
        tickerBackground.setCornerRadius(OverlayStyle.dpToPxFloat(ctx, 8.0f));
        tickerBackground.setColor(OverlayStyle.overlayWeak);
        tickerContainer.setBackground(tickerBackground);
        // Clips the scrolling ticker text to the rounded background outline so it never draws past
        // the corners.
        tickerContainer.setClipToOutline(true);
        int tickerPad = OverlayStyle.dpToPx(ctx, 6.0f);
        tickerContainer.setPadding(tickerPad, 0, tickerPad, 0);
        tickerContainer.addView(this.statusTicker, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(tickerContainer, fullWidthParams(ctx, 17.0f));
        addView(new View(ctx), fullWidthParams(ctx, 4.0f));
        TextView stopButton = new TextView(ctx);
        stopButton.setText("关闭直播");
        stopButton.setGravity(Gravity.CENTER);
        stopButton.setTextColor(-41892);
        stopButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        stopButton.setIncludeFontPadding(false);
        stopButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        GradientDrawable stopBackground = new GradientDrawable();
        stopBackground.setCornerRadius(OverlayStyle.dpToPxFloat(ctx, 15.0f));
        stopBackground.setColor(Color.TRANSPARENT);
        stopBackground.setStroke(OverlayStyle.dpToPx(ctx, 1.0f), -41892);
        stopButton.setBackground(stopBackground);
        stopButton.setClickable(true);
        // The stop button and the power icon both fire onClose, so either one ends the session
        // through the same callback.
        stopButton.setOnClickListener(v -> {
            Function0 actionCallback = LiveControlPanel.this.getOnClose();
            if (actionCallback != null) {
                actionCallback.invoke();
            }
        });
        TextView pauseButton = new TextView(ctx);
        pauseButton.setText("暂停播放");
        pauseButton.setContentDescription("暂停播放，暂停期间照常计费");
        pauseButton.setGravity(Gravity.CENTER);
        pauseButton.setTextColor(-18355);
        pauseButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        GradientDrawable pauseBackground = new GradientDrawable();
        pauseBackground.setCornerRadius(OverlayStyle.dpToPxFloat(ctx, 15.0f));
        pauseBackground.setColor(Color.TRANSPARENT);
        pauseBackground.setStroke(OverlayStyle.dpToPx(ctx, 1.0f), -18355);
        pauseButton.setBackground(pauseBackground);
        // Hidden until bindStats reports that pausing is available; while it is GONE the
        // LinearLayout skips it, so the interject button takes the whole row.
        pauseButton.setVisibility(View.GONE);
        pauseButton.setOnClickListener(v -> {
            Function0 actionCallback = LiveControlPanel.this.getOnTogglePause();
            if (actionCallback != null) {
                actionCallback.invoke();
            }
        });
        this.pauseButton = pauseButton;
        TextView interjectButton = new TextView(ctx);
        interjectButton.setText("插话");
        interjectButton.setContentDescription("实时插话");
        interjectButton.setGravity(Gravity.CENTER);
        interjectButton.setTextColor(-13903402);
        interjectButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        GradientDrawable interjectBackground = new GradientDrawable();
        interjectBackground.setCornerRadius(OverlayStyle.dpToPxFloat(ctx, 15.0f));
        interjectBackground.setColor(Color.TRANSPARENT);
        interjectBackground.setStroke(OverlayStyle.dpToPx(ctx, 1.0f), -13903402);
        interjectButton.setBackground(interjectBackground);
        // Clicks are forwarded even while bindStats shows this button as unavailable; that state
        // only lowers its alpha and swaps its content description.
        interjectButton.setOnClickListener(v -> {
            Function0 actionCallback = LiveControlPanel.this.getOnInterject();
            if (actionCallback != null) {
                actionCallback.invoke();
            }
        });
        this.interjectButton = interjectButton;
        TextView reconnectButton = new TextView(ctx);
        reconnectButton.setText("重连弹幕");
        reconnectButton.setGravity(Gravity.CENTER);
        reconnectButton.setTextColor(-13903402);
        reconnectButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        GradientDrawable reconnectBackground = new GradientDrawable();
        reconnectBackground.setCornerRadius(OverlayStyle.dpToPxFloat(ctx, 15.0f));
        reconnectBackground.setColor(Color.TRANSPARENT);
        reconnectBackground.setStroke(OverlayStyle.dpToPx(ctx, 1.0f), -13903402);
        reconnectButton.setBackground(reconnectBackground);
        // Switches to a pending label and disables itself so repeated taps do nothing; it stays
        // disabled until the next bindStats call restores the normal label and enables it again.
        reconnectButton.setOnClickListener(v -> {
            reconnectButton.setText("重连中...");
            reconnectButton.setEnabled(false);
            Function0 actionCallback = LiveControlPanel.this.getOnReconnectDanmaku();
            if (actionCallback != null) {
                actionCallback.invoke();
            }
        });
        this.reconnectButton = reconnectButton;
        LinearLayout pauseInterjectRow = new LinearLayout(ctx);
        pauseInterjectRow.setOrientation(LinearLayout.HORIZONTAL);
        // Zero width with equal weights splits the row in half, leaving an 8dp margin after the
        // pause button.
        LinearLayout.LayoutParams pauseParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        pauseParams.setMarginEnd(OverlayStyle.dpToPx(ctx, 8.0f));
        pauseInterjectRow.addView(pauseButton, pauseParams);
        LinearLayout.LayoutParams interjectParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        pauseInterjectRow.addView(interjectButton, interjectParams);
        addView(pauseInterjectRow, fullWidthParams(ctx, 30.0f));
        addView(new View(ctx), fullWidthParams(ctx, 4.0f));
        LinearLayout bottomRow = new LinearLayout(ctx);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        stopParams.setMarginEnd(OverlayStyle.dpToPx(ctx, 8.0f));
        bottomRow.addView(stopButton, stopParams);
        bottomRow.addView(reconnectButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        addView(bottomRow, fullWidthParams(ctx, 30.0f));
        // The power icon sits over the first stat row's top-end corner and is a second path to
        // onClose.
        this.powerButton.setOnClickListener(v -> {
            Function0 actionCallback = LiveControlPanel.this.getOnClose();
            if (actionCallback != null) {
                actionCallback.invoke();
            }
        });
    }

    public final Function0 getOnClose() {
        return this.onClose;
    }

    public final void setOnClose(Function0 actionCallback) {
        this.onClose = actionCallback;
    }

    public final Function0 getOnTogglePause() {
        return this.onTogglePause;
    }

    public final void setOnTogglePause(Function0 actionCallback) {
        this.onTogglePause = actionCallback;
    }

    public final Function0 getOnInterject() {
        return this.onInterject;
    }

    public final void setOnInterject(Function0 actionCallback) {
        this.onInterject = actionCallback;
    }

    public final Function0 getOnReconnectDanmaku() {
        return this.onReconnectDanmaku;
    }

    public final void setOnReconnectDanmaku(Function0 actionCallback) {
        this.onReconnectDanmaku = actionCallback;
    }

    public final Function0 getOnMinimize() {
        return this.onMinimize;
    }

    public final void setOnMinimize(Function0 actionCallback) {
        this.onMinimize = actionCallback;
    }

    public final Function1 getOnToggleDanmaku() {
        return this.onToggleDanmaku;
    }

    public final void setOnToggleDanmaku(Function1 booleanCallback) {
        this.onToggleDanmaku = booleanCallback;
    }

    /**
     * Applies one OverlayData snapshot to every view it drives; because it touches views it
     * belongs on the UI thread. It always resets the reconnect button first, so any pending state
     * started by a tap ends with the next bind whatever the snapshot holds.
     */
    public final void bindStats(app.overlay2.OverlayData overlayData) {
        this.reconnectButton.setText("重连弹幕");
        this.reconnectButton.setEnabled(true);
        this.reconnectButton.setContentDescription("重连弹幕，" + overlayData.connectionText());
        // An unavailable interject is dimmed to 45% opacity, and its description becomes the given
        // reason, so accessibility services announce why it cannot be used.
        this.interjectButton.setAlpha(overlayData.interjectAvailable ? 1.0f : 0.45f);
        this.interjectButton.setContentDescription(overlayData.interjectAvailable ? "实时插话" : overlayData.interjectUnavailableReason);
        // Pause visibility and label both come from the snapshot: the button appears only when
        // pauseToggleAvailable is true, and its text flips with paused.
        this.pauseButton.setVisibility(overlayData.pauseToggleAvailable ? View.VISIBLE : View.GONE);
        this.pauseButton.setText(overlayData.paused ? "继续播放" : "暂停播放");
        this.pauseButton.setContentDescription(overlayData.paused ? "继续播放，暂停期间照常计费" : "暂停播放，暂停期间照常计费");
        TextView elapsedView = this.valueViews.get("elapsed");
        if (elapsedView != null) {
            // Splits whole seconds into hours, minutes and seconds; for example 3725 gives 1, 2
            // and 5, shown as 01:02:05. Hours have no cap, and %02d is only a minimum width, so
            // 100 hours or more shows three or more hour digits.
            long hours = overlayData.elapsedSec / 3600;
            long minutes = (overlayData.elapsedSec % 3600) / 60;
            long seconds = overlayData.elapsedSec % 60;
            String formatted = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            elapsedView.setText(formatted);
        }

        // Placeholder for any stat whose value is unknown (null).
        String dash = "—";
        TextView onlineView = this.valueViews.get("online");
        if (onlineView != null) {
            Integer count = overlayData.onlineCount;
            // A null count means unknown and shows the dash; zero is a real value and shows "0".
            String onlineText = count != null ? count.toString() : null;
            onlineView.setText(onlineText != null ? onlineText : "—");
        }

        TextView totalView = this.valueViews.get("total");
        if (totalView != null) {
            Integer count = overlayData.totalCount;
            String totalText = count != null ? count.toString() : null;
            totalView.setText(totalText != null ? totalText : "—");
        }

        TextView danmakuView = this.valueViews.get("danmaku");
        if (danmakuView != null) {
            // The question count takes precedence; the plain danmaku count is used only when it is
            // null, and the dash only when both are null.
            Integer count = overlayData.questionCount;
            String danmakuText = count != null ? count.toString() : null;
            if (danmakuText == null) {
                Integer fallback = overlayData.danmakuCount;
                danmakuText = fallback != null ? fallback.toString() : null;
                if (danmakuText == null) {
                    danmakuText = "—";
                }
            }
            danmakuView.setText(danmakuText);
        }

        TextView aiReplyView = this.valueViews.get("aiReply");
        if (aiReplyView != null) {
            // Same fallback order: answered replies first, then the general AI reply count, then
            // the dash.
            Integer count = overlayData.replyAnsweredCount;
            String aiReplyText = count != null ? count.toString() : null;
            if (aiReplyText == null) {
                Integer fallback = overlayData.aiReplyCount;
                aiReplyText = fallback != null ? fallback.toString() : null;
                if (aiReplyText == null) {
                    aiReplyText = "—";
                }
            }
            aiReplyView.setText(aiReplyText);
        }

        TextView balanceView = this.valueViews.get("balance");
        if (balanceView != null) {
            Double hours = overlayData.balanceHours;
            boolean permanent = overlayData.balancePermanent;
            String balanceText;
            int color;
            // A permanent balance wins over any hours value; otherwise hours are rounded to one
            // decimal, and a whole number drops the decimal point.
            if (permanent) {
                balanceText = "永久";
            } else if (hours != null) {
                // Example: 2.04 gives round(20.4) = 20, so 2.0, which equals its floor and shows
                // "2"; 1.25 gives round(12.5) = 13, so 1.3, which shows "1.3".
                double rounded = (double) Math.round(hours * 10.0d) / 10.0d;
                balanceText = rounded == (double) Math.floor(rounded) ? String.valueOf((int) rounded) : String.valueOf(rounded);
            } else {
                balanceText = dash;
            }
            balanceView.setText(balanceText);
            // Under half an hour left the value turns a warning color, while permanent and unknown
            // balances stay white. The test uses unrounded hours, so 0.46 is displayed as "0.5"
            // yet still warns.
            if (!permanent && hours != null && hours < 0.5d) {
                color = -18355;
            } else {
                color = Color.WHITE;
            }
            balanceView.setTextColor(color);
        }

        // Passing false jumps straight to the state without animating, and since onToggle fires
        // only from a tap, this does not echo back to onToggleDanmaku.
        this.toggle.setChecked(overlayData.danmakuEnabled, false);
        // A connection that is not yet known (null) counts as not connected.
        boolean danmakuConnected = Boolean.TRUE.equals(overlayData.danmakuConnected);
        this.danmakuStatusView.setText(danmakuConnected ? "弹幕连接" : "弹幕连接状态");
        this.toggle.setVisibility(danmakuConnected ? View.VISIBLE : View.GONE);
        this.danmakuErrorView.setVisibility(!danmakuConnected ? View.VISIBLE : View.GONE);
        // While disconnected, the error text shows connectionText, colored by the raw
        // danmakuConnected value so that false and null (not yet known) look different.
        if (!danmakuConnected) {
            this.danmakuErrorView.setText(overlayData.connectionText());
            Boolean connectionHealthy = overlayData.danmakuConnected;
            int color;
            if (Intrinsics.areEqual(connectionHealthy, Boolean.TRUE)) {
                color = -12723049;
            } else if (Intrinsics.areEqual(connectionHealthy, Boolean.FALSE)) {
                color = -41892;
            } else if (connectionHealthy == null) {
                color = -7371592;
            } else {
                throw new NoWhenBranchMatchedException();
            }
            this.danmakuErrorView.setTextColor(color);
        }

        int color;
        // The color is chosen by the enum constant's position, so the first three statusLevel
        // constants map to fixed colors in declaration order; reordering them swaps colors, and
        // any fourth constant throws.
        switch (overlayData.statusLevel.ordinal()) {
            case 0:
                color = -18355;
                break;
            case 1:
                color = -12723049;
                break;
            case 2:
                color = -41892;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        ScrollingTextView ticker = this.statusTicker;
        String nextText = overlayData.statusText;
        // equals is called on nextText directly, so statusText must not be null.
        boolean sameText = nextText.equals(ticker.text);
        // The color is set on every bind because statusLevel can change while the text stays the
        // same.
        Paint paint = ticker.textPaint;
        paint.setColor(color);
        // Only re-measure and restart scrolling when the text actually changes
        if (!sameText) {
            ticker.text = nextText;
            // Measured with the same paint the ticker draws with, so the cached width matches the
            // drawn text.
            ticker.textWidth = paint.measureText(nextText);
            ticker.scrollStart = 0.0f;
            ticker.restartScroll();
        }
        // Invalidates on every bind so that a change of color alone is still redrawn.
        ticker.invalidate();
    }

    /**
     * Builds one horizontal row of equal-width stat cells for statItems indices from startIndex up
     * to but not including endExclusive, registering each value TextView in valueViews under its
     * key; an index outside statItems throws from List.get. With showPower the row is wrapped in a
     * FrameLayout that overlays powerButton in its top-end corner, and because that button can
     * have only one parent, only one call may pass true.
     */
    public final ViewGroup createStatRow(Context context, int startIndex, int endExclusive, boolean showPower) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int index = startIndex;
        while (index < endExclusive) {
            Pair items = (Pair) this.statItems.get(index);
            String name = (String) items.getFirst();
            String label = (String) items.getSecond();
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView valueView = new TextView(context);
            valueView.setTextColor(Color.WHITE);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            valueView.setIncludeFontPadding(false);
            valueView.setGravity(Gravity.CENTER);
            valueView.setMaxLines(1);
            valueView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // Tabular figures give all digits the same width, so centered numbers do not shift
            // sideways as they change.
            valueView.setFontFeatureSettings("tnum");
            // Shown until the first bindStats replaces it.
            valueView.setText("0");
            this.valueViews.put(name, valueView);
            cell.addView(valueView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OverlayStyle.dpToPx(context, 19.0f)));
            TextView labelView = new TextView(context);
            labelView.setText(label);
            labelView.setTextColor(-4673824);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
            labelView.setIncludeFontPadding(false);
            labelView.setGravity(Gravity.CENTER);
            labelView.setMaxLines(1);
            cell.addView(labelView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OverlayStyle.dpToPx(context, 12.0f)));
            // Zero width with weight 1 splits the row equally, so each of three cells gets a
            // third.
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            index++;
        }
        if (!showPower) {
            return row;
        } else {
            FrameLayout container = new FrameLayout(context);
            container.addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            FrameLayout.LayoutParams powerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            container.addView(this.powerButton, powerParams);
            return container;
        }
    }

    /**
     * Width matches the parent; the height is given in dp and rounded to whole pixels.
     */
    public static LinearLayout.LayoutParams fullWidthParams(Context context, float height) {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OverlayStyle.dpToPx(context, height));
    }
}

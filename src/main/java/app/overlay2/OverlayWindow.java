package app.overlay2;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;

import app.interject.OverlayInputState;
import interject.InterjectCallback;
import kotlin.ranges.RangesKt;

/**
 * The interjection input window. It keeps the draft, the status and its last position across
 * openings; the panel views exist only while the window shows.
 */
public final class OverlayWindow {
    public final Context context;
    public final WindowManager windowManager;
    public final InterjectCallback client;
    public final OverlayInputState inputState = new OverlayInputState();
    // Whether interjecting is available now, and the reason shown when it is not.
    public boolean interjectAvailable;
    public String unavailableReason = "";
    public DragLayout panel;
    public BackKeyEditText inputView;
    // Shows the counter and the status line.
    public TextView counterView;
    public TextView sendButton;
    public WindowManager.LayoutParams layoutParams;
    public Integer savedX;
    public Integer savedY;

    public OverlayWindow(Context context, WindowManager windowManager, InterjectCallback client) {
        this.context = context;
        this.windowManager = windowManager;
        this.client = client;
    }

    public static TextView createLabel(OverlayWindow window, String text) {
        TextView label = new TextView(window.context);
        label.setText(text);
        label.setTextColor(-4673824);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
        return label;
    }

    /** Shows the counter with the status line, and lets send be pressed only while none is pending. */
    public final void updateViews() {
        OverlayInputState state = this.inputState;
        TextView counter = this.counterView;
        if (counter != null) {
            String counterText = state.counterText;
            counter.setText(state.status.isEmpty() ? counterText : counterText + "  " + state.status);
        }
        TextView send = this.sendButton;
        if (send != null) {
            send.setEnabled(!state.sending);
            send.setAlpha(state.sending ? 0.45f : 1.0f);
        }
    }

    /** Applies Dart's answer, only for the request that is pending. */
    public final void onSendResult(String id, String message, boolean success) {
        OverlayInputState state = this.inputState;
        if (!id.equals(state.pendingId)) {
            return;
        }
        state.pendingId = null;
        state.sending = false;
        state.status = message;
        if (success) {
            state.draft = "";
            state.counterText = "0/100";
            if (this.inputView != null) {
                this.inputView.setText("");
            }
        }
        updateViews();
    }

    /** Keeps the window inside the screen. */
    public final void alignWithHost() {
        DragLayout panel = this.panel;
        WindowManager.LayoutParams params = this.layoutParams;
        if (panel == null || params == null) {
            return;
        }
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        params.x = RangesKt.coerceIn(params.x, 0, Math.max(0, metrics.widthPixels - panel.getWidth()));
        params.y = RangesKt.coerceIn(params.y, 0, Math.max(0, metrics.heightPixels - panel.getHeight()));
        try {
            this.windowManager.updateViewLayout(panel, params);
        } catch (Throwable ignored) {
        }
    }

    /** Removes the window; the draft and the position are kept for the next opening. */
    public final void close() {
        DragLayout panel = this.panel;
        if (panel == null) {
            return;
        }
        WindowManager.LayoutParams params = this.layoutParams;
        if (params != null) {
            this.savedX = params.x;
            this.savedY = params.y;
        }
        try {
            this.windowManager.removeView(panel);
        } catch (Throwable ignored) {
        }
        this.panel = null;
        this.inputView = null;
        this.counterView = null;
        this.sendButton = null;
    }
}

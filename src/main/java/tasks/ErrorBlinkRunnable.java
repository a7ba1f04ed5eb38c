/*
 * A self-reposting blink timer bound to one status view. Each run flips the dot's pulse flag and
 * redraws the view.
 */
package tasks;

import app.overlay2.OverlayConnectionStatus;
import app.overlay2.StatusIndicatorView;

/** While the status view is at ERROR, blinks its dot every 500 ms. */
public final class ErrorBlinkRunnable implements Runnable {
    public final int kind;
    public final StatusIndicatorView view;

    public ErrorBlinkRunnable(int kind, StatusIndicatorView view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        StatusIndicatorView view = this.view;
        // When the level leaves ERROR the task returns without reposting, so the blinking stops.
        // It blinks again only after something posts the task anew.
        if (view.level != OverlayConnectionStatus.ERROR) {
            return;
        }
        view.pulseActive = !view.pulseActive;
        view.invalidate();
        // The task is posted on the view itself, so it runs on that view's handler thread.
        view.postDelayed(this, 500L);
    }
}

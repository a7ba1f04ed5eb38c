/*
 * A Runnable that, when posted and run, hands a stored minimized flag to the overlay service.
 */
package app.runnable;

import com.prirerel.mobile.quyou.QyOverlayService;

public final class OverlayRunnable implements Runnable {
    public final QyOverlayService service;
    /**
     * Fixed at construction and passed to setMinimized unchanged on each run.
     */
    public final boolean minimized;
    public final int kind;

    public OverlayRunnable(QyOverlayService service, boolean minimized, int kind) {
        this.service = service;
        this.minimized = minimized;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.service.setMinimized(this.minimized);
    }
}

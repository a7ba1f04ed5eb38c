/*
 * Runs as a self-reposting one-second timer on the service's main handler. Each run stores a new
 * state and passes it to the control panel.
 */
package core;

import app.overlay2.LiveControlPanel;
import app.overlay2.OverlayData;
import com.prirerel.mobile.quyou.QyOverlayService;

/** Each second while the overlay shows, advances the elapsed time by one second and shows it. */
public final class RefreshTask implements Runnable {
    public final int kind;
    public final QyOverlayService service;

    public RefreshTask(int kind, QyOverlayService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        // Once the overlay is hidden, returning without reposting ends the chain; nothing here
        // restarts it.
        if (!QyOverlayService.overlayShown) {
            return;
        }
        OverlayData state = this.service.currentState;
        // The next state is built from the current one with elapsedSec raised by one, for example
        // from 59 to 60.
        OverlayData next = OverlayData.copy(state, state.elapsedSec + 1L, false, 0x4000);
        this.service.currentState = next;
        LiveControlPanel panel = this.service.panel;
        // With no panel the state still advances; it is just not shown.
        if (panel != null) {
            panel.bindStats(next);
        }
        // The task reposts itself only after the update, so one chain gives one tick per second.
        this.service.mainHandler.postDelayed(this, 1000L);
    }
}

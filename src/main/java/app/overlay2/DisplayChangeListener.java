/*
 * Watches display changes so the overlay can be kept on screen. When the default display changes,
 * for example after a rotation or a resolution change, a clamping task is posted to the service's
 * main handler. Added and removed displays are ignored.
 */
package app.overlay2;

import android.hardware.display.DisplayManager;

import com.prirerel.mobile.quyou.QyOverlayService;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final QyOverlayService service;

    public DisplayChangeListener(QyOverlayService qyOverlayService) {
        this.service = qyOverlayService;
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayAdded(int displayId) {
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayChanged(int displayId) {
        // Display id 0 is the platform's default display. OverlayActionTask with action 3 falls
        // through to its default branch, which calls clampToScreen on the main thread.
        if (displayId == 0) {
            QyOverlayService qyOverlayService = this.service;
            qyOverlayService.mainHandler.post(new OverlayActionTask(qyOverlayService, 3));
        }
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayRemoved(int displayId) {
    }
}

package app.overlay2;

import android.graphics.Rect;
import android.view.WindowManager;

import com.prirerel.mobile.quyou.QyOverlayService;

import kotlin.Pair;

/**
 * Runs one overlay placement action on the service. Codes 1 and 2 both refresh the position, and
 * any code other than 0, 1 or 2 clamps the overlay to the screen.
 */
public final class OverlayActionTask implements Runnable {
    public final int action;
    public final QyOverlayService service;

    public OverlayActionTask(QyOverlayService qyOverlayService, int action) {
        this.action = action;
        this.service = qyOverlayService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        QyOverlayService qyOverlayService = this.service;
        switch (this.action) {
            case 0: {
                WindowManager.LayoutParams layoutParams = qyOverlayService.layoutParams;
                // Does nothing until the service has layout params.
                if (layoutParams != null) {
                    // Docks the overlay to the right edge at a quarter of the screen height.
                    Rect safeBounds = qyOverlayService.getSafeBounds();
                    Pair<Integer, Integer> size = qyOverlayService.computeSize();
                    int screenHeight = qyOverlayService.getScreenSize().getSecond();
                    qyOverlayService.dockedRight = true;
                    // This x puts the overlay's right edge on the safe-bounds right edge.
                    // clampPosition gets the same bounds and size before updateLayout applies the
                    // params.
                    layoutParams.x = safeBounds.right - size.getFirst();
                    layoutParams.y = (int) (screenHeight * 0.25f);
                    qyOverlayService.clampPosition(layoutParams, safeBounds, size);
                    qyOverlayService.updateLayout();
                }
                return;
            }
            case 1: {
                qyOverlayService.updateLayoutPosition();
                return;
            }
            case 2: {
                qyOverlayService.updateLayoutPosition();
                return;
            }
            default: {
                qyOverlayService.clampToScreen();
                return;
            }
        }
    }
}

/*
 * Marks the service as being in a pending scroll while a finger is down on the view, and clears
 * the mark when the gesture ends or is cancelled. It never consumes the event, so the view's own
 * scrolling still works.
 */
package app.overlay2;

import android.view.MotionEvent;
import android.view.View;

import com.prirerel.mobile.quyou.QyOverlayService;

public final class DragTouchListener implements View.OnTouchListener {
    public final QyOverlayService service;

    public DragTouchListener(QyOverlayService qyOverlayService) {
        this.service = qyOverlayService;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent event) {
        int actionMasked = event.getActionMasked();
        QyOverlayService qyOverlayService = this.service;
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            qyOverlayService.scrollPending = true;
            // Stops the parent from intercepting the rest of this gesture, so an enclosing
            // container cannot take the touch stream away from the scrolling view.
            view.getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            qyOverlayService.scrollPending = false;
            return false;
        }
        // Returning false on every event leaves all handling to the view itself.
        return false;
    }
}

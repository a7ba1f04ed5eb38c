/*
 * Lets the user drag an overlay window by its contents, then snaps the window to the nearer side
 * edge. Touch positions are tracked in raw screen coordinates because the window moves under the
 * finger. onInterceptTouchEvent watches gestures aimed at child views and takes them over once the
 * movement passes the touch slop. onTouchEvent then moves the window by each step and, on release,
 * animates it to an edge. Every window change goes through the callback's target service, whose
 * layout params, bubble view, animator and dock flag are state shared with this class.
 */
package app.overlay2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import callbacks.ServiceCallback;
import com.prirerel.mobile.quyou.QyOverlayService;
import kotlin.Pair;

public final class DragTouchLayout extends FrameLayout {
    /**
     * Distance in pixels that a finger must move from the down point before the gesture counts as
     * a drag.
     */
    public final int touchSlop;
    public float touchDownX;
    public float touchDownY;
    /**
     * Last raw position already applied to the window; each move adds only the change since this
     * point.
     */
    public float lastRawX;
    public float lastRawY;
    public boolean dragging;
    /**
     * Must be a ServiceCallback whose target is a QyOverlayService, or the casts below throw; when
     * it is null, a drag still starts but the window does not move.
     */
    public DragCallback callback;

    public DragTouchLayout(Context ctx) {
        super(ctx);
        this.touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
    }

    public final DragCallback getCallback() {
        return this.callback;
    }

    public final void setCallback(DragCallback dragCallback) {
        this.callback = dragCallback;
    }

    @Override // android.view.ViewGroup
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.touchDownX = ev.getRawX();
                this.touchDownY = ev.getRawY();
                this.lastRawX = ev.getRawX();
                this.lastRawY = ev.getRawY();
                // Each gesture starts as a possible tap, so child views still get the down event,
                // and the dragging flag left from the previous gesture is cleared.
                this.dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Passing the slop on either axis starts the drag; for example, 5 px of jitter
                // under an 8 px slop leaves the touch with the child.
                if (!this.dragging && (Math.abs(ev.getRawX() - this.touchDownX) > this.touchSlop || Math.abs(ev.getRawY() - this.touchDownY) > this.touchSlop)) {
                    this.dragging = true;
                    this.lastRawX = ev.getRawX();
                    this.lastRawY = ev.getRawY();
                    DragCallback dragCallback = this.callback;
                    if (dragCallback != null) {
                        QyOverlayService service = (QyOverlayService) ((ServiceCallback) dragCallback).target;
                        ValueAnimator running = service.animator;
                        if (running != null) {
                            // A snap animation that is still running would fight the drag, so it
                            // is cancelled before the window follows the finger.
                            running.cancel();
                        }
                        View bubble = service.bubbleView;
                        if (bubble != null) {
                            bubble.setAlpha(0.6f);
                        }
                    }
                    // Returning true takes the rest of the gesture from the child, which receives
                    // a cancel, and later events arrive in onTouchEvent.
                    return true;
                }
                break;
        }
        return false;
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.touchDownX = ev.getRawX();
                this.touchDownY = ev.getRawY();
                this.lastRawX = ev.getRawX();
                this.lastRawY = ev.getRawY();
                // Claiming the down event when no child took it is what lets later move and up
                // events reach this method.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.dragging) {
                    boolean dockRight = false;
                    this.dragging = false;
                    DragCallback dragCallback = this.callback;
                    if (dragCallback != null) {
                        QyOverlayService service = (QyOverlayService) ((ServiceCallback) dragCallback).target;
                        View bubble = service.bubbleView;
                        if (bubble != null) {
                            bubble.setAlpha(1.0f);
                        }
                        WindowManager.LayoutParams params = service.layoutParams;
                        if (params != null) {
                            Rect bounds = service.getSafeBounds();
                            Pair<Integer, Integer> size = service.computeSize();
                            // The position is clamped to the safe bounds first, so the edge choice
                            // and the animation start from a valid spot.
                            service.clampPosition(params, bounds, size);
                            int x = params.x;
                            int width = size.getFirst();
                            // The centre uses integer halves; for bounds 0 to 1080, a width of 100
                            // and x of 600, the centre is 650, which is at or past the midpoint
                            // 540, so the window docks right.
                            int centerX = width / 2 + x;
                            int left = bounds.left;
                            int right = bounds.right;
                            // Snap to whichever horizontal edge is nearer to the bubble's center
                            if (centerX >= (left + right) / 2) {
                                dockRight = true;
                            }
                            service.dockedRight = dockRight;
                            if (dockRight) {
                                // Right docking targets right minus width, 980 in that example, so
                                // the window's right side meets the bound; left docking targets
                                // bounds.left.
                                left = right - width;
                            }
                            ValueAnimator running = service.animator;
                            if (running != null) {
                                running.cancel();
                            }
                            // Only x is animated, over 200 ms with deceleration, and y stays where
                            // the drag clamped it; each frame goes to an OverlayPositionListener
                            // built with params and the service.
                            ValueAnimator snap = ValueAnimator.ofInt(params.x, left);
                            snap.setDuration(200L);
                            snap.setInterpolator(new DecelerateInterpolator());
                            snap.addUpdateListener(new OverlayPositionListener(params, service));
                            snap.start();
                            // Stored on the service so that a later drag can cancel it.
                            service.animator = snap;
                        }
                    }
                }
                // Up and cancel are both consumed, and when no drag is in progress they change
                // nothing.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Repeats the slop check for gestures this layout received directly, where
                // onInterceptTouchEvent did not start the drag.
                if (!this.dragging && (Math.abs(ev.getRawX() - this.touchDownX) > this.touchSlop || Math.abs(ev.getRawY() - this.touchDownY) > this.touchSlop)) {
                    this.dragging = true;
                    this.lastRawX = ev.getRawX();
                    this.lastRawY = ev.getRawY();
                    DragCallback dragCallback2 = this.callback;
                    if (dragCallback2 != null) {
                        QyOverlayService service = (QyOverlayService) ((ServiceCallback) dragCallback2).target;
                        ValueAnimator running = service.animator;
                        if (running != null) {
                            running.cancel();
                        }
                        View bubble = service.bubbleView;
                        if (bubble != null) {
                            bubble.setAlpha(0.6f);
                        }
                    }
                }
                if (this.dragging) {
                    DragCallback dragCallback3 = this.callback;
                    if (dragCallback3 != null) {
                        float dx = ev.getRawX() - this.lastRawX;
                        float dy = ev.getRawY() - this.lastRawY;
                        QyOverlayService service = (QyOverlayService) ((ServiceCallback) dragCallback3).target;
                        WindowManager.LayoutParams params = service.layoutParams;
                        if (params != null) {
                            Rect bounds = service.getSafeBounds();
                            Pair<Integer, Integer> size = service.computeSize();
                            // The delta is added to the current window position and then clamped,
                            // so dragging past an edge pins the window there instead of letting it
                            // leave the safe bounds.
                            params.x = (int) (params.x + dx);
                            params.y = (int) (params.y + dy);
                            service.clampPosition(params, bounds, size);
                            service.updateLayout();
                        }
                    }
                    // Updated after every drag move, so the next delta is measured from here and
                    // not from the down point.
                    this.lastRawX = ev.getRawX();
                    this.lastRawY = ev.getRawY();
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}

/*
 * The root layout of an OverlayWindow, which closes the window on Back or on a touch outside it
 * and lets the user drag it around the display. A press records the raw pointer position, the
 * window's layout position and whether the press landed on the window's inputView. A move past the
 * touch slop outside that view turns on dragging, and each later move shifts the layout params,
 * clamped to the display, and stores them in savedX and savedY. Touches on the input view go to
 * the children, and a tap elsewhere that no child handles becomes a performClick on this layout.
 */
package app.overlay2;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class DragLayout extends LinearLayout {
   /**
    * The minimum pointer travel in pixels before a press counts as a drag, taken from the system's
    * scaled touch slop.
    */
   public final int touchSlop;
   public final OverlayWindow owner;
   public float downRawX;
   public float downRawY;
   public int dragStartX;
   public int dragStartY;
   public boolean dragging;
   public boolean downInsideTarget;

   public DragLayout(OverlayWindow owner, Context context) {
      super(context);
      this.owner = owner;
      this.touchSlop = ViewConfiguration.get(owner.context).getScaledTouchSlop();
   }

   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      Intrinsics.checkNotNullParameter(event, "event");
      // Both the down and the up event of Back are consumed, and only the release closes the
      // window, so the window closes only once.
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
         if (event.getAction() == KeyEvent.ACTION_UP) {
            this.owner.close();
         }

         return true;
      } else {
         return super.dispatchKeyEvent(event);
      }
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      Intrinsics.checkNotNullParameter(event, "event");
      switch(event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
         this.downRawX = event.getRawX();
         this.downRawY = event.getRawY();
         OverlayWindow window = this.owner;
         WindowManager.LayoutParams params = window.layoutParams;
         // With no layout params yet, the drag is measured from position 0,0.
         this.dragStartX = params != null ? params.x : 0;
         this.dragStartY = params != null ? params.y : 0;
         this.dragging = false;
         View target = window.inputView;
         // The press position, in this layout's coordinates, is compared with inputView's left,
         // top, right and bottom, which are relative to inputView's parent; right and bottom are
         // exclusive.
         this.downInsideTarget = target != null && event.getX() >= target.getLeft() && event.getX() < target.getRight() && event.getY() >= target.getTop() && event.getY() < target.getBottom();
         break;
      case MotionEvent.ACTION_MOVE:
         // Start dragging once the pointer moves past the touch slop outside the target view.
         if (!this.downInsideTarget) {
            float deltaX = Math.abs(event.getRawX() - this.downRawX);
            float slop = this.touchSlop;
            if (deltaX > slop || Math.abs(event.getRawY() - this.downRawY) > slop) {
               this.dragging = true;
               return true;
            }
         }
      // A move that has not yet passed the slop also ends here, so the gesture stays with the
      // children until it does.
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      default:
         return false;
      }

      return false;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      Intrinsics.checkNotNullParameter(event, "event");
      // A touch outside the window closes the overlay.
      if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
         this.owner.close();
         return true;
      } else {
         boolean handled;
         // Once this layout took the down event, later events skip onInterceptTouchEvent, so a
         // move starts the drag here.
         if (!this.dragging && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            this.onInterceptTouchEvent(event);
         }

         if (this.dragging) {
            OverlayWindow window = this.owner;
            WindowManager.LayoutParams params = window.layoutParams;
            if (params == null) {
               handled = true;
            } else {
               if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                  DisplayMetrics metrics = window.context.getResources().getDisplayMetrics();
                  int start = this.dragStartX;
                  int delta = (int)(event.getRawX() - this.downRawX);
                  int limit = metrics.widthPixels - this.getWidth();
                  // Each move adds the total raw offset since the press to the start position. For
                  // example, a display 1080 wide and a layout 300 wide give a limit of 780, and a
                  // drag from x 700 by +150 gives 850, clamped to 780. A layout wider than the
                  // display gets a limit of 0 and stays at x 0.
                  params.x = RangesKt.coerceIn(start + delta, 0, Math.max(0, limit));
                  start = this.dragStartY;
                  delta = (int)(event.getRawY() - this.downRawY);
                  limit = metrics.heightPixels - this.getHeight();
                  params.y = RangesKt.coerceIn(start + delta, 0, Math.max(0, limit));
                  window.windowManager.updateViewLayout(this, params);
                  // The clamped values are saved, not the raw sums, so savedX and savedY lie
                  // inside the bounds computed above.
                  window.savedX = params.x;
                  window.savedY = params.y;
               }

               if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                  // Ends the drag on release or cancel; the next press also clears the flag in
                  // onInterceptTouchEvent.
                  this.dragging = false;
               }

               handled = true;
            }
         } else {
            if (!this.downInsideTarget && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
               // Claiming a press outside the input view sends the rest of the gesture here, which
               // is what lets the release below become a click.
               return true;
            }

            if (!this.downInsideTarget && event.getActionMasked() == MotionEvent.ACTION_UP) {
               this.performClick();
               return true;
            }

            handled = super.onTouchEvent(event);
         }

         return handled;
      }
   }
}

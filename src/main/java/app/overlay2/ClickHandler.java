/*
 * One click listener whose action is chosen by kind, with target cast to the type that kind needs,
 * so pairing a kind with a target of the wrong type fails with ClassCastException only when the
 * view is clicked.
 */
package app.overlay2;

import android.view.View;
import com.prirerel.mobile.quyou.QyOverlayService;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// kind 0 runs a callback, 1 restores the overlay service, anything else flips a toggle switch.
public final class ClickHandler implements View.OnClickListener {
   public final int kind;
   public final Object target;

   public ClickHandler(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onClick(View view) {
      Object target = this.target;
      switch(this.kind) {
      case 0:
         ((Function0)target).invoke();
         break;
      case 1:
         ((QyOverlayService)target).setMinimized(false);
         OverlayPermissionState.dispatchEvent(null, "onOverlayTap");
         break;
      default:
         ToggleSwitch toggle = (ToggleSwitch)target;
         // The listener gets the state after the flip: an unchecked switch becomes checked and the
         // listener receives true.
         toggle.setChecked(!toggle.checked, true);
         Function1 listener = toggle.onToggle;
         if (listener != null) {
            listener.invoke(toggle.checked);
         }
      }

   }
}

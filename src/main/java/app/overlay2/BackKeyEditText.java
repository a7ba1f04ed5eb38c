/*
 * An EditText that catches the Back key before the input method sees it and closes its owning
 * OverlayWindow when the key is released.
 */
package app.overlay2;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;
import kotlin.jvm.internal.Intrinsics;

public final class BackKeyEditText extends EditText {
   public final OverlayWindow owner;

   public BackKeyEditText(OverlayWindow owner, Context context) {
      super(context);
      this.owner = owner;
   }

   @Override
   public boolean onKeyPreIme(int keyCode, KeyEvent event) {
      Intrinsics.checkNotNullParameter(event, "event");
      // Both the press and the release of Back return true, so neither reaches the input method,
      // and close runs once, on the release.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         if (event.getAction() == KeyEvent.ACTION_UP) {
            this.owner.close();
         }

         return true;
      } else {
         return super.onKeyPreIme(keyCode, event);
      }
   }
}

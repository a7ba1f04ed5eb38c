/*
 * A Function0 action bound to an OverlayWindow. Kind 0 closes the window. Any other kind checks
 * the window's input draft, marks it as sending under a fresh id, refreshes the views and passes
 * the text to the window's client.
 */
package app.overlay2;

import app.interject.OverlayInputState;
import app.model.EventParam;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ReplyTask implements Function0 {
   public final int kind;
   public final OverlayWindow owner;

   public ReplyTask(OverlayWindow owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   // Kind 0 closes the window; any other kind sends the current draft as an interjection.
   @Override
   public final Object invoke() {
      switch(this.kind) {
      case 0:
         this.owner.close();
         return Unit.INSTANCE;
      default:
         OverlayWindow window = this.owner;
         boolean available = window.interjectAvailable;
         String reason = window.unavailableReason;
         OverlayInputState state = window.inputState;
         Intrinsics.checkNotNullParameter(reason, "reason");
         EventParam request = null;
         // While a send is in progress nothing changes except the view refresh below, so repeated
         // taps send once.
         if (!state.sending) {
            if (!available) {
               state.status = reason;
            } else {
               String text = StringsKt.trim(state.draft).toString();
               if (text.length() == 0) {
                  state.status = "请输入1至100字的插话";
               } else {
                  state.sending = true;
                  state.status = "正在发送…";
                  // Increments the shared counter before use, so with idPrefix p and sequence 4
                  // the id is p_5, and each accepted send gets a new id.
                  long sequence = state.sequence += 1L;
                  String pendingId = state.idPrefix + "_" + sequence;
                  state.pendingId = pendingId;
                  request = new EventParam(pendingId, text);
               }
            }
         }

         // Runs before the send so the new status shows first; it also runs after a rejected draft
         // to show that draft's status message.
         window.updateViews();
         if (request != null) {
            try {
               window.client.send(request.id, request.text);
            } catch (Throwable e) {
               // A send that throws is reported as a failed result for the same pending id.
               window.onSendResult(request.id, "连接暂时不可用，请重试", false);
            }
         }

         return Unit.INSTANCE;
      }
   }
}

/*
 * A small value that holds an optional server time with two local receive stamps, received and
 * receivedNanos; equality and hashing cover all three.
 */
package app.overlay2;

import kotlin.jvm.internal.Intrinsics;

public final class PendingEvent {
   /**
    * May be null; equals matches two nulls, and hashCode counts null as 0.
    */
   public final Long serverTime;
   public final long received;
   public final long receivedNanos;

   public PendingEvent(Long serverTime, long received, long receivedNanos) {
      this.serverTime = serverTime;
      this.received = received;
      this.receivedNanos = receivedNanos;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PendingEvent)) {
         return false;
      } else {
         PendingEvent pending = (PendingEvent)other;
         if (!Intrinsics.areEqual(this.serverTime, pending.serverTime)) {
            return false;
         } else if (this.received != pending.received) {
            return false;
         } else {
            return this.receivedNanos == pending.receivedNanos;
         }
      }
   }

   public int hashCode() {
      Long server = this.serverTime;
      int result;
      if (server == null) {
         result = 0;
      } else {
         result = server.hashCode();
      }

      int receivedHash = Long.hashCode(this.received);
      // For example, serverTime null, received 1 and receivedNanos 2 give (0 * 31 + 1) * 31 + 2 =
      // 33.
      result = (result * 31 + receivedHash) * 31;
      result += Long.hashCode(this.receivedNanos);
      return result;
   }

   @Override
   public String toString() {
      // Prints receivedNanos under the label receivedNs.
      return "Pending(server=" + this.serverTime + ", received=" + this.received + ", receivedNs=" + this.receivedNanos + ")";
   }
}

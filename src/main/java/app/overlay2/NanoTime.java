/*
 * A reusable no-argument Function0 whose invoke returns System.nanoTime() as a Long, a monotonic
 * reading for measuring intervals rather than for telling the date.
 */
package app.overlay2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Function reference to System.nanoTime().
public final class NanoTime extends FunctionReferenceImpl implements Function0 {
   public static final NanoTime INSTANCE = new NanoTime(0, System.class, "nanoTime", "nanoTime()J", 0);

   public NanoTime(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }

   @Override
   public final Object invoke() {
      return Long.valueOf(System.nanoTime());
   }
}

/*
 * A reusable no-argument Function0 whose invoke returns the current wall-clock time in
 * milliseconds as a boxed Long; the constructor arguments describe the referenced method to
 * Kotlin's function-reference support.
 */
package app.overlay2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Function reference to System.currentTimeMillis().
public final class CurrentTimeMillis extends FunctionReferenceImpl implements Function0 {
   public static final CurrentTimeMillis INSTANCE = new CurrentTimeMillis(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

   public CurrentTimeMillis(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }

   @Override
   public final Object invoke() {
      return System.currentTimeMillis();
   }
}

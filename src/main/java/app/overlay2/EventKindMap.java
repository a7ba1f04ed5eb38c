package app.overlay2;

// Maps EventKind ordinals to the case numbers used by OverlayEvent.describe().
public abstract class EventKindMap {
   /**
    * Indexed by EventKind.ordinal(). Any slot left at 0 falls to describe()'s default branch,
    * which throws.
    */
   public static final int[] ordinalCases;

   static {
      // Each slot is filled in its own try so that one missing enum constant leaves only its slot
      // at 0.
      int[] cases = new int[EventKind.values().length];
      try {
         EventKind kind = EventKind.ENTER;
         cases[0] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         EventKind kind = EventKind.ENTER;
         cases[1] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         EventKind kind = EventKind.ENTER;
         cases[2] = 3;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         EventKind kind = EventKind.ENTER;
         cases[3] = 4;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         EventKind kind = EventKind.ENTER;
         cases[4] = 5;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         EventKind kind = EventKind.ENTER;
         cases[5] = 6;
      } catch (NoSuchFieldError ignored) {
      }

      ordinalCases = cases;
   }
}

/*
 * Fills a table once, when the class is first used, giving ENTER, LIKE, COMMENT, REPLY, SEGMENT
 * and TIME_REPORT the case numbers 1 to 6 in that order.
 */
package app.overlay2;

// Maps EventKind ordinals to the case numbers used by OverlayEvent.describe().
public abstract class EventKindMap {
   public static final int[] ordinalCases;

   static {
      // Slots left unset stay 0, and OverlayEvent.describe sends them to its throwing default
      // branch. Each assignment catches NoSuchFieldError, so a constant missing at run time leaves
      // its slot at 0 instead of failing class initialisation.
      int[] cases = new int[EventKind.values().length];
      try {
         cases[EventKind.ENTER.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         cases[EventKind.LIKE.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         cases[EventKind.COMMENT.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         cases[EventKind.REPLY.ordinal()] = 4;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         cases[EventKind.SEGMENT.ordinal()] = 5;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         cases[EventKind.TIME_REPORT.ordinal()] = 6;
      } catch (NoSuchFieldError ignored) {
      }

      ordinalCases = cases;
   }
}

/*
 * Counts code points, not chars, so a surrogate-pair emoji counts as one and the cut always falls
 * on a code-point boundary.
 */
package app.overlay2;

import android.text.InputFilter;
import android.text.Spanned;
import kotlin.jvm.internal.Intrinsics;

// Limits the field to 100 code points, cutting the inserted text when it would exceed that.
public final class TextLengthFilter implements InputFilter {
   @Override
   public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      String before = dest.subSequence(0, dstart).toString();
      String after = dest.subSequence(dend, dest.length()).toString();
      // The space left is 100 minus the kept text before and after the replaced range, so
      // replacing a selection frees its length. For example, 98 kept code points and 5 typed give
      // allowed 2, and only the first 2 typed are kept. Text already over 100 gives allowed 0, so
      // any insertion becomes empty.
      int remaining = 100 - before.codePointCount(0, before.length()) - after.codePointCount(0, after.length());
      int allowed = remaining;
      if (remaining < 0) {
         allowed = 0;
      }

      int inserted = source.subSequence(start, end).toString().codePointCount(0, source.subSequence(start, end).toString().length());
      CharSequence result;
      if (inserted <= allowed) {
         // Returning null tells the framework to accept the insertion unchanged.
         result = null;
      } else {
         String text = source.subSequence(start, end).toString();
         int cut = text.offsetByCodePoints(0, allowed);
         result = text.substring(0, cut);
         Intrinsics.checkNotNullExpressionValue(result, "substring(...)");
      }

      return result;
   }
}

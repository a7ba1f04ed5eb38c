/*
 * Holds the overlay's shared translucent colors and its dp-to-pixel helpers; every color is built
 * once, when the class loads, by swapping the alpha byte of an opaque base color.
 */
package app.overlay2;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import kotlin.ranges.RangesKt;

public abstract class OverlayStyle {
    public static final int surfaceColor;

    public static final int surfaceAltColor = OverlayStyle.withAlpha(-15595481, 0.96F);

    public static final int cardColor = OverlayStyle.withAlpha(-15398348, 0.94F);

    public static final int overlayStrong;

    public static final int overlayWeak;

    public static final int accentColor = OverlayStyle.withAlpha(-13903402, 0.55F);

    public static final int outlineColor = OverlayStyle.withAlpha(Color.WHITE, 0.12F);

    /**
     * Scales a 0 to 1 fraction to 0 to 255, truncating and clamping, then replaces the top byte of
     * color with it; for example 0.92 gives 234.6, stored as 234. Fractions outside 0 to 1 clamp
     * to fully transparent or fully opaque.
     */
    public static int withAlpha(int color, float alpha) {
        int a = RangesKt.coerceIn((int) (255 * alpha), 0, 255);
        return a << 24 | color & 16777215;
    }

    public static float dpToPxFloat(Context ctx, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    public static int dpToPx(Context ctx, float dp) {
        // Rounds to the nearest pixel, so 1dp at density 1.5 becomes 2.
        return Math.round(OverlayStyle.dpToPxFloat(ctx, dp));
    }

    static {
        surfaceColor = OverlayStyle.withAlpha(-14872506, 0.92F);
        OverlayStyle.withAlpha(Color.WHITE, 0.1F);
        overlayStrong = OverlayStyle.withAlpha(Color.WHITE, 0.2F);
        overlayWeak = OverlayStyle.withAlpha(Color.WHITE, 0.06F);
        OverlayStyle.withAlpha(-16449004, 0.45F);
    }
}

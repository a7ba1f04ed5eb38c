/*
 * Clips the view it is set on to a rounded rectangle that covers the view's full current size. The
 * corner radius is 28dp, converted to pixels through the stored context.
 */
package app.overlay2;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import kotlin.jvm.internal.Intrinsics;

public final class CardOutlineProvider extends ViewOutlineProvider {
    public final Context context;

    public CardOutlineProvider(Context context) {
        this.context = context;
    }

    @Override // android.view.ViewOutlineProvider
    public final void getOutline(View view, Outline outline) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(outline, "outline");
        int width = view.getWidth();
        int height = view.getHeight();
        int surfaceColor = OverlayStyle.surfaceColor;
        // The radius is converted again on every outline request, so it follows the context's
        // current display metrics.
        outline.setRoundRect(0, 0, width, height, OverlayStyle.dpToPxFloat(this.context, 28.0f));
    }
}

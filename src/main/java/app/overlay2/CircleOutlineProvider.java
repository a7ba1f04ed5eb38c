/*
 * Gives a view an oval outline filling its whole width and height, so elevation shadows and
 * outline clipping follow that oval.
 */
package app.overlay2;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class CircleOutlineProvider extends ViewOutlineProvider {
    @Override
    public final void getOutline(View view, Outline outline) {
        outline.setOval(0, 0, view.getWidth(), view.getHeight());
    }
}

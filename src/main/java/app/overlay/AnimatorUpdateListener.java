/*
 * Feeds each frame of a ValueAnimator into a custom overlay view. The animated value is written
 * into a field that the view reads when it draws, and then the view is invalidated so the next
 * frame uses the new value.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.view.View;

import app.overlay2.ScrollingTextView;
import app.overlay2.StatusIndicatorView;

// Kind 1 animates a StatusIndicatorView's pulse, any other kind a ScrollingTextView's scroll.
public final class AnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;
    public final int kind;

    public AnimatorUpdateListener(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Float values; an animator of ints or objects fails at this
        // cast.
        float value = (Float) animation.getAnimatedValue();
        switch (this.kind) {
            case 1:
                ((StatusIndicatorView) this.view).pulseAlpha = value;
                break;
            default:
                ((ScrollingTextView) this.view).scrollStart = value;
        }
        // Without this call the field changes but the view is not redrawn until something else
        // invalidates it.
        this.view.invalidate();
    }
}

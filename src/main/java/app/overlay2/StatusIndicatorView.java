/*
 * Draws a round status badge: a filled disc, a gradient ring whose opacity follows pulseAlpha,
 * five centred rounded bars, and a small dot whose colour depends on level. setLevel is the entry
 * point for state changes: it switches the level, restarts the animation that drives pulseAlpha
 * and pulseActive, and redraws. The animator and blinkRunnable are both stopped on each restart
 * and on detach, so the timing of one level never overlaps the next.
 */
package app.overlay2;

import app.overlay.AnimatorUpdateListener;
import kotlin.NoWhenBranchMatchedException;
import tasks.ErrorBlinkRunnable;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public final class StatusIndicatorView extends View {
    public final float sizePx;
    public final float strokeWidthPx;
    public final float dotRadiusPx;
    public final Paint trackPaint;
    public final Paint arcPaint;
    public final Paint barPaint;
    public final Paint dotPaint;
    public final RectF arcBounds;
    public final RectF barBounds;
    public ValueAnimator animator;
    /**
     * Opacity multiplier applied to the three ring colours on every draw.
     */
    public float pulseAlpha;
    /**
     * The status dot is drawn only while this is true.
     */
    public boolean pulseActive;
    public final ErrorBlinkRunnable blinkRunnable;
    /**
     * Current status; its ordinal picks the dot colour, and ERROR switches the animation to the
     * blink path.
     */
    public OverlayConnectionStatus level;

    public StatusIndicatorView(Context ctx) {
        super(ctx);
        this.sizePx = OverlayStyle.dpToPxFloat(ctx, 56.0f);
        this.strokeWidthPx = OverlayStyle.dpToPxFloat(ctx, 2.0f);
        this.dotRadiusPx = OverlayStyle.dpToPxFloat(ctx, 4.0f);
        this.trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(this.strokeWidthPx);
        this.arcPaint = strokePaint;
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(-13903402);
        this.barPaint = fillPaint;
        this.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.arcBounds = new RectF();
        this.barBounds = new RectF();
        this.pulseAlpha = 1.0f;
        this.pulseActive = true;
        this.blinkRunnable = new ErrorBlinkRunnable(10, this);
        this.level = OverlayConnectionStatus.NORMAL;
        setElevation(OverlayStyle.dpToPxFloat(ctx, 6.0f));
        // Elevation casts a shadow shaped by the outline provider.
        setOutlineProvider(new CircleOutlineProvider());
        setClickable(true);
        // Started here so the pulse runs from creation, with level set to NORMAL.
        restartAnimation();
    }

    /**
     * True only for ERROR, which selects the delayed blink instead of the pulse.
     */
    private final boolean getAlarm() {
        return this.level == OverlayConnectionStatus.ERROR;
    }

    /**
     * Cancels any running animator and pending blinkRunnable first, so repeated calls never leave
     * two running at once. Non-ERROR levels get an endless 0.55 to 1.0 pulse; ERROR holds alpha at
     * 0.7 and posts blinkRunnable after 500 ms.
     */
    public final void restartAnimation() {
        ValueAnimator it = this.animator;
        if (it != null) {
            it.cancel();
        }
        this.animator = null;
        removeCallbacks(this.blinkRunnable);
        if (!getAlarm()) {
            this.pulseAlpha = 1.0f;
            this.pulseActive = true;
            ValueAnimator pulse = ValueAnimator.ofFloat(0.55f, 1.0f);
            pulse.setDuration(1200L);
            // Reversing on each repeat makes alpha rise and fall instead of jumping back to 0.55.
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.addUpdateListener(new AnimatorUpdateListener(this, 1));
            pulse.start();
            this.animator = pulse;
            return;
        }
        this.pulseAlpha = 0.7f;
        this.pulseActive = true;
        postDelayed(this.blinkRunnable, 500L);
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        ValueAnimator it = this.animator;
        if (it != null) {
            it.cancel();
        }
        this.animator = null;
        // Removing the posted runnable keeps it from running against a view that has been
        // detached.
        removeCallbacks(this.blinkRunnable);
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        // The radius leaves half the stroke width inside the view, so the 2 dp ring is not clipped
        // at the edge.
        float radius = (getWidth() / 2.0f) - (this.strokeWidthPx / 2.0f);
        Paint paint = this.trackPaint;
        paint.setColor(OverlayStyle.cardColor);
        // The same circle is first filled with the card colour and then stroked with the gradient.
        canvas.drawCircle(cx, cy, radius, paint);
        RectF bounds = this.arcBounds;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        Paint paint2 = this.arcPaint;
        // A new shader is built on each draw so that the current pulseAlpha is applied to all
        // three stops of the diagonal gradient.
        paint2.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, new int[]{OverlayStyle.withAlpha(-1491461, this.pulseAlpha), OverlayStyle.withAlpha(-7649539, this.pulseAlpha), OverlayStyle.withAlpha(-10793474, this.pulseAlpha)}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, paint2);
        float barWidth = OverlayStyle.dpToPxFloat(getContext(), 2.5f);
        float barStep = OverlayStyle.dpToPxFloat(getContext(), 2.5f);
        float[] heights = {0.38f, 0.68f, 1.0f, 0.62f, 0.34f};
        float maxHeight = OverlayStyle.dpToPxFloat(getContext(), 20.0f);
        // Five bars and four gaps of 2.5 dp each span 22.5 dp, so the first bar starts 11.25 dp
        // left of the centre.
        float totalWidth = (5 * barWidth) + (4 * barStep);
        float x = cx - (totalWidth / 2.0f);
        for (int i = 0; i < 5; i++) {
            // Heights are fractions of 20 dp, so the middle bar is the full 20 dp, and each bar is
            // centred vertically on cy.
            float barHeight = heights[i] * maxHeight;
            this.barBounds.set(x, cy - (barHeight / 2.0f), x + barWidth, cy + (barHeight / 2.0f));
            canvas.drawRoundRect(this.barBounds, barWidth / 2.0f, barWidth / 2.0f, this.barPaint);
            x += barWidth + barStep;
        }
        if (this.pulseActive) {
            Paint paint3 = this.dotPaint;
            int dotColor;
            // The dot colour is chosen by the level's ordinal in declaration order, and an
            // unmatched ordinal throws.
            switch (this.level.ordinal()) {
                case 0:
                    dotColor = -18355;
                    break;
                case 1:
                    dotColor = -13903402;
                    break;
                case 2:
                    dotColor = -41892;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            paint3.setColor(dotColor);
            float dotRadius = this.dotRadiusPx;
            float inset = this.strokeWidthPx + dotRadius;
            // The dot sits near the top-right corner: its centre is inset from the right and top
            // edges by the stroke width plus its radius, and then by 3 dp more.
            float dx = (getWidth() - inset) - OverlayStyle.dpToPxFloat(getContext(), 3.0f);
            float dy = inset + OverlayStyle.dpToPxFloat(getContext(), 3.0f);
            canvas.drawCircle(dx, dy, dotRadius, paint3);
        }
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int d = Math.round(this.sizePx);
        // Specs are ignored, and the badge is always a 56 dp square.
        setMeasuredDimension(d, d);
    }

    public final void setLevel(OverlayConnectionStatus value) {
        // Setting the current level again does nothing, so the pulse is not restarted in the
        // middle of a cycle.
        if (this.level == value) {
            return;
        }
        this.level = value;
        restartAnimation();
        invalidate();
    }
}

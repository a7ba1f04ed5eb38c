/*
 * Draws a fixed-size on/off switch whose look depends only on progress, a value from 0 (off) to 1
 * (on). setChecked moves progress either at once or through a 150 ms ValueAnimator, and onDraw
 * turns it into a blended track color and a sliding knob. A tap flips the state with animation and
 * then reports the new value through onToggle; setChecked calls made from code never report. It
 * starts checked.
 */
package app.overlay2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public final class ToggleSwitch extends View {
    public boolean checked;
    public final float width;
    public final float height;
    public final float knobRadius;
    public final float knobMargin;
    public final Paint paint;
    public final RectF bounds;
    public ValueAnimator animator;
    /**
     * Visual position, kept apart from checked so an animation can be midway while checked already
     * holds the target.
     */
    public float progress;
    public Function1 onToggle;

    public ToggleSwitch(Context ctx) {
        super(ctx);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.bounds = new RectF();
        this.width = OverlayStyle.dpToPxFloat(ctx, 44.0f);
        this.height = OverlayStyle.dpToPxFloat(ctx, 26.0f);
        this.knobRadius = OverlayStyle.dpToPxFloat(ctx, 10.0f);
        this.knobMargin = OverlayStyle.dpToPxFloat(ctx, 3.0f);
        this.progress = 1.0f;
        this.checked = true;
        setClickable(true);
        setOnClickListener((v) -> {
            setChecked(!getChecked(), true);
            Function1 callback = this.onToggle;
            if (callback != null) {
                callback.invoke(this.getChecked());
            }
        });
    }

    public final Function1 getOnToggle() {
        return this.onToggle;
    }

    public final void setOnToggle(Function1 booleanCallback) {
        this.onToggle = booleanCallback;
    }

    public final boolean getChecked() {
        return this.checked;
    }

    public final void setChecked(boolean checked, boolean animated) {
        // When the state is unchanged and animator is null, progress is only snapped to match the
        // state and the view redrawn.
        if (this.checked == checked && this.animator == null) {
            this.progress = checked ? 1.0f : 0.0f;
            this.invalidate();
        } else {
            this.checked = checked;
            ValueAnimator running = this.animator;
            if (running != null) {
                // Cancelling an animation that is still running lets the new one start from the
                // current progress, so a quick second tap reverses smoothly from midway.
                running.cancel();
            }

            float target = checked ? 1.0f : 0.0f;
            if (!animated) {
                this.progress = target;
                this.invalidate();
            } else {
                ValueAnimator next = ValueAnimator.ofFloat(this.progress, target);
                next.setDuration(150L);
                next.addUpdateListener((animation) -> {
                    this.progress = (Float) animation.getAnimatedValue();
                    this.invalidate();
                });
                next.start();
                this.animator = next;
            }
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Paint paint = this.paint;
        int color = OverlayStyle.overlayStrong;
        float t = this.progress;
        // Each channel of the track color moves from overlayStrong at progress 0 toward a fixed
        // accent color at 1.
        int a = blendChannel(color, t, 24);
        int r = blendChannel(color, t, 16);
        int g = blendChannel(color, t, 8);
        int b = blendChannel(color, t, 0);
        paint.setColor(a << 24 | r << 16 | g << 8 | b);
        RectF rect = this.bounds;
        rect.set(0.0f, 0.0F, this.getWidth(), this.getHeight());
        canvas.drawRoundRect(rect, this.getHeight() / 2.0F, this.getHeight() / 2.0F, paint);
        paint.setColor(Color.WHITE);
        // The knob's center runs from margin plus radius to width minus margin minus radius; at
        // density 1 that is 13dp to 31dp, so progress 0.5 puts it at 22dp.
        float left = this.knobMargin + this.knobRadius;
        float fullRight = this.getWidth() - this.knobMargin - this.knobRadius;
        float cx = left + (fullRight - left) * this.progress;
        canvas.drawCircle(cx, this.getHeight() / 2.0F, this.knobRadius, paint);
    }

    // Interpolates one 8-bit channel of color towards the accent color
    public static final int blendChannel(int color, float fraction, int shift) {
        // Masking with 255 after the shift keeps a single byte even though >> extends the sign;
        // for example 51 moving toward 255 at fraction 0.5 gives 51 + 102 = 153.
        int from = color >> shift & 255;
        int to = -13903402 >> shift & 255;
        return RangesKt.coerceIn((int) (from + (to - from) * fraction), 0, 255);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always requests 44 by 26dp, rounded to pixels.
        this.setMeasuredDimension(Math.round(this.width), Math.round(this.height));
    }
}

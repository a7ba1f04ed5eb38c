/*
 * Draws one line of text in a 12 sp paint, centred vertically, and turns a line that is too wide
 * into a continuous loop scrolling left. Each size change calls restartScroll, which either clears
 * the scroll offset or starts an endless linear animator, and detaching from the window cancels
 * that animator. onDraw reads scrollStart and textWidth on every frame.
 */
package app.overlay2;

import app.overlay.AnimatorUpdateListener;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Single-line marquee. textWidth is the drawn text width: text that fits is centred, and
 * wider text scrolls left as two copies gapPx apart.
 */
public final class ScrollingTextView extends View {
    public final TextPaint textPaint;
    public final float gapPx;
    public final float speedPxPerSecond;
    public ValueAnimator scrollAnimator;
    public String text;
    public float textWidth;
    public float scrollStart;

    public ScrollingTextView(Context ctx) {
        super(ctx);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // The size is given in sp, so it follows the user's font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0f, ctx.getResources().getDisplayMetrics()));
        paint.setColor(-12723049);
        this.textPaint = paint;
        this.gapPx = OverlayStyle.dpToPxFloat(ctx, 24.0f);
        this.speedPxPerSecond = OverlayStyle.dpToPxFloat(ctx, 36.0f);
        this.text = "";
    }

    public final void restartScroll() {
        ValueAnimator it = this.scrollAnimator;
        if (it != null) {
            it.cancel();
        }
        this.scrollAnimator = null;
        // With no laid-out width, or when the text fits, there is nothing to scroll, so the offset
        // goes back to 0.
        if (getWidth() <= 0 || this.textWidth <= getWidth()) {
            this.scrollStart = 0.0f;
            return;
        }
        float loopDistance = this.textWidth + this.gapPx;
        // One cycle moves the text by its width plus the gap, so the second copy ends where the
        // first began and the loop looks seamless; for example, 300 px of text, a 48 px gap and 72
        // px/s give 348 px over 4833 ms, and any cycle under 1500 ms is raised to 1500.
        long duration = (long) ((loopDistance / this.speedPxPerSecond) * 1000.0f);
        long duration2 = duration >= 1500 ? duration : 1500L;
        ValueAnimator scroller = ValueAnimator.ofFloat(0.0f, loopDistance);
        scroller.setDuration(duration2);
        scroller.setInterpolator(new LinearInterpolator());
        scroller.setRepeatCount(ValueAnimator.INFINITE);
        scroller.addUpdateListener(new AnimatorUpdateListener(this, 2));
        scroller.start();
        this.scrollAnimator = scroller;
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        ValueAnimator it = this.scrollAnimator;
        if (it != null) {
            // An infinite animator would keep running after detach unless it is cancelled here.
            it.cancel();
        }
        this.scrollAnimator = null;
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        if (this.text.length() == 0) {
            return;
        }
        TextPaint textPaint = this.textPaint;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative and descent is positive, so subtracting their mean puts the middle of
        // the glyphs on the view's centre line.
        float baseline = (getHeight() / 2.0f) - ((fm.ascent + fm.descent) / 2.0f);
        if (this.textWidth <= getWidth()) {
            canvas.drawText(this.text, (getWidth() - this.textWidth) / 2.0f, baseline, textPaint);
            return;
        }
        // The first copy slides left by scrollStart, and the second follows textWidth plus gapPx
        // behind it, filling the space as the first one leaves.
        float startX = -this.scrollStart;
        canvas.drawText(this.text, startX, baseline, textPaint);
        canvas.drawText(this.text, (startX + this.textWidth) + this.gapPx, baseline, textPaint);
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        TextPaint textPaint = this.textPaint;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int height = (int) Math.ceil(fm.bottom - fm.top);
        // The preferred width is 0, so the width is the spec size only under an exact spec; the
        // height is the font's full top-to-bottom extent, rounded up.
        setMeasuredDimension(View.resolveSize(0, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec));
    }

    @Override // android.view.View
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        restartScroll();
    }
}

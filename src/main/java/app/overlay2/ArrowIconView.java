/*
 * Draws one of two stroked line icons in a rounded-stroke paint of the given colour, chosen by the
 * ordinal of iconType. The constructor fixes the content size, the stroke and the padding.
 * onMeasure reports a fixed square, and onDraw fits the chosen shape into the padded content box,
 * reusing one RectF and one Path on every draw.
 */
package app.overlay2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import kotlin.NoWhenBranchMatchedException;

public final class ArrowIconView extends View {
    public final IconType iconType;
    public final float sizePx;
    public final Paint strokePaint;
    public final RectF bounds;
    public final Path path;

    public ArrowIconView(Context ctx, IconType iconType, int color) {
        super(ctx);
        this.iconType = iconType;
        // Edge length of the content area in pixels; onMeasure adds the padding to it.
        this.sizePx = OverlayStyle.dpToPxFloat(ctx, 18.0f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(OverlayStyle.dpToPxFloat(ctx, 1.6f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        this.strokePaint = paint;
        this.bounds = new RectF();
        this.path = new Path();
        setClickable(true);
        int padding = OverlayStyle.dpToPx(ctx, 3.0f);
        setPadding(padding, padding, padding, padding);
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        float y;
        float y2;
        float l = getPaddingLeft();
        float t = getPaddingTop();
        float w = (float) (getWidth() - getPaddingLeft()) - getPaddingRight();
        float h = (float) (getHeight() - getPaddingTop()) - getPaddingBottom();
        Paint paint = this.strokePaint;
        switch (this.iconType.ordinal()) {
            case 0:
                // Insetting by the stroke width keeps the round stroke from being clipped at the
                // content edges, and the top of the arc's box also starts 12% of the height down.
                float inset = this.strokePaint.getStrokeWidth();
                this.bounds.set(l + inset, (h * 0.12f) + (t + inset), (l + w) - inset, (t + h) - inset);
                // Angles run clockwise from the 3 o'clock position, so starting at -60 and
                // sweeping 300 leaves a 60-degree gap centred on the top, where the vertical line
                // below passes.
                canvas.drawArc(this.bounds, -60.0f, 300.0f, false, paint);
                float cx = (w / 2.0f) + l;
                // The line runs from the content top down to 42% of the height, through the arc's
                // gap.
                canvas.drawLine(cx, t, cx, t + (h * 0.42f), paint);
                return;
            case 1:
                float left = l + (w * 0.18f);
                float topY = t + (h * 0.12f);
                float midX = l + (w * 0.5f);
                float midY = t + (h * 0.4f);
                float rightX = l + (w * 0.82f);
                Path upperPath = this.path;
                // The shared path is reset before each chevron; otherwise the second drawPath
                // would stroke the first chevron again.
                upperPath.reset();
                upperPath.moveTo(left, topY);
                upperPath.lineTo(midX, midY);
                upperPath.lineTo(rightX, topY);
                canvas.drawPath(upperPath, paint);
                // The lower chevron mirrors the upper one: its arms start at 88% of the height and
                // meet at 60%, so it points up, while the upper one points down to 40%.
                y2 = t + (h * 0.88f);
                y = t + (h * 0.6f);
                Path lowerPath = this.path;
                lowerPath.reset();
                lowerPath.moveTo(left, y2);
                lowerPath.lineTo(midX, y);
                lowerPath.lineTo(rightX, y2);
                canvas.drawPath(lowerPath, paint);
                return;
            default:
                // Only the first two ordinals have shapes, so any other iconType throws here
                // during drawing.
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored, and the view is sizePx rounded plus padding on each axis; if
        // 18 dp is 36 px and the padding is 6 px, it measures 48 by 48.
        int dp = Math.round(this.sizePx);
        setMeasuredDimension(dp + getPaddingLeft() + getPaddingRight(), dp + getPaddingLeft() + getPaddingRight());
    }
}

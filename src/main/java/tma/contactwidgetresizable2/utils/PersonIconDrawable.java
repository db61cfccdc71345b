/*
 * Draws a person icon: a rectangle filled with the primary color, then a white outlined circle for
 * the head and a white upper half-arc for the shoulders. onBoundsChange works out all sizes from
 * the bounds width alone and caches them, and draw only uses those cached values, so bounds must
 * be set before drawing to get a visible shape.
 */
package tma.contactwidgetresizable2.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import tma.contactwidgetresizable2.R;

public class PersonIconDrawable extends Drawable {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint;
    private final RectF arcBounds;
    private final RectF backgroundRect;
    private int centerX;
    private int centerY;
    private int radius;

    public PersonIconDrawable(Context context) {
        strokePaint.setStyle(Paint.Style.STROKE);
        // SRC_ATOP paints the stroke only where pixels already exist, which is why draw fills the
        // background rectangle before stroking.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        strokePaint.setColor(Color.WHITE);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        arcBounds = new RectF();
        backgroundRect = new RectF();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        int width = bounds.width();
        centerX = width / 2;

        // Example for width 140: stroke 2, radius 20, centerY 2+20+7=29, arc box 35,63 to 105,133.
        int strokeWidth = (int) (width * 0.02);
        strokePaint.setStrokeWidth(strokeWidth);

        radius = width / 7;
        // head circle sits just below the top edge
        centerY = (int) (strokeWidth + radius + width * 0.05);

        float left = (float) (width * 0.25);
        float right = (float) (width * 0.75);
        float top = (float) (width * 0.45);
        // The height is made equal to the width span (half the width), so the box is square and
        // the arc is circular.
        float bottom = top + (right - left);

        arcBounds.set(left, top, right, bottom);
        backgroundRect.set(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(backgroundRect, fillPaint);
        canvas.drawCircle(centerX, centerY, radius, strokePaint);
        // Starting at -180 and sweeping 180 degrees clockwise traces the top half, from left
        // through top to right.
        canvas.drawArc(arcBounds, -180, 180, false, strokePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        strokePaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        strokePaint.setColorFilter(colorFilter);
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Alpha can be lowered through setAlpha, so the result may be partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}

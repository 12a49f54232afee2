/*
 * Draws a small schedule icon made of an open rounded frame, a clock face with two hands and a
 * filled play triangle, all in a 20-by-20 unit grid scaled to the drawable's bounds, using one
 * shared paint whose colour, alpha and filter callers can change.
 */
package tv.clear.player;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class ScheduleIconDrawable extends Drawable {
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path framePath = new Path();
    public final Path playPath = new Path();
    public int color = 0xFFB5C3CB;

    public ScheduleIconDrawable() {
        // The frame path stops at (15,8) and (8,14), leaving the lower-right corner open for the
        // clock circle drawn around (14,14).
        framePath.moveTo(15f, 8f);
        framePath.lineTo(15f, 6f);
        framePath.quadTo(15f, 4f, 13f, 4f);
        framePath.lineTo(4f, 4f);
        framePath.quadTo(2f, 4f, 2f, 6f);
        framePath.lineTo(2f, 12f);
        framePath.quadTo(2f, 14f, 4f, 14f);
        framePath.lineTo(8f, 14f);
        playPath.moveTo(6f, 7f);
        playPath.lineTo(6f, 11f);
        playPath.lineTo(10f, 9f);
        playPath.close();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int saved = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Each axis scales on its own, so 40 by 40 bounds give a factor of 2 and the 1.4 stroke
        // renders 2.8 pixels wide; non-square bounds stretch the icon.
        canvas.scale(bounds.width() / 20f, bounds.height() / 20f);
        int alpha = strokePaint.getAlpha();
        strokePaint.setColor(color);
        strokePaint.setAlpha(alpha);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.4f);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(framePath, strokePaint);
        canvas.drawCircle(14f, 14f, 4.3f, strokePaint);
        canvas.drawLine(14f, 11.7f, 14f, 14f, strokePaint);
        canvas.drawLine(14f, 14f, 16f, 15.2f, strokePaint);
        // Fill is used only for the triangle; every draw sets the style back to stroke at its
        // start.
        strokePaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(playPath, strokePaint);
        // Restoring to the saved count undoes the translate and scale, so later drawing on the
        // same canvas is unaffected.
        canvas.restoreToCount(saved);
    }

    @Override
    public void setAlpha(int alpha) {
        strokePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        strokePaint.setColorFilter(colorFilter);
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

/*
 * Draws a sport icon as thin grey strokes in a 32×32 grid, scaled to fill the drawable's bounds.
 * The sport string picks the drawing, and unknown sports get a circle with a plus sign. The Paint
 * and Path fields are reused on every draw, so each draw call resets them first.
 */
package tv.clear.player;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class SportIconDrawable extends Drawable {
    public final String sport;
    public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();

    public SportIconDrawable(String sport) {
        this.sport = sport;
    }

    @Override public final void draw(Canvas canvas) {
        Rect b = getBounds();
        int sc = canvas.save();
        canvas.translate(b.left, b.top);
        // Every coordinate below is in a 32×32 grid. For example, with 64×64 bounds each unit
        // becomes 2 pixels.
        canvas.scale(b.width() / 32f, b.height() / 32f);
        // Colour, width, cap and style are set again on every draw because the checkered-flag
        // branch switches the shared paint between FILL and STROKE.
        p.setColor((p.getAlpha() << 24) | 0xB5C3CB);
        p.setStrokeWidth(1.25f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStyle(Paint.Style.STROKE);
        // The shared path holds the previous draw's shape until it is reset.
        path.reset();
        // sport must be non-null, because a switch on a null String throws NullPointerException.
        switch (sport) {
            case "Motorsport":
            case "F1": {
                canvas.drawLine(7f, 29f, 7f, 3f, p);
                // Draws 3 rows of 4 five-unit cells (y = 4, 9, 14; x = 8, 13, 18, 23) and
                // alternates fill by ((x+y)/5)%2. For example, (8,4) gives 12/5 = 2, which is
                // filled, while (13,4) gives 17/5 = 3, which is outlined.
                for (int y = 4; y < 18; y += 5) for (int x = 8; x < 28; x += 5) {
                    p.setStyle(((x + y) / 5) % 2 == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawRect(x, y, x + 5, y + 5, p);
                }
                break;
            }
            case "Soccer":
            case "Football": {
                canvas.drawCircle(16f, 16f, 12f, p);
                for (int i = 0; i < 5; i++) {
                    // Starts at −90° (straight up) and steps 0.4π (72°) to get five pentagon
                    // corners at radius 5. Each corner also gets a spoke out to the outline at
                    // radius 12.
                    double a = -Math.PI / 2 + i * Math.PI * 0.4;
                    float x = 16f + (float) Math.cos(a) * 5f, y = 16f + (float) Math.sin(a) * 5f;
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                    canvas.drawLine(x, y, 16f + (float) Math.cos(a) * 12f, 16f + (float) Math.sin(a) * 12f, p);
                }
                // Joins the fifth corner back to the first to finish the pentagon.
                path.close();
                canvas.drawPath(path, p);
                break;
            }
            case "NRL": case "AFL": case "Australian football": case "Rugby": case "American football": {
                // A nested save, so the −35° tilt around the centre is undone before the shared
                // restore at the end.
                int sc2 = canvas.save();
                canvas.rotate(-35f, 16f, 16f);
                canvas.drawOval(3f, 8f, 29f, 24f, p);
                canvas.drawLine(9f, 16f, 23f, 16f, p);
                // Draws three stitch lines at x = 12, 16 and 20, crossing the centre seam.
                for (int x = 12; x <= 20; x += 4) canvas.drawLine(x, 13f, x, 19f, p);
                canvas.restoreToCount(sc2);
                break;
            }
            case "Tennis":
                canvas.drawOval(6f, 3f, 24f, 23f, p);
                canvas.drawLine(9f, 6f, 21f, 20f, p); canvas.drawLine(21f, 6f, 9f, 20f, p);
                canvas.drawLine(15f, 23f, 15f, 30f, p);
                break;
            case "Golf":
                canvas.drawLine(16f, 3f, 16f, 25f, p);
                path.moveTo(16f, 3f); path.lineTo(27f, 8f); path.lineTo(16f, 12f); canvas.drawPath(path, p);
                canvas.drawOval(6f, 23f, 27f, 29f, p);
                break;
            case "Baseball":
                canvas.drawCircle(16f, 16f, 12f, p);
                // The seams are 130° arcs of two ovals that sit mostly outside the grid, centred
                // at x = 2 and x = 30. The left oval shows its right side (−65° to 65°) and the
                // right oval its left side (115° to 245°), so both curves bow toward the centre.
                canvas.drawArc(-10f, 4f, 14f, 28f, -65f, 130f, false, p);
                canvas.drawArc(18f, 4f, 42f, 28f, 115f, 130f, false, p);
                break;
            case "Cricket": {
                // Only the bat is rotated; the restore comes before the ball, so the ball is drawn
                // upright at (25, 24).
                int sc2 = canvas.save();
                canvas.rotate(35f, 16f, 16f);
                canvas.drawRoundRect(11f, 4f, 19f, 20f, 2f, 2f, p);
                canvas.drawLine(15f, 20f, 15f, 29f, p);
                canvas.restoreToCount(sc2);
                canvas.drawCircle(25f, 24f, 3f, p);
                break;
            }
            case "Basketball":
                canvas.drawCircle(16f, 16f, 12f, p);
                canvas.drawLine(4f, 16f, 28f, 16f, p); canvas.drawLine(16f, 4f, 16f, 28f, p);
                canvas.drawArc(-9f, 4f, 15f, 28f, -65f, 130f, false, p);
                canvas.drawArc(17f, 4f, 41f, 28f, 115f, 130f, false, p);
                break;
            case "Fighting":
            case "Combat sports":
                canvas.drawRoundRect(6f, 8f, 25f, 23f, 6f, 6f, p);
                canvas.drawLine(11f, 23f, 11f, 29f, p); canvas.drawLine(21f, 23f, 21f, 29f, p);
                canvas.drawLine(11f, 29f, 21f, 29f, p); canvas.drawLine(6f, 16f, 14f, 16f, p);
                break;
            case "Ice hockey":
            case "NHL":
                canvas.drawLine(10f, 3f, 21f, 24f, p); canvas.drawLine(21f, 24f, 28f, 24f, p);
                canvas.drawOval(3f, 24f, 13f, 29f, p);
                break;
            // The fallback for any sport string not listed above.
            default:
                canvas.drawCircle(16f, 16f, 12f, p);
                canvas.drawLine(10f, 16f, 22f, 16f, p); canvas.drawLine(16f, 10f, 16f, 22f, p);
                break;
        }
        // Puts the canvas back to how it was before draw, which undoes the translate and scale.
        canvas.restoreToCount(sc);
    }

    @Override public final void setAlpha(int alpha) { p.setAlpha(alpha); }
    /**
     * The filter goes on the single shared paint, so it applies to every stroke of the icon.
     */
    @Override public final void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); }
    /**
     * Reported as translucent because the strokes leave most of the bounds transparent.
     */
    @Override public final int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

/*
 * Draws one of a fixed set of glyphs chosen by icon, on a canvas scaled to a 24-unit square,
 * restyling one shared Paint and Path on every draw. The colour depends on focused and selected.
 * focused follows the view's drawable state through onStateChange, while selected is only read
 * here. setAlpha and setColorFilter feed the same paint and request a redraw.
 */
package tv.clear.player;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/** Line glyphs drawn from primitives in a 24×24 box; white, tinted green (or dark) when focused/selected. */
public final class IconDrawable extends Drawable {
    public final IconType icon;
    /**
     * Shared by all glyphs and restyled at the start of each draw, because some branches switch it
     * to FILL or change its typeface and text settings.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    /**
     * focused stands for either the focused or the selected view state; selected only picks
     * between the two focused colours and is never set in this class.
     */
    public int alpha = 255; public boolean focused;
    public boolean selected;

    public IconDrawable(final IconType icon) { this.icon = icon; }

    @Override public void draw(final Canvas canvas) {
        final Rect b = getBounds(); final int save = canvas.save();
        // Every coordinate below is in a 24×24 box. For 48×36 bounds the scale is 2 horizontally
        // and 1.5 vertically, so glyphs stretch when the bounds are not square.
        canvas.translate(b.left, b.top); canvas.scale((float) b.width() / 24, (float) b.height() / 24);
        final int color = focused ? (selected ? 0xFF19252C : 0xFF89CC9F) : 0xFFFFFFFF; paint.setColor(color);
        // setAlpha must come after setColor, because setColor replaces the paint's alpha with the
        // colour's own opaque one.
        paint.setAlpha(alpha); paint.setStrokeWidth(1.25f); paint.setStrokeCap(Paint.Cap.ROUND);
        // The path is reused across draws and branches append to it, so it starts empty each time.
        paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE); path.reset();
        // The switch goes by ordinal, so each IconType constant's glyph depends on its position in
        // the enum. Cases 24 to 27 also compare against named constants and rely on those
        // constants sitting at these ordinals. Unlisted ordinals draw nothing.
        switch (icon.ordinal()) {
            case 0: canvas.drawRoundRect(3, 5, 21, 18, 1, 1, paint); canvas.drawLine(8, 21, 16, 21, paint); canvas.drawLine(12, 18, 12, 21, paint); break;
            case 1: canvas.drawCircle(10, 10, 6, paint); canvas.drawLine(14.5f, 14.5f, 21, 21, paint); break;
            // Coordinates such as 24 - 6 mirror a left inset on the right side; this arc spans x 6
            // to 18.
            case 2: canvas.drawRoundRect(9, 2, 9 + 6, 2 + 13, 3, 3, paint); canvas.drawArc(6, 7, 24 - 6, 24 - 5, 0, 180, false, paint); canvas.drawLine(12, 19, 12, 22, paint); canvas.drawLine(8, 22, 24 - 8, 22, paint); break;
            case 3: canvas.drawRoundRect(3, 9, 21, 24 - 3, 1, 1, paint); path.moveTo(3, 9); path.lineTo(2, 5); path.lineTo(24 - 4, 2); path.lineTo(24 - 3, 6); path.close(); canvas.drawPath(path, paint); canvas.drawLine(7, 4, 10, 8, paint); canvas.drawLine(13, 3, 16, 7, paint); break;
            case 4: canvas.drawRoundRect(2, 3, 19, 17, 2, 2, paint); canvas.drawLine(6, 21, 24 - 2, 21, paint); canvas.drawLine(22, 7, 22, 21, paint); path.moveTo(8, 7); path.lineTo(14, 10); path.lineTo(8, 14); path.close(); canvas.drawPath(path, paint); break;
            case 5:
                path.moveTo(6, 4); path.lineTo(18, 4); path.lineTo(17, 10); path.quadTo(16, 14, 12, 14); path.quadTo(8, 14, 7, 10); path.close();
                canvas.drawPath(path, paint); canvas.drawArc(2, 5, 8, 12, 90, 180, false, paint); canvas.drawArc(16, 5, 24 - 2, 12, -90, 180, false, paint);
                canvas.drawLine(12, 14, 12, 19, paint); canvas.drawRoundRect(7, 19, 17, 22, 1, 1, paint); break;
            case 6: canvas.drawRoundRect(3, 4, 21, 24 - 4, 1, 1, paint); canvas.drawLine(8, 4, 8, 24 - 4, paint); canvas.drawLine(3, 9, 24 - 3, 9, paint); canvas.drawLine(3, 14, 24 - 3, 14, paint); break;
            case 7: path.moveTo(3, 10); path.lineTo(7, 10); path.lineTo(11, 6); path.lineTo(11, 18); path.lineTo(7, 14); path.lineTo(3, 14); path.close(); canvas.drawPath(path, paint); canvas.drawArc(10, 8, 18, 16, -55, 110, false, paint); canvas.drawArc(10, 5, 22, 19, -55, 110, false, paint); break;
            case 8: canvas.drawRoundRect(2, 5, 22, 24 - 5, 1, 1, paint); canvas.drawCircle(7, 12, 2, paint); canvas.drawLine(12, 10, 18, 10, paint); canvas.drawLine(12, 14, 18, 14, paint); break;
            // Four 7×6 outlined boxes on a 2×2 grid, with corners at x 3 or 14 and y 4 or 14.
            case 9: for (int[] r : new int[][]{{3, 4}, {14, 4}, {3, 14}, {14, 14}}) canvas.drawRect(r[0], r[1], r[0] + 7, r[1] + 6, paint); break;
            // Switching the style to FILL mid-branch is harmless, because the next draw resets it
            // to STROKE.
            case 10: canvas.drawRoundRect(3, 4, 21, 24 - 4, 1, 1, paint); paint.setStyle(Paint.Style.FILL); canvas.drawRect(11, 12, 19, 18, paint); break;
            case 11: canvas.drawLine(3, 12, 9, 12, paint); canvas.drawLine(3, 12, 6, 9, paint); canvas.drawLine(3, 12, 6, 15, paint); canvas.drawLine(15, 12, 21, 12, paint); canvas.drawLine(21, 12, 18, 9, paint); canvas.drawLine(21, 12, 18, 15, paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12, 12, 1, paint); break;
            case 12:
                canvas.drawRoundRect(2.5f, 5.5f, 21.5f, 18.5f, 1, 1, paint);
                paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(8f); canvas.drawText("CC", 12, 15, paint); break;
            case 13:
                paint.setStyle(Paint.Style.FILL);
                // Three filled dots at x 6, 12 and 18 on the centre line.
                for (int x = 6; x <= 18; x += 6) canvas.drawCircle(x, 12, 1.4f, paint); break;
            case 14: paint.setStyle(Paint.Style.FILL); canvas.drawRect(7, 5, 10, 19, paint); canvas.drawRect(14, 5, 17, 19, paint); break;
            case 15: path.moveTo(8, 5); path.lineTo(19, 12); path.lineTo(8, 19); path.close(); paint.setStyle(Paint.Style.FILL); canvas.drawPath(path, paint); break;
            case 16:
                // Gear: eight teeth, four outline points each.
                for (int i = 0; i < 32; i++) {
                    // i / 4 is integer division and gives the tooth index 0 to 7; the remainder
                    // picks one of four offsets, measured in units of 45°. For example, i = 5
                    // gives 1 - 0.22 = 0.78, an angle of -90° + 35.1° = -54.9°.
                    double step = i / 4 + (i % 4 == 0 ? -0.42 : i % 4 == 1 ? -0.22 : i % 4 == 2 ? 0.22 : 0.42);
                    // Starting at -π/2 puts the first tooth straight up, since canvas y grows
                    // downward.
                    double a = -Math.PI / 2.0 + step * Math.PI / 4.0;
                    // The middle two points of each tooth lie on radius 10 and the outer two on
                    // 7.3, so each tooth is a trapezoid, and neighbouring teeth are joined by a
                    // straight line at the inner radius.
                    float r = (i % 4 == 1 || i % 4 == 2) ? 10f : 7.3f;
                    float px = 12 + (float) Math.cos(a) * r, py = 12 + (float) Math.sin(a) * r;
                    if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
                }
                path.close(); canvas.drawPath(path, paint); canvas.drawCircle(12, 12, 3, paint); break;
            case 17: for (int y = 5; y <= 10; y += 5) canvas.drawLine(4, y, 19, y, paint); canvas.drawLine(4, 15, 12, 15, paint); canvas.drawLine(18, 13, 18, 21, paint); canvas.drawLine(14, 17, 24 - 2, 17, paint); break;
            case 18:
                // A sun: disc and eight rays.
                canvas.drawCircle(12, 12, 4, paint);                         // sun disc
                for (int i = 0; i < 8; i++) {
                    // Rays every 45° run from radius 7 to 10, leaving a gap of 3 units around the
                    // radius-4 disc.
                    double a = i * 2 * Math.PI / 8.0;
                    float rx = (float) Math.cos(a), ry = (float) Math.sin(a);
                    canvas.drawLine(12 + rx * 7f, 12 + ry * 7f, 12 + rx * 10f, 12 + ry * 10f, paint);
                }
                break;
            case 19:
                // Handset outline with a ring and three dots.
                canvas.drawRoundRect(7, 2, 17, 22, 3, 3, paint);
                canvas.drawCircle(12, 10, 2.5f, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12, 5, 0.8f, paint);
                canvas.drawCircle(12, 16, 0.8f, paint);
                canvas.drawCircle(12, 19, 0.8f, paint);
                break;
            case 20:
                canvas.drawCircle(12, 12, 9, paint);                         // ring
                canvas.drawLine(12, 11, 12, 17, paint);                      // stem
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12, 7, 1, paint);                          // dot
                break;
            case 21:
                // A circular arrow.
                canvas.drawArc(4, 4, 20, 20, -40, 290, false, paint);        // arc with a gap
                path.moveTo(17, 3); path.lineTo(21, 8); path.lineTo(15, 8); // arrow head
                canvas.drawPath(path, paint);
                break;
            case 22:
                // A five-point star (outline).
                for (int i = 0; i < 10; i++) {
                    // Ten vertices 36° apart, starting straight up. Even ones at radius 10 are the
                    // tips and odd ones at 4.5 are the inner corners.
                    double a = -Math.PI / 2.0 + i * Math.PI / 5.0;
                    float r = (i % 2 == 0) ? 10f : 4.5f;
                    float px = 12 + (float) Math.cos(a) * r;
                    float py = 12 + (float) Math.sin(a) * r;
                    if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
                }
                path.close(); canvas.drawPath(path, paint);
                break;
            case 23:
                // A pencil.
                path.moveTo(5, 17); path.lineTo(16, 6); path.lineTo(19, 9); path.lineTo(8, 20); path.lineTo(4, 20); path.close();
                canvas.drawPath(path, paint);   // pencil body
                canvas.drawLine(14, 8, 17, 11, paint); // band across the body
                break;
            case 24: case 25: case 26: case 27:
                // Translating by 24 and then scaling by -1 maps x to 24 - x, so PREVIOUS and
                // REWIND are mirror images of the other two; restoreToCount undoes the flip.
                if (icon == IconType.PREVIOUS || icon == IconType.REWIND) { canvas.translate(24, 0); canvas.scale(-1, 1); }
                path.moveTo(5, 6); path.lineTo(13, 12); path.lineTo(5, 18); path.close(); canvas.drawPath(path, paint);
                // PREVIOUS and NEXT draw one triangle plus a bar and leave the branch early. The
                // other two draw a second triangle, after path.reset so the first one is not
                // stroked again.
                if (icon == IconType.PREVIOUS || icon == IconType.NEXT) { canvas.drawLine(17, 5, 17, 19, paint); break; }
                path.reset(); path.moveTo(13, 6); path.lineTo(21, 12); path.lineTo(13, 18); path.close(); canvas.drawPath(path, paint); break;
            // Text alignment is set back to LEFT after the label is drawn.
            case 28: canvas.drawRoundRect(2, 5, 22, 24 - 5, 3, 3, paint); paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(7f); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText("LIVE", 12, 14.5f, paint); paint.setTextAlign(Paint.Align.LEFT); break;
            case 29: paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12, 12, 5, paint); break;
            case 30: canvas.drawLine(5, 6, 19, 6, paint); canvas.drawRoundRect(7, 6, 17, 21, 1, 1, paint); canvas.drawRoundRect(9, 3, 15, 6, 1, 1, paint); canvas.drawLine(10, 10, 10, 17, paint); canvas.drawLine(14, 10, 14, 17, paint); break;
            default: break;
        }
        // Returns the canvas to the saved count, undoing the translate, the scale and any
        // mirroring.
        canvas.restoreToCount(save);
    }

    /**
     * Only stored here; draw applies it, and invalidateSelf asks the host to redraw.
     */
    @Override public void setAlpha(final int alpha) { this.alpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(final ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    /**
     * Always reported as translucent, because the glyphs cover only part of the bounds and the
     * alpha can vary.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    /**
     * Returning true makes the host deliver state changes to onStateChange.
     */
    @Override public boolean isStateful() { return true; }

    @Override public boolean onStateChange(final int[] state) {
        boolean f = false;
        // Either the focused or the selected view state counts as focused; the selected field is
        // left untouched here.
        for (int i : state) if (i == android.R.attr.state_focused || i == android.R.attr.state_selected) f = true;
        // Returns true and redraws only when the value actually changes, so repeating the same
        // state does no extra work.
        if (f == focused) return false; focused = f; invalidateSelf(); return true;
    }
}

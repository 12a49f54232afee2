/*
 * Draws a media item's artwork, fitted or cropped into the view and centred, and falls back to a
 * large initial while no bitmap is available. The shared BitmapCache is asked for the bitmap again
 * on every draw.
 */
package tv.clear.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public final class ArtworkView2 extends View {
    public MediaItem item;
    public boolean crop;
    public Runnable loaded;
    public final RectF rect = new RectF();
    public final Rect visibleRect = new Rect();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final boolean vertical;
    public final BitmapCache loader;

    public ArtworkView2(Context context, BitmapCache loader, boolean vertical) {
        super(context);
        this.vertical = vertical;
        this.loader = loader;
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public final void setItem(MediaItem item) {
        if (this.item != item) {
            this.item = item;
            if (vertical) {
                loader.load(this, "");
            } else {
                loader.load(this, item == null ? "" : item.description);
            }
            invalidate();
        }
    }

    public void setArtworkReady(Runnable runnable) { this.loaded = runnable; }

    public void setFillArtwork(boolean fill) { this.crop = fill; }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Vertical views skip drawing, and so skip the loader, while no part of the view is on
        // screen.
        if (item == null || (vertical && !getLocalVisibleRect(visibleRect))) return;
        String path = item.description;
        Bitmap bitmap = loader.load(this, path);
        if (bitmap != null) {
            float widthScale = (float) getWidth() / bitmap.getWidth();
            float heightScale = (float) getHeight() / bitmap.getHeight();
            // Fill uses the larger scale and crops the overflow; fit uses the smaller scale and
            // leaves bars. Vertical views always fill wide bitmaps. For a 200x300 view and a
            // 400x200 bitmap the scales are 0.5 and 1.5: fit draws 200x100 at top 100, and fill
            // draws 600x300 at left -200.
            float scale = crop || (vertical && bitmap.getWidth() > bitmap.getHeight())
                    ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale);
            float width = bitmap.getWidth() * scale;
            float height = bitmap.getHeight() * scale;
            float left = (getWidth() - width) / 2f;
            float top = (getHeight() - height) / 2f;
            rect.set(left, top, left + width, top + height);
            canvas.drawBitmap(bitmap, null, rect, paint);
            // The ready callback fires once, on the first draw that has a bitmap, and is then
            // cleared.
            if (loaded != null) {
                loaded.run();
                loaded = null;
            }
            return;
        }
        paint.setColor(0xFF89CC9F);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(Math.min(getWidth(), getHeight()) * 0.45f);
        paint.setTextAlign(Paint.Align.CENTER);
        String name = item.name.trim();
        String initial = name.isEmpty() ? "C" : name.substring(0, 1);
        // Subtracting half of descent plus ascent centres the glyph vertically. With ascent -40
        // and descent 10, the baseline sits 15 pixels below the middle.
        float centerY = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(initial, getWidth() / 2f, centerY, paint);
    }
}

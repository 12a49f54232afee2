/*
 * Draws an image fetched through a BitmapCache, scaled to fit and centred. While no bitmap is
 * available it falls back to an optional placeholder drawable.
 */
package tv.clear.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class ArtworkView extends View {

    public final BitmapCache loader;
    public String imageUrl = "";
    public String imageTag = "";
    public SportIconDrawable placeholder;
    public final RectF destRect = new RectF();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public ArtworkView(MainActivity ctx, BitmapCache loader2) {
        super(ctx);
        loader = loader2;
        // Decorative only; hidden from accessibility services.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * A null URL counts as empty. A load and a redraw happen only when the URL actually changes.
     */
    public final void setText(String url) {
        if (url == null) url = "";
        if (!imageUrl.equals(url)) {
            imageUrl = url;
            loader.load(this, url);
            invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The cache is asked again on each draw. A null result shows the placeholder stretched
        // over the whole view, or nothing if no placeholder is set.
        Bitmap source = loader.load(this, imageUrl);
        if (source == null) {
            Drawable d = placeholder;
            if (d != null) {
                d.setBounds(0, 0, getWidth(), getHeight());
                placeholder.draw(canvas);
            }
            return;
        }
        // Fit the bitmap inside the view, centred.
        float scale = Math.min((float) getWidth() / source.getWidth(), (float) getHeight() / source.getHeight());
        float drawWidth = source.getWidth() * scale;
        float drawHeight = source.getHeight() * scale;
        float left = (getWidth() - drawWidth) / 2f;
        float top = (getHeight() - drawHeight) / 2f;
        destRect.set(left, top, (getWidth() + drawWidth) / 2f, (getHeight() + drawHeight) / 2f);
        canvas.drawBitmap(source, null, destRect, paint);
    }
}

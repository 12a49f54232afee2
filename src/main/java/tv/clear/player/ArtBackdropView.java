/*
 * Draws poster art as a full-size backdrop, taken from the host's posterCache. A new bitmap fades
 * in over the previous one across 150 ms, and two gradient overlays, from the left and from the
 * bottom, are then drawn on top. setArtUrl starts the load and invalidates; onDraw asks the cache
 * again on every frame and begins a fade whenever it returns a different bitmap. onSizeChanged
 * rebuilds the gradients, because they are laid out in pixel coordinates.
 */
package tv.clear.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

public final class ArtBackdropView extends View {
    public final VodLibraryActivity host;
    /**
     * Paint(3) sets the anti-alias and bitmap-filter flags, so scaled art is drawn smoothly.
     */
    public final Paint bitmapPaint = new Paint(3);
    public final Paint leftFadePaint = new Paint();
    public final Paint bottomFadePaint = new Paint();
    public final RectF destRect = new RectF();
    /**
     * An empty url means nothing is drawn, not even the overlays.
     */
    public String artUrl = "";
    public Bitmap currentBitmap;
    public Bitmap previousBitmap;
    public long fadeStartMillis;

    public ArtBackdropView(VodLibraryActivity vodLibraryActivity) {
        super(vodLibraryActivity);
        this.host = vodLibraryActivity;
        setImportantForAccessibility(2);
    }

    public final void setArtUrl(String artUrl) {
        // The same url again is a no-op, so repeated calls do not reload or redraw.
        if (!this.artUrl.equals(artUrl)) {
            this.artUrl = artUrl;
            // Dropping both bitmaps keeps old art from showing, or fading out, once a new url is
            // set later.
            if (artUrl.isEmpty()) {
                this.previousBitmap = null;
                this.currentBitmap = null;
            }
            // The value this returns is ignored here; onDraw requests the bitmap again when it
            // draws.
            this.host.posterCache.load(this, this.artUrl);
            invalidate();
        }
    }

    // Scales the bitmap to cover the view; portrait images leave the left part of the view free
    public final void drawCoverBitmap(Canvas canvas, Bitmap bitmap, int alpha) {
        Paint paint = this.bitmapPaint;
        paint.setAlpha(alpha);
        // Example: a 1920x1080 view with a 600x900 bitmap gives leftInset 864 and availableWidth
        // 1056. The scale is max(1.76, 1.2) = 1.76, so the bitmap becomes 1056x1584, placed at
        // left 864 and top -252, with the overflow above and below clipped away.
        float bitmapWidth = bitmap.getWidth();
        float portraitInset = ((float) getWidth()) * 0.45f;
        float leftInset = bitmap.getWidth() < bitmap.getHeight() ? portraitInset : 0.0f;
        float availableWidth = ((float) getWidth()) - leftInset;
        float viewHeight = (float) getHeight();
        float max = Math.max(availableWidth / bitmapWidth, viewHeight / ((float) bitmap.getHeight()));
        float scaledWidth = ((float) bitmap.getWidth()) * max;
        float scaledHeight = ((float) bitmap.getHeight()) * max;
        float offset = ((((float) getWidth()) - leftInset) - scaledWidth) / 2.0f;
        float left = offset + leftInset;
        float top = (((float) getHeight()) - scaledHeight) / 2.0f;
        this.destRect.set(left, top, scaledWidth + left, top + scaledHeight);
        int save = canvas.save();
        canvas.clipRect(leftInset, 0.0f, (float) getWidth(), (float) getHeight());
        canvas.drawBitmap(bitmap, null, this.destRect, paint);
        canvas.restoreToCount(save);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        String url = this.artUrl;
        if (!url.isEmpty()) {
            Bitmap loaded = this.host.posterCache.load(this, url);
            long uptimeMillis = SystemClock.uptimeMillis();
            // The bitmaps are compared by identity, so only a different object from the cache
            // restarts the fade.
            if (loaded != null && loaded != this.currentBitmap) {
                this.previousBitmap = this.currentBitmap;
                this.currentBitmap = loaded;
                this.fadeStartMillis = uptimeMillis;
            }
            if (this.currentBitmap != null) {
                // Fade progress: 75 ms after the start gives 0.5, and Math.round(127.5) gives the
                // current bitmap alpha 128.
                float min = Math.min(1.0f, ((float) (uptimeMillis - this.fadeStartMillis)) / 150.0f);
                Bitmap bitmap = this.previousBitmap;
                // Once the fade finishes, the old bitmap is released and no longer drawn.
                if (bitmap == null || min >= 1.0f) {
                    this.previousBitmap = null;
                } else {
                    // The previous bitmap is drawn fully opaque underneath, so the background
                    // never shows through during the fade.
                    drawCoverBitmap(canvas, bitmap, 255);
                }
                drawCoverBitmap(canvas, this.currentBitmap, Math.round(min * 255.0f));
                if (min < 1.0f) {
                    // Keeps requesting frames until the fade reaches full opacity.
                    postInvalidateOnAnimation();
                }
                canvas.drawRect(0.0f, 0.0f, (float) getWidth(), (float) getHeight(), this.leftFadePaint);
                canvas.drawRect(0.0f, 0.0f, (float) getWidth(), (float) getHeight(), this.bottomFadePaint);
            }
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Rebuilt on every size change because the gradient end points are the view's width and
        // height in pixels.
        LinearGradient linearGradient = new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, new int[]{-16051687, -871689703, 571150873}, new float[]{0.0f, 0.48f, 1.0f}, Shader.TileMode.CLAMP);
        this.leftFadePaint.setShader(linearGradient);
        this.bottomFadePaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, (float) height, new int[]{-1727327719, 285938201, -16051687}, new float[]{0.0f, 0.38f, 1.0f}, Shader.TileMode.CLAMP));
    }
}

/*
 * Holds bitmaps keyed by URL, with maxSize counted in bytes because each entry costs getByteCount.
 */
package tv.clear.player;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache2 extends LruCache<String, Bitmap> {
    public BitmapCache2(int maxSize) {
        super(maxSize);
    }

    @Override
    public final int sizeOf(String url, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}

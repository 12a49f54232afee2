/*
 * One in-flight image load in BitmapCache: the views waiting for it, a flag for a load requested
 * without a view, and a closed flag that makes the loader stages drop their work.
 */
package tv.clear.player;

import android.view.View;

import java.util.WeakHashMap;

public final class PendingLoad {
    // Weak keys, so a waiting view that goes away is not kept alive by the load.
    public final WeakHashMap<View, Boolean> listeners = new WeakHashMap<>();
    public boolean pending;
    // Read by the loader stages on worker threads.
    public volatile boolean closed;
}

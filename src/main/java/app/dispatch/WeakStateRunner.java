/*
 * Hands the request to whatever listener the cache still weakly holds, then returns an already
 * completed result.
 */
package app.dispatch;

import java.lang.ref.WeakReference;

import access.ChannelSorter;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import model.Config;

public final class WeakStateRunner implements Producer {

    public final ChannelSorter cache;
    public final Request request;

    public WeakStateRunner(ChannelSorter cache, Request request, Config config) {
        this.cache = cache;
        this.request = request;
    }

    @Override
    public ListenableFuture run() {
        BufferSizeHolder listener = (BufferSizeHolder) ((WeakReference) cache.holderRef).get();
        // The weak reference may have been cleared, in which case nothing is stored but a completed
        // future is still returned.
        if (listener != null) {
            listener.store(request);
        }
        return Futures.immediateVoidFuture();
    }
}

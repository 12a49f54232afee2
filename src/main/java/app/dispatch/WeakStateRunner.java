/*
 * Hands the request to whatever listener the cache still weakly holds, then returns an already
 * completed result.
 */
package app.dispatch;

import java.lang.ref.WeakReference;

import access.ChannelSorter;
import async.Completed;
import async.Result;
import model.Config;

public final class WeakStateRunner implements Producer {

    public final ChannelSorter cache;
    public final Request request;

    public WeakStateRunner(ChannelSorter cache, Request request, Config config) {
        this.cache = cache;
        this.request = request;
    }

    @Override
    public Result run() {
        BufferSizeHolder listener = (BufferSizeHolder) ((WeakReference) cache.holderRef).get();
        // The weak reference may have been cleared, in which case nothing is stored but DONE is
        // still returned.
        if (listener != null) {
            listener.store(request);
        }
        return Completed.DONE;
    }
}

/*
 * Starts a channel refresh on the activity's background executor unless one is already running.
 * The callback gets false at once when a refresh is refused.
 */
package tv.clear.player;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class ChannelUpdateTask implements BiConsumer {
    public final MainActivity activity;
    public final ChannelGroup2 loader;
    public final boolean forceRefresh;

    public ChannelUpdateTask(MainActivity host, ChannelGroup2 guideLoader, boolean shouldRefresh) {
        activity = host;
        loader = guideLoader;
        forceRefresh = shouldRefresh;
    }

    @Override public final void accept(Object params, Object done) {
        Map map = (Map) params;
        Consumer consumer = (Consumer) done;
        MainActivity host = activity;
            // A request that arrives while busy is rejected immediately and does not wait.
            if (host.busy) {
                consumer.accept(false);
                return;
            }
            // Set on the calling thread before the job is submitted, so a second call made right
            // after this one is refused.
            host.busy = true;
            host.backgroundExecutor.execute(new ChannelUpdateRunnable(host, loader, map, forceRefresh, consumer));
    }
}

/*
 * Caches per-channel stream info, channel metadata and recent programme lists, and uses them to
 * fill in or correct fresh channel and guide data. It owns a single-thread executor and a
 * main-looper handler. close stops both of them and marks the cache closed.
 */
package tv.clear.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ChannelStateCache implements AutoCloseable {
    public final ActivityActionRunnable listener;
    public final Context appContext;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HashMap<String, StreamInfo> states = new HashMap<>();
    public final HashMap<String, MediaItem> cachedChannels = new HashMap<>();
    public final LinkedHashMap<String, List<Programme>> recentStates;
    public final HashMap lastStates = new HashMap<>();
    public final HashSet seenKeys = new HashSet<>();
    public final HashSet pendingKeys = new HashSet<>();
    public boolean closed;

    public ChannelStateCache(MainActivity owner, ActivityActionRunnable listener) {
        this.listener = listener;
        this.appContext = owner.getApplicationContext();
        // Access order is on, so each get moves the entry to the end; 32 is only the starting
        // capacity and does not limit the size.
        this.recentStates = new LinkedHashMap<>(32, 0.75f, true);
    }

    public final int getChannelState(MediaItem item) {
        StreamInfo info = this.states.get(item.id);
        // Stream info counts only when its url equals the item's sourceType. Otherwise catch-up
        // channels fall back to viewCount and all other channels keep their own state.
        if (info != null && info.url.equals(item.sourceType)) return info.count;
        if (AppUtils.supportsCatchup(item)) return item.viewCount;
        return item.state;
    }

    public final void copyCachedFields(MediaItem item) {
        MediaItem cached = this.cachedChannels.get(item.id);
        if (cached != null && cached.sourceType.equals(item.sourceType)) {
            item.genre = cached.genre;
            item.author = cached.author;
            item.viewCount = cached.viewCount;
            item.weight = cached.weight;
        }
        // State is computed last because getChannelState can read the viewCount just copied. It
        // runs even when no matching cached channel exists.
        item.state = getChannelState(item);
    }

    public final List mergeScheduledPrograms(MediaItem channel, List fresh) {
        List<Programme> cached = this.recentStates.get(channel.id);
        // When no programmes are cached, the fresh list is returned unchanged.
        if (cached == null) return fresh;
        long now = System.currentTimeMillis();
        // Keyed by start; cached programmes whose stop time has passed replace fresh ones with the same start
        TreeMap merged = new TreeMap<>();
        for (Programme programme : (List<Programme>) fresh) {
            merged.put(programme.startTime, programme);
        }
        // Cached programmes that have not yet ended are dropped. Example with now at 160: fresh
        // starts 100 and 200, cached (start 100, stop 150) and (start 300, stop 400). The result
        // is cached 100 and fresh 200, sorted by start.
        for (Programme programme : cached) {
            if (programme.endTime <= now) {
                merged.put(programme.startTime, programme);
            }
        }
        return new ArrayList<>(merged.values());
    }

    @Override
    public final void close() {
        this.closed = true;
        // shutdownNow also interrupts a running task, and removing callbacks with a null token
        // drops every pending post to the main thread; the other maps are left as they are.
        this.executor.shutdownNow();
        this.mainHandler.removeCallbacksAndMessages(null);
        this.recentStates.clear();
    }
}

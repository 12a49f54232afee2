/*
 * Applies a batch of per-channel flag changes for one playlist group in two stages. The kind 0
 * task writes them through saveChannelFlags and, if that succeeds, posts a kind 1 task to the
 * main handler. The kind 1 task rebuilds the activity's channel list with the new values and
 * reports success through the callback. A failed write posts SaveFailureTask instead, and the kind
 * 1 stage never runs. The kind 2 task, the channel manager's BiConsumer, starts a kind 0 task for
 * its group and flag on the activity's background executor unless a save is already running; its
 * callback gets false at once when a save is refused.
 */
package tv.clear.player;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Saves a group's channel flags in the background (kind=0) and then applies them
 * to the in-memory channel list (kind=1).
 */
public final class ChannelUpdateTask implements Runnable, BiConsumer {
    public final int kind;
    public final MainActivity activity;
    public final ChannelGroup2 target;
    /**
     * True writes the map's values into selected, and false writes them into favorite.
     */
    public final boolean enabled;
    /**
     * Keyed by channel id. Values must be non-null Booleans, because kind 1 unboxes them.
     */
    public final Map updates;
    public final Consumer callback;
    public final ChannelGroup2 group;
    public final boolean showOnly;

    /** kind=0 constructor */
    public ChannelUpdateTask(MainActivity activity, ChannelGroup2 favouriteItem, Map map,
            boolean z, Consumer consumer) {
        this.kind = 0;
        this.group = null;
        this.showOnly = false;
        this.activity = activity;
        this.target = favouriteItem;
        this.updates = map;
        this.enabled = z;
        this.callback = consumer;
    }

    /** kind=1 constructor */
    public ChannelUpdateTask(MainActivity mainActivity, Map map, ChannelGroup2 favouriteItem,
            boolean z, Consumer consumer) {
        this.kind = 1;
        this.group = null;
        this.showOnly = false;
        this.activity = mainActivity;
        this.updates = map;
        this.target = favouriteItem;
        this.enabled = z;
        this.callback = consumer;
    }

    /** kind=2 constructor: showOnly saves into selected, otherwise into favorite. */
    public ChannelUpdateTask(MainActivity host, ChannelGroup2 group, boolean showOnly) {
        kind = 2;
        activity = host;
        target = null;
        enabled = false;
        updates = null;
        callback = null;
        this.group = group;
        this.showOnly = showOnly;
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
            host.backgroundExecutor.execute(new ChannelUpdateTask(host, group, map, showOnly, consumer));
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ChannelGroup2 favouriteItem = this.target;
                Map map = this.updates;
                boolean z = this.enabled;
                Consumer consumer = this.callback;
                MainActivity activity = this.activity;
                Handler handler = activity.mainHandler;
                try {
                    // The kind 1 task is posted only after this call returns, so the in-memory
                    // list changes only for data that was saved.
                    activity.onBackCallback.saveChannelFlags(favouriteItem.playlistId, favouriteItem.group, map, z);
                    handler.post(new ChannelUpdateTask(activity, map, favouriteItem, z, consumer));
                    return;
                } catch (Exception unused) {
                    handler.post(new SaveFailureTask(activity, consumer, 1));
                    return;
                }
            }
            default: {
                MainActivity activity = this.activity;
                // When the activity is destroyed, busy is left as it is and the callback is never
                // called.
                if (!activity.isDestroyed()) {
                    activity.busy = false;
                    ArrayList arrayList = new ArrayList();
                    for (MediaItem channel : (List<MediaItem>) activity.channels) {
                        // A channel is changed only when its id is in the map and its sourceType
                        // and url equal the target's playlistId and group. Every other channel
                        // keeps its existing object.
                        if (this.updates.containsKey(channel.id)
                                && channel.sourceType.equals(this.target.playlistId)
                                && channel.url.equals(this.target.group)) {
                            // The flag is set on the object returned by copy(), and that object
                            // takes the channel's place in the new list, keeping the original
                            // order.
                            MediaItem copiedChannel = channel.copy();
                            if (this.enabled) {
                                copiedChannel.selected = (Boolean) this.updates.get(channel.id);
                            } else {
                                copiedChannel.favorite = (Boolean) this.updates.get(channel.id);
                            }
                            arrayList.add(copiedChannel);
                        } else {
                            arrayList.add(channel);
                        }
                    }
                    activity.applyChannelList(arrayList);
                    activity.applyChannelFilter();
                    // recentKey is reset to an empty string after the new list and filter are
                    // applied, and only then does the callback receive TRUE.
                    activity.recentKey = "";
                    this.callback.accept(Boolean.TRUE);
                    return;
                }
                return;
            }
        }
    }
}

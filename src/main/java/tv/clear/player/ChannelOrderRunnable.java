/*
 * Saves a new channel order in two steps chosen by taskId. Id 0 writes the order through the
 * activity's back callback and then posts id 1 to the main handler on success, or
 * ActivityActionRunnable 5 on failure, so this step can run off the main thread. Id 1 runs on the
 * main thread: it applies the saved ranks to the channel list, ends reorder mode and starts a
 * fresh sorter session for the same playlist and group.
 */
package tv.clear.player;

import android.os.Handler;

import app.ordering.ChannelSorter;

import java.util.ArrayList;
import java.util.HashMap;

public final class ChannelOrderRunnable
        implements Runnable {
    public final int taskId;
    public final MainActivity activity;
    public final ChannelSorter request;

    public ChannelOrderRunnable(MainActivity activity, ChannelSorter request, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void run() {
        ChannelSorter request = this.request;
        MainActivity activity = this.activity;
        switch (this.taskId) {
            case 0: {
                Handler handler = activity.mainHandler;
                try {
                    // Any exception from the save goes to the failure path; only a save that
                    // returns normally posts the apply step.
                    activity.onBackCallback.saveChannelOrder(request.playlistId, request.group, request.getOrder());
                    handler.post((Runnable) new ChannelOrderRunnable(activity, request, 1));
                }
                catch (Exception exception) {
                    handler.post((Runnable) new ActivityActionRunnable(activity, 5));
                }
                return;
            }
            default: {
                if (activity.isDestroyed()) {
                    return;
                }
                // Maps each channel id to its position in the new order, e.g. order [a, b, c]
                // gives b rank 1.
                HashMap<String, Integer> rankById = new HashMap<String, Integer>();
                ArrayList<String> order = request.getOrder();
                String selectedId = request.channelId;
                String group = request.group;
                String playlistId = request.playlistId;
                for (int index = 0; index < order.size(); ++index) {
                    rankById.put(order.get(index), index);
                }
                ArrayList<MediaItem> ordered = new ArrayList<MediaItem>();
                for (MediaItem channel : activity.channels) {
                    // Only channels of the request's playlist and group are copied and given their
                    // rank in endIndex, with -1 for a channel missing from the order; all others
                    // pass through unchanged in place.
                    if (channel.sourceType.equals(playlistId) && channel.url.equals(group)) {
                        MediaItem reordered = channel.copy();
                        reordered.endIndex = (Integer)rankById.getOrDefault(channel.id, -1);
                        ordered.add(reordered);
                        continue;
                    }
                    ordered.add(channel);
                }
                sorting.TitleMatcher.sortByTitle(ordered);
                activity.applyChannelList(ordered);
                activity.savingOrder = false;
                activity.busy = false;
                // The new sorter session is built from activity.channels after applyChannelList,
                // keeping the same playlist, group and selected channel.
                activity.reorderSession = new ChannelSorter(playlistId, group, selectedId, activity.channels);
                // The selected channel is looked up again by id in the current list, because the
                // copies made above are new objects.
                for (MediaItem channel : activity.channels) {
                    if (!channel.id.equals(selectedId)) continue;
                    activity.selectedChannel = channel;
                    break;
                }
                // Reorder mode ends and the layout manager's scroll lock is cleared before the filter
                // and hint are refreshed.
                activity.reorderMode = false;
                ((MoveLayoutManager)activity.channelRecycler.getLayoutManager()).scrollLocked = false;
                activity.applyChannelFilter();
                activity.updateReorderHint();
                activity.showStatus("Channel order saved \u00b7 choose another channel");
            }
        }
    }
}

/*
 * A single Runnable type that dispatches on action to carry out channel-group commands for
 * MainActivity. Resetting the order is a chain: 4 shows a confirmation sheet carrying a task for
 * action 5, and 5 marks the activity busy and runs 7 on the background executor. 7 deletes the
 * group's rows from channel_order and posts 8, the default branch, or an error task to the main
 * handler. 8 rebuilds the channel list without saved positions. Action 6 hides the group and saves
 * the playlist's groups.
 */
package tv.clear.player;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import sorting.TitleMatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ChannelOrderTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final ChannelGroup2 item;

    public ChannelOrderTask(MainActivity activity, ChannelGroup2 item, int action) {
        this.action = action;
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        int action = this.action;
        MainActivity activity = this.activity;
        ChannelGroup2 item = this.item;

        switch (action) {
            case 0:
                activity.showGroupChannels(item.playlistId, false);
                break;
            case 1:
                activity.showGroupChannels(item.playlistId, true);
                break;
            case 2:
                activity.showFavouriteDialog(item, true);
                break;
            case 3:
                activity.showFavouriteDialog(item, false);
                break;
            case 4:
                SettingsSheet.showWithActions(activity, "Reset channel order?", "Restore the provider’s channel order for this group. Visibility and favourites are kept.", "Reset order", "Keep current order", new ChannelOrderTask(activity, item, 5));
                break;
            case 5:
                // While a playlist update is running the request is dropped and busy is left
                // unchanged.
                if (!activity.isUpdateInProgress()) {
                    activity.busy = true;
                    activity.backgroundExecutor.execute(new ChannelOrderTask(activity, item, 7));
                }
                break;
            case 6:
                List channels = activity.allChannels;
                String playlistId = item.playlistId;
                ArrayList groups = AppUtils.groupChannelsByCategory(playlistId, channels);
                int i = 0;

                for (int size = groups.size(); i < size; ++i) {
                    ChannelGroup g = (ChannelGroup) groups.get(i);

                    // Every group of the playlist is rebuilt from all channels, and only the group
                    // whose name matches is marked hidden before the whole set is written back.
                    if (g.name.equals(item.group)) {
                        g.hidden = true;
                    }
                }

                activity.runPlaylistUpdate(playlistId, groups, new PlayerActionConsumer(0));
                break;
            case 7:
                Handler handler = activity.mainHandler;

                try {
                    SQLiteOpenHelper dbHelper = activity.dbHelper;
                    String[] args = {item.playlistId, item.group};
                    // The outcome is posted through mainHandler either way, so the follow-up work
                    // runs on that handler's thread.
                    dbHelper.getWritableDatabase().delete("channel_order", "playlist_id=? AND group_name=?", args);
                    handler.post(new ChannelOrderTask(activity, item, 8));
                } catch (Exception ignored) {
                    handler.post(new MainActivityTask2(activity, 22));
                }
                break;
            default:
                // Skipped once the activity is destroyed, and in that case busy is not cleared.
                if (!activity.isDestroyed()) {
                    activity.busy = false;
                    ArrayList reset = new ArrayList();

                    for (MediaItem media : (List<MediaItem>) activity.allChannels) {
                        if (media.sourceType.equals(item.playlistId) && media.url.equals(item.group)) {
                            MediaItem copy = media.copy();
                            // Copies of the group's channels get position -1 while other channels
                            // are reused unchanged. The list is then sorted by the three chained
                            // keys, put in group order by TitleMatcher and applied.
                            copy.endIndex = -1;
                            reset.add(copy);
                        } else {
                            reset.add(media);
                        }
                    }

                    reset.sort(Comparator.comparingInt(new ChannelIndexFunction(0, activity)).thenComparingInt(new SortKeyFunction(5)).thenComparing(new SportsMapperFunction(17)));
                    TitleMatcher.sortByTitle(reset);
                    activity.applyChannelList(reset);
                    activity.applyChannelFilter();
                    activity.showStatus("Playlist channel order restored");
                }
        }
    }
}

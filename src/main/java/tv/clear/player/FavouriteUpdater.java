/*
 * Sets or clears the favourite flag on every channel in one group of one playlist, in two steps.
 * Mode 0 only schedules a copy of itself with mode 1 through activity.runWhenIdle, and mode 1 runs
 * the database update.
 */
package tv.clear.player;

public final class FavouriteUpdater implements Runnable {
    public final MainActivity activity;
    public final boolean favourite;
    public final ChannelGroup2 item;
    // 0 schedules the update, any other value writes it to the database.
    public final int mode;
    public FavouriteUpdater(MainActivity activity, ChannelGroup2 item, boolean favourite, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
        this.favourite = favourite;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The copy carries the same item and flag and is handed to runWhenIdle together
                // with ClassTouchRunnable(0).
                activity.runWhenIdle(
                        new FavouriteUpdater(
                                activity,
                                item,
                                favourite,
                                1),
                        new ClassTouchRunnable(0));
                return;
            default:
                // Matches channels by group_name whose id is linked to the playlist in
                // channel_playlists, and stores favourite as 1 or 0.
                activity.onBackCallback.getWritableDatabase()
                        .execSQL(
                                "UPDATE channels SET favourite=? WHERE group_name=? AND id IN (SELECT channel_id FROM channel_playlists WHERE playlist_id=?)",
                                new Object[]{
                                        favourite ? 1 : 0,
                                        item.group,
                                        item.playlistId
                                });
        }
    }
}

/*
 * Saves a favourite toggle to the channels table. If the write throws anything, it posts a copy of
 * itself with kind 0 to the main handler to undo the change in memory. The undo path sets the flag
 * on the channel, on its mirror, and on the current channel when the ids match. It then reapplies
 * the channel filter and reports the failure.
 */
package tv.clear.player;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Saves a toggled favourite flag (other kinds) or, on failure, restores the previous
 * flag in memory (kind 0).
 */
public final class FavouriteUpdateTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final MediaItem channel;
    public final boolean favourite;
    public final MediaItem mirror;

    public FavouriteUpdateTask(MainActivity activity, MediaItem channel, boolean favourite,
            MediaItem mirror, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.channel = channel;
        this.favourite = favourite;
        this.mirror = mirror;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                // Skipped once the activity is destroyed, so no flag is reset and no status is
                // shown.
                if (!activity.isDestroyed()) {
                    MediaItem channel = this.channel;
                    boolean favourite = this.favourite;
                    // favourite holds the flag from before the toggle, so this puts the old value
                    // back.
                    channel.favorite = favourite;
                    mirror.favorite = favourite;
                    MediaItem mediaItem = activity.currentChannel;
                    // currentChannel may be a separate object with the same id, so it is matched
                    // and updated by id as well.
                    if (mediaItem != null && mediaItem.id.equals(channel.id)) {
                        activity.currentChannel.favorite = favourite;
                    }
                    activity.applyChannelFilter();
                    activity.showStatus("Could not save favourite");
                    return;
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                MediaItem channel = this.channel;
                boolean favourite = this.favourite;
                try {
                    SQLiteOpenHelper watchDatabase = activity.onBackCallback;
                    String[] strArr = new String[] { channel.id };
                    ContentValues contentValues = new ContentValues();
                    // The stored value is the inverse of the previous flag.
                    contentValues.put("favourite", Integer.valueOf(favourite ? 0 : 1));
                    watchDatabase.getWritableDatabase().update("channels", contentValues, "id=?", strArr);
                    return;
                } catch (Exception unused) {
                    MainActivity activity2 = activity;
                    activity2.mainHandler.post(
                            new FavouriteUpdateTask(activity2, channel, favourite, mirror, 0));
                    return;
                }
            }
        }
    }
}

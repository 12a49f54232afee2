/*
 * Applies a resolved stream to the player of ArchivePlayerActivity. It first checks that the
 * activity is still live and that the item is still the current one. It then resets the activity's
 * seek and save state and loads a single source starting at position. Finally it reschedules the
 * focus handler and shows the controls.
 */
package tv.clear.player;

import android.os.Handler;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;

public final class ArchiveMediaLoader implements Runnable {
    public final ArchivePlayerActivity activity;
    public final MediaItem2 item;
    public final Playlist result;
    public final MediaItem source;
    public final long position;

    public ArchiveMediaLoader(ArchivePlayerActivity activity, MediaItem2 item, Playlist result, MediaItem source, long position) {
        this.activity = activity;
        this.item = item;
        this.result = result;
        this.source = source;
        this.position = position;
    }

    @Override
    public final void run() {
        ArchivePlayerActivity playerActivity = this.activity;
        Runnable focusHandler = playerActivity.focusHandler;
        Handler preparedHandler = playerActivity.mainHandler;
        // Ignore results for an item that is no longer the current one
        if (playerActivity.isFinishing() || playerActivity.player == null || playerActivity.currentItem != this.item) {
            return;
        }
        playerActivity.subtitleView.setText(this.result.name);
        playerActivity.transportBar.setVisibility(8);
        // Cleared so no seek or save state from the previous item carries over.
        playerActivity.baseOffset = 0L;
        playerActivity.pendingSeek = false;
        playerActivity.lastSaveTime = 0L;
        ExoPlayer player = playerActivity.player;
        MediaSource playerSource = AppUtils.createPlayerDataSource(playerActivity, this.source);
        // A negative position starts from zero.
        long start = Math.max(0L, this.position);
        player.setMediaSource(playerSource, start);
        playerActivity.player.prepare();
        playerActivity.player.play();
        // Removing before posting leaves exactly one pending run of focusHandler on the main
        // handler.
        preparedHandler.removeCallbacks(focusHandler);
        preparedHandler.post(focusHandler);
        playerActivity.showControls();
    }
}

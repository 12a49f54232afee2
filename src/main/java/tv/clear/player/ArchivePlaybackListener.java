/*
 * Player events of ArchivePlayerActivity. Buffering shows the spinner and ready hides it; once
 * ready, a VOD item takes the player's duration as its length and a recording's duration is
 * stored in the recordings table through ArchiveWorker. A VOD item that plays to its end is
 * recorded as watched through DispatchRunnable. Errors go to showPlaybackError, which offers the
 * alternate sources, and track or video size changes refresh the stream badges.
 */
package tv.clear.player;

import android.view.View;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

public final class ArchivePlaybackListener implements Player.Listener {
    public final ArchivePlayerActivity activity;

    public ArchivePlaybackListener(ArchivePlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        ArchivePlayerActivity activity = this.activity;
        if (activity.player == null) return;
        if (state == Player.STATE_BUFFERING) {
            activity.loadingView.setVisibility(View.VISIBLE);
        } else if (state == Player.STATE_READY) {
            activity.loadingView.setVisibility(View.GONE);
            activity.errorView.setText("");
            long duration = activity.player.getDuration();
            if (duration > 0 && PlaybackRequests.isVodType(activity.currentItem.type)) {
                activity.durationMs = duration;
            } else if (duration > 0 && "recording".equals(activity.currentItem.type)) {
                activity.worker.execute(new ArchiveWorker(this, activity.currentItem.id, duration, 1));
            }
            ArchivePlayerActivity.refreshTrackInfo(activity);
        } else if (state == Player.STATE_ENDED) {
            activity.loadingView.setVisibility(View.GONE);
            if (PlaybackRequests.isVodType(activity.currentItem.type))
                activity.worker.execute(new DispatchRunnable(0, this));
            activity.showControls();
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        activity.showPlaybackError();
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        ArchivePlayerActivity.refreshTrackInfo(activity);
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        ArchivePlayerActivity.refreshTrackInfo(activity);
    }
}

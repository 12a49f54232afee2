/*
 * Forwards player callbacks to the UI and timing state of MainActivity. onPlaybackStateChanged
 * handles state 2 by showing loading text, and state 3 by hiding the spinner, updating the header
 * and scheduling a TaskRunner. onRenderedFirstFrame logs the startup and first-frame timings once
 * each and shows the playing status. onPlayerError clears the flags the other callbacks rely on.
 * onTracksChanged and onVideoSizeChanged only refresh the channel header, and onTracksChanged
 * also refreshes the overlay while the guide is visible.
 */
package tv.clear.player;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerEventListener implements Player.Listener {
    public final MainActivity activity;

    public PlayerEventListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        MainActivity activity = this.activity;
        // Resets pipExitPending and demoPreview, so the startup timing log stays off and the next
        // state 2 uses the first-load wording.
        activity.pipExitPending = false;
        activity.requestLibrary();
        activity.demoPreview = false;
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        MainActivity activity = this.activity;
        if (state == 2) {
            // demoPreview is false until the first state 3, so a first load shows "Loading
            // channel" and "Connecting to channel…", while later ones show "Buffering channel" and
            // "Buffering…".
            activity.showLoadingMessage(activity.demoPreview ? "Buffering channel" : "Loading channel");
            activity.showStatus(activity.demoPreview ? "Buffering\u2026" : "Connecting to channel\u2026");
        }
        if (state == 3) {
            ExoPlayer restartPlayer = activity.player;
            // pendingTask stops a second TaskRunner from being scheduled while one is waiting;
            // nothing is scheduled while sessionLink is set.
            if (restartPlayer != null && activity.sessionLink == null && activity.pendingTask == null) {
                TaskRunner task = activity.pendingTask = new TaskRunner(activity, restartPlayer, 6);
                activity.mainHandler.postDelayed(task, 250L);
            }
            // From here on, state 2 uses the buffering wording until onPlayerError resets it.
            activity.demoPreview = true;
            activity.updateChannelHeader();
            activity.loadingLabel.setVisibility(8);
            activity.spinner.setVisibility(8);
            if (activity.guideVisible) {
                activity.updateOverlayInfo();
            }
            activity.showStatus(activity.currentChannel == null ? "Playing" : "Playing \u00b7 " + activity.currentChannel.name);
        }
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        MainActivity activity = this.activity;
        int defaultMode = MainActivity.DEFAULT_MODE;
        activity.updateChannelHeader();
        if (this.activity.guideVisible) {
            this.activity.updateOverlayInfo();
        }
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        MainActivity activity = this.activity;
        int defaultMode = MainActivity.DEFAULT_MODE;
        activity.updateChannelHeader();
    }

    @Override
    public final void onRenderedFirstFrame() {
        MainActivity activity = this.activity;
        int defaultMode = MainActivity.DEFAULT_MODE;
        activity.updateChannelHeader();
        if (this.activity.pipExitPending) {
            // Logged at most once, because pipExitPending is cleared right after and onPlayerError
            // also clears it.
            Log.d("ClearTVPerf", "startup_first_frame_ms=" + (SystemClock.elapsedRealtime() - this.activity.startTimeMs));
            this.activity.pipExitPending = false;
        }
        this.activity.requestLibrary();
        // loadStartMs is zeroed after logging, so each load's first-frame time prints once; for
        // example, loadStartMs 10000 and a current time of 10850 log first_frame_ms=850.
        if (this.activity.loadStartMs > 0L) {
            Log.d("ClearTVPerf", "first_frame_ms=" + (SystemClock.elapsedRealtime() - this.activity.loadStartMs));
            this.activity.loadStartMs = 0L;
        }
        this.activity.showStatus(this.activity.currentChannel == null ? "Playing" : "Playing \u00b7 " + this.activity.currentChannel.name);
    }
}

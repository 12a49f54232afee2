/*
 * Routes channel-list and player events back into MainActivity. Picking a channel or programme
 * tunes live, starts catch-up, opens the record menu or shows actions, while focus changes update
 * the selected channel, the guide-day counter and the EPG load window. Catch-up support comes from
 * activity.catchupManager, which may be null, and each path checks for that before using it. The
 * mode field is read only in onItemSelected, where both branches do the same thing.
 */
package tv.clear.player;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class PlaybackListener
        implements ChannelEventListener, PlayerListener {
    public final MainActivity activity;
    public final int mode;
    public PlaybackListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.focusGuide();
    }

    @Override
    public void onItemRemoved(MediaItem channel) {
        // Finds the playlist whose id equals the channel's sourceType, and since the loop has no
        // break the last match wins. A catch-up request is queued only for a channel with positive
        // state that is not already requested and was not asked for in the last five minutes.
        if (activity.catchupManager != null) {
            Playlist playlist = null;
            for (Playlist candidate : (List<Playlist>) activity.playlistSources) {
                if (candidate.playlistId.equals(channel.sourceType)) {
                    playlist = candidate;
                }
            }
            ChannelStateCache manager = activity.catchupManager;
            HashSet requested = manager.seenKeys;
            if (!manager.closed && playlist != null) {
                int state = manager.getChannelState(channel);
                String channelId = channel.id;
                // Request at most once per channel every five minutes.
                if (state > 0 && !requested.contains(channelId)
                        && System.currentTimeMillis() - (Long) manager.lastStates.getOrDefault(channelId, 0L) >= 300000L) {
                    // The channel is marked before queuing, so repeated events cannot submit the
                    // same request twice.
                    requested.add(channelId);
                    manager.executor.execute(new TaskRunnable2(manager, channel, playlist, 3));
                }
            }
        }
    }

    @Override
    public void onItemSelected(MediaItem item) {
        switch (mode) {
            case 0:
                activity.showChannelActions(item);
                return;
            default:
                activity.showChannelActions(item);
                return;
        }
    }

    @Override
    public void onItemUpdated(MediaItem channel, Programme programme) {
        // Chooses by programme timing. A future programme opens the record menu, and a finished
        // one needs catch-up state above zero or else shows a toast. Anything else, including a
        // null programme or one on air, tunes live. For example, a programme that ended at 10:00
        // and is picked at 10:05 plays as catch-up when the channel supports it.
        long now = System.currentTimeMillis();
        if (programme != null && programme.startTime > now) {
            activity.showRecordMenu(channel, programme);
            return;
        }
        if (programme != null && programme.endTime <= now) {
            ChannelStateCache manager = activity.catchupManager;
            if (manager == null || manager.getChannelState(channel) <= 0) {
                Toast.makeText(activity, "Catch-up is unavailable for this channel", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        }
        // The sheet is dismissed only after the choice is known to be playable; the two early
        // returns above leave it open.
        activity.channelSheet.dismiss();
        if (programme != null && programme.endTime <= now) {
            MainActivity.onProgrammeSelected(activity, channel, programme);
            return;
        }
        activity.tuneChannel(channel, true);
    }

    @Override
    public void onDismiss() {
        activity.scheduleListRefresh();
        activity.updateNowPlayingMarkers();
    }

    @Override
    public void onProgressChanged(
            MediaItem channel, Programme programme) {
        MainActivity.onProgrammeSelected(activity, channel, programme);
    }

    @Override
    public void onItemRemoved2(MediaItem item) {
        activity.overlayRunnable.onItemRemoved(item);
    }

    @Override
    public void onRangeChanged(ArrayList channels, long from, long to) {
        // With the time at 10:20 the current slot starts at 10:00, so the request covers at least
        // 09:30 to 12:30, and more when from or to reach further.
        if (activity.epgUpdater != null) {
            ArrayList epgChannels = new ArrayList(channels);
            // Adds the playing channel so its guide data loads even when it is not among the given
            // channels.
            if (activity.currentChannel != null && !epgChannels.contains(activity.currentChannel)) {
                epgChannels.add(activity.currentChannel);
            }
            // Always cover from half an hour before the current slot to 2.5 hours after it.
            activity.epgUpdater.enqueueSave(
                    epgChannels,
                    Math.min(
                            from,
                            Math.floorDiv(System.currentTimeMillis(), 1800000L)
                                    * 1800000L
                                    - 1800000L),
                    Math.max(
                            to,
                            Math.floorDiv(System.currentTimeMillis(), 1800000L)
                                    * 1800000L
                                    + 9000000L));
        }
    }

    @Override
    public void onStateChanged(
            MediaItem channel, Programme currentProgram) {
        ActivityActionRunnable enableRunnable = activity.dismissRunnable;
        // During a reorder, selection updates are ignored unless the event is for the channel
        // being moved.
        if (activity.reorderSession == null || !activity.reorderMode || ((String) activity.reorderSession.channelId).equals(channel.id)) {
            if (!activity.guideVisible && activity.channelRecycler.hasFocus()) {
                activity.setNavMode(1, true);
            }
            activity.selectedChannel = channel;
            // When playlistScope is empty, the counter is the larger of the stored guide days for
            // the channel's source and its catch-up state; otherwise it is 0.
            activity.clock.counter =
                    activity.playlistScope.isEmpty()
                            ? Math.max(
                                    AppUtils.readGuideDays(
                                            activity.prefs,
                                            channel.sourceType),
                                    activity.catchupManager == null
                                            ? 0
                                            : activity.catchupManager
                                                    .getChannelState(
                                                            channel))
                            : 0;
            activity.selectedProgramme = currentProgram;
            // Removing before posting leaves at most one queued dismissRunnable, which runs on the
            // next animation frame.
            activity.channelRecycler.removeCallbacks(enableRunnable);
            activity.channelRecycler.postOnAnimation(enableRunnable);
        }
    }
}

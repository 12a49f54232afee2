/*
 * Runs one of many small actions against a MainActivity, picked by the taskId given at
 * construction, so one Runnable type serves every posted or executed action. Most cases call a
 * single activity method. The larger ones restore saved list state, restart playback, read the
 * licence's remaining time, and pick which channels and time range to load guide data for. Cases that do
 * loading work post their result back through host.mainHandler as another Runnable. Cases 16, 21
 * and 23 form a chain that sets host.busy and, on failure, clears it.
 */
package tv.clear.player;

import android.os.Handler;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class MainActivityTask2 implements Runnable {
    /**
     * Selects the switch case; any value outside 0 to 28 falls to the default, which refreshes the
     * UI.
     */
    public final int taskId;
    public final MainActivity host;

    @Override
    public void run() {
        int taskNumber = taskId;
        // Loop counter starting at 0, shared by cases 18 and 28.
        int index = 0;
        switch (taskNumber) {
            case 0:
                Toast.makeText(host, "Recording schedule saved", Toast.LENGTH_SHORT).show();
                return;
            case 1:
                // Outside TV mode the section closes; in TV mode the query and category filters
                // are cleared and reapplied instead.
                if (!host.viewMode.equals("TV")) {
                    host.closeSection();
                    host.refreshLayout();
                } else {
                    host.filterQuery = "";
                    host.filterCategory = "";
                    host.applyFilters();
                    host.updateChannelList();
                }
                return;
            case 2:
                host.showMenu();
                return;
            case 3:
                host.toggleOverlay(false);
                return;
            case 4:
                host.toggleOverlay(true);
                return;
            case 5:
                host.openDialog(null);
                return;
            case 6:
                host.closeOverlay();
                return;
            case 7:
                host.hideOverlay();
                return;
            case 8:
                host.stopPlayback();
                host.releasePlayer();
                return;
            case 9:
                RecordingScheduler.restoreRecordings(host, false);
                return;
            case 10: {
                ArrayList playlists = host.database.loadPlaylists();
                // The loaded playlists reach the UI as a MainActivityTask posted to mainHandler,
                // not applied here.
                host.mainHandler.post(new MainActivityTask(host, playlists, 0));
                return;
            }
            case 11:
                host.onIdle();
                return;
            case 12:
                host.showMessage("Could not open the saved library");
                return;
            case 13: {
                Handler handler = host.mainHandler;
                long size;
                Runnable runnable;
                try {
                    RecordingTimeGuard client = new RecordingTimeGuard(host.getApplicationContext());
                    ProMediaSource target = ProMediaSource.loadInstallationIdentity(host);
                    int state = client.validationStatus(target);
                    // Validation runs before the remaining time is read when the state is accepted by a8.b_2.a or
                    // equals 4.
                    if (a8.b_2.a(state) || state == 4) {
                        client.validate(target);
                    }
                    size = client.getRemainingMillis(target);
                } catch (Exception e) {
                    runnable = new ActivityActionRunnable(host, 6);
                    handler.post(runnable);
                    return;
                } catch (Throwable e) {
                    handler.post(new ActivityActionRunnable(host, 6));
                    throw e;
                }
                // Only a completed read posts the size, tagged 1; case 14 tags its result 0.
                runnable = new SportsIndexTask(1, size, host);
                handler.post(runnable);
                return;
            }
            case 14: {
                // Starts at -1, so a failed read is still delivered, as -1, to the main-thread
                // task.
                long size = -1L;
                try {
                    size = new RecordingTimeGuard(host.getApplicationContext()).getRemainingMillis(ProMediaSource.loadInstallationIdentity(host));
                } catch (Exception e) {
                    // Reported as -1 when the value cannot be read.
                }
                host.mainHandler.post(new SportsIndexTask(0, size, host));
                return;
            }
            case 15:
                host.updateState();
                return;
            case 16:
                // busy is set here, and case 23 clears it if loading fails; the loading itself
                // runs on host.executor as case 21.
                host.busy = true;
                host.executor.execute(new MainActivityTask2(host, 21));
                return;
            case 17:
                host.database.close();
                return;
            case 18: {
                SavedViewState state = host.savedState;
                if (state != null) {
                    host.savedSelection = state.selection;
                    host.filterQuery = state.filterQuery;
                    host.filterCategory = state.filterCategory;
                    // Matched by id; if nothing matches, host.selectedChannel keeps its earlier
                    // value.
                    for (MediaItem channel : (List<MediaItem>) host.allChannels) {
                        if (channel.id.equals(state.channelId)) {
                            host.selectedChannel = channel;
                            break;
                        }
                    }
                    // Filters are applied before the index search because the indices refer to
                    // host.visibleChannels as filtered.
                    host.applyFilters();
                    TimeWindow timeWindow = host.timeWindow;
                    timeWindow.windowStart = state.position;
                    timeWindow.lastTime = state.timeMs;
                    host.showPanel(1, false);
                    int selectedIndex = 0;
                    int topIndex = 0;
                    // One pass finds both rows, and an id missing from the filtered list leaves
                    // its index at 0. Example: channelId at row 7 and topChannelId at row 3 give
                    // selectedIndex 7 and topIndex 3.
                    for (; index < host.visibleChannels.size(); index++) {
                        if (((MediaItem) host.visibleChannels.get(index)).id.equals(state.channelId)) {
                            selectedIndex = index;
                        }
                        if (((MediaItem) host.visibleChannels.get(index)).id.equals(state.topChannelId)) {
                            topIndex = index;
                        }
                    }
                    LinearLayoutManager layoutManager = (LinearLayoutManager) host.channelList.getLayoutManager();
                    layoutManager.scrollToPositionWithOffset(topIndex, state.scrollOffset);
                    host.channelList.getViewTreeObserver()
                            .addOnPreDrawListener(new FocusRestoreListener(host, selectedIndex, layoutManager, topIndex, state));
                    host.restoreFocus();
                    return;
                }
                // Reached only when there is no saved state.
                host.showDefault();
                host.refreshLayout();
                return;
            }
            case 19:
                host.finish();
                return;
            case 20:
                // Restarts playback of the current channel from a fresh media source.
                if (host.autoRestart && host.currentChannel != null) {
                    ExoPlayer player = host.player;
                    if (player != null) {
                        // stalled is cleared before the player gets a media source built anew from
                        // currentChannel. Nothing happens without autoRestart, a current channel
                        // or a player.
                        host.stalled = false;
                        player.stop();
                        ExoPlayer samePlayer = host.player;
                        MediaSource mediaSource = AppUtils.buildMediaSource(host, host.currentChannel);
                        samePlayer.setMediaSource(mediaSource);
                        host.player.prepare();
                        host.player.play();
                    }
                }
                return;
            case 21: {
                Handler handler = host.mainHandler;
                try {
                    // Runs on host.executor when started by case 16; a failure posts case 23,
                    // which clears busy and reports the error.
                    host.database.loadDemoLibrary();
                    ArrayList channels = host.database.loadAllChannels();
                    handler.post(new MainActivityTask(host, channels, 1));
                } catch (Exception e) {
                    handler.post(new MainActivityTask2(host, 23));
                }
                return;
            }
            case 22:
                host.busy = false;
                host.showMessage("Could not reset channel order");
                return;
            case 23:
                host.busy = false;
                host.showMessage("Demo could not load");
                return;
            case 24:
                host.playbackController.setExpanded(true, false);
                return;
            case 25:
                // busy and the message are left untouched once the activity is destroyed.
                if (!host.isDestroyed()) {
                    host.busy = false;
                    host.showMessage("Playlist could not update; previous data kept");
                }
                return;
            case 26:
                // Only in fullscreen are the overlay hidden and focus moved to the player view.
                if (host.fullscreen) {
                    host.overlayView.setVisibility(4);
                    host.playerView.requestFocus();
                }
                return;
            case 27:
                host.updateClock();
                return;
            case 28: {
                // Loads the guide for the channels around the visible rows, aligned to half-hour slots.
                TimeWindow timeWindow = host.timeWindow;
                if (!host.isDestroyed() && host.guideLoader != null && !host.allChannels.isEmpty()) {
                    ArrayList channels = host.visibleChannels;
                    boolean fullscreen = host.fullscreen;
                    int end = 24;
                    // In fullscreen with a playing channel, the rows are that channel's source and
                    // group, from 12 before it to 23 after; currentIndex 30 gives rows 18 to 53. A
                    // channel not found counts as index 0, giving rows 0 to 23.
                    if (fullscreen && host.currentChannel != null) {
                        channels = new ArrayList<>();
                        for (MediaItem channel : (List<MediaItem>) host.allChannels) {
                            if (channel.sourceType.equals(host.currentChannel.sourceType)
                                    && channel.url.equals(host.currentChannel.url)) {
                                channels.add(channel);
                            }
                        }
                        int currentIndex = 0;
                        for (int i = 0; i < channels.size(); i++) {
                            if (((MediaItem) channels.get(i)).id.equals(host.currentChannel.id)) {
                                currentIndex = i;
                            }
                        }
                        index = Math.max(0, currentIndex - 12);
                        end = 24 + currentIndex;
                    } else {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) host.channelList.getLayoutManager();
                        int first = layoutManager.findFirstVisibleItemPosition();
                        int last = layoutManager.findLastVisibleItemPosition();
                        // Otherwise the window spans 12 rows beyond first and last, at least 24
                        // rows; first 20 and last 27 give rows 8 to 43. A negative first keeps
                        // rows 0 to 23.
                        if (first >= 0) {
                            index = Math.max(0, first - 12);
                            last += 12;
                            end = Math.max(first + 24, last);
                        }
                    }
                    // Keyed by id, so the selected and current channels added later are not
                    // duplicated, and a channel already present keeps its position.
                    LinkedHashMap map = new LinkedHashMap<>();
                    for (; index < Math.min(channels.size(), end); index++) {
                        map.put(((MediaItem) channels.get(index)).id, (MediaItem) channels.get(index));
                    }
                    MediaItem selected = host.selectedChannel;
                    // The selected channel is added only outside fullscreen; the current channel
                    // is always added.
                    if (selected != null && !host.fullscreen) {
                        map.put(selected.id, selected);
                    }
                    MediaItem current = host.currentChannel;
                    if (current != null) {
                        map.put(current.id, current);
                    }
                    long now = System.currentTimeMillis();
                    // The range covers both now and the browsed time: the start is floored to a
                    // half hour, and the end is two hours past the later of them, rounded up to a
                    // half hour plus one more slot. Example: now 10:10 and timeWindow.lastTime 9:40
                    // give start 9:30; the later of 12:10 and 11:40 rounds up to 12:30, so the end
                    // is 13:00.
                    long start = Math.floorDiv(Math.min(now, timeWindow.lastTime), 1800000L) * 1800000L;
                    long endTime = Math.floorDiv(Math.max(now + 7200000L, timeWindow.lastTime + 7200000L) + 1799999L,
                            1800000L) * 1800000L + 1800000L;
                    host.guideLoader.enqueueSave(new ArrayList<>(map.values()), start, endTime);
                }
                return;
            }
            default:
                host.refreshUi();
                return;
        }
    }

    public MainActivityTask2(MainActivity host, int taskId) {
        this.taskId = taskId;
        this.host = host;
    }
}

/*
 * Acts as a multi-purpose Consumer for MainActivity. The action code given at construction picks
 * one branch of accept, and each branch casts the argument to its own type. Action 0 builds a
 * playlist action menu inside a SettingsDialog, 1 completes a pending channel switch and retunes,
 * 2 queues a Pro-gated background task, and 3 opens the guide for a playlist. Action 4 applies a
 * new recording session to the badge and the channel rows, and any other code loads guide coverage
 * into an open GuideManagementDialog. Every branch reads and writes fields of the shared activity.
 */
package tv.clear.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import helpers.StringBuilderHelper;

public final class ActivityCallback implements Consumer {
    /**
     * Fixed per instance; the argument given to accept must match the type its branch casts to, or
     * accept throws a ClassCastException.
     */
    public final int action;
    public final MainActivity activity;

    public ActivityCallback(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void accept(Object arg) {
        switch (this.action) {
            case 0 -> {
                Playlist playlist = (Playlist) arg;
                int i = MainActivity.DEFAULT_MODE;
                LinkedHashMap<String, List<ActionItem>> sections = new LinkedHashMap<>();
                // One-element holder so tasks built before the dialog exists can reach it later;
                // the slot is filled only once the SettingsDialog is constructed, so those tasks
                // must not run before then.
                SettingsDialog[] settingsRef = new SettingsDialog[1];
                ArrayList<ActionItem> actions = new ArrayList<>();
                // Offered only when a playlist scope is set and it names a playlist other than
                // this one.
                if (!this.activity.playlistScope.isEmpty() && !playlist.playlistId.equals(this.activity.playlistScope)) {
                    actions.add(new ActionItem("Use as Free playlist", new PlaylistActionTask(this.activity, playlist, settingsRef)));
                }
                actions.add(new ActionItem("Manage groups", new ActionTask(this.activity, playlist, 1)));
                actions.add(new ActionItem(playlist.url.equals("xtream") ? "Xtream Codes parameters" : "Playlist source", new ActionTask(this.activity, playlist, 2)));
                actions.add(new ActionItem("Update options", new ActionTask(this.activity, playlist, 3)));
                actions.add(new ActionItem("Rename playlist", new PlaylistActionTask(this.activity, settingsRef, playlist, 1)));
                int position = 0;
                // Keeps the last index whose playlistId matches, and stays 0 when nothing matches;
                // with three sources and this playlist at index 2, only Move up is added.
                for (int index = 0; index < this.activity.playlistSources.size(); index++) {
                    if (this.activity.playlistSources.get(index).playlistId.equals(playlist.playlistId)) {
                        position = index;
                    }
                }
                if (position > 0) {
                    actions.add(new ActionItem(AppUtils.withProLabel("Move up", 10), new PlaylistActionTask(this.activity, settingsRef, playlist, 2)));
                }
                if (position < this.activity.playlistSources.size() - 1) {
                    actions.add(new ActionItem(AppUtils.withProLabel("Move down", 10), new PlaylistActionTask(this.activity, settingsRef, playlist, 3)));
                }
                actions.add(new ActionItem("Update playlist", new PlaylistActionTask(this.activity, settingsRef, playlist, 4)));
                actions.add(new ActionItem("Refresh guide only", new PlaylistActionTask(this.activity, settingsRef, playlist, 5)));
                actions.add(new ActionItem("Delete playlist", new PlaylistActionTask(this.activity, settingsRef, playlist, 6)));
                // The LinkedHashMap keeps sections in insertion order; only one section is added
                // here, and its key must match the name opened below.
                sections.put("Playlist actions", actions);
                SettingsDialog dialog = new SettingsDialog(this.activity, playlist.name, sections);
                settingsRef[0] = dialog;
                dialog.openSection("Playlist actions");
            }
            case 1 -> {
                MediaItem selected = (MediaItem) arg;
                // Reacts only while a switcher is pending, and clearing it first turns later calls
                // into no-ops until a new switcher is set; a null selection keeps the current
                // channel but still retunes it.
                if (this.activity.channelSwitcher != null) {
                    this.activity.channelSwitcher = null;
                    if (selected != null) {
                        this.activity.currentChannel = selected;
                    }
                    this.activity.demoPreview = false;
                    // Tuning is skipped when the activity is in the background, destroyed or has
                    // no channel, so a late callback cannot start playback.
                    if (this.activity.foreground && !this.activity.isDestroyed() && this.activity.currentChannel != null) {
                        this.activity.tuneChannel(this.activity.currentChannel, true);
                    }
                }
            }
            case 2 -> {
                Playlist playlist = (Playlist) arg;
                int i = MainActivity.DEFAULT_MODE;
                // When requirePro returns false, nothing is queued.
                if (AppUtils.requirePro(this.activity, 11)) {
                    this.activity.backgroundExecutor.execute(new ActionTask(this.activity, playlist, 0));
                }
            }
            case 3 -> {
                Playlist playlist = (Playlist) arg;
                int i = MainActivity.DEFAULT_MODE;
                this.activity.getClass();
                this.activity.showGuideAction("guide", playlist.playlistId, playlist.name);
            }
            case 4 -> {
                MediaItem2 recording = (MediaItem2) arg;
                // An empty string stands for no recording, so the comparison below needs no null
                // checks; going from no recording to channel x gives oldId "" and newId "x".
                String oldId = this.activity.pendingRecording == null ? "" : this.activity.pendingRecording.sourceId;
                this.activity.pendingRecording = recording;
                this.activity.updateRecordingState();
                String newId = recording == null ? "" : recording.sourceId;
                // Calls notifyItemChanged on every filtered row whose id is the old or the new
                // recording channel, and only when the channel actually changed and the adapter
                // exists.
                if (!oldId.equals(newId) && this.activity.channelAdapter != null) {
                    for (int index = 0; index < this.activity.filteredChannels.size(); index++) {
                        if (this.activity.filteredChannels.get(index).id.equals(oldId) || this.activity.filteredChannels.get(index).id.equals(newId)) {
                            this.activity.channelAdapter.notifyItemChanged(index);
                        }
                    }
                }
                if (recording == null) {
                    this.activity.recordingBadge.setVisibility(8);
                } else {
                    // State reconnecting shows RECONNECTING, stopping shows STOPPING, and any
                    // other state shows REC.
                    String prefix = recording.backdropUrl.equals("reconnecting") ? "RECONNECTING" : (recording.backdropUrl.equals("stopping") ? "STOPPING" : "REC");
                    // Remaining time is clamped at zero, so a session past its end shows a
                    // zero duration instead of a negative one.
                    this.activity.recordingBadge.setText(StringBuilderHelper.concat("● ", prefix, "  ·  ").append(AppUtils.formatDuration(Math.max(0L, recording.endTime - System.currentTimeMillis()))).append(" remaining").toString());
                    this.activity.recordingBadge.setContentDescription("Recording " + recording.streamUrl + ". Open scheduled recordings to stop.");
                    this.activity.recordingBadge.setVisibility(0);
                }
            }
            default -> {
                // Every action code other than 0 to 4 lands here, so the argument must be a Map.
                Map coverage = (Map) arg;
                if (this.activity.channelOrganizer != null && this.activity.channelOrganizer.isShowing()) {
                    GuideManagementDialog dlg = (GuideManagementDialog) this.activity.channelOrganizer;
                    dlg.coverageLoading = false;
                    // Clearing before putAll replaces the coverage instead of merging it with
                    // stale entries; none of this runs unless the organizer dialog is showing.
                    dlg.coverageByPlaylist.clear();
                    dlg.coverageByPlaylist.putAll(coverage);
                    dlg.refreshStatus();
                }
            }
        }
    }
}

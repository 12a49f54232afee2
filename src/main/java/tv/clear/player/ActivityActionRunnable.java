/*
 * Runs one of many deferred actions on MainActivity, chosen by the opcode given at construction,
 * so one Runnable type can serve each button or posted task. run() reads the activity's shared
 * fields (current and filtered channels, zap index, preferences, player) and calls its methods;
 * most cases only forward the call. Case 13 shows an ActivationDialog given a MainActivityTask2
 * with code 11. Case 11 clears loadingLibrary and posts a MainActivityTask2 with code 12. Several
 * cases first check isDestroyed() because they can run after the activity has been torn down.
 */
package tv.clear.player;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import java.util.List;

public final class ActivityActionRunnable implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 28 have their own cases, and any other value falls
     * to the voice-search branch.
     */
    public final int opcode;
    public final MainActivity activity;

    public ActivityActionRunnable(MainActivity activity, int opcode) {
        this.opcode = opcode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int opcode = this.opcode;
        // Set only in case 16, where it keeps the button of the current buffer profile so that
        // button can take focus after the sheet is shown.
        Button button = null;
        MainActivity activity = this.activity;
        switch (opcode) {
            case 0: {
                activity.requestLibrary();
                return;
            }
            case 1: {
                activity.hideOverlay();
                return;
            }
            case 2: {
                // Acts only if OK is still held and a channel is current. It sets longPressFired
                // and clears okLongPressing before the actions open; if either check fails,
                // nothing changes.
                if (activity.okLongPressing) {
                    MediaItem channel = activity.currentChannel;
                    if (channel != null) {
                        activity.longPressFired = true;
                        activity.okLongPressing = false;
                        activity.showChannelActions(channel);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
            case 3: {
                // The zap ends whether or not a tune follows. The bounds check skips tuning when
                // zapIndex is negative or past the end, e.g. zapIndex 5 with five filtered
                // channels.
                activity.remoteZapActive = false;
                int zapIndex = activity.zapIndex;
                if (zapIndex < 0 || zapIndex >= activity.filteredChannels.size()) {
                    return;
                }
                activity.tuneChannel((MediaItem) activity.filteredChannels.get(activity.zapIndex), false);
                return;
            }
            case 4: {
                // Rebinds the programme info only when the guide is hidden, the channel list holds
                // focus and a channel is selected.
                if (activity.guideVisible) {
                    return;
                }
                View view = activity.channelRecycler;
                if (view == null || !view.hasFocus() || activity.selectedChannel == null) {
                    return;
                }
                activity.bindProgrammeInfo(activity.selectedChannel, activity.selectedProgramme);
                return;
            }
            case 5: {
                // Handles a failed order save. Clearing savingOrder and busy lets input through
                // again, and the hint offers retry or cancel.
                if (activity.isDestroyed()) {
                    return;
                }
                activity.savingOrder = false;
                activity.busy = false;
                activity.reorderHint.setText("Could not save. OK to retry\nBack to cancel");
                return;
            }
            case 6: {
                MainActivity.scheduleRefresh(activity, -1L);
                return;
            }
            case 7: {
                // If the activity is gone or a player already exists, playerCache is closed
                // instead. Playback resumes only when the activity is alive and has no player.
                if (activity.isDestroyed() || activity.player != null) {
                    activity.playerCache.close();
                    return;
                } else {
                    activity.resumePlayback();
                    return;
                }
            }
            case 8: {
                if (activity.isDestroyed()) {
                    return;
                }
                // Each restorable channel gets its catch-up data refreshed and its children
                // replaced by the merged list. onChannelsChanged then runs once with null, after
                // the loop.
                for (MediaItem item : (List<MediaItem>) activity.restorableChannels) {
                    activity.catchupManager.copyCachedFields(item);
                    item.children = activity.catchupManager.mergeScheduledPrograms(item, item.children);
                }
                activity.onChannelsChanged(null);
                return;
            }
            case 9: {
                // Recording settings open only when requirePro with 13 returns true.
                if (!AppUtils.requirePro(activity, 13)) {
                    return;
                }
                AppUtils.showRecordingSettings(activity);
                return;
            }
            case 10: {
                // Detaches the draw listener only while the observer is alive, but clears the
                // field in every case, so a later run finds null and skips removal. Playback
                // resumes afterwards unless the activity is destroyed.
                if (activity.drawListener != null && activity.playerContainer.getViewTreeObserver().isAlive()) {
                    activity.playerContainer.getViewTreeObserver().removeOnDrawListener(activity.drawListener);
                }
                activity.drawListener = null;
                if (activity.isDestroyed()) {
                    return;
                }
                activity.resumePlayback();
                return;
            }
            case 11: {
                activity.loadingLibrary = false;
                activity.mainHandler.post(new MainActivityTask2(activity, 12));
                return;
            }
            case 12: {
                activity.expandNavAndFocus();
                return;
            }
            case 13: {
                new ActivationDialog(activity, new MainActivityTask2(activity, 11)).show();
                return;
            }
            case 14: {
                activity.openRecordingsOrCatchUp(null, "Catch-up");
                return;
            }
            case 15: {
                // Flips roomy_guide (default false) and then calls channelAdapter.notifyDataSetChanged().
                activity.prefs.edit().putBoolean("roomy_guide", !activity.prefs.getBoolean("roomy_guide", false)).apply();
                activity.channelAdapter.notifyDataSetChanged();
                return;
            }
            case 16: {
                // A stored value outside 0..2 is treated as 0, so a stored 5 shows Balanced as
                // selected. This means button is always set by the loop below.
                int mode = activity.prefs.getInt("buffer_profile", 0);
                if (mode < 0 || mode > 2) {
                    mode = 0;
                }
                String[] modeNames = {"Balanced", "Faster start", "Stable connection"};
                int index = 0;
                PrefSaver modeApplicator = new PrefSaver(2, activity);
                SettingsSheet sheet = new SettingsSheet(activity, "Playback buffer", "Changes take effect on the next channel tune.");
                // Adds one button per profile, with a check-mark prefix on the current one. Each
                // button gets an l_2 built from the PrefSaver, its index, the sheet and 8.
                while (index < 3) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(index == mode ? "✓  " : "");
                    builder.append(modeNames[index]);
                    Button choice = sheet.addButton(builder.toString(), new androidx.activity.l_2(modeApplicator, index, sheet, 8));
                    if (index == mode) {
                        button = choice;
                    }
                    index++;
                }
                sheet.addButton("Back", new DispatchRunnable(9, sheet));
                sheet.show();
                if (button != null) {
                    button.requestFocus();
                    return;
                }
                return;
            }
            case 17: {
                // Flips app_volume (default true). When a channel is playing, the player is
                // released and the same channel is tuned again.
                activity.prefs.edit().putBoolean("app_volume", !activity.prefs.getBoolean("app_volume", true)).apply();
                if (activity.currentChannel == null || activity.player == null) {
                    return;
                }
                activity.releasePlayer();
                activity.tuneChannel(activity.currentChannel, false);
                return;
            }
            case 18: {
                // Flips remote_zap, which defaults to true.
                activity.prefs.edit().putBoolean("remote_zap", !activity.prefs.getBoolean("remote_zap", true)).apply();
                return;
            }
            case 19: {
                SettingsSheet.showMessage(activity, "Your remote", "Guide: OK previews; OK again opens full screen. Hold OK opens channel actions. Left/Right browses programmes.\n\nBack: player → guide → groups → main menu. Programme position is retained.\n\nPlayer: OK opens controls; hold OK opens actions when controls are hidden. Left opens recent channels; Right returns to the previous channel. Back closes controls first. Play/Pause is supported.");
                return;
            }
            case 20: {
                activity.promptPlaylistSetup();
                return;
            }
            case 21: {
                // If the package lookup throws, no version text is appended to the title.
                String version = "";
                StringBuilder title = new StringBuilder();
                title.append("ViewGo ");
                try {
                    version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                title.append(version);
                SettingsSheet.showMessage(activity, title.toString(), "An independent Google TV player. Live M3U / Xtream channels and XMLTV guide, with Movies and Shows from supported playlists. No media included.");
                return;
            }
            case 22: {
                activity.showPlaylistPicker();
                return;
            }
            case 23: {
                activity.showChannelOrganizer();
                return;
            }
            case 24: {
                // Looks for the playlist whose playlistId equals selectedPlaylist. With no match,
                // including an empty list, the picker opens instead of a guide refresh.
                Playlist source = null;
                for (Playlist candidate : (List<Playlist>) activity.playlistSources) {
                    if (candidate.playlistId.equals(activity.selectedPlaylist)) {
                        source = candidate;
                        break;
                    }
                }
                if (source == null) {
                    activity.showPlaylistPicker();
                    return;
                } else {
                    activity.refreshGuideFor(source);
                    return;
                }
            }
            case 25: {
                activity.showChannelOrganizer();
                return;
            }
            case 26: {
                activity.showGuideAction("guide", "", "All playlists");
                return;
            }
            case 27: {
                AppUtils.showRecordingSettings(activity);
                return;
            }
            case 28: {
                activity.openCatchUp(null);
                return;
            }
            default: {
                // Any opcode not listed lands here. Without RECORD_AUDIO the permission is
                // requested through permissionLauncher and voice search is not started in that
                // run.
                if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    activity.permissionLauncher.launch("android.permission.RECORD_AUDIO");
                    return;
                } else {
                    activity.toggleVoiceSearch();
                    return;
                }
            }
        }
    }
}

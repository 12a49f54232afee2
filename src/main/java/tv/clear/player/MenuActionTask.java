/*
 * Runs one channel menu action chosen by actionId: resetting audio sync, returning to live on the
 * channel, scheduling a recording, opening the record menu for the current programme, or starting
 * a channel reorder. The dialog is read from dialogRef[0] only when the task runs, so that slot
 * must be filled by then. Every action except the reset dismisses that dialog.
 */
package tv.clear.player;

import android.view.ViewGroup;

import java.util.List;

public final class MenuActionTask implements Runnable {
    public final int actionId;
    public final MainActivity activity;
    public final MediaItem target;
    public final SettingsDialog[] dialogRef;

    /**
     * This constructor always selects the audio-sync reset.
     */
    public MenuActionTask(MainActivity activity, MediaItem target, SettingsDialog[] dialogRef) {
        this.actionId = 0;
        this.activity = activity;
        this.target = target;
        this.dialogRef = dialogRef;
    }

    public MenuActionTask(MainActivity activity, SettingsDialog[] dialogRef, MediaItem target, int ordinal) {
        this.actionId = ordinal;
        this.activity = activity;
        this.dialogRef = dialogRef;
        this.target = target;
    }

    @Override
    public void run() {
        switch (actionId) {
            case 0: {
                MainActivity activity = this.activity;
                MediaItem channel = target;
                SettingsDialog[] dialogRef = this.dialogRef;
                // Reset the audio shift, kept within +/-1000 ms.
                activity.audioSync.value = Math.max(-1000, Math.min(1000, 0));
                // The saved per-channel shift is zeroed too, under audio_shift_ms_ followed by the
                // channel id.
                activity.prefs.edit().putInt("audio_shift_ms_" + channel.id, 0).apply();
                SettingsDialog dialog = dialogRef[0];
                int focused = 0;
                ViewGroup rows = dialog.rowContainer;
                // Rows are rebuilt around the focused row's index so focus stays in place; with no
                // focused row the index is 0.
                for (int i = 0; i < rows.getChildCount(); i++) {
                    if (rows.getChildAt(i).hasFocus()) {
                        focused = i;
                    }
                }
                dialog.rebuildRows(focused);
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                SettingsDialog[] dialogRef = this.dialogRef;
                MediaItem channel = target;
                dialogRef[0].dismiss();
                // Live playback is restored before the channel is tuned.
                activity.returnToLive();
                activity.tuneChannel(channel, false);
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                SettingsDialog[] dialogRef = this.dialogRef;
                MediaItem channel = target;
                dialogRef[0].dismiss();
                new RecordingScheduleDialog(activity, channel, null, new MainActivityTask2(activity, 0)).show();
                return;
            }
            case 3: {
                MainActivity activity = this.activity;
                SettingsDialog[] dialogRef = this.dialogRef;
                MediaItem channel = target;
                dialogRef[0].dismiss();
                List<Programme> schedule = channel.children;
                // The reference time is the current time while the guide is showing, and the
                // clock's last recorded time otherwise. The programme running at that time goes to
                // the record menu.
                long time = activity.guideVisible ? System.currentTimeMillis() : activity.clock.lastTime;
                activity.showRecordMenu(channel, TimeWindow.findEntryAt(time, schedule));
                return;
            }
            default: {
                MainActivity activity = this.activity;
                SettingsDialog[] dialogRef = this.dialogRef;
                MediaItem channel = target;
                // Any other ordinal hides the guide if it is visible, then starts a reorder for a
                // group built from the channel's source type and URL, positioned by the channel's
                // id.
                dialogRef[0].dismiss();
                if (activity.guideVisible) {
                    activity.setGuideVisible(false);
                }
                activity.startChannelReorder(new ChannelGroup2(channel.sourceType, channel.url, channel.url, false), channel.id);
            }
        }
    }
}

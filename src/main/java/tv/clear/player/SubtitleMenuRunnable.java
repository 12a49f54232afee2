/*
 * Runs one of six menu actions against a MainActivity, chosen by taskId, and every action ends by
 * dismissing the dialog in slot 0 of the shared dialogs array. The array slot is read when run is
 * called, not when the runnable is built, so a caller can fill it after creating the runnables.
 * Cases 0, 1 and 3 start from the player's current track parameters and change only what they
 * need. Case 2 and the default case leave the guide and return to live playback.
 */
package tv.clear.player;

import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;

public final class SubtitleMenuRunnable
        implements Runnable {
    public final int taskId;
    public final MainActivity activity;
    public final SettingsDialog[] dialogs;

    public SubtitleMenuRunnable(MainActivity activity, SettingsDialog[] dialogs, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
        this.dialogs = dialogs;
    }

    @Override
    public final void run() {
        SettingsDialog[] dialogs = this.dialogs;
        MainActivity activity = this.activity;
        switch (this.taskId) {
            case 0: {
                // Turning subtitles off stores the choice and disables track type 3 (text), the
                // same type that case 1 re-enables.
                activity.prefs.edit().putBoolean("subtitles_enabled", false).apply();
                ExoPlayer player = activity.player;
                TrackSelectionParameters.Builder params = player.getTrackSelectionParameters().buildUpon();
                params.setTrackTypeDisabled(3, true);
                player.setTrackSelectionParameters(params.build());
                dialogs[0].dismiss();
                return;
            }
            case 1: {
                activity.prefs.edit().putBoolean("subtitles_enabled", true).apply();
                ExoPlayer player = activity.player;
                TrackSelectionParameters.Builder params = player.getTrackSelectionParameters().buildUpon();
                params.clearOverridesOfType(3);
                params.setTrackTypeDisabled(3, false);
                player.setTrackSelectionParameters(params.build());
                dialogs[0].dismiss();
                return;
            }
            case 2: {
                // The dialog closes first, then the guide is hidden if visible, live playback
                // resumes and the current channel gets focus.
                dialogs[0].dismiss();
                if (activity.guideVisible) {
                    activity.setGuideVisible(false);
                }
                activity.returnToLive();
                activity.focusCurrentChannel();
                return;
            }
            case 3: {
                ExoPlayer player = activity.player;
                TrackSelectionParameters.Builder params = player.getTrackSelectionParameters().buildUpon();
                params.clearOverridesOfType(1);
                player.setTrackSelectionParameters(params.build());
                dialogs[0].dismiss();
                return;
            }
            case 4: {
                // Cancels whatever recording the activity has pending, then closes the menu.
                RecordingScheduler.cancel2(activity, activity.pendingRecording);
                dialogs[0].dismiss();
                return;
            }
            default: {
                // When the guide is not visible the dismiss listener is removed first, so
                // dismissing does not fire it; with the guide visible the listener still fires and
                // the guide is then hidden.
                if (!activity.guideVisible) {
                    dialogs[0].setOnDismissListener(null);
                }
                dialogs[0].dismiss();
                if (activity.guideVisible) {
                    activity.setGuideVisible(false);
                }
                activity.returnToLive();
                activity.focusCurrentChannel();
                return;
            }
        }
    }
}

/*
 * Audio menu entry: plays the chosen track of an audio group in place of the automatic choice and
 * closes the menu in slot 0.
 */
package n2;

import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import tv.clear.player.MainActivity;
import tv.clear.player.SettingsDialog;

public final class AudioTrackAction implements Runnable {
    public final MainActivity activity;
    public final Tracks.Group group;
    public final int index;
    public final SettingsDialog[] menu;

    public AudioTrackAction(MainActivity activity, Tracks.Group group, int index, SettingsDialog[] menu, int kind) {
        this.activity = activity;
        this.group = group;
        this.index = index;
        this.menu = menu;
    }

    @Override
    public void run() {
        ExoPlayer player = activity.player;
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), index)).build());
        menu[0].dismiss();
    }
}

/*
 * Subtitle menu entry: turns subtitles on, as "Automatic subtitles" does, with the chosen track of
 * a text group in place of the automatic choice, and closes the menu in slot 0.
 */
package j0;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import tv.clear.player.MainActivity;
import tv.clear.player.SettingsDialog;

public final class SubtitleTrackAction implements Runnable {
    public final MainActivity activity;
    public final Format format;
    public final Tracks.Group group;
    public final int index;
    public final SettingsDialog[] menu;

    public SubtitleTrackAction(MainActivity activity, Format format, Tracks.Group group, int index, SettingsDialog[] menu) {
        this.activity = activity;
        this.format = format;
        this.group = group;
        this.index = index;
        this.menu = menu;
    }

    @Override
    public void run() {
        activity.prefs.edit().putBoolean("subtitles_enabled", true).apply();
        ExoPlayer player = activity.player;
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), index)).build());
        menu[0].dismiss();
    }
}

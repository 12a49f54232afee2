/*
 * A child period of a MediaPeriodHolder: prepare checks it is prepared, after which trackGroups
 * holds its track groups.
 */
package playback;

import androidx.media3.exoplayer.source.TrackGroupArray;

public class Period {
    public TrackGroupArray trackGroups = TrackGroupArray.EMPTY;

    public void prepare() {
        if (trackGroups == null) throw new IllegalStateException("Period not prepared");
    }
}

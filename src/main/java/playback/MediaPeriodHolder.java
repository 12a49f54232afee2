/*
 * The state of a period merged from several child periods (Media3 keeps its own private): the
 * children, how many still have to prepare, the merged track groups and the callback told when all
 * are prepared or want to load more.
 */
package playback;

import androidx.media3.exoplayer.source.TrackGroupArray;

public class MediaPeriodHolder {
    public Period[] periods = new Period[0];
    public int pendingCount;
    public TrackGroupArray trackGroups;
    public Callback callback;

    public interface Callback {
        void onPrepared(MediaPeriodHolder holder);

        void onContinueLoadingRequested(MediaPeriodHolder holder);
    }
}

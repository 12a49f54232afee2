/*
 * Keeps a running frame-rate estimate in the activity's shared frameStats from the presentation
 * time passed on each call.
 */
package tv.clear.player;

import android.media.MediaFormat;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

public final class BitrateListener implements VideoFrameMetadataListener {
    public final MainActivity activity;

    public BitrateListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Measures the frame rate from presentation timestamps: gaps of up to 200 ms
     * are summed, and every 30 frames the average rate is stored and the sums
     * restart. Any other gap clears the measurement.
     */
    @Override
    public void onVideoFrameAboutToBeRendered(long presentationTimeUs,
            long processingStartTimeUs,
            Format request,
            MediaFormat mediaFormat) {
        CacheStats cacheStats = activity.frameStats;
        // Updates the fields together under the lock on frameStats, for any reader holding the
        // same lock.
        synchronized (cacheStats) {
            // startMs holds the previous timestamp in microseconds, and Long.MIN_VALUE means none
            // yet, so the first call only records it.
            if (cacheStats.startMs != Long.MIN_VALUE) {
                long deltaUs = presentationTimeUs - cacheStats.startMs;
                if (deltaUs > 0L && deltaUs <= 200_000L) {
                    cacheStats.endMs += deltaUs;
                    cacheStats.count++;
                    if (cacheStats.count >= 30) {
                        // endMs is the summed gap in microseconds; 30 gaps totalling 1,251,251 µs
                        // give about 23.98 frames per second.
                        cacheStats.ratio = cacheStats.count * 1_000_000f / cacheStats.endMs;
                        cacheStats.endMs = 0L;
                        cacheStats.count = 0;
                    }
                } else {
                    cacheStats.endMs = 0L;
                    cacheStats.count = 0;
                    cacheStats.ratio = 0f;
                }
            }
            // Set on every call, even after a rejected gap, so measuring restarts from this frame.
            cacheStats.startMs = presentationTimeUs;
        }
    }
}

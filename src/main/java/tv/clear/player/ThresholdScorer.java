/*
 * Adapts AppUtils.recordingStatusRank to ToIntFunction, so items can be ranked by it against one
 * fixed threshold.
 */
package tv.clear.player;

import java.util.function.ToIntFunction;

/** Ranks items with AppUtils.recordingStatusRank against a fixed threshold. */
public final class ThresholdScorer implements ToIntFunction<MediaItem2> {
	public final long threshold;

	public ThresholdScorer(final long threshold) {
		this.threshold = threshold;
	}

	@Override public int applyAsInt(final MediaItem2 item) {
		return AppUtils.recordingStatusRank(item, threshold);
	}
}

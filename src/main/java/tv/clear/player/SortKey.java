/*
 * Builds a sort key from each item's start time. Items ranked 1 by recordingStatusRank sort by
 * ascending start time, and all others by negated start time, so the latest come first.
 */
package tv.clear.player;

import java.util.function.ToLongFunction;

public final class SortKey implements ToLongFunction {
    public final long now;

    public SortKey(long currentTime) {
        now = currentTime;
    }

    @Override public final long applyAsLong(Object o) {
        MediaItem2 x = (MediaItem2) o;
            return AppUtils.recordingStatusRank(x, now) == 1 ? x.startTime : -x.startTime;
    }
}

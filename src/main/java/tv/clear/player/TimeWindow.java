/*
 * Keeps a guide window whose start sits on a half-hour boundary (1,800,000 ms), along with the
 * last time seen. The constructor calls start. trimWindow moves the start again when lastTime
 * falls outside it. findEntryAt finds the entry that covers a time in a list sorted by start.
 */
package tv.clear.player;

import java.util.List;

/**
 * Tracks a guide time window aligned to half-hour slots.
 */
public final class TimeWindow {
  public long windowLength = 172800000L;
  public boolean initialized;
  public int counter;
  public long windowStart;
  public long lastTime;

  public TimeWindow(long time) {
    this.start(time);
  }

  // Binary search for the last entry starting at or before the time, then walks back to one that covers it.
  public static Programme findEntryAt(long time, List entries) {
    // Entries must be sorted by start, ascending. An empty list leaves high at -1, so the search
    // is skipped and null is returned.
    int high = entries.size() - 1;
    int low = 0;
    int found = -1;

    while (low <= high) {
      // The + is applied before >>>, so this is (low + high) >>> 1. The unsigned shift keeps mid
      // non-negative even if the sum overflows.
      int mid = low + high >>> 1;
      if (((Programme) entries.get(mid)).startTime <= time) {
        low = mid + 1;
        found = mid;
      } else {
        high = mid - 1;
      }
    }

    for (; found >= 0; --found) {
      if (((Programme) entries.get(found)).isLiveAt(time)) {
        return (Programme) entries.get(found);
      }
    }

    return null;
  }

  public final void start(long time) {
    this.windowStart = Math.floorDiv(time, 1800000L) * 1800000L;
    this.lastTime = time;
    this.initialized = true;
  }

  public final void trimWindow() {
    if (this.lastTime < this.windowStart) {
      this.windowStart = Math.floorDiv(this.lastTime, 1800000L) * 1800000L;
    }

    // Example: windowStart 0 and lastTime 9,000,000 ms. Since 9,000,000 >= 7,200,000, the start
    // becomes 5 × 1,800,000 − 5,400,000 = 3,600,000, which is three slots before the slot of
    // lastTime.
    if (this.lastTime >= this.windowStart + 7200000L) {
      this.windowStart = Math.floorDiv(this.lastTime, 1800000L) * 1800000L - 5400000L;
    }

  }

  public final boolean advance(long time) {
    long slot = Math.floorDiv(time, 1800000L) * 1800000L;
    // This only acts while initialized is false. start sets the flag, and the constructor calls
    // start.
    if (!this.initialized && (this.lastTime < time || this.windowStart < slot)) {
      this.start(time);
      return true;
    } else {
      return false;
    }
  }
}

/*
 * Plain counters for hits, misses, errors and retries, plus an update time.
 */
package tv.clear.player;

public final class CounterSnapshot {
   public int misses;
   public int hits;
   public int errors;
   public int retries;
   public long lastUpdated;
}

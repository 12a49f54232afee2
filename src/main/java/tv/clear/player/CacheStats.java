/*
 * Plain mutable holder for a time range, a count and a ratio.
 */
package tv.clear.player;

public final class CacheStats {
  public long startMs;
  public long endMs;
  public int count;
  public float ratio;
}

/*
 * Mutable holder for a position, a width and height, and a timestamp.
 */
package tv.clear.player;

public final class Bounds {
  public int width;
  public int height;
  public long timestamp;
  public int x;
  public int y;
}

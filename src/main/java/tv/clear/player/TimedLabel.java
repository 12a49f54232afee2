/*
 * A title with start and end times; plain fields, no logic.
 */
package tv.clear.player;

public final class TimedLabel {
   public long startMs;
   public String title;
   public long endMs;
}

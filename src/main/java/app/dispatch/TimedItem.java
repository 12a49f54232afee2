/*
 * Immutable holder of an index, a time in milliseconds and a payload, with static key strings for
 * its fields.
 */
package app.dispatch;

public final class TimedItem
{
  public static final String FIELD_DURATION;
  public static final String FIELD_TIME_MS;
  public static final String FIELD_INDEX;
  public static final String FIELD_EXTRA;

  public final int index;
  public final long timeMs;
  public final b2_2 payload;

  static
  {
    // The util constant is read but its value is not used.
    String ignored = androidx.media3.common.util.Util.DEVICE_DEBUG_INFO;
    // Integer.toString with radix 36 gives single-character keys here: "0", "1", "4" and "5".
    FIELD_INDEX = Integer.toString(0, 36);
    FIELD_TIME_MS = Integer.toString(1, 36);
    // Keys 2 and 3 are computed but not kept.
    Integer.toString(2, 36);
    Integer.toString(3, 36);
    FIELD_EXTRA = Integer.toString(4, 36);
    FIELD_DURATION = Integer.toString(5, 36);
  }

  public TimedItem(int index, long timeMs, b2_2 payload)
  {
    this.index = index;
    this.timeMs = timeMs;
    this.payload = payload;
  }
}

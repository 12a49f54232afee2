/*
 * Extracts a long key from an untyped value, chosen by key: the added time of an XtreamVod.Title,
 * a File's last-modified time, or the startTime of a Programme or EpgProgram. Callers must pass
 * objects of the matching type or the cast throws ClassCastException, and any key above 7 behaves
 * like the EpgProgram cases.
 */
package tv.clear.player;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LongKeyExtractor implements ToLongFunction {
  public final int key;

  public LongKeyExtractor(int key) {
    this.key = key;
  }

  @Override
  public final long applyAsLong(Object value) {
    switch (key) {
      case 0:
        return ((XtreamVod.Title) value).added();

      case 1:
        return ((Programme) value).startTime;

      case 2:
        return ((Programme) value).startTime;

      case 3:
        // File.lastModified returns 0 for a missing or unreadable file, so such files yield a key
        // of 0.
        return ((File) value).lastModified();

      case 4:
        return ((EpgProgram) value).startTime;

      case 5:
        return ((EpgProgram) value).startTime;

      case 6:
        return ((EpgProgram) value).startTime;

      case 7:
        return ((EpgProgram) value).startTime;

      case 8:
        return ((EpgProgram) value).startTime;

      default:
        return ((EpgProgram) value).startTime;
    }
  }
}

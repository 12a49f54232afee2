/*
 * Reads an XtreamVod.Title's rating as a double; any other argument type throws
 * ClassCastException.
 */
package tv.clear.player;

import java.util.function.ToDoubleFunction;

/// Maps a title to its rating.
public final class RatingExtractor implements ToDoubleFunction {
    @Override
    public double applyAsDouble(Object value) {
        return ((XtreamVod.Title) value).rating();
    }
}

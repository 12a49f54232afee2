/*
 * Scores one list against a fixed programme, for use as a mapping function. Each input must be a
 * List, and the result is bestOverlapScore for source, that list, lookup and options.
 */
package tv.clear.player;

import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import sorting.TitleMatcher;

public final class ListMapper implements Function {
    public final EpgProgram source;
    public final HashMap lookup;
    public final TitleMatcher options;

    public ListMapper(EpgProgram source, HashMap lookup, TitleMatcher options) { this.source = source;
        this.lookup = lookup;
        this.options = options;
    }

    @Override
    public final Object apply(Object sport) {
        return TeamNameMatcher.bestOverlapScore(source, (List)sport, lookup, options);
    }
}

/*
 * Accepts only repeat titles whose catalog key is in seenKeys. The first such title adds its key
 * to duplicates and is rejected, and later ones pass. Titles with keys that are not in seenKeys
 * never touch duplicates.
 */
package tv.clear.player;

import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Predicate;

public final class TitleKeyFilter implements Predicate {
    public final HashMap seenKeys;
    public final HashSet duplicates;

    public TitleKeyFilter(HashMap seenKeys, HashSet duplicates) { this.seenKeys = seenKeys;
        this.duplicates = duplicates;
    }

    @Override
    public final boolean test(Object title) {
        String key = VodLibraryActivity.catalogKey((XtreamVod.Title)title);
        return seenKeys.containsKey(key) && !duplicates.add(key);
    }
}

/*
 * Holds a set of items that keeps insertion order and drops duplicates.
 */
package tv.clear.player;

import java.util.LinkedHashSet;

public final class ItemSet {
    public final LinkedHashSet items = new LinkedHashSet();
}

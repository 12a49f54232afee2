/*
 * A LinkedHashMap built with its capacity, load factor and access order, plus the kind of cache it
 * serves.
 */
package playback;

import java.util.LinkedHashMap;

public class LruIndexMap extends LinkedHashMap {
    public final int kind;

    public LruIndexMap(int initialCapacity, float loadFactor, boolean accessOrder, int kind) {
        super(initialCapacity, loadFactor, accessOrder);
        this.kind = kind;
    }
}

/*
 * A LinkedHashMap that keeps at most as many entries as its initial capacity, dropping the eldest
 * one (the least recently used with access order) on each put past that. Kind 1 holds
 * BitmapCache's failed-load times, kind 2 the VOD library's title details.
 */
package collection;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruIndexMap extends LinkedHashMap<Object, Object> {
    public final int maxEntries;
    public final int kind;

    public LruIndexMap(int initialCapacity, float loadFactor, boolean accessOrder, int kind) {
        super(initialCapacity, loadFactor, accessOrder);
        this.maxEntries = initialCapacity;
        this.kind = kind;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
        return size() > maxEntries;
    }
}

/*
 * Maps a String key to an int, computing it at most once per key with a SportsFilterFunction built
 * from prefix and storing it in the shared cache; the key cast throws ClassCastException for
 * non-String keys.
 */
package tv.clear.player;

import java.util.HashMap;
import java.util.function.ToIntFunction;

public final class CachedIdLookup implements ToIntFunction {
    public final HashMap cache;
    public final String prefix;

    public CachedIdLookup(HashMap cache, String prefix) {
        this.cache = cache;
        this.prefix = prefix;
    }

    @Override
    public final int applyAsInt(Object key) {
        SportsFilterFunction sportsFilterFunction = new SportsFilterFunction(this.prefix, 1);
        return ((Integer) this.cache.computeIfAbsent((String) key, sportsFilterFunction)).intValue();
    }
}

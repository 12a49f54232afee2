/*
 * Wraps the List value in a read-only view and ignores the key argument.
 */
package tv.clear.player;

import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

public final class UnmodifiableListFunction implements BiFunction {
    @Override public final Object apply(Object providerKey, Object channelIds) {
        return Collections.unmodifiableList((List) channelIds);
    }
}

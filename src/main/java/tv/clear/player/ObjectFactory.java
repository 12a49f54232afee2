/*
 * Small mappings of the sports matchers behind one Function, picked by kind: 5 and 6 compile a
 * pattern text, 7 and 9 give a ranked channel's name as the tie-break sort key, and 8, 10 and 11
 * make a new empty set for a computeIfAbsent index.
 */
package tv.clear.player;

import java.util.LinkedHashSet;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class ObjectFactory implements Function {
    public final int kind;

    public ObjectFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object value) {
        switch (kind) {
            case 5:
                // Alias words match whole words only, so "unc" leaves "uncle" alone.
                return Pattern.compile("\\b" + Pattern.quote((String) value) + "\\b");
            case 6:
                return Pattern.compile((String) value);
            case 7:
            case 9:
                return ((ChannelPosition) value).channel.name;
            default:
                return new LinkedHashSet<>();
        }
    }
}

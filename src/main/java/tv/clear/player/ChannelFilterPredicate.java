/*
 * Filters lists by a channel id string. The mode fixes both the element type expected and how
 * strict the match is, and a wrong element type throws ClassCastException.
 */
package tv.clear.player;

import java.util.function.Predicate;

/**
 * Matches by channel id: a channel (mode 0), a visible and unselected channel position (mode 1),
 * or any channel position (other modes).
 */
public final class ChannelFilterPredicate implements Predicate {
    public final int mode;
    public final String value;

    public ChannelFilterPredicate(String value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final boolean test(Object object) {
        switch (mode) {
            case 0:
                return ((MediaItem) object).id.equals(value);
            // The position must match the id, and its channel must be neither selected nor hidden.
            // A channel that matches but is selected gives false.
            case 1: {
                boolean result;
                ChannelPosition pos = (ChannelPosition) object;
                result = pos.channel.id.equals(value);
                if (result) {
                    MediaItem guide = pos.channel;
                    result = (!guide.selected && !guide.hidden);
                }
                return result;
            }
            default:
                return ((ChannelPosition) object).channel.id.equals(value);
        }
    }
}

/*
 * Tests items against one channel's id. Mode 0 expects ChannelPosition objects and compares their
 * channel, and any other mode expects MediaItem objects. Passing the wrong type throws
 * ClassCastException.
 */
package tv.clear.player;

import java.util.function.Predicate;

/** Matches a channel position (mode 0) or a channel (other modes) by channel id. */
public final class ChannelIdPredicate implements Predicate {
    public final int mode;
    public final MediaItem channel;

    public ChannelIdPredicate(int mode, MediaItem channel) {
        this.mode = mode;
        this.channel = channel;
    }

    @Override
    public final boolean test(Object object) {
        switch (mode) {
            case 0:
                return ((ChannelPosition) object).channel.id.equals(channel.id);
            default:
                return ((MediaItem) object).id.equals(channel.id);
        }
    }
}

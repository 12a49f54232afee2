/*
 * Holds a channel MediaItem with an int position; the constructor takes position first.
 */
package tv.clear.player;

public final class ChannelPosition {
    public final MediaItem channel;
    public final int position;

    public ChannelPosition(int position, MediaItem item) {
        this.channel = item;
        this.position = position;
    }
}

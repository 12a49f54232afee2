/*
 * A channel group of one playlist as the group manager edits it: its name, channel count, saved
 * position and the index of its first channel, whether it is hidden, and its custom order (-1
 * for none).
 */
package tv.clear.player;

public final class ChannelGroup {
    public final String name;
    public final int count;
    public final int index;
    public final int startIndex;
    public boolean hidden;
    public int customOrder = -1;

    public ChannelGroup(String name, int count, int index, boolean hidden, int startIndex) {
        this.name = name;
        this.count = count;
        this.index = index;
        this.hidden = hidden;
        this.customOrder = startIndex;
        this.startIndex = startIndex;
    }
}

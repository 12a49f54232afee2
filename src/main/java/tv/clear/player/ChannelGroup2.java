/*
 * One row of the main screen's group list: a playlist header (header set, empty group) or one
 * group of that playlist. label is the text shown on the row.
 */
package tv.clear.player;

public final class ChannelGroup2 {
    public final String playlistId;
    public final String label;
    public final String group;
    public final boolean header;

    public ChannelGroup2(String playlistId, String label, String group, boolean header) {
        this.playlistId = playlistId;
        this.label = label;
        this.group = group;
        this.header = header;
    }
}

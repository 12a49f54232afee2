/*
 * One row of the channel guide's group panel: a playlist header (header set), its Favourites row
 * (favouritesOnly set) or one group of that playlist. label is the text shown on the row.
 */
package tv.clear.player;

public final class Option {
    public final String playlistId;
    public final String group;
    public final String label;
    public final boolean favouritesOnly;
    public final boolean header;

    public Option(String playlistId, String group, String label, boolean favouritesOnly, boolean header) {
        this.playlistId = playlistId;
        this.group = group;
        this.label = label;
        this.favouritesOnly = favouritesOnly;
        this.header = header;
    }
}

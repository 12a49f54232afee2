/*
 * The browse position of the main screen kept across a recreation: the selected playlist, the
 * search and group filters, the selected channel and the channel on the top row with its scroll
 * offset, and the guide's window start (position) and browsed time (timeMs).
 */
package tv.clear.player;

public final class SavedViewState {
    public final String selection;
    public final String filterQuery;
    public final String filterCategory;
    public final String channelId;
    public final String topChannelId;
    public final int scrollOffset;
    public final long position;
    public final long timeMs;

    public SavedViewState(String selection, String filterQuery, String filterCategory, String channelId, String topChannelId, int scrollOffset, long position, long timeMs) {
        this.selection = selection;
        this.filterQuery = filterQuery;
        this.filterCategory = filterCategory;
        this.channelId = channelId;
        this.topChannelId = topChannelId;
        this.scrollOffset = scrollOffset;
        this.position = position;
        this.timeMs = timeMs;
    }
}

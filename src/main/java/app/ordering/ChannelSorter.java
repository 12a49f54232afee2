/*
 * One channel-reorder session of the main screen: the playlist and group being ordered, the id of
 * the channel being moved, and the ids of that group's channels in their current order, taken from
 * the channel list it is built from. MainActivity moves the channel by moving its id in getOrder();
 * ChannelOrderRunnable saves that order.
 */
package app.ordering;

import java.util.ArrayList;
import java.util.List;

import tv.clear.player.MediaItem;

public final class ChannelSorter {
    public final String playlistId;
    public final String group;
    public final String channelId;
    public final ArrayList<String> order = new ArrayList<>();

    public ChannelSorter(String playlistId, String group, String channelId, List<MediaItem> channels) {
        this.playlistId = playlistId;
        this.group = group;
        this.channelId = channelId;
        for (MediaItem channel : channels) {
            if (channel.sourceType.equals(playlistId) && channel.url.equals(group)) {
                order.add(channel.id);
            }
        }
    }

    public ArrayList<String> getOrder() {
        return order;
    }
}

/*
 * Final ordering of a channel list that is already sorted by playlist and group order: channels
 * stay together by playlist and group, in the order in which each group first appears, and within
 * a group follow the saved channel order (endIndex) or, where none is saved, the provider's
 * position (index), the same order the nearby-channel query in PlaylistDatabase uses.
 */
package sorting;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import tv.clear.player.MediaItem;

public final class TitleMatcher {
    public static void sortByTitle(List<MediaItem> items) {
        HashMap<String, Integer> groups = new HashMap<>();
        for (MediaItem item : items) {
            groups.putIfAbsent(item.sourceType + "\u0000" + item.url, groups.size());
        }
        // List.sort is stable, so channels with the same position keep their order.
        items.sort(Comparator.comparingInt(
                        (MediaItem item) -> groups.get(item.sourceType + "\u0000" + item.url))
                .thenComparingInt(item -> item.endIndex >= 0 ? item.endIndex : item.index));
    }
}

/*
 * Final ordering of a channel list that is already sorted by playlist and group order: channels
 * stay together by playlist and group, in the order in which each group first appears, and within
 * a group follow the saved channel order (endIndex) or, where none is saved, the provider's
 * position (index), the same order the nearby-channel query in PlaylistDatabase uses. An instance
 * built for a sports event scores programme titles against that event for the channel matchers.
 */
package sorting;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import tv.clear.player.EpgProgram;
import tv.clear.player.MediaItem;
import tv.clear.player.SportClassifier;
import tv.clear.player.TeamNameMatcher;

public final class TitleMatcher {
    /** The event's competition and sport, normalized; "ncaa" in it marks a college event. */
    public final Object sourceName;
    public final EpgProgram event;
    public final String eventTitle;

    public TitleMatcher(EpgProgram event) {
        this.event = event;
        this.eventTitle = SportClassifier.normalizeTitle(event.channelId);
        this.sourceName = TeamNameMatcher.normalizeText(event.channelUrl + " " + event.channelName);
    }

    /**
     * 0 to 100 for how surely a programme title shows the event: 100 for the same title, 90 when
     * it names both teams (league and venue), 80 when one title holds the other, 70 when it holds
     * every word of the event's title, otherwise 0.
     */
    public int titleScore(String title) {
        String text = SportClassifier.normalizeTitle(title);
        if (text.isEmpty() || eventTitle.isEmpty()) return 0;
        if (text.equals(eventTitle)) return 100;
        boolean college = ((String) sourceName).contains("ncaa");
        if (!event.league.isEmpty() && !event.venue.isEmpty()
                && (college ? TeamNameMatcher.containsTeamName(event.league, title) && TeamNameMatcher.containsTeamName(event.venue, title)
                : TeamNameMatcher.sameTeam(event.league, title) && TeamNameMatcher.sameTeam(event.venue, title))) return 90;
        if (eventTitle.length() >= 6 && (" " + text + " ").contains(" " + eventTitle + " ")
                || text.length() >= 6 && (" " + eventTitle + " ").contains(" " + text + " ")) return 80;
        java.util.HashSet<String> words = TeamNameMatcher.tokenSetOf(eventTitle);
        return !words.isEmpty() && TeamNameMatcher.tokenSetOf(text).containsAll(words) ? 70 : 0;
    }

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

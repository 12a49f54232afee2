/*
 * Helpers for sports guide events: the preference keys for a followed team and for a
 * competition's preferred channel, the patterns that mark a listing as no event or as not the live
 * event itself, the resolution label of a channel, the grouping of matched channels by playlist and
 * resolution, and the merge of duplicate events.
 */
package tv.clear.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class EventUtils {
    /** Listings that name no event at all, such as "TBA" or "Off air". */
    public static final Pattern unavailablePattern = Pattern.compile(
            "^\\s*(no (programme|program|information|event)|to be announced|tba|off air|not broadcasting|check fixtures)\\b",
            Pattern.CASE_INSENSITIVE);
    /** Titles about an event rather than the event itself: previews, build-ups, replays. */
    public static final Pattern upcomingPattern = Pattern.compile(
            "\\b(preview|build[- ]?up|countdown|pre[- ]?game|pre[- ]?match|coming up|upcoming|replay|highlights|classic|review|magazine)\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern UHD = Pattern.compile("\\b(4k|uhd|2160p?)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern FHD = Pattern.compile("\\b(fhd|1080[pi]?)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern HD = Pattern.compile("\\b(hd|720p?)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SD = Pattern.compile("\\b(sd|576[pi]?|480[pi]?)\\b", Pattern.CASE_INSENSITIVE);

    /** "team:<sport>:<home or away team>", the key a followed team is stored under. */
    public static String teamKey(EpgProgram program, boolean home) {
        return "team:" + AppUtils.mapSportCategory(program.channelName) + ":"
                + (home ? program.league : program.venue).trim().toLowerCase(Locale.ROOT);
    }

    /** The key holding the channel last chosen for any event of the program's competition. */
    public static String competitionKey(EpgProgram program) {
        return "watch_league:" + AppUtils.mapSportCategory(program.channelName) + ":" + program.channelUrl;
    }

    /** 4K, FHD, HD or SD from the channel's name, else "Other formats". */
    public static String resolutionLabel(MediaItem channel) {
        String name = channel.name;
        return UHD.matcher(name).find() ? "4K" : FHD.matcher(name).find() ? "FHD"
                : HD.matcher(name).find() ? "HD" : SD.matcher(name).find() ? "SD" : "Other formats";
    }

    /** Channels of the ranked list grouped by playlist and resolution, in ranked order. */
    public static Map<String, List<MediaItem>> groupByCompetition(List<ChannelPosition> sources) {
        LinkedHashMap<String, List<MediaItem>> groups = new LinkedHashMap<>();
        for (ChannelPosition source : sources) {
            groups.computeIfAbsent(source.channel.sourceType + "|" + resolutionLabel(source.channel),
                    key -> new ArrayList<>()).add(source.channel);
        }
        return groups;
    }

    /**
     * One event per getKey(), at the first one's place, with the channels of the later ones added
     * when not already there. A null list gives null.
     */
    public static ArrayList mergeDuplicates(List events) {
        if (events == null) return null;
        LinkedHashMap<String, EpgProgram> byKey = new LinkedHashMap<>();
        for (Object item : events) {
            EpgProgram event = (EpgProgram) item;
            EpgProgram kept = byKey.putIfAbsent(event.getKey(), event);
            if (kept == null || kept == event) continue;
            for (MediaItem channel : event.events) {
                if (kept.events.stream().noneMatch(new ChannelIdPredicate(1, channel))) kept.events.add(channel);
            }
        }
        return new ArrayList<>(byKey.values());
    }
}

/*
 * Builds a time-sorted list of upcoming sports slots from channel programme listings.
 * classifySport maps text to a sport through an ordered regex ladder, with patterns compiled once
 * in regexCache. collectUpcoming classifies each channel and programme, filters the entries, and
 * caches per-channel entry templates in the digest's groupCache between calls. It then merges
 * events from all channels into slots keyed by sport and label and grouped by start time. The
 * TitleAnalysisCache maps persist across calls, while the digest counters and scratch state are
 * reset at the start of each call.
 */
package tv.clear.player;

import analysis.TitleAnalysisCache;
import digest.DigestState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public abstract class SportClassifier {

    /**
     * Pairs of display name and lowercase regex. More specific entries sit ahead of broader ones
     * that would also match them: AFLW before AFL, WBBL before BBL, the women's and men's NCAA
     * entries before generic NCAA, and NBA G League before NBA.
     */
    public static final String[][] sportPatterns = {
            {"UEFA Champions League", "champions league"},
            {"UEFA Europa League", "europa league"},
            {"UEFA Conference League", "conference league"},
            {"Premier League", "premier league"},
            {"A-League", "a.league"},
            {"FA Cup", "fa cup"},
            {"NRL", "nrl"},
            {"AFLW", "\\baflw\\b|afl women"},
            {"VFL", "\\bvfl\\b|victorian football league"},
            {"AFL", "\\bafl\\b|australian football league"},
            {"Sheffield Shield", "sheffield shield|sheffield sheild"},
            {"WBBL", "\\bwbbl\\b|women(?:[^a-z0-9]?s)? big bash"},
            {"BBL", "\\bbbl\\b|big bash"},
            {"NCAA Women’s Basketball", "ncaa.*women.*basketball|women.*college basketball|college basketball.*women|ncaaw"},
            {"NCAA Men’s Basketball", "ncaa.*men.*basketball|men.*college basketball|college basketball.*\\bmen\\b|ncaam"},
            {"NCAA Basketball", "ncaa.*basketball|college basketball|ncaab"},
            {"WNBA", "wnba"},
            {"NBA G League", "nba g league|g.league basketball"},
            {"EuroLeague", "euroleague"},
            {"NBA", "\\bnba\\b"},
            {"NHL", "nhl"},
            {"NFL", "nfl"},
            {"MLB", "mlb"},
            {"Formula 1", "formula 1|formula one|f1"},
            {"MotoGP", "motogp"},
            {"PGA Tour", "pga"},
            {"UFC", "ufc"},
            {"T20 cricket", "t20"},
            {"Test cricket", "test cricket|test match"},
            };
    public static final ConcurrentHashMap<Object, Object> sportNameCache = new ConcurrentHashMap<>();

    /**
     * Returns slots whose events have not ended and start within the window, sorted by start time.
     * An interrupt between channels returns an empty list instead of a partial one.
     */
    public static List<EpgProgram> collectUpcoming(ArrayList<MediaItem> channels, long nowUtcMillis, TitleAnalysisCache cache, boolean pruneCache) {
        long now = nowUtcMillis;
        ArrayList<EpgProgram> programmes = new ArrayList<>();
        HashMap<String, List<EpgProgram>> slotsByKey = new HashMap<>();
        IdentityHashMap<EpgProgram, Set<String>> eventKeys = new IdentityHashMap<>();
        DigestState digest = cache.digest;
        HashMap<String, String> sportCache = cache.sportByCategory;
        // seenKeys must start empty so that pruning at the end keeps only templates used in this
        // pass.
        digest.seenKeys.clear();
        digest.sportByTeam.clear();
        digest.scratch.clear();
        digest.sequence = 0;
        digest.hits = 0;
        digest.misses = 0;
        for (MediaItem channel : channels) {
            // Selected, hidden and programme-less channels contribute nothing.
            if (channel.selected || channel.hidden || channel.children.isEmpty()) continue;
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            // The channel name goes through the same per-text cache as categories. For example,
            // "Cricket HD" lowercases to "cricket hd", matches "cricket" and yields "Cricket".
            String channelSport = sportCache.computeIfAbsent(channel.name, SportClassifier::classifySport);
            boolean sportish = isSportProgramme(channel);
            // Channels with equal sport, sportish flag and programme digest share one cached
            // template, for example under the key "Soccer:true:<digest>". Templates hold no
            // channel identity; the channel is attached to slots further down.
            String cacheKey = channelSport + ":" + sportish + ":" + digest.sportByTeam.computeIfAbsent(channel.children, digest::teamDigest);
            digest.seenKeys.add(cacheKey);
            List<UpcomingEntry> template = digest.groupCache.get(cacheKey);
            if (template == null) {
                ArrayList<UpcomingEntry> entries = new ArrayList<>();
                template = entries;
                boolean interrupted = false;
                for (Programme programme : (List<Programme>) channel.children) {
                    if (Thread.currentThread().isInterrupted()) {
                        interrupted = true;
                        break;
                    }
                    String category = programme.title;
                    String sport = sportCache.computeIfAbsent(category, SportClassifier::classifySport);
                    // A programme whose category classifies as "Other sport" inherits the
                    // channel's sport. A category of "Live" on "Cricket HD" therefore becomes
                    // "Cricket".
                    if (sport.equals("Other sport") && !channelSport.equals("Other sport")) sport = channelSport;
                    // Unclassified programmes are kept only when the channel name or URL looks
                    // sport-related.
                    if (sport.equals("Other sport") && !sportish) continue;
                    // A second per-category test, computed once per category and cached in
                    // sportFlags, must come out true for the programme to be kept.
                    if (!(Boolean) ((HashMap) cache.eventTypes).computeIfAbsent(category, new SportsMapperFunction(25))) continue;
                    String slotLabel = cache.channelTitles.computeIfAbsent(category, SportClassifier::normalizeTitle);
                    String slotKey = AppUtils.mapSportCategory(sport) + "|" + slotLabel;
                    // The competition is cached under sport, a newline and then the category, so
                    // the same category text under two sports gets separate entries.
                    String competition = cache.groups.computeIfAbsent(sport + "\n" + category, new ProgrammeCategoryFunction(programme, sport));
                    // Australian football entries are kept only when their competition passes
                    // isAflLeague.
                    if (sport.equals("Australian football") && !AppUtils.isAflLeague(competition)) continue;
                    // A Formula 1 competition maps its sport category from "F1" rather than from
                    // the classified sport.
                    String their = competition.equals("Formula 1") ? "F1" : sport;
                    entries.add(new UpcomingEntry(category, AppUtils.mapSportCategory(their), competition, slotKey, programme.startTime, programme.endTime));
                }
                // An interrupted pass is neither cached nor counted.
                if (interrupted) {
                    // The thread's interrupt flag stays set, and an empty list is returned at
                    // once.
                    return Collections.emptyList();
                } else {
                    // misses counts templates built and hits counts templates reused.
                    digest.misses += 1;
                    digest.groupCache.put(cacheKey, template);
                }
            } else digest.hits += 1;
            for (UpcomingEntry programme : template) {
                // Keep events that have not ended and start within the next 48 hours.
                if (programme.end <= now) continue;
                // The test is strictly greater than, so an event starting exactly 48 hours ahead
                // is still kept; one ending exactly now was already dropped.
                if (programme.start > now + 172_800_000L) continue;
                List<EpgProgram> slots = slotsByKey.computeIfAbsent(programme.key, category -> new ArrayList<>());
                EpgProgram slot = null;
                // Events starting within 10 minutes of each other share a slot.
                for (EpgProgram candidate : slots) {
                    // The comparison is against the slot's own start, which is that of its first
                    // event, and the first close slot wins. Events at 19:00, 19:08 and 19:16 give
                    // two slots: 19:08 joins 19:00, while 19:16 is 16 minutes from 19:00 and opens
                    // its own slot.
                    if (Math.abs(candidate.startTime - programme.start) <= 600_000L) {
                        slot = candidate;
                        break;
                    }
                }
                if (slot == null) {
                    // The slot keeps the times, category, sport and label of the event that
                    // created it; events that join later change none of them.
                    slot = new EpgProgram(programme.start, programme.end, programme.category, programme.sport, programme.label);
                    slots.add(slot);
                    programmes.add(slot);
                    eventKeys.put(slot, new HashSet<>());
                }
                // The per-slot id set adds a channel only once, even when several of its
                // programmes land in the same slot.
                if (eventKeys.get(slot).add(channel.id)) slot.events.add(channel);
            }
        }
        if (pruneCache) {
            // Templates whose keys were not seen in this call are dropped, so groupCache never
            // outgrows the current channel set.
            digest.groupCache.keySet().retainAll(digest.seenKeys);
            digest.sportByTeam.clear();
            digest.scratch.clear();
            digest.sequence = 0;
        }
        // List.sort is stable, so slots with equal start times stay in creation order.
        programmes.sort(Comparator.comparingLong(programme -> programme.startTime));
        return programmes;
    }

    /**
     * Maps pattern text to the Predicate that matchesPattern casts and tests. It is filled lazily
     * and shared across threads.
     */
    public static final ConcurrentHashMap regexCache = new ConcurrentHashMap<>();

    /**
     * Lowercases the text with the root locale and returns the sport of the first matching test.
     * Order decides overlaps: "american football" reaches the American football test before the
     * Soccer test's "football". categoryRaw must not be null, or toLowerCase throws.
     */
    public static String classifySport(String categoryRaw) {
        String category = categoryRaw.toLowerCase(Locale.ROOT);
        if (matchesPattern(category, "cricket|\\bt20\\b|\\bodi\\b|test match|ashes|\\bwbbl\\b|women(?:[^a-z0-9]?s)? big bash|\\bbbl\\b|\\bipl\\b|sheffield shi[e]?ld|sheffield sheild"))
            return "Cricket";
        if (matchesPattern(category, "\\bnrl\\b")) return "NRL";
        if (matchesPattern(category, "rugby|super league|six nations|all blacks|wallabies"))
            return "Rugby";
        if (matchesPattern(category, "\\bafl\\b|\\baflw\\b|\\bvfl\\b|australian rules"))
            return "Australian football";
        if (matchesPattern(category, "basketball|nba|wnba|euroleague|ncaab|ncaam|ncaaw|college hoops"))
            return "Basketball";
        if (matchesPattern(category, "ice hockey|nhl")) return "Ice hockey";
        if (matchesPattern(category, "baseball|mlb")) return "Baseball";
        if (matchesPattern(category, "american football|nfl|super bowl|college football|ncaa football"))
            return "American football";
        if (matchesPattern(category, "formula|grand prix|motogp|supercars|nascar|indycar|f1|motorsport"))
            return "Motorsport";
        if (matchesPattern(category, "tennis|wimbledon|atp|wta")) return "Tennis";
        if (matchesPattern(category, "golf|pga|dp world tour|ryder cup")) return "Golf";
        if (matchesPattern(category, "boxing|ufc|mma|wwe|wrestling")) return "Fighting";
        if (matchesPattern(category, "football|soccer|premier league|champions league|europa|a.league|fa cup|la liga|bundesliga|serie a|ligue 1"))
            return "Soccer";
        return "Other sport";
    }

    /**
     * Each distinct pattern string is built once; callers pass literal patterns, so the cache
     * stays small.
     */
    public static boolean matchesPattern(String searchable, String pattern) {
        return ((Predicate) regexCache.computeIfAbsent(pattern, new SportsMapperFunction(27))).test(searchable);
    }

    public static boolean isSportProgramme(MediaItem channel) {
        // The channel's name and URL are joined with a space and searched together. The
        // word-bounded terms such as acc, sec and afl keep them from matching inside longer words.
        return matchesPattern(channel.name + " " + channel.url, "sport|cricket|football|soccer|rugby|tennis|golf|nba|nfl|nhl|mlb|ncaa|college|basketball|baseball|\\bacc\\b|\\bsec\\b|espn|bein|racing|ufc|boxing|wwe|motorsport|f1|footy|sheffield|\\bafl\\b|\\baflw\\b|\\bvfl\\b");
    }

    /**
     * Strips a leading "live:" or "replay:" (any case) up to the first colon, or a leading "live "
     * or "replay ", before normalizing. For example, "LIVE: Arsenal v Chelsea" passes " Arsenal v
     * Chelsea" on. The colon forms are tested first.
     */
    public static String normalizeTitle(String text) {
        text = text.trim();
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.startsWith("live:") || lower.startsWith("replay:"))
            text = text.substring(text.indexOf(':') + 1);
        else if (lower.startsWith("live ")) text = text.substring(5);
        else if (lower.startsWith("replay ")) text = text.substring(7);
        return TeamNameMatcher.normalizeText(text);
    }
}

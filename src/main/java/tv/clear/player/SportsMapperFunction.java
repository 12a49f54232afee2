/*
 * Provides many small mappings behind one Function type, selected by kind: key extractors that
 * read a name, id, sort key or group key from the input, factories that ignore the input and
 * return a new empty list, map, set or bucket, text normalizers and sport classifiers delegated to
 * other helpers, a test that rejects placeholder channel listings, a filter of sport patterns by
 * category, and a builder that turns a search query into a TextMatcher.
 */
package tv.clear.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class SportsMapperFunction implements Function {
    public final int kind;

    public SportsMapperFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object source) {
        switch (kind) {
            case 0:
                return ((XtreamVod.Title) source).name();
            case 1:
                // Container kinds create a fresh instance on every call, so no two results share
                // state.
                return new HashMap<>();
            case 2:
                return new ArrayList<>();
            case 3:
                return new HashMap<>();
            case 4:
                return new ArrayList<>();
            case 5:
                return new CategoryBucket();
            case 6:
                return new ArrayList<>();
            case 7:
                return new HashSet<>();
            case 8:
                return new SourceBucket();
            case 9:
                return new HashMap<>();
            case 10:
                return new ArrayList<>();
            case 11:
                return ((MediaItem) source).id;
            case 12:
                return new ArrayList<>();
            case 13:
                return new HashMap<>();
            case 14:
                return ((MediaItem) source).id;
            case 15:
                return ((MediaItem) source).id;
            case 16:
                return new HashSet<>();
            case 17: {
                MediaItem item = (MediaItem) source;
                int mode = MainActivity.DEFAULT_MODE;
                return item.id;
            }
            case 18:
                return new ArrayList<>();
            case 19:
                return new ArrayList<>();
            case 20:
                return ((ChannelPosition) source).channel.name;
            case 21:
                return ((ChannelPosition) source).channel.url;
            case 22:
                return AppUtils.canonicalLeagueName((String) source);
            case 23:
                return SportClassifier.normalizeTitle((String) source);
            case 24:
                return SportClassifier.classifySport((String) source);
            case 25: {
                String channel = (String) source;
                ConcurrentHashMap cache = SportClassifier.regexCache;
                // Returns false for blank input and for input the classifier matches against the
                // placeholder alternatives, such as tba or off air listings; anything else counts
                // as a real event title.
                return !channel.trim().isEmpty()
                        && !SportClassifier.matchesPattern(channel,
                        "^no (programme|program|information)|^to be announced$|^tba$|^no event|^streaming on"
                                + " this service|^check fixtures|^off air|^not broadcasting");
            }
            case 26: {
                String requested = (String) source;
                List<String[]> output = new ArrayList<>();
                for (String[] pair : SportClassifier.sportPatterns) {
                    String detected = AppUtils.mapSportCategory(SportClassifier.classifySport(pair[0]));
                    // F1 and Motorsport count as one category, so requesting either keeps patterns
                    // classified as either; patterns classified as Other sport are always kept.
                    boolean formula1 = detected.equals(requested)
                            || ((detected.equals("F1") || detected.equals("Motorsport"))
                            && (requested.equals("F1") || requested.equals("Motorsport")));
                    if (detected.equals("Other sport") || formula1)
                        output.add(pair);
                }
                // The result is wrapped read-only, so callers cannot change the filtered list.
                return Collections.unmodifiableList(output);
            }
            case 27: {
                String query = (String) source;
                // Queries with regex metacharacters are compiled; others are split into plain alternatives.
                for (int i = 0; i < query.length(); i++) {
                    // The pipe is not in this list, so a query such as nba|nfl is split into the
                    // plain terms nba and nfl, while ^nba is compiled case-insensitively; an
                    // invalid regex makes Pattern.compile throw PatternSyntaxException.
                    if ("\\.[](){}*+?^$".indexOf(query.charAt(i)) >= 0) {
                        Pattern pattern = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
                        return new FilterPredicate(4, pattern);
                    }
                }
                // Terms are lowercased here; an empty query yields a single empty term.
                String[] terms = query.toLowerCase(Locale.ROOT).split("\\|");
                return new FilterPredicate(3, terms);
            }
            case 28:
                return new ArrayList<>();
            default:
                return new ArrayList<>();
        }
    }

}

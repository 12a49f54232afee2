/*
 * Maps one value to a result whose meaning depends on kind, with arg as the fixed second input: a
 * token set for team matching, a priority rank for a competition name, or a Boolean saying whether
 * a playlist differs from a given id. Instances are built with the kind and argument up front and
 * then passed where a java.util.function.Function is expected, so apply casts its input to the
 * type its kind requires.
 */
package tv.clear.player;

import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class SportsFilterFunction implements Function {
    /**
     * Selects the branch of apply: 0 for team tokens, 1 for competition rank, any other value for
     * the playlist test; an input of the wrong type for the kind fails with ClassCastException.
     */
    public final int kind;
    public final String arg;

    public SportsFilterFunction(String arg, int kind) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final Object apply(Object value) {
        switch (kind) {
            case 0: {
                String source = (String) value;
                String city = arg;
                // Starts from the tokens of arg; the input's own normalized tokens are merged in
                // only when its lowercase text contains the first string of some ALIASES entry.
                Set<String> set = TeamNameMatcher.tokenSetOf(city);
                String lower = source.toLowerCase(Locale.ROOT);
                boolean proGroup = false;
                for (String[] a : TeamNameMatcher.ALIASES) {
                    if (lower.contains(a[0])) {
                        proGroup = true;
                        break;
                    }
                }
                if (proGroup) {
                    set.addAll(TeamNameMatcher.tokenSet(TeamNameMatcher.normalizeTeam(source)));
                }
                return set;
            }
            case 1: {
                String category = arg;
                // The input name is normalized before comparison, while arg is first mapped to a
                // sport category; for example a category mapping to Basketball with a name
                // normalizing to wnba returns 2, and any name not listed returns 100, so listed
                // competitions always rank ahead of unlisted ones.
                String channelName = TeamNameMatcher.normalizeText((String) value);
                // Lower values rank a competition higher within its sport.
                switch (AppUtils.mapSportCategory(category)) {
                    case "Soccer":
                        if (channelName.equals("premier league") || channelName.equals("english premier league")) {
                            return 0;
                        }
                        // Any normalized name containing both words ranks 1, so names with extra
                        // words around uefa and champions league still match.
                        if (channelName.contains("champions league") && channelName.contains("uefa")) {
                            return 1;
                        }
                        return channelName.equals("a league")
                                || channelName.equals("australian a league") ? 2 : 100;
                    case "Basketball":
                        if (channelName.equals("nba") || channelName.equals("american nba")) {
                            return 0;
                        }
                        if (channelName.equals("nbl") || channelName.equals("australian nbl")) {
                            return 1;
                        }
                        if (channelName.equals("wnba") || channelName.equals("american wnba")) {
                            return 2;
                        }
                        if (channelName.contains("ncaa")) {
                            return 3;
                        }
                        return channelName.contains("euroleague") ? 4 : 100;
                    case "American football":
                        return channelName.equals("nfl") || channelName.contains("national football league") ? 0 : channelName.contains("ncaa") ? 1 : 100;
                    case "Australian football":
                        if (channelName.equals("afl") || channelName.equals("australian afl")
                                || channelName.equals("australian football league")) {
                            return 0;
                        }
                        if (channelName.contains("aflw") || channelName.contains("women")) {
                            return 1;
                        }
                        return channelName.contains("vfl") || channelName.contains("victorian") ? 2 : 100;
                    case "Ice hockey":
                        return channelName.equals("nhl") || channelName.contains("national hockey league")
                                || channelName.equals("american nhl") ? 0 : 100;
                    case "Baseball":
                        return channelName.equals("mlb") || channelName.equals("american mlb")
                                || channelName.equals("major league baseball") ? 0 : 100;
                    case "Cricket":
                        // Both spellings rank 0, so either form of the name is treated as the same
                        // competition.
                        return channelName.contains("sheffield shield")
                                || channelName.contains("sheffield sheild") ? 0 : 100;
                    default:
                        return 100;
                }
            }
            default: {
                // Returns true for every playlist except the one whose playlistId equals arg.
                Playlist playlist = (Playlist) value;
                Pattern pattern = VodLibraryActivity.YEAR_SUFFIX;
                return !playlist.playlistId.equals(this.arg);
            }
        }
    }

}

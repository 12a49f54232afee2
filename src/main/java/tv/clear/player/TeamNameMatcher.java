/*
 * Scores how well live channels match a sports event and ranks them. A channel's score starts from
 * its best programme title inside the event's time window, from bestOverlapScore. scoreMatch then
 * raises it from league, venue and goal strings. All text goes through normalizeText, which folds
 * accents, case and punctuation. Team comparisons also strip university words, aliases and mascot
 * suffixes. Compiled patterns are shared across threads in two concurrent caches keyed by pattern
 * text.
 */
package tv.clear.player;

import sorting.TitleMatcher;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public abstract class TeamNameMatcher {
  public static final Pattern MASCOT_SUFFIX;
  public static final Pattern MULTI_SPACE = Pattern.compile(" +");
  public static final Pattern PARENTHESES = Pattern.compile("\\([^)]*\\)");
  public static final Pattern QUALITY_TAG = Pattern.compile("\\b(fhd|uhd|hd|4k)\\b");
  public static final Pattern SPACES = Pattern.compile(" +");
  public static final Pattern UNIVERSITY = Pattern.compile("\\b(university of|university)\\b");
  public static final ConcurrentHashMap<String, Pattern> regexCache = new ConcurrentHashMap();
  public static final ConcurrentHashMap<String, Pattern> matchCache = new ConcurrentHashMap();
  public static final String[][] ALIASES = new String[][]{{"uconn", "connecticut"}, {"unc", "north carolina"}, {"usc", "southern california"}, {"lsu", "louisiana state"}, {"ucf", "central florida"}, {"ole miss", "mississippi"}, {"nc state", "north carolina state"}, {"penn st", "penn state"}, {"michigan st", "michigan state"}};
  public static ArrayList<ChannelPosition> rankCandidates(EpgProgram event, ArrayList<MediaItem> candidates) {
    ArrayList ranked = new ArrayList();
    for (MediaItem channel : candidates) {
      TitleMatcher matcher = new TitleMatcher(event);
      // Selected or hidden channels score 0 and are left out; a new TitleMatcher is built for each
      // channel from the same event.
      int score = channel.selected || channel.hidden ? 0 : scoreMatch(event, channel, matcher, bestOverlapScore(event, channel.children, null, matcher));
      if (score > 0) {
        ranked.add(new ChannelPosition(score, channel));
      }
    }
    // Highest score first; the second comparator only orders channels with equal scores.
    ranked.sort(Comparator.comparingInt(new SortKeyFunction(8)).reversed().thenComparing(new ObjectFactory(7)));
    return ranked;
  }
  public static int scoreMatch(EpgProgram event, MediaItem candidate, TitleMatcher matcher, int raw) {
    // A negative raw value is the replay marker from bestOverlapScore and drops the channel.
    if (raw < 0) return 0;
    int score = raw;
    // Scores of 75 or more are returned unchanged; the boosts below only raise a score, to at most
    // 75.
    if (score >= 75) return score;
    boolean college = ((String) matcher.sourceName).contains("ncaa");
    // Both league and venue must be non-empty and both must match the channel name; college
    // sources use containsTeamName, others sameTeam.
    if (!event.league.isEmpty() && !event.venue.isEmpty() &&
        (college ? containsTeamName(event.league, candidate.name) && containsTeamName(event.venue, candidate.name) :
            sameTeam(event.league, candidate.name) && sameTeam(event.venue, candidate.name))) {
      score = Math.max(score, 75);
    }
    for (Object goalValue : event.goals) {
      String goal = (String) goalValue;
      String cleanGoal = cleanTitle(goal);
      String cleanName = cleanTitle(candidate.name);
      // Example: goal "Arena 2" and channel "Arena 2 HD" both clean to "arena 2", giving at least
      // 60. Short goals without digits must equal the whole name.
      if (!cleanGoal.isEmpty() && (cleanName.equals(cleanGoal) || ((cleanGoal.split(" ").length >= 3 || matchesRegex(cleanGoal, ".*[0-9].*")) && (" " + cleanName + " ").contains(" " + cleanGoal + " ")))) score = Math.max(score, 60);
    }
    return score;
  }
  public static String normalizeTeam(String name) {
    String value = normalizeText(name);
    if (value.contains("university")) value = UNIVERSITY.matcher(value).replaceAll(" ");
    for (String[] alias : ALIASES) {
      if (value.contains(alias[0])) value = regexCache.computeIfAbsent(alias[0], new ObjectFactory(5)).matcher(value).replaceAll(alias[1]);
    }
    // The pattern starts with a space and is anchored at the end, so one trailing mascot is
    // removed: "Duke Blue Devils" becomes "duke".
    value = MASCOT_SUFFIX.matcher(value).replaceAll("");
    return SPACES.matcher(value).replaceAll(" ").trim();
  }
  public static boolean containsTeamName(String team, String title) {
    String query = normalizeTeam(team);
    String candidate = normalizeTeam(title);
    if (query.length() < 3) return false;
    int index = (" " + candidate + " ").indexOf(" " + query + " ");
    if (index < 0) return false;
    // trailing is the text after the matched team, starting with its space. Example: "Kansas" in
    // "Kansas State Wildcats" gives " kansas state ", index 0, trailing " state ", so it is
    // rejected.
    String trailing = (" " + candidate + " ").substring(query.length() + index + 1);
    // A shorter name must not match the start of a longer school name such as "... state".
    return matchesRegex(query, ".*\\b(state|tech|central|ohio|a t)\\b.*") || !matchesRegex(trailing, "^ (state|st|tech|central|ohio|oh|a t)\\b.*");
  }
  public static String cleanTitle(String title) {
    String value = normalizeText(PARENTHESES.matcher(title).replaceAll(" "));
    value = QUALITY_TAG.matcher(value).replaceAll(" ");
    return MULTI_SPACE.matcher(value).replaceAll(" ").trim();
  }
  public static String normalizeText(String value) {
    // The abbreviation and " vs " replacements run before punctuation is stripped, so they only
    // hit text written with plain spaces.
    String normalized = Normalizer.normalize(value, Normalizer.Form.NFD).toLowerCase(Locale.ROOT).replace("man utd", "manchester united").replace("man city", "manchester city").replace(" vs ", " v ");
    StringBuilder clean = new StringBuilder(normalized.length());
    boolean space = true;
    // Walks by code point so characters outside the basic plane stay whole; each run of other
    // characters becomes one space, and space starting true keeps a leading space out.
    for (int index = 0; index < normalized.length(); ) {
      int cp = normalized.codePointAt(index);
      index += Character.charCount(cp);
      int type = Character.getType(cp);
      // Skip combining marks left over from NFD decomposition.
      if (type != 6 && type != 8 && type != 7) {
        if (Character.isLetterOrDigit(cp)) {
          clean.appendCodePoint(cp);
          space = false;
        } else if (!space) {
          clean.append(' ');
          space = true;
        }
      }
    }
    // Example: "Atlético – Live!" becomes "atletico live".
    if (clean.length() > 0 && clean.charAt(clean.length() - 1) == ' ') clean.setLength(clean.length() - 1);
    return clean.toString();
  }
  public static boolean matchesRegex(String value, String regex) {
    // matches() needs the whole string to match, which is why callers wrap patterns in ".*".
    return matchCache.computeIfAbsent(regex, new ObjectFactory(6)).matcher(value).matches();
  }
  public static boolean sameTeam(String requested, String candidate) {
    String query = normalizeText(requested);
    String title = normalizeText(candidate);
    // Whole-word containment is tried first for names over three characters. Otherwise every
    // meaningful requested word must appear in the candidate. Example: "Man Utd" becomes
    // "manchester united", found in "Manchester United HD".
    if (query.length() > 3 && (" " + title + " ").contains(" " + query + " ")) return true;
    HashSet words = tokenSet(requested);
    return !words.isEmpty() && tokenSet(candidate).containsAll(words);
  }
  public static int bestOverlapScore(EpgProgram event, List<Programme> programmes, HashMap<String, Integer> cache, TitleMatcher matcher) {
    int best = 0;
    boolean replay = false;
    for (Programme programme : programmes) {
      // Only programmes strictly inside the event widened by 15 minutes each side count: for
      // 15:00–17:00, one from 14:50 to 17:10 counts, one from 14:40 does not.
      if (programme.startTime > event.startTime - TimeUnit.MINUTES.toMillis(15) && programme.endTime < event.endTime + TimeUnit.MINUTES.toMillis(15)) {
        String title = programme.title;
        int score = cache == null ? matcher.titleScore(title) : cache.computeIfAbsent(title, new MultiFunction(3, matcher));
        best = Math.max(best, score);
        // A zero-score programme wholly inside a fixture, with a title hinting at a replay,
        // highlights or a match listing, sets the replay flag.
        if (event.fixture && score == 0 && programme.endTime < event.endTime && programme.startTime > event.startTime && matchesRegex(normalizeText(title), ".*\\b(replay|highlights|classic|vs|v)\\b.*")) replay = true;
      }
    }
    // -1 comes back only when a fixture has no positive title score and such a programme; any
    // positive score beats the flag.
    return event.fixture && best == 0 && replay ? -1 : best;
  }
  public static HashSet<String> tokenSet(String value) {
    return tokenSetOf(normalizeText(value));
  }
  public static HashSet<String> tokenSetOf(String value) {
    HashSet words = new HashSet(Arrays.asList(MULTI_SPACE.split(value)));
    // Drop filler words that do not identify a team.
    words.removeAll(Arrays.asList("", "the", "fc", "cf", "afc", "united", "city", "live", "hd", "fhd", "uhd", "tv", "v", "vs", "club", "sport", "sports", "football", "basketball", "cricket", "rugby", "league", "team", "women", "men", "womens", "mens"));
    words.removeIf(new TitleFilter(2));
    return words;
  }
  static {
    MASCOT_SUFFIX = Pattern.compile(" (blue devils|tar heels|huskies|spartans|wildcats|cardinals|gators|tigers|jayhawks|bruins|crimson tide|boilermakers|trojans|buckeyes|hoosiers|bulldogs|bears|volunteers|longhorns|razorbacks|fighting illini|fighting irish|wolverines|mountaineers|cougars|seminoles|beavers|golden eagles|golden gophers|terrapins|friars|red storm|rebels|aggies|redhawks|eagles|hurricanes|gamecocks|red raiders|yellow jackets|orange|owls|aztecs|ducks|utes|ramblers|bluejays|wolfpack|nittany lions|pirates|broncos|buffaloes|horned frogs|mustangs|scarlet knights|seahawks|musketeers|colonials|patriots|minutemen|saints|sharks|demon deacons|lumberjacks|salukis|blue hens|thundering herd|rainbow warriors|retrievers|monarchs|quakers|midshipmen|black knights|colonels|panthers|warhawks|red foxes|black bears|warriors|phoenix|grizzlies|bison|redhawks|falcons|zips|rocket[s]?)$");
  }
}

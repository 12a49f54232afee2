/*
 * Checks the team-name matcher's text folding, its whole-name team comparison and its ranking of
 * channels for a fixture. Text folding drops accents and punctuation, lowercases, and spells out
 * abbreviations such as "Man Utd" and "vs". Team comparison accepts aliases and ignores mascots.
 * The ranking test builds one event and six channels, then reads back each surviving channel's
 * name and score in order.
 */
package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TeamNameMatcherTest {
    /**
     * Programme and event times are epoch milliseconds, so offsets are counted in units of 60,000.
     */
    private static final long MINUTE = 60_000L;

    @Test
    public void textIsFoldedToPlainWordsWithAbbreviationsSpelledOut() {
        // The accent on the e, the dash and the exclamation mark all go, and the case is lowered.
        assertEquals("atletico live", TeamNameMatcher.normalizeText("Atlético – Live!"));
        // Both "Man" forms expand to "manchester", "Utd" becomes "united", and "vs" shrinks to
        // "v".
        assertEquals("manchester united v manchester city", TeamNameMatcher.normalizeText("Man Utd vs Man City"));
    }

    @Test
    public void teamNamesMatchAsWholeNamesWithAliasesAndMascotsDropped() {
        // The channel side's trailing "HD" does not stop the alias from matching the full club
        // name.
        assertTrue(TeamNameMatcher.sameTeam("Man Utd", "Manchester United HD"));
        assertFalse(TeamNameMatcher.sameTeam("Chelsea", "Arsenal TV"));
        // "UConn" is an alias of Connecticut, and the mascot "Huskies" is dropped before matching.
        assertTrue(TeamNameMatcher.containsTeamName("UConn Huskies", "Connecticut at Duke"));
        assertTrue(TeamNameMatcher.containsTeamName("Kansas Jayhawks", "Kansas at Duke"));
        // A shorter school must not match the start of a longer one.
        assertFalse(TeamNameMatcher.containsTeamName("Kansas", "Kansas State Wildcats"));
        // Once the mascot is gone, the full two-word school name matches.
        assertTrue(TeamNameMatcher.containsTeamName("Kansas State", "Kansas State Wildcats"));
    }

    /**
     * A channel scores from its guide listings inside the event (widened by 15 minutes), or from
     * its name carrying both teams (75) or a listed broadcaster (60); highlights inside a fixture
     * (even on a listed broadcaster), listings outside the window and hidden channels leave a
     * channel out.
     */
    @Test
    public void rankCandidatesOrdersChannelsShowingTheEvent() {
        // A fixed instant keeps the windows independent of the clock.
        long start = 1_800_000_000_000L;
        EpgProgram event = new EpgProgram(start, start + 180 * MINUTE, "Arsenal vs Chelsea", "Soccer", "Premier League");
        // The test puts the two teams in league and venue and the listed broadcaster in goals.
        event.fixture = true;
        event.league = "Arsenal";
        event.venue = "Chelsea";
        event.goals.add("Arena 2");
        // Its listing matches the teams and lies inside the window, so only the hidden flag keeps
        // this channel out.
        MediaItem hidden = channel("Hidden Sport", new Programme(start, start + 120 * MINUTE, "Arsenal v Chelsea"));
        hidden.hidden = true;
        // Traced against the widened window from start-15 to start+195 minutes: Sport Arena's
        // listing starts at -10 and counts, while News One's starts at -30 and does not. Arena 2's
        // highlights sit inside the fixture and remove it despite the broadcaster. Arena 2 HD
        // scores 60 by name alone.
        ArrayList<MediaItem> candidates = new ArrayList<>(List.of(
                channel("Arena 2 HD"),
                channel("Arena 2", new Programme(start + 10 * MINUTE, start + 100 * MINUTE, "Champions League Highlights")),
                channel("News One", new Programme(start - 30 * MINUTE, start + 120 * MINUTE, "Arsenal v Chelsea")),
                channel("Arsenal Chelsea Matchday"),
                hidden,
                channel("Sport Arena", new Programme(start - 10 * MINUTE, start + 120 * MINUTE, "Premier League: Arsenal v Chelsea"))));

        List<String> ranked = new ArrayList<>();
        // The position field carries the score, and the list arrives highest score first.
        for (ChannelPosition p : TeamNameMatcher.rankCandidates(event, candidates)) ranked.add(p.channel.name + " " + p.position);
        assertEquals(List.of("Sport Arena 90", "Arsenal Chelsea Matchday 75", "Arena 2 HD 60"), ranked);
    }

    private static MediaItem channel(String name, Programme... programmes) {
        // URLs differ only by name length; the six names here have six different lengths.
        MediaItem item = new MediaItem(name, name, "http://127.0.0.1/" + name.length() + ".ts", "", "", "", "Sport", 0);
        // The programmes given become the channel's children, which hold its guide listings.
        item.children = List.of(programmes);
        return item;
    }
}

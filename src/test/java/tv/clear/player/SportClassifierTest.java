/*
 * Plain JUnit checks of SportClassifier, with no Android runtime. The first three tests cover
 * sport naming by keyword order, sport-channel detection from a channel's name or stream address,
 * and title normalising. The last test builds channels whose programmes are their children and
 * runs collectUpcoming at a fixed time. It then flattens each returned slot into text and compares
 * the whole list.
 */
package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import analysis.TitleAnalysisCache;

public class SportClassifierTest {
    /**
     * One hour in milliseconds, the unit of the programme times.
     */
    private static final long HOUR = 3_600_000L;

    @Test
    public void classifySportTakesTheFirstSportInItsOrder() {
        // A title that fits several sports takes the first in the classifier's order, so American
        // Football does not become Soccer.
        assertEquals("American football", SportClassifier.classifySport("American Football: NFL Sunday"));
        assertEquals("Australian football", SportClassifier.classifySport("AFL: Collingwood v Carlton"));
        assertEquals("Cricket", SportClassifier.classifySport("Sheffield Shield: Victoria v New South Wales"));
        assertEquals("NRL", SportClassifier.classifySport("NRL: Storm v Panthers"));
        // "NRL" has its own bucket, while a title that only says Rugby League falls into Rugby.
        assertEquals("Rugby", SportClassifier.classifySport("Rugby League Tonight"));
        assertEquals("Soccer", SportClassifier.classifySport("Premier League: Arsenal v Chelsea"));
        // A title with no sport term falls back to "Other sport".
        assertEquals("Other sport", SportClassifier.classifySport("The Old Film"));
    }

    @Test
    public void sportChannelsAreFoundByNameOrAddressWithShortTermsAsWholeWords() {
        assertTrue(SportClassifier.isSportProgramme(channel("Sport Arena", "http://127.0.0.1/live/201.ts")));
        // No sport word in the name, but the address path holds "football".
        assertTrue(SportClassifier.isSportProgramme(channel("Channel 9", "http://127.0.0.1/football/9.ts")));
        assertTrue(SportClassifier.isSportProgramme(channel("ACC Network", "http://127.0.0.1/1.ts")));
        // "ACC" must match only as a whole word, so the "Acc" inside "Accent" does not count.
        assertFalse(SportClassifier.isSportProgramme(channel("Accent TV", "http://127.0.0.1/1.ts")));
        assertFalse(SportClassifier.isSportProgramme(channel("Cinema Classics", "http://127.0.0.1/301.ts")));
    }

    @Test
    public void titlesLoseALiveOrReplayLead() {
        // The lead is dropped and the title lowercased, and "vs" is turned into "v", so both forms
        // give the same key.
        assertEquals("arsenal v chelsea", SportClassifier.normalizeTitle("LIVE: Arsenal vs Chelsea"));
        assertEquals("arsenal v chelsea", SportClassifier.normalizeTitle("Replay Arsenal v Chelsea"));
    }

    /**
     * One slot per event: the same listing on two channels within ten minutes shares it, a later
     * one opens its own; an unclassified title takes its sport channel's sport; ended, far-off and
     * non-sport listings give none.
     */
    @Test
    public void collectUpcomingGroupsListingsIntoSlotsOfTheNext48Hours() {
        // A fixed instant keeps the 48-hour window and the ended check independent of the real
        // clock.
        long now = 1_800_000_000_000L;
        String match = "Premier League: Arsenal v Chelsea";
        // Sport Arena opens a slot at now+1h, and Football Live HD joins it 8 minutes later. Sport
        // Arena 2, 16 minutes after the first, opens its own slot, even though it is only 8
        // minutes after Football Live HD. The Spurs game has ended, and the FA Cup at +49h is past
        // 48 hours. Cinema Classics is not sport, and Cricket HD's bare "Live" takes its channel's
        // sport.
        ArrayList<MediaItem> channels = new ArrayList<>(List.of(
                channel("Sport Arena", "", new Programme(now + HOUR, now + 3 * HOUR, match),
                        new Programme(now - 3 * HOUR, now - HOUR, "Premier League: Spurs v Everton"),
                        new Programme(now + 49 * HOUR, now + 51 * HOUR, "FA Cup: Leeds v Hull")),
                channel("Football Live HD", "", new Programme(now + HOUR + 8 * 60_000L, now + 3 * HOUR, match)),
                channel("Sport Arena 2", "", new Programme(now + HOUR + 16 * 60_000L, now + 3 * HOUR, match)),
                channel("Cricket HD", "", new Programme(now + 2 * HOUR, now + 8 * HOUR, "Live")),
                channel("Cinema Classics", "", new Programme(now + HOUR, now + 3 * HOUR, "The Old Film"))));

        List<EpgProgram> slots = SportClassifier.collectUpcoming(channels, now, new TitleAnalysisCache(), true);

        List<String> shown = new ArrayList<>();
        for (EpgProgram slot : slots) {
            List<String> names = new ArrayList<>();
            for (MediaItem c : slot.events) names.add(c.name);
            // The slot's channel fields carry sport, competition and title, and its events are the
            // channels showing it.
            shown.add(slot.channelName + " / " + slot.channelUrl + " / " + slot.channelId + " " + names);
        }
        assertEquals(List.of(
                "Soccer / Premier League / " + match + " [Sport Arena, Football Live HD]",
                "Soccer / Premier League / " + match + " [Sport Arena 2]",
                "Cricket / Other cricket / Live [Cricket HD]"), shown);
    }

    private static MediaItem channel(String name, String url, Programme... programmes) {
        // The name fills both of the first two fields, and every test channel is given the group
        // "Sport".
        MediaItem item = new MediaItem(name, name, url, "", "", "", "Sport", 0);
        item.children = List.of(programmes);
        return item;
    }
}

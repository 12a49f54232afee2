/*
 * Robolectric tests of the sports guide on a television-sized landscape screen, fed by local IPTV
 * and sports stub servers. The first test imports a playlist and its guide, then walks the guide
 * from sport to competition to event to playlist to channel and checks that the stream is
 * requested. The second caches a day of fixtures, stops the feed and checks that the cached day
 * still shows. The third checks the Pro gate on following a competition, then follows one directly
 * and filters to it. The helpers poll the looper until a condition holds and find views by exact
 * text, newest window first.
 */
package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.sports.FixturesCache;
import stubs.IptvStub;
import stubs.SportsStub;

/**
 * A 960x540 dp landscape television configuration, xhdpi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SportsGuideTest {

    /**
     * Today's fixtures of the sports feed show by sport and competition; Arsenal v Chelsea, in the
     * IPTV stand-in's guide on Sport Arena, is matched to that channel, and choosing it tunes it.
     */
    @Test
    public void guideListsTodaysFixturesAndTunesTheMatchedChannel() throws Exception {
        // Both stub servers are closed when the block ends, including when an assertion fails.
        try (IptvStub iptv = IptvStub.start(); SportsStub sports = SportsStub.start()) {
            Playlist playlist = new Playlist("stub", "IPTV stub", 0, "m3u", iptv.url() + "/playlist.m3u",
                    iptv.url() + "/guide.xml", "", "", "");
            try (PlaylistDatabase db = new PlaylistDatabase(RuntimeEnvironment.getApplication())) {
                // Fills the database from the stub before the activity starts, so its channels are
                // there at launch.
                db.refreshPlaylist(playlist, false);
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The guide import, queued as the guide manager queues it.
            activity.guideUpdater.enqueue(playlist);
            // Waits for the import under the playlist id "stub" to reach "ready", so guide data
            // exists for matching.
            settleUntil(() -> "ready".equals(activity.guideUpdater.getState("stub").status));

            activity.showSportsGuide();
            settleUntil(() -> Screen.texts().contains("Soccer"));
            assertTrue(Screen.texts().toString(), Screen.texts().containsAll(List.of("Basketball", "Cricket")));
            click("Soccer");
            // A row ending in "· 1 channel" means the event's channel matching has produced a
            // count.
            settleUntil(() -> Screen.texts().stream().anyMatch(t -> t.endsWith("· 1 channel")));
            assertTrue(Screen.texts().toString(), Screen.texts().containsAll(List.of("Premier League", "Arsenal vs Chelsea")));
            click("Arsenal vs Chelsea");
            settleUntil(() -> Screen.texts().contains("IPTV stub · 1 channel"));
            click("IPTV stub · 1 channel");
            settleUntil(() -> Screen.texts().contains("Watch · Sport Arena"));
            click("Watch · Sport Arena");
            // The tune is proven by the stub receiving the stream request for Sport Arena's path.
            settleUntil(() -> iptv.requests.contains("/live/demo/secret/201.ts"));
            assertEquals("Sport Arena", activity.currentChannel.name);
        }
    }

    /** With a cached day older than its five fresh minutes and the feed down, the day still shows. */
    @Test
    public void feedDownShowsTheCachedDay() throws Exception {
        try (SportsStub sports = SportsStub.start()) {
            // Caches the day with a timestamp ten minutes back, past the five fresh minutes. The
            // stub then closes, so the guide's refresh fails.
            new FixturesCache(RuntimeEnvironment.getApplication())
                    .loadFixtures(System.currentTimeMillis() - 600_000L, true, null, false);
        }
        Robolectric.buildActivity(MainActivity.class).setup().get().showSportsGuide();
        // The failure message must show, and the cached fixtures must still be browsable after it.
        settleUntil(() -> Screen.texts().stream().anyMatch(t -> t.startsWith("Refresh failed")));
        click("Soccer");
        Screen.settle(300);
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(List.of("Premier League", "Arsenal vs Chelsea")));
    }

    /**
     * Following a competition is Pro: the long press shows the upgrade sheet. From just behind the
     * gate, the follow it confirms keeps the competition's events in the Following view.
     */
    @Test
    public void followIsBehindTheProGate() throws Exception {
        try (SportsStub sports = SportsStub.start()) {
            Robolectric.buildActivity(MainActivity.class).setup().get().showSportsGuide();
            settleUntil(() -> Screen.texts().contains("Soccer"));
            click("Soccer");
            Screen.settle(300);
            // Reaches the guide dialog through the COMPETITION header's parent row.
            SportsGuideDialog guide = ((EventListRow) find(Screen.windows(), "COMPETITION").getParent()).parent;
            View row = find(Screen.windows(), "Premier League");
            while (!row.isLongClickable()) row = (View) row.getParent();
            // Climbs to the nearest long-clickable ancestor, since the label itself takes no long
            // press.
            row.performLongClick();
            Screen.settle(300);
            assertTrue(Screen.texts().toString(), Screen.texts().contains("Activate ViewGo Pro"));

            // Runs the follow directly, as if confirmed past the gate, under a key built from the
            // guide's own label.
            new FollowToggleTask(guide, "league:" + guide.labelFor("Premier League"), false, "Premier League", false,
                    "league:Soccer:Premier League", "league:Football:Premier League").run();
            guide.favouritesOnly = true;
            // Applying the filters with favouritesOnly set leaves only events of followed
            // competitions.
            guide.applyFilters();
            Screen.settle(300);
            assertTrue(Screen.texts().toString(), Screen.texts().contains("Arsenal vs Chelsea"));
            // Basketball has no followed competition, so it must be gone.
            assertFalse(Screen.texts().toString(), Screen.texts().contains("Basketball"));
        }
    }

    private static void settleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 rounds of about 100 ms each, stopping as soon as the condition holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Screen.settle(100);
        // Fails with the screen's texts as the message if the condition never held.
        assertTrue(Screen.texts().toString(), condition.getAsBoolean());
    }

    private static void click(String text) {
        // Climbs from the matched text to the nearest clickable ancestor, which is the row that
        // takes the click.
        View view = find(Screen.windows(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /** The first shown text view with the text, searching the newest window first. */
    private static View find(List<View> windows, String text) {
        // The newest window, such as a dialog or sheet, is searched before the activity's window.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), text);
            if (found != null) return found;
        }
        throw new AssertionError("no " + text + " in " + Screen.texts());
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // The text must match exactly, unlike the prefix search in the settings tests.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

/*
 * Robolectric tests of the VOD library against the loopback IPTV stub. open saves the stub's
 * Xtream account, starts MainActivity, presses a nav rail button and builds the library from the
 * intent that button started. The tests then drive the library by clicking tiles and views found
 * by their text, and check visibleTitles. play confirms that the player asked the stub for the
 * expected stream path. filterRules bypasses the server: it writes catalogues straight into the
 * activity's sources and calls buildCatalogue. Loading and filtering finish asynchronously, so
 * every check goes through await, which idles the main looper until the condition holds.
 */
package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.IptvStub;

/** Job 16: the VOD library of the stub's Xtream account, from the main screen's nav rail. */
@RunWith(RobolectricTestRunner.class)
public class VodLibraryTest {
    /**
     * Application context for the PlaylistDatabase that open writes the account into.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void remoteControl() {
        // A TV has no touch mode, so focus rests where the app puts it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @Test
    public void moviesNarrowByCategoryAndSearchAndPlayTheStubsMovie() throws Exception {
        // Closing the stub stops its HTTP server even when an assertion fails.
        try (IptvStub iptv = IptvStub.start()) {
            VodLibraryActivity vod = open(iptv, "Movies").get();
            // All three movies of the stub data show before any category or search is applied.
            assertEquals(List.of("Harbour Chase", "Night Convoy", "Quiet Orchard"), names(vod));

            sidebar(vod);
            // Choosing the Drama category leaves only Quiet Orchard.
            click("Drama");
            await(() -> names(vod).equals(List.of("Quiet Orchard")));
            sidebar(vod);
            click("All categories");
            sidebar(vod);
            click("Search movies");
            // Search ignores case: "NIGHT" still finds Night Convoy.
            vod.searchField.setText("NIGHT");
            await(() -> names(vod).equals(List.of("Night Convoy")));
            vod.searchField.setText("nothing like it");
            await(() -> names(vod).isEmpty());
            // With nothing matching, the empty message becomes visible with this wording.
            assertTrue(vod.emptyMessage.isShown());
            assertEquals("No titles match this view.", vod.emptyMessage.getText().toString());

            // Clearing the search restores all three titles, because "All categories" was picked
            // before searching.
            vod.searchField.setText("");
            await(() -> names(vod).size() == 3);
            // A tile click opens the details view, which offers Play once it has loaded.
            tile(vod, "Harbour Chase").performClick();
            await(() -> find("Play") != null);
            click("Play");
            // The movie path carries the stub account's user and password, then stream id 501 with
            // the mp4 extension.
            play(iptv, vod, "/movie/demo/secret/501.mp4");
        }
    }

    @Test
    public void showDetailsListSeasonsAndEpisodesAndPlayTheStubsEpisode() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            VodLibraryActivity vod = open(iptv, "Shows").get();
            assertEquals(List.of("Harbour Police", "Flat Share"), names(vod));

            tile(vod, "Harbour Police").performClick();
            // The last episode title is awaited because it appears only after the series info has
            // arrived.
            await(() -> find("Low Tide") != null);
            // Both seasons are listed, with episodes labelled "S<season> E<number>" beside their
            // titles.
            for (String shown : List.of("Season 1", "Season 2", "S1 E1", "The Docks", "S1 E2", "Low Tide")) {
                assertNotNull(shown, find(shown));
            }
            click("Low Tide");
            // Episodes play from the /series/ path, here episode id 7012.
            play(iptv, vod, "/series/demo/secret/7012.mp4");
        }
    }

    @Test
    public void watchedAndWatchlistSurviveARestart() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            // The controller is kept so the first instance can be torn down before the restart.
            ActivityController<VodLibraryActivity> first = open(iptv, "Movies");
            VodLibraryActivity vod = first.get();
            // A long click opens the tile's menu, which holds "Mark as watched".
            tile(vod, "Night Convoy").performLongClick();
            click("Mark as watched");
            tile(vod, "Harbour Chase").performClick();
            await(() -> find("Add to Watchlist") != null);
            click("Add to Watchlist");
            // The button's label flips to the remove action as soon as the title is added.
            assertNotNull(find("Remove from Watchlist"));
            // The same intent reopens the same section on the new instance.
            Intent intent = vod.getIntent();
            // The first instance is destroyed before a new one is built, so what follows must come
            // from stored state.
            first.pause().stop().destroy();

            VodLibraryActivity again = Robolectric.buildActivity(VodLibraryActivity.class, intent).setup().get();
            await(() -> names(again).size() == 3);
            // A watched title's tile shows a check mark and a space before its name; unwatched
            // Harbour Chase keeps its plain name.
            assertTrue(texts(again.titleList).contains("\u2713 Night Convoy"));
            assertTrue(texts(again.titleList).contains("Harbour Chase"));
            sidebar(again);
            click("Watchlist");
            await(() -> names(again).equals(List.of("Harbour Chase")));
            tile(again, "Harbour Chase").performClick();
            await(() -> find("Remove from Watchlist") != null);
        }
    }

    /**
     * The filter rules: categories merge across playlists by name, category, search text and
     * watchlist all narrow the list, a title offered by two playlists shows once (the first one
     * left after filtering) while two alike in one playlist both stay, A-Z sorts by name, and the
     * browse rows fall back to newest first when no title is in a "recently added" category.
     */
    @Test
    public void filterRules() throws Exception {
        // Built with no intent; the test waits until the activity's own loading has ended before
        // filling its sources.
        VodLibraryActivity vod = Robolectric.buildActivity(VodLibraryActivity.class).setup().get();
        await(() -> !vod.loading);
        Playlist a = xtream("a"), b = xtream("b");
        // Playlist a holds categories 1 to 3 and four titles, with added values 300, 100, 200 and
        // 0. Harbour (2019) sits in Drama.
        source(vod, a, Map.of("1", "Action", "2", "Drama", "3", "Popular Movies"), Collections.emptySet(),
                title("11", "Zebra Run", "1", 300, 5, "2020"), title("12", "alpha Strike", "1", 100, 9, "2021"),
                title("13", "Harbour (2019)", "2", 200, 0, ""), title("14", "Popular Pick", "3", 0, 7, "2022"));
        // Playlist b names its category "drama " with a trailing space and has title 21 on its
        // watchlist. Its two identical "Twin" titles test duplicates inside one playlist.
        source(vod, b, Map.of("7", "drama "), Set.of("21"),
                title("21", "Harbour", "7", 50, 6, "2019"), title("22", "Twin", "7", 0, 0, "2010"),
                title("23", "Twin", "7", 0, 0, "2010"));
        vod.buildCatalogue(new ArrayList<>(List.of(a, b)));
        await(() -> !names(vod).isEmpty());
        // b's "Harbour" (2019) is dropped as the same title as a's "Harbour (2019)", which comes
        // first. Both Twins stay. Titles keep playlist and insertion order, not their added
        // values.
        assertEquals(List.of("Zebra Run", "alpha Strike", "Harbour (2019)", "Popular Pick", "Twin", "Twin"), names(vod));
        // Only visible rows are collected, keyed by their heading text.
        Map<String, List<String>> rows = new LinkedHashMap<>();
        for (ViewPair row : vod.rowHolders) {
            if (row.recyclerView.getVisibility() == View.VISIBLE) rows.put(row.textView.getText().toString(), names(row.recyclerView));
        }
        // No category is "recently added", so that row falls back to descending added values: 300,
        // 200, 100. The titles with added 0 are absent from it. The Popular Movies row comes from
        // the category of that name. Map equality ignores row order.
        assertEquals(Map.of("Recently Added", List.of("Zebra Run", "Harbour (2019)", "alpha Strike"),
                "Popular Movies", List.of("Popular Pick")), rows);

        // A-Z ignores case, so "alpha Strike" sorts before "Harbour (2019)".
        vod.sortAlphabetically = true;
        vod.refreshFilter();
        await(() -> names(vod).equals(List.of("alpha Strike", "Harbour (2019)", "Popular Pick", "Twin", "Twin", "Zebra Run")));
        vod.sortAlphabetically = false;
        // The lowercase filter matches both "Drama" in a and "drama " in b, so categories merge by
        // name.
        vod.categoryFilter = "drama";
        vod.refreshFilter();
        await(() -> names(vod).equals(List.of("Harbour (2019)", "Twin", "Twin")));
        // Search narrows further within the chosen category.
        vod.searchField.setText("TWIN");
        await(() -> names(vod).equals(List.of("Twin", "Twin")));
        vod.searchField.setText("");
        vod.categoryFilter = "";
        // Only b's title 21 is on a watchlist. a's Harbour is filtered out first, so b's "Harbour"
        // is now the first one left and shows.
        vod.watchlistOnly = true;
        vod.refreshFilter();
        await(() -> names(vod).equals(List.of("Harbour")));
    }

    // ---- helpers ----

    /** Saves the stub's Xtream account, starts the app and picks the section on the nav rail. */
    private ActivityController<VodLibraryActivity> open(IptvStub iptv, String section) throws Exception {
        // The database is closed before MainActivity opens its own.
        try (PlaylistDatabase db = new PlaylistDatabase(app)) {
            db.refreshPlaylist(new Playlist("stub", "IPTV stub", 0, "xtream", "", "", iptv.url(), iptv.user, iptv.password), false);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(500);
        // Every nav rail button whose label matches the section is clicked.
        for (NavButton nav : main.navButtonList) if (nav.label.equals(section)) nav.performClick();
        // Robolectric only records started activities, so the test takes the intent and builds the
        // library from it itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VodLibraryActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VodLibraryActivity> library = Robolectric.buildActivity(VodLibraryActivity.class, intent).setup();
        // Returning only once titles show means callers always see a loaded catalogue.
        await(() -> !library.get().visibleTitles.isEmpty());
        return library;
    }

    /** Starts the player the library asked for and waits until it requests the stub's URL. */
    private static void play(IptvStub iptv, VodLibraryActivity vod, String url) throws Exception {
        // Peeking waits without consuming the intent; the get that follows removes it.
        await(() -> shadowOf(vod).peekNextStartedActivity() != null);
        Intent intent = shadowOf(vod).getNextStartedActivity();
        assertEquals(ArchivePlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ArchivePlayerActivity> player = Robolectric.buildActivity(ArchivePlayerActivity.class, intent).setup();
        // The stub logs each request as its path plus any query, so the bare stream path is
        // matched exactly.
        await(() -> iptv.requests.contains(url));
        // The player is torn down so its playback does not outlive the test.
        player.pause().stop().destroy();
    }

    /** Opens the sidebar the way a remote's left key does from the focused view. */
    private static void sidebar(VodLibraryActivity vod) throws Exception {
        // The activity's current focus is set to the focused view, so the left key is handled from
        // there.
        shadowOf(vod).setCurrentFocus(vod.getWindow().getDecorView().findFocus());
        vod.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // sidebarScroll stays null until the sidebar has been built.
        await(() -> vod.sidebarScroll != null);
    }

    private static Playlist xtream(String id) {
        return new Playlist(id, id, 0, "xtream", "", "", "http://127.0.0.1:9", "u", "p");
    }

    /**
     * Sets only id, name, category, added, rating and year; the other text fields are empty and
     * the extension is mp4.
     */
    private static XtreamVod.Title title(String id, String name, String category, long added, double rating, String year) {
        return new XtreamVod.Title(id, name, category, "", "", "", "mp4", added, rating, "", year);
    }

    private static void source(VodLibraryActivity vod, Playlist playlist, Map<String, String> categories,
            Set<String> watchlist, XtreamVod.Title... titles) {
        // Sources are keyed by playlist id, and the watchlist is copied into a mutable set.
        vod.sources.put(playlist.playlistId, new CatalogueCacheKey(playlist, PlaybackRequests.createClient(playlist),
                playlist.playlistId, new XtreamVod.Catalogue(new LinkedHashMap<>(categories), List.of(titles)),
                new HashSet<>(watchlist)));
    }

    private static List<String> names(VodLibraryActivity vod) {
        List<String> out = new ArrayList<>();
        for (XtreamVod.Title t : vod.visibleTitles) out.add(t.name());
        return out;
    }

    private static List<String> names(RecyclerView row) {
        List<String> out = new ArrayList<>();
        // Each browse row's adapter is a TitleAdapter holding that row's titles.
        for (XtreamVod.Title t : ((TitleAdapter) row.getAdapter()).getItems()) out.add(t.name());
        return out;
    }

    /** The tile of the library's main row that shows this title. */
    private static View tile(VodLibraryActivity vod, String name) throws Exception {
        // Tiles exist only once the RecyclerView has laid them out, so the search is retried under
        // await.
        await(() -> {
            for (int i = 0; i < vod.titleList.getChildCount(); i++) {
                // Each tile's tag is the Title it shows.
                if (((XtreamVod.Title) vod.titleList.getChildAt(i).getTag()).name().equals(name)) return true;
            }
            return false;
        });
        for (int i = 0; i < vod.titleList.getChildCount(); i++) {
            View child = vod.titleList.getChildAt(i);
            if (((XtreamVod.Title) child.getTag()).name().equals(name)) return child;
        }
        // Reached only if the tile disappears between the wait and the second scan.
        throw new AssertionError(name);
    }

    /** Runs the main looper and its clock until the condition holds, for at most 20 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is 20 seconds of wall clock time, not looper time.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Advancing the looper clock by 20 ms runs tasks posted with a delay, not just those
            // already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The real sleep gives background threads, such as stub requests, time to finish.
            Thread.sleep(20);
        }
    }

    /** The shown view with this text, newest window first; a clickable one is preferred. */
    private static View find(String text) {
        List<View> windows = Screen.windows();
        // Windows are walked from the last one backwards, so a dialog or menu is searched before
        // the screen under it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            List<View> matches = new ArrayList<>();
            collect(windows.get(i), text, matches);
            for (View match : matches) if (match.isClickable()) return match;
            if (!matches.isEmpty()) return matches.get(0);
        }
        return null;
    }

    private static void click(String text) throws Exception {
        View view = find(text);
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Running the looper lets the work the click posted happen before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View view, String text, List<View> out) {
        // A hidden view and its whole subtree are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, out);
        }
    }

    /**
     * Unlike collect, gathers the text of every TextView, hidden ones included.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}

/*
 * Drives the settings menu's playlist manager through Robolectric against a local IPTV stub. It
 * checks deletion, the update schedule options, the minute tick that refreshes a due playlist, the
 * wait after a failed update, and reordering behind the Pro gate. Each test seeds playlists
 * straight into PlaylistDatabase with save, opens the activity with start, and walks the menus
 * with openActions, clickText and click. It then waits with until for background work, seen
 * through the activity's busy flag or through preferences keyed by the playlist id. Every click
 * and wait settles the main looper, so each step sees the views the previous step left.
 */
package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.IptvStub;

/** Manage playlists from the settings menu: delete, update options and the periodic refresh, move. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    @Test
    public void deletingAPlaylistRemovesItsChannels() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            save(iptv, "stub", 0);
            MainActivity activity = start();
            // The seeded channel is checked on screen first, so its later absence shows the delete
            // worked and not an empty start.
            assertTrue(shown(activity).contains("News One"));
            openActions(activity, "stub");
            clickText("Delete playlist");
            // Delete playlist only opens a confirmation, and Remove playlist starts the deletion;
            // the test then waits for busy to clear before checking.
            clickText("Remove playlist");
            until(() -> !activity.busy);
            assertFalse(shown(activity).toString(), shown(activity).contains("News One"));
            // The manager stays open without the deleted playlist.
            assertTrue(activity.optionsDialog.isShowing());
            // A manager row's text begins with the playlist name and a line break, so any text
            // starting with IPTV stub and a newline would be the deleted row.
            assertFalse(Screen.texts().toString(), Screen.texts().stream().anyMatch(text -> text.startsWith("IPTV stub\n")));
            // Both the playlist and its channels must be gone from the database, not only from the
            // list on screen.
            assertTrue(activity.playlistDb.loadPlaylists().isEmpty());
            assertTrue(activity.playlistDb.loadAllChannels().isEmpty());
        }
    }

    @Test
    public void updateIntervalMakesThePeriodicCheckRefreshThePlaylist() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            save(iptv, "stub", 0);
            MainActivity activity = start();
            openActions(activity, "stub");
            clickText("Update options");
            // A newly saved playlist starts with manual updates only.
            assertTrue(status().contains("Next update: Manual updates only"));
            click("update_interval");
            // The interval picker opens as its own window, the last one in Screen.windows, which
            // is why the keys are sent to it.
            View picker = Screen.windows().get(Screen.windows().size() - 1);
            // One step right and then a centre press pick the next interval, which the test
            // expects to store as 1 in playlist_hours_stub and to show as updating when watching
            // TV.
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            Screen.settle(200);
            assertEquals(1, activity.prefs.getInt("playlist_hours_stub", 0));
            assertTrue(status(), status().contains("Next update: When watching TV"));
            // Requests are cleared so the later check sees only what the tick fetched.
            iptv.requests.clear();
            // The minute tick finds the playlist due and updates it in the background.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // The phase preference turns ready once the background update has finished.
            until(() -> activity.prefs.getString("playlist_phase_stub", "").equals("ready"));
            assertTrue(iptv.requests.toString(), iptv.requests.contains("/playlist.m3u"));
            assertTrue(activity.prefs.getLong("playlist_updated_stub", 0) > 0);
            assertTrue(Screen.texts().toString(), Screen.texts().contains("Playlist updated · IPTV stub"));
            // Updated just now: the next tick leaves it alone.
            iptv.requests.clear();
            // A second minute passes with playlist_updated_stub just set, and no request is
            // expected to reach the stub.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            Screen.settle(500);
            assertTrue(iptv.requests.toString(), iptv.requests.isEmpty());
        }
    }

    @Test
    public void aFailedUpdateWaitsHalfAnHourBeforeTheNextTry() throws Exception {
        // activity is declared outside the try because the test keeps using it after the stub is
        // closed.
        MainActivity activity;
        try (IptvStub iptv = IptvStub.start()) {
            save(iptv, "stub", 0);
            activity = start();
        }
        // The source is gone now; the interval is due from the start.
        activity.prefs.edit().putInt("playlist_hours_stub", 1).apply();
        // The first minute tick finds the playlist due, tries the closed source and records the
        // failure in the phase and attempt preferences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        until(() -> activity.prefs.getString("playlist_phase_stub", "").equals("error"));
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Playlist could not update. Previous channels kept."));
        // The attempt time of the failed try; if it is unchanged after the next tick, no retry
        // happened.
        long attempt = activity.prefs.getLong("playlist_attempt_stub", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Screen.settle(500);
        assertEquals(attempt, activity.prefs.getLong("playlist_attempt_stub", 0));
        // Half an hour on (the wall clock the app reads), the next tick tries again.
        attempt -= 30 * 60_000L;
        // Moving the attempt 30 minutes (1,800,000 ms) into the past makes the retry due; clearing
        // the phase lets until wait for a new error instead of passing at once on the old one.
        activity.prefs.edit().putLong("playlist_attempt_stub", attempt).putString("playlist_phase_stub", "").apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        until(() -> activity.prefs.getString("playlist_phase_stub", "").equals("error"));
        // An attempt time later than the backdated one proves that the new try ran.
        assertTrue(activity.prefs.getLong("playlist_attempt_stub", 0) > attempt);
    }

    @Test
    public void updateOnAppStartRefreshesAtTheNextLaunch() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            save(iptv, "stub", 0);
            MainActivity activity = start();
            openActions(activity, "stub");
            clickText("Update options");
            click("update_on_start");
            assertTrue(status(), status().contains("Next update: Next app start"));
            iptv.requests.clear();
            activity.finish();
            // A fresh activity stands for the next launch, and the update it triggers is awaited
            // through the phase preference.
            MainActivity next = start();
            until(() -> next.prefs.getString("playlist_phase_stub", "").equals("ready"));
            assertTrue(iptv.requests.toString(), iptv.requests.contains("/playlist.m3u"));
        }
    }

    @Test
    public void movingIsBehindProAndReordersThePlaylists() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            // first sits at position 0 and second at 1, so a successful move down puts second at
            // the head of loadPlaylists.
            save(iptv, "first", 0);
            save(iptv, "second", 1);
            MainActivity activity = start();
            openActions(activity, "first");
            clickText("Move down");
            // With Pro locked, Move down shows the upgrade prompt instead of moving.
            assertTrue(Screen.texts().toString(), Screen.texts().contains("Activate ViewGo Pro"));
            // Behind the gate: what Move down runs once Pro is active.
            activity.runWhenIdle(new ActionTask(activity, activity.playlistDb.findPlaylist("first"), 6), () -> { });
            until(() -> !activity.busy);
            // The move ran: second now comes first in the stored order.
            assertEquals("second", activity.playlistDb.loadPlaylists().get(0).playlistId);
        }
    }

    /** Saves the stub's M3U as a playlist the way an update does. */
    private static void save(IptvStub iptv, String id, int position) throws Exception {
        // The playlist is written through a PlaylistDatabase of its own, closed by the try, before
        // any activity is built.
        Playlist playlist = new Playlist(id, "IPTV " + id, position, "m3u", iptv.url() + "/playlist.m3u", "", "", "", "");
        try (PlaylistDatabase db = new PlaylistDatabase(RuntimeEnvironment.getApplication())) {
            db.refreshPlaylist(playlist, false);
        }
    }

    private static MainActivity start() throws Exception {
        // setup takes the activity through create, start and resume; the helper then waits for the
        // library load to finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> !activity.loadingLibrary);
        return activity;
    }

    /** Settings, Manage playlists, then the playlist's row. */
    private static void openActions(MainActivity activity, String id) throws Exception {
        activity.showSettingsMenu();
        Screen.settle(200);
        clickText("Manage playlists");
        click("playlist_" + id);
    }

    /** Runs the main looper until the app's background work has got as far as done says. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of Screen.settle(100) run while done is false, then one settle of 300
        // for follow-up UI work; a timeout is not reported here but by the assertion after it.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Screen.settle(100);
        Screen.settle(300);
    }

    private static String status() {
        // The status line of the update options form, found by its tag.
        return ((TextView) Screen.tagged("update_schedule_status")).getText().toString();
    }

    private static void click(String tag) throws Exception {
        Screen.tagged(tag).performClick();
        Screen.settle(200);
    }

    /** Clicks the topmost shown TextView (button, row) whose text starts with the given text. */
    private static void clickText(String text) throws Exception {
        // Windows are searched from last to first, so a dialog over the activity is matched before
        // the screen beneath it.
        List<View> windows = Screen.windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = withText(windows.get(i), text);
            if (view != null) {
                view.performClick();
                Screen.settle(200);
                return;
            }
        }
        // With no visible match in any window, the error lists every shown text to help find the
        // right label.
        throw new AssertionError("No " + text + " in " + Screen.texts());
    }

    private static View withText(View view, String text) {
        // isShown also requires every ancestor to be visible, so views in hidden parts of a window
        // are skipped.
        if (!view.isShown()) return null;
        // A prefix match, so a row whose text goes on after the name, such as a playlist row,
        // still matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            // Depth first in child order, so the first match in layout order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> shown(MainActivity activity) {
        List<String> names = new ArrayList<>();
        // Only the current child rows of channelList are read, each cast to ChannelRowView, in
        // their on-screen order.
        for (int i = 0; i < activity.channelList.getChildCount(); i++) {
            names.add(((ChannelRowView) activity.channelList.getChildAt(i)).channel.name);
        }
        return names;
    }
}

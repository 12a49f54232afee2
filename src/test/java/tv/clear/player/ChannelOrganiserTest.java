/*
 * Robolectric tests showing that favourites, hidden groups and channels, a moved channel and
 * reordered groups are stored through PlaylistDatabase. They must survive the main screen being
 * recreated. The screen tests save the stub's playlist, start MainActivity and drive its menus by
 * visible text through Screen. restart() then backs out of the dialogs and recreates the activity,
 * so every later check must come from storage. Other tests write the stored order directly, or
 * feed hand-made channels, flagged by channel(), to applyChannelList and the channel reorder.
 */
package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.IptvStub;

@RunWith(RobolectricTestRunner.class)
public class ChannelOrganiserTest {

    @Test
    public void favouriteShowsInFavouritesAfterRestart() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            ActivityController<MainActivity> app = start(iptv);
            // A long click on the channel's row opens that channel's menu.
            channelRow(app.get(), "Sport Arena").performLongClick();
            click("Add to favourites");
            // The menu now offers the opposite action, so the favourite took effect before the
            // restart.
            assertTrue(Screen.texts().contains("Remove from favourites"));
            MainActivity activity = restart(app);
            // After the restart, the Favourites group holds only the channel that was marked.
            click("Favourites");
            assertEquals(List.of("Sport Arena"), Screen.names(activity.filteredChannels));
        }
    }

    @Test
    public void hiddenGroupStaysHiddenAfterRestartUntilSwitchedOn() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            ActivityController<MainActivity> app = start(iptv);
            longClick("Sport");
            click("Hide group");
            // The second click finds Hide group again, on the screen that the first click opened.
            click("Hide group");
            MainActivity activity = restart(app);
            // Sport's row is gone. The playlist row lists the channels of the remaining groups
            // only.
            assertEquals(List.of("IPTV stub", "Movies", "News"), activity.groupLabels);
            assertEquals(List.of("Cinema Classics", "Offline Channel", "News One", "World News 24"),
                    Screen.names(activity.filteredChannels));
            longClick("News");
            // Hidden groups are switched back on from another group's menu, since Sport has no row
            // left to long click.
            click("Show / Hide groups");
            // The row's label carries its state, so clicking "Sport, hidden" switches the group
            // back on.
            click("Sport, hidden");
            assertTrue(activity.groupLabels.toString(), activity.groupLabels.contains("Sport"));
        }
    }

    @Test
    public void hiddenChannelStaysHiddenAfterRestartAndCanBeShownAgain() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            ActivityController<MainActivity> app = start(iptv);
            longClick("News");
            click("Show / Hide channels");
            // Clicking the row labelled visible hides the channel. After the restart, the same row
            // reads hidden.
            click("News One, visible");
            MainActivity activity = restart(app);
            assertFalse(Screen.names(activity.filteredChannels).contains("News One"));
            longClick("News");
            click("Show / Hide channels");
            click("News One, hidden");
            assertTrue(Screen.names(activity.filteredChannels).contains("News One"));
        }
    }

    @Test
    public void movedChannelKeepsItsPlaceAfterRestartUntilReset() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            ActivityController<MainActivity> app = start(iptv);
            channelRow(app.get(), "World News 24").performLongClick();
            click("Move channel");
            // Move mode shows its key hint, with a line break between the two instructions.
            assertTrue(Screen.texts().contains("Up / Down moves the channel\nOK saves \u00b7 Back cancels"));
            // Up moves World News 24 one place higher, and centre saves that order.
            key(app.get(), KeyEvent.KEYCODE_DPAD_UP);
            key(app.get(), KeyEvent.KEYCODE_DPAD_CENTER);
            // Saving must release the scroll lock that the layout manager holds during a move.
            assertFalse(((MoveLayoutManager) app.get().channelRecycler.getLayoutManager()).scrollLocked);
            MainActivity activity = restart(app);
            click("News");
            // After the restart, the News group keeps the saved order.
            assertEquals(List.of("World News 24", "News One"), Screen.names(activity.filteredChannels));
            longClick("News");
            click("Reset channel order");
            // "Reset order" confirms the reset. Both the shown list and the stored group must go
            // back to the provider's order.
            click("Reset order");
            assertEquals(List.of("News One", "World News 24"), Screen.names(activity.filteredChannels));
            assertEquals(List.of("News One", "World News 24"), Screen.names(savedGroup("News")));
        }
    }

    @Test
    public void reorderedGroupsKeepTheirPlaceAfterRestart() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            ActivityController<MainActivity> app = start(iptv);
            longClick("Movies");
            click("Reorder groups");
            click("Sport, visible");
            // Clicking the group picks it up, which the ", moving" suffix shows. Left moves it,
            // and the second click drops it in place.
            View moving = Screen.showing("Sport, visible, moving");
            moving.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            moving.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
            click("Sport, visible, moving");
            MainActivity activity = restart(app);
            // After the restart, Sport sits right after the playlist row.
            assertEquals(List.of("IPTV stub", "Sport", "News", "Movies"), activity.groupLabels);
        }
    }

    @Test
    public void savedGroupAndChannelOrderGoBeforeTheProvidersOrder() throws Exception {
        try (PlaylistDatabase db = new PlaylistDatabase(RuntimeEnvironment.getApplication())) {
            // Six channels in three groups arrive interleaved, in provider order A1 A2 B1 A3 B2
            // C1.
            db.replacePlaylistChannels(new Playlist("p", "P", 0, "m3u", "http://127.0.0.1:9/list.m3u", "", "", "", ""),
                    PlaylistParser.parse(new InputStreamReader(new ByteArrayInputStream(("#EXTM3U\n" + entry("A", "A1") + entry("A", "A2")
                            + entry("B", "B1") + entry("A", "A3") + entry("B", "B2") + entry("C", "C1")).getBytes(StandardCharsets.UTF_8)),
                            StandardCharsets.UTF_8), URI.create("http://127.0.0.1:9/list.m3u")), false);
            ArrayList<String> a = new ArrayList<>();
            // Stored rows carry the group name in url. Inserting each id at the front reverses A's
            // order, so the saved order is A3 A2 A1.
            for (MediaItem item : db.loadAllChannels()) if (item.url.equals("A")) a.add(0, item.id);
            db.saveChannelOrder("p", "A", a);
            // The preferences list B, then A, then C, and C's true flag marks its group hidden.
            db.saveGroupPreferences("p", List.of(new ChannelGroup("B", 2, 1, false, -1), new ChannelGroup("A", 3, 0, false, -1),
                    new ChannelGroup("C", 1, 2, true, -1)));
            // Groups in their saved order, channels in their saved order or else the provider's.
            ArrayList<MediaItem> loaded = db.loadAllChannels();
            // B's channels come first in provider order, then A's in the saved reverse order, then
            // C1 with hidden set.
            assertEquals(List.of("B1", "B2", "A3", "A2", "A1", "C1"), Screen.names(loaded));
            assertTrue(loaded.get(5).hidden);
            // An order that no longer matches the group's channels is refused.
            a.remove(0);
            assertThrows(IllegalArgumentException.class, () -> db.saveChannelOrder("p", "A", a));
        }
    }

    @Test
    public void mainListKeepsThePickedPlaylistGroupOrFavouritesWithoutHiddenOnes() throws Exception {
        MainActivity activity = settle(Robolectric.buildActivity(MainActivity.class).setup());
        // News 1, Sport 1, Kids 1 and Film 1 are favourites. Sport 1's group is hidden, and Kids 1
        // itself is hidden.
        ArrayList<MediaItem> list = new ArrayList<>(List.of(channel("p1", "News", "News 1", true, false, false),
                channel("p1", "Sport", "Sport 1", true, true, false), channel("p2", "Kids", "Kids 1", true, false, true),
                channel("p2", "News", "News 2", false, false, false), channel("p2", "Films", "Film 1", true, false, false)));
        // startIndex gives p2's groups their saved places, Films at 0 and News at 1. Kids has none
        // and follows them.
        list.get(4).startIndex = 0;
        list.get(3).startIndex = 1;
        activity.applyChannelList(list);
        // A Favourites row first, then each playlist's shown groups, saved ones in their order.
        assertEquals(List.of("\u2605 Favourites", "p1", "News", "p2", "Films", "News", "Kids"), activity.groupLabels);
        // focusItems line up with groupLabels here: 0 is Favourites, 3 is p2's row and 5 is p2's
        // News.
        activity.selectGroup(activity.focusItems.get(0));
        // Favourites leaves out Sport 1 because its group is hidden, and Kids 1 because the
        // channel itself is hidden.
        assertEquals(List.of("News 1", "Film 1"), Screen.names(activity.filteredChannels));
        activity.selectGroup(activity.focusItems.get(5));
        assertEquals(List.of("News 2"), Screen.names(activity.filteredChannels));
        activity.selectGroup(activity.focusItems.get(3));
        // p2's row lists its shown channels and leaves out the hidden Kids 1.
        assertEquals(List.of("News 2", "Film 1"), Screen.names(activity.filteredChannels));
    }

    @Test
    public void movedChannelPassesOnlyShownRowsAndAFailedSaveOffersRetry() throws Exception {
        MainActivity activity = settle(Robolectric.buildActivity(MainActivity.class).setup());
        // Two is hidden, so only One and Three are shown.
        activity.applyChannelList(new ArrayList<>(List.of(channel("p", "G", "One", false, false, false),
                channel("p", "G", "Two", false, false, true), channel("p", "G", "Three", false, false, false))));
        activity.startChannelReorder(new ChannelGroup2("p", "G", "G", false), "Three");
        // One press of Up puts Three above One, the shown row before it. In the session's order,
        // Three also lands ahead of the hidden Two.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        // A guide page landing mid-move leaves the moved row where it is.
        activity.mergeChannels(new ArrayList<>(activity.channels), false);
        assertEquals(List.of("Three", "One"), Screen.names(activity.filteredChannels));
        assertEquals(List.of("Three", "One", "Two"), activity.reorderSession.getOrder());
        // These channels are in no saved playlist, so the save fails and OK can try again.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Screen.settle(500);
        assertEquals("Could not save. OK to retry\nBack to cancel", activity.reorderHint.getText().toString());
        assertFalse(activity.busy);
    }

    /**
     * Builds one EXTINF entry: the group goes in group-title, and the name is both the title and
     * the stream's file name.
     */
    private static String entry(String group, String name) {
        return "#EXTINF:-1 group-title=\"" + group + "\"," + name + "\nhttp://127.0.0.1:9/" + name + ".ts\n";
    }

    /**
     * Builds an unsaved channel. sourceType holds the playlist id, hidden marks its group hidden,
     * and selected marks the channel itself hidden, as the tests above read them.
     */
    private static MediaItem channel(String playlist, String group, String name, boolean favourite, boolean hiddenGroup, boolean hiddenChannel) {
        MediaItem item = new MediaItem(name, name, group, "", "http://127.0.0.1:9/" + name, "", "", 0);
        item.sourceType = playlist;
        item.favorite = favourite;
        item.hidden = hiddenGroup;
        item.selected = hiddenChannel;
        return item;
    }

    /**
     * Sends a full key press, down then up, and then settles.
     */
    private static void key(MainActivity activity, int code) throws Exception {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Screen.settle(200);
    }

    /**
     * Saves the stub's playlist together with its guide URL before the activity starts, so the
     * main screen loads both.
     */
    private static ActivityController<MainActivity> start(IptvStub iptv) throws Exception {
        try (PlaylistDatabase db = new PlaylistDatabase(RuntimeEnvironment.getApplication())) {
            db.refreshPlaylist(new Playlist("stub", "IPTV stub", 0, "m3u", iptv.url() + "/playlist.m3u",
                    iptv.url() + "/guide.xml", "", "", ""), false);
        }
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        settle(app);
        return app;
    }

    /** Backs out of the open dialogs, then recreates the activity. */
    private static MainActivity restart(ActivityController<MainActivity> app) throws Exception {
        // At most five windows are closed, one Back each and topmost first, until only the
        // activity's own window is left.
        for (int i = 0; i < 5 && Screen.windows().size() > 1; i++) {
            View top = Screen.windows().get(Screen.windows().size() - 1);
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            Screen.settle(200);
        }
        // Recreating rebuilds the activity, so every later check reads state reloaded from
        // storage.
        app.recreate();
        return settle(app);
    }

    /** Runs the main looper, with a second passing on its clock so delayed work (the guide of the shown rows) runs too. */
    private static MainActivity settle(ActivityController<MainActivity> app) throws Exception {
        Screen.settle(1000);
        // Advancing the looper's clock by a second runs work that was posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screen.settle(1000);
        return app.get();
    }

    /**
     * Searches only the rows laid out now. A missing row fails the test and lists the filtered
     * channel names.
     */
    private static ChannelRowView channelRow(MainActivity activity, String name) {
        for (int i = 0; i < activity.channelList.getChildCount(); i++) {
            ChannelRowView row = (ChannelRowView) activity.channelList.getChildAt(i);
            if (row.channel.name.equals(name)) return row;
        }
        throw new AssertionError("No row " + name + " in " + Screen.names(activity.filteredChannels));
    }

    /**
     * Finds the view showing the text, clicks it and lets the result settle.
     */
    private static void click(String text) throws Exception {
        Screen.showing(text).performClick();
        Screen.settle(500);
    }

    private static void longClick(String text) throws Exception {
        Screen.showing(text).performLongClick();
        Screen.settle(300);
    }

    /** The channels of one group of the stub's playlist, in the order saved in the database. */
    private static List<MediaItem> savedGroup(String group) {
        List<MediaItem> out = new ArrayList<>();
        try (PlaylistDatabase db = new PlaylistDatabase(RuntimeEnvironment.getApplication())) {
            // Stored rows carry the group name in url, and this filter matches on it.
            for (MediaItem item : db.loadAllChannels()) if (item.url.equals(group)) out.add(item);
        }
        return out;
    }
}

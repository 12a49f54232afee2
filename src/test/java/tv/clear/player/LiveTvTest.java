/*
 * Tests live TV end to end against an IptvStub server on a television-sized landscape screen.
 * start() saves the stub's M3U and guide as a playlist, launches MainActivity and returns it. The
 * tests then drive the main screen with clicks on channel rows (pick), key events (key) and menu
 * clicks by visible text (click). Success is judged by the paths the stub recorded in
 * iptv.requests, together with the activity's fields and the player's track selection parameters.
 * idle advances the paused main looper's clock, so retry and zap delays run without waiting in
 * real time.
 */
package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.IptvStub;

/**
 * Live TV from the start: the IPTV stand-in's M3U is saved as a playlist, MainActivity launches,
 * and channels are chosen on the main screen. There is no decoder here, so a channel plays when
 * the app's own player asks the stand-in for its stream and its states and errors reach the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveTvTest {
    /**
     * Set by start() and closed after each test.
     */
    private IptvStub iptv;

    @After
    public void stop() {
        // Still null when IptvStub.start() threw before the assignment.
        if (iptv != null) iptv.close();
    }

    @Test
    public void choosingAChannelPlaysItsStreamAndAgainOpensFullScreen() throws Exception {
        MainActivity main = start();
        pick(main, "News One");
        // The first OK on a channel row tunes it, shows the connecting status and points the
        // player's current media item at the stub's stream URL.
        assertEquals("Connecting to channel…", main.statusLabel.getText().toString());
        assertEquals(iptv.url() + "/live/demo/secret/101.ts",
                main.player.getCurrentMediaItem().localConfiguration.uri.toString());
        awaitRequest("/live/demo/secret/101.ts");
        // After the first OK guideVisible is still false; a second OK on the same, already playing
        // channel sets it.
        assertFalse(main.guideVisible);
        pick(main, "News One");
        assertTrue(main.guideVisible);
    }

    @Test
    public void zappingTunesTheNextChannelByArrowNumberAndLastChannel() throws Exception {
        MainActivity main = start();
        pick(main, "News One");
        pick(main, "News One");
        // The channel after the current one in the filtered list, wrapping at the end. For
        // example, with 5 channels and the current one at index 4, (4 + 1) % 5 gives index 0.
        MediaItem next = main.filteredChannels.get((main.filteredChannels.indexOf(main.currentChannel) + 1) % main.filteredChannels.size());
        key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        // The DPAD_DOWN zap only tunes after the clock moves on, so the channel is checked after
        // 400 ms.
        idle(400);
        assertEquals(next.name, main.currentChannel.name);
        awaitRequest("/live/demo/secret/" + streamId(next) + ".ts");
        // Clearing the list means the next awaitRequest for 101.ts can only pass on a fresh
        // request, not on the one made at the start.
        iptv.requests.clear();
        // DPAD_RIGHT returns to the previously watched channel.
        key(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("News One", main.currentChannel.name);
        awaitRequest("/live/demo/secret/101.ts");
        // Cinema Classics is the fifth channel of the provider's list.
        key(main, KeyEvent.KEYCODE_5);
        // A typed channel number is acted on only after a pause, so 1500 ms pass before the check.
        idle(1500);
        assertEquals("Cinema Classics", main.currentChannel.name);
        awaitRequest("/live/demo/secret/301.ts");
    }

    @Test
    public void anOfflineStreamIsRetriedFourTimesThenReported() throws Exception {
        MainActivity main = start();
        pick(main, "Offline Channel");
        List<String> shown = new ArrayList<>();
        String failed = "This stream is still unavailable. Choose Retry stream or another channel.";
        // Runs for at most 1000 × 500 ms of looper time and stops as soon as the final message
        // shows. Each distinct loading text is recorded once, in the order first seen, so the
        // asserts below can check that the first and fourth attempts were shown.
        for (int i = 0; i < 1000 && !failed.equals(main.loadingLabel.getText().toString()); i++) {
            idle(500);
            if (!shown.contains(main.loadingLabel.getText().toString())) shown.add(main.loadingLabel.getText().toString());
        }
        assertEquals(shown.toString(), failed, main.loadingLabel.getText().toString());
        assertTrue(shown.toString(), shown.contains("Reconnecting · attempt 1 of 4…"));
        assertTrue(shown.toString(), shown.contains("Reconnecting · attempt 4 of 4…"));
        // The first load and each of the four reconnects asked the provider for the stream.
        assertTrue(iptv.requests.toString(), Collections.frequency(iptv.requests, "/live/demo/secret/399.ts") >= 5);
        // Choosing the failed channel again starts it again.
        iptv.requests.clear();
        // Picking the channel again must produce a new request for its stream.
        pick(main, "Offline Channel");
        awaitRequest("/live/demo/secret/399.ts");
    }

    @Test
    public void backWalksFromThePlayerToTheGroupsAndTheNavRailBeforeLeaving() throws Exception {
        MainActivity main = start();
        pick(main, "News One");
        pick(main, "News One");
        // From full screen, the first BACK clears guideVisible and puts focus on the channel list.
        // The next BACK moves focus to the group list, and the third expands the nav rail and
        // focuses it. Only the fourth BACK finishes the activity.
        key(main, KeyEvent.KEYCODE_BACK);
        Screen.settle(100);
        assertFalse(main.guideVisible);
        assertTrue(main.channelList.hasFocus());
        key(main, KeyEvent.KEYCODE_BACK);
        Screen.settle(100);
        assertTrue(main.groupList.hasFocus());
        key(main, KeyEvent.KEYCODE_BACK);
        assertTrue(main.navExpanded && main.navRail.hasFocus());
        assertFalse(main.isFinishing());
        key(main, KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theOverlayShowsThePlayingChannelAndWholeButtonLabels() throws Exception {
        MainActivity main = start();
        pick(main, "News One");
        pick(main, "News One");
        // OK while a channel plays full screen shows the overlay with its name label and action
        // row.
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        Screen.settle(100);
        assertTrue(main.overlayNameLabel.isShown());
        assertEquals("News One", main.overlayNameLabel.getText().toString());
        // The first action button's label must have a height and end within the button, so its
        // text is not cut off at the bottom.
        IconLabelButton audio = (IconLabelButton) main.actionRow.getChildAt(0);
        assertTrue(audio.label.getHeight() > 0 && audio.label.getBottom() <= audio.getHeight());
    }

    @Test
    public void subtitlesSwitchedOffStayOffOnTheNextChannelUntilAutomaticKeepingTheAudioChoice() throws Exception {
        MainActivity main = start();
        pick(main, "News One");
        pick(main, "News One");
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        // Opens the Subtitles menu, chooses Subtitles off and closes the menu with BACK. This
        // disables the text track type in the player's parameters.
        click("Subtitles");
        click("Subtitles off");
        key(main, KeyEvent.KEYCODE_BACK);
        assertTrue(main.player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        // Zapping to the next channel must keep the text track type disabled.
        key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        idle(400);
        assertFalse("News One".equals(main.currentChannel.name));
        assertTrue(main.player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        // Automatic subtitles turns them back on and keeps an audio track the user chose.
        TrackGroup audio = new TrackGroup(new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).build());
        // Sets an override for an AAC audio group, standing for a user's audio choice. After
        // Automatic subtitles, text is re-enabled while this override is still in the parameters.
        main.player.setTrackSelectionParameters(main.player.getTrackSelectionParameters().buildUpon()
                .setOverrideForType(new TrackSelectionOverride(audio, 0)).build());
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        click("Subtitles");
        click("Automatic subtitles");
        assertFalse(main.player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertTrue(main.player.getTrackSelectionParameters().overrides.containsKey(audio));
    }

    @Test
    public void multiviewShowsTheProUpgradeSheet() throws Exception {
        MainActivity main = start();
        pick(main, "News One");
        pick(main, "News One");
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        // The Multiview button behind the Pro gate shows the upgrade sheet instead. No switcher is
        // created and the playing channel stays the same.
        click("Multiview");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Activate ViewGo Pro"));
        assertTrue(Screen.texts().toString(), Screen.texts().stream().anyMatch(text -> text.startsWith("Watch multiple channels together")));
        assertNull(main.channelSwitcher);
        assertEquals("News One", main.currentChannel.name);
    }

    /** Multiview from just behind the Pro gate, opened the way the overlay's Multiview button does. */
    @Test
    public void multiviewPlaysTwoChannelsWithSoundOnTheFocusedPane() throws Exception {
        MainActivity main = start();
        // Pane 0 starts on News One and the code below puts Sport Arena in pane 1. Both stream
        // paths must then reach the stub.
        MultiviewDialog multiview = new MultiviewDialog(main, main.prefs, main.channels, channel(main, "News One"),
                main.imageLoader, new ActivityCallback(main, 1));
        // The dialog is stored in the field that the gated Multiview test expects to stay null.
        main.channelSwitcher = multiview;
        multiview.show();
        multiview.playChannel(1, channel(main, "Sport Arena"));
        awaitRequest("/live/demo/secret/101.ts");
        awaitRequest("/live/demo/secret/201.ts");
        // Moving focus to a pane moves the sound to it; assertSoundOn checks both panes each time.
        multiview.paneLayouts[0].requestFocus();
        assertSoundOn(multiview, 0);
        multiview.paneLayouts[1].requestFocus();
        assertSoundOn(multiview, 1);
        assertEquals("Sport Arena  ·  Audio", multiview.titleViews[1].getText().toString());
        // Watch selected channel closes multiview and plays the pane with sound full screen.
        multiview.watchButton.performClick();
        Screen.settle(500);
        assertEquals("Sport Arena", main.currentChannel.name);
        assertTrue(main.guideVisible);
        // After Watch selected channel, the activity's own player plays the chosen channel and
        // pane 0's player has been released to null.
        assertTrue(main.player != null && multiview.players[0] == null);
    }

    /**
     * Expects the given pane at volume 1 with audio enabled, and the other pane (1 - pane, so only
     * panes 0 and 1) at volume 0 with the audio track type disabled.
     */
    private static void assertSoundOn(MultiviewDialog multiview, int pane) {
        assertEquals(1f, multiview.players[pane].getVolume(), 0f);
        assertFalse(multiview.players[pane].getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));
        assertEquals(0f, multiview.players[1 - pane].getVolume(), 0f);
        assertTrue(multiview.players[1 - pane].getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));
    }

    /** Saves the stand-in's M3U as a playlist, the way Launch does, and starts the app. */
    private MainActivity start() throws Exception {
        // Takes the instrumentation out of touch mode, as with a TV remote, so key presses move
        // focus and the hasFocus checks hold.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        iptv = IptvStub.start();
        // The database is closed before the activity starts, so the activity reads the saved
        // playlist itself.
        try (PlaylistDatabase db = new PlaylistDatabase(RuntimeEnvironment.getApplication())) {
            db.refreshPlaylist(new Playlist("stub", "IPTV stub", 0, "m3u", iptv.url() + "/playlist.m3u",
                    iptv.url() + "/guide.xml", "", "", ""), false);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(1500);
        return main;
    }

    private static MediaItem channel(MainActivity main, String name) {
        // Searches all channels, not just the filtered list, and fails with the missing name.
        for (MediaItem item : main.channels) if (item.name.equals(name)) return item;
        throw new AssertionError(name);
    }

    private static String streamId(MediaItem channel) {
        // Keeps the digits just before a trailing ".ts": a thumb ending "/201.ts" gives "201". If
        // there is no match, replaceAll returns the thumb unchanged.
        return channel.thumb.replaceAll(".*/(\\d+)\\.ts$", "$1");
    }

    /** OK on the channel's row of the main screen's channel list. */
    private static void pick(MainActivity main, String name) throws Exception {
        // RecyclerView binds only rows near the screen, so the row is scrolled into view and laid
        // out before its view holder is looked up. findViewHolderForAdapterPosition returns null
        // for an unbound row.
        int row = main.filteredChannels.indexOf(channel(main, name));
        main.channelList.scrollToPosition(row);
        Screen.settle(100);
        main.channelList.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** Waits up to 10 s for the app to ask the stand-in for the given path. */
    private void awaitRequest(String path) throws Exception {
        // Polls 100 times 100 ms. On failure the message lists every path the stub was asked for.
        for (int i = 0; i < 100 && !iptv.requests.contains(path); i++) Screen.settle(100);
        assertTrue(iptv.requests.toString(), iptv.requests.contains(path));
    }

    private static void key(MainActivity main, int code) {
        // Sends both down and up so handlers that act on either edge of the key see it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Lets the app's clock run on by the given time while the player's thread works. */
    private static void idle(long millis) throws Exception {
        // Runs every main-looper task due within the time, then lets other work settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Screen.settle(60);
    }

    /** Clicks the shown view with the given text, or its nearest clickable parent. */
    private static void click(String text) throws Exception {
        for (View root : Screen.windows()) {
            View found = find(root, text);
            while (found != null && !found.isClickable() && found.getParent() instanceof View) found = (View) found.getParent();
            if (found != null) {
                found.performClick();
                Screen.settle(200);
                return;
            }
        }
        throw new AssertionError(text + " not in " + Screen.texts());
    }

    private static View find(View view, String text) {
        // Views that are not VISIBLE are skipped with their whole subtree, so hidden menus or
        // labels never match.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

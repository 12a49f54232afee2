/*
 * Robolectric tests of the channel search dialog: a typed query filters channels after a short
 * delay, a submitted query is saved to a history shown as chips, the voice button asks for the
 * microphone before listening, and the matching rules are checked on a built list. Tests start
 * either from the stub IPTV server's playlist saved in PlaylistDatabase before MainActivity is
 * built, or from an app with no playlist. The helpers click views by their visible text and move
 * the main looper's clock so posted work runs before each assertion.
 */
package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.inputmethod.EditorInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.IptvStub;

@RunWith(RobolectricTestRunner.class)
public class ChannelSearchTest {

    @Test
    public void searchFindsAChannelByPartOfItsName() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            MainActivity activity = start(iptv);
            click("Search");
            StatusDialog search = activity.searchDialog;
            search.queryInput.setText("aren");
            // Results are asserted only after 200 ms on the looper's clock, since the filter runs
            // from a delayed post; without it the list still holds the previous results.
            later(200);
            assertEquals(List.of("Sport Arena"), Screen.names(search.results));
            assertTrue(Screen.texts().toString(), Screen.texts().contains("1 channel"));
            // An empty query lists no channels in the search and asks for one; the main list,
            // which has no search text, keeps every channel.
            search.queryInput.setText("");
            later(200);
            assertTrue(search.results.isEmpty());
            assertTrue(Screen.texts().contains("Find a channel by name, group or playlist"));
            click("Back");
            assertFalse(search.isShowing());
            // Six is every channel of the stub playlist, so clearing the search leaves the browse
            // list unfiltered.
            assertEquals(6, activity.filteredChannels.size());
        }
    }

    @Test
    public void committedSearchIsKeptAndItsChipRunsItAgain() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            MainActivity activity = start(iptv);
            click("Search");
            activity.searchDialog.queryInput.setText("news");
            // The search action on the keyboard commits the query, which puts "news" into the
            // history that the reopened dialog shows as a chip.
            activity.searchDialog.queryInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            click("Back");
            click("Search");
            StatusDialog search = activity.searchDialog;
            assertTrue(Screen.texts().toString(), Screen.texts().contains("Recent searches"));
            click("news");
            assertEquals("news", search.queryInput.getText().toString());
            assertEquals(List.of("News One", "World News 24"), Screen.names(search.results));
            // A result row is clicked by its description (name, playlist title, group); choosing
            // it closes the dialog and tunes that channel.
            click("World News 24, IPTV stub, News");
            assertFalse(search.isShowing());
            assertEquals("World News 24", activity.currentChannel.name);
        }
    }

    @Test
    public void historyKeepsTheTenNewestSearchesOnce() throws Exception {
        MainActivity activity = emptyApp();
        activity.openSearch();
        StatusDialog search = activity.searchDialog;
        for (int i = 1; i <= 11; i++) search.addToHistory("term " + i);
        search.addToHistory("term 5");
        search.addToHistory("");
        // Worked case: eleven terms keep only the ten newest ("term 1" drops out), re-adding "term
        // 5" moves it to the front instead of duplicating it, and the empty term is not stored.
        assertEquals(List.of("term 5", "term 11", "term 10", "term 9", "term 8", "term 7", "term 6", "term 4",
                "term 3", "term 2"), search.history);
        activity.openSearch();
        // A newly opened dialog gets the same history, so it outlives the dialog; "Clear" empties
        // it for the next opening.
        assertEquals(search.history, activity.searchDialog.history);
        click("Clear");
        activity.openSearch();
        assertTrue(activity.searchDialog.history.isEmpty());
    }

    @Test
    public void voiceButtonAsksForTheMicrophoneAndSaysRecognitionIsUnavailableAndAHeardQueryIsSearched() throws Exception {
        MainActivity activity = emptyApp();
        activity.openSearch();
        click("Voice search");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(asked.requestedPermissions));
        // The denial is fed back with the request's own code, so the activity can match it to the
        // voice request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Screen.texts().contains("Microphone access is needed for voice search. You can still use the keyboard."));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission granted, the second press goes past the request; here the test
        // expects the unavailable message.
        click("Voice search");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Voice search isn't available on this device. Use the keyboard."));
        assertEquals("Voice search", activity.searchDialog.voiceButton.getText().toString());
        // What a recogniser hears is searched as if typed and submitted.
        Bundle heard = new Bundle();
        // The heard text has surrounding spaces; the assertions show it is trimmed before being
        // searched and saved to history.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(" news ")));
        new VoiceSearchListener(activity, activity.searchDialog).onResults(heard);
        assertEquals("news", activity.searchDialog.queryInput.getText().toString());
        assertEquals(List.of("news"), activity.searchDialog.history);
    }

    @Test
    public void everyWordMustMatchAndHiddenChannelsAreNeverFound() throws Exception {
        MainActivity activity = emptyApp();
        ArrayList<MediaItem> channels = new ArrayList<>();
        // 250 matching channels exceed the 100 shown, so the status must name the total.
        for (int i = 0; i < 250; i++) channels.add(channel("Kids " + i, "Cartoons", false, false));
        channels.add(channel("Sp\u00f3rt Arena", "Sport", false, false));
        channels.add(channel("Sport Arena 2", "Sport", true, false));
        channels.add(channel("Sport Arena 3", "Sport", false, true));
        // The dialog is built over this list, not the activity's channels, so only these channels
        // can match.
        StatusDialog search = new StatusDialog(activity, activity.prefs, channels, activity.imageLoader,
                new MainActivityCallback(activity, 0), null);
        // Words match in any order, across the name, the group and the playlist, whatever the
        // case or accents; a hidden group or a hidden channel is left out.
        search.queryInput.setText("SPORT arena");
        // applyFilter is called directly, so no looper time is needed before checking.
        search.applyFilter(false);
        assertEquals(List.of("Sp\u00f3rt Arena"), Screen.names(search.results));
        search.queryInput.setText("arena cartoons");
        search.applyFilter(false);
        // No channel has both words, since every word must match somewhere.
        assertTrue(search.results.isEmpty());
        assertEquals("No channels found", search.statusText.getText().toString());
        search.queryInput.setText("cartoons");
        search.applyFilter(false);
        assertEquals(100, search.results.size());
        assertEquals("250 channels \u00b7 showing the first 100", search.statusText.getText().toString());
    }

    private static MediaItem channel(String name, String group, boolean hiddenGroup, boolean hiddenChannel) {
        MediaItem item = new MediaItem(name, name, group, "", "http://127.0.0.1:9/" + name, "", "", 0);
        // The hidden flag marks the channel's group as hidden and selected marks the channel
        // itself hidden, as the search expects them.
        item.hidden = hiddenGroup;
        item.selected = hiddenChannel;
        return item;
    }

    /** Lets the given time pass on the main looper's clock, so delayed posts run. */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The app started with no playlist, once its start has settled. */
    private static MainActivity emptyApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(1000);
        return activity;
    }

    private static MainActivity start(IptvStub iptv) throws Exception {
        // The playlist is saved and the database closed before the activity is built, so the app
        // loads it on start.
        try (PlaylistDatabase db = new PlaylistDatabase(RuntimeEnvironment.getApplication())) {
            db.refreshPlaylist(new Playlist("stub", "IPTV stub", 0, "m3u", iptv.url() + "/playlist.m3u",
                    iptv.url() + "/guide.xml", "", "", ""), false);
        }
        return emptyApp();
    }

    /** Clicks the view showing the given text or description, in the topmost window that has one. */
    private static void click(String text) throws Exception {
        Screen.showing(text).performClick();
        // Each click is followed by 300 ms of settling so the window it opens or closes is in
        // place.
        Screen.settle(300);
    }
}

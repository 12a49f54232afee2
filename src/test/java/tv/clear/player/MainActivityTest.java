/*
 * Tests MainActivity start-up on a television-sized landscape screen, with and without a saved
 * playlist. The first test writes a parsed two-channel M3U straight into PlaylistDatabase and
 * checks that both channels appear as rows. It also checks that the loading label is shown and
 * does not overlap the channel list on screen. The second test saves nothing and expects the setup
 * entry "Add playlist".
 */
package tv.clear.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class MainActivityTest {

    @Test
    public void startShowsTheSavedPlaylistsChannels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two channels in different groups. Their stream URLs point to a local port, and no
        // request to them is checked here.
        String m3u = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Harbour News\nhttp://127.0.0.1:9/a.ts\n"
                + "#EXTINF:-1 group-title=\"Sport\",Coastal Sport\nhttp://127.0.0.1:9/b.ts\n";
        try (PlaylistDatabase db = new PlaylistDatabase(app)) {
            // The M3U is parsed against the playlist's own URL and stored as that playlist's
            // channels before the activity starts.
            db.replacePlaylistChannels(
                new Playlist("home", "Home", 0, "m3u", "http://127.0.0.1:9/list.m3u", "", "", "", ""),
                PlaylistParser.parse(new InputStreamReader(new ByteArrayInputStream(
                        m3u.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8),
                        URI.create("http://127.0.0.1:9/list.m3u")), false);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(1500);
        List<String> shown = new ArrayList<>();
        // Only rows that are laid out are children of the list. containsAll lets other rows be
        // there too.
        for (int i = 0; i < activity.channelList.getChildCount(); i++) {
            shown.add(((ChannelRowView) activity.channelList.getChildAt(i)).channel.name);
        }
        assertTrue(shown.toString(), shown.containsAll(List.of("Harbour News", "Coastal Sport")));
        // The preview hint shows in the preview box, clear of the channel rows.
        assertTrue(activity.loadingLabel.isShown());
        // Rect.intersects needs a positive overlap on both axes, so rectangles that only share an
        // edge pass.
        assertFalse(Rect.intersects(onScreen(activity.loadingLabel), onScreen(activity.channelList)));
    }

    /**
     * Builds the view's screen rectangle from its on-screen position plus its width and height.
     */
    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void startWithoutPlaylistOffersSetup() throws Exception {
        // No playlist is saved in this test, so the activity starts without channels.
        Robolectric.buildActivity(MainActivity.class).setup();
        Screen.settle(1500);
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Add playlist"));
    }
}

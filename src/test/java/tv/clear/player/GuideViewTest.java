package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.format.DateFormat;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.IptvStub;

/**
 * Job 12: the guide and the now/next of the stub's channels from its XMLTV guide, and a playlist
 * time offset moving them. The stub's guide is relayed unchanged from one download, so the test
 * reads the very file the app imports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class GuideViewTest {

    @Test
    public void guideShowsEachChannelsProgrammesAndTheHeaderItsNowAndNext() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            String xml = fetch(iptv.url() + "/guide.xml");
            HttpServer relay = relay(xml);
            try {
                MainActivity activity = startWithGuide(iptv, relay);
                MediaItem news = channel(activity, "News One");
                activity.tuneChannel(news, false);
                focusRow(activity, "News One");
                assertTrue(Screen.texts().toString(), Screen.texts().containsAll(nowNext(xml, "News One", 0)));
                // Full screen, OK: the overlay shows the time and the playing channel's now and next.
                activity.tuneChannel(news, true);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
                assertTrue(Screen.texts().toString(), Screen.texts().containsAll(nowNext(xml, "News One", 0)));
                assertTrue(Screen.texts().toString(), Screen.texts().contains(DateFormat.format("EEE, h:mm a", new Date()).toString()));
                ChannelGuideDialog guide = openGuide(activity, news);
                assertEquals(expected(xml, guide.clock.windowStart, 0), shown(guide));
            } finally {
                relay.stop(0);
            }
        }
    }

    @Test
    public void playlistOffsetOfSixtyMinutesMovesTheGuideAndNowNext() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            String xml = fetch(iptv.url() + "/guide.xml");
            HttpServer relay = relay(xml);
            try {
                MainActivity activity = startWithGuide(iptv, relay);
                activity.tuneChannel(channel(activity, "News One"), false);
                focusRow(activity, "News One");
                activity.showChannelOrganizer();
                Screen.settleWithClock(500);
                Screen.clickFirstLine("IPTV stub");
                Screen.clickFirstLine("Playlist time offset · +00:00");
                assertTrue(Screen.texts().toString(), Screen.texts().contains("Activate ViewGo Pro"));
                // Just behind the Pro gate: what ActivityCallback 2 runs once Pro is active.
                activity.backgroundExecutor.execute(new ActionTask(activity, activity.playlistSources.get(0), 0));
                Screen.settleWithClock(500);
                Screen.clickFirstLine("+ 60 min");
                assertTrue(Screen.texts().toString(), Screen.texts().contains("+01:00"));
                Screen.clickFirstLine("Save");
                Screen.settleWithClock(1500);
                assertTrue(Screen.texts().toString(), Screen.texts().containsAll(nowNext(xml, "News One", 60)));
                ChannelGuideDialog guide = openGuide(activity, channel(activity, "News One"));
                assertEquals(expected(xml, guide.clock.windowStart, 60), shown(guide));
                // The app takes the next change too.
                activity.backgroundExecutor.execute(new ActionTask(activity, activity.playlistSources.get(0), 0));
                Screen.settleWithClock(500);
                Screen.clickFirstLine("Reset to zero");
                Screen.clickFirstLine("Save");
                Screen.settleWithClock(1000);
                assertEquals(0, activity.playlistDb.getGuideOffset("stub"));
            } finally {
                relay.stop(0);
            }
        }
    }

    /**
     * Saves the stub's M3U as a playlist whose guide is the relayed file, keeps a day of past
     * guide (a user's retention setting), starts the app and updates the guide as its playlist
     * menu does.
     */
    private static MainActivity startWithGuide(IptvStub iptv, HttpServer relay) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("library", 0).edit().putInt("guide_days_", 1).commit();
        try (PlaylistDatabase db = new PlaylistDatabase(RuntimeEnvironment.getApplication())) {
            db.refreshPlaylist(new Playlist("stub", "IPTV stub", 0, "m3u", iptv.url() + "/playlist.m3u",
                    "http://127.0.0.1:" + relay.getAddress().getPort() + "/guide.xml", "", "", ""), false);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settleWithClock(1500);
        activity.refreshGuideFor(activity.playlistSources.get(0));
        settleUntilUpdated(activity);
        return activity;
    }

    /** Plays the channel full screen and opens the guide from the overlay on all its playlist's groups. */
    private static ChannelGuideDialog openGuide(MainActivity activity, MediaItem channel) throws Exception {
        activity.tuneChannel(channel, true);
        activity.showOverlay(false);
        Screen.clickFirstLine("Guide");
        Screen.clickFirstLine("Groups");
        Screen.clickFirstLine("IPTV stub");
        Screen.settleWithClock(1000);
        return (ChannelGuideDialog) activity.channelSheet;
    }

    /** Each guide row's channel and the programme cells it draws. */
    private static Map<String, List<String>> shown(ChannelGuideDialog guide) {
        Map<String, List<String>> rows = new TreeMap<>();
        for (Object item : guide.channelList.rows) {
            LogoOverlay row = (LogoOverlay) item;
            if (!row.bound) continue;
            row.view.draw(new Canvas(Bitmap.createBitmap(row.view.getWidth(), row.view.getHeight(), Bitmap.Config.ARGB_8888)));
            List<String> cells = new ArrayList<>();
            for (RenderParams cell : row.view.cells) {
                cells.add(cell.renderer.title + " " + cell.renderer.startTime + "-" + cell.renderer.endTime);
            }
            rows.put(row.channel.name, cells);
        }
        return rows;
    }

    /** The stub's channels with the guide's programmes, moved by shift minutes, that overlap the two-hour window. */
    private static Map<String, List<String>> expected(String xml, long windowStart, int shift) {
        Map<String, List<String>> rows = new TreeMap<>();
        rows.put("Offline Channel", new ArrayList<>());
        for (String[] show : programmes(xml)) {
            long start = time(show[1]) + shift * 60_000L, end = time(show[2]) + shift * 60_000L;
            List<String> cells = rows.computeIfAbsent(show[0], name -> new ArrayList<>());
            if (end > windowStart && start < windowStart + 7_200_000L) cells.add(show[3] + " " + start + "-" + end);
        }
        return rows;
    }

    /** The now and next lines of the channel, with its programmes moved by shift minutes. */
    private static List<String> nowNext(String xml, String name, int shift) {
        long now = System.currentTimeMillis(), moved = shift * 60_000L;
        List<String[]> shows = new ArrayList<>();
        for (String[] show : programmes(xml)) if (show[0].equals(name)) shows.add(show);
        for (int i = 0; i < shows.size() - 1; i++) {
            String[] show = shows.get(i), next = shows.get(i + 1);
            if (time(show[1]) + moved <= now && now < time(show[2]) + moved) {
                return List.of(AppUtils.formatTimeRange(time(show[1]) + moved, time(show[2]) + moved) + "  " + show[3],
                        "Next · " + DateFormat.format("h:mm a", time(next[1]) + moved) + "  " + next[3]);
            }
        }
        throw new AssertionError("No programme of " + name + " now");
    }

    /** Channel name, start, stop and title of every programme of the guide, in file order. */
    private static List<String[]> programmes(String guide) {
        Map<String, String> names = new TreeMap<>();
        for (Matcher m = Pattern.compile("<channel id=\"([^\"]+)\"><display-name>([^<]+)<").matcher(guide); m.find(); ) {
            names.put(m.group(1), m.group(2));
        }
        List<String[]> shows = new ArrayList<>();
        for (Matcher m = Pattern.compile("<programme start=\"([^\"]+)\" stop=\"([^\"]+)\" channel=\"([^\"]+)\"><title>([^<]+)<")
                .matcher(guide); m.find(); ) {
            shows.add(new String[]{names.get(m.group(3)), m.group(1), m.group(2), m.group(4)});
        }
        return shows;
    }

    private static long time(String xmltv) {
        return ZonedDateTime.parse(xmltv, DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z")).toInstant().toEpochMilli();
    }

    /** Moves the D-pad focus to the channel's row of the browse screen, whose header then shows it. */
    private static void focusRow(MainActivity activity, String name) throws InterruptedException {
        for (int i = 0; i < activity.channelList.getChildCount(); i++) {
            ChannelRowView row = (ChannelRowView) activity.channelList.getChildAt(i);
            if (row.channel.name.equals(name)) row.requestFocus();
        }
        Screen.settleWithClock(500);
    }

    private static MediaItem channel(MainActivity activity, String name) {
        for (MediaItem item : activity.channels) if (item.name.equals(name)) return item;
        throw new AssertionError(name);
    }

    /** Serves one body for every path on loopback. */
    private static HttpServer relay(String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        return server;
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Settles until the playlist's guide update has ended (20 s at most), then a second more for what follows it. */
    private static void settleUntilUpdated(MainActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (activity.guideUpdater.getState("stub").isPending() && System.currentTimeMillis() < end) Screen.settleWithClock(100);
        Screen.settleWithClock(1000);
    }
}

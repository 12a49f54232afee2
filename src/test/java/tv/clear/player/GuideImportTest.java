/*
 * Robolectric tests of importing a playlist's XMLTV guide: the check that runs a minute after
 * start, the organizer panel's status and coverage, a broken download that keeps the saved guide,
 * the parsing of XMLTV times, and importXmltvGuide's rules for open, past and far programmes. The
 * screen tests save the stub's M3U with a chosen guide URL, build MainActivity, then poll the
 * guide updater's state for the "stub" playlist until it is no longer pending. The broken-download
 * test serves the guide from a loopback HttpServer whose body an AtomicReference swaps between two
 * refreshes, so the same app sees a good file and then a cut one.
 */
package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.IptvStub;

/** Job 11: the XMLTV import of a playlist's guide, its status and coverage, and its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class GuideImportTest {

    @Test
    public void startImportsTheGuideAndThePanelShowsStatusAndCoverage() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            MainActivity activity = start(iptv, iptv.url() + "/guide.xml");
            // A one-element array, because the loop's lambda below can only read an effectively
            // final variable.
            long[] lastEnd = {0};
            // Scans every stop attribute of the served file; the latest one is the end the panel
            // should report.
            for (Matcher m = Pattern.compile("stop=\"([^\"]+)\"").matcher(fetch(iptv.url() + "/guide.xml")); m.find(); ) {
                lastEnd[0] = Math.max(lastEnd[0], ZonedDateTime.parse(m.group(1),
                        DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z")).toInstant().toEpochMilli());
            }
            // The guide check runs a minute after the start; the stub's guide was never imported.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            settleUntilUpdated(activity);
            activity.showChannelOrganizer();
            Screen.settleWithClock(500);
            // The playlist row shows its name, a line break, then "Guide updated · " and a time.
            assertTrue(Screen.texts().toString(), Screen.texts().stream().anyMatch(text -> text.startsWith("IPTV stub\nGuide updated · ")));
            Screen.clickFirstLine("IPTV stub");
            List<String> shown = Screen.texts();
            assertTrue(shown.toString(), shown.containsAll(List.of("Guide updated",
                    "6 channels\n5 with saved guide · 5 with a current programme")));
            assertTrue(shown.toString(), shown.stream().anyMatch(text ->
                    text.endsWith("\nGuide extends to: " + GuideManagementDialog.formatTime(lastEnd[0]))));
        }
    }

    @Test
    public void malformedGuideShowsTheErrorAndKeepsTheSavedGuide() throws Exception {
        // The handler runs on the server's thread, so the body lives in an AtomicReference the
        // test can replace between refreshes.
        AtomicReference<String> served = new AtomicReference<>();
        // Port 0 lets the system pick a free loopback port, read back below for the guide URL.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", exchange -> {
            byte[] body = served.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        relay.start();
        try (IptvStub iptv = IptvStub.start()) {
            served.set(fetch(iptv.url() + "/guide.xml"));
            MainActivity activity = start(iptv, "http://127.0.0.1:" + relay.getAddress().getPort() + "/guide.xml");
            activity.showChannelOrganizer();
            Screen.settleWithClock(500);
            Screen.clickFirstLine("IPTV stub");
            Screen.clickFirstLine("Refresh guide");
            settleUntilUpdated(activity);
            assertTrue(Screen.texts().toString(), Screen.texts().contains("Guide updated"));
            // Snapshot of the programmes after the good import, compared with the rows after the
            // failed one.
            List<String> saved = programmes(activity);
            // Cut inside a programme element, as an interrupted download leaves the file.
            served.set(served.get().substring(0, served.get().indexOf("<programme", served.get().length() / 2) + 12));
            Screen.clickFirstLine("Refresh guide");
            settleUntilUpdated(activity);
            assertTrue(Screen.texts().toString(), Screen.texts().contains(
                    "Update failed · Retry available\nThe server returned an invalid XMLTV guide."));
            assertEquals("The server returned an invalid XMLTV guide.", activity.statusLabel.getText().toString());
            // The failed import leaves every saved row unchanged.
            assertEquals(saved, programmes(activity));
        } finally {
            // Stopped in finally so the server's thread ends even when an assertion fails.
            relay.stop(0);
        }
    }

    @Test
    public void xmltvTimesReadTheirOffsets() {
        // Local 21:30 at +0100 is 20:30 UTC.
        assertEquals(Instant.parse("2026-12-16T20:30:00Z").toEpochMilli(), AppUtils.parseXmltvTime("20261216213000 +0100"));
        // Surrounding spaces are trimmed; 21:30 at -0530 is 03:00 UTC the next day.
        assertEquals(Instant.parse("2026-12-17T03:00:00Z").toEpochMilli(), AppUtils.parseXmltvTime(" 20261216213000 -0530 "));
        assertEquals(Instant.parse("2026-12-16T21:30:00Z").toEpochMilli(), AppUtils.parseXmltvTime("20261216213000"));
        // A bare time and one marked GMT both read as UTC.
        assertEquals(Instant.parse("2026-12-16T21:30:00Z").toEpochMilli(), AppUtils.parseXmltvTime("20261216213000 GMT"));
        // Twelve digits lack seconds; 21:30 at +0930 is 12:00 UTC.
        assertEquals(Instant.parse("2026-12-16T12:00:00Z").toEpochMilli(), AppUtils.parseXmltvTime("202612162130 +0930"));
        assertEquals(Instant.parse("2026-12-16T21:00:00Z").toEpochMilli(), AppUtils.parseXmltvTime("2026121621 UTC"));
        // A date alone is midnight UTC.
        assertEquals(Instant.parse("2026-12-16T00:00:00Z").toEpochMilli(), AppUtils.parseXmltvTime("20261216"));
        // Thirteen digits fit no accepted length and are rejected before any date is built.
        assertThrows(IllegalArgumentException.class, () -> AppUtils.parseXmltvTime("2026121621300"));
        assertThrows(IllegalArgumentException.class, () -> AppUtils.parseXmltvTime(null));
        // An offset of +2500 and a month of 13 are out of range and fail as DateTimeException.
        assertThrows(DateTimeException.class, () -> AppUtils.parseXmltvTime("20261216213000 +2500"));
        assertThrows(DateTimeException.class, () -> AppUtils.parseXmltvTime("20261332213000"));
    }

    @Test
    public void openProgrammesEndAtTheNextStartAndPastOrFarOnesAreSkipped() throws Exception {
        String xml = "<?xml version=\"1.0\"?><tv>"
                + "<programme start=\"20261216100000 +0000\" channel=\"a\"><title>Open</title></programme>"
                + "<programme start=\"20261216080000 +0000\" stop=\"20261216090000 +0000\" channel=\"b\"><title>Past</title></programme>"
                + "<programme start=\"20261216103000 +0000\" stop=\"20261216113000 +0000\" channel=\"b\"><title>First</title><title>Second</title></programme>"
                + "<programme start=\"20261216110000 +0000\" stop=\"20261216120000 +0000\" channel=\"a\"><title>Next</title></programme>"
                + "<programme start=\"20261219100000 +0000\" stop=\"20261219110000 +0000\" channel=\"b\"><title>Far</title></programme>"
                + "<programme start=\"noon\" stop=\"20261216130000 +0000\" channel=\"b\"><title>Broken start</title></programme>"
                + "<programme start=\"20261216130000 +0000\" channel=\"c\"><title>Late open</title></programme>"
                + "<programme start=\"20261216120000 +0000\" stop=\"20261216130000 +0000\" channel=\"c\"><title>Earlier</title></programme>"
                + "<programme start=\"20261216120000 +0000\" channel=\"a\"><title>Last open</title></programme>"
                + "</tv>";
        // Now is 10:30 UTC and the window runs 48 hours (172,800,000 ms) from it.
        long now = AppUtils.parseXmltvTime("20261216103000");
        try (PlaylistDatabase db = new PlaylistDatabase(RuntimeEnvironment.getApplication())) {
            SQLiteDatabase database = db.getWritableDatabase();
            // Worked case: "Open" ends at channel a's next start, 11:00; "Past" ended before now;
            // "First" keeps its first title; "Far" starts after the window; "Broken start" has an
            // unreadable start; "Late open" and "Last open" have no later start on their channel
            // to end them, so four rows remain.
            int count = AppUtils.importXmltvGuide(
                    new BufferedInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))),
                    now, now + 172_800_000L,
                    new GuideImportState(now, new long[1], "p",
                            database.compileStatement("INSERT INTO programmes VALUES(?,?,?,?)"), new HashSet<>(),
                            database.compileStatement("INSERT OR IGNORE INTO guide_ownership VALUES(?,?)"), new long[1], null),
                    new PreparedQuery(database.compileStatement("INSERT OR IGNORE INTO guide_channels VALUES(?,?,?)"), "p"));
            List<String> rows = new ArrayList<>();
            // Ordered by start, then guide id, so the list compares in a fixed order; ids carry
            // the "p" playlist prefix.
            try (Cursor cursor = database.rawQuery("SELECT guide_id,start,end,title FROM programmes ORDER BY start,guide_id", null)) {
                while (cursor.moveToNext()) {
                    rows.add(cursor.getString(0) + " " + Instant.ofEpochMilli(cursor.getLong(1)) + " "
                            + Instant.ofEpochMilli(cursor.getLong(2)) + " " + cursor.getString(3));
                }
            }
            assertEquals(List.of("p::a 2026-12-16T10:00:00Z 2026-12-16T11:00:00Z Open",
                    "p::b 2026-12-16T10:30:00Z 2026-12-16T11:30:00Z First",
                    "p::a 2026-12-16T11:00:00Z 2026-12-16T12:00:00Z Next",
                    "p::c 2026-12-16T12:00:00Z 2026-12-16T13:00:00Z Earlier"), rows);
            assertEquals(4, count);
        }
    }

    /** Saves the stub's M3U as a playlist with the given guide URL, as Launch does, and starts the app. */
    private static MainActivity start(IptvStub iptv, String guideUrl) throws Exception {
        try (PlaylistDatabase db = new PlaylistDatabase(RuntimeEnvironment.getApplication())) {
            db.refreshPlaylist(new Playlist("stub", "IPTV stub", 0, "m3u", iptv.url() + "/playlist.m3u",
                    guideUrl, "", "", ""), false);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settleWithClock(1500);
        return activity;
    }

    /** Settles until the playlist's guide update has ended (20 s at most), then a second more for what follows it. */
    private static void settleUntilUpdated(MainActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (activity.guideUpdater.getState("stub").isPending() && System.currentTimeMillis() < end) Screen.settleWithClock(100);
        Screen.settleWithClock(1000);
    }

    private static List<String> programmes(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = activity.playlistDb.getReadableDatabase().rawQuery(
                "SELECT guide_id,start,end,title FROM programmes ORDER BY guide_id,start", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getLong(1) + " " + cursor.getLong(2) + " " + cursor.getString(3));
            }
        }
        // More than 50 rows shows the good import stored the guide, so the later equality check is
        // not comparing two empty lists.
        assertTrue(rows.size() > 50);
        return rows;
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole body and decodes it as UTF-8, as the guide file is written.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

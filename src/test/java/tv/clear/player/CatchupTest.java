/*
 * Robolectric tests of catch-up playback against a local IPTV stub. A past programme is turned
 * away without Pro. The archive player asks for timeshift paths whose length and start follow each
 * seek, and a stopped programme comes back from the watch database at its saved minute. An Xtream
 * account's archive days reach the guide, and AppUtils.buildCatchupUrl turns each catch-up type's
 * channel fields into a URL or refuses them. Each screen test saves a playlist through
 * PlaylistDatabase before MainActivity starts, and open() slips an archive past the Pro gate so
 * that the player can run.
 */
package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import androidx.media3.common.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.IptvStub;

@RunWith(RobolectricTestRunner.class)
public class CatchupTest {
    /** Two hours ago on a whole minute: a programme there is inside News One's three archive days. */
    static final long START = System.currentTimeMillis() / 60000 * 60000 - 7200000L;

    /**
     * Selecting a past programme must show the Pro offer and start no activity. A player built
     * directly with kind "archive" must already be finishing after onCreate.
     */
    @Test
    public void pastProgrammeIsBehindTheProGate() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            MainActivity main = start(new Playlist("stub", "IPTV stub", 0, "m3u", iptv.url() + "/playlist.m3u", "", "", "", ""));
            MainActivity.onProgrammeSelected(main, channel("stub", "News One"), new Programme(START, START + 1800000L, "World Report"));
            Screen.settle(300);
            String shown = Screen.texts().toString();
            assertTrue(shown, shown.contains("Revisit programmes on channels that support catch-up.") && shown.contains("Activate ViewGo Pro"));
            assertNull(shadowOf(main).getNextStartedActivity());
            // The player itself closes an archive it is handed without Pro.
            Intent archive = new Intent(main, ArchivePlayerActivity.class).putExtra("kind", "archive");
            assertTrue(Robolectric.buildActivity(ArchivePlayerActivity.class, archive).create().get().isFinishing());
        }
    }

    @Test
    public void pastProgrammePlaysFromTheArchiveSeeksAndResumes() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            MainActivity main = start(new Playlist("stub", "IPTV stub", 0, "m3u", iptv.url() + "/playlist.m3u", "", "", "", ""));
            MediaItem2 programme = MediaItem2.fromArchive(channel("stub", "News One"), new Programme(START, START + 1800000L, "World Report"));
            ActivityController<ArchivePlayerActivity> player = open(main, programme);
            // A programme of 1800000 ms is asked for as 30 minutes, starting at START's minute.
            assertRequested(iptv, "/timeshift/demo/secret/30/" + utc(START) + "/101.ts");
            // Fast forward moves the request one minute on: 29 minutes remain, starting at START +
            // 60000.
            player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
            assertRequested(iptv, "/timeshift/demo/secret/29/" + utc(START + 60000) + "/101.ts");
            // The player is paused and stopped only once it is ready at the new position. The row
            // read back below must hold at least the 60000 ms that were skipped.
            settleUntil(() -> player.get().player.getPlaybackState() == Player.STATE_READY);
            player.pause().stop();
            Screen.settle(500);
            // The Recordings screen's Options open Continue watching, where Resume is behind the Pro gate.
            for (View nav : main.navButtonList) if (((String[]) nav.getTag())[1].equals("Recordings")) nav.performClick();
            Screen.settle(1000);
            Screen.clickFirstLine("Options");
            Screen.clickFirstLine("Continue watching");
            Screen.settle(1000);
            assertTrue(Screen.texts().toString(), Screen.texts().containsAll(List.of("World Report", "Resume", "Remove from Continue watching")));
            // Resume is pressed without Pro, so the gate's text must appear instead of playback.
            Screen.clickFirstLine("Resume");
            assertTrue(Screen.texts().toString(), Screen.texts().stream().anyMatch(text -> text.startsWith("Revisit programmes on channels")));
            // From just behind the gate, the saved row opens at its position.
            MediaItem2 saved;
            try (WatchDatabase db = new WatchDatabase(main)) {
                saved = db.getResumeById(programme.id);
            }
            assertTrue(String.valueOf(saved), saved != null && saved.watchedMs >= 60000);
            // Clearing the stub's log means the next timeshift path can only come from the
            // reopened player.
            iptv.requests.clear();
            open(main, saved);
            // The saved row reopens at the minute reached by the seek, not at START.
            assertRequested(iptv, "/timeshift/demo/secret/29/" + utc(START + 60000) + "/101.ts");
        }
    }

    @Test
    public void xtreamArchiveIsAddressedInWholeMinutes() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            MainActivity main = start(new Playlist("xt", "Xtream stub", 0, "xtream", "", "", iptv.url(), iptv.user, iptv.password));
            // The account's archive flags reach the guide: News One offers its three days, World News none.
            settleUntil(() -> main.catchupManager.getChannelState(channel("xt", "News One")) > 0);
            assertEquals(3, main.catchupManager.getChannelState(channel("xt", "News One")));
            assertEquals(0, main.catchupManager.getChannelState(channel("xt", "World News 24")));
            ActivityController<ArchivePlayerActivity> player = open(main,
                    MediaItem2.fromArchive(channel("xt", "News One"), new Programme(START, START + 1800000L, "World Report")));
            assertRequested(iptv, "/timeshift/demo/secret/30/" + utc(START) + "/101.ts");
            // 150000 ms is two and a half minutes, and the seek lands on the whole minute below
            // it. baseOffset becomes 120000, and the request asks for 28 minutes from START +
            // 120000.
            player.get().seekTo(150000);
            assertEquals(120000, player.get().baseOffset);
            assertRequested(iptv, "/timeshift/demo/secret/28/" + utc(START + 120000) + "/101.ts");
        }
    }

    @Test
    public void catchupUrlFollowsEachTypesRules() {
        // start is two hours before now and end is 3599 s before now, so the programme lasts 3601
        // s.
        long now = Instant.parse("2026-01-10T12:00:00Z").toEpochMilli(), start = now - 7200000L, end = now - 3599000L;
        MediaItem shifted = channel("shift", "", "http://127.0.0.1:9/ch1.m3u8?token=a");
        // A weight of 3600 moves both times of the shift type forward. utc 1768042800 and lutc
        // 1768050000 are start and now, each 3600 s later than in the unshifted case below. The
        // parameters join the existing query with &.
        shifted.weight = 3600;
        assertEquals("http://127.0.0.1:9/ch1.m3u8?token=a&utc=1768042800&lutc=1768050000",
                AppUtils.buildCatchupUrl(shifted, start, end, now));
        // Without a query, the parameters open one with ?.
        assertEquals("http://127.0.0.1:9/ch1.ts?utc=1768039200&lutc=1768046400",
                AppUtils.buildCatchupUrl(channel("shift", "", "http://127.0.0.1:9/ch1.ts"), start, end, now));
        // flussonic swaps the file name for timeshift_abs- followed by the start in seconds, and
        // keeps the query.
        assertEquals("http://127.0.0.1:9/ch1/timeshift_abs-1768039200.m3u8?token=a",
                AppUtils.buildCatchupUrl(channel("flussonic", "", "http://127.0.0.1:9/ch1/index.m3u8?token=a"), start, end, now));
        MediaItem xc = channel("xc", "", "http://127.0.0.1:9/live/u/p/101.m3u8");
        // xc turns /live/ into /timeshift/ and gives the length in whole minutes, rounded up: 3601
        // s becomes 61. It adds the start minute in UTC and ends in .ts.
        assertEquals("http://127.0.0.1:9/timeshift/u/p/61/2026-01-10:10-00/101.ts", AppUtils.buildCatchupUrl(xc, start, end, now));
        // A programme still on air is cut at now.
        assertEquals("http://127.0.0.1:9/timeshift/u/p/30/2026-01-10:11-30/101.ts",
                AppUtils.buildCatchupUrl(xc, now - 1800000L, now + 1800000L, now));
        // default fills the template. The date fields come from start in UTC, ${start} is start in
        // seconds and {utcend} is end in seconds. {duration} is 3601, and {offset} is 7200, the
        // seconds from start to now.
        assertEquals("http://127.0.0.1:9/archive/2026-01-10/10-00-00.ts?start=1768039200&end=1768042801&d=3601&off=7200",
                AppUtils.buildCatchupUrl(channel("default", "http://127.0.0.1:9/archive/{Y}-{m}-{d}/{H}-{M}-{S}.ts"
                        + "?start=${start}&end={utcend}&d={duration}&off={offset}", "http://127.0.0.1:9/ch1/index.m3u8"), start, end, now));
        // A relative template is resolved against the directory of the live URL.
        assertEquals("http://127.0.0.1:9/ch1/archive/1768039200-3601.ts",
                AppUtils.buildCatchupUrl(channel("default", "archive/{utc}-${duration}.ts", "http://127.0.0.1:9/ch1/index.m3u8"), start, end, now));
        // append adds the template to the end of the live URL.
        assertEquals("http://127.0.0.1:9/ch1.m3u8?utc=1768039200&lutc=1768046400",
                AppUtils.buildCatchupUrl(channel("append", "?utc={utc}&lutc={lutc}", "http://127.0.0.1:9/ch1.m3u8"), start, end, now));

        // Every call below must be refused. The cases are a viewCount of 0, a start at now, a zero
        // length, a programme four days back, an xc URL without /live/, an empty default template,
        // the vod type, an unknown placeholder, an rtmp template and an append template beginning
        // with #.
        MediaItem noDays = channel("shift", "", "http://127.0.0.1:9/ch1.ts");
        noDays.viewCount = 0;
        for (Runnable call : List.<Runnable>of(
                () -> AppUtils.buildCatchupUrl(noDays, start, end, now),
                () -> AppUtils.buildCatchupUrl(xc, now, now + 60000, now),
                () -> AppUtils.buildCatchupUrl(xc, start, start, now),
                () -> AppUtils.buildCatchupUrl(xc, now - 4 * 86400000L, now - 4 * 86400000L + 60000, now),
                () -> AppUtils.buildCatchupUrl(channel("xc", "", "http://127.0.0.1:9/u/p/101.ts"), start, end, now),
                () -> AppUtils.buildCatchupUrl(channel("default", "", "http://127.0.0.1:9/ch1.ts"), start, end, now),
                () -> AppUtils.buildCatchupUrl(channel("vod", "", "http://127.0.0.1:9/ch1.ts"), start, end, now),
                () -> AppUtils.buildCatchupUrl(channel("default", "http://127.0.0.1:9/a/{foo}.ts", "http://127.0.0.1:9/ch1.ts"), start, end, now),
                () -> AppUtils.buildCatchupUrl(channel("default", "rtmp://127.0.0.1:9/a/{utc}", "http://127.0.0.1:9/ch1.ts"), start, end, now),
                () -> AppUtils.buildCatchupUrl(channel("append", "#t={utc}", "http://127.0.0.1:9/ch1.ts"), start, end, now))) {
            assertThrows(IllegalArgumentException.class, call::run);
        }
    }

    /** The playlist saved the way the app refreshes one, and the main screen started over it. */
    private static MainActivity start(Playlist playlist) throws Exception {
        // The playlist is stored before the activity is built, so MainActivity finds it on its
        // first load.
        try (PlaylistDatabase db = new PlaylistDatabase(RuntimeEnvironment.getApplication())) {
            db.refreshPlaylist(playlist, false);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(500);
        return main;
    }

    /**
     * Looks up a stored channel by name in the playlist's saved channels. A missing name fails the
     * test and reports that name.
     */
    private static MediaItem channel(String playlistId, String name) {
        try (PlaylistDatabase db = new PlaylistDatabase(RuntimeEnvironment.getApplication())) {
            for (MediaItem channel : db.loadPlaylistChannels(playlistId)) if (channel.name.equals(name)) return channel;
        }
        throw new AssertionError(name);
    }

    /**
     * Builds an unsaved channel for buildCatchupUrl alone. genre holds the catch-up type, author
     * the template and live the stream URL. viewCount is 3 here, and the same call with 0 is
     * refused.
     */
    private static MediaItem channel(String mode, String template, String live) {
        MediaItem channel = new MediaItem("ch1", "Channel", "", "", live, "", "", 0);
        channel.genre = mode;
        channel.author = template;
        channel.viewCount = 3;
        return channel;
    }

    /**
     * Opens the player through launch from just behind the Pro gate: launch and onCreate turn an
     * archive away without Pro, so the programme passes them as a recording and is an archive again
     * before onCreate's load (held on the player's worker until then) looks it up.
     */
    private static ActivityController<ArchivePlayerActivity> open(MainActivity main, MediaItem2 programme) throws Exception {
        // Marking the programme a recording gets it through launch; the shadow then hands back the
        // intent that launch started.
        programme.type = "recording";
        ArchivePlayerActivity.launch(main, programme, false, List.of());
        ActivityController<ArchivePlayerActivity> player =
                Robolectric.buildActivity(ArchivePlayerActivity.class, shadowOf(main).getNextStartedActivity());
        // The latch blocks the worker, so the load that setup queues behind it cannot read
        // currentItem until the type is archive again.
        CountDownLatch hold = new CountDownLatch(1);
        player.get().worker.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // setup runs the lifecycle with the item still a recording. Afterwards, both the player's
        // copy and the caller's object are switched back to archive.
        player.setup().get().currentItem.type = "archive";
        programme.type = "archive";
        // Releasing the latch lets the held load run with the archive type.
        hold.countDown();
        return player;
    }

    /**
     * Formats the start minute in UTC, in the same form that the stub paths and the xc URLs above
     * carry.
     */
    private static String utc(long time) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(time));
    }

    /** The stub's latest catch-up request is the given one, once the player has made it. */
    private static void assertRequested(IptvStub iptv, String path) throws InterruptedException {
        // settleUntil never fails on its own, so the assertion after it reports the last path
        // actually seen.
        settleUntil(() -> path.equals(lastTimeshift(iptv)));
        assertEquals(path, lastTimeshift(iptv));
    }

    /**
     * Returns the last /timeshift/ request in the order the stub logged it, or null if there was
     * none.
     */
    private static String lastTimeshift(IptvStub iptv) {
        String last = null;
        for (String request : iptv.requests) if (request.startsWith("/timeshift/")) last = request;
        return last;
    }

    /**
     * Settles in 100 ms steps, at most 100 times, about ten seconds in all. It then returns
     * without failing, and the caller asserts.
     */
    private static void settleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Screen.settle(100);
    }
}

/*
 * Feeds M3U text to PlaylistParser with a fixed base URL, then checks the fields it fills and the
 * inputs it refuses.
 */
package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistParserTest {

    static ArrayList parse(String text) throws Exception {
        return PlaylistParser.parse(new InputStreamReader(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8),
                URI.create("http://127.0.0.1:8080/list.m3u"));
    }

    @Test
    public void parsesChannelsWithGroupAndCatchup() throws Exception {
        // The header's catchup values act as defaults; the second channel has no name and no
        // group-title and takes its group from EXTGRP.
        ArrayList list = parse("#EXTM3U catchup=\"default\" catchup-days=\"3\"\n"
                + "#EXTINF:-1 tvg-id=\"news.uk\" group-title=\"News, UK\" catchup-days=\"45\",News One\n"
                + "live/news.ts\n"
                + "#EXTINF:-1,\n"
                + "#EXTGRP:Sport\n"
                + "http://127.0.0.1:8080/live/sport.ts\n");
        assertEquals(2, list.size());
        MediaItem news = (MediaItem) list.get(0);
        assertEquals("News One", news.name);
        // The fields are read as the parser fills them: url carries the group title, image the
        // tvg-id and thumb the stream URL.
        assertEquals("News, UK", news.url);
        assertEquals("news.uk", news.image);
        assertEquals("http://127.0.0.1:8080/live/news.ts", news.thumb);
        assertEquals(PlaylistParser.sha256Hex(news.thumb), news.id);
        assertEquals("default", news.genre);
        // The channel's own catchup-days of 45 is expected to come back as 30.
        assertEquals(30, news.viewCount);
        MediaItem sport = (MediaItem) list.get(1);
        // An empty title becomes Channel followed by the channel's position, 2 here.
        assertEquals("Channel 2", sport.name);
        assertEquals("Sport", sport.url);
        // With no catchup-days of its own, the channel takes the header's 3.
        assertEquals(3, sport.viewCount);
    }

    @Test
    public void rejectsEmptyHlsAndOversizedLists() {
        assertEquals("No HTTP or HTTPS channels found",
                assertThrows(IOException.class, () -> parse("#EXTM3U\n# nothing\n")).getMessage());
        // An HLS playlist, marked by EXT-X-VERSION, is also refused with an IOException.
        assertThrows(IOException.class, () -> parse("#EXTM3U\n#EXT-X-VERSION:3\nseg.ts\n"));
        // A single title of 65,537 characters is enough to hit the size limit.
        assertEquals("Playlist is too large", assertThrows(IOException.class,
                () -> parse("#EXTM3U\n#EXTINF:-1," + "x".repeat(65537) + "\nhttp://127.0.0.1:8080/a.ts\n")).getMessage());
    }
}

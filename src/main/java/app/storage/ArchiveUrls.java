/*
 * Storage helper built over an application context; the kind given to the constructor picks the
 * job. Kind 0 is the licensing store, whose context supplies the boot_count setting that
 * RecordingTimeGuard and LicenseChecker compare with the stored entitlement. Kind 2 is the
 * catch-up archive of Xtream playlists: it keeps the account's live streams with their archive
 * days in WatchDatabase's archives table, resolves a channel's record from it, lists a channel's
 * programmes that can be replayed, and buildTimeshiftUrl turns a record and a time into the
 * account's /timeshift/ address.
 */
package app.storage;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import app.player.adapter.XtreamCredentials;
import tv.clear.player.AppUtils;
import tv.clear.player.MediaItem;
import tv.clear.player.PlaybackRequests;
import tv.clear.player.Playlist;
import tv.clear.player.PlaylistDatabase;
import tv.clear.player.Programme;
import tv.clear.player.StreamConnection;
import tv.clear.player.StreamInfo;
import tv.clear.player.WatchDatabase;

public final class ArchiveUrls {
    public final Context context;
    public final int kind;

    public ArchiveUrls(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    /**
     * Kind 2: reloads the Xtream account's live streams and replaces this playlist's rows in the
     * archives table with them, each with its stream id and archive days, stamped with the
     * server's time zone (UTC when the account names none).
     */
    public void refresh(Playlist playlist) throws IOException, NoSuchAlgorithmException {
        XtreamCredentials credentials = PlaybackRequests.createClient(playlist);
        String zone = "UTC";
        try (StreamConnection connection = AppUtils.openStream(credentials.apiUrl(""), 1048576L)) {
            JsonElement server = JsonParser.parseReader(new InputStreamReader(connection.stream, StandardCharsets.UTF_8))
                    .getAsJsonObject().get("server_info");
            if (server != null && server.isJsonObject() && server.getAsJsonObject().has("timezone")) {
                zone = server.getAsJsonObject().get("timezone").getAsString();
            }
        } catch (RuntimeException ignored) {
            // An answer without server_info keeps UTC.
        }
        ArrayList<MediaItem> channels = AppUtils.loadLiveChannels(credentials);
        try (WatchDatabase db = new WatchDatabase(context)) {
            db.replaceArchives(playlist, channels, zone);
        }
    }

    /**
     * Kind 2: the channel's archive record, refreshed from the account first when it is missing
     * or eight hours old or more; a channel without archive days throws.
     */
    public StreamInfo resolve(MediaItem channel, Playlist playlist) throws IOException, NoSuchAlgorithmException {
        try (WatchDatabase db = new WatchDatabase(context)) {
            StreamInfo archive = db.getArchive(channel.id);
            if (archive == null || System.currentTimeMillis() - archive.timestamp >= 28800000L) {
                refresh(playlist);
                archive = db.getArchive(channel.id);
            }
            if (archive == null || archive.count <= 0) {
                throw new IllegalStateException("Catch-up is unavailable for this channel");
            }
            return archive;
        }
    }

    /**
     * Kind 2: how many of the playlist's channels offer catch-up; an Xtream playlist is refreshed
     * from the account and counted from the archives table, any other from its channels' own
     * catch-up attributes.
     */
    public int countCatchupChannels(Playlist playlist) throws IOException, NoSuchAlgorithmException {
        int count = 0;
        if ("xtream".equals(playlist.url)) {
            refresh(playlist);
            try (WatchDatabase db = new WatchDatabase(context)) {
                for (StreamInfo archive : db.getArchiveMap().values()) {
                    if (archive.url.equals(playlist.playlistId)) count++;
                }
            }
            return count;
        }
        try (PlaylistDatabase db = new PlaylistDatabase(context)) {
            for (MediaItem channel : db.loadPlaylistChannels(playlist.playlistId)) {
                if (AppUtils.supportsCatchup(channel)) count++;
            }
        }
        return count;
    }

    /**
     * Kind 2: the channel's guide programmes that have started within its archive days, newest
     * first; the days come from the archive record for Xtream playlists and from the channel's
     * catch-up attributes otherwise.
     */
    public ArrayList<Programme> fetchProgrammes(MediaItem channel, Playlist playlist) throws IOException, NoSuchAlgorithmException {
        long now = System.currentTimeMillis();
        int days = "xtream".equals(playlist.url) ? resolve(channel, playlist).count : channel.viewCount;
        long from = now - days * 86400000L;
        ArrayList<Programme> out = new ArrayList<>();
        try (PlaylistDatabase db = new PlaylistDatabase(context)) {
            for (Programme programme : db.loadGuideForChannels(from, now, Collections.singletonList(channel)).get(0).children) {
                if (programme.startTime >= from && programme.startTime < now) out.add(programme);
            }
        }
        Collections.reverse(out);
        return out;
    }

    /** Kind 2: the same programmes as fetchProgrammes, for the channel-state cache. */
    public ArrayList<Programme> loadProgrammes(MediaItem channel, Playlist playlist) throws IOException, NoSuchAlgorithmException {
        return fetchProgrammes(channel, playlist);
    }

    /**
     * The Xtream catch-up address of a programme: the account's /timeshift/ path with the length
     * in whole minutes, rounded up and capped at now, the start as yyyy-MM-dd:HH-mm in the
     * record's time zone and the stream id. The programme must have started, within the record's
     * archive days.
     */
    public static String buildTimeshiftUrl(Playlist playlist, StreamInfo archive, long start, long end, long now) {
        if (archive == null || archive.count <= 0 || start >= now || end <= start || start < now - 86400000L * archive.count) {
            throw new IllegalArgumentException("Catch-up is unavailable for this programme");
        }
        XtreamCredentials credentials = PlaybackRequests.createClient(playlist);
        ZoneId zone;
        try {
            zone = ZoneId.of(archive.label);
        } catch (RuntimeException e) {
            zone = ZoneOffset.UTC;
        }
        long minutes = Math.max(1, (Math.min(end, now) - start + 59999) / 60000);
        String time = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm", Locale.ROOT).withZone(zone).format(Instant.ofEpochMilli(start));
        return credentials.first + "/timeshift/" + XtreamCredentials.encode(credentials.second) + "/"
                + XtreamCredentials.encode(credentials.third) + "/" + minutes + "/" + time + "/" + archive.token + ".ts";
    }
}

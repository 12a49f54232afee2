/*
 * Runs one of two background jobs, chosen by kind. For kind 0 it looks up the item's playlist and
 * builds Xtream credentials. It may re-resolve a timed episode to a single catalogue entry, then
 * builds the archive stream URL and posts an ArchiveMediaLoader to the host's main handler; any
 * failure posts a TaskRunner instead. Every other kind writes a media duration into the recordings
 * table for one id. The three value fields are shared by both jobs, so target and payload must
 * carry the types that kind casts them to.
 */
package tv.clear.player;

import android.content.ContentValues;
import android.os.Handler;

import app.player.adapter.XtreamCredentials;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/// Background task for archive playback, selected by `kind`.
public final class ArchiveWorker implements Runnable {
    /**
     * Selects the job: 0 resolves playback and every other value stores a duration; a kind that
     * does not match the objects passed makes the casts in run throw ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    /**
     * Passed unchanged to ArchiveMediaLoader for kind 0, and stored as media_duration for the
     * other kinds.
     */
    public final long duration;

    public ArchiveWorker(Object target, Object payload, long duration, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.duration = duration;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Resolve the archive stream URL and hand it to the player.
                ArchivePlayerActivity host = (ArchivePlayerActivity) target;
                MediaItem2 item = (MediaItem2) payload;
                long elapsed = duration;
                Handler handler = host.mainHandler;
                // Try-with-resources closes the database even when a step throws. Failures from
                // the playlist lookup, the detail fetch or the URL building all fall to the catch,
                // which posts the failure task instead of the loader.
                try (PlaylistDatabase playlists = new PlaylistDatabase(host)) {
                    Playlist playlist = playlists.findPlaylist(item.provider);
                    XtreamCredentials credentials = PlaybackRequests.createClient(playlist);
                    if (item.type.equals("episode") && item.endTime > 0L) {
                        String apiSeries = item.sourceId;
                        // Drops everything from the last dot, so a source id of "123.mkv" gives
                        // "123". A source id with no dot makes lastIndexOf return -1 and substring
                        // throw, which lands in the catch.
                        apiSeries = apiSeries.substring(0, apiSeries.lastIndexOf('.'));
                        List<ChannelKey> candidates = (List<ChannelKey>) PlaybackRequests.fetchDetails(credentials,
                                new XtreamVod.Title(apiSeries, item.streamUrl, "", "", "", "", "", 0L, 0D, "", ""),
                                true).fourth.stream()
                                .filter(new FilterPredicate(0, item))
                                .collect(Collectors.toList());
                        // Zero matches and several matches are both treated as failure, so an
                        // episode is never picked by guess.
                        if (candidates.size() != 1) throw new IOException("Episode unavailable");
                        ChannelKey episode = candidates.get(0);
                        item.id = "episode:" + item.provider + ":" + episode.key;
                        item.sourceId = episode.key + "." + episode.url;
                        // Zeroing endTime makes the endTime > 0 test false, so a later run on the
                        // same item skips this re-resolution branch.
                        item.startTime = item.endTime = 0L;
                    }
                    boolean seriesStream = item.type.equals("episode");
                    String archiveUrl = credentials.buildStreamUrl(item.sourceId, seriesStream);
                    MediaItem media = new MediaItem(item.id, item.streamUrl, "", "", archiveUrl,
                            "", "", 0);
                    // Player setup is posted to mainHandler rather than done here, so view work
                    // runs on that handler's thread.
                    handler.post(new ArchiveMediaLoader(host, item, playlist, media, elapsed));
                } catch (Exception ignored) {
                    handler.post(new TaskRunner(host, item, 1));
                }
                break;
            default:
                // Store the recording's media duration if it changed.
                ArchivePlaybackListener listener = (ArchivePlaybackListener) target;
                String id = (String) payload;
                long durationMs = duration;
                try (WatchDatabase watches = new WatchDatabase(listener.activity)) {
                    ContentValues values = new ContentValues();
                    values.put("media_duration", durationMs);
                    // The media_duration<>? clause makes the update write nothing when the stored
                    // value already matches, and an unknown id updates no rows.
                    watches.getWritableDatabase().update("recordings", values,
                            "id=? AND media_duration<>?",
                            new String[]{id, Long.toString(durationMs)});
                }
                break;
        }
    }
}

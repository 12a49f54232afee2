/*
 * Holds a playable item's ids, stream URL, timing, watch progress and display metadata;
 * fromArchive fills one from a channel and one of its programmes.
 */
package tv.clear.player;

import androidx.annotation.NonNull;

public final class MediaItem2 {
    public String id;
    public String type;
    public String provider;
    public String sourceId;
    public String streamUrl;
    public long startTime;
    public long endTime;
    public long watchedMs;
    public long duration;
    public long releaseYear;

    @NonNull
    public String imageUrl = "";
    @NonNull
    public String backdropUrl = "";
    public String plot = "";
    public String genre = "";

    public String language = "";

    /**
     * An item counts as complete only with a non-empty image URL and a release year of 1880 or
     * later. Items from fromArchive leave both unset and so are never complete.
     */
    public boolean isComplete() {
        return !imageUrl.isEmpty() && releaseYear >= 1880L;
    }

    public static MediaItem2 fromArchive(MediaItem item, Programme programme) {
        MediaItem2 media = new MediaItem2();
        media.type = "archive";
        media.provider = item.sourceType;
        media.sourceId = item.id;
        media.streamUrl = programme.title;
        media.startTime = programme.startTime;
        media.endTime = programme.endTime;
        // A programme from 1000 to 4600 gives a duration of 3600; the id then reads like
        // archive:ch7:1000, unique per source and start time.
        media.duration = media.endTime - media.startTime;
        media.id = "archive:" + media.sourceId + ":" + media.startTime;
        return media;
    }
}

/*
 * Turns provider responses into playback data. parseTitles streams a title list into deduplicated
 * XtreamVod.Title records. fetchDetails downloads one title's details, and buildCatalogue folds
 * them into a Quad with sorted episodes. Built catalogues are kept in a shared in-memory
 * cache of at most four accounts and in one file per account under a given folder, which
 * loadFromDisk reads back within a 24-hour age limit. Every numeric ID passes the same 1 to 18
 * digit check, so only plain digit strings reach URLs, file-free item IDs and the dedup sets.
 */
package tv.clear.player;

import android.util.AtomicFile;
import app.player.adapter.XtreamCredentials;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public abstract class PlaybackRequests {

    public static void addEpisode(
            java.util.ArrayList out, HashSet<String> ids, JsonElement node, int seasonFallback) {
        // asObject turns a node that is not a JsonObject into an empty one, so such a node reads as
        // id "" and is dropped by the next check.
        JsonObject episode = asObject(node);
        String id = getString(episode, "id");
        // The ids set is shared by every call in one build, so the first occurrence of an episode
        // ID wins and later duplicates are skipped.
        if (!id.matches("[0-9]{1,18}") || !ids.add(id)) return;
        String numberText = getString(episode, "episode_num");
        int number = 0;
        // A missing or non-numeric episode_num leaves 0, and a negative one clamps to 0, so "-3"
        // becomes 0.
        try { number = Math.max(0, Integer.parseInt(numberText)); } catch (NumberFormatException ignored) {}
        String title = getString(episode, "title");
        // With no title and episode_num "4" this gives "Episode 4"; with episode_num absent and id
        // "812" it gives "Episode 812".
        if (title.isEmpty()) title = "Episode " + (number > 0 ? number : id);
        String seasonText = getString(episode, "season");
        int season = seasonFallback;
        // A parsable season field overrides seasonFallback, so "2" gives season 2 even inside a
        // group the caller numbered 3.
        try { season = Math.max(0, Integer.parseInt(seasonText)); } catch (NumberFormatException ignored) {}
        String extension = normalizeExtension(getString(episode, "container_extension"));
        // A missing info node yields an empty image rather than failing.
        String image = getString(asObject(episode.get("info")), "movie_image");
        out.add(new ChannelKey(season, number, id, title, extension, image));
    }

    public static void addEpisodes(
            java.util.ArrayList out, HashSet<String> ids, JsonElement node, int seasonFallback) {
        // Only JsonArray nodes are iterated; any other node adds nothing.
        if (!(node instanceof JsonArray)) return;
        for (JsonElement episode : node.getAsJsonArray()) {
            addEpisode(out, ids, episode, seasonFallback);
        }
    }

    /**
     * The plot falls back from info.plot to info.description to the plot already on selected, and
     * the extension falls back to selected before it is normalized.
     */
    public static Quad buildCatalogue(JsonObject root, XtreamVod.Title selected) {
        JsonObject info = asObject(root.get("info"));
        JsonObject movie = asObject(root.get("movie_data"));
        String plot = getString(info, "plot");
        if (plot.isEmpty()) plot = getString(info, "description");
        if (plot.isEmpty()) plot = selected.plot();
        String extension = getString(movie, "container_extension");
        if (extension.isEmpty()) extension = selected.extension();
        java.util.ArrayList detail = new java.util.ArrayList<>();
        // Only non-empty values are kept, so genre "Drama" and duration "01:50:00" with no release
        // date join to "Drama · 01:50:00".
        for (String key : List.of("genre", "release_date", "duration")) {
            String value = getString(info, key);
            if (!value.isEmpty()) detail.add(value);
        }
        java.util.ArrayList episodes = new java.util.ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        JsonElement episodesRoot = root.get("episodes");
        if (episodesRoot instanceof JsonObject) {
            // Episodes grouped by season number as object keys
            for (var entry : episodesRoot.getAsJsonObject().entrySet()) {
                int season = 1;
                // Keys that do not parse fall back to season 1.
                try { season = Math.max(0, Integer.parseInt(entry.getKey())); } catch (NumberFormatException ignored) {}
                addEpisodes(episodes, ids, entry.getValue(), season);
            }
        } else if (episodesRoot instanceof JsonArray) {
            // Either an array of per-season arrays or a flat array of episodes
            int season = 1;
            // Nested groups are numbered by position from 1, counting only array groups, while
            // loose entries get season 1; an episode's own season field can override either.
            for (JsonElement group : episodesRoot.getAsJsonArray()) {
                if (group instanceof JsonArray) {
                    addEpisodes(episodes, ids, group, season);
                    season++;
                } else {
                    addEpisode(episodes, ids, group, 1);
                }
            }
        }
        // List.sort is stable, so episodes with equal season and episode numbers keep their
        // insertion order.
        episodes.sort(
                Comparator.comparingInt((ChannelKey e) -> e.rank).thenComparingInt(e -> e.total));
        // List.copyOf gives an unmodifiable list, so callers cannot change the episodes held by
        // the Quad.
        return new Quad(plot, String.join(" · ", detail), normalizeExtension(extension), List.copyOf(episodes));
    }

    /**
     * 4 MiB limit handed to AppUtils.openStream for one detail response.
     */
    private static final long MAX_CATALOGUE_BYTES = 4L << 20;

    public static Quad fetchDetails(XtreamCredentials client, XtreamVod.Title selected, boolean series) throws IOException {
        String id = selected.id();
        // The check runs before the URL is built, so an ID such as "12&x=1" throws
        // IllegalArgumentException instead of adding parameters.
        if (!id.matches("[0-9]{1,18}")) throw new IllegalArgumentException("Invalid title ID");
        String url = series
                ? client.apiUrl("get_series_info") + "&series_id=" + id
                : client.apiUrl("get_vod_info") + "&vod_id=" + id;
        // try-with-resources closes the connection even when parsing or buildCatalogue throws.
        try (StreamConnection response = AppUtils.openStream(url, MAX_CATALOGUE_BYTES)) {
            return buildCatalogue(
                    JsonParser.parseReader(new InputStreamReader(response.stream, StandardCharsets.UTF_8)).getAsJsonObject(), selected);
        }
    }

    public static String normalizeExtension(String extension) {
        String lower = extension.trim().toLowerCase(Locale.ROOT);
        // " MKV " becomes "mkv", while "", "m3u8?x" or any nine-character value becomes "mp4".
        return lower.matches("[a-z0-9]{1,8}") ? lower : "mp4";
    }

    public static String getString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Only JsonPrimitive values are read; an absent key or any other kind of value gives "", which
        // every caller treats as missing.
        return value instanceof JsonPrimitive ? value.getAsString().trim() : "";
    }

    public static boolean isVodType(String type) {
        // Matches exactly the two type strings that newVideoRef assigns.
        return "movie".equals(type) || "episode".equals(type);
    }

    public static MediaItem2 newVideoRef(
            Playlist playlist, boolean series, String id, String extension, String streamUrl) {
        if (!id.matches("[0-9]{1,18}")) throw new IllegalArgumentException("Invalid video ID");
        MediaItem2 item = new MediaItem2();
        item.type = series ? "episode" : "movie";
        // With series true, playlist "p1", id "77" and extension "MKV", this gives id
        // "episode:p1:77" and sourceId "77.mkv".
        item.id = item.type + ":" + playlist.playlistId + ":" + id;
        item.provider = playlist.playlistId;
        item.sourceId = id + "." + normalizeExtension(extension);
        item.streamUrl = streamUrl;
        return item;
    }

    public static JsonObject asObject(JsonElement node) {
        // Never returns null, so chained lookups such as asObject(episode.get("info")) need no null
        // checks.
        return node instanceof JsonObject ? node.getAsJsonObject() : new JsonObject();
    }

    /**
     * Counts every array element, including skipped ones that are not objects, so an oversized
     * response stops with an IOException.
     */
    private static final int MAX_TITLES = 100000;
    /**
     * Size at which parseTitles sends its single partial list.
     */
    private static final int PARTIAL_TITLES = 48;

    public static final Gson jsonCodec = new Gson();

    // Access-ordered so the least recently used account is evicted first
    public static final LinkedHashMap<String, CatalogKey> cache = new LinkedHashMap<>(4, .75F, true);
    /**
     * 24 hours in milliseconds; loadFromDisk ignores disk files older than this.
     */
    private static final long CACHE_TTL_MS = 24L * 3600_000L;

    /**
     * Removing first drops any stale entry even when the new catalogue is rejected for being empty
     * or over 12,000 titles, and re-inserting puts the key at the most recent end.
     */
    public static synchronized void cachePut(String accountKey, XtreamVod.Catalogue built, long now) {
        cache.remove(accountKey);
        if (!built.titles().isEmpty() && built.titles().size() <= 12_000) {
            cache.put(accountKey, new CatalogKey(built, now));
            // In access order the first key is the least recently used, so a fifth account evicts
            // it and at most four remain.
            if (cache.size() > 4) cache.remove(cache.keySet().iterator().next());
        }
    }

    /**
     * Together these cap one file at 32 MiB and the folder at eight files and 64 MiB.
     */
    private static final long MAX_CACHE_BYTES = 32L << 20;
    private static final int MAX_CACHE_ACCOUNTS = 8;
    private static final long MAX_CACHE_FOLDER_BYTES = 64L << 20;

    public static synchronized void saveToDisk(File dir, String accountKey, XtreamVod.Catalogue built) {
        if (built.titles().isEmpty()) return;
        if (!dir.isDirectory() && !dir.mkdirs()) return;
        // Writing goes through AtomicFile, so a failed or oversized write never replaces the
        // previous complete file.
        AtomicFile atomic = new AtomicFile(new File(dir, accountKey + ".json"));
        FileOutputStream out = null;
        try {
            out = atomic.startWrite();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            jsonCodec.toJson(built, writer);
            writer.flush();
            // Size is measured after flushing so buffered text is counted; an oversized result is
            // discarded and pruning skipped, and clearing out after finishWrite stops the catch
            // block from failing a finished write.
            if (out.getChannel().size() > MAX_CACHE_BYTES) { atomic.failWrite(out); return; }
            else { atomic.finishWrite(out); out = null; }
            // Keep only the newest cache files within the count and size budget
            File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
            if (files == null) return;
            // Sorting newest first means the file just written is normally kept.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            long total = 0;
            for (int i = 0; i < files.length; i++) {
                total += files[i].length();
                // With ten files the ninth and tenth are deleted, and any file whose running total
                // passes 64 MiB is deleted even when it is among the newest eight.
                if (i >= MAX_CACHE_ACCOUNTS || total > MAX_CACHE_FOLDER_BYTES) files[i].delete();
            }
        } catch (IOException | RuntimeException ignored) {
            // out is non-null only before finishWrite, so a failure during pruning leaves the
            // finished file alone.
            if (out != null) atomic.failWrite(out);
        }
    }

    /**
     * Returns null rather than throwing for a missing, stale, oversized, unreadable or empty file.
     */
    public static XtreamVod.Catalogue loadFromDisk(File dir, String accountKey) {
        File file = new File(dir, accountKey + ".json");
        long age = System.currentTimeMillis() - file.lastModified();
        // A negative age rejects files stamped in the future.
        if (!file.isFile() || age < 0 || age > CACHE_TTL_MS || file.length() > MAX_CACHE_BYTES) return null;
        try (Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            Object value = jsonCodec.fromJson(in, TypeToken.get(XtreamVod.Catalogue.class));
            XtreamVod.Catalogue parsed = (XtreamVod.Catalogue) XtreamVod.Catalogue.class.cast(value);
            // A catalogue with null lists or no titles counts as absent, which matches saveToDisk
            // never writing an empty one.
            return parsed != null && parsed.categories() != null && parsed.titles() != null && !parsed.titles().isEmpty()
                    ? parsed : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    public static XtreamCredentials createClient(Playlist playlist) {
        // The playlist must be non-null and its url field must equal "xtream"; anything else
        // throws before a client is made.
        if (playlist == null || !"xtream".equals(playlist.url))
            throw new IllegalArgumentException("An Xtream playlist is required");
        return new XtreamCredentials(playlist.epgId, playlist.userAgent, playlist.referrer);
    }

    public static java.util.ArrayList<XtreamVod.Title> parseTitles(
            InputStreamReader source, boolean series, CatalogueLoadConsumer notify) throws IOException {
        java.util.ArrayList<XtreamVod.Title> catalogue = new java.util.ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        JsonReader reader = new JsonReader(source);
        int count = 0;
        // The whole response is one array read element by element, so no full tree of it is ever
        // built.
        reader.beginArray();
        while (reader.hasNext()) {
            if (++count > MAX_TITLES) throw new IOException("Catalogue exceeds title limit");
            // Anything that is not an object is skipped
            if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue; }
            String id = "", name = "", category = "", poster = "", backdrop = "";
            String plot = "", extension = "", tmdbId = "", imdbId = "", year = "";
            long modified = 0;
            double rating = 0.0;
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {
                    // Which key supplies the ID depends on series; the other key is skipped, so a
                    // stream_id never becomes a series ID.
                    case "series_id" -> { if (series) id = AppUtils.readJsonString(reader); else reader.skipValue(); }
                    case "stream_id" -> { if (!series) id = AppUtils.readJsonString(reader); else reader.skipValue(); }
                    case "name" -> name = AppUtils.readJsonString(reader);
                    case "category_id" -> category = AppUtils.readJsonString(reader);
                    // Later non-empty images overwrite earlier ones, whichever of the two keys
                    // comes last.
                    case "cover", "stream_icon" -> { String image = AppUtils.readJsonString(reader); if (!image.isEmpty()) poster = image; }
                    case "backdrop_path" -> {
                        // For an array the first entry is used
                        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                            reader.beginArray();
                            // Every item is read so that reader.endArray() finds the end of the array.
                            while (reader.hasNext()) { String item = AppUtils.readJsonString(reader); if (backdrop.isEmpty()) backdrop = item; }
                            reader.endArray();
                        } else backdrop = AppUtils.readJsonString(reader);
                    }
                    case "plot" -> plot = AppUtils.readJsonString(reader);
                    case "container_extension" -> extension = AppUtils.readJsonString(reader);
                    case "last_modified", "added" -> {
                        String value = AppUtils.readJsonString(reader);
                        // Millisecond timestamps are normalized to seconds
                        try { long numeric = Long.parseLong(value); if (numeric > 1_000_000_000_000L) numeric /= 1000; modified = Math.max(modified, numeric); } catch (NumberFormatException ignored) {}
                    }
                    case "rating" -> {
                        String value = AppUtils.readJsonString(reader);
                        // Only values in (0, 10] are accepted, so "0" or "85" leave 0.0.
                        try { double numeric = Double.parseDouble(value); if (numeric > 0 && numeric <= 10) rating = numeric; } catch (NumberFormatException ignored) {}
                    }
                    case "tmdb_id", "tmdb" -> tmdbId = AppUtils.readJsonString(reader);
                    case "imdb_id" -> imdbId = AppUtils.readJsonString(reader);
                    case "release_date", "releaseDate", "year" -> {
                        String date = AppUtils.readJsonString(reader);
                        // "2019-05-01" gives "2019", while "1899" or "abc" leave year empty.
                        if (date.length() >= 4 && date.substring(0, 4).matches("(?:19|20)[0-9]{2}")) year = date.substring(0, 4);
                    }
                    default -> reader.skipValue();
                }
            }
            reader.endObject();
            // Entries with a bad or duplicate ID or a blank name are dropped only after all their
            // fields are read, so the reader has already moved past them.
            if (!id.matches("[0-9]{1,18}") || name.trim().isEmpty() || !seen.add(id)) continue;
            name = name.trim();
            extension = normalizeExtension(extension);
            // An ID such as "tt123" is kept; otherwise a positive TMDB number "550" becomes
            // "tmdb:550", and anything else gives "".
            if (!imdbId.matches("tt[0-9]+")) imdbId = tmdbId.matches("[1-9][0-9]*") ? "tmdb:" + tmdbId : "";
            catalogue.add(new XtreamVod.Title(id, name, category, poster, backdrop, plot, extension, modified, rating, imdbId, year));
            // Hand out an early partial list so the UI can show titles before parsing ends
            if (catalogue.size() == PARTIAL_TITLES) notify.accept(List.copyOf(catalogue));
        }
        // Closes the top-level array opened by reader.beginArray() before returning the full list.
        reader.endArray();
        return catalogue;
    }
}

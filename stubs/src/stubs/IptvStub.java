/*
 * Stand-in for the IPTV provider: a small HTTP server on loopback that serves, from the data
 * folder stubs/data/iptv, an M3U playlist (/playlist.m3u, and /get.php for an Xtream account), an
 * XMLTV guide laid out around the current time (/xmltv.php, /guide.xml), Xtream player_api.php
 * answers (account, live/VOD/series categories and lists, series and VOD info), and live, catch-up
 * (/timeshift), VOD (/movie, /series) and HLS (.m3u8 playlists of /hls segments) streams made of
 * the MPEG-TS segment files. Every request is logged in requests, so runs and tests can see what
 * the app asked for.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IptvStub implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final File data;
    public final String user, password;
    private final HttpServer server;

    public IptvStub(File data) throws IOException {
        this.data = data;
        JsonObject account = json("account.json").getAsJsonObject();
        user = account.get("username").getAsString();
        password = account.get("password").getAsString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The stub with the data folder that ships beside it. */
    public static IptvStub start() throws IOException {
        return new IptvStub(new File(System.getProperty("stubs.dir", "stubs"), "data/iptv"));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private JsonElement json(String name) throws IOException {
        return JsonParser.parseString(Files.readString(new File(data, name).toPath()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        try {
            String[] parts = path.split("/");
            if (path.equals("/player_api.php")) {
                send(exchange, 200, "application/json", playerApi(params).toString());
            } else if (path.equals("/playlist.m3u")) {
                send(exchange, 200, "audio/x-mpegurl", m3u());
            } else if (path.equals("/get.php")) {
                if (authorised(params)) send(exchange, 200, "audio/x-mpegurl", m3u());
                else send(exchange, 403, "text/plain", "Forbidden");
            } else if (path.equals("/xmltv.php") || path.equals("/guide.xml")) {
                // Serves the guide with no username or password check, which an Xtream server's
                // xmltv.php requires.
                send(exchange, 200, "application/xml", xmltv());
            } else if (parts.length == 5 && parts[1].equals("live") && authorised(parts[2], parts[3])) {
                live(exchange, parts[4]);
            } else if (parts.length == 7 && parts[1].equals("timeshift") && authorised(parts[2], parts[3])) {
                // Ignores the duration and start in the path and sends the live segments, where an
                // Xtream server plays the archive from that start.
                live(exchange, parts[6]);
            } else if (parts.length == 5 && (parts[1].equals("movie") || parts[1].equals("series"))
                    && authorised(parts[2], parts[3])) {
                // Any stream id and extension get the same bytes, all segments back to back, where
                // a real server sends that title's file.
                send(exchange, 200, "video/mp2t", segments(-1));
            } else if (parts.length == 4 && parts[1].equals("hls")) {
                // The channel id in the path is neither checked nor used: segment n is the same
                // file for every channel.
                send(exchange, 200, "video/mp2t", segments(Integer.parseInt(parts[3].replace(".ts", ""))));
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException | IOException error) {
            send(exchange, 500, "text/plain", String.valueOf(error));
        }
    }

    private boolean authorised(Map<String, String> params) {
        return authorised(params.get("username"), params.get("password"));
    }

    private boolean authorised(String name, String secret) {
        return user.equals(name) && password.equals(secret);
    }

    private JsonElement playerApi(Map<String, String> params) throws IOException {
        if (!authorised(params)) {
            JsonObject refused = new JsonObject();
            JsonObject info = new JsonObject();
            info.addProperty("auth", 0);
            refused.add("user_info", info);
            return refused;
        }
        String action = params.getOrDefault("action", "");
        String category = params.get("category_id");
        switch (action) {
            case "":
                JsonObject answer = new JsonObject();
                JsonObject info = new JsonObject();
                info.addProperty("username", user);
                info.addProperty("auth", 1);
                info.addProperty("status", "Active");
                info.addProperty("exp_date", String.valueOf(Instant.now().getEpochSecond() + 365L * 86400));
                info.addProperty("max_connections", "1");
                JsonArray formats = new JsonArray();
                formats.add("m3u8");
                formats.add("ts");
                info.add("allowed_output_formats", formats);
                answer.add("user_info", info);
                JsonObject server = new JsonObject();
                server.addProperty("url", "127.0.0.1");
                server.addProperty("port", String.valueOf(this.server.getAddress().getPort()));
                server.addProperty("timezone", "UTC");
                answer.add("server_info", server);
                return answer;
            case "get_live_categories":
                return json("live.json").getAsJsonObject().get("categories");
            case "get_live_streams":
                return filter(json("live.json").getAsJsonObject().getAsJsonArray("streams"), category);
            case "get_vod_categories":
                return json("vod.json").getAsJsonObject().get("categories");
            case "get_vod_streams":
                return filter(json("vod.json").getAsJsonObject().getAsJsonArray("streams"), category);
            case "get_series_categories":
                return json("series.json").getAsJsonObject().get("categories");
            case "get_series":
                return filter(json("series.json").getAsJsonObject().getAsJsonArray("series"), category);
            case "get_vod_info":
                return vodInfo(params.getOrDefault("vod_id", ""));
            case "get_series_info":
                return seriesInfo(params.getOrDefault("series_id", ""));
            default:
                return new JsonArray();
        }
    }

    private static JsonArray filter(JsonArray items, String category) {
        JsonArray out = new JsonArray();
        for (JsonElement item : items) {
            if (category == null || category.equals(item.getAsJsonObject().get("category_id").getAsString())) {
                out.add(item);
            }
        }
        return out;
    }

    private JsonElement vodInfo(String id) throws IOException {
        JsonObject vod = json("vod.json").getAsJsonObject();
        for (JsonElement item : vod.getAsJsonArray("streams")) {
            if (item.getAsJsonObject().get("stream_id").getAsString().equals(id)) {
                JsonObject answer = new JsonObject();
                JsonObject info = vod.getAsJsonObject("info").getAsJsonObject(id).deepCopy();
                info.addProperty("name", item.getAsJsonObject().get("name").getAsString());
                answer.add("info", info);
                answer.add("movie_data", item);
                return answer;
            }
        }
        return new JsonArray();
    }

    private JsonElement seriesInfo(String id) throws IOException {
        JsonObject series = json("series.json").getAsJsonObject();
        for (JsonElement item : series.getAsJsonArray("series")) {
            if (item.getAsJsonObject().get("series_id").getAsString().equals(id)) {
                JsonObject answer = new JsonObject();
                answer.add("info", item);
                JsonObject episodes = series.getAsJsonObject("episodes").getAsJsonObject(id);
                JsonArray seasons = new JsonArray();
                for (String season : episodes.keySet()) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("season_number", Integer.parseInt(season));
                    entry.addProperty("name", "Season " + season);
                    entry.addProperty("episode_count", episodes.getAsJsonArray(season).size());
                    seasons.add(entry);
                }
                answer.add("seasons", seasons);
                answer.add("episodes", episodes);
                return answer;
            }
        }
        return new JsonArray();
    }

    private String m3u() throws IOException {
        JsonObject live = json("live.json").getAsJsonObject();
        Map<String, String> names = new LinkedHashMap<>();
        for (JsonElement category : live.getAsJsonArray("categories")) {
            names.put(category.getAsJsonObject().get("category_id").getAsString(),
                    category.getAsJsonObject().get("category_name").getAsString());
        }
        StringBuilder out = new StringBuilder("#EXTM3U url-tvg=\"" + url() + "/guide.xml\"\n");
        for (JsonElement element : live.getAsJsonArray("streams")) {
            JsonObject stream = element.getAsJsonObject();
            out.append("#EXTINF:-1 tvg-id=\"").append(stream.get("epg_channel_id").getAsString())
                    .append("\" tvg-name=\"").append(stream.get("name").getAsString())
                    .append("\" group-title=\"").append(names.get(stream.get("category_id").getAsString())).append('"');
            if (stream.get("tv_archive").getAsInt() == 1) {
                out.append(" catchup=\"xc\" catchup-days=\"").append(stream.get("tv_archive_duration").getAsInt()).append('"');
            }
            out.append(',').append(stream.get("name").getAsString()).append('\n')
                    .append(url()).append("/live/").append(user).append('/').append(password).append('/')
                    .append(stream.get("stream_id").getAsString()).append(".ts\n");
        }
        return out.toString();
    }

    /** Each channel's titles repeat back to back from a day before the current hour to a day after. */
    private String xmltv() throws IOException {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC);
        long hour = Instant.now().getEpochSecond() / 3600 * 3600;
        JsonObject guide = json("guide.json").getAsJsonObject();
        JsonArray streams = json("live.json").getAsJsonObject().getAsJsonArray("streams");
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (JsonElement stream : streams) {
            String id = stream.getAsJsonObject().get("epg_channel_id").getAsString();
            if (guide.has(id)) {
                out.append("  <channel id=\"").append(id).append("\"><display-name>")
                        .append(stream.getAsJsonObject().get("name").getAsString()).append("</display-name></channel>\n");
            }
        }
        for (String id : guide.keySet()) {
            JsonArray shows = guide.getAsJsonArray(id);
            long start = hour - 86400;
            for (int i = 0; start < hour + 86400; i++) {
                JsonArray show = shows.get(i % shows.size()).getAsJsonArray();
                long end = start + show.get(1).getAsLong() * 60;
                out.append("  <programme start=\"").append(format.format(Instant.ofEpochSecond(start)))
                        .append("\" stop=\"").append(format.format(Instant.ofEpochSecond(end)))
                        .append("\" channel=\"").append(id).append("\"><title>").append(show.get(0).getAsString())
                        .append("</title><desc>").append(show.get(0).getAsString()).append(" on ").append(id)
                        .append("</desc></programme>\n");
                start = end;
            }
        }
        return out.append("</tv>\n").toString();
    }

    private void live(HttpExchange exchange, String file) throws IOException {
        String id = file.replaceFirst("\\.[^.]+$", "");
        for (JsonElement element : json("live.json").getAsJsonObject().getAsJsonArray("streams")) {
            JsonObject stream = element.getAsJsonObject();
            if (!stream.get("stream_id").getAsString().equals(id)) continue;
            if (stream.has("offline") && stream.get("offline").getAsBoolean()) {
                send(exchange, 503, "text/plain", "Stream offline");
            } else if (file.endsWith(".m3u8")) {
                StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
                for (int n = 0; n < segmentFiles().size(); n++) {
                    playlist.append("#EXTINF:2.0,\n").append(url()).append("/hls/").append(id).append('/').append(n).append(".ts\n");
                }
                // The EXT-X-ENDLIST tag marks the playlist as finished, unlike a live channel's
                // playlist, which keeps growing.
                send(exchange, 200, "application/vnd.apple.mpegurl", playlist.append("#EXT-X-ENDLIST\n").toString());
            } else {
                // The body is finite, every segment once, whereas a real live stream keeps
                // sending.
                send(exchange, 200, "video/mp2t", segments(-1));
            }
            return;
        }
        send(exchange, 404, "text/plain", "No such stream");
    }

    private List<File> segmentFiles() {
        List<File> files = new ArrayList<>(List.of(new File(data, "segments").listFiles()));
        files.sort(null);
        return files;
    }

    /** Segment n, or with -1 all of them back to back. */
    public byte[] segments(int n) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<File> files = segmentFiles();
        for (int i = 0; i < files.size(); i++) {
            if (n < 0 || n == i) out.write(Files.readAllBytes(files.get(i).toPath()));
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        IptvStub stub = start();
        System.out.println("IPTV stub at " + stub.url() + " (user " + stub.user + ", password " + stub.password + ")");
        Thread.currentThread().join();
    }
}

/*
 * Stand-in for the sports feed: an HTTP server on loopback that answers the app's three feed
 * requests, computed from the data folder stubs/data/sports and the request: fixtures of a day
 * (/v1/sports/fixtures?d=yyyy-mm-dd, {"events": [...]}), the channels showing them
 * (/v1/sports/broadcasters?d=yyyy-mm-dd, {"tvevents": [...]}) and the leagues of a sport
 * (/v1/sports/leagues?s=Soccer, {"countries": [...]}). Kick-offs in fixtures.json are laid
 * relative to the stand-in's clock, so today always has events, one of them live on the IPTV
 * stand-in's "Sport Arena". The app is pointed at it with the system property sports.base. Every
 * request is logged in requests.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SportsStub implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final File data;
    public final Clock clock;
    private final HttpServer server;

    public SportsStub(File data, Clock clock) throws IOException {
        this.data = data;
        this.clock = clock;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on its shipped data folder and points the app's sports.base at it. */
    public static SportsStub start() throws IOException {
        SportsStub stub = new SportsStub(new File(System.getProperty("stubs.dir", "stubs"), "data/sports"),
                Clock.systemUTC());
        System.setProperty("sports.base", stub.url());
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            JsonObject body = new JsonObject();
            switch (path) {
                case "/v1/sports/fixtures":
                    body.add("events", fixtures(LocalDate.parse(query.getOrDefault("d", "")), false));
                    break;
                case "/v1/sports/broadcasters":
                    body.add("tvevents", fixtures(LocalDate.parse(query.getOrDefault("d", "")), true));
                    break;
                case "/v1/sports/leagues":
                    body.add("countries", leagues(query.getOrDefault("s", "")));
                    break;
                default:
                    send(exchange, 404, "{\"error\":\"not found\"}");
                    return;
            }
            send(exchange, 200, body.toString());
        } catch (RuntimeException e) {
            // An unreadable date or parameter is the client's error, as with the real feed.
            send(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    /**
     * The fixtures that kick off on the requested UTC day, as feed events, or with broadcasters
     * one listing per fixture and channel. The status follows the clock: not started before the
     * kick-off, in progress until minutes have passed, finished after.
     */
    private JsonArray fixtures(LocalDate day, boolean broadcasters) throws IOException {
        Map<String, JsonObject> leagues = new LinkedHashMap<>();
        for (JsonElement league : json("leagues.json").getAsJsonArray()) {
            leagues.put(league.getAsJsonObject().get("idLeague").getAsString(), league.getAsJsonObject());
        }
        Instant now = clock.instant();
        LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
        JsonArray out = new JsonArray();
        for (JsonElement element : json("fixtures.json").getAsJsonObject().getAsJsonArray("fixtures")) {
            JsonObject fixture = element.getAsJsonObject();
            int offset = fixture.get("day").getAsInt();
            Instant kickoff = fixture.has("hour")
                    ? now.truncatedTo(ChronoUnit.HOURS).plus(offset * 24L + fixture.get("hour").getAsLong(), ChronoUnit.HOURS)
                    : today.plusDays(offset).atTime(LocalTime.parse(fixture.get("time").getAsString()))
                    .toInstant(ZoneOffset.UTC);
            if (!LocalDate.ofInstant(kickoff, ZoneOffset.UTC).equals(day)) continue;
            JsonObject league = leagues.get(fixture.get("idLeague").getAsString());
            String name = fixture.get("home").getAsString() + " vs " + fixture.get("away").getAsString();
            String id = fixture.get("idEvent").getAsString();
            if (broadcasters) {
                for (JsonElement channel : fixture.getAsJsonArray("channels")) {
                    JsonObject listing = new JsonObject();
                    listing.addProperty("idEvent", id);
                    listing.addProperty("strEvent", name);
                    listing.addProperty("strChannel", channel.getAsString());
                    listing.addProperty("dateEvent", day.toString());
                    out.add(listing);
                }
                continue;
            }
            Instant end = kickoff.plus(fixture.get("minutes").getAsLong(), ChronoUnit.MINUTES);
            boolean postponed = fixture.has("postponed") && fixture.get("postponed").getAsBoolean();
            String time = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC).format(kickoff);
            JsonObject event = new JsonObject();
            event.addProperty("idEvent", id);
            event.addProperty("strEvent", name);
            event.addProperty("strSport", league.get("strSport").getAsString());
            event.addProperty("idLeague", league.get("idLeague").getAsString());
            event.addProperty("strLeague", league.get("strLeague").getAsString());
            event.addProperty("strHomeTeam", fixture.get("home").getAsString());
            event.addProperty("strAwayTeam", fixture.get("away").getAsString());
            event.addProperty("idHomeTeam", fixture.get("idHomeTeam").getAsString());
            event.addProperty("idAwayTeam", fixture.get("idAwayTeam").getAsString());
            event.addProperty("dateEvent", day.toString());
            event.addProperty("strTime", time);
            event.addProperty("strTimestamp", day + "T" + time);
            event.addProperty("strStatus", postponed ? "Postponed" : now.isBefore(kickoff) ? "Not Started"
                    : now.isBefore(end) ? "In Progress" : "Match Finished");
            event.addProperty("strPostponed", postponed ? "yes" : "no");
            event.addProperty("strLeagueBadge", league.get("strBadge").getAsString());
            event.addProperty("strHomeTeamBadge", "");
            event.addProperty("strAwayTeamBadge", "");
            event.addProperty("strThumb", "");
            out.add(event);
        }
        return out;
    }

    /** The leagues whose sport is the requested one, in any letter case. */
    private JsonArray leagues(String sport) throws IOException {
        JsonArray out = new JsonArray();
        for (JsonElement league : json("leagues.json").getAsJsonArray()) {
            if (league.getAsJsonObject().get("strSport").getAsString().equalsIgnoreCase(sport.trim())) out.add(league);
        }
        return out;
    }

    private JsonElement json(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the stand-in on its own until stopped, printing its address. */
    public static void main(String[] args) throws Exception {
        SportsStub stub = start();
        System.out.println("Sports feed stand-in at " + stub.url());
        Thread.currentThread().join();
    }
}

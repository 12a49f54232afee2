/*
 * An Xtream Codes account: server address, user name and password, compared by value. apiUrl
 * builds a player_api.php request for an action, and buildStreamUrl a movie or series stream path
 * under the same account.
 */
package app.player.adapter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class XtreamCredentials {
    /** Server address, e.g. "http://127.0.0.1:8080". */
    public final String first;
    /** User name. */
    public final String second;
    /** Password. */
    public final String third;

    public XtreamCredentials(String server, String username, String password) {
        // Trimmed and without trailing slashes; anything but an http(s) address with a host is
        // refused, with the message the setup form shows under the server field.
        server = server.trim().replaceAll("/+$", "");
        if (!server.matches("(?i)https?://[^/?#\\s]+.*")) {
            throw new IllegalArgumentException("Enter an HTTP or HTTPS server address");
        }
        this.first = server;
        this.second = username;
        this.third = password;
    }

    /** The login part of a request, e.g. "username=demo&password=secret". */
    public String authQuery() {
        return "username=" + encode(second) + "&password=" + encode(third);
    }

    /**
     * An empty action gives the account-info request; otherwise the action is appended, e.g.
     * ".../player_api.php?username=demo&password=secret&action=get_vod_streams".
     */
    public String apiUrl(String action) {
        String url = first + "/player_api.php?username=" + encode(second)
                + "&password=" + encode(third);
        return action.isEmpty() ? url : url + "&action=" + action;
    }

    /**
     * sourceId is "id.extension", e.g. "501.mp4" gives ".../movie/demo/secret/501.mp4", or
     * ".../series/..." for an episode.
     */
    public String buildStreamUrl(String sourceId, boolean series) {
        return first + (series ? "/series/" : "/movie/") + encode(second) + "/" + encode(third)
                + "/" + sourceId;
    }

    // Percent-encodes for both query values and path segments, so a space becomes %20.
    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof XtreamCredentials that && first.equals(that.first)
                && second.equals(that.second) && third.equals(that.third);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second, third);
    }
}

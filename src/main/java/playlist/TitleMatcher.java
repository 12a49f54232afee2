/*
 * A playlist the setup form asks to add: its name, the M3U URL, the guide URL (empty for none)
 * and, for an Xtream Codes account, its credentials (null for an M3U playlist).
 */
package playlist;

import app.player.adapter.XtreamCredentials;

public final class TitleMatcher {
    public final String first;
    public final String second;
    public final String third;
    public final XtreamCredentials fourth;

    public TitleMatcher(String name, String url, String guideUrl, XtreamCredentials credentials) {
        this.first = name;
        this.second = url;
        this.third = guideUrl;
        this.fourth = credentials;
    }
}

/*
 * Immutable playlist entry record whose ID is checked at construction, with a helper that
 * namespaces item IDs by playlist.
 */
package tv.clear.player;

public final class Playlist {
    public final String playlistId;
    public final String name;
    public final int position;
    public final String url;
    public final String logoUrl;
    public final String group;
    public final String epgId;
    public final String userAgent;
    public final String referrer;

    public Playlist(String playlistId, String name, int position, String url, String logoUrl,
             String group, String epgId, String userAgent, String referrer) {
        // The ID must be 1 to 64 letters, digits, underscores or hyphens; null or "my list" throws
        // IllegalArgumentException.
        if (playlistId == null || !playlistId.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("Invalid playlist ID");
        }
        this.playlistId = playlistId;
        this.name = AppUtils.normalizePlaylistName(name);
        this.position = position;
        this.url = url;
        this.logoUrl = logoUrl;
        this.group = group;
        this.epgId = epgId;
        this.userAgent = userAgent;
        this.referrer = referrer;
    }

    /**
     * An empty id stays empty and "legacy" leaves IDs unchanged; otherwise playlist "p1" with id
     * "42" gives "p1::42". A null id throws NullPointerException.
     */
    public static String qualifyId(String playlistId, String id) {
        if (id.isEmpty()) return "";
        return "legacy".equals(playlistId) ? id : playlistId + "::" + id;
    }
}

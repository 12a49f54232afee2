/*
 * Mutable holder for a stream's url, path, token, timestamp, label and count.
 */
package tv.clear.player;

public final class StreamInfo {
    public String url;
    public String path;
    public String token;
    public long timestamp;
    public String label;
    public int count;
}
